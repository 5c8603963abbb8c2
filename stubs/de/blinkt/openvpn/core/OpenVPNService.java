// Stand-in for the VPN service (a tunnel needs a device): connect reports CONNECTED to the status
// listeners and then a byte count every second; the binder's g0 ends the connection, reports NOPROCESS
// and stops the counts.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.a;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    static a connectedProfile;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static long bytesIn;
    private static long bytesOut;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            bytesIn += 48_000;
            bytesOut += 12_000;
            b0.updateByteCount(bytesIn, bytesOut);
            handler.postDelayed(this, 1000);
        }
    };

    public static void connect(a profile) {
        handler.removeCallbacks(tick);
        connectedProfile = profile;
        bytesIn = 0;
        bytesOut = 0;
        b0.updateState("CONNECTED", d.LEVEL_CONNECTED);
        handler.postDelayed(tick, 1000);
    }

    static void disconnect() {
        handler.removeCallbacks(tick);
        connectedProfile = null;
        b0.updateState("NOPROCESS", d.LEVEL_NOTCONNECTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    private static class ServiceBinder extends Binder implements g_2 {
        @Override
        public void g0(boolean replaceConnection) {
            disconnect();
        }
    }
}
