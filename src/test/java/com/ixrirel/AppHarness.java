package com.ixrirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.room.Room;

import com.android.billingclient.api.BillingClient;
import com.brirovia.analytics.OneFlow;
import com.brirovia.analytics.sdkdb.SDKDB;
import com.ixrirel.Model.Register;
import com.ixrirel.network.ApiClient;
import com.ixrirel.subscription.SharedPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import standin.StandInServer;

/**
 * Runs the app under Robolectric as the system would: the stand-in server on this machine with the
 * app's server settings pointed at it, the VPN service bound when the app binds it, activities
 * started from the intents the app sends, and time moved on until what is awaited happens.
 */
public class AppHarness {

    private static StandInServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    public AppHarness() {
        server();
        BillingClient.clearPurchases();
        ICSOpenVPNApplication.f = false;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.setupService(OpenVPNService.class).onBind(null));
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ApiClient.baseUrl = server.url() + "api/";
            ApiClient.geoUrl = server.url() + "json";
            OneFlow.backendUrl = server.url() + "analytics/";
        }
        return server;
    }

    /**
     * Configures the analytics SDK as SplashActivity does at start.
     */
    public void configureSdk() {
        OneFlow.configure(app, app.getString(R.string.one_flow_api_key));
    }

    /**
     * The SDK's database as OneFlow keeps it.
     */
    public SDKDB sdkDatabase() {
        return Room.databaseBuilder(app, SDKDB.class, OneFlow.DATABASE_NAME).allowMainThreadQueries().build();
    }

    private static int emails;

    public static synchronized String newEmail() {
        return "user" + (++emails) + "." + System.nanoTime() + "@mail.example";
    }

    public static Register.Results register(String email) throws IOException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        return ApiClient.createApiService().register(params).execute().body().getResult();
    }

    /**
     * Registers the address with the server and keeps the session as the app's sign-up does.
     */
    public Register.Results signIn(String email) throws IOException {
        Register.Results result = register(email);
        SharedPrefs.putString(app, "user_email_address", email);
        SharedPrefs.putString(app, "user_id", result.getUser_id());
        SharedPrefs.putString(app, "user_access_token", result.getAccess_token());
        return result;
    }

    /**
     * Stores a subscription for the signed-in user on the server, as another store would.
     */
    public void storeSubscription(String token, String source, boolean active, long expiration) throws IOException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("payment_source", source);
        params.put("is_subscription_active", active);
        params.put("expiration_date", expiration);
        params.put("subscription_plan_id", "com.ixrirel.yearly");
        params.put("auto_renew", false);
        ApiClient.createApiService().updateSubscriptionStatus("Bearer " + token, params).execute();
    }

    /**
     * Taps the link in the text whose words start at `words`.
     */
    public static void clickLink(TextView view, String words) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(words);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /**
     * Brings a launched activity back to the front, as when the screen above it closes.
     */
    public void resume(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
    }

    /**
     * Starts the activity that `from` asked for, once it has asked.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!next[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("opened " + next[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        return launch(expected, next[0]);
    }

    /**
     * Moves the main looper's clock on in small steps, letting background work finish, until the
     * condition holds; fails after 20 seconds of real time.
     */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * The texts of the latest alert, once one is showing; progress dialogs are passed over.
     */
    public String dialogText() {
        waitFor(() -> alert() != null);
        return texts(alert().getWindow().getDecorView());
    }

    public static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null : dialog;
    }

    /**
     * Every visible text under the view, one per line.
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Pauses, stops and destroys every activity launched, so that none keeps listening.
     */
    public void close() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
    }
}
