/*
 * Runs the first-start permission flow through AppHost twice. Accepting the rationale and granting
 * should recreate the screen, record the grant in UserData, probe the camera sizes and open the
 * camera. Refusing should close the app with nothing recorded, probed or opened.
 */
package com.telveno.livestream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Point;

import com.telveno.livestream.camera.RecorderCameraView;
import com.telveno.livestream.host.AppHost;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Job 2: camera and microphone are asked for on the first run. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * assertArrayEquals compares element by element, so the order of the requested permissions
     * matters.
     */
    private static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void grantingAfterTheRationaleRecordsItProbesTheCamerasAndRecreatesTheScreen() {
        AppHost host = new AppHost();
        // Makes the camera rationale appear before any request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        LiveStreamActivity first = host.launch();
        host.runUntil("rationale", 6000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_rationale), shadowOf(rationale).getMessage().toString());
        // No request is made until the rationale is accepted.
        assertNull(shadowOf(first).getLastRequestedPermission());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);
        // Granting replaces the screen; the wait ends once host.app() returns an instance other
        // than first.
        host.runUntil("new screen", 5000, () -> host.app() != null && host.app() != first);
        assertTrue(first.isDestroyed());
        assertTrue(UserData.getInstance(app).getHavePermission());
        // The sizes both cameras offer that an encoder preset can be cropped from.
        assertEquals(Arrays.asList(new Point(1280, 720), new Point(640, 480), new Point(640, 360)),
                RecorderCameraView.getCurrentResolutions(app));
        host.runUntil("camera open", 6000, () -> host.app().cameraDevice != null);
        // The new screen does not ask again once the grant is recorded.
        assertNull(shadowOf(host.app()).getLastRequestedPermission());
    }

    @Test
    public void refusingClosesTheApp() {
        AppHost host = new AppHost();
        // The host refuses the request in this test.
        host.grantPermissions = false;
        LiveStreamActivity screen = host.launch();
        host.runUntil("app closes", 6000, screen::isFinishing);
        assertArrayEquals(ASKED, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertFalse(UserData.getInstance(app).getHavePermission());
        // No camera was probed, so there is no resolution list.
        assertNull(RecorderCameraView.getCurrentResolutions(app));
        assertNull(screen.cameraDevice);
    }
}
