/*
 * Builds a skills screen entirely in code: a full-screen particle layer sits behind a scrolling
 * column with a title, a subtitle and one card per skill. The skill list lives on the fragment
 * instance, not in the views, so the views can be thrown away and rebuilt from it at any time. A
 * theme change rebuilds the whole tree from the current theme colors. A card's install button
 * flips that skill's flag and restyles only that card's own views. The fragment registers with the
 * theme manager when its view is created and unregisters when the view is destroyed.
 */
package app.astra.ui.skills;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.astra.ui.common.Dict;
import app.astra.ui.common.GlassCardView;
import app.astra.ui.common.PixelParticlesView;
import app.astra.ui.common.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class SkillsFragment extends Fragment implements ThemeManager.OnThemeChangeListener {

    private ThemeManager themeManager;
    private Dict dict;
    private FrameLayout rootLayout;
    private ScrollView scrollView;
    
    /**
     * The list outlives each view hierarchy, so installed flags toggled by the user survive theme
     * rebuilds and view recreation for as long as this fragment instance exists.
     */
    private List<SkillItem> skills = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        themeManager = ThemeManager.getInstance(requireContext());
        dict = Dict.getInstance(requireContext());
        // Paired with removeListener in onDestroyView, so callbacks only arrive while a view built
        // by this fragment exists.
        themeManager.addListener(this);
        
        // Populate skills list
        if (skills.isEmpty()) {
            // The isEmpty guard means seeding happens once per fragment instance. On a later
            // onCreateView the six items and their toggled flags are kept rather than duplicated
            // or reset.
            skills.add(new SkillItem("translate", "Real-time Translator", "Instantly translates voice & text messages between 40+ languages.", true));
            skills.add(new SkillItem("summarize", "AI Summarizer", "Distills long PDF documents, emails or text files into summaries.", true));
            skills.add(new SkillItem("math", "Math & Solver", "Step-by-step calculus solver and equations graph plotter.", false));
            skills.add(new SkillItem("code", "Code Pilot", "Generates scripts, refactors, and explains complex snippets.", true));
            skills.add(new SkillItem("timer", "Smart Routines Timer", "Schedule multi-phase routines, focus hours, and alarm triggers.", false));
            skills.add(new SkillItem("news", "Astra News Digest", "Aggregates customized RSS news feeds and plays audio briefings.", false));
        }
        
        // The root is kept in a field so that rebuildUI can clear and refill the same container.
        // The view returned to the fragment manager never changes across theme switches.
        rootLayout = new FrameLayout(requireContext());
        rebuildUI();
        return rootLayout;
    }

    private void rebuildUI() {
        // Without clearing first, every theme change would stack another particle layer and
        // another scroll view on top of the old ones.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(themeManager.getBg0());

        // 1. Particles Layer
        PixelParticlesView particles = new PixelParticlesView(requireContext());
        // A FrameLayout draws its children in the order they were added, so the particles added
        // here stay behind the scroll content added next.
        rootLayout.addView(particles, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // 2. Scroll content Layer
        scrollView = new ScrollView(requireContext());
        scrollView.setVerticalScrollBarEnabled(false);
        rootLayout.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // dpToPx turns each padding value into device pixels. At a density of 2.0, 20dp becomes
        // 40px and the 96dp bottom padding becomes 192px, which leaves free space below the last
        // card.
        content.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(96));
        scrollView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Page Title
        TextView title = new TextView(requireContext());
        title.setText(dict.skillsTitle());
        title.setTextSize(24);
        title.setTextColor(themeManager.getInk1());
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        content.addView(title);

        TextView subtitle = new TextView(requireContext());
        subtitle.setText(dict.skillsSub());
        subtitle.setTextSize(13);
        subtitle.setTextColor(themeManager.getInk2());
        subtitle.setPadding(0, dpToPx(4), 0, dpToPx(16));
        content.addView(subtitle);

        // Skill cards
        for (SkillItem skill : skills) {
            // Each card reads the skill's current installed flag, so toggles made earlier show up
            // correctly after a rebuild.
            content.addView(createSkillCard(skill));
        }
    }

    /**
     * The click handler below captures this card's local views and drawables. A toggle therefore
     * restyles just this card, with no full rebuild.
     */
    private View createSkillCard(final SkillItem skill) {
        GlassCardView card = new GlassCardView(requireContext());
        card.setGlassColor(themeManager.getGlassBgColor(), themeManager.getLineColor());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.bottomMargin = dpToPx(12);
        card.setLayoutParams(cardParams);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.addView(layout);

        // Header row
        LinearLayout headerRow = new LinearLayout(requireContext());
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(headerRow);

        // Icon indicator block
        View iconIndicator = new View(requireContext());
        GradientDrawable iconBg = new GradientDrawable();
        // The same installed-based color choice is repeated in the click handler, and the two must
        // stay in sync.
        iconBg.setColor(skill.installed ? themeManager.getAccent1() : themeManager.getLineColor());
        iconBg.setCornerRadius(dpToPx(10));
        iconIndicator.setBackground(iconBg);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(38), dpToPx(38));
        iconParams.rightMargin = dpToPx(12);
        headerRow.addView(iconIndicator, iconParams);

        // Details container column
        LinearLayout detailsCol = new LinearLayout(requireContext());
        detailsCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives this column all the horizontal space left between the
        // fixed 38dp icon and the wrap-content button.
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        headerRow.addView(detailsCol, detailsParams);

        TextView nameTxt = new TextView(requireContext());
        nameTxt.setText(skill.name);
        nameTxt.setTextColor(themeManager.getInk1());
        nameTxt.setTextSize(15);
        nameTxt.setTypeface(null, Typeface.BOLD);
        detailsCol.addView(nameTxt);

        TextView statusTxt = new TextView(requireContext());
        statusTxt.setText(skill.installed ? dict.installed() : dict.available());
        statusTxt.setTextColor(skill.installed ? themeManager.getAccent1() : themeManager.getInk3());
        statusTxt.setTextSize(11);
        statusTxt.setTypeface(null, Typeface.BOLD);
        statusTxt.setPadding(0, dpToPx(2), 0, 0);
        detailsCol.addView(statusTxt);

        // Toggle button
        Button actionBtn = new Button(requireContext());
        actionBtn.setText(skill.installed ? dict.remove() : dict.install());
        actionBtn.setTextSize(11);
        actionBtn.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(dpToPx(8));
        // An installed skill gets a solid glass button with an outline and ink text. An available
        // skill gets a top-left to bottom-right gradient from accent1 to accent3 with white text.
        if (skill.installed) {
            btnBg.setColor(themeManager.getGlassBgColor());
            // A stroke width of 1 is in raw pixels, not dp, so the outline stays one pixel thick
            // on every density.
            btnBg.setStroke(1, themeManager.getLineColor());
            actionBtn.setTextColor(themeManager.getInk1());
        } else {
            btnBg.setColors(new int[]{themeManager.getAccent1(), themeManager.getAccent3()});
            btnBg.setOrientation(GradientDrawable.Orientation.TL_BR);
            actionBtn.setTextColor(Color.WHITE);
        }
        actionBtn.setBackground(btnBg);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(34)
        );
        headerRow.addView(actionBtn, btnParams);

        // Description
        TextView descTxt = new TextView(requireContext());
        descTxt.setText(skill.desc);
        descTxt.setTextSize(12);
        descTxt.setTextColor(themeManager.getInk2());
        descTxt.setPadding(0, dpToPx(10), 0, 0);
        descTxt.setLineSpacing(0, 1.2f);
        layout.addView(descTxt);

        // Action handler
        actionBtn.setOnClickListener(v -> {
            // This mutates the shared SkillItem held in the fragment's list, so the new state is
            // also what a later rebuildUI renders.
            skill.installed = !skill.installed;
            // update views
            statusTxt.setText(skill.installed ? dict.installed() : dict.available());
            statusTxt.setTextColor(skill.installed ? themeManager.getAccent1() : themeManager.getInk3());
            
            iconBg.setColor(skill.installed ? themeManager.getAccent1() : themeManager.getLineColor());
            iconIndicator.setBackground(iconBg);

            actionBtn.setText(skill.installed ? dict.remove() : dict.install());
            if (skill.installed) {
                btnBg.setColor(themeManager.getGlassBgColor());
                btnBg.setStroke(1, themeManager.getLineColor());
                // Drops any gradient array set by the other branch, so the solid glass fill is
                // what remains on this drawable.
                btnBg.setColors(null);
                actionBtn.setTextColor(themeManager.getInk1());
            } else {
                // A width of 0 removes the outline added in the installed branch. Without it, the
                // gradient button would keep a border after a remove-then-install sequence.
                btnBg.setStroke(0, Color.TRANSPARENT);
                btnBg.setColors(new int[]{themeManager.getAccent1(), themeManager.getAccent3()});
                btnBg.setOrientation(GradientDrawable.Orientation.TL_BR);
                actionBtn.setTextColor(Color.WHITE);
            }
            actionBtn.setBackground(btnBg);
        });

        return card;
    }

    private int dpToPx(int dp) {
        // Rounding rather than truncating: at density 2.625, 12dp is 31.5 and becomes 32px.
        // getResources needs the fragment to be attached.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onThemeChanged() {
        // rebuildUI calls requireContext and getResources, both of which throw when the fragment
        // is not attached, so a rebuild runs only while it is added.
        if (isAdded()) {
            rebuildUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (themeManager != null) {
            // The null check covers a view teardown where onCreateView never assigned the theme
            // manager.
            themeManager.removeListener(this);
        }
    }

    /**
     * A mutable holder for one skill. installed is the only field changed after construction, and
     * only by a card's click handler.
     */
    static class SkillItem {
        String key;
        String name;
        String desc;
        boolean installed;

        SkillItem(String key, String name, String desc, boolean installed) {
            this.key = key;
            this.name = name;
            this.desc = desc;
            this.installed = installed;
        }
    }
}
