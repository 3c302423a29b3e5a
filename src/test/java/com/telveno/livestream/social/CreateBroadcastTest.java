/*
 * Checks what signing in to YouTube produces: one broadcast that is created, bound to its stream,
 * moved to ready and saved in the default shared preferences, with the channel's name and avatar
 * shown and the video tagged and given a category. Other tests cover reuse of a saved broadcast
 * across launches, clean-up once the saved data is gone, and a failed bind that is retried. Three
 * more failures end in a dialog: the daily limit, live streaming not enabled and an unreachable
 * ingest. Each test sets up the server through yt before signing in and waits with host.runUntil
 * for the app's background calls.
 */
package com.telveno.livestream.social;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;

import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStream;
import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.host.youtube.YouTubeStandIn;
import com.telveno.livestream.social.ytsupport.YTCreateBroadcast;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Job 5: the broadcast is created when signed in. */
@RunWith(RobolectricTestRunner.class)
public class CreateBroadcastTest extends YouTubeTestBase {
    @Test
    public void theBroadcastIsCreatedBoundTestedAndSavedWithTheChannelShown() {
        // The title is set before ready() so that the first sign-in reads it.
        yt.setChannelTitle("Ada Lovelace");
        LiveStreamActivity a = ready();
        YTRecorder r = (YTRecorder) a.mRecorder;
        assertEquals(1, yt.broadcasts().size());
        LiveBroadcast b = yt.broadcast(r.videoID);
        assertEquals("ready", b.getStatus().getLifeCycleStatus());
        // Binding is verified from the server's record of the broadcast rather than from the
        // recorder's own fields.
        assertEquals(r.streamID, b.getContentDetails().getBoundStreamId());
        // The stream URLs are the ingest's, which the RTMP test reached.
        LiveStream s = yt.stream(r.streamID);
        // The two URLs may come back in either order, so they are compared as sets. Each one is
        // the primary or backup ingest address followed by a slash and the stream name.
        String name = "/" + s.getCdn().getIngestionInfo().getStreamName();
        assertEquals(new HashSet<>(Arrays.asList(YouTubeStandIn.INGEST + name, YouTubeStandIn.INGEST_BACKUP + name)),
                new HashSet<>(Arrays.asList(r.streamURL, r.streamURL2)));
        // These three preference keys hold the IDs and URL that the reuse test below relies on.
        assertEquals(r.videoID, saved("mBroadcastID"));
        assertEquals(r.streamID, saved("mStreamID"));
        assertEquals(r.streamURL, saved("mServerURL"));
        // The channel's name and picture in the user frame.
        assertEquals(View.VISIBLE, a.mUserInfo.getVisibility());
        assertEquals("Ada Lovelace", a.mUserInfo.mUserName.getText().toString());
        assertEquals("Ada Lovelace", UserData.getInstance(app).getYTUserName());
        // The avatar arrives in the background; the wait ends once a bitmap 88 pixels wide is set.
        host.runUntil("avatar", 10000, () -> a.mUserInfo.mUserImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) a.mUserInfo.mUserImage.getDrawable()).getBitmap().getWidth() == 88);
        // The assignable categories, by name.
        List<String> categories = new ArrayList<>();
        for (Pair<String, String> c : r.getCategories()) categories.add(c.second);
        // The comparison is ordered, so getCategories must return exactly these seven names in
        // this sequence.
        assertEquals(Arrays.asList("Education", "Entertainment", "Film & Animation", "Gaming", "Music", "People & Blogs", "Sports"), categories);
        // After creation the video gets the app's tag and the default category.
        host.runUntil("video tagged", 10000, () -> yt.video(r.videoID).getSnippet().getTags() != null);
        // Only the first tag is checked, and only for a prefix equal to the app's name.
        assertTrue(yt.video(r.videoID).getSnippet().getTags().get(0).startsWith(app.getString(R.string.app_name)));
        assertEquals("22", yt.video(r.videoID).getSnippet().getCategoryId());
    }

    @Test
    public void anEarlierBroadcastIsReusedWhileSavedAndCleanedUpOnceNot() {
        // The second launch finds the saved IDs and takes over the same broadcast instead of
        // creating another, so the count stays at one.
        String earlier = ready().mRecorder.videoID;
        // The app starts again while the earlier broadcast waits, ready and saved.
        LiveStreamActivity second = host.launch();
        awaitState(second, UIState.READY_TO_BROADCAST);
        assertEquals(earlier, second.mRecorder.videoID);
        assertEquals(1, yt.broadcasts().size());
        // Without the saved data a new one is made and the earlier one cleaned up.
        YTCreateBroadcast.deleteBroadcastData(app);
        LiveStreamActivity third = host.launch();
        awaitState(third, UIState.READY_TO_BROADCAST);
        assertNotEquals(earlier, third.mRecorder.videoID);
        // Deletion of the earlier broadcast is awaited on its own, after the new activity has
        // reached ready.
        host.runUntil("earlier one deleted", 10000, () -> yt.broadcast(earlier) == null);
        assertEquals(1, yt.broadcasts().size());
    }

    @Test
    public void aBroadcastWhoseStreamCannotBeBoundIsDeletedWithItsStreamBeforeTheRetry() {
        // failOnce makes the first bind request fail. Afterwards exactly one stream and one
        // broadcast remain, so the failed pair was deleted and not left beside the retry's pair.
        yt.failOnce("POST liveBroadcasts/bind");
        ready();
        assertEquals(1, yt.streamCount());
        assertEquals(1, yt.broadcasts().size());
    }

    @Test
    public void atTheDailyLimitSwitchingChannelSignsInAgainAndTryLaterCloses() {
        // A limit of zero makes the very first creation attempt hit the limit dialog.
        yt.setDailyBroadcastLimit(0);
        LiveStreamActivity a = signIn();
        AlertDialog limit = dialog(R.string.limit_reached);
        assertButton(R.string.try_again_later, limit, BUTTON_NEUTRAL);
        assertButton(R.string.switch_to_other_channel, limit, BUTTON_POSITIVE);
        // The title changes before switch is pressed, so the new sign-in can be seen through the
        // stored user name. The limit still holds, so the same dialog appears again.
        yt.setChannelTitle("Second Channel");
        press(limit, BUTTON_POSITIVE);
        host.runUntil("signed in again", 20000, () -> "Second Channel".equals(UserData.getInstance(app).getYTUserName()));
        press(dialog(R.string.limit_reached), BUTTON_NEUTRAL);
        host.runUntil("app closes", 10000, a::isFinishing);
        // No broadcast was created at any point while the limit was zero.
        assertTrue(yt.broadcasts().isEmpty());
    }

    @Test
    public void liveStreamingNotEnabledIsShownAndClosingEndsTheApp() {
        yt.setLiveStreamingNotEnabled(true);
        LiveStreamActivity a = signIn();
        AlertDialog error = dialog(R.string.live_not_enabled);
        assertButton(R.string.close, error, BUTTON_POSITIVE);
        press(error, BUTTON_POSITIVE);
        host.runUntil("app closes", 10000, a::isFinishing);
        // The error is raised before any broadcast exists, and closing leaves none behind.
        assertTrue(yt.broadcasts().isEmpty());
    }

    @Test
    public void anUnreachableIngestIsShownAndTheBroadcastRemoved() throws Exception {
        // With the ingest stopped, the app's connection test fails after creation, so both the
        // broadcast and its saved ID must be gone.
        host.ingest.stop();
        signIn();
        dialog(R.string.youtube_rtmp_fail);
        assertTrue(yt.broadcasts().isEmpty());
        assertEquals("", saved("mBroadcastID"));
    }

    /**
     * Reads a saved value through the same YTCreateBroadcast accessor the app uses, from the
     * default shared preferences.
     */
    private String saved(String key) {
        return YTCreateBroadcast.getData(PreferenceManager.getDefaultSharedPreferences(app), key);
    }
}
