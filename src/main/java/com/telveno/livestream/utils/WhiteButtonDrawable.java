/*
 * Builds a two-state button drawable from a bitmap. The normal state is a plain copy, and the
 * pressed state is a copy shifted by 1dp and recolored to a flat gray that keeps the image's
 * alpha. changeDrawable applies the effect to an existing view: for an ImageView with a bitmap it
 * swaps in this drawable, and for a TextView it installs a pressed text color.
 */
package com.telveno.livestream.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class WhiteButtonDrawable extends StateListDrawable {
    public static final String TAG = "WhiteButtonDrawable";
    public static final int gPressedColor = 0xFF444444;

    public WhiteButtonDrawable(Context context, Bitmap originalImage) {
        super();
        Resources resources = context.getResources();
        // One dp converted to pixels, used as the pressed image's offset to give a pushed-in look.
        int padding = SystemUtils.pxFromDp(context, 1.0f);

        Bitmap nonPressedImage = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas nonPressedCanvas = new Canvas(nonPressedImage);
        nonPressedCanvas.drawColor(Color.TRANSPARENT);
        nonPressedCanvas.drawBitmap(originalImage, 0, 0, null);
        Drawable nonPressedDrawable = new BitmapDrawable(resources, nonPressedImage);

        Bitmap pressedImage = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas pressedCanvas = new Canvas(pressedImage);
        pressedCanvas.drawColor(Color.TRANSPARENT);
        // The pressed bitmap keeps the original size, so shifting by padding clips that many
        // pixels from the right and bottom edges.
        pressedCanvas.drawBitmap(originalImage, padding, padding, null);
        Drawable pressedDrawable = new BitmapDrawable(resources, pressedImage);

        float brightnessOutValue = 68.0F;

        // In this color matrix every RGB output ignores the input and takes the constant offset,
        // while alpha passes through unchanged. Any visible pixel therefore becomes the same gray,
        // and the icon's silhouette is preserved.
        final float[] floats = new float[] {
                0, 0, 0, 0, brightnessOutValue,
                0, 0, 0, 0, brightnessOutValue,
                0, 0, 0, 0, brightnessOutValue,
                0, 0, 0, 1, 0 };

        pressedDrawable.setColorFilter(new ColorMatrixColorFilter(floats));
        // A StateListDrawable uses the first state that matches. The wildcard matches every state,
        // so it must be added after the pressed entry, or the pressed image would never show.
        addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        addState(StateSet.WILD_CARD, nonPressedDrawable);
    }

    static public void changeDrawable(View view)
    {
        if(view instanceof ImageView)
        {
            try {
                Drawable dr = ((ImageView) view).getDrawable();
                // Only bitmap-backed images are converted; any other drawable is left untouched.
                if (dr instanceof BitmapDrawable) {
                    WhiteButtonDrawable drawablePressed = new WhiteButtonDrawable(view.getContext(), ((BitmapDrawable) dr).getBitmap());
                    ((ImageView) view).setImageDrawable(drawablePressed);
                }
                // Once the view is an ImageView, it returns even when nothing was changed. A
                // Throwable is swallowed and control falls through to the TextView check.
                return;
            }catch(Throwable ignored)
            {}
        }

        if(view instanceof TextView)
        {
            final TextView textView = (TextView) view;
            final int[][] states = new int[][] { new int[] {android.R.attr.state_pressed}, StateSet.WILD_CARD };
            // The text color at call time becomes the unpressed color, so calling this again after
            // the color has changed captures the new color.
            final int[] colors = new int[] {  gPressedColor, textView.getCurrentTextColor() };
            final ColorStateList colorStateList = new ColorStateList(states, colors);
            textView.setTextColor(colorStateList);

            return;
        }
    }

    public WhiteButtonDrawable(Context context, int resid) {
        // The resource must resolve to a BitmapDrawable; any other drawable type makes the cast
        // throw ClassCastException.
        this(context, ((BitmapDrawable) context.getResources().getDrawable(resid)).getBitmap());
    }
}
