/*
 * Robolectric tests of two custom widgets. One binds a CustomCheckboxPreference to the stock
 * support preference layout and checks that its title stops being single-line. The others attach a
 * ColumnGridLayoutManager to a RecyclerView in a real activity under fixed screen qualifiers. They
 * check its span count before the first layout and again after Broadcasts.idle(), when the view
 * has the screen width.
 */
package com.quarevio.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void customCheckboxPreferenceLetsItsTitleWrap() {
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        // Confirms the stock layout starts single-line, so the later check proves binding changed
        // it.
        assertTrue(title.isSingleLine());

        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to need a second line on a phone");
        // createInstanceForTests wraps the inflated view directly, so the same title view is
        // inspected afterwards.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
        assertEquals("A title long enough to need a second line on a phone", title.getText().toString());
    }

    /**
     * Setting the RecyclerView as the content view of a set-up activity is what gives it a width
     * from the configured screen.
     */
    private static RecyclerView attach(ColumnGridLayoutManager layoutManager) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        return recyclerView;
    }

    /** 640 x 360 px: the span whose column width (640 / span) is nearest 360 / 2 is 4. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-mdpi")
    public void columnGridPicksSquareColumnsOnceItHasAWidth() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        RecyclerView recyclerView = attach(layoutManager);
        // Before any layout there is no width, so the constructor's span of 2 still holds.
        assertEquals("no width yet", 2, layoutManager.getSpanCount());

        Broadcasts.idle();
        assertEquals(640, recyclerView.getWidth());
        assertEquals(4, layoutManager.getSpanCount());
    }

    /**
     * By the rule in the previous test, 960 / 3 = 320 would be nearest 600 / 2 = 300. The test
     * still expects the initial span of 2 on this sw600dp screen.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-mdpi")
    public void columnGridKeepsTheInitialSpanOnALargeScreen() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        RecyclerView recyclerView = attach(layoutManager);
        Broadcasts.idle();
        assertEquals(960, recyclerView.getWidth());
        assertEquals(2, layoutManager.getSpanCount());
    }
}
