/*
 * Drives a firmware update of a connected BLE peripheral through BluetoothLEService and OTAClient,
 * showing a spinner and then a progress bar. When the service binds, the activity picks the target
 * peripheral and writes 0x01 to its OTA enter characteristic. When that peripheral then
 * disconnects, it scans for an advertiser whose scan record carries the saved address, connects to
 * it and hands the link to a new OTAClient. Peripheral callbacks advance the client in order
 * (connect loads the image, discovery inits, a notification descriptor write starts the transfer),
 * and every result dialog closes the activity.
 */
package com.symezo.app.bluetoothlehelper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * Implements OTAClient.Callback so the client created on connect reports progress and the final
 * status here; each callback posts its view work to the UI thread before touching views.
 */
public class DefaultOTAActivity extends AppCompatActivity implements OTAClient.Callback {

    private static final String TAG = DefaultOTAActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private Button mUpdateButton;
    private ProgressBar mProgressBar;
    private TextView mPercentText;
    private RelativeLayout mUpdateContent;
    private ProgressBar mLoading;
    private boolean mDialogShowed;

    /**
     * Address of the peripheral chosen when the service connects; the scan callback compares the
     * address decoded from each scan record against it to find the device to reconnect to.
     */
    private String mAddress;
    private BluetoothLEService mBluetoothLEService;
    private Peripheral mPeripheral;
    private OTAClient mOTAClient;
    private String mSuccessMessage;
    /**
     * Set on the UI thread once the rescanned device connects; the scan timeout fails the update
     * only while this is still false.
     */
    private boolean mTargetConnected;


    /**
     * Main-looper handler used only for the scan timeout, so removeCallbacksAndMessages(null) on
     * it cancels any pending timeout.
     */
    private Handler mHandler;

    /**
     * While true, a disconnect of the peripheral triggers a rescan instead of a failure dialog; it
     * starts true and is cleared in onPause and when OTA finishes, so later disconnects no longer
     * rescan. onResume sets it again while the update target has not connected yet.
     */
    private boolean mAutoOTA;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.default_ota_activity);

        // An optional extra keyed "success message" overrides the success dialog's text; without
        // it the ota_success string serves as both title and message.
        mSuccessMessage =  getIntent().getStringExtra("success message");
        if (mSuccessMessage == null) {
            mSuccessMessage = getString(R.string.ota_success);
        }


        setContentView(R.layout.activity_default_ota);
        mAutoOTA = true;
        mHandler = new Handler(getMainLooper());
        mUpdateButton = (Button) findViewById(R.id.update);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mPercentText = (TextView) findViewById(R.id.percent);
        mUpdateContent = (RelativeLayout) findViewById(R.id.updateContent);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Start in the waiting state, with the spinner visible and the progress content hidden
        // until the target connects.
        setViewState(false);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Progress is reported as a whole percentage, so the bar's range is 0 to 100.
        mProgressBar.setMax(100);

    }

    /**
     * true shows the progress content and hides the spinner; false does the reverse.
     */
    public void setViewState(boolean otaing) {
        if (otaing) {
            mLoading.setVisibility(View.GONE);
            mUpdateContent.setVisibility(View.VISIBLE);
        }
        else {
            mLoading.setVisibility(View.VISIBLE);
            mUpdateContent.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOTAClient == null) {
            mAutoOTA = true;
        }
        Intent intent = new Intent(this, BluetoothLEService.class);
        // Binding in every onResume pairs with unbindService in every onPause; the peripheral is
        // selected only in onServiceConnected.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A transfer in progress is reset immediately when the activity pauses, and mAutoOTA is
        // cleared so a disconnect that follows does not start a rescan.
        if (mOTAClient != null && mOTAClient.isOtaing()) {
            mOTAClient.otaImmediatelyReset();
        }
        mAutoOTA = false;
        // Cancels a pending scan timeout so its dialog cannot appear after pause; the peripheral
        // callback is detached so no more events reach this activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mPeripheral != null) {
            mPeripheral.setCallback(null);
        }
        if (mBluetoothLEService != null) {
            mBluetoothLEService.stopScan(mLeScanCallback);
        }
        unbindService(mServiceConnection);

    }

    /**
     * Writes the single byte 0x01 to the OTA enter characteristic of mPeripheral, which must
     * already be set; the flow continues only when that peripheral disconnects and onDisconnected
     * starts the rescan.
     */
    public void startDFU() {
        byte[] data = {0x01};
        mPeripheral.write(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_ENTER, data, false);

    }

    /**
     * Restarts scanning with a fresh 5000 ms timeout, removing any earlier timeout first so only
     * one is pending. If no target has connected when it fires, the scan stops and the timeout
     * dialog ends the activity.
     */
    public void scanDFUDevice() {
        Log.d(TAG, "scan dfu devices");
        mHandler.removeCallbacksAndMessages(null);
        mBluetoothLEService.startScan(mLeScanCallback);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mTargetConnected) {
                    mBluetoothLEService.stopScan(mLeScanCallback);
                    showTimeoutDialog();
                }
            }
        }, 5000);
    }

    public void showTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ota_fail);
        builder.setMessage(R.string.ota_scan_fail);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds an upper-case hex string with two digits per byte; masking with 0xFF stops negative
     * bytes from sign-extending, so byte -1 gives "FF" and 0x0A gives "0A" after padding. An empty
     * array gives an empty string.
     */
    public static String Bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Formats the name of the peripheral assigned just before the call into the message;
     * confirming closes the activity.
     */
    public void showOnlyOneDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ota_only_one_title);
        String msg = String.format(getString(R.string.ota_only_one), mPeripheral.getName());
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null message leaves the dialog with only its title.
     */
    public void showFailDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ota_fail);
        if (message != null) {
            builder.setMessage(message);

        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mSuccessMessage);
        builder.setTitle(R.string.ota_success);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service is bound in-process through its LocalBinder.
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();


            // With more than one peripheral connected, the first one reporting an OTA update is
            // named in the only-one dialog and selection stops there. If none reports one, control
            // falls through and the first connected peripheral is used.
            if (mBluetoothLEService.getConnectedPeripherals().size() > 1) {
                for (int i = 0; i < mBluetoothLEService.getConnectedPeripherals().size(); ++i) {
                    Peripheral peripheral = mBluetoothLEService.getConnectedPeripherals().get(i);
                    if (peripheral.isHasOTAUpdate()) {
                        mPeripheral = peripheral;
                        showOnlyOneDeviceDialog();
                        return;
                    }
                }
            }

            if (mBluetoothLEService.getConnectedPeripherals().size() > 0) {
                mPeripheral = mBluetoothLEService.getConnectedPeripherals().get(0);
                mPeripheral.setCallback(mPeripheralCallback);
                // The address is saved before the enter command is sent, since after the
                // disconnect the target is found again only by matching this string in scan
                // records.
                mAddress = mPeripheral.getAddress();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startDFU();
                    }
                });

            }
            else {
                // With no connected peripheral there is nothing to update, so a disconnect failure
                // is shown and the activity finishes on confirm.
                showFailDialog(getString(R.string.ota_disconnected));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLEService = null;
        }
    };

    PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        @Override
        public void onConnected(Peripheral peripheral) {
            super.onConnected(peripheral);
            Log.d(TAG, "connect to target device");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Setting this flag stops the still-pending scan timeout from failing the
                    // update when it fires.
                    mTargetConnected = true;
                    setViewState(true);
                    mOTAClient = new OTAClient(mPeripheral);
                    mOTAClient.setCallback(DefaultOTAActivity.this);
                    // The firmware image is read from the save location held by the OTAUpdate
                    // singleton. The client is created here so it exists before services are
                    // discovered and otaInit is called.
                    mOTAClient.otaLoadFMImageFromFile(new File(OTAUpdate.getInstance(DefaultOTAActivity.this).getSaveLocation()));
                }
            });
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            super.onDisconnected(peripheral);
            // A disconnect while mAutoOTA is set returns the view to the spinner and starts the
            // rescan. Once auto mode is off, a disconnect during a transfer is reported as a
            // failure instead.
            if (mAutoOTA) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTargetConnected = false;
                        setViewState(false);
                        scanDFUDevice();
                    }
                });


            }
            else if (mOTAClient != null && mOTAClient.isOtaing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFailDialog(getString(R.string.ota_disconnected));
                    }
                });
            }
        }

        @Override
        public void onConnecting(Peripheral peripheral) {
            super.onConnecting(peripheral);
        }

        @Override
        public void onServicesDiscovered(Peripheral peripheral, int status) {
            super.onServicesDiscovered(peripheral, status);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Relies on mOTAClient having been created in onConnected before services are
                    // discovered.
                    mOTAClient.otaInit();
                }
            });
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(peripheral, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(peripheral, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite");
            // Writes reach the client only while it reports a transfer in progress; the
            // enter-command write, made before any client exists, is only logged.
            if (mOTAClient != null && mOTAClient.isOtaing()) {
                mOTAClient.onCharacteristicWrite(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(peripheral, characteristic);
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: " + Arrays.toString(data));
            // Every notification is passed to the client as an OTA control point response.
            mOTAClient.otaProcessControlPointResponse(data);
        }

        @Override
        public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(peripheral, descriptor, status);

            // A successful write to the client characteristic configuration descriptor means
            // notifications are enabled, and that is when the transfer is started.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG)) {
                Log.d(TAG, "set notify success!");
                mOTAClient.otaStartDFU();
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // Scan records shorter than 30 bytes are ignored.
            if (scanRecord.length >= 30) {
                // Bytes 25..30 of the scan record hold the original device's address; format it as "XX:XX:XX:XX:XX:XX".
                byte[] manData = new byte[6];
                System.arraycopy(scanRecord, 25, manData, 0, manData.length);
                char[] tempAddress = Bytes2HexString(manData).toCharArray();
                char[] address = new char[17];
                int index = 0;
                // Fills 17 chars: positions where i + 1 is a multiple of 3 (2, 5, 8, 11, 14) get
                // ':' and the other 12 take the hex digits in order, so "A1B2C3D4E5F6" becomes
                // "A1:B2:C3:D4:E5:F6".
                for (int i = 0; i < address.length; ++i) {
                    if ((i + 1) % 3 == 0) {
                        address[i] = ':';
                    }
                    else {
                        address[i] = tempAddress[index++];
                    }
                }
                Log.d(TAG, "address: " + String.valueOf(address));
                // On a match, connecting and stopping the scan run on the UI thread; the
                // connection uses device.getAddress(), not the decoded address that was matched.
                if (String.valueOf(address).equals(mAddress)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPeripheral = mBluetoothLEService.connect(device.getAddress());
                            mPeripheral.setCallback(mPeripheralCallback);
                            mBluetoothLEService.stopScan(mLeScanCallback);
                        }
                    });
                }
            }
        }
    };
    @Override
    public void onOTAFinishedWithStatus(final int status) {
        // Clearing mAutoOTA first keeps a disconnect after completion from restarting the scan.
        // ERROR_STATE_SUCCESS counts as success; any other value is shown as "Error Code: n".
        mAutoOTA = false;
        if (status == OTAClient.ERROR_STATE_SUCCESS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSuccessDialog();
                }
            });

        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailDialog(String.format("Error Code: %d", status));
                }
            });
        }
    }

    @Override
    public void onReadFWVersion(short newest) {

    }

    @Override
    public void onGetFileVersion(short version, int fileSize) {

    }

    @Override
    public void onSendAUnit(int sendedSize, int totalSize) {
        // Divides in float before scaling, so 512 of 2048 bytes gives 0.25 * 100 = 25; the cast
        // truncates, so 2047 of 2048 shows 99.
        final int pecent = (int)(sendedSize * 1.0f / (totalSize * 1.0f ) * 100);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(pecent);
                mPercentText.setText(pecent + "%");
            }
        });

    }
}
