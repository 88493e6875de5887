/*
 * The start: runs the SDK the way a game does, under Robolectric, against the stand-in server.
 * It launches SplashScreenActivity, which starts the game activity its meta-data names; the game
 * drives YuewanChannelAPI (init, login, the login reply, buy, exit) and prints each callback. Where
 * a web page or the game's server would answer, this class answers as they would.
 * Run: mvn -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.junit.Assert.assertTrue;

import com.brivovex.sdk.union.ui.ActivityContainer;
import com.brivovex.sdk.union.ui.SplashScreenActivity;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.webview.LianlianWebviewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewBase;
import com.zhy.http.okhttp.OkHttpUtils;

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

            game.channel.login(game, game.report("login"), game.accounts);
            Host.open(WebActivityContainer.class);
            server.loginPage(WebViewBase.getJavaInterface(), "player01", "secret01");
            Host.waitFor(() -> game.results.containsKey("login"));
            Host.open(ActivityContainer.class); // the bulletin, once the login's phone-binding check is answered

            System.out.println("onLoginRsp: " + game.channel.onLoginRsp(GameActivity.serverReply(uid, "player01", "token01")));

            game.channel.buy(game, "order-1", "role-1", "hero", "s1", "元宝", "p1", "60 元宝", 1, 600,
                    "https://game.example/notify", game.report("buy"));
            ActivityController<WebViewActivity> payPage = Host.open(WebViewActivity.class);
            server.payPage(WebViewBase.getJavaInterface(), 21);
            payPage.pause().stop();
            // The user leaves the bank's page without paying.
            Host.open(LianlianWebviewActivity.class).pause().stop().destroy();
            payPage.restart().start().resume();
            Host.waitFor(() -> game.results.containsKey("buy"));

            game.channel.exit(game, game.report("exit"));
            ActivityContainer quit = Host.open(ActivityContainer.class).get();
            assertTrue(Host.view(quit, "jh_quit_btn_quit").performClick());
            Host.waitFor(() -> game.results.containsKey("exit"));
        }
    }
}
