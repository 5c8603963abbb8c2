/*
 * Runs the main screen of a VPN client. It reads a server list from a CSV asset into
 * ServerLocation objects and shows them in a RecyclerView. On connect it picks a config name,
 * loads a profile and hands it to LaunchVPN. Status callbacks (Z0, C2) move the UI from the home
 * screen to the connection screen and then the connected screen, where a one-second timer keeps
 * its start time in SharedPrefs under "last_connection_millis". Free users get interstitial ads, a
 * locked premium bottom sheet and only the first four servers, while Google Play Billing loads
 * prices, buys, acknowledges and restores subscriptions. Most paths read or write the
 * "is_purchase_premium" preference, and Firebase auth, analytics, remote config and Firestore are
 * set up from onCreate.
 */
package com.ixrirel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.brirovia.analytics.OneFlow;
import com.ixrirel.Activity.Authentication.SignInActivity;
import com.ixrirel.Activity.Authentication.SubscriptionSuccessActivity;
import com.ixrirel.Activity.MenuActivity;
import com.ixrirel.Classes.ItemClickListener;
import com.ixrirel.Classes.PremiumBotttomSheetBehavior;
import com.ixrirel.Classes.PrivacyDialogFragment;
import com.ixrirel.Model.ServerLocation;
import com.ixrirel.adapter.ServerListAdapter;
import com.ixrirel.subscription.CurrencySymbols;
import com.ixrirel.subscription.OperationCallback;
import com.ixrirel.subscription.SharedPrefs;
import com.ixrirel.subscription.StateHolder;
import com.ixrirel.subscription.SubscriptionManager;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.b0;
import de.blinkt.openvpn.core.v;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The activity is its own touch and click listener for most views and tells them apart by view id
 * in onTouch and onClick. Z0, C2 and G4 are its overrides of the b0 interfaces. onResume passes
 * this activity to b0.c and b0.a, and onStop passes it to b0.E and b0.C, so those calls come in
 * pairs across each visible period.
 */
public class MainActivity extends AppCompatActivity implements b0.b, b0.e_2, View.OnTouchListener, View.OnClickListener {
    private RelativeLayout mainLayout;
    ImageView menuIcon;
    TextView shareText;
    private FrameLayout sharingDialogFrame;

    LinearLayout homeScreen;

    RelativeLayout connectLayout;
    TextView connectText;
    ProgressBar loadingProgress;

    RelativeLayout mapLayout;
    TextView smartLocationText;
    TextView manualSelectText;

    private RecyclerView serverRecyclerView;
    RecyclerView.LayoutManager layoutManager;

    LinearLayout mainCsvItem;
    ImageView mainFlag;
    TextView mainCityText;

    private LinearLayout connStop;
    private LinearLayout connectionScreen;
    RelativeLayout startStopLayout;
    private TextView connCounterText;
    private TextView connDownloadSpeedText;
    private TextView connUploadSpeedText;
    private TextView connShareLinkText;
    private LinearLayout connCsvItem;
    private LinearLayout connShareLink;
    private RelativeLayout connCircle;
    private LinearLayout connDownloadUpload;

    private ImageView connFlag;
    private TextView connCityText;
    private TextView connFreeOrPremiumText;

    LinearLayout sharingDialogLayout;

    TextView giveRateText;
    TextView doLaterText;
    TextView restorePurchaseText;

    LinearLayout bottomSheetLayout;
    LinearLayout premiumButtonLayout;

    ImageView introCloseImage;

    CardView oneMonthCard;
    TextView oneMonthPriceText;
    TextView oneMonthPerMonthText;
    TextView yearPriceText;
    TextView yearPerMonthText;
    TextView yearSavePercentText;

    private TextView yearTitleText;
    private TextView oneMonthTitleText;

    private LinearLayout monthLayout;
    private LinearLayout yearLayout;

    BottomSheetBehavior sharingSheetBehavior;
    BottomSheetBehavior bottomSheetBehavior;

    /**
     * Cached copy of the "is_purchase_premium" preference, reloaded in onCreate and onResume.
     * handlePurchase and queryActivePurchases write the preference without touching this field, so
     * code that reads the field sees the old value until the next onResume.
     */
    boolean isPremium;

    int totalRatingRequestShown;
    Date lastRatingDate = null;
    int sessionCount;
    /**
     * Defaults to 1 when nothing is stored, so a fresh install counts as never having been asked
     * to share. maybeShowSharingDialog writes this value plus one back to the preference after
     * each showing, and only onCreate and onResume reload the field.
     */
    int timesSharingRequested;
    /**
     * Set from remote config. C2 ends a free user's session once AppUtils.getConnectionSeconds
     * reaches this value, and a value of 0 or less turns that limit off.
     */
    long connectionTimeoutSeconds;
    /**
     * These defaults apply until the remote config fetch replaces them.
     */
    long minConnectionsForAdPopup = 30L;
    long maxAdPopupShows = 3L;
    boolean shouldShowAdClickGetPremium;

    /**
     * Plan chosen in the premium sheet. It defaults to true, matching the year row as the first
     * choice. After a purchase it also picks the plan label and the expiry passed to
     * openSubscriptionSuccess.
     */
    boolean isYearlyPlan = true;

    private BillingClient billingClient = null;
    /**
     * Filled by launchPurchaseFlow from the SKU's micros, e.g. 4 990 000 micros becomes 4.99.
     * After acknowledgement it is passed to g.c.a.b.h together with the currency, but only when
     * both are non-null.
     */
    Double priceValue;
    String priceCurrencyCode;

    /**
     * Pattern used to write "connectionStartTimer", "lastRatingPopupTimestamp" and
     * "lastRatingRequestTimestamp". The parsers in maybeRequestRating and maybeShowSharingDialog
     * use the same pattern string, so changing it on one side makes stored timestamps fail to
     * parse.
     */
    SimpleDateFormat timestampFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy");
    /**
     * These two flags coordinate the press spring of the floating premium button. Ready turns true
     * when the press-down spring ends, and Pending records that the finger has been lifted.
     * Whichever happens second plays the release spring, and the release spring opens the sheet.
     */
    boolean premiumButtonPending = false;
    boolean premiumButtonReady = false;

    FirebaseAnalytics firebaseAnalytics;

    private FirebaseAuth firebaseAuth;
    FirebaseRemoteConfig remoteConfig;

    boolean isVpnConnecting = false;
    /**
     * Wall-clock start of the running timer in milliseconds. Zero means unset, and
     * connectionTimerRunnable then takes the current time on its next tick.
     */
    private long connectionStartMillis = 0L;
    private Handler timerHandler = new Handler();
    /**
     * Becomes true only after a successful remote config fetch. Until then C2 ignores the
     * free-time limit.
     */
    boolean remoteConfigLoaded = false;

    /**
     * Makes updateConnectionTimer run the pulse and fade-in only once per connected screen. It is
     * cleared by disconnectVpn and before each timer start.
     */
    boolean connectionAnimationShown = false;
    /**
     * Filled by loadSubscriptionPrices. A SKU missing from the response leaves its price at 0.0
     * and its text empty.
     */
    double monthlyPrice = 0.0;
    String monthlyPriceText = "";
    String monthlyPriceCurrency = "";
    double yearlyPrice = 0.0;
    String yearlyPriceText = "";
    String yearlyPriceCurrency;

    ServerListAdapter serverListAdapter;

    /**
     * Set while the bound OpenVPNService connection is alive: it is bound in onResume and unbound
     * in onPause. It can still be null just after binding, and disconnectVpn skips the remote call
     * when it is null.
     */
    private de.blinkt.openvpn.core.g_2 vpnService;

    Dialog loadingDialog;

    private ServiceConnection vpnServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores what g_2.a.Q0 returns for the binder. disconnectVpn later calls g0(false) on
            // it.
            vpnService = de.blinkt.openvpn.core.g_2.a.Q0(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * Holds the download task started last. finish cancels it if it is still running, and
     * fetchAndConnect replaces it with a new one.
     */
    private ServerDataTask serverDataTask;

    String connectedCity;
    String connectedCountry;
    String connectedServerIp;

    private double downloadSpeed;
    private double uploadSpeed;

    /**
     * Every BillingClient built in this activity is given this same listener, so purchases from
     * launchPurchaseFlow and from the restore flow both end up here.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // On OK, each returned purchase goes to handlePurchase. An OK result with a null list
            // does nothing.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Cancellation and any unlisted error both show the retry dialog for the plan
                // stored in StateHolder.current, which btnContinue sets before launching.
                scheduleFailureDialog(StateHolder.current);

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The account already owns the subscription
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a 500 ms delay the sheet is hidden and restorePurchases runs.
                        // restorePurchases builds a new client and grants premium if it finds an
                        // active yearly or monthly subscription.
                        hidePremiumSheet();
                        restorePurchases();
                    }
                }, 500);
            } else {
                scheduleFailureDialog(StateHolder.current);
            }
        }
    };

    /**
     * Reposts itself every 1000 ms while ICSOpenVPNApplication.f is true. After a reset, the first
     * tick stores the start time both in the field and in "last_connection_millis", so
     * showConnectedScreen can carry on counting after the activity is recreated.
     */
    private Runnable connectionTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectionStartMillis == 0) {
                connectionStartMillis = System.currentTimeMillis();
                SharedPrefs.putLong2(MainActivity.this,
                        "last_connection_millis",
                        connectionStartMillis);
            }
            // Once the flag is false the loop ends, because nothing posts it again. The stored
            // start is set to -1, which showConnectedScreen reads as "no saved start".
            if (ICSOpenVPNApplication.f) {
                updateConnectionTimer();
                timerHandler.postDelayed(this, 1_000);
            } else {
                // VPN disconnected → reset timer
                connectionStartMillis = 0;
                SharedPrefs.putLong2(MainActivity.this,
                        "last_connection_millis",
                        -1L);
            }
        }
    };

    /**
     * Returns a uniform value in [min, max). For example, min 2 and max 3 give anything from 2.0
     * up to just under 3.0.
     */
    private double randomDouble(double min, double max) {
        return min + Math.random() * (max - min);
    }

    /**
     * Both ends are included. For (1, 2), Math.random() * 2 lies in [0, 2), so adding 1 and
     * truncating gives 1 or 2 with equal chance.
     */
    private int randomInt(int min, int max) {
        return (int) (min + Math.random() * (max - min + 1));
    }

    /*
     * Connection Timeout
     * */
    Handler connectionTimeoutHandler;

    /**
     * Runs once, after the anonymous sign-in succeeds. doInBackground fetches the advertising ID
     * off the main thread, since AdvertisingIdClient must not be called there, and onPostExecute
     * passes the result to saveUserAttributes on the main thread. An AsyncTask instance can
     * execute only once, so the connect handlers set this field to null before re-running
     * initSessionAndAnalytics, and the sign-in callback then skips it.
     */
    AsyncTask<Void, Void, String> ipLookupTask = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info advertisingIdInfo = null;
            try {
                advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the lookup failed, advertisingIdInfo is still null. The NullPointerException is
            // caught, so null is returned and written under "aifa".
            String advertisingId = null;
            try {
                advertisingId = advertisingIdInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return advertisingId;
        }

        @Override
        protected void onPostExecute(String advertisingId) {
            saveUserAttributes(advertisingId);
        }
    };

    /**
     * Writes one document per anonymous user id into the Firestore "users" collection. set()
     * replaces any fields stored there earlier. Any exception, including one from a null current
     * user, is caught and only printed, and the write listeners do nothing.
     */
    private void saveUserAttributes(String advertisingId) {
        try {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            // "android_id" is the key behind Settings.Secure.ANDROID_ID, the per-device
            // identifier.
            String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");

            Map<String, Object> userAttributes = new HashMap<>();
            userAttributes.put("bundleId", getPackageName());
            userAttributes.put("aifa", advertisingId);
            userAttributes.put("andi", deviceId);
            userAttributes.put("ip_address", AppUtils.getLocalIpAddress());
            userAttributes.put("platform", "Android");

            firestore.collection("users").document(user.getUid()).set(userAttributes)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Becomes true once showConnectedScreen has run. The timeout runnable checks it so that a late
     * timeout does not tear down a live connection. onVpnConnected checks it so that a repeated
     * CONNECTED state does not replay the screen transition.
     */
    boolean connectedScreenVisible = false;

    /**
     * Each line is split on bare commas with no quoting, so a field that contains a comma shifts
     * every later column. Every row, header included, must have at least six fields, because
     * populateServers reads columns 1 to 5 without a length check, and only IOException is caught
     * here.
     */
    private List<String[]> readServerCsv() {
        List<String[]> serverList = new ArrayList<>();
        try {
            InputStream inputStream = getAssets().open(getString(R.string.csv_file));
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(",");
                serverList.add(tokens);
            }
            reader.close();

            // Every row, including the header, becomes a ServerLocation first, and then the first
            // entry is removed. Position 0 of serverLocations is therefore the first data row, and
            // the free rows 0 to 3 count from there. The returned array list still includes the
            // header.
            populateServers(serverList);
            // drop the header row
            serverLocations.remove(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serverList;
    }

    /**
     * Rebuilt on every setupServerList call. Adapter positions, "selected_server_position" and
     * connectToServer all index into this list, so reordering it changes which server a stored
     * position means.
     */
    ArrayList<ServerLocation> serverLocations;

    /**
     * Column 0 is the flag code, 1 the city, 2 the country, 3 the IP address and 5 the host name.
     * Column 4 is not read, and columns from 11 onward hold the config names that pickOvpnFile
     * chooses from. A failing flag code is caught and leaves the flag unset, while the other
     * columns are not guarded.
     */
    private void populateServers(List<String[]> serverList) {
        serverLocations = new ArrayList<>();
        for (int i = 0; i < serverList.size(); i++) {
            String[] tokens = serverList.get(i);
            ServerLocation serverLocation = new ServerLocation();

            try {
                serverLocation.setFlagCode(tokens[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            serverLocation.setCity(tokens[1]);
            serverLocation.setCountry(tokens[2]);
            serverLocation.setIpAddress(tokens[3]);
            serverLocation.setOvpnFile(pickOvpnFile(tokens));
            serverLocation.setHostName(tokens[5]);

            serverLocations.add(serverLocation);
        }
    }

    // Picks a random non-empty config column; free and premium users use different column ranges
    private String pickOvpnFile(String[] tokens) {
        int start, end;
        // nextInt(end - start) never reaches end, so free users draw from columns 21 to 208 and
        // premium users from columns 11 to 19. For example, premium gives nextInt(9) + 11, which
        // is 11 to 19.
        if (!SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {
            start = 21;
            end = 209;
        } else {
            start = 11;
            end = 20;
        }
        Random rnd = new Random();
        int randomIndex = rnd.nextInt(end - start) + start;
        // A drawn index can lie beyond the row's length, so the bound is checked before the null
        // and empty tests.
        if (randomIndex < tokens.length && tokens[randomIndex] != null && !TextUtils.isEmpty(tokens[randomIndex])) {
            return tokens[randomIndex];
        }
        String ovpnFile = null;
        // Makes up to four more random draws, each with a fresh Random, and stops at the first
        // non-empty column inside the row.
        int retry = 4;
        for (int i = 0; i < retry; i++) {
            int index = new Random().nextInt(end - start) + start;
            if (index < tokens.length && tokens[index] != null && !TextUtils.isEmpty(tokens[index])) {
                ovpnFile = tokens[index];
                break;
            }
        }

        // As a last resort, scans every column from start to the end of the row and returns the
        // first non-empty one. This scan is not capped at end. It returns null when the row is
        // shorter than start or every column from start on is empty.
        if (ovpnFile == null || ovpnFile.equals("")) {
            if (start < tokens.length) {
                for (int i = start; i < tokens.length; i++) {
                    if (tokens[i] != null && !TextUtils.isEmpty(tokens[i])) {
                        ovpnFile = tokens[i];
                        break;
                    }
                }
            }
        }
        return ovpnFile;
    }

    /**
     * Static nested listener that holds the activity reference passed to it. When the ad closes,
     * it continues the connection with the stored position, where -1 means a random server. When
     * the ad was shown on disconnect, the home screen is already in place and closing does nothing
     * more.
     */
    static class InterstitialAdCallback extends AdListener {
        private MainActivity mainActivity;
        private boolean isFromVpnDisconnectEvent;
        private int serverSelectedPosition;

        InterstitialAdCallback(MainActivity mainActivity, boolean isFromVpnDisconnectEvent, int serverSelectedPosition) {
            this.mainActivity = mainActivity;
            this.isFromVpnDisconnectEvent = isFromVpnDisconnectEvent;
            this.serverSelectedPosition = serverSelectedPosition;
        }

        @Override
        public void onAdClosed() {
            if (!isFromVpnDisconnectEvent) {
                mainActivity.connectToServer(serverSelectedPosition);
            }
        }
    }

    InterstitialAd interstitialAd;

    /**
     * Creates a new InterstitialAd on every call, so a listener set on the previous instance does
     * not carry over. For premium users nothing is created, and interstitialAd keeps whatever
     * value it had, which is null if no ad was ever loaded.
     */
    final void loadInterstitialAd() {
        if (!SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {

            interstitialAd = new InterstitialAd(MainActivity.this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitialAd_unit_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Must run right after setContentView and before anything else uses these fields. Several
     * views are looked up into locals and never kept.
     */
    private void bindViews() {
        mainLayout = findViewById(R.id.rl_main);
        ImageView ivMainBg = findViewById(R.id.iv_main_bg);
        menuIcon = findViewById(R.id.iv_menu);
        shareText = findViewById(R.id.txt_share);

        sharingDialogFrame = findViewById(R.id.frame_sharing_dialog);
        homeScreen = findViewById(R.id.view_home_screen);
        connectLayout = findViewById(R.id.rl_main_connect);
        connectText = findViewById(R.id.txt_main_connect);
        loadingProgress = findViewById(R.id.pb_loading);
        mapLayout = findViewById(R.id.rl_map);
        smartLocationText = findViewById(R.id.txt_main_smart_location);
        manualSelectText = findViewById(R.id.txt_main_manual_select);
        serverRecyclerView = findViewById(R.id.rv_csvreaddata);
        mainCsvItem = findViewById(R.id.ll_main_csv_item);
        mainFlag = findViewById(R.id.iv_main_flag);
        mainCityText = findViewById(R.id.txt_main_locaion_city);
        TextView mainFreeOrPremiumText = findViewById(R.id.txt_main_free_or_premium);
        connCircle = findViewById(R.id.ll_conn_circle);
        connectionScreen = findViewById(R.id.view_connection_screen);
        connCsvItem = findViewById(R.id.ll_conn_csv_item);
        connShareLink = findViewById(R.id.ll_conn_share_link);
        connStop = findViewById(R.id.ll_conn_stop);
        connDownloadUpload = findViewById(R.id.ll_conn_download_upload);
        startStopLayout = findViewById(R.id.rlStartStop);
        connCounterText = findViewById(R.id.txt_conn_counter);
        connDownloadSpeedText = findViewById(R.id.txt_conn_download_speed);
        connUploadSpeedText = findViewById(R.id.txt_conn_upload_speed);
        connShareLinkText = findViewById(R.id.txt_conn_share_link);
        connFlag = findViewById(R.id.iv_conn_flag);
        connCityText = findViewById(R.id.txt_conn_locaion_city);
        connFreeOrPremiumText = findViewById(R.id.txt_conn_free_or_premium);
        sharingDialogLayout = findViewById(R.id.ll_sharing_dialog);
        giveRateText = findViewById(R.id.txt_sharing_dialog_give_rate);
        doLaterText = findViewById(R.id.txt_sharing_dialog_do_later);
        bottomSheetLayout = findViewById(R.id.ll_bottomsheet);
        NestedScrollView nestedScrollView = findViewById(R.id.nested_scrollview);
        RelativeLayout rlIntroDialogClose = findViewById(R.id.rl_intro_dialog_close);
        introCloseImage = findViewById(R.id.iv_intro_dialog_close);
        LinearLayout llIntroDialogSkybluePremium = findViewById(R.id.ll_intro_dialog_skyblue_premium);
        yearPriceText = findViewById(R.id.tvYearPrice);
        yearPerMonthText = findViewById(R.id.tvPerMonthPrice);
        yearSavePercentText = findViewById(R.id.tvYearSavePercentagePrice);
        TextView txtIntroDialogYear = findViewById(R.id.txt_intro_dialog_year);
        restorePurchaseText = findViewById(R.id.txt_restore_purchase);
        oneMonthCard = findViewById(R.id.cv_intro_dialog_subscribe_one_month);
        oneMonthPriceText = findViewById(R.id.tvOneMonthPrice);
        oneMonthPerMonthText = findViewById(R.id.tvOnePerMonthPrice);
        premiumButtonLayout = findViewById(R.id.llBottomPremiumButton);


        /*
         * Animation on Touch
         * */
        yearPriceText.setOnTouchListener(this);
        // These views get both touch and click listeners. onTouch gives press feedback and returns
        // false for them, so the click still fires. The premium button is the exception: it
        // returns true and so consumes its own events.
        oneMonthCard.setOnTouchListener(this);
        shareText.setOnTouchListener(this);
        menuIcon.setOnTouchListener(this);
        introCloseImage.setOnTouchListener(this);
        giveRateText.setOnTouchListener(this);
        connectLayout.setOnTouchListener(this);
        premiumButtonLayout.setOnTouchListener(this);
        connShareLinkText.setOnTouchListener(this);

        /*
         * On click Listener
         * */
        menuIcon.setOnClickListener(this);
        // connStop, connectText, restorePurchaseText and doLaterText get click handling without
        // touch feedback. premiumButtonLayout gets only the touch listener, which opens the sheet
        // itself.
        shareText.setOnClickListener(this);
        connShareLinkText.setOnClickListener(this);
        introCloseImage.setOnClickListener(this);
        connectLayout.setOnClickListener(this);
        connectText.setOnClickListener(this);
        oneMonthCard.setOnClickListener(this);
        yearPriceText.setOnClickListener(this);
        connStop.setOnClickListener(this);
        giveRateText.setOnClickListener(this);
        restorePurchaseText.setOnClickListener(this);
        doLaterText.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On KitKat the status bar is made translucent. From Lollipop on, that flag is cleared and
        // the bar is painted transparent instead. Both cases draw the layout under the bar through
        // LAYOUT_FULLSCREEN, and applyStatusBarMargin then pushes the content back down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }

        // bindViews has to come before applyStatusBarMargin and everything after it, since they
        // all use the bound fields.
        bindViews();
        connectedScreenVisible = false;

        applyStatusBarMargin();

        // Firebase, the session counter, remote config and anonymous sign-in are all set up here,
        // before ads and billing.
        initSessionAndAnalytics();

        /*
         * Initialize AdMob Ad
         * */
        if (!SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {
            // The ads SDK is initialized and an interstitial preloaded only for free users.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            loadInterstitialAd();

        }

        // onResume repeats the same toggle. Premium users lose the sheet and the floating button,
        // along with the 59 dp bottom padding that keeps the list clear of that button. Free users
        // always see the button, and they see the sheet only until saved_first_installed is set by
        // closing it.
        isPremium = SharedPrefs.getBoolean2(this, "is_purchase_premium", false);
        if (isPremium) {
            bottomSheetLayout.setVisibility(View.GONE);
            premiumButtonLayout.setVisibility(View.GONE);
            serverRecyclerView.setPadding(0, 0, 0, 0);
        } else {
            if (!SharedPrefs.getBoolean2(this, getString(R.string.saved_first_installed), false)) {
                bottomSheetLayout.setVisibility(View.VISIBLE);
            }
            premiumButtonLayout.setVisibility(View.VISIBLE);
            serverRecyclerView.setPadding(0, 0, 0, (int) dpToPx(59));
        }
        // The default of 1 means the first eligible connection on a fresh install gets the sharing
        // dialog.
        timesSharingRequested = SharedPrefs.getInteger(this, getString(R.string.timesSharingsRequested), 1);


        TextView claimPurchase = findViewById(R.id.tvSignInHere);
        // The string must contain the exact phrase "Sign in here", which is 12 characters long,
        // hence the + 12. Without that phrase, indexOf returns -1 and setSpan rejects the range.
        int clickableStartIndex = getString(R.string.purchased_website_sign_in_here).indexOf("Sign in here");
        int clickableEndIndex = clickableStartIndex + 12;

        SpannableString spannableString = new SpannableString(getString(R.string.purchased_website_sign_in_here));
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The flags clear the task and this activity finishes, so the sign-in screen
                // replaces it instead of stacking on top.
                Intent intent = new Intent(MainActivity.this, SignInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.primary_color)); // Change the color of the clickable text
            }
        }, clickableStartIndex, clickableEndIndex, 0);
        claimPurchase.setMovementMethod(LinkMovementMethod.getInstance());
        claimPurchase.setText(spannableString, TextView.BufferType.SPANNABLE);

        yearTitleText = findViewById(R.id.tvYearTitle);
        oneMonthTitleText = findViewById(R.id.tvOneMonthTitle);

        monthLayout = findViewById(R.id.llMonthLayout);
        // Tapping a plan row only records the choice and restyles the rows. Nothing is bought
        // until btnContinue is pressed.
        monthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isYearlyPlan = false;
                highlightPlan(monthLayout, oneMonthTitleText);
            }
        });
        yearLayout = findViewById(R.id.llYearLayout);
        yearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isYearlyPlan = true;
                highlightPlan(yearLayout, yearTitleText);
            }
        });

        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StateHolder.current is set before launching so the purchase listener can name
                // the plan in the failure dialog and in the buy_ analytics event. For example,
                // "com.ixrirel.yearly" becomes "buy_com_ixrirel_yearly".
                StateHolder.current = isYearlyPlan ? "com.ixrirel.yearly" : "com.ixrirel.monthly";
                String productId = isYearlyPlan ? "com.ixrirel.yearly" : "com.ixrirel.monthly";
                launchPurchaseFlow(productId);
            }
        });

        // Sizes and the server list are set up before the premium sheet can be shown. pickOvpnFile
        // reads the premium flag for each row while setupServerList builds the list.
        adjustLayoutSizes();
        showServerSelection();
        setupServerList();
        // The premium sheet opens on its own only when a network is connected, the user is free,
        // the sheet has never been closed, and the activity was not started with
        // is_from_subscription set to true.
        if (isNetworkAvailable()) {
            if (!SharedPrefs.getBoolean2(this, getString(R.string.saved_first_installed), false)) {
                if (!isPremium) {
                    if (getIntent().getExtras() == null || !getIntent().getBooleanExtra("is_from_subscription", false)) {
                        showPremiumSheet();
                    }
                }
            }
        }

        // This is only the first client. launchPurchaseFlow, restorePurchases and
        // loadSubscriptionPrices each build and connect their own and store it in this field.
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(purchaseListener);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // When ICSOpenVPNApplication.f is false, the cache is cleared and profiles are downloaded
        // from ServerDataTask.PROFILE_FOLDER while a spinner shows. When it is true, this refresh
        // is skipped, and the spinner hides on either success or error.
        if (!ICSOpenVPNApplication.f) {
            CacheUtils.clearCache(MainActivity.this);
            final ProgressBar pb = findViewById(R.id.progressbar);
            pb.setVisibility(View.VISIBLE);

            serverDataTask = new ServerDataTask(MainActivity.this, new ServerDataTask.Callback() {
                @Override
                public void onSuccess() {
                    pb.setVisibility(View.GONE);
                }

                @Override
                public void onError(String errorMessage) {
                    pb.setVisibility(View.GONE);
                }
            });
            serverDataTask.execute(ServerDataTask.PROFILE_FOLDER);
        }
        // Opens a separate billing connection that fills the price labels in the premium sheet.
        loadSubscriptionPrices();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Waits 500 ms before showing the retry dialog. isFinishing is checked both when scheduling
     * and when the delayed code runs, because the activity can finish during the wait.
     */
    private void scheduleFailureDialog(final String productId) {
        if (!isFinishing()) {
            // Show the dialog after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                        showSubscriptionFailedDialog(productId);
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPremium = SharedPrefs.getBoolean2(this, "is_purchase_premium", false);
        if (isPremium) {
            bottomSheetLayout.setVisibility(View.GONE);
            premiumButtonLayout.setVisibility(View.GONE);
            serverRecyclerView.setPadding(0, 0, 0, 0);
        } else {
            if (!SharedPrefs.getBoolean2(this, getString(R.string.saved_first_installed), false)) {
                bottomSheetLayout.setVisibility(View.VISIBLE);
            }
            premiumButtonLayout.setVisibility(View.VISIBLE);
            serverRecyclerView.setPadding(0, 0, 0, (int) dpToPx(59));
        }

        timesSharingRequested = SharedPrefs.getInteger(this, getString(R.string.timesSharingsRequested), 1);
        // Matched by the b0.E and b0.C calls in onStop.
        b0.c(this);
        b0.a(this);

        // Binding with BIND_AUTO_CREATE in onResume and unbinding in onPause keeps one binding per
        // resumed period. vpnServiceConnection fills vpnService asynchronously, so it can still be
        // null straight after this call.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE);

        // The "Go_premium" menu action is used once. After 1 s both button flags are set and the
        // release spring runs, which opens the premium sheet for a free user. The action is
        // cleared at once so that a later resume does not repeat it.
        if (AppUtils.pendingMenuAction.equalsIgnoreCase("Go_premium")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    premiumButtonPending = true;
                    premiumButtonReady = true;
                    animatePremiumButton(false, 0);
                }
            }, 1000);
            AppUtils.pendingMenuAction = "";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the bindService call in onResume.
        unbindService(vpnServiceConnection);
    }

    @Override
    protected void onStop() {
        // Matches the b0.c and b0.a calls made in onResume.
        b0.E(this);
        b0.C(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer loop so it no longer posts work to a destroyed activity.
        timerHandler.removeCallbacks(connectionTimerRunnable);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Cancelling in finish also covers the sign-in and subscription-success paths, which call
        // finish directly.
        if (serverDataTask != null && !serverDataTask.isCancelled()) {
            serverDataTask.cancel(true);
        }
    }

    /**
     * The scale grows to 1.35x around the center while alpha falls to 0. Both repeat forever with
     * a 1000 ms duration until disconnectVpn clears the animation on connCircle.
     */
    private void startPulseAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(
                1.0f, 1.35f, 1.0f, 1.35f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);

        scale.setDuration(1000);
        scale.setRepeatCount(Animation.INFINITE);
        fade.setRepeatCount(Animation.INFINITE);

        animationSet.setDuration(1000);
        animationSet.addAnimation(scale);
        animationSet.addAnimation(fade);

        connCircle.startAnimation(animationSet);
    }

    /**
     * densityDpi / 160 is the scale factor from dp to pixels. For example, 59 dp on a 480 dpi
     * screen gives 59 * 3 = 177 px.
     */
    public float dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f); // 160 is the default density DPI
    }

    /**
     * Re-reads the CSV and builds a new adapter on every call. After a purchase this is called
     * again so that pickOvpnFile chooses config names with the current premium flag.
     */
    private void setupServerList() {
        List<String[]> serversFromCsv = readServerCsv();
        layoutManager = new LinearLayoutManager(this);
        serverRecyclerView.setLayoutManager(layoutManager);
        serverListAdapter = new ServerListAdapter(this, serverLocations, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Rows 0 to 3 are open to everyone. When a free user taps a later row, the premium
                // sheet opens instead. Users flagged is_from_china get an alert and no connection.
                if (!SharedPrefs.getBoolean2(MainActivity.this, "is_from_china", false)) {
                    if (position > 3 && !SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {
                        if (!isPremium) {
                            showPremiumSheet();
                        }
                    } else {
                        // Connect to the selected server
                        if (!SharedPrefs.getBoolean2(MainActivity.this, "is_accept_terms_and_privacy_dialog", false)) {
                            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                            PrivacyDialogFragment dialogFragment = PrivacyDialogFragment.newInstance();
                            dialogFragment.setOnDismissListener(new PrivacyDialogFragment.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (SharedPrefs.getBoolean2(MainActivity.this, "is_accept_terms_and_privacy_dialog", false)) {
                                        if (!SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {
                                            showInterstitialAd(false, position);
                                        } else {
                                            connectToServer(position);
                                        }
                                    }
                                }
                            });
                            dialogFragment.setCancelable(false);
                            dialogFragment.show(fm, "dialog");
                        } else {
                            if (!SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {
                                showInterstitialAd(false, position);
                            } else {
                                connectToServer(position);
                            }
                        }
                    }
                } else {
                    AppUtils.showAlertDialog(MainActivity.this, "", getString(R.string.alert_restrict_message_for_china_users));
                }
            }
        });
        serverRecyclerView.setAdapter(serverListAdapter);
    }

    /**
     * On a 1080 px wide screen, 1080 / 2.5 = 432 px for the stop and circle layouts and 432 + 50 =
     * 482 px for the connect button. The 50 is in pixels, not dp, and all three are centered in
     * their parent.
     */
    private void adjustLayoutSizes() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //set Height and width of layouts
        int widthPixels = (int) (displayMetrics.widthPixels / 2.5);
        int layoutCombine = widthPixels + 50;

        //Connect Layout
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutCombine, layoutCombine);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        connectLayout.setLayoutParams(lp);

        //Stop and circle layouts
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(widthPixels, widthPixels);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        connStop.setLayoutParams(lp1);
        connCircle.setLayoutParams(lp1);
    }

    /**
     * onCreate lets content draw under the status bar, so this moves the main layout below it. The
     * cast requires mainLayout's parent to be a CoordinatorLayout.
     */
    private void applyStatusBarMargin() {
        int statusBarHeight = getStatusBarHeight();
        if (statusBarHeight > 0) {

            ViewGroup.MarginLayoutParams params =
                    (CoordinatorLayout.LayoutParams) mainLayout.getLayoutParams();
            params.topMargin = statusBarHeight;
            mainLayout.setLayoutParams(params);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the lookup
     * fails, and in that case no margin is applied.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Cancels any pending timeout before posting a new one 10 s ahead, so only the latest connect
     * attempt can time out. The delay is fixed at 10 000 ms and does not use
     * connectionTimeoutSeconds, and resetToHomeScreen removes the timeout again.
     */
    private void startConnectionTimeout() {
        if (connectionTimeoutHandler != null) {
            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
            connectionTimeoutHandler = new Handler();
        } else {
            connectionTimeoutHandler = new Handler();
        }
        // Schedule a new timeout task
        connectionTimeoutHandler.postDelayed(connectionTimeoutRunnable, 10_000);
    }

    /**
     * Connection watchdog, armed by startConnectionTimeout.
     */
    private Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Timeout occurred: disconnect and retry on a random server
            if (!connectedScreenVisible) {
                // Tears down the attempt, logs vpn_time_out to both analytics sinks, and
                // reconnects with -1, which connectToServer turns into a random server. Free users
                // get one of the first four. That reconnect arms a new 10 s timeout, so attempts
                // repeat until one reaches the connected screen.
                stopConnection();

                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("vpn_time_out", bundle);
                OneFlow.recordEvents("vpn_time_out", new HashMap<>());

                int randomServerPosition = -1;
                connectToServer(randomServerPosition);
            }
        }
    };

    /**
     * For example, 3725 s since the start gives minutes 62 and seconds 5. The hours are 62 / 60 =
     * 1 and the minutes field is 62 % 60 = 2, so the label reads 01:02:05.
     */
    private void updateConnectionTimer() {
        int totalSeconds = (int) ((System.currentTimeMillis() - connectionStartMillis) / 1000L);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        String timeFormatted = String.format("%02d", minutes / 60) + ":" +
                String.format("%02d", minutes % 60) + ":" +
                String.format("%02d", seconds);

        connCounterText.setText(timeFormatted);

        updateSpeedStats();  // call on every tick

        // The check waits for the first tick whose seconds field is not zero. After a fresh start,
        // the stats and share link therefore fade in about one second after the timer begins.
        if (!connectionAnimationShown && seconds > 0) {
            connectionAnimationShown = true;
            startPulseAnimation();
            connDownloadUpload.setVisibility(View.VISIBLE);
            connShareLink.setVisibility(View.VISIBLE);

            // full visible
            connDownloadUpload.setAlpha(1f);
            connShareLink.setAlpha(1f);

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            connShareLink.startAnimation(animation);
            connDownloadUpload.startAnimation(animation);
        }
    }

    // Shows simulated download/upload speeds
    private void updateSpeedStats() {
        double baseDownload;

        double baseFactor = randomDouble(2.0, 3.0);

        double download, upload;
        // The first call, when both values are zero, picks a base download of 100 to 150 and an
        // upload 2 to 3 times smaller. Premium multiplies both by 3.5. For example, base 120 and
        // factor 2.4 give 120/50 for free users and 420/175 for premium users.
        if (downloadSpeed == 0 && uploadSpeed == 0) {
            baseDownload = randomDouble(100, 150);
            downloadSpeed = baseDownload;
            uploadSpeed = baseDownload / baseFactor;
            if (isPremium) {
                // Boost speeds for premium
                downloadSpeed = baseDownload * 3.5;
                uploadSpeed = uploadSpeed * 3.5;
            }

            download = downloadSpeed;
            upload = uploadSpeed;
        } else {
            // Fluctuations of 0.05 to 1 around the base values
            double fluctuation = randomDouble(0.05, 1);
            // Later calls keep the stored base and add or subtract the same 0.05 to 1 offset to
            // both values, because (-1)^1 = -1 and (-1)^2 = 1, so readings stay within 1 of the
            // base. disconnectVpn does not reset downloadSpeed or uploadSpeed, so later
            // connections in the same activity vary around the first base.
            int operation = randomInt(1, 2);
            download = downloadSpeed + Math.pow(-1, operation) * fluctuation;
            upload = uploadSpeed + Math.pow(-1, operation) * fluctuation;
        }

        double finalDownload = download;
        double finalUpload = upload;
        // The timer runnable calls this on the main thread, where runOnUiThread runs the block at
        // once. Both branches format the values the same way through the mbits_per_second string.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPremium) {
                    connUploadSpeedText.setText(String.format("%s", getString(R.string.mbits_per_second, finalUpload)));
                    connDownloadSpeedText.setText(String.format("%s", getString(R.string.mbits_per_second, finalDownload)));
                } else {
                    connUploadSpeedText.setText(String.format("%s", getString(R.string.mbits_per_second, finalUpload)));
                    connDownloadSpeedText.setText(String.format("%s", getString(R.string.mbits_per_second, finalDownload)));
                }
            }
        });
    }

    /*
     * Show server selection
     * */
    private void showServerSelection() {
        // Sets the home screen's starting state: the chosen-server row and spinner are hidden, and
        // the selection texts, connect text and list are shown with the 59 dp bottom padding.
        mainCsvItem.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        manualSelectText.setVisibility(View.VISIBLE);
        smartLocationText.setVisibility(View.VISIBLE);
        connectText.setVisibility(View.VISIBLE);
        serverRecyclerView.setVisibility(View.VISIBLE);
        serverRecyclerView.setPadding(0, 0, 0, (int) dpToPx(59));
    }

    /*Show Premium BottomSheet*/
    private void showPremiumSheet() {
        // Each call fetches the behavior again and installs a new callback. The cast requires the
        // layout to declare PremiumBotttomSheetBehavior, and setLocked(true) is applied again on
        // every state change.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_slide_up);
        bottomSheetLayout.startAnimation(animation);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ((PremiumBotttomSheetBehavior) bottomSheetBehavior).setLocked(true);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // When the sheet reaches EXPANDED, both button flags are reset and the floating
                // button springs to 0 with down set to true. That spring's end listener then marks
                // the button ready.
                if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                    if (bottomSheetBehavior instanceof PremiumBotttomSheetBehavior)
                        ((PremiumBotttomSheetBehavior) bottomSheetBehavior).setLocked(true);

                    premiumButtonPending = false;
                    premiumButtonReady = false;
                    animatePremiumButton(true, 0);
                }

                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    if (bottomSheetBehavior instanceof PremiumBotttomSheetBehavior)
                        ((PremiumBotttomSheetBehavior) bottomSheetBehavior).setLocked(true);
                }

                if (BottomSheetBehavior.STATE_DRAGGING == newState) {
                    if (bottomSheetBehavior instanceof PremiumBotttomSheetBehavior)
                        ((PremiumBotttomSheetBehavior) bottomSheetBehavior).setLocked(true);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    private void hidePremiumSheet() {
        // The sheet collapses with zero peek height and goes GONE only once the slide-down ends.
        // The button and list padding change straight away, which is all that separates this from
        // dismissPremiumSheet.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_slide_down);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (bottomSheetLayout == null)
                    return;

                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);

                if (behavior == null)
                    return;
                behavior.setPeekHeight(0);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                bottomSheetLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        bottomSheetLayout.startAnimation(animation);
        premiumButtonLayout.setVisibility(View.GONE);
        serverRecyclerView.setPadding(0, 0, 0, 0);
    }


    /*
     * InitSession and Analytics
     * */
    private void initSessionAndAnalytics() {
        // Runs in onCreate and again on every connect tap, so each tap also increments the stored
        // session count and repeats the remote config fetch and sign-in.
        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        sessionCount = SharedPrefs.getInteger(this, getString(R.string.session), 0);
        sessionCount++;
        SharedPrefs.putInteger(this, getString(R.string.session), sessionCount);
        sessionCount = SharedPrefs.getInteger(this, getString(R.string.session), 0);
        // Sessions 1 to 20 are logged to Firebase as reach_session_N, for example reach_session_3.
        // OneFlow receives the name without the number.
        if (sessionCount <= 20) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("reach_session_" + sessionCount, bundle);
            OneFlow.recordEvents("reach_session_", new HashMap<>());
        }
        initRemoteConfig();
        signInFirebase();
    }

    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(3600);

        remoteConfig.setConfigSettingsAsync(configSettings.build());
        remoteConfig.setDefaultsAsync(R.xml.default_remoteconfig);
        // fetch(0) asks for fresh values whatever the 3600 s minimum interval set above says.
        remoteConfig.fetch(0).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // These values are read once from the fetch result, with the timeout fixed at
                    // 60. The activate callback below reads all four again from the activated
                    // values and replaces the 60. remoteConfigLoaded turns on after the first
                    // read.
                    connectionTimeoutSeconds = remoteConfig.getLong("connection_timeout_android");
                    connectionTimeoutSeconds = 60;
                    minConnectionsForAdPopup = remoteConfig.getLong("minimum_connections_for_adclick_popup_android");
                    shouldShowAdClickGetPremium = remoteConfig.getLong("should_show_adclick_getpremium") == 1;
                    maxAdPopupShows = remoteConfig.getLong("max_times_adclick_popup_should_show_android");
                    // values are loaded
                    remoteConfigLoaded = true;
                    remoteConfig.activate().addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                connectionTimeoutSeconds = remoteConfig.getLong("connection_timeout_android");
                                minConnectionsForAdPopup = remoteConfig.getLong("minimum_connections_for_adclick_popup_android");
                                shouldShowAdClickGetPremium = remoteConfig.getLong("should_show_adclick_getpremium") == 1;
                                maxAdPopupShows = remoteConfig.getLong("max_times_adclick_popup_should_show_android");
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }
            }
        });
    }

    private void signInFirebase() {
        firebaseAuth = FirebaseAuth.getInstance();
        // On success, the user id goes to initSingular and the advertising-ID task runs unless a
        // connect tap set it to null. The user-attributes write therefore happens at most once per
        // activity instance.
        firebaseAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    initSingular(user.getUid());
                    if (ipLookupTask != null) ipLookupTask.execute();
                }
            }
        });
    }

    private void initSingular(String uniqueId) {
        try {
            // Builds a g.c.a.c from two string resources, gives it the uid through config.a and
            // passes it to g.c.a.b.e. The Firebase instance-id token then goes to g.c.a.b.i when
            // that task succeeds. Failures are caught and only printed.
            g.c.a.c config = new g.c.a.c(getString(R.string.singular_api_key), getString(R.string.singular_secret_key));
            config.a(uniqueId);
            g.c.a.b.e(getApplicationContext(), config);
            try {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String newToken = task.getResult().getToken();
                        g.c.a.b.i(newToken);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Show Connection Screen*/
    private void showConnectionScreen(int position) {
        // position must be a valid index into serverLocations. The connect control stops taking
        // clicks, and the two selection texts fade out and become GONE when their animations end.
        connectText.setVisibility(View.GONE);
        serverRecyclerView.setVisibility(View.GONE);
        connectLayout.setClickable(false);

        Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        Animation anim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        smartLocationText.startAnimation(anim1);
        manualSelectText.startAnimation(anim2);
        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                smartLocationText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                manualSelectText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // After 500 ms the connection panel appears with the stop control hidden. The stats and
        // share link are GONE at alpha 0, ready for updateConnectionTimer to reveal them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startStopLayout.setVisibility(View.INVISIBLE);
                connectionScreen.setVisibility(View.VISIBLE);
                connCsvItem.setVisibility(View.VISIBLE);
                connDownloadUpload.setVisibility(View.GONE);
                connShareLink.setVisibility(View.GONE);

                connDownloadUpload.setAlpha(0f);
                connShareLink.setAlpha(0f);
            }
        }, 500);

        // The badge shows "free" for rows 0 to 3 and "premium" for later rows when the user is
        // free. Premium users always see the premium badge.
        if (!isPremium) {
            if (position <= 3) {
                connFreeOrPremiumText.setText(getResources().getString(R.string.free));
                connFreeOrPremiumText.setBackground(getResources().getDrawable(R.drawable.csv_data_list_free_btn_bg));
            } else {
                connFreeOrPremiumText.setText(getResources().getString(R.string.premium_item));
                connFreeOrPremiumText.setBackground(getResources().getDrawable(R.drawable.csv_data_list_premium_btn_bg));
            }
        } else {
            connFreeOrPremiumText.setText(getResources().getString(R.string.premium_item));
            connFreeOrPremiumText.setBackground(getResources().getDrawable(R.drawable.csv_data_list_premium_btn_bg));
        }

        // The drawable name is the CSV flag code with hyphens turned into underscores, since
        // resource names cannot contain hyphens. For example, a code "xx-yy" looks up drawable
        // xx_yy.
        connFlag.setImageResource(AppUtils.getResourceId(getApplicationContext(), serverLocations.get(position).getFlagCode().replace("-", "_"), "drawable", getPackageName()));
        connCityText.setText(serverLocations.get(position).getCity());
    }


    final void connectToServer(int serverSelectedPosition) {
        // Every connect path ends here. The ad-dialog counter and the saved start time are reset,
        // and the 10 s timeout is armed before anything else.
        SharedPrefs.putInteger(MainActivity.this, "show_alert_dialog", 0);
        SharedPrefs.putLong2(this, "last_connection_millis", -1L);
        startConnectionTimeout();

        connCounterText.setText("00:00:00");

        if (serverSelectedPosition == -1) {
            // -1 becomes a random index: nextInt(4) gives rows 0 to 3 for free users, and
            // nextInt(size) gives any row for premium users.
            int randomServerPosition = new Random().nextInt(SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false) ? serverLocations.size() : 4); //Limit random location with 4 in case of Free user.
            serverSelectedPosition = randomServerPosition;
        }

        ServerLocation serverLocation = serverLocations.get(serverSelectedPosition);
        serverRecyclerView.setVisibility(View.GONE);
        mainFlag.setImageResource(AppUtils.getResourceId(getApplicationContext(), serverLocation.getFlagCode().replace("-", "_"), "drawable", getPackageName()));
        mainCityText.setText(serverLocation.getCity());
        loadingProgress.setVisibility(View.VISIBLE);
        showConnectionScreen(serverSelectedPosition);

        String hostName = serverLocation.getHostName();
        String ovpnFile = serverLocation.getOvpnFile();

        // The chosen position is stored so onVpnConnected, which runs later from the status
        // callback, can find the server. ICSOpenVPNApplication.f is set to true right after the
        // delayed profile load is scheduled.
        SharedPrefs.putInteger(MainActivity.this, "selected_server_position", serverSelectedPosition);
        loadProfileAndConnect(hostName, ovpnFile);
        ICSOpenVPNApplication.f = true;
    }

    private void fetchAndConnect(String hostName, String ovpnFile) {
        // Used when no profile is found for the config name. It clears the cache, downloads by
        // that name and calls loadProfileAndConnect again on success. On error only the spinner
        // hides, and the 10 s timeout takes over.
        CacheUtils.clearCache(this);
        final ProgressBar pb = findViewById(R.id.progressbar);
        pb.setVisibility(View.VISIBLE);

        serverDataTask = new ServerDataTask(MainActivity.this, new ServerDataTask.Callback() {
            @Override
            public void onSuccess() {
                pb.setVisibility(View.GONE);
                loadProfileAndConnect(hostName, ovpnFile);
            }

            @Override
            public void onError(String errorMessage) {
                pb.setVisibility(View.GONE);
            }
        });
        serverDataTask.execute(ovpnFile);
    }

    void loadProfileAndConnect(String hostName, String ovpnFile) {
        // Does nothing when hostName is null or empty, so a CSV row with an empty host column
        // never connects. Otherwise the profile lookup runs after 1 s.
        if (!AppUtils.isNullOrEmpty(hostName)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Passes the config name to v.g(this).j. A null result starts a download.
                        // A non-null profile gets hostName written into a0[0].e before launch. Any
                        // exception sets ICSOpenVPNApplication.f back to false.
                        de.blinkt.openvpn.a vpnProfile = v.g(MainActivity.this).j(ovpnFile);
                        if (vpnProfile == null) fetchAndConnect(hostName, ovpnFile);
                        else {
                            if (!hostName.isEmpty()) vpnProfile.a0[0].e = hostName;
                            launchVpnProfile(vpnProfile);
                        }
                    } catch (Exception e) {
                        ICSOpenVPNApplication.f = false;
                    }
                }
            }, 1000);
        }
    }

    public void launchVpnProfile(de.blinkt.openvpn.a profile) {
        // Hands the profile to LaunchVPN as the string form of profile.D() under
        // LaunchVPN.EXTRA_KEY. LaunchVPN runs as its own activity.
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.D().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * This is onTouch's return value. It is true only for the premium button, which consumes its
     * own events.
     */
    boolean isTouchPressed = false;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // MOVE changes nothing and returns the value left by the previous event.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.rl_main_connect) {
                    view.setAlpha(0.3f);
                    isTouchPressed = false;
                } else if (view.getId() == R.id.llBottomPremiumButton) {
                    premiumButtonReady = false;
                    animatePremiumButton(true, -32);
                    isTouchPressed = true;

                } else if (view.getId() == R.id.txt_conn_share_link) {
                    view.setAlpha(0.4f);
                    isTouchPressed = false;
                } else {
                    view.setScaleX(0.85f);
                    view.setScaleY(0.85f);
                    isTouchPressed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (view.getId() == R.id.rl_main_connect) {
                    view.setAlpha(1.0f);
                    isTouchPressed = false;
                } else if (view.getId() == R.id.llBottomPremiumButton) {
                    premiumButtonPending = true;
                    if (premiumButtonReady)
                        animatePremiumButton(false, 0);
                    isTouchPressed = true;

                } else if (view.getId() == R.id.txt_conn_share_link) {
                    view.setAlpha(1.0f);
                    isTouchPressed = false;
                } else {
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    isTouchPressed = false;
                }
                break;
            // CANCEL is handled exactly like UP, so a cancelled press on the premium button still
            // opens the sheet.
            case MotionEvent.ACTION_CANCEL:
                if (view.getId() == R.id.rl_main_connect) {
                    view.setAlpha(1.0f);
                    isTouchPressed = false;
                } else if (view.getId() == R.id.llBottomPremiumButton) {
                    premiumButtonPending = true;
                    if (premiumButtonReady)
                        animatePremiumButton(false, 0);
                    isTouchPressed = true;

                } else if (view.getId() == R.id.txt_conn_share_link) {
                    view.setAlpha(1.0f);
                    isTouchPressed = false;
                } else {
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    isTouchPressed = false;
                }
                break;
        }

        return isTouchPressed;
    }

    private void animatePremiumButton(boolean down, int startPadding) {
        // The spring moves the button to startPadding dp. Stiffness 1500 with damping 0.5 gives a
        // fast spring that overshoots before it settles.
        SpringAnimation animation = new SpringAnimation(premiumButtonLayout, DynamicAnimation.TRANSLATION_Y);
        SpringForce spring = new SpringForce();

        spring.setFinalPosition(dpToPx(startPadding));
        spring.setStiffness(1500f);
        spring.setDampingRatio(0.5f);
        animation.setSpring(spring);
        animation.start();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // For a release (down false), a free user gets the sheet 50 ms after the spring
                // starts, without waiting for it to settle.
                if (!down && !isPremium) {
                    showPremiumSheet();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }, 50);

        // Runs when the spring animation ends
        animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation dynamicAnimation, boolean canceled, float value, float velocity) {
                // When a release spring ends, Pending is cleared. When a press spring ends, a free
                // user's button is marked Ready, and if the finger has already lifted the release
                // spring plays now.
                if (!down) {
                    premiumButtonPending = false;
                } else {
                    if (!isPremium) {
                        premiumButtonReady = true;
                        if (premiumButtonPending) {
                            premiumButtonPending = false;
                            animatePremiumButton(false, 0);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The connect text and its surrounding layout share this path. It needs a network,
            // rejects users flagged is_from_china, and sets ipLookupTask to null so the re-run of
            // initSessionAndAnalytics does not execute the used task. It disables both controls
            // until resetToHomeScreen turns them back on, then goes through the terms check.
            case R.id.txt_main_connect:
                if (isNetworkConnected()) {
                    if (!SharedPrefs.getBoolean2(this, "is_from_china", false)) {
                        ipLookupTask = null;
                        initSessionAndAnalytics();
                        connectText.setEnabled(false);
                        connectLayout.setEnabled(false);
                        checkTermsAndConnect();
                    } else {
                        AppUtils.showAlertDialog(MainActivity.this, "", getString(R.string.alert_restrict_message_for_china_users));
                    }
                }
                break;
            case R.id.rl_main_connect:
                if (isNetworkConnected()) {
                    if (!SharedPrefs.getBoolean2(this, "is_from_china", false)) {
                        ipLookupTask = null;
                        initSessionAndAnalytics();
                        connectLayout.setEnabled(false);
                        connectText.setEnabled(false);
                        checkTermsAndConnect();
                    } else {
                        AppUtils.showAlertDialog(MainActivity.this, "", getString(R.string.alert_restrict_message_for_china_users));
                    }
                }
                break;
            case R.id.txt_conn_share_link:
                AppUtils.shareApp(this);
                break;
            case R.id.ll_conn_stop:
                // Stop disables itself so a double tap does nothing more. Free users get the
                // interstitial after the reset, with the disconnect flag set so that closing the
                // ad does not reconnect.
                connStop.setEnabled(false);
                if (!SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {
                    resetToHomeScreen();
                    showInterstitialAd(true, -1);
                } else {
                    resetToHomeScreen();
                }
                break;
            case R.id.txt_sharing_dialog_give_rate:
                // Fades the sharing overlay out over 600 ms, then restores the main layout's
                // alpha, opens the share sheet and collapses the sharing sheet, which then hides
                // itself.
                sharingDialogFrame.animate()
                        .alpha(0f)
                        .setDuration(600)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mainLayout.setAlpha(1f);
                                AppUtils.shareApp(MainActivity.this);
                                sharingSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        });
                break;
            case R.id.txt_sharing_dialog_do_later:
                // Same fade as the rate button, but the overlay becomes GONE and nothing is
                // shared.
                sharingDialogFrame.animate()
                        .alpha(0f)
                        .setDuration(600)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                sharingDialogFrame.setVisibility(View.GONE);
                                mainLayout.setAlpha(1f);
                                sharingSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        });
                break;
            case R.id.cv_intro_dialog_subscribe_one_month:
                // These two only record the plan in StateHolder.current. No purchase starts from
                // here.
                StateHolder.current = "com.ixrirel.monthly";
                break;
            case R.id.tvYearPrice:
                StateHolder.current = "com.ixrirel.yearly";
                break;
            case R.id.iv_intro_dialog_close:
                // Closing the sheet sets saved_first_installed, so the sheet no longer opens on
                // its own, and then asks the user to confirm.
                onIntroCloseClicked();
                break;
            case R.id.txt_share:
                AppUtils.shareApp(this);
                break;
            case R.id.iv_menu:
                startActivity(new Intent(getApplicationContext(), MenuActivity.class));
                overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_slide_down);
                break;
            case R.id.txt_restore_purchase:
                restorePurchases();
                break;
        }
    }

    private void onIntroCloseClicked() {
        if (!SharedPrefs.getBoolean2(this, getString(R.string.saved_first_installed), false)) {
            SharedPrefs.putBoolean(this, getString(R.string.saved_first_installed), true);
        }

        try {
            if (this.isFinishing())
                return;
            showCancelSubscriptionDialog();
        } catch (Exception e) {
            e.printStackTrace();
            dismissPremiumSheet();
        }
    }

    public void showCancelSubscriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(getString(R.string.subscription_cancel_desc_you_can));
        // The positive button dismisses the sheet. The negative button leaves it open so the user
        // can pick a plan. Touches outside the dialog do not cancel it.
        builder.setPositiveButton(getString(R.string.i_dont_want_free_trial), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissPremiumSheet();
            }
        });
        builder.setNegativeButton(getString(R.string.i_would_like_to_pick_plan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }


    public void showAdDialog(int serverSelectedPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_ad_title));
        builder.setMessage(getString(R.string.dialog_ad_description));
        builder.setPositiveButton(getString(R.string.click_on_ad_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each OK adds one to "show_alert_dialog", which connectToServer resets to 0. It
                // then shows the interstitial for the given server and logs
                // show_encourage_ad_click.
                int alertDialogShow = SharedPrefs.getInteger(MainActivity.this, "show_alert_dialog", 0);
                SharedPrefs.putInteger(MainActivity.this, "show_alert_dialog", alertDialogShow + 1);
                showInterstitialAd(false, serverSelectedPosition);

                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("show_encourage_ad_click", bundle);
                OneFlow.recordEvents("show_encourage_ad_click", new HashMap<>());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    public void showSubscriptionFailedDialog(String productId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.subscription_failed));
        builder.setMessage(getString(R.string.subscription_failed_desc));
        // Retry calls launchPurchaseFlow again for the same product, which builds a fresh billing
        // client.
        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                launchPurchaseFlow(productId);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void restorePurchases() {
        // Builds a new client that uses the shared purchase listener, and queries purchases once
        // setup succeeds. A failed setup shows an error and closes any loading dialog. A service
        // disconnect only closes the dialog.
        resetPurchaseState();

        BillingClient.Builder builder1 = BillingClient.newBuilder(this);
        builder1.setListener(purchaseListener);
        builder1.enablePendingPurchases();
        billingClient = builder1.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryActivePurchases();
                } else {
                    AppUtils.showAlertDialog(MainActivity.this, getString(R.string.dialog_restore_purchase_error_title), getString(R.string.some_thing_went_wrong_please_try_again_later));
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                dismissLoadingDialog();
            }
        });
    }

    public void queryActivePurchases() {
        boolean isPurchased = false;
        // Reads the cached "subs" purchases synchronously. The first yearly or monthly purchase in
        // PURCHASED state grants premium: the sheet is hidden, the server list rebuilt, the flag
        // saved and verifySubscription called, then the loop stops.
        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                for (int index = 0; index < result.getPurchasesList().size(); ++index) {
                    Purchase purchase = result.getPurchasesList().get(index);
                    if (purchase.getSku().equals("com.ixrirel.yearly") || purchase.getSku().equals("com.ixrirel.monthly")) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            isPurchased = true;

                            hidePremiumSheet();

                            setupServerList();

                            SharedPrefs.putBoolean(MainActivity.this, "is_purchase_premium", true);
                            verifySubscription(purchase);
                            break;
                        }
                    }
                }
            }
        }

        // Any other outcome, including an error response, clears the stored premium flag, shows
        // the sheet and button again and offers a retry. A restore on an account without a
        // matching active subscription therefore also removes premium that was granted earlier.
        if (!isPurchased) {
            SharedPrefs.putBoolean(MainActivity.this, "is_purchase_premium", false);
            bottomSheetLayout.setVisibility(View.VISIBLE);
            premiumButtonLayout.setVisibility(View.VISIBLE);
            serverRecyclerView.setPadding(0, 0, 0, (int) dpToPx(59));
            AppUtils.showConfirmDialog(this, getString(R.string.dialog_restore_purchase_error_title), getString(R.string.dialog_restore_purchase_error), getString(R.string.retry), getString(R.string.cancel), new OperationCallback() {
                @Override
                public void onSuccess() {
                    restorePurchases();
                }

                @Override
                public void onFailure() {
                }
            });

            dismissLoadingDialog();
        }
    }

    private void dismissLoadingDialog() {
        // Does nothing while the activity is finishing or when no loading dialog is showing.
        // Otherwise it dismisses the dialog and drops the reference.
        if (!isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    public void showInterstitialAd(boolean isFromVpnDisconnectEvent, int serverSelectedPosition) {
        // interstitialAd must not be null, so callers only come here for free users. A ready ad
        // shows at once. Otherwise a new ad is requested and checked once after 3 s, and if it
        // still is not loaded the code connects directly, unless this came from a disconnect.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitialAd();
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    if (!interstitialAd.isLoaded()) {
                        if (!isFromVpnDisconnectEvent) {
                            connectToServer(serverSelectedPosition);
                        }
                    } else {
                        interstitialAd.show();
                    }
                }
            };
            handler.postDelayed(runnable, 3000);
        }
        // The listener goes on the current instance, including one just created by
        // loadInterstitialAd, so closing either kind of ad continues the same way.
        interstitialAd.setAdListener(new InterstitialAdCallback(this, isFromVpnDisconnectEvent, serverSelectedPosition));
    }

    private void checkTermsAndConnect() {
        // On the first connect, the privacy dialog shows, and accepting it connects to a random
        // server straight away with no interstitial. Later connects go through startVpnConnection.
        if (!SharedPrefs.getBoolean2(this, "is_accept_terms_and_privacy_dialog", false)) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            PrivacyDialogFragment dialogFragment = PrivacyDialogFragment.newInstance();
            dialogFragment.setCancelable(false);
            dialogFragment.setOnDismissListener(new PrivacyDialogFragment.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (SharedPrefs.getBoolean2(MainActivity.this, "is_accept_terms_and_privacy_dialog", false)) {
                        connectToServer(-1);
                    }
                }
            });
            dialogFragment.show(fm, "dialog");
        } else {
            startVpnConnection();
        }
    }

    public void startVpnConnection() {
        // Does nothing while ICSOpenVPNApplication.f is true. Free users see an interstitial whose
        // close connects to a random server, and premium users connect at once.
        if (!ICSOpenVPNApplication.f) {
            if (!SharedPrefs.getBoolean2(MainActivity.this, "is_purchase_premium", false)) {
                showInterstitialAd(false, -1);
            } else {
                connectToServer(-1);
            }
        }
    }

    public void dismissPremiumSheet() {
        // Same slide-down and collapse as hidePremiumSheet, but the floating button and list
        // padding stay as they are, so a free user who declines still has the button.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_slide_down);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (bottomSheetLayout == null)
                    return;

                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);

                if (behavior == null)
                    return;
                // Hide the BottomSheet and return to its first state
                behavior.setPeekHeight(0);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                bottomSheetLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        bottomSheetLayout.startAnimation(animation);
    }

    public void launchPurchaseFlow(final String productId) {
        // Each call builds and connects a new client. Setup code 0 is BillingResponseCode.OK. A
        // failed setup or service disconnect shows nothing.
        BillingClient.Builder builder1 = BillingClient.newBuilder(this);
        builder1.setListener(purchaseListener);
        builder1.enablePendingPurchases();
        billingClient = builder1.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                if (setupResult.getResponseCode() == 0) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(productId);
                    SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                    paramsBuilder.setSkusList(skuList);
                    paramsBuilder.setType("subs");

                    billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // The purchase goes ahead only when exactly one SKU comes back, and
                            // that SKU is what launchBillingFlow receives. The result arrives
                            // later in purchaseListener.
                            if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                try {
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        if (skuDetailsList.get(i).getSku().equals(productId)) {
                                            // Micros divided by 1 000 000, e.g. 9 990 000 becomes
                                            // 9.99. The value is kept with the currency code so
                                            // handlePurchase can report them after
                                            // acknowledgement.
                                            priceValue = ((double) (skuDetailsList.get(i).getPriceAmountMicros() / 1000000.0));
                                            priceCurrencyCode = (skuDetailsList.get(i).getPriceCurrencyCode());
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                builder.setSkuDetails(skuDetailsList.get(0));
                                BillingFlowParams billingFlowParams = builder.build();
                                billingClient.launchBillingFlow(MainActivity.this, billingFlowParams).getResponseCode();
                            } else {
                                AppUtils.showAlertDialog(MainActivity.this, getString(R.string.purchase), getString(R.string.some_thing_went_wrong_please_try_again_later));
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
    public void Z0(String state, String logmessage, int localizedResId, de.blinkt.openvpn.core.d level, Intent intent) {
        // runOnUiThread moves the UI work to the main thread whichever thread delivers the state.
        // "CONNECTED" runs onVpnConnected first, and then g.c.a.b.c receives the city, country and
        // IP fields that onVpnConnected has just set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state.equals("CONNECTED")) {
                    onVpnConnected();
                    try {
                        g.c.a.b.c("Connect_VPN", "location_country", connectedCountry, "location_city", connectedCity, "server_ip", connectedServerIp, "purchase_status", isPremium);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only "CONNECTED" and "AUTH_FAILED" are handled, and every other state is
                // ignored.
                if (state.equals("AUTH_FAILED")) {
                    Toast.makeText(getApplicationContext(), "Wrong Username or Password!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void logConnection(String city, String country, String ip, String serverCountry, boolean isPurchased) {
        // onVpnConnected passes the server's host name as the fourth argument, so ip_country
        // carries the CSV host column. The same four fields go to Firebase and to OneFlow as
        // connect_vpn.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("server_location", city + " , " + country);
            bundle.putString("ip_address", ip);
            bundle.putString("ip_country", serverCountry);
            bundle.putBoolean("isSubscriber", isPurchased);
            firebaseAnalytics.logEvent("connect_vpn", bundle);
            Map<String, Object> connectStatus = new HashMap<>();
            connectStatus.put("server_location", city + " , " + country);
            connectStatus.put("ip_address", ip);
            connectStatus.put("ip_country", serverCountry);
            connectStatus.put("isSubscriber", isPurchased);
            OneFlow.recordEvents("connect_vpn", connectStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void C2(long downloadBytes, long uploadBytes, long durationSec, long lastPacketReceiveSec) {
        // Its four arguments are unused. For free users, once remote config has loaded and the
        // limit is positive, reaching connectionTimeoutSeconds of connection time resets to the
        // home screen, which disconnects. For example, with 60 the session ends on the first
        // callback at or after 60 s.
        if (!isPremium && remoteConfigLoaded) {
            if (connectionTimeoutSeconds > 0 && AppUtils.getConnectionSeconds(this) >= connectionTimeoutSeconds) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetToHomeScreen();
                    }
                });
            }
        }
    }

    /**
     * Shared teardown for the stop button and the free-time limit. It cancels the timeout, clears
     * both saved start markers, disconnects and clears ICSOpenVPNApplication.f. It then restores
     * the home UI with animations, stops the timer loop and re-enables the controls that connect
     * and stop disabled.
     */
    public void resetToHomeScreen() {
        // Stop and clear timeout
        if (connectionTimeoutHandler != null) {
            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
            connectionTimeoutHandler = null;
        }

        //Reset last connection
        SharedPrefs.putLong2(this, "last_connection_millis", -1L);
        SharedPrefs.putString(this, "connectionStartTimer", null);

        // Reset VPN state
        stopConnection();
        ICSOpenVPNApplication.f = false;

        // UI resets
        connectionScreen.setVisibility(View.GONE);
        connCsvItem.setVisibility(View.GONE);
        homeScreen.setVisibility(View.VISIBLE);
        serverRecyclerView.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        connectText.setVisibility(View.VISIBLE);
        // showConnectedScreen slid mapLayout down, and this moves it back.
        mapLayout.animate().translationY(0).setDuration(500);
        serverRecyclerView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom);
        animation.setDuration(1000);
        serverRecyclerView.startAnimation(animation);


        // One fade-in animation drives both texts, so its start listener makes both visible.
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        smartLocationText.startAnimation(anim);
        manualSelectText.startAnimation(anim);
        connectLayout.setClickable(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                smartLocationText.setVisibility(View.VISIBLE);
                manualSelectText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Stop counter
        timerHandler.removeCallbacks(connectionTimerRunnable);
        connectionStartMillis = 0;

        // Re-enable stop button and CTA
        connStop.setEnabled(true);
        connectLayout.setEnabled(true);
        connectText.setEnabled(true);
    }


    public void disconnectVpn() {
        // Stops the pulse and clears the screen flags so the next connection can replay its
        // animations. This activity is passed to v.s before the service call.
        connCircle.clearAnimation();
        connectionAnimationShown = false;

        connectedScreenVisible = false;
        isVpnConnecting = false;
        v.s(this);
        // The saved start markers are cleared only when the bound service exists and g0(false)
        // returns without a RemoteException.
        if (vpnService != null) {
            try {
                vpnService.g0(false);

                SharedPrefs.putLong2(MainActivity.this, "last_connection_millis", -1L);
                SharedPrefs.putString(this, "connectionStartTimer", null);
                SharedPrefs.putString(MainActivity.this, getString(R.string.connectionStartTimer), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Log analytics
        Bundle bundle = new Bundle();
        // The city, country and IP come from the last onVpnConnected. Before any connection they
        // are null and show up as "null , null".
        bundle.putString("server_location", connectedCity + " , " + connectedCountry);
        bundle.putString("ip_address", connectedServerIp);
        firebaseAnalytics.logEvent("disconnect_vpn", bundle);

        Map<String, Object> disconnectStatus = new HashMap<>();
        disconnectStatus.put("server_location", connectedCity + " , " + connectedCountry);
        disconnectStatus.put("ip_address", connectedServerIp);
        OneFlow.recordEvents("disconnect_vpn", disconnectStatus);
    }

    public void onVpnConnected() {
        // Counts connections in "times_vpn_connected". showConnectedScreen uses the count to
        // choose between the sharing dialog and the rating request.
        int timesVpnConnected = SharedPrefs.getInteger(this, "times_vpn_connected", 0);
        timesVpnConnected++;
        SharedPrefs.putInteger(this, "times_vpn_connected", timesVpnConnected);

        ICSOpenVPNApplication.f = true;
        int selectedServerPosition = SharedPrefs.getInteger(this, "selected_server_position", -1);
        // A stored position of -1 skips both the UI and the logging. A repeated CONNECTED state
        // after the connected screen is up also skips them.
        if (selectedServerPosition != -1) {
            if (!connectedScreenVisible) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 1 s, if the connection screen is still GONE, for example after the
                        // activity was recreated, it is built first and the connected screen
                        // follows 1 s later. Otherwise the connected screen shows straight away.
                        if (connectionScreen != null && connectionScreen.getVisibility() == View.GONE) {
                            showConnectionScreen(selectedServerPosition);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showConnectedScreen();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1000);
                        } else {
                            try {
                                showConnectedScreen();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1000);


                // These fields are set right away, before the delayed UI runs, and feed the Z0
                // report and the disconnect event.
                connectedCity = serverLocations.get(selectedServerPosition).getCity();
                connectedCountry = serverLocations.get(selectedServerPosition).getCountry();
                connectedServerIp = serverLocations.get(selectedServerPosition).getIpAddress();

                try {
                    logConnection(serverLocations.get(selectedServerPosition).getCity(),
                            serverLocations.get(selectedServerPosition).getCountry(),
                            serverLocations.get(selectedServerPosition).getIpAddress(),
                            serverLocations.get(selectedServerPosition).getHostName(), isPremium);

                    SharedPrefs.putString(this, "last_connection_city", serverLocations.get(selectedServerPosition).getLocationKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*Show Connected Screen Animation*/
    private void showConnectedScreen() throws ParseException {
        // Marks the connected state, which the timeout runnable and onVpnConnected check, shows
        // the stop control and hides the home screen.
        connDownloadUpload.setVisibility(View.INVISIBLE);
        connectedScreenVisible = true;
        startStopLayout.setVisibility(View.VISIBLE);
        connectLayout.setClickable(true);
        homeScreen.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        connectText.setVisibility(View.VISIBLE);

        // Slides the map below the screen by its own height plus 300 px. resetToHomeScreen moves
        // it back to 0.
        mapLayout.animate()
                .translationY(mapLayout.getHeight() + 300)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop old timer if running
                if (connectionTimerRunnable != null && timerHandler != null) {
                    timerHandler.removeCallbacks(connectionTimerRunnable);
                }

                // Restore timer from SharedPreferences
                long savedMillis = SharedPrefs.getLong2(MainActivity.this,
                        "last_connection_millis",
                        -1L);

                // A saved start other than -1 resumes the count from that moment, so a recreated
                // activity keeps counting. Otherwise the count starts from 0, and the runnable's
                // first tick records the new start.
                if (savedMillis != -1) {
                    connectionStartMillis = savedMillis;
                } else {
                    connCounterText.setText("00:00:00");
                    connectionStartMillis = 0;
                }

                // Start timer
                connectionAnimationShown = false;
                timerHandler.postDelayed(connectionTimerRunnable, 0);

                SharedPrefs.putString(MainActivity.this, "connectionStartTimer",
                        timestampFormat.format(Calendar.getInstance().getTime()));
            }
        }, 1000);

        int timesVpnConnected = SharedPrefs.getInteger(this, "times_vpn_connected", 0);
        // From the second connection on, the sharing logic runs 5 s later. The first connection
        // gets the rating request after 3 s.
        if (timesVpnConnected > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                        maybeShowSharingDialog();
                    }
                }
            }, 5000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                        maybeRequestRating();
                    }
                }
            }, 3000);
        }


        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        connCsvItem.startAnimation(anim);
    }

    /**
     * The string argument is not used.
     */
    @Override
    public void G4(String inBinDuration) {

    }

    // Requests an in-app review at most 3 times, at least one hour apart
    final void maybeRequestRating() {
        try {
            totalRatingRequestShown = SharedPrefs.getInteger(this, "totalRatingRequestShow", 0);
            if (totalRatingRequestShown < 3) {
                Date now = Calendar.getInstance().getTime();
                // Starts at 0, since now minus now is 0, and only takes a real value when a stored
                // timestamp parses.
                long elapsedMillis = now.getTime() - Calendar.getInstance().getTime().getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.getDefault());

                String lastRatingPopUpTimeStamp = SharedPrefs.getString2(this, "lastRatingPopupTimestamp", null);

                // With a stored timestamp, a parse failure leaves the elapsed time at 0 hours and
                // no review is requested. With no timestamp stored, the review is requested at
                // once. For example, 90 minutes ago gives 5 400 000 ms, which integer-divides by 3
                // 600 000 to 1 and passes the check.
                if (!AppUtils.isNullOrEmpty(lastRatingPopUpTimeStamp)) {
                    try {
                        lastRatingDate = sdf.parse(lastRatingPopUpTimeStamp);
                        elapsedMillis = now.getTime() - lastRatingDate.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    //convert the milliseconds into hours
                    int elapsedHours = (int) (elapsedMillis / (1000 * 60 * 60));

                    // The count that stops requests after three only goes up in
                    // onReviewInfoReceived, so requests whose launch fails do not count.
                    if (elapsedHours >= 1) {
                        requestReview();
                    }
                } else {
                    requestReview();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Play review runs in two asynchronous steps: requestReviewFlow gets a ReviewInfo, and
     * onReviewInfoReceived launches the flow with it.
     */
    private void requestReview() {
        // In-app review
        ReviewManager manager = ReviewManagerFactory.create(this);
        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> onReviewInfoReceived(manager, task));
    }

    private void onReviewInfoReceived(ReviewManager manager, com.google.android.play.core.tasks.Task<ReviewInfo> task) {
        // A failed ReviewInfo request is dropped without retry. The count and timestamp are stored
        // only when the launch task succeeds. The Play review API does not report whether a dialog
        // was actually shown, so the count tracks launches.
        if (task.isSuccessful()) {
            // We got the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();
            com.google.android.play.core.tasks.Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
            flow.addOnCompleteListener(completedFlow -> {});
            flow.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    totalRatingRequestShown = SharedPrefs.getInteger(MainActivity.this, "totalRatingRequestShow", 0);
                    Date now = Calendar.getInstance().getTime();

                    //save the fact that we have shown the pop-up
                    SharedPrefs.putInteger(MainActivity.this, "totalRatingRequestShow", totalRatingRequestShown + 1);
                    SharedPrefs.putString(MainActivity.this, "lastRatingPopupTimestamp", timestampFormat.format(now));
                }
            });
        }
    }

    // Shows the sharing dialog on the first request, then at most every 12 hours; otherwise asks for a rating
    public void maybeShowSharingDialog() {
        // Each branch that does not show the sharing dialog falls back to maybeRequestRating.
        int timesVpnConnected = SharedPrefs.getInteger(this, "times_vpn_connected", 0);
        if (timesVpnConnected > 0) {
            // timesSharingRequested is the field value loaded in onCreate or onResume, not a fresh
            // read of the preference.
            if (timesSharingRequested <= 3) {
                Date now = Calendar.getInstance().getTime();
                long elapsedMillis = now.getTime() - Calendar.getInstance().getTime().getTime();

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy");

                    String lastRatingLogTimeStamp = SharedPrefs.getString2(this, "lastRatingRequestTimestamp", null);

                    if (!AppUtils.isNullOrEmpty(lastRatingLogTimeStamp)) {
                        lastRatingDate = sdf.parse(lastRatingLogTimeStamp);
                        elapsedMillis = now.getTime() - lastRatingDate.getTime();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //convert the milliseconds into hours
                int elapsedHours = (int) (elapsedMillis / (1000 * 60 * 60));

                // The first request ignores the elapsed time. Later ones need at least 12 hours,
                // e.g. 13 hours ago gives 46 800 000 / 3 600 000 = 13. Each showing stores the
                // counter plus one and a timestamp in timestampFormat's pattern, which the parser
                // above can read.
                if (timesSharingRequested == 1) {
                    showSharingDialog();

                    int requested = timesSharingRequested + 1;
                    SharedPrefs.putInteger(this, getString(R.string.timesSharingsRequested), requested);
                    SharedPrefs.putString(this, "lastRatingRequestTimestamp", timestampFormat.format(now));
                } else if (elapsedHours >= 12) {
                    showSharingDialog();

                    int requested = timesSharingRequested + 1;
                    SharedPrefs.putInteger(this, getString(R.string.timesSharingsRequested), requested);
                    SharedPrefs.putString(this, "lastRatingRequestTimestamp", timestampFormat.format(now));
                } else {
                    maybeRequestRating();
                }
            } else {
                maybeRequestRating();
            }
        } else {
            maybeRequestRating();
        }
    }

    private void showSharingDialog() {
        // The sheet starts collapsed with zero peek height and visible. After 1 s it expands. On
        // EXPANDED the dimming frame fades in over 800 ms, and on COLLAPSED, which both buttons
        // trigger after their fade, the layout is hidden again.
        sharingSheetBehavior = BottomSheetBehavior.from(sharingDialogLayout);
        sharingSheetBehavior.setPeekHeight(0);
        sharingDialogLayout.setVisibility(View.VISIBLE);
        sharingSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sharingSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // The peek height is the screen height run through pxToDp. For example, 2400 px
                // with xdpi 480 gives 2400 / 3 = 800.
                sharingSheetBehavior.setPeekHeight(pxToDp(Resources.getSystem().getDisplayMetrics().heightPixels));
                if (sharingSheetBehavior instanceof PremiumBotttomSheetBehavior)
                    ((PremiumBotttomSheetBehavior) sharingSheetBehavior).setLocked(true);
                sharingSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                            if (sharingSheetBehavior instanceof PremiumBotttomSheetBehavior)
                                ((PremiumBotttomSheetBehavior) sharingSheetBehavior).setLocked(true);
                            sharingDialogFrame.setAlpha(0f);
                            sharingDialogFrame.setVisibility(View.VISIBLE);
                            sharingDialogFrame.animate()
                                    .alpha(1f)
                                    .setDuration(800)
                                    .setListener(null);

                        }

                        if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                            if (sharingSheetBehavior instanceof PremiumBotttomSheetBehavior)
                                ((PremiumBotttomSheetBehavior) sharingSheetBehavior).setLocked(true);
                            sharingDialogLayout.setVisibility(View.GONE);

                        }

                        if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                            if (sharingSheetBehavior instanceof PremiumBotttomSheetBehavior)
                                ((PremiumBotttomSheetBehavior) sharingSheetBehavior).setLocked(true);

                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });
            }
        }, 1000);
    }

    /**
     * Divides by xdpi / 160, the horizontal physical density, whereas dpToPx uses densityDpi. The
     * two only undo each other when those values match.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * The timeout runnable and resetToHomeScreen both reach disconnectVpn through this method.
     */
    void stopConnection() {
        disconnectVpn();
    }

    /**
     * Queries both SKUs in one call and fills the sheet's labels. Any non-empty response closes
     * the loading dialog. The client connection is ended afterwards whether or not the query
     * returned SKUs.
     */
    public void loadSubscriptionPrices() {
        resetPurchaseState();

        BillingClient.Builder builder1 = BillingClient.newBuilder(this);
        builder1.setListener(purchaseListener);
        builder1.enablePendingPurchases();
        billingClient = builder1.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                if (setupResult.getResponseCode() == 0) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("com.ixrirel.yearly");
                    skuList.add("com.ixrirel.monthly");
                    SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                    paramsBuilder.setSkusList(skuList);
                    paramsBuilder.setType("subs");

                    billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // An empty or null SKU list shows the generic purchase error. A failed
                            // setup or service disconnect shows nothing.
                            if (skuDetailsList != null && skuDetailsList.size() != 0) {
                                dismissLoadingDialog();

                                try {
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        if (skuDetailsList.get(i).getSku().equals("com.ixrirel.monthly")) {
                                            monthlyPrice = (double) (skuDetailsList.get(i).getPriceAmountMicros() / 1000000.0);
                                            monthlyPriceCurrency = skuDetailsList.get(i).getPriceCurrencyCode();
                                            monthlyPriceText = skuDetailsList.get(i).getPrice();
                                            oneMonthPriceText.setText(monthlyPriceText);
                                            oneMonthPerMonthText.setText("(" + CurrencySymbols.getCurrencySymbol(monthlyPriceCurrency) + monthlyPrice + "/" + getString(R.string.month_text) + ")");
                                        } else if (skuDetailsList.get(i).getSku().equals("com.ixrirel.yearly")) {
                                            yearlyPrice = (double) (skuDetailsList.get(i).getPriceAmountMicros() / 1000000.0);
                                            double perMonth = yearlyPrice / 12;
                                            // Pattern ".##" keeps at most two decimals and no
                                            // leading zero. For example, 35.88 / 12 = 2.99 prints
                                            // as "2.99", and 9.00 / 12 = 0.75 prints as ".75". The
                                            // monthly card shows the raw double instead.
                                            DecimalFormat decimalFormat = new DecimalFormat(".##");
                                            String monthCost = decimalFormat.format(perMonth);

                                            yearlyPriceCurrency = skuDetailsList.get(i).getPriceCurrencyCode();
                                            yearlyPriceText = skuDetailsList.get(i).getPrice();
                                            yearPriceText.setText(yearlyPriceText);
                                            yearPerMonthText.setText("(" + CurrencySymbols.getCurrencySymbol(yearlyPriceCurrency) + monthCost + "/" + getString(R.string.month_text) + ")");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Compares the yearly plan's monthly share with the monthly price.
                                // For example, yearly 35.88 (2.99 a month) against monthly 5.99
                                // gives (1 - 2.99 / 5.99) * 100 ≈ 50.08, shown with two decimals.
                                double savePrice = (1 - ((yearlyPrice / 12) / monthlyPrice)) * 100;
                                yearSavePercentText.setText(getString(R.string.save) + " " + String.format("%.2f", savePrice) + "%");

                                // The client is closed once the prices are shown, so
                                // launchPurchaseFlow later opens its own connection.
                                billingClient.endConnection();
                            } else {
                                AppUtils.showAlertDialog(MainActivity.this, getString(R.string.purchase), getString(R.string.some_thing_went_wrong_please_try_again_later));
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

    private void resetPurchaseState() {
    }

    /**
     * Purchases that are pending or already acknowledged do nothing here. Acknowledgement uses
     * whichever client billingClient holds, which is the one launchPurchaseFlow or
     * restorePurchases connected.
     */
    void handlePurchase(Purchase purchase) {
        // Acknowledge a purchased subscription that is not yet acknowledged, then grant premium
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Result code 0 is OK. The buy_ event name comes from StateHolder.current
                        // with dots turned into underscores.
                        if (billingResult.getResponseCode() == 0) {
                            Bundle bundle = new Bundle();
                            firebaseAnalytics.logEvent("buy_" + StateHolder.current.replace(".", "_"), bundle);
                            Map<String, Object> connectStatus = new HashMap<>();
                            OneFlow.recordEvents("buy_" + StateHolder.current.replace(".", "_"), connectStatus);
                            try {
                                if (priceValue != null && priceCurrencyCode != null)
                                    g.c.a.b.h(priceCurrencyCode, priceValue, purchase);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The flag is saved before setupServerList, so the rebuilt list picks
                            // config names from the premium columns. verifySubscription may then
                            // open the success screen and finish this activity.
                            SharedPrefs.putBoolean(MainActivity.this, "is_purchase_premium", true);
                            verifySubscription(purchase);
                            hidePremiumSheet();
                            setupServerList();
                        }
                    }
                });
            }
        }
    }

    private void verifySubscription(Purchase purchase) {
        // Runs only with a network and a stored "user_access_token". Without them, premium stays
        // granted locally, with no server check and no success screen.
        if (AppUtils.checkInternetConnection(this) && !AppUtils.isNullOrEmpty(SharedPrefs.getString2(MainActivity.this, "user_access_token", null))) {
            resetPurchaseState();

            SubscriptionManager.SubscriptionCallback subscriptionInterface = new SubscriptionManager.SubscriptionCallback() {
                @Override
                public void onActive(String msg, boolean success, String name, String orderstatus, boolean isPaid, String transactionId) {
                    dismissLoadingDialog();
                    // Active and inactive results both open the success screen with the computed
                    // expiry.
                    long expiryTime = AppUtils.getSubscriptionExpiry(purchase, isYearlyPlan);
                    openSubscriptionSuccess(expiryTime);
                }

                @Override
                public void onInactive(String msg, boolean success, String name, String orderstatus, boolean isPaid, String transactionId) {
                    dismissLoadingDialog();
                    long expiryTime = AppUtils.getSubscriptionExpiry(purchase, isYearlyPlan);
                    openSubscriptionSuccess(expiryTime);
                }
            };

            // The expiry sent to the server uses the purchase's own SKU to choose between a yearly
            // and a monthly term.
            String receiptId = purchase.getSku();
            boolean isYearly = "com.ixrirel.yearly".equals(receiptId);
            SubscriptionManager.checkSubscription(this,
                    SharedPrefs.getString2(MainActivity.this, "user_email_address", null),
                    true, receiptId,
                    "google", purchase.isAutoRenewing(),
                    "" + AppUtils.getSubscriptionExpiry(purchase, isYearly),
                    subscriptionInterface);
        }
    }

    private void openSubscriptionSuccess(long expiryTime) {
        // expiryTime is in seconds, hence the * 1000 before formatting as yyyy/MM/dd. The activity
        // finishes after starting the success screen.
        String subscriptionExpiry = new SimpleDateFormat("yyyy/MM/dd").format(new Date(expiryTime * 1000));

        Intent intent = new Intent(MainActivity.this, SubscriptionSuccessActivity.class);
        intent.putExtra("emailAddress", SharedPrefs.getString2(MainActivity.this, "user_email_address", ""));
        intent.putExtra("plan", isYearlyPlan ? getString(R.string.twelve_month_subscription) : getString(R.string.one_month_subscription));
        intent.putExtra("date", subscriptionExpiry);
        startActivity(intent);
        finish();
    }

    /**
     * Also counts a network that is still connecting, so the connect tap works during connection
     * setup.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Needs a fully connected network, so the premium sheet does not open on its own while the
     * connection is still coming up.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Clears both plan rows to no background and dark titles, then marks the chosen row with the
     * bordered background and primary color, so exactly one row looks selected.
     */
    private void highlightPlan(LinearLayout selectedLayout, TextView selectedTitle) {
        monthLayout.setBackground(null);
        yearLayout.setBackground(null);

        yearTitleText.setTextColor(getResources().getColor(R.color.very_dark_gray));
        oneMonthTitleText.setTextColor(getResources().getColor(R.color.very_dark_gray));

        selectedLayout.setBackgroundResource(R.drawable.primary_border_subscription_background);
        selectedTitle.setTextColor(getResources().getColor(R.color.primary_color));
    }

}
