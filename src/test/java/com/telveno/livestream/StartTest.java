/*
 * Checks startup under Robolectric through AppHost. The first test waits for the background setup,
 * checks the logs, the log file and the share targets, then launches the screen and checks a
 * full-screen camera preview. It then reruns the application's onCreate to see cached encoder
 * sizes replace the preset's. The second test marks the library as not loaded and expects a
 * device-not-supported dialog that closes the screen without asking for permissions.
 */
package com.telveno.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.host.AppHost;
import com.telveno.livestream.host.Device;
import com.telveno.livestream.ui.BaseCameraActivity;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 1: the application's setup and the full-screen camera screen; no native library, no app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSetsUpTheAppAndShowsTheFullScreenCamera() throws Exception {
        AppHost host = new AppHost();
        // Waits, within 5000 ms, until the setup has listed one share target for each entry of
        // Device.SHARE_APPS.
        host.runUntil("native library and share targets", 5000,
                () -> BaseCameraActivity.mListPackages.size() == Device.SHARE_APPS.length);
        assertTrue(JNIInterface.jniLoaded && logs("JNIInterface").contains("rtmp.so loaded"));
        // The start line reaches the log file, so FileLog was opened before the application logged
        // its start.
        assertTrue(Files.readString(FileLog.sTheLogFile.toPath()).contains("LiveStreamApplication: Started"));
        assertTrue(logs("Fabric").contains("with Crashlytics CrashlyticsNdk Crashlytics Answers"));
        assertTrue(logs("Crashlytics").contains("user " + UserData.getInstance(app).getUserID()));
        List<String> shareApps = new ArrayList<>();
        for (BaseCameraActivity.AppInfo info : BaseCameraActivity.mListPackages) {
            shareApps.add(info.packageName + "/" + info.label);
        }
        // Sorted so the order in which targets were listed does not affect the check.
        Collections.sort(shareApps);
        assertEquals(Arrays.asList("org.example.chat/chat", "org.example.mail/mail"), shareApps);

        host.launch();
        // Allows up to 15 s for the new screen to get a camera whose shadow reports an active
        // preview.
        host.runUntil("camera preview", 15000, () -> host.app() != null && host.app().cameraDevice != null
                && shadowOf(host.app().cameraDevice).isPreviewing());
        LiveStreamActivity screen = host.app();
        View decor = screen.getWindow().getDecorView();
        // Masking ignores other visibility flags while requiring every HIDDEN_SYSTEM_UI bit.
        assertEquals(SystemUtils.HIDDEN_SYSTEM_UI, decor.getSystemUiVisibility() & SystemUtils.HIDDEN_SYSTEM_UI);
        assertSame(screen.mRootView, screen.cameraView.getParent());
        // The preview covers at least the whole window.
        assertTrue(screen.cameraView.getWidth() >= decor.getWidth() && screen.cameraView.getHeight() >= decor.getHeight());
        assertEquals(screen.cameraDevice, screen.cameraView.mCamera);

        // The next start takes the encoder sizes the probe cached instead of the presets'.
        String key = Resolution.VIDEO_DATA_KEY + "_width_" + Resolution.P480.ordinal();
        // commit writes synchronously, so both values are stored before onCreate reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, 848)
                .putInt(Resolution.VIDEO_DATA_KEY + "_height_" + Resolution.P480.ordinal(), 480).commit();
        try {
            app.onCreate();
            assertEquals(848, Resolution.P480.getEncoderInfo().videoWidth);
            // Lets the background part of the repeated setup finish before the test ends.
            host.runUntil("application setup", 5000, () -> !BaseCameraActivity.mListPackages.isEmpty());
        } finally {
            // Restores the preset width, since the Resolution value is shared with later tests.
            Resolution.P480.getEncoderInfo().videoWidth = Resolution.P480.getEncoderInfo().originalVideoWidth;
        }
    }

    @Test
    public void withoutTheNativeLibraryTheDeviceIsNotSupported() {
        AppHost host = new AppHost();
        // The application loads the library, then lists the share targets, off the main thread.
        host.runUntil("application setup", 5000, () -> !BaseCameraActivity.mListPackages.isEmpty());
        // Simulates a library that failed to load; it is reset in finally so later tests see it
        // loaded.
        JNIInterface.jniLoaded = false;
        try {
            LiveStreamActivity screen = host.launch();
            host.run(3500);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.device_not_supported), shadowOf(dialog).getMessage().toString());
            assertNull(screen.cameraDevice);
            // The unsupported device is turned away before any permission request.
            assertNull(shadowOf(screen).getLastRequestedPermission());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(100);
            assertTrue(screen.isFinishing());
        } finally {
            JNIInterface.jniLoaded = true;
        }
    }

    /**
     * Joins the messages Robolectric captured for one tag, one per line, for the contains checks
     * above.
     */
    private static String logs(String tag) {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            s.append(item.msg).append('\n');
        }
        return s.toString();
    }
}
