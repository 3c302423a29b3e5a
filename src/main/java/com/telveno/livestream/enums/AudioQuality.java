/*
 * Defines two audio capture presets, mono and stereo, whose sample rate and buffer sizes are
 * worked out per device and cached in the default shared preferences. initAudioData must run
 * before fromInt, isAvailable or the buffer getters give probed values. It first tries to load
 * cached values for every preset. If any preset is missing from the cache, it probes each one with
 * canUseRecorder, which opens a real AudioRecord and encoder, and saves the settings that work. A
 * bufferSize of -1 marks a preset that failed every candidate.
 */
package com.telveno.livestream.enums;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;

import com.telveno.livestream.R;
import com.telveno.livestream.recorder.AudioRecordRunnable;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;

public enum AudioQuality {
    MONO(R.string.quality_mono, R.drawable.ic_music_note_white_24dp, 8000, 64000, AudioFormat.CHANNEL_IN_MONO),
    STEREO(R.string.quality_stereo, R.drawable.ic_music_white_24dp, 48000, 128000, AudioFormat.CHANNEL_IN_STEREO);

    public static final String TAG = AudioQuality.class.getSimpleName();
    /**
     * Gates stereo in both probing and isAvailable, so below Lollipop stereo is never tried or
     * offered.
     */
    public static final boolean ENABLE_STEREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final int VOICE_RECOGNITION_SAMPLERATE = 44100;
    public static final int PCM_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * The key embeds the SDK level, so after an OS level change every lookup misses and
     * initAudioData probes again.
     */
    public static final String AUDIO_DATA_KEY = "AUDIO_DATA_KEY_ANDROID_" + Build.VERSION.SDK_INT + "_201906060";

    public final int description;
    public final int drawable;

    /**
     * sampleRate and the buffer sizes are mutable. Probing or loadPref overwrites them, so the
     * constructor's sample rate holds only until a probe succeeds.
     */
    public int sampleRate;
    public int bitRate;
    public int source = MediaRecorder.AudioSource.DEFAULT;
    public int channelConfig;

    /**
     * Holds -1 when probing failed for this preset and 0 before initAudioData has run.
     */
    public int bufferSize;
    public int encoderBufferSize;

    AudioQuality(int description, int drawable, int sampleRate, int bitRate, int channelConfig) {
        this.description = description;
        this.drawable = drawable;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.channelConfig = channelConfig;
    }

    /**
     * Returns true only if the AudioRecord reaches STATE_INITIALIZED, an encoder is created, the
     * encoder reports the sample rate as supported on Lollipop and later, and start plus
     * getOutputBuffers do not throw. The recorder and encoder are released on every path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean canUseRecorder(int source, int channelConfig, int bitRate, int sampleRate, int bufferSize, int recorderBufferSize) {
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(source, sampleRate, channelConfig, PCM_FORMAT, bufferSize);
        } catch (Exception e) {
            FileLog.e(TAG, "new AudioRecord " + e.toString());
            return false;
        }
        // The encoder is tried only for an initialized recorder. Otherwise initialized stays false
        // and the recorder is just released.
        boolean initialized = recorder.getState() == AudioRecord.STATE_INITIALIZED;
        if (initialized) {
            MediaCodec encoder = null;
            try {
                encoder = AudioRecordRunnable.createAudioCodec(bitRate, recorder, bufferSize, recorderBufferSize).first;
                boolean supportsSampleRate = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaCodecInfo.AudioCapabilities audioCapabilities = AudioRecordRunnable.getAudioCapabilities(encoder.getName());
                    if (!audioCapabilities.isSampleRateSupported(sampleRate)) {
                        supportsSampleRate = false;
                    }

                }
                if (supportsSampleRate) {
                    encoder.start();
                    // Any throw from start or getOutputBuffers lands in the outer catch and turns
                    // the result false.
                    encoder.getOutputBuffers();
                    initialized = true;
                } else initialized = false;
                if (initialized) {
                    // a failing stop does not invalidate the successful start
                    try {
                        encoder.stop();
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable e) {
                initialized = false;
            } finally {
                // If createAudioCodec threw, encoder is still null here, and the exception this
                // raises is swallowed.
                try {
                    encoder.release();
                } catch (Throwable ignore) {
                }
            }
        }
        try {
            recorder.release();
        } catch (Throwable ignore) {
        }
        return initialized;
    }

    /**
     * Matches by ordinal but skips a preset whose bufferSize is not positive. Otherwise it falls
     * back to MONO if MONO probed successfully, else to STEREO even when STEREO is unusable.
     * Example: fromInt(1) with STEREO at -1 and MONO at 3584 returns MONO.
     */
    public static AudioQuality fromInt(int value) {
        for (AudioQuality audioQuality : values()) {
            if (audioQuality.getBufferSize() > 0 && audioQuality.ordinal() == value)
                return audioQuality;
        }
        if (MONO.getBufferSize() > 0)
            return MONO;
        else return STEREO;
    }

    public static void initAudioData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All or nothing: if one preset lacks cached keys, every preset is probed again, including
        // those that loaded.
        boolean loaded = true;
        for (AudioQuality audioQuality : AudioQuality.values()) {
            if (!audioQuality.loadPref(prefs)) {
                loaded = false;
                break;
            } else {
                FileLog.i(TAG, "Audio loaded: " + audioQuality.toString());
            }
        }
        if (loaded) {
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing or unparsable output sample rate property, or a non-positive value, falls back
        // to 44100.
        int defaultSampleRate = -1;
        try {
            defaultSampleRate = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? 44100 : Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        } catch (Throwable ignore) {
        }
        if (defaultSampleRate <= 0) {
            defaultSampleRate = 44100;
        }
        int sampleRate = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 44100 : defaultSampleRate;
        // Candidate rates in order. On Lollipop and later both entries equal the device default,
        // for example {48000, 48000}. Below Lollipop the first is 44100.
        int[] samples = {sampleRate, defaultSampleRate};

        for (AudioQuality audioQuality : AudioQuality.values()) {
            // Reset first so a preset that fails every candidate reads as unavailable. Failures
            // are never saved, so the next launch misses the cache and probes again.
            audioQuality.bufferSize = -1;
            tryQuality:
            {
                for (int sample : samples) {
                    // Stereo is tried only when enabled and only at the device's default rate.
                    if (AudioFormat.CHANNEL_IN_STEREO == audioQuality.getChannelConfig() && (!ENABLE_STEREO || sample != defaultSampleRate))
                        continue;
                    // getMinBufferSize returns negative error codes for unsupported settings, and
                    // those candidates are skipped.
                    int recorderBufferSize = AudioRecord.getMinBufferSize(sample, audioQuality.getChannelConfig(), PCM_FORMAT);
                    if (recorderBufferSize >= 0) {
                        // Below Lollipop the buffer size in bytes is set to the sample rate, for
                        // example 44100. Otherwise the reported minimum is used.
                        int bufferSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? sample : recorderBufferSize;
                        if (canUseRecorder(audioQuality.source, audioQuality.channelConfig, audioQuality.bitRate, sample, bufferSize, bufferSize)) {
                            audioQuality.sampleRate = sample;
                            // Probing stores the same value in both buffer fields. They differ
                            // only if the cached values differ.
                            audioQuality.encoderBufferSize = audioQuality.bufferSize = bufferSize;
                            audioQuality.savePrf(prefs);
                            FileLog.i(TAG, "Audio initialized: " + audioQuality.toString());
                            // The labeled break leaves both loops once the first candidate works.
                            break tryQuality;
                        } else {
                            FileLog.i(TAG, "Audio initialize FAILED " + audioQuality.toString());
                        }

                    }
                }

            }

        }
        FileLog.i(TAG, "Audio initialized");
    }

    public static boolean isAvailable(Context context, AudioQuality audioQuality) {
        // Stereo below Lollipop is never available. Otherwise only a -1 from failed probing makes
        // a preset unavailable.
        return !(!ENABLE_STEREO && AudioFormat.CHANNEL_IN_STEREO == audioQuality.getChannelConfig()) && audioQuality.bufferSize != -1;
    }

    private boolean loadPref(SharedPreferences prefs) {
        // Keys use the ordinal, so reordering constants would apply cached values to the wrong
        // preset. Missing keys leave the fields untouched.
        String bufferKey = AUDIO_DATA_KEY + "_" + ordinal() + "_bufferSize";
        String sampleKey = AUDIO_DATA_KEY + "_" + ordinal() + "_sampleRate";
        String recorderBufferKey = AUDIO_DATA_KEY + "_" + ordinal() + "_recorderBufferSize";
        if (!prefs.contains(bufferKey) || !prefs.contains(sampleKey) || !prefs.contains(recorderBufferKey))
            return false;
        this.bufferSize = prefs.getInt(bufferKey, bufferSize);
        this.sampleRate = prefs.getInt(sampleKey, sampleRate);
        this.encoderBufferSize = prefs.getInt(recorderBufferKey, encoderBufferSize);
        return true;
    }

    public int getBitrate() {
        return bitRate;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    /**
     * Uses the probed sample rate. channelConfig is passed where the static overload expects a
     * channel config value.
     */
    public int getChunkDuration(int chunkSize) {
        return getChunkDuration(chunkSize, sampleRate, channelConfig);
    }

    public int getDescription() {
        return description;
    }

    public int getDrawable() {
        return drawable;
    }

    public int getEncoderBufferSize() {
        return encoderBufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSource() {
        return source;
    }

    public void savePrf(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        // These keys must stay identical to the ones loadPref reads.
        String bufferKey = AUDIO_DATA_KEY + "_" + ordinal() + "_bufferSize";
        String sampleKey = AUDIO_DATA_KEY + "_" + ordinal() + "_sampleRate";
        String recorderBufferKey = AUDIO_DATA_KEY + "_" + ordinal() + "_recorderBufferSize";
        edit.putInt(bufferKey, bufferSize);
        edit.putInt(sampleKey, sampleRate);
        edit.putInt(recorderBufferKey, encoderBufferSize);
        edit.apply();
        edit.commit();
    }

    @Override
    public String toString() {
        // Log text, for example "... mono 3584b 44kHz 64kBp/s". The integer division turns 44100
        // into 44, and differing buffer sizes print as "bufferSize/encoderBufferSize".
        return SystemUtils.getStaticInt(MediaRecorder.AudioSource.class, source, null) + " " + (channelConfig == AudioFormat.CHANNEL_IN_STEREO ? "stereo" : "mono") + " " +
                (bufferSize == encoderBufferSize ? bufferSize : bufferSize + "/" + encoderBufferSize) + "b " +
                sampleRate / 1000 + "kHz " +
                bitRate / 1000 + "kBp/s";
    }

    /**
     * Duration in microseconds of a 16-bit PCM chunk; numChannels is a channel config value.
     * Example: 4096 bytes mono at 8000 Hz gives 4096*1000000/16000 = 256000. The product is taken
     * in long, so large chunks do not overflow.
     */
    public static int getChunkDuration(int chunkSize, int sampleRate, int numChannels) {
        return (int) (chunkSize * 1000000L / (sampleRate * (numChannels == AudioFormat.CHANNEL_IN_STEREO ? 2 * 2 : 1 * 2)));
    }

}
