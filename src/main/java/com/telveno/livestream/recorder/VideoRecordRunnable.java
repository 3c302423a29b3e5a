/*
 * Buffers camera frames and encodes them on a dedicated thread. AddFrame copies each frame into a
 * pooled buffer on a bounded queue, counting it as lost when there is no room. run takes entries
 * in order, copies full frames into xdata and encodes them with a timestamp derived from a frame
 * counter. The queue also carries a 1-byte stop packet that wakes the loop so its flags can end
 * it, and a 2-byte packet that re-encodes the previous picture. When the loop ends it clears the
 * queue, releases the encoder, cleans the buffer pool and calls onVideoFinished.
 */
package com.telveno.livestream.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telveno.livestream.utils.ByteBuffersQueue;
import com.telveno.livestream.utils.FileLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoRecordRunnable implements Runnable {

	public static final String TAG = "VideoRecordRunnable";


	// video
	public VideoRecorderOMX m_YoutubeOMXRecorder;
	public final int applyRotation;
	public final int frameRate;
	/**
	 * frames counts every frame offered while recording, dropped ones included; lost counts only
	 * the drops.
	 */
	public volatile long frames = 0;
	public volatile long lost = 0;

	// encoding and queue synchronization

	public static final int KCapacity = 50;
	/**
	 * Holds up to 50 entries, about 1.7 seconds of backlog at 30 fps.
	 */
	public final BlockingQueue<byte[]> m_SchedulerList = new ArrayBlockingQueue<byte[]>(KCapacity);

	/**
	 * Starting at the extremes lets the first measurement set both the minimum and the maximum.
	 */
	public volatile long minCopyTime = Long.MAX_VALUE;
	public volatile long maxCopyTime = Long.MIN_VALUE;

	public volatile long minEncodeTime = Long.MAX_VALUE;
	public volatile long maxEncodeTime = Long.MIN_VALUE;

	public volatile long minWaitTime = Long.MAX_VALUE;
	public volatile long maxWaitTime = Long.MIN_VALUE;

	public volatile IVideoRecordRunnable mCallback;

	/**
	 * Holds 1.5 bytes per source pixel, for example 1280 x 720 x 3 / 2 = 1,382,400 bytes; queued
	 * frames must be at least this long.
	 */
	public final byte[] xdata;

	/**
	 * Control packets are recognised only by length, so real frame buffers must be longer than 2
	 * bytes.
	 */
	public final int STOP_PACKED_SIZE = 1;

	public final int FAKE_FRAME_PACKED_SIZE = 2;

	
	/**
	 * Used only on the encoder thread to derive each frame's presentation time.
	 */
	public long frame_number_last = 0;


	
	public final Handler mUIHandler = new Handler(Looper.getMainLooper());

	public volatile long lastStreamInfoUpdate = 0;
	public final long streamInfoUpdateInterval = TimeUnit.SECONDS.toMillis(10);

	public interface IVideoRecordRunnable {

		void onRecordStop();

		void onStreamInfoUpdate();

		void onVideoFinished();
	}

	/**
	 * StopRecord clears both together; run keeps looping only while both are true.
	 */
	public volatile boolean recording = true;
	public volatile boolean mContinueRecord = true;

	public VideoRecordRunnable(Context context, IMediaMuxer mediaMuxer, int w, int h, int frameRate, int colorFormat, int source_w,int source_h, int out_w, int out_h, int streamQuality,int mApplyRotation,boolean useNdk,IVideoRecordRunnable callback) {
		applyRotation = mApplyRotation;
		this.frameRate = frameRate;
		mCallback = callback;

		xdata = new byte[source_w * source_h * 3 / 2];

		// The no-conversion variant copies input to the encoder unchanged and ignores rotation.
		if (useNdk) {
			m_YoutubeOMXRecorder = new VideoRecorderOMXNoConversion(mediaMuxer, context, w, h, frameRate, colorFormat, out_w, out_h, streamQuality, false);
		} else {
			m_YoutubeOMXRecorder = new VideoRecorderOMX(mediaMuxer, context, w, h, frameRate, colorFormat, out_w, out_h, streamQuality, false);
		}
	}

	public static VideoRecordRunnable createVideoRecorder(Context context, IMediaMuxer mediaMuxer, int w, int h, int frameRate, int colorFormat, int source_w, int source_h, int out_w, int out_h, int streamQuality,int mApplyRotation,boolean useNdk,IVideoRecordRunnable callback) {
		return new VideoRecordRunnable(context, mediaMuxer, w, h, frameRate, colorFormat, source_w,source_h, out_w, out_h, streamQuality,mApplyRotation,useNdk,callback);
	}
	
	private void frameDropped(){
		lost++;
		// Logs only on every 100th drop.
		if (lost%100 == 0) {
			FileLog.w(TAG, "Dropped frame " + lost + "/" + frames);			
		}
	}

	public boolean AddFrame(byte[] frame) {
		// After a stop, frames are reported as accepted but are neither counted nor queued.
		if (!mContinueRecord) {
			return true;
		}
		frames++;
		try {
			int remainingCapacity = m_SchedulerList.remainingCapacity();
			// A pooled buffer is taken only when the queue has room. If add still fails because
			// the queue filled in between, the buffer returns to the pool and the frame counts as
			// lost.
			if (remainingCapacity > 0 && remainingCapacity != Integer.MAX_VALUE) {
				byte[] data = ByteBuffersQueue.takeBuffer(frame.length);
				System.arraycopy(frame, 0, data, 0, frame.length);
				if (data != null) {
					try {
						return m_SchedulerList.add(data);
					} catch (Throwable e) {
						ByteBuffersQueue.putBuffer(data);
					}
				}
			}	
		} catch (Throwable e) {
		}
		frameDropped();
		return false;

	}
	
	public void StopRecord(boolean keepCallback) {
		// Clearing the flags before queueing the stop packet makes the loop exit as soon as that
		// packet wakes take.
		mContinueRecord = false;
		recording = false;
		if (!keepCallback) {
			mCallback = null;
		}
		
		try {
			byte[] data = new byte[STOP_PACKED_SIZE];

			m_SchedulerList.add(data);
			FileLog.i(TAG, "Stop packet added");

		} catch (Throwable e) {
			// The queue was full, so the stop packet is retried on the main thread 50 ms later
			// with the callback kept as it now stands.
			mUIHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					StopRecord(true);
				}
			}, 50);
			return;
		}
		// onRecordStop fires only once the stop packet is queued, and never when the callback was
		// cleared above.
		if (mCallback != null) {
			mCallback.onRecordStop();
		}
	}
	
	public boolean decreaseBitrate(boolean force){
		return m_YoutubeOMXRecorder.decreaseBitrate(force);
	}
	
	public int getBitrate(){
		return m_YoutubeOMXRecorder.getBitrate();
	}
	
	public long getFrames(){
		return frames;
	}
	
	public long getLost(){
		return lost;
	}
	
	public int getFramerate(){
		return m_YoutubeOMXRecorder.getFramerate();
	}
	
	public String getOutputFormat(){
		return m_YoutubeOMXRecorder.getOutputFormat();
	}
	
	/**
	 * Returns "unknown" on any failure, including after the loop has released and cleared the
	 * encoder.
	 */
	public String getVideoCodec(){
		try {
			return m_YoutubeOMXRecorder.getVideoCodec();
		} catch (Throwable e) {
			return "unknown";
		}
		
	}
	
	public boolean increaseBitrate(){
		return m_YoutubeOMXRecorder.increaseBitrate();
	}

	/**
	 * Recorder thread loop that handles encoding
	 */
	@Override
	public void run() {

		/** Set the thread priority very high to handle timing-sensitive operations */
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		lastStreamInfoUpdate = System.currentTimeMillis();

		while (mContinueRecord && recording) {

			try {

				final long tq = System.nanoTime();
				byte[] data = m_SchedulerList.take();
				long wtq = System.nanoTime() - tq;
				if (minWaitTime > wtq) {
					minWaitTime = wtq;
				}
				if (maxWaitTime < wtq) {
					maxWaitTime = wtq;
				}

				// Packets of length 0 or 1 are skipped, and the loop condition is then checked
				// again.
				if (data.length > 1) {
					// a fake frame re-encodes the previous picture
					if (data.length != FAKE_FRAME_PACKED_SIZE) {
						long startNanos = System.nanoTime();
						// Copies only xdata.length bytes and returns the pooled buffer at once so
						// AddFrame can reuse it.
						System.arraycopy(data, 0, xdata, 0, xdata.length);
						ByteBuffersQueue.putBuffer(data);
						long copyTime = System.nanoTime() - startNanos;
						if (minCopyTime > copyTime) {
							minCopyTime = copyTime;
						}
						if (maxCopyTime < copyTime) {
							maxCopyTime = copyTime;
						}
					}
					sendYuvImageToRecorder();


				} else {
					continue;
				}
			} catch (InterruptedException e) {

			} catch (Throwable e) {
				FileLog.e(TAG, "Upload EXCEPTION " + e.toString());
			}
			
			// Checked after each encoded frame, so with no frames arriving the periodic update
			// does not fire.
			if (lastStreamInfoUpdate != 0) {
				long now = System.currentTimeMillis();
				if (now - lastStreamInfoUpdate >= streamInfoUpdateInterval) {
					lastStreamInfoUpdate = now;
					if (mCallback != null) {
						mCallback.onStreamInfoUpdate();					
					}
				}
			}
		}


		// Frames still queued are dropped, so a stop packet that found the queue full gets in on
		// its next try.
		m_SchedulerList.clear();
		// Released on this thread after the loop, so no encode call can overlap the release.
		if (m_YoutubeOMXRecorder != null) {
			m_YoutubeOMXRecorder.ReleaseEncoder();
			m_YoutubeOMXRecorder = null;
		}
		ByteBuffersQueue.clean();
		if (mCallback != null) {
			mCallback.onVideoFinished();
		}
	}
	
	public final Runnable fakeFrame = new Runnable() {

		@Override
		public void run() {
			sendFakeFrame();
		}
	};
	
	/**
	 * One shared array serves every fake-frame request; only its length is read.
	 */
	public final byte[] mFakeFramePackage = new byte[FAKE_FRAME_PACKED_SIZE];
	
	/**
	 * When the queue is full, a retry is posted to the main thread every 50 ms until the packet
	 * fits.
	 */
	public void sendFakeFrame(){
		try {
			m_SchedulerList.add(mFakeFramePackage);
		} catch (Throwable e) {
			mUIHandler.postDelayed(fakeFrame, 50);
		}
		
	}
	
	public void sendStreamUpdate(){
		// Resets the timer so the next periodic update is counted from this call.
		lastStreamInfoUpdate = System.currentTimeMillis();
		if (mCallback != null) {
			mCallback.onStreamInfoUpdate();					
		}
	}

	public void sendYuvImageToRecorder() {
		try {

			long encodeStartTime = System.nanoTime();

			long frameNumber = frame_number_last + 1;
			// The timestamp follows the frame count, not the wall clock: at 30 fps the slot is
			// 33,333 us, frame 90 gets 2,999,970, and each fake frame advances time by one slot.
			long SLICE_TIME_US = 1000000L/frameRate;
			long pts = frameNumber * SLICE_TIME_US;
			if (android.os.Build.VERSION.SDK_INT>=21) {
				m_YoutubeOMXRecorder.Encode21(xdata, pts, applyRotation,false);
			} else {
				m_YoutubeOMXRecorder.Encode(xdata, pts, applyRotation,false);
			}



			// The counter advances only when encoding did not throw.
			frame_number_last = frameNumber;

			long encodeTime = System.nanoTime() - encodeStartTime;
			
			long encodeTimeMs = TimeUnit.NANOSECONDS.toMillis(encodeTime);
			

			// Warns when encoding exceeds one frame interval, 33 ms at 30 fps.
			if (encodeTimeMs > (1000/frameRate)) {
				FileLog.w(TAG,"Encode took " + encodeTimeMs + "ms framerate " + (1000/frameRate) + "ms");
			}


			if (minEncodeTime > encodeTime) {
				minEncodeTime = encodeTime;
			}
			if (maxEncodeTime < encodeTime) {
				maxEncodeTime = encodeTime;
			}
			
			// Every frameRate × 100 frames (3000 at 30 fps), it logs progress and requests garbage
			// collection.
			if (frameNumber%(frameRate*100) == 0) {
				
				FileLog.i(TAG,"sendYuvImageToRecorder " + frameNumber + " " + encodeTimeMs + "ms");

				System.gc();
			}

		} catch (Throwable e) {
			FileLog.e(TAG,"sendYuvImageToRecorder " + e.toString());
		}

	}

}
