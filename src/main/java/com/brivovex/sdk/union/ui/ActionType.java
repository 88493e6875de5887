/*
 * Holds the intent-extra key and the integer codes that tell ActivityContainer which screen to
 * open and in which callback slot open stores the caller's callback. INVALID_TYPE is the fallback
 * when the extra is absent.
 */
package com.brivovex.sdk.union.ui;

public class ActionType {

    public static final String TYPE = "TYPE";

    public static final int INVALID_TYPE = 48;

    public static final int LOGIN = 33;
    public static final int SIGN_UP = 34;
    public static final int QUIT = 35;
    public static final int DESTROY = 36;
    public static final int PAY = 37;
    public static final int BIND_PHONE = 38;
    public static final int SCREEN_SHOTS = 39;
    public static final int BULLETIN = 40;
    public static final int START_SWITCH = 41;

    public static final int USER_CENTER = 65;
    public static final int BIND_TEL = 66;
    public static final int ACTIVITY_CENTER = 67;
    public static final int HOME_PAGE = 68;
    public static final int GIFT = 69;
}
