/*
 * Checks the calendar screen, opened as bottom tab id 3 with or without the calendar permissions
 * granted first. Events are inserted through the content resolver, which reaches the provider
 * registered by the base class, and must then show, or not, for the selected day; other tests
 * create an event through its dialog, expand and delete one, change the day by tapping a cell and
 * swiping the week strip, and edit the task list. Dialog input goes through the most recent
 * dialog, and messages are read with ShadowToast.
 */
package app.astra.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.astra.AstraTestBase;
import app.astra.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarFragmentTest extends AstraTestBase {

    private void openCalendar(boolean granted) {
        if (granted) {
            // Granted before the tab opens so the screen's first load already sees them.
            shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        // A second call only reselects the tab, so the tasks test can check that state survives a
        // tab switch.
        if (activity == null) launch();
        ((BottomNavigationView) activity.findViewById(MainActivity.BOTTOM_NAV_ID)).setSelectedItemId(3);
        idle();
    }

    private static long todayAt(int hour) {
        // Today at hour:00 in the default time zone; seconds and milliseconds stay as now, so
        // todayAt(10) is 10:00 plus the current seconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    private static void insertEvent(String title, long start) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        // 3 600 000 ms, so each event lasts one hour.
        v.put(CalendarContract.Events.DTEND, start + 3_600_000);
        v.put(CalendarContract.Events.CALENDAR_ID, 1);
        app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
    }

    private static String title(Calendar day) {
        // The default locale yields a full weekday name, day number and full month name, compared
        // with the screen's date header.
        return new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(day.getTime());
    }

    private AlertDialog dialog() {
        // The latest dialog of any kind; callers use it only while an AlertDialog is the latest
        // one shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void answer(String text) {
        // Types into the dialog's first text field, then presses its positive button.
        findAll(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> tasks() {
        List<String> names = new ArrayList<>();
        for (CheckBox box : findAll(root(), CheckBox.class)) {
            // Each task row is expected to hold the checkbox and, as its second child, the name; a
            // ticked task is listed with an "x " prefix.
            TextView name = (TextView) ((ViewGroup) box.getParent()).getChildAt(1);
            names.add((box.isChecked() ? "x " : "") + name.getText());
        }
        return names;
    }

    private List<ImageButton> taskButtons(String task) {
        // The task row's image buttons in tree order: up, down where present, and delete last.
        return findAll((View) withText(task).get(0).getParent(), ImageButton.class);
    }

    @Test
    public void withoutPermissionShowsTheBannerAndNoEvents() {
        openCalendar(false);
        assertTrue(shows("У Astra нет доступа к системному календарю. События не синхронизированы."));
        assertTrue(shows("Нет доступа к календарю."));
    }

    @Test
    public void withPermissionListsTheSelectedDaysEvents() {
        insertEvent("Стендап", todayAt(10));
        // 86 400 000 ms is one day, so this event falls on yesterday and must not appear.
        insertEvent("Вчерашнее", todayAt(10) - 86_400_000L);
        openCalendar(true);
        assertTrue(shows("Стендап"));
        assertFalse(shows("Вчерашнее"));
        assertFalse(shows("Нет доступа к календарю."));
    }

    @Test
    public void allowAccessListsTheEventsOnceBothPermissionsAreGranted() {
        insertEvent("Стендап", todayAt(10));
        openCalendar(false);
        tap("Предоставить доступ");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted in the shadow package state as well as reported in the result below.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(shows("У Astra нет доступа к системному календарю. События не синхронизированы."));
        assertTrue(shows("Стендап"));
    }

    @Test
    public void newEventNeedsATitleAndIsWrittenAndListed() {
        openCalendar(true);
        // contentEquals, because getText returns a CharSequence.
        findAll(root(), v -> v instanceof TextView && "+ Встреча".contentEquals(((TextView) v).getText()))
                .get(0).performClick();
        idle();
        // An empty title is refused with a toast, and the dialog stays open.
        answer("");
        assertEquals("Введите название!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        // An end picked before the start is refused, and the event keeps the end shown.
        AlertDialog event = dialog();
        // The 10:00 button is the end time; an 08:00 end lies before the 09:00 start, so it is
        // refused and the end stays 10:00, as "09:00 - 10:00" later shows.
        findAll(event.getWindow().getDecorView(), v -> v instanceof Button && "10:00".contentEquals(((Button) v).getText()))
                .get(0).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Конец встречи не может быть раньше начала!", ShadowToast.getTextOfLatestToast());
        findAll(event.getWindow().getDecorView(), EditText.class).get(0).setText("Дизайн-ревью");
        event.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A valid title closes the dialog and lists the event.
        assertFalse(event.isShowing());
        assertTrue(shows("Дизайн-ревью"));
        assertTrue(shows("09:00 - 10:00"));
    }

    @Test
    public void eventExpandsAndIsDeletedAfterConfirmation() {
        insertEvent("Созвон", todayAt(15));
        openCalendar(true);
        tap("Созвон");
        // Tapping the event expands it to show its details.
        assertTrue(shows("📍 Превью интерактивной карты"));
        tap("Удалить");
        // Deletion waits for the confirmation's positive button; then the day shows its empty
        // message.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shows("Созвон"));
        assertTrue(shows("Нет запланированных событий"));
    }

    @Test
    public void dayCellAndWeekSwipeChangeTheDate() {
        openCalendar(true);
        Calendar day = Calendar.getInstance();
        assertTrue(shows(title(day)));
        // Monday of this week, or Tuesday when today is Monday.
        int shift = day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 1
                : -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        day.add(Calendar.DAY_OF_YEAR, shift);
        tap(shift == 1 ? "Вт" : "Пн");
        assertTrue(shows(title(day)));

        // The Wednesday label's grandparent is the week strip.
        View strip = (View) withText("Ср").get(0).getParent().getParent();
        long t = SystemClock.uptimeMillis();
        // A right-to-left swipe at mid height, from 80% to 10% of the strip's width.
        float y = strip.getHeight() / 2f, x0 = strip.getWidth() * 0.8f, x1 = strip.getWidth() * 0.1f;
        // Down, move after 50 ms and up after 100 ms, all given to the strip directly.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        idle();
        // The swipe must move the selected day forward by one week.
        day.add(Calendar.WEEK_OF_YEAR, 1);
        assertTrue(shows(title(day)));
    }

    @Test
    public void tasksAreAddedEditedTickedMovedDeletedAndKept() {
        openCalendar(false);
        tap("+");
        // Three spaces count as empty: the starting three tasks stay.
        answer("   ");
        assertEquals(3, tasks().size());
        tap("+");
        answer("Купить молоко");
        // Tapping a task's name opens its edit dialog.
        tap("Prepare Android mockups");
        answer("Prepare mockups");
        findAll((View) withText("Send investor updates").get(0).getParent(), CheckBox.class).get(0).performClick();
        idle();
        taskButtons("Купить молоко").get(0).performClick(); // up
        idle();
        List<ImageButton> buttons = taskButtons("Approve design tokens");
        // Approve design tokens is the first task, so its first button is down.
        buttons.get(0).performClick(); // down: the first task has no up button
        idle();
        buttons = taskButtons("Prepare mockups");
        // The last button in a row is delete.
        buttons.get(buttons.size() - 1).performClick(); // delete
        idle();
        List<String> expected = List.of("x Approve design tokens", "Купить молоко", "x Send investor updates");
        assertEquals(expected, tasks());

        ((BottomNavigationView) activity.findViewById(MainActivity.BOTTOM_NAV_ID)).setSelectedItemId(1);
        idle();
        openCalendar(false);
        assertEquals(expected, tasks());
    }
}
