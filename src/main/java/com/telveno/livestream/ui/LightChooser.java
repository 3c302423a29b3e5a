/*
 * Offers a row of five buttons that pick a level from 0 to 4 and report it to a listener. Showing
 * the panel asks the listener for the current level and disables and darkens the matching button;
 * a click stores the button's index as the new level, notifies the listener and hides the panel.
 * initCtrls must run after the child views exist and before the panel is shown or clicked, since
 * both paths read the button array.
 */
package com.telveno.livestream.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telveno.livestream.R;
import com.telveno.livestream.utils.WhiteButtonDrawable;

public class LightChooser extends LinearLayout {

    /**
     * The index in this array is the level value: 0 for the first button through 4 for the last.
     */
    public View[] mSwitch = new View[5];
    public ILightChanged mListener;

    /**
     * The host owns the level; this view only reads and writes it through these calls.
     */
    public interface ILightChanged{
        int getLightLevel();
        void setLightLevel(int level);
        boolean isLightMultiLevel();
        void lightChanged();
    }

    public LightChooser(Context context) {
        super(context);
    }

    public LightChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public LightChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListener(ILightChanged listener) {
        this.mListener = listener;
    }

    public void initCtrls() {
        mSwitch[0] = findViewById(R.id.rec_exp_neg2);
        mSwitch[1] = findViewById(R.id.rec_exp_neg1);
        mSwitch[2] = findViewById(R.id.rec_exp_zero);
        mSwitch[3] = findViewById(R.id.rec_exp_plus1);
        mSwitch[4] = findViewById(R.id.rec_exp_plus2);

        // Every button shares the same click listener and gets its drawable restyled.
        for (View aMSwitch : mSwitch) {
            aMSwitch.setOnClickListener(mLightListener);
            WhiteButtonDrawable.changeDrawable(aMSwitch);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // With level 2 the middle button is disabled and gets a translucent black background; a
        // level outside 0 to 4 leaves all five enabled and clear. Hiding the panel, or having no
        // listener, changes no button.
        if (visibility == VISIBLE && mListener != null) {
            int light = mListener.getLightLevel();
            for (int i = 0; i < mSwitch.length; i++) {
                mSwitch[i].setEnabled(i != light);
                mSwitch[i].setBackgroundColor(i != light ? Color.TRANSPARENT : 0xAF000000);
            }
        }
        super.setVisibility(visibility);
    }

    public final OnClickListener mLightListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // Matches the clicked view by identity; if none matches, the level is left
                // unchanged but lightChanged is still called.
                for (int i = 0; i < mSwitch.length; i++) {
                    if (view == mSwitch[i]) {
                        mListener.setLightLevel(i);
                        break;
                    }
                }
                mListener.lightChanged();
            }
            // The panel hides after any click, even when no listener is set.
            setVisibility(GONE);
        }
    };

    /**
     * True if any of the five buttons is not visible, false only when all are.
     */
    public boolean moveByX() {
        for (View aMSwitch : mSwitch) {
            if (aMSwitch.getVisibility() != VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
