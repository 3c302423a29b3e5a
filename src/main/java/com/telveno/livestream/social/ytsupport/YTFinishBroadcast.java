/*
 * Ends a live broadcast by moving it to the "complete" state and then deletes its stream. A
 * successful transition, or a 404 or 403 reply, clears taskFailed. The stream delete is tried
 * whatever the transition did, and its errors are only logged.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

import com.telveno.livestream.utils.FileLog;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.model.LiveBroadcast;

import java.io.IOException;

public class YTFinishBroadcast extends YTAsyncTask
{
	public static final String TAG = "YTFinishBroadcast";
	public String mStreamID = null;
	public String mBroadcastID = null;

	public YTFinishBroadcast(Context context, String streamID, String broadcastID)
	{
		super(context);
		mStreamID = streamID;
		mBroadcastID = broadcastID;
	}
	
	@Override
	public Void doInBackground(Void... unused)
	{
		if(!initYT())
		{
			return null;
		}
		// Transition the broadcast to "complete".
		try
		{
			LiveBroadcast broadcast = mYoutube.liveBroadcasts().transition
								("complete", mBroadcastID, "id").setPrettyPrint(false).execute();
			taskFailed = false;
		}
		catch (GoogleJsonResponseException e)
		{
			FileLog.e(TAG, "finishBroadcast GoogleJsonResponseException " + e.toString());
			int statusCode = e.getStatusCode();
			// Treated as finished, the same way deleteBroadcast treats these codes.
			if(statusCode == 404 || statusCode == 403)
			{
				taskFailed = false;
			}
		}
		catch (IOException e)
		{
			FileLog.e(TAG, "finishBroadcast IOException " + e.toString());
		}
		catch (Throwable throwable)
		{
			FileLog.e(TAG, "finishBroadcast Throwable " + throwable.toString());
		}

		try
		{
			// Runs even after a failed transition so the stream is always released; a failure here
			// leaves taskFailed as the transition set it.
			mYoutube.liveStreams().delete(mStreamID).setPrettyPrint(false).execute();
		}
		catch (Throwable throwable)
		{
			FileLog.e(TAG, "delete stream Throwable " + throwable.toString());
		}
		
		return null;
	}
}
