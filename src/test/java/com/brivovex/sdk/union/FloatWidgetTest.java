/*
 * Drives the floating widget of a logged-in game under Robolectric. Each test starts a server from
 * Sdk.start with one account, feeds raw touch events to the widget singleton, and checks the popup
 * bar, hide prompt, window count and sensor listeners that result. Server flags (floatAccount,
 * floatWidget, floatSettingDown) are set before the game starts, and they choose which items and
 * behaviour the widget gets. Overlay permission is granted in setUp, so a test that needs it off
 * must change it before play.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.brivovex.sdk.union.ui.floatwidget.FloatButtonView;
import com.brivovex.sdk.union.ui.floatwidget.FloatWindowHideGif;
import com.brivovex.sdk.union.ui.floatwidget.FloatWindowSmallView;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.ui.floatwidget.ShakeDetector;
import com.brivovex.sdk.union.ui.webview.WebUrls;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import standin.GameActivity;
import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FloatWidgetTest {

    private SdkServer server;
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        server = Sdk.start();
        server.addUser("player01", "secret01");
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The game logged in, which shows the widget. */
    private FloatWindowSmallView play() throws Exception {
        // Stores the game so tests can reach its channel and context. The widget comes from the
        // singleton, which is null when its window could not be added.
        game = Sdk.loggedIn(server, "player01", "secret01");
        return FloatWindowSmallView.getInstance();
    }

    @Test
    public void aTapOpensTheBarWhoseItemsOpenTheUserCentreAndCustomerService() throws Exception {
        FloatWindowSmallView widget = play();
        assertEquals(1, windows());
        // A tap while the widget is still disabled opens no bar (see the last test), so the tap
        // waits for this flag first.
        Host.waitFor(() -> FloatButtonView.getIsFloatWidgetEnable());

        // A DOWN and an UP at the same point, with no MOVE between them, make a tap.
        touch(widget, MotionEvent.ACTION_DOWN, 10, 300);
        touch(widget, MotionEvent.ACTION_UP, 10, 300);
        // The bar is a PopupWindow, so it is read from the application shadow's latest popup, not
        // from the window manager.
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bar.isShowing() && bar.getContentView() instanceof FloatButtonView);

        // The bar's first child holds the items, which carry the view IDs 1 and 4 looked up below.
        ViewGroup items = (ViewGroup) ((ViewGroup) bar.getContentView()).getChildAt(0);
        items.findViewById(1).performClick();
        // Each click starts WebViewActivity, and its PARAM_URL extra names the page; the user
        // centre's URL carries a uid query.
        assertTrue(Host.open(WebViewActivity.class).getIntent().getStringExtra("PARAM_URL").startsWith(WebUrls.userCenterUrl + "?uid="));
        items.findViewById(4).performClick();
        assertTrue(Host.open(WebViewActivity.class).getIntent().getStringExtra("PARAM_URL").startsWith(WebUrls.customerServiceUrl));
    }

    @Test
    public void aTapAfterADragOpensTheBarWithTheItemsTheServerEnables() throws Exception {
        // Turned off before login, so the settings the widget fetches already lack this item.
        server.floatAccount = false;
        FloatWindowSmallView widget = play();
        Host.waitFor(() -> FloatButtonView.getIsFloatWidgetEnable());

        touch(widget, MotionEvent.ACTION_DOWN, 10, 300);
        // The MOVE from (10,300) to (100,400) makes this gesture a drag rather than a tap; the tap
        // that follows must still open the bar.
        touch(widget, MotionEvent.ACTION_MOVE, 100, 400);
        touch(widget, MotionEvent.ACTION_UP, 100, 400);
        touch(widget, MotionEvent.ACTION_DOWN, 10, 300);
        touch(widget, MotionEvent.ACTION_UP, 10, 300);
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bar.isShowing() && bar.getContentView() instanceof FloatButtonView);

        ViewGroup items = (ViewGroup) ((ViewGroup) bar.getContentView()).getChildAt(0);
        // With floatAccount off, ID 1 is missing while the customer service item, ID 4, remains.
        assertNull(items.findViewById(1));
        assertNotNull(items.findViewById(4));
    }

    @Test
    public void aFailingFloatSettingIsAskedAgainSixTimesAtMost() throws Exception {
        server.floatSettingDown = true;
        game = Sdk.game(server);
        UnionSDK.getInstance().onShowFloatWidget(game);

        // Seven requests are the first try plus six retries.
        Host.waitFor(() -> server.requests("/index/floatSetting") >= 7);
        // Waits one more second of wall time, so an eighth request, had it come, would be counted
        // below.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(7, server.requests("/index/floatSetting"));
    }

    @Test
    public void aDragOntoTheHidePromptHidesTheWidget() throws Exception {
        FloatWindowSmallView widget = play();
        // The drag ends five pixels above the bottom edge of the screen.
        int bottom = ScreenUtil.getScreenHeight(game) - 5;

        touch(widget, MotionEvent.ACTION_DOWN, 10, 300);
        // Two MOVEs near the bottom, from x 40 to x 50, keep the drag there before the UP releases
        // it.
        touch(widget, MotionEvent.ACTION_MOVE, 40, bottom);
        touch(widget, MotionEvent.ACTION_MOVE, 50, bottom);
        touch(widget, MotionEvent.ACTION_UP, 50, bottom);

        assertEquals(View.GONE, widget.getVisibility());
        // Its prompt's cancel shows the widget again, and the same prompt can be shown once more.
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt dialog holds the FloatWindowHideGif as the first child of its
        // android.R.id.custom view; the cancel button is the first child of the gif's third child.
        FloatWindowHideGif gif = (FloatWindowHideGif) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) gif.getChildAt(2)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, widget.getVisibility());
        // Showing again must build a new dialog rather than reuse the dismissed one.
        gif.show();
        assertTrue(ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLifecycleHidesShowsAndRemovesTheWidget() throws Exception {
        FloatWindowSmallView widget = play();
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so ShakeDetector has a sensor to listen on; without it,
        // hasListener could not become true.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        game.channel.onPause(game);
        assertEquals(View.GONE, widget.getVisibility());
        game.channel.onResume(game, null);
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertTrue(shadowOf(sensors).hasListener(ShakeDetector.getInstance(game)));
        game.channel.onStop(game);
        assertEquals(View.GONE, widget.getVisibility());
        // Destroy drops the singleton, removes the widget's window and unregisters the
        // ShakeDetector.
        game.channel.onDestroy(game);
        assertNull(FloatWindowSmallView.getInstance());
        assertEquals(0, windows());
        assertFalse(shadowOf(sensors).hasListener(ShakeDetector.getInstance(game)));
        // A game that drives UnionSDK itself, without the channel's close first.
        UnionSDK.getInstance().onShowFloatWidget(game);
        UnionSDK.getInstance().onDestroy(game);
        UnionSDK.getInstance().onShowFloatWidget(game);
        // Exactly one window shows that the destroy through UnionSDK let a fresh widget be added,
        // and left no stale one behind.
        assertEquals(1, windows());
    }

    @Test
    public void theWidgetIsAddedOnceAndAgainAfterAFailedAdd() throws Exception {
        // Without overlay permission the add fails, and the login leaves no widget instance.
        ShadowSettings.setCanDrawOverlays(false);
        FloatWindowSmallView widget = play();
        assertNull(widget);

        ShadowSettings.setCanDrawOverlays(true);
        UnionSDK.getInstance().onShowFloatWidget(game);
        // The second call must not add a second window while one is shown.
        UnionSDK.getInstance().onShowFloatWidget(game);
        assertEquals(1, windows());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) FloatWindowSmallView.getInstance().getLayoutParams()).type);
    }

    @Test
    public void aWidgetTheServerDisablesOpensNoBar() throws Exception {
        // The test waits for the SDK's disable log line, so the touches below come after the
        // setting has arrived.
        server.floatWidget = false;
        game = Sdk.game(server);
        UnionSDK.getInstance().onShowFloatWidget(game);
        Host.waitFor(() -> Sdk.logged("float widget disable"));

        FloatWindowSmallView widget = FloatWindowSmallView.getInstance();
        touch(widget, MotionEvent.ACTION_DOWN, 10, 300);
        touch(widget, MotionEvent.ACTION_UP, 10, 300);
        // No popup has been shown at all in this test, so the latest is null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(View.VISIBLE, widget.getVisibility());
    }

    /**
     * Counts only FloatWindowSmallView views among those the shadow window manager holds, so
     * popups and dialogs are left out.
     */
    private int windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        int count = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            count += view instanceof FloatWindowSmallView ? 1 : 0;
        }
        return count;
    }

    /**
     * Builds a single-pointer event with down and event times of zero and no meta state,
     * dispatches it and recycles it. It then idles the main looper, so any work the view posted
     * runs before the caller asserts.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
