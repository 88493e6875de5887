/*
 * Robolectric tests of the native account screens that ActivityContainer hosts: login, quick
 * sign-up, forgotten password, saved accounts, and the prompts that lead to the bulletin. setUp
 * registers player01 on SdkServer in doubleSign form and starts the game without logging in.
 * loginScreen opens the LOGIN screen with a callback that writes the result code and data into the
 * two arrays, and most tests wait on that code. Fields are filled the way a user would fill them,
 * and Host.waitFor covers the asynchronous server calls and toasts. The current fragment is read
 * from the main frame.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.ui.ActionType;
import com.brivovex.sdk.union.ui.ActivityContainer;
import com.brivovex.sdk.union.ui.ForgetPasswordFragment;
import com.brivovex.sdk.union.ui.SignUpFragment;
import com.brivovex.sdk.union.ui.SignUpPromptFragment;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private SdkServer server;
    private Activity game;
    /**
     * One-element arrays let the lambda in loginScreen write results that the test thread reads.
     */
    private final JSONObject[] result = new JSONObject[1];
    /**
     * The code starts at -1 so that waits for 0 or 1 cannot pass before the callback runs.
     */
    private final int[] code = {-1};

    @Before
    public void setUp() throws Exception {
        server = Sdk.start();
        server.addUser("player01", AccountApi.getInstance().doubleSign("secret01"));
        game = Sdk.init(server);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void loginWithNameAndPasswordSavesTheAccount() {
        ActivityController<ActivityContainer> screen = loginScreen();
        type(screen.get(), "jh_login_edit_text_user_name", "player01");
        type(screen.get(), "jh_login_edit_text_password", "secret01");
        Host.view(screen.get(), "jh_login_btn_quick_login").performClick();

        // A login callback code of 0 is the success these tests wait for.
        Host.waitFor(() -> code[0] == 0);
        assertEquals("player01", result[0].optString("user_name"));
        // The account is stored locally after a login, and its row for player01 is expected to
        // hold status "16".
        assertEquals("16", new PersonService(game).query("user", "name", "player01").get(0).get("status"));
    }

    @Test
    public void quickSignUpRegistersLogsInAndShowsTheNewAccount() throws Exception {
        ActivityController<ActivityContainer> screen = loginScreen();
        Host.view(screen.get(), "jh_login_btn_quick_sign_up").performClick();
        Host.waitFor(() -> fragment(screen.get()) instanceof SignUpFragment);
        // Quick sign-up fills the name and password in by itself, so the test reads them back from
        // the fields.
        String name = text(screen.get(), "jh_sign_up_edit_text_user_name");
        String password = text(screen.get(), "jh_sign_up_edit_text_password");
        Host.view(screen.get(), "jh_sign_up_btn_ok").performClick();

        Host.waitFor(() -> code[0] == 0);
        // The server holds the new account in doubleSign form, as it holds player01.
        assertEquals(AccountApi.getInstance().doubleSign(password), server.password(name));
        // This waits until the server has logged exactly one "reged" entry before looking for the
        // prompt.
        Host.waitFor(() -> server.logs("reged").size() == 1);
        Activity prompt = Host.open(ActivityContainer.class).get();
        // After sign-up, a new container is expected, showing SignUpPromptFragment with the new
        // name.
        assertTrue(fragment(prompt) instanceof SignUpPromptFragment);
        assertEquals("账号：" + name, text(prompt, "yw_sign_up_tv_name"));
    }

    @Test
    public void aSavedAccountLogsInByItself() {
        // A saved account with status 16 is enough for the login screen to log in without a tap.
        save("player01", AccountApi.getInstance().doubleSign("secret01"), 16);
        loginScreen();

        Host.waitFor(() -> code[0] == 0);
        assertEquals("player01", result[0].optString("user_name"));
    }

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCode() throws Exception {
        ActivityController<ActivityContainer> screen = resetFormFilledIn();
        Thread.sleep(2000); // the screen takes one tap in two seconds
        Host.view(screen.get(), "jh_forgetpwd_btn_ok").performClick();

        Host.waitFor(() -> "修改密码成功，请使用新密码登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AccountApi.getInstance().doubleSign("secret02"), server.password("player01"));
    }

    @Test
    public void doneOnTheKeyboardInTheNewPasswordSubmitsTheReset() throws Exception {
        ActivityController<ActivityContainer> screen = resetFormFilledIn();
        // The code is read before submitting. The last assertion then shows that Done did not make
        // the server send another code.
        String smsCode = server.smsCode("13800000000");
        ((TextView) Host.view(screen.get(), "jh_forgetpwd_edit_text_new_password")).onEditorAction(EditorInfo.IME_ACTION_DONE);

        Host.waitFor(() -> "修改密码成功，请使用新密码登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AccountApi.getInstance().doubleSign("secret02"), server.password("player01"));
        assertEquals(smsCode, server.smsCode("13800000000"));
    }

    /** The forget-password screen of a bound phone, with the code it was sent and a new password typed in. */
    private ActivityController<ActivityContainer> resetFormFilledIn() {
        ActivityController<ActivityContainer> screen = forgetPasswordScreen();
        // The phone is bound on the server before the code is requested for it.
        server.bindPhone("player01", "13800000000");
        type(screen.get(), "jh_forgetpwd_edit_text_tel", "13800000000");
        Host.view(screen.get(), "jh_forgetpwd_btn_verify_code").performClick();
        Host.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(screen.get(), "jh_forgetpwd_edit_text_verify_code", server.smsCode("13800000000"));
        type(screen.get(), "jh_forgetpwd_edit_text_new_password", "secret02");
        return screen;
    }

    @Test
    public void theOtherScreensOpenTheBulletinWhenDone() throws Exception {
        // The password "x" plays no part here. The uid 10000 is what the bulletin's web URL is
        // checked for.
        UserInfo user = save("player01", "x", 16);
        user.setUid("10000");
        ActivityContainer.open(game, ActionType.BIND_PHONE, null, null);
        Activity bindPrompt = Host.open(ActivityContainer.class).get();
        // Confirming the bind-phone prompt is expected to open both a BULLETIN container and a
        // WebViewActivity for the user.
        Host.view(bindPrompt, "yw_bind_phone_btn_ok").performClick();
        assertEquals(ActionType.BULLETIN, Host.open(ActivityContainer.class).get().getIntent().getIntExtra(ActionType.TYPE, 0));
        assertTrue(Host.open(WebViewActivity.class).getIntent().getStringExtra("PARAM_URL").contains("uid=10000"));

        // The account info is set before SCREEN_SHOTS opens, and that screen finishes by itself
        // before the bulletin follows.
        SignUpPromptFragment.setAccountInfo("player01", "secret01");
        ActivityContainer.open(game, ActionType.SCREEN_SHOTS, null, null);
        Activity prompt = Host.open(ActivityContainer.class).get();
        Host.waitFor(prompt::isFinishing);
        assertEquals(ActionType.BULLETIN, Host.open(ActivityContainer.class).get().getIntent().getIntExtra(ActionType.TYPE, 0));
    }

    @Test
    public void emptyOrInvalidNamesAndPasswordsAreRefused() {
        // Each check uses a fresh login screen. The cases are an empty name, an empty password, a
        // 4-character name, and a password containing a space.
        assertEquals("用户名是空滴~", login("", "secret01"));
        assertEquals("密码还木有填~", login("player01", ""));
        assertEquals("用户名有误~", login("play", "secret01"));
        assertEquals("密码有误或包含非法字符~", login("player01", "secret 01"));
    }

    @Test
    public void signUpNamesAndPasswordsHaveTheirLengths() {
        // Sign-up names must be 6 to 16 characters, so "play1" (5) and "pluxrk70pdxsbc64u" (17)
        // are refused. Passwords must be 6 to 20 characters, so "sec01" (5) is refused.
        assertEquals("账号长度 必须 6~16位", signUp("play1", "secret01"));
        assertEquals("账号长度 必须 6~16位", signUp("pluxrk70pdxsbc64u", "secret01"));
        assertEquals("密码长度 必须6~20位", signUp("player02", "sec01"));
    }

    @Test
    public void aLoginTheServerRefusesFails() {
        ActivityController<ActivityContainer> screen = loginScreen();
        type(screen.get(), "jh_login_edit_text_user_name", "player01");
        type(screen.get(), "jh_login_edit_text_password", "secret02");
        Host.view(screen.get(), "jh_login_btn_quick_login").performClick();

        // A callback code of 1 marks the refused login.
        Host.waitFor(() -> code[0] == 1);
        assertEquals("登录失败,用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSavedUserIsTheNewestAndARemovedUserIsGone() {
        save("player01", "pass01", 0);
        save("player02", "pass02", 16);
        // Saving player01 again after player02 makes it the newest saved account, with pass03.
        save("player01", "pass03", 0);

        Bundle saved = UserManager.getInstance().getSavedUserBundle(game);
        assertEquals("player01", saved.getString("user_name"));
        assertEquals("pass03", saved.getString("password"));
        // The re-saved account is expected back with status 17, although it was saved with 0.
        assertEquals(17, saved.getInt("status"));
        UserManager.getInstance().removeUser(game, "player01");
        // Removing the newest account brings the previous one back, and removing the last leaves
        // none, so the bundle is null.
        assertEquals("player02", UserManager.getInstance().getSavedUserBundle(game).getString("user_name"));
        UserManager.getInstance().removeUser(game, "player02");
        assertNull(UserManager.getInstance().getSavedUserBundle(game));
    }

    @Test
    public void aWrongSmsCodeAndAPhoneNumberValidatorRefusesAreRefused() throws Exception {
        ActivityController<ActivityContainer> screen = forgetPasswordScreen();
        type(screen.get(), "jh_forgetpwd_edit_text_tel", "1380000000");
        Host.view(screen.get(), "jh_forgetpwd_btn_verify_code").performClick();
        // Ten digits fail the local check, so the toast is there at once, with no wait.
        assertEquals("手机号码是11位数字", ShadowToast.getTextOfLatestToast());
        // The first screen is torn down before a second one is opened for the server case.
        screen.pause().stop().destroy();

        screen = forgetPasswordScreen();
        type(screen.get(), "jh_forgetpwd_edit_text_tel", "13800000000");
        Host.view(screen.get(), "jh_forgetpwd_btn_verify_code").performClick();
        Host.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // This picks a code that cannot match the one sent: "000000", or "111111" if the server
        // sent "000000".
        type(screen.get(), "jh_forgetpwd_edit_text_verify_code", "000000".equals(server.smsCode("13800000000")) ? "111111" : "000000");
        type(screen.get(), "jh_forgetpwd_edit_text_new_password", "secret02");
        Thread.sleep(2000); // the screen takes one tap in two seconds
        Host.view(screen.get(), "jh_forgetpwd_btn_ok").performClick();

        Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong code, the forgot-password screen stays in front.
        assertTrue(fragment(screen.get()) instanceof ForgetPasswordFragment);
    }

    /** The native login screen, for a login reported into code and result. */
    private ActivityController<ActivityContainer> loginScreen() {
        // This is reset on every call so a callback from an earlier screen cannot satisfy the next
        // wait.
        code[0] = -1;
        ActivityContainer.open(game, ActionType.LOGIN, null, (c, data) -> {
            code[0] = c;
            result[0] = data;
        });
        // This is the container that the open call above started.
        return Host.open(ActivityContainer.class);
    }

    private ActivityController<ActivityContainer> forgetPasswordScreen() {
        ActivityController<ActivityContainer> screen = loginScreen();
        // The link swaps the fragment asynchronously, so the test waits for ForgetPasswordFragment
        // before using its fields.
        Host.view(screen.get(), "jh_login_text_view_forget_pwd").performClick();
        Host.waitFor(() -> fragment(screen.get()) instanceof ForgetPasswordFragment);
        return screen;
    }

    /** Types as a user would, into a field that has the focus; answers the toast the login button gives. */
    private String login(String name, String password) {
        // Clearing toasts means the answer is this attempt's toast, or null if it gave none.
        ShadowToast.reset();
        ActivityController<ActivityContainer> screen = loginScreen();
        type(screen.get(), "jh_login_edit_text_user_name", name);
        type(screen.get(), "jh_login_edit_text_password", password);
        Host.view(screen.get(), "jh_login_btn_quick_login").performClick();
        // The screen is torn down so each call leaves no container running for the next.
        screen.pause().stop().destroy();
        return ShadowToast.getTextOfLatestToast();
    }

    private String signUp(String name, String password) {
        ShadowToast.reset();
        ActivityController<ActivityContainer> screen = loginScreen();
        Bundle account = new Bundle();
        account.putString("user_name", name);
        account.putString("password", password);
        // This asks the container for the screen of code 17 with the name and password as extras,
        // which the next wait shows to be SignUpFragment.
        screen.get().onResult(17, account);
        Host.waitFor(() -> fragment(screen.get()) instanceof SignUpFragment);
        Host.view(screen.get(), "jh_sign_up_btn_ok").performClick();
        screen.pause().stop().destroy();
        return ShadowToast.getTextOfLatestToast();
    }

    private UserInfo save(String name, String password, int status) {
        UserInfo user = new UserInfo();
        user.setUserName(name);
        user.setPassword(password);
        user.setStatus(status);
        // The third argument is passed as null.
        UserManager.getInstance().saveUser(game, user, null);
        return user;
    }

    private static void type(Activity screen, String id, String text) {
        TextView field = Host.view(screen, id);
        // The focus comes first, as when a user taps into the field before typing.
        field.requestFocus();
        field.setText(text);
    }

    private static String text(Activity screen, String id) {
        return ((TextView) Host.view(screen, id)).getText().toString();
    }

    private static Fragment fragment(Activity container) {
        // The visible screen is whichever fragment sits in the main frame, looked up by its
        // resource name.
        return container.getFragmentManager().findFragmentById(
                container.getResources().getIdentifier("jh_container_layout_main_frame", "id", container.getPackageName()));
    }
}
