package com.telveno.livestream.host;

import android.view.View;

import com.google.api.services.youtube.model.LiveBroadcast;
import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.enums.UIState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start: runs the app on the device stand-in in real time for
 * -Dstart.seconds (default 30) with the YouTube stand-in and the ingest, saving a screenshot every
 * five seconds and at each new screen state under target/screenshots; -Dstart.user=agree plays a
 * user who agrees to each dialog and, once the ready message has gone, presses Start, and Stop
 * after -Dstart.live seconds (default 15) on air.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.agree = "agree".equals(System.getProperty("start.user"));
        host.startServers();
        try {
            host.launch();
            long start = System.currentTimeMillis(), end = start + 1000L * Integer.getInteger("start.seconds", 30);
            Object state = null;
            long onAir = 0, live = 1000L * Integer.getInteger("start.live", 15);
            for (int next = 5; System.currentTimeMillis() < end; ) {
                host.run(100);
                LiveStreamActivity app = host.app();
                if (host.agree && app != null) {
                    if (onAir == 0 && app.mCurrentUIState == UIState.READY_TO_BROADCAST && app.mLoading.getVisibility() != View.VISIBLE) {
                        onAir = -1;
                        app.mButtonStartRecord.performClick();
                    } else if (onAir == -1 && app.mCurrentUIState == UIState.BROADCASTING) {
                        onAir = System.currentTimeMillis();
                    } else if (onAir > 0 && System.currentTimeMillis() - onAir > live) {
                        onAir = Long.MAX_VALUE;
                        app.mButtonStopRecord.performClick();
                    }
                }
                // A screenshot of each new screen state (sign-in, scheduling, ready, ...) and every five seconds.
                if (host.app() != null && host.app().mCurrentUIState != state) {
                    state = host.app().mCurrentUIState;
                    System.out.println("screenshot " + host.screenshot("state-" + (System.currentTimeMillis() - start) / 1000 + "s-" + state));
                }
                if (System.currentTimeMillis() - start >= next * 1000L) {
                    System.out.println("screenshot " + host.screenshot("start-" + next));
                    next += 5;
                }
            }
            for (LiveBroadcast b : host.yt.broadcasts()) {
                System.out.println("broadcast " + b.getId() + ": " + b.getStatus().getLifeCycleStatus());
            }
            for (File f : host.ingest.recordDir().listFiles((dir, n) -> new File(dir, n).lastModified() >= start)) {
                System.out.println("recorded " + f + " (" + f.length() + " bytes)");
            }
        } finally {
            host.stopServers();
        }
    }
}
