/*
 * Robolectric tests drive WebviewActivity through its WebView's shadow. They call the
 * WebViewClient, WebChromeClient and DownloadListener callbacks that the activity installed, then
 * check what it loaded, started or showed. Each test gets a freshly set up activity from open(),
 * whose fields hold the controller, the activity, its AdvancedWebView and that view's
 * ShadowWebView. Launches are read back with ShadowActivity, toasts with ShadowToast and download
 * requests from the shadowed DownloadManager. The file picker is answered through receiveResult,
 * using a minimal FileChooserParams defined at the end.
 */
package com.garvetro.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private AdvancedWebView webView;
    private ShadowWebView web;

    @Before
    public void open() {
        // setup() runs create, start, resume and visible, so the page load has already started
        // before any test body runs.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        // Drops anything started during setup, so getNextStartedActivity in a test returns only
        // launches caused by that test, and null when there were none.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void pageLoadsWithIndicatorUntilFinishedAndPullToRefreshReloads() throws Exception {
        // Without extras the activity loads its home page; this is the last URL the shadow
        // recorded.
        assertEquals("https://app.sampleapp.example", web.getLastLoadedUrl());
        View indicator = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Refreshing is switched on by hand so the next assertion proves that onPageFinished turns
        // it off.
        swipe.setRefreshing(true);
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertEquals(View.GONE, indicator.getVisibility());
        assertFalse(swipe.isRefreshing());
        // Besides hiding the indicator, finishing the page runs a script that names
        // AndroidScroll.setAtTop.
        assertTrue(web.getLastEvaluatedJavascript().contains("AndroidScroll.setAtTop"));

        // SwipeRefreshLayout has a setter for its refresh listener but no getter, so the private
        // field mListener is read by reflection; if the library renames that field, this throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void startActivityOpensTheGivenPageUnderItsTitle() {
        // The static helper only builds and starts the Intent; the test then feeds that Intent to
        // a second activity to see how its extras are read.
        WebviewActivity.startActivity(activity, "Results", "https://app.sampleapp.example/results");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        AdvancedWebView pageView = page.findViewById(R.id.webview);
        assertEquals("https://app.sampleapp.example/results", shadowOf(pageView).getLastLoadedUrl());
        assertEquals("Results", page.getTitle().toString());
    }

    @Test
    public void webLinksStayWhileOtherSchemesGoToOtherApps() {
        // false means the WebView keeps loading the web page itself; true means the activity
        // handled the scheme by starting another app with ACTION_VIEW and the same data.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.sampleapp.example/next"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:12345"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:12345", started.getDataString());
    }

    @Test
    public void intentLinksResolveOrFallBack() {
        ComponentName payApp = new ComponentName("com.pay.app", "com.pay.app.Pay");
        // The package manager is given a component whose filter matches VIEW with DEFAULT and
        // BROWSABLE for the upi scheme, so an implicit start can resolve to it; implicit
        // startActivity matches only filters that carry DEFAULT.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(payApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("upi");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(payApp, filter);
        ShadowActivity shadowActivity = shadowOf(activity);

        // Four intent links cover the paths in turn: a scheme that resolves, a fallback URL, a
        // named package that is not installed, and nothing to go on.
        activity.onExternalPageRequest("intent://pay?pa=shop@upi#Intent;scheme=upi;package=com.pay.app;end");
        Intent started = shadowActivity.getNextStartedActivity();
        assertEquals("upi://pay?pa=shop@upi", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The fallback URL arrives percent-encoded and must be decoded; it opens in another app
        // rather than in this WebView, so the last loaded URL stays the home page.
        activity.onExternalPageRequest("intent://x#Intent;scheme=nope;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end");
        Intent fallback = shadowActivity.getNextStartedActivity();
        assertEquals("https://fallback.example/", fallback.getDataString());
        assertTrue(fallback.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://app.sampleapp.example", web.getLastLoadedUrl());

        activity.onExternalPageRequest("intent://x#Intent;scheme=nope;package=com.missing.app;end");
        // With no fallback but a package name, the user is sent to a market-scheme details link
        // for that package.
        assertEquals("market://details?id=com.missing.app", shadowActivity.getNextStartedActivity().getDataString());

        activity.onExternalPageRequest("intent://x#Intent;scheme=nope;end");
        // Nothing is launched; only a toast tells the user.
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadGoesToDownloadManager() {
        // The arguments are URL, user agent, content disposition, MIME type and length. The
        // destination file name comes from the content disposition, not from the URL, whose last
        // segment has no extension.
        web.getDownloadListener().onDownloadStart("https://app.sampleapp.example/files/report",
                "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 1024);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/report.pdf"));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksWebHistoryThenLeaves() {
        // Two history entries make canGoBack true, so the first back press goes back within the
        // page rather than closing.
        web.pushEntryToHistory("https://app.sampleapp.example/a");
        web.pushEntryToHistory("https://app.sampleapp.example/b");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once the WebView reports no history, back falls through to the normal behaviour and
        // finishes the activity.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        // The controller needs the lifecycle steps in order, so destroy is reached through pause
        // and stop.
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void pickedFileReachesThePageAndCancelAnswersNothing() {
        // A one-slot array lets the lambda record its argument. The same slot is reused, so the
        // later null proves the callback was called on cancel rather than skipped.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        Uri picked = Uri.parse("content://files/photo.jpg");

        web.getWebChromeClient().onShowFileChooser(webView, callback, new Params());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // RESULT_OK with data carrying one Uri must reach the page as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        web.getWebChromeClient().onShowFileChooser(webView, callback, new Params());
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // Cancel answers the callback with null instead of leaving it unanswered.
        assertNull(received[0]);
    }

    /**
     * FileChooserParams is abstract, so this gives fixed answers: single-file open mode, images
     * only, no capture, and a GET_CONTENT intent for images.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }
}
