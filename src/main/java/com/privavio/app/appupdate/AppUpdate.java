/*
 * Checks a remote endpoint for a newer build of the running app and, after the user agrees,
 * downloads and installs it through the system DownloadManager. One shared instance holds the
 * context, the app id and the update state. checkUpdate reads the installed version, removes a
 * leftover package that is already installed, and starts UpdateThread, which fetches and parses
 * the version JSON off the main thread and posts a dialog through mHandler. Accepting runs
 * startUpdate, which either reuses a finished download or enqueues a new one; mDownloadReceiver
 * installs the file once DownloadManager reports that download complete. setAppID must be called
 * before checkUpdate.
 */
package com.privavio.app.appupdate;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/** App更新助手
 */
public class AppUpdate {

    private static final String TAG = AppUpdate.class.getSimpleName();

    private static AppUpdate mInstance;

    /**
     * Base of the version request; the app id is appended directly to it, so it needs a trailing
     * slash.
     */
    private static final String DEFAULT_UPDATE_URL = "http://updates.example/api/v2/app/";

    /**
     * Holds the online versionCode recorded when a download was enqueued; checkUpdate compares it
     * with the installed code and startUpdate with the latest online code.
     */
    private static final String PREF_ONLINE_VERSION_CODE = "pref_prev_version_code";

    /**
     * DownloadManager id of the last enqueued download, persisted so a finished package can be
     * found or removed in a later run; read back as -1 when nothing was stored.
     */
    private static final String PREF_DOWNLOAD_ID = "pref_download_id";

    private Context mContext;

    // 当前安装的apk版本
    private int mVersionCode;

    private String mVersionName;

    private String mAppID;

    private String mAppName;

    /**
     * Set when checkUpdate starts an UpdateThread and cleared when the check finds no update, the
     * dialog is declined or cancelled, or the tracked download completes; checkUpdate starts no
     * new thread while it is set.
     */
    private boolean mUpdating;

    private String mUpdateUrl = DEFAULT_UPDATE_URL;

    private DownloadManager mDownloadManager;

    /**
     * Id of the download enqueued in this process; the receiver ignores completion broadcasts that
     * carry any other id.
     */
    private long mDownloadId;

    /**
     * Bound to the main looper of the context so UpdateThread can show its dialog on the UI
     * thread.
     */
    private Handler mHandler;

    /**
     * When true, UpdateThread offers the update for any parsed response, even if its code is not 0
     * or its version is not newer.
     */
    private boolean mDebug = false;

    private AppUpdate() {

    }

    /**
     * Resolves a string resource by name at run time, so the host app must define keys such as
     * app_update_title; an unknown name gives id 0 and getString then throws
     * Resources.NotFoundException.
     */
    private String getString(String key) {
        int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
        return mContext.getResources().getString(id);
    }

    /**
     * Lazily creates the single instance and rebinds it to the given context on every call, which
     * also recreates the DownloadManager reference and the Handler.
     */
    public static AppUpdate getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppUpdate();
        }

        mInstance.setContext(context);

        return mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mHandler = new Handler(mContext.getMainLooper());
    }

    public String getAppID() {
        return mAppID;
    }

    /**
     * Returns the shared instance so calls can be chained, e.g.
     * getInstance(ctx).setAppID(id).checkUpdate().
     */
    public AppUpdate setAppID(String appID) {
        this.mAppID = appID;
        return mInstance;
    }

    public void checkUpdate() {
        Log.d(TAG, "开始检查App更新");
        if (mAppID == null) {
            Log.e(TAG, "请先设置AppID");
            return;
        }

        // Checks run only when the active network is Wi-Fi; with no active network at all isWifi
        // also returns false.
        if (!isWifi()) {
            Log.e(TAG, "移动网络");
            return;
        }

        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.mContext.getPackageName(), 0);
            mVersionCode = packageInfo.versionCode;
            mVersionName = packageInfo.versionName;
            mAppName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            Log.d(TAG, "current versionCode " + mVersionCode);
            Log.d(TAG, "current versionName " + mVersionName);
            // A stored code equal to the installed code means the downloaded update is now
            // installed, e.g. stored 6 and installed 6, so its package is removed from
            // DownloadManager; -1 means nothing was stored.
            int preOnlineVersionCode = getSharedPreferences().getInt(PREF_ONLINE_VERSION_CODE, -1);
            Log.d(TAG, "preOnlineVersionCode " + preOnlineVersionCode);
            if (preOnlineVersionCode == mVersionCode) {
                // 检查是否已经下载
                Uri uri = checkIfAlreadyExist();
                // 已经
                if (uri != null) {
                    // 删除安装包
                    long previousDownloadId = getSharedPreferences().getLong(PREF_DOWNLOAD_ID, -1);
                    deleteApk(previousDownloadId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info not found");
            return;
        }


        // The flag is tested and set under the instance lock so two concurrent calls start at most
        // one UpdateThread.
        synchronized (this) {
            if (!mUpdating) {
                mUpdating = true;
                UpdateThread updateThread = new UpdateThread();
                updateThread.start();
            }
        }
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.mUpdateUrl = updateUrl;
    }

    private boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }

        return false;
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("HNAppUpdate", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * Rejects any file whose package name or signatures differ from the running app before handing
     * it to the system installer via ACTION_VIEW with the package archive MIME type.
     */
    private void installApk(Uri uri) {
        if (!isSignedAsInstalledPackage(uri.getPath())) {
            Log.e(TAG, "apk package or signature does not match installed app " + uri);
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        Log.d(TAG, "uri " + uri);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    private boolean isSignedAsInstalledPackage(String path) {
        if (path == null) {
            return false;
        }
        PackageManager packageManager = mContext.getPackageManager();
        // GET_SIGNATURES makes both PackageInfo objects carry their signing certificates; a file
        // that cannot be parsed gives null and is rejected.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !mContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] installedSignatures = installedInfo.signatures;
            // Arrays.equals compares element by element in order, so both sides must hold the same
            // signatures in the same order; an archive with no signatures never passes.
            return archiveSignatures != null && archiveSignatures.length > 0
                    && installedSignatures != null
                    && Arrays.equals(archiveSignatures, installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void deleteApk(long downloadId) {
        Log.d(TAG, "删除安装包");
        // Removing a download by id also deletes its downloaded file.
        mDownloadManager.remove(downloadId);
    }

    /**
     * 检查是否已经存在更新包了，如果存在就使用已经存在的包
     */
    private Uri checkIfAlreadyExist() {
        Uri uri = null;

        // With nothing stored the id is -1, which matches no task, so the cursor is empty and null
        // is returned.
        long previousDownloadId = getSharedPreferences().getLong(PREF_DOWNLOAD_ID, -1);
        // 查找已经存在的下载任务，是否可以使用查找到的任务
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(previousDownloadId);
        Cursor cursor = mDownloadManager.query(query);
        // 存在状态是成功的下载任务，如果直接使用
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            // Only a download with STATUS_SUCCESSFUL yields a file URI built from its local
            // filename; pending, running or failed tasks give null.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                String filename = cursor.getString(uriIndex);
                Log.d(TAG, "filename " + filename);
                uri = Uri.parse("file://" + filename);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    // 接收下载完成广播
    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                mContext.getApplicationContext().unregisterReceiver(mDownloadReceiver);
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for other downloads are ignored; for the tracked one mUpdating is
                // cleared and, on success, the file goes through installApk and its signature
                // check.
                if (downloadID == mDownloadId) {
                    Log.d(TAG, "下载完成");
                    mUpdating = false;
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(mDownloadId);
                    Cursor cursor = mDownloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                            String filename = cursor.getString(uriIndex);
                            Log.d(TAG, "filename " + filename);
                            Uri uri = Uri.parse("file://" + filename);
                            installApk(uri);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean mDebug) {
        this.mDebug = mDebug;
    }

    /**
     * Runs the version check off the main thread; getOnlineVersion fills mOnlineAppInfo, which
     * run, startUpdate and startDownload then read.
     */
    class UpdateThread extends Thread {

        private Gson mGson;

        private AppInfo mOnlineAppInfo;

        public UpdateThread() {
            mGson = new Gson();
        }

        @Override
        public void run() {
            getOnlineVersion();
            // An update is offered when the response has code 0 and a higher versionCode, e.g.
            // online 6 against installed 5, or whenever debug mode is on; a failed fetch leaves
            // mOnlineAppInfo null and only clears mUpdating.
            if (mOnlineAppInfo != null && ((mOnlineAppInfo.getCode() == 0 && mOnlineAppInfo.getVersionCode() > mVersionCode) || mDebug)) {
                Log.d(TAG, "有新版本可以更新");
                // Dialogs must be built on the UI thread, hence the post to the main-looper
                // handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppUpdate.this.mContext);
                        builder.setTitle(getString("app_update_title"));
                        builder.setMessage(getString("app_update_new_version"));
                        builder.setPositiveButton(getString("app_update_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The click arrives on the main thread, so startUpdate, the toast
                                // and the enqueue all run there.
                                startUpdate();
                            }
                        });
                        builder.setNegativeButton(getString("app_update_later"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mUpdating = false;
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mUpdating = false;
                            }
                        });
                        builder.create().show();
                    }
                });
            } else {
                mUpdating = false;
            }
        }

        public void getOnlineVersion() {
            // The path is the base URL, the app id, then /apk/version with the package name as a
            // query parameter, e.g. id abc and package com.example.app give base +
            // abc/apk/version?android-package-name=com.example.app.
            String urlString = mUpdateUrl + mAppID + "/apk/version?android-package-name=" + AppUpdate.this.mContext.getApplicationContext().getPackageName();
            try {
                URL url = new URL(urlString);
                URLConnection urlConnection = url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                int len;
                byte[] buf = new byte[1024];
                byte[] fullBuf = new byte[0];
                // Reads in 1024-byte chunks and copies into a new array each time, so a 2500-byte
                // body read as 1024, 1024 and 452 bytes grows fullBuf to 1024, 2048 and 2500
                // bytes.
                while ((len = inputStream.read(buf)) != -1) {
                    byte[] tmp = new byte[fullBuf.length + len];
                    System.arraycopy(fullBuf, 0, tmp, 0, fullBuf.length);
                    System.arraycopy(buf, 0, tmp, fullBuf.length, len);
                    fullBuf  = tmp;
                }
                inputStream.close();
                String json = new String(fullBuf, "utf-8");
                Log.d(TAG, "online version json " + json);

                // Gson returns null for an empty body and a malformed body throws
                // JsonSyntaxException, caught below; either way mOnlineAppInfo stays null and run
                // treats it as no update.
                mOnlineAppInfo = mGson.fromJson(json, AppInfo.class);
                if (mOnlineAppInfo == null) {
                    return;
                }

                Log.d(TAG, "online versionCode " + mOnlineAppInfo.getVersionCode());
                Log.d(TAG, "online versionName " + mOnlineAppInfo.getVersionName());

                AppUpdate.this.getSharedPreferencesEditor();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        public void startDownload() {
            // 注册更新

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Registered on the application context so the receiver does not depend on the context
            // passed to getInstance; it is unregistered in onReceive.
            mContext.getApplicationContext().registerReceiver(mDownloadReceiver, intentFilter);

            Toast.makeText(mContext, getString("app_update_start"), Toast.LENGTH_LONG).show();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mOnlineAppInfo.getDownload()));
            request.setTitle(mAppName);
            // The returned id is kept in memory for the receiver and persisted with the online
            // versionCode so a later startUpdate or checkUpdate can find this download.
            mDownloadId = mDownloadManager.enqueue(request);

            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            editor.putInt(PREF_ONLINE_VERSION_CODE, mOnlineAppInfo.getVersionCode());
            editor.putLong(PREF_DOWNLOAD_ID, mDownloadId);
            editor.apply();
        }

        public void startUpdate() {
            // A stored code equal to the online one means a package for this version was enqueued
            // before; it is reused if DownloadManager reports it finished, otherwise a fresh
            // download starts, e.g. stored 6 and online 7 always downloads again.
            int localOnlineVersionCode = getSharedPreferences().getInt(PREF_ONLINE_VERSION_CODE, -1);
            // 已经下载的版本等于最新的版本
            if (localOnlineVersionCode == mOnlineAppInfo.getVersionCode()) {
                // 检查是否已经下载
                Uri uri = checkIfAlreadyExist();
                // 已经
                if (uri != null) {
                    Log.d(TAG, "使用已经存在的安装包");
                    // 尝试使用之前下载的数据
                    installApk(uri);
                } else {
                    // 否则进行下载
                    startDownload();
                }
            } else {
                // 否则进行下载
                startDownload();
            }
        }
    }
}
