/*
 * Draws its children into an offscreen bitmap and then clears a circle centred on the top edge,
 * leaving a round notch cut into the bar. The offscreen bitmap and the alpha mask are rebuilt only
 * when the canvas size changes, and showHole switches between this path and normal drawing.
 */
package com.telveno.livestream.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.telveno.livestream.utils.SystemUtils;

public class RecorderBottomBackground extends FrameLayout {

    public Paint paint;
    public Paint maskPaint;
    public Paint eraserPaint;
    public Bitmap maskBitmap;

    public Bitmap offscreenBitmap = null;
    public Canvas offscreenCanvas = null;
    public boolean mShowHole = true;

    public RecorderBottomBackground(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RecorderBottomBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RecorderBottomBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecorderBottomBackground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The circle's centre works out to the middle of the top edge; with width 1000, height 200 and
     * 5dp coming to 15px, the radius is 100 + 15 = 115 and the centre x is 57.5 + 442.5 = 500.
     */
    private Bitmap createMask(int width, int height) {

        final Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(mask);

        float radius = getHoleRadius(getContext(), height);
        radius += SystemUtils.pxFromDp(getContext(), 5);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        canvas.drawCircle(radius / 2 + (width - radius) / 2, 0, radius, paint);

        return mask;
    }

    public static float getHoleRadius(Context context, int height) {
        // Integer division happens before the float conversion, so an odd height rounds down: 201
        // gives 100.
        return height / 2;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Drawing the mask with CLEAR erases the destination wherever the mask is opaque, which
        // cuts the hole.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Wipes the whole offscreen bitmap before each frame so pixels from the last frame do not
        // show through.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Without this a layout with no background can have its draw skipped, and the hole would
        // never be cut.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // The layout editor preview takes the plain drawing path.
        if (mShowHole && !isInEditMode()) {
            if (offscreenBitmap == null || offscreenBitmap.getWidth() != canvas.getWidth() || offscreenBitmap.getHeight() != canvas.getHeight()) {
                offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                offscreenCanvas = new Canvas(offscreenBitmap);
                maskBitmap = null;
            }
            offscreenCanvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), eraserPaint);
            super.draw(offscreenCanvas);
            // Built once per canvas size, together with the offscreen bitmap.
            if (maskBitmap == null) {
                maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
            }
            offscreenCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            // Only the finished bitmap, hole already cleared, reaches the real canvas.
            canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
        } else {
            super.draw(canvas);
        }
    }

    public void showHole(boolean show) {
        // Redraws only when the setting actually changes.
        if (mShowHole == show) return;
        mShowHole = show;
        invalidate();
    }
}
