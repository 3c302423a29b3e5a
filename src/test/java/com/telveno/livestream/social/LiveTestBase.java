package com.telveno.livestream.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.host.Device;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Goes live from the ready screen; reads what the ingest recorded. */
public abstract class LiveTestBase extends YouTubeTestBase {
    protected LiveStreamActivity live;

    /** Signs in, presses Start and waits until the app is broadcasting. */
    protected LiveStreamActivity goLive() {
        live = ready();
        live.mButtonStartRecord.performClick();
        awaitState(live, UIState.BROADCASTING);
        return live;
    }

    /** Whatever a test left running, the recorder stops before the next test starts its own. */
    @After
    public void stopRecorder() {
        // JUnit runs a subclass's @After before its superclass's, so this stop happens while
        // YouTubeTestBase's servers are still up.
        if (live != null && live.mSender != null) {
            live.stopRecording();
            host.runUntil("recorder stopped", 20000, () -> live.mSender == null);
        }
    }

    protected String streamName(LiveStreamActivity a) {
        return yt.stream(((YTRecorder) a.mRecorder).streamID).getCdn().getIngestionInfo().getStreamName();
    }

    /** Polls YouTube now (the app's own poll, sooner than its timer would). */
    protected void poll(LiveStreamActivity a) {
        // The 300 ms of run time lets the posted task's request and reply go through.
        a.mUIHandler.post(a.mGetStreamInfoTask);
        host.run(300);
    }

    /**
     * The same wait as dialog(int), for messages that need format arguments. Only the latest
     * dialog is checked, so a dialog hidden under a newer one never matches.
     */
    protected AlertDialog dialog(String text) {
        host.runUntil("dialog: " + text, 30000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The bodies of the FLV tags of one type (8 audio, 9 video) that the ingest recorded for the stream. */
    protected List<byte[]> tags(String stream, int type) throws IOException {
        byte[] f = Files.readAllBytes(host.ingest.latestRecording(stream).toPath());
        List<byte[]> tags = new ArrayList<>();
        // In FLV a 9-byte file header and a 4-byte previous-tag size come first, so tags start at
        // 13. Each tag has an 11-byte header, with the body size big-endian in bytes 1 to 3, and a
        // 4-byte size after the body.
        for (int p = 13; p + 11 <= f.length; ) {
            int size = (f[p + 1] & 0xff) << 16 | (f[p + 2] & 0xff) << 8 | f[p + 3] & 0xff;
            // A tag cut short at the end of a recording still being written ends the walk.
            if (p + 11 + size > f.length) break;
            if (f[p] == type) tags.add(Arrays.copyOfRange(f, p + 11, p + 11 + size));
            p += 11 + size + 4;
        }
        return tags;
    }

    /** The 64-byte digest a coded H.264 frame (NAL unit after the 9 bytes of FLV AVC headers) carries. */
    protected static byte[] picture(byte[] videoTag) {
        return Arrays.copyOfRange(videoTag, 10, 74);
    }

    /**
     * What the encoder is given for each of the camera's test pictures (they repeat every 32
     * frames): the NV21 frame with its chroma pairs swapped to NV12.
     */
    protected static List<byte[]> pictures(int w, int h) {
        List<byte[]> l = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            byte[] nv12 = Device.frame(w, h, i);
            // The chroma pairs start after the w*h luma bytes; for 640x360 that is at 230400.
            for (int c = w * h; c < nv12.length; c += 2) {
                byte v = nv12[c];
                nv12[c] = nv12[c + 1];
                nv12[c + 1] = v;
            }
            l.add(Device.digest(ByteBuffer.wrap(nv12)));
        }
        return l;
    }

    protected static int indexOf(List<byte[]> l, byte[] x) {
        for (int i = 0; i < l.size(); i++) if (Arrays.equals(l.get(i), x)) return i;
        return -1;
    }
}
