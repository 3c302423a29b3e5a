/*
 * Static helpers for an Android app: immersive fullscreen for windows and dialogs, bitmap cropping
 * and circular clipping, custom toasts, a disk-cached image loader, unit and size formatting, and
 * lookups of device, codec and reflection data. The image path runs from loadImage(url) through
 * md5 to a cache file in the app's files directory, then loadImage(file), which decodes the file
 * and passes the bitmap to getBitmapClip. On a cache miss, an AsyncTask started through startTask
 * downloads the file and then retries loadImage(file) on the UI thread. All dialog overloads end
 * in the six-argument showImmersiveDialog, which applies HIDDEN_SYSTEM_UI when the dialog shows
 * and applies it to the activity again on dismiss.
 */
package com.telveno.livestream.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveno.livestream.R;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members, so callers use it without an instance.
 */
public class SystemUtils {

    // Immersive sticky full screen with hidden navigation
    public static final int HIDDEN_SYSTEM_UI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LOW_PROFILE;

    /**
     * Returns quietly when the window or its decor view is null; otherwise applies
     * HIDDEN_SYSTEM_UI, whose sticky immersive flag lets the bars reappear briefly on a swipe and
     * then hide again.
     */
    public static void hideSystemUI(final Window window) {
        if (window == null) return;
        final View decorView = window.getDecorView();
        if (decorView == null) return;
        decorView.setSystemUiVisibility(HIDDEN_SYSTEM_UI);
    }

    public static boolean isMTK;

    // Reads the server time from the HTTP "date" header; falls back to the local clock
    public static long getGoogleTime() {
        // Locale.US keeps day and month names in English whatever the device locale is; the
        // pattern has a literal GMT, so the UTC zone is set explicitly to read the header as UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://www.google.com").openConnection();
            // A HEAD request with one-second connect and read timeouts fetches only headers, so
            // the call blocks for a short time at most.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(1_000);
            connection.setReadTimeout(1_000);
            connection.setRequestProperty("User-Agent", HttpUtils.USER_AGENT);
            // Opening and closing the input stream forces the request to complete, so the response
            // headers can be read.
            connection.getInputStream().close();
            // If the date header is missing, parse throws; the catch then logs it and the method
            // falls back to the local clock.
            Date googleTime = dateFormat.parse(connection.getHeaderField("date"));
            FileLog.d("getGoogleTime", googleTime.toString());
            // Taking the larger value means the result never runs behind the device clock; a
            // remote time earlier than the local one is ignored.
            return Math.max(System.currentTimeMillis(), googleTime.getTime());
        } catch (Throwable e) {
            FileLog.e("getGoogleTime", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Rotates by 180 degrees about the origin, which turns the image upside down and mirrors it
     * left to right; createBitmap re-centres the result, and src is left as it is.
     */
    public static Bitmap flipBitmap(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = new Matrix();
        final int rotate = 180;
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
    }

    /**
     * Centre-crops to the target aspect ratio and scales to cover it, for example 200x100 into
     * 100x100 gives scale 1.0, a 100x100 source region starting at x = 50, and a 100x100 result.
     */
    public static Bitmap fitBitmapJava(Bitmap bitmap, int width, int height) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float scaleWidth = (float) width / w;
        float scaleHeight = (float) height / h;
        // The larger factor makes the image cover both target dimensions; the other dimension
        // overflows and is cropped.
        float scale = Math.max(scaleWidth, scaleHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // The side that set the scale keeps its full length, and the other side is cut to the
        // length that scales to the target, with ceil so it is never short by a pixel.
        int srcWidth = scaleWidth == scale ? w : (int) Math.ceil((float) width / scale);
        int srcHeight = scaleHeight == scale ? h : (int) Math.ceil((float) height / scale);

        return Bitmap.createBitmap(bitmap, (w - srcWidth) / 2, (h - srcHeight) / 2, srcWidth, srcHeight, matrix, true);
    }

    /**
     * Returns a circular image with diameter equal to the shorter side, for example 300x200 gives
     * a 200x200 crop from x = 50, y = 0. The input bitmap is recycled on every path, so callers
     * must not use it afterwards.
     */
    public static Bitmap getBitmapClip(Bitmap bitmap) {
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - min) / 2;
        int y = (bitmap.getHeight() - min) / 2;

        Bitmap roundedImage;
        // An already square bitmap is used as is and is recycled at the end with the crop.
        if (bitmap.getWidth() == min && bitmap.getHeight() == min) {
            roundedImage = bitmap;
        } else {
            roundedImage = Bitmap.createBitmap(bitmap, x, y, min, min);
            // createBitmap may hand back the same instance, and recycling it here would leave
            // nothing to draw from.
            if (roundedImage != bitmap) {
                bitmap.recycle();
            }
        }

        Bitmap output = Bitmap.createBitmap(min, min, roundedImage.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        // CLAMP repeats the edge pixels, but the circle lies inside the square, so only the source
        // pixels are drawn; antialiasing smooths the circle's edge.
        Shader shader = new BitmapShader(roundedImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = min / 2.0f;
        canvas.drawCircle(r, r, r, paint);

        roundedImage.recycle();
        return output;
    }

    /**
     * Formats with one decimal in K or M units of 1024, for example 1536 gives 1.5 KB and
     * 5,242,880 gives 5.0 MB. The test is strictly greater, so exactly 1,048,576 bytes gives
     * 1024.0 KB, and values above M stay in MB, so 2 GiB reads 2048.0 MB.
     */
    public static String ByteCountToString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        float value = 1f * bytes / 1024;
        String unit = "K";
        if(value > 1024) {
            value /= 1024;
            unit = "M";
        }
        return String.format(Locale.ENGLISH, "%.1f %sB", value, unit);
    }

    /**
     * Measures the tight bounding box of the glyphs with the view's own paint, so the font size
     * and typeface match what the view draws; the box can be narrower than the advance width.
     */
    public static int getTextWidth(TextView textView, String text) {
        Rect bounds = new Rect();
        TextPaint textPaint = textView.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return (int) Math.floor(bounds.width());
    }

    /**
     * Resolves the theme's preferred list item height and converts the dimension to pixels using
     * the default display's metrics.
     */
    public static float getListItemHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        DisplayMetrics dm = new DisplayMetrics();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(dm);
        return TypedValue.complexToDimension(typedValue.data, dm);
    }

    /**
     * Returns the digest as 32 lowercase hex characters, two per byte; the string is encoded in
     * the platform default charset.
     */
    public static String md5(String val) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(val.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF avoids sign extension of negative bytes, and the padding turns
                // a byte such as 0x0A into "0a" rather than "a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; loadImage treats this empty result as a reason to
        // show the placeholder.
        return "";
    }

    /**
     * Returns the full physical resolution, including system bar areas, on API levels that offer
     * it.
     */
    public static Point getScreenSize(final Context context) {
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        int sdkVersion = Build.VERSION.SDK_INT;
        // From M onward, the size comes from the current display mode's physical pixels, which
        // ignore rotation; older paths report the size in the current orientation.
        if(sdkVersion >= Build.VERSION_CODES.M) {
            Display.Mode mode = display.getMode();
            point.x = mode.getPhysicalWidth();
            point.y = mode.getPhysicalHeight();
        } else {
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(point);
            } else if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                // On Jelly Bean the reported size excludes system decorations such as the
                // navigation bar.
                display.getSize(point);
            } else {
                point.x = display.getWidth();
                point.y = display.getHeight();
            }
        }
        return point;
    }

    public static void showToast(final Context context, final String text) {
        // Uses a long duration and the default position.
        showToast(context, text, Toast.LENGTH_LONG, -1);
    }

    public static void showToast(final Context context, final int textResId) {
        showToast(context, context.getString(textResId));
    }

    public static void showToast(final Context context, final int textResId, final int duration, final int gravity) {
        showToast(context, context.getString(textResId), duration, gravity);
    }

    // A gravity of -1 keeps the default toast position
    public static void showToast(final Context context, final String text, final int duration, final int gravity) {
        // Builds the toast from the app's toast layout, setting its text through the toast_message
        // view, instead of the stock toast view.
        final Toast toast = new Toast(context);
        toast.setDuration(duration);
        if(gravity != -1) {
            toast.setGravity(gravity, 0, 0);
        }
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View toastView = inflater.inflate(R.layout.toast, null);
        ((TextView)toastView.findViewById(R.id.toast_message)).setText(text);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Defaults to no size limit (-1), no dismiss listener, the black_overlay background and no
     * text input.
     */
    public static void showImmersiveDialog(final Activity activity, final AlertDialog.Builder builder) {
        showImmersiveDialog(activity, builder, -1, null, true, false);
    }

    public static void showImmersiveDialog(final Activity activity, final AlertDialog.Builder builder, final boolean setBackgroundOverlay) {
        showImmersiveDialog(activity, builder, -1, null, setBackgroundOverlay, false);
    }

    public static void showImmersiveDialog(final Activity activity, final AlertDialog.Builder builder,
                                                  final DialogInterface.OnDismissListener dismissListener) {
        showImmersiveDialog(activity, builder, -1, dismissListener, true, false);
    }

    /**
     * Keeps the dialog focusable from the start and asks for the soft keyboard, so text fields can
     * be typed into at once.
     */
    public static void showImmersiveDialogWithInput(final Activity activity, final AlertDialog.Builder builder) {
        showImmersiveDialog(activity, builder, -1, null, true, true);
    }

    /**
     * Returns the shown dialog, or null when the activity is finishing or any step throws; a throw
     * is only logged to Crashlytics.
     */
    public static AlertDialog showImmersiveDialog(final Activity activity, final AlertDialog.Builder builder,
                                                  final int sizeLimit, final DialogInterface.OnDismissListener dismissListener,
                                                  final boolean setBackgroundOverlay, final boolean hasInput) {
        try {
            if (activity.isFinishing()) return null;
            // The dialog is built here but not shown until the end.
            builder.setCancelable(false);
            final AlertDialog alertDialog = builder.create();
            final ListView listView = alertDialog.getListView();
            // Only list-style dialogs have a list view; others return null here.
            if (listView != null) listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

            if (setBackgroundOverlay) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.black_overlay)));
            } else {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }

            // Not focusable until shown, so the system bars stay hidden
            if(!hasInput) alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // A positive sizeLimit makes the dialog fullscreen; onShow then stretches it to match
            // the parent in both directions.
            if(sizeLimit > 0) alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    if(sizeLimit > 0) {
                        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
                        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        alertDialog.getWindow().setAttributes(layoutParams);
                    }

                    // Re-hides the system bars inside the dialog's own window, then makes it
                    // focusable so its buttons take input.
                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(HIDDEN_SYSTEM_UI);
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Showing a dialog can bring back the activity's system bars, so they are
                    // hidden again before the caller's listener runs.
                    activity.getWindow().getDecorView().setSystemUiVisibility(HIDDEN_SYSTEM_UI);
                    if(dismissListener != null) dismissListener.onDismiss(dialog);
                }
            });
            // With input, the keyboard is requested to open as soon as the window gets focus.
            if(hasInput) alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();

            // Input dialogs were never made unfocusable, so the sync below is skipped.
            if(hasInput) return alertDialog;
            // Copies the activity's current UI visibility flags to the dialog so both windows
            // agree, then restores focusability right after show.
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            return alertDialog;
        } catch (Throwable e) {
            Crashlytics.log("showDialog: " + e.toString());
        }
        return null;
    }

    /**
     * Runs on the shared thread pool, so tasks run in parallel instead of one at a time in the
     * default serial order; executing a task that was already started throws
     * IllegalStateException, which is logged here.
     */
    public static boolean startTask(final AsyncTask<Void, Void, Void> asyncTask) {
        try {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } catch (IllegalStateException e) {
            FileLog.e("startTask", "" + e.toString());
            AnswersLogger.startTaskFail(e.toString());
        }
        return true;
    }

    // Loads a round image cached in the files dir under the md5 of its url, downloading it if missing
    public static void loadImage(final Context context, final String imageUrl, final ImageView imageView) {
        // The md5 of the URL gives a file name that is stable and safe for the file system; an
        // empty hash shows the account placeholder instead.
        final String fileName = md5(imageUrl);
        if(TextUtils.isEmpty(fileName)) {
            imageView.setImageResource(R.drawable.ic_account_circle_white_48dp);
            return;
        }

        final File imageFile = new File(context.getFilesDir(), fileName);
        // A hit in the cache shows the image at once and skips the network.
        if(loadImage(imageFile, imageView)) return;

        // On a miss, the download runs in the background and onPostExecute retries on the UI
        // thread; if the download failed, that retry finds no file and the view is left unchanged.
        SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(final Void unused) {
                SystemUtils.loadImage(imageFile, imageView);
            }

            @Override
            protected Void doInBackground(final Void... voids) {
                FileOutputStream fileOutputStream = null;
                HttpURLConnection httpConnection = null;
                // The download goes to a file of its own and takes the cache name only once
                // complete, so a second load of the same image never finds a partial file.
                File partFile = null;
                try {
                    // Creating the temporary file in the cache file's own directory keeps the
                    // rename on a single file system.
                    partFile = File.createTempFile(imageFile.getName(), null, imageFile.getParentFile());
                    fileOutputStream = new FileOutputStream(partFile);
                    httpConnection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    httpConnection.connect();
                    InputStream inputStream = new BufferedInputStream(httpConnection.getInputStream(), 8192);
                    byte[] data = new byte[1024];

                    int len;
                    // Copies in 1 KB chunks until read reports end of stream.
                    while ((len = inputStream.read(data)) > 0)
                        fileOutputStream.write(data, 0, len);
                    fileOutputStream.close();
                    partFile.renameTo(imageFile);
                } catch (Throwable ignore) {

                } finally {
                    // After a successful rename, the part file's name no longer exists, so this
                    // only removes what a failed download left behind.
                    if (partFile != null) partFile.delete();
                    try {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (Throwable ignore) {
                    }
                    try {
                        httpConnection.disconnect();
                    } catch (Throwable ignore) {
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns true only when the file decodes to a bitmap and the circular version is set on the
     * view.
     */
    public static boolean loadImage(final File file, final ImageView imageView) {
        if(file.exists()) {
            try {
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    imageView.setImageBitmap(SystemUtils.getBitmapClip(bitmap));
                    return true;
                }
            } catch (Throwable ignore) {}
            // A file that fails to decode is deleted, so the next loadImage(url) call downloads it
            // again.
            file.delete();
        }
        return false;
    }

    /**
     * Returns the full printed stack trace, including causes, as one string.
     */
    public static String stackToSting(final Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        return writer.toString();
    }

    /**
     * Truncates toward zero, for example 100 px at density 2.625 gives 38 dp.
     */
    public static int dpFromPx(final Context context, final float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Truncates toward zero, for example 10 dp at density 2.625 gives 26.25, stored as 26.
     */
    public static int pxFromDp(final Context context, final float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the enabled state on the group itself and, recursively, on every descendant; failures
     * on single views are ignored so the walk goes on.
     */
    public static void enableControls(final ViewGroup viewGroup, final boolean enable) {
        try {
            viewGroup.setEnabled(enable);
        } catch (final Throwable ignore) {}

        final int count = viewGroup.getChildCount();
        for (int k = 0; k < count; k++) {
            View view = viewGroup.getChildAt(k);
            if (view instanceof ViewGroup) {
                SystemUtils.enableControls((ViewGroup) view, enable);
            } else {
                try {
                    view.setEnabled(enable);
                } catch (final Throwable ignore) {}
            }
        }
    }

    /**
     * Leaves the group's own state unchanged, but nested groups go through enableControls and so
     * are switched themselves as well.
     */
    public static void enableChildren(final ViewGroup viewGroup, final boolean enable) {
        final int count = viewGroup.getChildCount();
        for (int k = 0; k < count; k++) {
            View view = viewGroup.getChildAt(k);
            if (view instanceof ViewGroup) {
                SystemUtils.enableControls((ViewGroup) view, enable);
            } else {
                try {
                    view.setEnabled(enable);
                } catch (final Throwable ignore) {}
            }
        }
    }

    /**
     * Looks up the platform's landscape navigation bar dimension by name; getIdentifier returns 0
     * when it is not found, giving a height of 0.
     */
    public static int getNavigationBarHeight(final Context context) {
        final Resources resources = context.getResources();
        int height = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static final int MAX_VISIBILITY_PERCENT = 90;
    public static int alignWidth(int value) {
        return value;
    }

    /**
     * Finds the GCD by repeated subtraction, for example 12 and 18 give 12, 6, then 6 and 6, so 6.
     */
    public static int getGreatestCommonDivider(int a, int b) {
        while (a != b) {
            if(a > b) a -= b;
            else b -= a;
        }
        return a;
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it, case-insensitively,
     * for example manufacturer abc and model "abc Phone 2" give "Abc Phone 2".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Strips a leading manufacturer name from the model, so in the same example the result is
     * "Phone 2".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model.substring(manufacturer.length()).trim();
        } else {
            return model;
        }
    }

    /**
     * Null or empty text gives ""; only the first character changes, and the rest stays as it is.
     */
    public static String capitalize(final String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
            return text;
        } else {
            return Character.toUpperCase(first) + text.substring(1);
        }
    }

    /**
     * Returns the device's preferred ABI, the first in the supported list; "abi?" is returned on
     * any failure, such as an empty list or a missing field on older platforms.
     */
    public static String getABI() {
        try {
            return Build.SUPPORTED_ABIS[0];
        } catch (Throwable e) {
            return "abi?";
        }
    }

    /**
     * Any failure to read the codec's own name falls back to scanning the codec list; "Unknown" is
     * returned when the scan finds nothing or fails.
     */
    public static String getCodecName(final MediaCodec mediaCodec, final String mimeString) {
        try {
            String name;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                name = mediaCodec.getName();
            } else {
                name = mediaCodec.getCodecInfo().getName();
            }
            return name;
        } catch (Throwable ignore) {
            try {
                // The scan returns the first encoder in list order that supports the MIME type,
                // which may not be the codec instance passed in.
                int numberOfCodecs = MediaCodecList.getCodecCount();
                for (int i = 0; i < numberOfCodecs; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    if (codecInfo.isEncoder()) {
                        String[] types = codecInfo.getSupportedTypes();
                        for (String type : types) {
                            if (type.equals(mimeString)) {
                                return codecInfo.getName();
                            }
                        }
                    }
                }
            } catch (Throwable ignore2) {

            }
            return "Unknown";
        }
    }

    // Finds the name of a public static int field of the class holding the given value
    public static String getStaticInt(final Class c, final int value, final String contains) {
        try {
            // getFields covers public fields, inherited ones included; the first static int field
            // that has the value and contains the filter (any name when the filter is null) wins,
            // for example fields A = 1 and B = 1 with filter "B" give "B". Null is returned when
            // none matches or reflection fails.
            Field[] fields = c.getFields();
            for (Field field : fields) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers)) {
                    continue;
                }
                Class t = field.getType();
                if (!t.equals(int.class)) {
                    continue;
                }
                int fieldValue = field.getInt(null);
                if (fieldValue == value) {
                    String name = field.getName();
                    if (contains == null || name.contains(contains)) {
                        return name;
                    }
                }
            }
        } catch (Throwable ignore) {

        }
        return null;
    }

    public static void setQuality(MediaCodecInfo.EncoderCapabilities encoderCapabilities, MediaFormat mediaFormat) {
        try {
            // Reflection is used so that, where getQualityRange is not present, getMethod throws
            // and the format is left unchanged.
            Method method = MediaCodecInfo.EncoderCapabilities.class.getMethod("getQualityRange");
            method.setAccessible(true);
            Range quality = (Range) method.invoke(encoderCapabilities);
            if (quality != null) {
                // Sets the encoder quality to the lowest value the encoder supports.
                mediaFormat.setInteger(MediaFormat.KEY_QUALITY, (Integer) quality.getLower());
            }
        } catch (Throwable ignore) {

        }
    }

    /**
     * Logs the id and simple class name of each ancestor, from the direct parent up to but not
     * including the root view, between two dashed lines.
     */
    public static void printParents(View view) {
        View root = view.getRootView();
        FileLog.i("printParents", "---------");
        View next = ((View) view.getParent());
        while (next != null && next != root) {
            FileLog.i("printParents", "" + next.getId() + " " + next.getClass().getSimpleName());
            next = ((View) next.getParent());
        }
        FileLog.i("printParents", "---------");
    }

    /**
     * A null view or a view without a ViewGroup parent is left unchanged.
     */
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }

        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    public static int getUnixTime() {
        // Returns seconds since the Unix epoch, truncated to an int.
        return (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }

    public static int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Null or empty gives ""; the single-argument URLEncoder.encode uses the platform default
     * charset and turns spaces into "+".
     */
    public static String encodeParameter(final String parameter) {
        if (TextUtils.isEmpty(parameter)) return "";
        return URLEncoder.encode(parameter);
    }

    public static final String sizePrefixes = "KMGTPE";
}
