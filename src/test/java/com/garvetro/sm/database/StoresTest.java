/*
 * Robolectric tests run DatabaseHandler and NotificationSettingsHandler against the application
 * context, with one instance of each per test, closed in close() after every test. The
 * notification tests trace row ids, seen flags and reset. The settings tests trace the default
 * category rows, per-game rows, and the order in which shouldShowNotification checks them.
 */
package com.garvetro.sm.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvetro.sm.models.ItemNotification;
import com.garvetro.sm.models.NotificationSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification table (DatabaseHandler) and the settings table (NotificationSettingsHandler). */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHandler notifications = new DatabaseHandler(context);
    private final NotificationSettingsHandler settings = new NotificationSettingsHandler(context);

    @After
    public void close() {
        notifications.close();
        settings.close();
    }

    /**
     * Every row gets the same fixed fields and only the notification key varies; the return value
     * is the new row id as a string.
     */
    private String add(String notiId) {
        return notifications.addNotification(new ItemNotification(notiId, "result", "9", "Title", "Body", "", ""));
    }

    @Test
    public void notificationsAreAddedCountedAndMarkedSeen() {
        // An empty table gives an empty string, not null or "0".
        assertEquals("", notifications.getLastNotifyId());
        String first = add("n1");
        String second = add("n2");
        // A repeated key is still inserted as a new row, so three adds give ids 1, 2 and 3 and a
        // count of 3.
        add("n2");
        assertEquals("1", first);
        assertEquals("2", second);
        assertEquals("3", notifications.getLastNotifyId());
        assertEquals(3, notifications.getNotificationsCount());
        assertEquals(3, notifications.getUnseenCount());

        // Marks both rows with key n2 as seen, leaving only n1 unseen; updateSeenStatus then marks
        // every row.
        notifications.updateSeenSingle("n2");
        assertEquals(1, notifications.getUnseenCount());
        notifications.updateSeenStatus();
        assertEquals(0, notifications.getUnseenCount());

        // Both checks look up the row id: each returns true for the existing id 2 and false for
        // the key n1 or the unknown id 99.
        assertTrue(notifications.ifExists(second));
        assertTrue(notifications.ifNoExists(second));
        assertFalse(notifications.ifExists("n1"));
        assertFalse(notifications.ifNoExists("99"));

        notifications.resetDatabase();
        assertEquals(0, notifications.getNotificationsCount());
        // After a reset the ids start again at 1.
        assertEquals("1", add("n4"));
    }

    @Test
    public void defaultsAreAllOnAndKeepWhatTheUserChose() {
        for (String type : new String[]{"MAIN", "GAME", "STARLINE", "JACKPOT"}) {
            // No category row exists before the defaults are written, and updateSetting does not
            // insert one, so it returns false.
            assertFalse(settings.settingExists(null, type));
        }
        assertFalse(settings.updateSetting(new NotificationSettings("GAME", false)));

        settings.initializeDefaultSettings();
        assertTrue(settings.getSetting(null, "JACKPOT").isEnabled());
        assertTrue(settings.updateSetting(new NotificationSettings("JACKPOT", false)));
        // A second initialization only adds missing rows, so the user's disabled JACKPOT survives
        // while MAIN stays on.
        settings.initializeDefaultSettings();
        assertFalse(settings.getSetting(null, "JACKPOT").isEnabled());
        assertTrue(settings.getSetting(null, "MAIN").isEnabled());
        // Per-game rows have no default.
        assertNull(settings.getSetting(null, "GAME_SPECIFIC"));
    }

    @Test
    public void gameSettingsAreReplacedAndDeleted() {
        assertTrue(settings.addSetting(new NotificationSettings("7", "GAME_SPECIFIC", false)));
        // Adding the same game and type again makes the later enabled value the one getSetting
        // returns.
        assertTrue(settings.addSetting(new NotificationSettings("7", "GAME_SPECIFIC", true)));
        assertTrue(settings.getSetting("7", "GAME_SPECIFIC").isEnabled());
        assertEquals("7", settings.getSetting("7", "GAME_SPECIFIC").getGameId());
        assertTrue(settings.addSetting(new NotificationSettings("7", "STARLINE", false)));
        assertNull(settings.getSetting("8", "GAME_SPECIFIC"));

        assertTrue(settings.deleteSetting("7", "STARLINE"));
        // Deleting returns whether a row went away, so a second delete gives false.
        assertFalse(settings.deleteSetting("7", "STARLINE"));
        assertTrue(settings.settingExists("7", "GAME_SPECIFIC"));
        // Removes every row for game 7, whatever its type.
        assertTrue(settings.deleteGameSettings("7"));
        assertFalse(settings.settingExists("7", "GAME_SPECIFIC"));
        assertFalse(settings.deleteGameSettings("7"));

        // Category rows written by the defaults can be deleted like any other row, and
        // clearAllSettings removes the rest.
        settings.initializeDefaultSettings();
        assertTrue(settings.deleteSetting(null, "MAIN"));
        assertFalse(settings.settingExists(null, "MAIN"));
        settings.clearAllSettings();
        assertFalse(settings.settingExists(null, "GAME"));
    }

    @Test
    public void shouldShowNotificationFollowsMainThenCategoryThenGame() {
        // With no rows at all, a message is shown.
        assertTrue(settings.shouldShowNotification("GAME", "7"));

        settings.initializeDefaultSettings();
        settings.updateSetting(new NotificationSettings("STARLINE", false));
        // The type is trimmed and compared without regard to case, so a leading space and lower
        // case still hit the disabled STARLINE row.
        assertFalse(settings.shouldShowNotification(" starline", null));
        assertTrue(settings.shouldShowNotification("GAME", null));
        // A type with no row, and an empty game id, do not block.
        assertTrue(settings.shouldShowNotification("RESULT", ""));

        settings.addSetting(new NotificationSettings("7", "GAME_SPECIFIC", false));
        assertFalse(settings.shouldShowNotification("GAME", "7"));
        // A disabled game blocks even when the type is null; game 8 has no row and passes.
        assertFalse(settings.shouldShowNotification(null, "7"));
        assertTrue(settings.shouldShowNotification("GAME", "8"));

        // The main switch overrides the later checks: with MAIN off, even a null type and an
        // enabled category are blocked.
        settings.updateSetting(new NotificationSettings("MAIN", false));
        assertFalse(settings.shouldShowNotification(null, null));
        assertFalse(settings.shouldShowNotification("JACKPOT", "8"));
    }
}
