package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.brivovex.sdk.union.common.RateRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initCallsBack64MakesTheUserDatabaseAndAppliesTheServerConfig() throws Exception {
        try (SdkServer server = Sdk.start()) {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            int[] code = {0};
            UnionSDK.getInstance().init(game, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, (c, d) -> code[0] = c, new Sdk.Tracking());
            assertEquals(64, code[0]);
            assertTrue(game.getDatabasePath("yw_game_user_info.db").exists());
            Host.waitFor(() -> server.logs("startup").size() == 1 && server.logs("attribute").size() == 1
                    && RateRule.holder.isEnabled());
            assertEquals("1001", server.logs("startup").get(0).get("appid"));
            assertEquals(20f, RateRule.holder.getExchangeRate(40f), 0.001f);
        }
    }
}
