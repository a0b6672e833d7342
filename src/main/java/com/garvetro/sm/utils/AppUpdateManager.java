/*
 * Checks a remote endpoint for a newer build, shows AppUpdateDialog, downloads the APK into the
 * cache directory on a background thread, verifies it is the same package with matching signers,
 * and hands it to the system installer. checkForUpdate classifies the result for the caller, which
 * then calls showUpdateDialog; the dialog's listener drives startDownload, cancelDownload and
 * finishing the app. The download thread reaches the UI only through post(), and a volatile cancel
 * flag plus a thread interrupt stop it. The host activity must forward back presses, activity
 * results and teardown to handleBackPress, onActivityResult and destroy.
 */
package com.garvetro.sm.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garvetro.sm.api.ApiClient;
import com.garvetro.sm.api.ApiInterface;
import com.garvetro.sm.models.AppUpdateData;
import com.garvetro.sm.models.AppUpdateResponse;
import com.garvetro.sm.ui.AppUpdateDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUpdateManager {

    private static final String TAG = "AppUpdate";
    /**
     * Request code for the unknown-sources settings screen; onActivityResult acts only on this
     * code.
     */
    public static final int REQ_INSTALL_PERMISSION = 2001;

    public interface CheckCallback {
        void onUpToDate();
        void onOptionalUpdate(UpdateInfo info);
        void onForceUpdate(UpdateInfo info);
        void onCheckFailed();
    }

    /**
     * Immutable copy of the server data, used by the dialog and kept to rebind it after a cancel.
     */
    public static class UpdateInfo {
        public final int versionCode;
        public final String versionName;
        public final int minVersionCode;
        public final String releaseNotes;
        public final String apkUrl;

        public UpdateInfo(int versionCode, String versionName, int minVersionCode,
                          String releaseNotes, String apkUrl) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.minVersionCode = minVersionCode;
            this.releaseNotes = releaseNotes;
            this.apkUrl = apkUrl;
        }

        static UpdateInfo from(AppUpdateData d) {
            return new UpdateInfo(
                    d.getVersionCode(),
                    d.getVersionName(),
                    d.getMinVersionCode(),
                    d.getReleaseNotes(),
                    d.getApkUrl());
        }
    }

    private final Activity activity;
    private AppUpdateDialog updateDialog;
    /**
     * APK location saved while the user is sent to grant install permission; consumed and cleared
     * in onActivityResult.
     */
    private String pendingApkUrl;
    /**
     * Written on the UI thread and read on the download thread, hence volatile.
     */
    private volatile boolean downloadCancelled;
    private Thread downloadThread;
    /**
     * Last info shown, used to rebind the dialog to its prompt state after a cancel.
     */
    private UpdateInfo currentInfo;

    public AppUpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback runs on whatever thread the Retrofit client delivers on; an unreadable package
     * version or any HTTP or network failure reports onCheckFailed.
     */
    public void checkForUpdate(CheckCallback callback) {
        final int currentCode;
        try {
            currentCode = getCurrentVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not read app version: " + e.getMessage());
            callback.onCheckFailed();
            return;
        }

        ApiClient.getClient()
                .create(ApiInterface.class)
                .getAppUpdate()
                .enqueue(new Callback<AppUpdateResponse>() {
                    @Override
                    public void onResponse(Call<AppUpdateResponse> call,
                                           Response<AppUpdateResponse> response) {
                        if (!response.isSuccessful() || response.body() == null) {
                            Log.w(TAG, "Update API HTTP " + response.code());
                            callback.onCheckFailed();
                            return;
                        }

                        AppUpdateData data = response.body().getData();
                        // A reply with no data or no APK location is treated as no update rather
                        // than as a failure.
                        if (data == null || data.getApkUrl() == null || data.getApkUrl().isEmpty()) {
                            callback.onUpToDate();
                            return;
                        }

                        UpdateInfo info = UpdateInfo.from(data);

                        // Order matters: with current 10, latest 12 and minimum 11 the result is
                        // forced; current 11 gives optional; current 12 or more is up to date even
                        // if the minimum is set higher.
                        if (currentCode >= info.versionCode) {
                            callback.onUpToDate();
                        } else if (currentCode < info.minVersionCode) {
                            callback.onForceUpdate(info);
                        } else {
                            callback.onOptionalUpdate(info);
                        }
                    }

                    @Override
                    public void onFailure(Call<AppUpdateResponse> call, Throwable t) {
                        Log.e(TAG, "Update check failed: " + t.getMessage());
                        callback.onCheckFailed();
                    }
                });
    }

    /**
     * Replaces any dialog already showing; the listener captures info and isForceUpdate, so each
     * dialog keeps the mode it was built with.
     */
    public void showUpdateDialog(UpdateInfo info, boolean isForceUpdate) {
        currentInfo = info;
        dismissDialog();
        updateDialog = new AppUpdateDialog(activity);
        updateDialog.setActionListener(new AppUpdateDialog.ActionListener() {
            @Override
            public void onUpdateClicked() {
                // Ignores Update taps while a download is running, so the button never starts a
                // second download thread.
                if (updateDialog == null || !updateDialog.isDownloading()) {
                    startDownload(info.apkUrl);
                }
            }

            @Override
            public void onSecondaryClicked() {
                if (updateDialog != null && updateDialog.isDownloading()) {
                    // cancelDownload() rebinds the dialog and clears the installing flag
                    boolean wasInstalling = updateDialog.isInstalling();
                    cancelDownload();
                    if (isForceUpdate) {
                        activity.finishAffinity();
                        return;
                    }
                    // Installer already opened: close the dialog; otherwise the non-forced prompt
                    // stays up after the cancel rebound it.
                    if (wasInstalling) {
                        dismissDialog();
                    }
                    return;
                }

                // Outside a download, the secondary button finishes every activity of the task
                // when forced, or just hides the dialog.
                if (isForceUpdate) {
                    activity.finishAffinity();
                } else {
                    dismissDialog();
                }
            }

            @Override
            public void onCancelDownload() {
                cancelDownload();
                if (isForceUpdate) {
                    activity.finishAffinity();
                }
            }
        });

        updateDialog.bindUpdateInfo(info, isForceUpdate);
        updateDialog.show();
    }

    /**
     * Returns true when the back press was consumed; during a download it cancels with the same
     * rules as the secondary button, and a forced prompt swallows the press.
     */
    public boolean handleBackPress() {
        if (updateDialog == null || !updateDialog.isShowing()) {
            return false;
        }

        if (updateDialog.isDownloading()) {
            boolean wasInstalling = updateDialog.isInstalling();
            cancelDownload();
            if (updateDialog.isForceUpdate()) {
                activity.finishAffinity();
            } else if (wasInstalling) {
                dismissDialog();
            }
            return true;
        }

        if (updateDialog.isForceUpdate()) {
            return true;
        }

        dismissDialog();
        return true;
    }

    /**
     * Resumes the download if permission was granted in settings, otherwise shows the error state;
     * pendingApkUrl is cleared either way so a later result with this code does nothing.
     */
    public void onActivityResult(int requestCode) {
        if (requestCode == REQ_INSTALL_PERMISSION && pendingApkUrl != null) {
            if (canInstallPackages()) {
                startDownload(pendingApkUrl);
            } else {
                Toast.makeText(activity,
                        "Please allow installs from this app to update.",
                        Toast.LENGTH_LONG).show();
                if (updateDialog != null) {
                    updateDialog.showDownloadError("Install permission is required to update the app.");
                }
            }
            pendingApkUrl = null;
        }
    }

    public void destroy() {
        cancelDownload();
        dismissDialog();
    }

    private int getCurrentVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo pi = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
        // From API 28 the long version code is narrowed to int, keeping its low 32 bits for
        // comparison with the server's int values.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode()
                : pi.versionCode;
    }

    /**
     * Without install permission, saves the location and sends the user to settings; the download
     * then starts from onActivityResult.
     */
    private void startDownload(String apkUrl) {
        if (!canInstallPackages()) {
            pendingApkUrl = apkUrl;
            requestInstallPermission();
            return;
        }
        downloadApk(apkUrl);
    }

    private boolean canInstallPackages() {
        // Before Android 8.0 there is no per-app install permission, so installs are treated as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    private void requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQ_INSTALL_PERMISSION);
        }
    }

    private void downloadApk(String apkUrl) {
        // Stops any earlier download thread, then clears the flag that call set so the new run is
        // not seen as cancelled; the old thread still sees its own interrupt.
        cancelDownloadThreadOnly();
        downloadCancelled = false;

        if (updateDialog != null) {
            updateDialog.showDownloadingState();
        }

        downloadThread = new Thread(() -> {
            try {
                File apkFile = downloadToCache(apkUrl);
                // A file that is not this package or lacks the installed signers is deleted and
                // reported as a failed download.
                if (!matchesInstalledPackage(apkFile)) {
                    apkFile.delete();
                    throw new Exception("Downloaded package does not match the installed app");
                }
                // A cancel that arrives after the last byte but before this check skips the
                // installer; the interrupt keeps this thread cancelled once a new download has
                // cleared the shared flag.
                if (!downloadCancelled && !Thread.currentThread().isInterrupted()) {
                    post(() -> {
                        if (updateDialog != null) {
                            updateDialog.showInstallingState();
                        }
                        installApk(apkFile);
                    });
                }
            } catch (DownloadCancelledException e) {
                // Rebinds on the UI thread; after destroy the dialog field is null and this does
                // nothing.
                Log.d(TAG, "Download cancelled by user");
                post(() -> {
                    if (updateDialog != null && currentInfo != null) {
                        updateDialog.bindUpdateInfo(currentInfo, updateDialog.isForceUpdate());
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Download failed: " + e.getMessage());
                post(() -> {
                    if (updateDialog != null) {
                        updateDialog.showDownloadError(
                                "Download failed. Please check your connection and try again.");
                    } else {
                        Toast.makeText(activity, "Download failed. Please try again.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        downloadThread.start();
    }

    /**
     * Marks the download cancelled, interrupts its thread and shows the prompt at once, without
     * waiting for the thread to stop.
     */
    private void cancelDownload() {
        downloadCancelled = true;
        cancelDownloadThreadOnly();
        if (updateDialog != null && currentInfo != null) {
            updateDialog.bindUpdateInfo(currentInfo, updateDialog.isForceUpdate());
        }
    }

    private void cancelDownloadThreadOnly() {
        downloadCancelled = true;
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
    }

    /**
     * Blocks on network I/O, so it runs only on the download thread; it accepts only HTTP 200 and
     * always overwrites the same cache file.
     */
    private File downloadToCache(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(30_000);
        conn.setReadTimeout(60_000);
        conn.setRequestMethod("GET");

        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("HTTP " + responseCode);
        }

        // -1 when the server sends no length, in which case no progress is posted and the bar
        // stays at 0%.
        int fileSize = conn.getContentLength();
        File outFile = new File(activity.getCacheDir(), "matka567_update.apk");

        try (InputStream inputStream = new BufferedInputStream(conn.getInputStream());
             FileOutputStream outStream = new FileOutputStream(outFile)) {

            byte[] buffer = new byte[8192];
            int bytesReadTotal = 0;
            int bytesReadChunk;

            while ((bytesReadChunk = inputStream.read(buffer)) != -1) {
                // Checked once per 8 KB chunk, so a cancel takes effect after the next read
                // returns; throwing here still closes both streams and disconnects.
                if (downloadCancelled || Thread.currentThread().isInterrupted()) {
                    throw new DownloadCancelledException();
                }

                outStream.write(buffer, 0, bytesReadChunk);
                bytesReadTotal += bytesReadChunk;

                if (fileSize > 0) {
                    // long arithmetic keeps bytes times 100 from overflowing int past about 21 MB;
                    // 4,096 of 8,192 bytes gives 50.
                    int percent = (int) ((long) bytesReadTotal * 100 / fileSize);
                    post(() -> {
                        if (updateDialog != null) {
                            updateDialog.updateProgress(percent);
                        }
                    });
                }
            }
        } finally {
            conn.disconnect();
        }

        // Repeats the check for a cancel that lands after the final read.
        if (downloadCancelled || Thread.currentThread().isInterrupted()) {
            throw new DownloadCancelledException();
        }

        return outFile;
    }

    /**
     * Accepts the file only if it parses as an APK with this app's package name and every signer
     * of the installed app is among the archive's signers; any parse or lookup failure rejects it.
     */
    private boolean matchesInstalledPackage(File apkFile) {
        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();
        // Signing certificates are requested on API 28+ to fill signingInfo, with the legacy flag
        // kept for the signatures field on older releases.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;

        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        if (archive == null || !packageName.equals(archive.packageName)) {
            return false;
        }

        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        Signature[] expected = signersOf(installed, false);
        Signature[] actual = signersOf(archive, true);
        if (expected == null || expected.length == 0 || actual == null || actual.length == 0) {
            return false;
        }
        List<Signature> actualList = Arrays.asList(actual);
        // Every installed signer must be present; extra signers in the archive are allowed.
        for (Signature s : expected) {
            if (!actualList.contains(s)) {
                return false;
            }
        }
        return true;
    }

    private static Signature[] signersOf(PackageInfo info, boolean withHistory) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            SigningInfo si = info.signingInfo;
            // For a single-signer archive the history includes earlier rotated certificates, so an
            // APK signed by B after rotating A to B still matches an install signed by A.
            if (withHistory && !si.hasMultipleSigners()) {
                return si.getSigningCertificateHistory();
            }
            return si.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Runs on the UI thread; the content URI from the app's FileProvider plus the read grant let
     * the package installer open the cache file.
     */
    private void installApk(File apkFile) {
        try {
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Install failed: " + e.getMessage());
            if (updateDialog != null) {
                updateDialog.showDownloadError("Could not open installer. Please try again.");
            } else {
                Toast.makeText(activity, "Could not start installer. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Nulls the field even when the dialog is not showing, so UI work posted later finds no dialog
     * and is skipped.
     */
    private void dismissDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        updateDialog = null;
    }

    /**
     * All dialog updates from the download thread go through here.
     */
    private void post(Runnable r) {
        activity.runOnUiThread(r);
    }

    /**
     * Separates a user cancel from real failures so the catch blocks restore the prompt instead of
     * showing an error.
     */
    private static class DownloadCancelledException extends Exception {
    }
}
