/*
 * Robolectric tests that open the subscription, success, expired and web page screens directly,
 * click their controls and check the texts shown and the activity each click opens. Prices and
 * purchase results come from the billing classes: products come from their product list, a
 * purchase flow always ends with BILLING_UNAVAILABLE, and restore finds only the purchases a test
 * added. The text helper reads a TextView's current text by id so that expected strings can be
 * compared whole.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ixrirel.Activity.Authentication.SignInActivity;
import com.ixrirel.Activity.Authentication.SubscriptionActivity;
import com.ixrirel.Activity.Authentication.SubscriptionExpireActivity;
import com.ixrirel.Activity.Authentication.SubscriptionSuccessActivity;
import com.ixrirel.Activity.WebViewActivity;
import com.ixrirel.subscription.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 7, 8, 9 and 17: the subscription screen, the success and expired screens, and the web page
 * screen they open.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreensTest {

    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
    }

    /**
     * Casts without a check, so an id whose view is not a TextView fails with a
     * ClassCastException.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void plansShowStorePricesAndPurchaseEndsInFailureDialog() {
        SubscriptionActivity plans = harness.launch(SubscriptionActivity.class);
        // Prices arrive through a posted billing callback, so the test waits until the yearly
        // price text is filled in before reading it.
        harness.waitFor(() -> text(plans, R.id.tvYearPrice).length() > 0);
        assertEquals("$59.99", text(plans, R.id.tvYearPrice));
        // $59.99 / 12 ≈ 4.9992, and the check accepts either "$5" or "$5.0" for the per-month
        // figure.
        assertTrue(text(plans, R.id.tvPerMonthPrice).matches("\\(\\$5(\\.0)?/month\\)"));
        assertEquals("$9.99", text(plans, R.id.tvOneMonthPrice));
        assertEquals("($9.99/month)", text(plans, R.id.tvOnePerMonthPrice));
        assertEquals("Save 50%", text(plans, R.id.tvYearSavePercentagePrice));

        // Selecting the monthly plan is expected to turn its title to the primary colour and the
        // yearly title to very dark grey.
        plans.findViewById(R.id.llMonthLayout).performClick();
        int primary = plans.getResources().getColor(R.color.primary_color);
        assertEquals(primary, ((TextView) plans.findViewById(R.id.tvOneMonthTitle)).getCurrentTextColor());
        assertEquals(plans.getResources().getColor(R.color.very_dark_gray), ((TextView) plans.findViewById(R.id.tvYearTitle)).getCurrentTextColor());

        // The billing client answers the purchase flow with BILLING_UNAVAILABLE and a null
        // purchase list, so Continue ends in the failure dialog with a retry option.
        plans.findViewById(R.id.btnContinue).performClick();
        String failure = harness.dialogText();
        assertTrue(failure.contains(plans.getString(R.string.subscription_failed)));
        assertTrue(failure.contains(plans.getString(R.string.retry)));
    }

    @Test
    public void restoreFindsNothingOrRegistersTheStorePurchase() throws Exception {
        SubscriptionActivity plans = harness.launch(SubscriptionActivity.class);
        // On the first restore the store holds no purchase yet, so the restore error dialog
        // appears.
        plans.findViewById(R.id.tvRestorePurchase).performClick();
        assertTrue(harness.dialogText().contains(plans.getString(R.string.dialog_restore_purchase_error)));

        // A signed-in user and a yearly purchase in the store let the second restore succeed and
        // open the success screen.
        harness.signIn(AppHarness.newEmail());
        BillingClient.addPurchase(new Purchase("com.ixrirel.yearly", System.currentTimeMillis(), true));
        plans.findViewById(R.id.tvRestorePurchase).performClick();
        SubscriptionSuccessActivity success = harness.follow(plans, SubscriptionSuccessActivity.class);
        assertTrue(SharedPrefs.getBoolean2(harness.app, "is_purchase_premium", false));
        // The plan extra carries the readable twelve-month label rather than the product id.
        assertEquals(plans.getString(R.string.twelve_month_subscription), success.getIntent().getStringExtra("plan"));
    }

    @Test
    public void signInLinkAndClose() {
        SubscriptionActivity plans = harness.launch(SubscriptionActivity.class);
        // Clicks the link text "Sign in here" inside that view, which is expected to open
        // SignInActivity.
        AppHarness.clickLink(plans.findViewById(R.id.tvSignInHere), "Sign in here");
        harness.follow(plans, SignInActivity.class);

        SubscriptionActivity again = harness.launch(SubscriptionActivity.class);
        // Close only finishes the screen; no next activity is checked.
        again.findViewById(R.id.ivClose).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void successScreenShowsDetailsWebsiteAndFinish() {
        // The success screen is expected to prefix each value with its label and to turn the
        // monthly product id into "1 month subscription".
        Intent intent = new Intent(harness.app, SubscriptionSuccessActivity.class)
                .putExtra("emailAddress", "someone@mail.example")
                .putExtra("plan", "com.ixrirel.monthly")
                .putExtra("date", "2027/01/16");
        SubscriptionSuccessActivity success = harness.launch(SubscriptionSuccessActivity.class, intent);
        assertEquals("Email: someone@mail.example", text(success, R.id.tvEmailAddress));
        assertEquals("Plan: 1 month subscription", text(success, R.id.tvPlan));
        assertEquals("Expiry date: 2027/01/16", text(success, R.id.tvDate));

        success.findViewById(R.id.btnVisitOurWebsite).performClick();
        WebViewActivity web = harness.follow(success, WebViewActivity.class);
        // Visit our website loads the site root in the WebView; the loaded URL is read through
        // Robolectric's WebView shadow.
        assertEquals("http://service-site.example", shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // Back finishes the web screen.
        web.findViewById(R.id.iv_web_back).performClick();
        assertTrue(web.isFinishing());

        success.findViewById(R.id.btnFinish).performClick();
        // Finish leads to MainActivity.
        harness.follow(success, MainActivity.class);
    }

    @Test
    public void expiredScreenShowsDetailsPricingAndSwitchAccount() {
        // Only plan is passed, so email and date are expected to fall back to N/A, and the plan
        // value, here a payment source name, is shown as given.
        Intent intent = new Intent(harness.app, SubscriptionExpireActivity.class).putExtra("plan", "stripe");
        SubscriptionExpireActivity expired = harness.launch(SubscriptionExpireActivity.class, intent);
        assertEquals("Email: N/A", text(expired, R.id.tvEmailAddress));
        assertEquals("Plan: stripe", text(expired, R.id.tvPlan));
        assertEquals("Expiry date: N/A", text(expired, R.id.tvDate));

        expired.findViewById(R.id.btnBuySubscription).performClick();
        WebViewActivity web = harness.follow(expired, WebViewActivity.class);
        // Buy subscription opens the same web screen on the /pricing page.
        assertEquals("http://service-site.example/pricing", shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        expired.findViewById(R.id.btnSwitchAccount).performClick();
        // Switch account leads to SignInActivity.
        harness.follow(expired, SignInActivity.class);
    }
}
