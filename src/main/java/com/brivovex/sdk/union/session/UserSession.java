/*
 * Holds one process-wide uid and user name. Both are set only through the setters, and the
 * instance is built eagerly when the class loads.
 */
package com.brivovex.sdk.union.session;

/**
 * 刚注册的用户
 */
public class UserSession {

    private static UserSession instance = new UserSession();

    private String uid;
    private String userName;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
