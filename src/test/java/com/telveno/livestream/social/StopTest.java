/*
 * Checks stopping a broadcast. The Stop button completes the broadcast and deletes its stream
 * before asking whether to start another. The back key asks first, and once four long broadcasts
 * are recorded, finishing this one shows a rating prompt that opens the store. A stop issued while
 * the encoder's frame queue is full must still be reported once the encoder thread ends.
 */
package com.telveno.livestream.social;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.host.Device;
import com.telveno.livestream.recorder.RTMPMuxer;
import com.telveno.livestream.recorder.VideoRecordRunnable;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Job 10: stopping. */
@RunWith(RobolectricTestRunner.class)
public class StopTest extends LiveTestBase {
    @Test
    public void stopCompletesTheBroadcastAndYesStartsAnother() {
        LiveStreamActivity a = goLive();
        String id = a.mRecorder.videoID, stream = ((YTRecorder) a.mRecorder).streamID;
        host.run(2000);
        a.mButtonStopRecord.performClick();
        // The state changes at once on the click, before the confirmation appears.
        assertEquals(UIState.CLOSING_BROADCAST, a.mCurrentUIState);
        AlertDialog another = dialog(R.string.broadcast_finish_confirmation);
        // By the time the confirmation shows, the sender is gone, and the server has completed the
        // broadcast and deleted the stream.
        assertNull(a.mSender);
        assertFalse(a.isRecording());
        assertEquals("complete", yt.broadcast(id).getStatus().getLifeCycleStatus());
        assertNull(yt.stream(stream));
        press(another, BUTTON_POSITIVE);
        awaitState(a, UIState.READY_TO_BROADCAST);
        // Yes creates a new broadcast with a different id, which is ready on the server.
        assertNotEquals(id, a.mRecorder.videoID);
        assertEquals("ready", yt.broadcast(a.mRecorder.videoID).getStatus().getLifeCycleStatus());
    }

    @Test
    public void backKeyAsksFirstAndTheRatingPromptOpensTheStore() {
        // Four long broadcasts were made before: this fifth one makes the rating prompt due.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(UserData.SHOW_MARKET, 4).commit();
        LiveStreamActivity a = goLive();
        back(a);
        // Neutral cancels the stop, and the broadcast carries on.
        press(dialog(R.string.broadcast_stop_confirmation), BUTTON_NEUTRAL);
        assertEquals(UIState.BROADCASTING, a.mCurrentUIState);
        assertTrue(a.isRecording());
        // The clock moves on three minutes so this broadcast counts as long; the counter then
        // reads 03:0x.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        host.run(1000);
        assertTrue(a.mRecorderCounter.getText().toString(), a.mRecorderCounter.getText().toString().startsWith("03:0"));
        back(a);
        press(dialog(R.string.broadcast_stop_confirmation), BUTTON_POSITIVE);
        // After the stop, neutral on the finish confirmation brings up the rating prompt.
        press(dialog(R.string.broadcast_finish_confirmation), BUTTON_NEUTRAL);
        press(dialog(app.getString(R.string.broadcast_market_confirmation, app.getString(R.string.app_name))), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // The last intent sent outside the app must open the app's store page, and the prompt is
        // then marked disabled.
        Intent store = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.telveno.livestream", store.getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(UserData.SHOW_MARKET_DISABLED, false));
    }

    @Test
    public void aStopThatFindsTheFrameQueueFullIsReportedOnceTheEncoderEnds() throws Exception {
        boolean[] stopReported = {false};
        // The recorder is built directly, outside the activity, with a muxer given null and a
        // callback that only records onRecordStop.
        VideoRecordRunnable recorder = VideoRecordRunnable.createVideoRecorder(app, new RTMPMuxer(null), 640, 360, 15, ImageFormat.NV21,
                640, 360, 640, 360, 800000, 0, false, new VideoRecordRunnable.IVideoRecordRunnable() {
                    public void onRecordStop() { stopReported[0] = true; }
                    public void onStreamInfoUpdate() { }
                    public void onVideoFinished() { }
                });
        // The encoder is behind by a full queue when the user stops.
        for (int i = 0; i < VideoRecordRunnable.KCapacity; i++) recorder.AddFrame(Device.frame(640, 360, i));
        // Stop is requested before the thread starts, so the encoder meets the stop with the queue
        // already full.
        recorder.StopRecord(true);
        Thread encoder = new Thread(recorder);
        encoder.start();
        // join waits at most 10 seconds, and runUntil then allows 2 more for the callback.
        encoder.join(10000);
        host.runUntil("stop reported", 2000, () -> stopReported[0]);
    }

    /**
     * Sends a back key press as a down and an up event, then runs 50 ms so the dialog can show.
     */
    private void back(LiveStreamActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(50);
    }
}
