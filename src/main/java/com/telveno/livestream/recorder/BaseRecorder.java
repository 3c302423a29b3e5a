/*
 * Runs one audio worker and one video worker on their own threads, both writing into a shared
 * muxer. startRecording builds both workers and asks the muxer to start; only if it succeeds are
 * the threads started and the recording flag set, and on any failure every worker and thread
 * reference is cleared. The query and bitrate methods forward to the matching worker and return
 * fixed defaults ("", -1 or 0) when that worker is null. stopRecording stops and joins audio
 * first, then stops video, joining its thread only when the callback is not kept.
 */
package com.telveno.livestream.recorder;

import android.content.Context;

import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;

public class BaseRecorder {
	public static final String TAG = "BaseRecorder";
	public AudioRecordRunnable audioRecordRunnable;
	public VideoRecordRunnable videoRecordRunnable;
	public Thread videoThread, audioThread;
	/**
	 * Set true only after both threads have started; stopRecording uses it to decide whether the
	 * video stop path runs.
	 */
	public volatile boolean mIsRecording = false;
	public volatile VideoRecordRunnable.IVideoRecordRunnable mCallback;

	/**
	 * Frames that arrive before startRecording, or after stopRecording cleared the video worker,
	 * are dropped here without being counted.
	 */
	public void addFrame(byte[] frame) {
		if (videoRecordRunnable != null)
			videoRecordRunnable.AddFrame(frame);
	}

	public boolean isRecording() {
		return mIsRecording;
	}
	
	public void decreaseBitrate(boolean force){
		if(videoRecordRunnable!=null){
			videoRecordRunnable.decreaseBitrate(force);
		}
		
	}
	
	public String getOutputFormat(){
		if(videoRecordRunnable!=null){
			return videoRecordRunnable.getOutputFormat();
		}else{
			return "";
		}
		
	}
	
	public String getVideoCodec() {
		if (videoRecordRunnable != null) {
			return videoRecordRunnable.getVideoCodec();
		} else {
			return "";
		}

	}
	
	public String getAudioProps(){
		if (audioRecordRunnable != null) {
			return audioRecordRunnable.getAudioProps();
		} else {
			return "";
		}
	}
	
	public String getAudioCodec() {
		if (audioRecordRunnable != null) {
			return audioRecordRunnable.getAudioCodec();
		} else {
			return "";
		}
	}

	public void increaseBitrate() {
		if(videoRecordRunnable!=null){
			videoRecordRunnable.increaseBitrate();
		}
	}
	
	public void sendFakeFrame(){
		if (videoRecordRunnable != null) {
			videoRecordRunnable.sendFakeFrame();
		}
	}

	public void sendStreamUpdate(){
		if (videoRecordRunnable != null) {
			videoRecordRunnable.sendStreamUpdate();
		}
	}
	
	/**
	 * Returns -1 with no video worker, while getFrames and getLost return 0 in the same case.
	 */
	public int getBitrate(){
		if(videoRecordRunnable!=null){
			return  videoRecordRunnable.getBitrate();
		}else{
			return -1;
		}
	}
	
	public long getFrames(){
		if(videoRecordRunnable!=null){
			return  videoRecordRunnable.getFrames();
		}else{
			return 0;
		}
	}

	public long getLost(){
		if(videoRecordRunnable!=null){
			return  videoRecordRunnable.getLost();
		}else{
			return 0;
		}
	}

	public int getFramerate(){
		if(videoRecordRunnable!=null){
			return  videoRecordRunnable.getFramerate();
		}else{
			return -1;
		}
	}
	
	/**
	 * Creates the workers and their threads but starts nothing, so a failed muxer start leaves no
	 * thread running.
	 */
	private void initRecorder(Context context, IMediaMuxer mediaMuxer, int w, int h, int frameRate, int colorFormat, int source_w, int source_h, int out_w, int out_h, int streamQuality, int applyRotation, boolean useNdk,VideoRecordRunnable.IVideoRecordRunnable callback) {
		audioRecordRunnable = AudioRecordRunnable.createAudioRecorder(context, mediaMuxer);
		videoRecordRunnable = VideoRecordRunnable.createVideoRecorder(context, mediaMuxer, w, h, frameRate, colorFormat, source_w, source_h, out_w, out_h, streamQuality,applyRotation,useNdk,callback);
		audioThread = new Thread(audioRecordRunnable, "Audio recorder");
		videoThread = new Thread(videoRecordRunnable, "Video recorder");
		mCallback = callback;
	}

	public boolean startRecording(Context context, IMediaMuxer mediaMuxer, int w, int h, int frameRate, int colorFormat, int source_w, int source_h, int out_w, int out_h, int streamQuality, int applyRotation, boolean useNdk,VideoRecordRunnable.IVideoRecordRunnable callback) {
		try {
			initRecorder(context, mediaMuxer, w, h, frameRate, colorFormat, source_w, source_h, out_w, out_h, streamQuality,applyRotation,useNdk,callback);

			if (!mediaMuxer.startMuxer(streamQuality, frameRate)) {
				audioRecordRunnable = null;
				videoRecordRunnable = null;
				audioThread = null;
				videoThread = null;
				return false;
			}
			// The threads start only after the muxer reports success, so the workers begin after
			// the muxer has started.
			audioThread.start();
			videoThread.start();
			mIsRecording = true;
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			FileLog.e(TAG, "startRecording EXCEPTION " + e.toString());
			AnswersLogger.goLiveFail("!" + e.toString());
			AnswersLogger.startRecordingFail(e.toString() + " " + SystemUtils.stackToSting(e));
			audioRecordRunnable = null;
			videoRecordRunnable = null;
			audioThread = null;
			videoThread = null;
			mIsRecording = false;
			return false;
		}

	}

	public void stopRecording(boolean keepCallback) {
		// Dropping the callback first means the else branch below cannot call onVideoFinished when
		// keepCallback is false.
		if (!keepCallback) {
			mCallback = null;
		}

		// Audio is stopped and joined before video is touched; an exception from StopRecord is
		// ignored so the join still runs.
		if (audioThread != null) {
			try {
				if (audioRecordRunnable != null)
					audioRecordRunnable.StopRecord();
			} catch (Throwable e) {

			}
			try {
				FileLog.i(TAG, "stopRecording audioThread.join()");
				audioThread.join();
			} catch (Throwable e) {
				FileLog.e(TAG, "stopRecording audioThread.join() EXCEPTION " + e.toString());

			}
		}
		audioRecordRunnable = null;
		audioThread = null;
		
		// The flag is cleared before stopping, so isRecording already reports false while the
		// video worker shuts down.
		if (videoRecordRunnable != null && mIsRecording) {
			mIsRecording = false;
			FileLog.i(TAG, "Finishing recording, calling stop and release on recorder");
			videoRecordRunnable.StopRecord(keepCallback);

			// With keepCallback true the thread is not joined and videoThread keeps its reference;
			// the worker reports onVideoFinished itself when its loop ends, since its callback was
			// kept.
			if (!keepCallback) {
				try {
					FileLog.i(TAG, "stopRecording videoThread.join()");
					videoThread.join();
				} catch (Throwable e) {
					FileLog.e(TAG, "stopRecording videoThread.join() EXCEPTION " + e.toString());
				} finally {
					videoThread = null;
				}
			}
			videoRecordRunnable = null;
		} else {
			mIsRecording = false;
			if (keepCallback) {
				if (mCallback != null) {
					mCallback.onVideoFinished();		
				}
			}
		}
	}

}
