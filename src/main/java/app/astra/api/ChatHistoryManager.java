/*
 * Persists chat sessions in a private SharedPreferences file. Each session is one JSON string
 * stored under "session_" plus its id, and a separate JSON array of ids, in creation order, serves
 * as the index. newSession saves an empty session and appends its id, and saveSession rewrites one
 * entry in full without touching the index. listSessions walks the index and loads each entry, and
 * deleteSession removes both the entry and its id. The index holds at most MAX_SESSIONS ids and
 * evicts the earliest when it overflows.
 */
package app.astra.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryManager {

    private static final String TAG   = "ChatHistoryManager";
    private static final String PREFS = "astra_chat_history";
    private static final String KEY_SESSIONS = "sessions_index";
    private static final int    MAX_SESSIONS = 50;

    private static ChatHistoryManager instance;
    private final SharedPreferences prefs;

    public static synchronized ChatHistoryManager getInstance(Context c) {
        if (instance == null) instance = new ChatHistoryManager(c);
        return instance;
    }

    private ChatHistoryManager(Context c) {
        prefs = c.getApplicationContext()
                 .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    /**
     * Mutable in-memory form of one conversation; its fields map one to one onto the JSON written
     * by saveSession and read by loadSession.
     */
    public static class ChatSession {
        public String id;
        public String title;
        public long   createdAt;
        public List<IoNetApiManager.ChatMessage> messages = new ArrayList<>();

        public ChatSession() {
            // The id is the first 8 hex characters of a random UUID and also forms the preference
            // key suffix; loadSession overwrites it and createdAt with the stored values.
            id        = UUID.randomUUID().toString().substring(0, 8);
            createdAt = System.currentTimeMillis();
            title     = "New Chat";
        }

        /**
         * Uses the newest assistant message, else the first message, else an empty string; text
         * over 60 characters is cut to 60 plus an ellipsis, so a 75-character reply shows 61
         * characters.
         */
        public String previewText() {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if ("assistant".equals(messages.get(i).role)) {
                    String t = messages.get(i).content;
                    return t.length() > 60 ? t.substring(0, 60) + "…" : t;
                }
            }
            return messages.isEmpty() ? "" :
                    messages.get(0).content.length() > 60
                    ? messages.get(0).content.substring(0, 60) + "…"
                    : messages.get(0).content;
        }

        /**
         * Takes the first user message, cut to 40 characters plus an ellipsis; with no user
         * message the title is left unchanged.
         */
        public void autoTitle() {
            for (IoNetApiManager.ChatMessage m : messages) {
                if ("user".equals(m.role)) {
                    title = m.content.length() > 40
                            ? m.content.substring(0, 40) + "…" : m.content;
                    break;
                }
            }
        }
    }


    /**
     * The session is written before its id enters the index, so listSessions can load it once the
     * id is there.
     */
    public ChatSession newSession() {
        ChatSession s = new ChatSession();
        saveSession(s);
        addToIndex(s.id);
        return s;
    }

    public void saveSession(ChatSession session) {
        // Once a user message exists, each save replaces any title set elsewhere with one derived
        // from it.
        if (session.messages.size() >= 1) session.autoTitle();
        try {
            JSONObject obj = new JSONObject();
            obj.put("id",        session.id);
            obj.put("title",     session.title);
            obj.put("createdAt", session.createdAt);

            JSONArray msgs = new JSONArray();
            for (IoNetApiManager.ChatMessage m : session.messages) {
                JSONObject mo = new JSONObject();
                mo.put("role",    m.role);
                mo.put("content", m.content);
                msgs.put(mo);
            }
            obj.put("messages", msgs);
            prefs.edit().putString("session_" + session.id, obj.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "saveSession", e);
        }
    }

    public ChatSession loadSession(String id) {
        String raw = prefs.getString("session_" + id, null);
        if (raw == null) return null;
        try {
            JSONObject obj  = new JSONObject(raw);
            ChatSession s   = new ChatSession();
            s.id            = obj.getString("id");
            s.title         = obj.getString("title");
            s.createdAt     = obj.getLong("createdAt");
            JSONArray msgs  = obj.getJSONArray("messages");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject mo = msgs.getJSONObject(i);
                s.messages.add(new IoNetApiManager.ChatMessage(
                        mo.getString("role"), mo.getString("content")));
            }
            return s;
        } catch (JSONException e) {
            // A missing key or malformed JSON makes the whole session unreadable, and returning
            // null lets listSessions skip it.
            Log.e(TAG, "loadSession", e);
            return null;
        }
    }

    public List<ChatSession> listSessions() {
        List<ChatSession> result = new ArrayList<>();
        JSONArray index = getIndex();
        // Newest sessions first
        for (int i = index.length() - 1; i >= 0; i--) {
            try {
                String id = index.getString(i);
                ChatSession s = loadSession(id);
                if (s != null) result.add(s);
            } catch (JSONException ignored) {}
        }
        return result;
    }

    /**
     * Either removal alone already hides the session from listSessions, because an unindexed entry
     * is never read and an indexed id with no entry loads as null.
     */
    public void deleteSession(String id) {
        prefs.edit().remove("session_" + id).apply();
        removeFromIndex(id);
    }


    private JSONArray getIndex() {
        String raw = prefs.getString(KEY_SESSIONS, "[]");
        // A missing key reads as "[]" and corrupt JSON as an empty array, so the index methods
        // always get an array.
        try { return new JSONArray(raw); } catch (JSONException e) { return new JSONArray(); }
    }

    private void addToIndex(String id) {
        try {
            JSONArray arr = getIndex();
            arr.put(id);
            // Drop the oldest session once the limit is exceeded
            if (arr.length() > MAX_SESSIONS) {
                String oldest = arr.getString(0);
                // deleteSession rewrites the stored index through removeFromIndex, but the write
                // below replaces it with arr minus its first id, so adding a 51st id keeps ids 2
                // through 51.
                deleteSession(oldest);
                JSONArray newArr = new JSONArray();
                for (int i = 1; i < arr.length(); i++) newArr.put(arr.getString(i));
                arr = newArr;
            }
            prefs.edit().putString(KEY_SESSIONS, arr.toString()).apply();
        } catch (JSONException e) { Log.e(TAG, "addToIndex", e); }
    }

    private void removeFromIndex(String id) {
        try {
            JSONArray arr    = getIndex();
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                if (!arr.getString(i).equals(id)) newArr.put(arr.getString(i));
            }
            prefs.edit().putString(KEY_SESSIONS, newArr.toString()).apply();
        } catch (JSONException e) { Log.e(TAG, "removeFromIndex", e); }
    }
}
