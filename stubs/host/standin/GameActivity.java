/*
 * The example game, named by SplashScreenActivity's meta-data: it drives the channel plug-in as the
 * channel framework would, and prints each callback's code and data.
 */
package standin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.yuewan.YuewanChannelAPI;

public class GameActivity extends Activity {

    public final YuewanChannelAPI channel = new YuewanChannelAPI();
    /** The last callback of each job, as "code data". */
    public final Map<String, String> results = new ConcurrentHashMap<>();
    /** The framework's account listener, told when the SDK logs the user out. */
    public final IAccountActionListener accounts = () -> {
        System.out.println("logout");
        results.put("logout", "");
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        channel.config.landscape = true;
        channel.config.rate = 10;
        channel.mChannelId = "yuewan";
        channel.init(this, true, report("init"));
    }

    /** What the game's server answers once it has checked a login: the user and its access token. */
    public static String serverReply(String uid, String name, String accessToken) throws JSONException {
        String session = new JSONObject().put("access_token", accessToken).put("user_name", name).toString();
        return new JSONObject().put("code", 0).put("uid", uid).put("name", name)
                .put("sessionID", Base64.encodeToString(session.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)).toString();
    }

    public IDispatcherCb report(final String job) {
        return (code, data) -> {
            System.out.println(job + ": " + code + " " + data);
            results.put(job, code + " " + data);
        };
    }
}
