/*
 * Starts Firebase from its init provider, then runs WebviewActivity through the notification
 * permission paths. On start, the activity requests POST_NOTIFICATIONS with code 1001, unless a
 * rationale is due; then it shows a dialog whose positive button makes the request. A grant is
 * checked through Firebase Messaging's pending topic queue in shared preferences. A denial shows
 * the app-settings offer only when no rationale is due.
 */
package com.garvetro.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** POST_NOTIFICATIONS on SDK 35, and the FCM topics a grant subscribes to. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    @Before
    public void startFirebase() {
        // Instances are cleared so each test initialises a fresh FirebaseApp through the
        // provider's authority.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.garvetro.sm.firebaseinitprovider");
    }

    private static void rationaleDue(boolean due) {
        // The activity's rationale check reads this setting from Robolectric's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, due);
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void grantSubscribesTheTopics() {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(NOTIFICATIONS, request.requestedPermissions);
        assertEquals(1001, request.requestCode);

        // Granting before the result arrives means any permission check the activity makes
        // afterwards also sees it held.
        shadowOf(activity.getApplication()).grantPermissions(NOTIFICATIONS);
        activity.onRequestPermissionsResult(1001, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        String queue = activity.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "");
        // The comma makes the first check require the topic "all" itself, not just the start of
        // "allTest".
        assertTrue(queue, queue.contains("S!all,"));
        assertTrue(queue, queue.contains("S!allTest"));
    }

    @Test
    public void rationaleDialogAsksAgainOnAllow() {
        rationaleDue(true);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        // With a rationale due, nothing is requested until the dialog's Allow is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = latestDialog();
        assertTrue(rationale.isShowing());

        click(rationale);
        assertArrayEquals(NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void lastingDenialOffersTheAppSettings() {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        // No rationale is due, so this denial counts as lasting and leads to the settings offer.
        activity.onRequestPermissionsResult(1001, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = latestDialog();
        assertTrue(settings.isShowing());

        click(settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.garvetro.sm", started.getDataString());
    }

    @Test
    public void denialWithRationaleStillDueShowsNoSettingsOffer() {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        // The rationale is marked due only after setup, so the first request still happens. At the
        // denial, though, it is due, so no dialog appears at all.
        rationaleDue(true);
        activity.onRequestPermissionsResult(1001, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());
    }
}
