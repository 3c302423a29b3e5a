/*
 * Runs one live broadcast's lifecycle on the streaming service through background tasks, each of
 * whose results arrive in an overridden onPostExecute. start creates the broadcast and copies the
 * task's IDs, URLs and categories into this object's volatile fields. Later calls such as stop,
 * delete, getStreamInfo and updateStream pass those fields to new tasks, so they rely on start
 * having succeeded. getStreamInfo is polled at the rate getStreamInfoInterval gives, and it drives
 * the going-live timeout, the server switch and the view and like deltas. Results reach the UI
 * only through a weakly held callback, and each handler drops its result once that callback is
 * gone.
 */
package com.telveno.livestream.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.telveno.livestream.R;
import com.telveno.livestream.social.ytsupport.YTAsyncTask;
import com.telveno.livestream.social.ytsupport.YTChangeCategory;
import com.telveno.livestream.social.ytsupport.YTCreateBroadcast;
import com.telveno.livestream.social.ytsupport.YTDeleteBroadcast;
import com.telveno.livestream.social.ytsupport.YTFinishBroadcast;
import com.telveno.livestream.social.ytsupport.YTLiveChat;
import com.telveno.livestream.social.ytsupport.YTRename;
import com.telveno.livestream.social.ytsupport.YTSetPreviewImage;
import com.telveno.livestream.social.ytsupport.YTStreamStatus;
import com.telveno.livestream.social.ytsupport.YTUpdatePrivacy;
import com.telveno.livestream.social.ytsupport.YTUpdateStream;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.NetworkUtils;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class YTRecorder extends ISocial {

    public static final String TAG = "YTRecorder";

    /**
     * Going-live window in milliseconds, here 56000. With the 5 s poll used while going live,
     * about eleven polls fit before failure, and the server switch is offered after 28000 ms.
     */
    public static long LIVE_TIMEOUT = TimeUnit.SECONDS.toMillis(56);

    public volatile String channelID;
    public volatile String streamID;
    public volatile String mLiveChatID;
    public final ArrayList<Pair<String, String>> categories = new ArrayList<>();
    public volatile String defaultCategory;

    public volatile boolean mNeedTestStream = false;

    public final DateFormat mDateFormatter = DateFormat.getDateTimeInstance();
    public volatile boolean mLiveServerSwitched = false;

    /**
     * Static, so one list is shared by every recorder instance; cleanData clears it while
     * synchronized on the list itself.
     */
    public static final List<String> mReceivedChatMessages = new ArrayList<>();

    /**
     * Set by the first background poll and cleared when the status task reports the broadcast
     * live, or by cleanData; mGoingLiveStart keeps that first poll's time.
     */
    public volatile boolean mGoingLive = false;
    public volatile long mGoingLiveStart = 0;

    public YTRecorder(Context context, ISocialCallback callback) {
        super();
        ctx = context;
        // Held weakly so the recorder never keeps the receiver alive; every task result checks
        // get() for null before use.
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Resets the per-broadcast IDs, status, health and the view and like counters before a new
     * broadcast and after stop or delete.
     */
    private void cleanData() {
        channelID = null;
        videoID = null;
        streamURL = null;
        streamID = null;
        mLiveChatID = null;
        mGoingLive = false;
        mStreamHealth = STREAM_HEALTH_UNKNOWN;
        mStreamStatus = STREAM_UNKNOWN_STATUS;
        mViewsCount = mLikeCount = BigInteger.ZERO;
        synchronized (mReceivedChatMessages) {
            mReceivedChatMessages.clear();
        }
    }

    private String getDefaultBroadcastName() {
        // Fills the string resource's placeholder with the current date and time in the device
        // locale's default format.
        return ctx.getString(R.string.default_broadcast_name, mDateFormatter.format(new Date()));
    }

    @Override
    public boolean setDefaultImage(byte[] imageData, String mimeType) {
        // Runs the upload with the task's default result handling and returns true without waiting
        // for it.
        SystemUtils.startTask(new YTSetPreviewImage(ctx, videoID, imageData, mimeType) {
        });
        return true;
    }

    @Override
    public void start() {
        // Clears the previous broadcast's identifiers and counters before the create task runs.
        cleanData();
        broadcastName = getDefaultBroadcastName();
        SystemUtils.startTask(new YTCreateBroadcast(ctx, broadcastName, channelID) {
            @Override
            public void onPostExecute(Void aVoid) {
                // If the receiver has been collected, the results are dropped and no recorder
                // field is updated.
                final ISocialCallback callback = YTRecorder.this.callback.get();
                if (callback == null) {
                    return;
                }
                // A failed task is reported as a login error, not as a start failure.
                if (taskFailed) {
                    callback.loginError(YTRecorder.this);
                    return;
                }
                // Three cases: an error message or a reachable RTMP server with an empty server
                // URL fails creation; no error and an unreachable server fails with the RTMP
                // message; any other case, including an error message with a non-empty URL,
                // carries on.
                if (errorMessage != null || mCanConnectToRtmp) {
                    if (TextUtils.isEmpty(mServerURL)) {
                        AnswersLogger.broadcastCreateFail(errorMessage);
                        callback.broadcastStartFailed(YTRecorder.this, errorMessage, limitReached);
                        return;
                    }
                } else {
                    AnswersLogger.rtmpFail();
                    callback.broadcastStartFailed(YTRecorder.this, getContext().getString(R.string.youtube_rtmp_fail), limitReached);
                    return;
                }
                AnswersLogger.broadcastCreated(mBroadcastID, UserData.getInstance(YTRecorder.this.ctx).getPrivacy());
                // Unqualified values such as mServerURL and mBroadcastID are the finished task's
                // results; the YTRecorder.this fields are the recorder's copies read by later
                // calls.
                YTRecorder.this.mLiveChatID = mLiveChatID;
                YTRecorder.this.channelID = channelID;
                YTRecorder.this.categories.clear();
                YTRecorder.this.categories.addAll(categories);
                YTRecorder.this.defaultCategory = defaultCategory;
                YTRecorder.this.videoID = mBroadcastID;
                YTRecorder.this.videoAccessToken = mVideoAccessToken;
                YTRecorder.this.streamURL = mServerURL;
                YTRecorder.this.streamURL2 = mServerURL2;
                YTRecorder.this.streamID = mStreamID;
                YTRecorder.this.mNeedTestStream = mNeedTestStream;
                if (userInfo != null) {
                    callback.userInfo(YTRecorder.this, userInfo.first, userInfo.second);
                }
                // Hands the receiver a short watch URL built from the new video ID, together with
                // the task's needLive flag.
                callback.broadcastReady(YTRecorder.this, "http://y2u.be/" + YTRecorder.this.videoID, needLive);
            }
        });
    }

    @Override
    public void stop() {
        SystemUtils.startTask(new YTFinishBroadcast(ctx, streamID, videoID) {
            @Override
            public void onPostExecute(Void aVoid) {
                ISocialCallback callback = YTRecorder.this.callback.get();
                if (callback == null) {
                    return;
                }
                // A failed finish is retried at once with the current IDs, with no delay or limit,
                // and the receiver hears nothing until an attempt succeeds.
                if (taskFailed) {
                    YTRecorder.this.stop();
                    return;
                }
                AnswersLogger.broadcastFinished(YTRecorder.this.videoID);
                // Clears the in-memory state and the saved broadcast data written by
                // saveBroadcastData.
                YTRecorder.this.cleanData();
                YTCreateBroadcast.deleteBroadcastData(YTRecorder.this.ctx);
                callback.broadcastStoped(YTRecorder.this);
            }
        });
    }

    @Override
    public void delete() {
        // Nothing was created on the server, so deletion is reported at once without a network
        // call.
        if (TextUtils.isEmpty(streamID) || TextUtils.isEmpty(videoID)) {
            ISocialCallback callback = this.callback.get();
            if (callback == null) {
                return;
            }
            callback.broadcastDeleted(this);
            return;
        }
        SystemUtils.startTask(new YTDeleteBroadcast(ctx, streamID, videoID) {
            @Override
            public void onPostExecute(Void aVoid) {
                ISocialCallback callback = YTRecorder.this.callback.get();
                if (callback == null) {
                    return;
                }
                // A failure is retried only while the device is connected; offline, it falls
                // through and is treated as deleted, so the local data is still cleared.
                if (taskFailed) {
                    if (NetworkUtils.isConnected(YTRecorder.this.ctx)) {
                        YTRecorder.this.delete();
                        return;
                    }
                }
                AnswersLogger.broadcastDeleted();
                YTRecorder.this.cleanData();
                YTCreateBroadcast.deleteBroadcastData(YTRecorder.this.ctx);
                callback.broadcastDeleted(YTRecorder.this);
            }
        });
    }

    @Override
    public void getStreamInfo(boolean background, boolean streamStarted) {
        // Only the first background poll opens the going-live window, so later background polls
        // keep the original start time and the server-switch flag.
        if (background) {
            if (!mGoingLive) {
                mGoingLive = true;
                mLiveServerSwitched = false;
                mGoingLiveStart = System.currentTimeMillis();
            }
            // Resetting the status makes the first result after a background resume count as a
            // change in the comparison below.
            mStreamStatus = STREAM_UNKNOWN_STATUS;
        }
        SystemUtils.startTask(new YTLiveChat(ctx, mLiveChatID) {
            @Override
            public void onPostExecute(Void aVoid) {
                if (mComments.isEmpty()) {
                    return;
                }
                ISocialCallback callback = YTRecorder.this.callback.get();
                if (callback == null) {
                    return;
                }
                callback.commentsReceived(mComments);
            }
        });
        // The non-short-circuit OR tells the task to check going live while either the call is a
        // background one or the window is still open.
        SystemUtils.startTask(new YTStreamStatus(ctx, background | mGoingLive, mNeedTestStream, streamID, videoID, mStreamStatus) {
            @Override
            public void onPostExecute(Void aVoid) {
                final long currentTime = System.currentTimeMillis();
                final ISocialCallback callback = YTRecorder.this.callback.get();
                if (callback == null) {
                    return;
                }
                // Once the task reports the broadcast live, clearing mGoingLive skips the timeout
                // and server-switch checks below on this and later polls.
                if (YTRecorder.this.mGoingLive && mLiveStarted) {
                    AnswersLogger.broadcastLive(YTRecorder.this.videoID);
                    YTRecorder.this.mGoingLive = false;
                    callback.broadcastStarted(YTRecorder.this, true);
                    FileLog.i(YTRecorder.TAG, "Broadcast started: " + TimeUnit.MILLISECONDS.toSeconds(currentTime - YTRecorder.this.mGoingLiveStart));
                }
                if (YTRecorder.this.mGoingLive) {
                    // Example: started at 0 ms and polled at 57000 ms gives 57000 > 56000, so
                    // failure is reported and the method returns before status and stats are
                    // stored.
                    if (currentTime - YTRecorder.this.mGoingLiveStart > LIVE_TIMEOUT) {
                        AnswersLogger.broadcastLiveTimeout(YTRecorder.this.videoID);
                        callback.broadcastStartFailed(YTRecorder.this, getContext().getString(R.string.connection_error), false);
                        return;
                    } else {
                        FileLog.i(YTRecorder.TAG, "Broadcast starting: " + (currentTime - YTRecorder.this.mGoingLiveStart) + "/" + LIVE_TIMEOUT);
                        // The outer field is compared with the task's result before it is
                        // overwritten, so the early poll only happens on a change to 0, not on
                        // every poll that stays at 0.
                        if (YTRecorder.this.mStreamStatus != this.mStreamStatus) {
                            YTRecorder.this.mStreamStatus = this.mStreamStatus;
                            // Active: polls again at once instead of waiting for the interval,
                            // then saves the stream and broadcast data so the broadcast can be
                            // restored later.
                            if (mStreamStatus == STREAM_ACTIVE) {
                                YTRecorder.this.getStreamInfo(background, streamStarted);
                                YTCreateBroadcast.saveBroadcastData(getContext(), mStreamID, mBroadcastID, YTRecorder.this.videoAccessToken, YTRecorder.this.mLiveChatID, YTRecorder.this.streamURL, YTRecorder.this.streamURL2);
                                return;
                            }
                        }
                        // Halfway through the timeout, ask once to try the other server.
                        if (!YTRecorder.this.mLiveServerSwitched && (currentTime - YTRecorder.this.mGoingLiveStart > (LIVE_TIMEOUT / 2))) {
                            YTRecorder.this.mLiveServerSwitched = true;
                            callback.broadcastStartTryAnotherServer(YTRecorder.this);
                        }
                    }
                }
                // Stored after the going-live checks so the change test above compared against the
                // previous poll's status.
                YTRecorder.this.mStreamStatus = this.mStreamStatus;
                YTRecorder.this.mStreamHealth = mStreamHealth;

                // Each delta counts only growth: a stored 10 and a new 15 gives 5, while a new 8
                // gives 0 but still replaces the stored count; a null result keeps the old count.
                long viewsDelta = 0;
                if (currentViewsCount != null) {
                    if (currentViewsCount.compareTo(YTRecorder.this.mViewsCount) == 1) {
                        viewsDelta = currentViewsCount.subtract(YTRecorder.this.mViewsCount).longValue();
                    }
                    YTRecorder.this.mViewsCount = currentViewsCount;
                }
                long likesDelta = 0;
                if (currentLikesCount != null) {
                    if (currentLikesCount.compareTo(YTRecorder.this.mLikeCount) == 1) {
                        likesDelta = currentLikesCount.subtract(YTRecorder.this.mLikeCount).longValue();
                    }
                    YTRecorder.this.mLikeCount = currentLikesCount;
                }
                long favsDelta = 0;
                if (currentFavsCount != null) {
                    if (currentFavsCount.compareTo(YTRecorder.this.mFavsCount) == 1) {
                        favsDelta = currentFavsCount.subtract(YTRecorder.this.mFavsCount).longValue();
                    }
                    YTRecorder.this.mFavsCount = currentFavsCount;
                }

                // Sent on every poll that gets this far, even when all three deltas are zero.
                callback.statsReceived(likesDelta, YTRecorder.this.mLikeCount, favsDelta, YTRecorder.this.mFavsCount, viewsDelta, YTRecorder.this.mViewsCount);
            }
        });
    }

    @Override
    public ArrayList<Pair<String, String>> getCategories() {
        // Sorts a copy by display name, the pair's second value, ignoring case, so "gaming" comes
        // before "Music" and the stored list keeps the server's order.
        final ArrayList<Pair<String, String>> alphabetizedCategories = new ArrayList<>(categories);
        Collections.sort(alphabetizedCategories, new Comparator<Pair<String, String>>() {
            public int compare(Pair<String, String> a, Pair<String, String> b) {
                return a.second.compareToIgnoreCase(b.second);
            }
        });
        return alphabetizedCategories;
    }

    @Override
    public String getDefaultCategory() {
        return defaultCategory;
    }

    @Override
    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
        // Title and category updates each send the whole snippet back, so they run one after the
        // other on the serial executor; in parallel the later one would restore the other's old value.
        new YTRename(ctx, videoID, this.broadcastName) {
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void setDefaultCategory(String categoryID) {
        // The choice is saved under YTCreateBroadcast.DEFAULT_CATEGORY_KEY in the default shared
        // preferences as well as being sent for the current video.
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        defaultCategory = categoryID;
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.putString(YTCreateBroadcast.DEFAULT_CATEGORY_KEY, defaultCategory);
        editor.apply();
        editor.commit();
        // Serial, like the rename, so that a title saved with the same OK is not overwritten.
        new YTChangeCategory(ctx, videoID, categoryID) {
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public long getStreamInfoInterval() {
        // 5 s while going live, 15 s while the stream is active but its health is not good, and 30
        // s otherwise.
        if (mGoingLive) {
            return TimeUnit.SECONDS.toMillis(5);
        }
        Log.i(TAG, "getStreamHealth()=" + getStreamHealth());
        if (mStreamStatus == STREAM_ACTIVE && getStreamHealth() != STREAM_HEALTH_GOOD) {
            return TimeUnit.SECONDS.toMillis(15);
        }
        return TimeUnit.SECONDS.toMillis(30);
    }

    @Override
    public void updatePrivacy() {
        // Sends the stored privacy setting for the current video with no result handling.
        SystemUtils.startTask(new YTUpdatePrivacy(ctx, videoID) {
        });
    }

    @Override
    public boolean updateStream() {
        // Returns false without starting anything when no recreation is needed; true means the
        // receiver later gets streamUpdated or a start failure.
        if (!YTAsyncTask.needRecreateStream()) {
            return false;
        }
        SystemUtils.startTask(new YTUpdateStream(ctx, streamID, videoID, streamURL, streamURL2) {
            @Override
            public void onPostExecute(Void aVoid) {
                ISocialCallback callback = YTRecorder.this.callback.get();
                if (callback == null) {
                    return;
                }
                // The RTMP check comes before the failure check, so an unreachable server is
                // reported even when the task also failed; any other failure retries, which asks
                // needRecreateStream again.
                if (!mCanConnectToRtmp) {
                    callback.broadcastStartFailed(YTRecorder.this, getContext().getString(R.string.youtube_rtmp_fail), false);
                    return;
                }
                if (taskFailed) {
                    YTRecorder.this.updateStream();
                    return;
                }
                FileLog.i(YTRecorder.TAG, "STREAM: " + YTRecorder.this.streamID + " => " + mStreamID);
                FileLog.i(YTRecorder.TAG, "RTMP: " + YTRecorder.this.streamURL + " => " + mServerURL);
                // Swaps in the new endpoint and stream ID, then saves them with the existing video
                // token and chat ID so restored data points at the new stream.
                YTRecorder.this.streamURL = mServerURL;
                YTRecorder.this.streamURL2 = mServerURL2;
                YTRecorder.this.streamID = mStreamID;
                YTCreateBroadcast.saveBroadcastData(getContext(), mStreamID, mBroadcastID, YTRecorder.this.videoAccessToken, YTRecorder.this.mLiveChatID, mServerURL, mServerURL2);
                callback.streamUpdated(YTRecorder.this);
            }
        });
        return true;
    }

    @Override
    public void finalize() throws Throwable {
        // Logs when the garbage collector finalizes the recorder, which shows when an instance is
        // released, then defers to the superclass.
        FileLog.i(TAG, "finalize");
        super.finalize();
    }
}
