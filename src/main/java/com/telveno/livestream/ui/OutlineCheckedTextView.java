package com.telveno.livestream.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A checked text that draws its own mark at the start: an outlined square for a checkbox or an
 * outlined circle for a radio, filled when checked.
 */
public class OutlineCheckedTextView extends CheckedTextView {

    public boolean mCheckBox = false;
    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OutlineCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFFFFFFF);
        // The outline stroke is a tenth of the text size.
        mPaint.setStrokeWidth(getTextSize() / 10);
        // Room for the mark before the text and any start drawable.
        setPadding(getPaddingLeft() + (int) (getTextSize() * 1.5f), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setCheckBox(boolean checkBox) {
        mCheckBox = checkBox;
        invalidate();
    }

    public boolean getCheckBox() {
        return mCheckBox;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float r = getTextSize() / 2;
        // The mark is centred one text size before the text. At text size 40 that gives r = 20 and
        // cx = 20, so the mark spans 0 to 40 with a 20-pixel gap before the text.
        final float cx = getPaddingLeft() - r * 2;
        final float cy = getHeight() / 2f;
        // Two passes when checked, one when not.
        for (int i = 0; i < (isChecked() ? 2 : 1); i++) {
            // The outline first, then a smaller filled mark inside it when checked.
            final float s = i == 0 ? r : r / 2;
            mPaint.setStyle(i == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            if (mCheckBox) {
                canvas.drawRect(cx - s, cy - s, cx + s, cy + s, mPaint);
            } else {
                canvas.drawCircle(cx, cy, s, mPaint);
            }
        }
    }
}
