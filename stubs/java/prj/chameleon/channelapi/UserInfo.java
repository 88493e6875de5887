/*
 * Stand-in for the channel framework's user record (see IDispatcherCb).
 */
package prj.chameleon.channelapi;

public class UserInfo {
    public String uid;
    public String name;
    public String sessionID;

    @Override
    public String toString() {
        return "{uid: " + uid + ", name: " + name + ", sessionID: " + sessionID + "}";
    }
}
