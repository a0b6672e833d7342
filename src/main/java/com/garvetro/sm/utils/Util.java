/*
 * Static helpers for an Android app: they persist settings, the auth token, the MPIN and a device
 * identifier in SharedPreferences, check connectivity, parse numbers and dates, and map integer
 * status codes to labels. Most values live in the private "mypref" store, but the bool helpers use
 * the default preference store, so a key written through one family cannot be read through the
 * other. logoutPref wipes all of "mypref", which removes the token, MPIN, dark-mode flag and
 * stored fallback device id together. getDeviceId hashes ANDROID_ID and falls back to UniqueId,
 * which generates an id once and returns the stored copy afterwards.
 */
package com.garvetro.sm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class Util {

    // ─── Preference Keys ───────────────────────────────────────────────────────
    public static final String KEY_AUTH_TOKEN = "KEY_AUTH_TOKEN";
    public static final String KEY_MPIN = "KEY_MPIN";
    public static final String KEY_DARK_MODE = "KEY_DARK_MODE";
    // ─── Default SharedPreferences (PreferenceManager) ────────────────────────
    public static void saveBoolPreferences(Context context, String key, boolean value) {
        // This is the default store, not "mypref", so logoutPref does not clear these booleans and
        // they survive a logout.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so a read straight after this call already sees the new
        // value.
        editor.commit();
    }

    public static boolean getBoolPreferences(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that was never saved reads as false.
        return settings.getBoolean(key, false);
    }

    // ─── "mypref" SharedPreferences ────────────────────────────────────────────

    public static void saveIntPreferences(Context context, String key, Integer value) {
        SharedPreferences settings = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The Integer is unboxed here, so passing null throws NullPointerException.
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getIntPreferences(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static void saveStringPreferences(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStringPreferences(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    // ─── Auth ───────────────────────────────────────────────────────────────────

    public static void saveAuthToken(Context context, String token) {
        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_AUTH_TOKEN, token);
        editor.commit();
    }

    public static String getAuthToken(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // Returns "" when no token has been saved, which callers can test with isEmpty.
        return pref.getString(KEY_AUTH_TOKEN, "");
    }

    // ─── MPIN ───────────────────────────────────────────────────────────────────

    public static void saveMPIN(Context context, String mpin) {
        SharedPreferences settings = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_MPIN, mpin);
        editor.commit();
    }

    public static String getMPIN(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        return pref.getString(KEY_MPIN, "");
    }

    public static Boolean isMPINExist(Context ctx) {
        // isEmpty trims, so an MPIN of only spaces counts as not set.
        return !isEmpty(getMPIN(ctx));
    }

    // ─── Logout ─────────────────────────────────────────────────────────────────

    public static void logoutPref(Context context) {
        SharedPreferences settings = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in "mypref", including "unique_id", so the next UniqueId call after
        // logout stores a fresh id.
        editor.clear();
        editor.commit();
    }

    // ─── Network ────────────────────────────────────────────────────────────────

    public static boolean isConnected(Context ctx) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // turns into false.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    // ─── Device ID ──────────────────────────────────────────────────────────────

    public static String deviceId(Context ctx) {
        return getDeviceId(ctx);
    }

    public static String getDeviceId(Context ctx) {
        String androidId = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // An unusable ANDROID_ID falls back to the generated id stored in preferences.
        if (!isValidAndroidId(androidId)) {
            return UniqueId(ctx);
        }

        String md5Id = md5(androidId);
        // md5 returns "" only when the MD5 algorithm cannot be loaded, and that case also falls
        // back to the stored id.
        if (isEmpty(md5Id) || "0".equals(md5Id)) {
            return UniqueId(ctx);
        }

        // The hex digest is always 32 characters, so the same ANDROID_ID always yields the same
        // 32-character upper-case id.
        return md5Id.toUpperCase();
    }

    // Rejects an empty id and a known placeholder ANDROID_ID shared by many devices
    private static boolean isValidAndroidId(String androidId) {
        return !isEmpty(androidId) && !"9774d56d682e549c".equalsIgnoreCase(androidId);
    }

    public static String UniqueId(Context context) {
        // A 36-character UUID with the epoch seconds appended and no separator; it is built on
        // every call even when a saved id is returned instead.
        String generatedId = UUID.randomUUID().toString()
                + (System.currentTimeMillis() / 1000);
        String savedId = getStringPreferences(context, "unique_id", "");
        // Only the first call stores an id; later calls return the saved one, which stays stable
        // until logoutPref clears it.
        if (savedId.equals("")) {
            saveStringPreferences(context, "unique_id", generatedId);
            // Re-reads the store rather than returning generatedId, so the caller gets exactly
            // what was persisted.
            return getStringPreferences(context, "unique_id", "");
        } else {
            return savedId;
        }
    }

    public static String md5(String s) {
        MessageDigest digest;
        if (s == null) {
            return "";
        } else {
            try {
                digest = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset, which decides the bytes that get
                // hashed.
                digest.update(s.getBytes());
                byte[] messageDigest = digest.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < messageDigest.length; i++) {
                    // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes
                    // "ff" and not "ffffffff". Padding makes 0x0a give "0a" instead of "a",
                    // keeping two digits per byte.
                    String h = Integer.toHexString(0xFF & messageDigest[i]);
                    while (h.length() < 2) h = "0" + h;
                    hexString.append(h);
                }
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a NoSuchAlgorithmException, in which case the caller receives "".
        return "";
    }

    // ─── Validation ─────────────────────────────────────────────────────────────


    public static boolean isURL(String text) {
        Log.d("isURL", "text : " + text);
        return text.startsWith("http") || text.startsWith("https");
    }

    public static Boolean isMale(String gender) {
        // An empty string counts as male; otherwise only "male" in any letter case does, and a
        // null gender throws NullPointerException.
        if (gender.length() == 0) return true;
        if (gender.equalsIgnoreCase("male")) return true;
        return false;
    }

    public static Boolean isEmpty(String text) {
        if (text == null) return true;
        // Trimming makes whitespace-only text count as empty.
        if (text.trim().length() == 0) return true;
        return false;
    }

    // ─── Parsers ────────────────────────────────────────────────────────────────

    public static Integer parseIntegerValue(String text) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so null, "12.5" and
            // " 7" all return 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Double parseDoubleValue(String text) {
        if (text == null) return 0.0;
        try {
            // Double.parseDouble ignores leading and trailing whitespace, so " 2.5" gives 2.5,
            // while "abc" falls to 0.0.
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    // ─── Date Formatting ────────────────────────────────────────────────────────

    public static String formattedDate(String inputFormat, String reqFormate, String date) {
        if (date != null) {
            // Both formatters use the default locale. A malformed pattern throws
            // IllegalArgumentException, which the catch below does not handle.
            SimpleDateFormat spf = new SimpleDateFormat(inputFormat);
            SimpleDateFormat spf1 = new SimpleDateFormat(reqFormate);
            try {
                // Text that inputFormat cannot parse gives "", and a null date also gives "".
                date = spf1.format(spf.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
                date = "";
            }
            return date;
        }
        return "";
    }

    public static String formatWithdrawalDate(String dateStr) {
        if (isEmpty(dateStr)) return "";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy • hh:mm a", Locale.getDefault());
            // Text that does not match "yyyy-MM-dd HH:mm:ss" is returned unchanged, unlike
            // formattedDate, which returns "" on a parse failure.
            return outputFormat.format(inputFormat.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
            return dateStr;
        }
    }

    // ─── Status Helpers ─────────────────────────────────────────────────────────

    public static String getOrderStatus(int status) {
        // Codes outside 0 to 3 return "".
        switch (status) {
            case 0: return "Pending";
            case 1: return "Ongoing";
            case 2: return "Completed";
            case 3: return "Cancelled";
            default: return "";
        }
    }

    public static String getBidStatus(int status) {
        // Codes 1 and 2 carry different labels here than in the order and request mappings, so the
        // caller must pick the mapping that matches the record type.
        switch (status) {
            case 0: return "Pending";
            case 1: return "Win";
            case 2: return "Loose";
            case 3: return "Cancelled";
            default: return "";
        }
    }

    public static String getRequestStatus(int status) {
        // Like the other two mappings, an unknown code gives "".
        switch (status) {
            case 0: return "Pending";
            case 1: return "Success";
            case 2: return "Failed";
            case 3: return "Cancelled";
            default: return "";
        }
    }

    public static void setDarkMode(Context context, boolean isDark) {
        // Stored in "mypref", so logoutPref resets dark mode to the false default.
        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_DARK_MODE, isDark);
        editor.commit();
    }

    public static boolean isDarkMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_DARK_MODE, false);
    }
}
