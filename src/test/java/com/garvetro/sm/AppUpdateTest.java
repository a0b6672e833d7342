/*
 * Runs WebviewActivity and AppUpdateManager against an HttpServer on a free loopback port. For
 * each test, the server's address replaces api.base_url, and stopServer restores the old value
 * afterwards. The update endpoint answers with the reply and status fields, which offer fills for
 * typical answers. /app.apk serves APK_SIZE zero bytes in two halves and can pause between them.
 * Helpers open the app, wait for a new dialog, and register package info for the downloaded file's
 * path, which lets each test choose what the signature check sees. The check results imply the
 * installed version code is 6.
 */
package com.garvetro.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.garvetro.sm.utils.AppUpdateManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The update check and download against a server on this machine, reached through api.base_url. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * 65536 bytes, sent as two halves of 32768, so pausing after the first half leaves the app at
     * exactly 50%.
     */
    private static final int APK_SIZE = 64 * 1024;
    /**
     * The tests give this signer to both the installed package and the archive when the download
     * should be accepted.
     */
    private static final Signature SIGNER = new Signature(new byte[]{1, 2, 3});

    private HttpServer server;
    private String base;
    /**
     * These fields are volatile because the server's handler threads read them while the test
     * thread writes them.
     */
    private volatile int status = 200;
    private volatile String reply;
    /**
     * Released in stopServer, so a handler paused mid-download can finish before the server stops.
     */
    private final CountDownLatch releaseSecondHalf = new CountDownLatch(1);
    private volatile boolean holdSecondHalf;
    private String previousBaseUrl;
    private WebviewActivity activity;
    private Dialog dialog;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port, and a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/get_app_update", exchange -> {
            // reply has to be set, by offer or directly, before the app asks for an update.
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // status lets a test answer with an HTTP error while keeping the same body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/app.apk", exchange -> {
            // The full length is declared before any bytes are sent, so the app can turn bytes
            // read into a percentage.
            exchange.sendResponseHeaders(200, APK_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[APK_SIZE / 2]);
                out.flush();
                // This blocks the handler thread after the first half while the app shows 50%,
                // until the latch is released.
                if (holdSecondHalf) releaseSecondHalf.await();
                out.write(new byte[APK_SIZE / 2]);
            } catch (Exception e) {
                // the app hung up
            }
        });
        server.start();
        // The trailing slash is needed because Retrofit requires a base URL that ends in "/".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // setProperty returns the earlier value, which is kept for stopServer to put back.
        previousBaseUrl = System.setProperty("api.base_url", base);
    }

    @After
    public void stopServer() {
        // The latch is counted down before stop(0), so a held handler is not left waiting.
        releaseSecondHalf.countDown();
        server.stop(0);
        System.setProperty("api.base_url", previousBaseUrl);
    }

    private void offer(int versionCode, int minVersionCode) {
        // For example, offer(7, 1) gives version_code 7, version_name "1.7", min_version_code 1,
        // and an apk_url pointing at this server's app.apk.
        reply = "{\"status\":\"success\",\"message\":\"ok\",\"data\":{\"version_code\":" + versionCode
                + ",\"version_name\":\"1." + versionCode + "\",\"min_version_code\":" + minVersionCode
                + ",\"release_notes\":\"Faster results\",\"apk_url\":\"" + base + "app.apk\"}}";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This loops up to 500 rounds of idling the main looper and sleeping 10 ms, about five
        // seconds in all. Callbacks are posted to the main looper, so each round runs what has
        // arrived. The assertion fails if the condition is still false after the last round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ActivityController<WebviewActivity> openApp(int versionCode, int minVersionCode, boolean installsAllowed)
            throws InterruptedException {
        offer(versionCode, minVersionCode);
        // The dialog from before is remembered so the wait notices a new one, even when a dialog
        // from an earlier openApp is still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        activity = controller.get();
        // Clearing the activities started during setup means later lookups see only what the test
        // triggers.
        shadowOf(activity).clearNextStartedActivities();
        // This permission decides whether Update first opens the install-permission settings or
        // starts downloading at once.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        dialog = ShadowDialog.getLatestDialog();
        return controller;
    }

    private File downloadedAs(String packageName, Signature... signers) {
        File apk = new File(activity.getCacheDir(), "matka567_update.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = signers;
        // The package manager will report this package name and these signers when the file at
        // this path is inspected.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        return apk;
    }

    private String check() throws InterruptedException {
        // A plain Activity shows no update dialog, so only the callback reports what the check
        // decided.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        new AppUpdateManager(activity).checkForUpdate(new AppUpdateManager.CheckCallback() {
            @Override public void onUpToDate() { results.add("up to date"); }
            @Override public void onOptionalUpdate(AppUpdateManager.UpdateInfo info) { results.add("optional " + info.versionName); }
            @Override public void onForceUpdate(AppUpdateManager.UpdateInfo info) { results.add("forced " + info.versionName); }
            @Override public void onCheckFailed() { results.add("failed"); }
        });
        // Only the first callback is returned, and the wait ends as soon as any callback has
        // arrived.
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void optionalUpdateOffersTheNewReleaseAndSkipClosesIt() throws Exception {
        openApp(7, 1, false);
        assertTrue(dialog.isShowing());
        assertEquals("Update Available", text(dialog, R.id.tv_update_title));
        assertEquals("v1.7", text(dialog, R.id.tv_version_badge));
        assertEquals("Faster results", text(dialog, R.id.tv_release_notes));
        assertEquals("Update Now", text(dialog, R.id.btn_update));
        assertEquals("Skip for Now", text(dialog, R.id.btn_secondary));

        dialog.findViewById(R.id.btn_secondary).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkClassifiesTheServersAnswer() throws Exception {
        // offer(6, 1) is up to date, offer(7, 6) is optional, and offer(8, 7) is forced, because
        // its minimum of 7 is above the installed 6.
        offer(6, 1);
        assertEquals("up to date", check());
        offer(7, 6);
        assertEquals("optional 1.7", check());
        offer(8, 7);
        assertEquals("forced 1.8", check());
        // An answer with no data counts as up to date, and so does a newer version whose apk_url
        // is empty.
        reply = "{\"status\":\"success\",\"message\":\"none\"}";
        assertEquals("up to date", check());
        reply = "{\"status\":\"success\",\"data\":{\"version_code\":9,\"min_version_code\":9,\"apk_url\":\"\"}}";
        assertEquals("up to date", check());
        status = 500;
        assertEquals("failed", check());
        // With the server stopped, the connection fails, and that is reported the same way as the
        // HTTP 500.
        server.stop(0);
        assertEquals("failed", check());
    }

    @Test
    public void forcedUpdateHoldsTheAppUntilCloseApp() throws Exception {
        openApp(8, 7, false);
        assertEquals("Update Required", text(dialog, R.id.tv_update_title));
        assertEquals("Close App", text(dialog, R.id.btn_secondary));
        // A forced prompt cannot be cancelled, so back and outside touches leave it showing until
        // Close App is pressed.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        activity.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.btn_secondary).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installPermissionIsAskedForThenTheDownloadResumes() throws Exception {
        openApp(7, 1, false);

        dialog.findViewById(R.id.btn_update).performClick();
        // Without install permission, Update opens the unknown-sources settings screen for this
        // package and does not download.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.garvetro.sm", settings.intent.getDataString());
        assertEquals(AppUpdateManager.REQ_INSTALL_PERMISSION, settings.requestCode);

        // A cancelled permission result shows a toast and turns the prompt into a Retry Download
        // offer.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please allow installs from this app to update.", ShadowToast.getTextOfLatestToast());
        assertEquals("Install permission is required to update the app.", text(dialog, R.id.tv_update_subtitle));
        assertEquals("Retry Download", text(dialog, R.id.btn_update));

        dialog.findViewById(R.id.btn_update).performClick();
        settings = shadowOf(activity).getNextStartedActivityForResult();
        // The permission is granted before the OK result is delivered, so the resumed flow finds
        // installs allowed and starts downloading.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(shows(dialog, R.id.progress_section));
        assertEquals("Downloading update...", text(dialog, R.id.tv_download_status));
    }

    @Test
    public void downloadShowsProgressAndCancelReturnsToThePrompt() throws Exception {
        // The download is held at 50% so the cancel can happen while it is still running.
        holdSecondHalf = true;
        openApp(7, 1, true);

        dialog.findViewById(R.id.btn_update).performClick();
        assertEquals("Cancel Download", text(dialog, R.id.btn_secondary));
        waitFor(() -> text(dialog, R.id.tv_progress_percent).equals("50%"));

        dialog.findViewById(R.id.btn_secondary).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog, R.id.content_section));
        assertFalse(shows(dialog, R.id.progress_section));
        assertEquals("Update Now", text(dialog, R.id.btn_update));
        assertFalse(activity.isFinishing());

        // The download is restarted, then a back press on the dialog cancels it and dismisses the
        // optional prompt.
        dialog.findViewById(R.id.btn_update).performClick();
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(shows(dialog, R.id.progress_section));
    }

    @Test
    public void cancelledForcedDownloadClosesTheApp() throws Exception {
        holdSecondHalf = true;
        openApp(8, 7, true);

        dialog.findViewById(R.id.btn_update).performClick();
        // During a forced download, cancelling also closes the app, and the activity's back press
        // does the same.
        assertEquals("Cancel & Close App", text(dialog, R.id.btn_secondary));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadOfAnotherPackageOrSignerIsDeletedAndShownAsFailed() throws Exception {
        openApp(7, 1, true);
        // The installed package gets SIGNER, so the archive below fails only because its package
        // name differs.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.garvetro.sm").signatures = new Signature[]{SIGNER};
        File apk = downloadedAs("com.other.app", SIGNER);
        dialog.findViewById(R.id.btn_update).performClick();
        waitFor(() -> text(dialog, R.id.btn_update).equals("Retry Download"));
        assertEquals("Download failed. Please check your connection and try again.", text(dialog, R.id.tv_update_subtitle));
        assertFalse(apk.exists());

        // This archive has the right package name but a different signer, so it is rejected as
        // well and no installer starts.
        downloadedAs("com.garvetro.sm", new Signature(new byte[]{9}));
        dialog.findViewById(R.id.btn_update).performClick();
        // The status text is in place right after the click, before the download ends.
        assertEquals("Downloading update...", text(dialog, R.id.tv_download_status));
        waitFor(() -> shows(dialog, R.id.btn_update));
        assertEquals("Retry Download", text(dialog, R.id.btn_update));
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void verifiedDownloadOpensTheInstallerThroughTheFileProvider() throws Exception {
        openApp(7, 1, true);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.garvetro.sm").signatures = new Signature[]{SIGNER};
        File apk = downloadedAs("com.garvetro.sm", SIGNER);

        dialog.findViewById(R.id.btn_update).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        // The installer reads the APK through a content URI from this FileProvider authority, with
        // read permission granted.
        assertEquals("com.garvetro.sm.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The whole file was written, 65536 bytes.
        assertEquals(APK_SIZE, apk.length());
        assertEquals("Opening installer...", text(dialog, R.id.tv_download_status));
        assertEquals("100%", text(dialog, R.id.tv_progress_percent));
    }

    @Test
    public void backDismissesTheOptionalPromptAndDestroyClosesTheDialog() throws Exception {
        openApp(7, 1, false);
        Dialog first = dialog;
        activity.onBackPressed();
        assertFalse(first.isShowing());
        assertFalse(activity.isFinishing());

        // The second openApp waits for its own new dialog, and destroying the activity must close
        // that dialog.
        openApp(7, 1, false).pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
