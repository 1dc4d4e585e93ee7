/*
 * Builds a smart-home dashboard in code: a particle background behind a scrolling column of glass
 * cards for a thermostat dial, an RGB color strip, lighting-scene buttons, an hourly energy bar
 * chart and device rows with switches. onCreateView registers the fragment with the shared
 * ThemeManager and calls rebuildUI. rebuildUI discards and recreates every view, so colors read
 * from the theme are refreshed; onThemeChanged repeats that rebuild and onDestroyView unregisters.
 * The two inner views share fragment state: the dial reads and writes climateTemp, and the color
 * strip writes into activeColorPreview, the swatch made by the color card. Scene buttons and
 * device switches change only what is shown, plus haptics and a toast.
 */
package app.astra.ui.smarthome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.astra.ui.common.Dict;
import app.astra.ui.common.GlassCardView;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;

public class SmartHomeFragment extends Fragment implements ThemeManager.OnThemeChangeListener {

    private ThemeManager themeManager;
    private Dict dict;
    /**
     * Created once per view creation and returned as the fragment's view; rebuildUI replaces its
     * children rather than the layout itself, so that view reference stays valid across theme
     * changes.
     */
    private FrameLayout rootLayout;
    private ScrollView scrollView;

    // Thermostat state
    private float climateTemp = 22.5f;
    
    // Active Ambient Color Preview View
    private View activeColorPreview;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registration here pairs with removal in onDestroyView, so each new view creation
        // registers again after the previous view unregistered.
        themeManager = ThemeManager.getInstance(requireContext());
        dict = Dict.getInstance(requireContext());
        themeManager.addListener(this);

        rootLayout = new FrameLayout(requireContext());
        // Must run after rootLayout is assigned, because rebuildUI clears and fills that layout.
        rebuildUI();
        return rootLayout;
    }

    private void rebuildUI() {
        // Clearing first matters on theme rebuilds: without it a second full set of cards would be
        // stacked over the old ones.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(themeManager.getBg0());

        // Added before the scroll view, so the FrameLayout draws the particles beneath the
        // scrolling content.
        PixelParticlesView particles = new PixelParticlesView(requireContext());
        rootLayout.addView(particles, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        scrollView = new ScrollView(requireContext());
        scrollView.setVerticalScrollBarEnabled(false);
        rootLayout.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The 96dp bottom padding leaves empty space below the last device row when the column is
        // scrolled to its end.
        content.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(96));
        // WRAP_CONTENT height lets the column grow taller than the screen, which is what gives the
        // ScrollView something to scroll.
        scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Title
        TextView title = new TextView(requireContext());
        title.setText(dict.smartHomeTitle());
        title.setTextSize(24);
        title.setTextColor(themeManager.getInk1());
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        content.addView(title);

        TextView subtitle = new TextView(requireContext());
        subtitle.setText(dict.smartHomeSub());
        subtitle.setTextSize(13);
        subtitle.setTextColor(themeManager.getInk2());
        subtitle.setPadding(0, dpToPx(4), 0, dpToPx(16));
        content.addView(subtitle);

        // 1. Climate Control Thermostat
        content.addView(createClimateCard());

        // 2. Color Wheel Card
        content.addView(createColorWheelCard());

        // 3. Scenes Cards
        content.addView(createScenesCard());

        // 4. Energy usage graph
        content.addView(createEnergyCard());

        // 5. Connected Devices Header
        TextView devicesHeader = new TextView(requireContext());
        devicesHeader.setText(dict.activeDevices());
        devicesHeader.setTextSize(14);
        devicesHeader.setTextColor(themeManager.getInk1());
        devicesHeader.setTypeface(null, Typeface.BOLD);
        devicesHeader.setPadding(0, dpToPx(16), 0, dpToPx(8));
        content.addView(devicesHeader);

        // 6. Device rows
        content.addView(createDeviceRow("Main Lights", "Living Room", true));
        content.addView(createDeviceRow("Smart TV", "Living Room", false));
        content.addView(createDeviceRow("Coffee Maker", "Kitchen", true));
        content.addView(createDeviceRow("Air Conditioner", "Bedroom", true));
    }

    /**
     * This card gets no explicit layout params, so the vertical content column applies its
     * defaults and, unlike the later cards, it has no top margin.
     */
    private View createClimateCard() {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.addView(layout);

        TextView label = new TextView(requireContext());
        label.setText(dict.climateControl());
        label.setTextSize(11);
        label.setTextColor(themeManager.getInk3());
        label.setTypeface(null, Typeface.BOLD);
        layout.addView(label);

        // Dynamic custom Dial View
        ThermostatDialView dial = new ThermostatDialView(requireContext());
        // The dial is a fixed 160dp square; its onDraw derives the ring radius from this size.
        LinearLayout.LayoutParams dialParams = new LinearLayout.LayoutParams(dpToPx(160), dpToPx(160));
        dialParams.topMargin = dpToPx(12);
        dialParams.bottomMargin = dpToPx(6);
        layout.addView(dial, dialParams);

        TextView sublabel = new TextView(requireContext());
        sublabel.setText(dict.targetAC() + " (Drag Dial)");
        sublabel.setTextSize(11);
        sublabel.setTextColor(themeManager.getInk2());
        layout.addView(sublabel);

        return card;
    }

    /**
     * A new activeColorPreview is created on every rebuild, so after a theme change the new strip
     * updates the new swatch; the swatch restarts red and the strip handle restarts centered.
     */
    private View createColorWheelCard() {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dpToPx(12);
        card.setLayoutParams(cardParams);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.addView(layout);

        // Header Row with Preview Swatch
        LinearLayout headerRow = new LinearLayout(requireContext());
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(headerRow);

        TextView label = new TextView(requireContext());
        label.setText(dict.isRu() ? "ПОДСВЕТКА RGB" : "RGB AMBIENT COLOR");
        label.setTextSize(11);
        label.setTextColor(themeManager.getInk3());
        label.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 gives the label all the space left of the 16dp swatch, pushing
        // the swatch to the right edge.
        headerRow.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        activeColorPreview = new View(requireContext());
        GradientDrawable previewBg = new GradientDrawable();
        previewBg.setShape(GradientDrawable.OVAL);
        previewBg.setColor(Color.RED); // Initial red color
        activeColorPreview.setBackground(previewBg);
        headerRow.addView(activeColorPreview, new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16)));

        // Horizontal color strip
        ColorStripView colorStrip = new ColorStripView(requireContext());
        LinearLayout.LayoutParams stripP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(38));
        stripP.topMargin = dpToPx(14);
        layout.addView(colorStrip, stripP);

        return card;
    }

    private View createScenesCard() {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dpToPx(12);
        card.setLayoutParams(cardParams);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.addView(layout);

        TextView label = new TextView(requireContext());
        label.setText(dict.isRu() ? "РЕЖИМЫ И СЦЕНЫ" : "LIGHTING SCENES");
        label.setTextSize(11);
        label.setTextColor(themeManager.getInk3());
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(0, 0, 0, dpToPx(10));
        layout.addView(label);

        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(row);

        // Scene names and colors pair up by index, so both arrays must keep the same length; the
        // loop bound comes from scenes alone.
        String[] scenes = dict.isRu() ? new String[]{"Чтение", "Кино", "Уют", "Сон"} : new String[]{"Relax", "Movie", "Cozy", "Sleep"};
        int[] colors = new int[]{Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.DKGRAY};

        for (int i = 0; i < scenes.length; i++) {
            // Copied into an effectively final local so the click lambda can capture it.
            int index = i;
            Button btn = new Button(requireContext());
            btn.setText(scenes[i]);
            btn.setTextSize(11);
            btn.setTextColor(Color.WHITE);
            btn.setPadding(0, 0, 0, 0);
            
            // Each button owns its own drawable, and the animation mutates this instance; a shared
            // drawable would recolor every button together.
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setColor(themeManager.getGlassBgColor());
            btnBg.setCornerRadius(dpToPx(10));
            btnBg.setStroke(1, themeManager.getLineColor());
            btn.setBackground(btnBg);

            // A click gives a short haptic pulse when the host is MainActivity, runs the color
            // sweep on this button, and shows a toast right away without waiting for the sweep.
            btn.setOnClickListener(v -> {
                // 1. Haptic feedback
                if (getActivity() instanceof app.astra.MainActivity) {
                    ((app.astra.MainActivity) getActivity()).triggerHapticFeedback(15, 60);
                }
                
                // 2. Animate button background color temporarily to light up the picked color!
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                // The sweep starts and ends at the theme glass color read at click time.
                int originalColor = themeManager.getGlassBgColor();
                int sweepColor = colors[index];
                
                // The worker thread only computes colors and sleeps; each color change is posted
                // to the main looper, because Android views may only be changed on the main
                // thread. Eleven steps 20 ms apart ramp the fraction from 0 to 1 (about 220 ms),
                // the color holds for 200 ms, then eleven steps ramp back and end on the original
                // color at fraction 0.
                new Thread(() -> {
                    for (int step = 0; step <= 10; step++) {
                        float fraction = step / 10f;
                        // Computed before posting, so each posted runnable captures its own step's
                        // color.
                        int blended = blendColors(originalColor, sweepColor, fraction);
                        handler.post(() -> {
                            btnBg.setColor(blended);
                            btn.setBackground(btnBg);
                        });
                        try { Thread.sleep(20); } catch (InterruptedException e) {}
                    }
                    try { Thread.sleep(200); } catch (InterruptedException e) {}
                    for (int step = 10; step >= 0; step--) {
                        float fraction = step / 10f;
                        int blended = blendColors(originalColor, sweepColor, fraction);
                        handler.post(() -> {
                            btnBg.setColor(blended);
                            btn.setBackground(btnBg);
                        });
                        try { Thread.sleep(20); } catch (InterruptedException e) {}
                    }
                }).start();

                Toast.makeText(requireContext(), "Scene activated: " + btn.getText(), Toast.LENGTH_SHORT).show();
            });
            // Zero width with weight 1 splits the row equally among the buttons; only buttons
            // before the last get a 6dp right gap, so the row has no trailing margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(38), 1.0f);
            if (i < scenes.length - 1) lp.rightMargin = dpToPx(6);
            row.addView(btn, lp);
        }

        return card;
    }

    /**
     * Interpolates each ARGB channel linearly and truncates toward zero. Example: blending
     * 0xFF000000 with 0xFFFFFFFF at 0.5 gives red 0 + 255 * 0.5 = 127.5, cast to 127, so the
     * result is (255, 127, 127, 127). A fraction of 0 returns color1's channels and 1 returns
     * color2's. The scene sweep and the strip's color lookup both use it.
     */
    private int blendColors(int color1, int color2, float fraction) {
        int a1 = (color1 >> 24) & 0xFF, r1 = (color1 >> 16) & 0xFF, g1 = (color1 >> 8) & 0xFF, b1 = color1 & 0xFF;
        int a2 = (color2 >> 24) & 0xFF, r2 = (color2 >> 16) & 0xFF, g2 = (color2 >> 8) & 0xFF, b2 = color2 & 0xFF;
        
        int a = (int) (a1 + (a2 - a1) * fraction);
        int r = (int) (r1 + (r2 - r1) * fraction);
        int g = (int) (g1 + (g2 - g1) * fraction);
        int b = (int) (b1 + (b2 - b1) * fraction);
        
        return Color.argb(a, r, g, b);
    }

    private View createEnergyCard() {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dpToPx(12);
        card.setLayoutParams(cardParams);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.addView(layout);

        TextView label = new TextView(requireContext());
        label.setText(dict.energyConsumption());
        label.setTextSize(10);
        label.setTextColor(themeManager.getInk3());
        label.setTypeface(null, Typeface.BOLD);
        layout.addView(label);

        // Chart graph bars container
        LinearLayout chartArea = new LinearLayout(requireContext());
        chartArea.setOrientation(LinearLayout.HORIZONTAL);
        chartArea.setGravity(Gravity.BOTTOM);
        // A fixed 100dp chart height; bars are bottom-aligned, so the tallest bar (95dp) plus its
        // label fills it from the bottom up.
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(100));
        chartParams.topMargin = dpToPx(12);
        layout.addView(chartArea, chartParams);

        // Render 12 sample bars
        int[] heights = new int[]{35, 48, 62, 50, 75, 90, 65, 80, 55, 70, 85, 95};
        for (int i = 0; i < heights.length; i++) {
            LinearLayout column = new LinearLayout(requireContext());
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            View bar = new View(requireContext());
            GradientDrawable barBg = new GradientDrawable();
            // Only the final bar gets the accent1-to-accent3 diagonal gradient.
            if (i == heights.length - 1) {
                // Last bar is highlighted with a gradient
                barBg.setColors(new int[]{themeManager.getAccent1(), themeManager.getAccent3()});
                barBg.setOrientation(GradientDrawable.Orientation.TL_BR);
            } else {
                // The other bars use accent1 at alpha 80 of 255, about 31 percent opacity.
                barBg.setColor(Color.argb(80, Color.red(themeManager.getAccent1()), Color.green(themeManager.getAccent1()), Color.blue(themeManager.getAccent1())));
            }
            barBg.setCornerRadius(dpToPx(3));
            bar.setBackground(barBg);

            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dpToPx(10), dpToPx(heights[i]));
            column.addView(bar, barParams);
            
            TextView barLbl = new TextView(requireContext());
            // Labels run "1h" to "12h" from i + 1.
            barLbl.setText(String.format("%dh", i + 1));
            barLbl.setTextSize(8);
            barLbl.setTextColor(themeManager.getInk3());
            barLbl.setGravity(Gravity.CENTER_HORIZONTAL);
            barLbl.setPadding(0, dpToPx(4), 0, 0);
            column.addView(barLbl);
            
            // Zero width with weight 1 gives all twelve columns equal width; each fills the chart
            // height, and its bottom gravity seats the bar and label at the base.
            LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            chartArea.addView(column, colParams);
        }

        return card;
    }

    /**
     * Builds one row: an indicator square, name and room text, and a switch that recolors the
     * indicator. Nothing outside the views records the switch state.
     */
    private View createDeviceRow(String name, String room, boolean initialStatus) {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dpToPx(10);
        card.setLayoutParams(cardParams);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        card.addView(layout);

        // Indicator rectangle
        View iconIndicator = new View(requireContext());
        // Final so the switch listener can capture and recolor this same drawable.
        final GradientDrawable indicatorBg = new GradientDrawable();
        indicatorBg.setCornerRadius(dpToPx(10));
        indicatorBg.setColor(initialStatus ? themeManager.getAccent1() : themeManager.getLineColor());
        iconIndicator.setBackground(indicatorBg);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
        iconParams.rightMargin = dpToPx(12);
        layout.addView(iconIndicator, iconParams);

        // Texts
        LinearLayout textCol = new LinearLayout(requireContext());
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text column take the width between the indicator and the switch.
        layout.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        TextView nameTxt = new TextView(requireContext());
        nameTxt.setText(name);
        nameTxt.setTextColor(themeManager.getInk1());
        nameTxt.setTextSize(14);
        nameTxt.setTypeface(null, Typeface.BOLD);
        textCol.addView(nameTxt);

        TextView roomTxt = new TextView(requireContext());
        roomTxt.setText(room);
        roomTxt.setTextColor(themeManager.getInk3());
        roomTxt.setTextSize(11);
        roomTxt.setPadding(0, dpToPx(2), 0, 0);
        textCol.addView(roomTxt);

        // Switch Toggle
        androidx.appcompat.widget.SwitchCompat switchBtn = new androidx.appcompat.widget.SwitchCompat(requireContext());
        switchBtn.setChecked(initialStatus);
        // Accent color when on and line color when off, matching the initial coloring above.
        switchBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            indicatorBg.setColor(isChecked ? themeManager.getAccent1() : themeManager.getLineColor());
            iconIndicator.setBackground(indicatorBg);
        });
        layout.addView(switchBtn);

        return card;
    }

    /**
     * Scales by display density and rounds. Example: at density 2.75, 16dp becomes
     * Math.round(44.0) = 44 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onThemeChanged() {
        // Rebuilds only while attached, because rebuildUI calls requireContext, which throws when
        // the fragment has no host.
        if (isAdded()) {
            rebuildUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guard keeps teardown from failing if the field was never assigned.
        if (themeManager != null) {
            themeManager.removeListener(this);
        }
    }

    // --- Helper Views ---

    private class ThermostatDialView extends View {
        /**
         * One paint serves the track, arc and text; each drawing step sets its style and color
         * first so state from the previous step does not carry over.
         */
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private RectF rect = new RectF();
        /**
         * Set on down and cleared on up or cancel; move events change the temperature only in
         * between.
         */
        private boolean isDragging = false;

        public ThermostatDialView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            // Example: in the 160dp view, cx is 80dp, so the radius is 64dp in pixels, leaving
            // room for the 8dp stroke inside the bounds.
            int radius = Math.min(cx, cy) - dpToPx(16);

            // 1. Draw arc background track
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(8));
            paint.setColor(themeManager.getLineColor());
            canvas.drawCircle(cx, cy, radius, paint);

            // 2. Draw active arc track arc (from 135 degrees to fraction)
            paint.setColor(themeManager.getAccent1());
            rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Maps 16 to 30 degrees onto 0 to 1. Example: 22.5 gives 6.5 / 14 ≈ 0.464 and a sweep
            // of about 125.4 degrees.
            float progressFraction = (climateTemp - 16f) / 14f; // 16 - 30 deg range
            float sweepAngle = 270f * progressFraction;
            // Canvas angles run clockwise from three o'clock, so 135 is bottom-left and a full
            // 270-degree sweep ends at bottom-right, leaving a 90-degree gap at the bottom.
            canvas.drawArc(rect, 135f, sweepAngle, false, paint);

            // 3. Draw Temperature Label text
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTextSize(dpToPx(28));
            paint.setTextAlign(Paint.Align.CENTER);
            String tempStr = String.format("%.1f°", climateTemp);
            // The baseline sits 10dp below center so the 28dp text looks roughly centered
            // vertically.
            canvas.drawText(tempStr, cx, cy + dpToPx(10), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isDragging = true;
                    // Keeps the scroll view from taking a vertical drag along the dial.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Updating on down makes a single tap set the temperature, and returning true
                    // is what keeps the following move events coming to this view.
                    updateTemp(x, y, cx, cy);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (isDragging) {
                        updateTemp(x, y, cx, cy);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    return true;
            }
            return super.onTouchEvent(event);
        }

        private void updateTemp(float x, float y, float cx, float cy) {
            // atan2 on screen coordinates measures clockwise from three o'clock; subtracting 135
            // makes the dial's start 0. Example: a touch straight above center gives -90 - 135 =
            // -225, +360 = 135, so fraction 0.5 and 23.0 degrees; straight right gives 225,
            // fraction about 0.833, 27.67.
            double angle = Math.toDegrees(Math.atan2(y - cy, x - cx)) - 135.0;
            if (angle < 0) angle += 360.0;
            // Touches in the bottom gap (270 to 360) snap to an end: below 315 they clamp to 270,
            // the maximum of 30; from 315 up they become 0, the minimum of 16. Straight below
            // center lands exactly on 315, so it gives 16.
            if (angle > 270f) {
                if (angle < 315f) angle = 270f;
                else angle = 0f;
            }
            float progressFraction = (float) (angle / 270.0);
            float newTemp = 16f + (14f * progressFraction);
            // Snap to 0.5 degree increments
            newTemp = Math.round(newTemp * 2f) / 2f;
            // Changes only when the snapped value differs, so the haptic pulse and the redraw fire
            // once per half-degree step, not on every move event.
            if (newTemp != climateTemp && newTemp >= 16f && newTemp <= 30f) {
                climateTemp = newTemp;
                // Add slight haptic pulse!
                if (getActivity() instanceof app.astra.MainActivity) {
                    ((app.astra.MainActivity) getActivity()).triggerHapticFeedback(12, 50);
                }
                invalidate();
            }
        }
    }

    private class ColorStripView extends View {
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The -1 sentinel makes the first draw center the handle; after that the pixel position
         * persists across redraws.
         */
        private float handleX = -1;
        /**
         * Time of the last swatch update, used to throttle updates in onTouchEvent.
         */
        private long lastColorUpdateTime = 0;

        public ColorStripView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();

            // Draw RGB sweep color bar spectrum
            int[] colors = new int[]{
                Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
                Color.BLUE, Color.MAGENTA, Color.RED // complete circular wrap
            };
            // With null positions the seven colors are spread evenly, one sixth of the width
            // apart; the list matches getColorAtFraction so the swatch agrees with the drawn
            // spectrum.
            android.graphics.LinearGradient shader = new android.graphics.LinearGradient(
                    0, 0, w, 0, colors, null, Shader.TileMode.CLAMP);
            
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(shader);
            // The bar is inset 8dp at top and bottom, while the 10dp-radius handle is centered on
            // the full height and can overhang it.
            canvas.drawRect(0, dpToPx(8), w, h - dpToPx(8), paint);
            paint.setShader(null);

            // Draw drag handle
            if (handleX < 0) handleX = w / 2f;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(handleX, h / 2f, dpToPx(10), paint);
            
            paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2));
            canvas.drawCircle(handleX, h / 2f, dpToPx(10), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every action type, down and up included, moves the handle to the clamped x;
            // returning true keeps the gesture coming to this view.
            float x = event.getX();
            if (x < 0) x = 0;
            if (x > getWidth()) x = getWidth();
            handleX = x;
            invalidate();

            // Live color tracking from sweep points!
            long now = System.currentTimeMillis();
            // Events within 80 ms of the last swatch update move the handle but leave the swatch
            // unchanged.
            if (now - lastColorUpdateTime > 80) { // Update the preview at most every 80 ms
                lastColorUpdateTime = now;
                
                // After clamping, x lies between 0 and the width, so the fraction is between 0 and
                // 1.
                float fraction = x / getWidth();
                int pickedColor = getColorAtFraction(fraction);
                
                if (activeColorPreview != null) {
                    GradientDrawable pg = new GradientDrawable();
                    pg.setShape(GradientDrawable.OVAL);
                    pg.setColor(pickedColor);
                    activeColorPreview.setBackground(pg);
                }
            }
            return true;
        }

        /**
         * Finds the two neighboring stops and blends them. Example: fraction 0.25 gives position
         * 1.5, index 1 (yellow), local 0.5, so yellow and green blend halfway to red 127, green
         * 255, blue 0.
         */
        private int getColorAtFraction(float fraction) {
            int[] colors = new int[]{
                Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
                Color.BLUE, Color.MAGENTA, Color.RED
            };
            // Ends return the stops directly, which also keeps index + 1 within the array.
            if (fraction <= 0) return colors[0];
            if (fraction >= 1) return colors[colors.length - 1];
            float position = fraction * (colors.length - 1);
            int index = (int) position;
            float localFraction = position - index;
            return blendColors(colors[index], colors[index + 1], localFraction);
        }
    }
}
