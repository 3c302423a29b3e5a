package com.telveno.livestream.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app on the device stand-in in real time for
 * -Dstart.seconds (default 30) with the YouTube stand-in and the ingest, saving a screenshot every
 * five seconds and at each new screen state under target/screenshots; -Dstart.user=agree plays a
 * user who agrees to each dialog.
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
            for (int next = 5; System.currentTimeMillis() < end; ) {
                host.run(100);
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
        } finally {
            host.stopServers();
        }
    }
}
