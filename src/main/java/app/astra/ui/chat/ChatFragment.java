package app.astra.ui.chat;

import android.Manifest;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.astra.api.ChatHistoryManager;
import app.astra.api.IoNetApiManager;
import app.astra.ui.common.Dict;
import app.astra.ui.common.GlassCardView;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat with the assistant, built in code. Messages go to IoNetApiManager.sendChat and every
 * session is kept by ChatHistoryManager. The argument "initial_query", when given, is sent as the
 * first message of a new session. A reply may carry the two formats that the system prompt in
 * sendChat asks for: a `[TOOL_CALL]` line with one JSON line after it, carried out with an Intent
 * when the reply arrives, and a `[WIDGET: weather(...)]` line, shown as a weather card.
 */
public class ChatFragment extends Fragment {

    private static final String TOOL_CALL = "[TOOL_CALL]";
    private static final Pattern WEATHER = Pattern.compile("^\\[WIDGET: weather\\((.*)\\)\\]\\s*$", Pattern.MULTILINE);
    private static final Pattern WEATHER_ARG = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private ThemeManager themeManager;
    private Dict dict;
    private ChatHistoryManager history;
    private IoNetApiManager api;

    /** Null until the first message of a new chat is sent. */
    private ChatHistoryManager.ChatSession session;
    private boolean showingHistory = false;

    private ScrollView scrollView;
    private LinearLayout messagesList;
    private EditText input;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        themeManager = ThemeManager.getInstance(requireContext());
        dict = Dict.getInstance(requireContext());
        history = ChatHistoryManager.getInstance(requireContext());
        api = IoNetApiManager.getInstance(requireContext());

        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(themeManager.getBg0());
        root.addView(new PixelParticlesView(requireContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header: title, history and new chat
        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(header);

        TextView title = new TextView(requireContext());
        title.setText(dict.isRu() ? "Чат с Astra" : "Astra Chat");
        title.setTextSize(20);
        title.setTextColor(themeManager.getInk1());
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button historyBtn = createPill(dict.isRu() ? "История" : "History");
        historyBtn.setOnClickListener(v -> {
            showingHistory = !showingHistory;
            render();
        });
        header.addView(historyBtn);

        Button newBtn = createPill(dict.isRu() ? "Новый чат" : "New chat");
        newBtn.setOnClickListener(v -> {
            session = null;
            showingHistory = false;
            render();
        });
        header.addView(newBtn);

        scrollView = new ScrollView(requireContext());
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.topMargin = dpToPx(8);
        column.addView(scrollView, scrollParams);

        messagesList = new LinearLayout(requireContext());
        messagesList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(messagesList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Input row
        LinearLayout inputRow = new LinearLayout(requireContext());
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams inputRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputRowParams.topMargin = dpToPx(8);
        column.addView(inputRow, inputRowParams);

        input = new EditText(requireContext());
        input.setHint(dict.isRu() ? "Спросите Astra..." : "Ask Astra...");
        input.setTextColor(themeManager.getInk1());
        input.setHintTextColor(themeManager.getInk3());
        input.setTextSize(14);
        input.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(themeManager.getGlassBgColor());
        inputBg.setCornerRadius(999f);
        inputBg.setStroke(1, themeManager.getLineColor());
        input.setBackground(inputBg);
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button sendBtn = new Button(requireContext());
        sendBtn.setText(dict.isRu() ? "Отправить" : "Send");
        sendBtn.setTextSize(12);
        sendBtn.setTextColor(Color.WHITE);
        GradientDrawable sendBg = new GradientDrawable();
        sendBg.setColors(new int[]{themeManager.getAccent1(), themeManager.getAccent3()});
        sendBg.setOrientation(GradientDrawable.Orientation.TL_BR);
        sendBg.setCornerRadius(999f);
        sendBtn.setBackground(sendBg);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(44));
        sendParams.leftMargin = dpToPx(8);
        inputRow.addView(sendBtn, sendParams);
        sendBtn.setOnClickListener(v -> {
            String text = input.getText().toString();
            if (text.trim().isEmpty()) return;
            input.setText("");
            send(text);
        });

        render();

        // The query is taken out of the arguments once sent, so a recreated view does not send it
        // again.
        Bundle args = getArguments();
        String query = args != null ? args.getString("initial_query") : null;
        if (query != null) {
            args.remove("initial_query");
            send(query);
        }
        return root;
    }

    /** Shows either the saved sessions or the current session's messages. */
    private void render() {
        messagesList.removeAllViews();
        if (showingHistory) {
            renderHistory();
            return;
        }
        if (session == null || session.messages.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText(dict.isRu() ? "Новый чат. Спросите что угодно." : "New chat. Ask anything.");
            empty.setTextColor(themeManager.getInk3());
            empty.setTextSize(13);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dpToPx(32), 0, dpToPx(32));
            messagesList.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        for (IoNetApiManager.ChatMessage m : session.messages) {
            addBubble(m.role, m.content);
        }
    }

    private void renderHistory() {
        for (ChatHistoryManager.ChatSession s : history.listSessions()) {
            GlassCardView card = new GlassCardView(requireContext());
            card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = dpToPx(8);
            messagesList.addView(card, cardParams);

            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(14), dpToPx(10), dpToPx(10), dpToPx(10));
            card.addView(row);

            LinearLayout texts = new LinearLayout(requireContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView titleTxt = new TextView(requireContext());
            titleTxt.setText(s.title);
            titleTxt.setTextColor(themeManager.getInk1());
            titleTxt.setTextSize(14);
            titleTxt.setTypeface(null, Typeface.BOLD);
            texts.addView(titleTxt);

            TextView preview = new TextView(requireContext());
            preview.setText(s.previewText());
            preview.setTextColor(themeManager.getInk2());
            preview.setTextSize(12);
            texts.addView(preview);

            Button deleteBtn = createPill(dict.remove());
            deleteBtn.setOnClickListener(v -> {
                history.deleteSession(s.id);
                if (session != null && session.id.equals(s.id)) session = null;
                render();
            });
            row.addView(deleteBtn);

            card.setOnClickListener(v -> {
                // Read again: a reply may have been saved since the list was drawn.
                session = history.loadSession(s.id);
                showingHistory = false;
                render();
            });
        }
    }

    private void send(String text) {
        if (session == null) session = history.newSession();
        session.messages.add(new IoNetApiManager.ChatMessage("user", text));
        history.saveSession(session);
        if (showingHistory || session.messages.size() == 1) {
            showingHistory = false;
            render();
        } else {
            addBubble("user", text);
        }

        // The reply belongs to the session it answers, even if another one is open by then: the
        // open copy of that session when there is one, else the stored one.
        final String target = session.id;
        api.sendChat(new ArrayList<>(session.messages), new IoNetApiManager.ChatCallback() {
            @Override
            public void onSuccess(String reply) {
                ChatHistoryManager.ChatSession chat = session != null && session.id.equals(target)
                        ? session : history.loadSession(target);
                if (chat == null) return; // deleted meanwhile
                chat.messages.add(new IoNetApiManager.ChatMessage("assistant", reply));
                history.saveSession(chat);
                if (isAdded() && getView() != null && chat == session && !showingHistory) {
                    addBubble("assistant", reply);
                }
                // The tool runs once, here; a reopened session only shows the reply.
                JSONObject tool = toolCall(reply);
                if (tool != null && isAdded()) runTool(tool);
            }

            @Override
            public void onError(String error) {
                if (isAdded() && getView() != null && session != null && session.id.equals(target)
                        && !showingHistory) {
                    addBubble("error", (dict.isRu() ? "Ошибка: " : "Error: ") + error);
                }
            }
        });
    }

    /**
     * One message: user bubbles on the right, replies and errors on the left. A reply's tool call
     * is left out of its text, and its weather line becomes a card under the text.
     */
    private void addBubble(String role, String text) {
        boolean isUser = "user".equals(role);
        String shown = text;
        Matcher weather = null;
        if ("assistant".equals(role)) {
            if (toolCall(shown) != null) shown = shown.substring(0, shown.indexOf(TOOL_CALL)).trim();
            weather = WEATHER.matcher(shown);
            if (weather.find()) {
                shown = (shown.substring(0, weather.start()) + shown.substring(weather.end())).trim();
            } else {
                weather = null;
            }
        }

        GlassCardView bubble = new GlassCardView(requireContext());
        if (isUser) {
            bubble.setGlassColor(themeManager.getAccent1(), themeManager.getLineColor());
        } else if ("error".equals(role)) {
            bubble.setGlassColor(Color.argb(100, 80, 20, 20), Color.argb(80, 255, 120, 120));
        } else {
            bubble.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = isUser ? Gravity.END : Gravity.START;
        params.topMargin = dpToPx(6);
        if (isUser) params.leftMargin = dpToPx(48); else params.rightMargin = dpToPx(48);
        messagesList.addView(bubble, params);

        LinearLayout inner = new LinearLayout(requireContext());
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        bubble.addView(inner);

        if (!shown.isEmpty()) {
            TextView tv = new TextView(requireContext());
            tv.setText(shown);
            tv.setTextSize(14);
            tv.setTextColor(isUser ? Color.WHITE : themeManager.getInk1());
            inner.addView(tv);
        }
        if (weather != null) inner.addView(createWeatherCard(weather.group(1)));

        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    /** The card for weather(temp="…", condition="…", city="…", wind="…", humidity="…"). */
    private View createWeatherCard(String args) {
        java.util.Map<String, String> v = new java.util.HashMap<>();
        Matcher m = WEATHER_ARG.matcher(args);
        while (m.find()) v.put(m.group(1), m.group(2));

        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(Color.argb(60, 124, 92, 255), Color.argb(100, 155, 135, 245));
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        card.addView(layout);

        TextView city = new TextView(requireContext());
        city.setText(v.get("city"));
        city.setTextSize(11);
        city.setTextColor(themeManager.getInk3());
        city.setTypeface(null, Typeface.BOLD);
        layout.addView(city);

        LinearLayout tempRow = new LinearLayout(requireContext());
        tempRow.setOrientation(LinearLayout.HORIZONTAL);
        tempRow.setGravity(Gravity.BOTTOM);
        layout.addView(tempRow);

        TextView temp = new TextView(requireContext());
        temp.setText(v.get("temp"));
        temp.setTextSize(26);
        temp.setTextColor(themeManager.getInk1());
        temp.setTypeface(null, Typeface.BOLD);
        tempRow.addView(temp);

        TextView condition = new TextView(requireContext());
        condition.setText(v.get("condition"));
        condition.setTextSize(14);
        condition.setTextColor(themeManager.getInk2());
        condition.setPadding(dpToPx(10), 0, 0, dpToPx(4));
        tempRow.addView(condition);

        LinearLayout details = new LinearLayout(requireContext());
        details.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(details);
        for (String value : new String[]{"💨 " + v.get("wind"), "💧 " + v.get("humidity")}) {
            TextView tv = new TextView(requireContext());
            tv.setText(value);
            tv.setTextSize(12);
            tv.setTextColor(themeManager.getInk2());
            tv.setPadding(0, dpToPx(4), dpToPx(14), 0);
            details.addView(tv);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(8);
        card.setLayoutParams(params);
        return card;
    }

    /** The JSON on the line after `[TOOL_CALL]`, or null when there is none or it does not parse. */
    private static JSONObject toolCall(String reply) {
        int i = reply.indexOf(TOOL_CALL);
        if (i < 0) return null;
        String rest = reply.substring(i + TOOL_CALL.length()).trim();
        int end = rest.indexOf('\n');
        try {
            return new JSONObject(end < 0 ? rest : rest.substring(0, end));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Carries out one of the tools that the system prompt lists, each with an Intent. */
    private void runTool(JSONObject tool) {
        String name = tool.optString("tool");
        Intent intent = null;
        switch (name) {
            case "google_search":
                intent = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, tool.optString("query"));
                break;
            case "open_url":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tool.optString("url")));
                break;
            case "open_app":
                name = tool.optString("app_name");
                intent = appIntent(name.trim().toLowerCase(Locale.ROOT));
                break;
            case "toggle_bluetooth":
                // Apps may ask for Bluetooth to be turned on, but not turn it off themselves. From
                // Android 12 the request needs BLUETOOTH_CONNECT; without it the settings open.
                boolean canAsk = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
                intent = new Intent(tool.optBoolean("enable") && canAsk
                        ? BluetoothAdapter.ACTION_REQUEST_ENABLE : Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case "toggle_hotspot":
                intent = new Intent("android.settings.TETHER_SETTINGS");
                break;
            case "toggle_notification_shade":
                try {
                    // StatusBarManager's panel calls are not in the public SDK.
                    Object statusBar = requireContext().getSystemService("statusbar");
                    statusBar.getClass().getMethod("collapse".equals(tool.optString("action"))
                            ? "collapsePanels" : "expandNotificationsPanel").invoke(statusBar);
                } catch (Exception e) {
                    addBubble("error", (dict.isRu() ? "Не удалось: " : "Failed: ") + name);
                }
                return;
        }
        if (intent == null) {
            addBubble("error", (dict.isRu() ? "Не знаю, как открыть: " : "Don't know how to open: ") + name);
            return;
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            addBubble("error", (dict.isRu() ? "Не удалось открыть: " : "Can't open: ") + name);
        }
    }

    /** The system app for each name that the prompt lists, by intent action or app category. */
    private static Intent appIntent(String appName) {
        String category = null;
        switch (appName) {
            case "settings": return new Intent(Settings.ACTION_SETTINGS);
            case "camera": return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            case "youtube": return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com"));
            case "clock": return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            case "phone": return new Intent(Intent.ACTION_DIAL);
            case "calculator": category = Intent.CATEGORY_APP_CALCULATOR; break;
            case "calendar": category = Intent.CATEGORY_APP_CALENDAR; break;
            case "contacts": category = Intent.CATEGORY_APP_CONTACTS; break;
            case "gallery": category = Intent.CATEGORY_APP_GALLERY; break;
            case "music": category = Intent.CATEGORY_APP_MUSIC; break;
            case "maps": category = Intent.CATEGORY_APP_MAPS; break;
            case "messages": category = Intent.CATEGORY_APP_MESSAGING; break;
            case "files": category = Intent.CATEGORY_APP_FILES; break;
            default: return null;
        }
        return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category);
    }

    private Button createPill(String text) {
        Button btn = new Button(requireContext());
        btn.setText(text);
        btn.setTextSize(10);
        btn.setTextColor(themeManager.getInk1());
        btn.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(themeManager.getGlassBgColor());
        bg.setCornerRadius(999f);
        bg.setStroke(1, themeManager.getLineColor());
        btn.setBackground(bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(32));
        params.leftMargin = dpToPx(6);
        btn.setLayoutParams(params);
        return btn;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
