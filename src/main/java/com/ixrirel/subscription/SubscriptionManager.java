/*
 * Synchronizes a user's subscription state between a backend API, local preferences and a
 * Firestore document, and reports the result through a two-method callback. refreshSubscription
 * asks the backend for the stored status and decides whose values win. checkSubscription pushes
 * values to the backend. Both lead into reloadFirebaseUser, which signs in anonymously and then
 * hands off to saveToFirestore. A chain reports onActive only when the Firestore write succeeds;
 * network, sign-in and write failures report onInactive.
 */
package com.ixrirel.subscription;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ixrirel.AppUtils;
import com.ixrirel.Model.SubscriptionStatus;
import com.ixrirel.network.ApiClient;
import com.ixrirel.network.ApiService;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionManager {

    /**
     * onActive means the chain succeeded through the Firestore write, not that the subscription is
     * active; the active argument carries that and can be false. Both methods receive the values
     * from the last step reached, and after refreshSubscription these may be the server's values
     * rather than the caller's.
     */
    public interface SubscriptionCallback {
        void onActive(String email, boolean active, String planId, String source, boolean autoRenew, String expiration);
        void onInactive(String email, boolean active, String planId, String source, boolean autoRenew, String expiration);
    }

    /**
     * Sends the given values to the backend with the stored access token as a bearer credential.
     * On an accepted response it mirrors the same values into Firestore through
     * reloadFirebaseUser. Retrofit's enqueue runs the request asynchronously, so this method
     * returns before any callback fires.
     */
    public static void checkSubscription(
            Activity activity,
            String email,
            boolean active,
            String planId,
            String source,
            boolean autoRenew,
            String expiration,
            SubscriptionCallback callback) {
        ApiService apiService = ApiClient.createApiService();

        HashMap<String, Object> inputData = new HashMap<>();
        inputData.put("auto_renew", autoRenew);
        // The expiration is sent as a number: a null or empty string becomes 0, and "123" becomes
        // the long 123. A non-numeric value makes Long.parseLong throw NumberFormatException
        // synchronously, before any request is sent.
        inputData.put("expiration_date", !AppUtils.isNullOrEmpty(expiration) ? Long.parseLong(expiration) : 0);
        inputData.put("is_subscription_active", active);
        inputData.put("payment_source", source);
        inputData.put("subscription_plan_id", planId);


        String user_access_token = SharedPrefs.getString2(activity, "user_access_token", null);
        Call<SubscriptionStatus> call = apiService.updateSubscriptionStatus("Bearer " + user_access_token, inputData);
        call.enqueue(new Callback<SubscriptionStatus>() {
            @Override
            public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
                // Acceptance needs both a successful HTTP status and a non-empty message in the
                // body. A success status with an empty message takes the onInactive path.
                if (response.isSuccessful() && !AppUtils.isNullOrEmpty(response.body().getMessage())) {
                    SubscriptionManager.reloadFirebaseUser(activity, email, active, planId, source, autoRenew, expiration, callback);
                } else {
                    callback.onInactive(email, active, planId, source, autoRenew, expiration);
                }
            }

            @Override
            public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
                callback.onInactive(email, active, planId, source, autoRenew, expiration);
            }
        });
    }

    /**
     * Fetches the stored status for the saved user_id and decides which values to keep. With no
     * saved user_id, it skips the backend and goes straight to the Firestore step with the
     * caller's values.
     */
    public static void refreshSubscription(
            Activity activity,
            String email,
            boolean active,
            String planId,
            String source,
            boolean autoRenew,
            String expiration,
            SubscriptionCallback callback) {
        ApiService apiService = ApiClient.createApiService();
        HashMap<String, Object> inputData = new HashMap<>();
        String user_id = SharedPrefs.getString2(activity, "user_id", null);
        if (!AppUtils.isNullOrEmpty(user_id)) {
            inputData.put("id", user_id);
            Call<SubscriptionStatus> call = apiService.getSubscriptionStatus(inputData);
            call.enqueue(new Callback<SubscriptionStatus>() {
                @Override
                public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getResult() != null) {
                        String new_email = email;
                        String new_source = response.body().getResult().getPayment_source();
                        // When the backend reports a stripe or apple source, its values replace
                        // the caller's: they are cached locally and then written to Firestore. Any
                        // other source, including none, goes to the else branch.
                        if (!AppUtils.isNullOrEmpty(new_source) && (new_source.equals("stripe") || new_source.equals("apple"))) {
                            boolean new_active = response.body().getResult().isIs_subscription_active();
                            // Both branches store the same source and expiration and differ only
                            // in the premium flag, which mirrors new_active.
                            if (new_active) {
                                SharedPrefs.putBoolean(activity, "is_purchase_premium", true);
                                SharedPrefs.putString(activity, "payment_source", new_source);
                                SharedPrefs.putString(activity, "subscription_expiration", response.body().getResult().getExpiration_date());
                            } else {
                                SharedPrefs.putBoolean(activity, "is_purchase_premium", false);
                                SharedPrefs.putString(activity, "payment_source", new_source);
                                SharedPrefs.putString(activity, "subscription_expiration", response.body().getResult().getExpiration_date());
                            }
                            String new_planId = response.body().getResult().getSubscription_plan_id();
                            boolean new_autoRenew = response.body().getResult().isAuto_renew();
                            String new_expiration = response.body().getResult().getExpiration_date();
                            SubscriptionManager.reloadFirebaseUser(activity, new_email, new_active, new_planId, new_source, new_autoRenew, new_expiration, callback);
                        } else {
                            // For any other source, the backend's source and expiration are still
                            // cached before the method decides what to send back.
                            SharedPrefs.putString(activity, "payment_source", new_source);
                            SharedPrefs.putString(activity, "subscription_expiration", response.body().getResult().getExpiration_date());
                            // If the caller reports an active subscription, the caller's own
                            // values are sent back to the backend unchanged.
                            if (active) {
                                SubscriptionManager.checkSubscription(activity, email, active, planId, source, autoRenew, expiration, callback);
                            } else {
                                // With the caller inactive, the backend's plan, auto-renew and
                                // expiration are sent back together with active false. This
                                // expiration string then goes through Long.parseLong in
                                // checkSubscription.
                                String curr_planId = response.body().getResult().getSubscription_plan_id();
                                boolean curr_autoRenew = response.body().getResult().isAuto_renew();
                                String curr_expiration = response.body().getResult().getExpiration_date();
                                if (!active) {
                                    SharedPrefs.putBoolean(activity, "is_purchase_premium", false);
                                    // Storing null removes the key, which undoes the expiration
                                    // saved a few lines above, so later reads get their default.
                                    SharedPrefs.putString(activity, "subscription_expiration", null);
                                }
                                SubscriptionManager.checkSubscription(activity, email, active, curr_planId, new_source, curr_autoRenew, curr_expiration, callback);
                            }

                        }
                    } else {
                        callback.onInactive(email, active, planId, source, autoRenew, expiration);
                    }
                }

                @Override
                public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
                    callback.onInactive(email, active, planId, source, autoRenew, expiration);
                }
            });
        } else {
            reloadFirebaseUser(activity, email, active, planId, source, autoRenew, expiration, callback);
        }
    }

    /**
     * Writes the subscription fields to users/{uid} for the signed-in Firebase user. set replaces
     * the whole document, so any field left out of this map is dropped. Email and userId are
     * included only when non-empty, so an earlier stored value disappears when they are missing
     * now.
     */
    private static void saveToFirestore(
            Activity activity,
            String email,
            FirebaseAuth auth,
            boolean active,
            String planId,
            String source,
            boolean autoRenew,
            String expiration,
            SubscriptionCallback callback) {
        try {
            FirebaseUser user = auth.getCurrentUser();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            String mDeviceId = Settings.Secure.getString(
                    activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            Map<String, Object> data = new HashMap<>();
            data.put("is_subscription_active", active);
            data.put("subscription_plan_id", planId);
            data.put("payment_source", source);
            data.put("auto_renew", autoRenew);
            // The expiration is stored here as the raw string, while checkSubscription sends it to
            // the backend as a number.
            data.put("expiration_date", expiration);
            if (!AppUtils.isNullOrEmpty(email)) data.put("email", email);
            String user_id = SharedPrefs.getString2(activity, "user_id", null);
            if (!AppUtils.isNullOrEmpty(user_id)) data.put("userId", user_id);

            db.collection("users")
                    .document(user.getUid())
                    .set(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            callback.onActive(email, active, planId, source, autoRenew, expiration);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.onInactive(email, active, planId, source, autoRenew, expiration);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onInactive(email, active, planId, source, autoRenew, expiration);
        }
    }

    /**
     * Signs in anonymously to get a Firebase user whose uid names the Firestore document, and
     * continues to saveToFirestore only if sign-in succeeds. An unsuccessful task reports
     * onInactive with the values unchanged.
     */
    public static void reloadFirebaseUser(Activity activity,
                                          String email,
                                          boolean active,
                                          String planId,
                                          String source,
                                          boolean autoRenew,
                                          String expiration,
                                          SubscriptionCallback callback) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInAnonymously()
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            SubscriptionManager.saveToFirestore(activity, email, auth, active, planId, source, autoRenew, expiration, callback);
                        } else {
                            callback.onInactive(email, active, planId, source, autoRenew, expiration);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onInactive(email, active, planId, source, autoRenew, expiration);
                    }
                });
    }
}
