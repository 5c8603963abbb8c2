/*
 * Robolectric tests that drive MenuActivity by clicking its entries and checking the intent each
 * click starts, whether the menu finishes, and the shared preferences it reads or clears. Each
 * test seeds SharedPrefs, and in one case Robolectric's package manager, before launching the
 * menu, because the menu reads that state when it is built. Each test has its own AppHarness,
 * which launches activities and signs users in, and it is closed after every test. openedUrl reads
 * back the address that was passed to WebViewActivity inside the "webview_bundle" extra.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrirel.Activity.Authentication.SignUpActivity;
import com.ixrirel.Activity.Authentication.WelcomeActivity;
import com.ixrirel.Activity.MenuActivity;
import com.ixrirel.Activity.WebViewActivity;
import com.ixrirel.subscription.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16: the menu's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets a fresh harness,
     * and close() below releases it.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
    }

    /**
     * Pops the next started activity from the menu's shadow, so each call consumes one intent. If
     * no page was opened, getNextStartedActivity gives null and the method fails before comparing
     * URLs.
     */
    private String openedUrl(MenuActivity menu) {
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        return web.getBundleExtra("webview_bundle").getString("web_url");
    }

    @Test
    public void pagesReviewAndContactMail() {
        // Seeded before launch so that the contact mail can quote the last server city.
        SharedPrefs.putString(harness.app, "last_connection_city", "Paris, France");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "Compose";
        // Registers an app for plain-text ACTION_SEND in Robolectric's package manager, so a send
        // intent of that type resolves to something during this test.
        shadowOf(harness.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
        MenuActivity menu = harness.launch(MenuActivity.class);
        // Checks that the main layout has been given a positive top margin by the time the menu is
        // created.
        assertTrue(((ViewGroup.MarginLayoutParams) menu.findViewById(R.id.rel_main).getLayoutParams()).topMargin > 0);

        menu.findViewById(R.id.txt_menu_privacy_policy).performClick();
        assertEquals("https://www.app.example/privacy-policy", openedUrl(menu));
        menu.findViewById(R.id.txt_menu_terms_of_service).performClick();
        assertEquals("https://www.app.example/terms-of-services", openedUrl(menu));
        menu.findViewById(R.id.txt_menu_review_app).performClick();
        assertEquals("https://feedback.app.example/feature-requests", openedUrl(menu));

        // The mail body is expected to carry the seeded city and, because no premium flag is set
        // in this test, an inactive subscription.
        menu.findViewById(R.id.txt_menu_contact_us).performClick();
        Intent mail = shadowOf(menu).getNextStartedActivity();
        assertEquals("support@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Last Server: Paris, France"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Subscription: Inactive"));

        menu.findViewById(R.id.iv_menu_close).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void goPremiumOpensThePremiumSheetOnMain() {
        // Marks the app as already installed before MainActivity starts; the bottom sheet is then
        // expected to start hidden.
        SharedPrefs.putBoolean(harness.app, harness.app.getString(R.string.saved_first_installed), true);
        MainActivity main = harness.launch(MainActivity.class);
        View sheet = main.findViewById(R.id.ll_bottomsheet);
        assertEquals(View.GONE, sheet.getVisibility());
        MenuActivity menu = harness.launch(MenuActivity.class);
        assertEquals(View.GONE, menu.findViewById(R.id.txt_menu_share_app).getVisibility());
        // Go Premium only finishes the menu. The sheet is expected on MainActivity once
        // MainActivity resumes, and the test expects AppUtils.pendingMenuAction to be back to the
        // empty string afterwards.
        menu.findViewById(R.id.txt_menu_go_premium).performClick();
        assertTrue(menu.isFinishing());

        harness.resume(main);
        // Waits for the sheet to become visible rather than asserting at once, because it is shown
        // after the resume.
        harness.waitFor(() -> sheet.getVisibility() == View.VISIBLE);
        assertEquals("", AppUtils.pendingMenuAction);
    }

    @Test
    public void premiumMenuSharesAndSignOutEndsTheSession() throws Exception {
        // The premium flag hides Go Premium and shows Share App, the reverse of the previous test.
        SharedPrefs.putBoolean(harness.app, "is_purchase_premium", true);
        harness.signIn(AppHarness.newEmail());
        MenuActivity menu = harness.launch(MenuActivity.class);
        assertEquals(View.GONE, menu.findViewById(R.id.txt_menu_go_premium).getVisibility());
        menu.findViewById(R.id.txt_menu_share_app).performClick();
        // Sharing goes through a chooser intent rather than naming a specific app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(menu).getNextStartedActivity().getAction());

        TextView signInOut = menu.findViewById(R.id.txt_signin_signout);
        assertEquals(menu.getString(R.string.signout), signInOut.getText().toString());
        // With a session, the label reads sign-out; clicking it opens WelcomeActivity and removes
        // the stored access token.
        signInOut.performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertNull(SharedPrefs.getString2(harness.app, "user_access_token", null));

        // The same view, now without a session, opens SignUpActivity, so one view switches between
        // the two actions.
        signInOut.performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
