/*
 * Calls the JavaScript bridge objects directly, as page script would, after looking them up by the
 * names the activity registered on its web view: Android, AndroidNotifications, AndroidShare and
 * AndroidScroll. The effects are checked through started intents, toasts, DownloadManager
 * requests, the swipe layout, and the last JavaScript sent back to the page.
 */
package com.garvetro.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The JavaScript bridges, called on the objects the activity registered with its web view. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    private WebviewActivity activity;
    private ShadowWebView web;
    private ShadowActivity started;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        web = shadowOf((AdvancedWebView) activity.findViewById(R.id.webview));
        started = shadowOf(activity);
        // Activities started during setup are cleared so each test sees only what the bridge
        // starts.
        started.clearNextStartedActivities();
    }

    private String pageAnswer() {
        // Answers to the page are posted to the main looper, so it is idled before the last
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    /**
     * This registers an activity with a VIEW filter for the upi scheme so a pay intent resolves.
     * Without it, isUpiSupported is false.
     */
    private void installUpiApp() {
        ComponentName upiApp = new ComponentName("com.pay.app", "com.pay.app.Pay");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(upiApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(upiApp, filter);
    }

    @Test
    @Config(qualifiers = "de")
    public void upiPaymentStartsThePayIntentAndTellsThePageTheUnpaidAnswer() {
        installUpiApp();
        WebviewActivity.UpiPaymentInterface upi = (WebviewActivity.UpiPaymentInterface) web.getJavascriptInterface("Android");
        assertTrue(upi.isUpiSupported());

        upi.initiateUpiPayment("250.5", "shop@upi", "Shop");
        Uri pay = started.getNextStartedActivity().getData();
        assertEquals("upi", pay.getScheme());
        assertEquals("250.50", pay.getQueryParameter("am"));
        assertEquals("shop@upi", pay.getQueryParameter("pa"));
        assertEquals("Shop", pay.getQueryParameter("pn"));
        String txnId = pay.getQueryParameter("tid");
        assertTrue(txnId.startsWith("TID"));
        // The started pay activity returns no success, so the page is told FAILURE with the same
        // transaction id.
        assertEquals("javascript:window.onUpiPaymentResult('FAILURE', '" + txnId + "')", pageAnswer());
    }

    @Test
    public void badAmountOrNoUpiAppFails() {
        WebviewActivity.UpiPaymentInterface upi = (WebviewActivity.UpiPaymentInterface) web.getJavascriptInterface("Android");
        assertFalse(upi.isUpiSupported());

        // "ten" does not parse as an amount, so the page gets FAILURE with an empty id.
        upi.initiateUpiPayment("ten", "shop@upi", "Shop");
        assertEquals("javascript:window.onUpiPaymentResult('FAILURE', '')", pageAnswer());

        ((AdvancedWebView) activity.findViewById(R.id.webview)).evaluateJavascript("void 0", null);
        upi.initiateUpiPayment("10", "shop@upi", "Shop");
        assertEquals("No UPI app found. Please install PhonePe, GPay or Paytm.", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:window.onUpiPaymentResult('FAILURE', '')", pageAnswer());
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void notificationSwitchesDefaultOnAndAreKept() throws Exception {
        WebviewActivity.NotificationSettingsInterface settings =
                (WebviewActivity.NotificationSettingsInterface) web.getJavascriptInterface("AndroidNotifications");
        JSONObject json = new JSONObject(settings.getNotificationSettings());
        // Each of the four global types is on until the page switches it off.
        for (String type : new String[]{"MAIN", "GAME", "STARLINE", "JACKPOT"}) {
            assertTrue(type, json.getBoolean(type));
        }

        settings.updateGlobalSetting("STARLINE", false);
        json = new JSONObject(settings.getNotificationSettings());
        assertFalse(json.getBoolean("STARLINE"));
        assertTrue(json.getBoolean("JACKPOT"));

        // A game with no stored setting reads as on, and an explicit false or true is then kept.
        assertTrue(settings.getGameSetting("7"));
        settings.updateGameSetting("7", false);
        assertFalse(settings.getGameSetting("7"));
        settings.updateGameSetting("7", true);
        assertTrue(settings.getGameSetting("7"));
    }

    @Test
    public void shareOpenAndDownloadBridge() {
        WebviewActivity.AndroidShareInterface share = (WebviewActivity.AndroidShareInterface) web.getJavascriptInterface("AndroidShare");

        share.shareText("Today's results", "https://app.sampleapp.example/r");
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text and the URL are joined by a newline into one EXTRA_TEXT.
        assertEquals("Today's results\nhttps://app.sampleapp.example/r", send.getStringExtra(Intent.EXTRA_TEXT));

        share.openUrl("https://t.example/channel");
        assertEquals("https://t.example/channel", started.getNextStartedActivity().getDataString());
        share.openUrl("intent://chat#Intent;scheme=whatsapp;package=com.chat.app;end");
        Intent app = started.getNextStartedActivity();
        // The intent: URI is parsed, so the app is opened with its own scheme and the browsable
        // category.
        assertEquals("whatsapp://chat", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An empty file name still leads to exactly one enqueued request, with its destination in
        // the download folder.
        share.downloadFile("https://app.sampleapp.example/chart.pdf", "");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath().endsWith("/download"));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshOnlyAtTheTopOfThePage() {
        WebviewActivity.ScrollStateInterface scroll = (WebviewActivity.ScrollStateInterface) web.getJavascriptInterface("AndroidScroll");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh follows the page's report, disabled while scrolled down and enabled
        // again at the top.
        scroll.setAtTop(false);
        assertFalse(swipe.isEnabled());
        scroll.setAtTop(true);
        assertTrue(swipe.isEnabled());
    }
}
