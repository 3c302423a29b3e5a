/*
 * Reports app events to Crashlytics Answers as custom events, with one static method per event and
 * no shared state, so the methods can be called in any order. Most methods build a CustomEvent
 * whose name starts with the same fixed prefix. Many add one attribute made by joining the API
 * level, device details and the caller's text with colons. Every reporting call sits inside a
 * catch-all for Throwable, so a failure while building or sending an event, including a null
 * argument that gets dereferenced, drops that event silently instead of reaching the caller.
 */
package com.telveno.livestream.utils;

import android.os.Build;
import android.text.TextUtils;

import com.telveno.livestream.enums.Privacy;
import com.telveno.livestream.recorder.VideoRecorderOMX;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersLogger {

    public static void loginOK() {
    }

    public static void loginFail(String reason) {
        // The empty catch below keeps a reporting failure from propagating to the caller; every
        // other reporting method repeats this pattern.
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Login FAIL")
                    .putCustomAttribute("reason", reason));
        } catch (Throwable e) {}
    }

    public static void goLiveFail(String reason) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606goLiveFail")
                    .putCustomAttribute("reason", reason));
        } catch (Throwable e) {}
    }

    public static void noPermission() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606User refused permissions"));
        } catch (Throwable e) {}
    }

    public static void showError(String reason) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Show error")
                    .putCustomAttribute("reason", reason));
        } catch (Throwable e) {}
    }

    /**
     * Only privacy.getValue() is recorded; a null privacy throws inside the try, so no event is
     * sent and the caller sees no error.
     */
    public static void broadcastCreated(String broadcastId, Privacy privacy) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Broadcast created")
                    .putCustomAttribute("privacy", privacy.getValue())
            );
        } catch (Throwable e) {}
    }

    public static void broadcastCreateFail(String reason) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Broadcast create FAIL")
                    .putCustomAttribute("reason", reason));
        } catch (Throwable e) {}
    }

    public static void streamingNotEnabled() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Streaming not enabled"));
        } catch (Throwable e) {}
    }

    public static void broadcastCanceled() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Broadcast canceled"));
        } catch (Throwable e) {}
    }

    public static void broadcastLive(String broadcastId) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("Broadcast live"));
        } catch (Throwable e) {}
    }

    public static void restartStream() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606restartStream"));
        } catch (Throwable e) {}
    }

    public static void restartStreamFail(String reason) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606restartStreamFail")
                    .putCustomAttribute("reason", reason));
        } catch (Throwable e) {}
    }

    /**
     * The reason attribute joins the API level, ABI, device name and caller text with colons, e.g.
     * API 24 and reason "missing lib" give "24:<abi>:<device>:missing lib", so load failures can
     * be grouped by platform and architecture.
     */
    public static void JNILoadError(String reason) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606JNILoadError")
                    .putCustomAttribute("reason", Build.VERSION.SDK_INT + ":" + SystemUtils.getABI() + ":" +
                            SystemUtils.getDeviceName() + ":"+ reason));
        } catch (Throwable e) {}
    }

    /**
     * The three buffer counts are appended after data with colons, e.g. ("stop", 3, 0, 12) becomes
     * "stop:3:0:12".
     */
    public static void cleanUp(String data, int buffers1, int buffers2, int buffers3) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606cleanUp")
                    .putCustomAttribute("data", data + ":" + buffers1 + ":" + buffers2 + ":" + buffers3));
        } catch (Throwable e) {}
    }

    /**
     * The event name is the prefix plus error, so each distinct error text becomes its own event;
     * toString() and the stack text from SystemUtils.stackToSting go in two attributes. A null e
     * throws at e.toString(), the catch swallows it, and nothing is sent.
     */
    public static void exception(String error, Throwable e) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606"+error)
                    .putCustomAttribute("exception", e.toString())
                    .putCustomAttribute("stack", SystemUtils.stackToSting(e))
            );
        } catch (Throwable i) {}
    }

    public static void rtmpFail() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606RTMP test FAIL"));
        } catch (Throwable e) {}
    }

    public static void broadcastDeleted() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Broadcast deleted"));
        } catch (Throwable e) {}
    }

    public static void broadcastFinished(String broadcastId) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Broadcast finished"));
        } catch (Throwable e) {}
    }

    /**
     * Appending the manufacturer to the event name gives each device maker a separate event; the
     * attribute holds API level, device name, message and data, joined by colons.
     */
    public static void audioBufferOverflow(String message, String data) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606audioBufferOverflow " + Build.MANUFACTURER)
                    .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" +
                            SystemUtils.getDeviceName() + ":" + message + ":" + data));
        } catch (Throwable e) {}
    }

    public static void startRecordingFail(String error) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606startRecording FAIL")
                    .putCustomAttribute("reason", error));
        } catch (Throwable e) {}
    }

    /**
     * The reason is API level, device name and source joined by colons, e.g. "26:<device>:mic",
     * the same layout used by cameraFail, previewFormats, openCamera and setSharedResolution.
     */
    public static void audioFail(String source) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606audioFail")
                    .putCustomAttribute("reason", Build.VERSION.SDK_INT + ":" + SystemUtils.getDeviceName() + ":" + source));
        } catch (Throwable e) {}
    }

    public static void cameraFail(String source) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606cameraFail")
                    .putCustomAttribute("reason", Build.VERSION.SDK_INT + ":" + SystemUtils.getDeviceName() + ":" + source));
        } catch (Throwable e) {}
    }

    public static void broadcastLiveTimeout(String broadcastId) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Broadcast live TIMEOUT"));
        } catch (Throwable e) {}
    }

    public static void configurationIssues(String data, String reason) {
        try {
            // Only reasons longer than 100 characters are shortened, by dropping leading
            // sentences: everything up to the first ". " is cut, then one more such cut is made
            // unless it would leave an empty string. Trace: "A. B. C ..." becomes "B. C ..." and
            // then "C ...". The length is not rechecked between the cuts. A null reason throws
            // here, so no event is sent.
            if (reason.length() > 100) {
                int idx = reason.indexOf(". ");
                if (idx != -1) {
                    // substring(idx + 1) starts at the space after the period, and trim removes it
                    // along with any other surrounding whitespace.
                    reason = reason.substring(idx + 1).trim();
                }
                idx = reason.indexOf(". ");
                if (idx != -1) {
                    String s = reason.substring(idx + 1).trim();
                    if (!TextUtils.isEmpty(s)) {
                        reason = s;
                    }
                }
            }
            // The type attribute joins the API level and data with "=", e.g. 29 and "camera" give
            // "29=camera".
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606configurationIssues")
                    .putCustomAttribute("type", Build.VERSION.SDK_INT + "=" + data)
                    .putCustomAttribute("desc", reason));
        } catch (Throwable e) {}
    }

    /**
     * The data is API level, model, message, then the old and new sizes as width,height pairs;
     * e.g. 1280x720 to 1920x1080 ends in "1280,720:1920,1080".
     */
    public static void codecChangedSize(String message, int oldWidht, int oldHeight, int newWidth, int newHeight) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606codecChangedSize " + Build.MANUFACTURER)
                    .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" +
                            SystemUtils.getDeviceModel() + ":" + message + ":" +
                            oldWidht + "," + oldHeight +
                            ":" + newWidth + "," + newHeight));
        } catch (Throwable e) {}
    }

    public static void codecChangedSize2(String message, int oldWidht, int oldHeight, int newWidth, int newHeight) {
    }

    public static void videoCodecCreateFailed(String data) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Video codec create failed " + Build.MANUFACTURER)
                    .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" +
                            SystemUtils.getDeviceModel() + ":" + data));
        } catch (Throwable e) {}
    }

    /**
     * The preview size is written as widthxheight, e.g. "640x480", after the API level and model.
     */
    public static void videoPreviewWrongSize(int previewWidth, int previewHeight) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Video codec wrong size " + Build.MANUFACTURER)
                    .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" +
                            SystemUtils.getDeviceModel() + ":" + previewWidth + "x" + previewHeight));
        } catch (Throwable e) {}
    }

    public static void videoCodecStrangeColor(String data) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606Video codec strange color " + Build.MANUFACTURER)
                    .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" +
                            SystemUtils.getDeviceModel() + ":" + data));
        } catch (Throwable e) {}
    }

    public static void yv21Unusable() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606yv21Unusable " + Build.MANUFACTURER)
                    .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" +
                            SystemUtils.getDeviceModel()));
        } catch (Throwable e) {}
    }

    public static void videoCodecCreated(String name, String desc, String colorFormat) {
        try {
            // An event is sent only for encoders other than the two named here and
            // VideoRecorderOMX.UNKNOWN_CODEC; equalsIgnoreCase means a name differing only in
            // letter case is also skipped.
            if (!"OMX.qcom.video.encoder.avc".equalsIgnoreCase(name) &&
                    !"OMX.google.h264.encoder".equalsIgnoreCase(name) &&
                    !VideoRecorderOMX.UNKNOWN_CODEC.equalsIgnoreCase(name)) {
                Answers.getInstance().logCustom(new CustomEvent("1.19.0606Video codec created " + Build.MANUFACTURER)
                        .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" +
                                        SystemUtils.getABI() + ":" + SystemUtils.getDeviceModel() + ":" +
                                        name + ":" + desc + ":" + colorFormat));
            }
        } catch (Throwable e) {}
    }

    /**
     * The flag puts "Audio " or "Video " into the event name before the manufacturer, so the two
     * cases are counted separately for each maker.
     */
    public static void dontHaveCodecs(boolean audio) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606dontHaveCodecs " + (audio ? "Audio " : "Video ") + Build.MANUFACTURER)
                    .putCustomAttribute("data", Build.VERSION.SDK_INT + ":" + SystemUtils.getDeviceModel()));
        } catch (Throwable e) {}
    }

    public static void startTaskFail(String message) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606startTaskFail")
                    .putCustomAttribute("reason", message));
        } catch (Throwable e) {}
    }

    public static void previewFormats(String message) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606previewFormats")
                    .putCustomAttribute("reason", Build.VERSION.SDK_INT + ":" + SystemUtils.getDeviceName() + ":" + message));
        } catch (Throwable e) {}
    }

    public static void openCamera(String message) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606openCamera")
                    .putCustomAttribute("reason", Build.VERSION.SDK_INT + ":" + SystemUtils.getDeviceName() + ":" + message));
        } catch (Throwable e) {}
    }

    public static void setSharedResolution(String message) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("1.19.0606setSharedResolution")
                    .putCustomAttribute("reason", Build.VERSION.SDK_INT + ":" + SystemUtils.getDeviceName() + ":" + message));
        } catch (Throwable e) {}
    }


}
