/*
 * Stand-in for the channel reader library behind com.talletra.apk.reader.ChannelReader (package
 * walle), which no registry serves: the channel read from an APK; a() is its name.
 */
package walle;

public final class b {
    private final String channel;

    b(String channel) {
        this.channel = channel;
    }

    public String a() {
        return channel;
    }
}
