/*
 * Replaces the live stream bound to a broadcast with a newly created one. doInBackground creates a
 * stream from the user's resolution CDN settings and runs YTRtmpTest against its ingestion info.
 * Only if that connection test passes does it bind the new stream, adopt the tested server URLs
 * and delete the previous stream. The caller reads mStreamID, mServerURL, mServerURL2 and
 * mCanConnectToRtmp afterwards.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.UserData;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStream;

public class YTUpdateStream extends YTAsyncTask {
	public static final String TAG = "YTUpdateStream";
	
	public String mBroadcastID = null;
	public String prevStreamID = null;
	public String mStreamID = null;
	public boolean mCanConnectToRtmp = false;
	public String mServerURL = null;
	public String mServerURL2 = null;
	
	public YTUpdateStream(Context context, String streamID, String broadcastID, String serverURL, String serverURL2) {
		super(context);
		prevStreamID = streamID;
		mBroadcastID = broadcastID;
		mServerURL = serverURL;
		mServerURL2 = serverURL2;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		if(!initYT())
			return null;

		try {
			LiveStream stream = createLiveStream(UserData.getInstance(getContext()).getResolution().getCDN(), true).execute();
			
			// mCanConnectToRtmp is still false when it is passed here, because nothing has set it
			// yet.
			YTRtmpTest ytRtmpTest = new YTRtmpTest(mServerURL, mServerURL2, mCanConnectToRtmp,
					stream.getCdn().getIngestionInfo());			
			mCanConnectToRtmp = ytRtmpTest.testConnection();
			
			if(mCanConnectToRtmp){
				// If the test fails, mStreamID stays null and the server URLs keep the values
				// given to the constructor.
				mStreamID = stream.getId();
				YouTube.LiveBroadcasts.Bind bind = mYoutube.liveBroadcasts().bind(mBroadcastID, "id,snippet,contentDetails").setPrettyPrint(false);
				bind.setStreamId(mStreamID);
				LiveBroadcast broadcast = bind.execute();
				FileLog.i(TAG, "STREAM: " + prevStreamID + " => " + mStreamID);
				FileLog.i(TAG, "RTMP: " + mServerURL + " => " + ytRtmpTest.mServerURL);
				mServerURL = ytRtmpTest.mServerURL;
				mServerURL2 = ytRtmpTest.mServerURL2;
				// The delete has its own catch, so a failure to remove the old stream neither
				// undoes the binding nor stops taskFailed from being cleared.
				try {
					mYoutube.liveStreams().delete(prevStreamID).execute();
				} catch (Throwable e) {FileLog.e(TAG, "Delete prev stream: " + e.toString());}
			}

			// Cleared whenever creation and testing finish without throwing, even when the RTMP
			// test reported no connection.
			taskFailed = false;
		} catch (Throwable e) {
			FileLog.e(TAG, "EXCEPTION " + e.toString());
		}
		
		return null;
	}

}
