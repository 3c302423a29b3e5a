package com.telveno.livestream.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app on the device stand-in in real time for
 * -Dstart.seconds (default 30), saving a screenshot every five seconds under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.launch();
        int seconds = Integer.getInteger("start.seconds", 30);
        for (int s = 0; s < seconds; s += 5) {
            host.run(5000);
            System.out.println("screenshot " + host.screenshot("start-" + (s + 5)));
        }
    }
}
