package com.telveno.livestream.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 16: a logo from an image, an icon with text, or text, blended into NV21, NV12 and planar frames. */
@RunWith(RobolectricTestRunner.class)
public class YUVLogoTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void nativeLibrary() {
        // The application loads it in the background; ApplyLogo needs it now.
        assertTrue(JNIInterface.init(context));
    }

    /** A grey frame: Y 100, U and V 128. */
    static byte[] frame(int w, int h) {
        // Every 4:2:0 layout here is the luma plane followed by half as many chroma bytes: 32x16
        // gives 512 luma and 768 bytes in all.
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, 0, w * h, (byte) 100);
        Arrays.fill(f, w * h, f.length, (byte) 128);
        return f;
    }

    /** What the frame must become: each logo byte mixed in by its alpha, the rest untouched. */
    static byte[] blended(byte[] frame, YUVLogo l, int x, int y, int fw) {
        byte[] out = frame.clone();
        // fs recovers the luma size from the total length, so 768 * 2 / 3 gives 512. ls is the
        // logo's own luma size.
        int fs = frame.length * 2 / 3, ls = l.mWidth * l.mHeight;
        for (int r = 0; r < l.mHeight; r++) {
            for (int c = 0; c < l.mWidth; c++) {
                mix(out, (y + r) * fw + x + c, l, r * l.mWidth + c);
                // Chroma covers 2x2 blocks, so only the even row and column of each block carries
                // it. The logo's x and y must be even for its chroma to line up with the frame's.
                if (r % 2 == 1 || c % 2 == 1) continue;
                int fr = (y + r) / 2, fc = (x + c) / 2;
                if (l.mPixFormat == YUVLogo.KFormatYUV) {
                    // In planar layout, U starts at the luma size and V at five quarters of it.
                    // Each chroma row is half the width.
                    mix(out, fs + fr * fw / 2 + fc, l, ls + r / 2 * l.mWidth / 2 + c / 2);
                    mix(out, fs * 5 / 4 + fr * fw / 2 + fc, l, ls * 5 / 4 + r / 2 * l.mWidth / 2 + c / 2);
                } else {
                    // In interleaved layout, one row of fw bytes serves two luma rows. Each pair
                    // sits at 2*fc and 2*fc+1. NV21 and NV12 only swap the pair's order, which
                    // this mixing doesn't depend on.
                    mix(out, fs + fr * fw + 2 * fc, l, ls + r / 2 * l.mWidth + c);
                    mix(out, fs + fr * fw + 2 * fc + 1, l, ls + r / 2 * l.mWidth + c + 1);
                }
            }
        }
        return out;
    }

    static void mix(byte[] f, int i, YUVLogo l, int j) {
        int a = l.mAlpha[j] & 255;
        // Alpha 255 gives the logo byte and 0 keeps the frame byte. The division truncates:
        // (235*128 + 100*127) / 255 = 167.
        f[i] = (byte) (((l.mData[j] & 255) * a + (f[i] & 255) * (255 - a)) / 255);
    }

    static int at(byte[] f, int i) {
        return f[i] & 255;
    }

    /** Puts {@code png} into the app's assets as {@code name}, stored as aapt stores images. */
    void asset(String name, Bitmap png) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] data = bytes.toByteArray();
        File apk = new File(context.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry e = new ZipEntry("assets/" + name);
            CRC32 crc = new CRC32();
            crc.update(data);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream rejects it.
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(data);
        }
        // This makes the zip an extra asset source, so the logo constructor can open the name from
        // the app's assets.
        context.getAssets().addAssetPath(apk.getPath());
    }

    @Test
    public void imageLogoIntoNv21() throws Exception {
        // 8x4: left half opaque red, right half white at half alpha.
        Bitmap png = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        png.eraseColor(0x80FFFFFF);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) png.setPixel(x, y, Color.RED);
        asset("logo.png", png);
        YUVLogo logo = new YUVLogo(context, "logo.png", YUVLogo.KFormatNV21);
        assertEquals(8, logo.mWidth);
        assertEquals(4, logo.mHeight);
        // The expectation is computed first because ApplyLogo changes f in place.
        byte[] f = frame(32, 16), expected = blended(f, logo, 6, 4, 32);
        logo.ApplyLogo(f, 6, 4, 32, 16);
        assertArrayEquals(expected, f);
        // Red is Y 82, V 240, U 90; half-alpha white over Y 100 gives 167.
        assertEquals(82, at(f, 5 * 32 + 7));
        // Chroma row 2 covers frame rows 4 and 5, and offset 6 covers pixels 6 and 7. In NV21 the
        // V byte comes first and the U byte second.
        assertEquals(240, at(f, 512 + 2 * 32 + 6));
        assertEquals(90, at(f, 512 + 2 * 32 + 7));
        // Column 12 is logo column 6, in the half-alpha half. Column 14 is the first column past
        // the logo.
        assertEquals(167, at(f, 5 * 32 + 12));
        assertEquals(100, at(f, 5 * 32 + 14));

        // A missing asset gives an invalid logo, and applying it must leave the frame as it was.
        YUVLogo missing = new YUVLogo(context, "none.png", YUVLogo.KFormatNV21);
        assertFalse(missing.isValid());
        byte[] untouched = frame(32, 16);
        missing.ApplyLogo(untouched, 6, 4, 32, 16);
        assertArrayEquals(frame(32, 16), untouched);
    }

    @Test
    public void iconWithTextLogoIntoNv12() {
        YUVLogo logo = new YUVLogo(context, "Live", R.drawable.ic_account_circle_white_48dp, 480, YUVLogo.KFormatNV12);
        // A sixth of 480, at least 80, rounded down to a multiple of 12: 24; the width a multiple of 4.
        assertEquals(24, logo.mHeight);
        assertEquals(0, logo.mWidth % 4);
        assertTrue(logo.mWidth > 24 + 20);
        int fw = 160, fh = 64;
        byte[] f = frame(fw, fh), expected = blended(f, logo, 10, 20, fw);
        logo.ApplyLogo(f, 10, 20, fw, fh);
        assertArrayEquals(expected, f);
        // The grey icon (Y 178) at the left and the white text (Y 235) after it show in the frame.
        int icon = 0, text = 0;
        for (int y = 20; y < 44; y++) {
            for (int x = 10; x < 10 + logo.mWidth; x++) {
                if (at(f, y * fw + x) > 150) {
                    // The icon takes the first 24 columns, from 10 up to 34. The threshold of 150
                    // sits between the grey frame (100) and the icon (178).
                    if (x < 34) icon++;
                    else text++;
                }
            }
        }
        assertTrue("icon " + icon + ", text " + text, icon > 100 && text > 10);
    }

    @Test
    public void textLogoIntoPlanarYuv() {
        YUVLogo logo = new YUVLogo(context, 64, 16, YUVLogo.KFormatYUV, Color.BLUE, "Live");
        int fw = 96, fh = 32, fs = fw * fh;
        byte[] f = frame(fw, fh), expected = blended(f, logo, 8, 8, fw);
        logo.ApplyLogo(f, 8, 8, fw, fh);
        assertArrayEquals(expected, f);
        // The blue background left of the text: Y 41, U 240, V 110; the frame around it unchanged.
        assertEquals(41, at(f, 10 * fw + 12));
        assertEquals(240, at(f, fs + 5 * fw / 2 + 6));
        assertEquals(110, at(f, fs * 5 / 4 + 5 * fw / 2 + 6));
        // Column 7 is just left of the logo, and chroma column 3 (pixels 6 and 7) is outside it.
        assertEquals(100, at(f, 10 * fw + 7));
        assertEquals(128, at(f, fs + 5 * fw / 2 + 3));
    }
}
