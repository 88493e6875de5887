/*
 * Tests how the game starts. The splash activity hands over to the game activity named in its meta
 * data, the channel ID is read from a channel block written into the APK, and logout reports its
 * code. The apk helper builds the APK files that the channel tests point the application's
 * sourceDir at.
 */
package com.brivovex.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.brivovex.sdk.union.ui.SplashScreenActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GameActivity;
import standin.Host;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theSplashStartsTheGameItsMetaDataNames() throws Exception {
        try (SdkServer server = Sdk.start()) {
            ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

            // The splash finishes itself in the same setup pass in which the game activity starts.
            assertTrue(splash.get().isFinishing());
            Host.open(GameActivity.class);
        }
    }

    @Test
    public void withoutMetaDataTheSplashCannotStart() throws Exception {
        Sdk.start().close();
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo splash = packages.getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class), PackageManager.GET_META_DATA);
        // Clearing metaData and re-registering the activity leaves the splash nothing to name the
        // game activity with.
        splash.metaData = null;
        shadowOf(packages).addOrUpdateActivity(splash);

        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(SplashScreenActivity.class).create());
        assertEquals("Fail to get the main activity meta data", failure.getMessage());
    }

    @Test
    public void theChannelIsTheOneWrittenInTheApk() throws Exception {
        try (SdkServer server = Sdk.start()) {
            // Pointing sourceDir at the built APK makes init read the channel from that file.
            RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk("{\"channel\":\"huawei\"}").getPath();
            Sdk.init(server);

            assertEquals("huawei", SdkManager.getInstance().getChannelId());
            // The startup report sent during init carries the same channel ID.
            assertEquals("huawei", server.logs("startup").get(0).get("channelid"));
        }
    }

    @Test
    public void anApkWithoutAChannelBlockIsTheDebugChannel() throws Exception {
        try (SdkServer server = Sdk.start()) {
            RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk(null).getPath();
            Sdk.init(server);

            // A plain ZIP with no signing block falls back to the channel ID debug.
            assertEquals("debug", SdkManager.getInstance().getChannelId());
        }
    }

    @Test
    public void logoutCallsBack22() throws Exception {
        try (SdkServer server = Sdk.start()) {
            GameActivity game = Sdk.game(server);
            game.channel.logout(game, game.report("logout"));

            // Results keep each callback as its code, a space and its data; logout reports 22 with
            // no data.
            assertEquals("22 null", game.results.get("logout"));
        }
    }

    /**
     * An APK as a channel tool leaves it: a ZIP whose signing block, just before the central
     * directory, holds the channel JSON under ID 0x71777777; without JSON, a plain ZIP.
     */
    private File apk(String channelJson) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // One small entry is enough for a valid ZIP with a single central directory record.
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[] {1, 2, 3});
        }
        byte[] bytes = zip.toByteArray();
        File file = folder.newFile();
        if (channelJson == null) {
            Files.write(file.toPath(), bytes);
            return file;
        }
        ByteBuffer zipEnd = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is 22 bytes when the ZIP has no comment, and none is
        // written here, so it starts 22 bytes from the end.
        int eocd = bytes.length - 22;
        // The central directory's offset sits 16 bytes into that record.
        int centralDirectory = zipEnd.getInt(eocd + 16);
        byte[] value = channelJson.getBytes(StandardCharsets.UTF_8);
        // Size counts everything after the leading size field: the pair's 8-byte length, its
        // 4-byte ID and value, the trailing 8-byte size and the 16-byte magic. For the 20-byte
        // JSON {"channel":"huawei"} that is 56, so the block is 64 bytes.
        int size = 8 + 4 + value.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The block goes just before the central directory, which therefore moves later by the
        // block's length; the record's offset is patched to match, 64 bytes further for the huawei
        // JSON.
        zipEnd.putInt(eocd + 16, centralDirectory + block.capacity());
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // Writes the entries, then the block, then the central directory and the end record with
        // its patched offset.
        apk.write(bytes, 0, centralDirectory);
        apk.write(block.array());
        apk.write(bytes, centralDirectory, bytes.length - centralDirectory);
        Files.write(file.toPath(), apk.toByteArray());
        return file;
    }
}
