/*
 * Checks that the ready screen shows its message and Start button, and that a preview frame is
 * uploaded as the broadcast's thumbnail at half the 360p output size before the message is hidden.
 */
package com.telveno.livestream.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the ready screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadyScreenTest extends YouTubeTestBase {
    @Test
    public void theReadyMessageShowsAndAPreviewFrameBecomesTheThumbnail() {
        LiveStreamActivity a = ready();
        assertEquals(View.VISIBLE, a.mLoading.getVisibility());
        assertEquals(app.getString(R.string.live_ready_yt), a.mLoading.description.getText().toString());
        assertEquals(View.VISIBLE, a.mButtonStartRecord.getVisibility());
        String id = a.mRecorder.videoID;
        host.runUntil("thumbnail", 15000, () -> yt.thumbnail(id) != null);
        // Half the 360p output size, from the camera's test picture (bars, so not one flat colour).
        Bitmap thumb = BitmapFactory.decodeByteArray(yt.thumbnail(id), 0, yt.thumbnail(id).length);
        // 640x360 halved gives 320x180.
        assertEquals(320, thumb.getWidth());
        assertEquals(180, thumb.getHeight());
        int min = 255, max = 0;
        for (int x = 0; x < thumb.getWidth(); x++) {
            // Row 90 is the middle row, and & 0xff takes the blue channel of the ARGB pixel; a
            // spread over 96 across the row shows the bars rather than a flat frame.
            min = Math.min(min, thumb.getPixel(x, 90) & 0xff);
            max = Math.max(max, thumb.getPixel(x, 90) & 0xff);
        }
        assertTrue(min + ".." + max, max - min > 96);
        host.runUntil("message goes", 8000, () -> a.mLoading.getVisibility() != View.VISIBLE);
    }
}
