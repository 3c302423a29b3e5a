/*
 * Captures microphone PCM with an AudioRecord, feeds it to a MediaCodec AAC encoder and passes
 * each encoded frame to an IMediaMuxer held through a weak reference. The constructor builds the
 * recorder first and then the encoder, because the encoder format takes its sample rate, channel
 * count and session id from the recorder. run() works on the caller's thread: it starts recording
 * and pushes PCM into encoder input buffers until runAudioThread is cleared. A separate
 * NoAdtsEncoder thread drains encoder output and hands it to the muxer. The two threads share
 * runAudioThread, which stops both, and prevOutputPTSUs, which the drain side writes and the
 * capture side reads to timestamp the next input.
 */
package com.telveno.livestream.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.util.Pair;
import android.util.Range;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.enums.AudioQuality;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioRecordRunnable implements Runnable {
	public static final String TAG = "AudioRecordRunnable";

	/**
	 * Static, so it applies to every instance. While true, recordAudioShort sends zeroed bytes
	 * instead of converted samples, so the encoder keeps receiving frames of the same length and
	 * timestamps keep advancing.
	 */
	public static volatile boolean mIsMuted = false;
	/**
	 * Set by each createEncoder call, so it holds the name of the codec created last.
	 */
	public static volatile String currentCodecName = "";

	public static final String AUDIO_MIME = "audio/mp4a-latm";
	/**
	 * Both flags are constant true, so createAudioRecorder always raises the music volume and
	 * requests focus, and mAudioFocusListener is never null.
	 */
	public static final boolean UseAudioManager = true;
	public static final boolean UseAudioManagerFocus = true;

	public AudioQuality mAudioQuality;
	public Context mContext;
	public AudioRecord mAudioRecord;
	/**
	 * Weak, so the muxer's lifetime is not tied to this object. Once it is collected,
	 * createEncoder returns without an encoder and processEncodedData drops frames.
	 */
	public WeakReference<IMediaMuxer> mSender;
	/**
	 * Cleared only by StopRecord. The capture loop, the drain thread and every input-buffer retry
	 * loop check it, so clearing it winds all of them down.
	 */
	public volatile boolean runAudioThread = true;
	// -1 means no audio mode was saved
	public int previousAudioMode = -1;

	/**
	 * Focus changes are ignored. The listener exists so that the same object can be passed to
	 * requestAudioFocus and later to abandonAudioFocus.
	 */
	public final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = UseAudioManagerFocus ? new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {}
	} : null;

	public volatile MediaFormat mAudioEncoderFormat;
	public volatile MediaCodec mAudioEncoder;
	public volatile Thread mAudioEncoderThread;
	/**
	 * Read from the muxer once, at construction. Together with prevOutputPTSUs it is the input to
	 * RTMPMuxer.getEncoderPts for every input frame.
	 */
	public volatile long mPresentationStartUs;
	/**
	 * Written by the drain thread after each output frame and read by the capture thread when it
	 * timestamps input. Volatile so that each thread sees the other's latest value.
	 */
	public volatile long prevOutputPTSUs = 0;

	public volatile NoiseSuppressor mNoiseSuppressor = null;
	public volatile AutomaticGainControl mAutomaticGainControl = null;
	public volatile AcousticEchoCanceler mAcousticEchoCanceler = null;

	/**
	 * Starts at 2048 but is overwritten by chooseAudioRecord with the quality's buffer size. It is
	 * used only in logs and in the overflow details.
	 */
	public volatile int BufferSize = 1024 * 2;
	/**
	 * The value that the JNI converter returns; it is passed back in on the next call.
	 * recordAudioShort resets it to 0 when a session starts.
	 */
	public short mLastSample = 0;

	/**
	 * Throws IllegalStateException when no recorder can be initialized or the codec cannot be
	 * created; in the second case the resources already taken are released first.
	 */
	public AudioRecordRunnable(Context context, IMediaMuxer muxer) {
		mContext = context;
		// The muxer is dereferenced here, so it must be non-null; only its weak reference is kept
		// afterwards.
		mPresentationStartUs = muxer.getPresentationStartUs();
		mSender = new WeakReference<IMediaMuxer>(muxer);
		mAudioQuality = UserData.getInstance(context).getAudioQuality();

		createAudioRecorder();
		createEncoder();
	}

	private void createEncoder() {
		final IMediaMuxer muxer = mSender.get();
		// A collected muxer leaves mAudioEncoder null and no drain thread running.
		if (muxer == null) return;

		dumpAudioEncoders();

		try {
			// The encoder's maximum input size becomes the larger of the quality's buffer size and
			// its encoder buffer size.
			final Pair<MediaCodec, MediaFormat> codecInfo = createAudioCodec(mAudioQuality.getBitrate(), mAudioRecord, mAudioQuality.getBufferSize(), mAudioQuality.getEncoderBufferSize());
			mAudioEncoder = codecInfo.first;
			mAudioEncoderFormat = codecInfo.second;
		} catch (Throwable t) {
			FileLog.e(TAG, "createAudioCodec failed: " + t.toString());
			AnswersLogger.exception("createAudioCodecException", t);
			// Without an encoder nothing is recorded: the recorder, audio mode and focus that
			// createAudioRecorder took are given back, and the caller learns of the failure.
			releaseObjects();
			throw new IllegalStateException("createAudioCodec failed", t);
		}

		// Logging only. It is wrapped so that a failure while naming the codec or the source
		// cannot abort encoder setup.
		try {
			FileLog.i(TAG, "Encoder " + SystemUtils.getCodecName(mAudioEncoder, AUDIO_MIME)
					+ " sample rate " + mAudioRecord.getSampleRate()
					+ " audio source " + SystemUtils.getStaticInt(MediaRecorder.AudioSource.class, mAudioRecord.getAudioSource(), null));
		} catch (Throwable e) {}

		currentCodecName = SystemUtils.getCodecName(mAudioEncoder, AUDIO_MIME);
		// The codec has to be started before the drain thread starts dequeueing output and before
		// run() queues any input.
		mAudioEncoder.start();

		mAudioEncoderThread = new NoAdtsEncoder(TAG);
		mAudioEncoderThread.start();
	}

	/**
	 * Drain thread. Each pass blocks on dequeueOutputBuffer with no timeout and forwards one
	 * result. Any throwable ends the loop, and it is logged only if the stop flag is still clear
	 * and no interrupt is pending, so exceptions raised during shutdown stay quiet.
	 */
	class NoAdtsEncoder extends Thread {
		public NoAdtsEncoder(String name) { super(name + "_noadts"); }
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			while (!Thread.interrupted() && runAudioThread) {
				try {
					// API 21 and later fetch a buffer per index; older releases use the output
					// buffer array.
					if (Build.VERSION.SDK_INT >= 21) {
						readEncodedAudio21();
					} else {
						readEncodedAudio();
					}
				} catch (Throwable t) {
					if (!Thread.interrupted() && runAudioThread) {
						FileLog.e(TAG, getName() + " EXCEPTION " + t.toString());
						AnswersLogger.exception("NoAdtsEncoder", t);
					}
					break;
				}
			}
			FileLog.i(TAG, getName() + " FINISHED");
		}
	}

	/**
	 * Interrupts the drain thread, then stops and releases the codec. Each step has its own try so
	 * that a failure in one does not skip the others; both fields end up null.
	 */
	private void destroyEncoder() {
		try {
			mAudioEncoderThread.interrupt();
		} catch (Throwable t) {
			FileLog.e(TAG, "mAudioEncoderThread.interrupt EXCEPTION " + t.toString());
		} finally {
			mAudioEncoderThread = null;
		}

		try {
			mAudioEncoder.stop();
		} catch (Throwable t) {
			FileLog.e(TAG, "mAudioEncoder.stop EXCEPTION " + t.toString());
		}
		try {
			mAudioEncoder.release();
		} catch (Throwable t) {
			FileLog.e(TAG, "mAudioEncoder.release EXCEPTION " + t.toString());
		}
		mAudioEncoder = null;
	}

	/**
	 * Logs the name of every encoder that advertises the AAC MIME type, matching
	 * case-insensitively; it is diagnostic only.
	 */
	public static void dumpAudioEncoders() {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				String[] types = codecInfo.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(AudioRecordRunnable.AUDIO_MIME))
						FileLog.i(TAG, String.format("AudioEncoder %s types: %s", codecInfo.getName(), types[j]));
				}

			}
		}
	}

	/**
	 * Walks MediaCodecList in order and returns the first encoder that lists AUDIO_MIME exactly
	 * and, when codecName is non-null, whose name contains codecName as a substring. A null
	 * codecName takes the first AAC encoder. With no match, prevCodec is returned unchanged.
	 */
	public static MediaCodecInfo findAudioCodec(String codecName, MediaCodecInfo prevCodec) {
		int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; i++) {
			MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
			if (mediaCodecInfo.isEncoder()) {
				String[] types = mediaCodecInfo.getSupportedTypes();
				for (String mime : types) {
					if (mime.equals(AudioRecordRunnable.AUDIO_MIME)) {
						if (codecName == null) {
							return mediaCodecInfo;
						} else if (mediaCodecInfo.getName().contains(codecName)) {
							return mediaCodecInfo;
						}
					}
				}
			}
		}
		return prevCodec;
	}

	@TargetApi(21)
	public static MediaCodecInfo.AudioCapabilities getAudioCapabilities(String codecName) {
		// Returns null when no encoder name contains codecName.
		MediaCodecInfo encoder = findAudioCodec(codecName, null);
		if (encoder != null) {
			MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(AUDIO_MIME);
			return caps.getAudioCapabilities();
		}
		return null;
	}

	/**
	 * Creates the platform's default AAC encoder and describes the format from the recorder. On
	 * API 21 and later it applies SystemUtils.setQuality, picks AAC LC when the codec lists it,
	 * and clamps the bitrate into the codec's range. It then configures the codec for encoding and
	 * returns the codec with its format.
	 */
	public static Pair<MediaCodec, MediaFormat> createAudioCodec(int bit_rate, AudioRecord audioRecord, int bufferSizeInBytes, int readBufferSize) throws IOException {
		final MediaCodec mediaCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
		final MediaFormat mediaFormat = MediaFormat.createAudioFormat(AUDIO_MIME, audioRecord.getSampleRate(), audioRecord.getChannelCount());
		int profile = -1;

		if (Build.VERSION.SDK_INT >= 21) {
			// Looks up the capabilities by the created codec's own name, so the settings below
			// describe that codec.
			MediaCodecInfo encoder = findAudioCodec(mediaCodec.getName(), null);
			MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(AUDIO_MIME);
			SystemUtils.setQuality(caps.getEncoderCapabilities(), mediaFormat);

			// Scans from the end and stops at the first AAC LC entry. If none is listed, profile
			// stays -1 and KEY_AAC_PROFILE is not set.
			for (int i = caps.profileLevels.length - 1; i >= 0; --i) {
				if (caps.profileLevels[i].profile == MediaCodecInfo.CodecProfileLevel.AACObjectLC) {
					profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
					break;
				}
			}

			final MediaCodecInfo.AudioCapabilities audioCaps = getAudioCapabilities(mediaCodec.getName());
			final Range<Integer> upper_lower = audioCaps.getBitrateRange();
			// Clamps the bitrate to [lower, upper]. For example, with a range of 8000 to 320000, a
			// request of 512000 becomes 320000 and a request of 4000 becomes 8000; either change
			// is logged.
			int corrected = Math.max(upper_lower.getLower(), Math.min(upper_lower.getUpper(), bit_rate));
			if (corrected != bit_rate) {
				FileLog.i(TAG, "createAudioCodec: bitrate adjusted " + bit_rate + " ==> " + corrected);
				bit_rate = corrected;
			}
		}

		if (Build.VERSION.SDK_INT >= 21) {
			// Gives the encoder the recorder's audio session id.
			mediaFormat.setInteger(MediaFormat.KEY_AUDIO_SESSION_ID, audioRecord.getAudioSessionId());
		}
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
		// processInputBuffer2 copies up to len bytes into one input buffer. With sizes of 4096 and
		// 2048 this sets 4096, so a full read fits.
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(readBufferSize, bufferSizeInBytes));

		if (profile != -1) {
			FileLog.i(TAG, "Audio encoder profile " + SystemUtils.getStaticInt(MediaCodecInfo.CodecProfileLevel.class, profile, "AACObject"));
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A priority of 0 asks for realtime handling on API 23 and later.
			mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
		}

		FileLog.i(TAG, "Audio profile: " + mediaFormat.toString());
		try {
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (RuntimeException e) {
			// A codec that refuses the format is released before the error goes to the caller.
			mediaCodec.release();
			throw e;
		}

		return new Pair<MediaCodec, MediaFormat>(mediaCodec, mediaFormat);
	}

	/**
	 * Turns a mode value into a name for logs via SystemUtils.getStaticInt with the MODE_ prefix.
	 */
	public static String audioModeToString(int mode) {
		return SystemUtils.getStaticInt(AudioManager.class, mode, "MODE_");
	}

	/**
	 * True when any encoder listing AUDIO_MIME exactly has a name that contains filter (a
	 * case-sensitive substring match).
	 */
	public static boolean haveEncoder(String filter) {
		int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; i++) {
			MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
			if (mediaCodecInfo.isEncoder()) {
				String[] types = mediaCodecInfo.getSupportedTypes();
				for (String mime : types) {
					if (mime.equals(AUDIO_MIME) && mediaCodecInfo.getName().contains(filter)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Static factory. It has the same effects and the same exceptions as the constructor.
	 */
	public static AudioRecordRunnable createAudioRecorder(Context context, IMediaMuxer muxer) {
		return new AudioRecordRunnable(context, muxer);
	}

	private byte[] Short2ByteConverted(short[] data, byte[] result, int dataLen) {
		int len = Math.min(data.length, dataLen);
		for (int i = 0; i < len; i++) {
			result[i * 2] = (byte) (data[i] & 0x00FF);
			result[i * 2 + 1] = (byte) (data[i] >> 8);
		}
		return result;
	}

	/**
	 * Returns false when no input buffer was obtained while still running, so the caller retries
	 * the same data. Before API 21 the timestamp is moved back by 1.5 frame durations: a
	 * frameDurationUs of 20000 subtracts 30000.
	 */
	private boolean onGetPcmFrame(byte[] bytes, int len, long frameDurationUs) {
		if (Build.VERSION.SDK_INT >= 21) {
			return onGetPcmFrame21(bytes, len);
		} else {
			return onGetPcmFrameOld2(RTMPMuxer.getEncoderPts(mPresentationStartUs, prevOutputPTSUs) - frameDurationUs * 3 / 2, bytes, 0, len);
		}
	}

	@TargetApi(21)
	private boolean onGetPcmFrame21(byte[] bytes, int len) {
		int inputBufferIndex = -1;
		while (!Thread.interrupted() && runAudioThread) {
			try {
				// A timeout of -1 waits indefinitely, so the loop makes one attempt per call
				// unless the catch branch continues it.
				inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
				if (inputBufferIndex >= 0) {
					final ByteBuffer inputBuffer = mAudioEncoder.getInputBuffer(inputBufferIndex);
					if (inputBuffer != null) {
						processInputBuffer(inputBuffer, inputBufferIndex, bytes, len);
						return true;
					}
				}
			} catch (IllegalStateException e) {
				if (!Thread.interrupted() && !runAudioThread) {
					e.printStackTrace();
					mAudioEncoder.stop();
					mAudioEncoder.start();
					continue;
				}
				return true;
			}
			break;
		}

		if (!Thread.interrupted() && runAudioThread) {
			FileLog.w(TAG, "inputBufferIndex " + inputBufferIndex + " " + SystemUtils.getStaticInt(MediaCodec.class, inputBufferIndex, "INFO_"));
			return false;
		}
		return true;
	}

	private boolean onGetPcmFrameOld(byte[] bytes, int len) {
		int inputBufferIndex = -1;
		ByteBuffer[] inBuffers = null;

		while (!Thread.interrupted() && runAudioThread) {
			try {
				inBuffers = mAudioEncoder.getInputBuffers();
				inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
			} catch (IllegalStateException e) {
				if (!Thread.interrupted() && !runAudioThread) {
					e.printStackTrace();
					mAudioEncoder.stop();
					mAudioEncoder.start();
					continue;
				}
				return true;
			}
			break;
		}

		if (!Thread.interrupted() && runAudioThread) {
			if (inBuffers == null) {
				FileLog.w(TAG, "inBuffers == NULL");
				return false;
			}

			if (inputBufferIndex >= 0) {
				final ByteBuffer inputBuffer = inBuffers[inputBufferIndex];
				processInputBuffer(inputBuffer, inputBufferIndex, bytes, len);
				return true;
			} else {
				FileLog.w(TAG, "inputBufferIndex " + inputBufferIndex + " " + SystemUtils.getStaticInt(MediaCodec.class, inputBufferIndex, "INFO_"));
				return false;
			}
		}
		return true;
	}

	/**
	 * The pre-21 counterpart of onGetPcmFrame21. It uses the getInputBuffers array, a
	 * caller-supplied timestamp and an offset into bytes. Its return rule is the same: false only
	 * when no buffer was obtained while still running.
	 */
	private boolean onGetPcmFrameOld2(long prevPtsUs, byte[] bytes, int offset, int len) {
		int inputBufferIndex = -1;
		ByteBuffer[] inBuffers = null;

		while (!Thread.interrupted() && runAudioThread) {
			try {
				inBuffers = mAudioEncoder.getInputBuffers();
				// A null array is reported as false so that the caller retries.
				if (inBuffers == null) {
					FileLog.w(TAG, "inBuffers == NULL");
					return false;
				}
				inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
				if (inputBufferIndex >= 0) {
					final ByteBuffer inputBuffer = inBuffers[inputBufferIndex];
					processInputBuffer2(inputBuffer, inputBufferIndex, prevPtsUs, bytes, offset, len);
					return true;
				}
			} catch (IllegalStateException e) {
				if (!Thread.interrupted() && !runAudioThread) {
					e.printStackTrace();
					mAudioEncoder.stop();
					mAudioEncoder.start();
					continue;
				}
				return true;
			}
			break;
		}

		if (!Thread.interrupted() && runAudioThread) {
			FileLog.w(TAG, "inputBufferIndex " + inputBufferIndex + " " + SystemUtils.getStaticInt(MediaCodec.class, inputBufferIndex, "INFO_"));
			return false;
		}
		return true;
	}

	/**
	 * Timestamps the frame from the start time and the latest output timestamp, then copies the
	 * whole array from offset 0.
	 */
	private void processInputBuffer(ByteBuffer inputBuffer, int inputBufferIndex, byte[] bytes, int len) {
		final long pts = RTMPMuxer.getEncoderPts(mPresentationStartUs, prevOutputPTSUs);
		processInputBuffer2(inputBuffer, inputBufferIndex, pts, bytes, 0, len);
	}

	/**
	 * clear() sets the position back to 0 and the limit to capacity before the copy. If len
	 * exceeds the capacity, put throws; the sizes are then logged, reported and rethrown as a
	 * RuntimeException to the caller.
	 */
	private void processInputBuffer2(ByteBuffer inputBuffer, int inputBufferIndex, long pts, byte[] bytes, int offset, int len) {
		inputBuffer.clear();
		try {
			inputBuffer.put(bytes, offset, len);
		} catch (Throwable t) {
			String details = "BufferSize " + BufferSize
					+ " data.len " + bytes.length + "/" + len
					+ " inputBuffer.limit " + inputBuffer.limit()
					+ " inputBuffer.capacity " + inputBuffer.capacity();
			FileLog.e(TAG, "OVERFLOW: " + details);
			AnswersLogger.audioBufferOverflow(SystemUtils.getCodecName(mAudioEncoder, AUDIO_MIME), details);
			throw new RuntimeException(TAG + " " + details);
		}
		// Queues len bytes from the start of the codec buffer with no flags.
		mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, len, pts, 0);
	}

	/**
	 * Reused on every dequeue; only the drain thread touches it.
	 */
	public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	/**
	 * Grows to fit the largest frame seen so far and never shrinks, so bytes past the current
	 * frame's size are left over from earlier frames.
	 */
	public byte[] encodedBuffer = new byte[4096];

	/**
	 * Before API 21, the output array is fetched before each dequeue. After
	 * INFO_OUTPUT_BUFFERS_CHANGED is logged, the next call therefore picks up the new array.
	 */
	private void readEncodedAudio() {
		ByteBuffer[] outBuffers = mAudioEncoder.getOutputBuffers();
		final int outputBufferIndex = mAudioEncoder.dequeueOutputBuffer(bufferInfo, -1);
		// Output dequeued while stopping is not forwarded.
		if (Thread.interrupted() || !runAudioThread) return;
		if (outputBufferIndex >= 0) {
			processEncodedData(outBuffers[outputBufferIndex]);
			mAudioEncoder.releaseOutputBuffer(outputBufferIndex, false);
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			FileLog.i(TAG, "Media BUFFERS Changed");
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat outputFormat = mAudioEncoder.getOutputFormat();
			FileLog.i(TAG, "Audio format changed " + outputFormat.toString());
		} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			AnswersLogger.audioFail("outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER");
		}
	}

	@TargetApi(21)
	private void readEncodedAudio21() {
		final int outputBufferIndex = mAudioEncoder.dequeueOutputBuffer(bufferInfo, -1);
		if (Thread.interrupted() || !runAudioThread) return;
		if (outputBufferIndex >= 0) {
			processEncodedData(mAudioEncoder.getOutputBuffer(outputBufferIndex));
			mAudioEncoder.releaseOutputBuffer(outputBufferIndex, false);
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat outputFormat = mAudioEncoder.getOutputFormat();
			FileLog.i(TAG, "Audio format changed " + outputFormat.toString());
		} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			AnswersLogger.audioFail("outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER");
		}
	}

	/**
	 * Copies exactly the codec's valid window. With an offset of 0 and a size of 371, the position
	 * is set to 0, the limit to 371, and 371 bytes are copied. clear() then restores the buffer's
	 * bounds before the caller releases it.
	 */
	private void processEncodedData(ByteBuffer outputBuffer) {
		if (encodedBuffer.length < bufferInfo.size) {
			FileLog.i(TAG, "realloc buffer " + encodedBuffer.length + "-->" + bufferInfo.size);
			encodedBuffer = new byte[bufferInfo.size];
		}
		outputBuffer.position(bufferInfo.offset);
		outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
		outputBuffer.get(encodedBuffer, 0, bufferInfo.size);
		outputBuffer.clear();

		// Set before the muxer check, so the input side keeps getting current timestamps even
		// after the muxer is gone.
		prevOutputPTSUs = bufferInfo.presentationTimeUs;

		try {
			final IMediaMuxer muxer = mSender.get();
			if (muxer == null) return;
			muxer.writeAudioSample(encodedBuffer, bufferInfo.size, prevOutputPTSUs);
		} catch (Throwable t) {
			FileLog.e(TAG, "writeAudioSample: " + t.toString());
		}
	}

	/**
	 * Audio effects are disabled for one manufacturer, matched case-insensitively against
	 * Build.MANUFACTURER; otherwise the user setting decides. createAudioRecorder reads the
	 * setting directly for the mode switch, so on that manufacturer the mode can change while no
	 * effects are created.
	 */
	private boolean useNoiceControl() {
		if ("ASUS".equalsIgnoreCase(Build.MANUFACTURER)) return false;
		return UserData.getInstance(mContext).getUseNoiceControl();
	}

	/**
	 * Only clears the flag. Loops end at their next check, which can wait for a blocking read or
	 * dequeue to return. Resources are released afterwards by run(), not here.
	 */
	public void StopRecord() {
		runAudioThread = false;
	}

	/**
	 * Builds the codec name, then appends the bitrate mode and the AAC profile when the format
	 * holds them. Each lookup has its own try, so a missing key drops only that part. The result
	 * is unknown only if naming the codec itself throws.
	 */
	public String getAudioCodec() {
		try {
			String name = SystemUtils.getCodecName(mAudioEncoder, AUDIO_MIME);
			if (Build.VERSION.SDK_INT >= 21) {
				try {
					int bitrateType = mAudioEncoderFormat.getInteger(MediaFormat.KEY_BITRATE_MODE);
					name += " " + SystemUtils.getStaticInt(MediaCodecInfo.EncoderCapabilities.class, bitrateType, "BITRATE_MODE_");
				} catch (Throwable e) {}
				try {
					int profile = mAudioEncoderFormat.getInteger(MediaFormat.KEY_AAC_PROFILE);
					name += " " + SystemUtils.getStaticInt(MediaCodecInfo.CodecProfileLevel.class, profile, "AACObject");
				} catch (Throwable e) {}
			}
			return name;
		} catch (Throwable e) {}

		return "unknown";
	}

	/**
	 * Returns a space followed by name when some is non-null, and an empty string otherwise.
	 */
	private String getString(Object some, String name) {
		return (some == null) ? "" : " " + name;
	}

	/**
	 * For example, the quality's text followed by " NS EC" when the suppressor and echo canceler
	 * were created but gain control was not.
	 */
	public String getAudioProps() {
		return mAudioQuality.toString()
				+ getString(mNoiseSuppressor, "NS")
				+ getString(mAutomaticGainControl, "AGC")
				+ getString(mAcousticEchoCanceler, "EC");
	}

	private void recordAudio() {
		final int SIZE = mAudioQuality.getEncoderBufferSize();
		byte[] data = new byte[SIZE];
		long frameDurationUs = mAudioQuality.getChunkDuration(data.length);

		while (!Thread.interrupted() && runAudioThread) {
			final int len = mAudioRecord.read(data, 0, data.length); //read the PCM audio data from the mic
			if (len > 0) {
				if (mIsMuted) Arrays.fill(data, (byte)0);
				while (!Thread.interrupted() && runAudioThread && !onGetPcmFrame(data, len, 1000 * frameDurationUs)) {}
			}
		}
	}

	/**
	 * Reads 16-bit samples, converts them to bytes and feeds the encoder until stopped. A negative
	 * read tears down the recorder and builds a new one. nFailedRecords is never reset, so over a
	 * whole session five restarts are tried and the sixth failure ends recording.
	 */
	private void recordAudioShort() {
		int nFailedRecords = 0;
		mLastSample = 0;
		final int sizeBytes = mAudioQuality.getEncoderBufferSize();
		byte[] data = new byte[sizeBytes];
		// Half the byte size, so a full read converts into exactly the byte buffer: 4096 bytes
		// give 2048 shorts.
		short[] outShorts = new short[sizeBytes / 2];
		// The duration is derived from the full byte length, even when a read comes back short.
		long frameDurationUs = mAudioQuality.getChunkDuration(data.length);

		while (!Thread.interrupted() && runAudioThread) {

			final int len = mAudioRecord.read(outShorts, 0, outShorts.length); //read the PCM samples from the mic
			if (len < 0) {
				if (nFailedRecords >= 5) {
					FileLog.e(TAG, "Read failed, tried to restart " + nFailedRecords + " times. Give up.");
					return;
				}
				FileLog.w(TAG, "Read failed " + len + ", trying to restart");
				nFailedRecords++;
				try {
					mAudioRecord.stop();
				} catch (Throwable ignored) {}
				try {
					mAudioRecord.release();
				} catch (Throwable ignored) {
				} finally {
					mAudioRecord = null;
				}
				// Rebuilds with the same quality settings. Giving up leaves mAudioRecord null,
				// which releaseObjects allows for.
				mAudioRecord = chooseAudioRecord();
				if (mAudioRecord != null) {
					try {
						mAudioRecord.startRecording();
					} catch (Throwable t) {
						FileLog.e(TAG, "mAudioRecord.startRecording " + t.toString());
						return;
					}
				} else {
					FileLog.e(TAG, "Read failed, tried to restart, null == mAudioRecord. Give up.");
					return;
				}
				continue;
			}

			// A short read is logged but still encoded, using only len samples.
			if (len != outShorts.length) {
				FileLog.w(TAG, "Read " + len + "/" + outShorts.length);
			}
			if (len > 0) {
				// While muted, mLastSample is not updated, so it keeps the value from before the
				// mute.
				if (mIsMuted) {
					Arrays.fill(data, (byte)0);
				} else {
					mLastSample = JNIInterface.ToCpp_PcmShort2Byte(outShorts, data, len, mLastSample);
				}
				// Retries the same data until the encoder accepts it or stopping begins. len
				// samples make len * 2 bytes: 2048 samples give 4096.
				while (!Thread.interrupted() && runAudioThread && !onGetPcmFrame(data, len * 2, frameDurationUs)) {}
			}
		}
	}

	/**
	 * Records the quality's buffer size in BufferSize and builds a 16-bit PCM recorder from the
	 * quality's source, rate and channel settings. If that fails, it reports the attempt and tries
	 * once more with BufferSize. Returns null when no attempt yields an initialized recorder.
	 */
	private AudioRecord chooseAudioRecord() {
		BufferSize = mAudioQuality.getBufferSize();

		AudioRecord res = null;
		try {
			AudioRecord rec = new AudioRecord(mAudioQuality.getSource(), mAudioQuality.getSampleRate(), mAudioQuality.getChannelConfig(),
					AudioFormat.ENCODING_PCM_16BIT, mAudioQuality.getBufferSize());

			// Construction can succeed while leaving the recorder uninitialized; such a recorder
			// is released rather than returned.
			if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
				rec.release();
			} else {
				res = rec;
			}
		} catch (Throwable t) {}

		if (res != null) {
			FileLog.i(TAG, "AudioRecorder source=" + SystemUtils.getStaticInt(MediaRecorder.AudioSource.class, res.getAudioSource(), null));
		} else {
			AnswersLogger.audioFail(mAudioQuality.toString() + "(BufferSize=" + BufferSize + ", samplerate=" + mAudioQuality.getSampleRate() + ")");

			try {
				AudioRecord rec = new AudioRecord(mAudioQuality.getSource(), mAudioQuality.getSampleRate(), mAudioQuality.getChannelConfig(),
						AudioFormat.ENCODING_PCM_16BIT, BufferSize);
				if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
					rec.release();
				} else {
					FileLog.i(TAG, "AudioRecorder source=" + rec.getAudioSource());
					res = rec;
				}
			} catch (Throwable t) {}
		}

		return res;
	}

	/**
	 * Throws when no recorder can be built. It then changes global audio settings: it unmutes the
	 * microphone, sets the noise_suppression parameter, may switch the mode, raises the music
	 * volume and requests focus. Finally it attaches effects to the recorder's session.
	 * releaseObjects undoes only the mode and the focus.
	 */
	private void createAudioRecorder() {
		// 16 bit (2 bytes) per channel

		mAudioRecord = chooseAudioRecord();
		if (mAudioRecord == null) throw new IllegalStateException("No audio recorder could be initialized");
		FileLog.i(TAG, "Audio Recorder sample rate " + mAudioRecord.getSampleRate() + " channels " + mAudioRecord.getChannelCount()
				+ " audio source " + SystemUtils.getStaticInt(MediaRecorder.AudioSource.class, mAudioRecord.getAudioSource(), null)
				+ " buffer size " + BufferSize);

		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		try {
			boolean mute = audioManager.isMicrophoneMute();
			if (mute) {
				audioManager.setMicrophoneMute(false);
			}
		} catch (Throwable t) {}

		try {
			// The result of the query is not used; only the set call has an effect.
			String key = "noise_suppression";
			audioManager.getParameters(key);
			audioManager.setParameters(key + "=auto");
		} catch (Throwable t) {}

		// The old mode is saved before the switch, so if getMode succeeds and setMode then throws,
		// releaseObjects still writes the saved mode back.
		if (UserData.getInstance(mContext).getUseNoiceControl()) {
			try {
				previousAudioMode = audioManager.getMode();
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				FileLog.i(TAG, "audioManager mode " + audioModeToString(previousAudioMode) + " -> MODE_IN_COMMUNICATION");
			} catch (Throwable t) {}
		} else {
			// -1 tells releaseObjects to leave the mode alone.
			previousAudioMode = -1;
			int mode = audioManager.getMode();
			FileLog.i(TAG, "audioManager mode " + audioModeToString(mode));
		}

		if (UseAudioManager) {
			try {
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				FileLog.i(TAG, "STREAM_MUSIC volume " + currentVolume + "/" + maxVolume);
				// The volume is only ever raised to the maximum, never lowered.
				if (currentVolume < maxVolume) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
				}
			} catch (Throwable t) {}
		}

		if (UseAudioManagerFocus) {
			try {
				audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			} catch (Throwable t) {}
		}

		// The effects below are bound to this recorder's session id.
		final int audioSessionId = mAudioRecord.getAudioSessionId();

		// Each effect has its own try. create can return null, and the field then stays null, so
		// getAudioProps omits its tag.
		if (useNoiceControl()) {
			try {
				if (NoiseSuppressor.isAvailable()) {
					mNoiseSuppressor = NoiseSuppressor.create(audioSessionId);

					if (mNoiseSuppressor != null) {
						mNoiseSuppressor.setEnabled(true);
					}
				} else {
					FileLog.w(TAG, "NoiseSuppressor NOT AVAILABLE");
				}
			} catch (Throwable t) {
				FileLog.e(TAG, "NoiseSuppressor EXCEPTION " + t.toString());
			}

			try {
				if (AcousticEchoCanceler.isAvailable()) {
					mAcousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId);

					if (mAcousticEchoCanceler != null) {
						mAcousticEchoCanceler.setEnabled(true);
					}
				} else {
					FileLog.w(TAG, "AcousticEchoCanceler NOT AVAILABLE");
				}
			} catch (Throwable t) {
				FileLog.e(TAG, "AcousticEchoCanceler EXCEPTION " + t.toString());
			}

			try {
				if (AutomaticGainControl.isAvailable()) {
					mAutomaticGainControl = AutomaticGainControl.create(audioSessionId);

					if (mAutomaticGainControl != null) {
						mAutomaticGainControl.setEnabled(true);
					}
				} else {
					FileLog.w(TAG, "AutomaticGainControl NOT AVAILABLE");
				}
			} catch (Throwable t) {
				FileLog.e(TAG, "AutomaticGainControl EXCEPTION " + t.toString());
			}
		}
	}

	/**
	 * Called after an encoder setup failure, after a start failure and at the end of run. It
	 * restores the mode, drops focus, releases the effects and the recorder, then destroys the
	 * encoder. Each step is guarded, and each field is nulled in a finally block, so one failure
	 * does not stop the rest.
	 */
	private void releaseObjects () {
		FileLog.i(TAG, "+releasing encoder objects");
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		// The mode saved by createAudioRecorder is restored, whatever the setting is by now.
		try {
			// Only when createAudioRecorder saved a mode.
			if (-1 != previousAudioMode) {
				int currentMode = audioManager.getMode();
				audioManager.setMode(previousAudioMode);
				FileLog.i(TAG, "audioManager mode " + audioModeToString(currentMode) + " -> " + audioModeToString(previousAudioMode));
			}
		} catch (Throwable t) {}

		if (UseAudioManagerFocus) {
			try {
				audioManager.abandonAudioFocus(mAudioFocusListener);
			} catch (Throwable t) {}
		}

		try {
			if (mNoiseSuppressor != null) {
				mNoiseSuppressor.release();
			}
		} catch (Throwable t) {
		} finally {
			mNoiseSuppressor = null;
		}

		try {
			if (mAcousticEchoCanceler != null) {
				mAcousticEchoCanceler.release();
			}
		} catch (Throwable t) {
		} finally {
			mAcousticEchoCanceler = null;
		}

		try {
			if (mAutomaticGainControl != null) {
				mAutomaticGainControl.release();
			}
		} catch (Throwable t) {
		} finally {
			mAutomaticGainControl = null;
		}

		// The encoder is destroyed even when a failed restart left no recorder.
		if (mAudioRecord != null) {
			try {
				mAudioRecord.stop();
			} catch (Throwable ignored) {
			}

			try {
				mAudioRecord.release();
			} catch (Throwable ignored) {
			} finally {
				mAudioRecord = null;
			}
		}
		destroyEncoder();
		FileLog.i(TAG, "-releasing encoder objects");
	}

	/**
	 * Must run on a thread of its own: it blocks in recordAudioShort until stopped or until
	 * recording gives up, then releases everything. mContext is cleared last because
	 * releaseObjects still uses it to reach AudioManager.
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		try {
			// If start fails, everything acquired in the constructor is released before returning.
			mAudioRecord.startRecording();
		} catch (Throwable t) {
			FileLog.e(TAG, "mAudioRecord.startRecording " + t.toString());
			releaseObjects();
			return;
		}

		recordAudioShort();

		FileLog.i(TAG, "AudioThread Finished, release mAudioRecord");
		releaseObjects();
		mContext = null;
	}
}
