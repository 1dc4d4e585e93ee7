/*
 * Checks how chat replies that carry a "[TOOL_CALL]" block or a "[WIDGET: ...]" marker are acted
 * on and displayed. Each reply is produced by sending its text as a message and waiting until the
 * stored session grows by two messages. The test then takes the next activity that Robolectric's
 * ShadowApplication recorded, to see which intent the tool started. Calls to the status bar panel
 * are caught by a shadow registered for the whole class and kept in a static field. Every tool()
 * call consumes one recorded activity, so openChatTab empties the record first.
 */
package app.astra.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.app.StatusBarManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.astra.AstraTestBase;
import app.astra.MainActivity;
import app.astra.ui.common.GlassCardView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Config(shadows = ChatRepliesTest.RecordingStatusBar.class)
public class ChatRepliesTest extends AstraTestBase {

    /** Records the status bar panel calls, which the platform keeps out of the public SDK. */
    @Implements(StatusBarManager.class)
    public static class RecordingStatusBar {
        /**
         * Holds the last panel call, "expand" or "collapse". It is static so that the test can
         * read it without reaching the shadow instance.
         */
        static String last;

        @Implementation
        protected void expandNotificationsPanel() {
            last = "expand";
        }

        @Implementation
        protected void collapsePanels() {
            last = "collapse";
        }
    }

    private ShadowApplication shadowApp() {
        return shadowOf(app());
    }

    private void openChatTab() {
        // Opens the chat tab the same way as ChatFragmentTest, through bottom navigation item 2.
        launch();
        ((BottomNavigationView) activity.findViewById(MainActivity.BOTTOM_NAV_ID)).setSelectedItemId(2);
        idle();
        // The permission request at start counts as a started activity.
        while (shadowApp().getNextStartedActivity() != null) { }
    }

    /** Starts a new chat, then reopens the saved session from the history. */
    private void reopenSession() {
        tap("Новый чат");
        tap("История");
        // Opening the card loads the stored messages back into the chat, which the reopening tests
        // rely on.
        findAll(root(), GlassCardView.class).get(0).performClick();
        idle();
    }

    /** Sends a message that the stand-in echoes back as the reply, and waits for it. */
    private void reply(String text) {
        // Counts the stored messages before sending. With no session yet it starts at 0, so the
        // first reply waits for 2 messages and the next for 4.
        int before = chats().listSessions().isEmpty() ? 0 : chats().listSessions().get(0).messages.size();
        findAll(root(), EditText.class).get(0).setText(text);
        tap("Отправить");
        waitUntil(() -> chats().listSessions().get(0).messages.size() == before + 2);
    }

    /**
     * Puts the JSON after a "Готово" line and the "[TOOL_CALL]" marker, then returns the activity
     * the tool started, or null if it started none.
     */
    private Intent tool(String json) {
        reply("Готово\n[TOOL_CALL]\n" + json);
        return shadowApp().getNextStartedActivity();
    }

    @Test
    public void eachToolStartsItsIntent() {
        // With BLUETOOTH_CONNECT granted, enable:true yields ACTION_REQUEST_ENABLE; without the
        // grant, the next test gets the Bluetooth settings instead.
        shadowApp().grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        openChatTab();
        Intent search = tool("{\"tool\": \"google_search\", \"query\": \"погода завтра\"}");
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("погода завтра", search.getStringExtra(SearchManager.QUERY));
        // The reply shows only the text before the tool call.
        assertEquals(1, withText("Готово").size());

        Intent url = tool("{\"tool\": \"open_url\", \"url\": \"https://example.com\"}");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com", url.getDataString());

        // The name "Settings" maps to ACTION_SETTINGS, while "calculator" is resolved through a
        // selector that carries CATEGORY_APP_CALCULATOR.
        assertEquals(Settings.ACTION_SETTINGS, tool("{\"tool\": \"open_app\", \"app_name\": \"Settings\"}").getAction());
        Intent calculator = tool("{\"tool\": \"open_app\", \"app_name\": \"calculator\"}");
        assertTrue(calculator.getSelector().hasCategory(Intent.CATEGORY_APP_CALCULATOR));

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                tool("{\"tool\": \"toggle_bluetooth\", \"enable\": true}").getAction());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                tool("{\"tool\": \"toggle_bluetooth\", \"enable\": false}").getAction());
        assertEquals("android.settings.TETHER_SETTINGS",
                tool("{\"tool\": \"toggle_hotspot\", \"enable\": true}").getAction());

        // The notification shade starts no activity, so its effect can only be seen through the
        // recording shadow.
        assertNull(tool("{\"tool\": \"toggle_notification_shade\", \"action\": \"expand\"}"));
        assertEquals("expand", RecordingStatusBar.last);
        tool("{\"tool\": \"toggle_notification_shade\", \"action\": \"collapse\"}");
        assertEquals("collapse", RecordingStatusBar.last);
    }

    @Test
    public void bluetoothRequestWithoutConnectPermissionOpensTheSettings() {
        openChatTab();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                tool("{\"tool\": \"toggle_bluetooth\", \"enable\": true}").getAction());
    }

    @Test
    public void unknownAppAndBrokenJsonStartNothing() {
        openChatTab();
        // An unknown app starts nothing, and the chat reports the name it could not open.
        assertNull(tool("{\"tool\": \"open_app\", \"app_name\": \"teleporter\"}"));
        assertTrue(shows("Не знаю, как открыть: teleporter"));

        // The JSON is cut off after "url", so the tool call cannot be parsed.
        String broken = "Готово\n[TOOL_CALL]\n{\"tool\": \"open_url\", \"url\"";
        reply(broken);
        assertNull(shadowApp().getNextStartedActivity());
        // Shown whole, as text: the question and the echoed reply.
        assertEquals(2, withText(broken).size());
    }

    @Test
    public void weatherCardShowsItsValuesAlsoWhenReopened() {
        openChatTab();
        // A weather widget marker follows the plain text. The card shows each value, and wind and
        // humidity get the emoji prefixes listed below.
        reply("Сейчас облачно.\n[WIDGET: weather(temp=\"+18°\", condition=\"Cloudy\", city=\"Москва\", "
                + "wind=\"12 km/h\", humidity=\"58%\")]");
        String[] values = {"+18°", "Cloudy", "Москва", "💨 12 km/h", "💧 58%"};
        for (String v : values) assertTrue(v, shows(v));
        assertTrue(shows("Сейчас облачно."));

        // The values appear again after reopening, so the widget is rebuilt from the stored
        // message.
        reopenSession();
        for (String v : values) assertTrue(v, shows(v));
    }

    @Test
    public void reopeningASessionWithAToolCallStartsNothing() {
        openChatTab();
        assertEquals(Intent.ACTION_VIEW, tool("{\"tool\": \"open_url\", \"url\": \"https://example.com\"}").getAction());
        // Reopening draws the stored reply again but does not run its tool; the first ACTION_VIEW
        // was already taken by tool().
        reopenSession();
        assertTrue(shows("Готово"));
        assertNull(shadowApp().getNextStartedActivity());
    }
}
