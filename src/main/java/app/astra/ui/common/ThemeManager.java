/*
 * Holds the app's theme state in one shared instance: the chosen accent preset and the dark or
 * light mode, both kept in preferences. Setters store the value and then call every registered
 * listener. Getters read the preferences on each call, so a listener querying colours during its
 * callback sees the new choice. Surface, text and line colours switch on the dark flag, while the
 * three accent colours come from the preset the stored key names.
 */
package app.astra.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager {

    public static class ThemePreset {
        public final String key;
        public final String nameRu;
        public final String nameEn;
        public final int[] accentColors;
        public final int particlesDensity;
        public final boolean showGrid;

        /**
         * accentHex needs at least three entries and only the first three are parsed;
         * Color.parseColor throws IllegalArgumentException on a malformed string, so a bad preset
         * fails when the manager is built.
         */
        public ThemePreset(String key, String nameRu, String nameEn, String[] accentHex, int particlesDensity, boolean showGrid) {
            this.key = key;
            this.nameRu = nameRu;
            this.nameEn = nameEn;
            this.accentColors = new int[]{
                Color.parseColor(accentHex[0]),
                Color.parseColor(accentHex[1]),
                Color.parseColor(accentHex[2])
            };
            this.particlesDensity = particlesDensity;
            this.showGrid = showGrid;
        }
    }

    private static ThemeManager instance;
    private final SharedPreferences prefs;
    private final List<ThemePreset> presets = new ArrayList<>();
    /**
     * addListener skips a listener already present, compared by equals, so each one is called once
     * per change.
     */
    private final List<OnThemeChangeListener> listeners = new ArrayList<>();

    public interface OnThemeChangeListener {
        void onThemeChanged();
    }

    private ThemeManager(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // component that first created it.
        this.prefs = context.getApplicationContext().getSharedPreferences("astra_theme_prefs", Context.MODE_PRIVATE);
        
        // Built-in presets
        presets.add(new ThemePreset("aurora", "Аврора", "Aurora", new String[]{"#7c5cff", "#2bb6ff", "#00d6b8"}, 7, true));
        presets.add(new ThemePreset("sunset", "Закат", "Sunset", new String[]{"#ff3b8d", "#ff5c2b", "#ff9a3b"}, 6, false));
        presets.add(new ThemePreset("cyberpunk", "Киберпанк", "Cyberpunk", new String[]{"#ff0055", "#00ffcc", "#0099ff"}, 10, true));
        presets.add(new ThemePreset("forest", "Лес", "Forest", new String[]{"#00d6b8", "#10b981", "#22c55e"}, 4, false));
        presets.add(new ThemePreset("mono", "Моно", "Mono", new String[]{"#0f172a", "#334155", "#64748b"}, 0, true));
        presets.add(new ThemePreset("pixel-arcade", "Ретро-Аркада", "Pixel Arcade", new String[]{"#ff007f", "#00ffff", "#ff00ff"}, 8, true));
    }

    /**
     * Lazily builds the single instance under the class lock; the context passed on later calls is
     * ignored.
     */
    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager(context);
        }
        return instance;
    }

    public void addListener(OnThemeChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnThemeChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (OnThemeChangeListener listener : listeners) {
            listener.onThemeChanged();
        }
    }

    public List<ThemePreset> getPresets() {
        return presets;
    }

    public ThemePreset getCurrentPreset() {
        // An absent or unknown key falls back to the first preset, which is aurora, the same as
        // the default key.
        String key = prefs.getString("preset_key", "aurora");
        for (ThemePreset p : presets) {
            if (p.key.equals(key)) {
                return p;
            }
        }
        return presets.get(0);
    }

    public void setCurrentPreset(String key) {
        // apply updates the in-memory preferences at once, so listeners notified next already read
        // the new key. The key is not checked against the presets; an unknown one resolves to the
        // first preset.
        prefs.edit().putString("preset_key", key).apply();
        notifyListeners();
    }

    public boolean isDarkMode() {
        // Dark mode is the default until a value is stored.
        return prefs.getBoolean("dark_mode", true);
    }

    public void setDarkMode(boolean dark) {
        prefs.edit().putBoolean("dark_mode", dark).apply();
        notifyListeners();
    }

    // Background surfaces
    public int getBg0() {
        return isDarkMode() ? Color.parseColor("#060818") : Color.parseColor("#eef1fb");
    }

    public int getBg1() {
        return isDarkMode() ? Color.parseColor("#0b0f24") : Color.parseColor("#f6f7fc");
    }

    public int getBg2() {
        return isDarkMode() ? Color.parseColor("#131836") : Color.parseColor("#ffffff");
    }

    public int getInk1() {
        return isDarkMode() ? Color.parseColor("#f0f2ff") : Color.parseColor("#0a0e24");
    }

    public int getInk2() {
        return isDarkMode() ? Color.parseColor("#b6bbe0") : Color.parseColor("#4a5072");
    }

    public int getInk3() {
        return isDarkMode() ? Color.parseColor("#6b73a3") : Color.parseColor("#8389a8");
    }

    public int getLineColor() {
        // A faint tint: alpha 26 of 255 in dark mode and 20 in light mode.
        return isDarkMode() ? Color.argb(26, 180, 190, 255) : Color.argb(20, 15, 20, 60);
    }

    public int getGlassBgColor() {
        return isDarkMode() ? Color.argb(115, 20, 26, 60) : Color.argb(140, 255, 255, 255);
    }

    public int getAccent1() {
        // The accent getters index the current preset's parsed colours on each call, so they
        // follow setCurrentPreset without caching.
        return getCurrentPreset().accentColors[0];
    }

    public int getAccent2() {
        return getCurrentPreset().accentColors[1];
    }

    public int getAccent3() {
        return getCurrentPreset().accentColors[2];
    }
}
