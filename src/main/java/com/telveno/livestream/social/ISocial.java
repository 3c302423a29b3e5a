/*
 * Defines the shared state and operations of one live broadcast on a social streaming service:
 * subclasses implement start, stop, delete, metadata and polling, while the base holds IDs, URLs,
 * counters and status fields declared volatile for reading across threads. Events reach the
 * listener through a weakly held callback.
 */
package com.telveno.livestream.social;

import android.content.Context;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;

public abstract class ISocial {

	/**
	 * Broadcast lifecycle states; the negative values mean the broadcast was not found or its
	 * status is not yet known, which is the starting value.
	 */
	public static final int STREAM_ACTIVE = 0;
	public static final int STREAM_CREATED = 1;
	public static final int STREAM_ERROR = 2;
	public static final int STREAM_INACTIVE = 3;
	public static final int STREAM_READY = 4;
	public static final int STREAM_TESTING = 5;
	public static final int STREAM_NOTFOUND = -1;
	public static final int STREAM_UNKNOWN_STATUS = -2;

	/**
	 * Stream health values, where the negative ones again cover unknown and not-found states;
	 * unknown is the starting value.
	 */
	public static final int STREAM_HEALTH_UNKNOWN = -1;
	public static final int STREAM_HEALTH_NOTFOUND = -2;
	public static final int STREAM_HEALTH_GOOD = 1;
	public static final int STREAM_HEALTH_OK = 2;
	public static final int STREAM_HEALTH_BAD = 3;
	public static final int STREAM_HEALTH_NODATA = 4;

	volatile public String videoID;
	volatile public String streamURL;
	volatile public String streamURL2;
	volatile public String videoAccessToken;
	volatile public String broadcastName;
	volatile public BigInteger mLikeCount = BigInteger.ZERO,
			mViewsCount = BigInteger.ZERO,
			mFavsCount = BigInteger.ZERO;
	volatile public int mStreamStatus = STREAM_UNKNOWN_STATUS, mStreamHealth = STREAM_HEALTH_UNKNOWN;
	public Context ctx;
	/**
	 * Held weakly so this object does not keep the listener alive; get() can return null once the
	 * listener is collected.
	 */
	public WeakReference<ISocialCallback> callback;


	public abstract void start();
	public abstract void stop();
	public abstract void delete();
	public abstract boolean setDefaultImage(byte[] data, String mimeType);
	public abstract void updatePrivacy();
	public abstract String getDefaultCategory();
	public abstract ArrayList<Pair<String, String>> getCategories();
	public abstract void setDefaultCategory(String id);
	public abstract void setBroadcastName(String s);
	public abstract void getStreamInfo(boolean forceCallback, boolean forceLoad);
	public abstract boolean updateStream();
	public abstract long getStreamInfoInterval();

	public String getBroadcastID() {	return videoID;	}

	public String getBroadcastName() {	return broadcastName;	}

	public String getStreamURL() {	return streamURL;	}

	public String getStreamURL2() {	return streamURL2;	}

	public int getStreamHealth() {	return mStreamHealth;	}
}
