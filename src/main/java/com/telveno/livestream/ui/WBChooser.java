/*
 * Presents one button per WhiteBalance value and reports the tapped one. onFinishInflate binds
 * each button named by WhiteBalance.getButton() to one shared click listener. A click stores the
 * mapped level through the IWBChanged listener, notifies it and hides the chooser. Showing the
 * chooser disables and darkens the button of the current level.
 */
package com.telveno.livestream.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telveno.livestream.enums.WhiteBalance;
import com.telveno.livestream.utils.WhiteButtonDrawable;

public class WBChooser extends LinearLayout {

    public interface IWBChanged {
        void wbChanged();
        WhiteBalance getWBLevel();
        void setWBLevel(WhiteBalance level);
    }

    /**
     * Holds one slot per WhiteBalance value, filled in values() order by onFinishInflate.
     */
    public View[] mSwitch = new View[WhiteBalance.values().length];
    public IWBChanged mListener;

    public final OnClickListener mWBListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // setWBLevel runs before wbChanged so the callback sees the new level. The chooser
            // hides even when no listener is set.
            if(mListener != null) {
                mListener.setWBLevel(WhiteBalance.fromButton(v.getId()));
                mListener.wbChanged();
            }
            setVisibility(GONE);
        }
    };

    public void onFinishInflate() {
        super.onFinishInflate();
        WhiteBalance[] levels = WhiteBalance.values();
        for(int i = 0; i < levels.length; i++) {
            mSwitch[i] = findViewById(levels[i].getButton());
            mSwitch[i].setOnClickListener(mWBListener);
            WhiteButtonDrawable.changeDrawable(mSwitch[i]);
        }
    }

    public void setListener(IWBChanged listener) {
        mListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // Runs only when becoming visible with a listener set. The current level's button is
        // disabled and given a translucent black background so it can't be picked again, and every
        // other button is re-enabled with a transparent background. This reads mSwitch, so it
        // depends on onFinishInflate having run.
        if(visibility == VISIBLE && mListener != null) {
            WhiteBalance level = mListener.getWBLevel();
            for (int i = 0; i < mSwitch.length; ++i) {
                boolean enabled = mSwitch[i].getId() != level.getButton();
                mSwitch[i].setEnabled(enabled);
                mSwitch[i].setBackgroundColor(enabled ? Color.TRANSPARENT : 0xAF000000);
            }
        }

        super.setVisibility(visibility);
    }

    public WBChooser(Context context) {
        super(context);
    }

    public WBChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WBChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WBChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
