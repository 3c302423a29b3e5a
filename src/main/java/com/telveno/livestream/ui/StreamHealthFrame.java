/*
 * Shows a single stream-health warning derived from a set of bit flags. setStatus ORs bits into
 * status and removeStatus masks them out, and every change re-runs setText. setText either shows
 * the text for the highest-priority flag that is set or hides the frame. The text view is looked
 * up in onFinishInflate, so any nonzero status must be set after inflation.
 */
package com.telveno.livestream.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telveno.livestream.R;

public class StreamHealthFrame extends LinearLayout {

    /**
     * Each flag is a separate bit, so several problems can be active at once; OK (0) means none
     * are.
     */
    public static final int OK = 0;
    public static final int SLOW_CONNECTION = 2;
    public static final int BAD = 4;
    public static final int NO_DATA = 8;
    public static final int SO_SO = 32;
    public static final int SLOW_DEVICE = 16;

    public TextView streamHealth;
    public int status = 0;

    /**
     * Priority runs SO_SO, SLOW_CONNECTION, BAD, NO_DATA, then SLOW_DEVICE, whatever the bit
     * values. For example, status 10 (SLOW_CONNECTION | NO_DATA) shows the slow text; after
     * removeStatus(SLOW_CONNECTION) it becomes 8 and shows no-data. INVISIBLE keeps the frame's
     * space in the layout. A nonzero status with none of these bits, such as 1, also hides the
     * frame while isEmpty() returns false.
     */
    private void setText() {
        if(status == OK)
            setVisibility(View.INVISIBLE);
        else if((status & SO_SO) != 0) {
            streamHealth.setText("so-so");
            setVisibility(View.VISIBLE);
        }
        else if((status & SLOW_CONNECTION) != 0) {
            streamHealth.setText(R.string.stream_health_slow);
            setVisibility(View.VISIBLE);
        }
        else if((status & BAD) != 0) {
            streamHealth.setText(R.string.stream_health_bad);
            setVisibility(View.VISIBLE);
        }
        else if((status & NO_DATA) != 0) {
            streamHealth.setText(R.string.stream_health_nodata);
            setVisibility(View.VISIBLE);
        }
        else if((status & SLOW_DEVICE) != 0) {
            streamHealth.setText(R.string.stream_health_device);
            setVisibility(View.VISIBLE);
        }
        else
            setVisibility(View.INVISIBLE);
    }

    public void clearStatus() {
        status = OK;
        setText();
    }

    /**
     * Returns true if any bit of v is set, so hasStatus(0) always returns false.
     */
    public boolean hasStatus(int v) {
        return (status & v) != 0;
    }

    public boolean isEmpty() {
        return status == OK;
    }

    public void onFinishInflate() {
        super.onFinishInflate();

        streamHealth = (TextView) findViewById(R.id.rec_stream_health_status);
    }

    public void removeStatus(int v) {
        status &= ~v;
        setText();
    }

    public void setStatus(int v) {
        status |= v;
        setText();
    }

    public StreamHealthFrame(Context context) {
        super(context);
    }

    public StreamHealthFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamHealthFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StreamHealthFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
