package com.cymefen.yobrowser;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RotFrameLayoutTest {
    private View layOut(float rotation) {
        RotFrameLayout frame = new RotFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(frame.getContext());
        frame.addView(child);
        frame.Rotate(rotation);
        frame.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 1080, 1920);
        assertEquals(rotation, child.getRotation(), 0f);
        return child;
    }

    private void assertBounds(View child, int left, int top, int right, int bottom) {
        assertEquals(left + "," + top + "," + right + "," + bottom,
                child.getLeft() + "," + child.getTop() + "," + child.getRight() + "," + child.getBottom());
    }

    @Test
    public void swapsWidthAndHeightOnlyAt90And270() {
        assertBounds(layOut(90), -420, 420, 1500, 1500);
        assertBounds(layOut(270), -420, 420, 1500, 1500);
        assertBounds(layOut(0), 0, 0, 1080, 1920);
        assertBounds(layOut(180), 0, 0, 1080, 1920);
    }
}
