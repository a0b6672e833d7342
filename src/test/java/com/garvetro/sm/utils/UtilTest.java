/*
 * Robolectric tests call Util's static helpers with the application context. They cover
 * preferences and logout, connectivity, the device id, and plain helpers for MD5, emptiness, URLs,
 * number and date parsing, and status labels. The expected values pin down which keys survive
 * logout and what each parser returns for bad or null input.
 */
package com.garvetro.sm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesKeepTheUserUntilLogout() {
        Util.saveBoolPreferences(context, "intro_seen", true);
        Util.saveIntPreferences(context, "wallet", 250);
        Util.saveStringPreferences(context, "name", "Ravi");
        Util.saveAuthToken(context, "token-1");
        Util.saveMPIN(context, "1234");
        Util.setDarkMode(context, true);

        assertTrue(Util.getBoolPreferences(context, "intro_seen"));
        // A key that was never saved reads as false.
        assertFalse(Util.getBoolPreferences(context, "other"));
        assertEquals(250, Util.getIntPreferences(context, "wallet", 0));
        assertEquals("Ravi", Util.getStringPreferences(context, "name", ""));
        assertEquals("token-1", Util.getAuthToken(context));
        assertEquals("1234", Util.getMPIN(context));
        assertTrue(Util.isMPINExist(context));
        assertTrue(Util.isDarkMode(context));

        // Logout keeps intro_seen but removes the user's data. The wallet key is gone, so the
        // given default -1 comes back, and the token, MPIN and dark mode return to their empty or
        // off states.
        Util.logoutPref(context);
        assertTrue(Util.getBoolPreferences(context, "intro_seen"));
        assertEquals(-1, Util.getIntPreferences(context, "wallet", -1));
        assertEquals("", Util.getAuthToken(context));
        assertFalse(Util.isMPINExist(context));
        assertFalse(Util.isDarkMode(context));

        // An MPIN made only of spaces does not count as set.
        Util.saveMPIN(context, "   ");
        assertFalse(Util.isMPINExist(context));
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        // Robolectric starts with an active network; setting it to null makes the check false.
        assertTrue(Util.isConnected(context));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Util.isConnected(context));
    }

    @Test
    public void deviceIdHashesAndroidIdOrKeepsAStoredOne() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The device id is the MD5 of ANDROID_ID in upper-case hex, the same digits that md5
        // returns in lower case further down.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Util.getDeviceId(context));

        // For this ANDROID_ID the id is not a hash but a stored value: 36 hex digits and hyphens
        // followed by digits, which deviceId also returns.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String stored = Util.getDeviceId(context);
        assertEquals(stored, Util.deviceId(context));
        assertTrue(stored.matches("[0-9a-f-]{36}\\d+"));
        // Logout clears the stored id, so the next call creates a new one.
        Util.logoutPref(context);
        assertFalse(stored.equals(Util.getDeviceId(context)));
    }

    @Test
    public void validationAndParsing() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
        // Null gives an empty string, not an exception.
        assertEquals("", Util.md5(null));
        assertTrue(Util.isEmpty(null));
        // Whitespace alone counts as empty; text surrounded by spaces does not.
        assertTrue(Util.isEmpty(" \t"));
        assertFalse(Util.isEmpty(" a "));
        assertTrue(Util.isURL("https://app.sampleapp.example"));
        assertFalse(Util.isURL("ftp://files"));
        // An empty value counts as male, and the comparison ignores case.
        assertTrue(Util.isMale(""));
        assertTrue(Util.isMale("MALE"));
        assertFalse(Util.isMale("female"));

        assertEquals(Integer.valueOf(42), Util.parseIntegerValue("42"));
        // Integer parsing does not truncate: 4.2 and null both give 0.
        assertEquals(Integer.valueOf(0), Util.parseIntegerValue("4.2"));
        assertEquals(Integer.valueOf(0), Util.parseIntegerValue(null));
        assertEquals(Double.valueOf(4.5), Util.parseDoubleValue("4.5"));
        // Unparseable text and null both give 0.0.
        assertEquals(Double.valueOf(0.0), Util.parseDoubleValue("four"));
        assertEquals(Double.valueOf(0.0), Util.parseDoubleValue(null));
    }

    @Test
    public void datesAreFormattedAndBadInputIsHandled() {
        // Converts from the first pattern to the second; text that does not match the input
        // pattern, or null, gives an empty string.
        assertEquals("05/01/2000", Util.formattedDate("yyyy-MM-dd", "dd/MM/yyyy", "2000-01-05"));
        assertEquals("", Util.formattedDate("yyyy-MM-dd", "dd/MM/yyyy", "05 Jan"));
        assertEquals("", Util.formattedDate("yyyy-MM-dd", "dd/MM/yyyy", null));

        // A timestamp with 24-hour time becomes month, day and year, then a bullet, then 12-hour
        // time with AM or PM, so 14:30:00 becomes 02:30 PM.
        assertEquals("Jan 05, 2000 • 02:30 PM", Util.formatWithdrawalDate("2000-01-05 14:30:00"));
        // Text that cannot be parsed comes back unchanged, while blank input gives an empty
        // string.
        assertEquals("yesterday", Util.formatWithdrawalDate("yesterday"));
        assertEquals("", Util.formatWithdrawalDate(" "));
    }

    @Test
    public void statusLabels() {
        // Codes outside each mapping give an empty string; request code 0 maps to Pending.
        assertEquals("Ongoing", Util.getOrderStatus(1));
        assertEquals("Cancelled", Util.getOrderStatus(3));
        assertEquals("Win", Util.getBidStatus(1));
        assertEquals("Loose", Util.getBidStatus(2));
        assertEquals("Success", Util.getRequestStatus(1));
        assertEquals("Failed", Util.getRequestStatus(2));
        assertEquals("Pending", Util.getRequestStatus(0));
        assertEquals("", Util.getOrderStatus(4));
        assertEquals("", Util.getBidStatus(-1));
        assertEquals("", Util.getRequestStatus(9));
    }
}
