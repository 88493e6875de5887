/*
 * Robolectric tests of the float-button account screens, run against SdkServer. setUp registers
 * player01, logs in, and passes the channel a login reply. Each test then drives a screen through
 * Host.view by resource name and waits with Host.waitFor for the server round trip. It finally
 * checks result codes, list rows, and what SdkServer recorded. tearDown closes the server after
 * every test.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.ui.floatbutton.AccountActivity;
import com.brivovex.sdk.union.ui.floatbutton.BindPhoneActivity;
import com.brivovex.sdk.union.ui.floatbutton.CustomerServiceActivity;
import com.brivovex.sdk.union.ui.floatbutton.ResetPassActivity;
import com.brivovex.sdk.union.util.SignUtil;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GameActivity;
import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest {

    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = Sdk.start();
        // The account is stored in doubleSign form, the same form the reset test later compares
        // the new password against.
        String password = AccountApi.getInstance().doubleSign("secret01");
        String uid = server.addUser("player01", password);
        GameActivity game = Sdk.loggedIn(server, "player01", password);
        // The reply carries the uid SdkServer assigned, so the screens below work for player01.
        game.channel.onLoginRsp(GameActivity.serverReply(uid, "player01", "token01"));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void theAccountCentreShowsTheBindStateAndChangesThePassword() {
        AccountActivity centre = accountCentre();
        // Row 1 of the account list carries the bind-phone state, and a fresh account starts
        // unbound.
        assertEquals("未绑定", row(centre, 1, "yw_float_btn_account_item_bindPhone"));

        ListView menu = Host.view(centre, "yw_float_btn_account_listView");
        // The list must take a downward drag before the row click, so a list that will not scroll
        // fails here.
        assertTrue(drag(menu));
        menu.performItemClick(null, 0, 0);
        Activity reset = Host.open(ResetPassActivity.class).get();
        type(reset, "yw_float_btn_account_reset_pass_old_pass", "secret01");
        type(reset, "yw_float_btn_account_reset_pass_new_pass", "secret02");
        type(reset, "yw_float_btn_account_reset_pass_new_pass_two", "secret02");
        Host.view(reset, "yw_float_btn_account_reset_pass_send").performClick();

        // The reset screen finishes only after the server answers, so the result code is read
        // after this wait.
        Host.waitFor(reset::isFinishing);
        assertEquals(26, shadowOf(reset).getResultCode());
        assertEquals(AccountApi.getInstance().doubleSign("secret02"), server.password("player01"));
        Map<String, String> sent = server.lastRequest("/user/userChangePwd");
        // The expected sign is rebuilt from the fields actually sent, in the order cur_password,
        // new_password, time, user_name, joined with "&". For example, it is
        // sign("cur_password=A&new_password=B&time=T&user_name=player01").
        assertEquals(SignUtil.sign("cur_password=" + sent.get("cur_password") + "&new_password=" + sent.get("new_password")
                + "&time=" + sent.get("time") + "&user_name=player01"), sent.get("sign"));
    }

    @Test
    public void aPhoneIsBoundWithAnSmsCode() {
        Activity bind = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        type(bind, "yw_float_btn_account_bind_phone_number", "13800000000");
        Host.view(bind, "yw_float_btn_account_bind_phone_get_code").performClick();
        // Sending the code is asynchronous, and the code is read from the server only after the
        // success toast.
        Host.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(bind, "yw_float_btn_account_bind_phone_code", server.smsCode("13800000000"));
        Host.view(bind, "yw_float_btn_account_bind_phone_send").performClick();

        Host.waitFor(bind::isFinishing);
        assertEquals(32, shadowOf(bind).getResultCode());
        // A new account centre is built so the row shows the state after binding.
        assertEquals("已绑定", row(accountCentre(), 1, "yw_float_btn_account_item_bindPhone"));
    }

    @Test
    public void theCustomerServiceListShowsItsContacts() {
        Activity service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        ListView contacts = Host.view(service, "yw_float_btn_cs_listview");

        // The second of the three rows is checked. The version label is read from the activity,
        // not from a list row.
        assertEquals(3, contacts.getAdapter().getCount());
        assertEquals("客服热线", text(contacts.getAdapter().getView(1, null, contacts), "yw_float_btn_cs_item_name"));
        assertEquals("SDK 版本：3.4.3", ((TextView) Host.view(service, "yw_float_btn_tv_version")).getText().toString());
    }

    /** The account centre, once it has the bind state. */
    private static AccountActivity accountCentre() {
        AccountActivity centre = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Host.waitFor(() -> Host.view(centre, "scrollView1").getVisibility() == View.VISIBLE);
        return centre;
    }

    /** A finger put on the list's first row and moved down; answers whether the list takes the gesture. */
    private static boolean drag(ListView list) {
        // Down at (10,10) at 0 ms, then a move to (10,200) at 50 ms. That is 190 px down, well
        // past the touch slop, so the second call answers whether the list starts scrolling.
        list.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return list.onInterceptTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
    }

    private static String row(Activity activity, int position, String id) {
        ListView list = Host.view(activity, "yw_float_btn_account_listView");
        // A null convertView makes the adapter build a fresh row view for that position.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private static String text(View row, String id) {
        // Ids are looked up by name in the app's package. A renamed resource gives 0, and
        // findViewById then finds nothing.
        return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName())))
                .getText().toString();
    }

    private static void type(Activity activity, String id, String text) {
        ((TextView) Host.view(activity, id)).setText(text);
    }
}
