/*
 * Stand-in for the SDK's servers (sign-in, logs, config and billing), which cannot be had here: a
 * plain in-process server on 127.0.0.1 that answers the paths the SDK calls with the replies its
 * code reads. It keeps users, SMS codes, orders and log posts in memory and checks no signature.
 * An order stays unpaid until the host's own call marks it paid. client() is the setting that
 * points the SDK at it: an OkHttpClient that sends the SDK's requests, whatever their host, here.
 */
package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.brivovex.sdk.union.ui.webview.JsBridge;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer extends Dispatcher implements AutoCloseable {

    /** Whether floatSetting turns the float widget and its account item on, and whether it answers at all. */
    public volatile boolean floatWidget = true;
    public volatile boolean floatAccount = true;
    public volatile boolean floatSettingDown = false;

    private final MockWebServer server = new MockWebServer();
    private OkHttpClient client;
    private final Random random = new Random();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    private final Map<String, Boolean> newUsers = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Map<String, Boolean> paid = new ConcurrentHashMap<>();
    private final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, Map<String, String>>> requests = new CopyOnWriteArrayList<>();

    public static SdkServer start() throws IOException {
        SdkServer sdkServer = new SdkServer();
        sdkServer.server.setDispatcher(sdkServer);
        sdkServer.server.start(0);
        HttpUrl here = sdkServer.server.url("/");
        sdkServer.client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(here.host()).port(here.port()).build())
                .build())).build();
        return sdkServer;
    }

    /** Lets the requests in flight be answered first, so their callbacks stay with this run. */
    @Override
    public void close() throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        server.shutdown();
    }

    public OkHttpClient client() {
        return client;
    }

    /** What the login page does: signs the user in here, then hands its result to the SDK's bridge. */
    public void loginPage(JsBridge bridge, String name, String password) throws IOException, JSONException {
        String reply = client().newCall(new Request.Builder().url("https://oauth.gamesdk.example/oauth/authorize")
                .post(new FormBody.Builder().add("user_name", name).add("password", password).build())
                .build()).execute().body().string();
        bridge.onLoginResult(new JSONObject().put("operationType", "login").put("session_id",
                new JSONObject(reply).getString("content")).put("user_name", name).put("enc_pwd", password).toString());
    }

    /** What the pay page does: reads back the order it was opened for and asks to pay it that way. */
    public void payPage(JsBridge bridge, int payWay) {
        bridge.invokePay(payWay, bridge.getPayParams());
    }

    /** Registers a user as an existing account, with the password the SDK sends; answers its id. */
    public String addUser(String name, String password) {
        passwords.put(name, password);
        userIds.put(name, String.valueOf(10000 + userIds.size()));
        return userIds.get(name);
    }

    public void bindPhone(String name, String tel) {
        phones.put(name, tel);
    }

    public String password(String name) {
        return passwords.get(name);
    }

    public String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    /** The params of each log post of that kind, "startup" or "payment" for example. */
    public List<Map<String, String>> logs(String what) {
        List<Map<String, String>> kept = new ArrayList<>();
        for (Map<String, String> log : logs) {
            if (what.equals(log.get("what"))) {
                kept.add(log);
            }
        }
        return kept;
    }

    /** The params of the last request to that path, "/user/userChangePwd" for example. */
    public Map<String, String> lastRequest(String path) {
        Map<String, String> last = null;
        for (Map.Entry<String, Map<String, String>> asked : requests) {
            last = asked.getKey().equals(path) ? asked.getValue() : last;
        }
        return last;
    }

    /** How many requests that path has had. */
    public int requests(String path) {
        int count = 0;
        for (Map.Entry<String, Map<String, String>> asked : requests) {
            count += asked.getKey().equals(path) ? 1 : 0;
        }
        return count;
    }

    /** The params an order was requested with. */
    public Map<String, String> order(String orderSn) {
        return orders.get(orderSn);
    }

    public void markPaid(String orderSn) {
        paid.put(orderSn, true);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Map<String, String> params = params(request);
        String path = request.getRequestUrl().encodedPath();
        requests.add(new AbstractMap.SimpleEntry<>(path, params));
        try {
            if (path.startsWith("/data/")) {
                logs.add(params);
                return reply(new JSONObject().put("code", 0));
            }
            if (path.startsWith("/api/request/")) {
                return requestOrder(params);
            }
            switch (path) {
                case "/oauth/authorize":
                    return authorize(params.get("user_name"), params.get("password"));
                case "/user/quickRegV3":
                    return ok("yw" + (100000 + random.nextInt(900000)) + "|pw" + (100000 + random.nextInt(900000)));
                case "/user/userRegV3":
                    return register(params.get("user_name"), params.get("password"));
                case "/user/sendCode":
                    String code = String.valueOf(100000 + random.nextInt(900000));
                    smsCodes.put(params.get("tel_num"), code);
                    return ok(code);
                case "/user/checkCode":
                    return codeMatches(params) ? ok("") : fail("验证码错误");
                case "/user/changeUserInfo":
                    return resetPassword(params);
                case "/user/userChangePwd":
                    return changePassword(params);
                case "/user/bindTel":
                    return bindTel(params);
                case "/user/checkBindTel":
                    return checkBindTel(params.get("user_name"));
                case "/api/showStatus":
                    JSONObject lib = new JSONObject().put("libs", 1).put("price_scope", "{\"0-100\":\"0.5\"}")
                            .put("sdk_unique_id", 1001).put("bundle_name", "union");
                    return ok(new JSONObject().put("thirdLibs", new JSONArray().put(lib)));
                case "/api/getConfig":
                    return reply(new JSONObject().put("content", new JSONObject().put("bulletin_board", "<p>公告</p>")));
                case "/index/floatSetting":
                    if (floatSettingDown) {
                        return new MockResponse().setResponseCode(503);
                    }
                    return ok(new JSONObject().put("float_widget", floatWidget).put("account", floatAccount));
                case "/api/backState":
                    String orderSn = params.get("order_sn");
                    return ok(paid.containsKey(orderSn) ? "1" : "0");
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private MockResponse authorize(String name, String password) throws JSONException {
        if (password == null || !password.equals(passwords.get(name))) {
            return fail("用户名或密码错误");
        }
        return ok(String.valueOf(100000000 + random.nextInt(900000000)));
    }

    private MockResponse register(String name, String password) throws JSONException {
        if (passwords.containsKey(name)) {
            return fail("用户名已存在");
        }
        newUsers.put(name, true);
        String userId = addUser(name, password);
        return reply(new JSONObject().put("ret", 1).put("msg", new JSONObject().put("user_id", userId)));
    }

    private boolean codeMatches(Map<String, String> params) {
        String code = smsCodes.get(params.get("tel_num"));
        return code != null && code.equals(params.get("code"));
    }

    private MockResponse resetPassword(Map<String, String> params) throws JSONException {
        if (!codeMatches(params)) {
            return fail("验证码错误");
        }
        for (Map.Entry<String, String> phone : phones.entrySet()) {
            if (phone.getValue().equals(params.get("tel_num"))) {
                passwords.put(phone.getKey(), params.get("password"));
                return ok("");
            }
        }
        return fail("该手机号未绑定账号");
    }

    private MockResponse changePassword(Map<String, String> params) throws JSONException {
        String name = params.get("user_name");
        if (!params.get("cur_password").equals(passwords.get(name))) {
            return fail("原密码错误");
        }
        passwords.put(name, params.get("new_password"));
        return ok("修改密码成功");
    }

    private MockResponse bindTel(Map<String, String> params) throws JSONException {
        if (!codeMatches(params)) {
            return fail("验证码错误");
        }
        phones.put(params.get("user_name"), params.get("tel_num"));
        return reply(new JSONObject().put("ret", 1).put("msg", "绑定成功"));
    }

    private MockResponse checkBindTel(String name) throws JSONException {
        if (phones.containsKey(name)) {
            return fail("账号已绑定");
        }
        return fail(newUsers.containsKey(name) ? "账号未绑定但刚注册" : "账号未绑定");
    }

    /** order_data is JSON whose values are URL-encoded; an amount that is no positive number is refused. */
    private MockResponse requestOrder(Map<String, String> params) throws JSONException {
        Map<String, String> order = new LinkedHashMap<>(params);
        JSONObject orderData = new JSONObject(params.get("order_data"));
        for (Iterator<String> keys = orderData.keys(); keys.hasNext(); ) {
            String key = keys.next();
            order.put(key, decode(orderData.getString(key)));
        }
        if (!order.getOrDefault("total_fee", "").matches("[1-9][0-9]*")) {
            return fail("订单金额错误");
        }
        String orderSn = "JH" + System.currentTimeMillis() + random.nextInt(1000);
        orders.put(orderSn, order);
        return reply(new JSONObject().put("ret", 1).put("jh_trade_no", orderSn)
                .put("url", "https://pay.gamesdk.example/pay/cashier?order_sn=" + orderSn)
                .put("post_params", "order_sn=" + orderSn));
    }

    private static Map<String, String> params(RecordedRequest request) {
        Map<String, String> params = new LinkedHashMap<>();
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        String body = request.getBody().readUtf8();
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            int equals = pair.indexOf('=');
            params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse ok(Object content) throws JSONException {
        return reply(new JSONObject().put("ret", 1).put("content", content));
    }

    private static MockResponse fail(String msg) throws JSONException {
        return reply(new JSONObject().put("ret", 0).put("msg", msg));
    }

    private static MockResponse reply(JSONObject json) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }
}
