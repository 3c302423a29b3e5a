/*
 * Turns NV21 pixels into RGB one by one and lets Bitmap compress them; any other format gives
 * false here, while Android's YuvImage also compresses YUY2.
 */
package com.telveno.livestream.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/**
 * Stand-in for the platform's native YUV to JPEG compression behind YuvImage.compressToJpeg, which
 * Robolectric does not have: NV21 is converted to RGB (BT.601) and compressed by Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = yuv[offsets[0] + y * strides[0] + x] & 255, c = offsets[1] + y / 2 * strides[1] + (x & ~1);
                int v = (yuv[c] & 255) - 128, u = (yuv[c + 1] & 255) - 128;
                argb[y * width + x] = 0xff000000 | clamp(l + 1.402 * v) << 16 | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }
}
