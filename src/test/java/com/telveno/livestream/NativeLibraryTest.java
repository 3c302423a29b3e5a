/*
 * Tests the native library through JNIInterface, VideoRecorderOMX and RTMPMuxer under Robolectric,
 * and each test first waits for the library to load. The frame test switches the recorder between
 * conversion modes and checks every output pixel against the centred crop of a random input. The
 * second test checks brightness and PCM conversion against hand-computed values. The third starts
 * a local nginx RTMP ingest, publishes hand-built AAC and H.264 samples, then parses the FLV file
 * nginx records and compares the tag bodies byte for byte.
 */
package com.telveno.livestream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.view.Surface;

import com.telveno.livestream.host.AppHost;
import com.telveno.livestream.recorder.RTMPMuxer;
import com.telveno.livestream.recorder.VideoRecorderOMX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

/** The native library rtmplib: frame and sample conversions, and RTMP to a real ingest. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    private static final HexFormat HEX = HexFormat.of();

    @Before
    public void loaded() {
        // Waits, with a 5000 ms limit, until the library reports itself loaded.
        new AppHost().runUntil("native library", 5000, () -> JNIInterface.jniLoaded);
    }

    /** The encoder gets the centred part of each camera frame in its own layout, turned when asked. */
    @Test
    public void framesAreCroppedConvertedAndTurnedForTheEncoder() throws Exception {
        // updateOffsets is private, so it is reached by reflection; it is invoked after each
        // change of m_needConversion.
        Method updateOffsets = VideoRecorderOMX.class.getDeclaredMethod("updateOffsets");
        updateOffsets.setAccessible(true);
        Random random = new Random(3);
        // conversion mode, rotation: 0 NV21 -> NV21, 1 NV21 -> NV12, 2 YV12 -> I420 (Y, U, V planes)
        int[][] cases = {{1, 0}, {1, Surface.ROTATION_180}, {2, 0}, {2, Surface.ROTATION_180}, {0, 0}};
        String[] in = {"NV21", "NV21", "YV12"}, out = {"NV21", "NV12", "I420"};
        // A 32x24 input crops to the whole frame (x0 = y0 = 0), while a 64x48 input crops its
        // centre, at x0 = 16 and y0 = 12.
        for (int inWidth : new int[]{64, 32}) {
            VideoRecorderOMX r = new VideoRecorderOMX(new RTMPMuxer(null), RuntimeEnvironment.getApplication(),
                    inWidth, inWidth * 3 / 4, 15, ImageFormat.NV21, 32, 24, 100000, false);
            try {
                assertEquals(1, r.m_needConversion); // the device's encoder takes NV12
                for (int[] c : cases) {
                    r.m_needConversion = c[0];
                    updateOffsets.invoke(r);
                    // A 4:2:0 frame is 1.5 bytes per pixel: 64x48 gives 3072 luma plus 1536 chroma
                    // bytes, 4608 in all.
                    byte[] frame = new byte[r.width_in * r.height_in * 3 / 2];
                    random.nextBytes(frame);
                    r.fillOutput(frame, c[1]);
                    int w = 32, h = 24, x0 = (r.width_in - w) / 2, y0 = (r.height_in - h) / 2;
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // A 180-degree turn mirrors both axes inside the crop, so output (0,
                            // 0) comes from input (x0 + 31, y0 + 23).
                            int sx = c[1] == 0 ? x0 + x : x0 + w - 1 - x, sy = c[1] == 0 ? y0 + y : y0 + h - 1 - y;
                            // All three components are compared at every pixel, so each chroma
                            // sample is checked once per pixel of its 2x2 block.
                            assertArrayEquals("mode " + c[0] + " rotation " + c[1] + " in " + inWidth + " at " + x + "," + y,
                                    yuv(frame, in[c[0]], r.width_in, r.height_in, sx, sy), yuv(r.m_output, out[c[0]], w, h, x, y));
                        }
                    }
                }
            } finally {
                r.ReleaseEncoder();
            }
        }
    }

    /** Y, U and V of pixel (x, y) in a 4:2:0 frame. */
    private static int[] yuv(byte[] f, String layout, int w, int h, int x, int y) {
        // semi indexes interleaved chroma pairs at w bytes per row, and planar indexes
        // quarter-size planes at w/2 bytes per row. For example, w = 32, h = 24, pixel (5, 3)
        // gives fs = 768, semi = 768 + 32 + 4 = 804 and planar = 768 + 16 + 2 = 786.
        int fs = w * h, semi = fs + y / 2 * w + x / 2 * 2, planar = fs + y / 2 * (w / 2) + x / 2;
        // NV12 puts U first in each pair and NV21 puts V first. I420 has the U plane before the V
        // plane and YV12 the reverse, so YV12's U sits fs / 4 further on.
        int u = f[layout.equals("NV12") ? semi : layout.equals("NV21") ? semi + 1 : layout.equals("I420") ? planar : planar + fs / 4];
        int v = f[layout.equals("NV21") ? semi : layout.equals("NV12") ? semi + 1 : layout.equals("YV12") ? planar : planar + fs / 4];
        return new int[]{f[y * w + x] & 255, u & 255, v & 255};
    }

    @Test
    public void brightnessAndSamplesAreConverted() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        assertEquals(255, JNIInterface.get_brightness(bitmap));
        bitmap.eraseColor(Color.rgb(200, 100, 50)); // 0.299 R + 0.587 G + 0.114 B = 124
        assertEquals(124, JNIInterface.get_brightness(bitmap));
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.BLACK);
        // Two of the four pixels are now black, so the average halves: 124 / 2 = 62.
        assertEquals(62, JNIInterface.get_brightness(bitmap));

        short[] samples = {0x1234, -2, Short.MAX_VALUE, Short.MIN_VALUE, 77};
        byte[] bytes = new byte[10];
        Arrays.fill(bytes, (byte) 0x55);
        // Four samples are written and the fifth is not. The expected return is the smallest of
        // the given 9 and the written samples, here Short.MIN_VALUE.
        assertEquals(Short.MIN_VALUE, JNIInterface.ToCpp_PcmShort2Byte(samples, bytes, 4, (short) 9));
        // Little-endian: 0x1234 gives 34 12, -2 gives fe ff, 32767 gives ff 7f and -32768 gives 00
        // 80, and the last two bytes keep their 0x55 fill.
        assertEquals("3412feffff7f00805555", HEX.formatHex(bytes));
        // With no samples written, the given value 9 comes back unchanged.
        assertEquals(9, JNIInterface.ToCpp_PcmShort2Byte(samples, bytes, 0, (short) 9));
    }

    @Test
    public void rtmpReachesTheIngestAndPublishesWhatIsWritten() throws Exception {
        File dir = new File(AppHost.ROOT, "target/native-ingest"), rec = new File(dir, "rec");
        // Both ports were free when asked; nothing is started on closed, so connecting to it must
        // fail.
        int port = freePort(), closed = freePort();
        rec.mkdirs();
        new File(rec, "test.flv").delete();
        // One foreground process with no master, listening on the loopback port and recording
        // every stream under rec by its name, hence test.flv below.
        Files.writeString(new File(dir, "nginx.conf").toPath(), "daemon off;\nmaster_process off;\npid nginx.pid;\n"
                + "error_log error.log info;\nload_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\nevents {}\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; application live { live on; record all; record_path "
                + rec.getAbsolutePath() + "; } } }\n");
        Process nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", dir.getAbsolutePath() + "/", "-c", "nginx.conf", "-e", "error.log")
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.out")).start();
        try {
            String live = "rtmp://127.0.0.1:" + port + "/live/";
            for (int i = 0; i < 50 && !canConnect(port); i++) {
                Thread.sleep(100);
            }
            assertTrue(JNIInterface.rtmp_test(live + "probe"));
            assertFalse(JNIInterface.rtmp_test("rtmp://127.0.0.1:" + closed + "/live/probe"));

            // An array so the lambda can set it; the test fails if the muxer ever calls the
            // callback.
            boolean[] tooHigh = {false};
            RTMPMuxer.IRtmpCallback callback = () -> tooHigh[0] = true;
            RTMPMuxer muxer = new RTMPMuxer(callback);
            muxer.initSender(true, true, true, false, live + "test");
            assertTrue(muxer.startMuxer(0, 15));
            List<String> audio = new ArrayList<>(), video = new ArrayList<>();
            write(muxer, false, "1208", 0); // AAC LC, 44.1 kHz, mono
            // The expected FLV body: 0xaf marks AAC audio with the rate, size and channel bits FLV
            // fixes for AAC, 00 a sequence header, then the two configuration bytes.
            audio.add("af001208");
            // SPS and PPS (320x240 baseline), then the IDR slice, in Annex B.
            String sps = "6742c00cd90141fb0110000003001000000301e0f142a480", pps = "68cb83cb20", idr = "65888402ff7e31";
            write(muxer, true, "00000001" + sps + "00000001" + pps + "000001" + idr, 0);
            // An AVC sequence header: 17 is keyframe plus codec 7, 00 the packet type, three bytes
            // of zero composition time. The record follows: version 1, profile, compatibility and
            // level from the SPS, ff for 4-byte lengths, e1 for one SPS of 0x18 = 24 bytes, 01 for
            // one PPS of 5 bytes.
            video.add("17000000000142c00cffe10018" + sps + "010005" + pps);
            // The IDR slice as a NAL-unit packet: its Annex B start code is replaced by a 4-byte
            // length, 7.
            video.add("170100000000000007" + idr);
            Random random = new Random(5);
            for (int i = 1; i <= 6; i++) {
                // Sizes grow by one byte each round so every tag differs; audio times step by 23
                // ms and video times by 66 ms.
                byte[] aac = new byte[20 + i], slice = new byte[30 + i];
                random.nextBytes(aac);
                random.nextBytes(slice);
                // 0x41 is the NAL header of a non-IDR slice, type 1.
                slice[0] = 0x41;
                slice[slice.length - 1] |= 1; // trailing zero bytes are not part of a NAL unit
                write(muxer, false, HEX.formatHex(aac), i * 23_000L);
                audio.add("af01" + HEX.formatHex(aac));
                write(muxer, true, "00000001" + HEX.formatHex(slice), i * 66_000L);
                // 27 is an inter frame with codec 7, and 01 a NAL-unit packet, followed by the
                // composition time and the slice length as 4 big-endian bytes.
                video.add("2701000000" + String.format("%08x", slice.length) + HEX.formatHex(slice));
            }
            Thread.sleep(500);
            muxer.stopMuxer();
            assertFalse(tooHigh[0]);

            File flv = new File(rec, "test.flv");
            // Polls for about five seconds until the recorded file holds every expected video tag.
            for (int i = 0; i < 50 && tags(flv, 9).size() < video.size(); i++) {
                Thread.sleep(100);
            }
            assertEquals(video, tags(flv, 9));
            List<String> recorded = tags(flv, 8);
            // The ingest writes the AAC configuration it keeps ahead of the stream's own copy.
            assertEquals(audio.get(0), recorded.remove(0));
            assertEquals(audio, recorded);
        } finally {
            nginx.destroy();
            nginx.waitFor();
        }
    }

    private static void write(RTMPMuxer muxer, boolean video, String hex, long ptsUs) throws Exception {
        byte[] data = HEX.parseHex(hex);
        if (video) {
            muxer.writeVideoSample(data, data.length, ptsUs);
        } else {
            muxer.writeAudioSample(data, data.length, ptsUs);
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 gets a port from the system; the socket closes at once, so the port is
        // free then but not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean canConnect(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The bodies (hex) of the FLV tags of one type: 8 audio, 9 video. */
    private static List<String> tags(File flv, int type) throws Exception {
        List<String> list = new ArrayList<>();
        // A missing file reads as no tags, so the polling loop can run before the ingest creates
        // the file.
        byte[] f = flv.exists() ? Files.readAllBytes(flv.toPath()) : new byte[0];
        // An FLV file opens with a 9-byte header and a 4-byte previous-tag size, hence 13. Each
        // tag is an 11-byte header, size bytes of body and a 4-byte trailing size.
        for (int p = 13, size; p + 11 <= f.length; p += 11 + size + 4) {
            size = (f[p + 1] & 255) << 16 | (f[p + 2] & 255) << 8 | f[p + 3] & 255;
            // The low five bits of the first byte hold the tag type; a tag cut short at the end of
            // the file is skipped.
            if ((f[p] & 0x1f) == type && p + 11 + size <= f.length) {
                list.add(HEX.formatHex(f, p + 11, p + 11 + size));
            }
        }
        return list;
    }
}
