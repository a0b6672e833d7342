/*
 * Turns incoming Firebase data messages into local notifications: it URL-decodes the payload
 * fields and checks the user's notification settings for the message's game type and id. Messages
 * that pass are stored through DatabaseHandler and then shown. A message with an "image" field
 * goes through showImageNotification, which downloads and scales the picture. Any other message
 * goes through showNotification, which uses custom layouts. Both display paths share the "CH_ID"
 * channel through createOrUpdateChannel, play the same sound and vibration, and vibrate the device
 * directly. isAppIsInBackground is a standalone static helper that this flow does not call.
 */
package com.garvetro.sm.firebase;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garvetro.sm.R;
import com.garvetro.sm.WebviewActivity;
import com.garvetro.sm.database.DatabaseHandler;
import com.garvetro.sm.database.NotificationSettingsHandler;
import com.garvetro.sm.models.ItemNotification;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state beyond the log tag, so each message is handled independently and nothing
 * carries over between calls.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Turns missing keys into "" so every later check can use isEmpty or TextUtils.isEmpty without
     * null checks.
     */
    private static String get(Map<String, String> data, String key) {
        String value = data.get(key);
        return value != null ? value : "";
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only data payloads are handled here; a message with an empty data map produces no
        // notification and no database row.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                Map<String, String> data = remoteMessage.getData();
                String imageUri = get(data, "image");
                // An empty value skips decoding so that "" stays "". A malformed percent sequence
                // makes decode throw, and the catch below then drops the whole message before
                // anything is stored.
                imageUri = imageUri.isEmpty() ? "" : URLDecoder.decode(imageUri, "UTF-8");

                String bodyRaw = get(data, "body");
                String titleRaw = get(data, "title");
                String imgUrl = get(data, "img_url");
                String orderId = get(data, "order_id");
                String gameType = get(data, "game_type");
                String gameId = get(data, "game_id");
                String bodyStr = bodyRaw.isEmpty() ? "" : URLDecoder.decode(bodyRaw, "UTF-8");
                String titleStr = titleRaw.isEmpty() ? "" : URLDecoder.decode(titleRaw, "UTF-8");
                // red_url is decoded even when missing, which is harmless because get supplies ""
                // and decoding "" yields "".
                String redUrl = URLDecoder.decode(get(data, "red_url"), "UTF-8");

                // Check notification settings
                // If both game_type and game_id are present, check specific game notification type
                // Otherwise, if only game_type is present, check global notification type setting
                boolean shouldShowNotification = true;
                // Picks the most specific settings check the payload allows: type plus id, then
                // type alone with a null id, then both null for the main switch. Each branch
                // returns early when the check says no, so blocked messages are never stored or
                // shown.
                if (!gameType.isEmpty() && !gameId.isEmpty()) {
                    NotificationSettingsHandler settingsHandler = new NotificationSettingsHandler(getApplicationContext());
                    // Default settings are initialised before every query, so a lookup works even
                    // on a first run where nothing has been saved yet.
                    settingsHandler.initializeDefaultSettings();
                    shouldShowNotification = settingsHandler.shouldShowNotification(gameType, gameId);
                    // The handler is closed before the early return below, so the return on a
                    // block leaves no open handler behind.
                    settingsHandler.close();

                    if (!shouldShowNotification) {
                        Log.d(TAG, "Notification blocked by user settings for game_type=" + gameType + " game_id=" + gameId);
                        return;
                    }
                } else if (!gameType.isEmpty()) {
                    // Check global notification type setting
                    NotificationSettingsHandler settingsHandler = new NotificationSettingsHandler(getApplicationContext());
                    settingsHandler.initializeDefaultSettings();
                    shouldShowNotification = settingsHandler.shouldShowNotification(gameType, null);
                    settingsHandler.close();

                    if (!shouldShowNotification) {
                        Log.d(TAG, "Notification blocked by global type setting for game_type=" + gameType);
                        return;
                    }
                } else {
                    // Check main switch
                    NotificationSettingsHandler settingsHandler = new NotificationSettingsHandler(getApplicationContext());
                    settingsHandler.initializeDefaultSettings();
                    shouldShowNotification = settingsHandler.shouldShowNotification(null, null);
                    settingsHandler.close();
                    if (!shouldShowNotification) {
                        Log.d(TAG, "Notification blocked by Main switch setting");
                        return;
                    }
                }

                // Title and body go in decoded, while url is stored exactly as received and
                // red_url in its decoded form.
                ItemNotification itemNotification = new ItemNotification(
                        get(data, "id"),
                        get(data, "type"),
                        get(data, "post_id"),
                        titleStr,
                        bodyStr,
                        get(data, "url"),
                        redUrl);

                DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
                // The notification is recorded before anything is displayed. If building the
                // notification fails later, the row still exists but the user sees nothing.
                String insertedId = databaseHandler.addNotification(itemNotification);
                Log.e("node_id", "id : " + insertedId);

                // order_id is optional and is attached only when non-empty, both to the item here
                // and as an extra on the intent below.
                if (!TextUtils.isEmpty(orderId)) {
                    itemNotification.setOrder_id(orderId);
                }

                // This intent is what a tap on the notification delivers to WebviewActivity. The
                // extra keys, including "brodcast_type", must match what that activity reads.
                Intent i = new Intent(getApplicationContext(), WebviewActivity.class);
                i.putExtra("brodcast_type", "push_notification");
                i.putExtra("post_content", bodyStr);
                i.putExtra("url", get(data, "url"));
                if (!TextUtils.isEmpty(orderId)) {
                    i.putExtra("order_id", orderId);
                }

                // The presence of the decoded "image" field alone decides the path. A failed
                // download later still shows a notification, using the custom-layout fallback.
                if (TextUtils.isEmpty(imageUri)) {
                    showNotification(getApplicationContext(), titleStr, bodyStr, i);
                } else {
                    showImageNotification(getApplicationContext(), titleStr, bodyStr, imageUri, i);
                }
            } catch (Exception e) {
                // Any exception ends processing for this message with only a log line. Depending
                // on where it is thrown, the notification may or may not already be stored.
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    private void showNotification(Context context, String title, String text, Intent i) {
        // The id comes from the clock so each notification gets its own slot instead of replacing
        // the previous one, and is the request code of its content intent, so that each keeps its
        // own extras; the modulo keeps it non-negative within int range.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_UPDATE_CURRENT makes
        // a reused request code take the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Points at the bundled twinkle sound resource. On Android O and later, the channel's
        // sound applies instead of this builder value.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.twinkle);

        // The collapsed and expanded layouts get the same title, text and icon. The expanded
        // layout's picture view is hidden because this path has no image.
        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
        collapsedView.setTextViewText(R.id.title, title);
        collapsedView.setTextViewText(R.id.text, text);
        collapsedView.setImageViewResource(R.id.image_app, R.drawable.ic_app);

        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        expandedView.setTextViewText(R.id.title, title);
        expandedView.setTextViewText(R.id.text, text);
        expandedView.setImageViewResource(R.id.image_app, R.drawable.ic_app);
        expandedView.setViewVisibility(R.id.image_pic, View.GONE);

        // A waveform in milliseconds: wait 0, vibrate 250, pause 100, vibrate 250. The same array
        // is used by the builder, by a new channel, and by the direct vibrate call.
        long[] vibration = new long[]{0, 250, 100, 250};

        // PRIORITY_HIGH and the sound and vibration settings only take effect below Android O;
        // from O onward, the CH_ID channel's importance and settings govern them.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "CH_ID")
                        .setSmallIcon(R.drawable.ic_app)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(android.app.Notification.CATEGORY_ALARM)
                        .setSound(sound)
                        .setVibrate(vibration)
                        .setContentIntent(pendingIntent)
                        .setCustomContentView(collapsedView)
                        .setCustomBigContentView(expandedView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create or update the channel and verify it actually allows vibration.
        boolean channelAllowsVibration = true;
        // The channel must exist before notify on Android O and later, or the notification is not
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelAllowsVibration = createOrUpdateChannel(notificationManager, sound, vibration);
        }

        // Add a fallback action when channel settings suppress vibration so users can re-enable it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelAllowsVibration) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "CH_ID");
            // Request code 0 is shared by every notification's settings action. All of them
            // therefore resolve to one PendingIntent, which is fine because its extras never
            // differ.
            PendingIntent channelSettingsIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(android.R.drawable.ic_menu_manage, "Channel settings", channelSettingsIntent);
        }

        // Explicitly trigger vibration
        try {
            // Vibrates through the Vibrator service regardless of channel settings. A repeat index
            // of -1 plays the pattern once. Failures are only logged so the notification is still
            // posted.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(vibration, -1));
                } else {
                    vibrator.vibrate(vibration, -1);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Vibration failed: " + e.getMessage());
        }

        // Posting happens last so that the builder already carries the settings action when
        // needed.
        notificationManager.notify(id, mBuilder.build());
    }

    private void showImageNotification(Context context, String title, String body, String imageUrl, Intent i) {
        // Uses the same clock-based id and request-code scheme as showNotification.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Log.d("ImageUrl", imageUrl);

        // The payload's image value is appended to a fixed base address, so it is expected to be a
        // path or file name rather than a full URL. The download runs synchronously on the calling
        // thread before anything is posted.
        Bitmap bitmap = getBitmapFromURL("https://media.example/public/uploads/notifications/" + imageUrl);
        if (bitmap != null) {
            // Only a successfully decoded bitmap is scaled; null means the download or decode
            // failed and selects the fallback layout below.
            bitmap = scaleBitmapForNotification(bitmap);
        }

        // HTML tags and entities in the body are reduced to plain text for this path only;
        // showNotification passes the body through unchanged.
        String text = Html.fromHtml(body).toString();
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.twinkle);

        // Ensure vibration pattern emitted for image notifications as fallback
        long[] vibration = new long[]{0, 250, 100, 250};

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "CH_ID")
                        .setSmallIcon(R.drawable.ic_app)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(android.app.Notification.CATEGORY_ALARM)
                        .setSound(sound)
                        .setVibrate(vibration)
                        .setContentIntent(pendingIntent);

        if (bitmap != null) {
            // The downloaded picture serves as the large icon while collapsed. bigLargeIcon(null)
            // hides that icon once expanded, so the picture is not shown twice.
            mBuilder.setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null)
                            .setBigContentTitle(title)
                            .setSummaryText(text));
        } else {
            // With no bitmap, the notification uses the same custom layouts and app icon as
            // showNotification.
            RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
            collapsedView.setTextViewText(R.id.title, title);
            collapsedView.setTextViewText(R.id.text, text);
            collapsedView.setImageViewResource(R.id.image_app, R.drawable.ic_app);

            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.custom_notification);
            expandedView.setTextViewText(R.id.title, title);
            expandedView.setTextViewText(R.id.text, text);
            expandedView.setImageViewResource(R.id.image_app, R.drawable.ic_app);
            expandedView.setViewVisibility(R.id.image_pic, View.GONE);

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app))
                    .setCustomContentView(collapsedView)
                    .setCustomBigContentView(expandedView)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }

        // Obtained from the passed context rather than the service itself, so callers must pass a
        // valid Context.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create or update channel and verify whether vibration is allowed
        boolean channelAllowsVibration = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelAllowsVibration = createOrUpdateChannel(notificationManager, sound, vibration);
        }

        // Add a fallback action to open channel settings if channel settings suppress vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelAllowsVibration) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "CH_ID");
            PendingIntent channelSettingsIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(android.R.drawable.ic_menu_manage, "Channel settings", channelSettingsIntent);
        }

        // Explicit vibration fallback
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(vibration, -1));
                } else {
                    vibrator.vibrate(vibration, -1);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Vibration failed: " + e.getMessage());
        }

        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Resizes the image to the screen's pixel width while keeping its aspect ratio. For example,
     * with a 1080-pixel-wide screen, a 600×400 image has ratio 0.6667, and round(1080 × 0.6667)
     * gives 720, so the result is 1080×720.
     */
    private Bitmap scaleBitmapForNotification(Bitmap bitmap) {
        int targetWidth = getResources().getDisplayMetrics().widthPixels;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // A zero-width bitmap would divide by zero below, and a bitmap already at the target width
        // needs no copy; both are returned unchanged.
        if (bitmapWidth <= 0 || bitmapWidth == targetWidth) {
            return bitmap;
        }

        float ratio = (float) bitmapHeight / bitmapWidth;
        // Math.max keeps the height at least 1, since createScaledBitmap rejects a height of 0 and
        // a very wide, short image could round down to it.
        int targetHeight = Math.max(1, Math.round(targetWidth * ratio));
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    /**
     * Returns true unless this package is found in the foreground, so a process list without this
     * app counts as background.
     */
    public static boolean isAppIsInBackground(Context context) {
        boolean inBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // A process counts only at foreground importance, and only when its package list
                // contains this app's package; any one match sets the flag.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            inBackground = false;
                        }
                    }
                }
            }
        } else {
            // On versions before Lollipop, only the single top task's top activity is compared
            // with this package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                inBackground = false;
            }
        }
        return inBackground;
    }

    // If channel already exists, check whether vibration is allowed by user settings.
    // If no channel, create one with vibration enabled.
    private boolean createOrUpdateChannel(NotificationManager notificationManager, Uri sound, long[] vibrationPattern) {
        // The callers already check the version; this guard also keeps the method correct if it is
        // called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and vibration cannot be changed by the app after creation. An
            // existing channel is therefore only read here, never modified.
            NotificationChannel existing = notificationManager.getNotificationChannel("CH_ID");
            if (existing == null) {
                Log.d(TAG, "Creating notification channel CH_ID with vibrationPattern=" + Arrays.toString(vibrationPattern));
                NotificationChannel channel = new NotificationChannel(
                        "CH_ID",
                        "Important_Alert",
                        NotificationManager.IMPORTANCE_HIGH
                );
                // The alarm usage lets the channel sound play as an alarm rather than an ordinary
                // notification tone.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                if (sound != null) {
                    channel.setSound(sound, audioAttributes);
                }
                // Explicitly enable vibration and set vibration pattern
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
                // Creating the channel fixes its importance, sound and vibration from then on.
                // Later changes to these values in code have no effect on devices where the
                // channel already exists.
                notificationManager.createNotificationChannel(channel);
                return true; // we just created a channel allowing vibration
            } else {
                // Check whether channel currently allows vibration. Users can disable in system settings.
                boolean allows = existing.shouldVibrate();
                // The result reflects any change the user made in system settings. A false value
                // makes both callers add the "Channel settings" action.
                Log.d(TAG, "Existing channel CH_ID allowsVibrate=" + allows);
                return allows;
            }
        }
        // Below Android O there are no channels, so vibration is treated as allowed.
        return true; // pre-O doesn't use channels
    }

    /**
     * Returns null on any IOException, such as a bad address, a connection failure or an HTTP
     * error status. It also returns null when the data is not a decodable image, because
     * decodeStream returns null in that case.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // The stream closes automatically, and the finally block disconnects after decoding,
            // whether decoding succeeds or throws.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
