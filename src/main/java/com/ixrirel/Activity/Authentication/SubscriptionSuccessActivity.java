/*
 * Confirmation screen after a subscription, showing the email, plan and expiry date taken from the
 * starting Intent, with links to the service website and a Finish button. initViews binds the
 * views and fills each label, falling back to "N/A" when an extra is missing or empty. Finish
 * starts MainActivity as a new task, so the purchase screens are not left on the back stack.
 */
package com.ixrirel.Activity.Authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrirel.Activity.WebViewActivity;
import com.ixrirel.AppUtils;
import com.ixrirel.BaseActivity;
import com.ixrirel.MainActivity;
import com.ixrirel.R;

public class SubscriptionSuccessActivity extends BaseActivity implements View.OnClickListener {

    // Fields
    private Button visitWebsiteButton;
    private TextView emailText, planText, dateText, visitText;

    private LinearLayout iconsLayout;

    private Button finishButton;
    /**
     * Raw Intent extras; plan may arrive either as a SKU id or as a readable name sent by
     * SubscriptionActivity.
     */
    String email, plan, date;

    // Init Views
    private void initViews() {
        visitWebsiteButton = findViewById(R.id.btnVisitOurWebsite);
        finishButton = findViewById(R.id.btnFinish);
        iconsLayout = findViewById(R.id.llIcons);
        visitText = findViewById(R.id.tvVisitText);
        emailText = findViewById(R.id.tvEmailAddress);
        planText = findViewById(R.id.tvPlan);
        dateText = findViewById(R.id.tvDate);

        // Fields Listener
        visitWebsiteButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        visitText.setOnClickListener(this);
        iconsLayout.setOnClickListener(this);

        // Without any extras, the labels keep their layout text.
        if (getIntent().getExtras() != null) {
            email = getIntent().getStringExtra("emailAddress");
            plan = getIntent().getStringExtra("plan");
            date = getIntent().getStringExtra("date");

            if (!AppUtils.isNullOrEmpty(email)) {
                emailText.setText(getString(R.string.email_colon) + " " + email);
            } else {
                emailText.setText(getString(R.string.email_colon) + " N/A");
            }

            if (!AppUtils.isNullOrEmpty(plan)) {
                // Only the two known SKU ids are translated; a readable name passed in is shown
                // unchanged.
                if (plan.equals("com.ixrirel.monthly")) {
                    plan = getString(R.string.one_month_subscription);
                } else if (plan.equals("com.ixrirel.yearly")) {
                    plan = getString(R.string.twelve_month_subscription);
                }
                planText.setText(getString(R.string.plan_colon) + " " + plan);
            } else {
                planText.setText(getString(R.string.plan_colon) + " N/A");
            }

            if (!AppUtils.isNullOrEmpty(date)) {
                dateText.setText(getString(R.string.expiry_date_colon) + " " + date);
            } else {
                dateText.setText(getString(R.string.expiry_date_colon) + " N/A");
            }
        }
    }
    /**
     * WebViewActivity reads the title and address from a bundle nested under "webview_bundle".
     */
    private void openWebPage(String webTitle, String webUrl) {
        Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_title", webTitle);
        bundle.putString("web_url", webUrl);
        webIntent.putExtra("webview_bundle", bundle);
        startActivity(webIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button, the icon row and the visit text all open the same page with the app name
            // as its title.
            case R.id.btnVisitOurWebsite:
            case R.id.llIcons:
            case R.id.tvVisitText:
                openWebPage(getString(R.string.app_name), "http://service-site.example");
                break;
            case R.id.btnFinish:
                // Nothing happens here unless the connectivity check passes; the flags clear the
                // task, so Back from MainActivity does not return to this screen.
                if (AppUtils.checkInternetConnection(SubscriptionSuccessActivity.this)) {
                    Intent mIntent = new Intent(SubscriptionSuccessActivity.this, MainActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_success);

        initViews();
    }
}
