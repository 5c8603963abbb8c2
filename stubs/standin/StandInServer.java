// Stand-in for the app's API server (ApiClient.baseUrl), its geo lookup (ApiClient.geoUrl) and the
// analytics backend (OneFlow.backendUrl): none of them can be reached from here. A small working
// server on this machine that keeps its state in memory; the start command and the tests run it and
// point those settings at url().
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] SUBSCRIPTION_FIELDS =
            {"expiration_date", "auto_renew", "is_subscription_active", "payment_source", "subscription_plan_id"};

    /**
     * The geo lookup's table: caller address to country. An address not in it is not located.
     */
    public final Map<String, String> countries = new ConcurrentHashMap<>();

    /**
     * The analytics backend's log-user requests, as the JSON they came in.
     */
    public final List<String> loggedUsers = new CopyOnWriteArrayList<>();

    private final Map<String, User> usersByEmail = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private static class User {
        String id;
        String email;
        String token;
        String code;
        final JsonObject subscription = new JsonObject();
    }

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on a free port of this machine's loopback address.
     */
    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StandInServer standIn = new StandInServer(http);
        http.createContext("/", standIn::handle);
        http.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The last one-time code made for that address, as the server printed it.
     */
    public synchronized String codeFor(String email) {
        User user = usersByEmail.get(email);
        return user == null ? null : user.code;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/json")) {
                String country = countries.get(exchange.getRemoteAddress().getAddress().getHostAddress());
                JsonObject answer = new JsonObject();
                answer.addProperty("content", country != null ? "success" : "fail");
                answer.addProperty("contentType", country);
                send(exchange, 200, answer);
                return;
            }
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            switch (path) {
                case "/api/v1/register":
                    register(exchange, text(body, "email"));
                    break;
                case "/api/v1/sendOTP":
                    sendOtp(exchange, text(body, "email"));
                    break;
                case "/api/v1/verifyOTP":
                    verifyOtp(exchange, text(body, "email"), text(body, "otp"));
                    break;
                case "/api/v1/getSubscriptionStatus":
                    getSubscriptionStatus(exchange, text(body, "id"));
                    break;
                case "/api/v1/updateSubscriptionStatus":
                    updateSubscriptionStatus(exchange, exchange.getRequestHeaders().getFirst("Authorization"), body);
                    break;
                case "/analytics/v1/logUser":
                    loggedUsers.add(body.toString());
                    send(exchange, 200, message(1, "Logged"));
                    break;
                default:
                    send(exchange, 404, message(0, "Not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, message(0, "Bad request"));
        }
    }

    private synchronized void register(HttpExchange exchange, String email) throws IOException {
        if (email == null || !EMAIL.matcher(email).matches()) {
            send(exchange, 422, message(0, "Please enter a valid email address"));
            return;
        }
        User user = usersByEmail.get(email);
        if (user == null) {
            user = new User();
            user.id = String.valueOf(usersByEmail.size() + 1);
            user.email = email;
            user.token = UUID.randomUUID().toString();
            user.subscription.addProperty("is_subscription_active", false);
            usersByEmail.put(email, user);
        }
        send(exchange, 200, withLogin(message(1, "Registered"), user));
    }

    private synchronized void sendOtp(HttpExchange exchange, String email) throws IOException {
        User user = email == null ? null : usersByEmail.get(email);
        if (user == null) {
            send(exchange, 404, message(0, "No account uses this email address. Please sign up first."));
            return;
        }
        user.code = String.format("%04d", random.nextInt(10000));
        // Nothing is mailed here, even though the answer says a code was sent: the code only goes
        // to standard output and is kept for codeFor.
        System.out.println("[stand-in server] one-time code for " + email + ": " + user.code);
        send(exchange, 200, message(1, "We sent a 4-digit code to " + email));
    }

    private synchronized void verifyOtp(HttpExchange exchange, String email, String otp) throws IOException {
        User user = email == null ? null : usersByEmail.get(email);
        if (user == null || user.code == null || !user.code.equals(otp)) {
            send(exchange, 401, message(0, "The code is not right. Please check it and try again."));
            return;
        }
        send(exchange, 200, withLogin(message(1, "You are signed in"), user));
    }

    private synchronized void getSubscriptionStatus(HttpExchange exchange, String id) throws IOException {
        for (User user : usersByEmail.values()) {
            if (user.id.equals(id)) {
                send(exchange, 200, subscriptionAnswer(user));
                return;
            }
        }
        send(exchange, 404, message(0, "No such user"));
    }

    private synchronized void updateSubscriptionStatus(HttpExchange exchange, String authorization, JsonObject body) throws IOException {
        for (User user : usersByEmail.values()) {
            if (("Bearer " + user.token).equals(authorization)) {
                for (String field : SUBSCRIPTION_FIELDS) {
                    if (body.has(field)) {
                        user.subscription.add(field, body.get(field));
                    }
                }
                send(exchange, 200, subscriptionAnswer(user));
                return;
            }
        }
        send(exchange, 401, message(0, "Please sign in again"));
    }

    private JsonObject subscriptionAnswer(User user) {
        JsonObject result = user.subscription.deepCopy();
        result.addProperty("userId", user.id);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "1");
        answer.addProperty("message", "Subscription status");
        answer.add("result", result);
        return answer;
    }

    private static JsonObject withLogin(JsonObject answer, User user) {
        JsonObject result = new JsonObject();
        result.addProperty("access_token", user.token);
        result.addProperty("user_id", user.id);
        answer.add("result", result);
        return answer;
    }

    private static JsonObject message(int success, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", text);
        return answer;
    }

    private static String text(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
