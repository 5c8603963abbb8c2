/*
 * Registers a new account from an email address, then sends the user on to code verification. A
 * tap on the continue button validates the field and checks the network before registerUser posts
 * the email. A 2xx reply with a result saves a new-user flag, the email, and the returned user id
 * and access token in SharedPrefs. It then opens OtpVerifyActivity in register mode at once, with
 * no alert in between. Error replies follow the same decode-or-generic path as sign-in.
 */
package com.ixrirel.Activity.Authentication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.ixrirel.AppUtils;
import com.ixrirel.BaseActivity;
import com.ixrirel.Model.Register;
import com.ixrirel.Model.VerifyOTP;
import com.ixrirel.R;
import com.ixrirel.network.ApiClient;
import com.ixrirel.network.ApiService;
import com.ixrirel.subscription.SharedPrefs;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {

    private Button continueButton;
    private TextInputLayout emailLayout;
    private TextInputEditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        initViews();
    }

    private void registerUser() {
        // The progress dialog goes up before the request is built, and each callback hides it
        // before doing anything else.
        showProgressDialog();
        ApiService apiService = ApiClient.createApiService();

        HashMap<String, Object> params = new HashMap<>();
        params.put("email", emailInput.getText().toString());

        apiService.register(params).enqueue(new Callback<Register>() {

            @Override
            public void onResponse(Call<Register> call, Response<Register> response) {
                hideProgressDialog();

                // Success needs both a 2xx status and a non-null result object, since the user id
                // and token are read from that result.
                if (response.isSuccessful() && response.body().getResult() != null) {
                    // The four values are stored before the code screen starts, so they are
                    // already saved when it opens.
                    SharedPrefs.putBoolean(SignUpActivity.this, "is_new_user", true);
                    SharedPrefs.putString(SignUpActivity.this, "user_email_address", emailInput.getText().toString());
                    SharedPrefs.putString(SignUpActivity.this, "user_id", response.body().getResult().getUser_id());
                    SharedPrefs.putString(SignUpActivity.this, "user_access_token", response.body().getResult().getAccess_token());

                    Intent otpVerifyIntent = new Intent(SignUpActivity.this, OtpVerifyActivity.class);
                    otpVerifyIntent.putExtra("emailAddress", emailInput.getText().toString());
                    // The true flag marks the code screen as reached from registration, while
                    // sign-in passes false.
                    otpVerifyIntent.putExtra("isFromRegister", true);
                    startActivity(otpVerifyIntent);
                    // Finishing drops this screen from the back stack once registration succeeds.
                    finish();

                } else if(response.body() == null) {
                    // Error responses carry their message in the error body
                    Gson gson = new Gson();
                    // The error body is decoded with the VerifyOTP model, which only needs to
                    // supply a message for the alert.
                    TypeAdapter<VerifyOTP> errorAdapter = gson.getAdapter(VerifyOTP.class);
                    try {
                        if (response.errorBody() != null) {
                            VerifyOTP verifyOTP = errorAdapter.fromJson(response.errorBody().string());
                            if (verifyOTP != null && !AppUtils.isNullOrEmpty(verifyOTP.getMessage())) {
                                AppUtils.showAlertDialog(SignUpActivity.this, "", verifyOTP.getMessage());
                                // Returning here stops the generic alert from replacing the
                                // server's own message.
                                return;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This is the fallback when the error body is missing, holds no message, or
                    // could not be read.
                    AppUtils.showAlertDialog(SignUpActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));

                } else {
                    AppUtils.showAlertDialog(SignUpActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
                }
            }

            @Override
            public void onFailure(Call<Register> call, Throwable t) {
                hideProgressDialog();
                AppUtils.showAlertDialog(SignUpActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
            }
        });
    }

    private void initViews() {
        continueButton = findViewById(R.id.btnContinue);
        emailInput = findViewById(R.id.etEmailAddress);
        emailLayout = findViewById(R.id.tilEmailAddres);
        continueButton.setOnClickListener(this);

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing clears any earlier validation error at once.
                emailLayout.setError("");
                emailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private boolean validateEmail() {
        boolean valid = true;
        // The layout's error is turned off first, so a valid address clears a message left by an
        // earlier tap.
        emailLayout.setErrorEnabled(false);
        if (TextUtils.isEmpty(emailInput.getText().toString())) {
            valid = false;
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.email_blank_validation));
        } else if (!AppUtils.isValidEmail(emailInput.getText().toString())){
            valid = false;
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.invalid_emaill_address_message));
        }
        return valid;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnContinue) {
            // Registration starts only when the email is valid and the network check passes, and
            // the network is checked only after validation succeeds.
            if (validateEmail() && AppUtils.isNetworkAvailable(this))
                registerUser();
        }
    }
}
