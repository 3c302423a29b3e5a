package com.telveno.livestream.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.social.YouTubeTestBase;
import com.telveno.livestream.host.Device;
import com.telveno.livestream.ui.BaseCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 13: "Contact developers" in a fatal error dialog mails the log file; returning closes the app. */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest extends YouTubeTestBase {
    @Test
    public void fatalErrorDialogMailsTheLogThenCloses() throws Exception {
        // The application loads the library, then lists the share targets, off the main thread;
        // after that the app starts as on a device without the library.
        host.runUntil("application setup", 5000, () -> BaseCameraActivity.mListPackages.size() == Device.SHARE_APPS.length);
        // Cleared only once setup is done, so only the launch below sees the library as missing.
        JNIInterface.jniLoaded = false;
        LiveStreamActivity app;
        try {
            app = host.launch();
        } finally {
            // Restored even if launch throws, because the flag is static and later tests expect
            // the library loaded.
            JNIInterface.jniLoaded = true;
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.device_not_supported), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(100);
        // The chooser is the only activity the host left to the outside instead of running it
        // itself.
        assertEquals(1, host.external.size());
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("support@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals("com.telveno.livestream", log.getAuthority());
        byte[] served;
        try (InputStream in = app.getContentResolver().openInputStream(log)) {
            served = in.readAllBytes();
        }
        byte[] file = Files.readAllBytes(FileLog.sTheLogFile.toPath());
        // The log may grow after the read, so what was served is the start of the file.
        assertArrayEquals(served, Arrays.copyOf(file, served.length));
        assertTrue(new String(served).contains("Version 1.19.0606"));

        assertFalse(app.isFinishing());
        // Delivers the chooser's result to the activity as if the mail app had returned; only
        // after this does the activity finish.
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(app.isFinishing());
    }

    @Test
    public void returningFromTheMailDeletesTheBroadcast() {
        LiveStreamActivity a = ready();
        String video = a.mRecorder.videoID;
        // Code -1 leads to the camera connection error dialog, which the next line finds and
        // presses.
        a.error(-1);
        press(dialog(R.string.camera_connection_error), DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        // Closing does not happen at once, so the looper runs for up to 10 s until the activity
        // finishes.
        host.runUntil("app closes", 10000, a::isFinishing);
        assertNull(yt.broadcast(video));
    }
}
