// Stand-in for the VPN core's launch screen (a VPN tunnel needs a device): finds the profile by its
// UUID and starts the stand-in connection in OpenVPNService. Names as the app calls them.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.v;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a profile = v.g(this).get(getIntent().getStringExtra(EXTRA_KEY));
        if (profile != null) {
            OpenVPNService.connect(profile);
        }
        finish();
    }
}
