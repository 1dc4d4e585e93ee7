/*
 * Builds the home screen entirely in code and sends every user action into the chat screen. The
 * root frame stacks a particle background under a vertical scroll of greeting, orb, mic bar with
 * model badge, quick-query chips, two status cards and a chat card. The orb, the mic button and
 * the mic bar start speech recognition. Chips, cards and recognized speech all go through
 * openChatWithQuery, which swaps in a ChatFragment with an optional "initial_query" argument. One
 * recognizer lives in a field: it is recreated on each start and released in onDestroyView, and
 * startListeningUI and stopListeningUI switch the orb, mic text and button between idle and
 * listening looks.
 */
package app.astra.ui.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.astra.MainActivity;
import app.astra.api.IoNetApiManager;
import app.astra.ui.chat.ChatFragment;
import app.astra.ui.common.AstraOrbView;
import app.astra.ui.common.Dict;
import app.astra.ui.common.GlassCardView;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;

import java.util.Calendar;

public class HomeFragment extends Fragment {

    private ThemeManager themeManager;
    private Dict dict;
    /**
     * At most one recognizer is held at a time: startVoiceInput destroys the previous one before
     * creating another, and onDestroyView destroys and clears it.
     */
    private android.speech.SpeechRecognizer speechRecognizer;
    private boolean listening = false;
    /**
     * These three views are assigned in onCreateView and read later from recognizer callbacks,
     * which null-check them before use.
     */
    private AstraOrbView orbView;
    private TextView micText;
    private Button micBtn;

    /**
     * Only defers to the superclass; all view and singleton setup happens in onCreateView, so it
     * is redone each time the view is recreated.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // dict must be set here before getGreeting and the recognizer callbacks run, since every
        // one of them reads it.
        themeManager = ThemeManager.getInstance(requireContext());
        dict = Dict.getInstance(requireContext());

        // A FrameLayout lets the particle view and the scroll view overlap; the particles are
        // added first, so they draw beneath the content.
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(Color.parseColor("#060818"));

        // Particles background
        PixelParticlesView particles = new PixelParticlesView(requireContext());
        root.addView(particles, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Scrollable content
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is four times the top; at a density of 2.0 that is 192 px below the
        // last card against 48 px above the title.
        content.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(96));
        // ScrollView is itself a FrameLayout, hence FrameLayout params; the WRAP_CONTENT height
        // lets the column grow past the screen and scroll.
        scrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── Hero Section ──
        String greeting = getGreeting();
        TextView titleText = new TextView(requireContext());
        // Joins the time-based prefix with the user part, e.g. at 14:00 with English text: "Good
        // afternoon, " followed by dict.greetUser().
        titleText.setText(greeting + ", " + dict.greetUser());
        titleText.setTextSize(24);
        titleText.setTextColor(Color.WHITE);
        titleText.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        content.addView(titleText);

        TextView subTitleText = new TextView(requireContext());
        subTitleText.setText(dict.greetSub());
        subTitleText.setTextColor(Color.parseColor("#b6bbe0"));
        subTitleText.setTextSize(13);
        subTitleText.setPadding(0, dpToPx(4), 0, 0);
        content.addView(subTitleText);

        // Orb
        FrameLayout orbContainer = new FrameLayout(requireContext());
        // The container is a fixed 200dp tall and the 160dp orb is centered in it, leaving 20dp
        // above and below.
        LinearLayout.LayoutParams orbContainerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(200));
        orbContainerParams.topMargin = dpToPx(12);
        content.addView(orbContainer, orbContainerParams);

        orbView = new AstraOrbView(requireContext());
        FrameLayout.LayoutParams orbParams = new FrameLayout.LayoutParams(dpToPx(160), dpToPx(160));
        orbParams.gravity = Gravity.CENTER;
        orbContainer.addView(orbView, orbParams);
        // Tapping the orb does the same as the mic button and mic bar, so every path into voice
        // input shares startVoiceInput.
        orbView.setOnClickListener(v -> startVoiceInput());

        // ── Mic bar ──
        GlassCardView micBar = new GlassCardView(requireContext());
        micBar.setGlassColor(Color.argb(80, 20, 26, 60), Color.argb(60, 180, 190, 255));
        LinearLayout.LayoutParams micParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        micParams.topMargin = dpToPx(14);
        micParams.bottomMargin = dpToPx(16);
        content.addView(micBar, micParams);

        LinearLayout micInner = new LinearLayout(requireContext());
        micInner.setOrientation(LinearLayout.HORIZONTAL);
        micInner.setGravity(Gravity.CENTER_VERTICAL);
        micInner.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        micBar.addView(micInner);

        micBtn = new Button(requireContext());
        micBtn.setText("MIC");
        micBtn.setPadding(0,0,0,0);
        micBtn.setTextColor(Color.WHITE);
        android.graphics.drawable.GradientDrawable micBg = new android.graphics.drawable.GradientDrawable();
        micBg.setColor(Color.parseColor("#7c5cff"));
        micBg.setCornerRadius(dpToPx(8));
        micBtn.setBackground(micBg);
        LinearLayout.LayoutParams micBtnParams = new LinearLayout.LayoutParams(dpToPx(52), dpToPx(44));
        micInner.addView(micBtn, micBtnParams);

        micText = new TextView(requireContext());
        micText.setText(dict.tapToSpeak());
        micText.setTextColor(Color.parseColor("#b6bbe0"));
        micText.setTextSize(13);
        micText.setPadding(dpToPx(12), 0, 0, 0);
        // Zero width with weight 1 gives the text all space left over after the fixed 52dp button
        // and the badge added after it.
        micInner.addView(micText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // ── Active model badge ──
        IoNetApiManager api = IoNetApiManager.getInstance(requireContext());
        String model = api.getActiveModel();
        // Keeps only the part after the last slash, e.g. "vendor/long-model-name-v2" becomes
        // "long-model-name-v2"; a name with no slash is used whole.
        String shortModel = model.contains("/") ? model.substring(model.lastIndexOf('/') + 1) : model;

        TextView apiBadge = new TextView(requireContext());
        // The label is cut to at most 14 characters, so the example above shows as
        // "long-model-nam"; shorter names are not padded.
        apiBadge.setText("⚡ " + shortModel.substring(0, Math.min(shortModel.length(), 14)));
        apiBadge.setTextSize(9);
        apiBadge.setTextColor(Color.parseColor("#9b87f5"));
        apiBadge.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
        badgeBg.setColor(Color.parseColor("#1a1040"));
        // A 999 px radius is far above any badge's half-height, so the corners always round into a
        // pill shape.
        badgeBg.setCornerRadius(999);
        badgeBg.setStroke(1, Color.parseColor("#9b87f5"));
        apiBadge.setBackground(badgeBg);
        micInner.addView(apiBadge);

        // Tapping either the button or the whole bar starts recognition, so a miss on the small
        // button still works.
        micBtn.setOnClickListener(v -> startVoiceInput());
        micBar.setOnClickListener(v -> startVoiceInput());

        // ── Quick chips ──
        HorizontalScrollView chipsScroll = new HorizontalScrollView(requireContext());
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams chipsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipsParams.bottomMargin = dpToPx(16);
        content.addView(chipsScroll, chipsParams);

        LinearLayout chipsLayout = new LinearLayout(requireContext());
        chipsLayout.setOrientation(LinearLayout.HORIZONTAL);
        chipsScroll.addView(chipsLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each entry is a visible label and the query sent to chat. The language is chosen once
        // while the view is built, so a language change only shows after the view is recreated.
        String[][] chips = dict.isRu() ? new String[][]{
                {"🌤 Погода", "Какая погода сегодня?"},
                {"📅 Что на сегодня?", "Что у меня запланировано на сегодня?"},
                {"🎧 Фокус-плейлист", "Посоветуй музыку для концентрации и работы"},
                {"🌐 Переводчик", "Помоги перевести фразу с русского на английский"},
                {"💡 Идея дня", "Дай мне вдохновляющую идею или совет на сегодня"},
        } : new String[][]{
                {"🌤 Weather", "What's the weather like today?"},
                {"📅 My day?", "What do I have planned for today?"},
                {"🎧 Focus list", "Suggest a focus music playlist for deep work"},
                {"🌐 Translate", "Help me translate a phrase from Russian to English"},
                {"💡 Idea of day", "Give me an inspiring idea or tip for today"},
        };

        for (String[] chip : chips) {
            TextView chipView = new TextView(requireContext());
            chipView.setText(chip[0]);
            chipView.setTextColor(Color.parseColor("#f0f2ff"));
            chipView.setTextSize(12);
            android.graphics.drawable.GradientDrawable chipBg = new android.graphics.drawable.GradientDrawable();
            chipBg.setColor(Color.argb(55, 255, 255, 255));
            chipBg.setCornerRadius(999);
            chipBg.setStroke(1, Color.argb(60, 155, 135, 245));
            chipView.setBackground(chipBg);
            chipView.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8));
            LinearLayout.LayoutParams chipMargin = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chipMargin.rightMargin = dpToPx(8);
            chipsLayout.addView(chipView, chipMargin);
            // Copied into a local so each chip's listener captures its own query string.
            String query = chip[1];
            chipView.setOnClickListener(v -> openChatWithQuery(query));
        }

        // ── Status ──
        TextView statusHeader = new TextView(requireContext());
        statusHeader.setText("STATUS");
        statusHeader.setTextSize(12);
        statusHeader.setTextColor(Color.parseColor("#6b73a3"));
        statusHeader.setTypeface(null, android.graphics.Typeface.BOLD);
        statusHeader.setLetterSpacing(0.1f);
        content.addView(statusHeader);

        GridLayout statusGrid = new GridLayout(requireContext());
        // Two columns; each card below is pinned to its own column with weight 1, so they split
        // the width equally.
        statusGrid.setColumnCount(2);
        statusGrid.setUseDefaultMargins(true);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = dpToPx(10);
        content.addView(statusGrid, gridParams);

        // The card shows fixed strings; the tap sends a localized weather question rather than
        // anything read from the card.
        GlassCardView weatherCard = buildStatusCard("WEATHER", "+18°  Cloudy", "Moscow · wind 4m/s");
        weatherCard.setOnClickListener(v -> openChatWithQuery(
                dict.isRu() ? "Какая погода в Москве сегодня и завтра?" : "What's the weather in Moscow today and tomorrow?"));
        GridLayout.LayoutParams wcp = new GridLayout.LayoutParams();
        wcp.columnSpec = GridLayout.spec(0, 1, 1f);
        statusGrid.addView(weatherCard, wcp);

        // Shows fixed event text; the tap asks chat about today's meetings in the current
        // language.
        GlassCardView eventCard = buildStatusCard("NEXT UP", "Zoom Sync", "In 25 min · 6 people");
        eventCard.setOnClickListener(v -> openChatWithQuery(
                dict.isRu() ? "Что у меня запланировано сегодня? Напомни о предстоящих встречах." : "What meetings do I have today? Remind me about upcoming events."));
        GridLayout.LayoutParams ecp = new GridLayout.LayoutParams();
        ecp.columnSpec = GridLayout.spec(1, 1, 1f);
        statusGrid.addView(eventCard, ecp);

        // ── Ask Astra ──
        GlassCardView askCard = new GlassCardView(requireContext());
        askCard.setGlassColor(Color.argb(60, 124, 92, 255), Color.argb(100, 155, 135, 245));
        LinearLayout.LayoutParams askCardP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        askCardP.topMargin = dpToPx(12);
        content.addView(askCard, askCardP);

        LinearLayout askLayout = new LinearLayout(requireContext());
        askLayout.setOrientation(LinearLayout.HORIZONTAL);
        askLayout.setGravity(Gravity.CENTER_VERTICAL);
        askLayout.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        askCard.addView(askLayout);

        LinearLayout askText = new LinearLayout(requireContext());
        askText.setOrientation(LinearLayout.VERTICAL);
        askLayout.addView(askText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView askTitle = new TextView(requireContext());
        askTitle.setText(dict.isRu() ? "💬 Открыть чат с Astra" : "💬 Open Astra Chat");
        askTitle.setTextColor(Color.WHITE);
        askTitle.setTextSize(15);
        askTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        askText.addView(askTitle);

        TextView askSub = new TextView(requireContext());
        askSub.setText(dict.isRu() ? "Спросите что угодно — на русском или английском" : "Ask anything — in Russian or English");
        askSub.setTextColor(Color.parseColor("#b6bbe0"));
        askSub.setTextSize(11);
        askText.addView(askSub);

        TextView arrow = new TextView(requireContext());
        arrow.setText("→");
        arrow.setTextColor(Color.parseColor("#9b87f5"));
        arrow.setTextSize(22);
        askLayout.addView(arrow);

        // A null query opens chat with no "initial_query" argument, giving an empty conversation
        // start.
        askCard.setOnClickListener(v -> openChatWithQuery(null));

        return root;
    }

    /**
     * Uses the device's current local hour: before 12 is morning, 12 to 17 is afternoon, 18 and
     * later is evening, so 17:59 gives afternoon and 18:00 gives evening.
     */
    private String getGreeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (dict.isRu()) return hour < 12 ? "Доброе утро" : hour < 18 ? "Добрый день" : "Добрый вечер";
        return hour < 12 ? "Good morning" : hour < 18 ? "Good afternoon" : "Good evening";
    }

    /**
     * Returns silently when the fragment has no activity. It replaces this fragment in whatever
     * container holds its root view, falling back to MainActivity.FRAGMENT_CONTAINER_ID when the
     * view is not attached. Adding to the back stack lets Back return to home. Replacing also
     * destroys this view, which triggers onDestroyView and the release of the recognizer.
     */
    private void openChatWithQuery(@Nullable String query) {
        if (getActivity() == null) return;
        Bundle args = new Bundle();
        if (query != null) args.putString("initial_query", query);
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(args);

        int containerId = MainActivity.FRAGMENT_CONTAINER_ID;
        if (getView() != null && getView().getParent() instanceof ViewGroup) {
            containerId = ((ViewGroup) getView().getParent()).getId();
        }
        // commit only schedules the transaction, so code that runs right after this call, such as
        // stopListeningUI in onResults, still reaches the current views.
        getParentFragmentManager().beginTransaction()
                .replace(containerId, chatFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * When the device has no recognition service, a toast is shown and plain chat opens instead,
     * so the tap is never lost.
     */
    private void startVoiceInput() {
        if (getActivity() == null) return;
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(requireContext())) {
            Toast.makeText(requireContext(), dict.isRu() ? "Голосовой ввод недоступен" : "Voice input not available", Toast.LENGTH_SHORT).show();
            openChatWithQuery(null);
            return;
        }

        // The old recognizer is released before a new one is made, so repeated taps do not leave
        // several instances bound to the speech service.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(requireContext());
        speechRecognizer.setRecognitionListener(new android.speech.RecognitionListener() {
            // The listening look is switched on only once the service reports ready, not at the
            // tap. Each callback checks isAdded because results can arrive after the fragment has
            // left its activity.
            @Override public void onReadyForSpeech(Bundle params) {
                if (isAdded()) {
                    startListeningUI();
                }
            }
            @Override public void onBeginningOfSpeech() { }
            // Feeds the live input level to the orb for its voice animation.
            @Override public void onRmsChanged(float rmsdB) {
                if (isAdded() && orbView != null) {
                    orbView.setVoiceAmplitude(rmsdB);
                }
            }
            @Override public void onBufferReceived(byte[] buffer) { }
            // Between end of speech and final results the bar shows a recognizing message in place
            // of the listening text.
            @Override public void onEndOfSpeech() {
                if (isAdded() && micText != null) {
                    micText.setText(dict.isRu() ? "Распознавание..." : "Recognizing...");
                }
            }
            // No-match and timeout get named messages; any other code is shown as a number. Every
            // error resets the idle look and stays on the home screen.
            @Override public void onError(int error) {
                if (isAdded()) {
                    String msg;
                    switch (error) {
                        case android.speech.SpeechRecognizer.ERROR_NO_MATCH:
                            msg = dict.isRu() ? "Не распознано" : "No match";
                            break;
                        case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                            msg = dict.isRu() ? "Таймаут речи" : "Speech timeout";
                            break;
                        default:
                            msg = (dict.isRu() ? "Ошибка ввода: " : "Speech error: ") + error;
                            break;
                    }
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    stopListeningUI();
                }
            }
            // Only the first candidate in the list is sent to chat. An empty or missing list still
            // resets the UI, but no chat opens.
            @Override public void onResults(Bundle results) {
                if (isAdded()) {
                    java.util.ArrayList<String> matches = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) {
                        String spoken = matches.get(0);
                        openChatWithQuery(spoken);
                    }
                    stopListeningUI();
                }
            }
            // Partial hypotheses show live in the mic text; these only arrive because
            // EXTRA_PARTIAL_RESULTS is set true on the intent below.
            @Override public void onPartialResults(Bundle partialResults) {
                if (isAdded()) {
                    java.util.ArrayList<String> matches = partialResults.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty() && micText != null) {
                        micText.setText(matches.get(0));
                    }
                }
            }
            @Override public void onEvent(int eventType, Bundle params) { }
        });

        // Asks for free-form dictation in the device's default locale, with partial results
        // enabled.
        android.content.Intent intent = new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault());
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // If starting throws, the error is logged, the idle look is restored and chat opens
        // without a query, the same fallback as an unavailable service.
        try {
            speechRecognizer.startListening(intent);
        } catch (Exception e) {
            android.util.Log.e("HomeFragment", "SpeechRecognizer start listening error", e);
            stopListeningUI();
            openChatWithQuery(null);
        }
    }

    /**
     * Releases the recognizer before the view goes away and nulls the field, so the next
     * startVoiceInput on a rebuilt view begins cleanly.
     */
    @Override
    public void onDestroyView() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroyView();
    }

    /**
     * Mirrors stopListeningUI: a red button showing "●" and the listening text. A fresh drawable
     * is built each time instead of recoloring the shared one.
     */
    private void startListeningUI() {
        listening = true;
        if (orbView != null) orbView.setListening(true);
        if (micText != null) micText.setText(dict.listening());
        if (micBtn != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#ff4444"));
            bg.setCornerRadius(dpToPx(8));
            micBtn.setBackground(bg);
            micBtn.setText("●");
        }
    }

    /**
     * Restores the exact purple "MIC" button and tap-to-speak text set up in onCreateView, so
     * after any stop the bar looks as it did at first.
     */
    private void stopListeningUI() {
        listening = false;
        if (orbView != null) orbView.setListening(false);
        if (micText != null) micText.setText(dict.tapToSpeak());
        if (micBtn != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#7c5cff"));
            bg.setCornerRadius(dpToPx(8));
            micBtn.setBackground(bg);
            micBtn.setText("MIC");
        }
    }

    /**
     * Builds a glass card with label, value and sub-text stacked top to bottom; the caller
     * supplies layout params and the click action.
     */
    private GlassCardView buildStatusCard(String label, String value, String sub) {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(Color.argb(80, 20, 26, 60), Color.argb(60, 180, 190, 255));
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        card.addView(layout);

        TextView lbl = new TextView(requireContext());
        lbl.setText(label);
        lbl.setTextSize(10);
        lbl.setTextColor(Color.parseColor("#6b73a3"));
        lbl.setTypeface(null, android.graphics.Typeface.BOLD);
        layout.addView(lbl);

        TextView val = new TextView(requireContext());
        val.setText(value);
        val.setTextSize(17);
        val.setTextColor(Color.WHITE);
        val.setTypeface(null, android.graphics.Typeface.BOLD);
        val.setPadding(0, dpToPx(4), 0, 0);
        layout.addView(val);

        TextView subTv = new TextView(requireContext());
        subTv.setText(sub);
        subTv.setTextSize(11);
        subTv.setTextColor(Color.parseColor("#b6bbe0"));
        layout.addView(subTv);
        return card;
    }

    /**
     * Multiplies by the screen density and rounds, e.g. 20dp at density 2.625 gives 52.5, which
     * rounds to 53 px. getResources needs the fragment attached to a context.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
