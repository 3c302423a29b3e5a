/*
 * Polls YouTube once for the state of a live stream, its broadcast and its video, and leaves the
 * results in public fields for the caller to read. doInBackground may read the broadcast life
 * cycle first (when activate is set), then reads the stream status and health, and maps the API
 * strings onto ISocial constants. It adjusts health for serious configuration issues, reads the
 * broadcast life cycle again if the stream status changed, and finally loads the like, favourite
 * and concurrent-viewer counts. mStreamStatus starts as the status the caller passes in, and that
 * value is the baseline for detecting a change.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;
import android.text.TextUtils;

import com.telveno.livestream.recorder.AudioRecordRunnable;
import com.telveno.livestream.recorder.VideoRecorderOMX;
import com.telveno.livestream.social.ISocial;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamConfigurationIssue;
import com.google.api.services.youtube.model.LiveStreamHealthStatus;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoStatistics;

import java.math.BigInteger;
import java.util.List;

public class YTStreamStatus extends YTAsyncTask {
	public final static String TAG = "YTStreamStatus";
	
	public String mStreamID = null;
	public String mBroadcastID = null;
	public boolean activate = false;
	public String streamHealth = null;
	public String streamStatus = null;
	public String broadcastStatus = null;
	public boolean mLiveStarted = false;
	public boolean mNeedTestStream = false;
	public BigInteger currentLikesCount = null;
	public BigInteger currentViewsCount = null;
	public BigInteger currentFavsCount = null;
	/**
	 * Seeded from the constructor, so a status string that matches no case below keeps the
	 * caller's last known value.
	 */
	public int mStreamStatus = ISocial.STREAM_UNKNOWN_STATUS;
	public int mStreamHealth = ISocial.STREAM_HEALTH_UNKNOWN;

	public YTStreamStatus(Context context, boolean activate, boolean needTestStream, String streamID, String broadcastID, int streamStatus) {
		super(context);
		this.activate = activate;
		mStreamID = streamID;
		mBroadcastID = broadcastID;
		mNeedTestStream = needTestStream;
		mStreamStatus = streamStatus;
	}
	
	/**
	 * A health string that matches no case, including null, leaves mStreamHealth as it was, so it
	 * stays STREAM_HEALTH_UNKNOWN on a first poll.
	 */
	private void setStreamHealth(){
		if("good".equalsIgnoreCase(streamHealth)){
			mStreamHealth = ISocial.STREAM_HEALTH_GOOD;
		}
		else if("ok".equalsIgnoreCase(streamHealth)){
			mStreamHealth = ISocial.STREAM_HEALTH_OK;
		}
		else if("bad".equalsIgnoreCase(streamHealth)){
			mStreamHealth = ISocial.STREAM_HEALTH_BAD;
		}
		else if("noData".equalsIgnoreCase(streamHealth)){
			mStreamHealth = ISocial.STREAM_HEALTH_NODATA;
		}
		else FileLog.w(TAG, "unknown health - " + streamHealth);
		
		FileLog.i(TAG, "Youtube stream health: " + streamHealth);
	}
	/**
	 * Unrecognised or null status strings keep the previous mStreamStatus and only log a warning.
	 */
	private void setStreamStatus(){
		if("active".equalsIgnoreCase(streamStatus)){
			mStreamStatus = ISocial.STREAM_ACTIVE;
		}
		else if("created".equalsIgnoreCase(streamStatus)){
			mStreamStatus = ISocial.STREAM_CREATED;
		}
		else if("error".equalsIgnoreCase(streamStatus)){
			mStreamStatus = ISocial.STREAM_ERROR;
		}
		else if("inactive".equalsIgnoreCase(streamStatus)){
			mStreamStatus = ISocial.STREAM_INACTIVE;
		}
		else if("ready".equalsIgnoreCase(streamStatus)){
			mStreamStatus = ISocial.STREAM_READY;
		}
		else if("testing".equalsIgnoreCase(streamStatus)){
			mStreamStatus = ISocial.STREAM_TESTING;
		}
		else FileLog.w(TAG, "unknown status - " + streamStatus);
		
		FileLog.i(TAG, "Youtube stream status: " + streamStatus);
	}
	
	// Queries the broadcast life cycle only while the stream is active
	private void updateBroadcastStatus(){
		List<LiveBroadcast> broadcast;
		boolean update = mStreamStatus == ISocial.STREAM_ACTIVE;
		update = update || mStreamStatus == ISocial.STREAM_ACTIVE && activate;		
		if(update){
			try {
				// Requests only the lifeCycleStatus field; if no broadcast comes back,
				// broadcastStatus and mLiveStarted keep their earlier values.
				LiveBroadcastListResponse response = mYoutube.liveBroadcasts().list("status").setFields("items/status/lifeCycleStatus")
						.setId(mBroadcastID).setPrettyPrint(false).execute();
				broadcast = response.getItems();
				if(broadcast == null || broadcast.isEmpty()){
					FileLog.e(TAG, "getBroadcastStatus STREAM NOT FOUND");
					return;
				}
				broadcastStatus = broadcast.get(0).getStatus().getLifeCycleStatus();
				updateLive(broadcastStatus);
				FileLog.i(TAG, "Youtube broadcast status: " + broadcastStatus);
			} catch (Throwable e) {
				FileLog.e(TAG, "GET BROADCAST STATUS: " + e.toString());
			}
		}		
		
		
	}

	/**
	 * Sets mLiveStarted to true for "live" or "liveStarting" and to false otherwise; a null status
	 * throws, which the catch in updateBroadcastStatus logs.
	 */
	private void updateLive(String status) {
		mLiveStarted = status.equalsIgnoreCase("live");
		mLiveStarted |= status.equalsIgnoreCase("liveStarting");
	}
	
	@Override
	public Void doInBackground(Void... params) {

		if(!initYT())
			return null;
		
		
		// Kept so the status after this poll can be compared with the one before it.
		int prevStreamStatus = mStreamStatus;
		
		if(activate)
			updateBroadcastStatus();		
		
		try {
			LiveStreamListResponse response = mYoutube.liveStreams().list("status")
					.setFields("items(status(healthStatus(configurationIssues,status),streamStatus))")
					.setId(mStreamID).setPrettyPrint(false).execute();
			List<LiveStream> returnedStream= response.getItems();
			// When the stream is gone, both fields become NOTFOUND and the method returns before
			// the statistics query and before taskFailed is cleared.
			if(returnedStream == null || returnedStream.isEmpty()){
				FileLog.e(TAG, "getStreamStatus STREAM NOT FOUND ");
				mStreamStatus = ISocial.STREAM_NOTFOUND;
				mStreamHealth = ISocial.STREAM_HEALTH_NOTFOUND;
				return null;
			}

			LiveStreamStatus status = returnedStream.get(0).getStatus();
			streamStatus = status.getStreamStatus();			
			LiveStreamHealthStatus healthStatus = status.getHealthStatus();
			streamHealth = healthStatus.getStatus();
			setStreamStatus();
			setStreamHealth();

			List<LiveStreamConfigurationIssue> configurationIssues = healthStatus.getConfigurationIssues();
			if(configurationIssues != null){
				for(LiveStreamConfigurationIssue configurationIssue : configurationIssues){			
					String severity = configurationIssue.getSeverity();
					// Skips issues that have no severity or only info severity, and also skips the
					// two listed types at any severity, so they never lower health or reach
					// AnswersLogger.
					if(TextUtils.isEmpty(severity) || "info".equalsIgnoreCase(severity) ||
							"videoResolutionSuboptimal".equalsIgnoreCase(configurationIssue.getType()) ||
							"bitrateLow".equalsIgnoreCase(configurationIssue.getType()))
						continue;
					
					// Starved ingestion forces health to BAD, so a "good" or "ok" report with this
					// issue becomes BAD, while BAD or NODATA stay as they are.
					if("videoIngestionStarved".equalsIgnoreCase(configurationIssue.getType())){
						if(mStreamHealth != ISocial.STREAM_HEALTH_BAD && mStreamHealth != ISocial.STREAM_HEALTH_NODATA)
							mStreamHealth = ISocial.STREAM_HEALTH_BAD;
					}
					FileLog.w(TAG, severity + ": " + configurationIssue.toPrettyString());
					FileLog.w(TAG, "streamStatus: " + streamStatus);
					FileLog.w(TAG, "streamHealth: " + streamHealth);
					String log = severity + ":" + configurationIssue.getType() + ":";
					// Issue types whose name contains "audio" get the audio encoder's codec name
					// appended; all others get the video encoder's.
					if(configurationIssue.getType().contains("audio"))
						log += AudioRecordRunnable.currentCodecName;
					else log += VideoRecorderOMX.currentCodecName;
					AnswersLogger.configurationIssues(log, configurationIssue.getDescription());
				}
			}

		} catch (Throwable e) {
			FileLog.e(TAG, "GET STREAM STATUS: " + e.toString());
		}
		
		// Reads the broadcast again after a status change, for example ready to active, so
		// mLiveStarted reflects the new state in the same poll. updateBroadcastStatus itself still
		// queries only when the new status is active.
		if(prevStreamStatus != mStreamStatus && activate)
			updateBroadcastStatus();
		
		try {
			// Looks up the video by the broadcast ID and fetches only the like, favourite and
			// concurrent-viewer fields.
			VideoListResponse response = mYoutube.videos().list("statistics,liveStreamingDetails")
					.setFields("items(liveStreamingDetails/concurrentViewers,statistics(favoriteCount,likeCount))")
					.setId(mBroadcastID).setPrettyPrint(false).execute();
			List<Video> videos = response.getItems();

			// A null or empty list throws here, and the catch leaves the counts from earlier
			// unchanged.
			Video video = videos.get(0);
			VideoStatistics statistics = video.getStatistics();
			currentLikesCount = statistics.getLikeCount();
			currentFavsCount = statistics.getFavoriteCount();
			// Without live-streaming details the viewer count is reported as zero instead of
			// staying null.
			if(video.getLiveStreamingDetails() != null)
				currentViewsCount = video.getLiveStreamingDetails().getConcurrentViewers();
			else
				currentViewsCount = BigInteger.ZERO;
			
		} catch (Throwable e) {
			FileLog.e(TAG, "GET STATISTICS: " + e.toString());
		}

		// This line runs even when the status or statistics requests threw, because both catches
		// fall through; only the not-found return skips it.
		taskFailed = false;
		return null;
	}

}
