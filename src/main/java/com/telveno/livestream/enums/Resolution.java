/*
 * Defines five streaming quality presets and tests, on each device, whether an encoder can really
 * encode each one. Each constant owns a mutable EncoderInfo. isAvailable changes its width, height
 * and framerate in place, so every caller sees the sizes found by the last probe. isAvailable
 * tries to create and start an encoder, retrying with aligned sizes or a forced fallback encoder.
 * It then caches the size and the verdict in the default SharedPreferences, under keys built from
 * VIDEO_DATA_KEY and the ordinal. load restores the cached sizes without probing.
 */
package com.telveno.livestream.enums;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.telveno.livestream.R;
import com.telveno.livestream.camera.RecorderCameraView;
import com.telveno.livestream.recorder.VideoRecorderOMX;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;

public enum Resolution {
    P240(R.string.quality_240, "240p", 426, 240, 700, 25, R.drawable.ic_video_white_24dp),
    P360(R.string.quality_360, "360p", 640, 360, 1000, 25, R.drawable.ic_video_white_24dp),
    P480(R.string.quality_480, "480p", 854, 480, 1500, 30, R.drawable.ic_video_white_24dp),
    P720(R.string.quality_720, "720p", 1280, 720, 4000, 30, R.drawable.ic_video_white_24dp),
    P1080(R.string.quality_1080, "1080p", 1920, 1080, 6000, 30, R.drawable.ic_video_white_24dp);

    public static final String TAG = Resolution.class.getSimpleName();

    /**
     * The key embeds the SDK level, so an OS upgrade yields new keys and a new probe. The stored
     * entries are indexed by ordinal, so reordering the constants would pair presets with another
     * preset's results.
     */
    public final static String VIDEO_DATA_KEY = "VIDEO_DATA_KEY_ANDROID_" + Build.VERSION.SDK_INT + "_201906060";

    /**
     * Device names that need heights rounded up to a multiple of 16 below SDK 21.
     * getPreHeightAlignment matches them ignoring case, either exactly or as a prefix of the
     * reported device name.
     */
    public final static String[] devicesH16 = new String[] {
            "--------",
            // Samsungs
            "Samsung SM-J100M",
            "Samsung SM-J100H",
            "Samsung SM-J100F",
            "Samsung SM-J100M",
            "Samsung SM-J100MU",
            "Samsung SM-J100FN",
            "Samsung SM-J110H",
            "Samsung SM-J110G",
            "Samsung SM-T113",
            "Samsung SM-T113NU",
            "Samsung SM-T116NU",
            "Samsung SM-T116",
            "Samsung SM-T210",
            "Samsung SM-T211",
            "Samsung SM-T230",
            "Samsung SM-T230NU",
            "Samsung SM-T231",
            "Samsung SM-T239M",
            "Samsung SM-T560",
            "Samsung SM-T561",
            "Samsung SM-G130BT",
            "Samsung SM-G313HZ",
            "Samsung SM-G313ML",
            "Samsung SM-G316M",
            "Samsung SM-G318HZ",
            "Samsung SM-G318ML",
            "Samsung SM-G318H",
            "Samsung SM-G350E",
            "Samsung SM-G360H",
            "Samsung SM-G531F",
            "Samsung SM-G355H",
            "Samsung SM-G355M",
            "Samsung SM-G361F",
            "Samsung GT-I9060M",
            "Samsung GT-I9060I",
            "Samsung GT-I9060C",
            "Samsung marsmellow",
            // Other
            "TCL 4024X",
            "TCL 4024D",
            "HUAWEI T1 7.0",
            "HUAWEI Y336-U02",
            "HUAWEI Che2-L11",
            "HUAWEI T1-701u",
            "HUAWEI Y541-U02",
            "HUAWEI Y560-U02",
            "LGE LG-D227",
            "LGE LG-X135",
            "LGE LG-X145",
            "Alps O6",
            "Alps A92",
            "Alps I8",
            "BRAVIS LIGHT",
            "ZTE T221",
            "ZTE T230",
            "Karbonn Titanium S202",
            "Karbonn Titanium K9 Smart",
            "Multilaser MS40",
            "Lenovo A319",
            "Lenovo A1000",
            "Masstel_N500C",
            "Fly FS451",
            "MAXIMUS ilit",
            "Prestigio PSP3503DUO",
            "G-TiDE A2",
            "Itel it1701",
            "SPA CONDOR ELETRONICS PHQ519",
            "ADVAN S50F",
            "BLU NEO 5.0",
            "EVERCOSS_A74C",
            "----------",
    };

    /**
     * Encoder settings shared by every user of a constant. The video* fields may be changed by
     * probing, while the original* fields keep the preset size so the probe can start over from
     * it.
     */
    public static class EncoderInfo {
        /**
         * Bits per second, already scaled by 1024 from the kilobit figure in the constant list.
         */
        public int /*bit*/ videoBitrate;
        public int videoWidth, videoHeight;
        public int originalVideoWidth, originalVideoHeight;
        public int framerate;
    }

    public final EncoderInfo encoderInfo = new EncoderInfo();
    public final int description;
    public final String cdn;
    public final int drawable;

    Resolution(int description, String cdn, int videoWidth, int videoHeight, int videoBitrate, int framerate, int drawable) {
        // For example, P240 gives 700 * 1024 = 716800 bits per second.
        this.encoderInfo.videoBitrate = videoBitrate * 1024;
        SystemUtils.alignWidth(videoWidth);
        this.encoderInfo.videoWidth = videoWidth;
        this.encoderInfo.videoHeight = videoHeight;
        this.encoderInfo.originalVideoWidth = videoWidth;
        this.encoderInfo.originalVideoHeight = videoHeight;
        this.encoderInfo.framerate = framerate;
        this.description = description;
        this.cdn = cdn;
        this.drawable = drawable;
    }

    public String getCDN() {
        return cdn;
    }

    public int getDescription() {
        return description;
    }

    public int getDrawable() {
        return drawable;
    }

    public EncoderInfo getEncoderInfo() {
        return encoderInfo;
    }

    /**
     * Looks the constant up by ordinal. Any out-of-range value, negatives included, falls back to
     * P360.
     */
    public static Resolution fromInt(int i) {
        for(Resolution value : values()) {
            if (value.ordinal() == i) {
                return value;
            }
        }

        return Resolution.P360;
    }

    /**
     * Returns whether this preset can be encoded, and as a side effect leaves quality.encoderInfo
     * holding the width and height to use. The first call for a preset probes and stores the
     * result; later calls return the stored verdict and sizes straight from preferences.
     * RecorderCameraView.maxPreviewFPS must already be set, since the framerate is clamped to it.
     */
    public static boolean isAvailable(Context context, Resolution quality) {
        if (Build.VERSION.SDK_INT < 23) {
            if (quality.encoderInfo.framerate == 60) {
                return false;
            }
        }

        // The clamp runs before the cache lookup, so even a cached answer leaves the framerate no
        // higher than the preview maximum. The change to the shared constant is permanent.
        if (quality.encoderInfo.framerate > RecorderCameraView.maxPreviewFPS) {
            quality.encoderInfo.framerate = RecorderCameraView.maxPreviewFPS;
        }
        String key = VIDEO_DATA_KEY + "_" + quality.ordinal();
        String keyWidth = VIDEO_DATA_KEY + "_width_" + quality.ordinal();
        String keyHeight = VIDEO_DATA_KEY + "_height_" + quality.ordinal();

        boolean available = false;

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // All three keys must exist; a partly written set counts as not yet probed.
        if (p.contains(key) && p.contains(keyWidth) && p.contains(keyHeight)) {
            quality.encoderInfo.videoWidth = p.getInt(keyWidth, quality.encoderInfo.videoWidth);
            quality.encoderInfo.videoHeight = p.getInt(keyHeight, quality.encoderInfo.videoHeight);
            return p.getBoolean(key, false);
        }

        final SharedPreferences.Editor editor = p.edit();

        // Before SDK 21 the codec's alignment is not queried, so fixed rules apply. Width rounds
        // down to 16, so 854 becomes 848. On listed devices height rounds up to 16, so 360 becomes
        // 368 and 1080 becomes 1088.
        if (Build.VERSION.SDK_INT < 21) {
            int alignment = getPreWidthAlignment();
            if (alignment != 0 && quality.encoderInfo.videoWidth % alignment != 0) {
                quality.encoderInfo.videoWidth = (quality.encoderInfo.videoWidth / alignment) * alignment;
            }

            alignment = getPreHeightAlignment();
            if (alignment != 0 && quality.encoderInfo.videoHeight % alignment != 0) {
                quality.encoderInfo.videoHeight = (quality.encoderInfo.videoHeight / alignment + 1) * alignment;
            }
        }

        final Pair<Integer, Integer> outputFormatAndConversion = VideoRecorderOMX.getOutputFormatAndConversion(context);

        // Starting choice, for this size, of whether to force the fallback encoder; the loop below
        // may switch it on but never off.
        boolean forceGoogle = VideoRecorderOMX.getForceGoogle(context, quality.encoderInfo.videoWidth, quality.encoderInfo.videoHeight);

        if (VideoRecorderOMX.haveEncoder("OMX.google.h264.encoder", outputFormatAndConversion.first, quality.encoderInfo.videoWidth, quality.encoderInfo.videoHeight)) {
            FileLog.i(TAG, "Have <OMX.google.h264.encoder> for " + quality.cdn + " (" + quality.encoderInfo.videoWidth + "x" + quality.encoderInfo.videoHeight + ")");
        } else {
            FileLog.w(TAG, "Don't have <OMX.google.h264.encoder> for " + quality.cdn + " (" + quality.encoderInfo.videoWidth + "x" + quality.encoderInfo.videoHeight + ")");
        }

        // Each pass builds a fresh encoder at the current size. A pass ends in continue after
        // changing the size or switching to the fallback encoder, or in break with available
        // holding the verdict.
        while (true) {
            MediaCodec encoder = null;
            String codecName = "";
            boolean needAlignWidthHeight = false;
            boolean success = false;
            try {
                // The buffer size argument is width*height*3/2, for example 1382400 for 1280x720.
                encoder = VideoRecorderOMX.createEncoder(context, forceGoogle, quality.encoderInfo.videoWidth, quality.encoderInfo.videoHeight, outputFormatAndConversion.first,
                        quality.encoderInfo.videoWidth * quality.encoderInfo.videoHeight * 3 / 2,
                        quality.encoderInfo.framerate,
                        quality.encoderInfo.videoBitrate).first;
                codecName = VideoRecorderOMX.getCodecName(encoder, outputFormatAndConversion.first);

                // On SDK 21 and later the size must match the codec's reported width and height
                // alignment. A mismatch marks the pass unavailable without starting the encoder,
                // and sets needAlignWidthHeight for the retry logic below.
                if (Build.VERSION.SDK_INT >= 21) {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = VideoRecorderOMX.getVideoCapabilities(codecName);

                    int widthAlignment = videoCapabilities.getWidthAlignment();
                    if (widthAlignment != 0 && quality.encoderInfo.videoWidth % widthAlignment != 0) {
                        needAlignWidthHeight = true;
                        FileLog.i(TAG, "canUseRecorder " + quality.cdn + " MediaCodec <" + codecName + "> need adjust width");
                        available = false;
                    } else {
                        available = true;
                    }

                    widthAlignment = videoCapabilities.getHeightAlignment();
                    if (widthAlignment != 0 && quality.encoderInfo.videoHeight % widthAlignment != 0) {
                        needAlignWidthHeight = true;
                        FileLog.i(TAG, "canUseRecorder " + quality.cdn + " encoder <" + codecName + "> need adjust height");
                        available = false;
                    }
                } else {
                    available = true;
                }

                // Starting the encoder is the real test. Any exception from creation, the
                // capability query or start lands in the catch and counts as unavailable.
                if (available) {
                    encoder.start();
                    success = true;
                    FileLog.i(TAG, "canUseRecorder " + quality.cdn + " encoder <" + codecName + "> OK");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                FileLog.w(TAG, "isAvailable " + quality.cdn + ": encoder <" + codecName + "> " + e.toString());
                available = false;
            } finally {
                // stop is called only after a successful start. release is attempted in every case
                // and its errors are swallowed, so the probe itself does not throw from here.
                if (success) {
                    try {
                        encoder.stop();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    encoder.release();
                } catch (Throwable ignored) {
                }
            }

            if (!available) {
                // First retry: when a non-fallback codec needs a different alignment, prefer the
                // fallback encoder at the untouched preset size, if it supports that size.
                if (needAlignWidthHeight && !forceGoogle && !codecName.equalsIgnoreCase("OMX.google.h264.encoder")) {

                    if (VideoRecorderOMX.haveEncoder("OMX.google.h264.encoder", outputFormatAndConversion.first, quality.encoderInfo.originalVideoWidth, quality.encoderInfo.originalVideoHeight)) {
                        quality.encoderInfo.videoWidth = quality.encoderInfo.originalVideoWidth;
                        quality.encoderInfo.videoHeight = quality.encoderInfo.originalVideoHeight;
                        forceGoogle = true;
                        continue;
                    }
                }
                // Second retry: adapt the size to this codec, width down and height up to the next
                // multiple. For example, height 1080 with alignment 16 gives 1088. If neither
                // dimension changes, no retry happens here.
                if (needAlignWidthHeight && Build.VERSION.SDK_INT >= 21) {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = VideoRecorderOMX.getVideoCapabilities(codecName);
                    FileLog.i(TAG, "canUseRecorder " + quality.cdn + " MediaCodec <" + codecName + "> trying to change sizes");
                    boolean needReopen = false;
                    try {
                        int widthAlignment = videoCapabilities.getWidthAlignment();
                        if (widthAlignment != 0 && quality.encoderInfo.videoWidth % widthAlignment != 0) {
                            int newVideoWidth = (quality.encoderInfo.videoWidth / widthAlignment) * widthAlignment;
                            FileLog.i(TAG, "canUseRecorder " + quality.cdn + " MediaCodec <" + codecName + "> need to change width " + quality.encoderInfo.videoWidth + " => " + newVideoWidth);
                            quality.encoderInfo.videoWidth = newVideoWidth;
                            needReopen = true;
                        }
                    } catch (Throwable e) {
                        FileLog.i(TAG, "canUseRecorder " + quality.cdn + " MediaCodec <" + codecName + "> height " + quality.encoderInfo.videoHeight + " NOT SUPPORTED");
                    }
                    try {
                        int heightAlignment = videoCapabilities.getHeightAlignment();
                        if (heightAlignment != 0 && quality.encoderInfo.videoHeight % heightAlignment != 0) {
                            int newVideoHeight = (quality.encoderInfo.videoHeight / heightAlignment + 1) * heightAlignment;
                            FileLog.i(TAG, "canUseRecorder " + quality.cdn + " MediaCodec <" + codecName + "> need to change height " + quality.encoderInfo.videoHeight + " => " + newVideoHeight);
                            quality.encoderInfo.videoHeight = newVideoHeight;
                            needReopen = true;
                        }
                    } catch (Throwable e) {
                        FileLog.i(TAG, "canUseRecorder " + quality.cdn + " MediaCodec <" + codecName + "> width " + quality.encoderInfo.videoWidth + " NOT SUPPORTED");
                        needReopen = false;
                    }
                    // Reports the original and new size through AnswersLogger before probing
                    // again.
                    if (needReopen) {
                        AnswersLogger.codecChangedSize2(codecName, quality.encoderInfo.originalVideoWidth, quality.encoderInfo.originalVideoHeight, quality.encoderInfo.videoWidth, quality.encoderInfo.videoHeight);
                        continue;
                    }
                }
                // Last resort after the device codec failed: realign from the original size to the
                // fallback encoder's alignment and try it there, then at the original size. Both
                // fallback retries, and the first retry above, set forceGoogle, which is never
                // cleared, so together they can happen only once per call.
                if (!forceGoogle && !codecName.equalsIgnoreCase("OMX.google.h264.encoder")) {
                    Pair<Integer, Integer> alignment = VideoRecorderOMX.getEncoderAlignment("OMX.google.h264.encoder", outputFormatAndConversion.first);
                    int widthAlignment = 0;
                    int heightAlignment = 0;
                    // A null alignment leaves both values at 0, meaning the size is left as it is.
                    if (alignment != null) {
                        widthAlignment = alignment.first;
                        heightAlignment = alignment.second;
                    }
                    if (widthAlignment != 0 && quality.encoderInfo.videoWidth % widthAlignment != 0) {
                        quality.encoderInfo.videoWidth = (quality.encoderInfo.originalVideoWidth / widthAlignment) * widthAlignment;
                    }
                    if (heightAlignment != 0 && quality.encoderInfo.videoHeight % heightAlignment != 0) {
                        quality.encoderInfo.videoHeight = (quality.encoderInfo.originalVideoHeight / heightAlignment + 1) * heightAlignment;
                    }

                    if (VideoRecorderOMX.haveEncoder("OMX.google.h264.encoder", outputFormatAndConversion.first, quality.encoderInfo.videoWidth, quality.encoderInfo.videoHeight)) {
                        forceGoogle = true;
                        continue;
                    }
                    if (VideoRecorderOMX.haveEncoder("OMX.google.h264.encoder", outputFormatAndConversion.first, quality.encoderInfo.originalVideoWidth, quality.encoderInfo.originalVideoHeight)) {
                        quality.encoderInfo.videoWidth = quality.encoderInfo.originalVideoWidth;
                        quality.encoderInfo.videoHeight = quality.encoderInfo.originalVideoHeight;
                        forceGoogle = true;
                        continue;
                    }

                    FileLog.w(TAG, "Not found OMX.google.h264.encoder for " + VideoRecorderOMX.getOutputFormatString(outputFormatAndConversion.first) + " " + quality.encoderInfo.videoWidth + "x" + quality.encoderInfo.videoHeight);
                }
            }

            break;
        }

        // The encoder choice is saved only for a working size.
        if (available) {
            VideoRecorderOMX.setForceGoogle(context, quality.encoderInfo.videoWidth, quality.encoderInfo.videoHeight, forceGoogle);
        }

        // Size and verdict are stored even on failure, so a failed preset is not probed again
        // until the key changes.
        editor.putInt(keyWidth, quality.encoderInfo.videoWidth);
        editor.putInt(keyHeight, quality.encoderInfo.videoHeight);
        editor.putBoolean(key, available);
        editor.apply();
        editor.commit();

        return available;
    }

    /**
     * Copies the cached probed sizes into every constant, without probing or checking
     * availability; presets never probed keep their current sizes.
     */
    public static void load(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        for (Resolution quality : Resolution.values()) {

            String keyWidth = VIDEO_DATA_KEY + "_width_" + quality.ordinal();
            String keyHeight = VIDEO_DATA_KEY + "_height_" + quality.ordinal();
            if (p.contains(keyWidth) && p.contains(keyHeight)) {
                quality.encoderInfo.videoWidth = p.getInt(keyWidth, quality.encoderInfo.videoWidth);
                quality.encoderInfo.videoHeight = p.getInt(keyHeight, quality.encoderInfo.videoHeight);
            }
        }
    }

    /**
     * Fixed width alignment applied before SDK 21.
     */
    public static int getPreWidthAlignment() {
        return 16;
    }
    /**
     * Returns 16 when the device name equals or begins with an entry of devicesH16, ignoring case;
     * otherwise returns 0, meaning no height alignment.
     */
    public static int getPreHeightAlignment() {
        String deviceName = SystemUtils.getDeviceName();

        for (String currentDeviceName : devicesH16) {
            if (deviceName.equalsIgnoreCase(currentDeviceName)) {
                return 16;
            }
            if (deviceName.toLowerCase().startsWith(currentDeviceName.toLowerCase())) {
                return 16;
            }
        }
        return 0;
    }
}
