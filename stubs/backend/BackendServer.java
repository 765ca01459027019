// Stand-in for the app's own server (its PHP scripts are not part of this tree): a small HTTP server on a loopback
// port that does the work of the scripts the app posts to. Every request is a form POST carrying script_name,
// user_email and user_password (and mostly post_data, JSON); replies are JSON with the code letters the app reads.
// It keeps accounts and each user's rows in memory, by script family ("insert_notes.php" stores under "notes").
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    static class Account {
        int id;
        String email;
        String password;
        String alias;
        String hmac;
        long createdOn;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Map<String, List<JsonObject>>> rows = new HashMap<>();
    private HttpServer server;

    /** Starts on the loopback address; port 0 takes a free one. */
    public synchronized BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The rows the server holds for a user under a script family, e.g. "app_open". */
    public synchronized List<JsonObject> rows(String email, String family) {
        Map<String, List<JsonObject>> byFamily = rows.get(email);
        List<JsonObject> list = byFamily == null ? null : byFamily.get(family);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = parseForm(body.toString("UTF-8"));
        String script = form.get("script_name");
        if (script == null) {
            script = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        }
        String reply;
        synchronized (this) {
            reply = answer(script, form);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    String answer(String script, Map<String, String> form) {
        String name = script.replaceFirst("\\.php$", "");
        String email = form.getOrDefault("user_email", "");
        String password = form.getOrDefault("user_password", "");
        if (name.equals("signup")) {
            return signup(email, password, form.get("user_alias"));
        }
        if (name.equals("login")) {
            Account account = accounts.get(email);
            if (account == null || !account.password.equals(password)) {
                return "{\"code\": \"A\", \"message\": \"invalid email or password\"}";
            }
            return loginReply(account);
        }
        Account account = accounts.get(email);
        boolean signedIn = account != null && account.password.equals(password);
        if (name.startsWith("insert_")) {
            if (!signedIn) {
                return defaultReply('F', "unknown user", 0, 0);
            }
            int inserted = store(email, name.substring("insert_".length()), form);
            return defaultReply('G', "inserted", inserted, 0);
        }
        if (name.startsWith("get_")) {
            if (!signedIn) {
                return "[]";
            }
            JsonArray list = new JsonArray();
            for (JsonObject row : rows(email, name.substring("get_".length()))) {
                list.add(row);
            }
            return list.toString();
        }
        return defaultReply('F', "unknown script " + script, 0, 0);
    }

    private String signup(String email, String password, String alias) {
        if (email.isEmpty() || password.isEmpty()) {
            return "{\"code\": \"A\", \"message\": \"missing details\"}";
        }
        if (accounts.containsKey(email)) {
            return "{\"code\": \"C\", \"message\": \"user exists\"}";
        }
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.email = email;
        account.password = password;
        account.alias = alias != null ? alias : email.replaceFirst("@.*", "");
        account.hmac = UUID.randomUUID().toString().replace("-", "");
        account.createdOn = System.currentTimeMillis();
        accounts.put(email, account);
        return loginReply(account);
    }

    private static String loginReply(Account account) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "E");
        reply.addProperty("message", "ok");
        reply.addProperty("user_id", account.id);
        reply.addProperty("user_alias", account.alias);
        reply.addProperty("hmac", account.hmac);
        reply.addProperty("created_on", account.createdOn);
        // booleans in the Postgres style the app reads as text ("is_admin": "t")
        return reply.toString().replaceFirst("\\}$", ", \"is_admin\": \"f\", \"is_patient\": \"f\"}");
    }

    /**
     * Stores the rows of post_data (an array, or one object) under the family; a row whose key (its first field
     * ending in "_on") matches a stored row replaces it. Other JSON fields of the form that hold arrays are stored
     * under their own names.
     */
    private int store(String email, String family, Map<String, String> form) {
        int count = 0;
        Map<String, List<JsonObject>> byFamily = rows.computeIfAbsent(email, e -> new HashMap<>());
        for (Map.Entry<String, String> field : form.entrySet()) {
            String key = field.getKey();
            if (key.equals("script_name") || key.equals("user_email") || key.equals("user_password")) {
                continue;
            }
            JsonElement data;
            try {
                data = JsonParser.parseString(field.getValue());
            } catch (RuntimeException e) {
                continue;
            }
            String target = key.equals("post_data") ? family : key;
            List<JsonObject> list = byFamily.computeIfAbsent(target, t -> new ArrayList<>());
            if (data.isJsonObject()) {
                count += upsert(list, data.getAsJsonObject());
            } else if (data.isJsonArray()) {
                for (JsonElement row : data.getAsJsonArray()) {
                    if (row.isJsonObject()) {
                        count += upsert(list, row.getAsJsonObject());
                    }
                }
            }
        }
        return count;
    }

    private static int upsert(List<JsonObject> list, JsonObject row) {
        String key = keyOf(row);
        if (key != null) {
            for (int i = 0; i < list.size(); i++) {
                if (key.equals(keyOf(list.get(i)))) {
                    list.set(i, row);
                    return 1;
                }
            }
        }
        list.add(row);
        return 1;
    }

    private static String keyOf(JsonObject row) {
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            if (field.getKey().endsWith("_on") && !field.getValue().isJsonNull()) {
                return field.getKey() + "=" + field.getValue().getAsString();
            }
        }
        return null;
    }

    private static String defaultReply(char code, String message, int inserted, int failed) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", String.valueOf(code));
        reply.addProperty("message", message);
        reply.addProperty("http_response_code", 200);
        reply.addProperty("inserted", inserted);
        reply.addProperty("failed", failed);
        return reply.toString();
    }
}
