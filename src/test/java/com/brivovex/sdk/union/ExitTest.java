/*
 * Checks the game's exit flow. The channel's exit call opens a quit container, and tapping quit or
 * continue sends a report to the callback registered under "exit". Quitting after a login also
 * removes the small float widget.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivovex.sdk.union.ui.ActivityContainer;
import com.brivovex.sdk.union.ui.floatwidget.FloatWindowSmallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import standin.GameActivity;
import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void quitClosesTheWidgetAndTellsTheChannelTheGameEnds() throws Exception {
        try (SdkServer server = Sdk.start()) {
            server.addUser("player01", "secret01");
            // Granting the overlay permission lets the float widget appear after login, so its
            // removal on quit has something to check.
            ShadowSettings.setCanDrawOverlays(true);
            GameActivity game = Sdk.loggedIn(server, "player01", "secret01");

            assertEquals("25 {\"msg\":\"退出游戏\",\"content\":32,\"extra\":\"\"}", exit(game, "jh_quit_btn_quit"));
            assertNull(FloatWindowSmallView.getInstance());
        }
    }

    @Test
    public void continueTellsTheChannelTheGameGoesOn() throws Exception {
        try (SdkServer server = Sdk.start()) {
            // No login is done here; continuing needs only the game.
            GameActivity game = Sdk.game(server);

            assertEquals("25 {\"msg\":\"继续游戏\",\"content\":33,\"extra\":\"\"}", exit(game, "jh_quit_btn_continue"));
        }
    }

    private static String exit(GameActivity game, String button) {
        // The "exit" key links this call to the report that game.results is read from below.
        game.channel.exit(game, game.report("exit"));
        ActivityContainer quit = Host.open(ActivityContainer.class).get();
        Host.view(quit, button).performClick();
        return game.results.get("exit");
    }
}
