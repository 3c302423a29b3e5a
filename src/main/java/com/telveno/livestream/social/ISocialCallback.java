/*
 * Receives events from an ISocial: login errors, broadcast lifecycle changes, stream updates, user
 * details, stats and new comments, most of them passing the reporting instance.
 */
package com.telveno.livestream.social;

import java.math.BigInteger;
import java.util.List;

public interface ISocialCallback {
	/**
	 * Plain holder for one comment: message ID, author name, author avatar and text, stored as
	 * given.
	 */
	class SocialComment {
		public String mMessageID, mAuthorName, mAuthorAvatar, mCommentText;
		public SocialComment(String messageID, String authorName, String authorAvatar, String commentText) {
			mMessageID = messageID;
			mAuthorName = authorName;
			mAuthorAvatar = authorAvatar;
			mCommentText = commentText;
		}
	}

	void loginError(ISocial instance);
	void streamUpdated(ISocial instance);
	/**
	 * publishURL is the broadcast's watch link; start is true when a reused broadcast is already
	 * live, so streaming should start at once.
	 */
	void broadcastReady(ISocial instance, String publishURL, boolean start);
	void broadcastStarted(ISocial instance, boolean success);
	void broadcastStoped(ISocial instance);
	void broadcastDeleted(ISocial instance);
	void broadcastStartTryAnotherServer(ISocial instance);
	void broadcastStartFailed(ISocial instance, String error, boolean loginError);
	void userInfo(ISocial instance, String userName, String userAvatar);
	/**
	 * Pairs a long count with a BigInteger total for each of likes, favorites and views, matching
	 * the BigInteger counters kept in ISocial.
	 */
	void statsReceived(long likes, BigInteger totalLikes,
					   long favorites, BigInteger totalFavs,
					   long views, BigInteger totalViews);
	void commentsReceived(List<SocialComment> newComments);
}
