/*
 * Tests paying through the pay web page. The game's channel.buy opens WebViewActivity, the
 * server's payPage drives the page's JavaScript interface with pay type 21, and the bank's
 * LianlianWebviewActivity opens over the pay page. The buy callback gets 0 when paid and 11 when
 * the order fails or is cancelled, while onPay reports 33 for early failures and 34 for giving up.
 * Two tests check the parameter JSON helpers and the rate ranges on their own.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.brivovex.sdk.union.common.RateRule;
import com.brivovex.sdk.union.ui.webview.JsBridge;
import com.brivovex.sdk.union.ui.webview.LianlianWebviewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewBase;
import com.brivovex.sdk.union.util.ParamJsonUtil;
import com.brivovex.sdk.union.util.SignUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameActivity;
import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private SdkServer server;
    private GameActivity game;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = Sdk.start();
        uid = server.addUser("player01", "secret01");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The game logged in; with the game server's reply, the user has its access token. */
    private void play(boolean loginReply) throws Exception {
        game = Sdk.loggedIn(server, "player01", "secret01");
        if (loginReply) {
            // Only the game server's reply gives the current user its access token, which pay
            // needs.
            game.channel.onLoginRsp(GameActivity.serverReply(uid, "player01", "token01"));
        }
    }

    @Test
    public void aPaidOrderReachesTheChannelAndIsLogged() throws Exception {
        play(true);
        ActivityController<WebViewActivity> payPage = buy(600);
        // The page posts an order of type 21 for the amount 600.
        server.payPage(WebViewBase.getJavaInterface(), 21);
        leaveTheBankPage(payPage, true);

        assertEquals("0 null", game.results.get("buy"));
        Host.waitFor(() -> server.logs("payment").size() == 1);
        Map<String, String> log = server.logs("payment").get(0);
        assertEquals("LIANLIAN_PAY", log.get("paymenttype"));
        assertEquals("600", log.get("currencyamount"));
        // The logged transaction ID is the one JsBridge holds for the order.
        assertEquals(JsBridge.getTransactionId(), log.get("transactionid"));
        // The order the server received carries the user's access token.
        assertEquals("token01", server.order(JsBridge.getTransactionId()).get("access_token"));
    }

    @Test
    public void anUnpaidOrderIsCancelled() throws Exception {
        play(true);
        ActivityController<WebViewActivity> payPage = buy(600);
        server.payPage(WebViewBase.getJavaInterface(), 21);
        leaveTheBankPage(payPage, false);

        assertEquals("11 null", game.results.get("buy"));
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAccessTokenThePayFailsAtOnce() throws Exception {
        play(false);
        int[] code = {0};
        // Without a token, onPay calls back 33 before returning, so no wait is needed.
        UnionSDK.getInstance().onPay(game, new HashMap<>(), (c, data) -> code[0] = c);
        assertEquals(33, code[0]);
    }

    @Test
    public void anOrderTheServerRefusesFailsWithItsMessage() throws Exception {
        play(true);
        // An amount of 0, which the server refuses.
        buy(0);
        server.payPage(WebViewBase.getJavaInterface(), 21);

        // The failure arrives asynchronously; the toast shows the server's message.
        Host.waitFor(() -> game.results.containsKey("buy"));
        assertEquals("11 null", game.results.get("buy"));
        assertEquals("订单金额错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNetworkFailureFailsThePay() throws Exception {
        play(true);
        int[] code = {0};
        UnionSDK.getInstance().onPay(game, params(600), (c, data) -> code[0] = c);
        Host.open(WebViewActivity.class);
        // Closing the server after the page has opened makes the order request fail.
        server.close();
        server.payPage(WebViewBase.getJavaInterface(), 21);

        Host.waitFor(() -> code[0] != 0);
        assertEquals(33, code[0]);
        // showedToast checks every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("网络异常~"));
    }

    @Test
    public void backOnThePayPageAndQuitGivesUp() throws Exception {
        play(true);
        int[] code = {0};
        UnionSDK.getInstance().onPay(game, params(600), (c, data) -> code[0] = c);
        // Pressing back on the pay page brings up the quit dialog.
        Host.open(WebViewActivity.class).get().onBackPressed();

        Dialog quit = ShadowDialog.getLatestDialog();
        // The close button is found by its resource name in the dialog's own package.
        quit.findViewById(quit.getContext().getResources().getIdentifier("jh_dialog_pay_quit_btn_close", "id",
                quit.getContext().getPackageName())).performClick();
        assertEquals(34, code[0]);
    }

    @Test
    public void aPayPageClosedWhileTheBankPageIsOpenDoesNotBlockTheNextPay() throws Exception {
        play(true);
        ActivityController<WebViewActivity> payPage = buy(600);
        server.payPage(WebViewBase.getJavaInterface(), 21);
        Host.open(LianlianWebviewActivity.class);
        // The pay page is destroyed while the bank page is on top of it.
        payPage.pause().stop().destroy();

        buy(600);
        server.payPage(WebViewBase.getJavaInterface(), 21);
        // Two requests of type 21 reached the server, so the second pay was not blocked.
        Host.waitFor(() -> server.requests("/api/request/21") == 2);
    }

    @Test
    public void theOrderIsSignedOverItsFieldsInOrder() throws Exception {
        play(true);
        buy(600);
        server.payPage(WebViewBase.getJavaInterface(), 21);
        Host.open(LianlianWebviewActivity.class);

        Map<String, String> order = server.order(JsBridge.getTransactionId());
        // The signed string joins order_data, extra_data, the app ID 1001, jh_sign and time, in
        // this order, as key=value pairs separated by &.
        String message = "order_data=" + order.get("order_data") + "&extra_data=" + order.get("extra_data")
                + "&jh_app_id=1001&jh_sign=app_secret&time=" + order.get("time");
        assertEquals(SignUtil.sign(message), order.get("sign"));
        assertEquals("21", order.get("type"));
        // order_data holds the product name URL-encoded, as toUrlEncodedJson writes it.
        assertTrue(order.get("order_data").contains("\"product\":\"%E5%85%83%E5%AE%9D\""));
    }

    @Test
    public void paramJsonIsSortedAndItsValuesUrlEncoded() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("total_fee", 600);
        params.put("body", "60 元宝");
        params.put("app_role_id", null);
        // Keys are sorted, every value becomes a string, and a null value becomes the text null.
        assertEquals("{\"app_role_id\":\"null\",\"body\":\"60 元宝\",\"total_fee\":\"600\"}", ParamJsonUtil.toSortedJson(params));
        // URL encoding writes the space as + and the non-ASCII text as UTF-8 percent escapes.
        assertEquals("{\"app_role_id\":\"null\",\"body\":\"60+%E5%85%83%E5%AE%9D\",\"total_fee\":\"600\"}",
                ParamJsonUtil.toUrlEncodedJson(params));
    }

    @Test
    public void priceRangesAreHalfOpenAndHighRatesAreFixed() throws Exception {
        RateRule.holder.setRangeConfig(new JSONObject("{\"0-100\":\"0.5\",\"100-200\":\"6\"}"));
        // -1 lies outside every range, so the rate is 0.
        assertEquals(0f, RateRule.holder.getExchangeRate(-1f), 0f);
        // 0 gives 0 whether or not a range holds it, since 0 × 0.5 is 0.
        assertEquals(0f, RateRule.holder.getExchangeRate(0f), 0f);
        // 99 lies in 0-100, so 99 × 0.5 = 49.5.
        assertEquals(49.5f, RateRule.holder.getExchangeRate(99f), 0.001f);
        // 100 belongs to 100-200, not to 0-100, so lower bounds are inclusive; its rate 6 is
        // returned as is rather than 100 × 6 = 600.
        assertEquals(6f, RateRule.holder.getExchangeRate(100f), 0f);
        // 200 is the excluded upper bound of the last range, so no range matches.
        assertEquals(0f, RateRule.holder.getExchangeRate(200f), 0f);
    }

    private ActivityController<WebViewActivity> buy(int money) {
        // money is passed as the amount and the result is reported under buy; the pay page is then
        // opened.
        game.channel.buy(game, "order-1", "role-1", "hero", "s1", "元宝", "p1", "60 元宝", 1, money,
                "https://game.example/notify", game.report("buy"));
        return Host.open(WebViewActivity.class);
    }

    /** The bank's page opens over the pay page; the user comes back after paying, or not. */
    private void leaveTheBankPage(ActivityController<WebViewActivity> payPage, boolean paid) {
        // The pay page goes to the background as the bank page covers it.
        payPage.pause().stop();
        ActivityController<LianlianWebviewActivity> bank = Host.open(LianlianWebviewActivity.class);
        if (paid) {
            // Marked paid on the server while the bank page is open, before the user comes back.
            server.markPaid(JsBridge.getTransactionId());
        }
        bank.pause().stop().destroy();
        // The pay page comes back to the front; the buy result is awaited only after that.
        payPage.restart().start().resume();
        Host.waitFor(() -> game.results.containsKey("buy"));
    }

    private static HashMap<String, Object> params(int money) {
        // The only params onPay gets in these tests are the amount and the product name.
        HashMap<String, Object> params = new HashMap<>();
        params.put("total_fee", money);
        params.put("product", "元宝");
        return params;
    }
}
