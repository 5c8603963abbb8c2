/*
 * Static helpers used across the app's screens; the only state is pendingMenuAction, which one
 * screen sets and another reads. The dialog helpers skip an activity that is finishing and report
 * the user's choice through an OperationCallback, and checkInternetConnection and the delayed
 * dialog build on them. The other helpers read system services, the network interfaces, package
 * info and a stored connection start time.
 */
package com.ixrirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.android.billingclient.api.Purchase;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ixrirel.subscription.OperationCallback;
import com.ixrirel.subscription.SharedPrefs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;

/**
 * Helpers shared by the screens: checks, dialogs, sharing and device details.
 */
public class AppUtils {

    /**
     * Set by MenuActivity to "Go_premium"; MainActivity.onResume opens the premium sheet and clears it.
     */
    public static String pendingMenuAction = "";

    /**
     * True for null, "" and the text "null", which callers use as the no-expiry marker.
     */
    public static boolean isNullOrEmpty(String value) {
        // Not trimmed: " " counts as present, while the exact text "null" counts as empty.
        return value == null || value.isEmpty() || value.equals("null");
    }

    public static boolean isNetworkAvailable(Context context) {
        // A missing connectivity service is treated as no network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Like isNetworkAvailable, but tells the user when there is no connection.
     */
    public static boolean checkInternetConnection(Context context) {
        if (isNetworkAvailable(context)) {
            return true;
        }
        // The dialog does not block; false is returned at once while it is showing.
        showAlertDialog(context, "", context.getString(R.string.no_internet_connection));
        return false;
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null gives false, and "someone@" fails the pattern because it has no domain.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The end of the subscription period that starts at the purchase: one year or one month later,
     * in seconds since the epoch.
     */
    public static long getSubscriptionExpiry(Purchase purchase, boolean yearly) {
        Calendar calendar = Calendar.getInstance();
        // Calendar uses the device's default time zone, so the month or year is counted on local
        // dates.
        calendar.setTimeInMillis(purchase.getPurchaseTime());
        // Calendar.add clamps to the target month's length, so a monthly purchase made on the 31st
        // ends on the last day of a shorter following month.
        calendar.add(yearly ? Calendar.YEAR : Calendar.MONTH, 1);
        // Integer division drops the leftover milliseconds; for example, 1500 ms gives 1 s.
        return calendar.getTimeInMillis() / 1000;
    }

    public static void setWindowFlag(Activity activity, int bits, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (on) {
            // OR sets only the given bits, and AND with their complement clears only them, leaving
            // the other flags as they were.
            params.flags |= bits;
        } else {
            params.flags &= ~bits;
        }
        // The flags take effect only once the changed attributes are set back on the window.
        window.setAttributes(params);
    }

    public static void showAlertDialog(Context context, String title, String message) {
        // With a null callback the dismiss listener returns early, so closing the dialog runs
        // nothing.
        showAlertDialogWithCallback(context, title, message, null);
    }

    /**
     * OK runs onSuccess; closing the dialog any other way runs onFailure.
     */
    public static void showAlertDialogWithCallback(Context context, String title, String message, OperationCallback callback) {
        // Nothing is shown and no callback runs when the activity is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // A one-element array lets the button lambda change a flag that a later lambda reads.
        // Pressing OK sets it before the dialog closes, so the dismiss listener sees true; back or
        // a tap outside leaves it false.
        final boolean[] confirmed = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> confirmed[0] = true);
        builder.setOnDismissListener(dialog -> {
            if (callback == null) {
                return;
            }
            if (confirmed[0]) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        });
        builder.show();
    }

    /**
     * Shows the dialog of showAlertDialogWithCallback a moment later, once the screen has settled.
     */
    public static void showDelayedAlertDialog(Context context, String title, String message, OperationCallback callback) {
        // Runs 500 ms later on the main thread; the finishing check happens then, not at call
        // time.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> showAlertDialogWithCallback(context, title, message, callback), 500);
    }

    /**
     * The positive button runs onSuccess, the negative one onFailure.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positive, String negative, OperationCallback callback) {
        // callback is called with no null check, so it must be non-null.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // Not cancelable, so back and taps outside do nothing and one of the two buttons decides.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> callback.onSuccess())
                .setNegativeButton(negative, (dialog, which) -> callback.onFailure())
                .setCancelable(false)
                .show();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a view, a new View is made so that getWindowToken has an object to be called on.
        View focused = view != null ? view : new View(activity);
        manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    public static int getResourceId(Context context, String name, String type, String packageName) {
        // getIdentifier returns 0 when no resource matches the name and type.
        return context.getResources().getIdentifier(name, type, packageName);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The shared text ends with this app's Play Store page, built from its package name.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app)));
    }

    public static void requestInAppReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            // When the review request fails nothing is shown; the result of the launch itself is
            // not checked.
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            }
        });
    }

    /**
     * The first IPv4 address of this device outside the loopback, or null when it has none.
     */
    public static String getLocalIpAddress() {
        try {
            // If getNetworkInterfaces returns null, Collections.list throws and the catch leads to
            // the null return.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped, and the first match in enumeration
                    // order wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Seconds since the current connection started, or 0 when none is running.
     */
    public static long getConnectionSeconds(Context context) {
        long startMillis = SharedPrefs.getLong2(context, "last_connection_millis", -1L);
        // -1 marks that no start time is stored. For example, a start 90,500 ms ago gives 90
        // seconds.
        if (startMillis == -1L) {
            return 0;
        }
        return (System.currentTimeMillis() - startMillis) / 1000;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure in the lookup yields "N/A" instead of an exception.
            return "N/A";
        }
    }

    public static String getSdkVersion() {
        // Gives the release name followed by the API level in brackets.
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
