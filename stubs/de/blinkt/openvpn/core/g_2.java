// Stand-in for the VPN service's binder interface: g0 ends the connection; a.Q0 turns the binder that
// OpenVPNService hands out into this interface.
package de.blinkt.openvpn.core;

import android.os.IBinder;
import android.os.RemoteException;

public interface g_2 {

    void g0(boolean replaceConnection) throws RemoteException;

    abstract class a {
        public static g_2 Q0(IBinder binder) {
            return binder instanceof g_2 ? (g_2) binder : null;
        }
    }
}
