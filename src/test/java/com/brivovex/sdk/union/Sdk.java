package com.brivovex.sdk.union;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.common.RateRule;
import com.brivovex.sdk.union.iapi.TTSDK;
import com.brivovex.sdk.union.ui.ActivityContainer;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.webview.WebViewBase;
import com.zhy.http.okhttp.OkHttpUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.GameActivity;
import standin.Host;
import standin.SdkServer;

/**
 * The SDK keeps its state in statics, and Robolectric keeps one class loader for all tests: each
 * test starts from the state the SDK's classes had when first loaded, with a stand-in server of
 * its own.
 */
final class Sdk {

    /**
     * Entries of {field, owner, value}; the owner is null for a static. Taken once for the class
     * loader and reused by every test.
     */
    private static List<Object[]> pristine;

    private Sdk() {
    }

    static SdkServer start() throws Exception {
        // Must first run before any test uses the SDK: a class already changed by then would have
        // its changed state recorded as pristine.
        if (pristine == null) {
            pristine = snapshot();
        }
        // For each static, its own entry comes before those of the object it held, so the original
        // object goes back first and its fields are then reset.
        for (Object[] field : pristine) {
            ((Field) field[0]).set(field[1], field[2]);
        }
        SdkServer server = SdkServer.start();
        // Points the SDK's HTTP calls at this test's server rather than an earlier one.
        OkHttpUtils.initClient(server.client());
        return server;
    }

    /** UnionSDK.init from a plain activity, as a game calls it; waits for the init requests' replies. */
    static Activity init(SdkServer server) throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnionSDK.getInstance().init(game, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, (code, data) -> { }, new Tracking());
        afterInit(server);
        return game;
    }

    /** The example game, which inits the SDK through YuewanChannelAPI. */
    static GameActivity game(SdkServer server) throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        afterInit(server);
        return game;
    }

    /** Logs the user in through the channel and the login page, which then closes; answers the channel's result. */
    static String login(SdkServer server, GameActivity game, String name, String password) throws Exception {
        // Drops an earlier login's result, so the wait below needs this login's callback.
        game.results.remove("login");
        game.channel.login(game, game.report("login"), game.accounts);
        ActivityController<WebActivityContainer> page = Host.open(WebActivityContainer.class);
        server.loginPage(WebViewBase.getJavaInterface(), name, password);
        // Waits for the page to finish as well, so it is torn down only after it has closed
        // itself.
        Host.waitFor(() -> game.results.containsKey("login") && page.get().isFinishing());
        page.pause().stop().destroy();
        return game.results.get("login");
    }

    /** The example game with the user logged in, past the screen the login's phone-binding check opens. */
    static GameActivity loggedIn(SdkServer server, String name, String password) throws Exception {
        GameActivity game = game(server);
        login(server, game, name, password);
        // Takes the pending screen, so a later Host.open(ActivityContainer.class) gets the next
        // one.
        Host.open(ActivityContainer.class);
        return game;
    }

    /** Waits for init's replies. AccountApi takes the init context when first loaded, in a game after init. */
    private static void afterInit(SdkServer server) throws Exception {
        // Exactly one startup post is expected; a second one keeps the condition false until the
        // wait times out.
        Host.waitFor(() -> server.logs("startup").size() == 1 && RateRule.holder.isEnabled() && logged("getBulletinUrl Request Success"));
        // snapshot() loads AccountApi before any init, so the context it took then is not the init
        // context.
        Field context = AccountApi.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(AccountApi.getInstance(), UnionSDK.getInstance().getInitContext());
    }

    /** Whether the SDK has logged that line. */
    static boolean logged(String line) {
        // Matches the whole message, not a part of it.
        return ShadowLog.getLogsForTag("UNIONSDK").stream().anyMatch(log -> log.msg.equals(line));
    }

    /** The game's tracking SDK: it records nothing. */
    static class Tracking extends TTSDK {
        @Override public void init(String appId, String channelId, int sdkVersionCode, Activity mContext) { }
        @Override public void setUserUniqueID(String openId) { }
        @Override public void register(String method, boolean success) { }
        @Override public void login(String method, boolean success) { }
        @Override public void purchase(String currencyType, String productID, String productName, int price,
                                       String currencyAmount, String oid, boolean isSuccess, int amount) { }
        @Override public void onResume(Context context) { }
        @Override public void onPause(Context context) { }
    }

    /** Each settable static, and each field of the SDK objects they hold: {field, owner, value}. */
    private static List<Object[]> snapshot() throws Exception {
        List<Object[]> fields = new ArrayList<>();
        // Relative to the working directory, so this must run from the project root after
        // compilation.
        Path classes = Paths.get("target/classes");
        List<String> names = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(classes.resolve("com/brivovex/sdk/union"))) {
            walk.filter(p -> p.toString().endsWith(".class"))
                    .forEach(p -> names.add(classes.relativize(p).toString().replace('/', '.').replace(".class", "")));
        }
        for (String name : names) {
            // Initializing runs the static initializers now, so the values read are the ones they
            // leave.
            for (Field field : Class.forName(name, true, Sdk.class.getClassLoader()).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // A final static cannot be set back; only the fields of the object it holds are
                // recorded.
                if (!Modifier.isFinal(field.getModifiers())) {
                    fields.add(new Object[] {field, null, value});
                }
                // Only one level deep: objects these fields point to are restored as references,
                // not their contents. Only fields declared by the value's own class are covered,
                // not inherited ones.
                if (value != null && value.getClass().getName().startsWith("com.brivovex.sdk.union.")) {
                    for (Field member : value.getClass().getDeclaredFields()) {
                        if (!Modifier.isStatic(member.getModifiers())) {
                            member.setAccessible(true);
                            fields.add(new Object[] {member, value, member.get(value)});
                        }
                    }
                }
            }
        }
        return fields;
    }
}
