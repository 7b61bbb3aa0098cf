/*
 * Robolectric tests of two widgets: the column grid's span count and a checkbox preference with a
 * long title. The grid helper builds a RecyclerView with ColumnGridLayoutManager on base 2, lays
 * it out at a chosen pixel width and fires a global layout. The grid tests then read the span
 * count under different screen qualifiers. The preference test binds the preference through
 * PreferenceGroupAdapter, as a preferences list would, and checks the title's line limit and that
 * clicks toggle the checked state.
 */
package com.dormelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A screen with a grid of base 2 columns, laid out width pixels wide.
     */
    private static RecyclerView grid(int width) {
        // setup runs the activity to resumed, so the grid is attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(grid);
        // Before any layout the count is still the base given to the constructor.
        assertEquals(2, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // EXACTLY specs fix the grid at width by 800 pixels, whatever the screen qualifiers say.
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, width, 800);
        // Listeners on the view tree run only when a global layout is dispatched, so it is fired
        // by hand before the count is read.
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        return grid;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-xhdpi")
    public void anAdaptiveGridTakesTheColumnsClosestToTheReferenceWidth() {
        // On this 1280dp-wide xhdpi screen the reference width must first be 1200.
        assertEquals(1200, DisplayUtils.getReferenceWidth(Robolectric.buildActivity(Activity.class).get()));
        RecyclerView grid = grid(2400);
        // Laid out 2400 pixels wide, the grid ends with 4 columns, twice its base of 2.
        assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Detached and attached again, as a screen back from the back stack, it still counts from its base.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        // Had the count been doubled from the current 4 instead of from the base, this would read
        // 8.
        assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw400dp-w400dp-h800dp-xhdpi")
    public void aGridThatIsNotAdaptiveKeepsItsBaseCount() {
        // On a 400dp-wide screen the grid keeps its base of 2 columns even when laid out 2400
        // pixels wide.
        assertEquals(2, ((ColumnGridLayoutManager) grid(2400).getLayoutManager()).getSpanCount());
    }

    @Test
    public void aLongCheckboxTitleWrapsAndStillChecks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.AppTheme);
        // applyStyle with force true layers the preference overlay over the app theme, so the
        // preference layouts find their attributes.
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setKey("long_title");
        preference.setTitle("A title long enough that it cannot stand on one line of a narrow screen");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The holder is created with the view type the adapter gives position 0, and then bound as
        // a list would bind it.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A limit above one line means a long title wraps instead of being cut to one line.
        assertTrue(title.getMaxLines() > 1);

        assertFalse(preference.isChecked());
        // Clicking the bound row, rather than calling setChecked, shows that the click reaches the
        // preference.
        holder.itemView.performClick();
        assertTrue(preference.isChecked());
        holder.itemView.performClick();
        assertFalse(preference.isChecked());
    }
}
