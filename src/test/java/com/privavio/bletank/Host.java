package com.privavio.bletank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.privavio.app.appupdate.AppUpdate;
import com.privavio.bletank.activitys.BaseActivity;
import com.privavio.bletank.activitys.BlueToothActivity;
import com.privavio.bletank.activitys.LoadingActivity;
import com.symezo.app.bluetoothlehelper.BluetoothLEService;
import com.symezo.app.bluetoothlehelper.OTAUpdate;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.UpdateServer;

/** Does the host's part that Android does on a phone: binding, starting screens, time. */
public final class Host {
    public static BluetoothLEService service;
    /** The screen that was opened last, to pause, resume or close it as Android would. */
    public static ActivityController<?> screen;
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    /** What ended a thread of the app: on a phone, each of these ends the app. */
    public static final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    private Host() {
    }

    /**
     * Turns Bluetooth on, creates the real BluetoothLEService and lets the app bind it; the phone
     * has an orientation sensor and plays sounds. Frames come at their own pace, so that the list
     * screen's endless scan animation does not run the clock on.
     */
    public static BluetoothLEService bindableService() {
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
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
        opened.add(controller);
        return controller.get();
    }

    /** Launches the app, as a new process, at its launcher and opens the tank list after a second. */
    public static BlueToothActivity startApp() {
        BlueToothActivity.mBluetoothDeviceList.clear();
        BaseActivity.mnowAdress = "";
        ReflectionHelpers.setStaticField(AppUpdate.class, "mInstance", null);
        ReflectionHelpers.setStaticField(OTAUpdate.class, "mInstance", null);
        bindableService();
        return launch();
    }

    /** Launches the app at its launcher again while its process still runs. */
    public static BlueToothActivity launch() {
        screen = Robolectric.buildActivity(LoadingActivity.class).setup();
        opened.add(screen);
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

    /**
     * Closes every screen that the test opened, as Android does when the app ends, so that no timer
     * of one test runs on into the next.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            if (controller.get().isResumed()) {
                controller.pause();
            }
            if (!controller.get().isDestroyed()) {
                controller.stop().destroy();
            }
        }
        opened.clear();
    }

    /** Waits for work on the app's own threads, letting the main looper run meanwhile. */
    public static void await(BooleanSupplier done) {
        for (int wait = 0; wait < 250 && !done.getAsBoolean(); wait++) {
            tick(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The active network is wifi. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the stand-in update server on the given folder; the JVM's proxy settings lead to it. */
    public static UpdateServer updateServer(File folder) throws IOException {
        UpdateServer server = new UpdateServer(0, folder);
        proxyTo(server.port());
        return server;
    }

    /** Leads the app's http connections to the local server on the given port. */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A server, reached like the update server, that answers every request with body[0] and lists them. */
    public static HttpServer answering(String[] body, List<String> requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
        return server;
    }

    /** Does what DownloadManager does with an enqueued request: fetches it to the file, reports it done. */
    public static void completeDownload(long id, File file) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Downloads.files.put(id, file.getPath());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(20);
    }

    /** DownloadManager as the host keeps it, with the local file name of each finished download. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        static final Map<Long, String> files = new HashMap<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                            ? files.get(getLong(getColumnIndex(DownloadManager.COLUMN_ID))) : super.getString(column);
                }
            };
        }
    }
}
