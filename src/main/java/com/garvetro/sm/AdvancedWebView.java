/*
 * Wires a WebView so that http and https links load in place, while links with other schemes and
 * every download are handed to one Listener. It also sends the page's file inputs through the host
 * Activity's picker. setListener must run first, because it installs the clients and captures the
 * Activity. The Activity then has to forward its results to onActivityResult, since
 * fileUploadCallback is the state shared between the chooser request and the answer.
 * handleDownload is static, and a listener can call it with the guessed file name.
 */
package com.garvetro.sm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that keeps web links in the view, hands other schemes and downloads to its Listener,
 * and opens the page's file chooser through the host activity.
 */
public class AdvancedWebView extends WebView {

    /**
     * Each method receives one WebView event that setListener forwards, with the arguments passed
     * through as the WebView gave them.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onPageError(int errorCode, String description, String failingUrl);
        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
        void onExternalPageRequest(String url);
    }

    /**
     * The Activity result carrying this code is the only one onActivityResult answers, so the host
     * should not use it for other requests.
     */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * The page's unanswered chooser request, if any, which is set by onShowFileChooser and cleared
     * once onActivityResult answers it.
     */
    private ValueCallback<Uri[]> fileUploadCallback;

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setListener(Activity activity, Listener listener) {
        // Calling setListener again replaces the clients installed here, and the new listener and
        // Activity take over.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLUtil.isNetworkUrl accepts http and https, and returning false lets the
                // WebView load those itself. For example, "tel:123" goes to onExternalPageRequest,
                // and returning true stops the WebView from trying to load it.
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                }
                listener.onExternalPageRequest(url);
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A previous request that was never answered gets null first, so that page is not
                // left waiting when the new callback takes its place.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = callback;
                activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
                // Returning true tells the WebView the chooser is being handled and the callback
                // will be answered later.
                return true;
            }
        });

        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                listener.onDownloadRequested(url,
                        URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent));
    }

    /**
     * Hands the file(s) picked for the page back to it; a cancel answers it with nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result can be forwarded here, because other request codes, or a result with no
        // pending request, fall through untouched.
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // A multi-select arrives as ClipData, and a single pick may come only as getData.
            // Picking two images therefore yields an array of two URIs.
            ClipData clip = intent.getClipData();
            if (clip != null) {
                result = new Uri[clip.getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = clip.getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                result = new Uri[]{intent.getData()};
            }
        }
        fileUploadCallback.onReceiveValue(result);
        // Clearing the callback means a repeated result for the same request is ignored rather
        // than answering the page twice.
        fileUploadCallback = null;
    }

    /**
     * Goes back in the web history and returns false when it can; true leaves the back press to
     * the activity.
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Enqueues the file with DownloadManager into the public Downloads folder.
     */
    public static boolean handleDownload(Context context, String url, String fileName) {
        // Any failure is logged and reported as false instead of being thrown. For example,
        // DownloadManager.Request rejects URLs that are not http or https.
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The system notification stays visible after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            return true;
        } catch (Exception e) {
            Log.e("AdvancedWebView", "Download failed: " + e.getMessage());
            return false;
        }
    }
}
