/*
 * Declares the Retrofit GET call that fetches app update information.
 */
package com.garvetro.sm.api;

import com.garvetro.sm.models.AppUpdateResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiInterface {

    @GET("api/get_app_update")
    Call<AppUpdateResponse> getAppUpdate();
}
