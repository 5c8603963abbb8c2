/*
 * Takes an email address and gets the user to a subscription choice. After the address passes
 * validation, it is either posted to the registration API or reused as is when it matches the
 * email stored for an earlier user. A successful registration stores the user id, email, access
 * token and an "is_new_user" flag in SharedPrefs. The next step is an anonymous Firebase sign-in
 * and then a read of the Firestore "admin" collection, whose flags choose between the web pricing
 * page and SubscriptionActivity. The screen also builds the terms sentence with two clickable
 * links that open WebViewActivity.
 */
package com.ixrirel.Activity.Authentication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.ixrirel.Activity.WebViewActivity;
import com.ixrirel.AppUtils;
import com.ixrirel.BaseActivity;
import com.ixrirel.Model.Register;
import com.ixrirel.R;
import com.ixrirel.network.ApiClient;
import com.ixrirel.network.ApiService;
import com.ixrirel.subscription.SharedPrefs;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks itself, and onClick tells its buttons apart by view id. All view fields are
 * filled in initViews, so they must not be used before onCreate has run.
 */
public class FreeRegisterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView closeButton;
    private TextInputEditText emailInput;
    private Button continueButton, existingUserButton;
    private TextView termsText;
    private TextInputLayout emailLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_register);
        initViews();
    }

    /**
     * Must run after setContentView, because every findViewById here looks up the layout inflated
     * there.
     */
    private void initViews() {

        continueButton = findViewById(R.id.btnContinue);
        existingUserButton = findViewById(R.id.btnExistingUser);
        termsText = findViewById(R.id.tvTermsAndConditions);
        emailInput = findViewById(R.id.etEmailAddress);
        closeButton = findViewById(R.id.ivClose);
        emailLayout = findViewById(R.id.tilEmailAddres);

        continueButton.setOnClickListener(this);
        existingUserButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error that validateEmail set, so a message never stays on
                // screen while the user corrects the address.
                emailLayout.setError("");
                emailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        String termsOfService = getString(R.string.terms_of_service);
        String privacyPolicy = getString(R.string.privacy_policy);


        // Both phrases must appear word for word inside the full sentence resource, in every
        // translation. indexOf returns -1 otherwise, and setSpan rejects a negative range. For
        // example, if the terms phrase starts at 36 and is 16 characters long, its span covers 36
        // to 52, with the end excluded.
        int termsServiceIndex = getString(R.string.by_create_an_account_agree_terms_and_privacy_policy).indexOf(getString(R.string.terms_of_service));
        int termsServiceEndIndex = termsServiceIndex + termsOfService.length();
        int privacyPolicyIndex = getString(R.string.by_create_an_account_agree_terms_and_privacy_policy).indexOf(getString(R.string.privacy_policy));
        int privacyPolicyEndIndex = privacyPolicyIndex + privacyPolicy.length();
        // The spans go on this SpannableString, which is handed to the TextView only after both
        // are set.
        SpannableString wordToSpan = new SpannableString(getString(R.string.by_create_an_account_agree_terms_and_privacy_policy));

        ClickableSpan termsOfServiceClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWebView(getString(R.string.terms_of_service), "https://service-provider.example/terms-of-services");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Gives the link text the app's primary colour; super keeps the underline that
                // ClickableSpan draws.
                ds.setColor(getResources().getColor(R.color.primary_color));
            }
        };

        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWebView(getString(R.string.privacy_policy), "https://service-provider.example/privacy-policy");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.primary_color));
            }
        };

        wordToSpan.setSpan(termsOfServiceClickableSpan, termsServiceIndex, termsServiceEndIndex, 0);
        wordToSpan.setSpan(privacyPolicyClickableSpan, privacyPolicyIndex, privacyPolicyEndIndex, 0);
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan onClick
        // handlers.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        // Shows the existing-user button only when the "is_new_user" pref is true. Both
        // registerUser and OTP verification set that pref after a successful response.
        if (!SharedPrefs.getBoolean2(this, "is_new_user", false)) {
            existingUserButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivClose:
                finish();
                break;

            case R.id.btnContinue:
                // The && short-circuits, so the connectivity check runs only for a valid address.
                // The field errors from validateEmail show even when the device is offline.
                if (validateEmail() && AppUtils.checkInternetConnection(this)) {
                    // A stored user_id means an earlier registration or sign-in succeeded. If the
                    // stored email matches the typed one exactly, case included, the API call is
                    // skipped. Any other typed address is registered again.
                    if (!AppUtils.isNullOrEmpty(SharedPrefs.getString2(this, "user_id", ""))) {
                        // A known user with the same email skips registration
                        String prevEmailAddress = SharedPrefs.getString2(this, "user_email_address", "");
                        if (!AppUtils.isNullOrEmpty(prevEmailAddress)) {
                            if (prevEmailAddress.equals(emailInput.getText().toString())) {
                                openSubscriptionFlow(emailInput.getText().toString());
                            } else {
                                registerUser();
                            }
                        }
                    } else {
                        registerUser();
                    }

                }
                break;

            case R.id.btnExistingUser:
                startActivity(new Intent(FreeRegisterActivity.this, SignInActivity.class));
                finish();
                break;
        }
    }

    /**
     * Posts the typed email to the registration endpoint and shows a progress dialog until the
     * callback runs. Each response branch hides the dialog before doing anything else.
     */
    private void registerUser() {
        ApiService apiService = ApiClient.createApiService();
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", emailInput.getText().toString());
        Call<Register> call = apiService.register(params);
        showProgressDialog();
        call.enqueue(new Callback<Register>() {
            @Override
            public void onResponse(Call<Register> call, Response<Register> response) {
                // Success needs a 2xx status and a result object. The result's user id and access
                // token are then stored for later sessions.
                if (response.isSuccessful() && response.body().getResult() != null) {
                    hideProgressDialog();
                    SharedPrefs.putBoolean(FreeRegisterActivity.this, "is_new_user", true);
                    // onClick later compares the typed address with this stored email to decide
                    // whether to skip registration.
                    SharedPrefs.putString(FreeRegisterActivity.this, "user_email_address", emailInput.getText().toString());
                    SharedPrefs.putString(FreeRegisterActivity.this, "user_id", response.body().getResult().getUser_id());
                    SharedPrefs.putString(FreeRegisterActivity.this, "user_access_token", response.body().getResult().getAccess_token());
                    openSubscriptionFlow(emailInput.getText().toString());
                } else if (response.body() == null) {
                    hideProgressDialog();
                    // Show the server's message from the error body when there is one
                    TypeAdapter<Register> registerAdapter = new Gson().getAdapter(Register.class);
                    try {
                        if (response.errorBody() != null) {
                            // string() reads the whole error stream, so it is consumed here once;
                            // an IOException falls through to the generic message.
                            Register registerResponse = registerAdapter.fromJson(response.errorBody().string());
                            if (registerResponse != null && !AppUtils.isNullOrEmpty(registerResponse.getMessage())) {
                                AppUtils.showAlertDialog(FreeRegisterActivity.this, "", registerResponse.getMessage());
                                return;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached when there is no error body, when it carries no message, or when
                    // reading it failed.
                    AppUtils.showAlertDialog(FreeRegisterActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
                } else {
                    hideProgressDialog();
                    AppUtils.showAlertDialog(FreeRegisterActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
                }
            }

            @Override
            public void onFailure(Call<Register> call, Throwable t) {
                hideProgressDialog();
                AppUtils.showAlertDialog(FreeRegisterActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
            }
        });
    }

    /**
     * Firestore is read only after the anonymous Firebase sign-in succeeds. Its complete callback
     * hides the progress dialog that registerUser left shown on success.
     */
    private void openSubscriptionFlow(String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInAnonymously().addOnCompleteListener(FreeRegisterActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // The "admin" collection decides between the website and the in-app subscription screen
                    FirebaseFirestore.getInstance().collection("admin").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            hideProgressDialog();
                            if (task.isSuccessful()) {
                                // These defaults apply when the collection has no documents: the
                                // in-app subscription screen opens, with free users allowed.
                                boolean isTryFreeButtonRedirectPayment = false;
                                boolean allowFreeUser = true;
                                // Each document overwrites both flags, so the last document
                                // returned decides.
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    isTryFreeButtonRedirectPayment = document.getBoolean("try_free_button_redirect_website");
                                    allowFreeUser = document.getBoolean("allow_free_user");
                                }

                                if (isTryFreeButtonRedirectPayment) {
                                    // Uri.encode escapes the address for the query string; for
                                    // example, '+' becomes %2B and '@' becomes %40.
                                    openWebView("", "https://service-provider.example/pricing?email=" + Uri.encode(email));
                                } else {
                                    Intent intent = new Intent(FreeRegisterActivity.this, SubscriptionActivity.class);
                                    intent.putExtra("allow_free_user", allowFreeUser);
                                    startActivity(intent);
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Only logs the error. The complete listener above also runs for the
                            // failed task and hides the progress dialog there.
                            Log.d("TAG FIRESTORE", "onSuccess: LIST EMPTY ERROR " + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true only when the field is non-empty and AppUtils.isValidEmail accepts it. The
     * failing check's message is shown on the TextInputLayout.
     */
    private boolean validateEmail() {
        emailLayout.setErrorEnabled(false);
        boolean isError = false;
        if (TextUtils.isEmpty(emailInput.getText().toString())) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.email_blank_validation));
            isError = true;
        } else if (!AppUtils.isValidEmail(emailInput.getText().toString())) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.invalid_emaill_address_message));
            isError = true;
        }

        if (AppUtils.isNullOrEmpty(emailInput.getText().toString())) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.email_blank_validation));
            isError = true;
        } else if (!AppUtils.isValidEmail(emailInput.getText().toString())) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.invalid_emaill_address_message));
            isError = true;
        }

        return !isError;
    }

    /**
     * Passes the title and URL to WebViewActivity inside a nested bundle under "webview_bundle".
     * This activity is not finished, so Back returns to the form.
     */
    private void openWebView(String title, String url) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_title", title);
        bundle.putString("web_url", url);

        intent.putExtra("webview_bundle", bundle);
        startActivity(intent);

    }

}
