/*
 * Sets the privacy of an existing broadcast to the user's stored privacy choice. doInBackground
 * builds a LiveBroadcast that carries only the ID and a status holding the privacy value, sends it
 * as an update of the "id,status" parts, and logs the broadcast that comes back. If initYT fails
 * the task returns at once, and any exception during the update is only logged.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.UserData;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastStatus;

public class YTUpdatePrivacy extends YTAsyncTask {
	public static final String TAG = "YTUpdatePrivacy";
	
	public final String mBroadcastID;
	
	public YTUpdatePrivacy(Context context, String broadcastID) {
		super(context);
		this.mBroadcastID = broadcastID;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		if(!initYT())
			return null;
		
		try {
			LiveBroadcastStatus liveBroadcastStatus = new LiveBroadcastStatus();
			// The privacy value is read from UserData when the task runs, not when it is
			// constructed.
			liveBroadcastStatus.setPrivacyStatus(UserData.getInstance(getContext()).getPrivacy().getValue());

			LiveBroadcast liveBroadcast = new LiveBroadcast();
			liveBroadcast.setId(mBroadcastID);
			liveBroadcast.setStatus(liveBroadcastStatus);
			LiveBroadcast returnedBroadcast = mYoutube.liveBroadcasts().update("id,status", liveBroadcast)
					.setPrettyPrint(false).execute();
			FileLog.i(TAG, returnedBroadcast.toPrettyString());
		} catch (Throwable e) {
			FileLog.e(TAG, "EXCEPTION " + e.toString());
		}

		return null;
		
	}

}
