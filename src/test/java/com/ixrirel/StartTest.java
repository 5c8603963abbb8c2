/*
 * Robolectric tests of SplashActivity's start-up routing. Each test prepares shared preferences,
 * the local server or the billing classes, then launches the splash screen and follows it to the
 * screen it is expected to open. It then checks what start-up stored. The server's country table
 * is shared through AppHarness.server(), so close() empties it after each test. One test redirects
 * ApiClient.baseUrl and restores it in a finally block.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brirovia.analytics.sdkdb.SDKDB;
import com.ixrirel.Activity.Authentication.SubscriptionExpireActivity;
import com.ixrirel.Activity.Authentication.WelcomeActivity;
import com.ixrirel.Activity.SplashActivity;
import com.ixrirel.Model.Register;
import com.ixrirel.Model.SubscriptionStatus;
import com.ixrirel.network.ApiClient;
import com.ixrirel.subscription.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * Job 1: SplashActivity sets the app up and opens the screen that fits the user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
        // Without this, a country put in the shared server's map would carry into later tests, for
        // example flagging every caller as in China.
        AppHarness.server().countries.clear();
    }

    @Test
    public void newUserGetsSdkSessionPricesAndWelcome() {
        SplashActivity splash = harness.launch(SplashActivity.class);
        harness.follow(splash, WelcomeActivity.class);

        // Opens the analytics database directly to confirm that start-up created a user with an
        // id, and closes it right after the check because this test opened it.
        SDKDB sdk = harness.sdkDatabase();
        assertNotNull(sdk.userDAO().getUser().getAnalytic_user_id());
        sdk.close();
        // After one launch the test expects a session count of 1, the new-user flag, both prices
        // as the billing product list gives them, and no China flag while the countries map is
        // empty.
        assertEquals(1, (int) SharedPrefs.getInteger(harness.app, "count_session_app", 0));
        assertTrue(SharedPrefs.getBoolean2(harness.app, "is_new_user", false));
        assertEquals("$59.99", SharedPrefs.getString2(harness.app, "amount_price_yearly_subscription", null));
        assertEquals("$9.99", SharedPrefs.getString2(harness.app, "amount_price_monthly_subscription", null));
        assertFalse(SharedPrefs.getBoolean2(harness.app, "is_from_china", true));
    }

    @Test
    public void geoLookupFlagsACallerInChina() {
        // Maps the loopback address, which the test's requests reach the local server from, to
        // China so that the geo lookup flags the caller.
        AppHarness.server().countries.put("127.0.0.1", "China");
        SplashActivity splash = harness.launch(SplashActivity.class);
        harness.follow(splash, WelcomeActivity.class);
        assertTrue(SharedPrefs.getBoolean2(harness.app, "is_from_china", false));
    }

    @Test
    public void websiteSubscriptionHoldsUntilItsExpiryWhileTheServerFails() {
        // Kept so the finally block can restore the shared static base URL even when an assertion
        // fails.
        String serverUrl = ApiClient.baseUrl;
        // Requests under the unavailable/ prefix are expected to fail, so start-up has to rely on
        // the subscription already stored on the device.
        ApiClient.baseUrl = AppHarness.server().url() + "unavailable/";
        try {
            SharedPrefs.putString(harness.app, "user_id", "1");
            SharedPrefs.putString(harness.app, "payment_source", "stripe");
            // The expiry is in Unix seconds: now plus 3600 is one hour ahead, so the stored
            // premium state holds and MainActivity opens.
            SharedPrefs.putString(harness.app, "subscription_expiration", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
            SharedPrefs.putBoolean(harness.app, "is_purchase_premium", true);
            harness.follow(harness.launch(SplashActivity.class), MainActivity.class);

            // 1700000000 seconds lies in the past, so the same launch now opens WelcomeActivity
            // and the premium flag is cleared.
            SharedPrefs.putString(harness.app, "subscription_expiration", "1700000000");
            harness.follow(harness.launch(SplashActivity.class), WelcomeActivity.class);
            assertFalse(SharedPrefs.getBoolean2(harness.app, "is_purchase_premium", true));
        } finally {
            ApiClient.baseUrl = serverUrl;
        }
    }

    @Test
    public void routesPremiumLapsedAndStorePurchasers() throws Exception {
        // A subscription bought on the website and still running opens the server list.
        Register.Results user = harness.signIn(AppHarness.newEmail());
        // 86400 seconds adds one day to the current Unix time, so the website subscription is
        // still running.
        harness.storeSubscription(user.getAccess_token(), "stripe", true, System.currentTimeMillis() / 1000 + 86400);
        harness.follow(harness.launch(SplashActivity.class), MainActivity.class);
        assertTrue(SharedPrefs.getBoolean2(harness.app, "is_purchase_premium", false));

        // Once it has lapsed, the expired screen shows its plan and end date.
        harness.storeSubscription(user.getAccess_token(), "stripe", false, 1700000000L);
        // The expired screen receives the plan id and a year/month/day end date, derived from the
        // stored 1700000000, as intent extras.
        SubscriptionExpireActivity expired = harness.follow(harness.launch(SplashActivity.class), SubscriptionExpireActivity.class);
        assertFalse(SharedPrefs.getBoolean2(harness.app, "is_purchase_premium", true));
        Intent intent = expired.getIntent();
        assertEquals("com.ixrirel.yearly", intent.getStringExtra("plan"));
        assertEquals("2023/11/14", intent.getStringExtra("date"));

        // For another user, a store purchase is acknowledged, makes the user premium and is reported
        // to the server.
        Register.Results buyer = harness.signIn(AppHarness.newEmail());
        // Added to the billing client's static list, this purchase is returned by queryPurchases
        // during the next splash start-up. The test then expects the purchase to be acknowledged
        // and reported.
        Purchase purchase = new Purchase("com.ixrirel.monthly", System.currentTimeMillis(), true);
        BillingClient.addPurchase(purchase);
        harness.follow(harness.launch(SplashActivity.class), MainActivity.class);
        assertTrue(purchase.isAcknowledged());
        assertTrue(SharedPrefs.getBoolean2(harness.app, "is_purchase_premium", false));
        HashMap<String, Object> id = new HashMap<>();
        id.put("id", buyer.getUser_id());
        // Reads the record back from the server by user id to show that the report arrived with
        // source google and the monthly plan.
        SubscriptionStatus.Results stored = ApiClient.createApiService().getSubscriptionStatus(id).execute().body().getResult();
        assertTrue(stored.isIs_subscription_active());
        assertEquals("google", stored.getPayment_source());
        assertEquals("com.ixrirel.monthly", stored.getSubscription_plan_id());
    }
}
