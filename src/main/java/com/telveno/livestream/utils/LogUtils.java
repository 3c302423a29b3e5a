/*
 * Builds a support email with the current log file attached and hands it to a chooser. Before
 * attaching, sendLog writes a device summary and a version line to FileLog and calls the codec and
 * audio encoder dump methods between separator lines.
 */
package com.telveno.livestream.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;

import com.telveno.livestream.R;
import com.telveno.livestream.recorder.AudioRecordRunnable;
import com.telveno.livestream.recorder.VideoRecorderOMX;

import java.io.File;

public class LogUtils {
    public static final String TAG = "LogUtils";

    public static final String SHARED_FOLDER = "shared";

    /**
     * Ignores context and returns FileLog's current log file, which may be null; sendLog then
     * sends the mail without an attachment.
     */
    public static File createFile(Context context)
    {
        return FileLog.sTheLogFile;
    }

    /**
     * A nonzero resultCode is used as the request code for startActivityForResult, while 0 starts
     * the chooser without expecting a result; false is returned only when building or starting it
     * throws.
     */
    public static boolean sendLog(Activity activity, int resultCode)
    {
        final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
                .addEmailTo("support@mail.example")
                .setType("text/plain")
                .setChooserTitle(R.string.send_email)
                .setSubject(activity.getString(R.string.app_name))
                .setText(activity.getString(R.string.describe_the_problem));

        FileLog.i(TAG, "------------------------");
        FileLog.i(TAG, "Device " + Build.MANUFACTURER + " " + Build.MODEL + ". Board " + Build.BOARD + ". Android " + android.os.Build.VERSION.SDK_INT);
        FileLog.i(TAG, "Version 1.19.0606");
        FileLog.i(TAG, "------------------------");
        VideoRecorderOMX.dumpCodecs();
        FileLog.i(TAG, "------------------------");
        AudioRecordRunnable.dumpAudioEncoders();
        FileLog.i(TAG, "------------------------");
        File file = createFile(activity);
        // The FileProvider with this authority must cover the log file's directory, otherwise
        // getUriForFile throws here, outside the try, and the exception reaches the caller.
        if (file != null)
            builder.setStream(FileProvider.getUriForFile(activity, "com.telveno.livestream", file));
        try {
            Intent intent = builder.createChooserIntent();
            if (resultCode != 0)
                activity.startActivityForResult(intent, resultCode);
            else
                activity.startActivity(intent);
        }
        catch (Throwable e)
        {
            return false;
        }
        return true;
    }
}
