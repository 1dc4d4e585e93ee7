/*
 * Shows a scrollable list of automation routines as cards and simulates running them with timed
 * progress on the main thread. The Routine objects in routines hold all routine state. Each tap,
 * toggle, reorder or progress tick changes that state and then calls renderRoutines, which throws
 * away and rebuilds every card below the two header texts. simulateRoutineRunning posts a
 * self-reposting runnable tagged with its routine as the handler token, so the card tap and the
 * switch can drop that routine's pending tick. onDestroyView clears every pending tick.
 * onCreateView must run before any rendering, because it sets themeManager and mainLayout.
 */
package app.astra.ui.automations;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.astra.MainActivity;
import app.astra.ui.common.GlassCardView;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutomationsFragment extends Fragment {

    /**
     * Set in onCreateView. renderRoutines and createReorderButton read all their colors from it.
     */
    private ThemeManager themeManager;
    /**
     * Children 0 and 1 are the title and subtitle, followed by one card per routine.
     * renderRoutines relies on that fixed count of two when it clears old cards.
     */
    private LinearLayout mainLayout;
    /**
     * Bound to the main looper, so progress ticks run on the UI thread and may touch views
     * directly. Ticks are posted with their Routine as the token, so they can be removed per
     * routine.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Mutable routine state. isRunning, currentProgress (0 to 100) and activeStepIndex (-1 when
     * idle) change together, and are reset together on cancel, disable, completion or when the
     * view is destroyed.
     */
    private static class Routine {
        String id;
        String name;
        String trigger;
        boolean isEnabled;
        List<String> steps;

        boolean isRunning = false;
        int currentProgress = 0;
        int activeStepIndex = -1;

        Routine(String id, String name, String trigger, boolean isEnabled, String[] steps) {
            this.id = id;
            this.name = name;
            this.trigger = trigger;
            this.isEnabled = isEnabled;
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
            // step chips reorder steps with remove and add.
            this.steps = new ArrayList<>(Arrays.asList(steps));
        }
    }

    /**
     * A field of the fragment rather than of the view, so it outlives onDestroyView. List order is
     * display order, and the reorder buttons change it in place.
     */
    private List<Routine> routines = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before renderRoutines runs, since every card reads its colors from it.
        themeManager = ThemeManager.getInstance(requireContext());

        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(themeManager.getBg0());

        PixelParticlesView particles = new PixelParticlesView(requireContext());
        root.addView(particles, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        mainLayout = new LinearLayout(requireContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(96));
        scrollView.addView(mainLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        // Title
        TextView header = new TextView(requireContext());
        header.setText("Routines");
        header.setTextColor(Color.WHITE);
        header.setTextSize(20f);
        header.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        mainLayout.addView(header);

        TextView subHeader = new TextView(requireContext());
        subHeader.setText("Astra runs your habits automatically");
        subHeader.setTextColor(themeManager.getInk2());
        subHeader.setTextSize(13f);
        subHeader.setPadding(0, dpToPx(4), 0, dpToPx(14));
        mainLayout.addView(subHeader);

        // Default routines
        if (routines.isEmpty()) {
            routines.add(new Routine("1", "Morning Routine", "Alarm 07:00", true, new String[]{"Lights 40%", "Music", "Coffee Brew", "Weather Forecast"}));
            routines.add(new Routine("2", "Focus Mode", "When entering office", true, new String[]{"DND on", "Chill Beats", "Studio Lights"}));
            routines.add(new Routine("3", "Drive Home", "Geo Trigger · 18:00", false, new String[]{"GPS Navigation", "AC set to 21C", "Play Podcast"}));
            routines.add(new Routine("4", "Night Wind-Down", "Time: 23:30", true, new String[]{"Close Blinds", "Main Lights Off", "White Noise"}));
        }

        // Builds the first set of cards. Later calls come only from listeners and ticks.
        renderRoutines();

        return root;
    }

    /**
     * Rebuilds the whole list from routine state instead of patching views. Because of this, each
     * listener only has to mutate state and call this method, and the values captured at render
     * time, such as idx and stepIdx, are refreshed on every change.
     */
    private void renderRoutines() {
        // Clear previous list items (except headers)
        while (mainLayout.getChildCount() > 2) {
            mainLayout.removeViewAt(2);
        }

        for (Routine r : routines) {
            // Each listener below captures r, so taps keep working on the same Routine object
            // after the list is reordered.
            GlassCardView card = new GlassCardView(requireContext());
            card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.bottomMargin = dpToPx(12);
            mainLayout.addView(card, cardParams);

            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
            card.addView(layout);

            // Routine headerLayout row
            LinearLayout headerLayout = new LinearLayout(requireContext());
            headerLayout.setOrientation(LinearLayout.HORIZONTAL);
            headerLayout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(headerLayout);

            LinearLayout titleLayout = new LinearLayout(requireContext());
            titleLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.addView(titleLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView nameTxt = new TextView(requireContext());
            nameTxt.setText(r.name);
            nameTxt.setTextColor(Color.WHITE);
            nameTxt.setTextSize(15f);
            nameTxt.setTypeface(null, Typeface.BOLD);
            titleLayout.addView(nameTxt);

            TextView trigTxt = new TextView(requireContext());
            trigTxt.setText("⚡ " + r.trigger);
            trigTxt.setTextColor(themeManager.getInk2());
            trigTxt.setTextSize(11f);
            trigTxt.setPadding(0, dpToPx(2), 0, 0);
            titleLayout.addView(trigTxt);

            // Clicking card triggers simulation
            card.setOnClickListener(v -> {
                // A disabled routine never starts; the tap only shows a toast.
                if (!r.isEnabled) {
                    Toast.makeText(requireContext(), "Enable the routine first!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tapping a running routine cancels it and drops its pending tick, so a quick
                // second tap starts one chain only.
                if (r.isRunning) {
                    handler.removeCallbacksAndMessages(r);
                    r.isRunning = false;
                    r.currentProgress = 0;
                    r.activeStepIndex = -1;
                    renderRoutines();
                    Toast.makeText(requireContext(), "Routine execution cancelled", Toast.LENGTH_SHORT).show();
                } else {
                    // Haptic feedback only fires when the host activity is a MainActivity. Any
                    // other host still starts the run, just without feedback.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).triggerHapticFeedback(15L, 60);
                    }
                    simulateRoutineRunning(r);
                }
            });

            // Enable / Disable switch
            androidx.appcompat.widget.SwitchCompat switchBtn = new androidx.appcompat.widget.SwitchCompat(requireContext());
            // Setting the checked state before attaching the listener keeps the initial state from
            // firing the listener and starting a nested re-render.
            switchBtn.setChecked(r.isEnabled);
            switchBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                r.isEnabled = isChecked;
                // Turning a routine off while it runs cancels its pending tick and clears its
                // progress. Turning it on only re-renders and starts nothing.
                if (!isChecked && r.isRunning) {
                    handler.removeCallbacksAndMessages(r);
                    r.isRunning = false;
                    r.currentProgress = 0;
                    r.activeStepIndex = -1;
                }
                renderRoutines();
            });
            headerLayout.addView(switchBtn);

            // Reordering controls
            LinearLayout orderLayout = new LinearLayout(requireContext());
            orderLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            orderParams.leftMargin = dpToPx(8);
            headerLayout.addView(orderLayout, orderParams);

            // Found at render time. Every change to routines re-renders, so the captured idx
            // matches the list position until the next reorder.
            final int idx = routines.indexOf(r);
            // Example: for a routine at idx 2, tapping ▲ removes it from 2 and inserts it at 1,
            // swapping it with its neighbour. The first card gets no ▲ button.
            if (idx > 0) {
                Button up = createReorderButton("▲", v -> {
                    routines.remove(idx);
                    routines.add(idx - 1, r);
                    renderRoutines();
                });
                orderLayout.addView(up);
            }
            // The last card gets no ▼ button, so idx + 1 never goes past the end. A single routine
            // shows no arrows at all.
            if (idx < routines.size() - 1) {
                Button down = createReorderButton("▼", v -> {
                    routines.remove(idx);
                    routines.add(idx + 1, r);
                    renderRoutines();
                });
                orderLayout.addView(down);
            }

            // Step Chips
            LinearLayout stepsLayout = new LinearLayout(requireContext());
            stepsLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams stepsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            stepsParams.topMargin = dpToPx(12);
            layout.addView(stepsLayout, stepsParams);

            for (int i = 0; i < r.steps.size(); i++) {
                final int stepIdx = i;
                String step = r.steps.get(i);
                TextView stepChip = new TextView(requireContext());
                stepChip.setText(step);
                stepChip.setTextSize(11f);
                stepChip.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
                GradientDrawable chipBg = new GradientDrawable();
                chipBg.setCornerRadius(8f);

                // Coloring active/completed steps
                if (r.isRunning && r.activeStepIndex == stepIdx) {
                    chipBg.setColor(themeManager.getAccent1());
                    stepChip.setTextColor(Color.WHITE);
                } else if (r.isRunning && r.activeStepIndex > stepIdx) {
                    chipBg.setColor(themeManager.getAccent2());
                    stepChip.setTextColor(Color.WHITE);
                } else {
                    // Alpha 40 of 255 gives a faint white wash behind the chip.
                    chipBg.setColor(Color.argb(40, 255, 255, 255));
                    stepChip.setTextColor(themeManager.getInk1());
                }
                stepChip.setBackground(chipBg);

                // Clicking a chip moves the step one place later
                stepChip.setOnClickListener(v -> {
                    // Swaps this step with the next one. Example: tapping "A" in [A, B, C] gives
                    // [B, A, C]. Tapping the last chip, or the only chip, does nothing.
                    if (r.steps.size() > 1) {
                        if (stepIdx < r.steps.size() - 1) {
                            r.steps.remove(stepIdx);
                            r.steps.add(stepIdx + 1, step);
                            renderRoutines();
                        }
                    }
                });

                LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                margin.rightMargin = dpToPx(6);
                stepsLayout.addView(stepChip, margin);
            }

            // Progress indicator
            if (r.isRunning) {
                ProgressBar progress = new ProgressBar(requireContext(), null,
                        android.R.attr.progressBarStyleHorizontal);
                progress.setMax(100);
                progress.setProgress(r.currentProgress);
                LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(6)
                );
                progressParams.topMargin = dpToPx(12);
                layout.addView(progress, progressParams);
            }
        }
    }

    /**
     * Builds a 24 by 24 dp arrow button with no background or padding, so only the symbol shows
     * inside the header row.
     */
    private Button createReorderButton(String symbol, View.OnClickListener listener) {
        Button btn = new Button(requireContext());
        btn.setText(symbol);
        btn.setTextColor(themeManager.getInk3());
        btn.setTextSize(10f);
        btn.setPadding(0, 0, 0, 0);
        btn.setBackground(null);
        btn.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        btn.setLayoutParams(lp);
        return btn;
    }

    private void simulateRoutineRunning(final Routine r) {
        // The run state is set and drawn before the first tick, so chip 0 shows as active with an
        // empty bar straight away.
        r.isRunning = true;
        r.currentProgress = 0;
        r.activeStepIndex = 0;
        renderRoutines();

        Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops the chain when the run was cancelled or disabled, or when the fragment is
                // no longer added. Nothing is reposted after that.
                if (!r.isRunning || !isAdded()) return;
                r.currentProgress += 5;

                // Calculate current step depending on progress
                float fraction = r.currentProgress / 100f;
                // Maps progress onto a step. Example: with 4 steps at progress 30, the fraction is
                // 0.3, and 4 × 0.3 = 1.2 truncates to step 1.
                r.activeStepIndex = (int) (r.steps.size() * fraction);
                // At progress 100 the product equals the step count, so it is clamped to the last
                // step.
                if (r.activeStepIndex >= r.steps.size()) {
                    r.activeStepIndex = r.steps.size() - 1;
                }

                // The final tick, the twentieth, since each tick adds 5. It resets the run state
                // before rendering, so the card returns to idle.
                if (r.currentProgress >= 100) {
                    r.isRunning = false;
                    r.currentProgress = 0;
                    r.activeStepIndex = -1;

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).triggerHapticFeedback(80L, 255);
                    }
                    renderRoutines();
                    Toast.makeText(requireContext(), r.name + " completed!", Toast.LENGTH_SHORT).show();
                } else {
                    renderRoutines();
                    // Reposts the same runnable with the same token 150 ms later. The first tick
                    // runs at once, so progress reaches 100 about 19 × 150 = 2850 ms after the
                    // start.
                    handler.postAtTime(this, r, android.os.SystemClock.uptimeMillis() + 150);
                }
            }
        };
        // Posted with the routine as token, so a cancel can drop this run's pending tick.
        handler.postAtTime(progressRunnable, r, android.os.SystemClock.uptimeMillis());
    }

    @Override
    public void onDestroyView() {
        // Drops pending ticks so none run against a destroyed view, and ends their runs so a new
        // view shows them idle rather than frozen.
        handler.removeCallbacksAndMessages(null);
        for (Routine r : routines) {
            r.isRunning = false;
            r.currentProgress = 0;
            r.activeStepIndex = -1;
        }
        // Routine state is reset before the superclass call, so the next onCreateView renders
        // every routine as idle.
        super.onDestroyView();
    }

    /**
     * Rounds dp times screen density. Example: 16 dp at density 2.625 gives 42 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
