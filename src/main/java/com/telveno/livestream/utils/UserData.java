/*
 * Reads and writes the app's default SharedPreferences through typed accessors covering stream
 * settings (permission flag, resolution, audio quality, privacy, noise control), account data for
 * YouTube and Facebook, a generated user ID, and a video counter that drives a market prompt. Each
 * accessor resolves the preferences again from the weakly held application context on every call
 * instead of caching them. One instance is shared through getInstance, which also rebinds the
 * context if the weak reference has been cleared. The showMarket flag is the only state kept in
 * memory: countVideosForMarket sets it, canShowMarket reads it, and it is not persisted.
 */
package com.telveno.livestream.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telveno.livestream.enums.AudioQuality;
import com.telveno.livestream.enums.Privacy;
import com.telveno.livestream.enums.Resolution;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UserData {
    public static final String TAG = "UserData";
    /**
     * Holds the application context, not an activity, so the shared instance does not keep a
     * screen alive; getInstance replaces it when it has been cleared.
     */
    public WeakReference<Context> ctx = null;
    /**
     * The shared instance, created lazily and only inside the class-level lock in getInstance.
     */
    public static UserData ourInstance = null;

    public static final String USER_ID = "USER_ID";

    public static final String HAVE_PERMISSION_KEY = "HAVE_PERMISSION_KEY";
    public static final String RESOLUTION_KEY = "RESOLUTION_KEY";
    public static final String AUDIO_QUALITY_KEY = "AUDIO_QUALITY_KEY";
    public static final String PRIVACY_KEY = "PRIVACY_KEY";
    public static final String NOICE_CONTROL_KEY = "NOICE_CONTROL_KEY";
    public static final String GOOGLE_REFRESH_TOKEN_KEY = "GOOGLE_REFRESH_TOKEN_KEY";
    public static final String YT_CHANNEL_ID_KEY = "YT_CHANNEL_ID_KEY";
    public static final String YT_USERNAME_KEY = "YT_USERNAME_KEY";
    public static final String YT_USERAVATAR_KEY = "YT_USERAVATAR_KEY";
    public static final String SHOW_MARKET = "SHOW_MARKET";
    public static final String SHOW_MARKET_DISABLED = "SHOW_MARKET_DISABLED";

    public static final String FACEBOOK_ACCESS_TOKEN_KEY = "FACEBOOK_ACCESS_TOKEN_KEY";

    public UserData(final Context context) {
        super();
        // Converting to the application context here means that even a directly constructed
        // instance never holds an activity.
        ctx = new WeakReference<Context>(context.getApplicationContext());
    }

    public boolean getHavePermission() {
        // Runtime permissions start at API 23 (M); below it permissions are granted at install, so
        // this returns true without reading the stored flag.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return true;
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        return settingsPref.getBoolean(HAVE_PERMISSION_KEY, false);
    }
    public void setHavePermission() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putBoolean(HAVE_PERMISSION_KEY, true);
        editor.apply();
        editor.commit();
    }

    public void setHaveNoPermission() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putBoolean(HAVE_PERMISSION_KEY, false);
        editor.apply();
        editor.commit();
    }

    public Resolution getResolution() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        // Enums are stored as their ordinal, so the saved int depends on the enum's declaration
        // order. With no saved value, the P360 ordinal is used.
        return Resolution.fromInt(settingsPref.getInt(RESOLUTION_KEY, Resolution.P360.ordinal()));
    }
    public void setResolution(Resolution resolution) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putInt(RESOLUTION_KEY, resolution.ordinal());
        editor.apply();
        editor.commit();
    }

    public AudioQuality getAudioQuality() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        // Stored as an ordinal like resolution. The default is MONO when nothing has been saved.
        return AudioQuality.fromInt(settingsPref.getInt(AUDIO_QUALITY_KEY, AudioQuality.MONO.ordinal()));
    }
    public void setAudioQuality(AudioQuality audioQuality) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putInt(AUDIO_QUALITY_KEY, audioQuality.ordinal());
        editor.apply();
        editor.commit();
    }

    public Privacy getPrivacy() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        // Defaults to PUBLIC when no privacy has been saved.
        return Privacy.fromInt(settingsPref.getInt(PRIVACY_KEY, Privacy.PUBLIC.ordinal()));
    }
    public void setPrivacy(Privacy privacy) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putInt(PRIVACY_KEY, privacy.ordinal());
        editor.apply();
        editor.commit();
    }

    public boolean getUseNoiceControl() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        // Noise control is on by default until it is explicitly set to false.
        return settingsPref.getBoolean(NOICE_CONTROL_KEY, true);
    }
    public void setUseNoiceControl(boolean useNoiceControl) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putBoolean(NOICE_CONTROL_KEY, useNoiceControl);
        editor.apply();
        editor.commit();
    }

    public static UserData getInstance(Context applicationContext) {
        // Creation and rebinding run under one class-level lock so that concurrent first calls
        // cannot build two instances.
        synchronized (UserData.class) {
            if(ourInstance == null) {
                ourInstance = new UserData(applicationContext.getApplicationContext());
            }
            // The context is rebound only after the weak reference has been cleared; a live
            // context is kept even if the caller passes a different one.
            if(ourInstance.ctx.get() == null) {
                ourInstance.ctx = new WeakReference<Context>(applicationContext.getApplicationContext());
            }
            return ourInstance;
        }
    }

    public String getUserID() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        String id = settingsPref.getString(USER_ID, null);
        // A missing or empty ID is replaced by a random UUID and saved. After that, later calls
        // return the same value until the key is cleared.
        if(TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            Editor editor = settingsPref.edit();
            editor.putString(USER_ID, id);
            editor.apply();
            editor.commit();
        }

        return id;
    }

    // **************************************************************************
    /* youtube key */

    public boolean isUseYT() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        String token = settingsPref.getString(GOOGLE_REFRESH_TOKEN_KEY, null);
        // Any non-empty stored refresh token counts as being signed in. The empty string written
        // by cleanLogin therefore reads as signed out.
        return !TextUtils.isEmpty(token);
    }

    public String getYTRefreshToken() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        return settingsPref.getString(GOOGLE_REFRESH_TOKEN_KEY, null);
    }

    public void setYTRefreshToken(String token) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putString(GOOGLE_REFRESH_TOKEN_KEY, token);
        editor.apply();
        editor.commit();
    }

    public String getYTChannelID() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        return settingsPref.getString(YT_CHANNEL_ID_KEY, null);
    }

    public void setYTChannelID(String channelID) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putString(YT_CHANNEL_ID_KEY, channelID);
        editor.apply();
        editor.commit();
    }

    public String getYTUserName() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        return settingsPref.getString(YT_USERNAME_KEY, null);
    }

    public void setYTUserName(String userName) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putString(YT_USERNAME_KEY, userName);
        editor.apply();
        editor.commit();
    }

    public String getYTUserAvatar() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        return settingsPref.getString(YT_USERAVATAR_KEY, null);
    }

    public void setYTUserAvatar(String userAvatar) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putString(YT_USERAVATAR_KEY, userAvatar);
        editor.apply();
        editor.commit();
    }

    public static final int SHOW_MARKET_FREQ = 10;
    public static final int SHOW_MARKET_DIV = 5;
    public static final long MARKET_VIDEO_LEN = TimeUnit.MINUTES.toMillis(3);
    public boolean showMarket = false;

    public void countVideosForMarket()
    {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        // Once setDisableMarket has run, the counter is no longer advanced and showMarket is never
        // set again.
        boolean disabled = settingsPref.getBoolean(SHOW_MARKET_DISABLED, false);
        if(disabled)
            return;
        int count = settingsPref.getInt(SHOW_MARKET, 0);
        // The stored counter cycles through 0..9. Starting from 0, the fifth call yields 5 and
        // sets the flag, then the count goes on to 9 and wraps to 0, so the flag is raised again
        // on the 15th, 25th call and so on.
        count = (count+1) % SHOW_MARKET_FREQ;
        if(count == SHOW_MARKET_DIV)
            showMarket = true;

        Editor editor = settingsPref.edit();
        editor.putInt(SHOW_MARKET, count);
        editor.apply();
        editor.commit();
    }

    public void setDisableMarket() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putBoolean(SHOW_MARKET_DISABLED, true);
        editor.apply();
        editor.commit();
    }

    public boolean canShowMarket() {
        // Reports the in-memory flag only. It starts false for each new instance because it is not
        // saved in preferences.
        return showMarket;
    }

    // **************************************************************************
    /* FB key */

    public boolean isUseFB() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        String token = settingsPref.getString(FACEBOOK_ACCESS_TOKEN_KEY, null);
        // As with YouTube, an empty stored token means not signed in.
        return !TextUtils.isEmpty(token);
    }

    public void setFBToken(String token) {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        Editor editor = settingsPref.edit();
        editor.putString(FACEBOOK_ACCESS_TOKEN_KEY, token);
        editor.apply();
        editor.commit();
    }

    public String getFBToken() {
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        return settingsPref.getString(FACEBOOK_ACCESS_TOKEN_KEY, null);
    }

    public void cleanLogin() {
        // Writing empty strings rather than removing the keys is enough to make isUseFB and
        // isUseYT return false. Username and avatar are left as they are.
        setFBToken("");
        setYTRefreshToken("");
        setYTChannelID("");
    }

}
