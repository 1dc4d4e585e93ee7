/*
 * Checks MainActivity as built by launch(): navigation starts on HomeFragment and the four bottom
 * tabs and three labelled entries each open their fragment; a switch to the light theme recolours
 * root, bottom bar and the open screen; the particle view keeps a rotation-sensor listener only
 * while the activity is started; and the startup permission request and the conditions under which
 * WakeWordService is started.
 */
package app.astra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.astra.ui.automations.AutomationsFragment;
import app.astra.ui.calendar.CalendarFragment;
import app.astra.ui.chat.ChatFragment;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;
import app.astra.ui.home.HomeFragment;
import app.astra.ui.settings.SettingsFragment;
import app.astra.ui.skills.SkillsFragment;
import app.astra.ui.smarthome.SmartHomeFragment;
import app.astra.voice.WakeWordService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

public class MainActivityTest extends AstraTestBase {

    /**
     * The bottom bar is found by MainActivity's id constant.
     */
    private BottomNavigationView nav() {
        return activity.findViewById(MainActivity.BOTTOM_NAV_ID);
    }

    @Test
    public void startsOnHomeAndEachTabAndPillShowsItsScreen() {
        launch();
        assertTrue(current() instanceof HomeFragment);
        assertTrue(shows("Astra"));
        assertEquals(4, nav().getMenu().size());

        Class<?>[] tabs = {HomeFragment.class, ChatFragment.class, CalendarFragment.class, AutomationsFragment.class};
        // Walks from last tab to first so every selection is a change: the app starts on Home, and
        // selecting id 1 first would prove nothing.
        for (int i = tabs.length - 1; i >= 0; i--) {
            // Item ids are 1-based: index i has id i + 1, e.g. index 3, AutomationsFragment, is id
            // 4.
            nav().setSelectedItemId(i + 1);
            idle();
            assertTrue(tabs[i].getSimpleName(), tabs[i].isInstance(current()));
        }
        // The labels are plain text, so tap climbs to their clickable parent.
        tap("Умный дом");
        assertTrue(current() instanceof SmartHomeFragment);
        tap("Библиотека навыков");
        assertTrue(current() instanceof SkillsFragment);
        tap("Настройки");
        assertTrue(current() instanceof SettingsFragment);
    }

    @Test
    public void themeChangeRebuildsTheBarsAndTheOpenScreen() {
        launch();
        tap("Библиотека навыков");
        // A pill screen is opened first so the check covers the screen on show, not Home.
        ThemeManager.getInstance(app()).setDarkMode(false);
        idle();
        int lightBg0 = Color.parseColor("#eef1fb");
        assertEquals(lightBg0, ((ColorDrawable) activity.findViewById(MainActivity.ROOT_LAYOUT_ID).getBackground()).getColor());
        GradientDrawable navBg = (GradientDrawable) nav().getBackground();
        assertEquals(Color.parseColor("#f6f7fc"), navBg.getColor().getDefaultColor());
        assertEquals(lightBg0, ((ColorDrawable) current().getView().getBackground()).getColor());
        // The rebuilt screen must be back in the window, not only recoloured.
        assertTrue(current().getView().isAttachedToWindow());
    }

    @Test
    public void particlesFollowTheTiltOnlyWhileShown() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Added before launch so the sensor exists when the particles view registers.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        launch();
        PixelParticlesView particles = findAll(root(), PixelParticlesView.class).get(0);
        assertTrue(shadowOf(sensors).hasListener(particles));
        // Stopping the activity must remove the listener; restart and resume must add it back.
        controller.pause().stop();
        idle();
        assertFalse(shadowOf(sensors).hasListener(particles));
        controller.restart().resume();
        idle();
        assertTrue(shadowOf(sensors).hasListener(particles));
        // A theme change takes the screen out of the window and puts it back.
        ThemeManager.getInstance(app()).setDarkMode(false);
        idle();
        // The same particles instance must still be registered after its view is detached and
        // attached again.
        assertTrue(shadowOf(sensors).hasListener(particles));
    }

    @Test
    public void permissionsAreAskedAtStartAndGrantedAudioStartsWakeWordService() {
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR};
        // assertArrayEquals also checks the order of the three permissions.
        assertArrayEquals(asked, request.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Audio denied while the calendar is granted: no service may start.
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{denied, granted, granted});
        // getNextStartedService removes what it returns, so null means nothing was started since
        // the last check.
        assertNull(shadowOf(app()).getNextStartedService());

        // Audio is granted both in the shadow package state and in the result array, after which
        // the start must be recorded.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{granted, denied, denied});
        assertEquals(WakeWordService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // At a later start nothing is asked, and the service starts unless turned off in the settings.
        shadowOf(app()).grantPermissions(asked);
        launch();
        // With all three already granted, launch asks for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(WakeWordService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The flag goes into the preferences file and key named here; the next launch must then
        // start no service.
        app().getSharedPreferences("astra_settings_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("wake_word_enabled", false).apply();
        launch();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
