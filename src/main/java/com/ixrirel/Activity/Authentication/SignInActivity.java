/*
 * Collects an email address, checks it locally, and asks the server to send a one-time code to it.
 * A tap on the continue button runs the check and, only if the check passes and the network is
 * available, sends the request. A progress dialog covers the request. On a 2xx reply with a
 * message, that message is shown, and confirming it opens OtpVerifyActivity in login mode. Failed
 * replies are decoded from the error body to find a server message, or else a generic error is
 * shown.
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
import com.ixrirel.Model.SendOtp;
import com.ixrirel.Model.VerifyOTP;
import com.ixrirel.R;
import com.ixrirel.network.ApiClient;
import com.ixrirel.network.ApiService;
import com.ixrirel.subscription.OperationCallback;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends BaseActivity implements View.OnClickListener {

    private Button continueButton;
    private TextInputLayout emailLayout;
    private TextInputEditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        initViews();
    }


    private void initViews() {
        continueButton = findViewById(R.id.btnContinue);
        emailInput = findViewById(R.id.etEmailAddress);
        emailLayout = findViewById(R.id.tilEmailAddres);
        continueButton.setOnClickListener(this);

        // Each keystroke clears an error left by the last validation, so the message disappears
        // once the user edits the field.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailLayout.setError("");
                emailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void sendOtp() {
        ApiService service = ApiClient.createApiService();

        HashMap<String, Object> params = new HashMap<>();
        // The email is read here for the request and read again when the code screen is launched,
        // so both use the field's text at that moment.
        params.put("email", emailInput.getText().toString());

        Call<SendOtp> call = service.sendOtp(params);
        // The dialog is shown before the call is queued, and each callback hides it first, so it
        // closes whether the call succeeds or fails.
        showProgressDialog();
        call.enqueue(new Callback<SendOtp>() {

            @Override
            public void onResponse(Call<SendOtp> call, Response<SendOtp> response) {
                hideProgressDialog();

                // Both conditions must hold: for example, a 2xx reply whose message is empty skips
                // this branch and ends in the generic error at the final else.
                if (response.isSuccessful() && !AppUtils.isNullOrEmpty(response.body().getMessage())) {

                    // The code screen opens only from the alert's onSuccess; the empty onFailure
                    // leaves the user on this screen.
                    AppUtils.showAlertDialogWithCallback(SignInActivity.this, "", response.body().getMessage() , new OperationCallback() {
                        @Override
                        public void onSuccess() {
                            Intent otpWindow = new Intent(SignInActivity.this, OtpVerifyActivity.class);
                            otpWindow.putExtra("emailAddress", emailInput.getText().toString());
                            otpWindow.putExtra("isFromRegister", false);
                            startActivity(otpWindow);
                            // Finishing removes the sign-in screen, so pressing back from the code
                            // screen does not return here.
                            finish();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });

                } else if(response.body() == null) {
                    // Error responses carry their message in the error body
                    Gson gson = new Gson();
                    // The error body is decoded with the VerifyOTP model because only its message
                    // field is read.
                    TypeAdapter<VerifyOTP> errorAdapter = gson.getAdapter(VerifyOTP.class);
                    try {
                        if (response.errorBody() != null) {
                            // The error body's string() reads the stream to its end, so it is read
                            // once and passed straight to the adapter.
                            VerifyOTP verifyOTP = errorAdapter.fromJson(response.errorBody().string());
                            if (verifyOTP != null && !AppUtils.isNullOrEmpty(verifyOTP.getMessage())) {
                                AppUtils.showAlertDialog(SignInActivity.this, "", verifyOTP.getMessage());
                                // Returning here skips the generic alert below, so only the
                                // server's message is shown.
                                return;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached when there is no error body, when it holds no message, or when
                    // reading it threw an IOException.
                    AppUtils.showAlertDialog(SignInActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));

                } else {
                    AppUtils.showAlertDialog(SignInActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
                }
            }

            @Override
            public void onFailure(Call<SendOtp> call, Throwable t) {
                hideProgressDialog();
                AppUtils.showAlertDialog(SignInActivity.this, "", getString(R.string.some_thing_went_wrong_please_try));
            }
        });
    }

    /**
     * The error is cleared first and the blank check runs before the format check, so one message
     * at most is set: "" gives the blank message, "abc" gives the invalid-address message if
     * AppUtils.isValidEmail rejects it.
     */
    private boolean validateEmail() {
        boolean valid = true;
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
            // Because of short-circuiting, the network check runs only after the email passes, and
            // sendOtp runs only when both are true.
            if (validateEmail() && AppUtils.isNetworkAvailable(this))
                sendOtp();
        }
    }
}
