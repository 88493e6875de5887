/*
 * Keeps the signed-in user in memory and persists accounts through PersonService's user table, one
 * row per user name. saveUser replaces any row with the same name and stamps it with the current
 * time in milliseconds; getSavedUserBundle turns the first stored row into a Bundle for the login
 * screen, and removeUser deletes a row by name.
 */
package com.brivovex.sdk.union.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.database.PersonService;

import java.util.List;
import java.util.Map;

public class UserManager {

	private static UserManager instance = new UserManager();
	private static UserInfo currentUser;
	private static AccountApi helper = AccountApi.getInstance();

	private UserManager() {
	}

	public static UserManager getInstance() {
		return instance;
	}

	public void saveUser(Context context, UserInfo user, String normalPass) {
		// currentUser is static, so this assignment is what getCurrentUser returns from any
		// reference to the singleton.
		this.currentUser = user;
		PersonService service = new PersonService(context);
		List<Map<String, Object>> userList = service.query("user", "name", user.getUserName());
		// Deleting first keeps one row per user name, so saving an existing account refreshes its
		// row and time instead of adding a duplicate.
		if (userList.size() > 0) {
			service.delete(user.getUserName());
		}
		// A null or empty normalPass is stored as an empty string.
		String savedNormalPass = "";
		if (!TextUtils.isEmpty(normalPass)) {
			savedNormalPass = normalPass;
		}
		service.add(user.getUserName(), user.getPassword(), user.getStatus(),
				System.currentTimeMillis(), savedNormalPass);
	}

	public Bundle getSavedUserBundle(Context context) {
		Bundle savedUserBundle = null;
		PersonService service = new PersonService(context);
		List<Map<String, Object>> userList = service.query("user", null, null);
		String id = "";
		String name = "";
		String pass = "";
		String normalPass = "";
		String time = "";

		// Only the first row returned by the query is used; with no rows the method returns null.
		if (userList.size() > 0) {
			id = userList.get(0).get("id").toString();
			name = userList.get(0).get("name").toString();
			pass = userList.get(0).get("pass").toString();
			normalPass = userList.get(0).get("normalPass").toString();
			int status = Integer
					.valueOf(userList.get(0).get("status").toString());
			// 取出登陆时间
			time = userList.get(0).get("time").toString();

			String password = null;
			// An empty stored pass becomes a null password in the bundle.
			if (!TextUtils.isEmpty(pass)) {
				password = pass;
			}
			// TODO 硬编码
			if (status == 0) {
				status = Constants.User.STATUS_LOGOUT;
			}
			savedUserBundle = new Bundle();
			savedUserBundle.putString("user_name", name);
			savedUserBundle.putString("password", password);
			savedUserBundle.putString("normalPass", normalPass);
			savedUserBundle.putInt("status", status);
		}
		return savedUserBundle;
	}

	public void onActivityStart(Activity context) {
	}

	/**
	 * The history adapter passes the user name here, matching how saveUser deletes by name.
	 */
	public void removeUser(Activity context, String userId) {
		PersonService service = new PersonService(context);
		service.delete(userId);
	}

	public UserInfo getCurrentUser() {
		return currentUser;
	}
}
