/*
 * Checks YouTube sign-in. Pressing Got it leads to sign-in, stores the refresh token and creates
 * one broadcast. A refused sign-in closes the app without a broadcast. A stored token that the
 * server refuses leads straight back to sign-in. One test also calls the API directly to check
 * that an empty reply counts as a success.
 */
package com.telveno.livestream.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.social.ytlogin.Configuration;
import com.telveno.livestream.utils.HttpUtils;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: YouTube sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends YouTubeTestBase {
    @Test
    public void gotItOpensTheSignInAndKeepsTheRefreshToken() {
        LiveStreamActivity a = signIn();
        host.runUntil("signed in", 20000, () -> UserData.getInstance(app).isUseYT());
        // The stored refresh token must be one that the server issued.
        assertTrue(yt.knowsRefreshToken(UserData.getInstance(app).getYTRefreshToken()));
        host.runUntil("login screen closed", 5000, () -> host.login.get().isDestroyed());
        // The login result starts the broadcast.
        assertNotNull(a.mRecorder);
        awaitState(a, UIState.READY_TO_BROADCAST);
        // Exactly one broadcast exists, so the login result started it only once.
        assertEquals(1, yt.broadcasts().size());
    }

    @Test
    public void aReplyWithNoContentIsASuccess() {
        String id = ready().mRecorder.videoID;
        HttpUtils.HttpResponse deleted = HttpUtils.doHttpUrlConnectionAction(Configuration.getInstance(app).getApiRootUrl()
                + "youtube/v3/liveBroadcasts?id=" + id, yt.accessToken("Telveno Tester"), null, null, false, true);
        // The empty reply body comes back as an empty string, and the broadcast is gone from the
        // server.
        assertEquals("", deleted.responseString);
        assertNull(yt.broadcast(id));
    }

    @Test
    public void aRefusedSignInClosesTheApp() {
        yt.setSignInRefused(true);
        LiveStreamActivity a = signIn();
        host.runUntil("app closes", 20000, a::isFinishing);
        assertFalse(UserData.getInstance(app).isUseYT());
        assertNull(a.mRecorder);
        assertTrue(yt.broadcasts().isEmpty());
    }

    @Test
    public void aRefreshTokenTheServerRefusesLeadsBackToSignIn() {
        // A token the server does not know is stored before launch, so the app's first use of it
        // is refused.
        UserData.getInstance(app).setYTRefreshToken("1//revoked");
        LiveStreamActivity a = host.launch();
        host.runUntil("signed in again", 30000, () -> host.login != null && UserData.getInstance(app).isUseYT());
        String token = UserData.getInstance(app).getYTRefreshToken();
        assertNotEquals("1//revoked", token);
        assertTrue(yt.knowsRefreshToken(token));
        // Straight to the sign-in, without the first-run explanation.
        assertNull(ShadowDialog.getLatestDialog());
        awaitState(host.app(), UIState.READY_TO_BROADCAST);
        assertEquals(1, yt.broadcasts().size());
    }
}
