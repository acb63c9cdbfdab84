/*
 * A FrameLayout whose first child is turned by Rotate; for exactly 90 or 270 degrees onLayout
 * gives that child swapped width and height, centred, so the rotated child fills this view, while
 * any other angle uses the normal layout.
 */
package com.cymefen.yobrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RotFrameLayout extends FrameLayout {
    public RotFrameLayout(Context context) {
        super(context);
    }

    public RotFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float Rotation=0;
    /**
     * Needs a child at index 0; requestLayout makes onLayout rerun with the new Rotation value.
     */
    public void Rotate(float r) {
        Rotation=r;
        getChildAt(0).setRotation(r);
        //remove bounds of rotated browser
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (Rotation==270) {
            // lay the child out with swapped width and height, centred
            int width  = r - l;
            int height = b - t;
            // Example: a 1080x1920 frame gives nl -420, nt 420, nr 1500, nb 1500, a 1920x1080
            // child sharing the frame's centre.
            int nl = (width  - height) / 2;
            int nt = (height - width ) / 2;
            int nr = nl+height;
            int nb = nt+width;
            getChildAt(0).layout(nl, nt, nr, nb);
        } else
        if (Rotation==90) {
            // lay the child out with swapped width and height, centred
            int width  = r - l;
            int height = b - t;
            int nl = (width  - height) / 2;
            int nt = (height - width ) / 2;
            int nr = nl+height;
            int nb = nt+width;
            getChildAt(0).layout(nl, nt, nr, nb);
        }
        else super.onLayout(true, l, t, r, b);
    }
}
