/*
 * Checks a four-digit code sent to the user's email, then finds out whether the user already has a
 * store subscription. When launched from registration it first asks the server to send a code. The
 * digits are typed into four fields, with focus moving forward on input and back on delete, and
 * verification starts once every field has a character. A verified code stores the user's id,
 * email and token. Then, after the server's message is dismissed, control runs in order through
 * startBillingConnection, checkExistingPurchase, handlePurchase and openSubscriptionScreen. Those
 * steps share the billingClient field and the "is_purchase_premium" pref, and the route ends on
 * the success, expired or main screen.
 */
package com.ixrirel.Activity.Authentication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brirovia.analytics.OneFlow;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.ixrirel.Activity.WebViewActivity;
import com.ixrirel.AppUtils;
import com.ixrirel.BaseActivity;
import com.ixrirel.MainActivity;
import com.ixrirel.Model.SendOtp;
import com.ixrirel.Model.VerifyOTP;
import com.ixrirel.R;
import com.ixrirel.network.ApiClient;
import com.ixrirel.network.ApiService;
import com.ixrirel.subscription.OperationCallback;
import com.ixrirel.subscription.SharedPrefs;
import com.ixrirel.subscription.SubscriptionManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements both listeners itself: onKey handles delete between the digit fields, and onClick
 * handles the two buttons.
 */
public class OtpVerifyActivity extends BaseActivity implements View.OnKeyListener, View.OnClickListener {

    private EditText firstLetterInput, secondLetterInput, thirdLetterInput, fourthLetterInput;
    private Button buySubscriptionButton, signInButton;
    /**
     * Both API calls use this as the email. It stays "" without extras, but Bundle.getString
     * returns null when extras exist without the "emailAddress" key.
     */
    private String emailAddress = "";
    private boolean isFromRegister = false;

    /**
     * Built in startBillingConnection and then used by checkExistingPurchase, so it is null until
     * the billing flow starts.
     */
    private com.android.billingclient.api.BillingClient billingClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verify);
        initViews();
    }

    private void initViews() {
        firstLetterInput = findViewById(R.id.etFirstLetter);
        secondLetterInput = findViewById(R.id.etSecondLetter);
        thirdLetterInput = findViewById(R.id.etThirdLetter);
        fourthLetterInput = findViewById(R.id.etFourthLetter);
        buySubscriptionButton = findViewById(R.id.btnBuySubscription);
        signInButton = findViewById(R.id.btnSignIn);

        firstLetterInput.addTextChangedListener(new OtpDigitWatcher(firstLetterInput));
        secondLetterInput.addTextChangedListener(new OtpDigitWatcher(secondLetterInput));
        thirdLetterInput.addTextChangedListener(new OtpDigitWatcher(thirdLetterInput));
        fourthLetterInput.addTextChangedListener(new OtpDigitWatcher(fourthLetterInput));

        buySubscriptionButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);

        firstLetterInput.setOnKeyListener(this);
        secondLetterInput.setOnKeyListener(this);
        thirdLetterInput.setOnKeyListener(this);
        fourthLetterInput.setOnKeyListener(this);

        if (getIntent().getExtras() != null) {
            emailAddress = getIntent().getExtras().getString("emailAddress");
            isFromRegister = getIntent().getBooleanExtra("isFromRegister", false);
        }

        // A code is requested automatically only when arriving from registration; on any other
        // path this screen sends no request and expects the user to already hold a code.
        if (isFromRegister) {
            sendOtp();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBuySubscription:
                // The shared openWebView also finishes this activity, so Back from the pricing
                // page does not return here.
                openWebView(getString(R.string.buy_subscription), "http://service-provider.example/pricing");
                break;

            case R.id.btnSignIn:
                // The button only checks that all four fields are non-empty; whether the code is
                // correct is decided by the server in verifyOtp.
                if (isOtpComplete()) {
                    if (AppUtils.checkInternetConnection(this)) {
                        verifyOtp();
                    }
                } else {
                    AppUtils.showAlertDialog(this, "", getString(R.string.please_enter_valid_otp));
                }
                break;
        }

    }

    // Delete on an empty field clears the previous one and moves focus back to it
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Acts only on ACTION_DOWN, so each press moves focus once instead of also firing on key
        // up. The first field has no case because nothing comes before it. Clearing the previous
        // field triggers its watcher with length 0, which changes nothing.
        if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (view.getId()) {
                case R.id.etFourthLetter:
                    if (fourthLetterInput.getText().length() == 0) {
                        thirdLetterInput.setText("");
                        thirdLetterInput.requestFocus();
                    }
                    break;

                case R.id.etSecondLetter:
                    if (secondLetterInput.getText().length() == 0) {
                        firstLetterInput.setText("");
                        firstLetterInput.requestFocus();
                    }
                    break;

                case R.id.etThirdLetter:
                    if (thirdLetterInput.getText().length() == 0) {
                        secondLetterInput.setText("");
                        secondLetterInput.requestFocus();
                    }
                    break;
            }
        }
        // Returning false leaves the key unconsumed, so the EditText still handles the delete in
        // its own field.
        return false;
    }

    // Verifies as soon as all digits are in, otherwise moves focus to the next field
    private class OtpDigitWatcher implements TextWatcher {

        /**
         * The watcher keeps the field it is attached to and uses its id to pick which field gets
         * focus next.
         */
        private View digitView;

        public OtpDigitWatcher(View digitView) {
            this.digitView = digitView;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Checks all four fields, not just this one, so filling the last empty field in any
            // position starts verification.
            if (isOtpComplete()) {
                if (AppUtils.checkInternetConnection(OtpVerifyActivity.this)) {
                    // The keyboard is hidden before the request so it does not cover the progress
                    // and result dialogs.
                    AppUtils.hideKeyboard(OtpVerifyActivity.this, OtpVerifyActivity.this.getCurrentFocus());
                    verifyOtp();
                }
            } else {

                switch (digitView.getId()) {
                    case R.id.etFirstLetter:
                        // One character moves focus to the next field; the fourth field has no
                        // next field, so its case does nothing.
                        if (editable.length() == 1) {
                            secondLetterInput.requestFocus();
                        }
                        break;

                    case R.id.etSecondLetter:
                        if (editable.length() == 1) {
                            thirdLetterInput.requestFocus();
                        } else if (editable.length() == 0) {
                        }
                        break;

                    case R.id.etThirdLetter:
                        if (editable.length() == 1) {
                            fourthLetterInput.requestFocus();
                        } else if (editable.length() == 0) {
                        }
                        break;

                    case R.id.etFourthLetter:
                        if (editable.length() == 1) {

                        } else if (editable.length() == 0) {
                        }
                        break;
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }

    /**
     * Requests a code for the stored email. A 2xx response with a non-empty message gives no
     * feedback, and anything else, including a network failure, shows the generic error.
     */
    private void sendOtp() {
        ApiService apiService = ApiClient.createApiService();
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", emailAddress);
        Call<SendOtp> call = apiService.sendOtp(params);
        showProgressDialog();
        call.enqueue(new Callback<SendOtp>() {
            @Override
            public void onResponse(Call<SendOtp> call, Response<SendOtp> response) {
                hideProgressDialog();
                if (response.isSuccessful() && !AppUtils.isNullOrEmpty(response.body().getMessage())) {
                } else {
                    AppUtils.showAlertDialog(OtpVerifyActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
                }
            }

            @Override
            public void onFailure(Call<SendOtp> call, Throwable t) {
                hideProgressDialog();
                AppUtils.showAlertDialog(OtpVerifyActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
            }
        });
    }

    /**
     * Posts the email together with the four digits joined in field order, and the progress dialog
     * is hidden as soon as any callback arrives.
     */
    private void verifyOtp() {
        ApiService apiService = ApiClient.createApiService();
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", emailAddress);
        params.put("otp", getOtpCode());
        Call<VerifyOTP> call = apiService.verifyOtp(params);
        showProgressDialog();
        call.enqueue(new Callback<VerifyOTP>() {
            @Override
            public void onResponse(Call<VerifyOTP> call, Response<VerifyOTP> response) {
                hideProgressDialog();
                // Success needs a 2xx status, a non-empty message and a result object carrying the
                // user id and token.
                if (response.isSuccessful() && !AppUtils.isNullOrEmpty(response.body().getMessage()) && response.body().getResult() != null) {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("user_id", response.body().getResult().getUser_id());
                    // Identifies the user to the analytics library by email, with the user id as
                    // an attribute.
                    OneFlow.logUser(emailAddress, map);

                    // These are the same four prefs that registration writes; handlePurchase and
                    // openSubscriptionScreen read the email back from them.
                    SharedPrefs.putBoolean(OtpVerifyActivity.this, "is_new_user", true);
                    SharedPrefs.putString(OtpVerifyActivity.this, "user_email_address", emailAddress);
                    SharedPrefs.putString(OtpVerifyActivity.this, "user_id", response.body().getResult().getUser_id());
                    SharedPrefs.putString(OtpVerifyActivity.this, "user_access_token", response.body().getResult().getAccess_token());
                    // The billing check starts only when the delayed dialog reports success
                    // through OperationCallback, and the onFailure path does nothing.
                    AppUtils.showDelayedAlertDialog(
                            OtpVerifyActivity.this,
                            "",
                            response.body().getMessage(),
                            new OperationCallback() {
                                @Override
                                public void onSuccess() {
                                    startBillingConnection();
                                }

                                @Override
                                public void onFailure() {

                                }
                            });

                } else if (response.body() == null) {
                    // Show the server's message from the error body when there is one
                    TypeAdapter<VerifyOTP> verifyAdapter = new Gson().getAdapter(VerifyOTP.class);
                    try {
                        if (response.errorBody() != null) {
                            VerifyOTP verifyResponse = verifyAdapter.fromJson(response.errorBody().string());
                            if (verifyResponse != null && !AppUtils.isNullOrEmpty(verifyResponse.getMessage())) {
                                AppUtils.showAlertDialog(OtpVerifyActivity.this, "", verifyResponse.getMessage());
                                return;
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AppUtils.showAlertDialog(OtpVerifyActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
                } else {
                    AppUtils.showAlertDialog(OtpVerifyActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
                }
            }

            @Override
            public void onFailure(Call<VerifyOTP> call, Throwable t) {
                hideProgressDialog();
                AppUtils.showAlertDialog(OtpVerifyActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
            }
        });

    }

    /**
     * True only when every field holds at least one character, as checked with
     * AppUtils.isNullOrEmpty.
     */
    private boolean isOtpComplete() {
        return !(AppUtils.isNullOrEmpty(firstLetterInput.getText().toString())
                || AppUtils.isNullOrEmpty(secondLetterInput.getText().toString())
                || AppUtils.isNullOrEmpty(thirdLetterInput.getText().toString())
                || AppUtils.isNullOrEmpty(fourthLetterInput.getText().toString()));
    }

    /**
     * Joins the fields in on-screen order; digits 4, 0, 7, 1 produce "4071", so leading zeros are
     * kept.
     */
    private String getOtpCode() {
        return firstLetterInput.getText().toString() +
                secondLetterInput.getText().toString() +
                thirdLetterInput.getText().toString() +
                fourthLetterInput.getText().toString();
    }

    /**
     * Unlike the registration screen's version, this one finishes the activity after starting the
     * web view.
     */
    private void openWebView(String title, String url) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_title", title);
        bundle.putString("web_url", url);

        intent.putExtra("webview_bundle", bundle);
        startActivity(intent);
        finish();

    }

    /**
     * The builder's purchase listener does nothing here; this flow only reads existing purchases.
     * A response code of 0 (OK) goes on to the purchase check. Any other code, or losing the
     * service connection, reports no purchase, so the user is still routed onward.
     */
    private void startBillingConnection() {
        final com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this);
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            }
        });
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    checkExistingPurchase();
                } else {
                    handlePurchase(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                handlePurchase(null);
            }
        });
    }

    // Looks for a purchased yearly or monthly subscription; the last match wins
    public void checkExistingPurchase() {
        // Asks the connected client for purchases of the "subs" type, which returns a result
        // straight away instead of through a callback.
        Purchase.PurchasesResult activeSubResult = billingClient.queryPurchases("subs");
        boolean isPurchased = false;
        Purchase activePurchase = null;
        if (activeSubResult.getResponseCode() == 0 && activeSubResult.getPurchasesList() != null && activeSubResult.getPurchasesList().size() > 0) {

            for (int i = 0; i < activeSubResult.getPurchasesList().size(); i++) {

                Purchase purchase = activeSubResult.getPurchasesList().get(i);

                // Only the yearly and monthly subscription ids count, and only in purchase state 1
                // (PURCHASED); pending purchases are skipped.
                if (purchase.getSku().equals("com.ixrirel.yearly") || purchase.getSku().equals("com.ixrirel.monthly")) {
                    if (purchase.getPurchaseState() == 1) {
                        isPurchased = true;
                        activePurchase = purchase;
                    }
                }

            }
        }


        if (isPurchased) {
            // The pref is set to true only on this path. With no match it keeps whatever value it
            // already had, which handlePurchase and both callbacks read.
            SharedPrefs.putBoolean(OtpVerifyActivity.this, "is_purchase_premium", true);
            handlePurchase(activePurchase);

        } else {
            handlePurchase(null);
            // The connection is closed only when no subscription was found.
            billingClient.endConnection();
        }
    }

    // Reports the current subscription state to the server and opens the matching screen
    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {

        // This local shadows the email field and reads the email that verifyOtp stored in prefs.
        String emailAddress = SharedPrefs.getString2(this, "user_email_address", null);

        boolean isActive = false;
        boolean isAutoRenewing = false;
        String plan = "";
        // These defaults are what the server receives with no active purchase: inactive, an empty
        // plan, not auto-renewing and the text "null" as the expiry.
        String expiryDate = "null";
        boolean isPurchasePremium = SharedPrefs.getBoolean2(this, "is_purchase_premium", false);
        // A purchase object alone is not enough; the premium pref must also be true before the
        // purchase details are sent.
        if (purchase != null && isPurchasePremium) {
            isActive = true;

            plan = purchase.getSku();
            isAutoRenewing = purchase.isAutoRenewing();

            // The boolean tells AppUtils whether to compute a yearly or a monthly expiry, and the
            // result is sent as a string.
            expiryDate = "" + AppUtils.getSubscriptionExpiry(purchase, "com.ixrirel.yearly".equals(purchase.getSku()));
        }
        // Reports the state with "google" as the store name, and the callback decides which screen
        // follows.
        SubscriptionManager.refreshSubscription(
                this,
                emailAddress,
                isActive,
                plan,
                "google",
                isAutoRenewing,
                expiryDate,
                new SubscriptionManager.SubscriptionCallback() {
                    @Override
                    public void onActive(String emailAddress, boolean isActive, String plan, String productId, boolean isAutoRenewing, String expiryDate) {
                        // The expiry string from the callback becomes a long, and an empty string
                        // leaves 0, which openSubscriptionScreen treats as having no date.
                        boolean isPurchasePremium = SharedPrefs.getBoolean2(OtpVerifyActivity.this, "is_purchase_premium", false);
                        long expiryTimestamp = 0;
                        if (!AppUtils.isNullOrEmpty(expiryDate)) {
                            expiryTimestamp = Long.parseLong(expiryDate);
                        }
                        openSubscriptionScreen(isPurchasePremium, expiryTimestamp, plan);
                    }

                    @Override
                    public void onInactive(String emailAddress, boolean isActive, String plan, String productId, boolean isAutoRenewing, String expiryDate) {
                        boolean isPurchasePremium = SharedPrefs.getBoolean2(OtpVerifyActivity.this, "is_purchase_premium", false);
                        hideProgressDialog();

                        long expiryTimestamp = 0;
                        if (!AppUtils.isNullOrEmpty(expiryDate)) {
                            expiryTimestamp = Long.parseLong(expiryDate);
                        }

                        // A stored premium flag still leads to the subscription screen; otherwise
                        // the user goes to the main screen.
                        if (isPurchasePremium) {
                            openSubscriptionScreen(isPurchasePremium, expiryTimestamp, plan);
                        } else {
                            Intent intent = new Intent(OtpVerifyActivity.this, MainActivity.class);
                            // Starting in a new task and clearing the old one removes the sign-in
                            // screens from the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });


    }

    /**
     * A true flag opens SubscriptionSuccessActivity and a false one opens
     * SubscriptionExpireActivity. Both get the stored email, the plan and the formatted date, and
     * this activity finishes either way.
     */
    private void openSubscriptionScreen(boolean isLinkPremiumExists, long expiryDate, String plan) {
        hideProgressDialog();
        if (isLinkPremiumExists) {
            String date = null;
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
            if (expiryDate != 0) {
                // The expiry is in seconds, and Date wants milliseconds: 1,000 seconds becomes
                // 1,000,000 ms. It is formatted as yyyy/MM/dd in the device's default time zone.
                date = dateFormatter.format(new Date(expiryDate * 1000L));
            }
            Intent intent = new Intent(OtpVerifyActivity.this, SubscriptionSuccessActivity.class);
            intent.putExtra("emailAddress", SharedPrefs.getString2(OtpVerifyActivity.this, "user_email_address", ""));
            intent.putExtra("plan", plan);
            intent.putExtra("date", date);
            startActivity(intent);
            finish();
        } else {
            String date = null;
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
            if (expiryDate != 0) {
                date = dateFormatter.format(new Date(expiryDate * 1000L));
            }
            Intent intent = new Intent(OtpVerifyActivity.this, SubscriptionExpireActivity.class);
            intent.putExtra("emailAddress", SharedPrefs.getString2(OtpVerifyActivity.this, "user_email_address", ""));
            intent.putExtra("plan", plan);
            intent.putExtra("date", date);
            startActivity(intent);
            finish();
        }
    }
}
