/*
 * Base for tests that run the app against the host's YouTube server and ingest. Each test instance
 * builds its own AppHost, whose servers start before each test and stop after it; yt is set only
 * once they have started. signIn, ready and awaitState build on one another to bring the app to a
 * given UI state, and dialog and press drive the app's alert dialogs.
 */
package com.telveno.livestream.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.host.AppHost;
import com.telveno.livestream.host.youtube.YouTubeStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app with the YouTube stand-in and the ingest, as the start does. */
public abstract class YouTubeTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AppHost host = new AppHost();
    protected YouTubeStandIn yt;

    @Before
    public void startServers() throws Exception {
        host.startServers();
        yt = host.yt;
    }

    @After
    public void stopServers() throws Exception {
        host.stopServers();
    }

    /** Starts the app, presses "Got it" on the sign-in explanation. */
    protected LiveStreamActivity signIn() {
        host.launch();
        // The first-run explanation must appear before Got it can be pressed.
        press(dialog(R.string.first_explanation), AlertDialog.BUTTON_POSITIVE);
        return host.app();
    }

    /** Signs in and waits for the ready screen. */
    protected LiveStreamActivity ready() {
        LiveStreamActivity a = signIn();
        awaitState(a, UIState.READY_TO_BROADCAST);
        return a;
    }

    protected void awaitState(LiveStreamActivity a, UIState state) {
        // Waits up to 30 seconds, naming the expected state.
        host.runUntil(state.toString(), 30000, () -> a.mCurrentUIState == state);
    }

    /** Waits for a dialog showing the message and returns it. */
    protected AlertDialog dialog(int message) {
        String text = app.getString(message);
        // Only the latest dialog is checked, and its message must equal the text exactly, so a
        // matching dialog underneath a newer one is not found.
        host.runUntil("dialog: " + text, 30000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Running 50 ms after the click lets its effects happen before the caller checks them.
        host.run(50);
    }

    protected void assertButton(int text, AlertDialog dialog, int which) {
        assertEquals(app.getString(text), dialog.getButton(which).getText().toString());
    }
}
