package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.brivovex.sdk.union.iapi.TTSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initCallsBack64AndMakesTheUserDatabase() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        int[] code = {0};
        UnionSDK.getInstance().init(game, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, (c, d) -> code[0] = c, new TTSDK() {
            @Override public void init(String appId, String channelId, int sdkVersionCode, Activity mContext) { }
            @Override public void setUserUniqueID(String openId) { }
            @Override public void register(String method, boolean success) { }
            @Override public void login(String method, boolean success) { }
            @Override public void purchase(String currencyType, String productID, String productName, int price,
                                           String currencyAmount, String oid, boolean isSuccess, int amount) { }
            @Override public void onResume(Context context) { }
            @Override public void onPause(Context context) { }
        });
        assertEquals(64, code[0]);
        assertTrue(game.getDatabasePath("yw_game_user_info.db").exists());
    }
}
