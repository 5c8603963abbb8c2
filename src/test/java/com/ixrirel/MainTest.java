/*
 * Drives MainActivity through AppHarness. Each test first sets the premium flag, and usually the
 * first-install flag, in SharedPrefs, then launches the screen. It taps views and reads the
 * outcome from view state, SharedPrefs, ICSOpenVPNApplication.f and the analytics events in the
 * SDK database. Connecting means tapping a row, accepting consent when needed, and following the
 * LaunchVPN start the activity sends. The harness then moves the looper clock until the connected
 * screen shows. The @After method destroys every launched activity so none outlives its test.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brirovia.analytics.model.events.RecordEventsTab;
import com.brirovia.analytics.sdkdb.SDKDB;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ixrirel.adapter.ServerListAdapter;
import com.ixrirel.subscription.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;

/**
 * Jobs 10 to 15 on the main screen: the server list, connecting through consent and the ad, the
 * connected screen, disconnecting, the free time limit, the premium sheet, sharing and rating.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a new harness. Its
     * constructor clears stored purchases, resets ICSOpenVPNApplication.f and binds the VPN
     * service.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        // Tests that launch a second activity also call close midway. This ends the first one
        // before the next launch.
        harness.close();
    }

    private MainActivity launchMain(boolean premium) {
        SharedPrefs.putBoolean(harness.app, "is_purchase_premium", premium);
        // Marking the app as already installed skips the premium sheet at launch. The
        // premium-sheet test leaves this unset and finds the sheet open.
        SharedPrefs.putBoolean(harness.app, harness.app.getString(R.string.saved_first_installed), true);
        return harness.launch(MainActivity.class);
    }

    private static ServerListAdapter.ViewHolder row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rv_csvreaddata);
        ServerListAdapter adapter = (ServerListAdapter) list.getAdapter();
        // Builds and binds a holder directly instead of reading the RecyclerView's laid-out
        // children, so any position can be read whether or not it is on screen.
        ServerListAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Taps the first server, accepts the privacy terms the first time, waits out the ad and lets
     * the VPN connect.
     */
    private void connectFirstServer(MainActivity main) {
        // The stored consent is read before the tap, because accepting the dialog changes it. The
        // dialog is only awaited when it was not yet accepted.
        boolean accepted = SharedPrefs.getBoolean2(harness.app, "is_accept_terms_and_privacy_dialog", false);
        row(main, 0).connectView.performClick();
        if (!accepted) {
            harness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
            DialogFragment consent = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
            consent.getView().findViewById(R.id.txt_privacy_accept_and_close).performClick();
        }
        // The connection only goes ahead once the LaunchVPN activity the screen asked for is
        // actually started. The wait then needs the home view hidden and the counter past
        // 00:00:00.
        harness.follow(main, LaunchVPN.class);
        harness.waitFor(() -> main.findViewById(R.id.view_home_screen).getVisibility() == View.GONE
                && !text(main, R.id.txt_conn_counter).equals("00:00:00"));
    }

    private List<RecordEventsTab> events() {
        // A new database instance is opened and closed on each call, so every poll sees the rows
        // the SDK has written since the last one.
        SDKDB sdk = harness.sdkDatabase();
        List<RecordEventsTab> events = sdk.eventDAO().getEvents();
        sdk.close();
        return events;
    }

    /**
     * Walks the whole list and keeps overwriting the match, so it returns the last event with that
     * name in list order, or null if there is none.
     */
    private RecordEventsTab lastEvent(String name) {
        RecordEventsTab found = null;
        for (RecordEventsTab event : events()) {
            if (event.getName().equals(name)) {
                found = event;
            }
        }
        return found;
    }

    @Test
    public void serverListComesFromTheCsvWithFreeAndPremiumLabels() {
        MainActivity main = launchMain(false);
        // The list has 8 rows. For a free user, position 3 is the last FREE row and position 4 the
        // first PREMIUM row.
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.rv_csvreaddata)).getAdapter().getItemCount());
        ServerListAdapter.ViewHolder fourth = row(main, 3);
        assertEquals("Amsterdam", fourth.cityView.getText().toString());
        assertEquals("Netherlands", fourth.countryView.getText().toString());
        assertEquals("FREE", fourth.premiumView.getText().toString());
        assertEquals("PREMIUM", row(main, 4).premiumView.getText().toString());
        harness.close();

        MainActivity premium = launchMain(true);
        assertEquals("PREMIUM", row(premium, 0).premiumView.getText().toString());
        // A positive height shows the list was laid out for the premium user.
        assertTrue(premium.findViewById(R.id.rv_csvreaddata).getHeight() > 0);
    }

    @Test
    public void freeUsersGetFreeProfilesAndPremiumUsersPremiumOnes() {
        MainActivity free = launchMain(false);
        for (int i = 0; i < 4; i++) {
            // For a free user, only the first four locations get a profile ending in -free-1.ovpn,
            // and the fifth has none. A premium user gets a -premium-1.ovpn profile on all eight.
            assertTrue(free.serverLocations.get(i).getOvpnFile().endsWith("-free-1.ovpn"));
        }
        assertNull(free.serverLocations.get(4).getOvpnFile());
        harness.close();

        MainActivity premium = launchMain(true);
        for (int i = 0; i < 8; i++) {
            assertTrue(premium.serverLocations.get(i).getOvpnFile().endsWith("-premium-1.ovpn"));
        }
    }

    @Test
    public void premiumRowsOpenThePremiumSheetAndFreeRowsTheConsent() {
        MainActivity main = launchMain(false);
        View sheet = main.findViewById(R.id.ll_bottomsheet);
        assertEquals(View.GONE, sheet.getVisibility());
        // A premium row for a free user opens and expands the hidden bottom sheet instead of
        // starting a connection.
        row(main, 4).connectView.performClick();
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());

        // A free row opens the consent dialog, which the fragment manager holds under the tag
        // "dialog".
        row(main, 3).connectView.performClick();
        harness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    }

    @Test
    public void connectShowsTheConnectedScreenAndStopReturnsHome() {
        // The SDK is configured first so that connect and disconnect events are recorded in its
        // database.
        harness.configureSdk();
        MainActivity main = launchMain(false);
        connectFirstServer(main);
        assertTrue(ICSOpenVPNApplication.f);
        assertTrue(SharedPrefs.getBoolean2(harness.app, "is_accept_terms_and_privacy_dialog", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_connection_screen).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_home_screen).getVisibility());
        assertEquals("New York", text(main, R.id.txt_conn_locaion_city));
        assertTrue(text(main, R.id.txt_conn_download_speed).endsWith("Mbit/s"));
        assertEquals("New York, United States", SharedPrefs.getString2(harness.app, "last_connection_city", null));
        RecordEventsTab connected = lastEvent("connect_vpn");
        assertEquals("203.0.113.10", connected.getParameters().get("ip_address"));
        // The event's location has a space before the comma, unlike the stored
        // last_connection_city value.
        assertEquals("New York , United States", connected.getParameters().get("server_location"));
        assertEquals("false", connected.getParameters().get("isSubscriber"));

        main.findViewById(R.id.ll_conn_stop).performClick();
        harness.waitFor(() -> main.findViewById(R.id.view_home_screen).getVisibility() == View.VISIBLE);
        assertFalse(ICSOpenVPNApplication.f);
        assertEquals(View.GONE, main.findViewById(R.id.view_connection_screen).getVisibility());
        // Stopping stores -1 as the connection start time.
        assertEquals(-1L, SharedPrefs.getLong2(harness.app, "last_connection_millis", 0));
        assertEquals("203.0.113.10", lastEvent("disconnect_vpn").getParameters().get("ip_address"));
    }

    @Test
    public void connectButtonPicksAFreeServerAndRetriesWhenNoConnectionComes() {
        harness.configureSdk();
        // Consent is stored as accepted up front so the connect button goes straight to choosing a
        // server.
        SharedPrefs.putBoolean(harness.app, "is_accept_terms_and_privacy_dialog", true);
        MainActivity main = launchMain(false);
        main.findViewById(R.id.txt_main_connect).performClick();
        harness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        int position = SharedPrefs.getInteger(harness.app, "selected_server_position", -1);
        // The chosen position is between 0 and 3, which are the free rows.
        assertTrue(position >= 0 && position < 4);
        // The first start is consumed so that the later wait can only match a second one.
        shadowOf(main).getNextStartedActivity();

        harness.waitFor(() -> lastEvent("vpn_time_out") != null);
        // No connection follows the LaunchVPN start, so a vpn_time_out event is recorded and
        // LaunchVPN is started again.
        harness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LaunchVPN.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeConnectionsEndAtTheRemoteConfigLimit() {
        MainActivity main = launchMain(false);
        connectFirstServer(main);
        long now = System.currentTimeMillis();
        // Moving the stored start time back stands for elapsed time. At 1,790,000 ms the
        // connection stays up; at 1,801,000 ms it is ended. So the limit lies between the two.
        // Idling 2 s gives the screen's periodic check a chance to run.
        SharedPrefs.putLong2(harness.app, "last_connection_millis", now - 1_790_000L);
        harness.idleFor(Duration.ofSeconds(2));
        assertTrue(ICSOpenVPNApplication.f);

        SharedPrefs.putLong2(harness.app, "last_connection_millis", now - 1_801_000L);
        harness.waitFor(() -> !ICSOpenVPNApplication.f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_home_screen).getVisibility());
        harness.close();

        MainActivity premium = launchMain(true);
        connectFirstServer(premium);
        // Past the same limit, a premium connection stays up.
        SharedPrefs.putLong2(harness.app, "last_connection_millis", now - 1_801_000L);
        harness.idleFor(Duration.ofSeconds(2));
        assertTrue(ICSOpenVPNApplication.f);
    }

    @Test
    public void premiumSheetShowsPricesPurchaseRestoreAndAsksBeforeClosing() {
        // The first-install flag is left unset, so the premium sheet is open at launch.
        SharedPrefs.putBoolean(harness.app, "is_purchase_premium", false);
        MainActivity main = harness.launch(MainActivity.class);
        View sheet = main.findViewById(R.id.ll_bottomsheet);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        harness.waitFor(() -> text(main, R.id.tvYearPrice).length() > 0);
        assertEquals("$59.99", text(main, R.id.tvYearPrice));
        assertEquals("$9.99", text(main, R.id.tvOneMonthPrice));
        // The per-month prices come out as 59.99 / 12 = 4.999 and 9.99 / 1. They are shown as $5.0
        // and $9.99.
        assertEquals("($9.99/month)", text(main, R.id.tvOnePerMonthPrice));
        assertEquals("($5.0/month)", text(main, R.id.tvPerMonthPrice));
        // The saving is worked out as 1 - 59.99 / (9.99 × 12) = 1 - 59.99 / 119.88 ≈ 0.49958,
        // shown as 49.96%.
        assertEquals(main.getString(R.string.save) + " 49.96%", text(main, R.id.tvYearSavePercentagePrice));

        main.findViewById(R.id.llMonthLayout).performClick();
        // Choosing the month plan turns its title to the primary colour.
        assertEquals(main.getResources().getColor(R.color.primary_color),
                ((TextView) main.findViewById(R.id.tvOneMonthTitle)).getCurrentTextColor());
        main.findViewById(R.id.btnContinue).performClick();
        // No purchase is completed here, so Continue ends in the subscription-failed alert.
        assertTrue(harness.dialogText().contains(main.getString(R.string.subscription_failed_desc)));
        AppHarness.alert().dismiss();

        main.findViewById(R.id.txt_restore_purchase).performClick();
        assertTrue(harness.dialogText().contains(main.getString(R.string.dialog_restore_purchase_error)));
        // The restore error alert is closed with its negative button.
        AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        main.findViewById(R.id.iv_intro_dialog_close).performClick();
        assertTrue(harness.dialogText().contains(main.getString(R.string.are_you_sure)));
        // Closing the sheet asks for confirmation first. Confirming hides the sheet and marks the
        // app as installed, so the sheet does not open again at launch.
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.waitFor(() -> sheet.getVisibility() == View.GONE);
        assertTrue(SharedPrefs.getBoolean2(harness.app, main.getString(R.string.saved_first_installed), false));
    }

    @Test
    public void shareLinkReviewAndSharingDialog() {
        MainActivity main = launchMain(false);
        main.findViewById(R.id.txt_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser that wraps an ACTION_SEND intent, and its text ends with the
        // app's store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.ixrirel"));

        connectFirstServer(main);
        // The first connection raises totalRatingRequestShow to 1. The VPN is then stopped so that
        // it can connect again.
        harness.waitFor(() -> SharedPrefs.getInteger(harness.app, "totalRatingRequestShow", 0) == 1);
        main.findViewById(R.id.ll_conn_stop).performClick();
        harness.waitFor(() -> !ICSOpenVPNApplication.f);

        connectFirstServer(main);
        View sharing = main.findViewById(R.id.ll_sharing_dialog);
        // The sharing dialog appears on the second connection. Its rate button starts a chooser.
        harness.waitFor(() -> sharing.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.txt_sharing_dialog_give_rate).performClick();
        harness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }
}
