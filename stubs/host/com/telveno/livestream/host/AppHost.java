package com.telveno.livestream.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.host.youtube.Ingest;
import com.telveno.livestream.host.youtube.YouTubeStandIn;
import com.telveno.livestream.social.ytlogin.YTLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the system around the app: launches the manifest's launcher activity, runs the
 * main looper in real time, answers permission requests as the user would, starts the
 * activities the app starts (the browser loads pages from the stand-in server and hands the
 * redirect back) and closes the sign-in screen once it finishes, delivers camera frames, saves
 * screenshots, can play a user who agrees to each dialog, and starts the YouTube stand-in and the
 * ingest. The start and the tests share it.
 */
public class AppHost {
    public static final File ROOT = new File(System.getProperty("livestream.root", "."));
    public static final File SHOTS = new File(ROOT, "target/screenshots");

    /** How the user answers the permission request. */
    public boolean grantPermissions = true;
    /** Activities the app started that the host did not run itself (share targets, store, mail). */
    public final List<Intent> external = new ArrayList<>();
    public final List<Activity> resumed = new ArrayList<>();
    public ActivityController<YTLoginActivity> login;
    /** The launcher activity's lifecycle, for the system's pauses and returns. */
    public ActivityController<LiveStreamActivity> main;
    /** The user agrees: presses each dialog's positive button a moment after it appears. */
    public boolean agree;
    /** Sign-in and YouTube API stand-in and the RTMP ingest, once startServers() ran. */
    public YouTubeStandIn yt;
    public Ingest ingest;
    private final Map<Dialog, Long> shown = new IdentityHashMap<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int frames;
    private SurfaceView surfaceShown;
    private long nextFrame;

    public AppHost() {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) { resumed.remove(a); resumed.add(a); }
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) { resumed.remove(a); }
        });
    }

    public LiveStreamActivity launch() {
        main = Robolectric.buildActivity(LiveStreamActivity.class).setup();
        return main.get();
    }

    /**
     * Starts the YouTube stand-in on 8089 (the port auth_config.json names) and the ingest under
     * target/ingest; while another run holds a port, waits for it.
     */
    public void startServers() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 300_000;
        yt = new YouTubeStandIn(8089);
        while (true) {
            try {
                yt.start();
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        ingest = new Ingest(new File(ROOT, "target/ingest"), yt);
        while (true) {
            try (Socket busy = new Socket("127.0.0.1", Ingest.PORT)) {
                if (System.currentTimeMillis() > end) throw new BindException("port " + Ingest.PORT + " stays busy");
                Thread.sleep(500);
                continue;
            } catch (IOException free) {
                // nobody listens: ours can start
            }
            try {
                ingest.start();
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    public void stopServers() throws InterruptedException {
        if (ingest != null) ingest.stop();
        if (yt != null) yt.stop();
    }

    /** The activity in front. */
    public Activity top() {
        return resumed.isEmpty() ? null : resumed.get(resumed.size() - 1);
    }

    public LiveStreamActivity app() {
        for (int i = resumed.size() - 1; i >= 0; i--) {
            if (resumed.get(i) instanceof LiveStreamActivity) {
                return (LiveStreamActivity) resumed.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper for about {@code ms} of real time, playing the system meanwhile. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            playSystem();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds, failing after {@code ms}. */
    public void runUntil(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            run(20);
        }
    }

    private void playSystem() {
        for (Activity a : new ArrayList<>(resumed)) {
            ShadowActivity shadow = shadowOf(a);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                // A real user can grant some permissions and deny others. Here one flag grants or
                // denies all of them, and each request object is answered only once.
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                if (grantPermissions) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        if (login != null && login.get().isFinishing() && !login.get().isDestroyed()) {
            login.pause().stop().destroy();
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        long now = System.currentTimeMillis();
        Dialog d = ShadowDialog.getLatestDialog();
        if (agree && d instanceof android.app.AlertDialog && d.isShowing()) {
            shown.putIfAbsent(d, now);
            View yes = ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            if (now - shown.get(d) > 1500 && yes != null && yes.getVisibility() == View.VISIBLE && answered.add(d)) {
                yes.performClick();
            }
        }
        if (now >= nextFrame) {
            nextFrame = now + 1000 / Device.PREVIEW_FPS;
            LiveStreamActivity app = app();
            if (app != null) {
                showSurface(app.cameraView);
                Device.deliverFrame(app.cameraDevice, frames++);
            }
        }
    }

    /** The window manager's part: a surface is created while its view is on screen, and destroyed after. */
    private void showSurface(SurfaceView view) {
        if (view == null || view == surfaceShown && view.isShown()) {
            return;
        }
        if (surfaceShown != null) {
            SurfaceHolder holder = surfaceShown.getHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(surfaceShown).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceDestroyed(holder);
            }
            surfaceShown = null;
        }
        if (view.isShown()) {
            surfaceShown = view;
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceCreated(view.getHolder());
                c.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
    }

    private void startActivity(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(YTLoginActivity.class.getName())) {
            login = Robolectric.buildActivity(YTLoginActivity.class, intent).setup();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && intent.getData().getScheme().startsWith("http")) {
            browse(intent.getData());
        } else {
            // On Android an intent that no activity resolves fails with ActivityNotFoundException.
            // Here any other intent is only recorded, and nothing is resolved or started for it.
            external.add(intent);
        }
    }

    /** The browser: loads the page, and hands an app redirect back as the system would. */
    private void browse(Uri page) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(page.toString()).openConnection();
            // A browser would follow HTTP redirects itself. Here only the first response is read,
            // and its page is never loaded. Any Location, even an http one, goes to the sign-in
            // activity as a VIEW intent.
            c.setInstanceFollowRedirects(false);
            String location = c.getHeaderField("Location");
            c.getResponseCode();
            c.disconnect();
            if (location == null) {
                return;
            }
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
            if (login != null && !login.get().isFinishing()) {
                login.newIntent(redirect);
            } else {
                login = Robolectric.buildActivity(YTLoginActivity.class, redirect).setup();
            }
        } catch (IOException e) {
            System.out.println("browser: " + e);
        }
    }

    /** Saves what the screen shows (the front activity and a dialog over it) as a PNG. */
    public File screenshot(String name) {
        Activity a = top();
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.save();
            canvas.translate((bm.getWidth() - d.getWidth()) / 2f, (bm.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        SHOTS.mkdirs();
        File f = new File(SHOTS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }
}
