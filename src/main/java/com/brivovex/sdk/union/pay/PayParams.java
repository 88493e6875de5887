/*
 * Names the keys of the payment parameter maps and of the web payment URL, each constant giving
 * the key text behind a Java name.
 */
package com.brivovex.sdk.union.pay;

public class PayParams {

    /**
     * PayManager copies this key, AMOUNT and TYPE straight into the payment URL query.
     */
    public static final String RATE = "exchange_rate";

    public static final String APP_ID = "jh_app_id";
    public static final String ORDER_ID = "cp_trade_no";
    public static final String AMOUNT = "total_fee";
    /**
     * Its value is URI-encoded when PayManager puts it in the URL.
     */
    public static final String PRODUCT_NAME = "product";
    public static final String PRODUCT_ID = "product_id";
    public static final String NOTIFY_URL = "notify_url";
    /**
     * PayManager fills this key from the current user when it is empty, and removes it from logged
     * maps.
     */
    public static final String ACCESS_TOKEN = "access_token";

    public static final String PAY_INFO = "body";
    public static final String TYPE = "type";
    public static final String TIME = "time";
    public static final String SIGN = "sign";

    public static final String ORDER_DATA = "order_data";
    public static final String EXTRA_DATA = "extra_data";
    public static final String SERVER_ID = "server_id";
    public static final String ROLE_ID = "app_role_id";
    public static final String ROLE_NAME = "app_role_name";
    public static final String EXTRA = "extra";
    public static final String EXPIRE_IN = "it_b_pay";

}
