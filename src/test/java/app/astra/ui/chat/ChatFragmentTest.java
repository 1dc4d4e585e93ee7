/*
 * Drives the chat screen through the activity's bottom navigation and checks what it shows against
 * the sessions that the history manager stores. Each test opens the chat tab, writes into the
 * first edit field and taps the send button. It then waits for the asynchronous reply to reach the
 * screen or storage before asserting. Sessions seeded with saved() are created before the tab
 * opens, so the history list already contains them when it is shown.
 */
package app.astra.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.astra.AstraTestBase;
import app.astra.MainActivity;
import app.astra.api.ChatHistoryManager;
import app.astra.api.IoNetApiManager;
import app.astra.ui.common.GlassCardView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChatFragmentTest extends AstraTestBase {

    /**
     * Selects bottom navigation item 2, which the assertion proves leads to ChatFragment; idle()
     * runs the pending fragment transaction before the check.
     */
    private void openChatTab() {
        launch();
        ((BottomNavigationView) activity.findViewById(MainActivity.BOTTOM_NAV_ID)).setSelectedItemId(2);
        idle();
        assertTrue(current() instanceof ChatFragment);
    }

    /**
     * Writes into the first EditText under the root, which these tests use as the message input,
     * then taps the "Отправить" button.
     */
    private void type(String text) {
        findAll(root(), EditText.class).get(0).setText(text);
        tap("Отправить");
    }

    /**
     * Roles alternate by index, starting with "user": three contents become user, assistant, user.
     */
    private static ChatHistoryManager.ChatSession saved(String title, String... contents) {
        ChatHistoryManager.ChatSession s = chats().newSession();
        for (int i = 0; i < contents.length; i++) {
            s.messages.add(new IoNetApiManager.ChatMessage(i % 2 == 0 ? "user" : "assistant", contents[i]));
        }
        chats().saveSession(s);
        return s;
    }

    @Test
    public void messageIsSentAndItsReplyShownAndSaved() {
        openChatTab();
        type("Привет, Astra");
        // The stand-in echoes the message back as the reply.
        waitUntil(() -> withText("Привет, Astra").size() == 2);
        // The stored session takes its title from the first message, and it holds exactly the
        // question and the reply.
        List<ChatHistoryManager.ChatSession> sessions = chats().listSessions();
        assertEquals(1, sessions.size());
        assertEquals("Привет, Astra", sessions.get(0).title);
        assertEquals(2, sessions.get(0).messages.size());
        assertEquals("assistant", sessions.get(0).messages.get(1).role);
    }

    @Test
    public void sendingFromTheHistoryShowsTheWholeOpenChat() {
        saved("older", "Первый вопрос", "Первый ответ");
        openChatTab();
        tap("История");
        tap("Первый вопрос");
        tap("История");
        type("Продолжим");
        // Gathers every TextView's text in tree order, so the indexOf comparisons check the
        // on-screen order: the old question, then its answer, then the new message.
        List<String> texts = new ArrayList<>();
        for (TextView v : findAll(root(), TextView.class)) texts.add(v.getText().toString());
        assertTrue(texts.indexOf("Первый вопрос") >= 0);
        assertTrue(texts.indexOf("Первый вопрос") < texts.indexOf("Первый ответ"));
        assertTrue(texts.indexOf("Первый ответ") < texts.indexOf("Продолжим"));
    }

    @Test
    public void replyThatArrivesWhileTheHistoryIsShownStaysInItsChat() {
        openChatTab();
        type("Первый");
        waitUntil(() -> withText("Первый").size() == 2);
        findAll(root(), EditText.class).get(0).setText("Второй");
        // Both clicks come before the main looper runs, so the reply comes while the list is shown.
        withText("Отправить").get(0).performClick();
        withText("История").get(0).performClick();
        // Four stored messages show that the reply to "Второй" was appended to the first session,
        // even though the history list was on screen when it arrived.
        waitUntil(() -> chats().listSessions().get(0).messages.size() == 4);
        tap("Первый");
        // Two matches are the question "Второй" and its echoed reply, both restored when the
        // session is reopened.
        assertEquals(2, withText("Второй").size());
        type("Третий");
        waitUntil(() -> withText("Третий").size() == 2);
        // Six messages are three questions and their three replies, all in the same session.
        assertEquals(6, chats().listSessions().get(0).messages.size());

        // Reopened before its reply comes, the chat on screen takes the reply.
        findAll(root(), EditText.class).get(0).setText("Четвёртый");
        withText("Отправить").get(0).performClick();
        withText("История").get(0).performClick();
        // The first card in the history list is the newest session, which is the one the test has
        // been using.
        findAll(root(), GlassCardView.class).get(0).performClick();
        waitUntil(() -> withText("Четвёртый").size() == 2);
    }

    @Test
    public void historyOpensDeletesAndStartsSessions() {
        ChatHistoryManager.ChatSession older = saved("older", "Первый вопрос", "Первый ответ");
        saved("newer", "Второй вопрос", "Второй ответ");
        openChatTab();

        tap("История");
        assertTrue(shows("Первый ответ"));
        tap("Первый вопрос");
        assertTrue(shows("Первый ответ"));
        type("Продолжим");
        // Loading by the older session's id proves that the continuation went into that session:
        // its 2 seeded messages plus a question and a reply.
        waitUntil(() -> chats().loadSession(older.id).messages.size() == 4);

        tap("История");
        // Narrows all the buttons down to the delete buttons, one per stored session.
        List<Button> removes = findAll(root(), Button.class);
        removes.removeIf(b -> !"Удалить".equals(b.getText().toString()));
        assertEquals(2, removes.size());
        removes.get(1).performClick(); // the older one: newest come first
        idle();
        assertEquals(1, chats().listSessions().size());
        // Deleting the continued session also removes its message "Продолжим" from the screen.
        assertFalse(shows("Продолжим"));

        tap("Новый чат");
        assertTrue(shows("Новый чат. Спросите что угодно."));
        type("Новая тема");
        waitUntil(() -> withText("Новая тема").size() == 2);
        // Two sessions remain: the surviving seeded one and the new chat.
        assertEquals(2, chats().listSessions().size());
    }

    @Test
    public void blankMessageSendsNothing() {
        openChatTab();
        // Whitespace alone counts as blank, so no session is created and the empty-chat hint
        // stays.
        type("   ");
        idle();
        assertTrue(chats().listSessions().isEmpty());
        assertTrue(shows("Новый чат. Спросите что угодно."));
    }

    @Test
    public void serverRefusalWithWrongTokenIsShownAsError() {
        // Makes the refused key the one in use, which the 401 checked below depends on.
        api().saveToken("Wrong", "not-the-key", true);
        openChatTab();
        type("Есть кто?");
        // Matched by prefix, because the error text continues after the status.
        waitUntil(() -> !findAll(root(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Ошибка: API error 401")).isEmpty());
        // Only the question is kept: the error is no reply.
        assertEquals(1, chats().listSessions().get(0).messages.size());
    }
}
