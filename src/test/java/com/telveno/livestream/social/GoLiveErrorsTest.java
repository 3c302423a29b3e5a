/*
 * Exercises failures once the app goes live: no data reaching YouTube from either ingest server, a
 * stalled network link, an audio encoder that throws on configure, and a video encoder that rounds
 * its height. The Uplink relay sits between the app and the local ingest, so a test can hold back
 * the upload while the connection stays open. The timeout test changes the static LIVE_TIMEOUT and
 * restores it in finally. drainThreads lists live threads by name, so a test can count the encoder
 * drain threads it started.
 */
package com.telveno.livestream.social;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.telveno.livestream.host.youtube.YouTubeStandIn.INGEST_BACKUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.host.Device;
import com.telveno.livestream.host.youtube.Ingest;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 8's error paths: the second ingest server, the timeout, a congested link, encoders that
 * refuse their format or change their size.
 */
@RunWith(RobolectricTestRunner.class)
public class GoLiveErrorsTest extends LiveTestBase {
    @Test
    public void notLiveAfterHalfTheTimeoutTheSecondServerThenTheConnectionError() {
        // The timeout is static and shared with later tests, so the old value is kept here and put
        // back in finally.
        long timeout = YTRecorder.LIVE_TIMEOUT;
        YTRecorder.LIVE_TIMEOUT = 16000;
        try {
            // Both ingest servers take the stream, but none of it reaches YouTube.
            yt.setIngestLost("live2", "live2b");
            LiveStreamActivity a = live = ready();
            String id = a.mRecorder.videoID, name = streamName(a);
            long start = System.currentTimeMillis();
            a.mButtonStartRecord.performClick();
            // A recording whose file name ends in -live2b.flv shows that the stream was restarted
            // on the backup server.
            host.runUntil("restart on the second server", 20000,
                    () -> host.ingest.recordings(name).stream().anyMatch(f -> f.getName().endsWith("-live2b.flv")));
            // More than 8 s must have passed: the switch comes after half of the 16 s timeout.
            assertTrue(System.currentTimeMillis() - start > 8000);
            assertTrue(a.mStreamURL, a.mStreamURL.startsWith(INGEST_BACKUP + "/"));
            press(dialog(R.string.connection_error), BUTTON_POSITIVE);
            // The connection error may appear only after the full 16 s have passed.
            assertTrue(System.currentTimeMillis() - start > 16000);
            host.runUntil("app closes", 10000, a::isFinishing);
            assertNull(yt.broadcast(id));
            // The system closes the finished activity: its pause ends the recording.
            host.main.pause().stop().destroy();
            // mSender becoming null marks the end of recording after the pause.
            host.runUntil("recording stopped", 10000, () -> a.mSender == null);
        } finally {
            YTRecorder.LIVE_TIMEOUT = timeout;
        }
    }

    @Test
    public void growingQueuesLowerTheBitrate() throws Exception {
        // try-with-resources clears the stall and closes the relay's server socket even when an
        // assertion fails.
        try (Uplink uplink = new Uplink()) {
            yt.setIngestAddresses(uplink.url("live2"), uplink.url("live2b"));
            // The resolution is set before goLive so the recorder starts at 720p.
            UserData.getInstance(app).setResolution(Resolution.P720);
            LiveStreamActivity a = goLive();
            int start = a.mVideoRecorder.getBitrate();
            // From here each chunk the uplink reads from the app is held back, so nothing more is
            // written to the ingest while the app's socket stays open.
            uplink.stalled = true;
            // Nothing more reaches the ingest: YouTube reports the stream starved, the health frame says so.
            host.run(3500);
            host.runUntil("bad health", 15000, () -> {
                poll(a);
                return a.mStreamHealth.getVisibility() == View.VISIBLE
                        && app.getString(R.string.stream_health_bad).equals(a.mStreamHealth.streamHealth.getText().toString());
            });
            // The link's buffers fill, the RTMP queues grow: a slower bitrate, and the slow connection shown.
            host.runUntil("bitrate lowered", 30000, () -> {
                poll(a);
                return a.mVideoRecorder.getBitrate() < start;
            });
            // The drop is one step of ten per cent: a start of 4000000 must now read 3600000,
            // within 1.
            assertEquals(start * 9 / 10, a.mVideoRecorder.getBitrate(), 1);
            // At least one of the native RTMP queues must hold more than 40 entries, which shows
            // the backlog behind the drop.
            assertTrue(JNIInterface.get_rtmp_video_queue_size() > 40 || JNIInterface.get_rtmp_audio_queue_size() > 40);
            assertEquals(app.getString(R.string.stream_health_slow), a.mStreamHealth.streamHealth.getText().toString());
            // Releasing the stall lets the held data flow. The health frame must then hide, and
            // the broadcast must not have been ended as a fatal error.
            uplink.stalled = false;
            host.runUntil("queues drained, health good", 30000, () -> {
                poll(a);
                return a.mStreamHealth.getVisibility() != View.VISIBLE;
            });
            assertEquals(UIState.BROADCASTING, a.mCurrentUIState);
            assertFalse(a.fatalError);
        }
    }

    @Test
    public void anAudioEncoderThatRefusesItsFormatFailsTheStartAndGivesTheMicrophoneBack() {
        LiveStreamActivity a = live = ready();
        // This registers an AAC encoder with 1 MiB input and output buffers whose configure
        // throws, so starting the recording fails at the audio encoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("format refused");
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) { }
        }));
        a.mButtonStartRecord.performClick();
        // Reaching the connection error dialog shows that the start failed.
        dialog(R.string.connection_error);
        // MODE_NORMAL shows that the audio mode was reset after the failed start.
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void anEncoderThatReportsAnotherSizeIsRebuiltWithOneDrainThread() {
        // Drain threads already alive are recorded first, so only threads started by this test are
        // counted.
        List<Thread> earlier = drainThreads();
        LiveStreamActivity a = live = ready();
        // This encoder takes heights in multiples of 32 only, and says so in its output format.
        ShadowMediaCodec.CodecConfig.Codec h264 = Device.encoder(true);
        ShadowMediaCodec.CodecConfig aligning = new ShadowMediaCodec.CodecConfig(4 << 20, 1 << 20, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                h264.onConfigured(format, surface, crypto, flags);
                format.setInteger(MediaFormat.KEY_HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT) / 32 * 32);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                h264.process(in, out);
            }
        });
        // Registering under both the MIME type and the component name makes either lookup return
        // the aligning codec.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, aligning);
        ShadowMediaCodec.addEncoder("OMX.google.h264.encoder", aligning);
        a.mButtonStartRecord.performClick();
        awaitState(a, UIState.BROADCASTING);
        // Two seconds let the size mismatch show up and the encoder be rebuilt before threads are
        // counted.
        host.run(2000);
        List<Thread> drains = drainThreads();
        drains.removeAll(earlier);
        // Exactly one new drain thread must exist, so the rebuild has to end the old thread and
        // not leave it running.
        assertEquals(1, drains.size());
        a.stopRecording();
        // After stopping, every drain thread still alive must be one that existed before the test.
        host.runUntil("drain thread ends", 10000, () -> earlier.containsAll(drainThreads()));
    }

    /**
     * Collects the live threads named VideoRecorderOMX_drain from all the threads the JVM reports.
     */
    private static List<Thread> drainThreads() {
        List<Thread> drains = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("VideoRecorderOMX_drain") && t.isAlive()) drains.add(t);
        return drains;
    }

    /** The phone's link to the ingest: relays everything, or while stalled sends nothing on. */
    static class Uplink implements AutoCloseable {
        /**
         * Binding to port 0 picks a free port, which url() reads back.
         */
        final ServerSocket server = new ServerSocket();
        volatile boolean stalled;

        Uplink() throws IOException {
            // The small receive buffer is set before bind so that accepted sockets take it. A
            // stall then fills up fast and backs up the app's sends.
            server.setReceiveBufferSize(4096);
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            // The accept loop pairs each app connection with a new connection to the local ingest
            // and starts one relay thread per direction. Closing the server makes accept throw,
            // which ends the loop.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket phone = server.accept(), ingest = new Socket("127.0.0.1", Ingest.PORT);
                        relay(phone, ingest, true);
                        relay(ingest, phone, false);
                    }
                } catch (IOException closed) {
                }
            }).start();
        }

        /**
         * Copies from one socket to the other in 4096-byte chunks until the input ends or fails,
         * then closes both sockets.
         */
        void relay(Socket from, Socket to, boolean up) {
            new Thread(() -> {
                byte[] b = new byte[4096];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    // In the upward direction each chunk is held after it is read while stalled,
                    // checked every 20 ms, before it is written. The downward direction is never
                    // held.
                    for (int n; (n = in.read(b)) > 0; out.write(b, 0, n)) {
                        while (up && stalled) Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                }
                // Closing both ends makes the opposite relay's blocked read or write fail, so that
                // thread ends too.
                try { from.close(); to.close(); } catch (IOException ignore) { }
            }).start();
        }

        String url(String app) {
            return "rtmp://127.0.0.1:" + server.getLocalPort() + "/" + app;
        }

        @Override
        public void close() throws IOException {
            // Clearing the stall first releases sleeping upward relays, so they can finish once
            // their sockets close.
            stalled = false;
            server.close();
        }
    }
}
