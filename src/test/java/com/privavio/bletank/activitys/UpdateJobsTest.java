/*
 * Drives the app's update jobs end to end under Robolectric: the app-update check, prompt,
 * download and install, the firmware config download, the firmware prompt shown when a tank
 * connects, and the update screen that sends the image. Most tests serve a temp folder through
 * UpdateServer or a fixed body through Host.answering, call Host.wifi before Host.startApp, then
 * wait on request counts, SharedPreferences or the latest AlertDialog. Firmware tests save
 * "online_app_version" 3 in the OTAUpdate preferences and give the StandInTank version 2 or 3,
 * which decides whether the prompt appears. closeApp stops whichever server the test started.
 */
package com.privavio.bletank.activitys;

import static com.privavio.bletank.activitys.TankListJobsTest.ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.privavio.bletank.Host;
import com.sun.net.httpserver.HttpServer;
import com.symezo.app.bluetoothlehelper.DefaultOTAActivity;
import com.symezo.app.bluetoothlehelper.OTAClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.UpdateServer;
import tank.StandInTank;

/** App update and firmware update jobs, through the list screen's start and a connected tank. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Downloads.class)
public class UpdateJobsTest {
    /**
     * Package name of the app under test; it builds the APK file names in the served folder and
     * keys the PackageManager entries that signatures() edits.
     */
    static final String PACKAGE = "com.privavio.bletank";

    private final Context app = RuntimeEnvironment.getApplication();
    private final StandInTank tank = new StandInTank(ADDRESS, "Tank");
    /**
     * Set only by tests that serve a folder and null otherwise, which closeApp checks.
     */
    private UpdateServer server;
    private HttpServer answers;
    /**
     * Shared with Host.answering and polled by the test through Host.await, hence a synchronized
     * list.
     */
    private final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    @After
    public void closeApp() {
        Host.closeAll();
        // No test sets both servers, so each one is null-checked on its own.
        if (server != null) {
            server.stop();
        }
        if (answers != null) {
            // A delay of 0 closes the server without waiting for exchanges still in progress.
            answers.stop(0);
        }
    }

    /** A firmware image: a 12-byte header with its version, 16 bytes the start command sends, the data. */
    public static byte[] image(int version) {
        // 28 bytes of header and start block, then 203 data bytes;
        // updateScreenSendsTheWholeImageAndShowsSuccess expects exactly those 203 bytes at the
        // tank.
        byte[] image = new byte[28 + 203];
        for (int i = 0; i < image.length; i++) {
            // Since 7 is odd, i * 7 mod 256 differs for every i below 256, so all 231 filler bytes
            // differ before the header writes and a chunk sent out of place fails the byte
            // comparison.
            image[i] = (byte) (i * 7);
        }
        // Bytes 2 and 3 reappear in this order in the start command OTAClientTest checks, {0x02,
        // 0x34, 0x12, 0x0C, 0, 0, 0}.
        image[2] = 0x34;
        image[3] = 0x12;
        // Version sits at bytes 4-5, little-endian with byte 5 zero, where UpdateServer reads it;
        // image(3) is served as otaVersion 3, and versions above 255 are cut to their low byte.
        image[4] = (byte) version;
        image[5] = 0;
        // Bytes 8-9 hold 203 / 4 = 50, which OTAClientTest sees reported as size 200, so the last
        // 3 data bytes are sent but lie outside that count.
        image[8] = (byte) (203 / 4);
        image[9] = 0;
        return image;
    }

    /**
     * Writes content at a relative path inside a fresh temp directory and returns the directory,
     * which becomes the server's root; mkdirs creates the appId/apk or appId/ota subfolders the
     * path names.
     */
    private File folder(String file, byte[] content) throws IOException {
        File folder = Files.createTempDirectory("updates").toFile();
        File target = new File(folder, file);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content);
        return folder;
    }

    /**
     * Counts served requests whose path starts with prefix; server.requests logs every path in
     * arrival order.
     */
    private long requestsTo(String prefix) {
        return server.requests.stream().filter(path -> path.startsWith(prefix)).count();
    }

    private static AlertDialog dialog() {
        // The latest AlertDialog created, showing or not; tests check isShowing themselves where
        // it matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static void ok(AlertDialog dialog) {
        // The positive button is clicked, then Host.idle(20) runs before the caller looks at the
        // next dialog or started activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(20);
    }

    private void signatures(String installed, String archivePath, String archive) {
        PackageManager pm = app.getPackageManager();
        // The installed package gets the installed signature, while the APK at archivePath is
        // reported with the archive signature, so each case can make the two match or differ.
        shadowOf(pm).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[]{new Signature(installed)};
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature(archive)};
        shadowOf(pm).setPackageArchiveInfo(archivePath, info);
    }

    @Test
    public void appUpdateAsksOnlyOnWifiAndNotForTheSameVersion() throws IOException {
        // The served APK's versionCode 1 comes from its file name, and the test expects no prompt
        // for it.
        server = Host.updateServer(folder("YOUR_APP_ID/apk/" + PACKAGE + "-1-1.0.apk", new byte[]{1}));
        Host.startApp();
        Host.tick(300);
        // Without Host.wifi, the first start makes no request at all.
        assertEquals(0, server.requests.size());

        Host.wifi();
        Host.startApp();
        // Only the second start, now on wifi, reaches the version endpoint, and exactly once.
        Host.await(() -> requestsTo("/api/v2/app/YOUR_APP_ID/apk/version") == 1);
        Host.tick(200);
        assertNull(dialog());
    }

    @Test
    public void appUpdateAsksAgainInTheSameRunAfterAnAnswerWithoutANewerVersion() throws IOException {
        // An array, so its one element can be replaced later and the answering server returns the
        // new text.
        String[] body = {"{\"code\":0,\"versionCode\":1,\"versionName\":\"1.0\"}"};
        answers = Host.answering(body, answered);
        Host.wifi();
        Host.startApp();
        // Each start is waited on for two answered requests, as the loop in
        // updateChecksOutliveAnswersThatAreNoVersionOrConfig also expects.
        Host.await(() -> answered.size() == 2);
        Host.tick(200);
        assertNull(dialog());

        // versionCode 2 is newer, so Host.launch in the same run must check again and this time
        // show the prompt.
        body[0] = "{\"code\":0,\"versionCode\":2,\"versionName\":\"1.1\",\"download\":\"http://updates.example/a.apk\"}";
        Host.launch();
        Host.await(() -> dialog() != null);
    }

    @Test
    public void updateChecksOutliveAnswersThatAreNoVersionOrConfig() throws IOException {
        String[] body = {""};
        answers = Host.answering(body, answered);
        Host.wifi();
        // Three answers the app must survive without a crash: an empty body, an HTML page and a
        // config that has otaVersion but no download link.
        for (String answer : new String[]{"", "<html>Sign in to this wifi</html>", "{\"code\":0,\"otaVersion\":\"v2\"}"}) {
            body[0] = answer;
            int before = answered.size();
            Host.startApp();
            Host.await(() -> answered.size() == before + 2);
            Host.tick(200);
            // The answer is the assertion message, so a failure names the body that caused the
            // crash.
            assertEquals(answer, Collections.emptyList(), Host.crashes);
        }
    }

    @Test
    public void aNewerAppIsDownloadedAndInstalledOnlyWhenSignedAlike() throws IOException {
        byte[] apk = {0x50, 0x4B, 3, 4, 9};
        // versionCode 2 in the file name makes this APK newer, so the prompt appears.
        server = Host.updateServer(folder("YOUR_APP_ID/apk/" + PACKAGE + "-2-1.1.apk", apk));
        Host.wifi();
        BlueToothActivity list = Host.startApp();
        Host.await(() -> dialog() != null);
        assertEquals(list.getString(com.privavio.app.appupdate.R.string.app_update_title), title(dialog()));
        ok(dialog());
        SharedPreferences saved = app.getSharedPreferences("HNAppUpdate", 0);
        // Pressing OK stores the offered version code 2 and the download id in the HNAppUpdate
        // preferences.
        assertEquals(2, saved.getInt("pref_prev_version_code", -1));
        long id = saved.getLong("pref_download_id", -1);
        File file = new File(app.getCacheDir(), "update.apk");

        // Installed and archive signatures differ here, so completing the download must not start
        // the installer.
        signatures("a1b2", file.getPath(), "c3d4");
        Host.completeDownload(id, file);
        // The file still arrives intact; only the install is withheld.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertNull(shadowOf(list).getNextStartedActivity());

        // With equal signatures, a fresh start shows the prompt again and OK then starts an
        // ACTION_VIEW intent on the cached update.apk.
        signatures("a1b2", file.getPath(), "a1b2");
        list = Host.startApp();
        Host.await(() -> dialog() != null && dialog().isShowing());
        ok(dialog());
        Intent install = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
    }

    @Test
    public void firmwareConfigDownloadsANewerImageOnce() throws IOException {
        byte[] image = image(3);
        // image(3) carries version 3 in its header, which the server reports as otaVersion.
        server = Host.updateServer(folder("YOUR_APP_ID/ota/tank.bin", image));
        SharedPreferences saved = app.getSharedPreferences("OTAUpdate", 0);
        Host.wifi();
        Host.startApp();
        // The config stores the served version as online_app_version, and the image lands as
        // ota.bin in the files dir.
        Host.await(() -> saved.getInt("online_app_version", 0) == 3);
        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "ota.bin").toPath()));
        assertEquals(1, requestsTo("/files/"));

        Host.startApp();
        // A second start fetches the config again but, already at version 3, requests no image:
        // /files/ is still hit once.
        Host.await(() -> requestsTo("/api/ota/YOUR_APP_ID") == 2);
        Host.tick(300);
        assertEquals(1, requestsTo("/files/"));
    }

    /** Connects the tank through the list screen, as the user does, after an earlier config saw version 3. */
    private BlueToothActivity connectWithSavedOnlineVersion(StandInTank... tanks) {
        // commit writes synchronously, so the value is stored before startApp runs.
        app.getSharedPreferences("OTAUpdate", 0).edit().putInt("online_app_version", 3).commit();
        BlueToothActivity list = Host.startApp();
        TankListJobsTest.connect(list, tanks);
        return list;
    }

    @Test
    public void firmwarePromptComparesVersionsAndChecksTheBattery() {
        // Tank version 2 is below the saved 3, so the update prompt shows; the third firmware
        // argument shows up as the battery percentage, and at 50 OK leads to a battery dialog, not
        // the update screen.
        BlueToothActivity list = connectWithSavedOnlineVersion(tank.firmware(2, 1, 50));
        assertEquals(list.getString(com.symezo.app.bluetoothlehelper.R.string.ota_has_udpate), title(dialog()));
        ok(dialog());
        assertEquals("Battery 50%", title(dialog()));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void firmwarePromptOpensTheUpdateScreenOrStaysQuietForTheSameVersion() {
        // At battery 80, OK opens DefaultOTAActivity.
        BlueToothActivity list = connectWithSavedOnlineVersion(tank.firmware(2, 1, 80));
        ok(dialog());
        assertEquals(DefaultOTAActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The prompt is kept so the end can show no newer AlertDialog appeared after the tank
        // reports version 3, is tapped, the MaterialDialog is confirmed and it is tapped again.
        AlertDialog prompt = dialog();
        tank.firmware(3, 1, 80);
        Host.row(list, 0).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle(20);
        Host.row(list, 0).performClick();
        Host.idle(1000);
        assertEquals(prompt, dialog());
    }

    /** Opens the update screen through the prompt, with ota.bin saved by an earlier config. */
    private DefaultOTAActivity updateScreen(StandInTank... tanks) throws IOException {
        // The saved ota.bin matches online version 3, so the screen has a file to send.
        Files.write(new File(app.getFilesDir(), "ota.bin").toPath(), image(3));
        for (StandInTank each : tanks) {
            // Version 2 below 3 with battery 80, so the prompt's OK opens the update screen.
            each.firmware(2, 1, 80);
        }
        BlueToothActivity list = connectWithSavedOnlineVersion(tanks);
        ok(dialog());
        DefaultOTAActivity screen = Host.next(list, DefaultOTAActivity.class);
        Host.idle(20);
        return screen;
    }

    @Test
    public void updateScreenSendsTheWholeImageAndShowsSuccess() throws IOException {
        // Without an update-mode address the tank never shows up again, as the "Gone" case below
        // shows, and the screen reports a scan failure.
        tank.updateModeAddress = "00:1A:7D:10:20:99";
        DefaultOTAActivity screen = updateScreen(tank);
        Host.await(() -> tank.updateMode != null && dialog() != null && dialog().isShowing());
        // The first write to CHAR_OTA_ENTER is the single byte 1.
        assertArrayEquals(new byte[]{1}, tank.writesTo(OTAClient.CHAR_OTA_ENTER).get(0).bytes);
        byte[] image = image(3);
        // Only the 203 bytes after the 28-byte block reach the tank in update mode, in order.
        assertArrayEquals(Arrays.copyOfRange(image, 28, image.length), tank.updateMode.image.toByteArray());
        for (StandInTank.Write chunk : tank.updateMode.writesTo(OTAClient.AN_DEVICE_DFU_DATA)) {
            // No data write may exceed 20 bytes.
            assertTrue(chunk.bytes.length <= 20);
        }
        assertEquals(100, ((android.widget.ProgressBar) screen.findViewById(
                com.symezo.app.bluetoothlehelper.R.id.progressBar)).getProgress());
        assertEquals(screen.getString(com.symezo.app.bluetoothlehelper.R.string.ota_success), title(dialog()));
    }

    @Test
    public void updateScreenPausedBeforeTheTankRebootsLooksForItAfterResuming() throws IOException {
        tank.updateModeAddress = "00:1A:7D:10:20:99";
        DefaultOTAActivity screen = updateScreen(tank);
        // Pausing and resuming before the tank reappears must still end in success.
        Host.screen.pause();
        Host.screen.resume();
        Host.await(() -> tank.updateMode != null && dialog() != null && dialog().isShowing());
        assertEquals(screen.getString(com.symezo.app.bluetoothlehelper.R.string.ota_success), title(dialog()));
    }

    @Test
    public void updateScreenReportsAFailedValidationAMissingImageAndAMissingTank() throws IOException {
        tank.updateModeAddress = "00:1A:7D:10:20:99";
        // The validation result 6 is shown as "Error Code: 6".
        tank.validateResult = 6;
        updateScreen(tank);
        Host.await(() -> tank.updateMode != null && dialog() != null && dialog().isShowing());
        assertEquals("Error Code: 6", shadowOf(dialog()).getMessage().toString());

        StandInTank noImage = new StandInTank("00:1A:7D:10:20:50", "No image");
        noImage.updateModeAddress = "00:1A:7D:10:20:98";
        updateScreen(noImage);
        // ota.bin is removed after the screen opens but before the tank reappears, and the screen
        // shows "Error Code: 0".
        new File(app.getFilesDir(), "ota.bin").delete();
        Host.await(() -> noImage.updateMode != null && dialog() != null && dialog().isShowing());
        assertEquals("Error Code: 0", shadowOf(dialog()).getMessage().toString());

        StandInTank gone = new StandInTank("00:1A:7D:10:20:40", "Gone");
        DefaultOTAActivity screen = updateScreen(gone);
        // At 4900 ms the loading view is still visible; 200 ms later, past 5000, the search gives
        // up with ota_scan_fail.
        Host.idle(4900);
        assertEquals(View.VISIBLE, screen.findViewById(com.symezo.app.bluetoothlehelper.R.id.loading).getVisibility());
        Host.idle(200);
        assertEquals(screen.getString(com.symezo.app.bluetoothlehelper.R.string.ota_scan_fail),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void updateScreenNeedsExactlyOneConnectedTank() throws IOException {
        StandInTank second = new StandInTank("00:1A:7D:10:20:31", "Second tank");
        DefaultOTAActivity screen = updateScreen(tank, second);
        // With two tanks connected, the message is ota_only_one formatted with the name "Tank".
        assertEquals(String.format(screen.getString(com.symezo.app.bluetoothlehelper.R.string.ota_only_one), "Tank"),
                shadowOf(dialog()).getMessage().toString());

        BlueToothActivity list = connectWithSavedOnlineVersion(tank);
        ok(dialog());
        // The only tank leaves range and drops its link after the prompt's OK but before the
        // screen is built, so the screen reports ota_disconnected.
        tank.inRange = false;
        tank.dropLink();
        Host.idle(20);
        screen = Host.next(list, DefaultOTAActivity.class);
        Host.idle(20);
        assertEquals(screen.getString(com.symezo.app.bluetoothlehelper.R.string.ota_disconnected),
                shadowOf(dialog()).getMessage().toString());
    }
}
