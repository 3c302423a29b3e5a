/*
 * Ties each camera white-balance mode to its Camera.Parameters string, its icon and its selector
 * button id, and maps a button id or a mode string back to a constant.
 */
package com.telveno.livestream.enums;

import android.hardware.Camera;

import com.telveno.livestream.R;

public enum WhiteBalance {
    AUTO(Camera.Parameters.WHITE_BALANCE_AUTO, R.drawable.ic_wb_auto_white_36dp, R.id.rec_wb_auto),
    CLOUDY(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, R.drawable.ic_wb_cloudy_white_36dp, R.id.rec_wb_cloudy),
    SUNNY(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, R.drawable.ic_wb_sunny_white_36dp, R.id.rec_wb_sunny),
    INCANDESCENT(Camera.Parameters.WHITE_BALANCE_INCANDESCENT, R.drawable.ic_wb_incandescent_white_36dp, R.id.rec_wb_incandescent),
    FLUORESCENT(Camera.Parameters.WHITE_BALANCE_FLUORESCENT, R.drawable.ic_wb_iridescent_white_36dp, R.id.rec_wb_iridescent);

    public final String value;
    public final int drawable;
    public final int button;

    WhiteBalance(String value, int drawable, int button) {
        this.value = value;
        this.drawable = drawable;
        this.button = button;
    }

    public int getButton() {
        return button;
    }

    public String getValue() {
        return value;
    }

    public int getDrawable() {
        return drawable;
    }

    /**
     * Linear search by button id; an unknown id gives AUTO.
     */
    public static WhiteBalance fromButton(int btn) {
        for (WhiteBalance wb: values()) {
            if (btn == wb.getButton()) {
                return wb;
            }
        }
        return AUTO;
    }

    /**
     * Case-insensitive match against the Camera.Parameters value; an unknown string gives AUTO. A
     * null argument throws NullPointerException, since equalsIgnoreCase is called on it.
     */
    public static WhiteBalance fromString(String v) {
        for (WhiteBalance wb: values()) {
            if (v.equalsIgnoreCase(wb.getValue())) {
                return wb;
            }
        }
        return AUTO;
    }
}
