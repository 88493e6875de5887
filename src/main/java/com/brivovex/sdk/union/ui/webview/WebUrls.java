/*
 * Builds the web addresses used by the SDK's web views and requests, each made from the scheme, a
 * gameportal subdomain, the domain and a path when the class is first initialized.
 */
package com.brivovex.sdk.union.ui.webview;

public final class WebUrls {

	/**
	 * scheme, domain and the two path fields are public and not final, but every URL below copies
	 * their values once during static initialization. Assigning them later leaves the built URLs
	 * unchanged, and they must stay declared above the fields that use them.
	 */
	public static String scheme = "https";

	public static String domain = "example";

	public static String userCenterPath = "userCenter";

	public static String customerServicePath = "customerService";

	public final static String payReyunIdUrl = scheme + "://pay.gameportal."
			+ domain + "/api/getReyunId";

	public final static String showStatusUrl =  scheme + "://union.gameportal."
			+ domain + "/api/showStatus";

	public final static String userInfoUrl = scheme + "://lianyun.gameportal."
            + domain + "/user/info";

	public final static String loginViewUrl = scheme + "://oauth.gameportal."
			+ domain + "/WebUser/showLoginView";

	public final  static String userCenterUrl = scheme + "://lianyun.gameportal."
			+ domain + "/web/" + userCenterPath;

	public final  static String customerServiceUrl = scheme + "://lianyun.gameportal."
            + domain + "/index/" + customerServicePath;

	public final  static String payTestUrl = scheme + "://lianyun.gameportal."
			+ domain + "/index/payTest";

	public final static String bindTelUrl = scheme + "://oauth.gameportal."
			+ domain + "/user/bindTel";

	public final static String checkBindTelUrl = scheme + "://oauth.gameportal."
			+ domain + "/user/checkBindTel";

	public final static String changePwdUrl = scheme + "://oauth.gameportal."
			+ domain + "/user/userChangePwd";

	public final static String indexUrl = scheme + "://lianyun.gameportal."
			+ domain + "/index/index";

	public final static String bindTelPageUrl = scheme + "://lianyun.gameportal."
			+ domain + "/index/bindTel?bind_type=1";

	/**
	 * bbsUrl, bbsForumUrl and bbsHomeUrl all resolve to the same forum root address, ending in a
	 * slash.
	 */
	public final static String bbsUrl = scheme + "://bbs.gameportal." + domain + "/";

	public final  static String bbsForumUrl = scheme + "://bbs.gameportal."
            + domain + "/" ;

	public final  static String bbsHomeUrl = scheme + "://bbs.gameportal."
			+ domain + "/";
}
