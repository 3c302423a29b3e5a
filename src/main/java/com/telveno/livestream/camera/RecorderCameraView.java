/*
 * Shows a live camera preview on a SurfaceView, configures the opened camera and feeds each
 * preview frame to a recorder that is held only weakly. Static state shared by every instance is
 * read from camera queries once and then kept in the default SharedPreferences, guarded by
 * syncObject: the camera ID per facing, orientation and rotation flags, the preview sizes both
 * cameras support, exposure "light" flags and video size and fps limits. The expected order is
 * initCameras/initResolutions (openCamera calls initResolutions), then setCamera, then the surface
 * callbacks that attach the display and start the preview, then createCameraRecorder and
 * startRecording, which makes onPreviewFrame pass frames to the recorder. While recording is
 * paused, startPauseTimer sends fake frames every 1000/frameRate ms. capturePreview installs a
 * one-shot callback that turns the next frame into a scaled JPEG default image.
 */
package com.telveno.livestream.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.enums.WhiteBalance;
import com.telveno.livestream.recorder.BaseRecorder;
import com.telveno.livestream.recorder.IMediaMuxer;
import com.telveno.livestream.recorder.VideoRecordRunnable;
import com.telveno.livestream.recorder.VideoRecorderOMX;
import com.telveno.livestream.ui.LightChooser;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecorderCameraView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback, View.OnClickListener {

    /**
     * Host contract: getCamera supplies the camera whenever mCamera is null (see ensureCamera),
     * fatalError and releaseCamera report a lost camera, and disableStart/enableStart bracket the
     * YV12 format test and the first captured preview frame.
     */
    public interface IRecorderCameraView {
        boolean setDefaultImage(byte[] bytes, String mime);
        void fatalError(String errorMessage);
        void releaseCamera();

        void enableStart();
        void disableStart();
        void onClick();

        Camera getCamera();
    }

    public final static String TAG = RecorderCameraView.class.getSimpleName();

    public static final float MIN_EXPOSURE_COMPENSATION = 0;
    public static final float MAX_EXPOSURE_COMPENSATION = 1.5f;
    /**
     * canUseResolution rejects any preview width that is not a multiple of this value. It is also
     * part of the cached-size key names, so changing it makes saved size lists unreachable and
     * they are probed again.
     */
    public static final int RESOLUTION_DIVIDER = 16;
    /**
     * Message code for mPauseHandler; it is also the code stopPauseTimer removes.
     */
    public static final int SEND_FAKE_FRAME = 2;

    public Camera mCamera;

    public SurfaceHolder mHolder;
    /**
     * Camera preview size, chosen by setupPreview as the smallest shared size that covers the
     * final size. It is volatile so the values written there are seen by other threads that read
     * them.
     */
    public volatile int imageWidth = 640;
    public volatile int imageHeight = 480;
    /**
     * Encoder output size, loaded from preferences in the constructor and changed by
     * setCameraResolution.
     */
    public volatile int finalImageWidth = 640;
    public volatile int finalImageHeight = 360;
    /**
     * Loaded from preferences, then overwritten by setCameraIntern with the rate the camera
     * reports. It is used as a divisor for the pause timer, so it must stay positive.
     */
    public int frameRate = 25;
    public int videoBitrate = 500000;
    public volatile boolean isPreviewOn = false;

    /**
     * Weak reference, so this view does not keep the recorder alive. Once the recorder is
     * collected, frames are dropped silently.
     */
    public WeakReference<BaseRecorder> mRecorder;

    /**
     * Preview sizes usable by the device's cameras. It stays null until initResolutions succeeds,
     * and it may be set to null again if probing fails.
     */
    public static ArrayList<Point> gSharedResolution;

    public boolean mIsBackCamera = true;
    /**
     * True only while setupCallback has registered the three-buffer callback; onPreviewFrame then
     * gives each buffer back to the camera.
     */
    public boolean mReturnBuffer = false;

    //cached camera properties (instead request it from getParameters())
    // max 2 cameras
    public static final int[] m_CameraApplyRotation  = new int[]{0, 0};
    /**
     * Raw sensor orientation in degrees, as CameraInfo reports it.
     */
    public static final int[] m_CameraOrientation  = new int[]{0, 0};
    /**
     * Derived display orientation, computed by the same formula that setCameraDisplayOrientation
     * uses.
     */
    public static final int[] m_CameraOrientation2 = new int[]{0, 0};
    /**
     * Camera ID per slot; -1 means no camera of that facing, and getCameraIndex falls back when it
     * sees it.
     */
    public static final int[]  m_CameraID = new int[]{-1, -1}; //invalid now

    /**
     * Upper limits, lowered to the minimum across all probed cameras in setSharedResolution and
     * kept in the cache.
     */
    public static volatile int maxVideoW = 1920;
    public static volatile int maxVideoH = 1080;
    public static volatile int maxPreviewFPS = 30;

    public WhiteBalance mWhiteBalance = WhiteBalance.AUTO;

    /**
     * Per slot: whether exposure compensation is available, and whether its range is wider than
     * gLightValues.length steps.
     */
    public static volatile boolean[] isLightEnabled = new boolean[]{false, false};
    public static volatile boolean[] isLightMultiLevel = new boolean[]{false, false};

    /**
     * Single lock shared by all instances and static methods. Java monitors are re-entrant, so
     * nested calls such as getCurrentResolutions into initResolutions do not deadlock.
     */
    public static final Object syncObject = new Object();

    public final static String KEY_BITRATE = "KEY_BITRATE";
    public final static String KEY_FRAMERATE = "KEY_FRAMERATE";
    public final static String KEY_FINAL_IMAGEW = "KEY_FINAL_IMAGEW";
    public final static String KEY_FINAL_IMAGEH = "KEY_FINAL_IMAGEH";
    public final static String KEY_NUMBER_CAMERAS = "KEY_NUMBER_CAMERAS";
    public final static String KEY_CAMERA_ID = "KEY_CAMERA_ID";
    public final static String KEY_CAMERA_ORIENTATION = "KEY_CAMERA_ORIENTATION";
    public final static String KEY_CAMERA_ORIENTATION2 = "KEY_CAMERA_ORIENTATION2";
    public final static String KEY_CAMERA_ROTATION = "KEY_CAMERA_ROTATION";

    /**
     * Both keys include the SDK level and RESOLUTION_DIVIDER, so a list saved under a different OS
     * level or divider is never read back.
     */
    public final static String KEY_SHARED_SIZES_COUNT = "KEY_SHARED_SIZES_COUNT_ANDROID_" + Build.VERSION.SDK_INT + "_201906060_" + RESOLUTION_DIVIDER + "_";
    public final static String KEY_SHARED_SIZES       = "KEY_SHARED_SIZES_ANDROID_" + Build.VERSION.SDK_INT + "_201906060_" + RESOLUTION_DIVIDER + "_";

    public final static String formatTestedKey = "formatTestedKey_" + Build.VERSION.SDK_INT + "_201906060";
    public static volatile boolean formatTested = false;

    /**
     * Bound to the main looper; the YV12 format check is posted here 200 ms after the test format
     * is set.
     */
    public final Handler mUIHandler = new Handler(Looper.getMainLooper());
    public LightChooser.ILightChanged mListener;

    /**
     * Five exposure levels; their count is the threshold for isLightMultiLevel.
     */
    public static final float[] gLightValues = new float[]{-1.5f, -0.75f, 0.0f, 0.75f, 1.5f};

    public IRecorderCameraView mCameraViewCallback;

    // sends fake frames at the current frame rate while paused
    @SuppressLint("HandlerLeak")
    public final Handler mPauseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND_FAKE_FRAME) {
                SendFakeFrame();
                sendMessageDelayed(obtainMessage(SEND_FAKE_FRAME), 1000 / frameRate);
            }
        }
    };

    /**
     * Drops the reference without releasing the camera; the next ensureCamera asks the host for
     * one again.
     */
    public void resetCamera() {
        this.mCamera = null;
    }

    /**
     * Applies this view's settings to the new camera and makes sure the holder callback is
     * registered before anything tries to use the surface.
     */
    public void setCamera(Camera camera) {
        setCameraIntern(camera);
        initHolder();
        // A view already on screen gets no new surfaceCreated, so the preview is restarted here.
        if (mCamera != null && isAttachedToWindow()) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                setupPreview();
                startPreview();
            } catch (Throwable e) {
                FileLog.e(TAG, "setCamera " + e.toString());
            }
        }
    }

    /**
     * Keeps the values under the KEY_* preferences the constructor reads. Returns true when any
     * of them changed, so the caller renews the camera.
     */
    public boolean setCameraResolution(int bitrate, int framerate, int width, int height) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Bitrate and frame rate are compared with the stored preferences, while the sizes are
        // compared with the fields, which the constructor loaded from those same keys.
        if (prefs.getInt(KEY_BITRATE, videoBitrate) == bitrate && prefs.getInt(KEY_FRAMERATE, frameRate) == framerate
                && finalImageWidth == width && finalImageHeight == height) {
            return false;
        }
        videoBitrate = bitrate;
        frameRate = framerate;
        finalImageWidth = width;
        finalImageHeight = height;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_BITRATE, bitrate);
        editor.putInt(KEY_FRAMERATE, framerate);
        editor.putInt(KEY_FINAL_IMAGEW, width);
        editor.putInt(KEY_FINAL_IMAGEH, height);
        editor.apply();
        editor.commit();
        return true;
    }

    /**
     * Preferences take priority; the encoder info of the user's current Resolution only gives the
     * defaults. frameRate must be loaded before setCamera, because setCameraIntern picks the fps
     * range from it.
     */
    public RecorderCameraView(Context context, boolean isBackCamera, Camera camera, IRecorderCameraView callback) {
        super(context);

        FileLog.i(TAG, "+constructor");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final UserData ud = UserData.getInstance(context);
        final Resolution currentResolution = ud.getResolution();
        frameRate = prefs.getInt(KEY_FRAMERATE, currentResolution.getEncoderInfo().framerate);
        videoBitrate = prefs.getInt(KEY_BITRATE, currentResolution.getEncoderInfo().videoBitrate);
        finalImageWidth = prefs.getInt(KEY_FINAL_IMAGEW, currentResolution.getEncoderInfo().videoWidth);
        finalImageHeight = prefs.getInt(KEY_FINAL_IMAGEH, currentResolution.getEncoderInfo().videoHeight);

        mIsBackCamera = isBackCamera;
        mCameraViewCallback = callback;
        // setCamera also registers the surface callback; the preview itself usually starts later,
        // from surfaceCreated or surfaceChanged.
        setCamera(camera);
        setOnClickListener(this);
        FileLog.i(TAG, "-constructor");
    }

    @Override
    public void finalize() throws Throwable {
        FileLog.i(TAG, "finalize");
        super.finalize();
    }

    /**
     * Passes the frame on only when a recorder exists, has not been collected and is recording;
     * otherwise the frame is dropped.
     */
    private void AddFrame(byte[] data) {
        if (mRecorder == null) return;
        final BaseRecorder recorder = mRecorder.get();
        if (recorder == null) return;
        if (!recorder.isRecording()) return;

        recorder.addFrame(data);
    }

    /**
     * Same guards as AddFrame, but each early exit is logged, because this runs on a timer while
     * the recording is paused.
     */
    private void SendFakeFrame() {
        if (mRecorder == null) {
            FileLog.i(TAG, "SendFakeFrame mRecorder == null");
            return;
        }
        final BaseRecorder recorder = mRecorder.get();
        if (recorder == null) {
            FileLog.i(TAG, "SendFakeFrame mRecorder.get() == null");
            return;
        }
        if (!recorder.isRecording()) {
            FileLog.i(TAG, "SendFakeFrame mRecorder.isRecording() == false");
            return;
        }

        recorder.sendFakeFrame();
    }

    public void setListener(LightChooser.ILightChanged lightChangedListener) {
        mListener = lightChangedListener;
    }

    /**
     * True if any slot reports exposure compensation.
     */
    public static boolean haveCameraWithLight() {
        for (int i=0; i<isLightEnabled.length; i++) {
            if (isLightEnabled[i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean haveCameraWithMultiLevel() {
        for (int i=0; i<isLightMultiLevel.length; i++) {
            if (isLightMultiLevel[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through getCameraIndex, so a missing camera of the requested facing falls back to the
     * slot that exists.
     */
    private int applyRotation() {
        return m_CameraApplyRotation[getCameraIndex(mIsBackCamera)];
    }

    /**
     * A null frame means the buffered callback lost its data. The preview is stopped, the callback
     * is installed again in single-buffer mode (which clears mReturnBuffer) and the preview is
     * started again.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            try {
                mCamera.stopPreview();
            } catch (Throwable ignore) {

            }
            FileLog.e(TAG, "onPreviewFrame: data == null");
            setupCallback(this, true);
            try {
                mCamera.startPreview();
            } catch (Throwable ignore) {

            }
        } else {
            AddFrame(data);

            // With setPreviewCallbackWithBuffer the camera only fills buffers that have been
            // added. If buffers were not returned, callbacks would stop after the three that
            // setupCallback queued.
            if (mReturnBuffer) {
                camera.addCallbackBuffer(data);
            }
        }
    }

    /**
     * One-shot callback. It removes itself first, so only one frame is processed, and it enables
     * start whatever the outcome of the conversion.
     */
    public final Camera.PreviewCallback previewCatcher = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (syncObject) {
                try {
                    FileLog.i(TAG, "setPreviewCallback(null)");
                    mCamera.setPreviewCallback(null);
                } catch (Throwable ignore) {}

                mCameraViewCallback.enableStart();

                if (data != null) {
                    try {
                        Camera.Parameters params = mCamera.getParameters();
                        Camera.Size size = params.getPreviewSize();
                        int format = params.getPreviewFormat();
                        int bpp = ImageFormat.getBitsPerPixel(format);

                        // Expected frame length, for example 640x480 NV21 at 12 bits per pixel
                        // gives 640*480*12/8 = 460800 bytes. A mismatch is only logged and
                        // reported; the conversion still goes ahead.
                        int previewSize = size.width * size.height * bpp / 8;
                        final boolean wrongSize = previewSize != data.length;

                        if (wrongSize) {
                            FileLog.e(TAG, "Preview wrong size!!");
                            AnswersLogger.videoPreviewWrongSize(size.width, size.height);
                        }

                        final byte[] jpegImage = VideoRecorderOMX.getJpegImage(data,
                                size.width, size.height, format);
                        if (jpegImage == null) {
                            return;
                        }

                        final Bitmap bm = BitmapFactory.decodeByteArray(jpegImage, 0, jpegImage.length);
                        // A frame below 40 by get_brightness gives no default image.
                        if (JNIInterface.get_brightness(bm) < 40) {
                            return; // too dark
                        }

                        if (bm != null) {
                            final Bitmap newbm;
                            // A slot marked ROTATION_180 gets its image flipped, so the thumbnail
                            // matches the recorded orientation.
                            if (applyRotation() == Surface.ROTATION_180) {
                                newbm = SystemUtils.flipBitmap(bm);
                            } else {
                                newbm = bm;
                            }
                            // Fits the image into half the final size, for example 320x180 for a
                            // 640x360 output.
                            final Bitmap scalebm = SystemUtils.fitBitmapJava(newbm,
                                                                            finalImageWidth/2,
                                                                            finalImageHeight/2);
                            final ByteArrayOutputStream imgBuf = new ByteArrayOutputStream();
                            scalebm.compress(Bitmap.CompressFormat.JPEG, 90, imgBuf);
                            byte[] imgResizedBuf = imgBuf.toByteArray();
                            try {
                                imgBuf.close();
                            } catch (Throwable ignore) {}

                            // JPEGs under 3 KB (3072 bytes) are discarded and the host is not
                            // called.
                            if (imgResizedBuf != null && imgResizedBuf.length < 3*1024) {
                                imgResizedBuf = null;
                            }
                            if (imgResizedBuf != null) {
                                if (mCameraViewCallback != null) {
                                    mCameraViewCallback.setDefaultImage(imgResizedBuf, "image/jpeg");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        FileLog.e(TAG, e.toString());
                    }
                }
            }
        }
    };

    /**
     * Leaves buffered delivery allowed, so on SDK 21 and later the three-buffer path is used.
     */
    private void setupCallback(Camera.PreviewCallback callback) {
        setupCallback(callback, false);
    }

    /**
     * Returns false without installing anything for an MTK encoder set to YV12 and not NV12.
     * Otherwise returns true once previewCatcher is installed; if no camera can be got, it reports
     * a fatal error and returns false.
     */
    public boolean capturePreview() {
        final boolean deviceMTK = VideoRecorderOMX.DeviceEncoderType.encMTK == VideoRecorderOMX.getDeviceEncoderType(getContext());
        final boolean useNV12 = VideoRecorderOMX.UseNV12FormatInOMX(getContext());
        final boolean useYV12 = VideoRecorderOMX.UseYV12FormatInOMX(getContext());
        if (deviceMTK && !useNV12 && useYV12) {
            return false;
        }

        FileLog.i(TAG, "setPreviewCallback(previewCatcher)");
        ensureCamera();
        if (mCamera == null) {
            mCameraViewCallback.fatalError(getContext().getString(R.string.camera_connection_error));
            return false;
        }
        try {
            mCamera.setPreviewCallback(previewCatcher);
        } catch (Throwable e) {
            // On failure, asks the host to release the camera, fetches a fresh one through
            // ensureCamera and tries once more.
            mCameraViewCallback.releaseCamera();
            ensureCamera();
            mCamera.setPreviewCallback(previewCatcher);
        }

        return true;
    }

    public void setWhiteBalance(WhiteBalance balance) {
        mWhiteBalance = balance;
        setWhiteBalance();
    }

    /**
     * The label is only used in the log. It returns false instead of throwing, so one rejected
     * parameter does not stop the later configuration steps.
     */
    private boolean trySetCameraParams(Camera.Parameters parameters, String testforkeyword) {
        try {
            mCamera.setParameters(parameters);
            return true;
        } catch (Throwable e) {
            FileLog.e(TAG, "trySetCameraParams(" + testforkeyword + ") " + e.toString());
            return false;
        }
    }


    public int finalImageWidth() {
        return finalImageWidth;
    }

    public int finalImageHeight() {
        return finalImageHeight;
    }

    public int imageWidth() {
        return imageWidth;
    }

    public int imageHeight() {
        return imageHeight;
    }

    public int videoBitrate() {
        return videoBitrate;
    }

    public int frameRate() {
        return frameRate;
    }

    /**
     * Registers the surface callback only when mHolder is null. stopPreview, ReleaseCamera and
     * surfaceDestroyed clear mHolder, so a later call registers it again.
     */
    private void initHolder() {
        FileLog.i(TAG, "initHolder, mHolder=" + ((mHolder==null)?"null":mHolder.toString()));
        if (mHolder == null) {
            mHolder = getHolder();
            if (mHolder != null) {
                mHolder.addCallback(this);
                mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            } else {
                FileLog.w(TAG, "initHolder: getHolder() == null");
            }
        }
    }

    /**
     * Turns any exception from probing into a null result after reporting it.
     */
    public static ArrayList<Point> initResolution(Context context) {
        ArrayList<Point> retVal = null;
        try {
            retVal = setSharedResolution(context, m_CameraID);
        } catch (Throwable e) {
            AnswersLogger.exception("initResolution", e);
        }
        return retVal;
    }

    /**
     * If a camera count was saved earlier, all four per-slot arrays are reloaded from preferences
     * and the cameras are not queried. Otherwise each camera is queried and the result saved. Back
     * camera: orientation 90 gives (90-90+360)%360 = 0 and ROTATION_0, 270 gives 180 and
     * ROTATION_180. Front camera: orientation 270 gives (270+90)%360 = 0, mirrored to 0; 90 gives
     * 180 and stays 180. If two cameras share a facing, the later one overwrites the slot.
     */
    public static void initCameras(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int camerasNum = prefs.getInt(KEY_NUMBER_CAMERAS, -1);
        if (-1 != camerasNum) {
            // Cameras num info already exist -> load from settings
            for(int n_c=0; n_c< m_CameraID.length; n_c++) {
                m_CameraID[n_c] = prefs.getInt(KEY_CAMERA_ID + "_" + n_c, m_CameraID[n_c]);
                m_CameraOrientation[n_c] = prefs.getInt(KEY_CAMERA_ORIENTATION + "_" + n_c, m_CameraOrientation[n_c]);
                m_CameraOrientation2[n_c] = prefs.getInt(KEY_CAMERA_ORIENTATION2 + "_" + n_c, m_CameraOrientation2[n_c]);
                m_CameraApplyRotation[n_c] = prefs.getInt(KEY_CAMERA_ROTATION + "_" + n_c, m_CameraApplyRotation[n_c]);
            }
            return;
        }

        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for(int n_c=0; n_c<numberOfCameras; n_c++) {
            Camera.getCameraInfo(n_c, camInfo);
            // A camera whose facing is neither back nor front keeps index 0, and only slot 0's
            // rotation is worked out again from its existing orientation.
            int cameraIndex = 0; // if CAMERA_FACING_BACK
            if (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraIndex = 0;
                m_CameraID[0] = n_c;
                m_CameraOrientation[0] = camInfo.orientation;
                m_CameraOrientation2[0] = (m_CameraOrientation[0] - 90 + 360) % 360; //reversed
            }
            else if (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraIndex = 1;
                m_CameraID[1] = n_c;
                m_CameraOrientation[1] = camInfo.orientation;
                m_CameraOrientation2[1] = (m_CameraOrientation[1] + 90) % 360; //regular
                //reverse front view
                m_CameraOrientation2[1] = (360 - m_CameraOrientation2[1]) % 360;
            }
            m_CameraApplyRotation[cameraIndex] = Surface.ROTATION_0;
            if(Math.abs(m_CameraOrientation2[cameraIndex]) == 180) {
                m_CameraApplyRotation[cameraIndex] = Surface.ROTATION_180;
            }
        }

        // save cameras info
        SharedPreferences.Editor e = prefs.edit();
        // The stored count is the device's camera count, but both slots are saved whatever that
        // count is.
        e.putInt(KEY_NUMBER_CAMERAS, numberOfCameras);
        for(int n_c=0; n_c< m_CameraID.length; n_c++) {
            e.putInt(KEY_CAMERA_ID + "_" + n_c, m_CameraID[n_c]);
            e.putInt(KEY_CAMERA_ORIENTATION + "_" + n_c, m_CameraOrientation[n_c]);
            e.putInt(KEY_CAMERA_ORIENTATION2 + "_" + n_c, m_CameraOrientation2[n_c]);
            e.putInt(KEY_CAMERA_ROTATION + "_" + n_c, m_CameraApplyRotation[n_c]);
        }
        e.apply();
        e.commit();
    }

    /**
     * Falls back when the requested slot is -1: the first slot with a valid ID, or 0 if neither
     * has one. On a device with only a front camera, asking for the back camera gives index 1.
     */
    public static int getCameraIndex(boolean isBackCamera) {
        int cameraIndex = isBackCamera?0:1;
        if(m_CameraID[cameraIndex] == -1) {
            cameraIndex = 0; //choose first available
            for(int i=0;i< m_CameraID.length;i++){
                if(m_CameraID[i] != -1) {
                    cameraIndex = i;
                    break;
                }
            }
        }
        return cameraIndex;
    }

    /**
     * Switching needs a camera in both slots. setSharedResolution can clear slot 1 when the
     * cameras share no preview size.
     */
    public static boolean cameraSwitchEnabled() {
        return (m_CameraID[0] != -1 && m_CameraID[1] != -1);
    }

    public static int getCameraID(boolean isBackCamera) {
        int cameraIndex = getCameraIndex(isBackCamera);
        return m_CameraID[cameraIndex];
    }

    /**
     * Cameras are detected only while both slots are still -1, and it returns early if detection
     * still finds none. gSharedResolution is filled once under the lock and probed again only
     * while it is null.
     */
    public static void initResolutions(Context context) {
        if (m_CameraID[0] == -1 && m_CameraID[1] == -1) {
            initCameras(context);
            if (m_CameraID[0] == -1 && m_CameraID[1] == -1) {
                return;
            }
        }

        synchronized (syncObject) {
            if (gSharedResolution == null) {
                gSharedResolution = initResolution(context);
            }
        }
    }

    /**
     * May return null when there is no camera, no permission, or no usable size.
     */
    public static ArrayList<Point> getCurrentResolutions(Context context) {
        synchronized (syncObject) {
            initResolutions(context);
            return gSharedResolution;
        }
    }

    /**
     * isPreviewOn keeps a second call from starting the preview twice; the preview needs a camera
     * and a holder. Exceptions from Camera.startPreview reach the caller.
     */
    public void startPreview() {
        synchronized (syncObject) {
            ensureCamera();
            initHolder();
            if (!isPreviewOn && mCamera != null && mHolder != null) {
                isPreviewOn = true;
                FileLog.i(TAG, "Camera preview started");
                mCamera.startPreview();
            }
        }
    }

    /**
     * Clearing mHolder makes the next initHolder or surfaceCreated register this view again.
     * Errors from the camera while stopping are ignored.
     */
    public void stopPreview() {
        synchronized (syncObject) {
            ensureCamera();
            if (isPreviewOn && mCamera != null) {
                isPreviewOn = false;
                mHolder = null;
                FileLog.i(TAG, "Camera preview stopped");
                try {
                    mCamera.stopPreview();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Removes any pending message first, so only one fake-frame chain runs. The first fake frame
     * comes one frame period after the call.
     */
    public synchronized void startPauseTimer() {
        stopPauseTimer();
        Message msg = mPauseHandler.obtainMessage(SEND_FAKE_FRAME);
        mPauseHandler.sendMessageDelayed(msg, 1000 / frameRate);
    }

    public synchronized void stopPauseTimer() {
        mPauseHandler.removeMessages(SEND_FAKE_FRAME);
    }

    private boolean isRecording() {
        if (mRecorder == null) return false;
        final BaseRecorder recorder = mRecorder.get();
        if (recorder == null) return false;
        return recorder.isRecording();
    }

    /**
     * Detaches the callbacks and the display but does not call Camera.release; mCamera still holds
     * the camera object.
     */
    public void ReleaseCamera() {
        try {
            stopPreview();
        } catch (Throwable ignore) {
        }
        try {
            setupCallback(null);
            mCamera.setPreviewCallback(null);
            mCamera.setPreviewDisplay(null);
        } catch (Throwable ignore) {
        }
        mHolder = null;
    }

    /**
     * Resolves the slot first, so a missing facing falls back to the other camera, then rotates
     * the display to match.
     */
    public static Camera openCamera(Context context, boolean isBackCamera) {
        initResolutions(context);
        synchronized (syncObject) {
            int cameraIndex = getCameraIndex(isBackCamera);
            Camera camera = Camera.open(m_CameraID[cameraIndex]);

            setCameraDisplayOrientation(m_CameraID[cameraIndex], camera);
            return camera;
        }
    }

    /**
     * Same orientation formula as initCameras, for example back 90 gives 0 and front 270 gives 0.
     * Any failure leaves the display orientation unchanged.
     */
    public static void setCameraDisplayOrientation(int cameraID, Camera camera) {
        try {
            //rotate preview
            android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraID, camInfo);
            int displayRotationOffset;
            if (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayRotationOffset = (camInfo.orientation +90) % 360;
                //reverse front view
                displayRotationOffset = (360 - displayRotationOffset) % 360;
            }
            else {
                displayRotationOffset = (camInfo.orientation -90 + 360) % 360; //reversed
            }
            camera.setDisplayOrientation(displayRotationOffset);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Installs this view as the frame callback, buffered on SDK 21 and later.
     */
    public void startRecording() {
        setupCallback(this);
    }

    /**
     * The source geometry comes from params, the crop from imageWidth/imageHeight and the output
     * from finalImageWidth/finalImageHeight. On failure it returns null and leaves mRecorder
     * unchanged. Only a weak reference is kept, so the caller must hold the returned recorder or
     * frames stop once it is collected.
     */
    public BaseRecorder createCameraRecorder(Context context, IMediaMuxer muxer, Camera.Parameters params,
                                             VideoRecordRunnable.IVideoRecordRunnable callback) {
        ensureCamera();
        BaseRecorder retVal = new BaseRecorder();
        Camera.Size size = params.getPreviewSize();

        if (!retVal.startRecording(context, muxer, size.width, size.height, params.getPreviewFrameRate(),
                params.getPreviewFormat(), imageWidth, imageHeight, finalImageWidth, finalImageHeight, videoBitrate,
                applyRotation(), false, callback)) {
            AnswersLogger.goLiveFail("retVal.startRecording == false");
            return null;
        }

        mRecorder = new WeakReference<BaseRecorder>(retVal);

        return retVal;
    }

    /**
     * Fetches the camera from the host only when none is set. Failures go to the Crashlytics log,
     * and mCamera may then stay null.
     */
    private void ensureCamera() {
        if (mCamera == null) {
            try {
                setCameraIntern(mCameraViewCallback.getCamera());
            }
            catch (Throwable t) {
                Crashlytics.log("ensureCamera: " + SystemUtils.stackToSting(t));
            }
        }
    }

    /**
     * Applies mWhiteBalance only when the camera reports a white-balance value; any failure,
     * including no camera, is ignored.
     */
    public void setWhiteBalance() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getWhiteBalance() != null) {
                parameters.setWhiteBalance(mWhiteBalance.getValue());
                trySetCameraParams(parameters, "setWhiteBalance");
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Each step reads fresh Parameters, so a value the camera rejected in one step is not sent
     * again with the next. The order matters: the fps range and frame rate come before frameRate
     * is read back from the camera.
     */
    private void setCameraIntern(Camera newCamera) {
        synchronized (syncObject) {
            mCamera = newCamera;

            try {
                mCamera.getParameters();
            } catch (Throwable ignore) {
            }

            setWhiteBalance();

            //Stabilization
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.isVideoStabilizationSupported() && !parameters.getVideoStabilization()) {
                    parameters.setVideoStabilization(true);

                    trySetCameraParams(parameters, "setVideoStabilization");
                }
            } catch (Throwable ignore) {
            }

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                List<int[]> fpses = parameters.getSupportedPreviewFpsRange();
                for (int[] fps : fpses) {
                    // Ranges are in fps*1000, so 25 fps means 25000, and a range of 15000..30000
                    // is the first match. Only the first range that contains the rate is tried.
                    if ((fps[0] <= frameRate * 1000) && (frameRate * 1000 <= fps[1])) {
                        parameters.setPreviewFpsRange(fps[0], fps[1]);
                        trySetCameraParams(parameters, "setPreviewFpsRange");
                        break;
                    }
                }
            } catch (Throwable ignore) {
            }

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewFrameRate(frameRate);

                trySetCameraParams(parameters, "setPreviewFrameRate");
            } catch (Throwable ignore) {
            }

            try {
                // Takes the rate the camera really accepted, which is what the pause timer and the
                // recorder then use.
                frameRate = mCamera.getParameters().getPreviewFrameRate();
            } catch (Throwable e) {
                FileLog.e(TAG, "getParameters().getPreviewFrameRate() "+ e.toString());
            }

            FileLog.i(TAG, "FPS " + frameRate);

            //Antiband mode
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.getAntibanding() != null) {
                    parameters.setAntibanding("auto");
                    trySetCameraParams(parameters, "setAntibanding");
                }
            } catch (Throwable ignore) {
            }

            //Preview format
            try {
                Camera.Parameters parameters = mCamera.getParameters();

                // Asks for NV21 when the camera is set to anything else; a rejection is only
                // logged.
                if (parameters.getPreviewFormat() != ImageFormat.NV21) {
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    trySetCameraParams(parameters, "setPreviewFormat");
                }

            } catch (Throwable ignore) {
            }

            // Runs only when the encoder setup asks for YV12 and not NV12, and the encoder is not
            // Nvidia. It sets YV12 and disables start, then 200 ms later on the main thread checks
            // whether getParameters still works. If it throws, YV12 is turned off for the encoder
            // and the old format is put back. Start is enabled again in every case once the check
            // has run.
            final boolean useNV12 = VideoRecorderOMX.UseNV12FormatInOMX(getContext());
            final boolean useYV12 = VideoRecorderOMX.UseYV12FormatInOMX(getContext());
            final VideoRecorderOMX.DeviceEncoderType encType = VideoRecorderOMX.getDeviceEncoderType(getContext());
            //check that the camera really accepts the YV12 preview format, then restore the old one
            if (!useNV12 &&
                    useYV12 && VideoRecorderOMX.DeviceEncoderType.encNvidia != encType) {
                try {
                    FileLog.i(TAG, "+TESTING FORMAT");
                    Camera.Parameters parameters = mCamera.getParameters();
                    final int oldFormat = parameters.getPreviewFormat();
                    parameters.setPreviewFormat(ImageFormat.YV12);
                    mCamera.setParameters(parameters);
                    mCameraViewCallback.disableStart();
                    mUIHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (syncObject) {
                                try {
                                    Camera.Parameters parameters = mCamera.getParameters();
                                } catch (Throwable e2) {
                                    VideoRecorderOMX.SetUseYV12FormatInOMX(getContext(), false);
                                    AnswersLogger.yv21Unusable();
                                    FileLog.w(TAG, "ImageFormat.YV12 can't really be used");
                                }

                                //restore
                                try {
                                    Camera.Parameters parameters = mCamera.getParameters();
                                    parameters.setPreviewFormat(oldFormat);
                                    mCamera.setParameters(parameters);
                                } catch (Throwable e2) {
                                    FileLog.w(TAG, "ImageFormat.YV12 can't really be used");
                                }
                            }

                            mCameraViewCallback.enableStart();
                            FileLog.i(TAG, "-TESTING FORMAT");
                        }
                    }, 200);

                } catch (Throwable e) {
                        FileLog.e(TAG, "Error set preview pic format:"+ e.toString());
                    }
            }
        }
    }

    /**
     * Starts from the camera's current preview size, replaces it with the closest shared size that
     * covers the final size, applies it when it differs, then resizes the view.
     */
    private void setupPreview() {
        Camera.Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            imageWidth = size.width;
            imageHeight = size.height;
        } catch (Throwable ignore) {}

        synchronized (syncObject) {
            initResolutions(getContext());
            if (gSharedResolution == null) {
                AnswersLogger.cameraFail("setupPreview: getParameters gSharedResolution == null");
            }
            else {
                int minDifferenceW = Integer.MAX_VALUE;
                int minDifferenceH = Integer.MAX_VALUE;
                for (int i = 0; i < gSharedResolution.size(); i++) {
                    Point sharedSize = gSharedResolution.get(i);
                    // A candidate is taken only if neither its width nor its height excess is
                    // larger than the best so far. For final 640x360 and sizes 1280x720, 640x480,
                    // 800x600: 1280x720 (excess 640,360) is taken, then 640x480 (0,120), and
                    // 800x600 (160,240) is rejected. The result is 640x480. Ties go to the later
                    // candidate.
                    if (sharedSize.x >= finalImageWidth && sharedSize.y >= finalImageHeight && sharedSize.x - finalImageWidth <= minDifferenceW && sharedSize.y - finalImageHeight <= minDifferenceH) {
                        minDifferenceW = sharedSize.x - finalImageWidth;
                        minDifferenceH = sharedSize.y - finalImageHeight;
                        imageWidth = sharedSize.x;
                        imageHeight = sharedSize.y;
                    }
                }
            }
        }

        try {
            parameters = mCamera.getParameters();
        } catch (Throwable e) {
            FileLog.e(TAG, "setupPreview: " + e.toString());
            AnswersLogger.cameraFail("setupPreview: getParameters " + e.toString());
        }

        // Without parameters the preview size and the layout are left as they are.
        if (parameters == null) return;

        //Choose preview image size
        Camera.Size size = parameters.getPreviewSize();
        boolean getParams = false;
        if (size.width != imageWidth || size.height != imageHeight) {
            getParams = true;
            parameters.setPreviewSize(imageWidth, imageHeight);
            FileLog.i(TAG, "Setting imageWidth: " + imageWidth + "(" + finalImageWidth + ") imageHeight: " + imageHeight + "(" + finalImageHeight + ") frameRate: " + frameRate);
        }

        if (getParams) {
            try {
                mCamera.setParameters(parameters);
            } catch (Throwable e) {
                FileLog.e(TAG, "setupPreview: " + e.toString());
                AnswersLogger.cameraFail("setupPreview: " + imageWidth + "x" + imageHeight + " " + e.toString());
            }
        }

        // Resizes the view to the new preview aspect ratio through getSurfaceSize.
        if (getContext() != null) {
            setLayoutParams(getSurfaceSize(getContext(), (FrameLayout.LayoutParams)getLayoutParams()));
        }
    }

    /**
     * Returns the cached list when a positive count was saved. Otherwise it opens each valid
     * camera ID in turn, records exposure support, size and fps limits and supported preview
     * sizes, and releases the camera. It then saves the flags and limits and builds the size list:
     * the single camera's sizes, the sizes both cameras share, or the first camera's sizes if they
     * share none.
     */
    public static ArrayList<Point> setSharedResolution(Context context, int[] cameraIDlist) {
        ArrayList<Point> retVal = new ArrayList<>();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int savedSize = sharedPreferences.getInt(KEY_SHARED_SIZES_COUNT, -1);
        // A saved count of 0 counts as no cache, so an empty result is probed again on the next
        // call.
        if (savedSize > 0) {
            for (int camInd = 0; camInd < isLightEnabled.length; camInd++) {
                isLightEnabled[camInd] = sharedPreferences.getBoolean(KEY_SHARED_SIZES + "isLightEnabled_" + camInd, false);
                isLightMultiLevel[camInd] = sharedPreferences.getBoolean(KEY_SHARED_SIZES + "isLightMultiLevel_" + camInd, false);
            }
            maxVideoW = sharedPreferences.getInt(KEY_SHARED_SIZES + "maxW", maxVideoW);
            maxVideoH = sharedPreferences.getInt(KEY_SHARED_SIZES + "maxH", maxVideoH);
            maxPreviewFPS = sharedPreferences.getInt(KEY_SHARED_SIZES + "maxFPS", maxPreviewFPS);

            for (int i = 0; i < savedSize; i++) {
                // A missing size entry reads as 0x0.
                Point size = new Point(sharedPreferences.getInt(KEY_SHARED_SIZES + "_" + i + "w", 0), sharedPreferences.getInt(KEY_SHARED_SIZES + "_" + i + "h", 0));
                retVal.add(size);
            }

            if (!retVal.isEmpty()) {
                return retVal;
            }
        }

        // Without camera permission nothing is probed or cached, and null is returned.
        if (!UserData.getInstance(context).getHavePermission()) {
            return null;
        }

        // Indexed like cameraIDlist; a slot stays null if that camera could not be opened or
        // queried.
        Camera.Size cameraSizes[][] = new Camera.Size[2][];

        int camIdIndex = -1;

        // Flags are cleared before probing, so a camera that fails keeps false.
        for (int camInd = 0; camInd < isLightEnabled.length; camInd++) {
            isLightEnabled[camInd] = false;
            isLightMultiLevel[camInd] = false;
        }

        for (int i = 0; i < cameraIDlist.length; i++) {
            Camera camera = null;
            try {
                if (cameraIDlist[i] == -1) continue;
                camIdIndex = i;
                camera = Camera.open(cameraIDlist[i]);

                //check exposure
                Camera.Parameters parameters = null;
                try {
                    parameters = camera.getParameters();
                    int minExposureCompensation =       parameters.getMinExposureCompensation();
                    int maxExposureCompensation =       parameters.getMaxExposureCompensation();
                    float exposureCompensationStep =    parameters.getExposureCompensationStep();
                    // Light is enabled when the compensation range is not 0..0 and the step is
                    // positive. It is multi-level when max - min exceeds 5, for example -12..12
                    // gives 24 and true, while -2..2 gives 4 and false.
                    if ((minExposureCompensation != 0 || maxExposureCompensation != 0)
                            && (exposureCompensationStep > 0)
                            && (i < isLightEnabled.length)) {
                        isLightEnabled[i] = true;
                        isLightMultiLevel[i] = (maxExposureCompensation - minExposureCompensation > gLightValues.length);
                    }
                } catch (Throwable e) {
                    FileLog.e(TAG, "SetSharedResolution: " + e.toString());
                    AnswersLogger.setSharedResolution(e.toString());
                    // Skips size collection for this camera, though the finally block still
                    // releases it.
                    continue;
                }

                if (parameters != null) {
                    try {
                        Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
                        // Each camera can only lower the limits, starting from 1920x1080 or the
                        // saved values.
                        maxVideoW = Math.min(maxVideoW, size.width);
                        maxVideoH = Math.min(maxVideoH, size.height);
                    } catch (Throwable ignore) {
                    }

                    try {
                        int[] maxFPSBufArray = new int[] {0, 0};
                        parameters.getPreviewFpsRange(maxFPSBufArray);
                        int maxFPS = Math.max(maxFPSBufArray[0], maxFPSBufArray[1]);
                        // Ranges are in fps*1000, so 30000 becomes 30. Values of 1000 or less are
                        // ignored.
                        if (maxFPS > 1000) {
                            maxPreviewFPS = Math.min(maxFPS / 1000, maxPreviewFPS);
                        }
                    } catch (Throwable ignore) {
                    }

                    List<Camera.Size> cs= parameters.getSupportedPreviewSizes();
                    if (cs != null) {
                        cameraSizes[i] = new Camera.Size[cs.size()];
                        cs.toArray(cameraSizes[i]);
                    }

                    try {
                        List<Integer> formats = parameters.getSupportedPreviewFormats();
                        // Only reports the formats when NV21 is missing; it does not change the
                        // result.
                        if (!formats.contains(ImageFormat.NV21)) AnswersLogger.previewFormats(TextUtils.join(",", formats));
                    } catch (Throwable ignore) {
                    }
                }

            } catch (Throwable e) {
                FileLog.e(TAG, "SetSharedResolution: " + e.toString());
                AnswersLogger.setSharedResolution(e.toString());
            } finally {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (int camInd = 0; camInd < isLightEnabled.length; camInd++) {
            editor.putBoolean(KEY_SHARED_SIZES + "isLightEnabled_" + camInd, isLightEnabled[camInd]);
            editor.putBoolean(KEY_SHARED_SIZES + "isLightMultiLevel_" + camInd, isLightMultiLevel[camInd]);
        }

        editor.putInt(KEY_SHARED_SIZES + "maxW", maxVideoW);
        editor.putInt(KEY_SHARED_SIZES + "maxH", maxVideoH);
        editor.putInt(KEY_SHARED_SIZES + "maxFPS", maxPreviewFPS);

        editor.apply();
        editor.commit();

        //choose resolution (only single size or match available for multiselect
        if (!cameraSwitchEnabled() && cameraSizes[camIdIndex] != null) {
            // use selected only size
            for (int j = 0; j < cameraSizes[camIdIndex].length; j++) {
                Camera.Size size0 = cameraSizes[camIdIndex][j];
                if (canUseResolution(context, size0)) {
                    editor.putInt(KEY_SHARED_SIZES + "_" + retVal.size() + "w", size0.width);
                    editor.putInt(KEY_SHARED_SIZES + "_" + retVal.size() + "h", size0.height);
                    Point size = new Point(size0.width, size0.height);
                    retVal.add(size);
                }
            }

            editor.putInt(KEY_SHARED_SIZES_COUNT, retVal.size());
            editor.apply();
            editor.commit();
            return retVal;
        }

        // Two cameras but one size list missing: it returns null without saving a count, so the
        // next call probes again.
        if (cameraSizes[0] == null || cameraSizes[1] == null) {
            if (UserData.getInstance(context).getHavePermission()) {
                AnswersLogger.setSharedResolution("" + ((cameraSizes[0] == null) ? cameraIDlist[0] + " == null" : "") + " " + ((cameraSizes[1] == null) ? cameraIDlist[1] + " == null" : ""));
            }
            return null;
        }

        //more than one camera
        for (int j = 0; j < cameraSizes[0].length; j++) {
            Camera.Size size0 = cameraSizes[0][j];
            for (int k = 0; k < cameraSizes[1].length; k++) {
                if (canUseResolution(context, size0) && cameraSizes[1][k].equals(size0)) {
                    editor.putInt(KEY_SHARED_SIZES + "_" + retVal.size() + "w", size0.width);
                    editor.putInt(KEY_SHARED_SIZES + "_" + retVal.size() + "h", size0.height);
                    Point size = new Point(size0.width, size0.height);
                    retVal.add(size);
                }
            }
        }

        // If the cameras share no size, only the first camera's sizes are used. The second camera
        // ID is cleared in the caller's array and in the saved IDs that initCameras reloads; when
        // the array is m_CameraID, camera switching becomes disabled.
        if (retVal.isEmpty()) {
            AnswersLogger.setSharedResolution("sharedSizes.isEmpty");
            cameraIDlist[1] = -1; // disable the second camera
            editor.putInt(KEY_CAMERA_ID + "_1", -1);
            for (int j = 0; j < cameraSizes[0].length; j++) {
                Camera.Size size0 = cameraSizes[0][j];
                if (canUseResolution(context, size0)) {
                    editor.putInt(KEY_SHARED_SIZES + "_" + retVal.size() + "w", size0.width);
                    editor.putInt(KEY_SHARED_SIZES + "_" + retVal.size() + "h", size0.height);
                    Point size = new Point(size0.width, size0.height);
                    retVal.add(size);
                }
            }
        }

        editor.putInt(KEY_SHARED_SIZES_COUNT, retVal.size());
        editor.apply();
        editor.commit();

        // The count is saved first, so an empty result is stored as 0 and probed again next time.
        if (retVal.isEmpty()) {
            return null;
        }
        else {
            return retVal;
        }
    }

    /**
     * Widths that are not multiples of 16 are always rejected. An MTK encoder also needs width %
     * 32, an Exynos encoder width and height % 8. Any other encoder accepts the size if at least
     * one Resolution fits inside it with crop offsets that line up.
     */
    public static boolean canUseResolution(Context context, Camera.Size use) {
        if (use.width % RESOLUTION_DIVIDER != 0) {
            return false;
        }

        VideoRecorderOMX.DeviceEncoderType encoder = VideoRecorderOMX.getDeviceEncoderType(context);
        if (VideoRecorderOMX.DeviceEncoderType.encMTK == encoder) {
            return (use.width % 32) == 0;
        } else if (VideoRecorderOMX.DeviceEncoderType.encExynos == encoder) {
            return (use.width % 8) == 0 && (use.height % 8) == 0;
        } else {
            //check for use
            for (Resolution res : Resolution.values()) {
                int crop_img_height = res.getEncoderInfo().videoHeight;
                int crop_img_width = res.getEncoderInfo().videoWidth;
                crop_img_width = SystemUtils.alignWidth(crop_img_width);
                if (use.height >= crop_img_height && use.width >= crop_img_width) {
                    //calculate crop position
                    int posHOffset = (use.height - crop_img_height) * use.width;
                    int posW = (use.width - crop_img_width);

                    if ((posHOffset % 8) == 0 && (posW % 4) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scales the preview aspect to cover the screen's long and short sides, then shrinks it by the
     * smaller preview-to-final ratio. Screen 1920x1080, preview 640x480 (ratio 1.333) and final
     * 640x360: 1080*1.333 = 1440 is not less than 1920, so the size is 1920 by 1920/1.333 = 1440.
     * The ratios are 1 and 1.333, so the minimum 1 leaves 1920x1440 with margins 0 and
     * (1080-1440)/2 = -180, centred.
     */
    public FrameLayout.LayoutParams getSurfaceSize(Context context, FrameLayout.LayoutParams params) {
        Point screenSize = SystemUtils.getScreenSize(context);
        int smallSide = Math.min(screenSize.y, screenSize.x);
        int bigSide = Math.max(screenSize.x, screenSize.y);
        float preferredRatio = imageWidth / (float)imageHeight;
        int bigSize;
        int smallSize;
        if (bigSide < smallSide *preferredRatio) {
            bigSize = (int)(smallSide *preferredRatio);
            smallSize = smallSide;
        } else {
            bigSize = bigSide;
            smallSize = (int)(bigSide / preferredRatio);
        }

        float wRatio = imageWidth / (float) finalImageWidth;
        float hRatio = imageHeight / (float) finalImageHeight;
        bigSize = (int)(bigSize * Math.min(hRatio, wRatio));
        smallSize = (int)(smallSize * Math.min(hRatio, wRatio));

        // Width takes the long side and height the short side, so the layout assumes a landscape
        // screen.
        if (params == null) {
            params = new FrameLayout.LayoutParams(bigSize, smallSize, Gravity.NO_GRAVITY);
        } else {
            params.width = bigSize;
            params.height = smallSize;
            params.gravity = Gravity.NO_GRAVITY;
        }
        params.leftMargin = (bigSide -bigSize)/ 2;
        params.topMargin = (smallSide -smallSize)/ 2;

        return params;
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        FileLog.i(TAG, "surfaceCreated");
        ensureCamera();

        try {
            if (mHolder != null && mHolder.equals(holder)) {
                FileLog.i(TAG, "surfaceCreated mHolder == holder");
            }
            else {
                stopPreview();
            }

            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
            if (mHolder == null) {
                mHolder = holder;
                mHolder.addCallback(this);
                mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                startPreview();
            }
        } catch (Throwable e) {
            Crashlytics.log("surfaceCreated: " + SystemUtils.stackToSting(e));

            if (mCameraViewCallback != null) {
                mCameraViewCallback.fatalError(e.toString());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FileLog.i(TAG, "surfaceDestroyed");
        try {
            stopPreview();
        } catch (Throwable ignore) {
        }
        try {
            mCamera.setPreviewCallback(null);
            mCamera.setPreviewCallbackWithBuffer(null);
        } catch (Throwable ignore) {}

        try {
            holder.removeCallback(this);
        } catch (Throwable ignore) {}
        mHolder = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        FileLog.i(TAG, "surfaceChanged");

        ensureCamera();

        try {
            setupPreview();
            startPreview();
        } catch (Throwable t) {
            Crashlytics.log("surfaceChanged: " + SystemUtils.stackToSting(t));

            if (mCameraViewCallback != null) {
                mCameraViewCallback.fatalError(t.toString());
            }
        }
    }

    // View

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            getHolder().setSizeFromLayout();
        } catch (Throwable e) {}
    }

    @Override
    public void onDetachedFromWindow() {
        FileLog.i(TAG, "onDetachedFromWindow");
        try {
            // Removes the surface callback so the holder no longer calls into a detached view.
            getHolder().removeCallback(this);
        } catch (Throwable ignore) {
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return false;
    }

    @Override
    public void onClick(View v) {
        if (mCameraViewCallback != null) {
            mCameraViewCallback.onClick();
        }
    }

    public WhiteBalance getWhiteBalance() {
        return mWhiteBalance;
    }

    /**
     * Both callbacks are always cleared first and mReturnBuffer reset, so a null callback just
     * detaches. setupPreview runs before the buffers are sized, so they match the chosen preview
     * size. On SDK 21 and later, unless forced, three buffers of width*height*bpp/8 bytes are
     * queued, for example 1280x720 NV21 gives 1382400 bytes each.
     */
    private void setupCallback(Camera.PreviewCallback callback, boolean forceSingleBuffer) {
        synchronized (syncObject) {
            mReturnBuffer = false;
            ensureCamera();
            if (mCamera == null) {
                mCameraViewCallback.fatalError(getContext().getString(R.string.camera_connection_error));
                return;
            }
            FileLog.i(TAG, "setPreviewCallback(null)");
            mCamera.setPreviewCallback(null);
            mCamera.setPreviewCallbackWithBuffer(null);
            if (callback == null) {
                FileLog.i(TAG, "Callback reset");
                return;
            }

            setupPreview();

            if (!forceSingleBuffer && Build.VERSION.SDK_INT >= 21) {
                int previewSize = 0;
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    Camera.Size size = params.getPreviewSize();
                    int format = params.getPreviewFormat();
                    int bpp = ImageFormat.getBitsPerPixel(format);

                    previewSize = size.width * size.height * bpp / 8;
                }
                catch (Throwable e) {
                    FileLog.e(TAG, "Error setupCallback "+ e.toString());
                }

                // When the size cannot be worked out, it falls back to plain callbacks and
                // mReturnBuffer stays false.
                if (previewSize == 0) {
                    FileLog.i(TAG, "Callback set(1)");
                    mCamera.setPreviewCallback(callback);
                } else {
                    for (int i = 0; i < 3; i++) {
                        byte[] data = new byte[previewSize];
                        mCamera.addCallbackBuffer(data);
                    }
                    mCamera.setPreviewCallbackWithBuffer(callback);
                    FileLog.i(TAG, "Callback set(2)");

                    mReturnBuffer = true;
                }
            } else {
                FileLog.i(TAG, "Callback set(0)");
                mCamera.setPreviewCallback(callback);
            }
        }
    }
}
