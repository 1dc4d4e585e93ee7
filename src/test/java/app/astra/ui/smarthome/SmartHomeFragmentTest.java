/*
 * Drives the smart-home screen's custom views with synthetic touch events and reads the results
 * from a private field, drawable colours and toasts. The dial's temperature is read by reflection
 * from SmartHomeFragment's float field climateTemp, so the test depends on that field's name and
 * type. Touches go straight to dispatchTouchEvent in the view's own coordinates. To check that a
 * drag on the dial is not taken by the scrolling parent, they go in page coordinates instead.
 */
package app.astra.ui.smarthome;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;

import app.astra.AstraTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmartHomeFragmentTest extends AstraTestBase {

    private void openSmartHome() {
        launch();
        tap("Умный дом");
    }

    private View viewOf(String simpleName) {
        // Matches on the class's simple name, so the custom view classes need not be imported.
        return findAll(root(), v -> v.getClass().getSimpleName().equals(simpleName)).get(0);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Sends a single event whose down time and event time are equal, with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static int colorOf(View v) {
        // Reads the fill as the default colour of the GradientDrawable's colour list; any other
        // background type would fail the cast.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    private float temperature() throws Exception {
        java.lang.reflect.Field f = SmartHomeFragment.class.getDeclaredField("climateTemp");
        f.setAccessible(true);
        return f.getFloat(current());
    }

    @Test
    public void dialSetsHalfDegreeStepsAndPinsTheGapToTheNearerEnd() throws Exception {
        openSmartHome();
        View dial = viewOf("ThermostatDialView");
        // r is half the distance from the centre to the edge, a quarter of a square dial's width.
        float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f, r = cx / 2f;
        // Straight right of centre: 225° along the 270° arc, 27.67°, snapped to 27.5°.
        touch(dial, MotionEvent.ACTION_DOWN, cx + r, cy);
        assertEquals(27.5f, temperature(), 0f);
        // In the gap below the dial: right of the bottom pins to the top end, left of it to the bottom end.
        touch(dial, MotionEvent.ACTION_MOVE, cx + r * 0.1f, cy + r);
        // Both points in the gap lie just below centre, about 5.7° either side of straight down,
        // so they pin to 30 and 16, the ends of the range.
        assertEquals(30f, temperature(), 0f);
        touch(dial, MotionEvent.ACTION_MOVE, cx - r * 0.1f, cy + r);
        assertEquals(16f, temperature(), 0f);
        touch(dial, MotionEvent.ACTION_UP, cx - r * 0.1f, cy + r);

        // A vertical drag along the dial, which sits in the scrolling page, stays with the dial.
        View page = findAll(root(), ScrollView.class).get(0);
        int[] at = new int[2], pageAt = new int[2];
        dial.getLocationInWindow(at);
        page.getLocationInWindow(pageAt);
        // Moves the dial's left point (cx - r, cy) into the ScrollView's coordinates by
        // subtracting the two window positions.
        float left = at[0] - pageAt[0] + cx - r, top = at[1] - pageAt[1] + cy;
        touch(page, MotionEvent.ACTION_DOWN, left, top - r * 0.5f);
        // Half a radius above that point lies about 71.6° along the arc, giving 16 + 14 × 71.6 /
        // 270 ≈ 19.71, snapped to 19.5. Half a radius below is about 18.4°, giving ≈ 16.96,
        // snapped to 17.
        assertEquals(19.5f, temperature(), 0f);
        touch(page, MotionEvent.ACTION_MOVE, left, top + r * 0.5f);
        assertEquals(17f, temperature(), 0f);
        touch(page, MotionEvent.ACTION_UP, left, top + r * 0.5f);
    }

    @Test
    public void dragOnTheColourStripRecoloursThePreview() {
        openSmartHome();
        View strip = viewOf("ColorStripView");
        touch(strip, MotionEvent.ACTION_DOWN, strip.getWidth() / 2f, strip.getHeight() / 2f);
        // The preview is the second child of the row holding the "ПОДСВЕТКА RGB" label; touching
        // the strip's midpoint gives cyan.
        View preview = ((ViewGroup) withText("ПОДСВЕТКА RGB").get(0).getParent()).getChildAt(1);
        assertEquals(Color.CYAN, colorOf(preview));
    }

    @Test
    public void sceneButtonNamesItsScene() {
        openSmartHome();
        tap("Кино");
        assertEquals("Scene activated: Кино", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceSwitchRecoloursItsIndicator() {
        openSmartHome();
        // The row is the label's grandparent, and the row's first child is the status indicator.
        ViewGroup row = (ViewGroup) withText("Smart TV").get(0).getParent().getParent();
        View indicator = row.getChildAt(0);
        findAll(row, SwitchCompat.class).get(0).performClick();
        // Switching on paints the accent colour, and switching off returns the translucent
        // argb(26, 180, 190, 255).
        assertEquals(Color.parseColor("#7c5cff"), colorOf(indicator));
        findAll(row, SwitchCompat.class).get(0).performClick();
        assertEquals(Color.argb(26, 180, 190, 255), colorOf(indicator));
    }
}
