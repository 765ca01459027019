// Stand-in for the app's own server (its PHP scripts are not part of this tree): a small HTTP server on a loopback
// port that does the work of the scripts the app posts to. Every request is a form POST carrying script_name,
// user_email and user_password (and mostly post_data, JSON); replies are JSON with the code letters the app reads.
// It keeps accounts and each user's rows in memory, by script family ("insert_notes.php" stores under "notes").
// It also stands in for the blog whose three pages the home tab's tips show (GET, by path).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.nio.file.Files;
import java.nio.file.Paths;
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
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final JsonObject data;
    private HttpServer server;
    private int sensorConversions;

    /** Reads its catalogue (foods, device calibration, firmware) from stubs/backend/backend-data.json. */
    public BackendServer() throws IOException {
        String path = System.getProperty("backend.data", "stubs/backend/backend-data.json");
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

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
        if (exchange.getRequestMethod().equals("GET") && data.getAsJsonObject("blog").has(exchange.getRequestURI().getPath())) {
            // a page of the blog (its address is the app's "blog address" pref): title, description and image
            JsonObject post = data.getAsJsonObject("blog").getAsJsonObject(exchange.getRequestURI().getPath());
            // a post without a description in the data is served without its description tag
            String description = post.has("description") ? post.get("description").getAsString() : null;
            byte[] page = ("<html><head><title>" + post.get("title").getAsString() + "</title>"
                    + (description == null ? "" : "<meta name=\"description\" content=\"" + description + "\">")
                    + "<meta property=\"og:image\" content=\"\"></head><body><h1>" + post.get("title").getAsString()
                    + "</h1><p>" + (description == null ? "" : description) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return;
        }
        if (exchange.getRequestMethod().equals("GET")) {
            // the firmware file that get_firmware_version points at
            byte[] hex = data.getAsJsonObject("firmware").get("hex").getAsString().getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, hex.length);
            exchange.getResponseBody().write(hex);
            exchange.close();
            return;
        }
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
        if (name.equals("get_foods")) {
            // the food catalogue is the same for everyone
            return foods(form.get("current_version"));
        }
        Account account = accounts.get(email);
        boolean signedIn = account != null && account.password.equals(password);
        if (!signedIn) {
            return name.startsWith("get_") ? "[]" : defaultReply(name.startsWith("insert_") ? 'F' : 'I', "unknown user", 0, 0);
        }
        if (name.startsWith("insert_")) {
            int inserted = store(email, name.substring("insert_".length()), form);
            return inserted < 0 ? defaultReply('F', "rows not stored", 0, 1) : defaultReply('G', "inserted", inserted, 0);
        }
        if (name.startsWith("update_")) {
            String family = name.substring("update_".length());
            boolean planScript = family.equals("plan_progress") || family.equals("discovery_days");
            int updated = family.equals("discovery_days")
                    ? delete(email, new String[]{"discovery_days"}, form.get("discovery_day_updates"))
                    : update(email, family.equals("plan_progress") ? "plan_state" : FAMILIES.getOrDefault(family, family),
                    form.getOrDefault("post_data", form.get("plan_state")));
            return defaultReply(updated > 0 ? (planScript ? 'G' : 'H') : 'I', "updated", updated, 0);
        }
        if (name.startsWith("delete_")) {
            String family = name.substring("delete_".length());
            String[] families = family.equals("test")
                    ? new String[]{"tests", "meta_data", "readings", "test_triggers"}
                    : new String[]{FAMILIES.getOrDefault(family, family)};
            int deleted = delete(email, families, form.get("post_data"));
            return defaultReply(deleted > 0 ? 'H' : 'I', "deleted", deleted, 0);
        }
        switch (name) {
            case "get_devices":
                return "[" + device(form.getOrDefault("uuid", "")) + "]";
            case "check_base":
                return checkBase(form);
            case "get_firmware_version": {
                JsonObject reply = new JsonObject();
                reply.add("current_firmware_version", data.getAsJsonObject("firmware").get("version"));
                reply.addProperty("download_URL", address() + "firmware.hex");
                return reply.toString();
            }
            case "get_all_meal_data":
                return composite(email, new String[]{"meals", "meal_contents", "combos", "combo_contents", "meal_logs"},
                        new String[]{"meals", "meal_contents", "combos", "combo_contents", "meal_logs"});
            case "get_all_test_data":
                return composite(email, new String[]{"tests", "meta_data"}, new String[]{"tests", "meta_data"});
            case "get_food_prediction":
                return foodPrediction(form.getOrDefault("upc", ""));
            case "get_plan_progress":
                return composite(email, new String[]{"plan_active_days", "plan_state"}, new String[]{"plan_progress", "plan_state"});
            default:
                break;
        }
        if (name.startsWith("get_")) {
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

    private String loginReply(Account account) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "E");
        reply.addProperty("message", "ok");
        reply.addProperty("user_id", account.id);
        reply.addProperty("user_alias", account.alias);
        reply.addProperty("hmac", account.hmac);
        reply.addProperty("created_on", account.createdOn);
        // booleans in the Postgres style the app reads as text ("is_admin": "t")
        return reply.toString().replaceFirst("\\}$", ", \"is_admin\": \"" + named("admin_accounts", account)
                + "\", \"is_patient\": \"" + named("patient_accounts", account) + "\"}");
    }

    /** "t" when backend-data.json names the account's email in the list (admin_accounts, patient_accounts). */
    private String named(String list, Account account) {
        return data.has(list) && data.getAsJsonArray(list).contains(new JsonPrimitive(account.email)) ? "t" : "f";
    }

    /**
     * Stores the rows of post_data (an array, or one object) under the family; a row whose key (its fields ending in
     * "_on" and its ids) matches a stored row replaces it, so an edit resent with its created-on key is an upsert. Other JSON fields of the form that hold arrays are stored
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
                if (key.equals("post_data")) {
                    return -1;
                }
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

    private static final List<String> ID_FIELDS = List.of("qid", "upqid", "fid", "reading_type");

    private static String keyOf(JsonObject row) {
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            if ((field.getKey().endsWith("_on") || ID_FIELDS.contains(field.getKey())) && !field.getValue().isJsonNull()) {
                key.append(field.getKey()).append('=').append(field.getValue().getAsString()).append(';');
            }
        }
        return key.length() == 0 ? null : key.toString();
    }

    /** Fields of a change that carry a row's new value under another name. */
    private static final Map<String, String> NEW_VALUES = Map.of("value_key", "symptom_score");

    /** Script names whose family is named otherwise by the insert and get scripts. */
    private static final Map<String, String> FAMILIES = Map.of(
            "note_entry", "notes", "symptom_entry", "symptom_entries", "period_log", "period_logs");

    private static List<JsonObject> objects(String json) {
        List<JsonObject> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        JsonElement parsed = JsonParser.parseString(json);
        if (parsed.isJsonObject()) {
            list.add(parsed.getAsJsonObject());
        } else if (parsed.isJsonArray()) {
            for (JsonElement e : parsed.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    list.add(e.getAsJsonObject());
                }
            }
        }
        return list;
    }

    private static boolean same(JsonElement a, JsonElement b) {
        return a != null && b != null && !a.isJsonNull() && !b.isJsonNull() && a.getAsString().equals(b.getAsString());
    }

    /**
     * Each change names its row by fields ending in "_key" (answered_on_key is the row's answered_on) and by its ids,
     * or, without such fields, by its "_on" fields; its other fields are written into the row.
     */
    private int update(String email, String family, String json) {
        int count = 0;
        for (JsonObject change : objects(json)) {
            Map<String, JsonElement> match = new LinkedHashMap<>();
            boolean keyed = change.keySet().stream().anyMatch(k -> k.endsWith("_key"));
            for (Map.Entry<String, JsonElement> f : change.entrySet()) {
                if (NEW_VALUES.containsKey(f.getKey())) {
                    continue;
                }
                if (f.getKey().endsWith("_key")) {
                    match.put(f.getKey().substring(0, f.getKey().length() - 4), f.getValue());
                } else if (ID_FIELDS.contains(f.getKey()) || (!keyed && f.getKey().endsWith("_on") && !f.getKey().endsWith("changed_on"))) {
                    match.put(f.getKey(), f.getValue());
                }
            }
            for (JsonObject row : rows.getOrDefault(email, new HashMap<>()).getOrDefault(family, new ArrayList<>())) {
                boolean hit = match.keySet().stream().anyMatch(row::has);
                for (Map.Entry<String, JsonElement> m : match.entrySet()) {
                    hit &= !row.has(m.getKey()) || same(row.get(m.getKey()), m.getValue());
                }
                if (hit) {
                    for (Map.Entry<String, JsonElement> f : change.entrySet()) {
                        if (NEW_VALUES.containsKey(f.getKey())) {
                            row.add(NEW_VALUES.get(f.getKey()), f.getValue());
                        } else if (!f.getKey().endsWith("_key") && row.has(f.getKey())) {
                            row.add(f.getKey(), f.getValue());
                        }
                    }
                    count++;
                }
            }
        }
        return count;
    }

    private static final JsonElement ZERO = new com.google.gson.JsonPrimitive(0);

    /** Removes the rows whose fields equal all the fields the app filled (not 0) of one of the given objects. */
    private int delete(String email, String[] families, String json) {
        int count = 0;
        for (JsonObject which : objects(json)) {
            for (String family : families) {
                List<JsonObject> list = rows.getOrDefault(email, new HashMap<>()).get(family);
                if (list == null) {
                    continue;
                }
                count += list.removeIf(row -> which.entrySet().stream().filter(f -> !same(f.getValue(), ZERO))
                        .allMatch(f -> same(row.get(f.getKey()), f.getValue())))
                        ? 1 : 0;
            }
        }
        return count;
    }

    private String composite(String email, String[] names, String[] families) {
        JsonObject reply = new JsonObject();
        for (int i = 0; i < names.length; i++) {
            JsonArray list = new JsonArray();
            for (JsonObject row : rows(email, families[i])) {
                list.add(row);
            }
            reply.add(names[i], list);
        }
        return reply.toString();
    }

    /** 'J' with the catalogue when the app's version differs, else 'K'. */
    private String foods(String currentVersion) {
        JsonObject catalogue = data.getAsJsonObject("foods").deepCopy();
        if (catalogue.get("version").getAsString().equals(currentVersion)) {
            JsonObject reply = new JsonObject();
            reply.addProperty("code", "K");
            reply.add("version", catalogue.get("version"));
            return reply.toString();
        }
        catalogue.addProperty("code", "J");
        return catalogue.toString();
    }

    private static final String[] FODMAPS = {"fructose", "lactose", "sorbitol", "mannitol", "inulin", "fos", "gos"};

    /** A catalogue food's FODMAP contents per 100 g under the names a prediction uses. */
    private static JsonObject fodmaps(JsonObject food) {
        JsonObject contents = new JsonObject();
        for (String name : FODMAPS) {
            contents.add(name, food.get(name.equals("fructose") ? "excess_fructose" : name));
        }
        return contents;
    }

    /**
     * The food prediction for a scanned barcode: its branded food, the catalogue's foods named in the product's name
     * (with the share of the name's words they cover) and those that its ingredients name, each listed ingredient an
     * equal share of the contents by ingredients, all per the 100 g serving size it states. A barcode that is not in the
     * catalogue gets an error and 0.
     */
    private String foodPrediction(String upc) {
        JsonObject reply = new JsonObject();
        JsonObject product = null;
        for (JsonElement p : data.getAsJsonArray("branded_foods")) {
            if (p.getAsJsonObject().get("upc").getAsString().equals(upc)) {
                product = p.getAsJsonObject();
            }
        }
        if (product == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 404);
            error.addProperty("message", "No food has the barcode " + upc);
            JsonArray prediction = new JsonArray();
            prediction.add(error);
            prediction.add(0);
            reply.add("prediction", prediction);
            reply.addProperty("upc", upc);
            return reply.toString();
        }
        String name = " " + product.get("branded_food_name").getAsString().toLowerCase() + " ";
        JsonArray foods = data.getAsJsonObject("foods").getAsJsonArray("built_in_foods");
        JsonArray byName = new JsonArray();
        JsonArray contentsByName = new JsonArray();
        for (JsonElement f : foods) {
            JsonObject food = f.getAsJsonObject();
            String label = food.get("label").getAsString().toLowerCase();
            if (name.contains(" " + label + " ")) {
                JsonObject similar = new JsonObject();
                similar.addProperty("food_desc", food.get("label").getAsString() + ", " + food.get("sub_label").getAsString());
                similar.add("fid", food.get("fid"));
                similar.addProperty("confidence", (float) label.split(" ").length / name.trim().split(" ").length);
                similar.addProperty("combo_created_on", 0);
                similar.add("fodmap_contents", fodmaps(food));
                similar.addProperty("serving_size", 100);
                byName.add(similar);
                contentsByName.add(fodmaps(food));
            }
        }
        if (contentsByName.size() == 0) {
            contentsByName.add(new JsonObject());
        }
        JsonArray ingredients = product.getAsJsonArray("ingredients");
        JsonArray queries = new JsonArray();
        JsonArray matched = new JsonArray();
        JsonArray unmatched = new JsonArray();
        JsonObject byIngredients = new JsonObject();
        for (String key : FODMAPS) {
            byIngredients.addProperty(key, 0f);
        }
        for (JsonElement i : ingredients) {
            JsonObject match = null;
            for (JsonElement f : foods) {
                if (f.getAsJsonObject().get("label").getAsString().equalsIgnoreCase(i.getAsString())) {
                    match = f.getAsJsonObject();
                }
            }
            if (match == null) {
                unmatched.add(i);
                continue;
            }
            queries.add(i);
            matched.add(match.get("label").getAsString() + ", " + match.get("sub_label").getAsString());
            for (Map.Entry<String, JsonElement> content : fodmaps(match).entrySet()) {
                byIngredients.addProperty(content.getKey(), byIngredients.get(content.getKey()).getAsFloat()
                        + content.getValue().getAsFloat() / ingredients.size());
            }
        }
        JsonObject matchedDesc = new JsonObject();
        matchedDesc.add("query_ingredients", queries);
        matchedDesc.add("matched_ingredients", matched);
        JsonObject ingredientDetails = new JsonObject();
        ingredientDetails.addProperty("total_ingredients", ingredients.size());
        ingredientDetails.addProperty("matched_ingredients", queries.size());
        ingredientDetails.addProperty("weighted_confidence", (float) queries.size() / ingredients.size());
        ingredientDetails.add("matched_ingredients_full_desc", matchedDesc);
        ingredientDetails.add("unmatched_ingredients", unmatched);
        JsonObject details = new JsonObject();
        details.addProperty("upc", upc);
        details.add("branded_food_name", product.get("branded_food_name"));
        details.add("data_source", product.get("data_source"));
        JsonObject prediction = new JsonObject();
        prediction.add("food_details", details);
        prediction.add("similar_foods_by_name", byName);
        prediction.add("fodmap_contents_by_name", contentsByName);
        prediction.add("fodmap_contents_by_ingredients", byIngredients);
        prediction.add("ingredients_details", ingredientDetails);
        prediction.addProperty("serving_size", 100);
        reply.add("prediction", prediction);
        return reply.toString();
    }

    /** The device record for a BLE address; a new address is registered with the standard calibration. */
    private JsonObject device(String uuid) {
        return devices.computeIfAbsent(uuid, u -> {
            JsonObject device = data.getAsJsonObject("device_calibration").deepCopy();
            device.addProperty("device_id", devices.size() + 1);
            device.addProperty("created_on", System.currentTimeMillis());
            device.addProperty("uuid", u);
            device.addProperty("name", "Breath sensor " + (devices.size() + 1));
            return device;
        });
    }

    /**
     * Drift check of the sensor's base reading against the device's zero-gas calibration: within the tolerance 'F'
     * (no change), else 'E' with the new zero z and the resistance ratios Rs/R0 = (1023/V - 1)/(1023/z - 1) at zero
     * gas (k1), 10 ppm (k2) and 50 ppm (k3), the calibration readings shifted by the drift.
     */
    private String checkBase(Map<String, String> form) {
        JsonObject device = null;
        for (JsonObject d : devices.values()) {
            if (d.get("device_id").getAsString().equals(form.get("device_id"))) {
                device = d;
            }
        }
        JsonObject reply = new JsonObject();
        if (device == null || form.get("base_value") == null) {
            reply.addProperty("code", "A");
            return reply.toString();
        }
        float base = Float.parseFloat(form.get("base_value"));
        float zero = device.get("s1_zero_gas").getAsFloat();
        float at10 = device.get("s1_h2_10").getAsFloat();
        float at50 = device.get("s1_h2_50").getAsFloat();
        float tolerance = data.get("base_tolerance").getAsFloat();
        if (Math.abs(base - zero) <= tolerance) {
            reply.addProperty("code", "F");
            reply.addProperty("sensor_conv_id", sensorConversions);
            return reply.toString();
        }
        reply.addProperty("code", "E");
        reply.addProperty("z", base);
        float drift = base - zero;
        float r0 = 1023f / base - 1f;
        reply.addProperty("k1", 1f);
        reply.addProperty("k2", (1023f / (at10 + drift) - 1f) / r0);
        reply.addProperty("k3", (1023f / (at50 + drift) - 1f) / r0);
        reply.addProperty("sensor_conv_id", ++sensorConversions);
        return reply.toString();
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
