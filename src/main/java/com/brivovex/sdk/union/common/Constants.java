/*
 * Shared constants for the SDK: integer result codes reported by init, login, sign-up, SMS, phone
 * binding and payment flows, the string keys used in request and response JSON and Bundles, and
 * the server endpoints. Endpoint strings are built from http and topLevelDomain, which are plain
 * static fields rather than compile-time constants.
 */
package com.brivovex.sdk.union.common;

public class Constants {
	public static final String TAG = "UNIONSDK";

	/**
	 * 谨慎修改以下参数
	 */
	public static String http = "https";
	public static String topLevelDomain = "example";

	/**
	 * General failure codes outside the per-flow groups; this NET_WORK_REQUEST_FAIL is 0xF1 while
	 * User has its own of 0x0AA, so always qualify it with the class name.
	 */
	public final static int INTERNAL_ERROR = 0xF0;
	public final static int NET_WORK_REQUEST_FAIL = 0xF1;

	public static final class Init {
		/**
		 * Init results use 0x40 and 0x41, outside the ranges of the other groups.
		 */
		public final static int INIT_OK = 0x40;
		public final static int INIT_FAIL = 0x41;
	}

	/**
	 * Keys for app identity and channel values; this and the other non-static nested classes hold
	 * only compile-time constants, so they are used without an enclosing instance.
	 */
	public class Sdk {
		public static final String SDK_VERSION = "sdk_version";
		public static final String JH_SIGN = "jh_sign";
		public static final String APP_ID = "jh_app_id";
		public static final String APP_KEY = "jh_app_key";
		public static final String TDGA_ID= "tdga_id";
		public static final String CHANNEL_ID = "jh_channel";
	}

	public class OS {
		public static final String OS = "os";
		public static final String DEVICE_NAME = "device_name";
		public static final String DEVICE_ID = "device_id";
		public static final String IMEI = "imei";
		public static final String ANDROID_VERSION = "android_version";
		public static final String ANDROID_SDK_LEVEL = "android_sdk_level";
		public static final String IP_ADDR = "ip_addr";
	}

	public class HttpCommon {
		public static final String EXTRA = "extra_data";
		public static final String SIGN = "sign";
		public static final String TIME_STAMP = "time";
	}

	/**
	 * Codes here overlap: GET_TOKEN_SUCESS and LOGIN_SUCCESS are both 0x00, GET_TOKEN_FAIL and
	 * LOGIN_FAIL both 0x01, so a code is read together with the operation that returned it.
	 */
	public static final class User {
		public final static int GET_TOKEN_FAIL = 0x01;
		public final static int GET_TOKEN_SUCESS = 0x00;
        public final static int NET_WORK_REQUEST_FAIL = 0x0AA;
		public final static int LOGIN_SUCCESS = 0x00;
		public final static int LOGIN_FAIL = 0x01;
		public final static int LOGIN_CANCEL = 0x02;
		public final static int LOGIN_INPROGRESS = 0x03; // 正在登陆
		public final static int NO_NETWORK = 0x04; // 尚未接入网络

		public final static int SIGN_UP_SUCCESS = 0x0A;
		public final static int SIGN_UP_FAIL = 0x0B;
		public final static int SIGN_UP_INPROGRESS = 0x0C;

		public final static int SEND_SMS_CODE_FAIL = 0x15;
		public final static int SEND_SMS_CODE_SUCCESS = 0x16;

		public final static int VALIDATE_SMS_CODE_FAIL = 0x17;
		public final static int VALIDATE_SMS_CODE_SUCCESS = 0x18;

		public final static int RESET_PASSWORD_FAIL = 0x19;
		public final static int RESET_PASSWORD_SUCCESS = 0x1A;

		/**
		 * Success is 0x20 and failure 0x21 here, the same values as Pay.PAY_SUCCESS and
		 * Pay.PAY_FAIL.
		 */
		public final static int BIND_TEL_FAIL = 0x21;
		public final static int BIND_TEL_SUCCESS = 0x20;
		public final static int BINDED_TEL = 0x23;
		public final static int NO_BIND_TEL = 0x22;

		public static final int QUIT_GAME = 0x1B;

		/**
		 * Key names shared by saved-user Bundles and JSON; UserManager writes user_name, password
		 * and status using these same texts.
		 */
		public final static String PASSWORD = "password";
		public static final String USER_NAME = "user_name";
		public final static String UID = "uid";
		public static final String AVATAR = "avatar";
		public final static String ACCESS_TOKEN = "access_token";
		public static final String USER_ID = "user_id";
		public final static String AUTHORIZE_CODE = "authorize_code";
		public final static String LAST_LOGIN_TIME = "last_login";
		public static final String MALE = "m";
		public static final String FEMALE = "f";
		public static final String GENDER = "gender";

		public final static String SMS_CODE = "sms_code";

		public final static String STATUS = "status";
		/**
		 * Login status values saved with an account; UserManager replaces a stored 0 with
		 * STATUS_LOGOUT.
		 */
		public final static int STATUS_LOGINED = 0x10;
		public final static int STATUS_LOGOUT = 0x11;
		public final static int STATUS_UNKNOWN = 0x12; // 没有登陆过用户

		public static final String MSG = "msg";
		public static final String CONTENT = "content";

		public static final String AUTO_LOGIN = "auto_login";
	}

	public final static class Pay {
		public final static int PAY_SUCCESS = 0x20;
		public final static int PAY_FAIL = 0x21;
		public final static int PAY_CANCEL = 0x22;
		public final static int PAY_INPROGRESS = 0x23;
		/**
		 * 36 and 37 are 0x24 and 0x25, continuing the 0x20 pay series up to GET_ORDER_SUCCESS at
		 * 0x26.
		 */
		public final static int PAY_NET_WORK_ERROR = 36;
		public final static int PAY_UNKNOWN = 37;

		public final static int GET_ORDER_SUCCESS = 0x26;
		public final static int GET_ORDER_FAIL = 0x27;

		public static final String MSG = "msg";
		public static final String PAY_TYPE = "type";
		public static final String ORDER = "order";

		/**
		 * Each URL is concatenated at class initialization as scheme, then "://", host prefix,
		 * topLevelDomain and path.
		 */
		public static final String PAY_URL = http+"://pay.gamesdk." + topLevelDomain+"/api/request/";

        public static final String PAY_TEST_URL = http+"://pay.gamesdk." + topLevelDomain+"/ApiTest/request/";

		public static final String ZWX_PAY_URL = http+"://pay.gamesdk." + topLevelDomain+"/zwxApi/request/";

		public static final String CHECKING_ORDER_URL = http+"://union.gamesdk." + topLevelDomain+"/api/backState";

		/**
		 * Numeric pay channel ids; they are not contiguous, and WFTPAY (12) sits between ALIPAY
		 * (10) and ZWXPAY (20).
		 */
		public class Type {
			public static final int WANYIN_PAY = 2;
			public static final int UNION_PAY = 3;
			public static final int TEN_PAY = 4;
			public static final int YIBAO_PAY = 5;
			public static final int WEIXIN_PAY = 6;
			public static final int ALIPAY = 10;
			public static final int ZWXPAY = 20;

			public static final int LIANLIAN_PAY = 21;
			public static final int WFTPAY = 12;
		}
	}

	/**
	 * Account, widget, logging and config endpoints, built the same way as the Pay URLs.
	 */
	public static final class URL {
		public static final String LOGIN = http+"://oauth.gamesdk." + topLevelDomain+"/oauth/authorize"; // 获取
																								// token
																								// url
		public static final String ACCESS_TOKEN_URL = http+"://oauth.gamesdk." + topLevelDomain+"/oauth/token"; // 使用
																										// token
																										// 换取
																										// access_token
		public static final String GET_QUICK_SIGN_UP_INFO = http+"://oauth.gamesdk." + topLevelDomain+"/user/quickRegV3";
		public static final String SIGN_UP = http+"://oauth.gamesdk." + topLevelDomain+"/user/userRegV3";
		public static final String SIGN_UP_TEST = http+"://oauth.gamesdk." + topLevelDomain+"/userTest/userRegV3";
		public static final String RESET_PWD = http+"://oauth.gamesdk." + topLevelDomain+"/user/changeUserInfo";
		public static final String BIND_TEL = http+"://oauth.gamesdk." + topLevelDomain+"/user/bindTel";
		public static final String SEND_CODE = http+"://oauth.gamesdk." + topLevelDomain+"/user/sendCode";
		public static final String VALIDATE_SMS_CODE = http+"://oauth.gamesdk." + topLevelDomain+"/user/checkCode";
		public static final String FLOAT_WIDGET_SETTING = http+"://lianyun.gamesdk." + topLevelDomain+"/index/floatSetting";
		
		//data log
		public static final String STARTUP_LOG = http+"://log.gamesdk." + topLevelDomain+"/data/startup";
		public static final String ATTRIBUTE_LOG  = http+"://log.gamesdk." + topLevelDomain+"/data/attribute";
		public static final String SDKBEGIN_LOG = http+"://log.gamesdk." + topLevelDomain+"/data/sdkbegin";
		public static final String REGED_LOG = http+"://log.gamesdk." + topLevelDomain+"/data/reged";
		public static final String LOGGEDIN_LOG = http+"://log.gamesdk." + topLevelDomain+"/data/loggedin";
		public static final String PAYMENT_LOG = http+"://log.gamesdk." + topLevelDomain+"/data/payment";

		public static final String GET_CONFIG = http+"://union.gamesdk." + topLevelDomain+"/api/getConfig";
	}

	/**
	 * Keys and codes for the JSON exchanged with the server; CODE_OK is 1 and CODE_FAIL 0, the
	 * opposite order of User.LOGIN_SUCCESS 0 and LOGIN_FAIL 1, so the two sets cannot be swapped.
	 */
	public class Server {
		public final static int CODE_OK = 0x01;
		public final static int CODE_FAIL = 0x00;

		// 与服务器通信时用到的参数
		public final static String EXPIRE = "expire";
		public static final String RET_CODE = "ret";
		public static final String MSG = "msg";
		public static final String CONTENT = "content";

		public static final String ACCESS_TOKEN = "access_token";
		public static final String AUTHORIZE_CODE = "authorize_code";
		public static final String PAY_INFO = "pay_info";

		public static final String USER_ID = "user_id";
		public static final String STATUS = "status";
		public static final String PAY_TYPE = "pay_type";
		public static final String USER_NAME = "user_name";

		/**
		 * The SMS code key sent to the server is code, while User.SMS_CODE is sms_code.
		 */
		public static final String SMS_CODE = "code";
		public static final String REG_TYPE = "reg_type";
		/**
		 * Quick registration is sent as the text 4 under reg_type.
		 */
		public static final String REG_TYPE_QUICK = "4";

		// float widget
		public static final String FLOAT_WIDGET = "float_widget";

		public static final String FLOAT_HOME_PAGE = "home_page";
		public static final String FLOAT_NEW_GAME = "new_game";
		public static final String FLOAT_GIFT = "gift";
		public static final String FLOAT_ACTIVITY = "activity";
		public static final String FLOAT_ACCOUNT = "account";

	}

    /**
     * Key names for reporting a game role.
     */
    public class RoleData {
        public static final String Roleid = "roleid";
        public static final String Rolename = "rolename";
        public static final String Level = "level";
        public static final String Serverid = "serverid";
        public static final String UID = "uid";
    }
}
