/*
 * Checks the routines screen reached through bottom tab id 4: a disabled routine refuses to run
 * with a toast, an enabled one shows a progress bar that advances until a completion toast and can
 * be cancelled by a second tap, and the switch, up/down buttons and step chips change what runs
 * and in what order. Time is advanced with idleFor, since the progress moves only as the main
 * looper's clock goes forward.
 */
package app.astra.ui.automations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.astra.AstraTestBase;
import app.astra.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AutomationsFragmentTest extends AstraTestBase {

    /**
     * The four routine titles in their starting order.
     */
    private static final List<String> NAMES = List.of("Morning Routine", "Focus Mode", "Drive Home", "Night Wind-Down");

    private void openRoutines() {
        launch();
        ((BottomNavigationView) activity.findViewById(MainActivity.BOTTOM_NAV_ID)).setSelectedItemId(4);
        idle();
    }

    private List<ProgressBar> progressBars() {
        return findAll(root(), ProgressBar.class);
    }

    /**
     * Returns matching texts in view-tree order, so list equality checks display order; hidden
     * texts are left out and duplicates appear twice.
     */
    private List<String> texts(List<String> among) {
        List<String> out = new ArrayList<>();
        for (View v : findAll(root(), v -> v instanceof TextView && among.contains(((TextView) v).getText().toString()))) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The header row of a routine's card: title column, switch, and the up and down buttons. */
    private ViewGroup header(String routine) {
        // Two levels up from the title text is the header row, so its child 2 is the group holding
        // the up and down buttons.
        return (ViewGroup) withText(routine).get(0).getParent().getParent();
    }

    @Test
    public void disabledRoutineRefusesToRun() {
        openRoutines();
        tap("Drive Home");
        assertEquals("Enable the routine first!", ShadowToast.getTextOfLatestToast());
        assertTrue(progressBars().isEmpty());
    }

    @Test
    public void enabledRoutineRunsThroughItsStepsAndCanBeCancelled() {
        openRoutines();
        tap("Morning Routine");
        // 1 500 ms in, the routine must be mid-run, its progress strictly between 0 and 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        int progress = progressBars().get(0).getProgress();
        assertTrue(progress > 0 && progress < 100);
        // Another 3 s, 4.5 s in all, must be enough for it to finish and remove the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Morning Routine completed!", ShadowToast.getTextOfLatestToast());
        assertTrue(progressBars().isEmpty());

        tap("Focus Mode");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A second tap 300 ms after the start cancels the run.
        tap("Focus Mode");
        assertEquals("Routine execution cancelled", ShadowToast.getTextOfLatestToast());
        // After the run time has passed, no completion toast follows: the latest toast is still
        // the cancel message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(progressBars().isEmpty());
        assertEquals("Routine execution cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchReorderButtonsAndStepChipsRearrange() {
        openRoutines();
        // Turning the switch on lets the next tap start the run, shown by one progress bar.
        findAll(header("Drive Home"), SwitchCompat.class).get(0).performClick();
        idle();
        tap("Drive Home");
        assertEquals(1, progressBars().size());

        ViewGroup order = (ViewGroup) header("Focus Mode").getChildAt(2);
        // Focus Mode moves up from second to first.
        order.getChildAt(0).performClick(); // up
        idle();
        assertEquals(List.of("Focus Mode", "Morning Routine", "Drive Home", "Night Wind-Down"), texts(NAMES));
        ((ViewGroup) header("Drive Home").getChildAt(2)).getChildAt(1).performClick(); // down
        idle();
        assertEquals(List.of("Focus Mode", "Morning Routine", "Night Wind-Down", "Drive Home"), texts(NAMES));

        // Tapping a step chip moves it; the expected list shows its new place, second after Music.
        tap("Lights 40%");
        assertEquals(List.of("Music", "Lights 40%", "Coffee Brew", "Weather Forecast"),
                texts(List.of("Lights 40%", "Music", "Coffee Brew", "Weather Forecast")));
    }
}
