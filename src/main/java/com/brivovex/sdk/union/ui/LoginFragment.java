/*
 * Runs the SDK's account login screen: it fills the username from the saved-user bundle, lets the
 * user pick a stored account from a history popup, and can start an automatic login two seconds
 * after the view is created. The views and most flags are static, so the static helpers
 * refreshAccountList, dismissAccountPopup, clearInputsFor and setSkipAutoLogin act on the current
 * screen from outside, and they rely on onCreateView having run first. The flags isAutoLogin,
 * isEditTextModified, isLoginInProgress, loginFailed and skipAutoLogin decide three things:
 * whether validateInput checks the fields, whether login shows a progress dialog, and how
 * onLoginFailure reacts. login chooses a password (freshly derived, auto-login saved, or history
 * saved) and calls AccountApi.login. On success it stores the account according to the
 * keep-password box, finishes the host activity, checks phone binding and shows a short-lived
 * success popup.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.adapter.LoginHistoryAdapter;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.floatbutton.AccountActivity;
import com.brivovex.sdk.union.ui.floatwidget.LoginSuccessWindow;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.util.Validator;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

	/**
	 * Set in onAttach; the static helpers use it for drawable lookups and toasts.
	 */
	private static Activity activity;
	private static PersonService personService;
	private static EditText usernameEdit;
	private static EditText passwordEdit;
	private static Button unfoldButton;

	private static CheckBox keepPwdCheckBox;
	private static TextView keepPwdLabel;
	private static TextView forgetPwdLabel;
	private static Button quickLoginButton;
	private static Button quickSignUpButton;
	private static Button clearUsernameButton;
	private static Button clearPasswordButton;
	private static List<Map<String, Object>> accountList;
	private static PopupWindow accountPopup;
	private static LoginHistoryAdapter accountAdapter;
	private static RelativeLayout usernameLayout;
	/**
	 * These are filled from the saved-user bundle or from a history pick. autoLoginPassword is
	 * sent unchanged when the typed name equals autoLoginUsername. normalPassword is what
	 * saveAccount receives when the password field still shows the mask.
	 */
	private static String autoLoginUsername, autoLoginPassword, normalPassword;
	/**
	 * Both are captured in login and then read by its callback, by checkPhoneBinding and by
	 * onLoginFailure; md5Password keeps its value between calls on the same instance.
	 */
	private String username, md5Password;
	/**
	 * Password column of the account picked in the history popup; login falls back to it only when
	 * no other password was chosen.
	 */
	private static String savedPassword;
	private static boolean keepPasswordChecked = true;
	/**
	 * True once the user clears the password or types in it while it has focus. It makes
	 * validateInput run the format checks and makes login derive a new password from the field.
	 */
	private static boolean isEditTextModified = false;
	/**
	 * While true, onCreateView does not start auto-login. Combined with isAutoLogin, it also stops
	 * login from showing its progress dialog.
	 */
	public static boolean isLoginInProgress = false;
	private ProgressDialog progressDialog;
	private static int loginStatus = Constants.User.STATUS_UNKNOWN;
	private static boolean isAutoLogin = true;
	/**
	 * Blocks reopening the history popup; dismissAccountPopup sets it back to true after 300 ms.
	 */
	private static boolean canUnfold = true;
	/**
	 * Consumed once, either by the delayed auto-login runnable (which then skips login) or by
	 * onLoginFailure.
	 */
	private static boolean skipAutoLogin = false;
	/**
	 * Set after the first failed auto-login so later view creations do not auto-login again;
	 * onLoginSuccess clears it.
	 */
	private static boolean loginFailed = false;
	private ListView listView;
	boolean pendingAutoLogin = false;
	boolean isPasswordFocused = false;
	private boolean isSignUpPending = false;
	private boolean isNetworkError = false;

	/**
	 * Every clickable control shares this listener, so the 2000 ms throttle applies across all of
	 * them, not per button. The clear and unfold checks are separate ifs, but each click matches
	 * at most one view id.
	 */
	private ThrottledClickListener clickListener = new ThrottledClickListener() {

		@Override
		public void onSingleClick(View v) {
			int viewId = v.getId();
			if (viewId == clearUsernameButton.getId()) {
				usernameEdit.setText("");
			}
			if (viewId == clearPasswordButton.getId()) {
				passwordEdit.setText("");
				isEditTextModified = true;
			}
			// canUnfold stays false until dismissAccountPopup's 300 ms delay has passed, so
			// repeated taps cannot stack popups.
			if (viewId == unfoldButton.getId() && canUnfold) {
				canUnfold = false;
				showAccountPopup();

				// The arrow is turned 180 degrees while the list is open; dismissAccountPopup puts
				// back the unrotated drawable.
				unfoldButton.setBackgroundDrawable(ScreenUtil.rotateDrawable(activity, ResourceUtil.getDrawable(activity, "yw_account_icon_unfold"),null, 180));
			}

			if (viewId == keepPwdLabel.getId()) {
				keepPwdCheckBox.setChecked(!keepPwdCheckBox.isChecked());
			} else if (viewId == forgetPwdLabel.getId()) {
				Logger.info("forget password click");
				// Marking login as in progress before handing off means a recreated view of this
				// fragment does not start auto-login.
				isLoginInProgress = true;
				fragmentChanger.onResult(18, null);
			} else if (viewId == quickLoginButton.getId()) {
				Logger.info("btnQuickLogin click");
				if (validateInput()) {
					// Clearing the flag makes login show its progress dialog even when auto-login
					// info is present.
					isLoginInProgress = false;
					login();
				}
			} else if (viewId == quickSignUpButton.getId()) {
				Logger.info("btnQuickSignUp click");
				isLoginInProgress = true;
				signUp();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LoginFragment.activity = activity;
		ActivityContainer.setLoginShown(true);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("onCreateView, " + getClass().getSimpleName());
		Logger.debug("savedInstanceState: " + savedInstanceState);
		// This callback receives the final login or sign-up result codes.
		callback = ActivityContainer.getLoginCallback();
		// The layout and every view are resolved by resource name in appPackage at runtime; a name
		// missing there yields id 0 and the lookup fails.
		View view = inflater.inflate(getResources().getIdentifier("iyw_fragment_login", "layout", appPackage), container, false);
		usernameEdit = view.findViewById(getResources().getIdentifier("jh_login_edit_text_user_name", "id", appPackage));
		passwordEdit = view.findViewById(getResources().getIdentifier("jh_login_edit_text_password", "id", appPackage));
		keepPwdCheckBox = view.findViewById(getResources().getIdentifier("jh_login_checkbox_keep_pwd", "id", appPackage));
		keepPwdLabel = view.findViewById(getResources().getIdentifier("jh_login_text_view_keep_pwd", "id", appPackage));
		forgetPwdLabel = view.findViewById(getResources().getIdentifier("jh_login_text_view_forget_pwd", "id", appPackage));
		quickLoginButton = view.findViewById(getResources().getIdentifier("jh_login_btn_quick_login", "id", appPackage));
		quickSignUpButton = view.findViewById(getResources().getIdentifier("jh_login_btn_quick_sign_up", "id", appPackage));
		clearUsernameButton = view.findViewById(getResources().getIdentifier("yw_clear_login_user_name", "id", appPackage));
		clearPasswordButton = view.findViewById(getResources().getIdentifier("yw_clear_login_password", "id", appPackage));
		unfoldButton = view.findViewById(getResources().getIdentifier("yw_login_user_unfold", "id", appPackage));
		usernameLayout = view.findViewById(getResources().getIdentifier("jh_login_layout_username", "id", appPackage));
		// Must come after all the findViewById calls, because bindListeners dereferences each of
		// these views.
		bindListeners();
		personService = new PersonService(activity);
		// Rows come from the "user" table; the unfold arrow is usable only when at least one row
		// exists.
		accountList = personService.query("user", null, null);
		if (accountList.size() > 0) {
			unfoldButton.setVisibility(View.VISIBLE);
			unfoldButton.setFocusable(true);
		} else {
			// With no stored accounts, the arrow's background is cleared and it stops taking
			// clicks.
			unfoldButton.setBackgroundColor(0);
			unfoldButton.setClickable(false);
		}
		// Only a placeholder; showAccountPopup builds a fresh ListView every time it opens.
		listView = new ListView(hostActivity);

		keepPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				keepPasswordChecked = isChecked;
			}
		});
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard runs the same validation and login as the quick-login
				// button, but without the click throttle. Returning false leaves the IME's default
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Logger.debug("actionDone click");
					if (validateInput()) {
						login();
					}
				}
				return false;
			}
		});
		// Reset on every creation; applyAutoLoginInfo then lowers it unless the saved user is
		// logged in.
		isAutoLogin = true;
		applyAutoLoginInfo(UserManager.getInstance().getSavedUserBundle(hostActivity));
		// The prefill above is not a user edit, so the flag is cleared after it.
		isEditTextModified = false;

		// Auto-login starts only when nothing else is in progress, the saved user was logged in,
		// no earlier auto-login has failed, and no account switch is under way.
		if (!isLoginInProgress) {
			if (isAutoLogin && !loginFailed) {
				if (!AccountActivity.isSwitchingAccount()) {
					isLoginInProgress = true;
					AutoLoginFragment.setUserName(usernameEdit.getText().toString());
					fragmentChanger.onResult(22, null);
					Handler handler = new Handler();
					// After 2000 ms the auto-login runs. With valid input it logs in, unless
					// skipAutoLogin was set meanwhile; in that case the flag is consumed and
					// nothing is sent. With invalid input, control goes back to
					// AutoLoginFragment.performAutoLogin.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (validateInput()) {
								if (!skipAutoLogin) {
									Logger.info("自动登录 界面 开始调用登录");
									login();
								} else {
									skipAutoLogin = false;
								}
							} else {
								AutoLoginFragment.performAutoLogin();
							}
						}
					}, 2000);
				} else {
					// A pending account switch uses up this one creation: auto-login is skipped
					// and the switch flag is cleared.
					AccountActivity.switchingAccount = false;
				}
			}
		}
		return view;
	}

	/**
	 * Reads the keys user_name, password, normalPass and status, where status defaults to
	 * STATUS_LOGOUT when missing. Only STATUS_LOGINED keeps isAutoLogin true and puts the mask in
	 * the password field; any other status clears the field, and a null bundle just disables
	 * auto-login.
	 */
	private void applyAutoLoginInfo(Bundle data) {
		if (data != null) {
			autoLoginUsername = data.getString("user_name");
			autoLoginPassword = data.getString("password");
			normalPassword = data.getString("normalPass");
			loginStatus = data.getInt("status", Constants.User.STATUS_LOGOUT);
			usernameEdit.append(autoLoginUsername);
			if (loginStatus != Constants.User.STATUS_LOGINED) {
				Logger.debug("setAutoLoginInfo, status is not login ");
				passwordEdit.getText().clear();
				isAutoLogin = false;
			} else {
				isAutoLogin = true;
				// The six-character mask only fills the field. The real saved value stays in
				// autoLoginPassword, and login treats the mask as "nothing typed".
				passwordEdit.append("@@@@@@");
			}
		} else {
			isAutoLogin = false;
		}
	}

	private void bindListeners() {
		keepPwdLabel.setOnClickListener(clickListener);
		forgetPwdLabel.setOnClickListener(clickListener);
		quickLoginButton.setOnClickListener(clickListener);
		quickSignUpButton.setOnClickListener(clickListener);
		clearUsernameButton.setOnClickListener(clickListener);
		clearPasswordButton.setOnClickListener(clickListener);
		unfoldButton.setOnClickListener(clickListener);

		usernameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (usernameEdit.getText().length() == 0) {
					clearUsernameButton.setVisibility(View.GONE);
				} else {
					clearUsernameButton.setVisibility(View.VISIBLE);
				}
			}
		});

		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only changes made while the field has focus count as edits, so masks appended
				// after a history pick leave isEditTextModified as it was.
				if (isPasswordFocused) {
					LoginFragment.isEditTextModified = true;
				}
				if (passwordEdit.getText().length() == 0) {
					clearPasswordButton.setVisibility(View.GONE);
				} else {
					clearPasswordButton.setVisibility(View.VISIBLE);
				}

			}
		});

		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isPasswordFocused = hasFocus;
				Logger.debug("isPasswordFocus: " + isPasswordFocused);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private boolean validateInput() {
		boolean validation = false;
		Logger.debug("validateInput");
		Logger.debug("isAutoLogin: " + isAutoLogin);
		Logger.debug("isEditTextModified: " + isEditTextModified);
		Logger.debug("isAutoLogin && !isEditTextModified: " + (isAutoLogin && !isEditTextModified));
		if (isAutoLogin && !isEditTextModified) {
			Logger.debug("isAutoLogin && !isEditTextModified: " + (isAutoLogin && !isEditTextModified));
			isAutoLogin = true;
			validation = true;
		} else {
			String account = usernameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			if (account == null || account.trim().isEmpty()) {
				Toast.makeText(hostActivity, "用户名是空滴~", Toast.LENGTH_SHORT).show();
			} else if (password == null || password.trim().isEmpty()) {
				Toast.makeText(hostActivity, "密码还木有填~", Toast.LENGTH_SHORT).show();
			} else {
				if (isEditTextModified) {
					if (!Validator.isValidAccount(account)) {
						Toast.makeText(hostActivity, "用户名有误~", Toast.LENGTH_SHORT).show();
					} else if (!Validator.isValidPassword(password)) {
						Toast.makeText(hostActivity, "密码有误或包含非法字符~", Toast.LENGTH_SHORT).show();
					} else {
						validation = true;
					}
				} else {
					validation = true;
				}
			}
		}
		return validation;
	}

	/**
	 * When the host is finishing, only a toast is shown and no request is made. The dialog is
	 * indeterminate and not cancelable, so only the callback dismisses it. On SIGN_UP_SUCCESS the
	 * returned name and password go on with code 17. Otherwise the server's msg, or the default
	 * text, is shown and the result goes to callback.
	 */
	private void signUp() {
		if (hostActivity.isFinishing()) {
			Toast.makeText(hostActivity, "发生异常", Toast.LENGTH_LONG).show();
		} else {
			final ProgressDialog dialog = ProgressDialog.show(hostActivity, null, "努力加载中，请稍候……", true, false);
			AccountApi.getInstance().fetchQuickSignUp(new ICallback() {

				@Override
				public void onFinished(int retCode, JSONObject json) {
					dialog.dismiss();
					Logger.debug("retCode=" + retCode + ", json=" + json);
					if (retCode == Constants.User.SIGN_UP_SUCCESS) {
						Logger.debug("get sign up user name, password success");
						Bundle data = new Bundle();
						data.putString("user_name", json.optString("user_name"));
						data.putString("password", json.optString("password"));
						fragmentChanger.onResult(17, data);
					} else {
						Logger.debug("get sign up user name, password fail");
						String error = "~注册异常~";
						// json may be null on failure, so the default text is kept in that case.
						if (json != null) {
							error = json.optString("msg", error);
						}
						Toast.makeText(hostActivity, error, Toast.LENGTH_SHORT).show();
						callback.onFinished(retCode, json);
					}
				}

			});
		}
	}

	/**
	 * 登录 联网操作
	 * */
	@SuppressLint("NewApi")
	public void login() {
		Logger.debug("cbxKeepPwd.isChecked(): " + keepPwdCheckBox.isChecked());
		username = usernameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(activity, "账号不能为空~", Toast.LENGTH_SHORT).show();
		} else {
			
			AutoLoginFragment.setUserName(username);
			// A new password is derived when there is no saved auto-login password or the field
			// was edited. The mask would be signed like any other text, so it is reset to null to
			// let the saved-password fallbacks below apply. Example: an untouched saved user skips
			// this block, md5Password is still null on the first call, and the next branch sends
			// autoLoginPassword.
			if (autoLoginPassword == null || autoLoginPassword.isEmpty() || autoLoginPassword.trim().isEmpty() || isEditTextModified) {
				md5Password = AccountApi.getInstance().doubleSign(passwordEdit.getText().toString().trim());
				if (passwordEdit.getText().toString().trim().equals("@@@@@@")) {
					md5Password = null;
				}
			} 
			
			// A saved password is sent only for the saved account's own name.
			if(!TextUtils.isEmpty(autoLoginPassword) && TextUtils.isEmpty(md5Password) && username.equals(autoLoginUsername)) {
				md5Password = autoLoginPassword;
			} else if(!TextUtils.isEmpty(savedPassword) && TextUtils.isEmpty(md5Password) && username.equals(autoLoginUsername)) {
				md5Password = savedPassword;
			}

			// The button stays unclickable for 5 s, or until the response arrives if that is
			// sooner.
			disableLoginButtonBriefly();
			// An auto-login already in progress shows no dialog; every other path shows a
			// non-cancelable one.
			if (!(isAutoLogin && isLoginInProgress)) {
				if (hostActivity.isFinishing()) {
					Toast.makeText(hostActivity, "发生异常", Toast.LENGTH_LONG).show();
					return;
				} else {
					progressDialog = ProgressDialog.show(hostActivity, null, "努力加载中，请稍候……", true, false);
				}
			}

			AccountApi.getInstance().login(username, md5Password, new ICallback() {
				@Override
				public void onFinished(int retCode, JSONObject content) {
					quickLoginButton.setClickable(true);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (retCode == Constants.User.LOGIN_SUCCESS) {
						Logger.info("login success");
						UserInfo user = new UserInfo();
						user.setUserName(username);
						// When the box is checked, the account is stored with STATUS_LOGINED and
						// the sent password. The plain password passed along is the typed text, or
						// normalPassword if the field still shows the mask.
						if (keepPwdCheckBox.isChecked()) {
							// 保存密码
							user.setStatus(Constants.User.STATUS_LOGINED);
							user.setPassword(md5Password);
							if (!TextUtils.equals(passwordEdit.getText().toString().trim(), "@@@@@@")) {
								saveAccount(user, passwordEdit.getText()
										.toString().trim());
							} else {
								saveAccount(user, normalPassword);
							}
						} else {
							// 不保存密码
							user.setStatus(Constants.User.STATUS_UNKNOWN);
							saveAccount(user, null);
							clearSavedPassword();
						}
						onLoginSuccess(retCode, content);
					} else {
						Logger.info("login fail");
						onLoginFailure(retCode, content);
					}
				}

			});
		}
	}

	/**
	 * 查询手机绑定状态
	 * */
	private void checkPhoneBinding() {
		// A cached state of 1 skips the request and shows the bulletin. Otherwise the server
		// decides: NO_BIND_TEL opens phone binding and caches 0; BINDED_TEL caches 1 and shows the
		// bulletin; 0 shows the server msg, then the bulletin. Any other code does nothing.
		int state = BindPhoneFragment.getBindState();
		if (state == 1) {
			BulletinFragment.showBulletin(activity);
		} else {
			AccountApi.getInstance().checkBoundPhone(username, new ICallback() {
				@Override
				public void onFinished(int retCode, JSONObject json) {
					if (retCode == Constants.User.NO_BIND_TEL) {
						// 需要引导绑定
						ActivityContainer.open(activity, ActionType.BIND_PHONE, null, null);
						Logger.debug("需要绑定手机");
						BindPhoneFragment.saveBindState(0);
					} else if (retCode == Constants.User.BINDED_TEL) {
						// 已绑定
						Logger.debug("已绑定了手机");
						BindPhoneFragment.saveBindState(1);
						BulletinFragment.showBulletin(activity);
					} else if (retCode == 0) {
						try {
							Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						BulletinFragment.showBulletin(activity);
					}
				}
			});
		}
	}

	// 账号历史记录弹窗
	@SuppressLint("NewApi")
	private void showAccountPopup() {
		// The history is queried again on every open, so accounts removed meanwhile disappear.
		// dismissAccountPopup nulls accountPopup, so a new popup is normally built at
		// usernameLayout's current width.
		listView = new ListView(hostActivity);
		accountList = personService.query("user", null, null);
		accountAdapter = new LoginHistoryAdapter(activity, accountList);
		// The clear button is hidden while the list covers the field; dismissAccountPopup shows it
		// again if text remains.
		clearUsernameButton.setVisibility(View.GONE);
		usernameLayout.setBackgroundResource(ResourceUtil.getDrawable(activity, "yw_label_edit_row_bg"));
		listView.setBackgroundResource(ResourceUtil.getDrawable(activity, "yw_label_listview_row_bg"));
		listView.setAdapter(accountAdapter);
		if (accountPopup == null) {
			accountPopup = new PopupWindow(listView, usernameLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A background drawable is set so the outside-touch settings below take effect.
		ColorDrawable colorDrawable = new ColorDrawable(0);
		accountPopup.setBackgroundDrawable(colorDrawable);
		accountPopup.update();
		accountPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		accountPopup.setTouchable(true);
		accountPopup.setOutsideTouchable(true);
		accountPopup.showAsDropDown(usernameLayout);
		// Outside touches are consumed and close the popup through dismissAccountPopup, which also
		// restores the arrow, the layout background and canUnfold.
		accountPopup.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isIntercept = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (accountPopup != null && accountPopup.isShowing()) {
						dismissAccountPopup();
					}
					isIntercept = true;
				}
				return isIntercept;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A pick first wipes every saved-password source and both fields. It then loads
				// the row's name and stored password, and shows the mask only when the row
				// actually has a stored password.
				usernameEdit.getText().clear();
				passwordEdit.getText().clear();
				autoLoginUsername = "";
				autoLoginPassword = "";
				savedPassword = "";
				
				Bundle bundle = new Bundle();
				bundle.putString("user_name", accountList.get(position).get("name").toString());
				bundle.putString("password", accountList.get(position).get("pass").toString());
				bundle.putInt("status", Integer.valueOf(accountList.get(position).get("status").toString()));
				LoginFragment.dismissAccountPopup();
				autoLoginUsername = accountList.get(position).get("name").toString();
				savedPassword = accountList.get(position).get("pass").toString();

				usernameEdit.append(autoLoginUsername);

				if (!TextUtils.isEmpty(savedPassword)) {
					passwordEdit.append("@@@@@@");
				}
				// Kept for saveAccount in case login succeeds while the mask is still untouched.
				normalPassword = accountList.get(position).get("normalPass").toString();
			}
		});
	}

	/**
	 * accountAdapter is assigned only in showAccountPopup, so this relies on the popup having been
	 * opened at least once. An empty list also disables the unfold arrow.
	 */
	public static void refreshAccountList() {
			accountList = personService.query("user", null, null);
			LoginHistoryAdapter.setUserList(accountList);
			if (accountList.size() <= 0) {
				unfoldButton.setBackgroundColor(0);
				unfoldButton.setClickable(false);
			}
			accountAdapter.notifyDataSetChanged();
	}

	/**
	 * The popup reference is nulled so the next open builds a new one. canUnfold comes back only
	 * after 300 ms, so arrow clicks within that window are ignored.
	 */
	public static void dismissAccountPopup() {
		usernameLayout.setBackgroundResource(ResourceUtil.getDrawable(activity, "iyw_label_edit_row_bg"));
		unfoldButton.setBackgroundResource(ResourceUtil.getDrawable(activity, "yw_account_icon_unfold"));
		accountPopup.dismiss();
		accountPopup = null;
		if(usernameEdit.getText().length()>0){
			clearUsernameButton.setVisibility(View.VISIBLE);
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				canUnfold =true;
			}
		}, 300);
	}

	public static void clearInputsFor(String account) {
		// Both fields are cleared only when the username field exactly equals account.
		if (usernameEdit.getText().toString().equals(account)) {
			usernameEdit.getText().clear();
			passwordEdit.getText().clear();
		}
	}

	private void clearSavedPassword() {
		Logger.debug("clear password");
		UserManager.getInstance().onActivityStart(hostActivity);
	}

	private void saveAccount(UserInfo user, String normalPassword) {
		UserManager.getInstance().saveUser(hostActivity, user, normalPassword);
	}

	/**
	 * 在按下登录后有短暂的不可点击状态，防止多次提交
	 * */
	private void disableLoginButtonBriefly() {
		// The 1 s ticks do nothing; only onFinish, 5000 ms later, matters.
		quickLoginButton.setClickable(false);
		new CountDownTimer(5000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				quickLoginButton.setClickable(true);
			}
		}.start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static void setSkipAutoLogin(Boolean value) {
		// Also clears isLoginInProgress, so the next view creation may run auto-login again.
		skipAutoLogin = value;
		isLoginInProgress = false;
	}

	public static void setLoginInProgress(Boolean value) {
		isLoginInProgress = value;
	}

	private void onLoginSuccess(int retCode, JSONObject content) {
		// The host finishes first; afterwards the callback is told, phone binding is checked, and
		// the success popup is shown on the SDK's init context instead of the finishing host.
		hostActivity.finish();
		isLoginInProgress = false;
		callback.onFinished(retCode, content);
		checkPhoneBinding();
		loginFailed = false;
		showLoginSuccessWindow();
	}

	@SuppressLint("NewApi")
	private void onLoginFailure(int retCode, JSONObject content) {
		try {
			if(content != null){
				// A response without msg throws JSONException here; it is caught and
				// isNetworkError stays as it was.
				if(content.getString("msg").equals("网络异常~")){
					isNetworkError = true;
				}	
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (isAutoLogin && isLoginInProgress && !loginFailed) {
			if (skipAutoLogin || loginFailed) {
				if (skipAutoLogin) {
					skipAutoLogin = false;
				} else if (loginFailed) {
					callback.onFinished(retCode, content);
					Logger.debug("登录失败2");
					showLoginError("登录失败", content);
				}
			} else {
				loginFailed = true;
				isLoginInProgress = false;
				AutoLoginFragment.setAutoLoginDone(true);
				hostActivity.onBackPressed();
				Logger.debug("登录失败1");
				UserInfo user = new UserInfo();
				user.setUserName(username);
				user.setStatus(Constants.User.STATUS_UNKNOWN);
				if(isNetworkError){
					user.setPassword(md5Password);
					user.setStatus(Constants.User.STATUS_LOGINED);
				}
				callback.onFinished(retCode, content);
				showLoginError("登录失败", content);
			}
		} else {
			Logger.debug("登录失败3");
			UserInfo user = new UserInfo();
			user.setUserName(username);
			user.setStatus(Constants.User.STATUS_UNKNOWN);
			if(isNetworkError){
				user.setPassword(md5Password);
				user.setStatus(Constants.User.STATUS_LOGINED);
			}
			callback.onFinished(retCode, content);
			showLoginError("登录失败", content);
		}
	}

	/**
	 * The server msg is appended after a comma, so an error "E" with msg "M" shows "E,M". When msg
	 * is missing, the exception is caught, msg stays empty and only errorMsg is shown.
	 */
	public void showLoginError(String errorMsg, JSONObject content) {
		String msg = "";
		try {
			msg = content.getString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(!TextUtils.isEmpty(msg)){
			Toast.makeText(activity, errorMsg + "," + msg, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}


	
	/**
	 * 显示登录成功悬浮窗口
	 * **/
	@SuppressLint("NewApi")
	public void showLoginSuccessWindow() {
		// 加载布局
		final LoginSuccessWindow pageContentWindow = new LoginSuccessWindow(UnionSDK.getInstance().getInitContext());
		// 创建PopupWindow
		final PopupWindow popupWindow = new PopupWindow(pageContentWindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PopupWindow背景颜色
		ColorDrawable colorDrawable = new ColorDrawable(0);
		popupWindow.setBackgroundDrawable(colorDrawable);
		// 使收键盘事件等生效
		popupWindow.update();
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setTouchable(true);
		// An anchor is searched for in order: the init context's content view, then its root view,
		// then the login context's content view and root. With no anchor at all, a plain success
		// toast is shown instead.
		View view = null;
		if(view==null){
			view = UnionSDK.getInstance().getInitContext().getWindow().getDecorView().findViewById(android.R.id.content);
			if(view==null){
				Logger.debug("Login RootView one is NULL");
				view = UnionSDK.getInstance().getInitContext().getWindow().getDecorView().getRootView();
			}
			if (view==null) {
				Logger.debug("Login RootView two is NULL");
				view = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView().findViewById(android.R.id.content);
			}
			if (view==null) {
				Logger.debug("Login RootView three is NULL");
				view = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView().getRootView();
			}
		}
		if(view==null){
			Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
		}else{
			try {
				popupWindow.setAnimationStyle(ResourceUtil.getStyle(UnionSDK.getInstance().getInitContext(), "yw_login_popwin_anim_style"));
				// The popup is placed at top centre and dismissed after 4000 ms; any exception
				// while showing it falls back to the toast.
				popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						popupWindow.dismiss();
					}
				}, 4000);
			} catch (Exception e) {
				Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
				Logger.error("LoginFragment.java LoginSuccessWindow Load Fail\n" + e.getMessage());
			}
		}
	}
}
