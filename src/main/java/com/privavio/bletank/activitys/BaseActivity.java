/*
 * Base screen for a BLE-controlled device: it binds to BluetoothLEService on resume and unbinds on
 * pause, attaches one shared PeripheralCallback to connected peripherals, and exposes hooks
 * (starscancallback, connectcallback, notificationscallback) that subclasses override. Commands
 * are 4-byte packets built in sendCommand or sendvoiceCommand, encoded by encrypt and written to
 * the transfer characteristic of the first connected peripheral. Notifications are decoded by
 * decrypt and dispatched on the main thread. The static Senddata and mnowAdress carry the eight
 * selection flags and the current device address across screens. The class also owns several
 * MediaPlayer instances for one-shot and looping sounds.
 */
package com.privavio.bletank.activitys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.symezo.app.bluetoothlehelper.BluetoothLEService;
import com.symezo.app.bluetoothlehelper.OTAUpdate;
import com.symezo.app.bluetoothlehelper.Peripheral;
import com.symezo.app.bluetoothlehelper.PeripheralCallback;
import com.privavio.bletank.AppConfig;
import com.privavio.bletank.R;

import java.util.List;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    public BluetoothLEService mBluetoothLEService;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Created with the activity on the main thread, so everything posted here runs there; onPause
     * clears all pending posts, including the 10-second reconnect check.
     */
    public Handler mHandler = new Handler();
    /**
     * Masks for getbyteweek: flag index i of Senddata sets bit i, so ZERO is 0x01 and SEVEN is
     * 0x80; FOUR (0x10) is also the header byte of every outgoing packet.
     */
    public static final int ONE = 0x02;
    public static final int TWO = 0x04;
    public static final int ZERO = 0x01;
    public static final int FOUR = 0x10;
    public static final int FIVE = 0x20;
    private static final int SIX = 0x40;
    private static final int SEVEN = 0x80;
    private static final int THREE = 0x08;
    /**
     * Subclasses set this to 1 before onResume to start the service as well as bind it, and to
     * drop existing connections when the service connects; any other value only binds and
     * reattaches the callback.
     */
    public int ACTIVITY_TYPE = 0;
    private OnSendDataListener mOnSendDataListener;
    public MaterialDialog mconnectpro;
    public BluetoothManager mBluetoothManager;
    Sensor mOrientation;
    private SensorManager mSensorManager;
    MediaPlayer mediaPlayer;
    MediaPlayer mediaPlayer2;
    MediaPlayer mediaPlayer3;
    MediaPlayer mediaPlayer4;
    MaterialDialog mtimerpro;
    /**
     * Static, so shared by all screens: set to the peripheral's address once its services are
     * discovered and reset to empty on any disconnect.
     */
    public static String mnowAdress = "";
    /**
     * Eight flags shared by all screens; getbyteweek packs them into one byte, and any value other
     * than 1 counts as off.
     */
    public static int[] Senddata = {0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both dialogs are built once per instance and cannot be cancelled by back or outside
        // taps, so they close only through their ok button or code.
        if (mtimerpro == null) {
            mtimerpro = new MaterialDialog.Builder(this)
                    .content("Your equipment doesn't have enough power!")
                    .cancelable(false)
                    .negativeText("ok")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();

                        }
                    })
                    .build();
        }
        // onServicesDiscovered dismisses this dialog once the device is ready.
        if (mconnectpro == null) {
            mconnectpro = new MaterialDialog.Builder(this)
                    .content("Connectting")
                    .cancelable(false)
                    .negativeText("ok")
                    .progress(true, 100)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();

                        }
                    })
                    .build();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null adapter only triggers the toast; the service is still started and bound below.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "make suer you Buletooth more than v4.0!", Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(this, BluetoothLEService.class);
        // startService keeps the service running after this screen unbinds in onPause.
        if (ACTIVITY_TYPE == 1) {
            startService(intent);
        }
        // Every onResume binds and every onPause unbinds, so the pair must stay balanced; the
        // service reference arrives later, in onServiceConnected.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // a screen that ends hands no more peripheral events on; the next screen sets its own callback
        if (isFinishing() && mBluetoothLEService != null) {
            for (Peripheral peripheral : mBluetoothLEService.getConnectedPeripherals()) {
                peripheral.setCallback(null);
            }
        }
        unbindService(mServiceConnection);
        // Cancels pending toasts, failure notices and the delayed reconnect check so none of them
        // runs after the screen leaves.
        mHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer2 != null) {
            mediaPlayer2.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // stopplay and stopplay2 stop the looping roll and gank players.
        stopplay();
        stopplay2();


    }

    /**
     * Builds the packet [0x10, packed Senddata flags, random 1..254, check], encodes it and writes
     * it to the transfer characteristic; nothing is sent unless a peripheral reports
     * STATE_CONNECTED.
     */
    public void sendCommand() {
        if (checkConnection()) {
            byte[] values = new byte[4];
            values[0] = FOUR;
            values[1] = getbyteweek();
            // Math.random()*254+1 lies in [1, 255), so the cast yields 1..254 as an unsigned value
            // and never 0; encrypt sends this byte unencoded and chains it into the bytes before
            // it.
            values[2] = (byte) ((Math.random() * 254) + 1);
            int checksum = 0;

            for (int i = 0; i < values.length - 1; i++) {
                checksum += (values[i] & 0xff);
            }
            values[3] = (byte) checksum;
            byte[] bvalues = new byte[4];
            // encrypt replaces values[3] with its own check (sum plus xor of bytes 0..2) and fills
            // bvalues, so values is modified too.
            encrypt(values, 4, bvalues);
            Peripheral peripheral = getPeripheral();
            // A false return is reported to the listener through sendFail, on the main thread.
            boolean ret = peripheral.write(AppConfig.TRANSFER_SERVICE_UUID, AppConfig.TRANSFER_CHARACTERISTIC_UUID, bvalues, false);
            if (!ret)
                sendFail();
        }
    }

    /**
     * Same packet layout as sendCommand, but byte 1 is 0xFC when issend and isopen are both true,
     * 0xFD when only issend is true, and 0 when issend is false.
     */
    public void sendvoiceCommand(boolean isopen, boolean issend) {
        if (checkConnection()) {
            byte[] values = new byte[4];
            values[0] = FOUR;
            int commd = 0;
            if (issend) {
                if (isopen)
                    commd = 0xFC;
                else
                    commd = 0xFD;
            }
            values[1] = (byte) commd;
            values[2] = (byte) ((Math.random() * 254) + 1);
            int checksum = 0;
            for (int i = 0; i < values.length - 1; i++) {
                checksum += (values[i] & 0xff);
            }
            values[3] = (byte) checksum;

            byte[] bvalues = new byte[4];
            encrypt(values, 4, bvalues);
            Peripheral peripheral = getPeripheral();
            boolean ret = peripheral.write(AppConfig.TRANSFER_SERVICE_UUID, AppConfig.TRANSFER_CHARACTERISTIC_UUID, bvalues, false);
            if (!ret)
                sendFail();
        }

    }

    /**
     * Returns the first listed peripheral, or null when the service is not yet bound (after a
     * toast) or nothing is connected; callers that skip checkConnection must handle null.
     */
    public Peripheral getPeripheral() {
        Peripheral peripheral = null;
        if (mBluetoothLEService == null)
            showToast("plese check your loction power");
        else {
            List<Peripheral> peripherals = mBluetoothLEService.getConnectedPeripherals();
            if (peripherals != null && peripherals.size() > 0)
                peripheral = peripherals.get(0);
        }
        return peripheral;
    }

    /**
     * Posting to mHandler puts onFailed on the main thread; with no listener set, the failure is
     * dropped.
     */
    private void sendFail() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSendDataListener != null)
                    mOnSendDataListener.onFailed();
            }
        });
    }

    public OnSendDataListener getOnSendDataListener() {
        return mOnSendDataListener;
    }

    public void setOnSendDataListener(OnSendDataListener onSendDataListener) {
        this.mOnSendDataListener = onSendDataListener;
    }

    /**
     * Posts the toast through mHandler so it is shown on the main thread, whichever thread calls.
     */
    public void showToast(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public interface OnSendDataListener {
        public void onFailed();

        public void onFinish();
    }

    /**
     * Called when the bind from onResume completes; it stores the service and routes peripheral
     * events to mPeripheralCallback.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "进入connection函数");
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
            // The type-1 screen closes each existing connection and marks the drop as
            // user-initiated, so onDisconnected detaches the callback instead of reconnecting; it
            // then calls the starscancallback hook.
            if (ACTIVITY_TYPE == 1) {
                List<Peripheral> peripheralList = mBluetoothLEService.getConnectedPeripherals();
                for (Peripheral p : peripheralList) {
                    p.setCallback(mPeripheralCallback);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            p.close();
                        }
                    });
                    MainActivity.misuserdisconnect = true;
                }
                starscancallback();
            } else {
                // Other screens keep existing connections and only route their events to this
                // instance's callback.
                List<Peripheral> peripheralList = mBluetoothLEService.getConnectedPeripherals();
                for (Peripheral peripheral : peripheralList) {
                    peripheral.setCallback(mPeripheralCallback);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs when the service connection is lost unexpectedly and detaches the callback from
            // every listed peripheral.
            List<Peripheral> peripheralList = mBluetoothLEService.getConnectedPeripherals();
            for (Peripheral peripheral : peripheralList) {
                peripheral.setCallback(null);
            }
        }

    };


    /**
     * True as soon as any listed peripheral is in STATE_CONNECTED; false when the service is
     * unbound or the list is empty.
     */
    public boolean checkConnection() {
        if (mBluetoothLEService != null) {
            List<Peripheral> peripherals = mBluetoothLEService.getConnectedPeripherals();
            for (int i = 0; i < peripherals.size(); i++) {
                Peripheral p = peripherals.get(i);

                if (p != null && p.getState() == Peripheral.STATE_CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Empty hooks for subclasses: starscancallback runs after a type-1 screen drops its
     * connections, and connectcallback runs on the main thread after services are discovered and
     * after each disconnect.
     */
    public void starscancallback() {

    }

    public void connectcallback() {

    }

    /**
     * Receives the unsigned command byte (0..255) of each decoded notification whose header is
     * 0x20, on the main thread.
     */
    protected void notificationscallback(int hp) {
        Log.d("hehe", "sssssssss");
    }

    /**
     * One instance per activity; peripherals reach it through setCallback, and getprecallback
     * hands it out so other code can attach it as well.
     */
    private PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        private String TAG = PeripheralCallback.class.getSimpleName();

        public void onConnected(Peripheral peripheral) {
            super.onConnected(peripheral);
            // A new connection clears the user-disconnect flag, so a later drop triggers automatic
            // reconnection.
            MainActivity.misuserdisconnect = false;
            showToast(getResources().getString(R.string.connected));
        }

        public void onDisconnected(final Peripheral peripheral) {
            super.onDisconnected(peripheral);
            Log.e(TAG, "onDisconnected");
            mnowAdress = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectcallback();
                    showToast(getResources().getString(R.string.disconnect));
                    // On an unexpected drop it reconnects at once, then after 10000 ms closes and
                    // detaches if the state is still not STATE_CONNECTED; a user-initiated drop
                    // only detaches.
                    if (!MainActivity.misuserdisconnect) {
                        peripheral.connect();
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (peripheral.getState() != Peripheral.STATE_CONNECTED) {
                                    Log.e(TAG, "重新连接失败");
                                    peripheral.close();
                                    peripheral.setCallback(null);
                                }
                            }

                        }, 10000);
                    } else {
                        peripheral.setCallback(null);
                    }
                }
            });
        }

        public void onConnecting(Peripheral peripheral) {
            super.onConnecting(peripheral);
        }

        public void onServicesDiscovered(final Peripheral peripheral, int state) {
            super.onServicesDiscovered(peripheral, state);
            // OTAUpdate sees the discovery first; enabling notifications and the UI updates follow
            // through mHandler.
            OTAUpdate.getInstance(BaseActivity.this).onServicesDiscovered(peripheral, state);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications from TRANSFER_NOTITY_UUID are what reach
                    // onCharacteristicChanged below.
                    peripheral.setNotify(AppConfig.TRANSFER_SERVICE_UUID, AppConfig.TRANSFER_NOTITY_UUID, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mnowAdress = peripheral.getAddress();
                            if (mconnectpro.isShowing())
                                mconnectpro.dismiss();
                            connectcallback();
                        }
                    });
                }
            });
        }

        public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(peripheral, characteristic);
            Log.d(TAG, "onCharacteristicChanged current time: " + System.currentTimeMillis());
            // Needs at least two bytes: decrypt copies the last two and bt[1] is read below, so a
            // shorter value throws.
            byte[] result = characteristic.getValue();
            byte[] bt = new byte[result.length];
            decrypt(result, result.length, bt);
            // head keeps the byte's sign, so only a decoded 0x20 matches below; commd is masked to
            // 0..255.
            final int head = bt[0];
            final int commd = (bt[1] & 0xff);
            if (head == 0x20) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notificationscallback(commd);
                    }
                });

            }
            // Command 0x55 under header 0x20 also opens the not-enough-power dialog, unless it is
            // already showing.
            if (head == 0x20 && 0x55 == commd) {
                if (!mtimerpro.isShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mtimerpro.show();
                        }
                    });

                }
            }
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(peripheral, characteristic, status);
            OTAUpdate.getInstance(BaseActivity.this).onCharacteristicRead(peripheral, characteristic, status);
        }
    };

    public PeripheralCallback getprecallback() {
        return mPeripheralCallback;
    }

    /**
     * Packs Senddata into one byte, index i to bit i; for example {1,0,1,0,0,0,0,1} gives
     * 0x01|0x04|0x80 = 0x85, which is -123 as a Java byte.
     */
    public byte getbyteweek() {

        byte b = 0x00;
        if (Senddata[0] == 1) {
            b |= ZERO;
        }
        if (Senddata[1] == 1) {
            b |= ONE;
        }
        if (Senddata[2] == 1) {
            b |= TWO;
        }
        if (Senddata[3] == 1) {
            b |= THREE;
        }
        if (Senddata[4] == 1) {
            b |= FOUR;
        }
        if (Senddata[5] == 1) {
            b |= FIVE;
        }
        if (Senddata[6] == 1) {
            b |= SIX;
        }
        if (Senddata[7] == 1) {
            b |= SEVEN;
        }
        return b;
    }

    /**
     * Chained encoding that needs len >= 2. The byte sum plus the xor of s[0..len-2] replaces
     * s[len-1], and the last two bytes go out unchanged. Each earlier byte is mixed with the
     * already encoded byte after it, so the loop runs backward. Example: s={0x10,0x00,0x01,x}
     * gives check 0x11+0x11=0x22, t[2]=0x01, t[1]=(((0^1)+1)^23)+39=0x3C and
     * t[0]=(((0x10^0x3C)+0x3C)^23)+39=0xA6.
     */
    void encrypt(byte[] s, int len, byte[] t) {
        final byte KEY1 = 23;
        final byte KEY2 = 39;
        int i;
        byte check1, check2, check;

        check1 = s[0];
        check2 = s[0];

        for (i = 1; i < len - 1; i++) {
            check1 += s[i];
            check2 ^= s[i];
        }

        check = (byte) (check1 + check2);
        s[len - 1] = check;
        t[len - 1] = s[len - 1];
        t[len - 2] = s[len - 2];
        for (i = len - 3; i >= 0; i--) {
            t[i] = (byte) ((((s[i] ^ t[i + 1]) + t[i + 1]) ^ KEY1) + KEY2);
        }

    }

    /**
     * Inverse of encrypt that needs len >= 2: the last two bytes are copied, and each earlier byte
     * is recovered from its encoded value and the encoded byte after it; for example, 0xA6
     * followed by 0x3C decodes back to 0x10.
     */
    void decrypt(byte[] s, int len, byte[] t) {
        final byte KEY1 = 23;
        final byte KEY2 = 39;
        int i;
        byte check1, check2, check;

        t[len - 1] = s[len - 1];
        t[len - 2] = s[len - 2];

        // 解密
        for (i = len - 3; i >= 0; i--) {
            // Subtraction binds tighter than ^, so this is ((((s[i]-39)^23)-s[i+1])^s[i+1]),
            // undoing +39, ^23, +next and ^next in reverse; only the low 8 bits survive the cast.
            t[i] = (byte) (((s[i] - KEY2) ^ KEY1) - s[i + 1] ^ s[i + 1]);
        }
        // 校验
        check1 = t[0];
        check2 = t[0];
        for (i = 1; i < len - 1; i++) {
            check1 += t[i];
            check2 ^= t[i];
        }
        check = (byte) (check1 + check2);
    }

    /**
     * Maps the type to a raw resource, defaulting to boom, and releases any previous one-shot
     * player, so only one plays at a time.
     */
    public void play(TYPE type, boolean misloop) {
        int resid = R.raw.boom;
        if (type == TYPE.BOOM) {
            resid = R.raw.boom;
        } else if (type == TYPE.WAIT) {
            resid = R.raw.wait;
        } else if (type == TYPE.FIRE) {
            resid = R.raw.fire;
        } else if (type == TYPE.OPEN) {
            resid = R.raw.open;
        } else if (type == TYPE.GANK) {
            resid = R.raw.gank;
        } else if (type == TYPE.MUSIC) {
            resid = R.raw.music;
        } else if (type == TYPE.SHOOT) {
            resid = R.raw.shoot;
        } else if (type == TYPE.ROLL) {
            resid = R.raw.roll;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = MediaPlayer.create(BaseActivity.this, resid);
        mediaPlayer.start();

    }

    /**
     * Restarts on the first completion and then turns on looping, so the wait sound repeats until
     * released; playroll and playgan work the same way with their own players.
     */
    public void playwait() {
        int resid = R.raw.wait;
        if (mediaPlayer2 != null) {
            mediaPlayer2.release();
            mediaPlayer2 = null;
        }
        mediaPlayer2 = MediaPlayer.create(BaseActivity.this, resid);
        mediaPlayer2.start();
        mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer2.start();
                mediaPlayer2.setLooping(true);

            }
        });


    }

    public void playroll() {
        int resid = R.raw.roll;
        if (mediaPlayer3 != null) {
            mediaPlayer3.release();
            mediaPlayer3 = null;
        }
        mediaPlayer3 = MediaPlayer.create(BaseActivity.this, resid);
        mediaPlayer3.start();
        mediaPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer3.start();
                mediaPlayer3.setLooping(true);
            }
        });
    }

    public void playgan() {
        int resid = R.raw.gank;
        if (mediaPlayer4 != null) {
            mediaPlayer4.release();
            mediaPlayer4 = null;
        }
        mediaPlayer4 = MediaPlayer.create(BaseActivity.this, resid);
        mediaPlayer4.start();

        mediaPlayer4.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer4.start();
                mediaPlayer4.setLooping(true);
            }
        });

    }

    public enum TYPE {
        BOOM, WAIT, FIRE, OPEN, GANK, MUSIC, SHOOT, ROLL
    }

    /**
     * Stops and releases the roll loop; stopplay2 does the same for the gank loop, and both do
     * nothing when no player exists.
     */
    public void stopplay() {
        if (mediaPlayer3 != null) {
            mediaPlayer3.stop();
            mediaPlayer3.release();
            mediaPlayer3 = null;
        }
    }

    public void stopplay2() {
        if (mediaPlayer4 != null) {
            mediaPlayer4.stop();
            mediaPlayer4.release();
            mediaPlayer4 = null;
        }
    }
}
