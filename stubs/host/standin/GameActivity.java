/*
 * The example game, named by SplashScreenActivity's meta-data: it drives the channel plug-in as the
 * channel framework would, and prints each callback's code and data.
 */
package standin;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.yuewan.YuewanChannelAPI;

public class GameActivity extends Activity {

    public final YuewanChannelAPI channel = new YuewanChannelAPI();
    /** The last callback of each job, as "code data". */
    public final Map<String, String> results = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel.config.landscape = true;
        channel.config.rate = 10;
        channel.mChannelId = "yuewan";
        channel.init(this, true, report("init"));
    }

    public IDispatcherCb report(final String job) {
        return (code, data) -> {
            System.out.println(job + ": " + code + " " + data);
            results.put(job, code + " " + data);
        };
    }
}
