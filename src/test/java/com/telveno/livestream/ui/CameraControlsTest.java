/*
 * Checks each camera control against the camera's parameters and its button's visibility, with the
 * app launched without the servers. Once the preview runs, screen holds the activity, and every
 * helper reads views and parameters from it, so screen must be set first. Flash, focus, light,
 * white balance, pinch zoom, mute and the camera switch are tried in turn on the back camera, then
 * the reduced controls on the front camera. pinch builds a whole two-finger gesture, from one down
 * event to one up event.
 */
package com.telveno.livestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.host.AppHost;
import com.telveno.livestream.recorder.AudioRecordRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** Job 3: each camera control changes the camera's parameters or the recorder, and its button. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    /**
     * Set only once the camera preview runs; the helpers below fail before that.
     */
    private LiveStreamActivity screen;

    @Test
    public void controlsDriveTheCameraAndShowTheirState() {
        AppHost host = new AppHost();
        host.launch();
        // Waits for the activity, its camera and a running preview.
        host.runUntil("camera preview", 15000, () -> host.app() != null && host.app().cameraDevice != null
                && shadowOf(host.app().cameraDevice).isPreviewing());
        screen = host.app();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, openedFacing());
        // The default 360p output is previewed at the smallest camera size that holds it.
        assertEquals("640x360", params().get("preview-size"));

        click(R.id.rec_flash_on);
        assertEquals("torch", params().getFlashMode());
        assertShown(R.id.rec_flash_off, R.id.rec_flash_on);
        click(R.id.rec_flash_off);
        assertEquals("off", params().getFlashMode());
        assertShown(R.id.rec_flash_on, R.id.rec_flash_off);

        click(R.id.rec_focus_on);
        assertEquals("continuous-video", params().getFocusMode());
        assertShown(R.id.rec_focus_off, R.id.rec_focus_on);
        click(R.id.rec_focus_off);
        assertEquals("auto", params().getFocusMode());

        // Light levels -1.5, -0.75, 0, 0.75, 1.5 EV in steps of 1/6 EV.
        int[] levels = {R.id.rec_exp_neg2, R.id.rec_exp_neg1, R.id.rec_exp_zero, R.id.rec_exp_plus1, R.id.rec_exp_plus2};
        // At 1/6 EV a step, -1.5 EV is -9 steps; -0.75 EV is 4.5 steps, and the camera gets 4,
        // with the half step dropped.
        int[] compensation = {-9, -4, 0, 4, 9};
        for (int i = 0; i < levels.length; i++) {
            click(R.id.rec_light);
            click(levels[i]);
            assertEquals(compensation[i], params().getExposureCompensation());
        }
        // Picking a level hides the light chooser again.
        assertEquals(View.GONE, view(R.id.rec_light_switch).getVisibility());

        click(R.id.rec_wb);
        click(R.id.rec_wb_cloudy);
        assertEquals("cloudy-daylight", params().getWhiteBalance());
        assertEquals(View.GONE, view(R.id.wb_switch).getVisibility());

        // Zoom ratios 1, 1.5, 2, 2.5, 3, 4: one step per move after the pinch has begun.
        pinch(200, 380, 3);
        assertEquals(2, params().getZoom());
        TextView zoom = (TextView) view(R.id.zoom_level);
        assertEquals("2.0x", zoom.getText().toString());
        // Two moves together step the zoom down once, to index 1, shown as 1.5x.
        pinch(380, 260, 2);
        assertEquals(1, params().getZoom());
        assertEquals("1.5x", zoom.getText().toString());
        // Clicking the zoom label resets the zoom to index 0 and hides the label.
        click(R.id.zoom_level);
        assertEquals(0, params().getZoom());
        assertEquals(View.INVISIBLE, zoom.getVisibility());

        click(R.id.rec_mic_on);
        // Mute is a static flag on the audio recorder, not a camera parameter.
        assertTrue(AudioRecordRunnable.mIsMuted);
        assertShown(R.id.rec_mic_off, R.id.rec_mic_on);
        click(R.id.rec_mic_off);
        assertFalse(AudioRecordRunnable.mIsMuted);

        click(R.id.rec_cam_rear);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, openedFacing());
        assertShown(R.id.rec_cam_front, R.id.rec_cam_rear);
        // The front camera has no torch, focus or white balance choice, and two light settings.
        assertFalse(view(R.id.rec_flash_on).isClickable());
        assertFalse(view(R.id.rec_focus_on).isClickable());
        assertFalse(view(R.id.rec_wb).isClickable());
        assertShown(R.id.rec_light_off, R.id.rec_light);
        click(R.id.rec_light_off);
        // Light off asks for +1.5 EV; this camera goes up to 2 steps of 0.5 EV.
        assertEquals(2, params().getExposureCompensation());
        assertShown(R.id.rec_light_on, R.id.rec_light_off);
        click(R.id.rec_light_on);
        assertEquals(0, params().getExposureCompensation());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a control with no listener
        // fails here.
        assertTrue(view(id).performClick());
    }

    private void assertShown(int shown, int hidden) {
        assertEquals(View.VISIBLE, view(shown).getVisibility());
        assertEquals(View.GONE, view(hidden).getVisibility());
    }

    private Camera.Parameters params() {
        return screen.cameraDevice.getParameters();
    }

    /**
     * Facing of the camera the app opened last, read from the camera info for that id.
     */
    private static int openedFacing() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        return info.facing;
    }

    /** Two fingers on the screen, moving apart or together in {@code moves} steps. */
    private void pinch(float from, float to, int moves) {
        View target = screen.getWindow().getDecorView();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        // The gesture has moves + 4 events: down, second finger down, the moves, second finger up
        // and up; pointer index 1 goes into the action bits.
        int[] actions = new int[moves + 4];
        Arrays.fill(actions, MotionEvent.ACTION_MOVE);
        actions[0] = MotionEvent.ACTION_DOWN;
        actions[1] = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        actions[moves + 2] = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        actions[moves + 3] = MotionEvent.ACTION_UP;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // The span stays at from for the first two events, steps evenly until it reaches to at
            // the last move, then stays there: for 200 to 380 in 3 moves, the spans are 200, 200,
            // 260, 320, 380, 380, 380.
            float span = from + (to - from) * Math.min(Math.max(i - 1, 0), moves) / moves;
            for (int p = 0; p < 2; p++) {
                // The fingers sit span/2 either side of the horizontal centre, so span is the
                // distance between them.
                coords[p].x = (target.getWidth() + (p == 0 ? -span : span)) / 2;
                coords[p].y = target.getHeight() / 2f;
            }
            // Only the first down and the final up carry one pointer; every other event carries
            // both.
            int pointers = i == 0 || i == actions.length - 1 ? 1 : 2;
            // All events share down time t and are spaced 20 ms apart.
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, actions[i], pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
