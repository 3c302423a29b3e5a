/*
 * Uploads an in-memory image as the thumbnail of the video with the given broadcast ID, on the
 * background thread of the YTAsyncTask base. doInBackground first needs initYT to succeed before
 * it touches mYoutube. It then wraps the bytes in a stream of known length, switches the request
 * to resumable upload so the progress listener sees each upload state, and logs the URL of the
 * default thumbnail it gets back. Any failure is only logged, and the task returns null in every
 * case.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

import com.telveno.livestream.utils.FileLog;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ThumbnailSetResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class YTSetPreviewImage extends YTAsyncTask {
	public static final String TAG = YTAsyncTask.class.getSimpleName();

	public final byte[] image;
	public final String mBroadcastID;
	public final String contentType;
	
	public YTSetPreviewImage(Context context, String broadcastID, byte[] image, String contentType) {
		super(context);
		this.mBroadcastID = broadcastID;
		this.image = image;
		this.contentType = contentType;
	}

	@Override
	public Void doInBackground(Void... params) {

		if(!initYT())
			return null;
		
		try {
			InputStream stream = new ByteArrayInputStream(image);
			InputStreamContent mediaContent = new InputStreamContent(contentType, stream);
			// Gives the uploader the total size up front, because MediaHttpUploader.getProgress in
			// the listener needs a known content length to compute a fraction.
			mediaContent.setLength(image.length);
			YouTube.Thumbnails.Set thumbnail = mYoutube.thumbnails().set(mBroadcastID, mediaContent);
			thumbnail.setPrettyPrint(false);
			MediaHttpUploader uploader =  thumbnail.getMediaHttpUploader();
			// Disabling direct upload selects the resumable protocol, which passes through the
			// initiation and media-in-progress states that the listener logs.
			uploader.setDirectUploadEnabled(false);
			MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
					switch (uploader.getUploadState()) {
						case INITIATION_COMPLETE:
							FileLog.i(TAG, "THUMB Initiation Completed");
							break;
						case MEDIA_IN_PROGRESS:
							FileLog.i(TAG, "THUMB Upload percentage: " + uploader.getProgress());
							break;
						case MEDIA_COMPLETE:
							FileLog.i(TAG, "THUMB Upload Completed!");
							break;
						default:
							break;
					}
				}
			};
			uploader.setProgressListener(progressListener);
			ThumbnailSetResponse setResponse = thumbnail.execute();
			// An empty items list or a missing default thumbnail throws here, and the Throwable
			// clause below logs it.
			FileLog.i(TAG, "THUMB " + setResponse.getItems().get(0).getDefault().getUrl());
		} catch (GoogleJsonResponseException e) {
			// GoogleJsonResponseException extends IOException, so this clause has to stay ahead of
			// the IOException one or it would never be reached; it catches error responses from
			// the API.
			FileLog.e(TAG, "setDefaultImage GoogleJsonResponseException " + e.toString());
		}
		catch (IOException e) {
			FileLog.e(TAG, "setDefaultImage IOException " + e.toString());
		}
		catch (Throwable e) {
			FileLog.e(TAG, "setDefaultImage Throwable " + e.toString());
		}
		
		return null;
	}	

}
