/*
 * Base class for background jobs that call the YouTube Data API through a shared client. Each
 * subclass overrides doInBackground, calls initYT first to get the client from the YTCredential
 * singleton, and returns early if that yields null. It then uses the client or the static and
 * instance helpers here. The helpers handle deleting a broadcast with its stream, retitling a
 * broadcast's video and preparing a live stream insert request. Subclasses report success by
 * clearing taskFailed.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.telveno.livestream.R;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamContentDetails;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class YTAsyncTask extends AsyncTask<Void, Void, Void>
{
	public static final boolean AUTO_START = true;
	
	public static final boolean USE_CDN_FORMAT = false;
	public static final boolean REUSABLE_STREAM = false;
	
	/**
	 * Starts true and is cleared only by a subclass after its API call succeeds, so a task that
	 * stops early because initYT failed still reports failure.
	 */
	public boolean taskFailed = true;	

	/**
	 * Holds the application context rather than the caller's, so a running task does not keep an
	 * activity alive.
	 */
	public WeakReference<Context> context = null;
	public YouTube mYoutube;
	
	public YTAsyncTask(Context context)
	{
		this.context = new WeakReference<Context>(context.getApplicationContext());
	}
	
    /**
     * True only when the CDN format is used and streams are not reusable; with both flags as
     * declared it returns false.
     */
    public static boolean needRecreateStream()
    {
    	return USE_CDN_FORMAT && !REUSABLE_STREAM;
    }
    
	/**
	 * Deletes the broadcast first and then, only if that counts as done, its stream; returns false
	 * only when the broadcast delete fails.
	 */
	public static boolean deleteBroadcast(final String TAG,
											 YouTube youTube,
	                                         String mBroadcastID,
	                                         String mStreamID)
	{
		boolean success = false;
		try
		{
			youTube.liveBroadcasts().delete(mBroadcastID).setPrettyPrint(false).execute();
			success = true;
			FileLog.i(TAG, "deleteBroadcast 1) SUCCESS");
		}
		catch (GoogleJsonResponseException e)
		{
            FileLog.e(TAG, "deleteBroadcast GoogleJsonResponseException " + e.toString());
			int statusCode = e.getStatusCode();
			// A 404 or 403 means the broadcast can no longer be deleted here, so the stream
			// cleanup still goes ahead.
			if(statusCode == 404 || statusCode == 403)
			{
				// Treat as already gone
				success = true;
			}
		}
		catch (Throwable t)
		{
            FileLog.e(TAG, "deleteBroadcast Throwable " + t.toString());
            AnswersLogger.exception(TAG + ".deleteBroadcast", t);
		}

		if(!success)
        {
            return false;
        }

		// Stream delete errors are only logged, and the result stays true because the broadcast
		// itself is gone.
		if(!TextUtils.isEmpty(mStreamID))
		{
			try
			{
				youTube.liveStreams().delete(mStreamID).setPrettyPrint(false).execute();
				FileLog.i(TAG, "deleteStream 2) SUCCESS");
			}
			catch (Throwable e)
			{
                FileLog.e(TAG, "deleteStream Throwable " + e.toString());
                AnswersLogger.exception(TAG + ".deleteStream", e);
			}
		}

		return true;
	}
	
	/**
	 * Needs mYoutube set by a successful initYT; reads the video's current snippet, changes its
	 * title and writes the snippet back, logging any failure instead of throwing.
	 */
	public void renameBroadcast(final String TAG, String mBroadcastID, String broadcastName)
	{
		try
        {
            VideoListResponse listVideos = mYoutube.videos().list("snippet").
                    setFields("items/snippet").
                    setId(mBroadcastID).
                    setPrettyPrint(false).execute();
           	// Throws when the ID matches no video; the catch below logs it.
           	Video video = listVideos.getItems().get(0);
			VideoSnippet snippet = video.getSnippet();
			snippet.setTitle(broadcastName);

			// Update the video resource with the new title.
			video = new Video();
			// The new Video carries only the ID and the edited snippet, matching the single
			// "snippet" part named in the update call.
			video.setId(mBroadcastID);
			video.setSnippet(snippet);

			Video videoResponse = mYoutube.videos().update("snippet", video)
									.setPrettyPrint(false).execute();
			FileLog.i(TAG, videoResponse.toPrettyString());
        }
        catch (Throwable e)
        {
            FileLog.e(TAG, e.toString());
        }
	}

    public String getDefaultBroadcastDescription()
    {
        // Fills the format arguments of the resource string with the device name, a build label
        // ending in the SDK level, and a second resource string.
        return getContext().getString(R.string.youtube_uploaded_via,
                SystemUtils.getDeviceName(),
                "1.19.0606(" + Build.VERSION.SDK_INT + ")",
                getContext().getString(R.string.youtube_uploaded_via_url));
    }

    /**
     * Only builds the insert request; the caller must execute it, and mYoutube must already be set
     * by initYT.
     */
    public YouTube.LiveStreams.Insert createLiveStream(String format, boolean update) throws IOException
    {
        // Create a snippet with the video stream's title.
        LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
        // Passing update true appends "_updated" to the title, so the replacement stream has a
        // different title from the first one.
        streamSnippet.setTitle(YTCreateBroadcast.getStreamName(format) + (update ? "_updated" : ""));

        CdnSettings cdnSettings = new CdnSettings();
        cdnSettings.setFrameRate("variable");
        cdnSettings.setResolution("variable");

        cdnSettings.setIngestionType("rtmp");

        LiveStreamContentDetails details = new LiveStreamContentDetails();
        details.setIsReusable(REUSABLE_STREAM);

        LiveStream stream = new LiveStream();
        stream.setSnippet(streamSnippet);
        stream.setCdn(cdnSettings);
        stream.setContentDetails(details);

        return mYoutube.liveStreams().
                insert("snippet,cdn,contentDetails", stream)
                .setPrettyPrint(false);
    }
    
  	public Context getContext()
	{
		// Returns null once the weakly held context has been cleared.
		return context.get();
	}
	
					
	/**
	 * Does nothing here; each subclass replaces this with its own API call.
	 */
	@Override
	public Void doInBackground(Void... params)
	{

		return null;
	}
	
	public boolean initYT()
	{
		// Obtaining the client may refresh the access token over the network, so this belongs on
		// the background thread.
		mYoutube = YTCredential.getInstance(getContext()).getYT();
		return mYoutube != null;
	}
}
