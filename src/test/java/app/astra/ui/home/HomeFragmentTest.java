/*
 * Exercises the home screen's greeting, quick chips, status cards, ask card and microphone, each
 * of which hands off to ChatFragment. Navigation is checked with current() and undone by popping
 * the fragment back stack. Voice input depends on the package manager. Without a registered
 * recognition service, the mic shows a toast and opens an empty chat. With one registered,
 * Robolectric's ShadowSpeechRecognizer lets the test fire the ready, result and error callbacks by
 * hand.
 */
package app.astra.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import app.astra.AstraTestBase;
import app.astra.ui.chat.ChatFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeFragmentTest extends AstraTestBase {

    private void back() {
        // Pops the chat fragment that a tap pushed; idle() applies the pop before the next check.
        activity.getSupportFragmentManager().popBackStack();
        idle();
    }

    /** Gives the device a speech recogniser; Robolectric's shadow stands in for it. */
    private ShadowSpeechRecognizer tapMicWithRecognizer() {
        // Registers a service that answers RecognitionService.SERVICE_INTERFACE, so the device
        // reports a recogniser as available; the component names only have to match each other.
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addServiceIfNotPresent(recognizer);
        pm.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        launch();
        tap("MIC");
        // Takes the shadow of the recogniser that the mic tap created; firing ready-for-speech
        // switches the label to "Слушаю...".
        ShadowSpeechRecognizer shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadow.triggerOnReadyForSpeech(new Bundle());
        idle();
        assertTrue(shows("Слушаю..."));
        return shadow;
    }

    @Test
    public void showsTheGreetingAndTheQuickChips() {
        launch();
        // Follows the app's hour bands: before 12, before 18, otherwise evening. For example,
        // 14:00 picks "Добрый день".
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting = hour < 12 ? "Доброе утро" : hour < 18 ? "Добрый день" : "Добрый вечер";
        assertTrue(shows(greeting + ", Лев"));
        for (String chip : new String[]{"🌤 Погода", "📅 Что на сегодня?", "🎧 Фокус-плейлист", "🌐 Переводчик", "💡 Идея дня"}) {
            assertTrue(chip, shows(chip));
        }
    }

    @Test
    public void chipAndStatusCardsOpenTheChatWithTheirQuery() {
        launch();
        // Each pair is the label to tap and the query the chat must show after the tap.
        String[][] entries = {
                {"📅 Что на сегодня?", "Что у меня запланировано на сегодня?"},
                {"WEATHER", "Какая погода в Москве сегодня и завтра?"},
                {"NEXT UP", "Что у меня запланировано сегодня? Напомни о предстоящих встречах."},
        };
        for (String[] e : entries) {
            tap(e[0]);
            assertTrue(current() instanceof ChatFragment);
            assertTrue(e[1], shows(e[1]));
            // Returns to home so the next label is tapped there.
            back();
            assertTrue(current() instanceof HomeFragment);
        }
    }

    @Test
    public void askCardOpensAnEmptyChat() {
        launch();
        tap("💬 Открыть чат с Astra");
        assertTrue(current() instanceof ChatFragment);
        assertTrue(shows("Новый чат. Спросите что угодно."));
        assertTrue(chats().listSessions().isEmpty());
    }

    @Test
    public void voiceWithoutRecognizerSaysNotAvailableAndOpensAnEmptyChat() {
        launch();
        tap("MIC");
        // Without a recognition service, the toast appears and the app still opens a chat, with
        // nothing in it.
        assertEquals("Голосовой ввод недоступен", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof ChatFragment);
        assertTrue(shows("Новый чат. Спросите что угодно."));
    }

    @Test
    public void spokenTextOpensTheChatWithIt() {
        ShadowSpeechRecognizer recognizer = tapMicWithRecognizer();
        Bundle results = new Bundle();
        // Supplies one recognised phrase under RESULTS_RECOGNITION, and the opened chat shows that
        // phrase.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Включи музыку")));
        recognizer.triggerOnResults(results);
        idle();
        assertTrue(current() instanceof ChatFragment);
        assertTrue(shows("Включи музыку"));
    }

    @Test
    public void recognitionErrorShowsItsMessageAndResetsTheMic() {
        ShadowSpeechRecognizer recognizer = tapMicWithRecognizer();
        // ERROR_NO_MATCH gives the "Не распознано" toast, and the mic returns to its idle labels
        // without leaving home.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals("Не распознано", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Нажмите, чтобы говорить"));
        assertTrue(shows("MIC"));
        assertTrue(current() instanceof HomeFragment);
    }
}
