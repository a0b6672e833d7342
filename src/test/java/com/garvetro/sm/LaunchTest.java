/*
 * Checks the launch path: Splash has no action bar, goes fullscreen, and is still open after the
 * first idle. After 1.5 seconds and another idle it has finished and started WebviewActivity. That
 * activity is then built from the exact intent Splash sent, and it must load the web app's URL.
 */
package com.garvetro.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensWebviewActivityWhichLoadsTheWebApp() throws Exception {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        assertNull(splash.get().getSupportActionBar());
        assertTrue((splash.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Running the tasks already due must not end the splash yet.
        assertFalse(splash.get().isFinishing());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());

        // Building from the started intent checks that what Splash sends is enough to open the web
        // app.
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        AdvancedWebView webView = web.findViewById(R.id.webview);
        assertEquals("https://app.sampleapp.example", shadowOf(webView).getLastLoadedUrl());
    }
}
