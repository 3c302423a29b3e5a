package com.telveno.livestream.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.objectweb.asm.Opcodes.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.recorder.VideoRecorderOMX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.invoke.MethodHandles;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 15: screen images (RGBA or YV12) become YUV frames, sent again at the set rate. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSurfaceReaderTest {
    /** r, g, b and the BT.601 Y, U, V of red, blue, green and white. */
    static final int[][] COLORS = {{255, 0, 0, 82, 90, 240}, {0, 0, 255, 41, 240, 110}, {0, 255, 0, 144, 54, 34}, {255, 255, 255, 235, 128, 128}};
    static final int W = 8, H = 4;
    public static Image next;
    public static int nextFormat;
    private static ImageReader screen;

    final Context context = RuntimeEnvironment.getApplication();
    final List<byte[]> frames = new ArrayList<>(), firsts = new ArrayList<>();

    /** The test picture: four 4x2 blocks of colour, turned by {@code shift}. */
    static int[] color(int x, int y, int shift) {
        // Block index is y/2*2 + x/4, plus shift, mod 4. For example, x = 5, y = 3, shift 2 gives
        // 5 % 4 = 1, blue.
        return COLORS[(y / 2 * 2 + x / 4 + shift) % 4];
    }

    /** The picture as YUV: 0 = NV21, 1 = NV12, 2 = planar Y, U, V. */
    static byte[] yuv(int layout, int shift) {
        byte[] out = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int[] c = color(x, y, shift);
                // k indexes the 2x2 block's chroma sample, and uv is the Y plane size, 32. For x =
                // 5, y = 3: k = 4 + 2 = 6.
                int k = y / 2 * W / 2 + x / 2, uv = W * H;
                out[y * W + x] = (byte) c[3];
                // NV21 (layout 0) puts U at uv+2k+1, NV12 at uv+2k. Planar puts the U plane at uv
                // and the V plane at uv*5/4 = 40.
                out[layout == 2 ? uv + k : uv + 2 * k + 1 - layout] = (byte) c[4];
                out[layout == 2 ? uv * 5 / 4 + k : uv + 2 * k + layout] = (byte) c[5];
            }
        }
        return out;
    }

    /** An RGBA screen image, rows padded to 40 bytes with junk. */
    static Image rgba(int shift) {
        // Each row uses 32 of its 40 bytes, leaving 8 bytes of junk per row.
        ByteBuffer b = junk(40 * H);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int[] c = color(x, y, shift);
                // Bytes in R, G, B, A order, with alpha -1 meaning 0xFF.
                b.put(y * 40 + x * 4, new byte[]{(byte) c[0], (byte) c[1], (byte) c[2], -1});
            }
        }
        return image(PixelFormat.RGBA_8888, W, H, plane(b, 4, 40));
    }

    /** A YV12 screen image as Image hands it out: planes Y, U, V, rows padded to 16 bytes with junk. */
    static Image yv12(int w, int h, int shift) {
        // The pixels are always the WxH picture; w and h only set the size the image reports.
        byte[] p = yuv(2, shift);
        ByteBuffer y = junk(16 * h), u = junk(8 * h), v = junk(8 * h);
        for (int i = 0; i < W * H; i++) y.put(i / W * 16 + i % W, p[i]);
        for (int i = 0; i < W * H / 4; i++) {
            u.put(i / (W / 2) * 16 + i % (W / 2), p[W * H + i]);
            v.put(i / (W / 2) * 16 + i % (W / 2), p[W * H * 5 / 4 + i]);
        }
        return image(ImageFormat.YV12, w, h, plane(y, 1, 16), plane(u, 1, 16), plane(v, 1, 16));
    }

    ScreenSurfaceReader reader(boolean nv12Encoder, int fps) {
        // The application loads the library in the background; the converters need it now.
        assertTrue(JNIInterface.init(context));
        // onFirstFrame gets NV12 in both tests. Repeated frames are NV21 from RGBA and planar from
        // YV12.
        VideoRecorderOMX.SetUseNV12FormatInOMX(context, nv12Encoder);
        ScreenSurfaceReader r = new ScreenSurfaceReader(context, W, H, fps);
        r.setCallback(new ScreenSurfaceReader.IScreenSurfaceReader() {
            public void onPreviewFrame(byte[] data) { frames.add(data.clone()); }
            public void onFirstFrame(byte[] data) { firsts.add(data.clone()); }
        });
        return r;
    }

    /** The screen: the reader's listener hears that {@code image} is available. */
    static void show(ScreenSurfaceReader r, Image image) throws Exception {
        next = image;
        nextFormat = image.getFormat();
        // Calls the listener directly with the generated reader, which hands out next.
        r.mImageListener.onImageAvailable(screen());
    }

    static void idle(long ms) {
        // idleFor advances the main looper's clock and runs the sends scheduled within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void rgbaScreenBecomesNv21FramesAtTheSetRate() throws Exception {
        ScreenSurfaceReader r = reader(true, 10);
        assertEquals(PixelFormat.RGBA_8888, r.getFormat());
        show(r, rgba(0));
        assertArrayEquals(yuv(1, 0), firsts.get(0));
        idle(1000);
        // 10 fps for 1000 ms gives 10 frames.
        assertEquals(10, frames.size());
        for (byte[] f : frames) assertArrayEquals(yuv(0, 0), f);
        r.release();
        idle(1000);
        // At most the send already queued follows the release.
        assertTrue(frames.size() <= 11);
        assertEquals(1, firsts.size());
    }

    @Test
    public void yv12ScreenBecomesPlanarFramesAndOtherSizesAreDropped() throws Exception {
        ScreenSurfaceReader r = reader(false, 5);
        assertEquals(ImageFormat.YV12, r.getFormat());
        show(r, yv12(2 * W, 2 * H, 0));
        // A 16x8 image doesn't fit the 8x4 reader and is dropped: no first frame, and mData stays
        // all zero.
        assertTrue(firsts.isEmpty());
        assertArrayEquals(new byte[W * H * 3 / 2], r.mData);
        show(r, yv12(W, H, 2));
        assertArrayEquals(yuv(1, 2), firsts.get(0));
        show(r, yv12(W, H, 3));
        idle(1000);
        // 5 fps for 1000 ms gives 5 frames, and the last one shows the latest image (shift 3).
        assertEquals(5, frames.size());
        assertArrayEquals(yuv(2, 3), frames.get(4));
        assertEquals(1, firsts.size());
        r.release();
    }

    static ByteBuffer junk(int size) {
        // Filled with 0x7f so that padding read as pixels changes the result.
        ByteBuffer b = ByteBuffer.allocateDirect(size);
        while (b.hasRemaining()) b.put((byte) 0x7f);
        // clear sets position 0 and limit to capacity, so the whole buffer is readable.
        return b.clear();
    }

    static Image.Plane plane(ByteBuffer buffer, int pixelStride, int rowStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    static Image image(int format, int width, int height, Image.Plane... planes) {
        return new Image() {
            public int getFormat() { return format; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() {}
        };
    }

    /**
     * An ImageReader handing out {@link #next}. Robolectric's own reader takes only canvas frames
     * (RGBA, stored as BGRA) and is never empty, so its acquireLatestImage does not return; and
     * ImageReader has no constructor a subclass could call at compile time, so the subclass is made
     * here, over the no-argument constructor Robolectric adds.
     */
    static synchronized ImageReader screen() throws Exception {
        // Generated once and shared by all tests.
        if (screen == null) {
            String self = ScreenSurfaceReaderTest.class.getName().replace('.', '/'), reader = "android/media/ImageReader";
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            // Lookup.defineClass accepts only a class in the lookup class's package, hence the
            // nested name ScreenSurfaceReaderTest$Screen.
            cw.visit(V11, ACC_PUBLIC, self + "$Screen", null, reader, null);
            MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
            m.visitVarInsn(ALOAD, 0);
            m.visitMethodInsn(INVOKESPECIAL, reader, "<init>", "()V", false);
            m.visitInsn(RETURN);
            // COMPUTE_MAXS works out the stack and local sizes and ignores these arguments, but
            // the call is still required.
            m.visitMaxs(0, 0);
            // acquireLatestImage returns the static field next, and getImageFormat returns
            // nextFormat.
            for (String[] g : new String[][]{{"acquireLatestImage", "next", "Landroid/media/Image;"}, {"getImageFormat", "nextFormat", "I"}}) {
                m = cw.visitMethod(ACC_PUBLIC, g[0], "()" + g[2], null, null);
                m.visitFieldInsn(GETSTATIC, self, g[1], g[2]);
                // IRETURN for the int field, ARETURN for the Image.
                m.visitInsn(g[2].equals("I") ? IRETURN : ARETURN);
                m.visitMaxs(0, 0);
            }
            screen = (ImageReader) MethodHandles.lookup().defineClass(cw.toByteArray()).getConstructor().newInstance();
        }
        return screen;
    }
}
