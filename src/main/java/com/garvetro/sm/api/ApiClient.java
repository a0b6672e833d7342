package com.garvetro.sm.api;

import android.os.Handler;
import android.os.Looper;

import com.garvetro.sm.BuildConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * A Retrofit at BuildConfig.Base_URL, unless the system property api.base_url names another
     * server; callbacks arrive on the main thread, as Retrofit delivers them on Android.
     */
    public static Retrofit getClient() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base_url", BuildConfig.Base_URL))
                .callbackExecutor(mainThread::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
