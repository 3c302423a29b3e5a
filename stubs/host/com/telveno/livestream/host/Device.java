package com.telveno.livestream.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;

/**
 * Stand-in for the phone the app runs on, played through Robolectric's shadows: a back and a
 * front camera (sizes, exposure, zoom, white balance, focus, torch) whose preview frames are a
 * moving test picture, a microphone playing a tone, a Wi-Fi network, H.264 and AAC encoders whose output is
 * computed from each input buffer, and apps that take shared text.
 */
public class Device {
    public static final int PREVIEW_FPS = 15;
    public static final String[] SHARE_APPS = {"org.example.mail", "org.example.chat"};

    /** Sets the device up; runs before the application starts. */
    public static void install(Context context) {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90,
                "flash-mode=off;flash-mode-values=off,on,auto,torch;focus-mode=auto;"
                        + "focus-mode-values=auto,continuous-video,infinity,fixed;"
                        + "exposure-compensation=0;min-exposure-compensation=-12;max-exposure-compensation=12;"
                        + "exposure-compensation-step=0.166667;zoom-supported=true;max-zoom=5;zoom=0;"
                        + "zoom-ratios=100,150,200,250,300,400;whitebalance=auto;"
                        + "whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight,twilight;"
                        + "preview-size=640x480;preview-size-values=1920x1080,1280x720,640x480,640x360,320x240;"
                        + "preferred-preview-size-for-video=1920x1080");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270,
                "focus-mode=fixed;focus-mode-values=fixed;exposure-compensation=0;"
                        + "min-exposure-compensation=-2;max-exposure-compensation=2;exposure-compensation-step=0.5;"
                        + "zoom-supported=false;whitebalance=auto;whitebalance-values=auto;"
                        + "preview-size=640x480;preview-size-values=1280x720,640x480,640x360,320x240;"
                        + "preferred-preview-size-for-video=1280x720");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // isBlocking is ignored, so every read waits as long as recording would and fills
                // the whole buffer. A real non-blocking AudioRecord read returns at once with
                // whatever is available.
                pace(sizeInShorts, 44100);
                for (int i = 0; i < sizeInShorts; i++, sample++) {
                    audioData[offsetInShorts + i] = tone(sample);
                }
                return sizeInShorts;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                short[] s = new short[sizeInBytes / 2];
                readInShortArray(s, 0, s.length, isBlocking);
                for (int i = 0; i < s.length; i++) {
                    audioData[offsetInBytes + 2 * i] = (byte) s[i];
                    audioData[offsetInBytes + 2 * i + 1] = (byte) (s[i] >> 8);
                }
                return s.length * 2;
            }
        });
        addEncoder("OMX.google.h264.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addEncoder("OMX.google.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (String app : SHARE_APPS) {
            ComponentName share = new ComponentName(app, app + ".ShareActivity");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(share).nonLocalizedLabel = app.substring(app.lastIndexOf('.') + 1);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
    }

    /** The microphone's sound: a 440 Hz tone at 44.1 kHz, sample by sample from the first read. */
    public static short tone(long sample) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
    }

    /** Sleeps so that reading {@code samples} takes as long as recording them would. */
    static void pace(int samples, int rate) {
        try {
            Thread.sleep(samples * 1000L / rate);
        } catch (InterruptedException ignore) {
        }
    }

    private static void addCamera(int id, int facing, int orientation, String params) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The first open keeps this Parameters object for the camera id; later opens share it.
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        p.unflatten(p.flatten() + ";preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000);"
                + "preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;" + params);
        camera.setParameters(p);
        camera.release();
    }

    private static void addEncoder(String name, String mime, boolean video) {
        MediaFormat format = video ? MediaFormat.createVideoFormat(mime, 1920, 1080) : MediaFormat.createAudioFormat(mime, 44100, 2);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        if (video) {
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar});
            // Baseline up to level 4.1: sizes up to 1080p and bitrates up to 50 Mbps.
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
            caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(caps.build()).build());
        // Found by its type or, through createByCodecName, by its name.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(4 << 20, 1 << 20, encoder(video));
        ShadowMediaCodec.addEncoder(mime, config);
        ShadowMediaCodec.addEncoder(name, config);
    }

    /**
     * An encoder whose first output is its codec config (H.264 SPS and PPS, or the AAC
     * AudioSpecificConfig), then one frame per input buffer: for video an IDR slice whose payload
     * is a digest of the input, repeated to the size the configured bitrate gives a frame, for
     * sound a raw AAC frame with the digest as its payload.
     */
    public static ShadowMediaCodec.CodecConfig.Codec encoder(final boolean video) {
        return new ShadowMediaCodec.CodecConfig.Codec() {
            byte[] config;
            int frameBytes = 64;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                if (video) {
                    frameBytes = Math.max(64, format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / format.getInteger(MediaFormat.KEY_FRAME_RATE));
                    config = new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) (format.getInteger(MediaFormat.KEY_WIDTH) / 16),
                            (byte) (format.getInteger(MediaFormat.KEY_HEIGHT) / 16), 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
                } else {
                    int rate = java.util.Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
                            .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    int asc = (2 << 11) | (rate << 7) | (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3);
                    config = new byte[]{(byte) (asc >> 8), (byte) asc};
                }
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // A real encoder emits the codec config in a buffer of its own before any frame.
                // Here the video config shares one output with the first frame. The audio input
                // that yields the config gets no frame at all.
                if (config != null) {
                    out.put(config);
                    config = null;
                    if (!video) {
                        return;
                    }
                }
                byte[] d = digest(in);
                if (video) {
                    // Every video frame is an IDR slice, so each output is a key frame. A real
                    // H.264 encoder sends non-key frames between its key frames.
                    out.put(new byte[]{0, 0, 0, 1, 0x65});
                    for (int i = 64; i < frameBytes; i += 64) {
                        out.put(d);
                    }
                }
                out.put(d);
            }
        };
    }

    /** The payload the encoders compute from an input buffer. */
    public static byte[] digest(ByteBuffer in) {
        // A hash of each 64th of the input, folded to one byte.
        int[] h = new int[64];
        int n = in.remaining();
        for (int i = 0; i < n; i++) {
            h[i * 64 / n] = h[i * 64 / n] * 31 + in.get();
        }
        // An emulation-free payload: no zero bytes, so no start code can appear in it.
        byte[] d = new byte[64];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) (h[i] ^ h[i] >>> 8 ^ h[i] >>> 16 ^ h[i] >>> 24 | 1);
        }
        return d;
    }

    /** A moving test picture: luma bars that shift each frame, chroma by position. */
    public static byte[] frame(int width, int height, int index) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (64 + ((x + index * 4) / 32 % 4) * 48);
            }
        }
        for (int i = width * height; i < nv21.length; i += 2) {
            int p = i - width * height;
            nv21[i] = (byte) (128 + (p % width) / 8);
            nv21[i + 1] = (byte) (128 - (p / width) / 2);
        }
        return nv21;
    }

    /** Feeds one preview frame to the camera that the app has open, as the driver would. */
    public static void deliverFrame(Camera camera, int index) {
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, index));
    }
}
