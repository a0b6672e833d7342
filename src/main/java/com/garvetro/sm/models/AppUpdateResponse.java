/*
 * Gson envelope of the update API reply; only the nested data object is exposed, not status or
 * message.
 */
package com.garvetro.sm.models;

import com.google.gson.annotations.SerializedName;

public class AppUpdateResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private AppUpdateData data;

    public AppUpdateData getData() { return data; }
}
