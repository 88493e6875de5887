/*
 * Turns a parameter map into JSON object text with keys in ascending string order, so equal maps
 * always give identical text. Every value becomes a JSON string through String.valueOf, so numbers
 * are quoted and a null value becomes "null". The second variant also URL-encodes each value with
 * UTF-8 and logs the result.
 */
package com.brivovex.sdk.union.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import com.brivovex.sdk.union.common.Logger;

import org.json.JSONObject;

public class ParamJsonUtil {

    // 一般json参数
    public static String toSortedJson(HashMap<String, Object> map) {
        TreeSet<String> treeSet = new TreeSet<String>(map.keySet());
        Iterator<String> iterator = treeSet.iterator();
        String json = "{";
        while (iterator.hasNext()) {
            String key = iterator.next();
            String val = String.valueOf(map.get(key));
            // Example: {b=2, a=x} gives {"a":"x","b":"2"}; quote adds the quotes and escapes
            // special characters.
            json += JSONObject.quote(key) + ":"
                    + JSONObject.quote(val) + ",";
        }
        // Drops the trailing comma left by the last pair; an empty map has none.
        if (json.endsWith(",")) {
            json = json.substring(0, json.length() - 1);
        }
        json += "}";
        return json;
    }

    // 参数值需要UrlEncode
    public static String toUrlEncodedJson(HashMap<String, Object> map) {
        TreeSet<String> treeSet = new TreeSet<String>(map.keySet());
        Iterator<String> iterator = treeSet.iterator();
        String json = "{";
        while (iterator.hasNext()) {
            String key = iterator.next();
            String val = String.valueOf(map.get(key));
            try {
                // URLEncoder form-encodes, so "a b&c" becomes "a+b%26c". UTF-8 is always
                // supported, yet if the catch ran, that pair would be left out.
                json += JSONObject.quote(key) + ":"
                        + JSONObject.quote(URLEncoder.encode(val, "UTF-8")) + ",";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (json.endsWith(",")) {
            json = json.substring(0, json.length() - 1);
        }
        json += "}";
        Logger.debug("HttpParam json result: " + json);
        return json;
    }
}
