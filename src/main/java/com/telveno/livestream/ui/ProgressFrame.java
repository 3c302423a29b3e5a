/*
 * A loading panel with a spinner, a seconds counter and a description, offering three display
 * modes: spinner with counter, spinner only, or text only. Each time the panel is made visible the
 * counter restarts from zero, and its tick handler shows the elapsed time as two-digit seconds.
 */
package com.telveno.livestream.ui;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telveno.livestream.R;

public class ProgressFrame extends RelativeLayout {

    public TextView description;
    public Chronometer chronometer;
    public ProgressBar progressBar;

    public ProgressFrame(Context context) {
        super(context);
    }

    public ProgressFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        chronometer = (Chronometer) findViewById(R.id.loading_chronometer);
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The ss pattern shows only the seconds field of the elapsed milliseconds, so the
                // display wraps from 59 back to 00; 75 seconds shows as 15.
                chronometer.setText(DateFormat.format("ss", SystemClock.elapsedRealtime() - chronometer.getBase()));
            }
        });
        description = (TextView) findViewById(R.id.loading_description);
    }

    /**
     * These setters use child views found in onFinishInflate, so they need a frame inflated from
     * its layout.
     */
    public void setTextNoChronometer(int resId) {
        progressBar.setVisibility(View.VISIBLE);
        chronometer.setVisibility(View.GONE);
        description.setText(resId);
    }

    public void setText(int resId) {
        progressBar.setVisibility(View.VISIBLE);
        chronometer.setVisibility(View.VISIBLE);
        description.setText(resId);
    }

    public void setTextOnly(int resId) {
        progressBar.setVisibility(View.GONE);
        chronometer.setVisibility(View.GONE);
        description.setText(resId);
    }

    @Override
    public void setVisibility(int visibility) {
        // The null check covers calls made before inflation has finished; resetting the base to
        // now makes the count start from 00 each time the panel is shown.
        if (visibility == VISIBLE && chronometer != null) {
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.setText(DateFormat.format("ss", 0L));
            chronometer.start();
        }
        super.setVisibility(visibility);
    }
}
