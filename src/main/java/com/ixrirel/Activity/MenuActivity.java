package com.ixrirel.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ixrirel.Activity.Authentication.SignUpActivity;
import com.ixrirel.Activity.Authentication.WelcomeActivity;
import com.ixrirel.AppUtils;
import com.ixrirel.R;
import com.ixrirel.subscription.SharedPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MenuActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    FrameLayout menuContainer;
    ImageView closeButton;
    TextView termsText, privacyText, contactUsText, reviewAppText, shareAppText, goPremiumText , signInOutText;
    RelativeLayout mainLayout;
    boolean isPremium;



    private String getInstallDateText() {
        String installDateText = "N/A";
        try {
            long installTime = SharedPrefs.getLong2(MenuActivity.this , "app_installed_time_in_millis", -1L);
            try {
                installTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;

            } catch (Exception e) {
                e.printStackTrace();
            }
            if(installTime != -1) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(installTime);
                Date installDate = cal.getTime();
                String dateStr = new SimpleDateFormat("MMMM dd, yyyy hh:mm a").format(installDate);
                String dayStr = new SimpleDateFormat("EEEE").format(installDate);
                installDateText =  dateStr +" ("+ dayStr +")";
            }
        } catch (Exception e) {
        }
        return installDateText;
    }

    private void bindViews() {
        menuContainer = findViewById(R.id.fl_menu_view);
        closeButton = findViewById(R.id.iv_menu_close);
        reviewAppText = findViewById(R.id.txt_menu_review_app);
        contactUsText = findViewById(R.id.txt_menu_contact_us);
        termsText = findViewById(R.id.txt_menu_terms_of_service);
        privacyText = findViewById(R.id.txt_menu_privacy_policy);
        goPremiumText = findViewById(R.id.txt_menu_go_premium);
        mainLayout = findViewById(R.id.rel_main);
        signInOutText = findViewById(R.id.txt_signin_signout);
        shareAppText = findViewById(R.id.txt_menu_share_app);

        shareAppText.setOnTouchListener(this);
        goPremiumText.setOnTouchListener(this);
        closeButton.setOnTouchListener(this);
        shareAppText.setOnClickListener(this);
        goPremiumText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        contactUsText.setOnClickListener(this);
        termsText.setOnClickListener(this);
        signInOutText.setOnClickListener(this);
        reviewAppText.setOnClickListener(this);
    }

    private void openWebPage(String title, String url) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_title", title);
        bundle.putString("web_url", url);
        intent.putExtra("webview_bundle", bundle);
        startActivity(intent);
    }

    private void applyStatusBarMargin() {
        try {
            if (getStatusBarHeight() > 0) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mainLayout.getLayoutParams();
                params.topMargin = getStatusBarHeight();
                mainLayout.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStatusBarHeight() {
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_menu_close: {
                finish();
                break;
            }
            case R.id.txt_menu_share_app: {
                AppUtils.shareApp(this);
            }
            break;
            case R.id.txt_menu_review_app: {
                AppUtils.requestInAppReview(MenuActivity.this);
                String title = "Feedback";
                String url = "https://feedback.app.example/feature-requests";
                openWebPage(title, url);
            }
            break;
            case R.id.txt_menu_contact_us: {
                String countryName  = "N/A";
                try {
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    String networkCountryIso = telephonyManager.getNetworkCountryIso();
                    if(AppUtils.isNullOrEmpty(networkCountryIso)) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            networkCountryIso = this.getResources().getConfiguration().getLocales().get(0).getCountry();
                        } else {
                            networkCountryIso = this.getResources().getConfiguration().locale.getCountry();
                        }
                    }
                    countryName = new Locale("", networkCountryIso).getDisplayCountry();
                    if(AppUtils.isNullOrEmpty(countryName)) {
                        countryName = "N/A";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String realCtyIso = "N/A";

                int timesVpnConnected = SharedPrefs.getInteger(MenuActivity.this , "times_vpn_connected" , 0);

                int sessionCount = SharedPrefs.getInteger(MenuActivity.this , "count_session_app" , 0);

                String lastCity = SharedPrefs.getString2(MenuActivity.this ,  "last_connection_city" , "N/A");

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@contact.example" });

                try {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Do not edit or delete the information below:" +
                            "Date Installed: " + getInstallDateText() +"\u00A0"+
                            "\nSession ID: " + sessionCount +"\u00A0"+
                            "\nApp Version: " + AppUtils.getAppVersionName(MenuActivity.this) +"\u00A0"+
                            "\nIP Location: " + countryName +"\u00A0"+
                            "\nSubscription: " + (SharedPrefs.getBoolean2(MenuActivity.this , "is_purchase_premium" , false) ? "Active" : "Inactive") +"\u00A0"+
                            "\nOS Version: " + AppUtils.getSdkVersion() +"\u00A0"+
                            "\nLast CSR: " + realCtyIso +"\u00A0"+
                            "\nConnections: " + timesVpnConnected +"\u00A0"+
                            "\nLast Server: " + lastCity + "");
                } catch (Exception e){
                    e.printStackTrace();
                }

                if(emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
            }
            break;
            case R.id.txt_menu_go_premium: {
                AppUtils.pendingMenuAction = "Go_premium";
                finish();
            }
            break;
            case R.id.txt_signin_signout: {
                if(!AppUtils.isNullOrEmpty(SharedPrefs.getString2(MenuActivity.this , "user_id" , ""))) {
                    SharedPrefs.putString(MenuActivity.this , "user_email_address" , null);
                    SharedPrefs.putString(MenuActivity.this , "user_id" , null);
                    SharedPrefs.putString(MenuActivity.this , "user_access_token" , null);
                    SharedPrefs.putString(MenuActivity.this , "user_email_address" , null);
                    SharedPrefs.putBoolean(MenuActivity.this , getString(R.string.from_subscription_activity) , false);
                    Intent intent = new Intent(MenuActivity.this, WelcomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MenuActivity.this, SignUpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
            break;
            case R.id.txt_menu_privacy_policy: {
                String title = "Privacy Policy";
                String url = "https://www.app.example/privacy-policy";
                openWebPage(title, url);
            }
            break;
            case R.id.txt_menu_terms_of_service: {
                String title = "Terms of Services";
                String url = "https://www.app.example/terms-of-services";
                openWebPage(title, url);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        isPremium = SharedPrefs.getBoolean2(MenuActivity.this , "is_purchase_premium", false);

        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= Build.VERSION_CODES.KITKAT) {
            if(sdkVersion >= Build.VERSION_CODES.KITKAT && sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.setWindowFlag(this , WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }
            if(sdkVersion >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.setWindowFlag(this , WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }

        bindViews();
        applyStatusBarMargin();

        if(isPremium) {
            goPremiumText.setVisibility(View.GONE);
            shareAppText.setVisibility(View.VISIBLE);
        } else {
            goPremiumText.setVisibility(View.VISIBLE);
            shareAppText.setVisibility(View.GONE);
        }

        if(!AppUtils.isNullOrEmpty(SharedPrefs.getString2(MenuActivity.this , "user_id" , ""))) {
            signInOutText.setText(getString(R.string.signout));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(view.getId() == R.id.iv_menu_close) {
                    view.setScaleX(0.85f);
                    view.setScaleY(0.85f);
                } else {
                    view.setAlpha(0.5f);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if(view.getId() == R.id.iv_menu_close) {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                } else {
                    view.setAlpha(1f);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(view.getId() == R.id.iv_menu_close) {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                } else {
                    view.setAlpha(1f);
                }
                break;
        }
        return false;
    }
}
