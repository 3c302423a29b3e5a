/*
 * Drives a 720p broadcast from the ready screen to the live state, then checks what the ingest
 * recorded. On the way, a 2G network triggers a warning dialog that must be confirmed. Video tags
 * are matched against digests of the 32 repeating camera pictures after their NV21-to-NV12 swap.
 * Audio tags are matched against digests of the generated tone, so the path from capture to ingest
 * is checked byte for byte. The test ends by polling stream health until the encoder bitrate
 * rises. The network is switched before Start is pressed so that the start sees 2G.
 */
package com.telveno.livestream.social;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.host.Device;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** Job 8: going live. */
@RunWith(RobolectricTestRunner.class)
public class GoLiveTest extends LiveTestBase {
    @Test
    public void framesAndSoundReachTheIngestAndTheBroadcastGoesLive() throws Exception {
        // The 720p choice is stored before the app starts, which is why the info line later reads
        // 1280x720.
        UserData.getInstance(app).setResolution(Resolution.P720);
        LiveStreamActivity a = live = ready();
        // The broadcast id, the stream id and the ingest stream name that the recording is filed
        // under are read before going live.
        String id = a.mRecorder.videoID, stream = ((YTRecorder) a.mRecorder).streamID, name = streamName(a);
        // The phone drops to 2G, too slow for 720p: the user is asked first.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        a.mButtonStartRecord.performClick();
        // Confirming the warning keeps 720p and lets the start go on to BROADCASTING.
        press(dialog(app.getString(R.string.resolution_too_big, app.getString(R.string.quality_720))), BUTTON_POSITIVE);
        awaitState(a, UIState.BROADCASTING);
        assertEquals("live", yt.broadcast(id).getStatus().getLifeCycleStatus());
        assertEquals("active", yt.stream(stream).getStatus().getStreamStatus());
        assertEquals(View.VISIBLE, a.mButtonStopRecord.getVisibility());

        // Three seconds of running moves the counter off 00:00 and gives the ingest frames to
        // record.
        host.run(3000);
        assertNotEquals("00:00", a.mRecorderCounter.getText().toString());
        a.findViewById(R.id.record_info_layout).performLongClick();
        assertEquals(View.VISIBLE, a.mStreamInfoContainer.getVisibility());
        assertTrue(a.mStreamInfo.getText().toString(), a.mStreamInfo.getText().toString().startsWith("Resolution: 1280x720@30 3375KBps"));

        // Each coded picture is one of the camera's frames as the app converted it, in order.
        List<byte[]> pictures = pictures(1280, 720), video = tags(name, 9);
        // The first video tag must be the AVC sequence header: in FLV, 0x17 marks a keyframe of
        // codec 7 (AVC), and packet type 0 marks the decoder configuration.
        assertEquals(0x17, video.get(0)[0]);
        assertEquals(0, video.get(0)[1]);
        // Byte 17 of that header must equal the width in 16-pixel blocks: 1280 / 16 = 80.
        assertEquals(1280 / 16, video.get(0)[17]);
        int steps = 0, prev = -1;
        for (byte[] tag : video.subList(1, video.size())) {
            // Every later tag's digest must be one of the 32 converted pictures; -1 means the
            // frame was altered on the way.
            int i = indexOf(pictures, picture(tag));
            assertTrue(i >= 0);
            // A step counts as in order when it follows the previous picture cyclically, for
            // example 31 then 0; prev starts at -1, so a first picture of 0 counts.
            steps += i == (prev + 1) % 32 ? 1 : 0;
            prev = i;
        }
        // Some frames may be dropped or repeated, so only more than three quarters of the steps
        // need to be in order: with 40 tags, at least 31.
        assertTrue(video.size() + " frames, " + steps + " in order", video.size() > 30 && steps > video.size() * 3 / 4);
        // The first read of the microphone became the AAC config (recorded twice by the ingest), each later one an AAC frame.
        int chunk = 0;
        for (byte[] tag : tags(name, 8)) {
            // Packet type 0 is the AAC sequence header, and each copy the ingest kept must equal
            // the fixed four-byte config.
            if (tag[1] == 0) {
                assertArrayEquals(new byte[]{(byte) 0xaf, 0, 0x12, 0x08}, tag);
                continue;
            }
            // One microphone read is 22050 bytes: 11025 16-bit samples from Device.tone, rebuilt
            // little-endian.
            byte[] pcm = new byte[22050];
            // chunk is raised before use, so the first AAC frame is compared with samples 11025 to
            // 22049, because read 0 went into the config.
            chunk++;
            for (int s = 0; s < pcm.length / 2; s++) {
                short v = Device.tone((long) chunk * pcm.length / 2 + s);
                pcm[2 * s] = (byte) v;
                pcm[2 * s + 1] = (byte) (v >> 8);
            }
            // Each audio tag is two FLV header bytes followed by the 64-byte digest of the PCM it
            // was coded from.
            assertEquals(66, tag.length);
            assertArrayEquals("audio frame " + chunk, Device.digest(ByteBuffer.wrap(pcm)), Arrays.copyOfRange(tag, 2, 66));
        }
        assertTrue(chunk > 8);
        // Each of those reads lasts a quarter of a second.
        assertEquals(250000, UserData.getInstance(app).getAudioQuality().getChunkDuration(22050));

        // Healthy polls with empty queues raise the bitrate.
        host.runUntil("bitrate raised", 30000, () -> {
            poll(a);
            return a.mVideoRecorder.getBitrate() > 3375;
        });
        // One raise goes from 3375 to 3712, about 10% more with the fraction dropped, and the
        // health warning stays hidden.
        assertEquals(3712, a.mVideoRecorder.getBitrate());
        assertEquals(View.INVISIBLE, a.mStreamHealth.getVisibility());
    }
}
