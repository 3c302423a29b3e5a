/*
 * Checks the two ways a pause while live can go. A pause caused by starting another app through
 * Share keeps the stream going, repeating the last picture until the app returns; after that,
 * camera frames flow again. Any other pause finishes the activity, completes the broadcast and
 * deletes its stream. find walks the share dialog's view tree to reach a chooser entry by its
 * label.
 */
package com.telveno.livestream.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.enums.UIState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 14: pauses while live. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest extends LiveTestBase {
    @Test
    public void anotherAppKeepsTheStreamGoingWithTheLastPicture() throws Exception {
        LiveStreamActivity a = goLive();
        String name = streamName(a);
        // Share the link with the chat app: it comes to the front, the app pauses.
        a.mButtonShare.performClick();
        // After the share dialog has had time to show, the row holding the chat label is clicked
        // rather than the label itself.
        host.run(50);
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "chat").getParent()).performClick();
        host.runUntil("chat app started", 5000, () -> a.mCurrentUIState == UIState.EXTERNAL_ACTIVITY_STARTED);
        // The activity is paused and stopped only after the state says an external activity
        // started, which is the case that keeps the broadcast going.
        host.main.pause().stop();
        host.run(500);
        // Tags are counted after 500 ms, so only those sent while the app is away are checked
        // below.
        int before = tags(name, 9).size();
        host.run(3000);
        assertFalse(a.cameraView.isPreviewOn);
        List<byte[]> video = tags(name, 9);
        assertTrue(before + " -> " + video.size(), video.size() > before + 20);
        byte[] last = picture(video.get(video.size() - 1));
        // While the app is away, every tag sent must carry the same picture as the last one.
        for (byte[] tag : video.subList(before, video.size())) assertArrayEquals(last, picture(tag));
        assertEquals("live", yt.broadcast(a.mRecorder.videoID).getStatus().getLifeCycleStatus());

        // Back in the app: the camera's pictures again.
        host.main.restart().resume();
        assertEquals(UIState.BROADCASTING, a.mCurrentUIState);
        before = tags(name, 9).size();
        host.run(3000);
        video = tags(name, 9);
        // Back in the app, the frames must come from the 360p camera pictures and cover more than
        // 20 of them, showing the stream moves again.
        List<byte[]> pictures = pictures(640, 360);
        Set<Integer> seen = new HashSet<>();
        for (byte[] tag : video.subList(before, video.size())) seen.add(indexOf(pictures, picture(tag)));
        assertTrue(seen.toString(), seen.size() > 20 && !seen.contains(-1));
    }

    @Test
    public void anyOtherPauseEndsTheBroadcast() {
        LiveStreamActivity a = goLive();
        String id = a.mRecorder.videoID, stream = ((YTRecorder) a.mRecorder).streamID;
        host.main.pause();
        // A plain pause, without the share state, makes the activity finish within 15 seconds.
        host.runUntil("app closes", 15000, a::isFinishing);
        assertNull(a.mSender);
        assertEquals("complete", yt.broadcast(id).getStatus().getLifeCycleStatus());
        assertNull(yt.stream(stream));
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly; it returns null if
     * there is none.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
