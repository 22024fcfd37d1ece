/*
 * Builds the Retrofit instance used for calls to the Firebase Cloud Messaging base URL, with Gson
 * for JSON and one shared OkHttp client.
 */
package com.app.papplite.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ApiClient {

    private static Retrofit retrofit = null;

    /**
     * Both timeouts are 6000 seconds, which is 100 minutes, so a stalled request blocks its caller
     * for a long time before failing.
     */
    public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(6000, TimeUnit.SECONDS)
            .connectTimeout(6000, TimeUnit.SECONDS).build();


    public static Retrofit getRetrofit() {
        // Clearing the field first means the null check always passes, so every call builds a new
        // Retrofit; all of them share httpClient.
        retrofit = null;
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://fcm.googleapis.com/fcm/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
        }
        return retrofit;
    }
}
