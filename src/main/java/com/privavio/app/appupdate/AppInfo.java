/*
 * Holds the latest-apk details that the server returns: a code, a version code and name, and a
 * download string, each read through its getter.
 */
package com.privavio.app.appupdate;

/** 服务器返回的最新apk信息 */
public class AppInfo {

    private int code;

    private int versionCode;

    private String versionName;

    private String download;

    public int getCode() {
        return code;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownload() {
        return download;
    }
}
