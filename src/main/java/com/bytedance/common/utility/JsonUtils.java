/*
 * Turns a string-to-string map into a JSON object string, dropping any entry whose key or value is
 * null or empty.
 */
package com.bytedance.common.utility;

import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String toJson(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            for (String key : map.keySet()) {
                String value = map.get(key);
                if (!(isEmpty(key) || isEmpty(value))) {
                    json.put(key, value);
                }
            }
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
