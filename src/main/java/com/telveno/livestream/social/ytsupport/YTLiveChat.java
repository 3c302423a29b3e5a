/*
 * Fetches one page of live chat messages and gathers the new text messages into mComments for the
 * caller to read after the task. It filters by display content and message type, and it drops IDs
 * already recorded in the shared YTRecorder set, so repeated polls of the same chat emit each
 * message once. Any failure is logged and leaves mComments with whatever was gathered before it.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;

import com.telveno.livestream.R;
import com.telveno.livestream.social.ISocialCallback;
import com.telveno.livestream.social.YTRecorder;
import com.telveno.livestream.utils.FileLog;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YTLiveChat extends YTAsyncTask
{
	public static final String TAG = "YTLiveChat";
	public final String mLiveChatID;
	/**
	 * Filled on the background thread; read it only after the task has finished.
	 */
	public final List<ISocialCallback.SocialComment> mComments = new ArrayList<>();
	
	public YTLiveChat(Context context, String liveChatID)
    {
    	super(context);
		mLiveChatID = liveChatID;
    }
	
	@Override
	public Void doInBackground(Void... unused)
	{
		if(!initYT())
		{
			return null;
		}

		try
		{
			// Asks for messages in the device language and for author images sized to the user
			// image dimension, which is cut to whole pixels.
			Locale locale = getContext().getResources().getConfiguration().locale;
			int userImageSize = (int) getContext().getResources().getDimension(R.dimen.user_image_size);
			LiveChatMessageListResponse chatMessageList = mYoutube.liveChatMessages()
					.list(mLiveChatID, "snippet,authorDetails")
					.setHl(locale.getLanguage())
					.setProfileImageSize((long) userImageSize)
					.setMaxResults(2000L)
					.setPrettyPrint(false)
					.setFields("items(authorDetails/displayName,authorDetails/profileImageUrl,id,snippet/hasDisplayContent,snippet/type" +
										",snippet/displayMessage),nextPageToken,pollingIntervalMillis")
					.execute();
			List<LiveChatMessage> chatMsgList = chatMessageList.getItems();
			if(chatMsgList.isEmpty())
			{
				return null;
			}

			for (LiveChatMessage chat : chatMsgList)
			{
				LiveChatMessageSnippet snippet = chat.getSnippet();

				// Unboxes a Boolean; a missing value would throw and end the whole batch in the
				// catch below.
				if(!snippet.getHasDisplayContent())
				{
					continue;
				}

				String type = snippet.getType();

				// Every other event type is ignored, even when it has display content.
				if ("textMessageEvent".equalsIgnoreCase(type))
				{
					String messageId = chat.getId();

					// Skip messages that were already received
					synchronized (YTRecorder.mReceivedChatMessages)
					{
						if (YTRecorder.mReceivedChatMessages.contains(messageId))
						{
							continue;
						}
						YTRecorder.mReceivedChatMessages.add(messageId);
					}
					
					// Removes that markup pair from the display text before it is shown.
					String msg = snippet.getDisplayMessage().replace("<wbr>&shy;", "");

					LiveChatMessageAuthorDetails authorDetails = chat.getAuthorDetails();
					mComments.add(new ISocialCallback.SocialComment(messageId, authorDetails.getDisplayName(),
							authorDetails.getProfileImageUrl(), msg));
				}
			}

		}
		catch(Throwable t)
		{
			FileLog.e(TAG, "Error read live chat: " + mLiveChatID);
			FileLog.e(TAG, t.toString());
		}
		return null;
	}
}
