/*
 * Decides whether a connected peripheral needs new firmware and offers the update to the user. A
 * single shared instance, rebound to the latest Activity, fetches a JSON descriptor over Wi-Fi on
 * a background thread. When the descriptor's version is newer than the one stored in shared
 * preferences, it downloads the image to ota.bin, then records that version. Separately, GATT
 * callbacks chain reads of the app version, patch version and battery level. On the UI thread the
 * app version is then compared with the stored version, and either an update dialog opening
 * DefaultOTAActivity or a low-battery warning is shown.
 */
package com.symezo.app.bluetoothlehelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OTAUpdate {
    private static final String TAG = OTAUpdate.class.getSimpleName();
    // singleton
    private static OTAUpdate mInstance;

    // 配置
    private Activity mContext;
    /**
     * Becomes the last path segment of the descriptor URL.
     */
    private String mAppID; // ota服务器分配id
    private boolean mDebug; // 是否为调试模式，调试模式不会检查固件版本，相当于强行进入OTA升级模式
    private String mSuccessMessage;
    private OTAInfo mOTAInfo;  // 服务器回应信息

    // 本地变量
    private short mAppVersion; // 当前应用程序版本
    private short mPatchVersion; // 当前patch版本
    /**
     * Copies of the values in shared preferences; the getters reload them on each call.
     */
    private int mOnlineAppVersion; // 服务器返回的版本
    private int mOnlinePatchVersion; // 服务器返回的patchVersion

    // others
    private boolean mDialogShown;
    /**
     * Defaults to 100, so without a battery characteristic the low-battery warning never appears;
     * a battery read overwrites it.
     */
    private int mBattery = 100;
    private Gson mGson = new Gson();

    /**
     * Private so that instances come only from getInstance.
     */
    private OTAUpdate() {
    }

    /**
     * Every call rebinds the context, so dialogs, preferences and file paths use the Activity
     * passed most recently.
     */
    public static OTAUpdate getInstance(Activity context) {
        if (mInstance == null) {
            synchronized (OTAUpdate.class) {
                if (mInstance == null) {
                    mInstance = new OTAUpdate();
                }
            }
        }
        mInstance.setContext(context);
        return mInstance;
    }

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public String getSaveLocation() {
        // The same file that openFileOutput("ota.bin") writes in downloadOTAFile, since both use
        // the app files directory.
        return mContext.getFilesDir().getAbsolutePath() + "/ota.bin";
    }

    public SharedPreferences getSharedPrefernces() {
        // The versions are kept in the "OTAUpdate" preferences file, so they persist across app
        // restarts.
        return mContext.getSharedPreferences("OTAUpdate", Context.MODE_PRIVATE);
    }

    public int getOnlineAppVersion() {
        // Returns 0 when no version has been stored yet.
        mOnlineAppVersion = getSharedPrefernces().getInt("online_app_version", 0);
        return mOnlineAppVersion;
    }

    public void setOnlineAppVersion(int onlineAppVersion) {
        SharedPreferences sharedPreferences = getSharedPrefernces();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("online_app_version", onlineAppVersion);
        // apply() writes to storage asynchronously, while the field is updated at once.
        editor.apply();

        mOnlineAppVersion = onlineAppVersion;
    }

    public void setOnlinePatchVersion(int onlinePatchVersion) {
        SharedPreferences sharedPreferences = getSharedPrefernces();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("online_patch_version", onlinePatchVersion);
        editor.apply();

        mOnlinePatchVersion = onlinePatchVersion;
    }

    public int getOnlinePatchVersion() {
        mOnlinePatchVersion = getSharedPrefernces().getInt("online_patch_version", 0);
        return mOnlinePatchVersion;
    }

    public void setContext(Activity context) {
        mContext = context;
    }

    private boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public String getOTAInofURL() {
        return "http://ota.example/api/ota/" + mAppID;
    }

    public String getSuccessMessage() {
        return mSuccessMessage;
    }

    public void setSuccessMessage(String successMessage) {
        mSuccessMessage = successMessage;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Gson fills these public fields by their JSON names. code 0 means success, and otaVersion
     * must be integer text.
     */
    static class OTAInfo {
        public int code;
        public String otaVersion;
        public String otaDownloadLink;
        public String description;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getOtaVersion() {
            return otaVersion;
        }

        public void setOtaVersion(String otaVersion) {
            this.otaVersion = otaVersion;
        }

        public String getOtaDownloadLink() {
            return otaDownloadLink;
        }

        public void setOtaDownloadLink(String otaDownloadLink) {
            this.otaDownloadLink = otaDownloadLink;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "code: " + code + " otaVersion: " + otaVersion + " otaDownloadLink: " + otaDownloadLink + " description: " + description;
        }
    }

    // 仅在wifi下获取服务器OTA配置，比较版本号后确定是否需要下载
    public void updateOnlineConfig() {
        // 如果不是wifi模式不会获取
        if (isWifi()) {
            Log.d(TAG, "network type: wifi");
            // Network access runs on a new thread because Android forbids it on the main thread;
            // the version check also runs on this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    URL url;
                    try {
                        url = new URL(getOTAInofURL());
                        URLConnection connection = url.openConnection();
                        InputStream inputStream = connection.getInputStream();
                        byte[] buf = new byte[1024];
                        // The buffer grows by copying on each read: a 1500-byte body arrives as
                        // 1024 and then 476 bytes.
                        byte[] content = new byte[0];
                        int len = 0;
                        while ((len = inputStream.read(buf)) != -1) {
                            byte[] temp = new byte[len + content.length];
                            System.arraycopy(content, 0, temp, 0, content.length);
                            System.arraycopy(buf, 0, temp, content.length, len); // 加上buf的内容
                            content = temp;
                        }
                        inputStream.close();
                        String json = new String(content, "utf-8");
                        Log.d(TAG, "json: ");
                        Log.d(TAG, json);
                        OTAInfo info = mGson.fromJson(json, OTAInfo.class);
                        // When Gson yields null, nothing is stored or checked; malformed JSON is
                        // caught below instead.
                        if (info == null) {
                            return;
                        }
                        Log.d(TAG, "info: " + info.toString());
                        // Must be stored before the check, which reads mOTAInfo.
                        mOTAInfo = info;
                        checkShouldDownloadNewVersion();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Non-numeric version text returns without storing anything. A version above the stored one
     * triggers a download; otherwise the same version is stored again.
     */
    private void checkShouldDownloadNewVersion() {
        if (mOTAInfo.code == 0) {
            // 成功
            int version = 0;
            try {
                version = Integer.parseInt(mOTAInfo.otaVersion);
            } catch (NumberFormatException e) {
                return;
            }
            Log.d(TAG, "检查是否需要下载新版本");
            // With 3 stored, a server version of 4 starts a download, while a server version of 3
            // only rewrites 3.
            if (getOnlineAppVersion() < version) {
                Log.d(TAG, "下载新的OTA文件");
                downloadOTAFile();
            } else {
                saveConfig();
            }
        } else {
            // 服务端报错
            Log.e(TAG, mOTAInfo.description);
        }
    }

    /**
     * Runs on the fetch thread and overwrites ota.bin. The version is saved only after a complete
     * download, so a failed download leaves the old value and the next fetch tries again.
     */
    private void downloadOTAFile() {
        try {
            URL url = new URL(mOTAInfo.otaDownloadLink);
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = mContext.openFileOutput("ota.bin", Context.MODE_PRIVATE);
            byte buf[] = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            Log.d(TAG, "download ota bin success");
            Log.d(TAG, "save location: " + getSaveLocation());
            saveConfig();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveConfig() {
        // This parse succeeds because checkShouldDownloadNewVersion already parsed the same text.
        setOnlineAppVersion(Integer.parseInt(mOTAInfo.getOtaVersion()));
    }

    // 检查是否需要进行升级工作
    public boolean checkUpdate(short appVersion, short patchVersion, boolean shouldShowAlert) {
        boolean yes = false;

        // Debug mode skips the comparison and returns true.
        if (mDebug) {
            // 调试模式始终返回true
            yes = true;
            if (shouldShowAlert) {
                showDialog();
            }
        } else {
            // With app version 3 and stored version 5 the result is true and the dialog opens;
            // while nothing is stored (0), a version of 0 or more returns false.
            if (appVersion >= getOnlineAppVersion()) {
                return false;
            } else {
                yes = true;
                if (shouldShowAlert) {
                    showDialog();
                }
            }
        }
        return yes;
    }

    // 显示更新提醒的dialog
    public void showDialog() {
        // The flag prevents a second dialog while one is open; both buttons clear it.
        if (!mDialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.ota_has_udpate);
            builder.setMessage(R.string.ota_new_firmware);
            builder.setPositiveButton(R.string.ota_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogShown = false;
                    dialog.dismiss();
                    // Below 60 percent the update is held back and the battery warning is shown
                    // instead.
                    if (mBattery < 60) {
                        showLowBatteryDialog();
                    } else {
                        // 跳转页面
                        Intent intent = new Intent(mContext, DefaultOTAActivity.class);
                        // The text from setSuccessMessage reaches DefaultOTAActivity under the key
                        // "success message".
                        if (mSuccessMessage != null) {
                            intent.putExtra("success message", mSuccessMessage);
                        }
                        mContext.startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(R.string.ota_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogShown = false;
                    dialog.dismiss();
                }
            });
            mDialogShown = true;
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void showLowBatteryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String format = mContext.getString(R.string.battery);
        // The R.string.battery format receives the level, for example 45.
        String title = String.format(format, mBattery);
        builder.setTitle(title);
        builder.setMessage(R.string.low_battery);
        builder.setPositiveButton(R.string.ota_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Starts the read chain, but only on GATT success and when the OTA interface service has the
     * app-version characteristic.
     */
    public void onServicesDiscovered(Peripheral peripheral, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (peripheral.hasService(OTAClient.SERVICE_OTA_INTERFACE)) {
                if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION)) {
                    peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION);
                }
            }
        }
    }

    public void onCharacteristicRead(final Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        // status is not checked; reads that return a null value are skipped.
        if (characteristic.getValue() != null) {
            ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_APP_VERSION)) {
                // get app version
                mAppVersion = buffer.getShort();
                Log.d(TAG, "App version: " + mAppVersion);
                // Each read is issued from the previous read's callback, so the reads run one
                // after another; if the patch characteristic is missing, the chain stops without
                // calling checkUpdate.
                if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION)) {
                    peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION);
                }
            } else if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_PATCH_VERSION)) {
                mPatchVersion = buffer.getShort();
                Log.d(TAG, "App patch: " + mPatchVersion);
                if (peripheral.hasCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE,
                        BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
                    peripheral.read(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE,
                            BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
                } else {
                    // With no battery characteristic the check runs now, with mBattery unchanged.
                    // It runs on the UI thread because checkUpdate may build dialogs.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            peripheral.setHasOTAUpdate(checkUpdate(mAppVersion, mPatchVersion, true));
                        }
                    });
                }
            } else if (characteristic.getUuid().equals(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
                // get battery level
                mBattery = characteristic.getValue()[0];
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        peripheral.setHasOTAUpdate(checkUpdate(mAppVersion, mPatchVersion, true));
                    }
                });
            }
        }
    }
}
