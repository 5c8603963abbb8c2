// Stand-in for the VPN core's profile (the OpenVPN engine needs a device): a profile read from an
// OpenVPN client config, with its servers from the "remote" lines. Names as the app calls them.
package de.blinkt.openvpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class a {

    /**
     * One server of the profile; e is its host.
     */
    public static class Server {
        public String e;
        public String port;
    }

    /**
     * The profile's servers, in the order of the config's remote lines.
     */
    public Server[] a0;

    public final String name;

    private final UUID uuid = UUID.randomUUID();

    /**
     * Reads a client config; one without a remote line is not a profile.
     */
    public a(String name, BufferedReader config) throws IOException {
        this.name = name;
        List<Server> servers = new ArrayList<>();
        String line;
        while ((line = config.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 2 && words[0].equals("remote")) {
                Server server = new Server();
                server.e = words[1];
                server.port = words.length > 2 ? words[2] : "1194";
                servers.add(server);
            }
        }
        if (servers.isEmpty()) {
            throw new IOException("No remote server in " + name);
        }
        a0 = servers.toArray(new Server[0]);
    }

    public UUID D() {
        return uuid;
    }
}
