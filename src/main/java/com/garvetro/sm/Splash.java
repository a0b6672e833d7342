package com.garvetro.sm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {
    /**
     * Multiplied by 100 in doSomeTasks, giving a 1200 ms delay.
     */
    private static final int SLEEP_TIME = 12;
    private MainLauncher launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        launcher = new MainLauncher();
        launcher.execute();
    }

    @Override
    public void onDestroy() {
        // Back or a rotation during the delay must not open the main screen from this instance.
        launcher.cancel(true);
        super.onDestroy();
        View view = findViewById(R.id.splash_root_view);
        if (view != null) {
            // Drops the background drawable so the finished activity releases it.
            view.setBackgroundDrawable(null);
        }
    }

    // -- Inner classes ------------------------------------------------------

    /**
     * This AsyncTask will start the main activity and will close the splash screen activity
     */
    private class MainLauncher extends AsyncTask<Void, Void, Boolean> {

        /**
         * The system calls this to perform work in a worker thread
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            // Sleep for some time
            doSomeTasks();
            return true;
        }

        /**
         * The system calls this to perform work in the UI thread
         * and delivers the result from doInBackground()
         *
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            // Runs on the UI thread once the delay ends, unless onDestroy cancelled the task.
            Intent i=new Intent(Splash.this,WebviewActivity.class);
            startActivity(i);

            // Finishing the splash keeps Back from returning to it.
            finish();
        }

        private void doSomeTasks(){
            try {
                Thread.sleep(SLEEP_TIME * 100);
            } catch (InterruptedException e) {
                // The interrupt comes from the cancel in onDestroy, which also skips onPostExecute.
                e.printStackTrace();
            }
        }

    }
}
