/*
 * Runs the live broadcast screen: it checks camera and microphone permissions, starts a login
 * activity, creates a recorder (an ISocial) and reacts to that recorder's callbacks by moving
 * mCurrentUIState between UIState values and showing dialogs. Three Runnables on a main-looper
 * Handler poll the stream. One refreshes the info text every 5 seconds. One adjusts bitrate and
 * the health badges from the native RTMP queue sizes. One asks the recorder for stream info, and
 * the answer comes back through statsReceived, which schedules that request again. The fatalError
 * flag, set once under a class-level lock, stops most paths after the first error. Teardown
 * removes the Runnables first, then calls delete on the recorder, and broadcastDeleted then either
 * finishes or restarts login.
 */
package com.telveno.livestream;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;

import com.telveno.livestream.camera.RecorderCameraView;
import com.telveno.livestream.enums.AudioQuality;
import com.telveno.livestream.enums.Privacy;
import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.social.ISocial;
import com.telveno.livestream.social.ISocialCallback;
import com.telveno.livestream.social.YTRecorder;
import com.telveno.livestream.social.ytlogin.YTLoginActivity;
import com.telveno.livestream.social.ytsupport.YTCredential;
import com.telveno.livestream.ui.BaseCameraActivity;
import com.telveno.livestream.ui.StreamHealthFrame;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.LogUtils;
import com.telveno.livestream.utils.NetworkUtils;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveStreamActivity extends BaseCameraActivity implements ISocialCallback {
    public static final String TAG = LiveStreamActivity.class.getSimpleName();

    /**
     * Request code passed to LogUtils.sendLog; onActivityResult matches it and tears the broadcast
     * down whatever the result code is.
     */
    public static final int CONTACT_DEVELOPER_REQUEST = 1812;
    /**
     * Static, so it keeps its value across new instances of this activity in the same process;
     * getLiveReadyMessageID returns a message only while this is false.
     */
    public static boolean messageShowedOnce = false;

    /**
     * Set the first time showCamera finds a permission missing. It then blocks repeated permission
     * requests and showSelectDialog for the rest of this instance. After a grant the activity is
     * recreated, and the new instance starts with false.
     */
    public boolean noPermissions = false;

    /**
     * While true, onResume delays showCamera by 3 seconds. onCreate and onDestroy set it back to
     * true.
     */
    public boolean firstResume = true;

    /**
     * Request code for the combined CAMERA plus RECORD_AUDIO request, checked in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CAMERA = 0;

    public static final int LOGIN_REQUEST = 1218;

    /**
     * Refreshes the stream info text every 5 seconds. broadcastStarted starts it, and
     * removeUICallbacks stops it. Errors from the refresh are swallowed so one failure does not
     * break the chain.
     */
    public final Runnable mUpdateStreamUITask = new Runnable() {
        public void run() {
            try {
                updateStreamInfoDisplay();
            } catch (Throwable x) {
                //don't care.
            }
            // It reposts itself only while the activity is not closing, no fatal error has
            // happened and a recorder exists, so clearing mRecorder also ends the loop.
            if (!isClosing() && !fatalError && mRecorder != null) {
                mUIHandler.postDelayed(mUpdateStreamUITask, TimeUnit.SECONDS.toMillis(5));
            }
        }
    };

    /**
     * Health check and adaptive bitrate, posted by onStreamInfoUpdate after each statsReceived. It
     * does nothing unless the state is BROADCASTING.
     */
    public final Runnable mUpdateStreamInfoTask = new Runnable() {
        public void run() {
            if (isClosing() || fatalError || mRecorder == null || mCurrentUIState != UIState.BROADCASTING) {
                return;
            }
            updateStreamInfoDisplay();
            if (mVideoRecorder != null) {
                long lost = mVideoRecorder.getLost();
                long frames = mVideoRecorder.getFrames();
                // No frames captured at all is reported as a connection error, which also deletes
                // the stream.
                if (0 == frames) {
                    AnswersLogger.cameraFail("0 == frames");
                    error(ERROR_CONNECTION_ERROR);
                    return;
                }
                // Drops of at least a quarter of the frames mark the device as slow. For example,
                // lost 30 of 100 gives 120 >= 100. The early return skips every network and
                // bitrate check for this sample.
                if (lost * 4L >= frames) {
                    mStreamHealth.setStatus(StreamHealthFrame.SLOW_DEVICE);
                    mStreamHealth.removeStatus(StreamHealthFrame.SLOW_CONNECTION);
                    mStreamHealth.removeStatus(StreamHealthFrame.BAD);
                    mStreamHealth.removeStatus(StreamHealthFrame.NO_DATA);
                    return;
                }
            }
            mStreamHealth.removeStatus(StreamHealthFrame.SLOW_DEVICE);
            // Backlog of frames still waiting in the native RTMP send queues.
            long audioBuffered = JNIInterface.get_rtmp_audio_queue_size();
            long videoBuffered = JNIInterface.get_rtmp_video_queue_size();
            long newBufferedFrames = audioBuffered + videoBuffered;
            // Either queue above 40 counts as congestion. For example, audio 10 and video 45 takes
            // this branch, while 40 and 40 does not.
            if (audioBuffered > 40 || videoBuffered > 40) {
                // Bitrate reacts only when the backlog has not shrunk since the last stored
                // sample.
                if (bufferedFrames <= newBufferedFrames) {
                    // The decrease happens on the first of every decreaseBitrateFreq growing
                    // samples, or at once when the stored backlog is already above 50.
                    if (decreaseBitrateCounter == 0 || bufferedFrames > 50) {

                        // Frames produced in 5 seconds: at 30 fps this is 150, so the flag passed
                        // below is true when 150 or more video frames are queued.
                        long decreaseTime = mVideoRecorder.getFramerate() * 5;//5 sec

                        mVideoRecorder.decreaseBitrate(decreaseTime <= videoBuffered);
                        bitrateDecreased = true;
                    }
                    // The counter cycles through 0 to decreaseBitrateFreq - 1, so a zero value
                    // means the next qualifying sample decreases again.
                    decreaseBitrateCounter = (decreaseBitrateCounter + 1) % decreaseBitrateFreq;
                    // The stored value changes here only when the backlog grew or held steady. A
                    // shrinking backlog is therefore compared against the older, higher number.
                    bufferedFrames = newBufferedFrames;
                }
                // Once the bitrate has been raised, the slow-connection badge is not shown.
                if (!bitrateIncreased) {
                    mStreamHealth.setStatus(StreamHealthFrame.SLOW_CONNECTION);
                }
                mStreamHealth.removeStatus(StreamHealthFrame.BAD);
                mStreamHealth.removeStatus(StreamHealthFrame.NO_DATA);
            } else {
                bufferedFrames = newBufferedFrames;
                mStreamHealth.removeStatus(StreamHealthFrame.SLOW_CONNECTION);
                mStreamHealth.removeStatus(StreamHealthFrame.BAD);
                mStreamHealth.removeStatus(StreamHealthFrame.NO_DATA);
                // The recorder's own health report is consulted only when both queues are at or
                // below 40.
                int status = mRecorder.getStreamHealth();
                switch (status) {
                    case ISocial.STREAM_HEALTH_GOOD:
                        // An increase is considered only while no decrease has been made and fewer
                        // than 5 frames are buffered. Even then it happens only on every
                        // increaseBitrateFreq-th qualifying sample.
                        if (!bitrateDecreased && bufferedFrames < 5) {
                            increaseBitrateCounter = (increaseBitrateCounter + 1) % increaseBitrateFreq;
                            if (increaseBitrateCounter == 0) {
                                bitrateIncreased = true;
                                mVideoRecorder.increaseBitrate();
                            }
                        }
                        break;
                    // OK keeps the badges that were just cleared above.
                    case ISocial.STREAM_HEALTH_OK:
                        break;//ignore stream status
                    case ISocial.STREAM_HEALTH_BAD:
                        mStreamHealth.setStatus(StreamHealthFrame.BAD);
                        break;
                    case ISocial.STREAM_HEALTH_NODATA:
                        mStreamHealth.setStatus(StreamHealthFrame.NO_DATA);
                        break;
                }
            }
        }
    };

    /**
     * Asks the recorder for stream info; the second argument is true only in READY_TO_BROADCAST.
     * The reply arrives in statsReceived, which posts this task again after the recorder's
     * interval.
     */
    public final Runnable mGetStreamInfoTask = new Runnable() {
        public void run() {
            if (isClosing()) {
                return;
            }
            if (mRecorder != null) {
                mRecorder.getStreamInfo(false, UIState.READY_TO_BROADCAST == mCurrentUIState);
            }
        }
    };

    //UI
    public final Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the result of the login activity. It unregisters itself first, so each registration
     * made by YTLoginOld handles exactly one broadcast. It resets the credential so the new login
     * is read. It then creates and starts a recorder if UserData says YT is in use, and finishes
     * otherwise.
     */
    public final BroadcastReceiver mYTLoginReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getApplicationContext().unregisterReceiver(mYTLoginReceived);
            YTCredential.resetInstance(getApplicationContext());
            if (UserData.getInstance(context).isUseYT()) {
                setUIState(UIState.CREATING_BROADCAST);
                if (mRecorder == null) {
                    mRecorder = new YTRecorder(getApplicationContext(), LiveStreamActivity.this);
                }
                mRecorder.start();
            } else {
                finish();
            }
        }
    };

    /**
     * Cancels all three periodic Runnables. Teardown paths call this before calling delete on the
     * recorder, so no queued task runs against a recorder being removed.
     */
    private void removeUICallbacks() {
        mUIHandler.removeCallbacks(mUpdateStreamInfoTask);
        mUIHandler.removeCallbacks(mGetStreamInfoTask);
        mUIHandler.removeCallbacks(mUpdateStreamUITask);
    }

    /**
     * The first error wins: the class lock and the fatalError check allow only one error dialog.
     * deleteStream decides whether Close deletes the broadcast and whether a contact button is
     * offered.
     */
    private void showError(final String message,final boolean deleteStream) {
        synchronized (LiveStreamActivity.class) {
            if (fatalError) {
                return;
            }
            fatalError = true;
            AnswersLogger.showError(message);
            FileLog.i(TAG, "------------------------");
            FileLog.e(TAG, message);
            FileLog.i(TAG, "------------------------");
            hideAll(-1);
            SpannableString s = new SpannableString(message);
            // Web addresses inside the message become tappable links.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            AlertDialog.Builder builder = createAlertDialog();
            builder.setTitle(R.string.app_name);
            builder.setMessage(s);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a recorder, or when no deletion was asked for, the activity just
                    // finishes. Otherwise it deletes the broadcast, and broadcastDeleted finishes
                    // because fatalError is set.
                    if (mRecorder == null || !deleteStream) {
                        finish();
                    } else {
                        setUIState(UIState.DELETING_BROADCAST);
                        setClosing(true);
                        removeUICallbacks();
                        mRecorder.delete();
                    }
                }
            });
            if(deleteStream) {
                builder.setNeutralButton(R.string.contact_developers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If sendLog returns false, the same teardown as Close runs here. If it
                        // returns true, onActivityResult does the teardown when
                        // CONTACT_DEVELOPER_REQUEST returns.
                        if (!LogUtils.sendLog(LiveStreamActivity.this, CONTACT_DEVELOPER_REQUEST)) {
                            if(mRecorder == null){
                                finish();
                            } else {
                                setUIState(UIState.DELETING_BROADCAST);
                                setClosing(true);
                                removeUICallbacks();
                                mRecorder.delete();
                            }
                        }
                    }
                });
            }
            SystemUtils.showImmersiveDialog(this, builder);
        }
    }

    /**
     * Offers the store page. "No" and "OK" both disable future prompts, while "later" only
     * finishes, so the prompt can appear again.
     */
    private void showMarket() {
        setUIState(UIState.DIALOG_SHOWN);
        AlertDialog.Builder builder = createAlertDialog();
        builder.setMessage(getString(R.string.broadcast_market_confirmation, getString(R.string.app_name)));
        builder.setNegativeButton(R.string.broadcast_market_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UserData.getInstance(getApplicationContext()).setDisableMarket();
                finish();
            }
        });
        builder.setNeutralButton(R.string.broadcast_market_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setPositiveButton(getString(R.string.broadcast_market_ok, getString(R.string.app_name)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UserData.getInstance(getApplicationContext()).setDisableMarket();
                finish();
                // Opens this package's details page through a market: URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        SystemUtils.showImmersiveDialog(this, builder);
    }

    /**
     * Last step of the delete chain. After a fatal error or in DELETING_BROADCAST it finishes. In
     * LOGOUT it clears the stored login and starts login again without the explanation dialog. Any
     * other state finishes.
     */
    @Override
    public void broadcastDeleted(ISocial social) {
        mRecorder = null;
        if (fatalError || mCurrentUIState == UIState.DELETING_BROADCAST) {
            finish();
        } else if (mCurrentUIState == UIState.LOGOUT) {
            UserData.getInstance(getApplicationContext()).cleanLogin();
            YTCredential.resetInstance(getApplicationContext());
            removeUICallbacks();
            mRecorder = null;
            showSelectDialog(false);
        } else {
            finish();
        }
    }

    @Override
    public void recordingStopped() {
        //ignore
    }

    /**
     * Drops the recorder, clears the stored login and credential, and starts the login flow again.
     */
    @Override
    public void loginError(ISocial social) {
        mRecorder = null;
        UserData.getInstance(getApplicationContext()).cleanLogin();
        YTCredential.resetInstance(getApplicationContext());
        showSelectDialog(false);
    }

    /**
     * The updated stream URL becomes current and an info request starts the polling loop again.
     */
    @Override
    public void streamUpdated(ISocial social) {
        setUIState(UIState.READY_TO_BROADCAST);
        setStreamURL(social.getStreamURL());
        mRecorder.getStreamInfo(false, true);
    }

    /**
     * Called when the broadcast video ends. After an error or during deletion it just finishes.
     * Otherwise it asks whether to start a new broadcast with the same recorder, and "no" may show
     * the store prompt after 500 ms. The GC calls are best effort and their exceptions are
     * ignored.
     */
    @Override
    public void videoFinished() {
        try{
            System.gc();
            System.runFinalization();
        } catch (Throwable e) {
            //ignore
        }
        if (fatalError) {
            finish();
            return;
        }
        if (mCurrentUIState == UIState.DELETING_BROADCAST) {
            finish();
            return;
        }
        // The dialog is built on the main thread whichever thread delivered the callback.
        LiveStreamActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIState prevUIState = mCurrentUIState;
                setUIState(UIState.DIALOG_SHOWN);
                AlertDialog.Builder builder = createAlertDialog();
                builder.setMessage(R.string.broadcast_finish_confirmation);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setUIState(UIState.CREATING_BROADCAST);
                        mRecorder.start();
                    }
                });
                builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (UserData.getInstance(getApplicationContext()).canShowMarket()) {
                            mUIHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showMarket();
                                }
                            }, 500);
                        } else {
                            finish();
                        }
                    }
                });
                SystemUtils.showImmersiveDialog(LiveStreamActivity.this, builder);
            }
        });
    }

    /**
     * Shows the "connecting" overlay before the login activity opens.
     */
    public void YTLogin() {
        mLoading.setTextNoChronometer(R.string.connecting);
        mLoading.setVisibility(View.VISIBLE);
        YTLoginOld();
    }

    /**
     * The receiver is registered before the login activity starts, so its result broadcast has a
     * listener.
     */
    public void YTLoginOld() {
        YTLoginActivity.registerReceiver(getApplicationContext(), mYTLoginReceived);
        Intent ytLoginIntent = new Intent(LiveStreamActivity.this, YTLoginActivity.class);
        ytLoginIntent.putExtra("failed", false);
        startActivity(ytLoginIntent);
    }

    /**
     * If the native library failed to load, the unsupported-device error sets fatalError, and
     * showCamera then does nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fatalError = false;
        firstResume = true;
        SystemUtils.hideSystemUI(getWindow());
        setUIState(UIState.NONE);
        if(!JNIInterface.jniLoaded){
            showError(getString(R.string.device_not_supported), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        firstResume = true;
    }

    /**
     * Access counts as granted only with exactly two results, both PERMISSION_GRANTED, matching
     * the two permissions that showCamera requests. Then it records the permission, initialises
     * the resolution list and recreates the activity after 250 ms, so a fresh instance starts with
     * noPermissions false. Any denial finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                //permission granted
                UserData.getInstance(getApplicationContext()).setHavePermission();
                RecorderCameraView.initResolutions(getApplicationContext());

                mUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstResume = false;
                        recreate();
                    }
                },250);
            } else {
                AnswersLogger.noPermission();
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_MUSIC); //Keep volume keys on MUSIC
        startFinished = true;
        closeSystemUIDelayed();
        // On the first resume the camera opens after 3 seconds. Later resumes open it at once.
        if(firstResume){
            firstResume = false;
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An error may have been raised during the delay, so it is checked again.
                    if(fatalError){
                        return;
                    }
                    showCamera();
                }
            }, TimeUnit.SECONDS.toMillis(3));
            return;
        }
        showCamera();
    }

    @Override
    public int getLiveMessageID() {
        return -1;
    }

    /**
     * -1 means no message. Otherwise it returns the FB or YT ready text, and only once per process
     * because the flag is static.
     */
    @Override
    public int getLiveReadyMessageID() {
        if (messageShowedOnce) {
            return -1;
        }
        messageShowedOnce = true;
        if(UserData.getInstance(getApplicationContext()).isUseFB()){
            return R.string.live_ready_fb;
        } else {
            return R.string.live_ready_yt;
        }
    }

    /**
     * Removing the callbacks first keeps posted tasks from running after finish.
     */
    @Override
    public void finish() {
        removeUICallbacks();
        super.finish();
        System.runFinalization();
    }

    @Override
    public void finalize() throws Throwable {
        FileLog.i(TAG, "finalize");
        super.finalize();
    }

    /**
     * For the contact request, any result tears the broadcast down: it finishes without a recorder
     * and deletes it otherwise. Other request codes go to the base class.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONTACT_DEVELOPER_REQUEST) {
            if (mRecorder == null) {
                finish();
            }else{
                setUIState(UIState.DELETING_BROADCAST);
                setClosing(true);
                removeUICallbacks();
                mRecorder.delete();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any Throwable, including the one thrown when mRecorder is null, gives false.
     */
    @Override
    public boolean setDefaultImage(byte[] data, String mimeType) {
        try {
            return mRecorder.setDefaultImage(data, mimeType);
        } catch (Throwable x) {
            return false;
        }
    }

    /**
     * A null camera list counts as unknown and returns true. Otherwise it returns true if any
     * camera size is at least as large in both axes as the encoder size of any Resolution. For
     * example, a 1280x720 camera size covers an 854x480 encoder size. An empty list returns false.
     */
    public boolean haveResolutions(){
        ArrayList<Point> r = RecorderCameraView.getCurrentResolutions(getApplicationContext());
        if(r == null){
            return true;
        }
        for (Resolution t : Resolution.values()) {
            for(Point i : r){
                if(i.x >= t.getEncoderInfo().videoWidth && i.y >= t.getEncoderInfo().videoHeight) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * While the stop button is visible, Back asks for confirmation, and "yes" runs that button's
     * own click handler. Otherwise Back clicks the close button if that is visible. The base
     * implementation is never called, so Back never closes the activity directly.
     */
    @Override
    public void onBackPressed() {
        if(mButtonStopRecord != null && mButtonStopRecord.getVisibility() == View.VISIBLE ){
            final UIState prevUIState = mCurrentUIState;
            setUIState(UIState.DIALOG_SHOWN);
            AlertDialog.Builder builder = createAlertDialog();
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.broadcast_stop_confirmation);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mButtonStopRecord.performClick();
                }
            });
            builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setUIState(prevUIState);
                    mHider.showControls();
                }
            });
            SystemUtils.showImmersiveDialog(this, builder);
        } else if(mButtonClose != null && mButtonClose.getVisibility() == View.VISIBLE){
            mButtonClose.performClick();
        }
    }

    /**
     * Privacy values are split into two groups: FB values are offered only when FB is in use, and
     * the rest only otherwise.
     */
    @Override
    public boolean isAvailable(Privacy value) {
        if (UserData.getInstance(getApplicationContext()).isUseFB()) {
            return Privacy.isFBVal(value);
        } else {
            return !Privacy.isFBVal(value);
        }
    }

    /**
     * A Resolution has to pass three checks: a camera size large enough, Resolution.isAvailable
     * and, on a connection that is not fast, being one of P240, P360 or P480. A null camera list
     * returns true at once and skips all three checks.
     */
    @Override
    public boolean isAvailable(Resolution value) {
        ArrayList<Point> resolutions = RecorderCameraView.getCurrentResolutions(getApplicationContext());
        if (resolutions == null) {
            return true;
        }

        boolean result = false;
        for(Point i : resolutions){
            if((i.x >= value.getEncoderInfo().videoWidth) && (i.y >= value.getEncoderInfo().videoHeight)) {
                result = true;
                break;
            }
        }

        if(!result){
            FileLog.w(TAG, "Resolution " + value.getCDN() + " not in shared resolutions!");
            return false;
        }

        if (!Resolution.isAvailable(getApplicationContext(), value)) {
            return false;
        }

        if (NetworkUtils.isConnectionFast(getApplicationContext())) {
            return true;
        }else{
            return value == Resolution.P240 || value == Resolution.P360 || value == Resolution.P480;
        }
    }

    @Override
    public boolean isAvailable(AudioQuality value) {
        return AudioQuality.isAvailable(getApplicationContext(), value);
    }

    /**
     * The audio flag only picks the log text; both cases show the same unsupported-device error,
     * which deletes the stream.
     */
    @Override
    public void dontHaveResolutions(boolean audio){
        if(fatalError){
            return;
        }
        FileLog.e(TAG, "Don't have " + (audio? "Audio" : "Video") );
        AnswersLogger.dontHaveCodecs(audio);
        showError(getString(R.string.device_not_supported), true);
    }

    @Override
    public void error(String msg) {
        showError(msg, true);
    }

    /**
     * Unknown codes show "error N" without deleting the stream; for example, code 7 shows "error
     * 7". ERROR_BITRATE_TOO_HIGH shows the network message and also keeps the stream, while camera
     * and connection errors delete it.
     */
    @Override
    public void error(int error) {
        String errorMessage = "error " + error;
        boolean deleteStream = false;
        if(ERROR_BITRATE_TOO_HIGH == error){
            errorMessage = getString(R.string.network_fail);
        }
        if(ERROR_CAMERA_FAIL == error){
            errorMessage = getString(R.string.camera_connection_error);
            deleteStream = true;
        }
        if(ERROR_CONNECTION_ERROR == error){
            errorMessage = getString(R.string.connection_error);
            deleteStream = true;
        }
        showError(errorMessage,deleteStream);
    }

    /**
     * After updating the counters it schedules the next info request after the recorder's
     * interval, closing the polling loop, and runs the health check once now.
     */
    @Override
    public void statsReceived(long likes, BigInteger totalLikes, long favs, BigInteger totalFavs, long views, BigInteger totalViews) {
        setViewsCount(views, totalViews);
        setLikesCount(likes, totalLikes);
        setFavsCount(favs, totalFavs);
        if( mRecorder != null ) {
            mUIHandler.postDelayed(mGetStreamInfoTask, mRecorder.getStreamInfoInterval());
        }
        onStreamInfoUpdate();
    }

    @Override
    public void onStreamInfoUpdate() {
        mUIHandler.post(mUpdateStreamInfoTask);
    }

    @Override
    public void stopRecording() {
        stopRecording(UIState.CLOSING_BROADCAST);
    }

    /**
     * Polling stops and the chat is cleared before the state changes. Without a recorder it goes
     * straight to broadcastStoped with null; otherwise it asks the recorder to stop.
     */
    @Override
    public void stopRecording(UIState state) {
        removeUICallbacks();
        setUIState(state);
        mChatContainer.removeAllViews();
        if (mRecorder == null) {
            broadcastStoped(null);
            return;
        }
        mRecorder.stop();
    }

    /**
     * The base class stopRecording runs in a background AsyncTask, off the main thread. The social
     * argument is not used.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void broadcastStoped(ISocial social) {
        SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                LiveStreamActivity.super.stopRecording();
                return null;
            }
        });
    }

    /**
     * Does nothing without a recorder. DELETING_BROADCAST makes broadcastDeleted finish the
     * activity once deletion completes.
     */
    @Override
    public void performCancelBroadcast() {
        if(mRecorder == null){
            return;
        }
        AnswersLogger.broadcastCanceled();
        setUIState(UIState.DELETING_BROADCAST);
        setClosing(true);
        removeUICallbacks();
        mRecorder.delete();
    }

    /**
     * Ignored after a fatal error, while closing or without a recorder. With start true it clicks
     * the start button. Otherwise it makes sure a camera view exists and starts the preview,
     * disabling Start when capturePreview returns true.
     */
    @Override
    public void broadcastReady(ISocial social, String publishUrl, boolean start) {
        if(fatalError) {
            return;
        }
        if (isClosing() || mRecorder == null) {
            return;
        }
        mChatContainer.removeAllViews();
        setStreamURL(social.getStreamURL());
        setPublishURL(publishUrl);

        setUIState(UIState.READY_TO_BROADCAST);
        mRecorder.getStreamInfo(false, true);
        if (start) {
            if(mButtonStartRecord != null) {
                mButtonStartRecord.performClick();
            }
        } else {
            if (cameraView == null) {
                createCameraView(true);
            }
            if (cameraView.capturePreview()) {
                cameraViewCallback.disableStart();
            }
        }
    }

    @Override
    public void broadcastStartFailed(ISocial social, String errorMessage, boolean reachLimit) {
        synchronized (LiveStreamActivity.class) {
            if(fatalError){
                return;
            }
            // When the limit is reached, the user chooses. "Try again later" deletes the
            // broadcast, and broadcastDeleted finishes because fatalError is true. "Switch" logs
            // out and starts login again. Any other failure shows a generic error that deletes the
            // stream, using the connection-error text when the message is empty.
            if (reachLimit) {
                fatalError = true;
                closeSelector();
                hideAll(-1);
                AlertDialog.Builder builder = createAlertDialog();
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.limit_reached);
                builder.setNeutralButton(R.string.try_again_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setClosing(true);
                        removeUICallbacks();
                        mRecorder.delete();
                    }
                });
                builder.setPositiveButton(R.string.switch_to_other_channel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Must be cleared before delete: broadcastDeleted checks fatalError before
                        // LOGOUT, so leaving it set would finish instead of starting login again.
                        fatalError = false;
                        setUIState(UIState.LOGOUT);
                        removeUICallbacks();
                        mRecorder.delete();
                    }
                });
                SystemUtils.showImmersiveDialog(this, builder);
            } else {
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.connection_error);
                }
                showError(errorMessage, true);
            }
        }
    }

    /**
     * Moves to the secondary stream URL and restarts the stream, unless a fatal error has already
     * happened.
     */
    @Override
    public void broadcastStartTryAnotherServer(ISocial social) {
        synchronized (LiveStreamActivity.class) {
            if (fatalError) {
                return;
            }
            FileLog.i(TAG, "broadcastStartTryAnotherServer: <" + mStreamURL + "> => <" + social.getStreamURL2() + ">");
            setStreamURL(social.getStreamURL2());
            restartStream();
        }
    }

    /**
     * Only with enough bandwidth does it enter BROADCASTING and start the 5-second refresh.
     * Otherwise the state stays as it was, and mUpdateStreamInfoTask keeps returning early.
     */
    @Override
    public void broadcastStarted(ISocial social, boolean bandwidthEnough) {
        if (bandwidthEnough) {
            setUIState(UIState.BROADCASTING);
            mUIHandler.post(mUpdateStreamUITask);
        }
    }

    @Override
    public void userInfo(ISocial social, String name, String photoURL) {
        mUserInfo.setUserInfo(name, photoURL);
    }

    /**
     * On "yes" it sets LOGOUT before delete, so broadcastDeleted takes its logout branch. "No"
     * puts back the earlier state and the controls.
     */
    @Override
    public void logout() {
        closeSelector();
        final UIState prevUIState = mCurrentUIState;
        setUIState(UIState.DIALOG_SHOWN);
        AlertDialog.Builder builder = createAlertDialog();
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.logout_confirmation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setUIState(UIState.LOGOUT);
                removeUICallbacks();
                mRecorder.delete();
            }
        });
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setUIState(prevUIState);
                mHider.showControls();
            }
        });
        SystemUtils.showImmersiveDialog(this, builder);
    }

    /**
     * Confirmation before performCancelBroadcast; "no" puts back the earlier state and shows the
     * controls again.
     */
    @Override
    public void cancelBroadcast() {
        final UIState prevUIState = mCurrentUIState;
        setUIState(UIState.DIALOG_SHOWN);
        AlertDialog.Builder builder = createAlertDialog();
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.broadcast_cancel_confirmation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performCancelBroadcast();
            }
        });
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setUIState(prevUIState);
                mHider.showControls();
            }
        });
        SystemUtils.showImmersiveDialog(this, builder);
    }

    @Override
    public void commentsReceived(List<SocialComment> msgs) {
        // Comments are appended in list order.
        for (SocialComment i : msgs) {
            mChatContainer.addChatItem(i.mAuthorAvatar, i.mAuthorName,
                    i.mCommentText);
        }
    }

    /**
     * Stops polling, then requests stream info with the first argument true; the callbacks carry
     * the flow on from there.
     */
    @Override
    public void startLive() {
        removeUICallbacks();
        if (mRecorder == null) {
            return;
        }
        mRecorder.getStreamInfo(true, false);
    }

    /**
     * Checks run in this order: fatal error, then permissions (asked once per instance), then a
     * one-time resolution setup, the base showCamera and restoring the UI state. If YT is in use
     * and there is no recorder, it creates and starts one. If FB or YT is in use and a recorder
     * already exists, it stops there. Every other case, including FB with no recorder, ends in the
     * selection dialog.
     */
    @Override
    public void showCamera(){
        if (fatalError) {
            return;
        }
        if((ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED)){
            if(noPermissions){
                return;
            }
            noPermissions = true;
            // A rationale dialog comes first when the system asks for one. Both permissions are
            // always requested together, and the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = createAlertDialog();
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.permission_rationale);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(LiveStreamActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},REQUEST_CAMERA );
                    }
                });
                SystemUtils.showImmersiveDialog(this, builder, false);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},REQUEST_CAMERA );
            }
            return;
        }
        // Still true after a grant in this instance, so only the recreated instance goes on.
        if (noPermissions) {
            return;
        }
        if (fatalError) {
            return;
        }
        if (!UserData.getInstance(getApplicationContext()).getHavePermission()) {
            UserData.getInstance(getApplicationContext()).setHavePermission();
            RecorderCameraView.initResolutions(getApplicationContext());
        }
        super.showCamera();
        restoreUIState();
        if((UserData.getInstance(getApplicationContext()).isUseFB() ||
                UserData.getInstance(getApplicationContext()).isUseYT())) {
            if (mRecorder != null) {
                return;
            }
            if (UserData.getInstance(getApplicationContext()).isUseYT()) {
                if (fatalError) {
                    return;
                }
                setUIState(UIState.CREATING_BROADCAST);
                if (mRecorder == null) {
                    mRecorder = new YTRecorder(getApplicationContext(), this);
                }
                mRecorder.start();
                return;
            }
        }
        showSelectDialog(true);
    }

    /**
     * Returns early after a fatal error, without permissions, or while the state is SELECT_DEST or
     * DIALOG_SHOWN. The last two checks keep a second dialog from opening. With showCommercial it
     * checks codecs and shows an explanation before login; without it, it goes straight to login.
     */
    public void showSelectDialog(boolean showCommercial) {
        synchronized (this) {
            if (fatalError) {
                return;
            }
            if (noPermissions) {
                return;
            }
            if (!UserData.getInstance(getApplicationContext()).getHavePermission()) {
                return;
            }
            if (UIState.SELECT_DEST == mCurrentUIState) {
                return;
            }
            if (UIState.DIALOG_SHOWN == mCurrentUIState) {
                return;
            }

            if (showCommercial) {
                setUIState(UIState.DIALOG_SHOWN);

                // If every AudioQuality reports unavailable, the count stays 0 and the audio error
                // is shown.
                int count = 0;
                for (AudioQuality ia : AudioQuality.values()) {
                    if (isAvailable(ia)) {
                        count++;
                    }
                }

                if (0 == count) {
                    dontHaveResolutions(true);
                    return;
                }

                if (!haveResolutions()) {
                    dontHaveResolutions(false);
                    return;
                }

                SpannableString ss = new SpannableString((getText(R.string.first_explanation)));
                Linkify.addLinks(ss, Linkify.WEB_URLS);
                AlertDialog.Builder builder = createAlertDialog();
                builder.setMessage(ss);
                builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setUIState(UIState.SELECT_DEST);
                        YTLogin();
                    }
                });
                SystemUtils.showImmersiveDialog(this, builder);
            } else {
                setUIState(UIState.SELECT_DEST);
                YTLogin();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Every launch through this overload marks the UI state before delegating.
        setUIState(UIState.EXTERNAL_ACTIVITY_STARTED);
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Does nothing while the stream info view is null.
     */
    @Override
    synchronized public void updateStreamInfoDisplay(){
        if(mStreamInfo != null) {
            String si = getStreamingInfo();
            mStreamInfo.setText(si);
        }
    }
}
