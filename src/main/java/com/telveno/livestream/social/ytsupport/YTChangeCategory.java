/*
 * Changes the category of the video behind a broadcast by reading its snippet, setting the
 * category ID and writing the snippet back. Errors are logged only.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

import com.telveno.livestream.utils.FileLog;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;

public class YTChangeCategory extends YTAsyncTask
{
	public static final String TAG = "YTChangeCategory";
	public final String mBroadcastID;
	public final String mDefaultCategory;
	
	public YTChangeCategory(Context context, String broadcastID, String defaultCategory)
	{
		super(context);
		mBroadcastID = broadcastID;
		mDefaultCategory = defaultCategory;

	}

	@Override
	public Void doInBackground(Void... params)
	{
		// Without a client, which means the token refresh failed, nothing is sent.
		if(!initYT())
		{
			return null;
		}
		try
		{
			VideoListResponse listVideos = mYoutube.videos().list("snippet").
					setFields("items/snippet").
					setId(mBroadcastID).
					setPrettyPrint(false).execute();
			// Fails with an exception when no video has this ID; the catch logs it.
			Video video = listVideos.getItems().get(0);
			
			VideoSnippet snippet = video.getSnippet();

			snippet.setCategoryId(mDefaultCategory); 
			
			// Update the video resource with the new category.
			video = new Video();
			video.setId(mBroadcastID);
			// Only the ID and the edited snippet are sent, so the "snippet" update leaves the
			// video's other parts alone.
			video.setSnippet(snippet);

			Video videoResponse = mYoutube.videos().update("snippet", video)
									.setPrettyPrint(false).execute();
		}
		catch (Throwable t)
		{
			FileLog.e(TAG, "EXCEPTION " + t.toString());
		}
		return null;
	}
}
