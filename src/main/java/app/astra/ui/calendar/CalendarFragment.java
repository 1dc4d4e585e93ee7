/*
 * Builds, entirely in code, a calendar screen for one selected day: a tappable date title, a
 * Monday-first seven-day strip that can be tapped or swiped by whole weeks, the day's events read
 * through a LocalCalendarProvider when calendar read permission is granted, and a reorderable task
 * checklist kept in SharedPreferences. The selectedDate field is the state every section is drawn
 * from. Changes to the date, the tasks or the stored events all end in updateCalendarUI, which
 * rebuilds the title, permission banner, strip, events and tasks from scratch, while expanding an
 * event card redraws only the event list. Task edits are written by saveTasks before that redraw,
 * and loadTasks restores them in their saved order each time the view is created. A dialog gathers
 * the fields for a new event and hands its title, times, description, location, colour and all-day
 * flag to the provider.
 */
package app.astra.ui.calendar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.astra.MainActivity;
import app.astra.ui.common.Dict;
import app.astra.ui.common.GlassCardView;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Every view field below is assigned in onCreateView, so the render and dialog methods can only
 * run once that method has built the layout.
 */
public class CalendarFragment extends Fragment {

    /**
     * Fetched in onCreateView and read by every render method for colours and for choosing Russian
     * or English text through dict.isRu().
     */
    private ThemeManager themeManager;
    private Dict dict;
    
    /**
     * Column holding, in order, the header, permission banner, week strip, events section and
     * checklist section.
     */
    private LinearLayout mainLayout;
    private TextView dateTitle;
    /**
     * Emptied and refilled with seven day cells on each updateCalendarUI call.
     */
    private LinearLayout weekStrip;
    /**
     * Emptied and refilled by renderEvents, which also runs on its own when an event card is
     * tapped.
     */
    private LinearLayout eventsListContainer;
    /**
     * Emptied and refilled by renderTasks on each updateCalendarUI call.
     */
    private LinearLayout tasksListContainer;
    /**
     * Holds either the warning card or nothing; renderPermissionWarningBanner clears it and sets
     * its visibility on every call.
     */
    private FrameLayout permissionWarningCard;
    /**
     * Replaced with a new button each time the banner is drawn while permission is missing.
     */
    private Button permissionBtn;

    /**
     * The day the whole screen shows. Swipes and the month picker change this object in place,
     * while tapping a day cell replaces it with that cell's own Calendar.
     */
    private Calendar selectedDate = Calendar.getInstance();
    /**
     * Id of the single event card shown expanded, or null when all cards are collapsed; tapping a
     * card sets or clears it.
     */
    private String expandedEventId = null;

    /**
     * Source for listing, creating and deleting the events shown on this screen.
     */
    private LocalCalendarProvider provider = new LocalCalendarProvider();
    /**
     * Preferences file holding the checklist under the keys "tasks_set" and "tasks_order".
     */
    private SharedPreferences taskPrefs;
    /**
     * In-memory checklist whose order is both the display order and the order saveTasks writes.
     */
    private List<TaskItem> checklistTasks = new ArrayList<>();

    /**
     * One checklist entry; name and isDone are changed in place by the edit dialog and the
     * checkbox, and the id is what saveTasks and loadTasks use to keep order.
     */
    private static class TaskItem {
        String id;
        String name;
        boolean isDone;

        TaskItem(String id, String name, boolean isDone) {
            this.id = id;
            this.name = name;
            this.isDone = isDone;
        }

        /**
         * Joins the fields with '|'. Example: id "17", name "A|B", not done gives "17|A|B|false",
         * which deserialize reads back as name "A|B" because it cuts the name at the first and
         * last '|'.
         */
        String serialize() {
            return id + "|" + name + "|" + (isDone ? "true" : "false");
        }

        static TaskItem deserialize(String str) {
            // The id ends at the first '|' and the flag starts after the last, so a name may hold
            // '|'. Only a flag equal to "true" marks the task done. Example: "5|Call|true" gives
            // id "5", name "Call" and done.
            String[] parts = str.split("\\|", 3);
            // A string with fewer than two '|' cannot hold all three fields; the null makes
            // loadTasks skip that entry.
            if (parts.length < 3) return null;
            int last = str.lastIndexOf('|');
            return new TaskItem(parts[0], str.substring(parts[0].length() + 1, last), "true".equals(str.substring(last + 1)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These three lookups come first because loadTasks reads taskPrefs and the view-building
        // code below reads themeManager and dict.
        themeManager = ThemeManager.getInstance(requireContext());
        dict = Dict.getInstance(requireContext());
        taskPrefs = requireContext().getSharedPreferences("astra_calendar_tasks", Context.MODE_PRIVATE);

        // loadTasks clears the list first, so creating the view again does not duplicate tasks.
        loadTasks();

        // The FrameLayout stacks the particle view under the scroll view, so the particles stay
        // put while the content scrolls over them.
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(themeManager.getBg0());

        PixelParticlesView particles = new PixelParticlesView(requireContext());
        root.addView(particles, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The 120 dp bottom padding gives the scrolled content extra room below the checklist.
        mainLayout = new LinearLayout(requireContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(120));
        scrollView.addView(mainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 1. СТРОКА ЗАГОЛОВКА + КНОПКА НОВОЙ ВСТРЕЧИ
        LinearLayout headerLayout = new LinearLayout(requireContext());
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        mainLayout.addView(headerLayout);

        dateTitle = new TextView(requireContext());
        dateTitle.setTextColor(Color.WHITE);
        dateTitle.setTextSize(20f);
        dateTitle.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        dateTitle.setPadding(0, 0, dpToPx(8), 0);
        // Zero width with weight 1 lets the title take all space left by the add button, pushing
        // the button to the right edge.
        headerLayout.addView(dateTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Открытие окна выбора месяца (DatePicker) по нажатию на дату
        dateTitle.setOnClickListener(v -> showMonthPicker());

        Button addEventBtn = new Button(requireContext());
        addEventBtn.setText(dict.isRu() ? "+ Встреча" : "+ Event");
        addEventBtn.setTextSize(11f);
        addEventBtn.setTextColor(Color.WHITE);
        addEventBtn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        GradientDrawable addBg = new GradientDrawable();
        addBg.setColor(themeManager.getAccent1());
        addBg.setCornerRadius(dpToPx(8));
        addEventBtn.setBackground(addBg);
        // Opens the new-event dialog, which prefills its times from selectedDate.
        addEventBtn.setOnClickListener(v -> showNewEventDialog());
        headerLayout.addView(addEventBtn);

        // 2. БАННЕР ПРЕДУПРЕЖДЕНИЯ О РАЗРЕШЕНИЯХ
        permissionWarningCard = new FrameLayout(requireContext());
        LinearLayout.LayoutParams warnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        warnParams.topMargin = dpToPx(12);
        mainLayout.addView(permissionWarningCard, warnParams);
        renderPermissionWarningBanner();

        // 3. ЛЕНТА НЕДЕЛИ (Week Strip) с перелистыванием недель свайпом
        weekStrip = new LinearLayout(requireContext()) {
            // Where the current gesture began; set on ACTION_DOWN in onInterceptTouchEvent and
            // read again in onTouchEvent when the finger lifts.
            private float downX, downY;

            @Override
            public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
                switch (ev.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        downX = ev.getX();
                        downY = ev.getY();
                        break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        float dx = ev.getX() - downX;
                        float dy = ev.getY() - downY;
                        // A drag counts as a swipe once it is mostly sideways and longer than 12
                        // dp. Example: 20 dp across and 6 dp down takes the gesture; 6 dp across
                        // and 20 dp down leaves it to the ScrollView.
                        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > dpToPx(12)) {
                            if (getParent() != null) {
                                // Stops the enclosing ScrollView from intercepting the rest of
                                // this gesture, so a slightly diagonal swipe does not turn into a
                                // scroll.
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            // Returning true cancels the touch on the day cell under the finger
                            // and routes the remaining events to onTouchEvent below.
                            return true;
                        }
                        break;
                }
                return super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(android.view.MotionEvent ev) {
                if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
                    float deltaX = ev.getX() - downX;
                    // Only a lift more than 50 dp from the start changes the week; a shorter drag
                    // is consumed with no effect.
                    if (Math.abs(deltaX) > dpToPx(50)) {
                        if (deltaX < 0) {
                            // A leftward drag (negative deltaX) moves forward one week and a
                            // rightward drag moves back one; the weekday stays the same and
                            // Calendar carries the move across month and year ends.
                            selectedDate.add(Calendar.WEEK_OF_YEAR, 1);
                        } else {
                            selectedDate.add(Calendar.WEEK_OF_YEAR, -1);
                        }
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).triggerHapticFeedback(15, 60);
                        }
                        // Redraws the strip for the new week and reloads that day's events.
                        updateCalendarUI();
                        return true;
                    }
                }
                return true;
            }
        };
        weekStrip.setOrientation(LinearLayout.HORIZONTAL);
        weekStrip.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams stripParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stripParams.topMargin = dpToPx(14);
        stripParams.bottomMargin = dpToPx(16);
        // Empty here; updateCalendarUI fills it with the day cells.
        mainLayout.addView(weekStrip, stripParams);

        // 4. РАЗДЕЛ: ДНЕВНЫЕ СОБЫТИЯ
        TextView eventsTitle = new TextView(requireContext());
        eventsTitle.setText(dict.isRu() ? "События дня" : "Day Events");
        eventsTitle.setTextColor(Color.WHITE);
        eventsTitle.setTextSize(15f);
        eventsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mainLayout.addView(eventsTitle);

        // Filled by renderEvents with one card per event, or with a single status line.
        eventsListContainer = new LinearLayout(requireContext());
        eventsListContainer.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(eventsListContainer);

        // 5. СОБСТВЕННЫЙ ЧЕК-ЛИСТ ЗАДАЧ
        LinearLayout taskHeader = new LinearLayout(requireContext());
        taskHeader.setOrientation(LinearLayout.HORIZONTAL);
        taskHeader.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams thParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        thParams.topMargin = dpToPx(20);
        thParams.bottomMargin = dpToPx(8);
        // Header row with the checklist title on the left and a round add button on the right.
        mainLayout.addView(taskHeader, thParams);

        TextView tasksTitle = new TextView(requireContext());
        tasksTitle.setText(dict.isRu() ? "Чек-лист задач" : "Tasks Checklist");
        tasksTitle.setTextColor(Color.WHITE);
        tasksTitle.setTextSize(15f);
        tasksTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        taskHeader.addView(tasksTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button addTaskBtn = new Button(requireContext());
        addTaskBtn.setText("+");
        addTaskBtn.setTextSize(15f);
        addTaskBtn.setTextColor(Color.WHITE);
        addTaskBtn.setPadding(0, 0, 0, 0);
        GradientDrawable addTbg = new GradientDrawable();
        addTbg.setColor(Color.argb(80, 255, 255, 255));
        addTbg.setCornerRadius(999f);
        addTaskBtn.setBackground(addTbg);
        addTaskBtn.setOnClickListener(v -> showAddTaskDialog());
        taskHeader.addView(addTaskBtn, new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));

        // Filled by renderTasks with one card per task, or with an empty-list line.
        tasksListContainer = new LinearLayout(requireContext());
        tasksListContainer.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(tasksListContainer);

        // Runs last because it writes into dateTitle, weekStrip and both list containers, which
        // must all exist by now.
        updateCalendarUI();
        return root;
    }

    /**
     * Rebuilds the banner from the current READ_CALENDAR state each time it is called, so a
     * permission granted elsewhere hides it on the next redraw.
     */
    private void renderPermissionWarningBanner() {
        // Clears the previous card so repeated calls do not stack several banners.
        permissionWarningCard.removeAllViews();
        boolean hasPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // Red-tinted card with a message and a button asking for access.
            GlassCardView card = new GlassCardView(requireContext());
            card.setGlassColor(Color.argb(100, 80, 20, 20), Color.argb(80, 255, 120, 120));
            permissionWarningCard.addView(card);

            LinearLayout box = new LinearLayout(requireContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
            card.addView(box);

            TextView txt = new TextView(requireContext());
            txt.setText(dict.isRu() 
                ? "У Astra нет доступа к системному календарю. События не синхронизированы." 
                : "Astra has no access to system calendars. Local sync is disabled.");
            txt.setTextColor(Color.WHITE);
            txt.setTextSize(12f);
            box.addView(txt);

            permissionBtn = new Button(requireContext());
            permissionBtn.setText(dict.isRu() ? "Предоставить доступ" : "Allow Access");
            permissionBtn.setTextSize(11f);
            permissionBtn.setTextColor(Color.WHITE);
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setColor(Color.parseColor("#ff5555"));
            btnBg.setCornerRadius(dpToPx(6));
            permissionBtn.setBackground(btnBg);

            // Passes a callback to MainActivity; whenever MainActivity runs it, the card is hidden
            // and the screen reloads so the events appear.
            permissionBtn.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).checkAndRequestCalendarPermissions(() -> {
                        permissionWarningCard.setVisibility(View.GONE);
                        updateCalendarUI();
                    });
                }
            });

            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(36)
            );
            btnParams.topMargin = dpToPx(8);
            box.addView(permissionBtn, btnParams);

            // Shown only while permission is missing; the else branch hides the container so it
            // takes no space.
            permissionWarningCard.setVisibility(View.VISIBLE);
        } else {
            permissionWarningCard.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker on selectedDate; DatePickerDialog months run 0 to 11 like
     * Calendar.MONTH, so values pass through unchanged.
     */
    private void showMonthPicker() {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(
                requireContext(),
                (view, year, month, dayOfMonth) -> {
                    // Sets the fields on the existing selectedDate object, so its time of day is
                    // kept and only the day changes.
                    selectedDate.set(Calendar.YEAR, year);
                    selectedDate.set(Calendar.MONTH, month);
                    selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateCalendarUI();
                },
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    /**
     * Redraws the title, banner and week strip, then hands off to renderEvents and renderTasks;
     * most listeners on this screen end by calling it.
     */
    private void updateCalendarUI() {
        // Dialogs and the permission callback can fire after the fragment is detached, when
        // requireContext() would throw, so the redraw stops early.
        if (!isAdded()) return;

        // The pattern differs by language, but weekday and month names follow the device's default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat(dict.isRu() ? "EEEE, d MMMM" : "EEEE, MMM d", Locale.getDefault());
        dateTitle.setText(sdf.format(selectedDate.getTime()));

        renderPermissionWarningBanner();

        weekStrip.removeAllViews();
        
        // A copy, so walking back to Monday and forward through the week leaves selectedDate
        // untouched.
        Calendar temp = (Calendar) selectedDate.clone();
        int currentDayOfWeek = temp.get(Calendar.DAY_OF_WEEK);
        // MONDAY is 2 and SUNDAY is 1 in Calendar, so a Wednesday (4) gives offset -2. Sunday
        // would give +1 and land on the next Monday, so it is forced to -6 to reach the Monday
        // before.
        int offset = Calendar.MONDAY - currentDayOfWeek;
        if (currentDayOfWeek == Calendar.SUNDAY) offset = -6;
        // Adding days to DAY_OF_YEAR carries across month and year boundaries.
        temp.add(Calendar.DAY_OF_YEAR, offset);

        String[] weekDays;
        if (dict.isRu()) {
            // Labels start on Monday, matching temp, which now sits on the Monday of the selected
            // week.
            weekDays = new String[]{"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        } else {
            weekDays = new String[]{"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
        }

        for (int i = 0; i < 7; i++) {
            // Each cell needs its own copy: temp advances one day per loop, and a shared object
            // would leave every cell holding the last day.
            final Calendar cellDate = (Calendar) temp.clone();
            LinearLayout dayCell = new LinearLayout(requireContext());
            dayCell.setOrientation(LinearLayout.VERTICAL);
            dayCell.setGravity(android.view.Gravity.CENTER);
            dayCell.setPadding(dpToPx(6), dpToPx(10), dpToPx(6), dpToPx(10));

            // Comparing day of year together with year picks the selected cell even when the week
            // spans two years.
            boolean isSelected = (cellDate.get(Calendar.DAY_OF_YEAR) == selectedDate.get(Calendar.DAY_OF_YEAR) &&
                                  cellDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR));

            GradientDrawable dayBg = new GradientDrawable();
            dayBg.setCornerRadius(24f);
            if (isSelected) {
                dayBg.setColor(themeManager.getAccent1());
            } else {
                dayBg.setColor(Color.argb(40, 255, 255, 255));
            }
            dayCell.setBackground(dayBg);

            TextView dow = new TextView(requireContext());
            dow.setText(weekDays[i]);
            dow.setTextSize(10f);
            dow.setTextColor(isSelected ? Color.WHITE : themeManager.getInk2());
            dow.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            dayCell.addView(dow);

            TextView dn = new TextView(requireContext());
            dn.setText(String.valueOf(cellDate.get(Calendar.DAY_OF_MONTH)));
            dn.setTextSize(14f);
            dn.setTextColor(Color.WHITE);
            dn.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            dn.setTypeface(null, android.graphics.Typeface.BOLD);
            dn.setPadding(0, dpToPx(4), 0, 0);
            dayCell.addView(dn);

            // Tapping a cell makes that cell's Calendar the new selectedDate and redraws
            // everything for that day.
            dayCell.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).triggerHapticFeedback(15, 60);
                }
                selectedDate = cellDate;
                updateCalendarUI();
            });

            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            cellParams.rightMargin = dpToPx(4);
            weekStrip.addView(dayCell, cellParams);

            // Moves temp to the next day for the following cell.
            temp.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Events and tasks are redrawn after the strip, completing the full rebuild.
        renderEvents();
        renderTasks();
    }

    /**
     * Lists the selected day's events or a status line; it is also called alone when a card is
     * tapped, so it checks permission itself.
     */
    private void renderEvents() {
        eventsListContainer.removeAllViews();
        // Without READ_CALENDAR the provider is never asked and a single message line fills the
        // section.
        boolean hasPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            TextView errorTv = new TextView(requireContext());
            errorTv.setText(dict.isRu() ? "Нет доступа к календарю." : "Calendar permission not granted.");
            errorTv.setTextColor(themeManager.getInk3());
            errorTv.setTextSize(12f);
            errorTv.setPadding(0, dpToPx(16), 0, dpToPx(16));
            eventsListContainer.addView(errorTv);
            return;
        }

        // Start of the selected day, 00:00:00.000 local time.
        Calendar dayStart = (Calendar) selectedDate.clone();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);

        // End of the selected day, 23:59:59.999 local time, so the range covers the whole day and
        // nothing of the next.
        Calendar dayEnd = (Calendar) selectedDate.clone();
        dayEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayEnd.set(Calendar.MINUTE, 59);
        dayEnd.set(Calendar.SECOND, 59);
        dayEnd.set(Calendar.MILLISECOND, 999);

        // Asks the provider for events in the day's millisecond range; rows appear in the order
        // the provider returns them.
        List<CalendarAdapter.CalendarEvent> list = provider.listEvents(
                requireContext(),
                dayStart.getTimeInMillis(),
                dayEnd.getTimeInMillis()
        );

        // An empty result shows a centred placeholder instead of cards.
        if (list.isEmpty()) {
            TextView emptyTv = new TextView(requireContext());
            emptyTv.setText(dict.isRu() ? "Нет запланированных событий" : "No events scheduled");
            emptyTv.setTextColor(themeManager.getInk3());
            emptyTv.setTextSize(12f);
            emptyTv.setPadding(0, dpToPx(24), 0, dpToPx(24));
            emptyTv.setGravity(android.view.Gravity.CENTER);
            eventsListContainer.addView(emptyTv);
            return;
        }

        // Only the card whose id matches expandedEventId is drawn with its details and buttons.
        for (CalendarAdapter.CalendarEvent event : list) {
            boolean isExpanded = event.id.equals(expandedEventId);
            createEventRow(eventsListContainer, event, isExpanded);
        }
    }

    /**
     * Adds one event card to parent; with isExpanded set it also draws the location, a placeholder
     * block and the Join and Delete buttons.
     */
    private void createEventRow(LinearLayout parent, final CalendarAdapter.CalendarEvent event, boolean isExpanded) {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dpToPx(8);
        parent.addView(card, cardParams);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        card.addView(layout);

        // Times use the device's default time zone in 24-hour form, so an event from 9:00 to 10:30
        // reads "09:00 - 10:30"; all-day events show a label instead.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeStr = event.allDay
                ? (dict.isRu() ? "Весь день" : "All day")
                : (timeFormat.format(new Date(event.start)) + " - " + timeFormat.format(new Date(event.end)));

        TextView timeTxt = new TextView(requireContext());
        timeTxt.setText(timeStr);
        timeTxt.setTextColor(themeManager.getAccent1());
        timeTxt.setTextSize(12f);
        layout.addView(timeTxt);

        TextView titleTxt = new TextView(requireContext());
        titleTxt.setText(event.title);
        titleTxt.setTextColor(Color.WHITE);
        titleTxt.setTextSize(15f);
        titleTxt.setTypeface(null, android.graphics.Typeface.BOLD);
        layout.addView(titleTxt);

        // The description line appears only for a non-null, non-empty description, even on a
        // collapsed card.
        if (event.description != null && !event.description.isEmpty()) {
            TextView descTxt = new TextView(requireContext());
            descTxt.setText(event.description);
            descTxt.setTextColor(themeManager.getInk2());
            descTxt.setTextSize(12f);
            layout.addView(descTxt);
        }

        // Tapping the open card closes it and tapping any other opens that one, so at most one
        // card is ever expanded; only the event list is redrawn.
        card.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).triggerHapticFeedback(15, 60);
            }
            if (event.id.equals(expandedEventId)) {
                expandedEventId = null;
            } else {
                expandedEventId = event.id;
            }
            renderEvents();
        });

        // Details below the divider are built only for the expanded card.
        if (isExpanded) {
            View divider = new View(requireContext());
            divider.setBackgroundColor(themeManager.getLineColor());
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
            divParams.topMargin = dpToPx(8);
            divParams.bottomMargin = dpToPx(8);
            layout.addView(divider, divParams);

            // The location line appears only when one is set.
            if (event.location != null && !event.location.isEmpty()) {
                TextView locT = new TextView(requireContext());
                locT.setText("📍 " + event.location);
                locT.setTextColor(themeManager.getInk1());
                locT.setTextSize(12f);
                layout.addView(locT);
            }

            // A fixed 80 dp tinted block with a centred label layered on top through mapFrame; it
            // shows no map data.
            View mapMock = new View(requireContext());
            GradientDrawable mapBg = new GradientDrawable();
            mapMock.setMinimumHeight(dpToPx(80));
            mapBg.setColor(Color.argb(70, 0, 214, 184));
            mapBg.setCornerRadius(dpToPx(8));
            mapMock.setBackground(mapBg);
            LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80));
            mapParams.topMargin = dpToPx(8);
            mapParams.bottomMargin = dpToPx(12);

            TextView mapText = new TextView(requireContext());
            mapText.setText(dict.isRu() ? "📍 Превью интерактивной карты" : "📍 Interactive map preview");
            mapText.setTextColor(Color.WHITE);
            mapText.setGravity(android.view.Gravity.CENTER);
            mapText.setTextSize(11f);
            FrameLayout mapFrame = new FrameLayout(requireContext());
            mapFrame.addView(mapMock);
            mapFrame.addView(mapText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(mapFrame, mapParams);

            // Кнопки Join & Delete
            LinearLayout actionsLayout = new LinearLayout(requireContext());
            actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(actionsLayout);

            Button joinBtn = new Button(requireContext());
            joinBtn.setText(dict.isRu() ? "Войти" : "Join");
            joinBtn.setTextSize(11f);
            joinBtn.setTextColor(Color.WHITE);
            joinBtn.setPadding(0, 0, 0, 0);
            GradientDrawable jBg = new GradientDrawable();
            jBg.setColor(themeManager.getAccent1());
            jBg.setCornerRadius(dpToPx(6));
            joinBtn.setBackground(jBg);
            // Join only shows a short toast.
            joinBtn.setOnClickListener(v -> Toast.makeText(requireContext(), 
                    dict.isRu() ? "Подключение к встрече..." : "Connecting to meeting huddle...", 
                    Toast.LENGTH_SHORT).show());
            actionsLayout.addView(joinBtn, new LinearLayout.LayoutParams(0, dpToPx(34), 1f));

            Button deleteBtn = new Button(requireContext());
            deleteBtn.setText(dict.isRu() ? "Удалить" : "Delete");
            deleteBtn.setTextSize(11f);
            deleteBtn.setTextColor(Color.WHITE);
            deleteBtn.setPadding(0, 0, 0, 0);
            GradientDrawable dBg = new GradientDrawable();
            dBg.setColor(Color.parseColor("#ff5555"));
            dBg.setCornerRadius(dpToPx(6));
            deleteBtn.setBackground(dBg);
            // Asks for confirmation first; on confirm the event is deleted through the provider,
            // the expanded id is cleared and the full screen redraws.
            deleteBtn.setOnClickListener(v -> {
                new AlertDialog.Builder(requireContext())
                    .setTitle(dict.isRu() ? "Удалить событие?" : "Delete event?")
                    .setMessage(event.title)
                    .setPositiveButton(dict.remove(), (d, w) -> {
                        provider.deleteEvent(requireContext(), event.id);
                        expandedEventId = null;
                        updateCalendarUI();
                    })
                    .setNegativeButton(dict.isRu() ? "Отмена" : "Cancel", null)
                    .show();
            });
            LinearLayout.LayoutParams delParams = new LinearLayout.LayoutParams(0, dpToPx(34), 1f);
            delParams.leftMargin = dpToPx(8);
            actionsLayout.addView(deleteBtn, delParams);
        }
    }

    // --- ЧЕК-ЛИСТ ЗАДАЧ ---
    private void renderTasks() {
        // Rebuilds every task row from checklistTasks; an empty list shows a single placeholder
        // line.
        tasksListContainer.removeAllViews();
        if (checklistTasks.isEmpty()) {
            TextView emptyTv = new TextView(requireContext());
            emptyTv.setText(dict.isRu() ? "Список пуст" : "Checklist is empty");
            emptyTv.setTextColor(themeManager.getInk3());
            emptyTv.setTextSize(12f);
            emptyTv.setPadding(0, dpToPx(16), 0, dpToPx(16));
            emptyTv.setGravity(android.view.Gravity.CENTER);
            tasksListContainer.addView(emptyTv);
            return;
        }

        // Each row's listeners capture its index. That index stays correct because every change
        // below ends in updateCalendarUI, which rebuilds all rows with fresh indices.
        for (int i = 0; i < checklistTasks.size(); i++) {
            final int index = i;
            final TaskItem item = checklistTasks.get(index);

            GlassCardView card = new GlassCardView(requireContext());
            card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = dpToPx(6);
            tasksListContainer.addView(card, cardParams);

            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            layout.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
            card.addView(layout);

            // The click listener reads the box's new state into the task, saves, and redraws so
            // the strike-through matches.
            CheckBox box = new CheckBox(requireContext());
            box.setChecked(item.isDone);
            box.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).triggerHapticFeedback(15, 60);
                }
                item.isDone = box.isChecked();
                saveTasks();
                updateCalendarUI();
            });
            layout.addView(box);

            TextView text = new TextView(requireContext());
            text.setText(item.name);
            text.setTextColor(Color.WHITE);
            text.setTextSize(14f);
            text.setPadding(dpToPx(6), 0, 0, 0);
            // Done tasks are drawn struck through and dimmed.
            if (item.isDone) {
                text.setPaintFlags(text.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                text.setTextColor(themeManager.getInk3());
            }
            layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // Клик по тексту для редактирования
            text.setOnClickListener(v -> showEditTaskDialog(item));

            // Кнопки переупорядочивания (Стрелки вверх / вниз)
            if (index > 0) {
                // Shown only when index is above 0, so index - 1 below is never negative.
                ImageButton upBtn = new ImageButton(requireContext());
                upBtn.setImageResource(android.R.drawable.arrow_up_float);
                upBtn.setBackgroundColor(Color.TRANSPARENT);
                upBtn.setColorFilter(themeManager.getInk3());
                // Removes the task and reinserts it one place up. Example: [A, B, C] with up on C
                // (index 2) gives [A, B] then [A, C, B].
                upBtn.setOnClickListener(v -> {
                    checklistTasks.remove(index);
                    checklistTasks.add(index - 1, item);
                    saveTasks();
                    updateCalendarUI();
                });
                layout.addView(upBtn, new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)));
            }

            // Shown only for rows before the last, so index + 1 never passes the end of the
            // shortened list.
            if (index < checklistTasks.size() - 1) {
                ImageButton downBtn = new ImageButton(requireContext());
                downBtn.setImageResource(android.R.drawable.arrow_down_float);
                downBtn.setBackgroundColor(Color.TRANSPARENT);
                downBtn.setColorFilter(themeManager.getInk3());
                // Removes the task and reinserts it one place down. Example: [A, B, C] with down
                // on A (index 0) gives [B, C] then [B, A, C].
                downBtn.setOnClickListener(v -> {
                    checklistTasks.remove(index);
                    checklistTasks.add(index + 1, item);
                    saveTasks();
                    updateCalendarUI();
                });
                layout.addView(downBtn, new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)));
            }

            // Кнопка удаления типа крестика
            ImageButton delBtn = new ImageButton(requireContext());
            // The remove button is present on every row, including the only one.
            delBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            delBtn.setBackgroundColor(Color.TRANSPARENT);
            delBtn.setColorFilter(Color.parseColor("#ff5555"));
            // Removes by position, then saves and redraws so the remaining rows get new indices.
            delBtn.setOnClickListener(v -> {
                checklistTasks.remove(index);
                saveTasks();
                updateCalendarUI();
            });
            layout.addView(delBtn, new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
        }
    }

    /**
     * Prompts for a task name; an empty or all-whitespace name closes the dialog without adding
     * anything.
     */
    private void showAddTaskDialog() {
        EditText input = new EditText(requireContext());
        input.setHint(dict.isRu() ? "Купить продукты..." : "Buy groceries...");
        new AlertDialog.Builder(requireContext())
            .setTitle(dict.isRu() ? "Добавить задачу" : "Add Task")
            .setView(input)
            .setPositiveButton(dict.isRu() ? "Добавить" : "Add", (dialog, which) -> {
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    // The id is the current time in milliseconds as a string; new tasks go to the
                    // end of the list, not done.
                    checklistTasks.add(new TaskItem(String.valueOf(System.currentTimeMillis()), name, false));
                    saveTasks();
                    updateCalendarUI();
                }
            })
            .setNegativeButton(dict.isRu() ? "Отмена" : "Cancel", null)
            .show();
    }

    /**
     * Edits the name of the given task object in place; an empty or all-whitespace name leaves it
     * unchanged.
     */
    private void showEditTaskDialog(final TaskItem item) {
        EditText input = new EditText(requireContext());
        input.setText(item.name);
        new AlertDialog.Builder(requireContext())
            .setTitle(dict.isRu() ? "Редактировать задачу" : "Edit Task")
            .setView(input)
            .setPositiveButton(dict.isRu() ? "Сохранить" : "Save", (dialog, which) -> {
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    // item is the same object held in checklistTasks, so assigning here changes
                    // the list entry directly before it is saved.
                    item.name = name;
                    saveTasks();
                    updateCalendarUI();
                }
            })
            .setNegativeButton(dict.isRu() ? "Отмена" : "Cancel", null)
            .show();
    }

    /**
     * Rebuilds checklistTasks from preferences, or from three sample tasks when nothing has been
     * saved yet.
     */
    private void loadTasks() {
        checklistTasks.clear();
        // Null means the key was never written, which sends loading to the sample tasks in the
        // else branch.
        Set<String> set = taskPrefs.getStringSet("tasks_set", null);
        if (set != null) {
            for (String str : set) {
                // Entries that fail to parse are skipped.
                TaskItem item = TaskItem.deserialize(str);
                if (item != null) {
                    checklistTasks.add(item);
                }
            }
            // A string set keeps no order, so the ids' saved order puts the tasks back as arranged.
            List<String> order = java.util.Arrays.asList(taskPrefs.getString("tasks_order", "").split("\\|"));
            // Ids missing from the saved order get -1 and sort first; List.sort is stable, so such
            // tasks keep their set order among themselves. Example: order "3|1|" places task 3
            // before task 1.
            checklistTasks.sort((a, b) -> Integer.compare(order.indexOf(a.id), order.indexOf(b.id)));
        } else {
            // The samples stay in memory only; they are written the first time saveTasks runs.
            checklistTasks.add(new TaskItem("1", "Approve design tokens", true));
            checklistTasks.add(new TaskItem("2", "Prepare Android mockups", false));
            checklistTasks.add(new TaskItem("3", "Send investor updates", false));
        }
    }

    /**
     * Writes the checklist as a set of serialized tasks plus a separate order string, because a
     * string set keeps no order.
     */
    private void saveTasks() {
        Set<String> set = new HashSet<>();
        StringBuilder order = new StringBuilder();
        for (TaskItem item : checklistTasks) {
            set.add(item.serialize());
            // Each id is followed by '|', so ids 3 and 1 give "3|1|"; split in loadTasks drops the
            // trailing empty piece.
            order.append(item.id).append('|');
        }
        // apply() saves in the background, so the in-memory list is already up to date when the
        // redraw that follows reads it.
        taskPrefs.edit().putStringSet("tasks_set", set).putString("tasks_order", order.toString()).apply();
    }

    // --- ДИАЛОГ СОЗДАНИЯ МЕРОПРИЯТИЯ ---
    private void showNewEventDialog() {
        // Builds a scrollable form for a new event; only the title, times, all-day flag, location,
        // description and colour reach the event that is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16));
        scroll.addView(container);

        // Big bold heading inside the form, drawn with the helper below.
        TextView diagTitle = createTextView(dict.isRu() ? "Новое событие" : "New Event", 18f, Color.WHITE, true);
        diagTitle.setPadding(0, 0, 0, dpToPx(12));
        container.addView(diagTitle);

        // 1. Название встречи
        container.addView(createSectionLabel(dict.isRu() ? "НАЗВАНИЕ" : "TITLE"));
        EditText titleEdit = new EditText(requireContext());
        titleEdit.setHint(dict.isRu() ? "Встреча по дизайну" : "Design Alignment Meeting");
        titleEdit.setTextColor(Color.WHITE);
        // Asks for input focus on the title field when the dialog opens.
        titleEdit.requestFocus();
        container.addView(titleEdit);

        // Дефолтные значения времени
        Calendar startTime = (Calendar) selectedDate.clone();
        // Defaults are 09:00 to 10:00 on the selected day, built on copies so the pickers never
        // move selectedDate.
        startTime.set(Calendar.HOUR_OF_DAY, 9);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        Calendar endTime = (Calendar) selectedDate.clone();
        endTime.set(Calendar.HOUR_OF_DAY, 10);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // 2. Время старта и окончания (с валидацией!)
        container.addView(createSectionLabel(dict.isRu() ? "ВРЕМЯ СТАРТА И ОКОНЧАНИЯ" : "START & END TIMING"));
        LinearLayout timeRow = new LinearLayout(requireContext());
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(timeRow);

        // Both buttons show their times as HH:mm and are relabelled as the pickers change them.
        Button startBtn = new Button(requireContext());
        Button endBtn = new Button(requireContext());
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        startBtn.setText(tf.format(startTime.getTime()));
        endBtn.setText(tf.format(endTime.getTime()));

        startBtn.setOnClickListener(v -> {
            // Opens a 24-hour time picker; the chosen hour and minute are set on startTime while
            // its date stays the selected day.
            new android.app.TimePickerDialog(requireContext(), (view, h, m) -> {
                startTime.set(Calendar.HOUR_OF_DAY, h);
                startTime.set(Calendar.MINUTE, m);
                startBtn.setText(tf.format(startTime.getTime()));
                // Валидация: если конец раньше старта, дефолтно смещаем конец на +1 час
                if (endTime.before(startTime)) {
                    // Moves the end to one hour after the new start. A start of 23:30
                    // therefore gives an end of 00:30 on the following day.
                    endTime.setTimeInMillis(startTime.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
                    // Relabels the end button so it matches the moved end time.
                    endBtn.setText(tf.format(endTime.getTime()));
                }
            }, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), true).show();
        });

        endBtn.setOnClickListener(v -> {
            new android.app.TimePickerDialog(requireContext(), (view, h, m) -> {
                // Remembered so a refused choice can be undone.
                long previousEnd = endTime.getTimeInMillis();
                // Only the hour and minute change, on whatever date endTime already holds. After a
                // start of 23:30 moved the end to 00:30 the next day, choosing 01:00 keeps it on
                // that next day.
                endTime.set(Calendar.HOUR_OF_DAY, h);
                endTime.set(Calendar.MINUTE, m);
                // Валидация: конец не может быть раньше старта
                if (endTime.before(startTime)) {
                    // The refused end is not kept; the event keeps the end the button shows.
                    endTime.setTimeInMillis(previousEnd);
                    Toast.makeText(requireContext(), 
                        dict.isRu() ? "Конец встречи не может быть раньше начала!" : "End time must be after start time!", 
                        Toast.LENGTH_SHORT).show();
                } else {
                    endBtn.setText(tf.format(endTime.getTime()));
                }
            }, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), true).show();
        });

        // One weighted LayoutParams serves both buttons, so they split the row evenly.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        startBtn.setLayoutParams(btnParams);
        endBtn.setLayoutParams(btnParams);
        timeRow.addView(startBtn);
        timeRow.addView(endBtn);

        // Переключатель "ВЕСЬ ДЕНЬ" (All-Day toggle)
        SwitchCompat allDaySwitch = new SwitchCompat(requireContext());
        allDaySwitch.setText(dict.isRu() ? "Весь день" : "All-Day");
        allDaySwitch.setTextColor(Color.WHITE);
        // Hiding the time buttons does not reset startTime and endTime; they are still passed with
        // the all-day flag when saving.
        allDaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            startBtn.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            endBtn.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        });
        container.addView(allDaySwitch);

        // 3. Поле локации + кнопка подстановки фиксированных координат
        container.addView(createSectionLabel(dict.isRu() ? "ЛОКАЦИЯ" : "LOCATION"));
        EditText locEdit = new EditText(requireContext());
        locEdit.setHint(dict.isRu() ? "Офис, Переговорная 1" : "Office HQ, Room 101");
        locEdit.setTextColor(Color.WHITE);
        container.addView(locEdit);

        LinearLayout locActions = new LinearLayout(requireContext());
        locActions.setOrientation(LinearLayout.HORIZONTAL);
        locActions.setGravity(android.view.Gravity.CENTER_VERTICAL);
        container.addView(locActions);

        Button useCurrentBtn = new Button(requireContext());
        useCurrentBtn.setText(dict.isRu() ? "Текущая геопозиция" : "Use Current Location");
        useCurrentBtn.setTextSize(10f);
        useCurrentBtn.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        // Fills the location field with a fixed text string.
        useCurrentBtn.setOnClickListener(v -> {
            locEdit.setText("55.7558° N, 37.6173° E (Moscow HQ)");
        });
        locActions.addView(useCurrentBtn);

        // 4. Заметки (краткое описание)
        container.addView(createSectionLabel(dict.isRu() ? "ОПИСАНИЕ" : "DESCRIPTION"));
        EditText descEdit = new EditText(requireContext());
        descEdit.setHint(dict.isRu() ? "Краткое описание встречи..." : "Event briefing notes...");
        descEdit.setTextColor(Color.WHITE);
        descEdit.setMinLines(2);
        container.addView(descEdit);

        // 5. Список участников
        container.addView(createSectionLabel(dict.isRu() ? "УЧАСТНИКИ" : "PARTICIPANTS"));
        EditText partEdit = new EditText(requireContext());
        partEdit.setHint(dict.isRu() ? "user1@mail.example, user2@mail.example" : "user3@mail.example, partners@company.example");
        partEdit.setTextColor(Color.WHITE);
        container.addView(partEdit);

        // 6. Напоминание (Reminder alerts)
        container.addView(createSectionLabel(dict.isRu() ? "НАПОМИНАНИЕ" : "REMINDER ALERT"));
        Spinner reminderSpinner = new Spinner(requireContext());
        String[] reminders = dict.isRu()
            ? new String[]{"Во время события", "За 15 минут", "За 1 час", "За 1 день"}
            : new String[]{"At time of event", "15 minutes before", "1 hour before", "1 day before"};
        ArrayAdapter<String> remAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, reminders);
        remAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderSpinner.setAdapter(remAdapter);
        container.addView(reminderSpinner);

        // 7. Повторы (RRULE configuration)
        container.addView(createSectionLabel(dict.isRu() ? "ПОВТОРЕНИЕ" : "REPEAT (RRULE)"));
        Spinner rruleSpinner = new Spinner(requireContext());
        String[] rules = dict.isRu() 
            ? new String[]{"Одиночное событие", "Каждый день", "Каждую неделю", "Каждый месяц"} 
            : new String[]{"Single event", "Daily repeat", "Weekly repeat", "Monthly repeat"};
        ArrayAdapter<String> rruleAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, rules);
        rruleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rruleSpinner.setAdapter(rruleAdapter);
        container.addView(rruleSpinner);

        // 8. Выбор аккаунта (account sync options)
        container.addView(createSectionLabel(dict.isRu() ? "СИНХРОНИЗАЦИЯ С АККАУНТОМ" : "CALENDAR ACCOUNT"));
        Spinner accountSpinner = new Spinner(requireContext());
        String[] accounts = new String[]{"Local Calendar", "Google Account", "iCloud (CalDAV)", "Outlook Account"};
        ArrayAdapter<String> accAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, accounts);
        accAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accAdapter);
        container.addView(accountSpinner);

        // 9. Цветовая метка (Color tag indicator)
        container.addView(createSectionLabel(dict.isRu() ? "ЦВЕТОВАЯ МЕТКА" : "COLOR TAG"));
        // Horizontal group of colour dots; the group keeps only one checked at a time.
        RadioGroup colorGroup = new RadioGroup(requireContext());
        colorGroup.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(colorGroup);
        int[] colors = {
            Color.MAGENTA,
            Color.CYAN,
            Color.RED,
            Color.YELLOW,
            Color.GREEN,
            Color.BLUE
        };
        for (int i = 0; i < colors.length; i++) {
            RadioButton dot = new RadioButton(requireContext());
            // Removing the radio circle leaves the oval background as the visible dot.
            dot.setButtonDrawable(null);
            GradientDrawable dotDrawable = new GradientDrawable();
            dotDrawable.setShape(GradientDrawable.OVAL);
            dotDrawable.setColor(colors[i]);
            dotDrawable.setSize(dpToPx(24), dpToPx(24));
            dot.setBackground(dotDrawable);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(dpToPx(24), dpToPx(24));
            layoutParams.rightMargin = dpToPx(8);
            dot.setLayoutParams(layoutParams);
            colorGroup.addView(dot);
            // The first dot, magenta, starts checked so a colour is always selected.
            if (i == 0) dot.setChecked(true); // Default magenta
        }

        builder.setView(scroll);
        // Registered with a null listener only so the button exists; its real handler is attached
        // after show().
        builder.setPositiveButton(dict.isRu() ? "Сохранить" : "Save", null);
        builder.setNegativeButton(dict.isRu() ? "Отмена" : "Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The Save handler is set only after show(), because getButton returns null before the
        // dialog exists. Replacing the listener this way keeps the dialog open when the title
        // check fails, since the builder's default handler would dismiss it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The title is the only required field.
            String title = titleEdit.getText().toString().trim();
            if (title.isEmpty()) {
                Toast.makeText(requireContext(), dict.isRu() ? "Введите название!" : "Title cannot be empty!", Toast.LENGTH_SHORT).show();
                // Returning without dismissing keeps the dialog and what was typed in it.
                return;
            }

            boolean isAllDay = allDaySwitch.isChecked();
            String location = locEdit.getText().toString().trim();
            String desc = descEdit.getText().toString().trim();
            // Сборка Color tag
            int selectedColor = colors[0];
            for (int i = 0; i < colors.length; i++) {
                RadioButton rb = (RadioButton) colorGroup.getChildAt(i);
                if (rb != null && rb.isChecked()) {
                    selectedColor = colors[i];
                    break;
                }
            }

            // Passes null as the id for the new event, with the start and end in milliseconds as
            // chosen in the pickers.
            CalendarAdapter.CalendarEvent newEvent = new CalendarAdapter.CalendarEvent(
                    null,
                    title,
                    desc,
                    location,
                    startTime.getTimeInMillis(),
                    endTime.getTimeInMillis(),
                    selectedColor,
                    isAllDay
            );

            // Only a successful write closes the dialog and redraws the screen so the new event
            // can appear.
            if (provider.createEvent(requireContext(), newEvent)) {
                Toast.makeText(requireContext(), 
                        dict.isRu() ? "Событие добавлено" : "Event created successfully", 
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                updateCalendarUI();
            } else {
                // On failure the dialog stays open with its input so saving can be tried again.
                Toast.makeText(requireContext(), 
                        dict.isRu() ? "Ошибка записи в календарь. Проверьте права." : "Failed to write event. Verify calendar permission.", 
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Small bold dimmed caption used above each field in the new-event form, with 12 dp above and
     * 4 dp below.
     */
    private TextView createSectionLabel(String text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextSize(11f);
        tv.setTextColor(themeManager.getInk3());
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(0, dpToPx(12), 0, dpToPx(4));
        return tv;
    }

    /**
     * Plain TextView helper; bold is applied only when isBold is set.
     */
    private TextView createTextView(String text, float sizeSp, int color, boolean isBold) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        if (isBold) {
            tv.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        return tv;
    }

    /**
     * Converts dp to whole pixels using the screen density, rounding to the nearest value.
     * Example: at density 2.75, 50 dp is 137.5 and rounds to 138 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
