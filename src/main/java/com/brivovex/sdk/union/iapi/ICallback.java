package com.brivovex.sdk.union.iapi;

import org.json.JSONObject;

public interface ICallback {
	
	/**
	 * data may be null. PayManager reports a missing access token with Constants.Pay.PAY_FAIL.
	 */
	public void onFinished(int returnCode, JSONObject data);
	
}
