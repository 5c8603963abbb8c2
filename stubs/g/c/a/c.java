// Stand-in for the attribution SDK's configuration (its servers cannot be reached here): keeps the
// keys and the user id it is given. Names as the app calls them.
package g.c.a;

public class c {
    public final String apiKey;
    public final String secret;
    public String customUserId;

    public c(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * Sets the app's own id for the user.
     */
    public c a(String userId) {
        customUserId = userId;
        return this;
    }
}
