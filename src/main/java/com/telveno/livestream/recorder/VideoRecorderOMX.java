/*
 * Wraps an Android MediaCodec video/avc encoder for camera frames. The constructor fixes the sizes
 * and bitrate. initCodec then creates and configures a codec through createEncoder and starts an
 * EncoderDrainThread. Callers push each frame through Encode or Encode21, which crop, convert and
 * rotate it into m_output with native JNI routines and queue it; the drain thread pulls encoded
 * samples and hands them to the IMediaMuxer. Device probes (forced software encoder per size,
 * supported color layouts, encoder family) are cached in default SharedPreferences under keys
 * tagged with the SDK level. Bitrate can be stepped down or up at run time, and ReleaseEncoder
 * stops the thread and frees the codec.
 */
package com.telveno.livestream.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Range;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Video encoder helper class
 */
public class VideoRecorderOMX
{
    public static final String TAG = VideoRecorderOMX.class.getSimpleName();

    /**
     * Encoder families matched by exact, case-insensitive codec name in the encoders table, with
     * encOther for anything unmatched. getDeviceEncoderType(Context) stores the ordinal in
     * preferences, so reordering these constants would change the meaning of values already saved
     * on a device.
     */
    @SuppressWarnings("WeakerAccess")
    public enum DeviceEncoderType
    {
        encOther,
        encMTK,
        encTopaz,
        encQcom,
        encNvidia,
        encExynos,
        encSprd,
        encIntel,
        encGoogle;

            /**
             * Maps a stored ordinal back to its constant by a linear scan; an index outside 0..8,
             * such as -1 or 9, yields encOther instead of throwing.
             */
            public static DeviceEncoderType fromInt(int index)
            {
                for (DeviceEncoderType t : DeviceEncoderType.values())
                {
                    if (t.ordinal() == index)
                        return t;
                }
                return encOther;
            }
    }

    public static final int SOURCE_COLOR           = ImageFormat.NV21;
    /**
     * Encoder input layouts this class can produce. getConversion maps COLOR_YUV420 to conversion
     * mode 2 and COLOR_NV12 to mode 1, and createEncoder prefers NV12, then this planar layout,
     * when a codec lists them.
     */
    public static final int COLOR_YUV420           = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    public static final int COLOR_NV12             = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    public static final String VIDEO_MIME          = "video/avc";
    public static final String GOOGLE_CODEC        = "OMX.google.h264.encoder";
    /**
     * Milliseconds without a received or forced key frame after which processInputBuffer requests
     * one; at 30 fps that is about 111 frames.
     */
    public static final long MAX_KEY_FRAME_INTERVAL= 3700L; // milliseconds
    /**
     * Names that codecDisabled may reject at some heights. Membership is tested with a
     * case-sensitive contains, and only then are the case-insensitive per-codec height exemptions
     * applied.
     */
    public static final List<String> disabledCodecs= Arrays.asList("start", "OMX.IMG.TOPAZ.VIDEO.Encoder",
                                                                         "OMX.Intel.VideoEncoder.AVC",
                                                                         "OMX.MTK.VIDEO.ENCODER.AVC",
                                                                         "end");

    /**
     * The keys end with the SDK level, so values probed on one OS version are not reused after a
     * system update. getForceGoogle and setForceGoogle further suffix the force key with the frame
     * size.
     */
    public static final String VIDEO_DATA_KEY                      = "FORCE_GOOGLE_KEY_" + Build.VERSION.SDK_INT + "_201906060";
    public static final String key_UseNV12FormatInOMX_mode         = "key_UseNV12FormatInOMX_mode_" + Build.VERSION.SDK_INT + "_201906060";
    public static final String key_UseYV12FormatInOMX_mode         = "key_UseYV12FormatInOMX_mode_" + Build.VERSION.SDK_INT + "_201906060";
    public static final String KEY_DEVICE_ENCODER_TYPE             = "KEY_DEVICE_ENCODER_TYPE_" + Build.VERSION.SDK_INT + "_201906060";

    /**
     * Static, so all instances share them: each successful initCodec overwrites them, and
     * processInputBuffer reads currentEncoder to choose how to request a key frame.
     */
    public static volatile String currentCodecName                 = "";
    public static volatile DeviceEncoderType currentEncoder        = DeviceEncoderType.encOther;

    /**
     * Set by initCodec and cleared by destroyCodec. Encode and Encode21 check it for null before
     * use, and the drain thread reads it on each call.
     */
    public volatile MediaCodec   mMediaCodec        = null;
    public volatile MediaFormat  mMediaCodecFormat  = null;

    /**
     * Encoder frame size in use. initCodec may shrink it to the input size, and the drain methods
     * compare it with the codec's output format to detect a size change.
     */
    public volatile int m_Current_Width            = 0;
    public volatile int m_Current_Height           = 0;
    /**
     * Size of the incoming frames, fixed for the lifetime of the object; updateOffsets and
     * fillOutput compare it with the encoder size to decide on cropping.
     */
    public volatile int width_in                   = 0;
    public volatile int height_in                  = 0;
    /**
     * m_output holds the converted frame handed to the codec, width*height*3/2 bytes. m_output2 is
     * the same-size target for rotation, and fillOutput swaps the two after rotating.
     */
    public          byte[] m_output                = null;
    public          byte[] m_output2               = null;

    /**
     * Luma plane size of the encoder frame (width*height), passed to the native crop and planar
     * conversion routines.
     */
    public volatile int frameSize                  = 0;
    /**
     * Byte offsets into the input frame, computed by updateOffsets: where the centred crop starts
     * in the Y plane and where the two chroma reads start.
     */
    public volatile int frameoCropBegin            = 0;
    public volatile int frameoffsetV               = 0;
    /**
     * Conversion mode read by fillOutput: 1 means NV12 output, 2 means planar YUV420 output, 0
     * means the frame is copied unchanged.
     */
    public volatile int m_needConversion           = 0;
    public volatile int frameoffsetU               = 0;
    /**
     * pictureFormat is used here only in log and statistics strings. outputFormat is the color
     * format finally read back from the configured MediaFormat.
     */
    public volatile int pictureFormat              = -1;
    public volatile int outputFormat               = -1;

    public volatile Thread mVideoEncoderThread     = null;
    /**
     * Wall-clock milliseconds. Both are set when the encoder emits a key frame, and lastKeyFrame
     * is also reset whenever processInputBuffer forces one, so forced requests are spaced by
     * MAX_KEY_FRAME_INTERVAL. initCodec zeroes both, which suspends forcing until the first key
     * frame arrives.
     */
    public volatile long lastKeyFrame              = 0;
    public volatile long lastReceivedKeyFrame      = 0;
    /**
     * m_Bitrate is the requested bitrate, fixed at construction. currentBitrate is the live value
     * that decreaseBitrate and increaseBitrate move within minBitrate..maxBitrate.
     */
    public volatile int m_Bitrate                  = 0;
    public volatile int minBitrate                 = 0;
    public volatile int maxBitrate                 = 0;
    public volatile int currentBitrate             = 0;
    public volatile int m_CurrentFPS               = 0;
    /**
     * Frame period in milliseconds (1000 / fps), set by initCodec; the Encode methods use half of
     * it as their input dequeue timeout.
     */
    public          int mEncodeWait                = 0;
    /**
     * Reusable parameter bundle that asks the codec for a sync frame. The constructor fills it
     * once, and it is passed to setParameters whenever a key frame is forced on a codec other than
     * GOOGLE_CODEC.
     */
    public   final  Bundle keyframeBundle          = new Bundle();


    /**
     * Weak references, so this object does not keep the Context or the muxer alive;
     * processEncodedFrame drops output once the muxer has been collected.
     */
    public WeakReference<Context>         m_Context    = null;
    public WeakReference<IMediaMuxer> mSender     = null;
    /**
     * Start time copied from the muxer at construction. processInputBuffer combines it with the
     * last output PTS to time each input buffer.
     */
    public volatile long mPresentationStartUs    = 0;

    /**
     * Copy target for encoded samples. It starts at max(20 KB, width*height) and only grows,
     * reallocated when a sample is larger.
     */
    public byte[] m_outData = null;

    /**
     * All fields that initCodec reads (sizes, fps, bitrate, context, sender) are set before it
     * runs, so the call stays last. aSender is dereferenced here and must not be null. If no
     * encoder can be created, initCodec's IllegalStateException leaves this constructor.
     */
    public VideoRecorderOMX(IMediaMuxer aSender, Context aContext, int width_in, int height_in, int aFPS, int aPictureFormat, int mWidth, int mHeight, int Bitrate, boolean yuv)
    {
        m_Context = new WeakReference<>(aContext);

        m_Bitrate       = Bitrate;
        currentBitrate  = Bitrate;
        // Example: a Bitrate of 1,200,000 gives minBitrate 600,000 and maxBitrate 1,600,000.
        // initCodec later recomputes minBitrate from the codec-adjusted value but leaves
        // maxBitrate as set here.
        minBitrate      = currentBitrate / 2;
        maxBitrate      = Bitrate * 4 / 3;
        pictureFormat   = aPictureFormat;

        this.width_in   = width_in;
        this.height_in  = height_in;

        m_CurrentFPS    = aFPS;
        keyframeBundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);

        mSender             = new WeakReference<>(aSender);
        mPresentationStartUs= aSender.getPresentationStartUs();
        // A 1280x720 output gets 921,600 bytes; small sizes get at least 20,480.
        m_outData           = new byte[Math.max(20 * 1024, mWidth * mHeight)];
        initCodec(mWidth, mHeight);
    }

    /**
     * The four helpers below share one preference key per color. The setters store 1 or 0, and the
     * getters return the stored choice or probe the codec list once and cache the result.
     */
    public static void SetUseNV12FormatInOMX(Context context, boolean use) { setOMXColor(context, key_UseNV12FormatInOMX_mode, use); }

    public static void SetUseYV12FormatInOMX(Context context, boolean use) { setOMXColor(context, key_UseYV12FormatInOMX_mode, use); }

    public static boolean UseNV12FormatInOMX(Context context) { return getOMXColor(context, key_UseNV12FormatInOMX_mode, COLOR_NV12); }

    public static boolean UseYV12FormatInOMX(Context context) { return getOMXColor(context, key_UseYV12FormatInOMX_mode, COLOR_YUV420); }

    /**
     * Clamps the requested bitrate to a size-based ceiling and to the codec's advertised range.
     * The ceiling is fps*width*height/8: for 30 fps at 1280x720 it is 3,456,000, so a request of
     * 2,000,000 stays 2,000,000 unless the codec range excludes it. Without a codec, or before
     * Lollipop, the range is 0..Integer.MAX_VALUE.
     */
    public static int adjustBitrate(MediaCodec mediaCodec, int width, int height, int fps, int bitrate, int colorFormat)
    {
        String sCodec = "unknown";
        int minB = 0;
        int maxB = Integer.MAX_VALUE;
        if(mediaCodec != null) {
            sCodec = getCodecName(mediaCodec, colorFormat);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(sCodec))
            {
                MediaCodecInfo.VideoCapabilities videoCapabilities = getVideoCapabilities(sCodec);
                if(videoCapabilities != null) {
                    Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                    minB = bitrateRange.getLower(); maxB = bitrateRange.getUpper();
                }
            }
        }
        int calculated = ((fps * width * height) / 8);
        // The lower bound is applied last, so a codec minimum above both the request and the
        // calculated ceiling still wins.
        int adjustedBitrate = Math.max(minB, Math.min(maxB, Math.min(bitrate, calculated)));

        FileLog.i(TAG, "adjustBitrate for codec '" + sCodec + "' received: " + bitrate + " codec range: " + minB + "/" + maxB + " calculated: " + calculated + " adjusted: " + adjustedBitrate);
        return adjustedBitrate;
    }

    /**
     * Returns true only for a name in disabledCodecs that its height rule does not exempt. The
     * first real entry is allowed at heights up to and including 480 and disabled at 720. The
     * other two are allowed only strictly below 480, so a height of 480 already disables them.
     */
    public static boolean codecDisabled(String codecName, int height)
    {
        if(TextUtils.isEmpty(codecName)) return false;
        if(!disabledCodecs.contains(codecName)) return false;
        if("OMX.IMG.TOPAZ.VIDEO.Encoder".equalsIgnoreCase(codecName) && height <= 480)   return false;
        if("OMX.Intel.VideoEncoder.AVC".equalsIgnoreCase(codecName) && height <  480)   return false;
        if("OMX.MTK.VIDEO.ENCODER.AVC".equalsIgnoreCase(codecName)  && height <  480)   return false;
        if("OMX.sprd.h264.encoder".equalsIgnoreCase(codecName)      && height != 360)   return false;

        FileLog.w(TAG, "Codec <" + codecName + "> disabled for h=" + height);
        return true;
    }

    /** Get bitmap from video buffer */
    @SuppressWarnings({"unused", "SameParameterValue"})
    public static Bitmap createBitmap(byte[] data, int width/*frameWidth*/, int height/*frameHeight*/, int encoding)
    {
        // Makes a JPEG round trip: getJpegImage compresses the raw frame and BitmapFactory decodes
        // it back. Returns null when the encoding is neither NV21 nor YV12 or compression fails.
        byte[] jpedImage = getJpegImage(data, width, height, encoding);
        if(jpedImage != null)
        {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpedImage, 0, jpedImage.length);
            FileLog.i(TAG, "bitmap "+bitmap.getWidth()+"x"+bitmap.getHeight());
            return bitmap;
        }
        return null;
    }

    /** init encoder with required parameters
     * @throws IOException */
    public static Pair<MediaCodec, MediaFormat> createEncoder(Context context, boolean fRequestedGoogle, int out_Width, int out_Height, int colorFormat, int outSize, int aFPS, int aBitrate) throws IOException
    {
        // Chooses a codec, then builds the MediaFormat. colorFormat only guides which codec is
        // picked and the bitrate lookup. The color actually configured is whatever the chosen
        // codec lists: NV12 first, then planar YUV420, then getLessWeirdColor. Callers must
        // therefore read KEY_COLOR_FORMAT back from the returned format, as initCodec does. The
        // codec is configured but not started.
        MediaCodec mediaCodec;

        // A per-size preference forces the software GOOGLE_CODEC directly, skipping the hardware
        // search and its disable check.
        if(fRequestedGoogle) {
            mediaCodec = MediaCodec.createByCodecName(GOOGLE_CODEC);
        }
        else {
            // Otherwise the first non-rejected AVC encoder that lists colorFormat is used, or the
            // platform default for video/avc when none does.
            String codecName = getCodecNameForFormat(colorFormat);
            if(TextUtils.isEmpty(codecName)) {
                mediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
            }
            else {
                mediaCodec = MediaCodec.createByCodecName(codecName);
            }
            String sCodec = SystemUtils.getCodecName(mediaCodec, VIDEO_MIME);
            // A disabled codec is swapped for GOOGLE_CODEC only if that encoder supports the color
            // and size. The choice is then saved for this size, so later runs take the direct path
            // above. If GOOGLE_CODEC cannot do it, the disabled codec is kept.
            if(codecDisabled(sCodec, out_Height) && haveEncoder(GOOGLE_CODEC, colorFormat, out_Width, out_Height)) {
                try { mediaCodec.release(); } catch (Throwable e) { }
                mediaCodec = MediaCodec.createByCodecName(GOOGLE_CODEC);
                setForceGoogle(context, out_Width, out_Height, true);
            }
        }
        int adjustedBitrate = adjustBitrate(mediaCodec, out_Width, out_Height, aFPS, aBitrate, colorFormat);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME, out_Width, out_Height);

        // The name is read again because the codec may have been replaced above; the capabilities
        // and the GOOGLE_CODEC checks below depend on it.
        String sCodec = SystemUtils.getCodecName(mediaCodec, VIDEO_MIME);
        MediaCodecInfo mediaCodecInfo = findVideoCodec(sCodec);
        int sColorFormat =
            isColorSupported(mediaCodecInfo, COLOR_NV12) ? COLOR_NV12 :
                isColorSupported(mediaCodecInfo, COLOR_YUV420) ? COLOR_YUV420 :
                    getLessWeirdColor(mediaCodecInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaCodecInfo != null)
        {
            try
            {
                SystemUtils.setQuality(mediaCodecInfo.getCapabilitiesForType(VIDEO_MIME).getEncoderCapabilities(), mediaFormat);
            }
            catch (Throwable t) { }
        }
        // Only GOOGLE_CODEC gets a real input size limit: the caller's outSize, or one full frame
        // of width*height*3/2 (1,382,400 bytes at 1280x720) when outSize is 0. Other codecs get 0.
        if(GOOGLE_CODEC.equalsIgnoreCase(sCodec))  {
            int size = outSize == 0 ? out_Width * out_Height * 3 / 2 : outSize;
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, size);
        }
        else {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        }
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, adjustedBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, aFPS);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, sColorFormat);
        // Key-frame interval in seconds from getIFrameInterval, either 2 or 3.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, getIFrameInterval(out_Width, out_Height, sCodec));
        // When the codec reports intra refresh support, the refresh period is half the frame rate
        // in frames, for example 15 at 30 fps.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaCodecInfo != null && mediaCodecInfo.getCapabilitiesForType(VIDEO_MIME).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh)) {
                mediaFormat.setInteger(MediaFormat.KEY_INTRA_REFRESH_PERIOD, aFPS / 2);
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        }
        // Codecs other than GOOGLE_CODEC get the first supported profile among Extended, High and
        // Main, in that order. When mediaCodecInfo is null the whole chain is skipped and the
        // codec keeps its default profile.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!GOOGLE_CODEC.equalsIgnoreCase(SystemUtils.getCodecName(mediaCodec, VIDEO_MIME))) {
                if (mediaCodecInfo != null && !setProfile(mediaCodecInfo, MediaCodecInfo.CodecProfileLevel.AVCProfileExtended, mediaFormat)) {
                    if (!setProfile(mediaCodecInfo, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, mediaFormat)) {
                        setProfile(mediaCodecInfo, MediaCodecInfo.CodecProfileLevel.AVCProfileMain, mediaFormat);
                    }
                }
            }
        }

        FileLog.i(TAG, "Video profile: " + mediaFormat.toString());
        // configure can throw. The codec is then released, and initCodec logs the error.
        try {
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            mediaCodec.release();
            throw e;
        }
        return new Pair<>(mediaCodec, mediaFormat);
    }

    /**
     * Stops and releases the codec, ignoring failures from each step so release still runs after a
     * failed stop. The field is nulled last, so Encode and Encode21 then return false at once.
     */
    private void destroyCodec()
    {
        try
        {
            if(mMediaCodec != null) mMediaCodec.stop();
        }
        catch (Throwable t) { }
        try
        {
            if(mMediaCodec != null) mMediaCodec.release();
        }
        catch (Throwable t) { }
        mMediaCodec = null;
    }

    /**
     * True when any AVC encoder not in encoders2Reject lists colorFormat among its colors, or
     * (Lollipop and later) has it as its default format. The !rv tests in the loop conditions stop
     * the scan at the first match. A codec whose capabilities throw is skipped, and a failure of
     * the list itself yields false.
     */
    public static boolean doCheckOmxEncoderInputFormat(int colorFormat)
    {
        boolean rv = false;
        try
        {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs && !rv; i++)
            {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if(!codecInfo.isEncoder()) continue;
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && !rv; j++)
                {
                    String theType = types[j];
                    if(!theType.equals(VIDEO_MIME) || encoders2Reject.contains(codecInfo.getName()))
                        continue;

                    try
                    {
                        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MediaFormat mf = cap.getDefaultFormat();
                            if(mf != null && mf.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                                int defaultColor = mf.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                                if(colorFormat == defaultColor) {
                                    rv = true; break;
                                }
                            }
                        }
                        for (int k = 0; k < cap.colorFormats.length; k++)
                        {
                            if(cap.colorFormats[k] == colorFormat)
                            {
                                rv = true;
                                FileLog.i(TAG, "Found codec " + codecInfo.getName() + " for color " + getOutputFormatString(colorFormat));
                                break;
                            }
                        }
                    }
                    catch (Throwable t) { /*ignored*/ }
                }
            }
        }
        catch (Throwable t) { /*ignored*/ }
        return rv;
    }

    /**
     * Pre-Lollipop drain, called repeatedly by EncoderDrainThread. It keeps dequeuing and
     * forwarding encoded buffers while the index is non-negative. Any status code ends this call,
     * and the thread loop simply calls it again, which also fetches the buffer array afresh.
     */
    private void drainEncodedFrames(long timeoutUs)
    {
        // bufferInfo is one shared instance that each dequeue fills, so processEncodedFrame must
        // read it before the next dequeue overwrites it.
        ByteBuffer buffers[] = mMediaCodec.getOutputBuffers();
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        do {
            if(outputBufferIndex >= 0)
            {
                ByteBuffer bb = buffers[outputBufferIndex];
                processEncodedFrame(bb, outputBufferIndex);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }
            else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                buffers = mMediaCodec.getOutputBuffers();
                FileLog.i(TAG, "Media BUFFERS Changed ");
            }
            else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                FileLog.i(TAG, "Video format changed "+newFormat.toString());

                // A format change that keeps the same size is only logged, and the loop then ends
                // this call.
                int width   = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height  = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // A size change from the encoder rebuilds the whole codec at the new size. This
                // drain thread then ends: initCodec started one for the new instance, or failed.
                if(m_Current_Width != width || m_Current_Height != height)
                {
                    AnswersLogger.codecChangedSize(getCodecName(mMediaCodec, outputFormat), m_Current_Width, m_Current_Height, width, height);
                    destroyCodec();
                    try {
                        initCodec(width, height);
                    } finally {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
            }
            else if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                // Reported to statistics as a go-live failure; the call then returns, and the
                // thread loop dequeues again.
                String error = "Video outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER";
                AnswersLogger.goLiveFail(error);
                break;
            }
        } while (outputBufferIndex >= 0);
    }

    /**
     * Lollipop and later variant. Each output buffer is fetched by index instead of through the
     * deprecated array, so there is no buffers-changed case; otherwise it follows
     * drainEncodedFrames step for step, including the rebuild on a size change.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drainEncodedFrames21(long timeoutUs)
    {
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        do {
            if (outputBufferIndex >= 0)
            {
                ByteBuffer bb = mMediaCodec.getOutputBuffer(outputBufferIndex);
                processEncodedFrame(bb, outputBufferIndex);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                FileLog.i(TAG, "Video format changed " + newFormat.toString());

                int width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                if (m_Current_Width != width || m_Current_Height != height) {
                    AnswersLogger.codecChangedSize(getCodecName(mMediaCodec, outputFormat), m_Current_Width, m_Current_Height, width, height);
                    destroyCodec();
                    try {
                        initCodec(width, height);
                    } finally {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                String error = "Video outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER";
                AnswersLogger.goLiveFail(error);
                break;
            }
        } while (outputBufferIndex >= 0);
    }

    /**
     * Logs each AVC encoder's name, its default color format (Lollipop and later) and each listed
     * color, by constant name where one is found. Failures for a single codec are skipped, and a
     * failure of the whole scan is logged as a warning.
     */
    public static void dumpCodecs()
    {
        try
        {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++)
            {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if(!codecInfo.isEncoder()) continue;
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++)
                {
                    String theType = types[j];
                    if(!theType.equals(VIDEO_MIME))
                        continue;
                    FileLog.i(TAG, "Codec " + codecInfo.getName() + " type " + theType);
                    try
                    {
                        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MediaFormat mf = cap.getDefaultFormat();
                            if(mf != null && mf.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                                int defaultColor = mf.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                                FileLog.i(TAG, " -default " + getOutputFormatString(defaultColor));
                            }
                        }
                        for (int k = 0; k < cap.colorFormats.length; k++)
                        {
                            FileLog.i(TAG, " - " + getOutputFormatString(cap.colorFormats[k]));
                        }

                    }
                    catch (Throwable t) { }
                }
            }
        }
        catch (Throwable e)
        {
            FileLog.w(TAG, "dumpCodecs: " + e.toString());
        }
    }

    /**
     * Returns the first AVC encoder whose name contains aCodecName as a substring, or the first
     * AVC encoder at all when aCodecName is null, and null when nothing matches. Unlike several
     * other scans, it does not consult encoders2Reject.
     */
    public static MediaCodecInfo findVideoCodec(String aCodecName)
    {
        MediaCodecInfo rv = null;
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if(!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if(types[j].equals(VIDEO_MIME))
                {
                    if(aCodecName == null) return codecInfo;
                    if(codecInfo.getName().contains(aCodecName))
                        return codecInfo;
                }
            }
        }
        return rv;
    }

    public static String UNKNOWN_CODEC = "can't get codec name";

    /**
     * Asks the codec for its name, through getName from API 18 and getCodecInfo before. If that
     * throws, it returns the first non-rejected AVC encoder that lists aColor, which need not be
     * the codec passed in. It returns UNKNOWN_CODEC when no encoder matches.
     */
    public static String getCodecName(MediaCodec mediaCodec, int aColor)
    {
        String name = "";
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) // Android 4.3 (API 18)
                name = mediaCodec.getName();
            else
                name = mediaCodec.getCodecInfo().getName();
        }
        catch (Throwable t)
        {
            try
            {
                int numCodecs = MediaCodecList.getCodecCount();
                for (int i = 0; i < numCodecs; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    if(!codecInfo.isEncoder()) continue;
                    String[] types = codecInfo.getSupportedTypes();
                    for (int j = 0; j < types.length; j++)
                    {
                        String theType = types[j];
                        if(!theType.equals(VIDEO_MIME) || encoders2Reject.contains(codecInfo.getName())) continue;

                        try
                        {
                            MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
                            for (int k = 0; k < cap.colorFormats.length; k++){
                                if(cap.colorFormats[k] == aColor)
                                    return codecInfo.getName();
                            }
                        }
                        catch (Throwable tt) { }
                    }
                }
            }
            catch (Throwable ttt) { /*ignored*/ }
            name = UNKNOWN_CODEC;
        }
        return name;
    }

    /**
     * Returns the first non-rejected AVC encoder that lists colorFormat, the same scan as the
     * fallback in getCodecName. It returns null when none does or the codec list cannot be read,
     * and createEncoder takes null to mean the platform default.
     */
    @SuppressWarnings("deprecation")
    public static String getCodecNameForFormat(int colorFormat)
    {
        try{
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if(!codecInfo.isEncoder()) continue;
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++)
                {
                    String theType = types[j];
                    if(!theType.equals(VIDEO_MIME) || encoders2Reject.contains(codecInfo.getName())) continue;
                    try
                    {
                        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
                        for (int k = 0; k < cap.colorFormats.length; k++){
                            if(cap.colorFormats[k] == colorFormat)
                                return codecInfo.getName();
                        }
                    }
                    catch (Throwable tt) { /*ignored*/ }
                }
            }
        }
        catch (Throwable t) { /*ignored*/ }
        return null;
    }

    /**
     * Exact codec names mapped to encoder families. getDeviceEncoderType compares
     * case-insensitively, takes the first match and defaults to encOther.
     */
    public static final List<Pair<String, DeviceEncoderType>> encoders = Arrays.asList(
            new Pair<String, DeviceEncoderType>("OMX.MTK.VIDEO.ENCODER.AVC",      DeviceEncoderType.encMTK),
            new Pair<String, DeviceEncoderType>("OMX.IMG.TOPAZ.VIDEO.Encoder",    DeviceEncoderType.encTopaz),
            new Pair<String, DeviceEncoderType>("OMX.qcom.video.encoder.avc",     DeviceEncoderType.encQcom),
            new Pair<String, DeviceEncoderType>("OMX.Nvidia.h264.encoder",        DeviceEncoderType.encNvidia),
            new Pair<String, DeviceEncoderType>("OMX.Exynos.AVC.Encoder",         DeviceEncoderType.encExynos),
            new Pair<String, DeviceEncoderType>("OMX.sprd.h264.encoder",          DeviceEncoderType.encSprd),
            new Pair<String, DeviceEncoderType>("OMX.Intel.VideoEncoder.AVC",     DeviceEncoderType.encIntel),
            new Pair<String, DeviceEncoderType>(GOOGLE_CODEC,                           DeviceEncoderType.encGoogle)
    );

    /**
     * codecName must not be null, because equalsIgnoreCase is called on it.
     */
    public static DeviceEncoderType getDeviceEncoderType(String codecName)
    {
        DeviceEncoderType encType = DeviceEncoderType.encOther;
        for (Pair<String, DeviceEncoderType> pair : encoders) {
            if (codecName.equalsIgnoreCase(pair.first)) {
                encType = pair.second; break;
            }
        }
        return encType;
    }

    /**
     * Key-frame interval in seconds. Types encGoogle, encSprd, encMTK and encExynos get 2 at any
     * size. Any other type gets 3 below height 480 and 2 from 480 up, so an encQcom codec gets 3
     * at 640x360 and 2 at 1280x720.
     */
    public static int getIFrameInterval(int width, int height, String codecName)
    {
        DeviceEncoderType ident = getDeviceEncoderType(codecName);
        int i_FrameInterval = 2;
        if(ident != DeviceEncoderType.encGoogle && ident != DeviceEncoderType.encSprd && ident != DeviceEncoderType.encMTK && ident != DeviceEncoderType.encExynos) {
            if (height < 480)  i_FrameInterval = 3;
        } else i_FrameInterval = 2;
        return i_FrameInterval;
    }

    /**
     * Width and height alignment of the first AVC encoder whose name contains codecMatch and that
     * lists colorFormat. Returns (0, 0) before Lollipop or when no such encoder exists.
     */
    public static Pair<Integer, Integer> getEncoderAlignment(String codecMatch, int colorFormat)
    {
        Integer width   = 0;
        Integer height  = 0;
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if(!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(VIDEO_MIME) && codecInfo.getName().contains(codecMatch)) {
                    MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
                    for (int k = 0; k < cap.colorFormats.length; k++) {
                        if(cap.colorFormats[k] == colorFormat) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                MediaCodecInfo.VideoCapabilities vc = cap.getVideoCapabilities();
                                width = vc.getWidthAlignment();
                                height= vc.getHeightAlignment();
                                return new Pair<>(width, height);
                            }
                            return new Pair<>(width, height);
                        }
                    }
                }
            }
        }
        return new Pair<>(width, height);
    }

    /**
     * Codec names skipped by doCheckOmxEncoderInputFormat, by getCodecName's fallback, by
     * getCodecNameForFormat and by getDeviceEncoderType(Context); the other scans ignore it. It is
     * a mutable ArrayList, so entries can be added at runtime.
     */
    public static final List<String>     encoders2Reject = new ArrayList<String>(Arrays.asList("firstOne", "lastOne"));

    /**
     * Reads the per-size flag that setForceGoogle writes, for example under VIDEO_DATA_KEY +
     * "_1280_720" for a 1280x720 frame; returns false when the flag was never set.
     */
    public static boolean getForceGoogle(Context context, int width, int height)
    {
        String key = VIDEO_DATA_KEY + "_" + width + "_" + height;
        boolean aForceGoogle = false;
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefManager.contains(key)){
            aForceGoogle = prefManager.getBoolean(key, false);
        }
        return aForceGoogle;
    }

    /**
     * Tri-state cache: -1 means unknown, in which case the codec list is probed once and 1 or 0 is
     * saved under key. A stored 0 is kept, so no later probe happens unless a setter overwrites
     * it. apply and commit are both called, and commit writes synchronously.
     */
    public static boolean getOMXColor(Context context, String key, int colorFormat)
    {
        int aUseOMXFormat = -1;

        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefManager.contains(key)) aUseOMXFormat = prefManager.getInt(key, -1);
        if(aUseOMXFormat == -1){
            aUseOMXFormat = doCheckOmxEncoderInputFormat(colorFormat) ? 1 : 0;
            SharedPreferences.Editor editor = prefManager.edit();
            editor.putInt(key, aUseOMXFormat);
            editor.apply(); editor.commit();
        }
        return aUseOMXFormat == 1;
    }

    /** @return output color format of MediaCodec and the conversion mode for it */
    public static Pair<Integer, Integer> getOutputFormatAndConversion(Context context)
    {
        // NV12 support is tested first, so a device with both layouts gets conversion 1. When
        // neither layout is supported, the color comes from getLessWeirdColor on the first AVC
        // encoder in the list with conversion 0, and that encoder's color list is sent to
        // statistics. The color stays -1 if no AVC encoder exists.
        int colorFormat, conversion = 0;

        if(UseNV12FormatInOMX(context)){
            colorFormat = COLOR_NV12;       conversion = 1; // 1 -> this is NV12
        }
        else if(UseYV12FormatInOMX(context)){
            colorFormat = COLOR_YUV420;     conversion = 2; // 2 -> this is YV12
        }
        else{
            FileLog.w(TAG, "Encoder format not Defined!");
            colorFormat = -1;
            int numCodecs = MediaCodecList.getCodecCount();

            for (int i = 0; i < numCodecs && (colorFormat == -1); i++)
            {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if(!codecInfo.isEncoder()) continue;
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && (colorFormat == -1); j++)
                {
                    String theType = types[j];
                    if(theType.equals(VIDEO_MIME)){
                        colorFormat = getLessWeirdColor(codecInfo);
                        // send weird capabilities for statistics
                        try
                        {
                            MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
                            StringBuilder sb = new StringBuilder();
                            for (int k = 0; k < cap.colorFormats.length; k++){
                                sb.append(VideoRecorderOMX.getOutputFormatString(cap.colorFormats[k])).append(",");
                            }
                            AnswersLogger.videoCodecStrangeColor(sb.toString());
                        }
                        catch (Throwable t) { /*ignored*/ }
                        break;
                    }
                }
            }
        }
        return new Pair<>(colorFormat, conversion);
    }

    /**
     * Linear scan of the codec's listed colors; mediaCodecInfo must not be null.
     */
    public static boolean isColorSupported(MediaCodecInfo mediaCodecInfo, int colorToCheck)
    {
        MediaCodecInfo.CodecCapabilities caps = mediaCodecInfo.getCapabilitiesForType(VIDEO_MIME);
        for (int k = 0; k < caps.colorFormats.length; k++){
            if(caps.colorFormats[k] == colorToCheck) return true;
        }
        return false;
    }

    /**
     * Returns whichever of NV12 or planar YUV420 appears first in the codec's list. Failing both,
     * it returns the first listed color, or the fourth on two device models. Any exception,
     * including an empty color list indexed at 0, falls back to COLOR_YUV420.
     */
    public static int getLessWeirdColor(MediaCodecInfo mediaCodecInfo)
    {
        int colorToUse = -1;
        try {
            MediaCodecInfo.CodecCapabilities caps = mediaCodecInfo.getCapabilitiesForType(VIDEO_MIME);
            int idx = 0;
            for (int k = 0; k < caps.colorFormats.length; k++) {
                if (caps.colorFormats[k] == COLOR_NV12)   /*NV12, Y followed by interleaved UV*/ { colorToUse = COLOR_NV12; break; }
                if (caps.colorFormats[k] == COLOR_YUV420) /*YV12=19=Y followed by U then V*/     { colorToUse = COLOR_YUV420; break; }
            }
            if (colorToUse == -1) {
                // GT-I9500 / GT-I9505 use the fourth listed format
                if (Build.MODEL.equalsIgnoreCase("GT-I9500") || Build.MODEL.equalsIgnoreCase("GT-I9505"))
                    idx = 3;
                colorToUse = caps.colorFormats[idx];
            }
        }
        catch (Throwable t) { colorToUse = COLOR_YUV420; }// default YV12

        return colorToUse;
    }

    /**
     * Capabilities of the first AVC encoder whose name contains codecMatch, or null when none
     * does; adjustBitrate uses them for the bitrate range.
     */
    @SuppressWarnings("WeakerAccess")
    public static MediaCodecInfo.VideoCapabilities getVideoCapabilities(String codecMatch)
    {
        MediaCodecInfo codecInfo = findVideoCodec(codecMatch);
        if(codecInfo != null)
        {
            MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
            MediaCodecInfo.VideoCapabilities vc = cap.getVideoCapabilities();
            return vc;
        }
        return null;
    }

    /**
     * True when an AVC encoder whose name contains codecMatch lists colorFormat. From Lollipop the
     * answer is that encoder's isSizeSupported for width x height. The first color match decides,
     * without looking at further encoders.
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public static boolean haveEncoder(String codecMatch, int colorFormat, int width, int height)
    {
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(VIDEO_MIME) && codecInfo.getName().contains(codecMatch)) {

                    MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);
                    for (int k = 0; k < cap.colorFormats.length; k++) {
                        if(cap.colorFormats[k] == colorFormat) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                MediaCodecInfo.VideoCapabilities vc = cap.getVideoCapabilities();
                                return vc.isSizeSupported(width, height);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks for a named static constant with this value, first in CodecCapabilities and then in
     * ImageFormat, through SystemUtils.getStaticInt. If neither lookup yields a name, the value is
     * shown in hex, so 500 prints as 0x1f4.
     */
    public static String getOutputFormatString(int aColor)
    {
        String afName = SystemUtils.getStaticInt(android.media.MediaCodecInfo.CodecCapabilities.class, aColor, null);
        if(!TextUtils.isEmpty(afName)) return afName;
        afName = SystemUtils.getStaticInt(android.graphics.ImageFormat.class, aColor, null);
        if(!TextUtils.isEmpty(afName)) return afName;
        return "0x" + Integer.toHexString(aColor);
    }

    /**
     * Offsets for a centred crop of the encoder frame out of the input frame; the chroma offsets
     * depend on m_needConversion. Example with 640x480 in and 320x240 out: frameoCropBegin = 160 +
     * 640*240/2 = 76,960, which is row 120, column 160. frameoffsetV is 307,200 + 19,200 + 80 =
     * 326,480 in mode 2, otherwise 307,200 + 38,400 + 160 = 345,760. frameoffsetU adds 76,800 to
     * either.
     */
    private void updateOffsets() {
        frameoCropBegin  = (width_in - m_Current_Width) / 2 + width_in * (height_in - m_Current_Height) / 2; // begin current_X
        frameoffsetV     = width_in * height_in + ((m_needConversion == 2) ? width_in * (height_in - m_Current_Height) / 8 + (width_in - m_Current_Width) / 4 : width_in * (height_in - m_Current_Height) / 4 + (width_in - m_Current_Width) / 2);
        frameoffsetU     = frameoffsetV + width_in * height_in / 4;
    }

    /**
     * Sets the encoder size, buffers and conversion mode, creates the codec, then starts it and a
     * fresh EncoderDrainThread. It runs from the constructor and from the drain thread on a size
     * change. The buffer length feeds the codec's max input size, and start must come before the
     * drain thread's first dequeue. m_CurrentFPS must be nonzero for the frame period division.
     */
    private void initCodec(int m_out_Width, int m_out_Height)
    {
        m_Current_Height = m_out_Height;
        m_Current_Width  = m_out_Width;
        // An output larger than the input cannot be cropped, so the size falls back to the input
        // height and the input width rounded down to a multiple of 16. For example, a 1000x720
        // input with 1920x1080 requested gives 992x720.
        if(m_Current_Height > height_in || m_Current_Width > width_in)
        {
            String dbg = "initCodec: size in" + width_in + "x" + height_in + ", out " + m_out_Width + "x" + m_out_Height;
            AnswersLogger.cameraFail(dbg);
            m_Current_Height    = height_in;
            m_Current_Width     = width_in / 16 * 16;
        }
        frameSize   = m_Current_Height * m_Current_Width;
        // One YUV 4:2:0 frame: 1280x720 needs 1,382,400 bytes.
        m_output    = new byte[(m_Current_Width * m_Current_Height * 3) / 2];
        m_output2   = new byte[m_output.length];

        Context context=m_Context.get();
        // This first mode drives updateOffsets and the color asked of createEncoder; the two
        // fields are then replaced from the configured format.
        Pair<Integer, Integer> cnv = VideoRecorderOMX.getOutputFormatAndConversion(context);
        m_needConversion    = cnv.second;
        outputFormat        = cnv.first;

        updateOffsets();

        try 
        {
            Pair<MediaCodec, MediaFormat> mediaCodecPair = createEncoder(context, getForceGoogle(context, m_Current_Width, m_Current_Height),
                                                                        m_Current_Width, m_Current_Height, outputFormat, m_output.length,
                                                                        m_CurrentFPS, m_Bitrate);
            
             mMediaCodec = mediaCodecPair.first;
             mMediaCodecFormat = mediaCodecPair.second;
             // The codec may have been configured with a different color than the one requested,
             // so outputFormat and m_needConversion are taken from the format actually set.
             outputFormat = mMediaCodecFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);

             m_needConversion = getConversion(outputFormat);
             // Recomputed for the chosen codec so currentBitrate starts inside its range.
             // minBitrate follows it, while maxBitrate keeps the constructor value.
             currentBitrate = adjustBitrate(mMediaCodec, m_Current_Width, m_Current_Height, m_CurrentFPS, m_Bitrate, outputFormat);
             minBitrate = currentBitrate / 2;
             currentCodecName = SystemUtils.getCodecName(mMediaCodec, VIDEO_MIME);
             currentEncoder = getDeviceEncoderType(currentCodecName);
        }
        catch (Throwable t) 
        {
            FileLog.e(TAG, "Error createEncoderByType "+t.toString());
            AnswersLogger.videoCodecCreateFailed(t.toString());
            // There is no codec to start: the constructor, or the size change, fails here.
            throw new IllegalStateException("createEncoder failed", t);
        }

        String codecName = VideoRecorderOMX.getCodecName(mMediaCodec, outputFormat);
        AnswersLogger.videoCodecCreated(codecName, getOutputFormat(), getOutputFormatString(pictureFormat));

        String dbg = "Encoder '"+codecName + "' config: format " +getOutputFormatString(outputFormat)+"/"+getOutputFormatString(pictureFormat)+ " conversion "+ m_needConversion + " bitrate " + m_Bitrate + " fps " + m_CurrentFPS + " size " + m_Current_Width + "x" + m_Current_Height + "/" + width_in + "x" + height_in;
        FileLog.i(TAG, dbg);

        // At 30 fps this is 1000/30 = 33 ms.
        mEncodeWait = 1000 / m_CurrentFPS;
        // Zero turns off key-frame forcing in processInputBuffer until the new codec emits its
        // first key frame.
        lastKeyFrame = lastReceivedKeyFrame = 0;
        mMediaCodec.start();
        mVideoEncoderThread = new EncoderDrainThread();
        mVideoEncoderThread.start();
    }

    // ==============================     MediaCodec native buffers usage     ==============================
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * PTS of the last encoded sample. The drain thread writes it and processInputBuffer reads it
     * on the encoding thread to time the next input, hence volatile.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public volatile long prevOutputPTSUs = 0;
    /**
     * Runs on the drain thread right after a successful dequeue and reads the shared bufferInfo.
     * It records key-frame arrival and copies the sample into m_outData for the muxer, since the
     * codec buffer is handed back at the end.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void processEncodedFrame(ByteBuffer aOutputBuffer, int outputBufferIndex)
    {
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
        {
            // Locked on the class, as in processInputBuffer, so the forcing check sees both
            // timestamps updated together.
            synchronized (VideoRecorderOMX.class) {
                lastKeyFrame = lastReceivedKeyFrame = System.currentTimeMillis();
            }
        }

        // Diagnostic only: a sample larger than a fifth of the pixel count, 184,320 bytes at
        // 1280x720, is logged.
        if(bufferInfo.size > (m_Current_Width * m_Current_Height / 5)) {
            FileLog.w(TAG, "got encoded frame size=" + bufferInfo.size + " flags=" + bufferInfo.flags + " pts=" + bufferInfo.presentationTimeUs );
        }

        if(m_outData.length < bufferInfo.size) {
            FileLog.i(TAG, "realloc buffer " + m_outData.length + "-->" + bufferInfo.size );
            m_outData = new byte[bufferInfo.size];
        }
        // Position and limit select exactly the sample bytes, and clear resets them before the
        // buffer goes back to the codec.
        aOutputBuffer.position(bufferInfo.offset);
        aOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
        aOutputBuffer.get(m_outData, 0, bufferInfo.size);
        aOutputBuffer.clear();

        prevOutputPTSUs = bufferInfo.presentationTimeUs;
        try {
            // Without a muxer the frame is dropped; the buffer still goes back to the codec.
            IMediaMuxer ms = mSender.get();
            if (ms != null) ms.writeVideoSample(m_outData, bufferInfo.size, prevOutputPTSUs);
        }catch (Throwable t) { FileLog.e(TAG, "writeVideoSample EXCEPTION " + t.toString()); }
        mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
    }

    private void processInputBuffer(ByteBuffer aInputBuffer, long timeUs, int inputBufIndex)
    {
        // m_output must fit the codec input buffer. Otherwise the buffer goes back to the codec
        // empty and put's BufferOverflowException reaches Encode, which counts the frame lost.
        aInputBuffer.clear();
        try {
            aInputBuffer.put(m_output);
        } catch (BufferOverflowException e) {
            mMediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
            throw e;
        }

        // A key frame is forced only once one has been seen (lastKeyFrame > 0) and at least 3,700
        // ms have passed. Codecs other than GOOGLE_CODEC get keyframeBundle through setParameters,
        // and its failures are ignored. In both cases lastKeyFrame is reset, so the next request
        // waits another full interval.
        boolean aKeyFrame = false;

        synchronized (VideoRecorderOMX.class) {
            if (lastKeyFrame > 0 && System.currentTimeMillis() - lastKeyFrame >= MAX_KEY_FRAME_INTERVAL) {
                if(currentEncoder != DeviceEncoderType.encGoogle) {
                    FileLog.w(TAG, "FORCING KEYFRAME " + (lastKeyFrame == 0 ? "" : (System.currentTimeMillis() - lastKeyFrame)));
                    try {
                        mMediaCodec.setParameters(keyframeBundle);
                    }
                    catch (Throwable tt) { }
                } else {
                    FileLog.w(TAG, "FORCING KEYFRAME (2) " + (lastKeyFrame == 0 ? "" : (System.currentTimeMillis() - lastKeyFrame)));
                    // the Google encoder gets the key frame request through the input buffer flags
                    aKeyFrame = true;
                }
                lastKeyFrame = System.currentTimeMillis();
            }
        }

        // The input timestamp comes from RTMPMuxer.getEncoderPts, using the muxer start time and
        // the last output PTS. The whole of m_output is queued as one frame.
        long presentationTimeUs = RTMPMuxer.getEncoderPts(mPresentationStartUs, prevOutputPTSUs);
        mMediaCodec.queueInputBuffer(inputBufIndex, 0, m_output.length, presentationTimeUs, aKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    /**
     * Pre-Lollipop entry point, called once per frame. With an input buffer the frame is converted
     * into m_output and queued; without one it is dropped. Returns false for a dropped frame, a
     * missing codec or any exception.
     */
    public boolean Encode(byte[] frame, long timeUs, int rotation, boolean jpeg)
    {
        boolean rv = true;
        if(mMediaCodec == null) {
            FileLog.e(TAG, "mMediaCodec == null"); return false;
        }
        try
        {
            @SuppressWarnings("deprecation")
            ByteBuffer inputBuffers[] = mMediaCodec.getInputBuffers();

            // Half the frame period, in microseconds, is used as the dequeue timeout, so a busy
            // codec drops a frame rather than stalling the caller.
            int nTime = mEncodeWait * 1000 / 2;
            int inputBufIndex = mMediaCodec.dequeueInputBuffer(nTime);
            if (inputBufIndex >= 0)
            {
                fillOutput(frame, rotation);
                processInputBuffer(inputBuffers[inputBufIndex], timeUs, inputBufIndex);
            }
            else
            {
                // INFO_TRY_AGAIN_LATER is a plain timeout. Only other negative values are
                // logged.
                if(MediaCodec.INFO_TRY_AGAIN_LATER != inputBufIndex)
                    FileLog.w(TAG, "Video frame LOST! (dequeueInputBuffer="+inputBufIndex+")");
                rv = false;
            }
        }catch (BufferOverflowException eoe) { eoe.printStackTrace(); rv = false; }
        catch (Throwable t)
        {
            FileLog.e(TAG, "Video frame LOST! EXCEPTION "+t.toString());
            rv = false;
        }
        return rv;
    }

    /**
     * Lollipop and later twin of Encode that fetches the input buffer by index. Its timeout,
     * return values and error handling match Encode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean Encode21(byte[] frame, long timeUs, int rotation, boolean autoFocusing)
    {
        boolean rv = true;
        if(mMediaCodec == null) {
            FileLog.e(TAG, "mMediaCodec == null"); return false;
        }
        try {
            // At 30 fps this is 33*1000/2 = 16,500 µs.
            int nTime = mEncodeWait * 1000 / 2;
            int inputBufIndex = mMediaCodec.dequeueInputBuffer(nTime);
            if (inputBufIndex >= 0) {
                fillOutput(frame, rotation);
                processInputBuffer(mMediaCodec.getInputBuffer(inputBufIndex), timeUs, inputBufIndex);
            } else {
                if (MediaCodec.INFO_TRY_AGAIN_LATER != inputBufIndex)
                    FileLog.w(TAG, "Video frame LOST! (dequeueInputBuffer=" + inputBufIndex + ")");
                rv = false;
            }
        }catch (BufferOverflowException eoe) { eoe.printStackTrace(); rv = false; }
        catch (Throwable t)
        {
            FileLog.e(TAG, "Video frame LOST! EXCEPTION "+t.toString());
            rv = false;
        }
        return rv;
    }

    //every frame is here
    public void fillOutput (byte[] frame, int rotation)
    {
        // Cropping applies whenever the input is larger in either dimension; the native routine
        // converts and crops in one pass using the offsets from updateOffsets. Otherwise the frame
        // is converted at full size, or copied as it is in mode 0, a copy that needs frame to fit
        // in m_output.
        if (width_in > m_Current_Width || height_in > m_Current_Height)
        {
            JNIInterface.ToCpp_CropFrame(frame, m_output, m_Current_Width, m_Current_Height, m_needConversion, frameoCropBegin, frameoffsetV, frameoffsetU, frameSize, width_in);
        }
        else
        {
            // simple copy: it convert NV21 to NV12 but occupies CPU
            if (m_needConversion == 1) JNIInterface.ToCpp_TransformNv21toNv12(frame, m_output, m_Current_Width, m_Current_Height);
                // simple copy: it convert YV12 to YUV but occupies CPU
            else if (m_needConversion == 2) JNIInterface.ToCpp_TransformYV12YToUV420(frame, m_output, m_Current_Width, m_Current_Height, frameoffsetV, frameoffsetU, frameSize);
            else System.arraycopy(frame, 0, m_output, 0, frame.length);
        }
        // Rotation writes into m_output2 and then swaps the arrays, so m_output always holds the
        // latest frame and no buffer is allocated per frame. In mode 0 no rotation is applied.
        if (rotation != 0)
        {
            byte [] tmp = m_output;
            if (m_needConversion == 1) {
                JNIInterface.ToCpp_Rotate(m_output, m_output2, m_Current_Width, m_Current_Height, rotation);
                m_output = m_output2;
                m_output2 = tmp;
            }
            else if (m_needConversion == 2) {
                JNIInterface.ToCpp_RotateYUV(m_output, m_output2, m_Current_Width, m_Current_Height, rotation);
                m_output = m_output2;
                m_output2 = tmp;
            }
        }
    }

    /**
     * Interrupts the drain thread, then stops and releases the codec; the thread field is cleared
     * even if interrupt throws. The thread ends when its loop next sees the interrupt flag, and
     * run swallows any exception it meets from the released codec.
     */
    public void ReleaseEncoder()
    {
        FileLog.i(TAG, "+releasing encoder objects");
        try
        {
            if (mVideoEncoderThread != null)
            {
                mVideoEncoderThread.interrupt();
            }
        } catch (Throwable t)
        {
            FileLog.e(TAG, "mVideoEncoderThread.interrupt EXCEPTION " + t.toString());
        } finally { mVideoEncoderThread = null; }

        destroyCodec();
        FileLog.i(TAG, "-releasing encoder objects");
    }

    /**
     * Steps down by 20% when forced and by 10% otherwise, never below minBitrate: from 1,000,000
     * that is 800,000 or 900,000. Returns false at the floor, before API 19, or when setParameters
     * throws. currentBitrate changes only after the codec has taken the new value.
     */
    public boolean decreaseBitrate(boolean force)
    {
        int oldBitrate = currentBitrate;
        int newBitrate = force ? currentBitrate * 4 / 5 : currentBitrate * 9 / 10;
        newBitrate = Math.max(minBitrate, newBitrate);
        if(oldBitrate == newBitrate){
            FileLog.i(TAG, "decreaseBitrate: reached minimum");
            return false;
        }
        if(Build.VERSION.SDK_INT >= 19)
        {
            try {
                Bundle smc = new Bundle();
                smc.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate);
                mMediaCodec.setParameters(smc);
                FileLog.i(TAG, "decreaseBitrate(" + force + "): " + oldBitrate + " => " + newBitrate);
                currentBitrate = newBitrate;
                return true;
            }catch (Throwable t) {
                FileLog.e(TAG, "decreaseBitrate: " + t.toString());
            }
        }
        return false;
    }

    /**
     * Steps up by 10%, capped at maxBitrate: 1,000,000 becomes 1,100,000, or 1,050,000 if that is
     * maxBitrate. Its return values and API 19 rule match decreaseBitrate.
     */
    public boolean increaseBitrate()
    {
        int oldBitrate = currentBitrate;
        int newBitrate = currentBitrate * 11 / 10;
        newBitrate = Math.min(maxBitrate, newBitrate);
        if(oldBitrate == newBitrate) {
            FileLog.i(TAG, "increaseBitrate: reached  maximum");
            return false;
        }
        if(Build.VERSION.SDK_INT >= 19)
        {
            try {
                Bundle smc = new Bundle();
                smc.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate);
                mMediaCodec.setParameters(smc);
                FileLog.i(TAG, "increaseBitrate: " + oldBitrate + " => " + newBitrate);
                currentBitrate = newBitrate;
                return true;
            }catch (Throwable t) {
                FileLog.e(TAG, "increaseBitrate: " + t.toString());
            }
        }
        return false;
    }

    /**
     * Divides by 1024, so 2,048,000 bits/s is reported as 2000.
     */
    public int getBitrate()     { return currentBitrate/1024; }
    public String getOutputFormat()
    {
        return getOutputFormatString(outputFormat);
    }

    /**
     * Codec name, followed by the bitrate mode and profile names when the configured format holds
     * them. Any lookup that fails is skipped, and the result is "unknown" when there is no codec.
     */
    public String getVideoCodec()
    {
        String sCodecName = "unknown";
        if(mMediaCodec != null)
        {
            sCodecName = getCodecName(mMediaCodec, outputFormat);
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    int bitrate_mode = mMediaCodecFormat.getInteger(MediaFormat.KEY_BITRATE_MODE);
                    sCodecName += " " + SystemUtils.getStaticInt(MediaCodecInfo.EncoderCapabilities.class, bitrate_mode, "BITRATE_MODE_");
                    }catch (Throwable t) { }

                    try {
                int profile = mMediaCodecFormat.getInteger(MediaFormat.KEY_PROFILE); sCodecName += " " + SystemUtils.getStaticInt(android.media.MediaCodecInfo.CodecProfileLevel.class, profile, "AVCProfile"); }
                    catch (Throwable t) { }
            }
        }
        return sCodecName;
    }
  
    public int getFramerate()   { return m_CurrentFPS; }

    /**
     * Cached per SDK level. The first call maps the name of the first non-rejected AVC encoder in
     * the codec list to a family and stores its ordinal, and later calls return the stored value.
     * encOther is stored when no AVC encoder exists.
     */
    public static DeviceEncoderType getDeviceEncoderType(Context context)
    {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefManager.contains(KEY_DEVICE_ENCODER_TYPE)) {
            return DeviceEncoderType.fromInt(prefManager.getInt(KEY_DEVICE_ENCODER_TYPE, DeviceEncoderType.encOther.ordinal()));
        }

        SharedPreferences.Editor editor = prefManager.edit();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if(!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if(!type.equals(VIDEO_MIME) || encoders2Reject.contains(codecInfo.getName())) continue;

                // the first accepted AVC encoder defines the device encoder type
                DeviceEncoderType encType = getDeviceEncoderType(codecInfo.getName().toLowerCase());
                editor.putInt(KEY_DEVICE_ENCODER_TYPE, encType.ordinal());
                editor.apply(); editor.commit();
                return encType;
            }
        }
        editor.putInt(KEY_DEVICE_ENCODER_TYPE, DeviceEncoderType.encOther.ordinal());
        editor.apply(); editor.commit();
        return DeviceEncoderType.encOther;
    }

    @SuppressWarnings("unused")
    public boolean createTitle(int aId, String aTitle)
    {
        return false;
    }

    /**
     * initCodec starts one per codec; that thread is the only caller of the drain methods, which
     * own every output dequeue for the codec.
     */
    class EncoderDrainThread extends Thread
    {
        public EncoderDrainThread(){
            super(TAG + "_drain");
        }

        /**
         * Repeats drain calls with an unbounded wait until interrupted. Exceptions are swallowed,
         * so one failed dequeue does not end the thread. The interrupt comes from ReleaseEncoder,
         * or from the drain method itself after a size change.
         */
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            FileLog.i(TAG, "+STARTED " + getName());

            while(!Thread.interrupted()) { // main loop
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        drainEncodedFrames21(-1/*forever*/);
                    else
                    {
                        drainEncodedFrames(-1/*forever*/);
                    }
                } catch (Throwable t) { /*ignored*/ }
            }
            FileLog.i(TAG, "+FINISHED " + getName());
        }
    }

    /**
     * Compresses a raw NV21 or YV12 frame of w x h into a quality-100 JPEG of the full frame. YV12
     * is first rewritten to NV21 in a copy. Other encodings are logged and give null, as does any
     * exception.
     */
    public static byte[] getJpegImage(byte[] data, int w, int h, int encoding)
    {
        byte[] jpegImage = null;
        try
        {
            YuvImage yuvimage = null;
            if(encoding ==  android.graphics.ImageFormat.NV21) {
                yuvimage = new YuvImage(data, android.graphics.ImageFormat.NV21, w, h, null);
            }
            else if(encoding == android.graphics.ImageFormat.YV12)
            {
                byte[] temp = new byte[data.length];
                int size = w * h;
                int offV = size;
                int offU = size / 4 + offV;
                int offsetUVSize = size / 4;

                // The Y plane is copied as it is. Example for the interleave below with w=4, h=2:
                // size 8, V plane at 8, U plane at 10, so temp[8]=V0, temp[9]=U0, temp[10]=V1,
                // temp[11]=U1.
                System.arraycopy(data, 0, temp, 0, size);

                // interleave the V and U planes into the NV21 VU plane
                for (int i = 0; i < offsetUVSize; i++) {
                    temp[i*2+offV]   = data[offV+i];
                    temp[i*2+offV+1] = data[offU+i];
                }

                yuvimage = new YuvImage(temp, android.graphics.ImageFormat.NV21, w, h, null);
            }
            else
            {
                FileLog.w(TAG, "getJpegImage - UNKNOWN FORMAT " + getOutputFormatString(encoding) + " " + String.format(Locale.ENGLISH, "%d(0x%08x)", encoding, encoding));
            }

            if(yuvimage != null)
            {
                Rect rect = new Rect(0, 0, w, h);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int quality = 100;										// quality 0-100
                yuvimage.compressToJpeg(rect, quality, outputStream);
                jpegImage = outputStream.toByteArray();
            }
        }
        catch (Throwable ex)
        {
            FileLog.e(TAG, "getJpegImage "+ex.toString());
            jpegImage = null;
        }
        return jpegImage;
    }

    /**
     * Conversion mode for a configured color: 1 for NV12, 2 for planar YUV420, and 0 for any other
     * layout, which fillOutput copies without conversion.
     */
    public static int getConversion(int outputColorFormat) {
        if (outputColorFormat == COLOR_NV12) return 1;
        if (outputColorFormat == COLOR_YUV420) return 2;
        return 0;
    }

    /**
     * Stores the per-size flag that getForceGoogle reads; createEncoder sets it when it replaces a
     * disabled codec.
     */
    public static void setForceGoogle(Context context, int width, int height, boolean forceGoogle)
    {
        String key = VIDEO_DATA_KEY + "_" + width + "_" + height;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, forceGoogle);
        editor.apply(); editor.commit();
    }

    /**
     * Writes 1 or 0, overriding whatever getOMXColor probed.
     */
    public static void setOMXColor(Context context, String key, boolean use)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, use ? 1 : 0);
        editor.apply(); editor.commit();
    }

    /**
     * Searches the profile-level list from its end and takes the last entry with this profile,
     * setting both its profile and level. Returns true whenever the profile is listed, even if
     * setting the keys threw.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean setProfile(MediaCodecInfo codecInfo, int profile, MediaFormat mediaFormat)
    {
        boolean rv = false;
        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME);

        if(cap != null)
        {
            for (int k = cap.profileLevels.length-1; k >=0; k--)
            {
                MediaCodecInfo.CodecProfileLevel lvl = cap.profileLevels[k];
                if(profile == lvl.profile) {
                    rv = true;
                    try{
                            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, lvl.profile);
                            mediaFormat.setInteger(MediaFormat.KEY_LEVEL,   lvl.level);
                            FileLog.i(TAG, "<" + codecInfo.getName() + "> set " + profile2String(lvl));
                        }catch (Throwable te) { FileLog.w(TAG,"Set profile "+te.toString()); }
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Names the profile and the level from constants prefixed "Profile" and "Level", using hex for
     * either when no name is found.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String profile2String(MediaCodecInfo.CodecProfileLevel lvl)
    {
        String s_profile = SystemUtils.getStaticInt(MediaCodecInfo.CodecProfileLevel.class, lvl.profile, "Profile");
        if(TextUtils.isEmpty(s_profile)) s_profile = "0x" + Integer.toHexString(lvl.profile);

        String s_level = SystemUtils.getStaticInt(MediaCodecInfo.CodecProfileLevel.class, lvl.level, "Level");
        if(TextUtils.isEmpty(s_level))       s_level = "0x" + Integer.toHexString(lvl.level);

        return "profile: " + s_profile + " level: " + s_level;
    }
}
