/*
 * An Application subclass that sets up process-wide services at startup and logs activity
 * lifecycle transitions. onCreate opens the file log first and then starts crash reporting and
 * analytics through Fabric. It loads the stored resolutions and prepares the camera only if
 * permission was already recorded as granted. The native library and the share-activity list are
 * loaded on a background task, and the class then registers itself for the lifecycle callbacks.
 */
package com.telveno.livestream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.ui.BaseCameraActivity;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

public class LiveStreamApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = LiveStreamApplication.class.getSimpleName();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        FileLog.i(TAG, "onActivityCreated " + activity.getClass().getCanonicalName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        FileLog.i(TAG, "onActivityPaused " + activity.getClass().getCanonicalName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FileLog.i(TAG, "onActivityResumed " + activity.getClass().getCanonicalName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        FileLog.i(TAG, "onActivityStarted " + activity.getClass().getCanonicalName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        FileLog.i(TAG, "onActivityStopped " + activity.getClass().getCanonicalName());
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate() {
        super.onCreate();

        // Opened before anything else so that a failure in any later step can still be written to
        // the log.
        FileLog.open(getApplicationContext());

        // Throwable is caught so that a crash-reporting setup failure only logs and does not abort
        // application startup.
        try {
            Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build(),
                    new CrashlyticsNdk(), new Crashlytics(), new Answers());
            Crashlytics.setUserIdentifier(UserData.getInstance(getApplicationContext()).getUserID());
        } catch (Throwable e) {
            FileLog.e(TAG, "Crashlytics EXCEPTION " + e.toString());
        }
        Resolution.load(getApplicationContext());

        // Camera setup runs only when the stored user data says permission was granted; otherwise
        // it is left for a later point.
        if (UserData.getInstance(getApplicationContext()).getHavePermission()) {
            BaseCameraActivity.init(getApplicationContext());
        }
        // Loading the native library and querying share activities run off the main thread, so
        // they may not have finished when the first activity is created; JNIInterface.jniLoaded
        // shows whether the library is ready.
        SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                JNIInterface.init(getApplicationContext());
                BaseCameraActivity.getShareActivities(getApplicationContext());
                return null;
            }
        });

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        registerActivityLifecycleCallbacks(this);

        FileLog.i(TAG, "Started");
    }
}
