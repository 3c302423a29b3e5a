package com.telveno.livestream.host;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.LiveStreamApplication;
import com.telveno.livestream.camera.RecorderCameraView;
import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.recorder.AudioRecordRunnable;
import com.telveno.livestream.social.ytlogin.Configuration;
import com.telveno.livestream.social.ytlogin.YTLoginActivity;
import com.telveno.livestream.social.ytsupport.YTCredential;
import com.telveno.livestream.ui.BaseCameraActivity;
import com.telveno.livestream.utils.UserData;

import java.util.Arrays;

/**
 * The manifest's application on the device stand-in: the device is set up first, as a phone's
 * hardware and apps are there before any app starts.
 */
public class DeviceApplication extends LiveStreamApplication {
    @Override
    public void onCreate() {
        freshProcess();
        Device.install(this);
        super.onCreate();
    }

    /**
     * On a phone every start of the app is a new process; here the tests share one JVM, so the
     * app's static state is put back to what a new process has (the native library stays loaded).
     */
    static void freshProcess() {
        UserData.ourInstance = null;
        YTCredential.instance = null;
        Configuration.sInstance = null;
        YTLoginActivity.sState = null;
        LiveStreamActivity.messageShowedOnce = false;
        BaseCameraActivity.gInitialized = false;
        BaseCameraActivity.mListPackages.clear();
        AudioRecordRunnable.mIsMuted = false;
        RecorderCameraView.gSharedResolution = null;
        RecorderCameraView.formatTested = false;
        Arrays.fill(RecorderCameraView.m_CameraID, -1);
        Arrays.fill(RecorderCameraView.isLightEnabled, false);
        Arrays.fill(RecorderCameraView.isLightMultiLevel, false);
        RecorderCameraView.maxVideoW = 1920;
        RecorderCameraView.maxVideoH = 1080;
        RecorderCameraView.maxPreviewFPS = 30;
        for (Resolution r : Resolution.values()) {
            r.encoderInfo.videoWidth = r.encoderInfo.originalVideoWidth;
            r.encoderInfo.videoHeight = r.encoderInfo.originalVideoHeight;
        }
    }
}
