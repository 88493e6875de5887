/*
 * The start: runs the SDK the way a game does, under Robolectric, against the stand-in server.
 * It launches SplashScreenActivity, which starts the game activity its meta-data names; the game
 * drives YuewanChannelAPI (init, login, the login reply, buy, exit) and prints each callback. Where
 * a web page or the game's server would answer, this class answers as they would.
 * Run: mvn -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;

import com.brivovex.sdk.union.ui.ActivityContainer;
import com.brivovex.sdk.union.ui.SplashScreenActivity;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.webview.JsBridge;
import com.brivovex.sdk.union.ui.webview.LianlianWebviewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewBase;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void run() throws Exception {
        try (SdkServer server = SdkServer.start()) {
            OkHttpUtils.initClient(server.client());
            String uid = server.addUser("player01", "secret01");
            ShadowSettings.setCanDrawOverlays(true);

            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            GameActivity game = Host.open(GameActivity.class).get();
            Host.waitFor(() -> game.results.containsKey("init"));

            game.channel.login(game, game.report("login"), () -> System.out.println("logout notice"));
            Host.open(WebActivityContainer.class);
            // The login page signs the user in on the server and hands its result to the bridge.
            String code = new JSONObject(server.client().newCall(new Request.Builder()
                    .url("https://oauth.gamesdk.example/oauth/authorize")
                    .post(new FormBody.Builder().add("user_name", "player01").add("password", "secret01").build())
                    .build()).execute().body().string()).getString("content");
            WebViewBase.getJavaInterface().onLoginResult(new JSONObject().put("operationType", "login")
                    .put("session_id", code).put("user_name", "player01").put("enc_pwd", "secret01").toString());
            Host.waitFor(() -> game.results.containsKey("login"));

            // The game server checks the login and answers with the user's access token.
            String session = new JSONObject().put("access_token", "token-" + code).put("user_name", "player01").toString();
            String reply = new JSONObject().put("code", 0).put("uid", uid).put("name", "player01")
                    .put("sessionID", Base64.encodeToString(session.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)).toString();
            System.out.println("onLoginRsp: " + game.channel.onLoginRsp(reply));

            game.channel.buy(game, "order-1", "role-1", "hero", "s1", "元宝", "p1", "60 元宝", 1, 600,
                    "https://game.example/notify", game.report("buy"));
            ActivityController<WebViewActivity> payPage = Host.open(WebViewActivity.class);
            // The pay page reads its order back and asks to pay it by LIANLIAN_PAY (21).
            JsBridge bridge = WebViewBase.getJavaInterface();
            bridge.invokePay(21, bridge.getPayParams());
            payPage.pause().stop();
            // The user leaves the bank's page without paying.
            Host.open(LianlianWebviewActivity.class).pause().stop().destroy();
            payPage.restart().start().resume();
            Host.waitFor(() -> game.results.containsKey("buy"));

            game.channel.exit(game, game.report("exit"));
            ActivityContainer quit = Host.open(ActivityContainer.class).get();
            View quitButton = quit.findViewById(quit.getResources().getIdentifier("jh_quit_btn_quit", "id", quit.getPackageName()));
            assertTrue(quitButton.performClick());
            Host.waitFor(() -> game.results.containsKey("exit"));
        }
    }
}
