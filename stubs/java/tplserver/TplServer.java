// Stand-in for the TPL account server and the TPL IAP (payment) server: one in-memory HTTP server
// on 127.0.0.1 speaking the protocol of shared/DESIGN.md. Payment answers unpaid unless a
// subclass in the tests overrides isPaid.
package tplserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class TplServer {
    private static class Account {
        int id;
        String username, password;
        boolean guest;
    }

    private final String secretKey;
    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>(); // by username
    private final Map<String, Account> guests = new HashMap<>(); // by device_id
    private final Map<String, Account> sessions = new HashMap<>(); // by access token
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> access token
    private int lastId;

    public TplServer(String secretKey) throws IOException {
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether the payment of this order went through; the real IAP server asks the store. */
    protected boolean isPaid(JSONObject order) {
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = String.format("%064x", new BigInteger(1, mac.doFinal(body.getBytes(StandardCharsets.UTF_8))));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject answer = !signature.equals(exchange.getRequestHeaders().getFirst("X-Signature"))
                    ? reply(false, "Invalid signature", null)
                    : answer(exchange.getRequestURI().getPath(), new JSONObject(body), auth == null ? null : auth.substring(7));
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JSONObject answer(String path, JSONObject in, String bearer) throws Exception {
        String username = in.optString("username"), password = in.optString("password");
        Account account = accounts.get(username);
        switch (path) {
            case "/oauth/v1/sdk/config":
                return reply(true, "OK", new JSONObject().put("sso_url", baseUrl() + "/sso")
                        .put("payment_url", baseUrl() + "/pay").put("support_url", baseUrl() + "/support"));
            case "/oauth/v1/sdk/login":
                return account != null && password.equals(account.password)
                        ? session(account) : reply(false, "Wrong username or password", null);
            case "/oauth/v1/sdk/quickplay":
                return session(guests.computeIfAbsent(in.optString("device_id"), d -> newAccount(null, null)));
            case "/oauth/v1/sdk/register":
                return account != null ? reply(false, "Username already taken", null) : session(newAccount(username, password));
            case "/oauth/v1/sdk/refresh-token":
                Account owner = sessions.remove(refreshTokens.remove(in.optString("refresh_token")));
                return owner == null ? reply(false, "Invalid refresh token", null) : session(owner);
            case "/sdk/v1/payment":
                return isPaid(in) ? reply(true, "Payment done", new JSONObject().put("transaction_id", UUID.randomUUID().toString()))
                        : reply(false, "Payment not completed", null);
        }
        Account me = sessions.get(bearer);
        if (me == null) {
            return reply(false, "Invalid access token", null);
        }
        switch (path) {
            case "/oauth/v1/sdk/token":
                return session(me);
            case "/oauth/v1/sdk/logout":
                sessions.remove(bearer);
                return reply(true, "OK", null);
            case "/oauth/v1/sdk/delete-account":
                accounts.values().remove(me);
                guests.values().remove(me);
                sessions.values().removeIf(a -> a == me);
                return reply(true, "OK", null);
            case "/oauth/v1/sdk/link-account":
                boolean login = "LOGIN".equals(in.optString("mode"));
                if (!me.guest) {
                    return reply(false, "User is not guest", null);
                }
                if (login ? account == null || !password.equals(account.password) : account != null) {
                    return reply(false, login ? "Wrong username or password" : "Username already taken", null);
                }
                // The guest is gone: the next quick play of its device makes a new one.
                guests.values().remove(me);
                sessions.remove(bearer);
                if (login) {
                    return session(account);
                }
                me.username = username;
                me.password = password;
                me.guest = false;
                accounts.put(username, me);
                return session(me);
        }
        return reply(false, "Unknown path " + path, null);
    }

    /** A new account; without a username it is a guest named after its id. */
    private Account newAccount(String username, String password) {
        Account account = new Account();
        account.id = ++lastId;
        account.guest = username == null;
        account.username = account.guest ? "guest" + account.id : username;
        account.password = password;
        if (!account.guest) {
            accounts.put(username, account);
        }
        return account;
    }

    private JSONObject session(Account account) throws Exception {
        String accessToken = UUID.randomUUID().toString(), refreshToken = UUID.randomUUID().toString();
        sessions.put(accessToken, account);
        refreshTokens.put(refreshToken, accessToken);
        long now = System.currentTimeMillis() / 1000;
        return reply(true, "OK", new JSONObject().put("user_id", account.id).put("username", account.username)
                .put("is_guest", account.guest).put("access_token", accessToken)
                .put("tpl_access_token", UUID.randomUUID().toString()).put("refresh_token", refreshToken)
                .put("expired_at", now + 3600).put("sso_code", UUID.randomUUID().toString())
                .put("sso_expired_at", now + 300));
    }

    private static JSONObject reply(boolean status, String message, JSONObject data) throws Exception {
        return new JSONObject().put("status", status).put("code", status ? "SUCCESS" : "FAILED")
                .put("message", message).put("data", data);
    }
}
