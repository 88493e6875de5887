/*
 * Defines what a Toutiao analytics adapter must provide: init, user id, register, login, purchase
 * events and pause/resume hooks. initToutiao adds the channel id from SdkManager and passes
 * everything on to init.
 */
package com.brivovex.sdk.union.iapi;

import android.app.Activity;
import android.content.Context;

import com.brivovex.sdk.union.SdkManager;

public abstract class TTSDK {
	public void initToutiao(Activity mContext, int sdkVersionCode, String appId){
		// Puts the arguments into init's parameter order, with the channel id inserted second.
		init(appId, SdkManager.getInstance().getChannelId(), sdkVersionCode, mContext);
	}
	public abstract void init(String appId, String channelId, int sdkVersionCode, Activity mContext);

	public abstract void setUserUniqueID(String openId);

	public abstract void register(String method, boolean success);

	public abstract void login(String method, boolean success);

	public abstract void purchase(String currencyType, String productID, String productName, int price, String currencyAmount, String oid, boolean isSuccess, int amount);

	public abstract void onResume(Context context);

	public abstract void onPause(Context context);
}
