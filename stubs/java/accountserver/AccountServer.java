/*
 * Stand-in for the account server, on loopback: POST /login (username = PIN, password = PIN plus the
 * app's suffix) answers the account's servers and validity; POST /push stores a user's push id.
 * Accounts come from a JSON file (stubs/accounts.json). Run alone: AccountServer [port] [accounts file].
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {
    static final String PASSWORD_SUFFIX = "-883765";

    private final HttpServer server;
    private final JSONArray accounts;
    private final Map<String, String> pushIds = new ConcurrentHashMap<>();

    public AccountServer(int port, File accountsFile) throws Exception {
        accounts = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> answer(exchange, false));
        server.createContext("/push", exchange -> answer(exchange, true));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String pushIdOf(String username) {
        return pushIds.get(username);
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject account(String pin) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("pin").equals(pin)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject account = account(form.get("username"));
        JSONObject answer = new JSONObject();
        if (account == null || !(account.getString("pin") + PASSWORD_SUFFIX).equals(form.get("password"))) {
            return answer.put("response_code", "0").put("message", "Invalid PIN");
        }
        String validity = account.getString("validity_date");
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(validity));
        return answer.put("response_code", "1").put("message", "Success")
                .put("expire_in_days", days < 0 ? "zero" : String.valueOf(days))
                .put("validity_date", validity)
                .put("ip_bundle", account.getJSONArray("servers"));
    }

    /** Null for an unknown user, which is answered as an error. */
    private JSONObject push(Map<String, String> form) throws JSONException {
        String username = form.get("username");
        if (account(username) == null || form.get("push_id") == null) {
            return null;
        }
        pushIds.put(username, form.get("push_id"));
        return new JSONObject().put("response_code", "1").put("message", "Push id saved");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        return form;
    }

    private void answer(HttpExchange exchange, boolean isPush) throws IOException {
        JSONObject answer;
        try {
            answer = isPush ? push(form(exchange)) : login(form(exchange));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = (answer == null ? "{\"response_code\":\"0\",\"message\":\"Unknown user\"}" : answer.toString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        AccountServer server = new AccountServer(port, new File(args.length > 1 ? args[1] : "stubs/accounts.json"));
        System.out.println("Account server on 127.0.0.1:" + server.getPort());
    }
}
