/*
 * An EditText that, after normal drawing, fills a translucent white XOR rectangle over the span
 * between the selection start and end, so the selected text appears inverted.
 */
package com.cymefen.yobrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyTextView extends EditText {
    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw an inverted (XOR) block between the selection start and end.
        float posnPrimary = getLayout().getPrimaryHorizontal(getSelectionStart());
        float posnSecondary = getLayout().getSecondaryHorizontal(getSelectionEnd());

        Paint mPaint = new Paint();
        mPaint.setColor(Color.argb(128, 255, 255, 255));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        canvas.drawRect(posnPrimary + getTotalPaddingLeft(), getTotalPaddingTop(), posnSecondary + getTotalPaddingLeft(), getTotalPaddingTop() + getHeight()
                - getTotalPaddingBottom(), mPaint);
    }
}
