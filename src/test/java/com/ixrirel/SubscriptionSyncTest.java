/*
 * Robolectric tests that call SubscriptionManager directly, with a WebViewActivity as the context,
 * and record what its callback reports. The callback appends one line per answer to answers, so
 * each test waits for the list to reach the next size and then reads that entry. onActive records
 * plan, source and expiry; onInactive records only the plan. After a check, the server's stored
 * subscription status is read back by user id to show that both sides agree.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.ixrirel.Activity.WebViewActivity;
import com.ixrirel.Model.Register;
import com.ixrirel.Model.SubscriptionStatus;
import com.ixrirel.network.ApiClient;
import com.ixrirel.subscription.SharedPrefs;
import com.ixrirel.subscription.SubscriptionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Job 19: SubscriptionManager keeps the API server and the document store in step.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSyncTest {

    private final AppHarness harness = new AppHarness();
    /**
     * Ordered log of callback answers: a test's first call lands at index 0 and its second at
     * index 1.
     */
    private final List<String> answers = new ArrayList<>();

    private final SubscriptionManager.SubscriptionCallback callback = new SubscriptionManager.SubscriptionCallback() {
        @Override
        public void onActive(String email, boolean active, String planId, String source, boolean autoRenew, String expiration) {
            answers.add("active " + planId + " " + source + " " + expiration);
        }

        @Override
        public void onInactive(String email, boolean active, String planId, String source, boolean autoRenew, String expiration) {
            answers.add("inactive " + planId);
        }
    };

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void checkStoresTheSubscriptionOrReportsInactiveWithoutASession() throws Exception {
        // The web screen is opened on about:blank, so it serves only as a live context for the
        // manager's calls.
        WebViewActivity screen = harness.launch(WebViewActivity.class, webIntent());
        // No one is signed in yet, so this check is expected to report the plan as inactive.
        SubscriptionManager.checkSubscription(screen, null, true, "com.ixrirel.yearly", "google", true, "1800000000", callback);
        harness.waitFor(() -> answers.size() == 1);
        assertEquals("inactive com.ixrirel.yearly", answers.get(0));

        Register.Results user = harness.signIn(AppHarness.newEmail());
        // After sign-in the same arguments are expected to be stored and reported active, with
        // source google and expiry 1800000000, which the server then returns.
        SubscriptionManager.checkSubscription(screen, null, true, "com.ixrirel.yearly", "google", true, "1800000000", callback);
        harness.waitFor(() -> answers.size() == 2);
        assertEquals("active com.ixrirel.yearly google 1800000000", answers.get(1));
        HashMap<String, Object> id = new HashMap<>();
        id.put("id", user.getUser_id());
        SubscriptionStatus.Results stored = ApiClient.createApiService().getSubscriptionStatus(id).execute().body().getResult();
        assertTrue(stored.isIs_subscription_active());
        assertEquals("1800000000", stored.getExpiration_date());
    }

    @Test
    public void refreshTakesAWebsiteSubscriptionFromTheServer() throws Exception {
        WebViewActivity screen = harness.launch(WebViewActivity.class, webIntent());
        Register.Results user = harness.signIn(AppHarness.newEmail());
        // The server already holds an active apple subscription that ends at 1900000000.
        harness.storeSubscription(user.getAccess_token(), "apple", true, 1900000000L);
        // The local arguments (no plan, source google, expiry "null") are expected to give way to
        // the server's record, so the callback and SharedPrefs take the yearly plan and source
        // apple.
        SubscriptionManager.refreshSubscription(screen, null, false, "", "google", false, "null", callback);
        harness.waitFor(() -> answers.size() == 1);
        assertEquals("active com.ixrirel.yearly apple 1900000000", answers.get(0));
        assertTrue(SharedPrefs.getBoolean2(harness.app, "is_purchase_premium", false));
        assertEquals("apple", SharedPrefs.getString2(harness.app, "payment_source", null));
    }

    /**
     * Builds the intent WebViewActivity reads: a Bundle under webview_bundle that carries web_url.
     */
    private Intent webIntent() {
        Bundle page = new Bundle();
        page.putString("web_url", "about:blank");
        return new Intent(harness.app, WebViewActivity.class).putExtra("webview_bundle", page);
    }
}
