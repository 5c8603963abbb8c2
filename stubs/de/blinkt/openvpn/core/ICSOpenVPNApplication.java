// Stand-in for the VPN core's application class: only the app's connected flag f.
package de.blinkt.openvpn.core;

public class ICSOpenVPNApplication {
    public static boolean f;
}
