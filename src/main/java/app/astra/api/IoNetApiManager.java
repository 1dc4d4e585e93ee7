/*
 * Keeps the chat service's settings in a private SharedPreferences file and runs its HTTP calls
 * off the main thread. Tokens are stored as a JSON array of label/token objects, while the active
 * token, model and base URL are separate keys, each read again per request so changes apply to the
 * next call. sendChat and fetchModels run on a cached thread pool, call post or get with a bearer
 * token, parse the JSON reply, and hand the result or the exception message to a callback posted
 * to the main thread. When no active token is stored yet, construction adds a "Default" entry and
 * makes it active.
 */
package app.astra.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IoNetApiManager {

    private static final String TAG = "IoNetApiManager";

    /**
     * Model id sent while setActiveModel has not stored one.
     */
    public  static final String DEFAULT_MODEL =
            "meta-llama/Llama-3.3-70B-Instruct";
    public  static final String DEFAULT_TOKEN =
            "YOUR_IONET_API_TOKEN";

    public static final String BASE_URL = "https://api.intelligence.io.solutions/api/v1";

    private static final String PREFS_NAME      = "astra_ionet_prefs";
    private static final String KEY_ACTIVE_TOKEN = "active_token";
    private static final String KEY_ACTIVE_MODEL = "active_model";
    private static final String KEY_TOKENS_JSON  = "tokens_json";
    private static final String KEY_BASE_URL     = "base_url";

    private static IoNetApiManager instance;

    public static synchronized IoNetApiManager getInstance(Context ctx) {
        if (instance == null) instance = new IoNetApiManager(ctx);
        return instance;
    }

    /**
     * A cached pool gives each request an idle or new thread, so overlapping sendChat and
     * fetchModels calls run concurrently and may complete in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Results are posted through this handler, so onSuccess and onError run on the main thread
     * where views can be touched directly.
     */
    private final Handler mainHandler      = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;

    private IoNetApiManager(Context ctx) {
        prefs = ctx.getApplicationContext()
                   .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Testing for the key rather than its value means a token chosen by the user is not
        // replaced by later constructions.
        if (!prefs.contains(KEY_ACTIVE_TOKEN)) {
            saveToken("Default", DEFAULT_TOKEN, true);
        }
    }


    /**
     * The provider's base URL, BASE_URL until the settings screen saves another.
     */
    public String getBaseUrl() {
        return prefs.getString(KEY_BASE_URL, BASE_URL);
    }

    public void setBaseUrl(String url) {
        prefs.edit().putString(KEY_BASE_URL, url).apply();
    }

    public String getActiveToken() {
        // Returns the raw token string, not its label, and DEFAULT_TOKEN when nothing is stored.
        return prefs.getString(KEY_ACTIVE_TOKEN, DEFAULT_TOKEN);
    }

    public void setActiveModel(String model) {
        prefs.edit().putString(KEY_ACTIVE_MODEL, model).apply();
    }

    public String getActiveModel() {
        return prefs.getString(KEY_ACTIVE_MODEL, DEFAULT_MODEL);
    }

    /**
     * Updates the first entry with this label in place, keeping its position, or else appends one.
     * The active key holds the token string itself, so giving the active label a new token without
     * makeActive leaves the old string active.
     */
    public void saveToken(String label, String token, boolean makeActive) {
        try {
            JSONArray arr = getTokensJson();
            boolean found = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.getString("label").equals(label)) {
                    o.put("token", token);
                    found = true;
                    break;
                }
            }
            if (!found) {
                JSONObject o = new JSONObject();
                o.put("label", label);
                o.put("token", token);
                arr.put(o);
            }
            prefs.edit().putString(KEY_TOKENS_JSON, arr.toString()).apply();
            if (makeActive) {
                prefs.edit().putString(KEY_ACTIVE_TOKEN, token).apply();
            }
        } catch (JSONException e) {
            Log.e(TAG, "saveToken error", e);
        }
    }

    /**
     * Drops every entry with this label. If a dropped entry holds the active token, the first
     * entry kept so far becomes active: removing B from [A, B, C] while B is active makes A
     * active, but removing an active A leaves A's token active because nothing precedes it.
     */
    public void removeToken(String label) {
        try {
            JSONArray arr = getTokensJson();
            JSONArray newArr = new JSONArray();
            String activeToken = getActiveToken();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (!o.getString("label").equals(label)) {
                    newArr.put(o);
                } else if (o.getString("token").equals(activeToken)) {
                    if (newArr.length() > 0) {
                        prefs.edit().putString(KEY_ACTIVE_TOKEN, newArr.getJSONObject(0).getString("token")).apply();
                    }
                }
            }
            prefs.edit().putString(KEY_TOKENS_JSON, newArr.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "removeToken error", e);
        }
    }

    /**
     * Activates the first entry with this label; an unknown label changes nothing.
     */
    public void activateToken(String label) {
        try {
            JSONArray arr = getTokensJson();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.getString("label").equals(label)) {
                    prefs.edit().putString(KEY_ACTIVE_TOKEN, o.getString("token")).apply();
                    return;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "activateToken error", e);
        }
    }

    /**
     * A malformed entry throws inside the loop, so the list then holds only the entries before it.
     */
    public List<TokenEntry> getTokens() {
        List<TokenEntry> result = new ArrayList<>();
        try {
            JSONArray arr = getTokensJson();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                result.add(new TokenEntry(o.getString("label"), o.getString("token")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getTokens error", e);
        }
        return result;
    }

    private JSONArray getTokensJson() {
        String raw = prefs.getString(KEY_TOKENS_JSON, "[]");
        try { return new JSONArray(raw); }
        catch (JSONException e) { return new JSONArray(); }
    }


    /**
     * history is iterated on a worker thread, so the list must not be modified until a callback
     * runs; the system message below is prepended on every call and is not taken from history.
     */
    public void sendChat(List<ChatMessage> history, ChatCallback callback) {
        executor.submit(() -> {
            try {
                JSONArray messages = new JSONArray();

                JSONObject sys = new JSONObject();
                sys.put("role", "system");
                // The prompt has the model mark device actions with a [TOOL_CALL] line followed by
                // a one-line JSON object, and simple weather answers with a [WIDGET: weather(...)]
                // line; the reply is passed on as plain text, so these markers reach onSuccess
                // unchanged.
                sys.put("content", "You are Astra, an intelligent AI assistant capable of controlling the user's Android device using actions.\n" +
                        "Respond in the same language the user writes in. Keep responses relatively short.\n" +
                        "If the user asks to perform an action that matches any of the tools below, explain what you are doing in your response, and then output a single line `[TOOL_CALL]` followed by a single line with a JSON object calling the tool. Do NOT put markdown code blocks around the JSON object.\n" +
                        "Available tools:\n" +
                        "1. Google Search: {\"tool\": \"google_search\", \"query\": \"search term\"}\n" +
                        "2. Open Website: {\"tool\": \"open_url\", \"url\": \"https://example.com\"}\n" +
                        "3. Open Application: {\"tool\": \"open_app\", \"app_name\": \"app name (e.g. settings, camera, youtube, calculator, calendar, clock, contacts, gallery, music, maps, messages, phone, files)\"}\n" +
                        "4. Toggle Bluetooth: {\"tool\": \"toggle_bluetooth\", \"enable\": true/false}\n" +
                        "5. Toggle Hotspot/Tethering Settings: {\"tool\": \"toggle_hotspot\", \"enable\": true/false}\n" +
                        "6. Toggle Notification Shade: {\"tool\": \"toggle_notification_shade\", \"action\": \"expand\"/\"collapse\"}\n\n" +
                        "Weather Routing Rules:\n" +
                        "- For simple current weather requests (e.g., 'weather today', 'какая погода', 'узнай погоду'), reply directly using the real-time weather context data provided in the system message (if any), and output a widget block on a new line at the end: `[WIDGET: weather(temp=\"TEMP\", condition=\"COND\", city=\"CITY\", wind=\"WIND\", humidity=\"HUM\")]` where TEMP is temperature (e.g., '+18°C'), COND is weather state (e.g., 'Cloudy', 'Clear', 'Rainy'), CITY is city name, WIND is wind speed (e.g., '4 m/s'), HUM is humidity (e.g., '60%'). Do NOT call the Google Search tool for this.\n" +
                        "- For multi-day or comparison weather requests (e.g., 'weather for today and tomorrow', 'погода на завтра и сегодня'), do NOT show the widget. Instead, call the Google Search tool: {\"tool\": \"google_search\", \"query\": \"weather in Moscow tomorrow\"} to open the web page.\n\n" +
                        "Example of simple weather request:\n" +
                        "User: 'какая погода сейчас?'\n" +
                        "Assistant: 'Сейчас в Москве около +18°C, облачно.'\n" +
                        "[WIDGET: weather(temp=\"+18°\", condition=\"Cloudy\", city=\"Москва\", wind=\"12 km/h\", humidity=\"58%\")]");
                messages.put(sys);

                for (ChatMessage m : history) {
                    JSONObject jo = new JSONObject();
                    jo.put("role",    m.role);
                    jo.put("content", m.content);
                    messages.put(jo);
                }

                JSONObject body = new JSONObject();
                body.put("model",       getActiveModel());
                body.put("messages",    messages);
                body.put("temperature", 0.7);
                body.put("max_tokens",  1024);
                // With stream false the service answers with one complete JSON object, which is
                // what post reads and what the parsing below expects.
                body.put("stream",      false);

                String token = getActiveToken();
                String response = post(getBaseUrl() + "/chat/completions",
                        body.toString(), token);

                JSONObject json = new JSONObject(response);
                // Only the first choice is used; a response lacking choices, message or content
                // throws JSONException, which is routed to onError.
                String reply = json.getJSONArray("choices")
                        .getJSONObject(0)
                        .getJSONObject("message")
                        .getString("content");

                mainHandler.post(() -> callback.onSuccess(reply.trim()));
            } catch (Exception e) {
                Log.e(TAG, "sendChat error", e);
                // getMessage() can be null for exceptions thrown without a message, so onError may
                // receive null.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void fetchModels(ModelsCallback callback) {
        executor.submit(() -> {
            try {
                String token    = getActiveToken();
                // The base URL is concatenated directly, so a stored URL without a trailing slash
                // gives BASE_URL plus "/models" as ".../api/v1/models".
                String response = get(getBaseUrl() + "/models", token);
                JSONObject json = new JSONObject(response);
                JSONArray dataArr = json.getJSONArray("data");
                List<String> models = new ArrayList<>();
                for (int i = 0; i < dataArr.length(); i++) {
                    // Only each entry's id is kept; an entry without an id sends the whole fetch
                    // to onError.
                    models.add(dataArr.getJSONObject(i).getString("id"));
                }
                mainHandler.post(() -> callback.onSuccess(models));
            } catch (Exception e) {
                Log.e(TAG, "fetchModels error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }


    /**
     * Blocking, so it runs only inside executor tasks; it allows 15 s to connect and 30 s to read.
     */
    private String post(String urlStr, String jsonBody, String token) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type",  "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        // Must be set before getOutputStream so the connection sends a request body.
        conn.setDoOutput(true);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }

        // Blocks until the status line arrives; an unreachable host or a timeout throws
        // IOException here or when opening the output stream.
        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
            // "\\A" makes the scanner read the whole stream as one token
            try (Scanner sc = new Scanner(conn.getInputStream(), "UTF-8")) {
                // An empty 2xx body makes next() throw NoSuchElementException, which sendChat's
                // catch of Exception also turns into onError.
                return sc.useDelimiter("\\A").next();
            }
        } else {
            // With no error body the stream is null, and the message falls back to the status.
            InputStream es = conn.getErrorStream();
            try (Scanner sc = new Scanner(es != null ? es : new ByteArrayInputStream(new byte[0]), "UTF-8")) {
                String err = sc.useDelimiter("\\A").hasNext() ? sc.next() : "HTTP " + code;
                // For example, a 401 whose body is {"error":"x"} becomes "API error 401:
                // {"error":"x"}", the text onError then receives.
                throw new IOException("API error " + code + ": " + err);
            }
        }
    }

    /**
     * Unlike post, a failure reports only the status code and drops any error body, and the read
     * timeout is 15 s.
     */
    private String get(String urlStr, String token) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(15_000);

        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
            try (Scanner sc = new Scanner(conn.getInputStream(), "UTF-8")) {
                return sc.useDelimiter("\\A").next();
            }
        }
        throw new IOException("HTTP " + code);
    }


    /**
     * One conversation turn as sent to the API; ChatHistoryManager compares role against "user"
     * and "assistant".
     */
    public static class ChatMessage {
        public final String role;
        public final String content;
        public ChatMessage(String role, String content) {
            this.role = role; this.content = content;
        }
    }

    public static class TokenEntry {
        public final String label;
        public final String token;
        public TokenEntry(String label, String token) {
            this.label = label; this.token = token;
        }
        /**
         * Tokens of 16 characters or fewer are shown whole; longer ones keep the first 12 and last
         * 4, so a 40-character token shows 12 + 3 + 4 = 19 characters.
         */
        public String masked() {
            if (token.length() <= 16) return token;
            return token.substring(0, 12) + "•••" + token.substring(token.length() - 4);
        }
    }

    /**
     * Exactly one of the two methods is posted for each sendChat call, and it runs on the main
     * thread.
     */
    public interface ChatCallback {
        void onSuccess(String reply);
        void onError(String error);
    }

    public interface ModelsCallback {
        void onSuccess(List<String> models);
        void onError(String error);
    }
}
