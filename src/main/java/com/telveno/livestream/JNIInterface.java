/*
 * Declares the Java entry points of a native library: RTMP output control (open, loop, close,
 * output URL, timestamped audio and video writes, buffering limits, sent-byte and queue counters),
 * YUV and RGBA frame conversion, cropping, rotation and logo blending, bitmap brightness, and PCM
 * audio helpers. init must succeed before any native method is called, because the methods stay
 * unbound until System.loadLibrary runs and calling them earlier throws UnsatisfiedLinkError.
 * jniLoaded is the shared static flag that records a successful load.
 */
package com.telveno.livestream;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class JNIInterface {
    public static final String TAG = JNIInterface.class.getSimpleName();
    public static final String TEMP_ROOT_DIRRECTORY = "EmzTmp";
    /**
     * Read once, when the class is first loaded, from the external storage root.
     */
    public static final String SDCARD_LOCATION = Environment.getExternalStorageDirectory().getPath();
    /**
     * Set to true only by a successful init and never reset to false.
     */
    public static boolean jniLoaded = false;

    /**
     * Catches Throwable so that a missing or incompatible library for the device ABI returns
     * false, logs and reports the error rather than crashing the caller. The elapsed time is
     * truncated to whole seconds, so a load under one second logs 0. The Context argument is not
     * used.
     */
    public static boolean init(final Context c) {
        final long start = System.nanoTime();
        try {
            System.loadLibrary("rtmplib");
            FileLog.i(TAG, SystemUtils.getABI() + " rtmp.so loaded " + TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start));
            jniLoaded = true;
            return true;
        } catch (Throwable e) {
            FileLog.e(TAG, "LoadLibrary " + SystemUtils.getABI() + " Failed " + e.toString());
            AnswersLogger.JNILoadError(e.toString());
        }
        return false;
    }

    public static native int get_brightness(Bitmap bitmap);

    public static native void set_brightness(Bitmap bitmap, float brightness);


    public static native boolean rtmp_test(String text);

    public static native int rtmp_open();

    public static native int rtmp_loop();

    public static native int rtmp_close();

    public static native int rtmp_set_output_url(int avce, int vcen, int acen, int acea, String url);

    public static native int rtmp_write_rtmp_video(byte[] in_buf, int len, long in_pts);

    public static native int rtmp_write_rtmp_audio(byte[] in_buf, int len, long in_pts);

    public static native int rtmp_set_buffering_limits(int audio, int video);

    /**
     * Writes the logo over the frame at start_pos_x/start_pos_y; alpha holds a blend weight for
     * each logo byte.
     */
    public static native int ToCpp_ApplyLogo(byte[] frame, byte[] logo, byte[] alpha, int start_pos_x, int start_pos_y, int width, int height,
                                             int logo_w, int logo_h, int format, int uv_offset, int v_offset, int half_logo_w);

    public static native long get_rtmp_sent_bytes();

    public static native int get_rtmp_audio_queue_size();

    public static native int get_rtmp_video_queue_size();

    //YUV
    public static native int ToCpp_CropFrame(byte[] input_nv21, byte[] output_nv21, int dest_w, int dest_h, int nconv, int crop_start, int offset_v, int offset_u, int frame_size, int input_frame_w);

    /**
     * row_padding is the number of extra bytes at the end of each input row; ScreenSurfaceReader
     * computes it as the row stride minus pixel stride times width.
     */
    public static native int ToCpp_RGBA_2_NV21(byte[] input_rgba, int input_width, int input_height, int pixel_stride, int row_padding, byte[] output_nv21, int nconv);

    public static native int ToCpp_RGBA_2_NV21_BB(ByteBuffer input_rgba, int input_width, int input_height, int pixel_stride, int row_padding, byte[] output_nv21, int nconv);

    public static native int ToCpp_TransformNv21toNv12(byte[] input_nv21, byte[] output_nv12, int frame_w, int frame_h);

    public static native int ToCpp_Rotate(byte[] input_nv21, byte[] output_nv21, int frame_w, int frame_h, int rotation);

    public static native int ToCpp_RotateYUV(byte[] input_nv21, byte[] output_nv21, int frame_w, int frame_h, int rotation);

    public static native int ToCpp_TransformYUV420ToNV12(byte[] input_yuv, byte[] output_yuv, int frame_w, int frame_h);

    public static native int ToCpp_TransformYV12YToUV420(byte[] input_yv12, byte[] output_yuv, int frame_w, int frame_h, int offset_v, int offset_u, int frame_size);

    //Audio
    public static native short ToCpp_PcmLowPassByte(byte[] buffer, int size, short myLast);

    public static native short ToCpp_PcmShort2Byte(short[] in_buffer, byte[] out_buffer, int bufferSize, short last);
}
