/*
 * Posts a low-importance notification channel and an ongoing notification, promotes the service to
 * the foreground, then creates one SpeechRecognizer whose listener drives a loop: listen() starts
 * a free-form recognition pass, and both onResults and onError call listen() again. The recognizer
 * field is the only shared state; onDestroy releases it and sets it to null, so any later listen()
 * call returns without starting a pass.
 */
package app.astra.voice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.app.NotificationCompat;

import app.astra.MainActivity;
import app.astra.R;
import app.astra.ui.common.Dict;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Foreground service that keeps the device's speech recogniser listening and brings MainActivity
 * to the front when a result holds the wake word. It listens again after every result or error
 * until it is destroyed.
 */
public class WakeWordService extends Service {

    /**
     * The same id names the channel created below and the channel the notification builder posts
     * to, so the two must stay equal.
     */
    private static final String CHANNEL_ID = "astra_wake_word";
    private static final int NOTIFICATION_ID = 1001;

    private SpeechRecognizer recognizer;

    @Override
    public void onCreate() {
        super.onCreate();
        Dict dict = Dict.getInstance(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, dict.wakeWordTitle(),
                NotificationManager.IMPORTANCE_LOW));
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(dict.wakeWordTitle())
                .setContentText(dict.wakeWordSub())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
        // The service goes to the foreground before the recognizer is created, so the ongoing
        // notification is up before the first listening pass.
        startForeground(NOTIFICATION_ID, notification);

        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { }
            // Every error code is handled alike: a new pass starts at once.
            @Override public void onError(int error) { listen(); }
            @Override public void onResults(Bundle results) {
                // The list holds the candidate transcripts of this pass and may be null, which the
                // check below treats as no wake word.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && hasWakeWord(matches)) {
                    Intent open = new Intent(WakeWordService.this, MainActivity.class);
                    // A service has no task of its own, so NEW_TASK is needed to start an activity
                    // from it; REORDER_TO_FRONT brings a running MainActivity forward instead of
                    // stacking another.
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(open);
                }
                listen();
            }
            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });
        listen();
    }

    /**
     * Checks every candidate, not only the top one, so a wake word in a lower-ranked alternative
     * still counts; the test is a substring match on the Latin and Cyrillic spellings, so "Hey
     * Astra, open" matches through "hey astra, open".
     */
    private static boolean hasWakeWord(ArrayList<String> matches) {
        for (String m : matches) {
            // Locale.ROOT keeps lowercasing independent of the device locale.
            String lower = m.toLowerCase(Locale.ROOT);
            if (lower.contains("astra") || lower.contains("астра")) return true;
        }
        return false;
    }

    private void listen() {
        // A callback arriving after onDestroy starts no pass.
        if (recognizer == null) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    @Override
    public void onDestroy() {
        if (recognizer != null) {
            // destroy() frees the recognizer; nulling the field turns listen() into a no-op.
            recognizer.destroy();
            recognizer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only started.
        return null;
    }
}
