/*
 * Retrofit endpoints for the backend. Five POST calls send a HashMap serialized as the JSON body,
 * and updateSubscriptionStatus also sends an Authorization header. fetchByUrl issues a GET to an
 * absolute URL that bypasses the base URL and parses the reply as FetchResult.
 */
package com.ixrirel.network;

import com.ixrirel.Model.Register;
import com.ixrirel.Model.SendOtp;
import com.ixrirel.Model.SubscriptionStatus;
import com.ixrirel.Model.VerifyOTP;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {


    @POST("v1/register")
    Call<Register> register(@Body HashMap<String,Object> data);

    @POST("v1/sendOTP")
    Call<SendOtp> sendOtp(@Body HashMap<String,Object> data);

    @POST("v1/verifyOTP")
    Call<VerifyOTP> verifyOtp(@Body HashMap<String,Object> data);

    @POST("v1/getSubscriptionStatus")
    Call<SubscriptionStatus> getSubscriptionStatus(@Body HashMap<String,Object> data);

    @POST("v1/updateSubscriptionStatus")
    Call<SubscriptionStatus> updateSubscriptionStatus(@Header("Authorization") String authToken, @Body HashMap<String,Object> data);

    @GET
    Call<FetchResult> fetchByUrl(@Url String url);

}
