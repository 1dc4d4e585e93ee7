/*
 * Clears the app's singletons before every test, registers a calendar content provider under the
 * system calendar authority, starts an AiServerStub and points the freshly built API manager at it
 * with a saved token; after each test the server and the provider are shut down. Subclasses call
 * launch() to run MainActivity through its lifecycle, then drive the UI through findAll, withText,
 * shows and tap, which search only visible views. idle() runs main-looper work that is already
 * due, and waitUntil() repeats it until a condition holds.
 */
package app.astra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.astra.api.ChatHistoryManager;
import app.astra.api.IoNetApiManager;
import app.astra.stubs.AiServerStub;
import app.astra.stubs.CalendarProviderStub;
import app.astra.ui.common.Dict;
import app.astra.ui.common.ThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts the app as Launch does, against the stand-ins, with fresh singletons for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AstraTestBase {

    /**
     * The same key is given to the server stub and saved as the app's token.
     */
    protected static final String KEY = "test-key";
    protected AiServerStub server;
    private CalendarProviderStub calendar;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        // The app's singletons outlive a Robolectric test; each test starts with none.
        for (Class<?> c : new Class<?>[]{Dict.class, ThemeManager.class, IoNetApiManager.class, ChatHistoryManager.class}) {
            // Each listed class needs a static field named exactly instance; otherwise
            // getDeclaredField throws and every test fails in setup.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The receiver is null because the field is static.
            f.set(null, null);
        }
        // Content-resolver calls on CalendarContract URIs are served by this provider, which the
        // calendar tests both query and write through.
        calendar = Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        server = new AiServerStub(KEY, IoNetApiManager.DEFAULT_MODEL, "small-model");
        // api() builds a new manager here because its instance was cleared above, so the base URL
        // and token are in place before any launch.
        api().setBaseUrl(server.baseUrl());
        api().saveToken("Test", KEY, true);
    }

    @After
    public void stopHost() {
        server.stop();
        calendar.shutdown();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static IoNetApiManager api() {
        return IoNetApiManager.getInstance(app());
    }

    protected static ChatHistoryManager chats() {
        return ChatHistoryManager.getInstance(app());
    }

    protected MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible; each call builds a new
        // activity and replaces controller and activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs only tasks already due on the main looper; delayed posts need idleFor with a
        // duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for the server's replies. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline of 10 000 ms; each round idles the looper, checks the condition,
        // then sleeps 20 ms so work off the looper can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // fail() throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(MainActivity.FRAGMENT_CONTAINER_ID);
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    protected static List<View> findAll(View view, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with its whole subtree; the parent is
        // tested before its children, so matches come in depth-first pre-order, which the tests
        // use as display order.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (test.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(findAll(g.getChildAt(i), test));
        }
        return out;
    }

    protected static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        // isInstance also accepts subclasses of the given type.
        for (View v : findAll(view, type::isInstance)) out.add(type.cast(v));
        return out;
    }

    /** The visible TextViews whose text is exactly this. */
    protected List<View> withText(String text) {
        // Compares the whole text, so partial matches are not found; Buttons match too, being
        // TextViews.
        return findAll(root(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    protected boolean shows(String text) {
        return !withText(text).isEmpty();
    }

    /** Clicks the first view showing this text, or the nearest parent that takes clicks. */
    protected void tap(String text) {
        List<View> found = withText(text);
        if (found.isEmpty()) fail("not on screen: " + text);
        View v = found.get(0);
        // Climbs from the matched text to the nearest ancestor with a click listener, since labels
        // often sit inside a clickable row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
            assertNotNull("nothing clickable around " + text, v);
        }
        // Idling right after the click lets the screen apply what the click posted.
        v.performClick();
        idle();
    }
}
