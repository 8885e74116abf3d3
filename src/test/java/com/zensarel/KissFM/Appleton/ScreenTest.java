/*
 * Checks the screen's layout and drawing under Robolectric: its title, station list and control
 * visibility, that each visible control in the control row fits whole on a narrow phone screen,
 * and that both scrim layouts paint only their window insets. Each test creates a Host before
 * building the activity through setup, then inspects views directly. The scrim check draws a view
 * to a bitmap before and after applying insets and compares chosen pixels.
 */
package com.zensarel.KissFM.Appleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleStationsControlsAndNoAd() {
        new Host();
        Radio236352 activity = Robolectric.buildActivity(Radio236352.class).setup().get();

        assertEquals("Radio", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Two stations, shown in the first two children of the list.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Station One", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Station Two", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The ad area is GONE, so it takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyControlFitsWholeOnAPhoneWidthBar() {
        new Host();
        Radio236352 activity = Robolectric.buildActivity(Radio236352.class).setup().get();
        // The row is the parent of the repeat indicator, and every visible child in it is checked.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.indicator_repeat).getParent();
        float density = activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < row.getChildCount(); i++) {
            View control = row.getChildAt(i);
            if (control.getVisibility() != View.VISIBLE) continue;
            String name = activity.getResources().getResourceEntryName(control.getId());
            // Both edges must lie inside the row, so no control is cut off.
            assertTrue(name, control.getLeft() >= 0 && control.getRight() <= row.getWidth());
            // At least 36 dp wide: at density 2 that is 72 px.
            assertTrue(name, control.getWidth() >= 36 * density);
            if (control instanceof Button) {
                Button button = (Button) control;
                // A button's text must fit on one line, and that line must fit within the width
                // left after padding.
                assertEquals(name, 1, button.getLayout().getLineCount());
                assertTrue(name, button.getLayout().getLineWidth(0) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
            }
        }
    }

    @Test
    public void scrimLayoutsPaintTheirInsetsOnly() {
        new Host();
        Radio236352 activity = Robolectric.buildActivity(Radio236352.class).setup().get();
        View root = activity.findViewById(R.id.recycler).getRootView().findViewById(android.R.id.content);
        // The first child of the content frame is the layout's root view.
        root = ((android.view.ViewGroup) root).getChildAt(0);
        assertEquals(ScrimInsetsFrameLayout.class, root.getClass());
        assertPaintsInsetsOnly(root);
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals(ScrimInsetsLinearLayout.class, controls.getClass());
        assertPaintsInsetsOnly(controls);
    }

    private static void assertPaintsInsetsOnly(View view) {
        Bitmap before = draw(view);
        // Insets of 10 left and right and 20 top and bottom on a view 100 wide and 200 high.
        view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 10, 20)).build());
        Bitmap after = draw(view);
        // The points in the top band (y 5 < 20), bottom band (y 195 ≥ 180), left band (x 5 < 10)
        // and right band (x 95 ≥ 90) must change, and the centre (50, 100) must stay the same.
        assertNotEquals(before.getPixel(50, 5), after.getPixel(50, 5));
        assertNotEquals(before.getPixel(50, 195), after.getPixel(50, 195));
        assertNotEquals(before.getPixel(5, 100), after.getPixel(5, 100));
        assertNotEquals(before.getPixel(95, 100), after.getPixel(95, 100));
        assertEquals(before.getPixel(50, 100), after.getPixel(50, 100));
    }

    private static Bitmap draw(View view) {
        // An exact 100 by 200 measure and layout give the fixed pixel grid that the samples
        // assume.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
