/*
 * Entry screen with two choices: the trial button opens FreeRegisterActivity, and the sign-in
 * button opens sign-in or sign-up depending on a stored "is_new_user" flag.
 */
package com.ixrirel.Activity.Authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrirel.R;
import com.ixrirel.subscription.SharedPrefs;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    // Fields
    private Button startTrialButton, signInButton;

    // Init Views
    private void initViews() {
        startTrialButton = findViewById(R.id.btnStart7DayFreeTrial);
        signInButton = findViewById(R.id.btnSignIn);

        // Fields Listener
        startTrialButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart7DayFreeTrial:
                startActivity(new Intent(WelcomeActivity.this, FreeRegisterActivity.class));
                break;
            case R.id.btnSignIn:
                // Only a stored true for "is_new_user" leads to SignInActivity; false, or no
                // stored value (which defaults to false), sends the user to SignUpActivity.
                if (SharedPrefs.getBoolean2(WelcomeActivity.this, "is_new_user", false)) {
                    startActivity(new Intent(WelcomeActivity.this, SignInActivity.class));
                } else {
                    startActivity(new Intent(WelcomeActivity.this, SignUpActivity.class));
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        initViews();
    }
}
