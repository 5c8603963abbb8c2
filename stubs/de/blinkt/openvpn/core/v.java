// Stand-in for the VPN core's profile manager: keeps the profiles that ServerDataTask loads, by name.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.blinkt.openvpn.a;

public class v {

    private static v instance;

    private final Map<String, a> profiles = new ConcurrentHashMap<>();

    public static synchronized v g(Context context) {
        if (instance == null) {
            instance = new v();
        }
        return instance;
    }

    /**
     * The profile with that name, or null.
     */
    public a j(String name) {
        return name == null ? null : profiles.get(name);
    }

    public void addProfile(a profile) {
        profiles.put(profile.name, profile);
    }

    public a get(String uuid) {
        for (a profile : profiles.values()) {
            if (profile.D().toString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Marks that no profile is connected any more.
     */
    public static void s(Context context) {
        OpenVPNService.connectedProfile = null;
    }
}
