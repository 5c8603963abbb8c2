package com.ixrirel.network;

import com.ixrirel.Model.Register;
import com.ixrirel.Model.SendOtp;
import com.ixrirel.Model.SubscriptionStatus;
import com.ixrirel.Model.VerifyOTP;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.z.a;
import retrofit2.z.f_2;
import retrofit2.z.i_2;
import retrofit2.z.o;
import retrofit2.z.y;

/**
 * Every path is relative to ApiClient.baseUrl.
 */
public interface ApiService {


    @o("v1/register")
    Call<Register> register(@a HashMap<String,Object> data);

    @o("v1/sendOTP")
    Call<SendOtp> sendOtp(@a HashMap<String,Object> data);

    @o("v1/verifyOTP")
    Call<VerifyOTP> verifyOtp(@a HashMap<String,Object> data);

    @o("v1/getSubscriptionStatus")
    Call<SubscriptionStatus> getSubscriptionStatus(@a HashMap<String,Object> data);

    @o("v1/updateSubscriptionStatus")
    Call<SubscriptionStatus> updateSubscriptionStatus(@i_2("Authorization") String authToken, @a HashMap<String,Object> data);

    /**
     * Takes its target as a String argument rather than a fixed path.
     */
    @f_2
    Call<FetchResult> fetchByUrl(@y String url);

}
