/*
 * Stand-in for the Android device that runs the app: Robolectric hosts it. Run by stubs/start.sh
 * (not by the normal test run), it does the host's part only: it starts Firebase's init provider,
 * opens the launcher activity that the manifest names, then the activity that one starts, and
 * prints and draws (target/screens/*.png) what each screen shows, the update dialog included.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garvetro.sm.R;
import com.garvetro.sm.WebviewActivity;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        SCREENS.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        show("1-splash", splash, splash.getWindow().getDecorView());

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("  finished: " + splash.isFinishing());
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        ShadowWebView page = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview));
        show("2-webview", web, web.getWindow().getDecorView());
        System.out.println("  loaded URL: " + page.getLastLoadedUrl());

        String answer = null;
        for (int i = 0; i < 200 && answer == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UPI")) {
                if (item.msg.startsWith("App is up to date") || item.msg.startsWith("Optional update")
                        || item.msg.startsWith("Force update") || item.msg.startsWith("Update check failed")) {
                    answer = item.msg;
                }
            }
        }
        System.out.println("  update check: " + answer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("3-update-dialog", web, dialog.getWindow().getDecorView());
            for (int id : new int[]{R.id.tv_update_title, R.id.tv_version_badge, R.id.tv_update_subtitle,
                    R.id.tv_release_notes, R.id.btn_update, R.id.btn_secondary}) {
                TextView view = dialog.findViewById(id);
                if (view.isShown()) {
                    System.out.println("  " + view.getResources().getResourceEntryName(id) + ": " + view.getText());
                }
            }
        } else {
            System.out.println("  no update dialog");
        }
    }

    private static void show(String name, Activity activity, View root) throws IOException {
        System.out.println("Screen " + name + ": " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  drawn to " + file.getPath());
    }
}
