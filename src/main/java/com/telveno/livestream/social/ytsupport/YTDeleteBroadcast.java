/*
 * Deletes a broadcast and its stream in the background, clearing taskFailed when the broadcast
 * delete succeeds or finds the broadcast already unreachable.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

public class YTDeleteBroadcast extends YTAsyncTask
{
	public static final String TAG = "YTDeleteBroadcast";
	public String mStreamID = null;
	public String mBroadcastID = null;

	public YTDeleteBroadcast(Context context, String streamID, String broadcastID)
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

		// The stream result does not matter here: only the broadcast delete decides success.
		if(YTAsyncTask.deleteBroadcast(TAG, mYoutube, mBroadcastID, mStreamID))
		{
			taskFailed = false;
		}
		return null;
	}
}
