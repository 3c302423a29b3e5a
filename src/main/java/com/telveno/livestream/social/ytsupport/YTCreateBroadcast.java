/*
 * Creates a YouTube live broadcast and binds an ingest stream to it on a background task, reusing
 * a broadcast saved by an earlier run when it is still live or ready. doInBackground sets up the
 * client, loads the channel and category data, then calls createBroadcastAndStream up to five
 * times. Each attempt first restores IDs and server URLs from default SharedPreferences, and a
 * broadcast that passes the RTMP test has its IDs saved back there. After success, two jobs go to
 * a shared cached thread pool: one deletes or completes other broadcasts recognized as the app's,
 * and one sets title, category and tag on the new video. Failures delete any half-made broadcast
 * and clear the saved data before retrying or stopping.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.telveno.livestream.R;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoCategorySnippet;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Creates broadcast on YouTube
 */
public class YTCreateBroadcast extends YTAsyncTask {

    public static final    String TAG                  = "YTCreateBroadcast";
    /**
     * Prefix of every preference key the static helpers read and write; the field name is appended
     * after an underscore.
     */
    public static final    String BROADCAST_DATA       = "BROADCAST_DATA";
    /**
     * Preference key holding the category ID that postCreateTask gives new videos; loadCategories
     * falls back to "22" when the key is absent.
     */
    public static final    String DEFAULT_CATEGORY_KEY = "YT_DEFAULT_CATEGORY_KEY";
    // prefix of stream names
    public static final    String STREAM_NAME          = "com.telveno.livestream";
    /**
     * Applied to the monitor stream of every new broadcast; mNeedTestStream is then read from the
     * server's reply, not from this constant.
     */
    public static final    boolean      NEED_MONITOR_STREAM   = false;
    // offset of the scheduled start time
    public static final    long         FUTURE_DATE_OFFSET_MILLIS = TimeUnit.SECONDS.toMillis(90);
    /**
     * Static, so one cached pool is shared by every instance; cleanup and post-creation jobs run
     * here and may still be running after doInBackground returns.
     */
    public static final    ExecutorService executor          = Executors.newCachedThreadPool();
    /**
     * Pairs of (category ID, localized title), cleared and refilled by loadCategories from the
     * preference cache or from the API.
     */
    public final           ArrayList<Pair<String, String>> categories = new ArrayList<>();
    /**
     * Pair of (channel title, avatar URL) from getUserInfo, or null when no channel with both was
     * found; only set when channelID was empty at the start of doInBackground.
     */
    public                 Pair<String, String> userInfo;
    public String mStreamID           = null; // ID of live stream
    public String mBroadcastID        = null; // ID of broadcast on YouTube
    /**
     * A random UUID made for each new broadcast and saved with its IDs; a reused broadcast keeps
     * the restored value.
     */
    public String mVideoAccessToken   = null;

    public String mLiveChatID       = null;
    /**
     * Set by the RTMP test for a new broadcast, or directly to true when a saved one is live or
     * ready; doInBackground also sets it true after an IO or other failure.
     */
    public boolean mCanConnectToRtmp = false;
    // servers addresses
    public String  mServerURL               = null;
    /**
     * Both URLs must be non-empty for saved data to count; either one empty discards the whole
     * saved set.
     */
    public String  mServerURL2              = null;
    /**
     * Cleared when a saved broadcast is reused; for a new one it takes the monitor-stream flag the
     * server returns.
     */
    public boolean mNeedTestStream          = true;
    public String  errorMessage; // extra information describes what happens
    public String channelID;
    public String  broadcastName;
    public String  defaultCategory;
    /**
     * True only when a reused broadcast was already in the live state; reset at the start of each
     * attempt.
     */
    public boolean needLive = false;
    // read only, used as information
    public boolean limitReached;

    /**
     * An empty channelID makes doInBackground look the channel up through getUserInfo.
     */
    public YTCreateBroadcast(Context context, String broadcastName, String channelID) {
        super(context);
        this.broadcastName = broadcastName;
        this.channelID = channelID;
    }

    public static void removeData(SharedPreferences.Editor editor, String key) {
        editor.remove(BROADCAST_DATA + "_" + key);
    }

    /**
     * A key is the prefix, an underscore and the name, so "mStreamID" becomes
     * "BROADCAST_DATA_mStreamID"; a missing key reads as an empty string, which callers treat as
     * absent.
     */
    public static String getData(SharedPreferences preferences, String key) {
        return preferences.getString(BROADCAST_DATA + "_" + key, "");
    }

    public static void putData(SharedPreferences.Editor editor, String key, String value) {
        editor.putString(BROADCAST_DATA + "_" + key, value);
    }

    /**
     * For example, cdnFormat "720p" gives "com.telveno.livestream_720p".
     */
    public static String getStreamName(String cdnFormat) {
        return  STREAM_NAME + "_" + cdnFormat;
    }

    /**
     * True when the description contains the app's youtube_uploaded_via_url string; cleanup uses
     * this as the first, request-free test for broadcasts made by this app.
     */
    private boolean checkDescription(String desc) {
        return desc != null && !TextUtils.isEmpty(desc) && desc.contains(getContext().getString(R.string.youtube_uploaded_via_url));
    }

    /**
     * Second test for the app's broadcasts. It fetches the video snippet with one more API call
     * and matches any tag that starts with the app name, the form postCreateTask writes. If no tag
     * matches, it falls back to the description test. Any exception counts as no match.
     */
    private boolean checkForAppTag(String id) {
        String name = getContext().getString(R.string.app_name);
        boolean res = false;
        // check if tag set
        VideoSnippet video = findVideo(id);
        // findVideo gives null when the request fails or finds no video, so the broadcast is not
        // treated as the app's.
        if (video == null) {
            return false;
        }
        try {
            List<String> tags = video.getTags();
            if (tags != null && !tags.isEmpty()) {
                for (String tag : tags) {
                    if (tag.startsWith(name)) {
                        res = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        if (!res) {
            try {
                res = checkDescription(video.getDescription());
            } catch (Throwable ignore) {
            }
        }

        return res;
    }

    /**
     * Removes the keys saveBroadcastData writes together with several other BROADCAST_DATA keys,
     * committing the edit.
     */
    public static void deleteBroadcastData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        removeData(ed, "mLastVideoTitle");
        removeData(ed, "mLastCdnFormat");
        removeData(ed, "mLastVideoPrivacy");
        removeData(ed, "mStreamID");
        removeData(ed, "mBroadcastID");
        removeData(ed, "mVideoAccessToken");
        removeData(ed, "mLiveChatID");
        removeData(ed, "mStreamName");
        removeData(ed, "mStreamName2");
        removeData(ed, "mServerURL");
        removeData(ed, "mServerURL2");
        ed.apply();
        ed.commit();
    }

    /**
     * Restores the six saved fields. If either server URL is empty, the set is unusable: the
     * fields go back to null, the preferences are cleared and false is returned. True only means
     * the data looks complete, not that the broadcast still exists on the server.
     */
    private boolean check4UnfinishedBroadcast() {
        SharedPreferences      sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        mStreamID = getData(sp, "mStreamID");
        mBroadcastID = getData(sp, "mBroadcastID");
        mVideoAccessToken = getData(sp, "mVideoAccessToken");
        mLiveChatID = getData(sp, "mLiveChatID");
        mServerURL = getData(sp, "mServerURL");
        mServerURL2 = getData(sp, "mServerURL2");
        if (TextUtils.isEmpty(mServerURL) ||
                TextUtils.isEmpty(mServerURL2)) {
            mStreamID = null;
            mBroadcastID = null;
            mVideoAccessToken = null;
            mLiveChatID = null;
            mServerURL = null;
            mServerURL2 = null;
            deleteBroadcastData(getContext());
            return false;
        }
        return true;
    }

    /**
     * A saved broadcast is reused without creating anything when it is still bound to the saved
     * stream and is live or ready. Otherwise it is deleted (unless already complete) and the saved
     * data is cleared; then a new broadcast is inserted, a stream is created and bound, and the
     * ingest URLs are tested. API errors propagate to doInBackground, which deletes whatever
     * mBroadcastID and mStreamID then name.
     */
    private void createBroadcastAndStream() throws IOException {
        // Reset on every attempt; only the reuse path below sets it true.
        needLive = false;
        boolean completed = false;
        if (check4UnfinishedBroadcast()) {
            // if broadcast is ready for streaming, reuse it
            YouTube.LiveBroadcasts.List savedList = mYoutube.liveBroadcasts().list("status,contentDetails");
            // The field mask limits the reply to the bound stream ID and lifecycle status, the two
            // values the reuse decision needs.
            savedList.setFields("items(contentDetails/boundStreamId,status/lifeCycleStatus)");
            savedList.setId(mBroadcastID);
            savedList.setPrettyPrint(false);
            LiveBroadcastListResponse response = savedList.execute();
            List<LiveBroadcast>       items    = response.getItems();
            String status = null;
            if (items != null && !items.isEmpty()) {
                LiveBroadcast broadcast = items.get(0);
                // A broadcast bound to a different stream is not reused, and status stays null.
                if (broadcast.getContentDetails().getBoundStreamId().equalsIgnoreCase(mStreamID)) {
                    status = broadcast.getStatus().getLifeCycleStatus();
                    // Live or ready means data can be sent at once, so the restored URLs are kept
                    // and the RTMP test is skipped; needLive marks a broadcast that is already on
                    // air.
                    if (status.equalsIgnoreCase("live") || status.equalsIgnoreCase("ready")) {
                        mCanConnectToRtmp = true;
                        mNeedTestStream = false;
                        needLive = status.equalsIgnoreCase("live");
                        return;
                    } else if (status.equalsIgnoreCase("complete")) {
                        // A completed broadcast is left on the server; only the saved data is
                        // dropped below.
                        completed = true;
                    }
                }
            } else {
                FileLog.e(TAG, "check4UnfinishedBroadcast STREAM NOT FOUND");
            }
            if (!completed) {
                // The log tag carries the last status seen, for example
                // "YTCreateBroadcast.created", or has no suffix when the broadcast was missing or
                // bound to another stream.
                YTAsyncTask.deleteBroadcast(TAG + (TextUtils.isEmpty(status) ? "" : ("." + status)), mYoutube, mBroadcastID, mStreamID);
            }
            deleteBroadcastData(getContext());
        }

        // broadcast
        LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
        broadcastSnippet.setTitle(broadcastName);
        broadcastSnippet.setDescription(getDefaultBroadcastDescription());
        setBroadcastTime(broadcastSnippet);
        LiveBroadcastStatus status = new LiveBroadcastStatus();
        // Privacy is the user's stored setting.
        status.setPrivacyStatus(UserData.getInstance(getContext()).getPrivacy().getValue());
        LiveBroadcastContentDetails details = new LiveBroadcastContentDetails();
        // Auto start lets the broadcast go live when data arrives on the bound stream; recording
        // from start, DVR and low latency are also switched on.
        details.setEnableAutoStart(true);
        details.setRecordFromStart(true);
        details.setEnableDvr(true);
        details.setEnableLowLatency(true);
        MonitorStreamInfo info = details.getMonitorStream();
        // A freshly built details object has no monitor stream, so one is created; monitoring
        // follows NEED_MONITOR_STREAM with no broadcast delay.
        if (info == null) {
            info = new MonitorStreamInfo();
        }
        info.setEnableMonitorStream(NEED_MONITOR_STREAM);
        info.setBroadcastStreamDelayMs(0L);
        details.setMonitorStream(info);
        // create broadcast
        LiveBroadcast broadcast = new LiveBroadcast();
        broadcast.setSnippet(broadcastSnippet);
        broadcast.setStatus(status);
        broadcast.setContentDetails(details);
        YouTube.LiveBroadcasts.Insert broadcastInsert = mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast);
        broadcastInsert.setPrettyPrint(false);
        LiveBroadcast newBroadcast = broadcastInsert.execute();
        // Kept at once, so that a failure below deletes the new broadcast, and its stream once
        // there is one, instead of what an earlier run left in these fields.
        mBroadcastID = newBroadcast.getId();
        mStreamID = null;
        // Taken from the server's reply, not from NEED_MONITOR_STREAM.
        mNeedTestStream = newBroadcast.getContentDetails().getMonitorStream().getEnableMonitorStream();

        // create stream
        LiveStream newStream = createLiveStream(
                UserData.getInstance(getContext()).getResolution().getCDN(),
                false).execute();
        // Stored before binding, so a failed bind deletes the stream along with the broadcast.
        mStreamID = newStream.getId();

        // bind stream to video
        YouTube.LiveBroadcasts.Bind bindBroadcast = mYoutube.liveBroadcasts().bind(newBroadcast.getId(), "id,snippet,contentDetails");
        bindBroadcast.setStreamId(newStream.getId());
        bindBroadcast.setPrettyPrint(false);
        LiveBroadcast returnedBroadcast = bindBroadcast.execute();

        // Set broadcast data
        mBroadcastID = returnedBroadcast.getId();
        // A new random token for each created broadcast.
        mVideoAccessToken = UUID.randomUUID().toString();
        mLiveChatID = returnedBroadcast.getSnippet().getLiveChatId();
        // The test receives the current URLs and flag together with the new stream's ingestion
        // info; its result and the URLs it settles on replace the fields.
        YTRtmpTest rtmpTest = new YTRtmpTest(mServerURL, mServerURL2, mCanConnectToRtmp, newStream.getCdn().getIngestionInfo());
        mCanConnectToRtmp = rtmpTest.testConnection();
        mServerURL = rtmpTest.mServerURL;
        mServerURL2 = rtmpTest.mServerURL2;
        // Only a passing test saves the broadcast for reuse. A failing one deletes broadcast and
        // stream at once and returns normally, so doInBackground ends without a retry.
        if (mCanConnectToRtmp) {
            FileLog.i(TAG, "video id " + mBroadcastID);
            FileLog.i(TAG, "stream id " + mStreamID);
            FileLog.i(TAG, "live chat id " + mLiveChatID);
            saveBroadcastData();
        } else {
            FileLog.i(TAG, "RTMP test failed, delete stream");
            YTAsyncTask.deleteBroadcast(TAG + ".RTMP_FAIL", mYoutube, mBroadcastID, mStreamID);
            deleteBroadcastData(getContext());
        }
    }

    /**
     * Queues cleanUpTask on the shared pool so doInBackground does not wait for it; a rejected
     * submission skips the cleanup.
     */
    private void cleanUpStreams() {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    cleanUpTask();
                }
            });
        } catch (Throwable ignore) {
            // rejected execution
        }
    }

    /**
     * Two passes, each over at most ten event broadcasts and each skipping mBroadcastID. Upcoming
     * ones that are created or ready, not recording and recognized as the app's are deleted;
     * active ones recognized as the app's are moved to complete. Each pass catches its own errors,
     * so a failed first pass still lets the second run. Counts go to AnswersLogger only when
     * something matched.
     */
    private void cleanUpTask() {
        FileLog.i(TAG, "CleanUpTask started");
        // clean up task
        String err;
        // 1. Delete non finished
        int match = 0;
        int good  = 0;
        int bad   = 0;
        // err names the pass in the exception report.
        err = "cleanup1Exception";
        try {
            YouTube.LiveBroadcasts.List upcomingList = mYoutube.liveBroadcasts().list("id,snippet,status");
            upcomingList.setFields("items(id,snippet/description,status(lifeCycleStatus,recordingStatus))");
            upcomingList.setBroadcastStatus("upcoming");
            upcomingList.setBroadcastType("event");
            upcomingList.setMaxResults(10L);
            upcomingList.setPrettyPrint(false);
            LiveBroadcastListResponse response = upcomingList.execute();
            List<LiveBroadcast>       items    = response.getItems();
            for (LiveBroadcast broadcast : items) {
                if (broadcast.getId().equalsIgnoreCase(mBroadcastID)) {
                    continue;
                }
                String  lifecycle  = broadcast.getStatus().getLifeCycleStatus();
                String  recording  = broadcast.getStatus().getRecordingStatus();
                String  desc       = broadcast.getSnippet().getDescription();
                boolean descFit = checkDescription(desc);

                // Lifecycle and recording are checked before the app tests, so the extra video
                // request in checkForAppTag is made only for idle broadcasts whose description did
                // not match.
                if (("created".equalsIgnoreCase(lifecycle) || "ready".equalsIgnoreCase(lifecycle)) &&
                        "notRecording".equalsIgnoreCase(recording) &&
                        (descFit || checkForAppTag(broadcast.getId()))) {
                    match++;
                    // delete broadcast
                    if (YTAsyncTask.deleteBroadcast(TAG + "." + recording + "-" + lifecycle, mYoutube, broadcast.getId(), null)) {
                        good++;
                    } else {
                        bad++;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            FileLog.e(TAG, "cleanup1 EXCEPTION " + t.toString());
            AnswersLogger.exception(err, t);
        }
        if (match > 0) {
            AnswersLogger.cleanUp("Delete", match, good, bad);
        }

        // bad is not reset because the second pass counts its failures in finishError.
        match = 0;
        good = 0;
        // 2. Finish active broadcasts
        err = "cleanup2Exception";
        int finishError = 0;
        try {
            YouTube.LiveBroadcasts.List activeList = mYoutube.liveBroadcasts().list("id,snippet,status");
            activeList.setFields("items(id,snippet/description,status(lifeCycleStatus,recordingStatus))");
            activeList.setBroadcastStatus("active");
            activeList.setBroadcastType("event");
            activeList.setMaxResults(10L);
            activeList.setPrettyPrint(false);
            LiveBroadcastListResponse response = activeList.execute();
            List<LiveBroadcast>       items    = response.getItems();
            for (LiveBroadcast broadcast : items) {
                if (broadcast.getId().equalsIgnoreCase(mBroadcastID)) {
                    continue;
                }
                String  lifecycle  = broadcast.getStatus().getLifeCycleStatus();
                String  recording  = broadcast.getStatus().getRecordingStatus();
                String  desc       = broadcast.getSnippet().getDescription();
                boolean descFit = checkDescription(desc);

                // Unlike the first pass, any lifecycle and recording state qualifies once the
                // broadcast is recognized.
                if ((descFit || checkForAppTag(broadcast.getId()))) {
                    match++;
                    // finish broadcast
                    try {
                        // A transition to complete ends the broadcast; a failure is counted and
                        // the loop moves on to the next one.
                        YouTube.LiveBroadcasts.Transition trans = mYoutube.liveBroadcasts().transition("complete", broadcast.getId(), "id");
                        trans.setPrettyPrint(false);
                        trans.execute();
                        good++;
                    } catch (Throwable e) {
                        FileLog.e(TAG, "finish broadcast EXCEPTION " + e.toString());
                        finishError++;
                    }
                }
            }
        } catch (Throwable t) {
            FileLog.e(TAG, "cleanup2 EXCEPTION " + t.toString());
            AnswersLogger.exception(err, t);
        }

        if (match > 0) {
            AnswersLogger.cleanUp("Finish", match, good, finishError);
        }
        FileLog.i(TAG, "cleanUpTask DONE");
    }

    /**
     * Gives createBroadcastAndStream up to five attempts. Auth errors and HTTP 403 replies stop at
     * once with errorMessage set. Other JSON errors, IO errors and any other Throwable delete what
     * the attempt made, clear the saved data and retry after one second. Every exit clears
     * taskFailed.
     */
    @Override
    public Void doInBackground(Void... params) {
        if (!initYT()) {
            return null;
        }
        if (TextUtils.isEmpty(channelID)) {
            // Fills channelID and userInfo only when no channel was given.
            userInfo = getUserInfo();
        }
        loadCategories();
        limitReached = false;

        for (int retry = 0; retry < 5; retry++) {
            try {
                createBroadcastAndStream();
                // A failed RTMP test also reaches break, so it is not retried; saving and the
                // follow-up jobs happen only when the test passed or a saved broadcast was reused.
                if (mCanConnectToRtmp) {
                    saveBroadcastData();
                    cleanUpStreams();
                    postCreationTasks();
                }
                break;
            } catch (UserRecoverableAuthIOException authException) {
                FileLog.e(TAG, "createBroadcast UserRecoverableAuthIOException " + authException.toString());
                // delete already created broadcast or stream
                if (!TextUtils.isEmpty(mBroadcastID)) {
                    YTAsyncTask.deleteBroadcast(TAG + ".UserRecoverableAuthIOException", mYoutube, mBroadcastID, mStreamID);
                }
                deleteBroadcastData(getContext());
                // The message comes from the exception, and the attempt is not retried.
                errorMessage = authException.getMessage();
                taskFailed = false;
                return null;
            } catch (GoogleJsonResponseException e) {
                // delete already created broadcast or stream
                if (!TextUtils.isEmpty(mBroadcastID)) {
                    YTAsyncTask.deleteBroadcast(TAG + ".GoogleJsonResponseException", mYoutube, mBroadcastID, mStreamID);
                }
                deleteBroadcastData(getContext());
                FileLog.e(TAG, "createBroadcast GoogleJsonResponseException " + e.toString());
                GoogleJsonError details = e.getDetails();
                if (details != null) {
                    errorMessage = details.getMessage();
                }
                // A 403 is never retried. The first reason that matches a known case picks the
                // user message: "dailyLimitExceeded" sets limitReached and the limit_reached text.
                // Unknown reasons keep the server's message.
                if (e.getStatusCode() == 403) {
                    try {
                        for (GoogleJsonError.ErrorInfo errorInfo : details.getErrors()) {
                            if ("insufficientLivePermissions".equalsIgnoreCase(errorInfo.getReason())
                                    || "dailyLimitExceeded".equalsIgnoreCase(errorInfo.getReason())) {
                                limitReached = true;
                                errorMessage = getContext().getString(R.string.limit_reached);
                                break;
                            } else if ("livePermissionBlocked".equalsIgnoreCase(errorInfo.getReason())) {
                                errorMessage = getContext().getString(R.string.live_not_enabled);
                                break;
                            } else if ("liveStreamingNotEnabled".equalsIgnoreCase(errorInfo.getReason())) {
                                AnswersLogger.streamingNotEnabled();
                                errorMessage = getContext().getString(R.string.live_not_enabled);
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        FileLog.e(TAG, "handle GoogleJsonResponseException EXCEPTION " + t.toString());
                    }
                    taskFailed = false;
                    return null;
                } else {
                    // Other HTTP errors are retried; on the fifth attempt (retry 4) the task
                    // returns with mCanConnectToRtmp true and the server message kept.
                    if (retry == 4) {
                        mCanConnectToRtmp = true;
                        taskFailed = false;
                        return null;
                    }
                    sleepBeforeRetry();
                }
            } catch (IOException e) {
                if (!TextUtils.isEmpty(mBroadcastID)) {
                    YTAsyncTask.deleteBroadcast(TAG + ".IOException", mYoutube, mBroadcastID, mStreamID);
                }
                deleteBroadcastData(getContext());
                // Set true before the retry; a later attempt overwrites it from the RTMP test or
                // the reuse check.
                mCanConnectToRtmp = true;
                FileLog.e(TAG, "createBroadcast IOException " + e.toString());
                sleepBeforeRetry();
            } catch (Throwable t) {
                if (!TextUtils.isEmpty(mBroadcastID)) {
                    YTAsyncTask.deleteBroadcast(TAG + ".Throwable", mYoutube, mBroadcastID, mStreamID);
                }
                deleteBroadcastData(getContext());
                mCanConnectToRtmp = true;
                FileLog.e(TAG, "createBroadcast Throwable " + t.toString());
                sleepBeforeRetry();
            }
        }

        // Reached after a success or after five IO or other failures; either way errorMessage ends
        // null.
        errorMessage = null;
        taskFailed = false;
        return null;
    }

    /**
     * Worked example: a getGoogleTime of 1,000,000 ms gives a scheduled start of 1,090,000 ms, 90
     * seconds later.
     */
    private void setBroadcastTime(LiveBroadcastSnippet snippet) {
        // proposed start time is Google time + offset
        long curTime        = SystemUtils.getGoogleTime();
        long scheduledStart = curTime + FUTURE_DATE_OFFSET_MILLIS;
        Date startDate      = new Date();
        startDate.setTime(scheduledStart);
        DateTime startTime = new DateTime(startDate);
        snippet.setScheduledStartTime(startTime);
    }

    /**
     * Returns the snippet of the first video listed for the ID, or null on any failure, including
     * an empty list where get(0) throws.
     */
    private VideoSnippet findVideo(String id) {
        try {
            VideoListResponse        rs     = mYoutube.videos().list("snippet").setFields("items/snippet").setId(id).setPrettyPrint(false).execute();
            List<Video>              videos = rs.getItems();
            return videos.get(0).getSnippet();
        } catch (Throwable t) {
            FileLog.e(TAG, "EXCEPTION " + t.toString());
            return null;
        }
    }

    /**
     * A channel ID already stored in UserData returns the stored name and avatar with no request.
     * Otherwise the user's own channels are listed, and the first with a default, medium or high
     * thumbnail URL, tried in that order, supplies name and avatar; both are stored only when
     * non-empty. channelID is overwritten by every channel visited, even when null is returned.
     */
    private Pair<String, String> getUserInfo() {
        String userName = null;
        channelID = UserData.getInstance(getContext()).getYTChannelID();
        if (!TextUtils.isEmpty(channelID)) {
            return new Pair<>(UserData.getInstance(getContext()).getYTUserName(), UserData.getInstance(getContext()).getYTUserAvatar());
        }

        try {
            YouTube.Channels.List      request  = mYoutube.channels().list("snippet").setMine(true);
            request.setFields("items(id,snippet/thumbnails,snippet/title)");
            request.setPrettyPrint(false);
            ChannelListResponse        rs       = request.execute();
            List<Channel>              channels = rs.getItems();
            String                     iconURI = null;
            for (Channel channel : channels) {
                channelID = channel.getId();
                ChannelSnippet     snippet          = channel.getSnippet();
                userName = snippet.getTitle();
                ThumbnailDetails   thumbnails       = snippet.getThumbnails();
                Thumbnail          thumbnail        = thumbnails.getDefault();
                if (thumbnail == null ||
                        TextUtils.isEmpty(thumbnail.getUrl())) {
                    thumbnail = thumbnails.getMedium();
                    if (thumbnail == null ||
                            TextUtils.isEmpty(thumbnail.getUrl())) {
                        thumbnail = thumbnails.getHigh();
                        if (thumbnail == null ||
                                TextUtils.isEmpty(thumbnail.getUrl())) {
                            // A channel with no usable thumbnail is skipped, but its ID and title
                            // stay set if no later channel qualifies.
                            continue;
                        }
                    }
                }
                iconURI = thumbnail.getUrl();
                break;
            }

            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(iconURI)) {
                UserData.getInstance(getContext()).setYTChannelID(channelID);
                UserData.getInstance(getContext()).setYTUserName(userName);
                UserData.getInstance(getContext()).setYTUserAvatar(iconURI);
                return new Pair<>(userName, iconURI);
            }
        } catch (Throwable t) {
            FileLog.e(TAG, "getUserInfo Throwable " + t.toString());
        }

        return null;
    }

    /**
     * Reads a contiguous run of cached pairs for the device locale; for index 0 in German/Germany
     * the keys are "cat_0_de_DE_id" and "cat_0_de_DE_name", and reading stops at the first index
     * missing either. Only when nothing is cached does it query the API, first in the device
     * locale and then once in en/US. It keeps the assignable categories and caches them under the
     * device-locale keys.
     */
    private void loadCategories() {
        categories.clear();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        Locale locale = getContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        int count = 0;
        while (true) {
            String prefix = "cat_" + count + "_" + language + "_" + country + "_";
            String id = sp.getString(prefix + "id", "");
            if (TextUtils.isEmpty(id)) {
                break;
            }
            String name = sp.getString(prefix + "name", "");
            if (TextUtils.isEmpty(name)) {
                break;
            } else {
                categories.add(new Pair<>(id, name));
            }
            count++;
        }

        // Read on every call, including when the list came from the cache.
        defaultCategory = sp.getString(DEFAULT_CATEGORY_KEY, "22");

        if (!categories.isEmpty()) {
            return;
        }

        String requestLanguage = language;
        String requestCountry = country;
        for (int i = 0; i < 2; i++) {
            try {
                YouTube.VideoCategories.List      categoriesListRequest = mYoutube.videoCategories().list("snippet");
                categoriesListRequest.setPrettyPrint(false);
                categoriesListRequest.setHl(requestLanguage);
                categoriesListRequest.setRegionCode(requestCountry);
                categoriesListRequest.setFields("items(id,snippet(assignable,title))");
                VideoCategoryListResponse         rs         = categoriesListRequest.execute();
                List<VideoCategory>               items      = rs.getItems();
                for (VideoCategory item : items) {
                    VideoCategorySnippet snippet = item.getSnippet();
                    // Categories that cannot be assigned to a video are left out.
                    if (snippet == null || !snippet.getAssignable()) {
                        continue;
                    }
                    String id = item.getId();
                    categories.add(new Pair<>(id, snippet.getTitle()));
                }
                // A non-empty reply ends the loop even if none of its items were assignable; an
                // empty reply or a JSON error falls through to the en/US retry.
                if (!items.isEmpty()) {
                    break;
                }
            } catch (GoogleJsonResponseException e) {
                FileLog.e(TAG, "getVideoCategories GoogleJsonResponseException " + e.toString());
            } catch (Throwable t) {
                FileLog.e(TAG, "getVideoCategories Throwable " + t.toString());
                // Any other failure gives up without the second try.
                break;
            }
            // retry with default locale
            requestLanguage = "en";
            requestCountry = "US";
        }
        SharedPreferences.Editor ed = sp.edit();
        for (int i = 0; i < categories.size(); i++) {
            // Saved under the device locale even when the titles came from the en/US request, so
            // the next load finds them with no request.
            String prefix = "cat_" + i + "_" + language + "_" + country + "_";
            ed.putString(prefix + "id", categories.get(i).first);
            ed.putString(prefix + "name", categories.get(i).second);
        }
        ed.apply();
        ed.commit();
    }

    /**
     * Queues postCreateTask on the shared pool; a rejected submission skips the update.
     */
    private void postCreationTasks() {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    postCreateTask();
                }
            });
        } catch (Throwable ignore) {
            //rejected execution
        }
    }

    /**
     * Updates only the snippet of the video whose ID is mBroadcastID, setting the title, the
     * default description, defaultCategory and one tag that starts with the app name, which
     * checkForAppTag looks for in later cleanups. Errors are logged and reported, not thrown.
     */
    public void postCreateTask() {
        // set tags and category
        String err = "postCreation";
        try {
            VideoStatus videoStatus = new VideoStatus(); // we don't need it
            videoStatus.setPrivacyStatus(UserData.getInstance(getContext()).getPrivacy().getValue());
            Video                          updateVideo      = new Video();
            VideoSnippet                   snippet          = new VideoSnippet();
            snippet.setTitle(broadcastName);
            snippet.setDescription(getDefaultBroadcastDescription());
            snippet.setCategoryId(defaultCategory);
            List<String> tags = Collections.singletonList(getContext().getString(R.string.app_name) + " 1.19.0606");
            snippet.setTags(tags);
            // We will update only snippet, the rest will be implied.
            updateVideo.setId(mBroadcastID);
            updateVideo.setSnippet(snippet);
            YouTube.Videos.Update updateVideos = mYoutube.videos().update("snippet", updateVideo);
            updateVideos.setPrettyPrint(false);
            Video returnedVideo = updateVideos.execute();
        } catch (Throwable t) {
            FileLog.e(TAG, "postCreationTasks EXCEPTION " + t.toString());
            AnswersLogger.exception(err, t);
        }

        FileLog.i(TAG, "postCreateTask DONE");
    }

    /**
     * Writes the six fields that check4UnfinishedBroadcast restores, each under its BROADCAST_DATA
     * key.
     */
    public static void saveBroadcastData(Context context, String streamID, String broadcastID, String videoAccessToken, String liveChatID, String serverURL, String serverURL2) {
        SharedPreferences      sp       = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        putData(ed, "mStreamID", streamID);
        putData(ed, "mBroadcastID", broadcastID);
        putData(ed, "mVideoAccessToken", videoAccessToken);
        putData(ed, "mLiveChatID", liveChatID);
        putData(ed, "mServerURL", serverURL);
        putData(ed, "mServerURL2", serverURL2);
        ed.apply();
        ed.commit();
    }

    /**
     * Waits one second between attempts; an interruption ends the wait early, is not rethrown and
     * leaves the thread's interrupt status cleared.
     */
    public static void sleepBeforeRetry() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Saves this instance's current fields; called after a passing RTMP test and again by
     * doInBackground once the attempt succeeds.
     */
    private void saveBroadcastData() {
        saveBroadcastData(getContext(), mStreamID, mBroadcastID, mVideoAccessToken, mLiveChatID, mServerURL, mServerURL2);
    }
}
