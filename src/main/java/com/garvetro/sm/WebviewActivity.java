/*
 * Hosts a web app in a web view and links it to native features. The page URL comes from the
 * launching intent or falls back to a default. Four JavaScript bridges let page scripts start UPI
 * payments, read and change stored notification settings, share, open links and download files,
 * and report scroll position. Payment outcomes arrive through the PaymentStatusListener callbacks
 * and are pushed back into the page by calling window.onUpiPaymentResult. On start the activity
 * also asks for notification permission, subscribing to Firebase topics once it is allowed. It
 * also runs an update check, and the update manager gets first claim on back presses and activity
 * results.
 */
package com.garvetro.sm;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garvetro.sm.database.NotificationSettingsHandler;
import com.garvetro.sm.models.NotificationSettings;
import com.garvetro.sm.utils.AppUpdateManager;
import com.wang.avi.AVLoadingIndicatorView;

import dev.shreyaspatil.easyupipayment.EasyUpiPayment;
import dev.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import dev.shreyaspatil.easyupipayment.model.PaymentApp;
import dev.shreyaspatil.easyupipayment.model.TransactionDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Serves as both the web view's event listener and the payment status listener, so page events and
 * payment outcomes land in the same instance that owns the web view.
 */
public class WebviewActivity extends AppCompatActivity implements AdvancedWebView.Listener, PaymentStatusListener {

    /**
     * Links the permission request to its answer in onRequestPermissionsResult, which ignores any
     * other request code.
     */
    private static final int REQ_CODE_POST_NOTIFICATIONS = 1001;
    /**
     * Default page, replaced in onCreate only when the intent carries a non-empty "url" extra.
     */
    String loadUrl = "https://app.sampleapp.example";
    AVLoadingIndicatorView progressBar;
    private AdvancedWebView mWebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private static final String TAG = "UPI";
    private EasyUpiPayment easyUpiPayment;
    /**
     * Id generated for the latest payment start; the payment callbacks send it to the page when
     * the library's result has no id of its own.
     */
    private String pendingTxnId = "";
    private AppUpdateManager appUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Runs before any page loads; on systems that need no runtime permission, or where it is
        // already granted, this subscribes to topics straight away.
        requestNotificationPermissionIfNeeded();
        String url = getIntent().getStringExtra("url");
        // A missing or empty extra keeps the default URL.
        if (url != null && !url.isEmpty()) loadUrl = url;
        if (getIntent().hasExtra("title")) setTitle(getIntent().getStringExtra("title"));
        Log.d(TAG, "loadUrl: " + loadUrl);

        progressBar = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webview);
        mWebView.setListener(this, this);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setEnabled(true);
        // Pull-to-refresh reloads the current page; whether the gesture is allowed is switched on
        // and off later by the scroll bridge.
        swipeRefreshLayout.setOnRefreshListener(() -> mWebView.reload());

        // The second argument is the global name page scripts call, e.g.
        // Android.initiateUpiPayment(...). All four bridges are registered before loadUrl so they
        // exist on the first page.
        mWebView.addJavascriptInterface(new UpiPaymentInterface(), "Android");
        mWebView.addJavascriptInterface(new NotificationSettingsInterface(), "AndroidNotifications");
        mWebView.addJavascriptInterface(new AndroidShareInterface(), "AndroidShare");
        mWebView.addJavascriptInterface(new ScrollStateInterface(), "AndroidScroll");

        mWebView.loadUrl(loadUrl);

        // ── App Update Check ───────────────────────────────────────
        appUpdateManager = new AppUpdateManager(this);
        // The optional and forced update paths differ only in the flag passed to showUpdateDialog;
        // a failed check is logged and the page keeps running.
        appUpdateManager.checkForUpdate(new AppUpdateManager.CheckCallback() {
            @Override
            public void onUpToDate() {
                Log.d(TAG, "App is up to date");
            }

            @Override
            public void onOptionalUpdate(AppUpdateManager.UpdateInfo info) {
                Log.d(TAG, "Optional update available: version " + info.versionName);
                appUpdateManager.showUpdateDialog(info, false);
            }

            @Override
            public void onForceUpdate(AppUpdateManager.UpdateInfo info) {
                Log.d(TAG, "Force update required: version " + info.versionName);
                appUpdateManager.showUpdateDialog(info, true);
            }

            @Override
            public void onCheckFailed() {
                Log.d(TAG, "Update check failed — continuing normally");
            }
        });
    }

    /**
     * Convenience launcher; onCreate reads both extras back to choose the page and the title.
     */
    public static void startActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, goes through the same back handling
        // as the hardware key.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards lifecycle events so the web view can resume its own work alongside the
        // activity.
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity's own pause runs.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (appUpdateManager != null) {
            // The update manager is released before the web view is torn down.
            appUpdateManager.destroy();
        }
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (appUpdateManager != null) {
            // Every result goes to both the update manager and the web view; nothing is filtered
            // by request code here.
            appUpdateManager.onActivityResult(requestCode);
        }

        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onTransactionCompleted(TransactionDetails transactionDetails) {
        Log.d(TAG, "onTransactionCompleted: " + transactionDetails.toString());

        String txnId = transactionDetails.getTransactionId();
        // Falls back to the id generated in initiateUpiPayment when the payment app returned none.
        if (txnId == null || txnId.isEmpty()) txnId = pendingTxnId;

        // SUBMITTED is reported to the page as SUCCESS, the same as SUCCESS itself; every other
        // status becomes FAILURE.
        switch (transactionDetails.getTransactionStatus()) {
            case SUCCESS:
            case SUBMITTED:
                notifyWebUpiResult("SUCCESS", txnId);
                break;
            default:
                notifyWebUpiResult("FAILURE", txnId);
                break;
        }
    }

    @Override
    public void onTransactionCancelled() {
        Log.d(TAG, "UPI payment cancelled by user");
        // A cancellation carries no transaction id, so the page receives an empty string.
        notifyWebUpiResult("CANCELLED", "");
    }

    /**
     * Builds a javascript: call such as javascript:window.onUpiPaymentResult('SUCCESS', 'TID42').
     * A quote in a value, as in O'Brien, becomes O\'Brien so the string literal stays closed.
     */
    private void notifyWebUpiResult(String status, String txnId) {
        // Escape backslashes before quotes so values stay inside the JS string literals
        String js = "javascript:window.onUpiPaymentResult('" +
                status.replace("\\", "\\\\").replace("'", "\\'") +
                "', '" +
                txnId.replace("\\", "\\\\").replace("'", "\\'") +
                "')";

        // Posting moves evaluateJavascript onto the web view's thread. This matters because one
        // caller, the invalid-amount path in initiateUpiPayment, runs on the JavaScript bridge
        // thread.
        mWebView.post(() -> {
            Log.d(TAG, "Notifying web: " + js);
            mWebView.evaluateJavascript(js, null);
        });
    }

    @Override
    public void onBackPressed() {
        // Let the update manager consume the back press first
        if (appUpdateManager != null && appUpdateManager.handleBackPress()) return;
        // When the web view's onBackPressed returns false, handling ends here; the activity closes
        // only when it returns true.
        if (!mWebView.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.d("WebView", "onPageStarted: " + url);
    }

    @Override
    public void onPageFinished(String url) {
        // Any finished load hides the spinner and stops the refresh animation.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // Re-enabled here, then corrected right away by the injected script's first setAtTop call.
        swipeRefreshLayout.setEnabled(true);

        // Listens for scroll in the capture phase, because scrolls of inner elements do not bubble
        // to the document. It removes the previous handler saved in window._sbridge so the same
        // document never gets two. A scroll of the document itself has no scrollTop on its target,
        // so window.scrollY decides. The starting state checks main, then the scrolling element;
        // with both offsets 0 it calls setAtTop(true).
        String scrollBridge =
                "(function(){" +
                        "  function onScroll(e){" +
                        "    var t=e.target;" +
                        "    var scrolled=(t.scrollTop>0)||(window.scrollY>0);" +
                        "    if(window.AndroidScroll)AndroidScroll.setAtTop(!scrolled);" +
                        "  }" +
                        "  document.removeEventListener('scroll',window._sbridge,true);" +
                        "  window._sbridge=onScroll;" +
                        "  document.addEventListener('scroll',window._sbridge,{capture:true,passive:true});" +
                        "  var m=document.querySelector('main')||document.scrollingElement||document.documentElement;" +
                        "  if(window.AndroidScroll)AndroidScroll.setAtTop(m.scrollTop===0&&window.scrollY===0);" +
                        "})()";

        mWebView.evaluateJavascript(scrollBridge, null);
        Log.d("WebView", "onPageFinished: " + url);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // A null or empty suggested name becomes "download".
        String fileName = suggestedFilename != null && !suggestedFilename.isEmpty()
                ? suggestedFilename
                : "download";

        // The toast follows handleDownload's boolean result; no other failure detail reaches the
        // user.
        if (AdvancedWebView.handleDownload(this, url, fileName)) {
            Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onExternalPageRequest(String url) {
        Log.d(TAG, "onExternalPageRequest: " + url);

        // A null or empty URL is dropped without any message.
        if (url == null || url.isEmpty()) return;

        try {
            Intent intent;

            // Only all-lowercase or all-uppercase "intent:" prefixes take this branch; any other
            // casing is opened as a plain view URI below.
            if (url.startsWith("intent:") || url.startsWith("INTENT:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Parsed intents are narrowed before resolving, so the page cannot pick an exact
                // component or selector.
                restrictToBrowsable(intent);
                PackageManager pm = getPackageManager();
                // When no installed app matches, the code first looks for a fallback URL, then a
                // store listing for the named package.
                if (intent.resolveActivity(pm) == null) {
                    String fallback = null;
                    // getStringExtra yields null when the extra is not a String. The raw lookup
                    // below then turns any other stored type into text through String.valueOf.
                    if (intent.getExtras() != null) {
                        fallback = intent.getStringExtra("browser_fallback_url");
                    }
                    if (fallback == null || fallback.isEmpty()) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            Object fb = extras.get("browser_fallback_url");
                            if (fb != null) fallback = String.valueOf(fb);
                        }
                    }

                    // The page chose the fallback, so it opens in a browser, outside the
                    // web view that carries the app's bridges.
                    if (fallback != null && !fallback.isEmpty()) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    }

                    // With no fallback, a named package leads to its store details page; with
                    // neither, the user only sees a toast.
                    String pkg = intent.getPackage();
                    if (pkg != null && !pkg.isEmpty()) {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + pkg));
                    } else {
                        Toast.makeText(this, "No app found to open this link.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } else {
                // Any other scheme, such as upi:, tel: or https:, is opened with a plain view
                // intent.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            // Needed when starting from a non-activity context, and also applied here for every
            // external launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // Raised when nothing can handle the intent, for example a store URI on a device
            // without a store app.
            Log.e(TAG, "No app found for: " + url);
            Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Also covers parse failures from Intent.parseUri; the toast wording is the same for
            // every URL.
            Log.e(TAG, "Failed to open external URL: " + url + " — " + e.getMessage());
            Toast.makeText(this, "Unable to open payment app.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the browsable category and clears the explicit component and selector, so only
     * activities that accept browsable links can match.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    /**
     * Android 13 and above need POST_NOTIFICATIONS at runtime. Below that, or when it is already
     * granted, topics are subscribed right away. Otherwise the system prompt is shown, behind an
     * explanation dialog when the system suggests one, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            subscribeToFirebaseTopic();
            return;
        }

        boolean granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            subscribeToFirebaseTopic();
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.POST_NOTIFICATIONS)) {
            new AlertDialog.Builder(this)
                    .setTitle("Notification permission")
                    .setMessage("This app requires notification permission to deliver push notifications. Please allow notifications.")
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    WebviewActivity.this,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    REQ_CODE_POST_NOTIFICATIONS);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_CODE_POST_NOTIFICATIONS);
        }
    }

    private void subscribeToFirebaseTopic() {
        try {
            // Subscribes to two fixed topics; the try only catches exceptions thrown directly by
            // these calls.
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            FirebaseMessaging.getInstance().subscribeToTopic("allTest");
        } catch (Exception e) {
            Log.e("FCM", "subscribe failed: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_CODE_POST_NOTIFICATIONS) {
            // grantResults may be empty when the request is interrupted, which counts as denied
            // here.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                subscribeToFirebaseTopic();
            } else {
                // After a denial with no rationale suggested, a fresh request would show no
                // prompt, so the dialog sends the user to settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.POST_NOTIFICATIONS)) {
                    new AlertDialog.Builder(this)
                            .setTitle("Enable notifications")
                            .setMessage("Notifications are disabled. To receive notifications, enable them in App Settings.")
                            .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent settingsIntent =
                                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        settingsIntent.setData(
                                                Uri.parse("package:" + getPackageName()));
                                        startActivity(settingsIntent);
                                    } catch (ActivityNotFoundException e) {
                                        // Falls back to the general settings screen if the
                                        // app-details screen cannot be opened.
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }
            }
        }
    }

    /**
     * Exposed to page scripts as "Android". Its methods run on the web view's bridge thread, so UI
     * work is handed to the main thread.
     */
    public class UpiPaymentInterface {

        @JavascriptInterface
        public void initiateUpiPayment(String amount, String upiId, String payeeName) {
            Log.d(TAG, "initiateUpiPayment: amount=" + amount + " upiId=" + upiId);

            String formattedAmount;
            try {
                // Normalises the amount to two decimals with a dot separator: "100" becomes
                // "100.00" and "99.999" becomes "100.00". A non-numeric string ends here with
                // FAILURE and an empty id.
                double parsed = Double.parseDouble(amount);
                formattedAmount = String.format(Locale.US, "%.2f", parsed);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid amount: " + amount);
                notifyWebUpiResult("FAILURE", "");
                return;
            }

            // The id is "TID" followed by the current milliseconds. It is written before the UI
            // task runs and read later as the callback fallback.
            pendingTxnId = "TID" + System.currentTimeMillis();

            runOnUiThread(() -> {
                try {
                    // The same generated id serves as transaction id, reference id and description
                    // suffix; the merchant code is left empty.
                    easyUpiPayment = new EasyUpiPayment.Builder(WebviewActivity.this)
                            .with(PaymentApp.ALL)
                            .setPayeeVpa(upiId)
                            .setPayeeName(payeeName)
                            .setTransactionId(pendingTxnId)
                            .setTransactionRefId(pendingTxnId)
                            .setPayeeMerchantCode("")
                            .setDescription("Payment for Order #" + pendingTxnId)
                            .setAmount(formattedAmount)
                            .build();

                    // Routes the result to onTransactionCompleted or onTransactionCancelled on
                    // this activity.
                    easyUpiPayment.setPaymentStatusListener(WebviewActivity.this);
                    easyUpiPayment.startPayment();

                } catch (Exception e) {
                    // Any exception from building or starting the payment is treated as no UPI
                    // app: a long toast plus FAILURE with an empty id.
                    Log.e(TAG, "Failed to start UPI payment: " + e.getMessage());
                    Toast.makeText(WebviewActivity.this,
                            "No UPI app found. Please install PhonePe, GPay or Paytm.",
                            Toast.LENGTH_LONG).show();
                    notifyWebUpiResult("FAILURE", "");
                }
            });
        }

        @JavascriptInterface
        public boolean isUpiSupported() {
            Intent upiIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
            return upiIntent.resolveActivity(getPackageManager()) != null;
        }
    }

    // ─── NOTIFICATION BRIDGE ──────────────────────────────────────
    public class NotificationSettingsInterface {

        /**
         * Each call opens its own handler, fills in defaults, reads four global types and closes
         * the handler in finally. A missing record reads as enabled, giving JSON such as
         * {"MAIN":true,"GAME":false,"STARLINE":true,"JACKPOT":true}. On a JSON error, whatever
         * keys were already added are returned.
         */
        @JavascriptInterface
        public String getNotificationSettings() {
            NotificationSettingsHandler handler = new NotificationSettingsHandler(WebviewActivity.this);
            handler.initializeDefaultSettings();
            JSONObject json = new JSONObject();
            try {
                NotificationSettings main = handler.getSetting(null, "MAIN");
                NotificationSettings game = handler.getSetting(null, "GAME");
                NotificationSettings starline = handler.getSetting(null, "STARLINE");
                NotificationSettings jp = handler.getSetting(null, "JACKPOT");

                json.put("MAIN", main == null || main.isEnabled());
                json.put("GAME", game == null || game.isEnabled());
                json.put("STARLINE", starline == null || starline.isEnabled());
                json.put("JACKPOT", jp == null || jp.isEnabled());
                Log.d(TAG, "getNotificationSettings: " + json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "getNotificationSettings JSON error: " + e.getMessage());
            } finally {
                handler.close();
            }
            return json.toString();
        }

        @JavascriptInterface
        public boolean getGameSetting(String gameId) {
            NotificationSettingsHandler handler = new NotificationSettingsHandler(WebviewActivity.this);
            try {
                // Per-game settings are stored under the type GAME_SPECIFIC keyed by the game id;
                // a game with no record counts as enabled.
                NotificationSettings setting = handler.getSetting(gameId, "GAME_SPECIFIC");
                return setting == null || setting.isEnabled();
            } finally {
                handler.close();
            }
        }

        @JavascriptInterface
        public void updateGlobalSetting(String type, boolean enabled) {
            NotificationSettingsHandler handler = new NotificationSettingsHandler(WebviewActivity.this);
            try {
                // Global types go through updateSetting, while per-game values go through
                // addSetting; the handler is closed either way.
                handler.updateSetting(new NotificationSettings(type, enabled));
                Log.d("updateGlobalSetting", "Updated global setting: type=" + type + " enabled=" + enabled);
            } finally {
                handler.close();
            }
        }

        @JavascriptInterface
        public void updateGameSetting(String gameId, boolean enabled) {
            NotificationSettingsHandler handler = new NotificationSettingsHandler(WebviewActivity.this);
            try {
                // Each call passes a new record built from the id, the GAME_SPECIFIC type and the
                // flag; no existing-record check happens here.
                handler.addSetting(new NotificationSettings(gameId, "GAME_SPECIFIC", enabled));
                Log.d("updateGameSetting", "Updated game setting: gameId=" + gameId + " enabled=" + enabled);
            } finally {
                handler.close();
            }
        }
    }

    // ─── ANDROID SHARE BRIDGE ─────────────────────────────────────
    public class AndroidShareInterface {

        @JavascriptInterface
        public void shareApp() {
            // Shares fixed promotional text and link through the same chooser as shareText.
            shareContent(
                    "Play SampleApp - India's best online game!",
                    "https://sampleapp.example/");
        }

        @JavascriptInterface
        public void shareText(String title, String url) {
            shareContent(title, url);
        }

        @JavascriptInterface
        public void openUrl(String url) {
            runOnUiThread(() -> {
                try {
                    Intent intent;
                    // Uses the same intent-scheme narrowing as onExternalPageRequest, but with no
                    // resolve check, fallback URL or store redirect; failures only produce a
                    // toast.
                    if (url != null && (url.startsWith("intent:") || url.startsWith("INTENT:"))) {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        restrictToBrowsable(intent);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app found to handle URL: " + url);
                    Toast.makeText(WebviewActivity.this, "No app found to open this link.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open URL: " + url + " — " + e.getMessage());
                    Toast.makeText(WebviewActivity.this, "Unable to open link.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void downloadFile(String url, String filename) {
            runOnUiThread(() -> {
                // A null or empty name becomes "download", as in onDownloadRequested.
                String fileName = filename != null && !filename.isEmpty() ? filename : "download";
                if (AdvancedWebView.handleDownload(WebviewActivity.this, url, fileName)) {
                    Toast.makeText(WebviewActivity.this, "Download started", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WebviewActivity.this, "Download failed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Joins title and URL with a newline into one plain-text extra and always shows the system
         * chooser.
         */
        private void shareContent(String title, String url) {
            runOnUiThread(() -> {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            });
        }
    }

    public class ScrollStateInterface {
        @JavascriptInterface
        public void setAtTop(boolean isAtTop) {
            // Called by the injected scroll script on every scroll event; the swipe layout is
            // changed on the UI thread because bridge calls arrive on another thread.
            runOnUiThread(() -> swipeRefreshLayout.setEnabled(isAtTop));
        }
    }
}
