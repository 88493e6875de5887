/*
 * Stand-in for the channel framework's callback type (prj.chameleon.channelapi), which no
 * registry serves; the framework loads YuewanChannelAPI and hands it this callback.
 */
package prj.chameleon.channelapi;

import org.json.JSONObject;

public interface IDispatcherCb {
    void onFinished(int retCode, JSONObject data);
}
