/*
 * Supplies the app's user-facing strings in Russian or English, choosing on each call from a
 * language code kept in private SharedPreferences. getInstance creates one shared instance lazily.
 * Each text getter calls isRu, which rereads the stored code, so setLang affects the next string
 * requested without rebuilding anything. Any stored code other than "ru" yields the English text.
 */
package app.astra.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Dict {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Dict instance;
    private final SharedPreferences prefs;

    private Dict(Context context) {
        // Uses the application context, so the singleton holds no reference to the Activity or
        // Service that was passed in.
        prefs = context.getApplicationContext().getSharedPreferences("astra_dict_prefs", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls create only one instance. The context passed on
     * later calls is ignored.
     */
    public static synchronized Dict getInstance(Context context) {
        if (instance == null) {
            instance = new Dict(context);
        }
        return instance;
    }

    public String getLang() {
        // With nothing saved yet the code is "ru", so a fresh install starts in Russian.
        return prefs.getString("lang", "ru");
    }

    public void setLang(String lang) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getLang sees the new value immediately.
        prefs.edit().putString("lang", lang).apply();
    }

    public boolean isRu() {
        // Exact, case-sensitive match: "RU", "en" or any other string all give English.
        return "ru".equals(getLang());
    }

    // ---- BRAND ----
    public String brand() { return "Astra"; }

    // ---- DASHBOARD ----
    public String greetMorning() { return isRu() ? "Доброе утро," : "Good morning,"; }
    /**
     * Returns a fixed display name per language rather than one read from storage.
     */
    public String greetUser() { return isRu() ? "Лев" : "Leo"; }
    public String greetSub() { return isRu() ? "● Готова помочь — спроси голосом или текстом" : "● Ready to help — ask by voice or text"; }

    public String tapToSpeak() { return isRu() ? "Нажмите, чтобы говорить" : "Tap to speak"; }
    public String listening() { return isRu() ? "Слушаю..." : "Listening..."; }

    // ---- TABS ----
    public String smartHomeTitle() { return isRu() ? "Умный дом" : "Smart Home"; }
    public String smartHomeSub() { return isRu() ? "Управление бытовой техникой и энергопотреблением" : "Manage connected home appliances and energy metrics"; }

    public String climateControl() { return isRu() ? "КЛИМАТ-КОНТРОЛЬ" : "CLIMATE CONTROL"; }
    public String targetAC() { return isRu() ? "Цель: Кондиционер в гостиной" : "Target: Living Room AC"; }
    public String energyConsumption() { return isRu() ? "ПОТРЕБЛЕНИЕ ЭНЕРГИИ (кВтч)" : "ENERGY CONSUMPTION (kWh)"; }
    public String activeDevices() { return isRu() ? "Активные устройства" : "Active Devices"; }

    public String skillsTitle() { return isRu() ? "Библиотека навыков" : "Skills Library"; }
    public String skillsSub() { return isRu() ? "Установка и настройка когнитивных возможностей Astra" : "Install and configure cognitive capabilities for Astra"; }

    public String settingsTitle() { return isRu() ? "Настройки" : "Settings"; }
    public String settingsSub() { return isRu() ? "Настройте параметры вашего ассистента" : "Customize and align your assistant presets"; }

    // ---- SETTINGS BLOCKS ----
    public String languageTitle() { return isRu() ? "Язык интерфейса" : "Interface Language"; }
    public String languageSub() { return isRu() ? "Русский или английский перевод" : "English or Russian translations"; }

    public String appearanceTitle() { return isRu() ? "Внешний вид" : "Appearance"; }
    public String appearanceSub() { return isRu() ? "Цвета темы, акценты и частицы" : "Theme colors, accents, and particles slider."; }

    public String voiceTitle() { return isRu() ? "Голос и активация" : "Voice & Wake Word"; }
    public String voiceSub() { return isRu() ? "Настройки Picovoice и превью голосов" : "Picovoice configs and voice preview personas."; }

    public String aiTitle() { return isRu() ? "Модели ИИ" : "AI Models"; }
    public String aiSub() { return isRu() ? "Настройки провайдеров LLM, температуры и ключей" : "Configure LLM providers, temperatures, and API keys."; }

    // ---- APPEARANCE SCREEN ----
    public String darkMode() { return isRu() ? "Тёмная тема" : "Dark Theme"; }
    public String darkModeSub() { return isRu() ? "Переключение между светлыми и тёмными слоями" : "Toggles between light/dark base layers"; }

    public String selectPreset() { return isRu() ? "Выбор пресета темы" : "Select Theme Preset"; }
    public String animationIntensity() { return isRu() ? "ИНТЕНСИВНОСТЬ АНИМАЦИИ" : "ANIMATION INTENSITY"; }
    public String pixelParticles() { return isRu() ? "Пиксельные частицы" : "Pixel Particles"; }
    public String pixelParticlesSub() { return isRu() ? "Эффекты параллакса фона" : "Render parallax background effects"; }

    // ---- VOICE SCREEN ----
    public String wakeWordTitle() { return isRu() ? "Распознавание активационного слова" : "Wake Word Detection"; }
    /**
     * The quoted wake phrase uses the same English words in both languages.
     */
    public String wakeWordSub() { return isRu() ? "Всегда слушать 'Hey Astra'" : "Always listening for 'Hey Astra'"; }

    public String voicePersonaTitle() { return isRu() ? "Голосовая персона" : "Voice Persona"; }

    // ---- AI TAB ----
    public String aiProvider() { return isRu() ? "ПРОВАЙДЕР ИИ" : "AI PROVIDER"; }
    public String apiKey() { return isRu() ? "КЛЮЧ API" : "API KEY"; }
    public String temperatureTitle() { return isRu() ? "ТЕМПЕРАТУРА" : "TEMPERATURE"; }

    // ---- COMMON BUTTONS ----
    public String back() { return isRu() ? "← Назад" : "← Back"; }
    public String remove() { return isRu() ? "Удалить" : "Remove"; }
    public String install() { return isRu() ? "Установить" : "Install"; }
    public String installed() { return isRu() ? "Установлено" : "Installed"; }
    public String available() { return isRu() ? "Доступно" : "Available"; }
}
