/*
 * Holds one account's login data (name, uid, password, tokens, status) as a plain bean, and builds
 * the JSON body that pairs a user name with an authorize code for the server.
 */
package com.brivovex.sdk.union.account;

import com.brivovex.sdk.union.common.Constants.Server;

import org.json.JSONObject;

public class UserInfo {
	private String userName;
	private String nickName;
	private String uid;
	private String password;
	private String accessToken;
	private String authorizeCode;
	/**
	 * Login state; when UserManager reads a saved account back, a stored 0 is replaced with
	 * Constants.User.STATUS_LOGOUT.
	 */
	private int status;
	
	public String getAuthorizeCode() {
		return authorizeCode;
	}
	public void setAuthorizeCode(String authorizeCode) {
		this.authorizeCode = authorizeCode;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * Uses the Server key names user_name and authorize_code; if either put throws, the stack
	 * trace is printed and null is returned, so callers must check for null.
	 */
	public static JSONObject buildAuthorizeJson(String userName,
			String authorizeCode) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put(Server.USER_NAME, userName);
			json.put(Server.AUTHORIZE_CODE, authorizeCode);
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	public int getStatus() {
		return status;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		// Password and authorize code are left out of this text.
		return "{userName: " + userName + 
				",accessToken: " + accessToken +
				",status: " + status +
				",uid: " + uid + 
				",nickName: " + nickName + "}";
	}
}
