/*
 * Runs a JSON-over-HTTP server on a free loopback port; handle rejects any request whose Basic
 * credentials differ from the data file's api_user and api_password, then answer routes by method
 * and path while holding the object lock. A code request for a known email stores a random
 * six-digit code. A device registration that brings that code consumes it, records the device
 * under the email and pushes each of the user's sites to the onPush consumer. Other routes answer
 * lastActivity by email, logos, plans (503 while holdPlans is set) and openings for known sites.
 * JSON or runtime failures become 400 with the exception message.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the TESA web service, on a loopback port: it mails (prints) a code to a known user,
 * registers a device that brings that code and pushes the user's sites to it (printed, and handed to
 * {@link #onPush}), answers the last-activity check of a registered user, serves the plans and
 * logos of the sites it holds (from tesa-data.json beside this file) and stores uploaded openings.
 * Every call needs the service's Basic credentials.
 */
public final class TesaWebService {
    private final JSONObject data;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<JSONObject> openings = new ArrayList<>();
    private volatile BiConsumer<String, JSONObject> pushes = (device, message) -> { };
    private volatile boolean plansHeld;

    private TesaWebService(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the service with the users and sites of dataFile. */
    public static TesaWebService start(Path dataFile) throws IOException, JSONException {
        return new TesaWebService(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code mailed to email, or null. */
    public synchronized String codeSentTo(String email) {
        return codes.get(email);
    }

    /** Hands each push, as the service sends it to a device, to pushes as well. */
    public void onPush(BiConsumer<String, JSONObject> pushes) {
        this.pushes = pushes;
    }

    /** While held, no plan is ready yet: a plan request is answered 503 with no plan. */
    public void holdPlans(boolean held) {
        plansHeld = held;
    }

    public synchronized List<JSONObject> openings() {
        return new ArrayList<>(openings);
    }

    /** A site held here, as tesa-data.json gives it. */
    public JSONObject site(String siteId) throws JSONException {
        return data.getJSONObject("sites").getJSONObject(siteId);
    }

    /** The push message that carries one of the sites held here, as a registered device gets it. */
    public JSONObject siteMessage(String siteId) throws JSONException {
        JSONObject site = site(siteId);
        JSONObject message = new JSONObject().put("site_id", siteId).put("type", "0")
            .put("timestamp", String.valueOf(System.currentTimeMillis()));
        for (Iterator<String> keys = site.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("plan") && !key.equals("logo")) {
                message.put(key, site.getString(key));
            }
        }
        return message;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            String credentials = data.getString("api_user") + ":" + data.getString("api_password");
            String auth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = result(false);
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object[] answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getQuery(), text.isEmpty() ? null : new JSONTokener(text).nextValue());
                status = (Integer) answer[0];
                body = answer[1];
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "{\"result\":\"RESULT_ERROR\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object[] answer(String method, String path, String query, Object request) throws JSONException {
        JSONObject sites = data.getJSONObject("sites");
        JSONObject users = data.getJSONObject("users");
        if (method.equals("POST") && path.equals("/api/ws/user") && "app_id=2".equals(query)) {
            String email = ((JSONObject) request).getString("email");
            if (!users.has(email)) {
                return new Object[] {404, result(false)};
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(email, code);
            System.out.println("[TESA web service] mail to " + email + " (" + ((JSONObject) request).optString("languaje")
                + "): your code is " + code);
            return new Object[] {200, result(true)};
        }
        if (method.equals("POST") && path.equals("/api/ws/device")) {
            JSONObject user = ((JSONObject) request).getJSONObject("fkUser");
            String email = user.getString("email");
            if (!user.getString("confirmationCode").equals(codes.get(email))) {
                return new Object[] {401, result(false)};
            }
            codes.remove(email);
            String device = ((JSONObject) request).getString("deviceId");
            devices.put(email, device);
            JSONArray userSites = users.getJSONArray(email);
            for (int i = 0; i < userSites.length(); i++) {
                JSONObject message = siteMessage(userSites.getString(i));
                System.out.println("[TESA web service] push to " + device + ": " + message);
                pushes.accept(device, message);
            }
            return new Object[] {200, result(true)};
        }
        if (method.equals("GET") && path.startsWith("/api/ws/user/lastActivity/")) {
            boolean known = devices.containsKey(path.substring("/api/ws/user/lastActivity/".length()));
            return new Object[] {known ? 200 : 404, result(known)};
        }
        if (method.equals("GET") && path.startsWith("/api/ws/site/logo/")) {
            JSONObject site = sites.optJSONObject(path.substring("/api/ws/site/logo/".length()));
            if (site == null) {
                return new Object[] {404, result(false)};
            }
            return new Object[] {200, result(true).put("img", "data:image/png;base64," + site.getString("logo"))};
        }
        if (method.equals("GET") && path.startsWith("/plan/")) {
            if (plansHeld) {
                return new Object[] {503, new JSONArray()};
            }
            String plan = path.substring("/plan/".length());
            for (Iterator<String> ids = sites.keys(); ids.hasNext(); ) {
                JSONObject site = sites.getJSONObject(ids.next());
                if (plan.equals(site.optString("user_plan_id"))) {
                    return new Object[] {200, new JSONArray().put(new JSONObject().put("Plan", site.getString("plan")))};
                }
            }
            return new Object[] {404, new JSONArray()};
        }
        if (method.equals("POST") && path.equals("/openings")) {
            JSONArray received = request instanceof JSONArray ? (JSONArray) request : new JSONArray().put(request);
            for (int i = 0; i < received.length(); i++) {
                JSONObject opening = received.getJSONObject(i);
                if (!sites.has(opening.getString("SiteID"))) {
                    return new Object[] {404, result(false)};
                }
                openings.add(opening);
                System.out.println("[TESA web service] opening stored: " + opening);
            }
            return new Object[] {201, result(true)};
        }
        return new Object[] {404, result(false)};
    }

    private static JSONObject result(boolean ok) throws JSONException {
        return new JSONObject().put("result", ok ? "RESULT_OK" : "RESULT_ERROR");
    }
}
