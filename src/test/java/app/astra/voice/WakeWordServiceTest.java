/*
 * Tests WakeWordService under Robolectric. They grant RECORD_AUDIO through MainActivity's
 * permission callback, build the service from the intent that callback started, and feed results
 * and errors to the shadow speech recognizer the service created. A restart of listening shows up
 * as a new recognizer intent object after each result or error. Launches are read from the app's
 * queue of started activities, which start() empties first.
 */
package app.astra.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import app.astra.AstraTestBase;
import app.astra.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

public class WakeWordServiceTest extends AstraTestBase {

    /**
     * Both fields are set only by start(), so each test calls it before using them.
     */
    private ServiceController<WakeWordService> service;
    private ShadowSpeechRecognizer recognizer;

    /** Starts the service as MainActivity does once RECORD_AUDIO is granted. */
    private void start() {
        launch();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app()).getNextStartedService();
        // The recognizer is read after create and startCommand, so it must already exist once the
        // service has started.
        service = Robolectric.buildService(WakeWordService.class, started).create().startCommand(0, 1);
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Empties the queue of started activities, so later checks see only launches caused by
        // what the test hears.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
    }

    private void hear(String... phrases) {
        Bundle results = new Bundle();
        // All phrases go in one results bundle, as alternative candidates from a single
        // recognition.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        recognizer.triggerOnResults(results);
        idle();
    }

    @Test
    public void runsInTheForegroundWithItsNotificationAndListens() {
        start();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(recognizer.getLastRecognizerIntent());
    }

    @Test
    public void wakeWordBringsMainActivityAndOtherSpeechDoesNot() {
        start();
        Intent before = recognizer.getLastRecognizerIntent();
        hear("какая погода");
        assertNull(shadowOf(app()).getNextStartedActivity());
        Intent afterResult = recognizer.getLastRecognizerIntent();
        // assertNotSame compares references, so a restart shows as a new Intent object, not a
        // changed one.
        assertNotSame(before, afterResult);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertNotSame(afterResult, recognizer.getLastRecognizerIntent());

        // The wake phrase is the second candidate, so the service has to look past the first one.
        hear("ну", "Hey ASTRA");
        assertEquals(MainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stoppingTheServiceDestroysTheRecognizer() {
        start();
        service.destroy();
        assertTrue(recognizer.isDestroyed());
    }
}
