/*
 * Fades a registered set of views out after a period without interaction and brings them back on
 * demand. Showing makes every view opaque and enabled, then posts a main-thread runnable that,
 * after mTimeout milliseconds, starts one AnimatorSet fading all their alphas from 1 to 0. When
 * that fade finishes without being cancelled, the views are made transparent and disabled, and the
 * callback is told. An optional per-view entry animation can play on an animated show, with the
 * view disabled until the animation ends. switchControls toggles between the two states by reading
 * the first view's alpha.
 */
package com.telveno.livestream.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;
import java.util.List;

public class Autohider {
    public static final String TAG = "Autohider";

    /**
     * Milliseconds a shown control stays opaque before the fade begins, unless the constructor is
     * given another delay.
     */
    public static final int CONTROL_ANIMATION_DELAY = 5000;

    /**
     * Length in milliseconds of the alpha fade; it is set both on the AnimatorSet and on each
     * per-view animator.
     */
    public static final int CONTROL_ANIMATION_DURATION = 500;

    public enum EAnimationType {
        ANIMATION_TYPE_ZOOMIN
    }

    /**
     * needKeepOn is consulted only by showControls(); returning true there leaves the controls on
     * with no hide scheduled. controlsShown follows each controlsOn and controlsHidden follows
     * each controlsOff.
     */
    public interface IHiderCallback {
        /**
         * controls still must be visible
         */
        boolean needKeepOn();

        void controlsHidden();

        void controlsShown();
    }

    /**
     * Pairs a registered view with its entry animation; anim is null for views added without one.
     */
    private class HiderControl {
        public View ctrl;
        public Animation anim;

        public HiderControl(View v, Animation a) {
            this.ctrl = v;
            this.anim = a;
        }
    }

    /**
     * Order matters: switchControls treats the first entry's alpha as the state of the whole set.
     */
    public final List<HiderControl> mControls = new ArrayList<>();

    public int mTimeout = CONTROL_ANIMATION_DELAY;

    /**
     * Decides whether SystemUtils.enableChildren or SystemUtils.enableControls is used each time a
     * ViewGroup is enabled or disabled.
     */
    public boolean mEnableChildren;

    /**
     * Built once by createAnimator and then reused, so it fades only the views registered at the
     * first hide: views added later are not faded, and removed views still are.
     */
    public AnimatorSet mHideAnimator = null;
    public final BounceInterpolator mBounceInterpolator = new BounceInterpolator();

    public final Animator.AnimatorListener mHideAnimatorListener = new Animator.AnimatorListener() {

        // On cancel(), Android calls onAnimationCancel and then onAnimationEnd; this flag turns
        // that end call into a no-op so a cancelled fade does not switch the controls off.
        // Resetting it there lets the next uncancelled finish run controlsOff.
        public boolean mCanceled = false;

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationCancel(Animator animation) {
            mCanceled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mCanceled) {
                mCanceled = false;
                return;
            }
            controlsOff();
        }
    };
    public IHiderCallback mCallback = null;
    public boolean mListenerSet = false;

    /**
     * Each entry animation gets this listener, and every end calls showControls(), so with several
     * animated views the show-and-schedule step runs once per view.
     */
    public final Animation.AnimationListener mTransitionListner = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            showControls();
            setSwitchEnabled(true);
        }
    };

    /**
     * Bound to the main looper, so the delayed fade start runs on the UI thread whichever thread
     * scheduled it.
     */
    public final Handler mHideHandler = new Handler(Looper.getMainLooper());
    public final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // mHideAnimator must already exist here; the runnable is posted only by
            // startAnimation, which hideControls reaches after createAnimator.
            mHideAnimator.start();
        }
    };
    /**
     * While mAnimateOnce is true, mAnimated lets the entry animation play at most once per
     * instance; later animated shows take the plain path.
     */
    public boolean mAnimateOnce = true;
    public boolean mAnimated = false;
    /**
     * Gate for switchControls; setSwitchEnabled changes it only when some visible view has an
     * entry animation.
     */
    public boolean mSwitchEnabled = true;

    public Autohider(boolean enableChildren) {
        this(enableChildren, CONTROL_ANIMATION_DELAY);
    }

    public Autohider(boolean enableChildren, int timeout) {
        mEnableChildren = enableChildren;
        mTimeout = timeout;
    }

    public void setCallback(IHiderCallback cb) {
        mCallback = cb;
    }

    /**
     * Duplicates are matched by identity and ignored, so a view keeps the animation it was first
     * added with.
     */
    private void add(View view, Animation showAnim) {
        for (HiderControl c : mControls) {
            if (view == c.ctrl) {
                return;
            }
        }
        mControls.add(new HiderControl(view, showAnim));
    }

    public void add(View view) {
        if (view == null) {
            return;
        }
        add(view, null);
    }

    public void remove(View view) {
        for (HiderControl c : mControls) {
            if (view == c.ctrl) {
                // Breaking right after the removal avoids continuing to iterate a list that
                // changed under the loop, which would throw ConcurrentModificationException.
                mControls.remove(c);
                break;
            }
        }
    }

    public void add(ViewGroup v, EAnimationType type, int duration) {
        Animation anim;
        switch (type) {
            case ANIMATION_TYPE_ZOOMIN:
                // Scales from 0 to full size on both axes around the view's centre; fill before
                // and after hold the start and end scale outside the run, and the bounce
                // interpolator settles at full size with a bounce.
                anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setFillBefore(true);
                anim.setInterpolator(mBounceInterpolator);
                anim.setDuration(duration);
                add(v, anim);
                break;
        }
    }

    public void clear() {
        mControls.clear();
    }

    /**
     * With no callback, or when the callback does not ask to keep the controls on, this shows the
     * controls and schedules the automatic hide.
     */
    public void showControls() {
        if (null != mCallback) {
            if (mCallback.needKeepOn()) {
                controlsOn();
                return;
            }
        }
        showControls(false);
    }

    public void controlsOn() {
        stopAnimation();
        for (HiderControl c : mControls) {
            View v = c.ctrl;
            v.setAlpha(1.0f);
            if (v instanceof ViewGroup) {
                if (mEnableChildren) {
                    SystemUtils.enableChildren((ViewGroup) v, true);
                } else {
                    SystemUtils.enableControls((ViewGroup) v, true);
                }
            }
        }
        if (null != mCallback) {
            mCallback.controlsShown();
        }
    }

    private void controlsOff() {
        stopAnimation();
        for (HiderControl c : mControls) {
            View v = c.ctrl;
            v.setAlpha(0.0f);
            if (v instanceof ViewGroup) {
                if (mEnableChildren) {
                    SystemUtils.enableChildren((ViewGroup) v, false);
                } else {
                    SystemUtils.enableControls((ViewGroup) v, false);
                }
            }
        }
        if (null != mCallback) {
            mCallback.controlsHidden();
        }
    }

    public void showControls(boolean animate) {
        // The animated path runs only when animation is requested, it has not already played under
        // mAnimateOnce, and some visible view has an entry animation; otherwise the controls come
        // on at once and the delayed fade is scheduled.
        if ((!(mAnimateOnce && mAnimated) && animate) && isHaveAnimations()) {
            mAnimated = true;
            stopAnimation();
            for (HiderControl c : mControls) {
                View v = c.ctrl;
                v.setAlpha(1.0f);
                Animation a = c.anim;
                if (null == a) {
                    if (v instanceof ViewGroup) {
                        if (mEnableChildren) {
                            SystemUtils.enableChildren((ViewGroup) v, true);
                        } else {
                            SystemUtils.enableControls((ViewGroup) v, true);
                        }
                    }
                    continue;
                }
                a.setAnimationListener(mTransitionListner);
                mListenerSet = true;
                // Animated views stay disabled while their entry animation runs; when it ends,
                // mTransitionListner re-enables them through showControls.
                if (v instanceof ViewGroup) {
                    if (mEnableChildren) {
                        SystemUtils.enableChildren((ViewGroup) v, false);
                    } else {
                        SystemUtils.enableControls((ViewGroup) v, false);
                    }
                }
                v.startAnimation(c.anim);
            }
        } else {
            controlsOn();
            hideControls(true);
        }
    }

    /**
     * A view counts only if neither it nor its direct parent is GONE and it has an entry
     * animation.
     */
    public boolean isHaveAnimations() {
        for (HiderControl c : mControls) {
            if (c.ctrl.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup parent = (ViewGroup) c.ctrl.getParent();
            if (parent != null && parent.getVisibility() == View.GONE) continue;
            if (c.anim != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * false turns the controls off immediately; true only schedules the fade, which starts after
     * mTimeout.
     */
    public void hideControls(boolean andAnimate) {
        createAnimator();
        if (!andAnimate) {
            controlsOff();
        } else {
            startAnimation();
        }
    }

    private void createAnimator() {
        // When the animator already exists, this only cancels any pending or running fade so it
        // can be rescheduled; the target views are not refreshed.
        if (null != mHideAnimator) {
            stopAnimation();
            return;
        }

        mHideAnimator = new AnimatorSet();
        mHideAnimator.setDuration(CONTROL_ANIMATION_DURATION);
        // The identity interpolation gives a linear alpha ramp instead of the Animator default
        // ease-in-out.
        mHideAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        mHideAnimator.addListener(mHideAnimatorListener);

        List<Animator> animators = new ArrayList<>();

        for (HiderControl c : mControls) {
            View ctrl = c.ctrl;
            Animator a = ObjectAnimator.ofFloat(ctrl, "alpha", 1.0f, 0.0f);
            a.setDuration(CONTROL_ANIMATION_DURATION);
            animators.add(a);
        }

        mHideAnimator.playTogether(animators);
    }

    private void startAnimation() {
        // Cancelling first restarts the countdown, so each show pushes the hide a full mTimeout
        // milliseconds further away.
        stopAnimation();
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, mTimeout);
    }

    private void stopAnimation() {
        mHideHandler.removeCallbacks(mHideRunnable);
        if (null != mHideAnimator && mHideAnimator.isStarted()) {
            mHideAnimator.cancel();
        }
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        if (!isHaveAnimations()) {
            return;
        }
        mSwitchEnabled = switchEnabled;
    }

    /**
     * Returns true only when it starts showing: if the first view's alpha is below 1 (hidden or
     * mid-fade) the controls are shown, and if it is fully opaque they hide at once. Disabled
     * switching or an empty list returns false and changes nothing.
     */
    public boolean switchControls() {
        if (!mSwitchEnabled) {
            return false;
        }

        if (mControls.isEmpty()) {
            return false;
        }
        View first = mControls.get(0).ctrl;
        if (first.getAlpha() != 1.0f) {
            showControls();
            return true;
        }

        hideControls(false);

        return false;
    }
}
