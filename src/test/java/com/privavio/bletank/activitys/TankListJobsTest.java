/*
 * Tests the launch screen and the tank list end to end through Host: settings read at start,
 * scanning StandInTank advertisements, connecting and disconnecting by tapping rows, the begin
 * button, link loss with reconnection, and analytics reporting. The static ADDRESS, connect,
 * decrypted and lastCommand are reused by DrivingJobsTest. Time on the main looper moves with
 * Host.idle; work on other threads is waited for with Host.tick or Host.await.
 */
package com.privavio.bletank.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.privavio.bletank.Host;
import com.privavio.bletank.R;
import com.symezo.app.bluetoothlehelper.Peripheral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import tank.StandInTank;

/** The jobs of the start and the tank list: start, scan, connect, begin, reconnect, analytics. */
@RunWith(RobolectricTestRunner.class)
public class TankListJobsTest {
    static final String ADDRESS = "00:1A:7D:10:20:30";

    @After
    public void closeApp() {
        Host.closeAll();
    }

    /** Puts the tanks in range of the list screen's scan and taps each row once the list shows. */
    static void connect(BlueToothActivity list, StandInTank... tanks) {
        for (StandInTank tank : tanks) {
            tank.advertise();
        }
        // Every tank advertises before this wait, and 3000 ms covers the whole scan, which stops
        // after three seconds, so the list is complete before any tap.
        Host.idle(3000);
        // Row i is tapped for tank i, so the list must show the tanks in the order they
        // advertised; each tap gets 1000 ms for the connection to finish.
        for (int row = 0; row < tanks.length; row++) {
            Host.row(list, row).performClick();
            Host.idle(1000);
        }
    }

    static byte[] decrypted(BaseActivity activity, byte[] sent) {
        byte[] frame = new byte[4];
        activity.decrypt(sent, 4, frame);
        return frame;
    }

    static byte[] lastCommand(BaseActivity activity, StandInTank tank) {
        List<StandInTank.Write> commands = tank.writesTo(StandInTank.TANK_COMMAND);
        // Takes the newest write to the command characteristic; if the app has sent none yet,
        // get(-1) throws IndexOutOfBoundsException.
        return decrypted(activity, commands.get(commands.size() - 1).bytes);
    }

    @Test
    public void startReadsTheSavedSettingsAndOpensTheListAfterOneSecond() {
        LoadingActivity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The first build runs with no saved preferences, so the flags show their defaults: tank
        // voice on, the rest off.
        assertTrue(SettingsActivity.isTankVoice);
        assertFalse(SettingsActivity.isPhoneSound || SettingsActivity.isUnlimitedAmmo || SettingsActivity.isGravityControl);

        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("settinginfo", 0);
        // ponelvoice, the tank voice key, is written false and the other three true, so each flag
        // flips from its default.
        sp.edit().putBoolean("ponelvoice", false).putBoolean("ponelvoice2", true)
                .putBoolean("gritvy", true).putBoolean("forver", true).commit();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertFalse(SettingsActivity.isTankVoice);
        assertTrue(SettingsActivity.isPhoneSound && SettingsActivity.isUnlimitedAmmo && SettingsActivity.isGravityControl);

        Host.idle(900);
        // peekNextStartedActivity only looks, so the intent is still there for
        // getNextStartedActivity after the second 100 ms.
        assertNull(shadowOf(loading).peekNextStartedActivity());
        Host.idle(100);
        assertEquals(BlueToothActivity.class.getName(),
                shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanListsEachTankOnceStopsAfterThreeSecondsAndRescans() {
        StandInTank one = new StandInTank(ADDRESS, "Tank one");
        StandInTank two = new StandInTank("00:1A:7D:10:20:31", "Tank two");
        BlueToothActivity list = Host.startApp();
        assertEquals(View.VISIBLE, list.mScanrelaiout.getVisibility());
        one.advertise();
        two.advertise();
        // A repeated advertisement from the same address adds no second row: three advertisements
        // give two rows.
        one.advertise();
        Host.idle(20);
        assertEquals(2, list.mBluedevicesAdapter.getCount());

        Host.idle(3000);
        // Once the 3000 ms scan limit has passed, no LE scan callback is left on the adapter, and
        // the list view replaces the scan view.
        assertTrue(shadowOf(StandInTank.adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.VISIBLE, list.mListrelayout.getVisibility());
        assertEquals(View.GONE, list.mScanrelaiout.getVisibility());

        list.mRescanbtn.performClick();
        // Rescan clears the old rows at once, before any new result arrives.
        assertEquals(0, list.mBluedevicesAdapter.getCount());
        assertEquals(View.VISIBLE, list.mScanrelaiout.getVisibility());
        two.advertise();
        Host.idle(20);
        assertEquals(1, list.mBluedevicesAdapter.getCount());

        // Stop ends the scan early, without waiting out the three seconds.
        list.mStopbtn.performClick();
        assertTrue(shadowOf(StandInTank.adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.VISIBLE, list.mListrelayout.getVisibility());
    }

    @Test
    public void tappingATankConnectsItAndTappingItAgainDisconnects() {
        StandInTank tank = new StandInTank(ADDRESS, "Tank");
        BlueToothActivity list = Host.startApp();
        tank.advertise();
        Host.idle(3000);
        Host.row(list, 0).performClick();
        assertTrue(list.mconnectpro.isShowing());
        assertEquals("Connectting", list.mconnectpro.getContentView().getText().toString());

        // The progress dialog closes within 1000 ms, once the connection is made.
        Host.idle(1000);
        assertFalse(list.mconnectpro.isShowing());
        assertEquals("connected", ShadowToast.getTextOfLatestToast());
        // The first write to the client configuration descriptor turns notifications on, which the
        // HP frames in DrivingJobsTest depend on.
        StandInTank.Write notifyOn = tank.writesTo(StandInTank.CLIENT_CONFIG).get(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifyOn.bytes);
        assertEquals(View.VISIBLE, Host.row(list, 0).findViewById(R.id.device_state).getVisibility());
        // Right after connecting, the list already sends a command: first byte 0x10, second byte
        // 0xFC.
        byte[] voice = lastCommand(list, tank);
        assertEquals(0x10, voice[0]);
        assertEquals((byte) 0xFC, voice[1]);

        // Tapping the connected row asks to disconnect instead of connecting again; confirming
        // with the positive button drops the link.
        Host.row(list, 0).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("disconnect", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle(20);
        assertFalse(tank.isConnected());
        assertTrue(Host.service.getConnectedPeripherals().isEmpty());
        // Host.row repopulates the list, so the row is bound again from the updated mnowAdress and
        // its marker is hidden.
        assertEquals(View.GONE, Host.row(list, 0).findViewById(R.id.device_state).getVisibility());
    }

    @Test
    public void beginOpensTheDrivingScreenOnlyWithATankConnected() {
        StandInTank tank = new StandInTank(ADDRESS, "Tank");
        BlueToothActivity list = Host.startApp();
        // No tank advertises, so the scan ends with an empty list before Begin is pressed.
        Host.idle(3000);
        list.mBeginbtn.performClick();
        Host.idle(20);
        assertEquals("Please connect your device first!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // The first scan has ended, so a rescan is needed for connect to find the tank.
        list.mRescanbtn.performClick();
        connect(list, tank);
        list.mBeginbtn.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDroppedLinkIsConnectedAgainAndGivenUpAfterTenSeconds() {
        StandInTank tank = new StandInTank(ADDRESS, "Tank");
        BlueToothActivity list = Host.startApp();
        connect(list, tank);
        // Kept to show that reconnecting reuses this same Peripheral object.
        Peripheral peripheral = Host.service.findPeripheralWithAddress(ADDRESS);

        // While the tank is in range, a dropped link shows the disconnect toast and is connected
        // again within 10 s.
        tank.dropLink();
        Host.idle(20);
        assertTrue(ShadowToast.showedToast(list.getString(R.string.disconnect)));
        Host.idle(10000);
        assertTrue(tank.isConnected());
        assertSame(peripheral, Host.service.getConnectedPeripherals().get(0));

        // Out of range, every retry fails: the peripheral is still connecting at 9 s, and at 10 s
        // it is given up, disconnected, with its callback cleared.
        tank.inRange = false;
        tank.dropLink();
        Host.idle(9000);
        assertEquals(Peripheral.STATE_CONNECTING, peripheral.getState());
        Host.idle(1000);
        assertEquals(Peripheral.STATE_DISCONNECTED, peripheral.getState());
        assertNull(peripheral.getCallback());
    }

    @Test
    public void theListScreenReportsResumeAndPauseToTheAnalyticsSdk() {
        Host.startApp();
        // Pausing the list makes the analytics SDK store an activities record in the
        // umeng_general_config preferences.
        Host.screen.pause();
        SharedPreferences umeng = RuntimeEnvironment.getApplication().getSharedPreferences("umeng_general_config", 0);
        // The record is written off the main thread, so Host.await polls up to 250 times, each a
        // 20 ms real sleep, about 5 s in all.
        Host.await(() -> umeng.contains("activities"));
        assertTrue(umeng.getString("activities", "").contains(BlueToothActivity.class.getName()));
    }
}
