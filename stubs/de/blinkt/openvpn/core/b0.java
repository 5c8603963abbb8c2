// Stand-in for the VPN core's status hub (the VPN engine needs a device): state listeners (added with
// c, removed with E) and byte-count listeners (added with a, removed with C), as the app calls them.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class b0 {

    public interface b {
        void Z0(String state, String logmessage, int localizedResId, d level, Intent intent);

        void G4(String uuid);
    }

    public interface e_2 {
        void C2(long in, long out, long diffIn, long diffOut);
    }

    private static final List<b> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<e_2> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn;
    private static long lastOut;

    public static void c(b listener) {
        stateListeners.add(listener);
    }

    public static void E(b listener) {
        stateListeners.remove(listener);
    }

    public static void a(e_2 listener) {
        byteCountListeners.add(listener);
    }

    public static void C(e_2 listener) {
        byteCountListeners.remove(listener);
    }

    public static void updateState(String state, d level) {
        for (b listener : stateListeners) {
            listener.Z0(state, state, 0, level, null);
        }
    }

    public static void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (e_2 listener : byteCountListeners) {
            listener.C2(in, out, diffIn, diffOut);
        }
    }
}
