/*
 * Exercises login, account switching, the phone-bind check and the bulletin page, starting from a
 * logged-out game and a server account made for each test. Most tests log in on the web page
 * through Sdk.login, then pass the game server's reply to channel.onLoginRsp; that reply is what
 * gives the current user an access token and saves the last user. The game's results map holds
 * each callback's code and data, so tests read it, or clear it, to see whether a callback fired.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.ui.ActionType;
import com.brivovex.sdk.union.ui.ActivityContainer;
import com.brivovex.sdk.union.ui.BulletinFragment;
import com.brivovex.sdk.union.ui.StartSwitchFragment;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.floatwidget.FloatWindowSmallView;
import com.brivovex.sdk.union.ui.floatwidget.LoginSuccessWindow;
import com.brivovex.sdk.union.ui.webview.WebViewBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.GameActivity;
import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SdkServer server;
    private GameActivity game;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = Sdk.start();
        // The uid the server gives the account is kept, both to build replies and to check saved
        // values.
        uid = server.addUser("player01", "secret01");
        ShadowSettings.setCanDrawOverlays(true);
        game = Sdk.game(server);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void webLoginSavesTheUserAndHandsTheAuthorizeCodeToTheChannel() throws Exception {
        String result = Sdk.login(server, game, "player01", "secret01");

        // Code 0, a space, then the JSON data passed to the login callback.
        assertTrue(result.startsWith("0 "));
        String sessionId = new JSONObject(result.substring(2)).getString("sessionID");
        // The session ID is URL-safe Base64 without line breaks; decoded, it is digits, then #,
        // then 2.0.
        String decoded = new String(Base64.decode(sessionId, Base64.URL_SAFE | Base64.NO_WRAP));
        assertTrue(decoded.matches("[0-9]+#2\\.0"));
        // Exactly one saved row has this name, so the user database holds the login once.
        assertEquals(1, new PersonService(game).query("user", "name", "player01").size());
        assertEquals("player01", UserManager.getInstance().getCurrentUser().getUserName());
        assertTrue(FloatWindowSmallView.getInstance() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing() && popup.getContentView() instanceof LoginSuccessWindow);
        // An account the server knows, not bound to a phone: its message, then the bulletin.
        Host.waitFor(() -> "账号未绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ActionType.BULLETIN, Host.open(ActivityContainer.class).get().getIntent().getIntExtra(ActionType.TYPE, 0));
    }

    @Test
    public void loginReplySavesTheLastUserAndTheAccessToken() throws Exception {
        Sdk.login(server, game, "player01", "secret01");

        // The reply built from the uid, name and token is accepted.
        assertTrue(game.channel.onLoginRsp(GameActivity.serverReply(uid, "player01", "token01")));
        assertEquals(uid, game.getSharedPreferences("YuewanConfig", Context.MODE_PRIVATE).getString("last_user", null));
        assertEquals("token01", UserManager.getInstance().getCurrentUser().getAccessToken());
        // The logged-in report is sent asynchronously, so the test waits for it, then checks that
        // it names the uid.
        Host.waitFor(() -> server.logs("loggedin").size() == 1);
        assertEquals(uid, server.logs("loggedin").get(0).get("who"));
    }

    @Test
    public void switchingAccountLogsOutAndTheNextLoginWaitsForTheSwitch() throws Exception {
        answerTheStartSwitch("jh_start_switch_btn_switch");

        // Switching logs the user out: the logout callback fired, the token is gone and the widget
        // is removed.
        assertTrue(game.results.containsKey("logout"));
        assertNull(UserManager.getInstance().getCurrentUser().getAccessToken());
        assertNull(FloatWindowSmallView.getInstance());
        // Clears the earlier login result so that a new one would show.
        game.results.remove("login");
        game.channel.login(game, game.report("login"), game.accounts);
        // While the switch is pending, the next login opens no page and calls nothing back.
        assertEquals(0, Host.started(WebActivityContainer.class));
        assertFalse(game.results.containsKey("login"));
    }

    @Test
    public void switchingWithoutTheStartCallbackOpensTheWebLoginForTheSwitchingCallback() throws Exception {
        Sdk.login(server, game, "player01", "secret01");
        server.addUser("player02", "secret02");
        // With no start-switch callback, switchingAccount opens the web login, and the new
        // account's result comes through the login callback.
        UnionSDK.getInstance().setStartSwitchingAccountCallback(null);
        game.results.remove("login");

        UnionSDK.getInstance().switchingAccount(game);
        Host.open(WebActivityContainer.class);
        // The second account signs in on the page through its JavaScript interface.
        server.loginPage(WebViewBase.getJavaInterface(), "player02", "secret02");
        Host.waitFor(() -> game.results.containsKey("login"));

        assertTrue(game.results.get("login").startsWith("0 "));
        assertEquals("player02", UserManager.getInstance().getCurrentUser().getUserName());
    }

    @Test
    public void continueKeepsTheUserWhereSwitchLogsOut() throws Exception {
        answerTheStartSwitch("jh_start_switch_btn_continue");

        assertFalse(game.results.containsKey("logout"));
        assertEquals("token01", UserManager.getInstance().getCurrentUser().getAccessToken());
        assertTrue(FloatWindowSmallView.getInstance() != null);
    }

    @Test
    public void aSecondLoginWhileThePageShowsOpensNothing() throws Exception {
        int[] calls = {0};
        // Both calls use action 33; the first callback adds 1 and the second adds 10, so the total
        // tells which ran: 1 means only the first, 10 only the second, 11 both.
        UnionSDK.getInstance().invokeAction(game, 33, null, (code, data) -> calls[0]++);
        UnionSDK.getInstance().invokeAction(game, 33, null, (code, data) -> calls[0] += 10);

        Host.open(WebActivityContainer.class);
        // After the one page is opened, no second WebActivityContainer has been started.
        assertEquals(0, Host.started(WebActivityContainer.class));
        server.loginPage(WebViewBase.getJavaInterface(), "player01", "secret01");
        Host.waitFor(() -> calls[0] > 0);
        assertEquals(1, calls[0]);
    }

    @Test
    public void aLoginGivenUpOnThePageFailsAndAReplyWithoutUserNameIsNotKept() throws Exception {
        game.channel.login(game, game.report("login"), game.accounts);
        // Backing out of the page gives up, which is reported as code 4 with no data.
        Host.open(WebActivityContainer.class).get().onBackPressed();
        assertEquals("4 null", game.results.get("login"));

        Sdk.login(server, game, "player01", "secret01");
        // A session that holds only an access token, with no user name, which the reply below
        // carries.
        String session = Base64.encodeToString("{\"access_token\":\"token01\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String reply = new JSONObject().put("code", 0).put("uid", uid).put("sessionID", session).toString();
        assertTrue(game.channel.onLoginRsp(reply));
        // The reply is still accepted, but with no user name neither the last user nor the token
        // is saved.
        assertNull(game.getSharedPreferences("YuewanConfig", Context.MODE_PRIVATE).getString("last_user", null));
        assertNull(UserManager.getInstance().getCurrentUser().getAccessToken());
    }

    @Test
    public void theBindCheckOpensTheBindPromptForANewUserAndTheBulletinOtherwise() throws Exception {
        server.addUser("player02", "secret02");
        // Registered through the registration endpoint, player03 is a new account; player02 gets a
        // bound phone, and player01 stays unbound.
        register("player03", "secret03");
        server.bindPhone("player02", "13800000000");

        // A new user is sent to the bind prompt, and a bound one to the bulletin.
        assertEquals(ActionType.BIND_PHONE, loginAndCheck("player03", "secret03"));
        assertEquals(ActionType.BULLETIN, loginAndCheck("player02", "secret02"));
        // The bound user's name is stored with the value 1 in the BindPhone preferences.
        assertEquals(1, game.getSharedPreferences("BindPhone", Context.MODE_PRIVATE).getInt("player02", 0));
        assertEquals(ActionType.BULLETIN, loginAndCheck("player01", "secret01"));
        // An unbound existing user also gets the bulletin, after the same message as in the first
        // test.
        assertEquals("账号未绑定", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoginPageThatIsDoneClosesWithoutReportingACancel() throws Exception {
        game.channel.login(game, game.report("login"), game.accounts);
        WebActivityContainer page = Host.open(WebActivityContainer.class).get();

        // onDone finishes the page without calling login back with a cancel, and it clears the
        // login-showing flag.
        page.onDone();
        assertTrue(page.isFinishing());
        assertFalse(game.results.containsKey("login"));
        assertFalse(WebActivityContainer.isLoginShowing());
    }

    @Test
    public void theBulletinPageGetsTheBridgeOnlyFromApi17() throws Exception {
        assertNotNull(shadowOf(bulletinPage()).getJavascriptInterface("android"));
        try {
            // Sets SDK_INT to 16, below API 17, by reflection, then opens one more bulletin page.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
            assertNull(shadowOf(bulletinPage()).getJavascriptInterface("android"));
        } finally {
            // Restored in finally, so later tests see 35 even if the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** The web view of the bulletin that the login opens. */
    private WebView bulletinPage() {
        BulletinFragment.showBulletin(game);
        ActivityContainer container = Host.open(ActivityContainer.class).get();
        // The bulletin's web view is the first child of the first fragment's root view.
        return (WebView) ((ViewGroup) container.getFragmentManager().getFragments().get(0).getView()).getChildAt(0);
    }

    /** With the user logged in, starts an account switch and taps that button on the start-switch screen. */
    private void answerTheStartSwitch(String button) throws Exception {
        Sdk.login(server, game, "player01", "secret01");
        game.channel.onLoginRsp(GameActivity.serverReply(uid, "player01", "token01"));
        Host.open(ActivityContainer.class); // the bulletin, after the bind check

        UnionSDK.getInstance().switchingAccount(game);
        // The switch opens a container whose first fragment is the start-switch screen.
        ActivityController<ActivityContainer> container = Host.open(ActivityContainer.class);
        assertTrue(container.get().getFragmentManager().getFragments().get(0) instanceof StartSwitchFragment);
        // The button is found by its resource name.
        Host.view(container.get(), button).performClick();
        // Tearing the container down runs its pause, stop and destroy before the caller's checks.
        container.pause().stop().destroy();
    }

    /** Logs the user in on the web page; answers the ActionType the bind check opens. */
    private int loginAndCheck(String name, String password) throws Exception {
        Sdk.login(server, game, name, password);
        // Reads the ActionType from the intent of the container that the bind check opens, or 0
        // when the intent carries none.
        return Host.open(ActivityContainer.class).get().getIntent().getIntExtra(ActionType.TYPE, 0);
    }

    private void register(String name, String password) throws Exception {
        // Posts the registration form with the client the server hands out, then closes the
        // response without checking it.
        server.client().newCall(new okhttp3.Request.Builder().url("https://oauth.gamesdk.example/user/userRegV3")
                .post(new okhttp3.FormBody.Builder().add("user_name", name).add("password", password).build()).build()).execute().close();
    }
}
