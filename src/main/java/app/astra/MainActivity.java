/*
 * Builds the app's single-activity shell in code: a rounded top bar with the brand and three
 * pills, a four-tab bottom navigation, and a frame between them that holds one fragment at a time.
 * Tabs and pills both replace that frame's fragment with a new instance and give a short
 * vibration. On startup it asks for the microphone and calendar permissions and starts the
 * wake-word foreground service once the microphone is allowed. It listens to ThemeManager. Each
 * theme change rebuilds the bars in the new colours and passes the event on to the visible
 * fragment, and onDestroy unregisters the listener.
 */
package app.astra;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.astra.ui.automations.AutomationsFragment;
import app.astra.ui.calendar.CalendarFragment;
import app.astra.ui.chat.ChatFragment;
import app.astra.ui.common.Dict;
import app.astra.ui.common.ThemeManager;
import app.astra.ui.home.HomeFragment;
import app.astra.ui.settings.SettingsFragment;
import app.astra.ui.skills.SkillsFragment;
import app.astra.ui.smarthome.SmartHomeFragment;
import app.astra.voice.WakeWordService;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ThemeManager.OnThemeChangeListener {

    /**
     * Request code for the startup request in checkPermissions. That request also carries the
     * calendar permissions when they are missing, while calendar requests made for a fragment use
     * 102 instead.
     */
    public static final int RECORD_AUDIO_REQUEST_CODE = 101;
    
    /**
     * Fixed view IDs. The fragment manager finds the container by its ID, so keeping 90002 across
     * layout rebuilds and activity recreation lets it put the current fragment back in the same
     * frame.
     */
    public static final int ROOT_LAYOUT_ID = 90001;
    public static final int FRAGMENT_CONTAINER_ID = 90002;
    public static final int BOTTOM_NAV_ID = 90003;

    private FrameLayout rootLayout;
    private FrameLayout fragmentContainer;
    private LinearLayout topBar;
    private BottomNavigationView bottomNav;
    private ThemeManager themeManager;
    private Dict dict;
    /** What CalendarFragment runs once the calendar permissions asked for under 102 are granted. */
    private Runnable onCalendarGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both singletons must exist before rebuildActivityLayout, which reads every colour from
        // themeManager and every label from dict.
        themeManager = ThemeManager.getInstance(this);
        dict = Dict.getInstance(this);
        themeManager.addListener(this);

        // Create root layout programmatically
        rootLayout = new FrameLayout(this);
        rootLayout.setId(ROOT_LAYOUT_ID);
        
        // Built before setContentView so the first frame already shows the bars and the container.
        // Later rebuilds reuse rootLayout in place.
        rebuildActivityLayout();
        setContentView(rootLayout);

        // Runs on every creation, rotation included. Permissions already held are skipped, so a
        // dialog only appears for what is still missing.
        checkPermissions();

        // initial fragment load
        if (savedInstanceState == null) {
            // When savedInstanceState is set, the fragment manager restores the previous fragment
            // into the container itself, so adding HomeFragment here would replace the screen the
            // user was on.
            getSupportFragmentManager().beginTransaction()
                    .replace(fragmentContainer.getId(), new HomeFragment())
                    .commit();
        }
    }

    private void rebuildActivityLayout() {
        // The bars are rebuilt on every theme change. The container is kept, with the active
        // fragment's view in it, under FRAGMENT_CONTAINER_ID.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(themeManager.getBg0());

        // 1. Fragment Container
        if (fragmentContainer == null) fragmentContainer = new FrameLayout(this);
        fragmentContainer.setId(FRAGMENT_CONTAINER_ID);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Keeps fragment content clear of both bars. The 64dp at the bottom equals the nav height,
        // and the 80dp at the top covers the top bar's 16dp margin plus its 52dp height, with 12dp
        // to spare.
        containerParams.bottomMargin = dpToPx(64);
        containerParams.topMargin = dpToPx(80);
        rootLayout.addView(fragmentContainer, containerParams);

        // 2. Top Bar (Wordmark + action pills)
        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(52));
        topBarParams.gravity = Gravity.TOP;
        topBarParams.topMargin = dpToPx(16);
        topBarParams.leftMargin = dpToPx(16);
        topBarParams.rightMargin = dpToPx(16);
        GradientDrawable topBarBg = new GradientDrawable();
        topBarBg.setColor(themeManager.getGlassBgColor());
        // A radius of 999 is far past half of the 52dp height, so the ends come out fully rounded.
        // The stroke width of 2 is in pixels, not dp.
        topBarBg.setCornerRadius(999f);
        topBarBg.setStroke(2, themeManager.getLineColor());
        topBar.setBackground(topBarBg);
        rootLayout.addView(topBar, topBarParams);

        // Logo dot
        View logoDot = new View(this);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setColors(new int[]{themeManager.getAccent1(), themeManager.getAccent3()});
        dotBg.setOrientation(GradientDrawable.Orientation.TL_BR);
        dotBg.setCornerRadius(dpToPx(6));
        logoDot.setBackground(dotBg);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18));
        dotParams.rightMargin = dpToPx(8);
        topBar.addView(logoDot, dotParams);

        // Brand text
        TextView brandTxt = new TextView(this);
        brandTxt.setText(dict.brand());
        brandTxt.setTextSize(14f);
        brandTxt.setTextColor(themeManager.getInk1());
        brandTxt.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        brandParams.rightMargin = dpToPx(12);
        topBar.addView(brandTxt, brandParams);

        // Spacer to push pills to the right
        View spacer = new View(this);
        // Zero width with weight 1 takes all the space the logo and brand leave, which pushes the
        // pills added after it to the right end.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0,
                1, 1.0f);
        topBar.addView(spacer, spacerParams);

        // Action pills
        Button smarthomeBtn = createTopBarPill(dict.smartHomeTitle());
        // Top-bar screens pass index 0, so loadFragment unchecks the tab group while one of them
        // is shown.
        smarthomeBtn.setOnClickListener(v -> loadFragment(new SmartHomeFragment(), 0));
        topBar.addView(smarthomeBtn);

        Button skillsBtn = createTopBarPill(dict.skillsTitle());
        skillsBtn.setOnClickListener(v -> loadFragment(new SkillsFragment(), 0));
        topBar.addView(skillsBtn);

        Button settingsBtn = createTopBarPill(dict.settingsTitle());
        settingsBtn.setOnClickListener(v -> loadFragment(new SettingsFragment(), 0));
        topBar.addView(settingsBtn);

        // 3. Bottom Navigation
        bottomNav = new BottomNavigationView(this);
        bottomNav.setId(BOTTOM_NAV_ID);
        // The item IDs 1 to 4 are what the selection listener below matches on. Labels switch
        // between Russian and English by dict.isRu().
        bottomNav.getMenu().add(0, 1, 0, dict.isRu() ? "Главная" : "Home").setIcon(android.R.drawable.ic_menu_today);
        bottomNav.getMenu().add(0, 2, 0, dict.isRu() ? "Чат" : "Chat").setIcon(android.R.drawable.ic_menu_send);
        bottomNav.getMenu().add(0, 3, 0, dict.isRu() ? "Календарь" : "Calendar").setIcon(android.R.drawable.ic_menu_my_calendar);
        bottomNav.getMenu().add(0, 4, 0, dict.isRu() ? "Сценарии" : "Routines").setIcon(android.R.drawable.ic_menu_info_details);

        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(64));
        navParams.gravity = Gravity.BOTTOM;
        
        GradientDrawable navBg = new GradientDrawable();
        navBg.setColor(themeManager.getBg1());
        navBg.setStroke(2, themeManager.getLineColor());
        bottomNav.setBackground(navBg);
        // A single-colour state list gives checked and unchecked items the same text and icon
        // colour.
        bottomNav.setItemTextColor(android.content.res.ColorStateList.valueOf(themeManager.getInk2()));
        bottomNav.setItemIconTintList(android.content.res.ColorStateList.valueOf(themeManager.getInk2()));

        rootLayout.addView(bottomNav, navParams);

        // Switch fragments on tab selection
        bottomNav.setOnItemSelectedListener(item -> {
            Fragment selectedFragment = null;
            int id = item.getItemId();
            if (id == 1) {
                selectedFragment = new HomeFragment();
            } else if (id == 2) {
                selectedFragment = new ChatFragment();
            } else if (id == 3) {
                selectedFragment = new CalendarFragment();
            } else if (id == 4) {
                selectedFragment = new AutomationsFragment();
            }

            if (selectedFragment != null) {
                triggerHapticFeedback(15, 60);
                // A top-bar screen left the tabs uncheckable; a tab makes them checkable again.
                bottomNav.getMenu().setGroupCheckable(0, true, true);
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(fragmentContainer.getId(), selectedFragment)
                        .commit();
            }
            return true;
        });
    }


    /**
     * durationMs goes straight to VibrationEffect.createOneShot, and intensity is its amplitude,
     * which the platform accepts from 1 to 255, so the 60 used here gives a light pulse.
     * Exceptions, such as one from an out-of-range amplitude, are caught and logged, so a tap
     * never fails because of vibration.
     */
    public void triggerHapticFeedback(long durationMs, int intensity) {
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(durationMs, intensity));
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to trigger haptic feedback", e);
        }
    }

    /**
     * Builds one outlined pill and sets its layout params on it. The caller can then add it with
     * plain addView, and the 32dp height and 4dp left gap still apply.
     */
    private Button createTopBarPill(String title) {
        Button btn = new Button(this);
        btn.setText(title);
        btn.setTextSize(10f);
        btn.setTextColor(themeManager.getInk1());
        btn.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(themeManager.getGlassBgColor());
        btnBg.setCornerRadius(999f);
        btnBg.setStroke(1, themeManager.getLineColor());
        btn.setBackground(btnBg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(32));
        params.leftMargin = dpToPx(4);
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * An index of 0 makes the whole tab group uncheckable, so no tab looks selected while a
     * top-bar screen is shown. Any other value makes the tabs checkable again, and the last
     * argument of setGroupCheckable keeps them exclusive, with one checked at a time.
     */
    private void loadFragment(Fragment fragment, int index) {
        // Add physical haptic touch feedback
        triggerHapticFeedback(15, 60);
        
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(fragmentContainer.getId(), fragment)
                .commit();
        
        if (index == 0) {
            bottomNav.getMenu().setGroupCheckable(0, false, true);
        } else {
            bottomNav.getMenu().setGroupCheckable(0, true, true);
        }
    }

    /**
     * Collects every missing permission into one request. RECORD_AUDIO is added first when it is
     * missing, which onRequestPermissionsResult relies on when it looks only at index 0.
     */
    private void checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        } else if (getSharedPreferences("astra_settings_prefs", MODE_PRIVATE).getBoolean("wake_word_enabled", true)) {
            // Already granted, so no result comes; the service starts here unless the user turned
            // it off.
            startWakeWordService();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CALENDAR);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);
        }

        // An empty list means all three permissions are held, and no request is made.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), RECORD_AUDIO_REQUEST_CODE);
        }
    }


    /**
     * onGranted runs at once when both calendar permissions are already held. Otherwise this asks
     * for them under request code 102, and onRequestPermissionsResult runs it once both are granted.
     */
    public void checkAndRequestCalendarPermissions(Runnable onGranted) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            if (onGranted != null) {
                onGranted.run();
            }
        } else {
            // Only the latest callback is kept: a second call before the result arrives replaces
            // the first.
            onCalendarGranted = onGranted;
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 
                    102);
        }
    }

    private void startWakeWordService() {
        Intent serviceIntent = new Intent(this, WakeWordService.class);
        // ContextCompat uses startForegroundService on API 26 and later, and startService below
        // that.
        ContextCompat.startForegroundService(this, serviceIntent);
        // The wake-word switch in the settings reads this.
        getSharedPreferences("astra_settings_prefs", MODE_PRIVATE).edit().putBoolean("wake_word_enabled", true).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            // A granted RECORD_AUDIO starts the wake word service. It comes first when it is asked
            // for; a calendar grant alone starts nothing.
            if (grantResults.length > 0 && Manifest.permission.RECORD_AUDIO.equals(permissions[0])
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWakeWordService();
            }
        } else if (requestCode == 102 && grantResults.length == 2 && onCalendarGranted != null
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            onCalendarGranted.run();
        }
    }

    /**
     * Multiplies dp by the screen density and rounds the result. For example, 64dp at density 2.75
     * gives 176px. Every size in the layout goes through this.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onThemeChanged() {
        // runOnUiThread runs the block at once when called on the main thread and posts it there
        // otherwise, so views are only touched on the main thread, whichever thread ThemeManager
        // notifies from.
        runOnUiThread(() -> {
            rebuildActivityLayout();
            
            // Manually notify the currently loaded fragment in the container via interface
            Fragment activeFragment = getSupportFragmentManager().findFragmentById(fragmentContainer.getId());
            if (activeFragment instanceof ThemeManager.OnThemeChangeListener) {
                ((ThemeManager.OnThemeChangeListener) activeFragment).onThemeChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (themeManager != null) {
            // Undoes the addListener call from onCreate, so theme changes stop reaching this
            // activity once it is destroyed.
            themeManager.removeListener(this);
        }
    }
}
