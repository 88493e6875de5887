/*
 * Stand-in for the channel framework's JSON helper (see IDispatcherCb): the login result a channel
 * hands to the game, which the game sends on to its server.
 */
package prj.chameleon.channelapi;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMaker {
    public static JSONObject makeLoginResponse(String uid, String name, String sessionID, String channel,
                                               boolean guest, String extra) {
        JSONObject response = new JSONObject();
        try {
            response.put("uid", uid);
            response.put("name", name);
            response.put("sessionID", sessionID);
            response.put("channel", channel);
            response.put("guest", guest);
            response.put("extra", extra);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }
}
