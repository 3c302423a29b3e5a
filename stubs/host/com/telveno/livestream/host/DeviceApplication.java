package com.telveno.livestream.host;

import com.telveno.livestream.LiveStreamApplication;

/**
 * The manifest's application on the device stand-in: the device is set up first, as a phone's
 * hardware and apps are there before any app starts.
 */
public class DeviceApplication extends LiveStreamApplication {
    @Override
    public void onCreate() {
        Device.install(this);
        super.onCreate();
    }
}
