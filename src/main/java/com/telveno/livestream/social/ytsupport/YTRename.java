/*
 * Retitles a broadcast's video in the background by delegating to the shared renameBroadcast
 * helper once a client is available.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

public class YTRename extends YTAsyncTask
{
	public static final String TAG = "YTRename";	
	public final String mBroadcastID;
	public final String broadcastName;

	public YTRename(Context context, String broadcastID, String broadcastName)
	{
		super(context);
		mBroadcastID = broadcastID;
		this.broadcastName = broadcastName;
	}

	@Override
	public Void doInBackground(Void... params)
	{
		if(!initYT())
		{
			return null;
		}
		// Failures are logged inside the helper, and taskFailed is not changed here.
		renameBroadcast(TAG, mBroadcastID, broadcastName);
		return null;
	}
}
