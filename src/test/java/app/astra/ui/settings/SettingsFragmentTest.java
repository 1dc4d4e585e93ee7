/*
 * Walks the settings sections reached from "Настройки" and checks that each control writes to the
 * place the rest of the app reads. The language redraws the activity, theme choices go to
 * ThemeManager and animation values to the "astra_settings_prefs" preferences. Tokens, models and
 * the base URL go to the API manager. The wake-word tests tie the switch to the RECORD_AUDIO
 * permission flow and to WakeWordService, read back through Robolectric's record of started and
 * stopped services. Controls are picked by their index among views of one class, so their order
 * within a section matters to these tests.
 */
package app.astra.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.astra.AstraTestBase;
import app.astra.MainActivity;
import app.astra.api.IoNetApiManager;
import app.astra.ui.common.ThemeManager;
import app.astra.voice.WakeWordService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SettingsFragmentTest extends AstraTestBase {

    private void open(String section) {
        launch();
        tap("Настройки");
        tap(section);
    }

    private List<SwitchCompat> switches() {
        return findAll(root(), SwitchCompat.class);
    }

    private List<EditText> edits() {
        return findAll(root(), EditText.class);
    }

    @Test
    public void languageChoiceRedrawsTheTopBarAndTabs() {
        open("Язык интерфейса");
        assertTrue(shows("✓ Русский"));
        tap("English");
        // The language change can leave a new activity instance behind, so the reference is
        // refreshed from the controller before any view is looked up.
        activity = controller.get();
        idle();
        assertTrue(current() instanceof SettingsFragment);
        assertTrue(shows("Smart Home"));
        assertTrue(shows("✓ English"));
        BottomNavigationView nav = activity.findViewById(MainActivity.BOTTOM_NAV_ID);
        assertEquals("Home", nav.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void darkModeAndPresetRebuildTheScreenInTheNewColours() {
        open("Внешний вид");
        // The first switch is dark mode. Clicking it turns dark mode off, which the light page
        // background confirms.
        switches().get(0).performClick();
        idle();
        assertFalse(ThemeManager.getInstance(app()).isDarkMode());
        assertEquals(Color.parseColor("#eef1fb"), ((ColorDrawable) current().getView().getBackground()).getColor());

        tap("Закат");
        assertEquals("sunset", ThemeManager.getInstance(app()).getCurrentPreset().key);
        // The check mark goes to the chosen preset, drawn in that preset's accent colour.
        TextView marked = (TextView) withText("✓ Закат").get(0);
        assertEquals(Color.parseColor("#ff3b8d"), marked.getCurrentTextColor());
    }

    @Test
    public void intensityAndParticlesAreSavedWhereTheParticlesReadThem() {
        open("Внешний вид");
        // setProgress triggers the seek bar's listener; the second switch turns the particles off.
        findAll(root(), SeekBar.class).get(0).setProgress(3);
        switches().get(1).performClick();
        SharedPreferences prefs = app().getSharedPreferences("astra_settings_prefs", Context.MODE_PRIVATE);
        // The getters' defaults differ from the values set above, so a missing write would fail
        // these checks.
        assertEquals(3, prefs.getInt("animation_intensity", 7));
        assertFalse(prefs.getBoolean("particles_enabled", true));
    }

    @Test
    public void wakeWordSwitchShowsTheServiceStartedAtFirstStartUntilTurnedOff() {
        launch();
        // Grants the microphone and delivers the result of the start-up request, which starts the
        // wake-word service; the switch then shows as on.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(MainActivity.RECORD_AUDIO_REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        tap("Настройки");
        tap("Голос и активация");
        assertTrue(switches().get(0).isChecked());
        // Turning the switch off is stored, so when the section is rebuilt the switch shows as
        // off.
        switches().get(0).performClick();
        tap("Настройки");
        tap("Голос и активация");
        assertFalse(switches().get(0).isChecked());

        // A later request that asks only for the calendar starts nothing.
        while (shadowOf(app()).getNextStartedService() != null) { }
        activity.onRequestPermissionsResult(MainActivity.RECORD_AUDIO_REQUEST_CODE,
                new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void wakeWordSwitchAsksForTheMicrophoneBeforeStartingTheService() {
        open("Голос и активация");
        // Without the permission, the click starts nothing and asks for RECORD_AUDIO. Answering
        // with that request's code and a grant then starts the service.
        switches().get(0).performClick();
        assertNull(shadowOf(app()).getNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WakeWordService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wakeWordSwitchStartsAndStopsTheService() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("Голос и активация");
        // With the permission already granted, the first click starts the service and the second
        // stops it.
        switches().get(0).performClick();
        assertEquals(WakeWordService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        switches().get(0).performClick();
        assertEquals(WakeWordService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tokensAreAddedActivatedAndRemovedAndEmptyFieldsRefused() {
        open("Модели ИИ");
        int count = api().getTokens().size();
        // With both fields empty, the key is refused with a toast and the token count stays the
        // same.
        tap("Добавить ключ");
        assertEquals("Введите название и ключ", ShadowToast.getTextOfLatestToast());
        assertEquals(count, api().getTokens().size());

        // Field 0 is the base URL used at the end of the next test, so fields 1 and 2 are the name
        // and the key.
        edits().get(1).setText("Work");
        edits().get(2).setText("work-token-0123456789abcdef");
        tap("Добавить ключ");
        assertEquals("work-token-0123456789abcdef", api().getActiveToken());
        // The label masks the key as its first 12 characters, three dots, then its last 4. For
        // example, "work-token-0123456789abcdef" becomes "work-token-0•••cdef"; the replace turns
        // the four-dot literal into that form.
        assertTrue(shows("✓ Work · work-token-0••••cdef".replace("••••", "•••")));

        // Tapping the row of the test key makes it active again.
        tap("Test · " + KEY);
        assertEquals(KEY, api().getActiveToken());
        int before = api().getTokens().size();
        // The delete buttons follow the token order, so index before-1 is the last token, the Work
        // key just added.
        findAll(root(), v -> v instanceof TextView && "Удалить".equals(((TextView) v).getText().toString()))
                .get(before - 1).performClick();
        idle();
        assertEquals(before - 1, api().getTokens().size());
        assertFalse(shows("Work · work-token-0•••cdef"));
    }

    @Test
    public void modelsLoadOneIsPickedAndTheServersErrorIsShown() {
        open("Модели ИИ");
        tap("Загрузить модели");
        waitUntil(() -> shows("small-model"));
        // Before any choice, the default model carries the check mark.
        assertTrue(shows("✓ " + IoNetApiManager.DEFAULT_MODEL));
        tap("small-model");
        assertEquals("small-model", api().getActiveModel());

        // Points the base URL at a path the server does not serve, so loading the models fails
        // with its HTTP status.
        edits().get(0).setText(server.baseUrl() + "/missing");
        tap("Сохранить");
        assertEquals(server.baseUrl() + "/missing", api().getBaseUrl());
        tap("Загрузить модели");
        waitUntil(() -> shows("Ошибка: HTTP 404"));
    }
}
