/*
 * Maps amount ranges to exchange rates through a static JSON table, and keeps a static flag that
 * decides whether the Toutiao SDK gets initialized. getExchangeRate returns 0 until setRangeConfig
 * supplies the table.
 */
package com.brivovex.sdk.union.common;

import com.brivovex.sdk.union.UnionSDK;

import java.util.Iterator;

import org.json.JSONObject;

public class RateRule {
    public static RateRuleHolder holder = new RateRuleHolder();

    public static class RateRuleHolder{
        private static JSONObject rangeConfig = null;
        private static boolean enabled = false;
        public static boolean isEnabled() {
            return enabled;
        }
        public static void setEnabled(boolean enabled) {
            RateRuleHolder.enabled = enabled;
        }
        public static float getExchangeRate(float rmb){
            if(rangeConfig != null){
                Iterator<String> iterator = rangeConfig.keys();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    // Each key is "start-end" with a numeric value, and text that isn't numeric
                    // throws NumberFormatException. Example: with "0-100":"0.1", an amount of 50
                    // gives 5.0; with "100-500":"12", an amount of 200 gives 12.
                    float rate = Float.parseFloat(rangeConfig.optString(key));
                    String[] range = key.split("-");
                    float startRange = Float.parseFloat(range[0]);
                    float endRange = Float.parseFloat(range[1]);
                    // The start is inclusive and the end exclusive. The first matching key in
                    // iteration order wins.
                    if(startRange <= rmb && rmb < endRange){
                        return rate >= 1? rate : rmb * rate;
                    }
                }
            }
            return 0.0f;
        }

        public static void setRangeConfig(JSONObject rangeConfig) {
            RateRuleHolder.rangeConfig = rangeConfig;
        }

        /**
         * 初始化头条SDK
         */
        public static void initToutiaoSdk(int sdkVersionCode, String appId){
            // Does nothing until setEnabled(true) has been called.
            if(RateRuleHolder.isEnabled()) {
                UnionSDK.getInstance().getTTSDK().initToutiao(UnionSDK.getInstance().getInitContext(), sdkVersionCode, appId);
            }
        }
    }

}
