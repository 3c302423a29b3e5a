/*
 * Runs a full-screen live-streaming camera screen. It opens an android.hardware.Camera, shows it
 * through a RecorderCameraView, and offers pinch zoom, exposure ("light") levels, torch,
 * continuous focus, white balance, front/back switching and mute; after each change the set…State
 * methods redraw the matching buttons. setUIState moves the screen through UIState values,
 * choosing which overlays, loading text and record buttons are visible and starting or stopping
 * the elapsed-time counter. Going live builds an RTMPMuxer and a recorder on a background task,
 * and stopping ends in onVideoFinished, which tears them down once and hands over to the subclass.
 * The camera device, the view and many flags are shared fields that onResume, onPause and
 * onDestroy release and rebuild.
 */
package com.telveno.livestream.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.R;
import com.telveno.livestream.camera.RecorderCameraView;
import com.telveno.livestream.enums.AudioQuality;
import com.telveno.livestream.enums.Privacy;
import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.enums.UIState;
import com.telveno.livestream.enums.WhiteBalance;
import com.telveno.livestream.recorder.AudioRecordRunnable;
import com.telveno.livestream.recorder.BaseRecorder;
import com.telveno.livestream.recorder.IMediaMuxer;
import com.telveno.livestream.recorder.RTMPMuxer;
import com.telveno.livestream.recorder.VideoRecordRunnable;
import com.telveno.livestream.recorder.VideoRecorderOMX;
import com.telveno.livestream.social.ISocial;
import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.Autohider;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;
import com.telveno.livestream.utils.WhiteButtonDrawable;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class BaseCameraActivity extends AppCompatActivity implements LightChooser.ILightChanged, VideoRecordRunnable.IVideoRecordRunnable {
	/**
	 * One entry of the share-target list: the icon and label shown in the share dialog, plus the
	 * package and activity class that goToShareApp uses to address an explicit Intent.
	 */
	public static class AppInfo {
		public Drawable drawable;
		public String label;
		public String packageName;
		public String className;
		
		public AppInfo(Drawable d, String l, String q, String c) {
			drawable = d;
			label = l;
			packageName = q;
			className = c;
		}
	}
	
	public static final String TAG = "BaseCameraActivity"; //$NON-NLS-1$

	/**
	 * Negative codes handed to the abstract error(int); each negative value names one failure
	 * source: camera open, bitrate overrun reported by the muxer, or a failed connection when
	 * going live.
	 */
	public static final int ERROR_CAMERA_FAIL = -1;
	public static final int ERROR_BITRATE_TOO_HIGH = -2;
	public static final int ERROR_CONNECTION_ERROR = -3;

	/**
	 * Alpha applied to buttons that stay on screen but are made unclickable, such as the flash
	 * switch on a front camera.
	 */
	public static final float DISABLED_ALPHA = 0.3f;

	/**
	 * Length of the CountDownTimer behind the recording clock; it only serves as a large upper
	 * bound, since the clock shows time elapsed since start rather than time left.
	 */
	public static final long mCountTime = TimeUnit.DAYS.toMillis(5);

	/**
	 * Set by init once at least one camera id was discovered; shared by every instance because it
	 * is static, and cleared again in onDestroy so the next activity rediscovers cameras.
	 */
	public static boolean gInitialized;

	public static final int increaseBitrateFreq = 6;
	public static final int decreaseBitrateFreq = 2;

	public static final int ANIMATION_DURATION = 500;

	/**
	 * Filled by getShareActivities and read by index in the share dialog, so the dialog's item ids
	 * are positions in this list and the list must not change while the dialog is open.
	 */
	public static List<AppInfo> mListPackages = new ArrayList<>();

	/**
	 * Broadcast service used by the settings dialog for title, categories, privacy and stream
	 * updates; showSettingDialog does nothing while it is null.
	 */
	public ISocial mRecorder = null;

	/**
	 * Drives the on-screen recording clock. It counts down from mCountTime in 500 ms ticks and
	 * turns the remaining time back into elapsed time, so it can run for days without finishing.
	 */
	public class RecordingCountDownTimer extends CountDownTimer {
		/**
		 * Volatile because setUIState reads it through getElapsedTime when a broadcast closes,
		 * after writes made by onTick.
		 */
		public volatile long timeElapsed = 0;

		public RecordingCountDownTimer() {
			super(mCountTime, 500);
			mRecorderCounter.setText(DateUtils.formatElapsedTime(timeElapsed));
		}

		public long getElapsedTime() {
			return timeElapsed;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			try {
				// Elapsed time is the total length minus what remains; after 90 s remaining is
				// mCountTime - 90000, so elapsed is 90000 ms and formatElapsedTime(90) shows
				// 01:30.
				timeElapsed = mCountTime - millisUntilFinished;
				mRecorderCounter.setText(DateUtils.formatElapsedTime(timeElapsed / 1000));
			} catch (Throwable e) {
			}
		}

		@Override
		public void onFinish() {
		}
	}

	/**
	 * Handler on the main looper; callbacks from recorder or muxer threads post through it so that
	 * view changes run on the UI thread.
	 */
	public final Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Text sent by goToShareApp as EXTRA_TEXT when the user shares the broadcast.
	 */
	public String mPublishURL;

	/**
	 * Destination handed to startRecordingRTMP and from there to the muxer's initSender.
	 */
	public String mStreamURL;
	public View mButtonRecordEdit;
	public View mButtonClose;
	public View mButtonWB;
	public View mButtonWBDivider;
	public View mButtonShare;
	public View mButtonStartRecord;
	public View mButtonStopRecord;
	public RecordingCountDownTimer mCountdownTimer = null;
	public TextView mRecorderCounter;
	public ViewGroup mRootView;
	public View mTopContainer;
	public RecorderBottomBackground mBottomContainer;

	/**
	 * Focus mode read from the camera when it is opened; switchFocus returns to it when
	 * continuous-video focus is turned off.
	 */
	public String mDefaultFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	public boolean mIsFlashOn = false;
	public IMediaMuxer mSender;
	public BaseRecorder mVideoRecorder;
	/**
	 * Guards onVideoFinished so that its teardown runs once per recording; startRecordingRTMP
	 * clears it and restartStream sets it before stopping the recorder.
	 */
	public volatile boolean mVideoFinished = false;
	public int mBottomContainerHeight;
	/**
	 * Bitrate-adaptation state; the BROADCASTING branch of setUIState resets these counters and
	 * the two bitrate flags at the start of each broadcast.
	 */
	public volatile long bufferedFrames = 0;
	public volatile int decreaseBitrateCounter = 0;
	public volatile int increaseBitrateCounter = 0;
	public ChatContainer mChatContainer;
	public UserInfoFrame mUserInfo;
	public TextView mStreamInfo;
	public View mStreamInfoContainer;
	public StreamHealthFrame mStreamHealth;
	public View mRecordInfoLayout = null;
	
	public WBChooser mWBTypes = null;
	/**
	 * Bridges the white-balance chooser to the camera view: the chooser reads and writes the level
	 * through cameraView, and every change refreshes the WB button and keeps the control bars
	 * shown.
	 */
	public WBChooser.IWBChanged mWBListener = new WBChooser.IWBChanged() {
		@Override
		public WhiteBalance getWBLevel() {
			return cameraView.getWhiteBalance();
		}
		
		@Override
		public void setWBLevel(WhiteBalance level) {
			cameraView.setWhiteBalance(level);
			setWhitebalance();
		}

		@Override
		public void wbChanged() {
			hiderShowControls();
		}
	};	
	/**
	 * Radius computed from the bottom bar height once layout is known; placeRecordButton and the
	 * chat width both derive from it.
	 */
	public int mButtonStopRecordBottomOffset;
	
	public boolean mClosing = false;
	public volatile boolean startFinished = false;
	
	public UIState mPrevUIState;
	/**
	 * The chained assignment starts both the current and the saved state at SELECT_DEST.
	 */
	public UIState mCurrentUIState = mPrevUIState = UIState.SELECT_DEST;
	/**
	 * Length in ms of the last broadcast, taken from the clock when the CLOSING_BROADCAST state is
	 * entered and cleared when broadcasting starts.
	 */
	public long lastBroadcastLen = 0;
	/**
	 * Once set, most camera and UI operations return early, and setUIState only allows
	 * DIALOG_SHOWN, so an error dialog can still appear.
	 */
	public volatile boolean fatalError = false;
	
	/**
	 * Callbacks from the camera view into this activity: start-button gating, lazy camera access,
	 * default image capture, release and error reporting.
	 */
	public final RecorderCameraView.IRecorderCameraView cameraViewCallback = new RecorderCameraView.IRecorderCameraView() {
		private int disableCounts = 0;

		@Override
		public synchronized void disableStart() {
			// Disables nest: two disableStart calls need two enableStart calls before the button
			// is clickable again. The count is clamped at zero, so a surplus enable cannot leave
			// it negative.
			disableCounts++;
			mButtonStartRecord.setClickable(false);
		}

		@Override
		public synchronized void enableStart() {
			disableCounts--;
			if (disableCounts < 0) {
				disableCounts = 0;
			}
			if (disableCounts == 0) {
				mButtonStartRecord.setClickable(true);
			}
		}
		
		@Override
		public Camera getCamera() {
			// Opens the camera on first demand; if opening fails, createCameraDevice reports the
			// error and this returns null.
			if (null == cameraDevice) {
				createCameraDevice();
			}
			
			return cameraDevice;
		}

		@Override
		public boolean setDefaultImage(byte[] data, String descr) {
			boolean result = false;
			
			try {
				// Any exception thrown by the subclass's implementation is turned into a false
				// result so that it never reaches the camera view.
				result = BaseCameraActivity.this.setDefaultImage(data, descr);
			} catch (Throwable e) {
				result = false;
			}

			return result;
		}
		
		@Override
		public void releaseCamera() {
			BaseCameraActivity.this.releaseCamera();
		}
		
		@Override
		public void onClick() {
			closeSystemUIDelayed();
		}
		
		@Override
		public void fatalError(final String msg) {
			// Without a message the generic camera-failure code is reported; otherwise the text
			// itself goes to error(String).
			if (TextUtils.isEmpty(msg)) {
				error(ERROR_CAMERA_FAIL);
			} else {
				error(msg);
			}
		}
	};
	
	/**
	 * Opens the camera facing the view's current side (back when there is no view yet), then reads
	 * zoom and exposure capabilities and writes the parameters back. When the camera is already
	 * open it only logs.
	 */
	private void createCameraDevice() {
		if (cameraDevice == null) {
			boolean backCamera = true;
			try {
				if (cameraView != null) {
					backCamera = cameraView.mIsBackCamera;
				}
				// On failure the error is logged and reported as ERROR_CAMERA_FAIL, and
				// cameraDevice stays null, so callers that read its parameters next will throw.
				cameraDevice = RecorderCameraView.openCamera(getApplicationContext(), backCamera);
			} catch (Throwable e) {
				AnswersLogger.openCamera("id=" + RecorderCameraView.getCameraID(backCamera) + ": " + e.toString());
				FileLog.e(TAG, "openCamera " + e.toString());
				error(ERROR_CAMERA_FAIL);
				
				return;
			}
			try {
				final Camera.Parameters parameters = cameraDevice.getParameters();
				// Captured before any change, so switchFocus can restore the device's own mode
				// later.
				mDefaultFocusMode = parameters.getFocusMode();
	
				setupZoom(parameters);
				
				setupLight(parameters);
				
				// Exceptions from the parameter setup are only logged; the camera stays open with
				// whatever settings it had.
				cameraDevice.setParameters(parameters);
			} catch (Throwable e) {
                FileLog.e(TAG, "Error 1:" + e.toString());
			}
		}

		FileLog.i(TAG, "camera open"); //$NON-NLS-1$
	}
	
	/**
	 * Turns pinch zoom on only when the camera reports zoom support and a ratio list. In that case
	 * it creates the gesture detector and attaches it to the root view; otherwise every zoom field
	 * is reset and the level label is refreshed, which hides it.
	 */
	private void setupZoom(final Camera.Parameters parameters) {
		mIsZooming = false;
		
		try {
		    mZoomSupported = parameters.isZoomSupported();
		    if (mZoomSupported) {
		    	mZoomRatios = parameters.getZoomRatios();
		    	if (null != mZoomRatios) {
					mSmoothZoomSupported = parameters.isSmoothZoomSupported();
					
					mZoomMax = parameters.getMaxZoom();
					mZoomCurrent = parameters.getZoom();
					// A fresh detector for each opened camera, so ScaleListener's saved scale
					// starts again at 1.
					mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
								
					updateZoomLevel();
					addZoomGesture(mRootView);
					
					return;
		    	}
		    }
		} catch (Throwable e) {
		}
		
		// Also reached when any zoom query throws, so a partial setup never leaves zoom half
		// enabled.
		mZoomSupported = false;
		mSmoothZoomSupported = false;
		
		mZoomMax = 0;
		mZoomCurrent = 0;
		
		mScaleDetector = null;
		mZoomRatios = null;
		
		updateZoomLevel();
	}
	
	/**
	 * Turns pinch gestures into whole zoom-index steps. Each scale event moves the index in the
	 * pinch direction until the zoom ratio has changed by at least 5 hundredths, or the range
	 * ends.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Cumulative scale over the detector's lifetime; only its direction of change matters,
		 * never its size.
		 */
		public float saveScale = 1f;
		
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	    	if (!mZoomSupported) {
	    		return false;
	    	}
	    	
	    	final float scaleFactor = detector.getScaleFactor();
	    	final float oldScale = saveScale;
	        saveScale *= scaleFactor;
	        // The first event of every pinch has a factor of exactly 1, which has no direction.
	        if (saveScale == oldScale) {
	        	return true;
	        }
	        
	        // Kept so the camera is only touched when the index actually moved.
	        final int oldZoom = mZoomCurrent;
	        
	        int delta = 1;
	        if (saveScale < oldScale) {
	        	delta = -1;
	        }
	        // Example with ratios 100, 102, 104, 106 starting at index 0 and spreading fingers:
	        // the loop passes 102 (diff 2) and 104 (diff 4) and stops on 106 (diff 6), so the zoom
	        // moves to index 3. At either end of the range the loop stops without a change.
	        final int orig = mZoomRatios.get(mZoomCurrent);
	        // step until the zoom ratio differs noticeably from the starting one
	        while (mZoomCurrent + delta <= mZoomMax && mZoomCurrent + delta >= 0) {
	        	mZoomCurrent += delta;
	        	final int cur = mZoomRatios.get(mZoomCurrent);
	        	if (Math.abs(cur - orig) >= 5) {
	        		break;
	        	}
	        }	        
	        
	        // At the range limit nothing moved, so the event is consumed without touching the
	        // camera.
	        if (oldZoom == mZoomCurrent) {
	        	return true;
	        }
	        
	        setZoom(mZoomCurrent, false);
	        
	        return true;
	    }
	    
	    /**
	     * Returning false when zoom is unsupported makes the detector ignore the rest of the
	     * gesture; mIsZooming marks the gesture for the touch listener.
	     */
	    @Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
	    	if (mZoomSupported) {
	    		mIsZooming = true;
	    	}
			return mZoomSupported;
		}
	    
	    @Override
		public void onScaleEnd(final ScaleGestureDetector detector) {
	    	mIsZooming = false;
		}
	}
	
	/**
	 * Attaches a touch listener that feeds the scale detector and still lets taps through. Does
	 * nothing when zoom is unsupported.
	 */
	public void addZoomGesture(final View target) {
		if (!mZoomSupported) {
			return;
		}
		
		updateZoomLevel();
		// Replaces any touch listener the target had, so only one zoom-aware listener is active
		// per view.
		target.setOnTouchListener(new View.OnTouchListener() {			
			// Remembers whether any move in the current gesture happened while pinching, so the
			// finger lift that ends a pinch is not taken as a tap.
			public boolean mWasZooming = false;
	
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				boolean click = false;					
				try {
					if (mScaleDetector != null) {
						// Every event goes to the detector first, so that mIsZooming is up to date
						// before the action switch reads it.
						mScaleDetector.onTouchEvent(event);
						
						switch (event.getActionMasked()) {
							case MotionEvent.ACTION_DOWN:
								mWasZooming = false;
								break;
								
							case MotionEvent.ACTION_CANCEL:
								mWasZooming = false;
								break;
								
							case MotionEvent.ACTION_OUTSIDE:
								mWasZooming = false;
								break;
								
							case MotionEvent.ACTION_MOVE:
								if (mIsZooming) {
									mWasZooming = true;
								}
								break;
								
							case MotionEvent.ACTION_UP:
								// A lift counts as a click only when no pinch took place since the
								// last down; performClick then runs the view's click listener,
								// which toggles or closes the controls.
								click = !mWasZooming;
								mWasZooming = false;
								break;								
						}
						
						if (click) {
							v.performClick();
						}
						
						// The event is consumed whenever a detector exists; with no detector, or
						// after an exception, false lets normal handling continue.
						return true;
					}
				} catch (Throwable e) {
				}
				
				return false;
			}
		});
	}
	
	/**
	 * Index into mZoomRatios and the value passed to Camera.Parameters.setZoom, valid from 0 to
	 * mZoomMax.
	 */
	public int mZoomCurrent = 0;
	public int mZoomMax = 0;
	public boolean mZoomSupported = false;
	public boolean mSmoothZoomSupported = false;

	/**
	 * Zoom ratios from the camera, in hundredths: 100 means 1x. updateZoomLevel reads the entry
	 * for the current index to label the zoom.
	 */
	public List<Integer> mZoomRatios = null;
	
	public boolean mIsZooming = false;	
	
	public ScaleGestureDetector mScaleDetector = null;
	
	/**
	 * Maps an exposure value to a compensation index by dividing by the step and rounding, then
	 * clamping to the camera's range. With step 0.333 and level 0.9, 0.9/0.333 is 2.7, which
	 * rounds to 3; with a range of -2..2 a level of 2.0 gives 6, clamped to 2.
	 */
	private int getExposureIndex(final float usedLevel) {
		int result = Math.round(usedLevel / mExposureStep);
		result = Math.max(Math.min(result, mMaxExposureIndex), mMinExposureIndex);
		
		return result;
	}
	
	/**
	 * Writes the compensation into the given parameters only when it differs; the caller must
	 * still pass them to Camera.setParameters. A camera whose range is 0..0 or whose step is not
	 * positive is treated as lacking compensation.
	 */
	private void setBestExposure(Camera.Parameters parameters, float usedLevel) {
		if ((mMinExposureIndex != 0 || mMaxExposureIndex != 0) && mExposureStep > 0) {
			int desiredCompensation = getExposureIndex(usedLevel);
			int compensationSteps = parameters.getExposureCompensation();

			if (compensationSteps == desiredCompensation) {
				FileLog.i(TAG, "Exposure compensation already set to " + desiredCompensation + " / " + usedLevel);
			} else {
				FileLog.i(TAG, "Setting exposure compensation to " + desiredCompensation + " / " + usedLevel);
				parameters.setExposureCompensation(desiredCompensation);
			}
		} else {
			FileLog.i(TAG, "Camera does not support exposure compensation");
		}
	}
	
	/**
	 * Reads the exposure range and step, decides whether the light controls are usable and whether
	 * they offer several levels, and works out the current level. Then it refreshes the light
	 * buttons. Failures, or a camera without compensation, disable the light controls.
	 */
	private void setupLight(final Camera.Parameters parameters) {
		try {
			mMinExposureIndex = parameters.getMinExposureCompensation();
			mMaxExposureIndex = parameters.getMaxExposureCompensation();
			mExposureStep = parameters.getExposureCompensationStep();

			if ((mMinExposureIndex != 0 || mMaxExposureIndex != 0) && mExposureStep > 0) {			
				mIsLightEnabled = true;
				
				int allPos = mMaxExposureIndex - mMinExposureIndex; 
				// Several levels are offered when the camera has more index positions than
				// RecorderCameraView.gLightValues has entries; a range of -4..4 gives 8, for
				// example.
				mIsLightMultiLevel = allPos > RecorderCameraView.gLightValues.length;
				
				int compensationSteps = parameters.getExposureCompensation();
				int midSteps = getExposureIndex(0);
				
				// The light counts as on when the current compensation equals the index that level
				// 0 maps to.
				mIsLightOn = midSteps == compensationSteps;
				// Fallback level when no entry of gLightValues maps to the current compensation;
				// otherwise the first matching entry's position wins.
				mLightLevel = 2;
				
				for (int i = 0; i < RecorderCameraView.gLightValues.length; i++) {
					if (getExposureIndex(RecorderCameraView.gLightValues[i]) == compensationSteps) {
						mLightLevel = i;
						break;
					}
				}

				FileLog.i(TAG, "Light enabled, level " + mLightLevel);
				
				setLightControl();
				setLightState();
				
				return;
			}
		} catch (Throwable e) {
			FileLog.e(TAG, "setupLight: " + e.toString());
		}

		mIsLightEnabled = false;
		mIsLightMultiLevel = false;
		
		setLightControl();
		setLightState();
	}
	
	/**
	 * Clamps the requested level to the positions of gLightValues, so with 5 entries a request of
	 * 7 becomes 4 and -1 becomes 0. It then applies the matching compensation.
	 */
	private void setExposure(int newLevel) {
		int needLevel = Math.max(0, newLevel);
		needLevel = Math.min(RecorderCameraView.gLightValues.length - 1, needLevel);
		float usedLevel = RecorderCameraView.gLightValues[needLevel];
		
		try {
		    Camera.Parameters parameters = cameraDevice.getParameters();
			int desiredCompensation = getExposureIndex(usedLevel);
			
		    parameters.setExposureCompensation(desiredCompensation);
		    cameraDevice.setParameters(parameters);
		    // Updated only after setParameters succeeded, so on failure the chooser keeps showing
		    // the old level.
		    mLightLevel = needLevel;
		} catch (Throwable e) {
			FileLog.e("setExposure", "EXCEPTION " + e.toString());
		}
	}
	
	/**
	 * The preview view, created once by createCameraView and inserted behind all controls; cleared
	 * in onDestroy.
	 */
	public RecorderCameraView cameraView;
	/**
	 * Volatile because goLive's background task and the camera view callbacks read it from outside
	 * the UI thread; releaseCamera sets it back to null.
	 */
	public volatile Camera cameraDevice;	
	
	/**
	 * Posted with delays by closeSystemUIDelayed to hide the system bars again after they
	 * reappear.
	 */
	public final Runnable mHideSystemUI = new Runnable() {
		@Override
		public void run() {
			closeSystemUI();
		}
	};
	
	/**
	 * Hides the system bars and the soft keyboard and keeps the keyboard hidden. It repeats the
	 * keyboard hiding 50 ms later, because a keyboard opened in the same frame would otherwise
	 * stay up. Every failure is swallowed.
	 */
	private void closeSystemUI() {
		try {
			final Window win = getWindow();
			SystemUtils.hideSystemUI(win);
		
			final InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (cameraView != null) {
				imm.hideSoftInputFromWindow(cameraView.getWindowToken(), 0);
			}
			if (win != null) {
				win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			
			if (cameraView != null) {
				cameraView.postDelayed(new Runnable() {					
					@Override
					public void run() {
						try {
							if (cameraView != null) {
								imm.hideSoftInputFromWindow(cameraView.getWindowToken(), 0);
							}
							
							if (win != null) {
								win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							}
						} catch (Throwable e) {
						}
					}
				}, 50);
			}
		} catch (Throwable e) {
		}
	}
		
	/**
	 * Hides the system UI now and again after 500 ms and 1500 ms, so bars shown briefly by a
	 * dialog, toast or focus change are hidden again.
	 */
	public void closeSystemUIDelayed() {
		closeSystemUI();
		
		mUIHandler.postDelayed(mHideSystemUI, 500);
		mUIHandler.postDelayed(mHideSystemUI, 1500);
	}
	
	/**
	 * Exposure capabilities copied from the camera by setupLight; getExposureIndex divides by the
	 * step and clamps to the min and max.
	 */
	public float mExposureStep;
	public int mMaxExposureIndex;
	public int mMinExposureIndex;
	
	/**
	 * Light state as the buttons show it: whether exposure control is usable, whether it offers
	 * several levels, whether it is on, and the selected position in gLightValues.
	 */
	public boolean mIsLightEnabled = false;
	public boolean mIsLightMultiLevel = false;
	public boolean mIsLightOn = false;
	public int mLightLevel = 0;
	
	public ViewGroup mViewsCountGroup = null;
	public TextView mViewsCountText = null;

	public ViewGroup mLikesCountGroup = null;
	public TextView mLikesCountText = null;

	public ViewGroup mFavsCountGroup = null;
	public TextView mFavsCountText = null;

	public ProgressFrame mLoading = null;
	
	public TextView mZoomLevel;
	
	/**
	 * Auto-hides the views added to it in onCreate; controlsOn pins them visible while a chooser
	 * or dialog is open, and showControls restarts normal showing.
	 */
	public Autohider mHider = new Autohider(false);
	/**
	 * needKeepOn keeps the controls up while the white-balance or light chooser is open, and each
	 * show or hide hides the system bars again.
	 */
	public final Autohider.IHiderCallback mHiderCallback = new Autohider.IHiderCallback() {
		@Override
		public boolean needKeepOn() {			
			if (mWBTypes != null && (mWBTypes.getVisibility() != View.GONE)) {
				return true;
			}
			
			if (mLightLevels != null && (mLightLevels.getVisibility() != View.GONE)) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public void controlsShown() {
			closeSystemUIDelayed();
		}
		
		@Override
		public void controlsHidden() {
			closeSystemUIDelayed();			
		}
	};
	
	public TextView mRecProps = null;
	public View mSoundLevelContainer = null;
	public TextView mSoundLevelTitle = null;
	
	public View mFlashGroupDiv = null;
	public View mFlashGroup = null;
	/**
	 * Two-button toggle: index 0 is shown while the flash is off, index 1 while it is on, and only
	 * one of them is visible at a time. The camera, mic and focus switches follow the same
	 * pattern.
	 */
	public View[] mFlashSwitch = new View[2];
	/**
	 * Each toggle listener follows the same order: close any open chooser, change the device
	 * state, redraw the buttons, then keep the controls visible and hide the system bars.
	 */
	public final View.OnClickListener mFlashListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			closeSelector();
			switchFlash();
			setFlashState();
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};
	
	/**
	 * Index 0 is the front-camera button, shown while the back camera is in use; index 1 is the
	 * rear button.
	 */
	public View[]	mCameraSwitch = new View[2];
	public final View.OnClickListener mCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			closeSelector();
			switchCamera();
			setCameraState();
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};
	
	/**
	 * Mute state lives in AudioRecordRunnable's static flag, so it carries over to any recording
	 * started later.
	 */
	public View mSoundSwitch[] = new View[2];
	public final View.OnClickListener	mMicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeSelector();
			switchSound();
			setMicState();
			// A toast is shown only on muting; unmuting changes the icons alone.
			if (isMuted()) {
				SystemUtils.showToast(v.getContext(), R.string.microphone_muted, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
			
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};
	
	
	public View mFocusGroupDiv = null;
	public View mFocusGroup = null;
	public View[] mFocusSwitch = new View[2];
	/**
	 * Toggles continuous-video focus and announces it with a toast only when it was switched on.
	 */
	public final View.OnClickListener	mFocusListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			closeSelector();
			switchFocus(false);
			setFocusState();
			
			if (isFocusOn()) {
				SystemUtils.showToast(v.getContext(), R.string.auto_focus_on, R.drawable.ic_center_focus_strong_white_36dp, Gravity.CENTER);
			}
			
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};
		
	public View mLightGroupDiv = null;
	public View mLightGroup = null;
	/**
	 * Single button that opens the multi-level light chooser; setLightState shows it only when
	 * several levels are available.
	 */
	public View mLightSwitch = null;
	/**
	 * On/off pair used when the camera offers few exposure positions; index 0 turns light on,
	 * index 1 turns it off.
	 */
	public View[] mLightSwitchArr = new View[2];
	public LightChooser mLightLevels = null;
	
	/**
	 * Opens or closes the light-level chooser. Opening closes any other chooser first and pins the
	 * controls visible; closing restarts the hide timer.
	 */
	public final View.OnClickListener	mLightListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			closeSystemUIDelayed();
			
			if (mLightLevels.getVisibility() == View.GONE) {
				closeSelector();
				mLightLevels.setVisibility(View.VISIBLE);
				
				if (mHider != null) {
					mHider.controlsOn();
				}
			} else {
				mLightLevels.setVisibility(View.GONE);
				closeSelector();
								
				if (mHider != null) {
					mHider.showControls();
				}				
			}
		}
	};
	
	/**
	 * Flips between the two light states through setLight, then redraws the on/off pair.
	 */
	public final View.OnClickListener	mLightListenerArr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeSelector();
			
			setLight(!isLightOn());
			setLightState();
			
			hiderShowControls();

			closeSystemUIDelayed();
		}
	};
	
	/**
	 * Applies RecorderCameraView.MIN_EXPOSURE_COMPENSATION when on and MAX_EXPOSURE_COMPENSATION
	 * when off, converted through getExposureIndex. mIsLightOn changes only when the parameters
	 * were written.
	 */
	public void setLight(boolean on) {
		try {
			Camera.Parameters parameters = cameraDevice.getParameters();
			
			setBestExposure(parameters, on ? RecorderCameraView.MIN_EXPOSURE_COMPENSATION : RecorderCameraView.MAX_EXPOSURE_COMPENSATION);
			cameraDevice.setParameters(parameters);
			
			mIsLightOn = on;
		} catch (Throwable e) {
			FileLog.e("setExposure", "EXCEPTION " + e.toString());
		}		
	}
	
	/**
	 * Reopens the camera and preview from scratch, refreshes every control from the new device,
	 * and then applies the saved resolution.
	 */
	public void showCamera() {
		if (fatalError) {
			return;
		}
		
		// Read before init, because the resolution is stored in UserData independently of camera
		// discovery.
		Resolution resolution = UserData.getInstance(getApplicationContext()).getResolution();
		init(getApplicationContext());
		
		cameraRenew(true);
		
		setWhitebalance();
		
		setCameraState();
		setMicState();
		setFlashState();
		setFocusState();
		setLightState();
		
		// May renew the preview a second time, but without reopening the device, when the view
		// accepts the new encoder settings.
		setCameraResolution(resolution);
		
		mHider.showControls();
	}
	
	/**
	 * Sizes a record button as a square of twice the hole radius and lifts it by that radius from
	 * the bottom. With a radius of 60 px the button is 120x120 and its centre sits 120 px above
	 * the bottom edge.
	 */
	private void placeRecordButton(View target) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) target.getLayoutParams();
	    if (lp == null) {
	        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    }
	    
	    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	    lp.bottomMargin = mButtonStopRecordBottomOffset;
	    
	    lp.width = mButtonStopRecordBottomOffset * 2;
	    lp.height = mButtonStopRecordBottomOffset * 2;
	    
	    target.setLayoutParams(lp);
	}
	
	public volatile boolean bitrateIncreased = false;
	public volatile boolean bitrateDecreased = false;
	
	/**
	 * The muxer may report an excessive bitrate from its own thread, so the error is posted to the
	 * main thread.
	 */
	public final RTMPMuxer.IRtmpCallback rtmpCallback = new RTMPMuxer.IRtmpCallback() {
		@Override
		public void bitrateTooHigh() {
			mUIHandler.post(new Runnable() {					
				@Override
				public void run() {
					error(ERROR_BITRATE_TOO_HIGH);
				}
			});
		}
	};

	
	/**
	 * Run as the end action of the shrink animation, so the counter only disappears after it has
	 * scaled to zero.
	 */
	public final Runnable mHideViewsTask = new Runnable() {
		@Override
		public void run() {
			mViewsCountGroup.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Formats counts with the device locale's grouping, for example 1500 becomes "1,500" under an
	 * English locale.
	 */
	public final NumberFormat mNumberFormatter = DecimalFormat.getInstance(Locale.getDefault());
	
	/**
	 * Updates the views counter. -1 hides it, a zero total shrinks it away, and otherwise it shows
	 * the formatted total. A positive newCount animates a shrink, text change and grow, while zero
	 * changes the text without animation.
	 */
	public void setViewsCount(long newCount, BigInteger total) {
		if (null == mViewsCountGroup) {
			return;
		}
		
		// A newCount of -1 hides the counter outright, with no animation.
		if (-1 == newCount) {
			mViewsCountGroup.setVisibility(View.INVISIBLE);
			return;
		}
		
		// compareTo is used so the test matches a zero of any BigInteger instance; the shrink only
		// starts when the group is still on screen.
		if (BigInteger.ZERO.compareTo(total) == 0) {
			if (mViewsCountGroup.getVisibility() != View.INVISIBLE) {
				mViewsCountGroup.animate().scaleY(0).setDuration(ANIMATION_DURATION).withEndAction(mHideViewsTask);
			}
			
			return;
		}
	
		final String counterText = mNumberFormatter.format(total);
			
		// Only a positive change plays the shrink-and-grow animation; a change of zero or a
		// negative value other than -1 just sets the text.
		if (newCount > 0) {
			mViewsCountGroup.animate().scaleY(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					mViewsCountText.setText(counterText);
					mViewsCountGroup.setVisibility(View.VISIBLE);
					mViewsCountGroup.animate().scaleY(1).setDuration(ANIMATION_DURATION);
				}
			});
		} else {
			mViewsCountGroup.setVisibility(View.VISIBLE);
			
			mViewsCountText.setText(counterText);
		}
	}
	
	public final Runnable mHideLikesTask = new Runnable() {
		@Override
		public void run() {
			mLikesCountGroup.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Same flow as setViewsCount, except that -1 removes the likes counter from layout with GONE
	 * instead of INVISIBLE.
	 */
	public void setLikesCount(long newCount, BigInteger total) {
		if (null == mLikesCountGroup) {
			return;
		}
		
		if (-1 == newCount) {
			mLikesCountGroup.setVisibility(View.GONE);
			return;
		}
		
		if (BigInteger.ZERO.compareTo(total) == 0) {
			if (mLikesCountGroup.getVisibility() != View.INVISIBLE) {
				mLikesCountGroup.animate().scaleY(0).setDuration(ANIMATION_DURATION).withEndAction(mHideLikesTask);
			}
			
			return;
		}
	
		final String counterText = mNumberFormatter.format(total);
			
		if (newCount > 0) {
			mLikesCountGroup.animate().scaleY(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					mLikesCountText.setText(counterText);
					mLikesCountGroup.setVisibility(View.VISIBLE);
					mLikesCountGroup.animate().scaleY(1).setDuration(ANIMATION_DURATION);
				}
			});
		} else {
			mLikesCountGroup.setVisibility(View.VISIBLE);
			
			mLikesCountText.setText(counterText);
		}
	}
	public final Runnable mHideFavsTask = new Runnable() {
		@Override
		public void run() {
			mFavsCountGroup.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Same flow as setLikesCount for the favourites counter, including GONE on -1.
	 */
	public void setFavsCount(long newCount, BigInteger total) {
		if (null == mFavsCountGroup) {
			return;
		}
		
		if (-1 == newCount) {
			mFavsCountGroup.setVisibility(View.GONE);
			return;
		}
		
		if (BigInteger.ZERO.compareTo(total) == 0) {
			if (mFavsCountGroup.getVisibility() != View.INVISIBLE) {
				mFavsCountGroup.animate().scaleY(0).setDuration(ANIMATION_DURATION).withEndAction(mHideFavsTask);
			}
			
			return;
		}
	
		final String counterText = mNumberFormatter.format(total);
			
		if (newCount > 0) {
			mFavsCountGroup.animate().scaleY(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					mFavsCountText.setText(counterText);
					mFavsCountGroup.setVisibility(View.VISIBLE);
					mFavsCountGroup.animate().scaleY(1).setDuration(ANIMATION_DURATION);
				}
			});
		} else {
			mFavsCountGroup.setVisibility(View.VISIBLE);
			
			mFavsCountText.setText(counterText);
		}
	}
	
	/**
	 * Builds the screen: it inflates the layout, wires all controls, registers the auto-hidden
	 * bars, and defers the size-dependent placement to the first layout pass that has real
	 * heights.
	 */
	@Override	
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fullscreen);		

		mRootView = (ViewGroup) findViewById(R.id.fullscreen_content);
		
		// Hide the system UI.
		SystemUtils.hideSystemUI(getWindow());

		initCtrls();
		
		// Margins and sizes below depend on measured heights, which are only known after layout,
		// hence the global layout listener.
		final ViewTreeObserver vto = mBottomContainer.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
				@SuppressLint({ "RtlHardcoded", "NewApi" })
				@SuppressWarnings("deprecation")
				@Override
			    public void onGlobalLayout() {
					// Layout passes that run before both bars are measured are ignored; the
					// listener stays registered until both heights are non-zero.
					if (mBottomContainer.getHeight() == 0) {
						return;
					}
					
					if (mTopContainer.getHeight() == 0) {
						return;
					}
					
					// Removed right away so the placement runs exactly once.
					mBottomContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					mBottomContainerHeight = mBottomContainer.getHeight();
					// The hole radius in the bottom background sets the record button size, its
					// offset and the chat width.
					mButtonStopRecordBottomOffset = (int) RecorderBottomBackground.getHoleRadius(BaseCameraActivity.this, mBottomContainerHeight);
					
					placeRecordButton(mButtonStartRecord);
					placeRecordButton(mButtonStopRecord);
					
					Point ptSize = SystemUtils.getScreenSize(getApplicationContext());
					// On one manufacturer the raw display metrics from the system resources
					// replace the size from SystemUtils.
					if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
						DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
						ptSize = new Point(dm.widthPixels, dm.heightPixels);
					}
					
					// The record-info block is placed right of the camera switch and at least at
					// the centre of the long screen side. Example with a long side of 1920, top
					// bar 100, switch at x 300 and caption width 200: max(400, max(600, 860))
					// gives 860, and liveMargin (1920-200)/2 is 860, so the margin is 860.
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mRecordInfoLayout.getLayoutParams();
					lp.height = mTopContainer.getHeight();
					
					int[] locationCamera = new int[2];
					locationCamera[0] = 0;
					
					if (mCameraSwitch[0].getVisibility() == View.VISIBLE) {
						mCameraSwitch[0].getLocationOnScreen(locationCamera);
					} else if (mCameraSwitch[1].getVisibility() == View.VISIBLE) {
						mCameraSwitch[1].getLocationOnScreen(locationCamera);
					}
					
					View liveCaption = findViewById(R.id.live_txt);
					
					// The long side is used whatever the current orientation, so the result does
					// not depend on which way the device is held.
					int liveMargin = (Math.max(ptSize.x, ptSize.y) - liveCaption.getWidth()) / 2;
					lp.leftMargin = Math.max(locationCamera[0] + mTopContainer.getHeight(), Math.max(mTopContainer.getHeight() * 6, (Math.max(ptSize.x, ptSize.y) / 2) - mTopContainer.getHeight()));
					lp.leftMargin = Math.max(lp.leftMargin, liveMargin);
					
					mRecordInfoLayout.setLayoutParams(lp);
					
					lp = (FrameLayout.LayoutParams) mZoomLevel.getLayoutParams();
					// The zoom label sits just above the user-info strip, which itself sits on the
					// bottom bar.
					lp.bottomMargin = mUserInfo.getHeight() + mBottomContainerHeight + SystemUtils.pxFromDp(getApplicationContext(), 2);
					lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;					
					mZoomLevel.setLayoutParams(lp);
					
					lp = (FrameLayout.LayoutParams) mLightLevels.getLayoutParams();
					lp.topMargin = mTopContainer.getHeight() + SystemUtils.pxFromDp(getApplicationContext(), 2);
					lp.gravity = Gravity.LEFT | Gravity.TOP;
					lp.leftMargin = mTopContainer.getHeight();
					mLightLevels.setLayoutParams(lp);

					lp = (FrameLayout.LayoutParams) mWBTypes.getLayoutParams();
					lp.topMargin = mTopContainer.getHeight() + SystemUtils.pxFromDp(getApplicationContext(), 2);
					lp.gravity = Gravity.LEFT | Gravity.TOP;
					mWBTypes.setLayoutParams(lp);
					
					// The user-info strip may take up to half the long side minus the bottom bar
					// height.
					mUserInfo.setMaxWidth(Math.max(ptSize.x, ptSize.y) / 2 - mBottomContainer.getHeight());
					lp = (FrameLayout.LayoutParams) mUserInfo.getLayoutParams();
					lp.bottomMargin = mBottomContainerHeight + SystemUtils.pxFromDp(getApplicationContext(), 2);
					mUserInfo.setLayoutParams(lp);
					
					lp = (FrameLayout.LayoutParams) mStreamHealth.getLayoutParams();
					lp.bottomMargin = mTopContainer.getHeight() + SystemUtils.pxFromDp(getApplicationContext(), 2);
					mStreamHealth.setLayoutParams(lp);

					lp = (FrameLayout.LayoutParams) mChatContainer.getLayoutParams();
					lp.bottomMargin = mTopContainer.getHeight() + SystemUtils.pxFromDp(getApplicationContext(), 2);
					lp.topMargin = mTopContainer.getHeight() + SystemUtils.pxFromDp(getApplicationContext(), 2);
					lp.leftMargin = SystemUtils.pxFromDp(getApplicationContext(), 2);
					// The chat takes the left half of the long side minus the record button width
					// and its own side margins. With 1920, radius 60 and a 2 dp margin of 4 px
					// this gives 960 - 120 - 8 = 832 px.
					lp.width = Math.max(ptSize.x, ptSize.y) / 2 -  mButtonStopRecordBottomOffset * 2 - lp.leftMargin * 2;
					mChatContainer.setLayoutParams(lp);
					
					// Called after the size is set so the chat can lay itself out for it.
					mChatContainer.prepareToSize();
			    }
			});
		}
		
		// Only these three groups are auto-hidden; the record button and overlays keep their own
		// visibility rules.
		mHider.add(mTopContainer);
		mHider.add(mBottomContainer);
		mHider.add(mUserInfo);
		mHider.showControls();
		
		// A tap on the background first closes an open chooser, and only when none was open does
		// it toggle the controls.
		mRootView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				if (closeSelector()) {
					return;
				}
				
				mHider.switchControls();
			}
		});
		
		mButtonClose = findViewById(R.id.btn_cancel);
		WhiteButtonDrawable.changeDrawable(mButtonClose);
	    mButtonClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				cancelBroadcast();
			}
		});
	}
	
	/**
	 * Finds and wires every control in the layout, sets their initial state from the current
	 * camera and settings, and sizes the counters. It must run before any set…State call, since
	 * those read the views looked up here.
	 */
	private  void initCtrls() {
		mHider.setCallback(mHiderCallback);
		
		mRecordInfoLayout = findViewById(R.id.record_info_layout);
		mStreamHealth = (StreamHealthFrame) findViewById(R.id.rec_stream_health);
		mStreamInfo = (TextView) findViewById(R.id.rec_stream_info);
		mStreamInfoContainer = findViewById(R.id.rec_stream_info_container);
		
		// A long press toggles the technical stream info panel; a plain click or a tap on the
		// panel only hides it.
		mRecordInfoLayout.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				if (mStreamInfoContainer.getVisibility() == View.VISIBLE) {
					mStreamInfoContainer.setVisibility(View.INVISIBLE);
				} else {
					mStreamInfoContainer.setVisibility(View.VISIBLE);
				}
			
				return true;
			}
		});
		
		mRecordInfoLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (mStreamInfoContainer.getVisibility() == View.VISIBLE) {
					mStreamInfoContainer.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		mStreamInfoContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mStreamInfoContainer.setVisibility(View.INVISIBLE);
			}
		});
		
		mChatContainer = (ChatContainer) findViewById(R.id.chat_container);
		mUserInfo = (UserInfoFrame) findViewById(R.id.user_info);
		// Tapping the user strip logs out, but only when no recording is running.
		mUserInfo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (isRecording()) {
					return;
				}
				
				logout();
			}
		});
		
		mRecorderCounter = (TextView) findViewById(R.id.rec_timer);
		mRecorderCounter.setText(DateUtils.formatElapsedTime(0));
		// The timer is widened to fit "0:00:00" plus 5 dp and its padding, so the width stays
		// fixed as digits change.
		int cntWidth = SystemUtils.getTextWidth(mRecorderCounter, "0:00:00") + SystemUtils.pxFromDp(this, 5) + mRecorderCounter.getPaddingLeft() + mRecorderCounter.getPaddingRight();
		ViewGroup.LayoutParams lp = mRecorderCounter.getLayoutParams();
		if (lp != null) {
			lp.width = cntWidth;
		}
		
		mButtonShare = findViewById(R.id.rec_share);
		WhiteButtonDrawable.changeDrawable(mButtonShare);
		
		// Builds the share dialog from mListPackages and sends the publish URL to the chosen app.
		mButtonShare.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				closeSelector();
				
				// The state from before the dialog is restored on cancel or pick, since setUIState
				// switches to DIALOG_SHOWN while it is open.
				final UIState prevUIState = mCurrentUIState;
				setUIState(UIState.DIALOG_SHOWN);
				
				final AlertDialog.Builder builder = createAlertDialog();
				final LayoutInflater layoutInflater = getLayoutInflater();				
				// Inflated against mChatContainer only for layout parameters; attachToRoot is
				// false, so the dialog owns the view.
				final ScrollView content = (ScrollView) layoutInflater.inflate(R.layout.dialog_scroll, mChatContainer, false);
				final SelectorsLayout selectors = (SelectorsLayout) content.findViewById(R.id.sl_test);
					
				final int itemHeight2App = (int)getResources().getDimension(R.dimen.list_time_height);
				final int shareID = 2;
				final Object listShare = selectors.createRadioGroup(layoutInflater, shareID, getString(R.string.share_title));
				// Item ids are list positions, which the click handler later uses to look up the
				// AppInfo.
				for (int i = 0; i < mListPackages.size(); i++) {
					AppInfo ai = mListPackages.get(i);
					selectors.addListItem(listShare, layoutInflater, i, ai.label, ai.drawable, itemHeight2App);
				}
				selectors.closeGroup(listShare);
				
				builder.setView(content);
				
				builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setUIState(prevUIState);
						mHider.showControls();
					}
				});
				
				// Pins the controls visible while the dialog is open; the dialog buttons call
				// showControls to restart hiding.
				mHider.controlsOn();
				final AlertDialog dlg = SystemUtils.showImmersiveDialog(BaseCameraActivity.this, builder, SystemUtils.MAX_VISIBILITY_PERCENT, null, true, false);
		
				// The layout tweak and the click handler are attached only when a dialog was
				// really shown.
				if (dlg != null) {
					final View rootView = dlg.getButton(DialogInterface.BUTTON_POSITIVE).getRootView();
					
					try {
						final View contentPanel = rootView.findViewById(R.id.contentPanel);
						final View buttonPanel = rootView.findViewById(R.id.buttonPanel);
						
						// stretch the list to the screen height once the dialog is laid out
						final ViewTreeObserver observer = contentPanel.getViewTreeObserver();
						if (observer.isAlive()) {
							observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
								@Override
								public void onGlobalLayout() {
									// Waits for a layout pass in which the button panel, the
									// content and the root all have heights.
									if (buttonPanel.getHeight() == 0) {
										return;
									}
									
									if (content.getHeight() == 0) {
										return;
									}
									
									if (rootView.getHeight() == 0) {
										return;
									}
									
									contentPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									
									Point ptSize = SystemUtils.getScreenSize(getApplicationContext());
									
									final int inhalt = content.getHeight();
									
									int buttonPanelHeight = buttonPanel.getHeight();
									// Grows a short list to fill the short screen side minus the
									// button panel; with a short side of 1080 and a 150 px panel
									// the minimum height becomes 930.
									int targetHeight = Math.min(ptSize.x, ptSize.y) - buttonPanelHeight;
									if (inhalt < targetHeight) {
										content.setMinimumHeight(targetHeight);
									}
								}
							});
						}					
					} catch (Throwable e) {
						e.printStackTrace();
					}					
					
					// Picking an app closes the dialog and restores the UI before the share Intent
					// starts, which is delayed 25 ms and posted on the main handler.
					selectors.setClicker(listShare, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							dlg.dismiss();
							setUIState(prevUIState);
							mHider.showControls();
							
							mUIHandler.postDelayed(new Runnable() {							
								@Override
								public void run() {
									AppInfo ai = mListPackages.get(which);
									goToShareApp(null, ai.packageName, ai.className);
								}
							}, 25);
						}
					});
				}
			}
		});
		
		mButtonRecordEdit = findViewById(R.id.rec_edit);
		WhiteButtonDrawable.changeDrawable(mButtonRecordEdit);
	    mButtonRecordEdit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				showSettingDialog();
			}
		});
	    
		mButtonStopRecord = findViewById(R.id.recorder_end);
		mButtonStopRecord.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				stopRecording();				
			}
		});
		
		mButtonStartRecord= findViewById(R.id.recorder_start);
		// Starts the broadcast right away when the stored resolution is available; otherwise it
		// asks first and only goes live on "yes".
		mButtonStartRecord.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				closeSelector();
				
				final Resolution resolution = UserData.getInstance(getApplicationContext()).getResolution();
				
				if (isAvailable(resolution)) {
					goLive();
					return;
				}
										
				// "No" restores the previous state; "yes" goes live, which moves the state to
				// GOING_LIVE.
				final UIState prevUIState = mCurrentUIState;
				setUIState(UIState.DIALOG_SHOWN);
				
				final AlertDialog.Builder builder = createAlertDialog();
				builder.setTitle(R.string.app_name);

				builder.setMessage(getString(R.string.resolution_too_big, getString(resolution.getDescription())));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goLive();
					}
				});
				
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setUIState(prevUIState);
						mHider.showControls();
					}
				});
				
				SystemUtils.showImmersiveDialog(BaseCameraActivity.this, builder);				
			}
		});
		
		mTopContainer = findViewById(R.id.pre_recorder_controls_top);
		mBottomContainer = (RecorderBottomBackground) findViewById(R.id.recorder_controls_bottom);
		
		mRecProps = (TextView) findViewById(R.id.rec_props);
		mRecProps.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mButtonRecordEdit.performClick();
			}
		});
		
		mLoading = (ProgressFrame) findViewById(R.id.loading_frame);
		
		mZoomLevel = (TextView) findViewById(R.id.zoom_level);
		if (mZoomLevel != null) {
			mZoomLevel.setVisibility(View.GONE);
			// Tapping the zoom label goes back to zoom index 0.
			mZoomLevel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(final View v) {
					setZoom(0, true);
				}
			});
		}
		
		// Runs before the controls are wired and may replace stored audio, resolution or privacy
		// choices that are no longer available.
		updateRecProps();
		
		mWBTypes = (WBChooser) findViewById(R.id.wb_switch);
		mWBTypes.setListener(mWBListener);
		
		mButtonWBDivider = findViewById(R.id.rec_wb_div);
		mButtonWB = findViewById(R.id.rec_wb);
		
		WhiteButtonDrawable.changeDrawable(mButtonWB);
	    
	    // Same open and close logic as the light chooser button, applied to the white-balance
	    // chooser.
	    mButtonWB.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				closeSystemUIDelayed();
								
				if (mWBTypes.getVisibility() == View.GONE) {
					closeSelector();
					
					mWBTypes.setVisibility(View.VISIBLE);
					
					if (mHider != null) {
						mHider.controlsOn();
					}					
				} else {
					mWBTypes.setVisibility(View.GONE);
					closeSelector();
				
					if (mHider != null) {
						mHider.showControls();
					}				
				}
			}
		});
	    
		mLightGroupDiv = findViewById(R.id.rec_light_group_div);
		mLightGroup = findViewById(R.id.rec_light_group);
		// Looks up the light buttons and chooser and attaches their listeners once; setupLight
		// calls it again later to rebind the chooser.
		setLightControl();
		
		mFocusGroupDiv = findViewById(R.id.rec_focus_group_div);
		mFocusGroup = findViewById(R.id.rec_focus_group);
		mFocusSwitch[0] = mFocusGroup.findViewById(R.id.rec_focus_on);
		mFocusSwitch[1] = mFocusGroup.findViewById(R.id.rec_focus_off);
		
		mFocusSwitch[0].setOnClickListener(mFocusListener);
		mFocusSwitch[1].setOnClickListener(mFocusListener);
		
		mCameraSwitch[0] = findViewById(R.id.rec_cam_front);
		mCameraSwitch[1] = findViewById(R.id.rec_cam_rear);
		mCameraSwitch[0].setOnClickListener(mCameraListener);
		mCameraSwitch[1].setOnClickListener(mCameraListener);

		mSoundSwitch[0] = findViewById(R.id.rec_mic_on);
		mSoundSwitch[1] = findViewById(R.id.rec_mic_off);
		mSoundSwitch[0].setOnClickListener(mMicListener);
		mSoundSwitch[1].setOnClickListener(mMicListener);
		
		mFlashGroupDiv = findViewById(R.id.rec_flash_group_div);
		mFlashGroup = findViewById(R.id.rec_flash_group);
		mFlashSwitch[0] = findViewById(R.id.rec_flash_on);
		mFlashSwitch[1] = findViewById(R.id.rec_flash_off);
		mFlashSwitch[0].setOnClickListener(mFlashListener);
		mFlashSwitch[1].setOnClickListener(mFlashListener);
		
		// Puts every control into the state of the current camera; before a camera exists most of
		// them show as disabled or hidden.
		setCameraState();
		setMicState();
		setFlashState();
		setFocusState();
		setLightState();
		setWhitebalance();
		
		WhiteButtonDrawable.changeDrawable(mFocusSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mFocusSwitch[1]);
		
		// Only one of the two light-button styles is recoloured: the single chooser button when it
		// was found, otherwise the on/off pair.
		if (mLightSwitch != null) {
			WhiteButtonDrawable.changeDrawable(mLightSwitch);
		} else {
			WhiteButtonDrawable.changeDrawable(mLightSwitchArr[0]);
			WhiteButtonDrawable.changeDrawable(mLightSwitchArr[1]);
		}
		
		WhiteButtonDrawable.changeDrawable(mCameraSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mCameraSwitch[1]);
		WhiteButtonDrawable.changeDrawable(mSoundSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mSoundSwitch[1]);
		WhiteButtonDrawable.changeDrawable(mFlashSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mFlashSwitch[1]);
		
		// Each counter starts hidden and is only shown by its set…Count method; groups missing
		// from the layout are skipped.
		mViewsCountGroup = (ViewGroup) findViewById(R.id.views_count);
		if (mViewsCountGroup != null) {
			mViewsCountText = (TextView) findViewById(R.id.views_count_text);

			mViewsCountGroup.setVisibility(View.INVISIBLE);
			
			setCounterSize(mViewsCountText);
		}
		
		mLikesCountGroup = (ViewGroup) findViewById(R.id.likes_count);
		if (mLikesCountGroup != null) {
			mLikesCountText = (TextView) findViewById(R.id.likes_count_text);

			mLikesCountGroup.setVisibility(View.INVISIBLE);

			setCounterSize(mLikesCountText);
		}

		mFavsCountGroup = (ViewGroup) findViewById(R.id.favs_count);
		if (mFavsCountGroup != null) {
			mFavsCountText = (TextView) findViewById(R.id.favs_count_text);

			mFavsCountGroup.setVisibility(View.INVISIBLE);
			
			setCounterSize(mFavsCountText);
		}
	}
	
	/**
	 * Fixes the counter width to fit "000" plus 5 dp, so short numbers do not make the layout
	 * jump.
	 */
	private void setCounterSize(TextView txt) {
		ViewGroup.LayoutParams lp = txt.getLayoutParams();
		int newSize = SystemUtils.getTextWidth(txt, "000") + SystemUtils.pxFromDp(this, 5);
		lp.width = newSize;
	}
	
	/**
	 * Builds the live preview: it discovers cameras if needed, records the encoder type and audio
	 * data, opens the device, and creates or rebinds the view. When a recording is running it
	 * restarts both recording and preview in the view.
	 */
	private void initPreview() {
		FileLog.i(TAG, "initPreview");
		
		init(getApplicationContext());
		
		// SystemUtils.isMTK is a static flag set from the device encoder type and shared with
		// other code.
		SystemUtils.isMTK = VideoRecorderOMX.DeviceEncoderType.encMTK == VideoRecorderOMX.getDeviceEncoderType(getApplicationContext());
		AudioQuality.initAudioData(getApplicationContext());
		
		createCameraDevice();
		createCameraView(true);
		
		// Covers returning to the activity mid-broadcast, where the recorder survived but the
		// camera was reopened.
		if (isRecording()) {
			cameraView.startRecording();
			cameraView.startPreview();
		}
		
		// Cleared so that the flash buttons show the off state with the reopened device.
		mIsFlashOn = false;
		
		FileLog.i(TAG, "camera preview start: OK");
	}
	
	/**
	 * On return, rebuilds the camera when startup has finished, permission is granted and cameras
	 * were discovered. This happens when coming back from an external activity, or when the
	 * activity is not closing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Lets the layout extend under the system bars while in front; onPause clears the flag
		// again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		SystemUtils.hideSystemUI(getWindow());
		
		if (startFinished && UserData.getInstance(getApplicationContext()).getHavePermission()) {
			// The EXTERNAL_ACTIVITY_STARTED case rebuilds the camera even while isClosing is true.
			if (gInitialized && (mCurrentUIState == UIState.EXTERNAL_ACTIVITY_STARTED || !isClosing())) {
				restoreUIState();		
				
				if (cameraView != null) {
					cameraView.stopPauseTimer();
				}
				
				try {
					if (cameraView != null) {
						cameraView.stopPreview();
						cameraView.ReleaseCamera();
					}
				} catch (Throwable e) {
				}

				// The old view camera and device are released before initPreview so the camera can
				// be opened again.
				releaseCamera();				
				initPreview();
			}
		}
	}
	
	/**
	 * Each time the window regains focus, for example after a dialog closes, the system bars are
	 * hidden again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			closeSystemUIDelayed();
		}
	}
	
	/**
	 * Restarts the auto-hide cycle with the controls shown and hides the system bars.
	 */
	public void hiderShowControls() {
		if (mHider != null) {
			mHider.showControls();
		}
		
		closeSystemUIDelayed();
	}
	
	/**
	 * Closes at most one chooser per call, white balance first, and reports whether it closed one.
	 * Taps use the result to decide whether to do anything else.
	 */
	public boolean closeSelector() {
		closeSystemUIDelayed();
		
		if (mWBTypes.getVisibility() != View.GONE) {
			mWBTypes.setVisibility(View.GONE);
			
			if (mHider != null) {
				mHider.showControls();
			}
			
			return true;
		}
		
		if (mLightLevels != null && (mLightLevels.getVisibility() != View.GONE)) {
			mLightLevels.setVisibility(View.GONE);
			
			if (mHider != null) {
				mHider.showControls();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Hides the system bars before the dialog is built, so it opens over an immersive screen.
	 */
	public AlertDialog.Builder createAlertDialog() {
		closeSystemUI();
		
		return new AlertDialog.Builder(this);
	}
	
	/**
	 * Flash is only offered on the back camera. On the front camera the buttons are dimmed and
	 * unclickable, and the whole group is hidden when camera switching is unavailable.
	 */
	public void setFlashState() {
		if (isBackCamera()) {
			mFlashSwitch[0].setClickable(true);
			mFlashSwitch[1].setClickable(true);
			mFlashSwitch[0].setAlpha(1.0f);
			mFlashSwitch[1].setAlpha(1.0f);
		} else {
			mFlashSwitch[0].setClickable(false);
			mFlashSwitch[1].setClickable(false);
			mFlashSwitch[0].setAlpha(DISABLED_ALPHA);
			mFlashSwitch[1].setAlpha(DISABLED_ALPHA);
			
			if (!RecorderCameraView.cameraSwitchEnabled()) {
				mFlashGroupDiv.setVisibility(View.GONE);
				mFlashGroup.setVisibility(View.GONE);
			}
		}
		
		// Shows the button that matches the current flash state: index 1 while lit, index 0
		// otherwise.
		if (isFlashOn()) {
			mFlashSwitch[0].setVisibility(View.GONE);
			mFlashSwitch[1].setVisibility(View.VISIBLE);
		} else {
			mFlashSwitch[0].setVisibility(View.VISIBLE);
			mFlashSwitch[1].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Focus control is active only when the camera supports continuous-video focus; otherwise the
	 * off-state button stays visible but dimmed, and the group is hidden when the camera cannot be
	 * switched.
	 */
	public void setFocusState() {
		if (isFocusEnabled()) {
			if (isFocusOn()) {
				mFocusSwitch[0].setVisibility(View.GONE);
				mFocusSwitch[1].setVisibility(View.VISIBLE);
			} else {
				mFocusSwitch[0].setVisibility(View.VISIBLE);
				mFocusSwitch[1].setVisibility(View.GONE);
			}
			
			mFocusSwitch[0].setClickable(true);
			mFocusSwitch[1].setClickable(true);
			
			mFocusSwitch[0].setAlpha(1.0f);
			mFocusSwitch[1].setAlpha(1.0f);
		} else {
			mFocusSwitch[0].setVisibility(View.VISIBLE);
			mFocusSwitch[1].setVisibility(View.GONE);
			
			mFocusSwitch[0].setClickable(false);
			mFocusSwitch[1].setClickable(false);
			
			mFocusSwitch[0].setAlpha(DISABLED_ALPHA);
			mFocusSwitch[1].setAlpha(DISABLED_ALPHA);
			
			if (!RecorderCameraView.cameraSwitchEnabled()) {
				mFocusGroupDiv.setVisibility(View.GONE);
				mFocusGroup.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finds the light views on first use only, but reinitialises the chooser and sets this
	 * activity as its listener on each call.
	 */
	public void setLightControl() {
		if (mLightLevels == null) {
			mLightLevels = (LightChooser) findViewById(R.id.rec_light_switch);
		}
		
		if (mLightSwitch == null) {
			mLightSwitch = findViewById(R.id.rec_light);
			WhiteButtonDrawable.changeDrawable(mLightSwitch);
			mLightSwitch.setOnClickListener(mLightListener);
		}
		
		if (mLightLevels != null) {
			mLightLevels.initCtrls();
			mLightLevels.setListener(this);
		}
		
		if (mLightSwitchArr[0] == null) {
			mLightSwitchArr[0] = findViewById(R.id.rec_light_on);
			WhiteButtonDrawable.changeDrawable(mLightSwitchArr[0]);
			mLightSwitchArr[0].setOnClickListener(mLightListenerArr);
		}
		
		if (mLightSwitchArr[1] == null) {
			mLightSwitchArr[1] = findViewById(R.id.rec_light_off);
			WhiteButtonDrawable.changeDrawable(mLightSwitchArr[1]);
			mLightSwitchArr[1].setOnClickListener(mLightListenerArr);
		}
	}
	
	/**
	 * Chooses among three layouts. Usable exposure shows either the single chooser button (several
	 * levels) or the on/off pair. No exposure on this camera but light on another shows dimmed
	 * buttons of the kind that camera would use. No light on any camera hides the group.
	 */
	public void setLightState() {
		if (isLightEnabled()) {
			mLightGroupDiv.setVisibility(View.VISIBLE);
			mLightGroup.setVisibility(View.VISIBLE);

			if (mLightSwitch != null) {
				mLightSwitch.setVisibility(isLightMultiLevel() ? View.VISIBLE : View.GONE);
				mLightSwitch.setClickable(true);
				mLightSwitch.setAlpha(1);
			}

			if (mLightSwitchArr[0] != null) {
				if (isLightOn()) {
					mLightSwitchArr[0].setVisibility(View.GONE);
					mLightSwitchArr[1].setVisibility(isLightMultiLevel() ? View.GONE : View.VISIBLE);
				} else {
					mLightSwitchArr[0].setVisibility(isLightMultiLevel() ? View.GONE : View.VISIBLE);
					mLightSwitchArr[1].setVisibility(View.GONE);
				}
				
				mLightSwitchArr[0].setClickable(true);
				mLightSwitchArr[1].setClickable(true);
				mLightSwitchArr[0].setAlpha(1);
				mLightSwitchArr[1].setAlpha(1);
			}
		} else {
			// Keeps the group visible but disabled when another camera supports light, so the bar
			// layout does not change when the camera is switched.
			if (RecorderCameraView.haveCameraWithLight()) {
				mLightGroupDiv.setVisibility(View.VISIBLE);
				mLightGroup.setVisibility(View.VISIBLE);	

				if (RecorderCameraView.haveCameraWithMultiLevel()) {
					if (mLightSwitch != null) {
						mLightSwitch.setVisibility(View.VISIBLE);
						mLightSwitch.setClickable(false);
						mLightSwitch.setAlpha(DISABLED_ALPHA);
					}
					
					if (mLightSwitchArr[0] != null) {
						mLightSwitchArr[0].setVisibility(View.GONE);
						mLightSwitchArr[1].setVisibility(View.GONE);
						mLightSwitchArr[0].setClickable(false);
						mLightSwitchArr[1].setClickable(false);
						mLightSwitchArr[0].setAlpha(DISABLED_ALPHA);
						mLightSwitchArr[1].setAlpha(DISABLED_ALPHA);
					}
				} else {
					if (mLightSwitch != null) {
						mLightSwitch.setVisibility(View.GONE);
						mLightSwitch.setEnabled(false);
						mLightSwitch.setAlpha(DISABLED_ALPHA);
					}
						
					if (mLightSwitchArr[0] != null) {
						mLightSwitchArr[0].setVisibility(View.VISIBLE);
						mLightSwitchArr[1].setVisibility(View.GONE);
						mLightSwitchArr[0].setClickable(false);
						mLightSwitchArr[1].setClickable(false);
						mLightSwitchArr[0].setAlpha(DISABLED_ALPHA);
						mLightSwitchArr[1].setAlpha(DISABLED_ALPHA);
					}
				}
			} else {
				mLightGroupDiv.setVisibility(View.GONE);
				mLightGroup.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the switch for the other camera only when switching is possible, then redraws the
	 * flash, focus, light and white-balance controls, which all depend on which camera is active.
	 */
	public void setCameraState() {		
		if (cameraSwitchEnabled()) {
			if (isBackCamera()) {
				mCameraSwitch[0].setVisibility(View.GONE);
				mCameraSwitch[1].setVisibility(View.VISIBLE);
			} else {
				mCameraSwitch[0].setVisibility(View.VISIBLE);
				mCameraSwitch[1].setVisibility(View.GONE);
			}
		} else {
			mCameraSwitch[0].setVisibility(View.GONE);
			mCameraSwitch[1].setVisibility(View.GONE);
		}
		setFlashState();
		setFocusState();
		setLightState();
		setWhitebalance();
	}
	
	/**
	 * The sound-level container is shown only while unmuted.
	 */
	public void setMicState() {
		if (isMuted()) {
			mSoundSwitch[0].setVisibility(View.GONE);
			mSoundSwitch[1].setVisibility(View.VISIBLE);
			
			if (mSoundLevelContainer != null) {
				mSoundLevelContainer.setVisibility(View.GONE);
			}
		} else {
			mSoundSwitch[0].setVisibility(View.VISIBLE);
			mSoundSwitch[1].setVisibility(View.GONE);
			
			if (mSoundLevelContainer != null) {
				mSoundLevelContainer.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Flips the static mute flag that AudioRecordRunnable reads, so it also affects a recording
	 * already running.
	 */
	public void switchSound() {
		AudioRecordRunnable.mIsMuted = !AudioRecordRunnable.mIsMuted;
	}
	
	/**
	 * Toggles between TORCH and OFF on the open camera and flips mIsFlashOn only when every
	 * setParameters call succeeded. With no camera it does nothing.
	 */
	public void switchFlash() {
		if (cameraDevice == null) {
			return;
		}
		
		try {
			Camera.Parameters p = cameraDevice.getParameters();
			p.setFlashMode(mIsFlashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
			
			cameraDevice.setParameters(p);
			
			if (mIsFlashOn) {
				// switch the torch on and off again before leaving it off
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				cameraDevice.setParameters(p);
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				cameraDevice.setParameters(p);
			}
			
			// Reached only when every write succeeded, so the flag follows what the device
			// accepted.
			mIsFlashOn = !mIsFlashOn;
		} catch (Throwable e) {
			// After a failure the flag is reloaded from the device's real flash mode, with TORCH
			// or ON counting as lit, so the buttons stay in step with the hardware.
			try {
				Camera.Parameters p = cameraDevice.getParameters();
				
				String flashMode = p.getFlashMode();
				mIsFlashOn = flashMode != null && (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH) || flashMode.equals(Camera.Parameters.FLASH_MODE_ON));				
			} catch (Throwable e1) {
			}
			
			FileLog.e(TAG, "switchFlash " + e.toString());
		}
	}
		
	/**
	 * Toggles between continuous-video focus and the focus mode saved when the camera opened. With
	 * force set, continuous focus that is already on is left alone instead of being turned off.
	 */
	public void switchFocus(final boolean force) {
		try {
			Camera.Parameters p = cameraDevice.getParameters();
			if (p.getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				if (force) {
					return;
				}
				
				p.setFocusMode(mDefaultFocusMode);
			} else {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			
			cameraDevice.setParameters(p);
		} catch (Throwable e) {
			FileLog.e(TAG, "Error SwitchFocus " + e.toString());
		}
	}
		
	public boolean isFlashOn() {
		return mIsFlashOn;
	}
	
	public boolean isMuted() {
		return AudioRecordRunnable.mIsMuted;
	}
	
	public boolean isLightEnabled() {
		return mIsLightEnabled;
	}
	
	public boolean isLightOn() {
		return mIsLightOn;
	}
	
	@Override
	public int getLightLevel() {
		return mLightLevel;
	}
	
	public boolean isRecording() {
		if (mVideoRecorder == null) {
			return false;
		}
		
		return mVideoRecorder.isRecording();
	}
	
	public boolean isZooming() {
		return mIsZooming;
	}
	
	/**
	 * Returns false when the camera is missing or the query throws, so the focus buttons then show
	 * the off state.
	 */
	public boolean isFocusOn() {
		try {
			Camera.Parameters p = cameraDevice.getParameters();
			return p.getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} catch (Throwable e) {
			FileLog.e(TAG, "Error isFocusOn " + e.toString());
			return false;
		}
	}
	
	/**
	 * The focus toggle is enabled only when the camera lists FOCUS_MODE_CONTINUOUS_VIDEO among its
	 * supported modes.
	 */
	public boolean isFocusEnabled() {
		if (cameraDevice == null) {
			return false;
		}
			
		try {
			Camera.Parameters p = cameraDevice.getParameters();
			
			List<String> focusModes = p.getSupportedFocusModes();
			return focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} catch (Throwable e) {
			FileLog.e(TAG, "Error isFocusEnabled " + e.toString());
			return false;
		}
	}
	
	/**
	 * Switching needs a camera view, so this returns false before the preview exists.
	 */
	public boolean cameraSwitchEnabled() {
		if (cameraView == null) {
			return false;
		}
		
		return RecorderCameraView.cameraSwitchEnabled();
	}
	
	/**
	 * Counts as closing when setClosing(true) was called or the activity is finishing.
	 */
	public boolean isClosing() {
		return mClosing || isFinishing();
	}
	
	/**
	 * Before the view exists this answers false, so the flash controls start out disabled.
	 */
	public boolean isBackCamera() {
		if (cameraView == null) {
			return false;
		}
		
		return cameraView.mIsBackCamera;
	}
	
	/**
	 * Asks changeCamera for the opposite side and clears the flash flag when the back camera is
	 * now in use.
	 */
	public void switchCamera() {
		if (cameraView == null) {
			return;
		}
		
		final boolean newCamera = !cameraView.mIsBackCamera;
		changeCamera(newCamera);
		if (cameraView.mIsBackCamera) {
			mIsFlashOn = false;
		}
	}
	
	/**
	 * Detaches the preview callbacks, stops the preview and releases the device, then lets the
	 * view forget it. Each step has its own try so that a failure in one still runs the rest.
	 */
	public void releaseCamera() {
		FileLog.i(TAG, "releaseCamera"); //$NON-NLS-1$
		if (cameraDevice == null) {
			return;
		}
		
		try {
			cameraDevice.setPreviewCallback(null);
		} catch (Throwable e) {
		}
		
		try {
			cameraDevice.setPreviewCallbackWithBuffer(null);
		} catch (Throwable e) {
		}

		try {
			cameraDevice.stopPreview();
		} catch (Throwable e) {
		}
		
		try {
			cameraDevice.release();
		} catch (Throwable e) {
		}
		
		// Cleared even when release threw, so the next createCameraDevice opens a new device.
		cameraDevice = null;
		
		if (cameraView != null) {
			cameraView.resetCamera();
		}
	}
	
	/**
	 * Discovers cameras and resolutions once; synchronised on the class so concurrent callers do
	 * not run discovery twice. A failure leaves gInitialized false, so the next call tries again.
	 */
	public static void init(final Context context) {
		synchronized (BaseCameraActivity.class) {
			if (gInitialized) {
				return;
			}
			
			try {
				RecorderCameraView.initCameras(context);
				// Succeeds when at least one of the two camera ids is set; -1 means there is no
				// camera on that side.
				gInitialized = RecorderCameraView.m_CameraID[0] != -1 || RecorderCameraView.m_CameraID[1] != -1;
				
				if (!gInitialized) {
					return;
				}
			} catch (Throwable e) {
				FileLog.e(TAG, "initCameras " + e.toString());
				return;
			}
			
			// Only reached after at least one camera was found.
			RecorderCameraView.initResolutions(context);
		}
	}
	
	/**
	 * Stops the view's preview and camera and rebuilds them through initPreview. With recreate the
	 * device is released too and reopened; without it the same device is reused with new view
	 * settings.
	 */
	private void cameraRenew(final boolean recreate) {
		if (fatalError) {
			return;
		}
		
		if (cameraView != null) {
			cameraView.stopPreview();
			cameraView.ReleaseCamera();
		}
		if (recreate && cameraDevice != null) {
			releaseCamera();
		}
		
		initPreview();
	}
	
	/**
	 * Switches to the requested side only if it differs from the current one, a device is open and
	 * the hardware allows switching. The view's flag is changed before cameraRenew, because
	 * createCameraDevice reads it to choose the camera.
	 */
	public void changeCamera(final boolean backCamera) {
		if (fatalError) {
			return;
		}
		
		if (cameraView == null) {
			return;
		}
		
		// Returns when the requested side equals the current one.
		if (cameraView.mIsBackCamera && backCamera || !cameraView.mIsBackCamera && !backCamera) {
			return;
		}
		
		if (cameraDevice == null) {
			return;
		}
		
		if (!RecorderCameraView.cameraSwitchEnabled()) {
			return;
		}
		
		cameraView.mIsBackCamera = backCamera;
		
		cameraRenew(true);
		updateZoomLevel();
	}
	
	/**
	 * Moves the screen to a new UIState. Repeating the current state does nothing, and after a
	 * fatal error only DIALOG_SHOWN is accepted. Every state hides or shows the overlays, and the
	 * broadcast states also manage the clock and bitrate counters.
	 */
	public void setUIState(UIState state) {
		if (mCurrentUIState == state) {
			return;
		}
		
		if (fatalError && state != UIState.DIALOG_SHOWN) {
			FileLog.e(TAG, "Change UIState after fatalError!");
			return;
		}
		
		final UIState oldState = mCurrentUIState;
		
		// The state before the first EXTERNAL_ACTIVITY_STARTED is kept across repeated entries so
		// restoreUIState returns to it; any other state clears it.
		if (UIState.EXTERNAL_ACTIVITY_STARTED == state) {
			if (oldState != UIState.EXTERNAL_ACTIVITY_STARTED) {
				mPrevUIState = oldState;
			}
		} else {
			mPrevUIState = UIState.NONE;
		}
		
		// The chat is hidden only while a dialog is up and shown in every other state.
		if (state == UIState.DIALOG_SHOWN) {			
			if (null != mChatContainer) {
				mChatContainer.setVisibility(View.INVISIBLE);
			}
		} else {
			if (null != mChatContainer) {
				mChatContainer.setVisibility(View.VISIBLE);
			}
		}
		
		mCurrentUIState = state;
		FileLog.i(TAG, "UI state: " + state);
		
		switch (state) {
			case NONE:
				hideAll(-1);
				break;
				
			case DIALOG_SHOWN:
				hideAll(-1);
				break;
				
			case SELECT_DEST:
				hideAll(-1);
				break;
				
			case CHANGING_STREAM:
				hideAll(R.string.updating);
				break;
				
			case CREATING_BROADCAST:
				hideAll(R.string.scheduling);
				break;
				
			case READY_TO_BROADCAST:
				showAll(false);
				
				// The ready message is skipped when coming back from a dialog or an external
				// activity, so it only appears on a real transition.
				if (oldState != UIState.DIALOG_SHOWN && oldState != UIState.EXTERNAL_ACTIVITY_STARTED) {
					showMessage(null, getLiveReadyMessageID());
				}
				break;
				
			case GOING_LIVE:
				hideAll(R.string.going_live);
				if (mCountdownTimer != null) {
					mCountdownTimer.cancel();
					mCountdownTimer = null;
				}
				break;
				
			// Resets the per-broadcast counters and stream info before the controls appear, then
			// starts a clock only if none is running.
			case BROADCASTING:
				lastBroadcastLen = 0;
				
				mStreamHealth.clearStatus();
				
				decreaseBitrateCounter = 0;
				increaseBitrateCounter = 0;
				bufferedFrames = 0;
				bitrateIncreased = false;
				bitrateDecreased = false;
				
				updateStreamInfoDisplay();
				
				showAll(true);
								
				if (mCountdownTimer == null) {
					mCountdownTimer = new RecordingCountDownTimer();
					mCountdownTimer.start();
				} else {
					FileLog.i(TAG, "mCountdownTimer != null");
				}				
				break;
				
			case CLOSING_BROADCAST:
				hideAll(R.string.finishing);
				
				// The elapsed time is saved before the clock is cancelled; broadcasts of at least
				// UserData.MARKET_VIDEO_LEN ms are counted in UserData.
				if (mCountdownTimer != null) {
					lastBroadcastLen = mCountdownTimer.getElapsedTime();
					if (lastBroadcastLen >= UserData.MARKET_VIDEO_LEN) {
						UserData.getInstance(getApplicationContext()).countVideosForMarket();
					}
				
					mCountdownTimer.cancel();
					mCountdownTimer = null;
				}
			
				break;
				
			case DELETING_BROADCAST:
				hideAll(R.string.canceling);
				break;
				
			case LOGOUT:
				hideAll(R.string.canceling);
				break;
				
			default:
				break;				
		}
	}
		
	/**
	 * Shows the control bars and switches between pre-live controls (close and start) and live
	 * controls (stop, record info and health when not empty). It does nothing after a fatal error.
	 */
	private void showAll(boolean isRecord) {
		if (fatalError) {
			return;
		}
		
		mLoading.setVisibility(View.GONE);
		mTopContainer.setVisibility(View.VISIBLE);
		mBottomContainer.setVisibility(View.VISIBLE);
		mStreamInfoContainer.setVisibility(View.INVISIBLE);

		if (isRecord) {
			mButtonClose.setVisibility(View.INVISIBLE);
			mRecordInfoLayout.setVisibility(View.VISIBLE);
			mButtonStopRecord.setVisibility(View.VISIBLE);
			mButtonStartRecord.setVisibility(View.INVISIBLE);
			mStreamHealth.setVisibility(mStreamHealth.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		} else {
			mButtonClose.setVisibility(View.VISIBLE);
			mRecordInfoLayout.setVisibility(View.INVISIBLE);
			mButtonStopRecord.setVisibility(View.INVISIBLE);
			mButtonStartRecord.setVisibility(View.VISIBLE);
			mStreamHealth.setVisibility(View.INVISIBLE);
		}

		mUserInfo.setVisibility(mUserInfo.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		
		mHider.showControls();
	}
	
	/**
	 * Hides every overlay and chooser. With -1 the loading frame is hidden too; with a string
	 * resource it is shown with that text. Each view is null-checked, so this also works before
	 * initCtrls ran.
	 */
	public void hideAll(int msgRes) {
		if (-1 == msgRes) {
			mLoading.setVisibility(View.GONE);
		} else {
			mLoading.setText(msgRes);
			mLoading.setVisibility(View.VISIBLE);
		}

		if (mWBTypes != null) {
			mWBTypes.setVisibility(View.GONE);
		}
		
		if (mLightLevels != null) {
			mLightLevels.setVisibility(View.GONE);
		}

		if (mButtonClose != null) {
			mButtonClose.setVisibility(View.INVISIBLE);
		}
		
		if (mTopContainer != null) {
			mTopContainer.setVisibility(View.INVISIBLE);
		}
		
		if (mBottomContainer != null) {
			mBottomContainer.setVisibility(View.INVISIBLE);
		}
		
		if (mRecordInfoLayout != null) {
			mRecordInfoLayout.setVisibility(View.INVISIBLE);
		}
		
		if (mButtonStopRecord != null) {
			mButtonStopRecord.setVisibility(View.INVISIBLE);
		}
		
		if (mButtonStartRecord != null) {
			mButtonStartRecord.setVisibility(View.INVISIBLE);
		}
		
		if (mUserInfo != null) {
			mUserInfo.setVisibility(View.INVISIBLE);
		}
		
		if (mStreamInfoContainer != null) {
			mStreamInfoContainer.setVisibility(View.INVISIBLE);
		}

		if (mStreamHealth != null) {
			mStreamHealth.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Builds the broadcast settings dialog from the current values and applies the changes on OK.
	 * Quality, audio and noise options are offered only before going live, and the title editor is
	 * skipped on one device model.
	 */
	private void showSettingDialog() {
		closeSelector();
		
		if (mRecorder == null) {
			return;
		}
		
		// Group ids for SelectorsLayout; the OK handler reads the choices back with the same ids.
		final int settingsID = 4; 
		final int qualityID = 1;
		final int qualityAudioID = 6;
		final int qualityPrivacyID = 2;
		final int qualityCategoriesID = 3;
		
		final LayoutInflater layoutInflater = getLayoutInflater();
		
		ScrollView settings = (ScrollView) layoutInflater.inflate(R.layout.dialog_scroll, null);
		final SelectorsLayout selectors = (SelectorsLayout) settings.findViewById(R.id.sl_test);
		
		// the title editor is not shown on this device model
		boolean titleEditUnsupported = "HUAWEI".equalsIgnoreCase(android.os.Build.MANUFACTURER) && "CAM-L21".equalsIgnoreCase(Build.MODEL);
					
		final String oldTitle = mRecorder.getBroadcastName();
		EditText titleEdit = null;
		
		if (!titleEditUnsupported) {
			final Object broadcastInformation = selectors.createRadioGroup(layoutInflater, settingsID, getString(R.string.broadcast_title));
		 			 		
			// The field is capped at 50 characters and preloaded with the current title.
			titleEdit = selectors.addEditText(broadcastInformation, layoutInflater, 1812);				
			titleEdit.append(mRecorder.getBroadcastName());
			titleEdit.setFilters(new InputFilter [] { new InputFilter.LengthFilter(50)});
		}
					
		// While broadcasting the resolution and audio groups are left out, so getCheck on them
		// later returns -1 and nothing changes.
		if (mCurrentUIState != UIState.BROADCASTING) {
			final Resolution oldResolution = UserData.getInstance(getApplicationContext()).getResolution();			
			final Object qualityList = selectors.createRadioGroup(layoutInflater, qualityID, getString(R.string.quality_caption));
			
			for (final Resolution resolution : Resolution.values()) {
				if (isAvailable(resolution)) {
					selectors.addRadio(qualityList, layoutInflater, resolution.ordinal(), getString(resolution.getDescription()), resolution.getDrawable())
							.setChecked(oldResolution == resolution);
				}
			}
			selectors.closeGroup(qualityList);
			
			final AudioQuality oldAudioQuality = UserData.getInstance(getApplicationContext()).getAudioQuality();			
			final Object audioList = selectors.createRadioGroup(layoutInflater, qualityAudioID, getString(R.string.audio_quality_caption));
			for (final AudioQuality quality : AudioQuality.values()) {
				if (isAvailable(quality)) {
					selectors.addRadio(audioList, layoutInflater, quality.ordinal(), getString(quality.getDescription()), quality.getDrawable())
							.setChecked(oldAudioQuality == quality);
				}
			}
			selectors.closeGroup(audioList);

			// The noise-reduction check box is added to the audio group and starts from the saved
			// UserData setting.
			selectors.addCheck(audioList, layoutInflater, 215, getString(R.string.noise_reduction), R.drawable.ic_headphones_settings_white_24dp)
					.setChecked(UserData.getInstance(getApplicationContext()).getUseNoiceControl());
		
			selectors.closeGroup(audioList);
		}		
		
		final Privacy oldPrivacy = UserData.getInstance(getApplicationContext()).getPrivacy();			
		final Object privacyList = selectors.createRadioGroup(layoutInflater, qualityPrivacyID, getString(R.string.privacy_caption));
			
		for (final Privacy privacy : Privacy.values()) {
			if (isAvailable(privacy)) {
				selectors.addRadio(privacyList, layoutInflater, privacy.ordinal(), getString(privacy.getDescription()), privacy.getDrawable())
						.setChecked(oldPrivacy == privacy);
			}
		}
		selectors.closeGroup(privacyList);
		
		// Category ids are parsed from the first element of each pair, so the radio ids are the
		// category numbers themselves.
		final ArrayList<Pair<String, String>> categories = mRecorder.getCategories();
		if (categories != null && !categories.isEmpty()) {
			final String oldCategory = mRecorder.getDefaultCategory();
			final Object categoriesList = selectors.createRadioGroup(layoutInflater, qualityCategoriesID, getString(R.string.category_caption));
			
			for (final Pair<String, String> cat : categories) {
				selectors.addRadio(categoriesList, layoutInflater, Integer.valueOf(cat.first), cat.second, 0)
						.setChecked(cat.first.equalsIgnoreCase(oldCategory));
			}
			
			selectors.closeGroup(categoriesList);
		}
		
		// Captured before switching to DIALOG_SHOWN so that both buttons can restore it.
		final UIState prevUIState = mCurrentUIState;
		setUIState(UIState.DIALOG_SHOWN);
		
		final AlertDialog.Builder dlg = createAlertDialog();
		dlg.setView(settings);

		dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
    			setUIState(prevUIState);
    			mHider.showControls();
            }
        });
		
		// Copied into a final local so the OK handler can see it; it stays null when the title
		// editor was skipped.
		final EditText userInputDialogEditText = titleEdit;
		dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {	
				// Collects whether resolution or privacy changed, since only those require
				// reapplying camera settings.
				boolean updated = false;
				
				if (null != userInputDialogEditText) {
					final String newTitle = userInputDialogEditText.getText().toString();
					// Empty or unchanged titles are ignored.
					if (!TextUtils.isEmpty(newTitle) && !newTitle.equals(oldTitle)) {
						mRecorder.setBroadcastName(newTitle);
					}
				}
								
				int newQuality = selectors.getCheck(qualityID);
				if (-1 != newQuality) {
					final Resolution newResolution = Resolution.fromInt(newQuality);
					// The new resolution is stored even when unchanged; a stream update is
					// requested only on a real change.
					final boolean resolutionChanged = UserData.getInstance(BaseCameraActivity.this).getResolution() != newResolution;
					updated = resolutionChanged;
				
					UserData.getInstance(BaseCameraActivity.this).setResolution(newResolution);
					
					// When the broadcast service accepts the update, the screen enters
					// CHANGING_STREAM and the last step leaves that state alone.
					if (resolutionChanged && mRecorder.updateStream()) {
						setUIState(UIState.CHANGING_STREAM);
					}
				}
				
				// The noise reduction box, like the audio group, is only built before going live.
				if (prevUIState != UIState.BROADCASTING) {
					UserData.getInstance(BaseCameraActivity.this).setUseNoiceControl(selectors.isChecked(qualityAudioID, 215));
				}
				
				// The audio group exists only when it was built before going live.
				if (selectors.haveRadio(qualityAudioID)) {
					newQuality = selectors.getCheck(qualityAudioID);
					if (-1 != newQuality) {
						UserData.getInstance(BaseCameraActivity.this).setAudioQuality(AudioQuality.fromInt(newQuality));
					}
				}
				
				final int newPrivacy = selectors.getCheck(qualityPrivacyID);
				if (-1 != newPrivacy) {
					final Privacy newPrivacyType = Privacy.fromInt(newPrivacy);
					final boolean privacyChanged = UserData.getInstance(BaseCameraActivity.this).getPrivacy() != newPrivacyType;
					// Privacy is stored in every case, and the service is only told about a real
					// change.
					updated |= privacyChanged;
					UserData.getInstance(BaseCameraActivity.this).setPrivacy(newPrivacyType);
					if (privacyChanged) {
						mRecorder.updatePrivacy();
					}
				}
				
				final int newCategory = selectors.getCheck(qualityCategoriesID);
				if (-1 != newCategory) {
					// Parses the stored default category as an integer and compares it with the
					// chosen id, writing back only on a change.
					if (Integer.valueOf(mRecorder.getDefaultCategory()).intValue() != newCategory) {
						mRecorder.setDefaultCategory(String.valueOf(newCategory));
					}
				}
				
				// A changed setting reapplies the stored resolution to the camera and redraws the
				// controls.
				if (updated) {
					setCameraResolution(UserData.getInstance(BaseCameraActivity.this).getResolution());
					setCameraState();
				}
				// Skipped while a stream update is in progress, so the state switch made for the
				// update is not undone.
				if (mCurrentUIState != UIState.CHANGING_STREAM) {
					setUIState(prevUIState);
					mHider.showControls();
				}
			}
		});
				
		mHider.controlsOn();
		SystemUtils.showImmersiveDialog(BaseCameraActivity.this, dlg, SystemUtils.MAX_VISIBILITY_PERCENT, null, true, false);
	}
	
	/**
	 * Sends the publish URL as plain text with ACTION_SEND. A given activity addresses the
	 * component exactly, a package alone narrows the match, and otherwise the system resolves the
	 * Intent. Any failure shows a toast and returns false.
	 */
	public boolean goToShareApp(final String apk, final String app, final String activity) {
		closeSelector();
		
		try  {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, mPublishURL);
					
			if (activity != null) {
				intent.setClassName(app, activity);		
			} else if (app != null) {
				intent.setPackage(app);		
			}
			startActivityForResult(intent, 0);
			
			return true;
		} catch (Throwable e) {
			FileLog.i(TAG, "goToShareApp: " + e.toString());
			
			SystemUtils.showToast(this, getString(R.string.share_failed));

			return false;
		}
	}
		
	/**
	 * Shows a text-only message over the preview for 5 s and optionally disables a view meanwhile.
	 * A resource of -1 shows nothing.
	 */
	private void showMessage(final View toDisable, final int res) {
		if (-1 == res) {
			return;
		}
		
		mLoading.setTextOnly(res);
		mLoading.setVisibility(View.VISIBLE);
		
		if (toDisable != null) {
			toDisable.setEnabled(false);
		}
		
		mHider.controlsOn();
		// The delayed cleanup only runs while the screen is still READY_TO_BROADCAST and no fatal
		// error occurred; otherwise the later state owns the overlay.
		mStreamHealth.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mCurrentUIState != UIState.READY_TO_BROADCAST) {
					return;
				}
				
				if (fatalError) {
					return;
				}
				
				mLoading.setVisibility(View.GONE);
				if (toDisable != null) {
					toDisable.setEnabled(true);
					toDisable.clearAnimation();
				}
				
				mHider.showControls();				
			}
		}, TimeUnit.SECONDS.toMillis(5));
	}
	
	/**
	 * Tears down the preview: it removes the view's surface callback, stops the preview, detaches
	 * the view and releases the device. Clearing gInitialized makes the next activity rediscover
	 * cameras.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Guarded by try because cameraView may already be null here.
			cameraView.getHolder().removeCallback(cameraView);
		} catch (Throwable e) {
		}			
		
		if (cameraView != null)	{
			try {
				cameraView.stopPreview();
			} catch (Throwable e) {
			}
			
			SystemUtils.removeFromParent(cameraView);
			
			cameraView = null;
		}
		
		releaseCamera();
		
		gInitialized = false;
	}	
	
	/**
	 * Hooks the concrete screen supplies: message resources, availability checks, broadcast
	 * lifecycle steps, error reporting and logout.
	 */
	public abstract int getLiveReadyMessageID();
	public abstract int getLiveMessageID();
	
	public abstract boolean isAvailable(final Resolution resolution);
	public abstract void dontHaveResolutions(final boolean withAudio);
	public abstract boolean isAvailable(final Privacy privacy);
	public abstract boolean isAvailable(final AudioQuality quality);
	
	public abstract void recordingStopped();
	public abstract void startLive();
	public abstract void videoFinished();
	
	public abstract void cancelBroadcast();
	public abstract void performCancelBroadcast();
	public abstract void stopRecording(final UIState target);
	
	public abstract boolean setDefaultImage(final byte[] buffer, final String descr);
	
	/**
	 * Receives the ERROR_* codes defined above; the String form carries a message, such as the
	 * text of an exception thrown while going live.
	 */
	public abstract void error(int code);
	public abstract void error(String msg);
	
	public abstract void logout();	
	
	/**
	 * Writes getStreamingInfo's text into the info panel; the BROADCASTING state refreshes it when
	 * a broadcast starts.
	 */
	public void updateStreamInfoDisplay() {
		if (mStreamInfo != null) {
			final String info = getStreamingInfo();
			mStreamInfo.setText(info);
		}
	}
	
	/**
	 * Builds the multi-line technical summary: resolution, framerate and bitrate, codecs, native
	 * and VM memory, lost frames, RTMP queue sizes and upload speed. Returns an empty string until
	 * recorder, sender and view all exist.
	 */
	public String getStreamingInfo() {
		if (mVideoRecorder != null && mSender != null && cameraView != null) {
			final long lost = mVideoRecorder.getLost();
			final long frames = mVideoRecorder.getFrames();
			final long audioQueue = JNIInterface.get_rtmp_audio_queue_size();
			final long videoQueue = JNIInterface.get_rtmp_video_queue_size();
			
			final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			if (activityManager != null) {
				activityManager.getMemoryInfo(memoryInfo);
			}
			
			// Locale.US keeps a decimal point in the speed, so 123.456 is shown as 123.46 under
			// any device locale.
			return "Resolution: " + cameraView.finalImageWidth() + "x" + cameraView.finalImageHeight() + "@"
					+ mVideoRecorder.getFramerate() + " " + mVideoRecorder.getBitrate()
					+ "KBps\nVideo codec: " + mVideoRecorder.getVideoCodec() + "\nColor output: "
					+ mVideoRecorder.getOutputFormat() + "\nAudio codec: " + mVideoRecorder.getAudioCodec()
					+ "\n" + mVideoRecorder.getAudioProps() + "\n\nMemory(native, free/total): "
					+ SystemUtils.ByteCountToString(Debug.getNativeHeapFreeSize()) + "/"
					+ SystemUtils.ByteCountToString(Debug.getNativeHeapSize()) + "\nMemory(VM, free/total): "
					+ SystemUtils.ByteCountToString(memoryInfo.availMem) + "/" + SystemUtils.ByteCountToString(memoryInfo.totalMem)
					+ "\n\nFrames enc(lost/total): " + lost + "/" + frames + "\nRTMP queue(audio/video): " + audioQueue + "/"
					+ videoQueue + "\nUpload speed: "
					+ String.format(Locale.US, "%1.2f", Double.valueOf(mSender.getByteSended()));
		}
		
		return "";
	}
	
	/**
	 * Leaving for an external activity during a recording only stops the preview and starts the
	 * view's pause timer. Any other pause stops the recording with DELETING_BROADCAST as the
	 * target, or cancels a broadcast that was not recording, unless deletion is already under way.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		if (mCurrentUIState == UIState.EXTERNAL_ACTIVITY_STARTED) {
			// When not recording, an external activity leaves everything as it is.
			if (isRecording()) {
				if (cameraView != null) {
					cameraView.stopPreview();
					
					cameraView.startPauseTimer();
				}
			}
		} else if (mCurrentUIState != UIState.DELETING_BROADCAST) {
			if (isRecording()) {
				stopRecording(UIState.DELETING_BROADCAST);				
			} else {
				performCancelBroadcast();
			}
		}
	}
	
	/**
	 * Called by the recording runnable when recording stops and forwarded to the subclass.
	 */
	@Override
	public void onRecordStop() {
		recordingStopped();
	}
	
	public void setPublishURL(final String URL) {
		mPublishURL = URL;
	}
	
	public void setStreamURL(final String URL) {
		mStreamURL = URL;
	}
	
	public void setClosing(final boolean value) {
		mClosing = value;
	}
	
	/**
	 * Applies a resolution's encoder settings to the camera view and renews the preview without
	 * reopening the device when the view accepts them. Returns false after a fatal error, without
	 * a view, or when the view rejects the settings.
	 */
	public boolean setCameraResolution(final Resolution resolution) {
		if (fatalError) {
			return false;
		}
		
		if (cameraView == null) {
			return false;
		}
		
		init(getApplicationContext());
		// May replace stored settings that are no longer available before the new resolution is
		// applied.
		updateRecProps();
		
		final Resolution.EncoderInfo enc = resolution.getEncoderInfo();
		if (cameraView.setCameraResolution(enc.videoBitrate, enc.framerate, enc.videoWidth, enc.videoHeight)) {
			cameraRenew(false);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Creates the preview view on first call and, on later calls, only hands the current device to
	 * it. The backCamera argument matters only when the view is first created.
	 */
	public void createCameraView(boolean backCamera) {
		if (fatalError) {
			return;
		}
		
		if (cameraDevice == null) {
			createCameraDevice();
		}
		
		if (cameraView == null) {
			cameraView = new RecorderCameraView(getApplicationContext(), backCamera, cameraDevice, cameraViewCallback);
			cameraView.setListener(this);
							
			final FrameLayout.LayoutParams params = cameraView.getSurfaceSize(getApplicationContext(), null);
			try {
				// Index 0 puts the preview behind every control in the root; a failed add is
				// ignored and leaves the view detached.
				mRootView.addView(cameraView, 0, params);
			} catch (Throwable e) {
			}
			cameraView.setEnabled(false);
		} else {
			cameraView.setCamera(cameraDevice);
		}
	}
	
	/**
	 * Wraps goLiveInternal so that any exception becomes a message error instead of propagating
	 * out of a click handler.
	 */
	private void goLive() {
		try {
			goLiveInternal();
		} catch (Throwable e) {
			error(e.toString());
		}
	}

    /**
     * Opens the camera if needed, reads its parameters on the UI thread, then connects and starts
     * recording in an AsyncTask; the result is reported back on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
	private void goLiveInternal() {
		if (fatalError) {
			return;
		}
		
		createCameraDevice();
		// Parameters are read here because the background task must not query the camera object
		// itself.
		final Camera.Parameters cameraParametrs = cameraDevice.getParameters();
		
		SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
			private boolean started = false; 
			
			@Override
			protected void onPreExecute() {				
				// GOING_LIVE hides the controls and shows the loading text before the connection
				// attempt starts.
				setUIState(UIState.GOING_LIVE);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					started = startRecordingRTMP(mStreamURL, cameraParametrs);
				} catch (Throwable e) {
					started = false;
					AnswersLogger.goLiveFail(SystemUtils.stackToSting(e));
				}
								
				return null;
			}
			
			@Override
			protected void onPostExecute(Void arg0) {
				// A false result or an exception in the background both end as
				// ERROR_CONNECTION_ERROR; success hands over to the subclass's startLive.
				if (!started) {
					error(ERROR_CONNECTION_ERROR);
				} else {
					startLive();
				}
			}
		});
	}
	
	/**
	 * Runs on goLive's background thread. It creates the RTMP muxer for the URL, has the camera
	 * view build a recorder bound to it, and starts the view's recording on the UI thread. Returns
	 * false when no recorder could be created.
	 */
	public boolean startRecordingRTMP(final String URL, final Camera.Parameters cameraParametrs) {
		FileLog.i(TAG, "init recorder"); //$NON-NLS-1$
		FileLog.i(TAG, "RTMP url: " + URL);
		
		if (cameraView == null) {
			createCameraView(true);
		}
		
		// Reset so that this session's onVideoFinished runs its teardown.
		mVideoFinished = false;
		mSender = new RTMPMuxer(rtmpCallback);
		mSender.initSender(true, true, true, false, URL);
		
		// This activity is passed as the recorder's listener, so onVideoFinished and onRecordStop
		// come back here.
		mVideoRecorder = cameraView.createCameraRecorder(getApplicationContext(), mSender, cameraParametrs, this);
		if (mVideoRecorder == null) {
			return false;
		}
		
		mVideoRecorder.sendStreamUpdate();
		
		// The view is touched only from the UI thread, so starting its recording is posted there.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (cameraView != null) {
					cameraView.startRecording();
				}
			}
		});
		
		return true;
	}

	/**
	 * Closes any chooser on the UI thread, then asks the recorder to stop. Without a recorder it
	 * ends the session directly through onVideoFinished.
	 */
	public void stopRecording() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				closeSelector();
			}
		});
		
		if (mVideoRecorder != null) {
			mVideoRecorder.stopRecording(true);
		} else {
			onVideoFinished();
		}
	}

	/**
	 * Runs the end-of-session teardown once: it stops the muxer, drops both references and calls
	 * the subclass's videoFinished. Later calls return at once until a new recording clears the
	 * flag.
	 */
	@Override
	public void onVideoFinished() {
		if (mVideoFinished) {
			return;
		}

		mVideoFinished = true;
		if (mSender != null) {
			mSender.stopMuxer();
			mSender = null;
		}
		mVideoRecorder = null;
		
		videoFinished();
	}
	
	/**
	 * Returns to the state saved when EXTERNAL_ACTIVITY_STARTED was entered and reports whether it
	 * did; in any other state it changes nothing.
	 */
	public boolean restoreUIState() {
		if (UIState.EXTERNAL_ACTIVITY_STARTED != mCurrentUIState) {
			return false;
		}
		
		setUIState(mPrevUIState);
		return true;
	}

	/**
	 * Refreshes the settings label and makes sure the stored choices are usable. When not
	 * recording, unavailable audio quality or resolution is replaced by the first available value
	 * in enum order and saved. Privacy falls back to PUBLIC, or EVERYONE when PUBLIC is not
	 * available.
	 */
	public void updateRecProps() {
		if (fatalError) {
			return;
		}
		
		if (mRecProps == null) {
			return;
		}
		
		final Context context = getApplicationContext();
		Resolution resolution = UserData.getInstance(context).getResolution();
		AudioQuality audioQuality = UserData.getInstance(context).getAudioQuality();
		
		// During a recording the stored audio quality and resolution are left alone, since they
		// are in use.
		if (!isRecording()) {
			if (!AudioQuality.isAvailable(context, audioQuality)) {
				boolean newAudioFound = false;				
				for (final AudioQuality quality : AudioQuality.values()) { 
					if (AudioQuality.isAvailable(context, quality)) {
						newAudioFound = true;
						audioQuality = quality;
						break;
					}
				}		
				
				// With no usable audio quality the subclass is told via dontHaveResolutions(true),
				// and the label is left as it was.
				if (!newAudioFound) {
					dontHaveResolutions(true);
					return;
				}
					
				UserData.getInstance(context).setAudioQuality(audioQuality);
			}
			
			if (!isAvailable(resolution)) {
				boolean newResolutionFound = false;
				for (final Resolution value : Resolution.values()) {
					if (isAvailable(value)) {
						newResolutionFound = true;
						resolution = value;
						break;
					}
				}
				
				if (!newResolutionFound) {
					dontHaveResolutions(false);					
					return;
				}
					
				UserData.getInstance(context).setResolution(resolution);
			}
		}
		
		// Shows the resolution's description string with the privacy icon on the left.
		mRecProps.setText(resolution.getDescription());
		
		Privacy privacy = UserData.getInstance(context).getPrivacy();
		// Privacy is checked even while recording.
		if (!isAvailable(privacy)) {
			if (isAvailable(Privacy.PUBLIC)) {
				privacy = Privacy.PUBLIC;		
			} else {
				privacy = Privacy.EVERYONE;
			}
			
			UserData.getInstance(context).setPrivacy(privacy);
		}
		
		mRecProps.setCompoundDrawablesWithIntrinsicBounds(privacy.getDrawable(), 0, 0, 0);
	}
	
	/**
	 * Stops the current recorder and muxer in the background and then goes live again with the
	 * same URL.
	 */
	@SuppressLint("StaticFieldLeak")
	public void restartStream() {
		FileLog.i(TAG, "restartStream");
		AnswersLogger.restartStream();
		
		SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {		
				try {
					// Set first so that a finish callback from the recorder stopping does not run
					// the normal end-of-session path.
					mVideoFinished = true;
					
					if (mVideoRecorder != null) {
						mVideoRecorder.stopRecording(false);
					}
					
					if (mSender != null) {
						mSender.stopMuxer();
						mSender = null;
					}
					
					mVideoRecorder = null;
				} catch (Throwable e) {
					AnswersLogger.restartStreamFail(SystemUtils.stackToSting(e));
				} finally {
					// Both references are cleared even when stopping threw, so goLive starts from
					// a clean state.
					mSender = null;
					mVideoRecorder = null;
				}
				
				return null;
			}
		
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the teardown, whether or not it succeeded.
				goLive();
			}
		});
	}
	
	/**
	 * Stores the index and writes it to the camera, then updates the label. mZoomCurrent changes
	 * even if writing the parameters fails.
	 */
	public void setZoom(int zoom, boolean reset) {
		try {
			mZoomCurrent = zoom;
			
			Camera.Parameters parameters = cameraDevice.getParameters();
			parameters.setZoom(mZoomCurrent);
			cameraDevice.setParameters(parameters);
			
			updateZoomLevel();
		} catch (Throwable e) {
			FileLog.e("ZOOM", "EXCEPTION " + e.toString());
		}
	}
	
	/**
	 * Takes a ratio in hundredths; 100 (1x) hides the label, and 250 is shown as "2.5x".
	 */
	public void setZoomLevel(Integer level) {
		if (mZoomLevel == null) {
			return;
		}
		if (level == 100) {
			mZoomLevel.setVisibility(View.INVISIBLE);			
		} else {
			mZoomLevel.setText((level / 100f) + "x");
			mZoomLevel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the ratio for the current index, or 100 when zoom is unsupported or the index is out
	 * of range, which hides the label.
	 */
	private void updateZoomLevel() {
		int level = 100;
		try {
			if (mZoomRatios != null) {
				level = mZoomRatios.get(mZoomCurrent);
			}
		} catch (Throwable ignored) {
		}

		try {
			setZoomLevel(level);
		} catch (Throwable ignored) {
		}		
	}

	/**
	 * Posted to the UI thread because it may be called from the audio side; 2 channels read
	 * "stereo" and every other value "mono".
	 */
	public void setSoundChannels(final int newVal) {
		if (null != mSoundLevelTitle) {
			mUIHandler.post(new Runnable() {			
				@Override
				public void run() {
					mSoundLevelTitle.setText(newVal == 2 ? "stereo" : "mono");
				}
			});
		}
	}
			
	public void setSoundLevel(final float usedLevel) {		
	}
	
	/**
	 * Rebuilds the static share list from every activity that accepts plain-text ACTION_SEND,
	 * keeping each one's icon, label, package and activity class.
	 */
	public static void getShareActivities(final Context context) {
		final PackageManager packageManager = context.getPackageManager();
		
		// Cleared first so repeated calls do not duplicate entries.
		mListPackages.clear();
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities( intent, 0);
		if (null != pkgAppsList) {
			for (ResolveInfo r : pkgAppsList) {
				String packageName = r.activityInfo.packageName; 
				CharSequence label = r.loadLabel(packageManager);
				
				mListPackages.add(new AppInfo(r.loadIcon(packageManager), String.valueOf(label), packageName, r.activityInfo.name));
			}
		}
	}
	
	/**
	 * Shows the white-balance button only when the camera reports a white-balance value. It can be
	 * clicked only with at least five supported modes; with fewer it is dimmed and shows the AUTO
	 * icon. Any failure hides the button and its divider.
	 */
	public void setWhitebalance() {
		if (cameraDevice == null) {
			return;
		}
		
		try {
			final Camera.Parameters p = cameraDevice.getParameters();
			// An empty white-balance value from the camera means there is nothing to control, so
			// the button and its divider are removed.
			if (TextUtils.isEmpty(p.getWhiteBalance())) {
				mButtonWB.setVisibility(View.GONE);
				mButtonWBDivider.setVisibility(View.GONE);
				return;
			}
			
			mButtonWB.setVisibility(View.VISIBLE);
			mButtonWBDivider.setVisibility(View.VISIBLE);
			
			WhiteBalance wb = cameraView.getWhiteBalance();
			
			final List<String> wbModes = p.getSupportedWhiteBalance();
			// Fewer than five supported modes disable the chooser and show the AUTO icon whatever
			// the view has stored.
			if (!wbModes.isEmpty() && wbModes.size() >= 5) {
				mButtonWB.setClickable(true);
				mButtonWB.setAlpha(1.0f);
			} else {
				mButtonWB.setClickable(false);
				mButtonWB.setAlpha(DISABLED_ALPHA);
				
				wb = WhiteBalance.AUTO;
			}
			
			((ImageView)mButtonWB).setImageResource(wb.getDrawable());
			WhiteButtonDrawable.changeDrawable(mButtonWB);
			
		} catch (Throwable e) {
			mButtonWB.setVisibility(View.GONE);
			mButtonWBDivider.setVisibility(View.GONE);
		}		
	}
	
	/*
	 * ILightChanged
	 */
	@Override
	public boolean isLightMultiLevel() {
		return mIsLightMultiLevel;
	}
	/**
	 * The chooser's level is clamped and applied by setExposure, which also stores it for
	 * getLightLevel.
	 */
	@Override
	public void setLightLevel(int newLevel) {
		setExposure(newLevel);
	}
	@Override
	public void lightChanged() {
		// nothing		
	}
}
