/*
 * Checks the SDK's init against a started server, and the Wi-Fi address that the device info
 * provider reads, both on a plain Robolectric activity.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brivovex.sdk.union.common.DeviceInfoProvider;
import com.brivovex.sdk.union.common.RateRule;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initCallsBack64MakesTheUserDatabaseAndAppliesTheServerConfig() throws Exception {
        try (SdkServer server = Sdk.start()) {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            // The callback writes its code into this array, because a lambda cannot assign a local
            // variable.
            int[] code = {0};
            UnionSDK.getInstance().init(game, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, (c, d) -> code[0] = c, new Sdk.Tracking());
            assertEquals(64, code[0]);
            // The user database exists as soon as init returns, before any server reply.
            assertTrue(game.getDatabasePath("yw_game_user_info.db").exists());
            // The startup and attribute reports arrive once each, and the rate rule is enabled by
            // the config from the server.
            Host.waitFor(() -> server.logs("startup").size() == 1 && server.logs("attribute").size() == 1
                    && RateRule.holder.isEnabled());
            assertEquals("1001", server.logs("startup").get(0).get("appid"));
            // With that config applied, an amount of 40 gives a rate of 20.
            assertEquals(20f, RateRule.holder.getExchangeRate(40f), 0.001f);
        }
    }

    @Test
    public void theWifiAddressReadsInItsOctetOrder() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android's WifiInfo packs an IPv4 address into an int with the first octet in the low
        // byte, so reading it the other way round would give 20.1.168.192.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("192.168.1.20", DeviceInfoProvider.getInstance(game).getIpAddress());
    }
}
