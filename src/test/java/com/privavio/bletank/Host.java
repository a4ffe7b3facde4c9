package com.privavio.bletank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.privavio.bletank.activitys.BaseActivity;
import com.privavio.bletank.activitys.BlueToothActivity;
import com.privavio.bletank.activitys.LoadingActivity;
import com.symezo.app.bluetoothlehelper.BluetoothLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Does the host's part that Android does on a phone: binding, starting screens, time. */
public final class Host {
    public static BluetoothLEService service;
    /** The screen that was opened last, to pause, resume or close it as Android would. */
    public static ActivityController<?> screen;

    private Host() {
    }

    /**
     * Turns Bluetooth on, creates the real BluetoothLEService and lets the app bind it; the phone
     * has an orientation sensor and plays sounds. Frames come at their own pace, so that the list
     * screen's endless scan animation does not run the clock on.
     */
    public static BluetoothLEService bindableService() {
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(app, BluetoothLEService.class);
        service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(intent));
        return service;
    }

    /** Lets time pass a frame at a time, so that work posted between frames runs as on a phone. */
    public static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - passed)));
        }
    }

    /** Lets a java.util.Timer run in real time, then runs what it posted. */
    public static void tick(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(20);
    }

    /** Opens the screen that the given one started, and pauses the given one, as Android would. */
    public static <A extends Activity> A next(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (Host.screen != null && Host.screen.get() == from) {
            Host.screen.pause();
        }
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        Host.screen = controller;
        return controller.get();
    }

    /** Launches the app at its launcher and opens the tank list after the splash's second. */
    public static BlueToothActivity startApp() {
        BlueToothActivity.mBluetoothDeviceList.clear();
        BaseActivity.mnowAdress = "";
        bindableService();
        screen = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity loading = (LoadingActivity) screen.get();
        idle(1000);
        BlueToothActivity list = next(loading, BlueToothActivity.class);
        idle(20);
        return list;
    }

    public static View row(BlueToothActivity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.bluetoothLIst);
        shadowOf(listView).populateItems();
        return listView.getChildAt(position);
    }
}
