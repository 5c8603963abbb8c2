/*
 * Runs the launch check that decides where the app opens, using the billing library, a geo lookup
 * and shared preferences. onCreate records session and install data and opens a billing
 * connection; when setup succeeds, subscription prices are cached and owned subscriptions are
 * checked, acknowledged and turned into the "is_purchase_premium" flag. Every billing outcome
 * funnels into continueWithPurchase, which stores the "is_from_china" flag and then asks
 * SubscriptionManager to refresh the subscription. Its callback chooses between the
 * expired-subscription screen and openNextScreen, which after a one-second delay opens
 * MainActivity or WelcomeActivity and finishes the splash.
 */
package com.ixrirel.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brirovia.analytics.OneFlow;
import com.ixrirel.Activity.Authentication.SubscriptionExpireActivity;
import com.ixrirel.Activity.Authentication.WelcomeActivity;
import com.ixrirel.AppUtils;
import com.ixrirel.MainActivity;
import com.ixrirel.R;
import com.ixrirel.network.ApiClient;
import com.ixrirel.network.ApiService;
import com.ixrirel.network.FetchResult;
import com.ixrirel.subscription.SharedPrefs;
import com.ixrirel.subscription.StateHolder;
import com.ixrirel.subscription.SubscriptionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Stays null until startBillingConnection builds it, so checkPurchases may only run from the
     * setup callback, after the client exists.
     */
    private BillingClient billingClient = null;
    private FirebaseAnalytics analytics;

    /**
     * Each client built in startBillingConnection is given this listener as its purchases-updated
     * callback.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            if(result.getResponseCode() == 0 && purchases != null) {
                for(Purchase purchase : purchases) {

                }
            } else if(result.getResponseCode() == 7) {
                startBillingConnection();
            }
        }
    };

    /**
     * Runs the geo lookup only when a network is available, and calls proceedAfterPurchase on
     * every path (success, HTTP error, failure, offline), so the launch flow always continues.
     */
    private void checkChinaAndProceed(final Purchase purchase) {
        if(AppUtils.isNetworkAvailable(SplashActivity.this)) {
            ApiService service = ApiClient.createApiService();
            Call<FetchResult> call = service.fetchByUrl(ApiClient.geoUrl);
            call.enqueue(new Callback<FetchResult>() {
                @Override
                public void onResponse(Call<FetchResult> call, Response<FetchResult> response) {
                    if(response.isSuccessful()) {
                        // The flag becomes true only when the body's content is "success" and its
                        // content type is "China"; any other successful reply stores false.
                        if("success".equals(response.body().getContent()) && "China".equals(response.body().getContentType())) {
                            SharedPrefs.putBoolean(SplashActivity.this, "is_from_china", true);
                        } else {
                            SharedPrefs.putBoolean(SplashActivity.this, "is_from_china", false);
                        }
                    } else {
                        SharedPrefs.putBoolean(SplashActivity.this, "is_from_china", false);
                    }
                    proceedAfterPurchase(purchase);
                }

                @Override
                public void onFailure(Call<FetchResult> call, Throwable t) {
                    proceedAfterPurchase(purchase);
                }
            });
        } else {
            proceedAfterPurchase(purchase);
        }
    }

    private void proceedAfterPurchase(Purchase purchase) {
        if(AppUtils.isNetworkAvailable(SplashActivity.this)) {
            // The stored email address, not "user_id", is what gets passed to SubscriptionManager
            // as the user identifier.
            String userId = SharedPrefs.getString2(SplashActivity.this,"user_email_address" , null);
            boolean isPremium = SharedPrefs.getBoolean2(SplashActivity.this, "is_purchase_premium", false);
            boolean isPurchased = false;
            String productId = "";
            boolean isAutoRenew = false;
            String expiryTimestamp = "null";
            // Purchase details are reported only when a purchase exists and the premium flag is
            // already set; with a null purchase the call sends isPurchased false, an empty product
            // id and the string "null" as expiry.
            if(purchase != null && isPremium) {
                isPurchased = true;
                productId = purchase.getSku();
                isAutoRenew = purchase.isAutoRenewing();
                // The boolean tells getSubscriptionExpiry whether the purchase is the yearly
                // product; its result is turned into a String by the empty-string concatenation.
                expiryTimestamp = AppUtils.getSubscriptionExpiry(purchase , "com.ixrirel.yearly".equals(purchase.getSku())) + "";
            }
            SubscriptionManager.refreshSubscription(SplashActivity.this, userId, isPurchased, productId, "google",
                    isAutoRenew, expiryTimestamp, new SubscriptionManager.SubscriptionCallback() {
                @Override
                public void onActive(String userId, boolean isPurchased, String payment_source, String productId, boolean isAutoRenew, String expiryTimestamp) {
                    // A premium user always goes to the next screen; a non-premium user who has a
                    // "user_id" and whose callback expiry is neither empty nor "0" sees the
                    // expired screen; everyone else goes to the next screen.
                    if(SharedPrefs.getBoolean2(SplashActivity.this ,  "is_purchase_premium" , false)) {
                        openNextScreen();
                    } else {
                        if(!AppUtils.isNullOrEmpty(SharedPrefs.getString2(SplashActivity.this, "user_id", null))) {
                            if (!AppUtils.isNullOrEmpty(expiryTimestamp) && !expiryTimestamp.equals("0")) {
                                openSubscriptionExpired(payment_source, expiryTimestamp);
                            } else {
                                openNextScreen();
                            }
                        } else {
                            openNextScreen();
                        }
                    }
                }

                @Override
                public void onInactive(String userId, boolean isPurchased, String payment_source, String productId, boolean isAutoRenew, String expiryTimestamp) {
                    if(SharedPrefs.getBoolean2(SplashActivity.this ,  "is_purchase_premium" , false)) {
                        openNextScreen();
                    } else {
                        if(!AppUtils.isNullOrEmpty(SharedPrefs.getString2(SplashActivity.this, "user_id", null))) {
                            if (!AppUtils.isNullOrEmpty(expiryTimestamp) && !expiryTimestamp.equals("0")) {
                                openSubscriptionExpired(payment_source, expiryTimestamp);
                            } else {
                                openNextScreen();
                            }
                        } else {
                            openNextScreen();
                        }
                    }
                }
            });
        } else {
            // With no network the subscription refresh is skipped and only the stored flags decide
            // the next screen.
            openNextScreen();
        }
    }

    private void startBillingConnection() {
        // Pending purchases are enabled on the builder, and the client is stored in the field
        // before connecting so later callbacks can use it.
        BillingClient.Builder build = BillingClient.newBuilder(this);
        build.setListener(purchaseListener);
        build.enablePendingPurchases();
        billingClient = build.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Code 0 is BillingResponseCode.OK; any other setup result, or a disconnect, skips
                // price and purchase checks and continues with a null purchase.
                if (result.getResponseCode() == 0) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("com.ixrirel.yearly");
                    skuList.add("com.ixrirel.monthly");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType("subs");
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // A null or empty detail list only skips caching the prices; the
                            // purchase check still runs.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                try {

                                    // Each product's localized price string goes under its own
                                    // preference key, e.g. the yearly product under
                                    // "amount_price_yearly_subscription", for later screens to
                                    // display.
                                    for(int i = 0; i < skuDetailsList.size(); i++) {
                                        SkuDetails skuDetails = skuDetailsList.get(i);
                                        if(skuDetails.getSku().equals("com.ixrirel.yearly")) {
                                            SharedPrefs.putString(SplashActivity.this, "amount_price_yearly_subscription", skuDetails.getPrice());
                                        } else if(skuDetails.getSku().equals("com.ixrirel.monthly")) {
                                            SharedPrefs.putString(SplashActivity.this, "amount_price_monthly_subscription", skuDetails.getPrice());
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                checkPurchases();
                            } else {
                                checkPurchases();
                            }
                        }
                    });
                } else {
                    continueWithPurchase(null);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                continueWithPurchase(null);
            }
        });
    }

    private void configureOneFlow() {
        String key = getResources().getString(R.string.one_flow_api_key);
        OneFlow.configure(getApplicationContext(), key);
    }

    /**
     * Callers pass only a non-empty expiry other than "0", holding Unix seconds; it is multiplied
     * by 1000 for Date, so "1000" becomes 1,000,000 ms before formatting as yyyy/MM/dd.
     */
    private void openSubscriptionExpired(String paymentSource, String expiryDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        long timestamp = 0;
        if(!AppUtils.isNullOrEmpty(expiryDate)) {
            timestamp = Long.parseLong(expiryDate);
        }
        String date = null;
        if(timestamp != 0) {
            date = formatter.format(new Date(timestamp*1000));
        }
        Intent intent = new Intent(SplashActivity.this, SubscriptionExpireActivity.class);
        intent.putExtra("emailAddress", SharedPrefs.getString2(SplashActivity.this , "user_email_address" , ""));
        intent.putExtra("plan", paymentSource);
        intent.putExtra("date", date);
        startActivity(intent);
        finish();
    }

    /**
     * After 1000 ms, only a user with both the premium flag and a non-empty "user_id" reaches
     * MainActivity; every other combination opens WelcomeActivity, and the splash finishes either
     * way.
     */
    private void openNextScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(SharedPrefs.getBoolean2(SplashActivity.this , "is_purchase_premium" , false)) {
                    if(!AppUtils.isNullOrEmpty(SharedPrefs.getString2(SplashActivity.this, "user_id", null))) {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        SplashActivity.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                        SplashActivity.this.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    SplashActivity.this.startActivity(intent);
                }
                SplashActivity.this.finish();
            }
        }, 1000);
    }

    /**
     * Keeps the premium flag only for a "stripe" or "apple" subscription whose stored expiry, in
     * seconds, is positive and still in the future; e.g. with now at 100, expiry 150 returns
     * early, while expiry 90, "0", an unparsable value or a "google" source clears the flag.
     */
    private void clearExpiredPremium() {
        String paymentSource = SharedPrefs.getString2(SplashActivity.this, "payment_source", null);
        String expiryDate = SharedPrefs.getString2(SplashActivity.this, "subscription_expiration", null);
        if(!AppUtils.isNullOrEmpty(paymentSource) && (paymentSource.equals("stripe") || paymentSource.equals("apple"))
                && !AppUtils.isNullOrEmpty(expiryDate)) {
            try {
                long timestamp = Long.parseLong(expiryDate);
                if(timestamp > 0) {
                    long timeStampNow = System.currentTimeMillis() / 1000;
                    if(timeStampNow < timestamp) {
                        return;
                    }
                }
            } catch (Exception e) {}
        }
        SharedPrefs.putBoolean(SplashActivity.this , "is_purchase_premium" , false);
    }

    public void checkPurchases() {
        // queryPurchases answers synchronously from the connected client, so this must run after a
        // successful setup.
        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
        if (result.getResponseCode() == 0 && result.getPurchasesList() != null) {
            if(result.getPurchasesList().size() > 0) {
                for(int i = 0; i < result.getPurchasesList().size(); i++) {
                    final Purchase purchase = result.getPurchasesList().get(i);

                    // Only the yearly and monthly products count; any other subscription is
                    // handled like having none.
                    if(purchase.getSku().equals("com.ixrirel.yearly") || purchase.getSku().equals("com.ixrirel.monthly")) {

                        // A purchase in any state other than PURCHASED, such as pending, does not
                        // grant premium and falls back to the stored Stripe or Apple expiry check.
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Acknowledgement is asynchronous; the premium flag and analytics
                            // event are set only on an OK reply, but the flow continues with this
                            // purchase whatever the reply.
                            if(!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams.Builder consume = AcknowledgePurchaseParams.newBuilder();
                                consume.setPurchaseToken(purchase.getPurchaseToken());
                                AcknowledgePurchaseParams acknowledge = consume.build();
                                billingClient.acknowledgePurchase(acknowledge, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        if(result.getResponseCode() == 0) {
                                            SharedPrefs.putBoolean(SplashActivity.this , "is_purchase_premium" , true);

                                            Bundle bundle = new Bundle();

                                            // The event name is "buy_" plus StateHolder.current
                                            // with dots turned into underscores, e.g. "a.b" gives
                                            // "buy_a_b".
                                            SplashActivity.this.analytics.logEvent("buy_" + StateHolder.current.replace(".", "_"), bundle);

                                            Map<String, String> payload = new HashMap<>();

                                        }
                                        continueWithPurchase(purchase);
                                    }
                                });
                            } else {
                                // An already acknowledged purchase grants premium at once and
                                // continues without another billing call.
                                SharedPrefs.putBoolean(this , "is_purchase_premium" , true);
                                continueWithPurchase(purchase);
                            }
                        } else {
                            clearExpiredPremium();
                            continueWithPurchase(null);
                        }
                    } else {
                        clearExpiredPremium();
                        continueWithPurchase(null);
                    }
                }
            } else {
                clearExpiredPremium();
                continueWithPurchase(null);
            }
        } else {
            clearExpiredPremium();
            continueWithPurchase(null);
        }
    }

    /**
     * Single entry point into the geo lookup and subscription refresh that follow the billing
     * check.
     */
    public void continueWithPurchase(Purchase purchase){
        checkChinaAndProceed(purchase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        analytics = FirebaseAnalytics.getInstance(SplashActivity.this);

        // Lets the layout draw behind a transparent status bar: API 19–20 use the
        // translucent-status flag, while API 21+ clear it and set the status bar color to
        // transparent.
        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= Build.VERSION_CODES.KITKAT) {
            if(sdkVersion >= Build.VERSION_CODES.KITKAT && sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }
            if(sdkVersion >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }

        configureOneFlow();

        // Resets this flag on every launch so a value left from an earlier session does not carry
        // over.
        SharedPrefs.putBoolean(SplashActivity.this , getString(R.string.from_subscription_activity) , false);

        startBillingConnection();

        try {
            // Counts launches; MenuActivity reports this number as the session ID in its support
            // email.
            int countSessionApp = SharedPrefs.getInteger(this, "count_session_app", 0) + 1;
            SharedPrefs.putInteger(this, "count_session_app", countSessionApp);

            long appInstallTime = SharedPrefs.getLong2(this, "app_installed_time_in_millis", -1L);
            // -1 is the "never stored" default, so the first launch stores the install time, which
            // MenuActivity falls back on, and marks the user as new.
            if(appInstallTime == -1) {
                SharedPrefs.putLong2(this, "app_installed_time_in_millis", System.currentTimeMillis());

                SharedPrefs.putBoolean(this, "is_new_user", true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
