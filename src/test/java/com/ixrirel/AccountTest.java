/*
 * Robolectric tests that drive the account screens through their views: the welcome buttons,
 * validation on the email screens, free registration under the admin flags, sign-up, sign-in and
 * four-digit code verification. Screens are launched and followed through an AppHarness. The
 * server's recorded codes and logged users are read through AppHarness.server(), and stored values
 * through SharedPrefs. The admin flags live in the Firestore document admin/flags and one test
 * changes them, so close resets them after every test.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ixrirel.Activity.Authentication.FreeRegisterActivity;
import com.ixrirel.Activity.Authentication.OtpVerifyActivity;
import com.ixrirel.Activity.Authentication.SignInActivity;
import com.ixrirel.Activity.Authentication.SignUpActivity;
import com.ixrirel.Activity.Authentication.SubscriptionActivity;
import com.ixrirel.Activity.Authentication.SubscriptionExpireActivity;
import com.ixrirel.Activity.Authentication.WelcomeActivity;
import com.ixrirel.Activity.WebViewActivity;
import com.ixrirel.subscription.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 2 to 6: the welcome screen, free registration, sign-up, sign-in and OTP verification,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own harness.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
        // Restores redirect off and free users allowed, the values the free-registration test
        // expects before it changes them.
        setAdminFlags(false, true);
    }

    private static void setAdminFlags(boolean redirectToWebsite, boolean allowFreeUser) {
        Map<String, Object> flags = new HashMap<>();
        flags.put("try_free_button_redirect_website", redirectToWebsite);
        flags.put("allow_free_user", allowFreeUser);
        // set replaces the whole document, so both flags are written every time.
        FirebaseFirestore.getInstance().collection("admin").document("flags").set(flags);
    }

    private void typeEmail(Activity screen, String email) {
        ((EditText) screen.findViewById(R.id.etEmailAddress)).setText(email);
        // Validation runs on the continue click, not while typing.
        screen.findViewById(R.id.btnContinue).performClick();
    }

    private static void typeCode(OtpVerifyActivity otp, String code) {
        int[] fields = {R.id.etFirstLetter, R.id.etSecondLetter, R.id.etThirdLetter, R.id.etFourthLetter};
        for (int field : fields) {
            ((EditText) otp.findViewById(field)).setText("");
        }
        // code must have at least four characters; "1234" puts one digit in each field, in order.
        for (int i = 0; i < 4; i++) {
            ((EditText) otp.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void welcomeOpensFreeTrialAndSignInOrSignUp() {
        WelcomeActivity welcome = harness.launch(WelcomeActivity.class);
        welcome.findViewById(R.id.btnStart7DayFreeTrial).performClick();
        // getNextStartedActivity takes the oldest start not yet read, so each check sees the start
        // caused by the click just before it.
        assertEquals(FreeRegisterActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.findViewById(R.id.btnSignIn).performClick();
        // The sign-in button is expected to open sign-up while is_new_user is unset, and sign-in
        // once it is true.
        assertEquals(SignUpActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        SharedPrefs.putBoolean(harness.app, "is_new_user", true);
        welcome.findViewById(R.id.btnSignIn).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailScreensRefuseBlankAndMalformedAddresses() {
        for (Class<? extends Activity> type : new Class[]{FreeRegisterActivity.class, SignUpActivity.class, SignInActivity.class}) {
            Activity screen = harness.launch(type);
            TextInputLayout layout = screen.findViewById(R.id.tilEmailAddres);
            typeEmail(screen, "");
            assertEquals(screen.getString(R.string.email_blank_validation), layout.getError().toString());
            // An address with no domain gives the invalid-address error, not the blank one.
            typeEmail(screen, "someone@");
            assertEquals(screen.getString(R.string.invalid_emaill_address_message), layout.getError().toString());
            // Called with a condition that is already true, before checking that neither rejected
            // address started a screen.
            harness.waitFor(() -> true);
            assertTrue(shadowOf(screen).getNextStartedActivity() == null);
        }
    }

    @Test
    public void freeRegistrationRegistersAndFollowsTheAdminFlags() {
        FreeRegisterActivity register = harness.launch(FreeRegisterActivity.class);
        // With the default flags the existing-user button stays hidden.
        assertEquals(View.GONE, register.findViewById(R.id.btnExistingUser).getVisibility());
        String email = AppHarness.newEmail();
        typeEmail(register, email);
        SubscriptionActivity plans = harness.follow(register, SubscriptionActivity.class);
        // The default is false, so the test fails unless the extra was put as true.
        assertTrue(plans.getIntent().getBooleanExtra("allow_free_user", false));
        assertEquals(email, SharedPrefs.getString2(harness.app, "user_email_address", null));
        assertNotNull(SharedPrefs.getString2(harness.app, "user_access_token", null));

        // With the redirect on, the existing-user button shows and continue goes to the pricing
        // page with the email in the query.
        setAdminFlags(true, true);
        FreeRegisterActivity again = harness.launch(FreeRegisterActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnExistingUser).getVisibility());
        typeEmail(again, AppHarness.newEmail());
        WebViewActivity pricing = harness.follow(again, WebViewActivity.class);
        assertTrue(pricing.getIntent().getBundleExtra("webview_bundle").getString("web_url").startsWith("https://service-provider.example/pricing?email="));

        again.findViewById(R.id.btnExistingUser).performClick();
        // The existing-user button opens sign-in.
        harness.follow(again, SignInActivity.class);
    }

    @Test
    public void signUpRegistersAndTheCodeIsSent() {
        SignUpActivity signUp = harness.launch(SignUpActivity.class);
        String email = AppHarness.newEmail();
        typeEmail(signUp, email);
        OtpVerifyActivity otp = harness.follow(signUp, OtpVerifyActivity.class);
        // The default is false, so only an explicit true passes.
        assertTrue(otp.getIntent().getBooleanExtra("isFromRegister", false));
        // A recorded code for this email shows that the server sent one.
        harness.waitFor(() -> AppHarness.server().codeFor(email) != null);
        assertNotNull(SharedPrefs.getString2(harness.app, "user_id", null));
    }

    @Test
    public void signInShowsTheServersAnswerThenOpensVerification() throws Exception {
        SignInActivity signIn = harness.launch(SignInActivity.class);
        typeEmail(signIn, AppHarness.newEmail());
        // An email the server does not know gets an error dialog.
        assertTrue(harness.dialogText().contains("No account uses this email address"));

        String email = AppHarness.newEmail();
        harness.signIn(email);
        typeEmail(signIn, email);
        assertTrue(harness.dialogText().contains("We sent a 4-digit code to " + email));
        // Pressing OK on the code-sent dialog is what opens verification.
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OtpVerifyActivity otp = harness.follow(signIn, OtpVerifyActivity.class);
        // The default is true, so a missing extra fails; sign-in must mark the flow as not coming
        // from registration.
        assertFalse(otp.getIntent().getBooleanExtra("isFromRegister", true));
        assertEquals(email, otp.getIntent().getStringExtra("emailAddress"));
    }

    @Test
    public void verificationKeepsTheSessionIdentifiesTheUserAndOpensTheNextScreen() throws Exception {
        // Called before the screen opens, since OneFlow.logUser sends nothing until
        // OneFlow.configure has opened its database.
        harness.configureSdk();
        String email = AppHarness.newEmail();
        AppHarness.register(email);
        Intent intent = new Intent(harness.app, OtpVerifyActivity.class)
                .putExtra("emailAddress", email).putExtra("isFromRegister", true);
        OtpVerifyActivity otp = harness.launch(OtpVerifyActivity.class, intent);
        harness.waitFor(() -> AppHarness.server().codeFor(email) != null);

        String code = AppHarness.server().codeFor(email);
        // The wrong code is chosen to differ from the real one: "1111" when the real code is
        // "0000", otherwise "0000".
        typeCode(otp, code.equals("0000") ? "1111" : "0000");
        assertTrue(harness.dialogText().contains("The code is not right"));
        // The error alert is closed before the second attempt.
        AppHarness.alert().dismiss();

        typeCode(otp, code);
        assertTrue(harness.dialogText().contains("You are signed in"));
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the signed-in dialog leads to SubscriptionExpireActivity.
        harness.follow(otp, SubscriptionExpireActivity.class);
        assertEquals(email, SharedPrefs.getString2(harness.app, "user_email_address", null));
        assertNotNull(SharedPrefs.getString2(harness.app, "user_access_token", null));
        // Matches a logged JSON body whose system_id is this email.
        assertTrue(AppHarness.server().loggedUsers.stream().anyMatch(json -> json.contains("\"system_id\":\"" + email + "\"")));
    }

    @Test
    public void codeFieldsMoveFocusAndBackspaceReturns() {
        OtpVerifyActivity otp = harness.launch(OtpVerifyActivity.class);
        EditText first = otp.findViewById(R.id.etFirstLetter);
        EditText third = otp.findViewById(R.id.etThirdLetter);
        EditText fourth = otp.findViewById(R.id.etFourthLetter);
        first.setText("1");
        // Typing a digit moves focus to the next field.
        assertTrue(otp.findViewById(R.id.etSecondLetter).hasFocus());
        third.setText("3");
        assertTrue(fourth.hasFocus());
        // Delete in the empty fourth field clears the third field and moves focus back to it.
        fourth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("", third.getText().toString());
        assertTrue(third.hasFocus());

        // Only the first field still holds a digit, so sign-in is refused with the
        // enter-a-valid-code message.
        otp.findViewById(R.id.btnSignIn).performClick();
        assertTrue(harness.dialogText().contains(otp.getString(R.string.please_enter_valid_otp)));
    }
}
