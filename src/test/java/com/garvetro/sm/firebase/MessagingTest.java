/*
 * Robolectric tests hand RemoteMessages built from key/value pairs to a MyFirebaseMessagingService
 * set up by Robolectric. They read the outcome from the notification store and from the shadowed
 * NotificationManager and Vibrator. The setting helper writes settings before a message arrives,
 * and stored() opens a fresh DatabaseHandler to count rows. The checks cover payload decoding, the
 * alert channel's sound and vibration, the tap intent, blocking by settings, the fallback when an
 * image cannot be loaded, and the foreground check on running processes.
 */
package com.garvetro.sm.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.robolectric.RuntimeEnvironment;

import com.garvetro.sm.R;
import com.garvetro.sm.database.DatabaseHandler;
import com.garvetro.sm.database.NotificationSettingsHandler;
import com.garvetro.sm.models.NotificationSettings;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private void receive(String... pairs) {
        // The sender string is only needed to build the message; all content travels in the data
        // map.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // pairs is read two at a time as key then value, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            message.addData(pairs[i], pairs[i + 1]);
        }
        // The tests read results right after this returns, so they rely on the service finishing
        // its work inside onMessageReceived.
        service.onMessageReceived(message.build());
    }

    private int stored() {
        DatabaseHandler notificationStore = new DatabaseHandler(context);
        int count = notificationStore.getNotificationsCount();
        notificationStore.close();
        return count;
    }

    private void setting(String gameId, String type, boolean enabled) {
        NotificationSettingsHandler settings = new NotificationSettingsHandler(context);
        // Defaults go in first because updateSetting changes only an existing row; a game id
        // selects addSetting for a per-game row instead.
        settings.initializeDefaultSettings();
        if (gameId == null) {
            settings.updateSetting(new NotificationSettings(type, enabled));
        } else {
            settings.addSetting(new NotificationSettings(gameId, type, enabled));
        }
        settings.close();
    }

    @Test
    public void messageIsStoredAndShownOnTheAlertChannel() {
        // Title and body arrive percent-encoded and are decoded, so %3A%20 in the body reaches the
        // tap intent as a colon and a space.
        receive("id", "41", "title", "Result%20out", "body", "Kalyan%3A%20123", "url", "https://app.sampleapp.example/r",
                "game_type", "GAME", "game_id", "7");

        DatabaseHandler notificationStore = new DatabaseHandler(context);
        assertEquals(1, notificationStore.getNotificationsCount());
        assertEquals(1, notificationStore.getUnseenCount());
        notificationStore.close();
        // Only one message has been posted so far, so index 0 is that message.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("CH_ID", shown.getChannelId());
        assertNotNull(shown.contentView);
        assertNotNull(shown.bigContentView);
        // The same pattern of 0, 250, 100 and 250 milliseconds goes both to the Vibrator and to
        // the channel.
        assertArrayEquals(new long[]{0, 250, 100, 250},
                shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        NotificationChannel channel = notifications.getNotificationChannel("CH_ID");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The channel sound is the raw twinkle resource, addressed by package name and resource
        // id.
        assertEquals("android.resource://com.garvetro.sm/" + R.raw.twinkle, channel.getSound().toString());
        assertArrayEquals(new long[]{0, 250, 100, 250}, channel.getVibrationPattern());
        assertTrue(channel.shouldVibrate());
        // With vibration enabled on the channel there is no channel-settings action.
        assertNull(shown.actions);

        // Tapping delivers the url and the decoded body as extras.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("https://app.sampleapp.example/r", open.getStringExtra("url"));
        assertEquals("Kalyan: 123", open.getStringExtra("post_content"));

        receive("id", "42", "title", "Offer", "body", "Today", "url", "https://app.sampleapp.example/n/42");
        assertEquals(2, shadowOf(notifications).size());
        // The second message is posted as a separate notification, and the first one's
        // PendingIntent still carries its own url, so a later message does not overwrite earlier
        // extras.
        assertEquals("https://app.sampleapp.example/r", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void settingsBlockByMainSwitchCategoryAndGame() {
        // STARLINE off blocks both messages below; the second uses lower case and a game id that
        // has no row of its own.
        setting(null, "STARLINE", false);
        receive("title", "Starline", "game_type", "STARLINE");
        receive("title", "Starline game", "game_type", "starline", "game_id", "3");

        setting("9", "GAME_SPECIFIC", false);
        receive("title", "Game 9", "game_type", "GAME", "game_id", "9");
        // Three blocked messages leave nothing stored.
        assertEquals(0, stored());

        receive("title", "Game 8", "game_type", "GAME", "game_id", "8");
        // Game 8 has no per-game row, so the enabled GAME category lets it through.
        assertEquals(1, stored());

        setting(null, "MAIN", false);
        receive("title", "News");
        receive("title", "Jackpot", "game_type", "JACKPOT");
        assertEquals(1, stored());
        // With MAIN off neither message is stored or shown; the one notification on screen is game
        // 8's.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void imageThatCannotBeDownloadedFallsBackToTheCustomLayouts() {
        // banner.png cannot be downloaded here, yet the notification still appears with its custom
        // layout and the message is stored.
        receive("title", "Offer", "body", "<b>Today</b>", "image", "banner.png");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(shown.contentView);
        assertEquals("Offer", shown.extras.getString(Notification.EXTRA_TITLE));
        // The body's HTML tags are not kept in the plain text extra.
        assertEquals("Today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, stored());
    }

    @Test
    public void channelWithVibrationOffGetsTheChannelSettingsAction() {
        // A channel with the service's id and vibration off is created first, so the service finds
        // vibration disabled on the existing channel.
        NotificationChannel quiet = new NotificationChannel("CH_ID", "Important_Alert", NotificationManager.IMPORTANCE_HIGH);
        quiet.enableVibration(false);
        notifications.createNotificationChannel(quiet);

        receive("title", "Result");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // That case adds an action titled Channel settings as the first action.
        assertEquals("Channel settings", shown.actions[0].title.toString());
    }

    @Test
    public void appIsInBackgroundUnlessAForegroundProcessListsIt() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pkgList = new String[]{"com.other.app", context.getPackageName()};
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // The list holds the process object itself, and its importance is changed later without
        // calling setProcesses again.
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        // The app's package is listed in a background process, so the app counts as in the
        // background; only foreground importance makes the check false.
        assertTrue(MyFirebaseMessagingService.isAppIsInBackground(context));

        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertFalse(MyFirebaseMessagingService.isAppIsInBackground(context));
    }
}
