// Stand-in for the attribution SDK (its servers cannot be reached here): keeps what it is told, the
// configuration (e), the push token (i), events (c) and revenue (h). Names as the app calls them.
package g.c.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b {
    public static c config;
    public static String pushToken;
    public static final List<String> events = new ArrayList<>();

    public static void e(Context context, c configuration) {
        config = configuration;
    }

    public static void i(String token) {
        pushToken = token;
    }

    /**
     * An event with its arguments as name, value pairs.
     */
    public static void c(String name, Object... args) {
        events.add(name + Arrays.toString(args));
    }

    public static void h(String currency, double amount, Object purchase) {
        events.add("revenue[" + currency + ", " + amount + "]");
    }
}
