package app.astra.ui.chat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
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
import androidx.fragment.app.Fragment;

import app.astra.api.ChatHistoryManager;
import app.astra.api.IoNetApiManager;
import app.astra.ui.common.Dict;
import app.astra.ui.common.GlassCardView;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;

import java.util.ArrayList;

/**
 * Chat with the assistant, built in code. Messages go to IoNetApiManager.sendChat and every
 * session is kept by ChatHistoryManager. The argument "initial_query", when given, is sent as the
 * first message of a new session.
 */
public class ChatFragment extends Fragment {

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
        root.addView(new PixelParticlesView(requireContext()), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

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
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));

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
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        scrollParams.topMargin = dpToPx(8);
        column.addView(scrollView, scrollParams);

        messagesList = new LinearLayout(requireContext());
        messagesList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(messagesList, new FrameLayout.LayoutParams(-1, -2));

        // Input row
        LinearLayout inputRow = new LinearLayout(requireContext());
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams inputRowParams = new LinearLayout.LayoutParams(-1, -2);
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
        inputRow.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));

        Button sendBtn = new Button(requireContext());
        sendBtn.setText(dict.isRu() ? "Отправить" : "Send");
        sendBtn.setTextSize(12);
        sendBtn.setTextColor(Color.WHITE);
        GradientDrawable sendBg = new GradientDrawable();
        sendBg.setColors(new int[]{themeManager.getAccent1(), themeManager.getAccent3()});
        sendBg.setOrientation(GradientDrawable.Orientation.TL_BR);
        sendBg.setCornerRadius(999f);
        sendBtn.setBackground(sendBg);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, dpToPx(44));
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
            session = null;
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
            messagesList.addView(empty, new LinearLayout.LayoutParams(-1, -2));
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
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = dpToPx(8);
            messagesList.addView(card, cardParams);

            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(14), dpToPx(10), dpToPx(10), dpToPx(10));
            card.addView(row);

            LinearLayout texts = new LinearLayout(requireContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));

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
                session = s;
                showingHistory = false;
                render();
            });
        }
    }

    private void send(String text) {
        if (session == null) session = history.newSession();
        if (showingHistory || session.messages.isEmpty()) {
            showingHistory = false;
            messagesList.removeAllViews();
        }
        session.messages.add(new IoNetApiManager.ChatMessage("user", text));
        history.saveSession(session);
        addBubble("user", text);

        // The reply belongs to the session it answers, even if another one is open by then.
        final ChatHistoryManager.ChatSession target = session;
        api.sendChat(new ArrayList<>(target.messages), new IoNetApiManager.ChatCallback() {
            @Override
            public void onSuccess(String reply) {
                target.messages.add(new IoNetApiManager.ChatMessage("assistant", reply));
                history.saveSession(target);
                if (isAdded() && getView() != null && target == session && !showingHistory) {
                    addBubble("assistant", reply);
                }
            }

            @Override
            public void onError(String error) {
                if (isAdded() && getView() != null && target == session && !showingHistory) {
                    addBubble("error", (dict.isRu() ? "Ошибка: " : "Error: ") + error);
                }
            }
        });
    }

    /** One message: user bubbles on the right, replies and errors on the left. */
    private void addBubble(String role, String text) {
        boolean isUser = "user".equals(role);
        GlassCardView bubble = new GlassCardView(requireContext());
        if (isUser) {
            bubble.setGlassColor(themeManager.getAccent1(), themeManager.getLineColor());
        } else if ("error".equals(role)) {
            bubble.setGlassColor(Color.argb(100, 80, 20, 20), Color.argb(80, 255, 120, 120));
        } else {
            bubble.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = isUser ? Gravity.END : Gravity.START;
        params.topMargin = dpToPx(6);
        if (isUser) params.leftMargin = dpToPx(48); else params.rightMargin = dpToPx(48);
        messagesList.addView(bubble, params);

        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextSize(14);
        tv.setTextColor(isUser ? Color.WHITE : themeManager.getInk1());
        tv.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        bubble.addView(tv);

        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dpToPx(32));
        params.leftMargin = dpToPx(6);
        btn.setLayoutParams(params);
        return btn;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
