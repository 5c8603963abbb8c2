/*
 * Builds an ApiService for baseUrl. Gson converts the JSON bodies and an OkHttp client allows 40
 * seconds each for connect, write and read. Each call creates a new client and Retrofit instance,
 * so callers that want to share one should keep the returned service.
 */
package com.ixrirel.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Public and mutable, so a change affects only services created afterwards. Retrofit needs it
     * to end with "/".
     */
    public static String baseUrl = "https://service.example/api/";

    /**
     * The address that SplashActivity asks for the caller's country.
     */
    public static String geoUrl = "http://ip-api.com/json";

    public static ApiService createApiService() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(okHttpClient);
        builder.baseUrl(baseUrl);

        Retrofit retrofit = builder.build();
        return retrofit.create(ApiService.class);
    }
}
