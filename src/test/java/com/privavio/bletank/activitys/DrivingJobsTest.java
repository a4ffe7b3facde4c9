/*
 * Tests the driving screen (MainActivity) and the settings screen through a full app start. drive
 * saves the settings, starts the app through Host, connects one StandInTank from the list, presses
 * begin and returns the opened MainActivity. Tests then touch views, send sensor events or HP
 * frames, and read back the last command the tank received, decrypted with the activity's own
 * decrypt. Each test ends with Host.closeAll, so no screen's timer goes on writing into the next
 * test.
 */
package com.privavio.bletank.activitys;

import static com.privavio.bletank.activitys.TankListJobsTest.ADDRESS;
import static com.privavio.bletank.activitys.TankListJobsTest.lastCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.bletank.Host;
import com.privavio.bletank.R;
import com.privavio.bletank.views.FontBtn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import tank.StandInTank;

/** The jobs of the driving and settings screens, driven from the list with a connected tank. */
@RunWith(RobolectricTestRunner.class)
public class DrivingJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own tank, at the address
     * that TankListJobsTest's helpers use.
     */
    private final StandInTank tank = new StandInTank(ADDRESS, "Tank");

    @After
    public void closeApp() {
        Host.closeAll();
    }

    /** Saves the settings that the next start reads (tank voice on), then drives from the list. */
    private MainActivity drive(boolean sound, boolean unlimited, boolean tilt) {
        // Committed before startApp so LoadingActivity reads them at start; the tests show that
        // ponelvoice2 is phone sound, gritvy is unlimited ammo and forver is tilt control, while
        // tank voice is left at its default of on.
        RuntimeEnvironment.getApplication().getSharedPreferences("settinginfo", 0).edit()
                .putBoolean("ponelvoice2", sound).putBoolean("gritvy", unlimited).putBoolean("forver", tilt).commit();
        // Static HP that the screen reads; 175 is above every HP the tests send (167, 163, 161,
        // 160), and the fire test shows that at 161 and 163 the gun sends no fire bit.
        MainActivity.mnowhp = 175;
        BlueToothActivity list = Host.startApp();
        TankListJobsTest.connect(list, tank);
        // Begin starts MainActivity only when a tank is connected, which connect has just done.
        list.mBeginbtn.performClick();
        // next checks that the started screen is MainActivity, pauses the list and runs the new
        // screen up to resumed.
        MainActivity main = Host.next(list, MainActivity.class);
        Host.idle(20);
        return main;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant, and the last argument is the meta state,
        // 0 for no modifier keys; x and y are local to the view because the event is dispatched to
        // the view itself.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The second byte of the command that the tank received last, after the timer's next ticks. */
    private int bits(BaseActivity activity) {
        // Host.tick sleeps the 200 ms in real time, because a java.util.Timer runs on its own
        // thread, and then idles the main looper for 20 ms.
        Host.tick(200);
        // Masked so that a byte such as 0x80 compares as 128, not -128.
        return lastCommand(activity, tank)[1] & 0xff;
    }

    private void hp(BaseActivity activity, int hp) {
        // The HP goes in the second byte; (byte) keeps only its low 8 bits, so 167 is stored as
        // -89 and decrypts back to 167.
        byte[] frame = {0x20, (byte) hp, 0x2B, 0};
        byte[] sent = new byte[4];
        // Encrypted with the activity's own encrypt so that its decrypt reads the frame back, as
        // ProtocolTest checks.
        activity.encrypt(frame, 4, sent);
        tank.notifyTank(sent);
        // Lets whatever the app posts on receiving the frame run before the views are checked.
        Host.idle(20);
    }

    @Test
    public void joystickAndTurretButtonsSetTheBitsOfEveryCommand() {
        MainActivity main = drive(false, false, false);
        // The width gives both centre coordinates, so this assumes the joystick view is square.
        float centre = main.mrockbtn.getWidth() / 2f;
        touch(main.mrockbtn, MotionEvent.ACTION_DOWN, centre, centre - 80);
        assertEquals(0x01, bits(main));
        touch(main.mrockbtn, MotionEvent.ACTION_MOVE, centre - 60, centre + 60);
        // The low bits hold one direction code, not one bit per direction: up is 0x01 and right is
        // 0x04, yet down-left is 0x07.
        assertEquals(0x07, bits(main));
        touch(main.mrockbtn, MotionEvent.ACTION_MOVE, centre + 80, centre);
        assertEquals(0x04, bits(main));
        touch(main.mrockbtn, MotionEvent.ACTION_UP, centre + 80, centre);
        assertEquals(0, bits(main));

        touch(main.mBtnleft, MotionEvent.ACTION_DOWN, 1, 1);
        // The turret buttons set separate bits, 0x10 for left and 0x20 for right, above the
        // direction code.
        assertEquals(0x10, bits(main));
        touch(main.mBtnleft, MotionEvent.ACTION_UP, 1, 1);
        touch(main.mBtnright, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0x20, bits(main));
        touch(main.mBtnright, MotionEvent.ACTION_UP, 1, 1);

        touch(main.mrockbtn, MotionEvent.ACTION_DOWN, centre, centre - 80);
        assertEquals(0x01, bits(main));
        main.back.performClick();
        // Read at once, without a timer tick and with the joystick still held, so the zero command
        // comes from the back press itself.
        assertEquals(0, lastCommand(main, tank)[1]);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fireButtonsSendTheirBitsCountDownAndRefill() {
        // Phone sound is on, so the fire sounds' MediaPlayers exist and can be checked.
        MainActivity main = drive(true, false, false);
        // Kept to show that the boom press puts a new MediaPlayer in place rather than replaying
        // this one.
        MediaPlayer opening = main.mediaPlayer;
        touch(main.mBtnboom, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0x80, bits(main));
        assertEquals("999", main.mboomnum.getText().toString());
        touch(main.mBtnboom, MotionEvent.ACTION_UP, 1, 1);
        Host.idle(200);
        assertNotSame(opening, main.mediaPlayer);
        assertTrue(main.mediaPlayer.isPlaying());

        touch(main.mBtngan, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(main.mediaPlayer4.isPlaying());
        assertEquals(0x40, bits(main));
        int left = Integer.parseInt(main.mgannum.getText().toString());
        assertTrue(left < 1000);
        Host.tick(200);
        assertTrue(Integer.parseInt(main.mgannum.getText().toString()) < left);
        // Forcing the count to 1 makes the next tick spend the last round; at 0 the gun bit is no
        // longer sent and the count shows 0.
        main.mgannumm = 1;
        assertEquals(0, bits(main));
        assertEquals("0", main.mgannum.getText().toString());
        touch(main.mBtngan, MotionEvent.ACTION_UP, 1, 1);

        // Each add button refills its count to 1000 whatever is left; here the gun has 0 and the
        // boom has 999.
        main.mBtnganadd.performClick();
        main.mBtnboomadd.performClick();
        assertEquals("1000", main.mgannum.getText().toString());
        assertEquals("1000", main.mboomnum.getText().toString());

        // Low HP blocks firing: at 161 and at 163 a gun press sends no fire bit, while the 175 set
        // by drive allowed it.
        MainActivity.mnowhp = 161;
        touch(main.mBtngan, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, bits(main));
        MainActivity.mnowhp = 163;
        touch(main.mBtngan, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, bits(main));
    }

    @Test
    public void unlimitedAmmoShowsInfinityAndSilentPhonePlaysNothing() {
        MainActivity main = drive(false, true, false);
        touch(main.mBtngan, MotionEvent.ACTION_DOWN, 1, 1);
        touch(main.mBtnboom, MotionEvent.ACTION_DOWN, 1, 1);
        // 0xC0 is the gun's 0x40 plus the boom's 0x80, so fire bits combine when both buttons are
        // held.
        assertEquals(0xC0, bits(main));
        Host.idle(200);
        assertEquals("∞", main.mgannum.getText().toString());
        assertEquals("∞", main.mboomnum.getText().toString());
        main.mBtnganadd.performClick();
        assertEquals("∞", main.mgannum.getText().toString());
        // With phone sound off, neither player is ever created, rather than being created and left
        // silent.
        assertNull(main.mediaPlayer);
        assertNull(main.mediaPlayer4);
    }

    @Test
    public void tiltControlSteersWithTheJoystickHidden() {
        MainActivity main = drive(false, false, true);
        // Tilt control hides the joystick; steering then comes from orientation events that the
        // SensorManager shadow sends to the app's listener.
        assertEquals(View.INVISIBLE, main.mrockbtn.getVisibility());
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Orientation values are azimuth, pitch, roll: roll +25 gives 0x02, roll -25 gives 0x01,
        // pitch +25 gives 0x03, pitch -25 gives 0x04, and a tilt of 10 gives no direction.
        float[][] tilts = {{0, 0, 25}, {0, 0, -25}, {0, 25, 0}, {0, -25, 0}, {0, 10, -10}};
        int[] expected = {0x02, 0x01, 0x03, 0x04, 0};
        for (int i = 0; i < tilts.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(orientation).setValues(tilts[i]).build());
            assertEquals(expected[i], bits(main));
        }
    }

    @Test
    public void hpNotificationsHideHeartsAndStartTheReviveCountdown() {
        MainActivity main = drive(false, false, false);
        // Each lower HP hides one more heart and shows the next one: 167 hides hear1, 163 hides
        // hear2, 161 hides hear3.
        hp(main, 167);
        assertEquals(View.INVISIBLE, main.hear1.getVisibility());
        assertEquals(View.VISIBLE, main.hear2.getVisibility());
        hp(main, 163);
        assertEquals(View.INVISIBLE, main.hear2.getVisibility());
        assertEquals(View.VISIBLE, main.hear3.getVisibility());
        hp(main, 161);
        assertEquals(View.INVISIBLE, main.hear3.getVisibility());
        assertEquals(View.VISIBLE, main.hear4.getVisibility());

        // HP 160 brings hear1 back with an animation and opens the mpro dialog.
        hp(main, 160);
        assertEquals(View.VISIBLE, main.hear1.getVisibility());
        assertNotNull(main.hear1.getAnimation());
        assertTrue(main.mpro.isShowing());
        Host.tick(100);
        // The countdown reads 29s 100 ms in and 28s about 1.4 s in, so it drops by one each
        // second.
        assertEquals("29s", main.mpro.getTitleView().getText().toString());
        Host.tick(1300);
        assertEquals("28s", main.mpro.getTitleView().getText().toString());

        // An HP byte of 0x55 opens the mtimerpro dialog instead.
        hp(main, 0x55);
        assertTrue(main.mtimerpro.isShowing());

        main.msttings.performClick();
        SettingsActivity settings = Host.next(main, SettingsActivity.class);
        Host.idle(20);
        // The settings screen handles the same frame while it is open and shows its own mpro
        // dialog.
        hp(settings, 160);
        assertTrue(settings.mpro.isShowing());
    }

    @Test
    public void settingsToggleAreSavedReadAtTheNextStartAndVoiceIsSent() {
        MainActivity main = drive(false, false, false);
        main.msttings.performClick();
        SettingsActivity settings = Host.next(main, SettingsActivity.class);
        // Opening settings sends 0xFC as the second command byte, the same value that the list
        // sends right after connecting.
        assertEquals(0xFC, bits(settings));

        FontBtn[] toggles = {settings.tankVoiceBtn, settings.phoneSoundBtn, settings.unlimitedAmmoBtn, settings.gravityBtn};
        for (FontBtn toggle : toggles) {
            // btn1 marks a setting on and btn2 off, which matches the defaults: tank voice on, the
            // other three off; each click swaps them.
            assertEquals(toggle == settings.tankVoiceBtn ? R.drawable.btn1 : R.drawable.btn2,
                    shadowOf(toggle.getBackground()).getCreatedFromResId());
            toggle.performClick();
            assertEquals(toggle == settings.tankVoiceBtn ? R.drawable.btn2 : R.drawable.btn1,
                    shadowOf(toggle.getBackground()).getCreatedFromResId());
        }
        // After all four toggles the command changes only in bit 0, from 0xFC to 0xFD.
        assertEquals(0xFD, bits(settings));

        // The statics are set opposite to what was saved, so the checks after a fresh
        // LoadingActivity prove that it reads the preferences again.
        SettingsActivity.isTankVoice = true;
        SettingsActivity.isPhoneSound = false;
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertFalse(SettingsActivity.isTankVoice);
        assertTrue(SettingsActivity.isPhoneSound && SettingsActivity.isUnlimitedAmmo && SettingsActivity.isGravityControl);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("settinginfo", 0).getBoolean("forver", false));
    }
}
