/*
 * Drives a ready activity through the cancel button and then through the user frame's logout, each
 * confirmed with its dialog's positive button, and checks what the YouTube server and the saved
 * preferences hold afterwards. Both tests start from ready() and wait with host.runUntil for the
 * app's background work before asserting.
 */
package com.telveno.livestream.social;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.social.ytsupport.YTCreateBroadcast;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: cancel, and logout. */
@RunWith(RobolectricTestRunner.class)
public class CancelAndLogoutTest extends YouTubeTestBase {
    @Test
    public void closeDeletesTheBroadcastAndEndsTheApp() {
        LiveStreamActivity a = ready();
        // The stream ID is read before cancelling, so its removal can still be checked after the
        // recorder is gone.
        String stream = ((YTRecorder) a.mRecorder).streamID;
        a.findViewById(R.id.btn_cancel).performClick();
        press(dialog(R.string.broadcast_cancel_confirmation), BUTTON_POSITIVE);
        // The checks below run only once the activity is finishing, so they see the state that
        // cancel leaves behind.
        host.runUntil("app closes", 10000, a::isFinishing);
        assertTrue(yt.broadcasts().isEmpty());
        assertNull(yt.stream(stream));
        assertEquals("", YTCreateBroadcast.getData(PreferenceManager.getDefaultSharedPreferences(app), "mBroadcastID"));
    }

    @Test
    public void tappingTheUserSignsOutAndOffersSignInAgain() {
        LiveStreamActivity a = ready();
        // The first video ID and login object are kept so that the new sign-in and the old
        // broadcast's deletion can each be detected as a change.
        String first = a.mRecorder.videoID;
        Object firstLogin = host.login;
        // The title is switched before logout so the second sign-in shows a different name.
        yt.setChannelTitle("Second Channel");
        a.findViewById(R.id.user_info).performClick();
        press(dialog(R.string.logout_confirmation), BUTTON_POSITIVE);
        // Sign-in and deletion are awaited separately, because either may finish first.
        host.runUntil("signed in again", 20000, () -> host.login != firstLogin);
        host.runUntil("deleted", 10000, () -> yt.broadcast(first) == null);
        awaitState(a, UIState.READY_TO_BROADCAST);
        assertEquals("Second Channel", a.mUserInfo.mUserName.getText().toString());
        assertNotEquals(first, a.mRecorder.videoID);
        // Only one broadcast remains: the new one, with the first deleted.
        assertEquals(1, yt.broadcasts().size());
        // The refresh token stored after the second sign-in must be one the server issued.
        assertTrue(yt.knowsRefreshToken(UserData.getInstance(app).getYTRefreshToken()));
    }
}
