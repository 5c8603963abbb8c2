/*
 * Paywall screen that loads the monthly and yearly subscription prices from Google Play Billing,
 * buys the chosen plan, acknowledges completed purchases and registers them through
 * SubscriptionManager before opening SubscriptionSuccessActivity. onCreate calls loadSkuDetails to
 * fill the price labels. The Continue button calls startPurchase, whose result arrives in
 * purchaseListener, which passes each purchase to acknowledgePurchase and then to
 * registerPurchase. Restore connects separately and reads owned subscriptions in
 * handleRestoredPurchases, which feeds the same registerPurchase path. loadSkuDetails,
 * startPurchase and restorePurchases each build a new client into the shared billingClient field,
 * so later acknowledgement and restore queries use whichever client was built last.
 */
package com.ixrirel.Activity.Authentication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brirovia.analytics.OneFlow;
import com.ixrirel.AppUtils;
import com.ixrirel.BaseActivity;
import com.ixrirel.R;
import com.ixrirel.subscription.CurrencySymbols;
import com.ixrirel.subscription.OperationCallback;
import com.ixrirel.subscription.SharedPrefs;
import com.ixrirel.subscription.StateHolder;
import com.ixrirel.subscription.SubscriptionManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SubscriptionActivity extends BaseActivity implements View.OnClickListener {

    // Fields
    private ImageView closeButton;
    private Button btnContinue;
    private LinearLayout yearLayout, monthLayout;
    private TextView oneMonthTitle, yearTitle, signInHereText;
    private TextView oneMonthPrice, onePerMonthPrice, yearPrice, perMonthPrice, restorePurchaseButton, yearSavePercentagePrice;
    /**
     * Created in onCreate and read in acknowledgePurchase, so onCreate must have run before any
     * purchase is acknowledged.
     */
    private FirebaseAnalytics analytics;

    /**
     * Shared by every billing path: each time loadSkuDetails, startPurchase or restorePurchases
     * builds a client it is reassigned here, and acknowledgePurchase and handleRestoredPurchases
     * later use this field.
     */
    private BillingClient billingClient = null;
    /**
     * Numeric prices are parsed from the Play price strings by loadSkuDetails and stay 0 until a
     * price is parsed; they feed the per-month and savings labels, while the string fields keep
     * the store-formatted text shown unchanged.
     */
    double monthlyPriceValue = 0;
    String monthlyPrice = "";
    String monthlyCurrencyCode = "";
    double yearlyPriceValue = 0;
    String yearlyPrice = "";
    String yearlyCurrencyCode;
    /**
     * Picks the SKU that Continue buys and the plan name and expiry rule used for the success
     * screen; true means yearly, which is the starting choice.
     */
    boolean isYearlySelected = true;

    // Init Views
    private void initViews() {
        btnContinue = findViewById(R.id.btnContinue);
        yearLayout = findViewById(R.id.llYearLayout);
        monthLayout = findViewById(R.id.llMonthLayout);
        oneMonthTitle = findViewById(R.id.tvOneMonthTitle);
        yearTitle = findViewById(R.id.tvYearTitle);
        signInHereText = findViewById(R.id.tvSignInHere);
        closeButton = findViewById(R.id.ivClose);
        oneMonthPrice = findViewById(R.id.tvOneMonthPrice);
        onePerMonthPrice = findViewById(R.id.tvOnePerMonthPrice);
        yearPrice = findViewById(R.id.tvYearPrice);
        perMonthPrice = findViewById(R.id.tvPerMonthPrice);
        restorePurchaseButton = findViewById(R.id.tvRestorePurchase);
        yearSavePercentagePrice = findViewById(R.id.tvYearSavePercentagePrice);

        // Fields Listener
        btnContinue.setOnClickListener(this);
        monthLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        yearLayout.setOnClickListener(this);
        restorePurchaseButton.setOnClickListener(this);

        // Sign in here
        int spanStartIndex = getString(R.string.purchased_website_sign_in_here).toString().indexOf("Sign in here");
        // 12 is the length of "Sign in here"
        int spanEndIndex = spanStartIndex + 12;

        // Turns the "Sign in here" phrase inside the resource text into a link that opens
        // SignInActivity and closes this screen; the span range is found with indexOf, so the
        // resource text must contain that exact phrase.
        SpannableString spannableString = new SpannableString(getString(R.string.purchased_website_sign_in_here));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SubscriptionActivity.this, SignInActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // The default link styling is kept, including the underline, and only the color is
                // replaced with the primary color.
                ds.setColor(getResources().getColor(R.color.primary_color));
            }
        };
        spannableString.setSpan(clickableSpan, spanStartIndex, spanEndIndex, 0);
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the text would
        // not react to touches.
        signInHereText.setMovementMethod(LinkMovementMethod.getInstance());
        signInHereText.setText(spannableString, TextView.BufferType.SPANNABLE);

        if (getIntent().getExtras() != null) {
            boolean allowFreeUser = getIntent().getBooleanExtra("allow_free_user", true);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a plan row only changes the selection and its highlight; nothing is bought until
        // Continue maps the selection to a SKU.
        switch (v.getId()) {
            case R.id.ivClose:
                finish();
                break;
            case R.id.llMonthLayout:
                isYearlySelected = false;
                highlightPlan(monthLayout, oneMonthTitle);
                break;
            case R.id.llYearLayout:
                isYearlySelected = true;
                highlightPlan(yearLayout, yearTitle);
                break;
            case R.id.btnContinue:
                String sku = "";
                if (isYearlySelected) {
                    sku = "com.ixrirel.yearly";
                } else {
                    sku = "com.ixrirel.monthly";
                }
                startPurchase(sku);
                break;
            case R.id.tvRestorePurchase:
                restorePurchases();
                break;
        }
    }

    /**
     * Price and currency of the SKU last passed to startPurchase, captured from its details and
     * read by acknowledgePurchase; purchasePrice is a boxed Double so that null means no price was
     * parsed.
     */
    String purchaseCurrencyCode;
    Double purchasePrice;

    /**
     * Both rows lose their border and accent color before the chosen one is styled, so one row at
     * a time looks selected, whichever was highlighted before.
     */
    private void highlightPlan(LinearLayout layout, TextView titleText) {
        monthLayout.setBackground(null);
        yearLayout.setBackground(null);
        yearTitle.setTextColor(getResources().getColor(R.color.very_dark_gray));
        oneMonthTitle.setTextColor(getResources().getColor(R.color.very_dark_gray));

        layout.setBackgroundResource(R.drawable.primary_border_subscription_background);
        titleText.setTextColor(getResources().getColor(R.color.primary_color));
    }

    // Restore Purchases
    private void restorePurchases() {
        // The progress dialog is hidden by handleRestoredPurchases, by the setup-failure branch
        // below or when the service disconnects.
        showProgressDialog();

        // Builds and connects a new client with purchaseListener attached; it replaces
        // billingClient, which handleRestoredPurchases then queries.
        BillingClient.Builder builder = BillingClient.newBuilder(SubscriptionActivity.this);
        builder.setListener(purchaseListener);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is BillingResponseCode.OK; any other setup result shows the
                // restore error instead of querying.
                if (billingResult.getResponseCode() == 0) {
                    handleRestoredPurchases();
                } else {
                    AppUtils.showAlertDialog(SubscriptionActivity.this, getString(R.string.dialog_restore_purchase_error_title), getString(R.string.some_thing_went_wrong_please_try_again_later));
                    hideProgressDialog();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                hideProgressDialog();
            }
        });


    }

    // Payment Success Listener
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // A successful update that carries a list sends each purchase to acknowledgePurchase,
            // which itself skips purchases that are pending or already acknowledged.
            if (billingResult.getResponseCode() == 0 && list != null) {
                for (Purchase purchase : list) {
                    acknowledgePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == 1) {         // Handle an error caused by a user canceling the purchase flow.
                // Code 1 is USER_CANCELED; the failure dialog offers a retry of the SKU held in
                // StateHolder.current.
                showFailedDialogDelayed(StateHolder.current);
            } else if (billingResult.getResponseCode() == 7) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restorePurchases();
                    }
                }, 500);
            } else {
                // Every other code, including OK with a null list, shows the same delayed failure
                // dialog.
                showFailedDialogDelayed(StateHolder.current);
            }
        }
    };

    /**
     * The dialog is posted 500 ms later on a Handler; isFinishing is checked both when posting and
     * when the task runs, so a screen that closed in between shows nothing.
     */
    private void showFailedDialogDelayed(final String sku) {
        if (!isFinishing()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SubscriptionActivity.this != null && !SubscriptionActivity.this.isFinishing())
                        showSubscriptionFailedDialog(sku);
                }
            }, 500);
        }
    }


    // Payment success registration
    private void registerPurchase(final Purchase purchase) {
        // Progress stays visible until SubscriptionManager answers through either callback.
        showProgressDialog();
        // Sends the stored email, the SKU, the store name, the auto-renew state and the expiry as
        // a string; this expiry rule is chosen by whether the purchase's SKU is the yearly one.
        SubscriptionManager.checkSubscription(SubscriptionActivity.this,
                SharedPrefs.getString2(SubscriptionActivity.this, "user_email_address", null),
                true,
                purchase.getSku(),
                "google",
                purchase.isAutoRenewing(),
                "" + AppUtils.getSubscriptionExpiry(purchase, "com.ixrirel.yearly".equals(purchase.getSku())),
                new SubscriptionManager.SubscriptionCallback() {
                    @Override
                    public void onActive(String emailAddress, boolean valid, String plan, String date, boolean isTest, String nextPayment) {
                        hideProgressDialog();
                        // Active and inactive answers are handled alike: both hide progress and
                        // open the success screen. Here the expiry rule follows isYearlySelected.
                        openSuccessScreen(AppUtils.getSubscriptionExpiry(purchase, isYearlySelected));
                    }

                    @Override
                    public void onInactive(String emailAddress, boolean valid, String plan, String date, boolean isTest, String nextPayment) {
                        hideProgressDialog();
                        openSuccessScreen(AppUtils.getSubscriptionExpiry(purchase, isYearlySelected));
                    }
                });
    }

    /**
     * expiryTime is in seconds; it is multiplied by 1000 to get the milliseconds that Date
     * expects, then formatted as year/month/day in the default time zone.
     */
    private void openSuccessScreen(long expiryTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date(expiryTime * 1000);
        String dateString = format.format(date);

        Intent mIntent = new Intent(SubscriptionActivity.this, SubscriptionSuccessActivity.class);
        mIntent.putExtra("emailAddress", SharedPrefs.getString2(SubscriptionActivity.this, "user_email_address", ""));
        // The plan extra is already a readable plan name chosen from isYearlySelected, so the
        // success screen shows it as given rather than mapping a SKU id.
        mIntent.putExtra("plan", getString(isYearlySelected ? R.string.twelve_month_subscription : R.string.one_month_subscription));
        mIntent.putExtra("date", dateString);
        startActivity(mIntent);
        // Finishing removes the paywall, so Back from the success screen does not return to it.
        finish();
    }

    // Show Subscription Failed Dialog
    public void showSubscriptionFailedDialog(final String sku) {
        // Retry restarts the whole purchase for the same SKU over a new billing connection; Cancel
        // only closes the dialog.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SubscriptionActivity.this);
        alertDialog.setTitle(getString(R.string.subscription_failed));
        alertDialog.setMessage(getString(R.string.subscription_failed_desc));
        alertDialog.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startPurchase(sku);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.create().dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
        // Taps outside the dialog do not dismiss it.
        alert.setCanceledOnTouchOutside(false);
    }

    // Start Purchase
    public void startPurchase(final String sku) {
        // Each call builds and connects a new client, replacing billingClient; the outcome of the
        // purchase is delivered to purchaseListener, not to this method.
        BillingClient.Builder builder = BillingClient.newBuilder(SubscriptionActivity.this);
        builder.setListener(purchaseListener);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // Only the single requested SKU is queried, as a subscription ("subs")
                    // product.
                    List skuList = new ArrayList<>();
                    skuList.add(sku);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType("subs");

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // Exactly one details entry is required. Its price and currency are
                            // stored for acknowledgePurchase; a parse failure is caught and
                            // printed, so the billing flow still launches.
                            if (list != null && list.size() == 1) {
                                try {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).getSku().equals(sku)) {
                                            String amount = list.get(i).getPrice();
                                            // The regex removes runs of characters that are
                                            // neither digits nor dots, and any dot not followed by
                                            // a digit, so "$4.99" becomes "4.99" before parsing.
                                            amount = amount.replaceAll("[^\\d.]+|\\.(?!\\d)", "");
                                            purchasePrice = Double.parseDouble(amount);
                                            purchaseCurrencyCode = list.get(i).getPriceCurrencyCode();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                // The flow is launched with the first entry, which after the size
                                // check is the only one.
                                builder.setSkuDetails(list.get(0));
                                BillingFlowParams billingFlowParams = builder.build();
                                billingClient.launchBillingFlow(SubscriptionActivity.this, billingFlowParams).getResponseCode();
                            } else {
                                // No details, or more than one entry, ends with an error alert and
                                // no purchase.
                                AppUtils.showAlertDialog(SubscriptionActivity.this, getString(R.string.purchase), getString(R.string.some_thing_went_wrong_please_try_again_later));
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Views must be bound before loadSkuDetails, because its callback writes the price labels.
        initViews();
        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);

        loadSkuDetails();
    }

    // Handle restored Purchases
    public void handleRestoredPurchases() {
        // Runs on the restore connection once setup has succeeded, and reads subscriptions
        // synchronously from the client just built.
        boolean isPurchased = false;
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult.getResponseCode() == 0 && purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
            for (int i = 0; i < purchasesResult.getPurchasesList().size(); i++) {
                // Only the first monthly or yearly purchase in state 1 (PURCHASED) is registered
                // and marks the user premium; the loop then breaks, so any later match is ignored.
                if ((purchasesResult.getPurchasesList().get(i).getSku().equals("com.ixrirel.yearly") || purchasesResult.getPurchasesList().get(i).getSku().equals("com.ixrirel.monthly")) && (purchasesResult.getPurchasesList().get(i)).getPurchaseState() == 1) {
                    isPurchased = true;
                    registerPurchase(purchasesResult.getPurchasesList().get(i));
                    SharedPrefs.putBoolean(SubscriptionActivity.this, "is_purchase_premium", true);
                    break;
                }
            }

            // Subscriptions were returned but none matched: the premium flag is cleared and a
            // confirm dialog offers Retry, which runs restorePurchases again; Cancel does nothing.
            if (!isPurchased) {
                SharedPrefs.putBoolean(SubscriptionActivity.this, "is_purchase_premium", false);
                AppUtils.showConfirmDialog(SubscriptionActivity.this, getString(R.string.dialog_restore_purchase_error_title), getString(R.string.dialog_restore_purchase_error),
                        getString(R.string.retry), getString(R.string.cancel), new OperationCallback() {
                            @Override
                            public void onSuccess() {
                                restorePurchases();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
            }
        } else {
            // A failed query or an empty list is treated like no match.
            SharedPrefs.putBoolean(SubscriptionActivity.this, "is_purchase_premium", false);
            AppUtils.showConfirmDialog(SubscriptionActivity.this, getString(R.string.dialog_restore_purchase_error_title), getString(R.string.dialog_restore_purchase_error),
                    getString(R.string.retry), getString(R.string.cancel), new OperationCallback() {
                        @Override
                        public void onSuccess() {
                            restorePurchases();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
        }
        // Reached on every branch, after any registerPurchase call has started.
        hideProgressDialog();
    }


    @SuppressLint("SetTextI18n")
    public void loadSkuDetails() {
        // Hidden once details arrive; the empty-result branch leaves it to the error alert.
        showProgressDialog();

        // Both plans are fetched in one query so that each label, and the savings that needs both
        // prices, can be filled from a single response.
        final List skuList = new ArrayList<>();
        skuList.add("com.ixrirel.yearly");
        skuList.add("com.ixrirel.monthly");

        BillingClient.Builder builder = BillingClient.newBuilder(SubscriptionActivity.this);
        builder.setListener(purchaseListener);
        builder.enablePendingPurchases();
        // This client is closed with endConnection on both result branches once the prices are
        // handled.
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType("subs");

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // No details at all shows an error and closes the connection without
                            // touching the labels.
                            if (list == null || list.size() == 0) {
                                AppUtils.showAlertDialog(SubscriptionActivity.this, getString(R.string.purchase), getString(R.string.some_thing_went_wrong_please_try_again_later));
                                billingClient.endConnection();
                            } else {
                                hideProgressDialog();
                                try {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).getSku().equals("com.ixrirel.monthly")) {
                                            monthlyCurrencyCode = list.get(i).getPriceCurrencyCode();
                                            String amount = list.get(i).getPrice();
                                            monthlyPrice = amount;
                                            amount = amount.replaceAll("[^\\d.]+|\\.(?!\\d)", "");
                                            monthlyPriceValue = Double.parseDouble(amount);
                                            oneMonthPrice.setText(monthlyPrice);
                                            // The monthly value is appended as a double, so 4.99
                                            // shows as "4.99" and 3 shows as "3.0".
                                            onePerMonthPrice.setText("(" + CurrencySymbols.getCurrencySymbol(monthlyCurrencyCode) + monthlyPriceValue + "/" + getString(R.string.month_text) + ")");
                                        } else if (list.get(i).getSku().equals("com.ixrirel.yearly")) {
                                            yearlyCurrencyCode = list.get(i).getPriceCurrencyCode();
                                            String amount = list.get(i).getPrice();
                                            yearlyPrice = amount;
                                            amount = amount.replaceAll("[^\\d.]+|\\.(?!\\d)", "");
                                            yearlyPriceValue = Double.parseDouble(amount);
                                            // The yearly price is divided by 12 and formatted with
                                            // at most two decimals and no forced integer digit,
                                            // for example 30 gives 2.5, shown as "2.5".
                                            String yearlyPricePerMonth = new DecimalFormat(".##").format(yearlyPriceValue / 12);
                                            yearPrice.setText(yearlyPrice);
                                            perMonthPrice.setText("(" + CurrencySymbols.getCurrencySymbol(yearlyCurrencyCode) + yearlyPricePerMonth + "/" + getString(R.string.month_text) + ")");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Savings is one minus the ratio of yearly-per-month to monthly,
                                // rounded to a whole percent: yearly 30 and monthly 3 give 2.5 / 3
                                // ≈ 0.833, so 16.7 rounds to "17%".
                                double perYearPer = (yearlyPriceValue / 12) / monthlyPriceValue;
                                perYearPer = (1.0 - perYearPer) * 100;
                                yearSavePercentagePrice.setText(getString(R.string.save) + " " + (int) Math.round(perYearPer) + "%");

                                billingClient.endConnection();
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Only purchases in state 1 (PURCHASED) that are not yet acknowledged are handled; pending or
     * already acknowledged purchases are neither logged nor registered here.
     */
    void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                // Grant entitlement to the user.
                AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
                // The acknowledgement is sent by the purchase token on whichever client
                // billingClient currently holds.
                ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = ackBuilder.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {

                            Bundle dwollaPurchase = new Bundle();
                            // The event name is "buy_" plus StateHolder.current with dots turned
                            // into underscores, for example "com.ixrirel.yearly" gives
                            // "buy_com_ixrirel_yearly"; the bundle and the map sent with it are
                            // empty.
                            analytics.logEvent("buy_" + StateHolder.current.replace(".", "_"), dwollaPurchase);

                            HashMap data = new HashMap();
                            OneFlow.recordEvents("buy_" + StateHolder.current.replace(".", "_"), data);
                            try {
                                // Runs only when startPurchase captured both price and currency;
                                // any exception here is caught, so the premium flag and the
                                // registration below still happen.
                                if (purchasePrice != null && purchaseCurrencyCode != null)
                                    g.c.a.b.h(purchaseCurrencyCode, purchasePrice, purchase);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Premium is saved before registration, so it stays set whatever
                            // SubscriptionManager answers.
                            SharedPrefs.putBoolean(SubscriptionActivity.this, "is_purchase_premium", true);
                            registerPurchase(purchase);
                        }
                    }
                });
            }
        }
    }
}
