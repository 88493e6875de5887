/*
 * Stand-in for the channel framework's account listener (see IDispatcherCb): the framework hands
 * it to login and is told through it that the account logged out.
 */
package prj.chameleon.channelapi;

public interface IAccountActionListener {
    void onAccountLogout();
}
