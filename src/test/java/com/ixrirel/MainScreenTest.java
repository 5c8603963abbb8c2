package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrirel.subscription.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void freeServerTapConnectsThroughConsentAndAd() {
        MainActivity main = harness.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.rv_csvreaddata);
        harness.waitFor(() -> list.getChildCount() > 0);
        System.out.println(AppHarness.texts(list));
        list.getChildAt(0).findViewById(R.id.txt_csv_connect).performClick();
        harness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        dialog.findViewById(R.id.txt_privacy_accept_and_close).performClick();
        LaunchVPN launch = harness.follow(main, LaunchVPN.class);
        harness.waitFor(() -> ((TextView) main.findViewById(R.id.txt_conn_counter)).getText().toString().equals("00:00:03"));
        System.out.println(AppHarness.texts(main.getWindow().getDecorView()));
        assertTrue(ICSOpenVPNApplication.f);
        main.findViewById(R.id.ll_conn_stop).performClick();
        harness.waitFor(() -> !ICSOpenVPNApplication.f);
        System.out.println(AppHarness.texts(main.getWindow().getDecorView()));
    }
}
