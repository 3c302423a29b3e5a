/*
 * Sends encoded audio and video to an RTMP server through native JNIInterface calls. initSender
 * records which tracks exist and passes the URL to native code; startMuxer sets buffering limits,
 * resets traffic counters and opens the connection, and stopMuxer closes it. The write methods
 * drop samples while stopping, after an error, or when their track is disabled. The first negative
 * native result raises a single bitrateTooHigh callback through a weak reference.
 */
package com.telveno.livestream.recorder;

import android.net.TrafficStats;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;

import java.lang.ref.WeakReference;

public class RTMPMuxer implements IMediaMuxer {

	public interface IRtmpCallback {
		void bitrateTooHigh();
	}
	
	public static final String TAG = "RTMPMuxer";
	/**
	 * Held weakly so the muxer does not keep the owner alive; if the owner is gone, sendError only
	 * marks the error.
	 */
	public final WeakReference<IRtmpCallback> mCallback;
	public volatile boolean isAdts,has_video,has_audio, errorSent=false,stoping=false;
	/**
	 * Returns microseconds since startTimeNs, raised to prevPts if lower so timestamps never go
	 * backwards; for example, an elapsed 900 with prevPts 1000 returns 1000.
	 */
	public static long getEncoderPts(long startTimeNs,long prevPts) {
		long ptus = (System.nanoTime() - startTimeNs) / 1000L;
		if(ptus<prevPts){
			long existWait = prevPts-ptus;
			ptus+=existWait;
		}
		return ptus;
	}
	public volatile long mPresentationStartUs;
	private void dumpNativeMemory(String tag){
	}
	
	public RTMPMuxer(IRtmpCallback callback) {
		errorSent = false;
		stoping = false;
		mCallback = new WeakReference<IRtmpCallback>(callback);
		startTxBytes = TrafficStats.getTotalTxBytes();
		startRxBytes = TrafficStats.getTotalRxBytes();
		startTime = System.currentTimeMillis();
	}
	/**
	 * Synchronized with the errorSent check so that when audio and video fail together only the
	 * first failure calls back; errorSent is reset only by the constructor and initSender.
	 */
	private synchronized void sendError(){
		if(errorSent){
			return;
		}
		errorSent = true;
		IRtmpCallback callback = mCallback.get();
		
		if (callback == null)
			return;
		callback.bitrateTooHigh();

	}
	public long startTxBytes,startRxBytes;
	public double startTime;
	@Override
	public double getByteSended() {

		long endTxBytes = TrafficStats.getTotalTxBytes();
		long endRxBytes = TrafficStats.getTotalRxBytes();
		long endTime = System.currentTimeMillis();

		// Total bytes in both directions since the counters were reset, divided by elapsed
		// milliseconds over 10; for example, 50,000 bytes over 2000 ms gives 50000 / 200 = 250.
		return (double) (endTxBytes - startTxBytes + endRxBytes - startRxBytes) / ((endTime - startTime) / 10.0d);

	}
	
	@Override
	public long getPresentationStartUs() {
		return mPresentationStartUs;
	}
	
	@Override
	public boolean isAdts() {
		return isAdts;
	}
	
	@Override
	public void initSender(boolean hasVideo,boolean sendStatistics,boolean hasAudio,boolean isAdts, String url) {
		stoping = false;
		errorSent = false;
		this.has_video = hasVideo;
		this.has_audio = hasAudio;
		this.isAdts = isAdts;
		// Stores a System.nanoTime() value, in nanoseconds, which getPresentationStartUs returns
		// unchanged.
		mPresentationStartUs = System.nanoTime();
		dumpNativeMemory("START RTMP");

		JNIInterface.rtmp_set_output_url(this.has_video?1:0,sendStatistics?1:0,this.has_audio?1:0,this.isAdts?1:0,url);
	}

	@Override
	public boolean startMuxer(int quality, int frameRate) {
		stoping = false;

		// Both limits scale with frame rate: at 30 fps they are 600 and 1200.
		JNIInterface.rtmp_set_buffering_limits(20*frameRate, 40*frameRate);
		// Resetting here makes getByteSended measure from connection open rather than from
		// construction.
		startTxBytes = TrafficStats.getTotalTxBytes();
		startRxBytes = TrafficStats.getTotalRxBytes();
		startTime = System.currentTimeMillis();

		int res = JNIInterface.rtmp_open();
		if (res != 0) {
			FileLog.e(TAG, "connect to rtmp server error " + res);
			AnswersLogger.goLiveFail("connect to rtmp server error " + res);
			return false;
		}
		
		return true;
	}

	@Override
	public void stopMuxer() {
		// Set before closing so write calls that check it afterwards return without reaching
		// native code.
		stoping = true;
		JNIInterface.rtmp_close();
		dumpNativeMemory("STOP RTMP");
	}

	@Override
	public void writeAudioSample(byte[] data, int size, long ptsUs) throws Exception {
		if(errorSent || stoping || !has_audio){
			return;
		}

		// The timestamp is divided by 1000 for the native call; a negative result goes to
		// sendError, and because errorSent is checked first, every later write is skipped.
		int ret = JNIInterface.rtmp_write_rtmp_audio(data, size, ptsUs/1000L);
		if (ret < 0) {
			sendError();
		}
	}

	@Override
	public void writeVideoSample(byte[] data, int size, long ptsUs) throws Exception {
		if(errorSent || stoping || !has_video){
			return;
		}
		int ret = JNIInterface.rtmp_write_rtmp_video(data, size,ptsUs/1000L);
		if (ret < 0) {
			sendError();
		}
	}

}
