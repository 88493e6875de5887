/*
 * Static yes-or-no checks for account names, passwords, phone numbers and six-digit codes, each
 * using its own regex or number parse.
 */
package com.brivovex.sdk.union.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import com.brivovex.sdk.union.common.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 合法性校验工具类
 * */
public class Validator {
	// 手机正则
	private static final Pattern phonePattern = Pattern
			.compile("^((13[0-9])|(15[^4, 0-9])|(18[0,5-9]))[0-9]{8}$");

	// 邮箱正则
	private static final Pattern emailPattern = Pattern
			.compile("^([a-zA-Z0-9]*[-_\\.]?[a-zA-Z0-9]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})$");

	// 密码正则
	private static final Pattern passwordPattern = Pattern
			.compile("^(?!\\d+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,12}$");

	/**
	 * 账号合法性校验
	 * */
	public static boolean isValidAccount(String account) {
		// The whole string must be 6 to 16 letters, digits or underscores, so "ab_123" passes and
		// "ab-123" fails.
		if(!Pattern.matches("[0-9a-zA-Z_]{6,16}", account)){
			return false;
		}
		return true;
	}

	/**
	 * 密码合法性校验
	 * */
	public static boolean isValidPassword(String password) {
		// Length and character classes are not checked: an empty string passes, and only null, an
		// ASCII space or a Chinese character rejects.
		if (password == null || password.contains(" ") || containsChinese(password)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 含有中文
	 * */
	public static boolean containsChinese(String content) {
		String regex = "[\u4E00-\u9FA5]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 手机号合法性校验
	 * */
	public static boolean isValidPhone(String mobiles) {
		boolean isMatch = false;
		// Rule: exactly 11 characters, the first is '1', and the whole string parses as a long.
		// "13800138000" passes, while "1380013800a" throws in parseLong and returns false.
		if (mobiles != null && mobiles.length() == 11) {
			try {
				int num = Integer.valueOf(mobiles.substring(0, 1));
				Logger.debug("begin: "+num);
				if(num == 1){
					// 校验是否全为数字
					Long.parseLong(mobiles);
					isMatch = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug("validatePhoneNum: "+mobiles+", is not number");
			}
		}
		return isMatch;
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD) 
	public static boolean isSixDigitCode(String code){
		// Null, empty and blank input short-circuit to false before the regex. After that, exactly
		// six ASCII digits must match, e.g. "012345".
		if (code == null||code.isEmpty()||code.trim().isEmpty()) {
			return false;
		}
		Pattern pattern = Pattern.compile("^([0-9]{6})$");
		Matcher matcher = pattern.matcher(code);
		return matcher.matches();
	}
}
