/*
 * Gson-mapped payload of the update check: the newest build's version code and name, the lowest
 * version code still allowed to run, release notes and the APK download location.
 */
package com.garvetro.sm.models;

import com.google.gson.annotations.SerializedName;

public class AppUpdateData {

    @SerializedName("version_code")
    private int versionCode;

    @SerializedName("version_name")
    private String versionName;

    @SerializedName("min_version_code")
    private int minVersionCode;

    @SerializedName("release_notes")
    private String releaseNotes;

    @SerializedName("apk_url")
    private String apkUrl;

    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
    public int getMinVersionCode() { return minVersionCode; }
    public String getReleaseNotes() { return releaseNotes; }
    public String getApkUrl() { return apkUrl; }
}
