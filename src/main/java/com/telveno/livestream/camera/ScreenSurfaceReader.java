/*
 * Reads frames from an ImageReader surface at a fixed size, converts each into a planar YUV
 * buffer, mData, and hands that buffer to a callback at a steady frame rate. setCallback starts a
 * grabber thread with its own Looper, and that thread attaches the image listener with mHandler.
 * The first converted frame is also turned into NV12, passed to onFirstFrame, and starts
 * mFPSSender, which re-posts itself every 1000/fps ms until release nulls the reader. The listener
 * writes mData and the sender reads it, and both lock on mData.
 */
package com.telveno.livestream.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.recorder.VideoRecorderOMX;
import com.telveno.livestream.utils.FileLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class ScreenSurfaceReader {
    public static final String TAG = ScreenSurfaceReader.class.getSimpleName();
    /**
     * The lock on mData stops the listener from overwriting the frame during the callback. The
     * callback receives the shared array itself, so it must copy the data to keep it after
     * returning. At 30 fps the delay is 1000/30 = 33 ms by integer division.
     */
    public final Runnable mFPSSender = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (mData) {
                    if (null != mCallback) mCallback.onPreviewFrame(mData);
                }
            } catch (Throwable t) {
                FileLog.e(TAG, "onPreviewFrame " + t.toString());
            }
            // A frame that failed in the callback does not stop the ones after it.
            if (mImageReader != null) mFPSHandler.postDelayed(this, 1000 / m_CurrentFPS);
        }
    };
    public IScreenSurfaceReader mCallback = null;
    public int mVideoW;
    public int mVideoH;
    /**
     * Used as a divisor in every frame delay, so it must be greater than zero.
     */
    public int m_CurrentFPS;
    public ImageReader mImageReader;
    public Thread mGrabberThread;
    public Looper mLooper = null;
    /**
     * A Handler created this way binds to the looper of the thread that constructs the object, so
     * that thread must already have a Looper, as the main thread does.
     */
    public final Handler mHandler = new Handler();
    public final Handler mFPSHandler = new Handler();
    /**
     * Scratch row for the strided chroma copy; it grows to plane 0's row stride and is then
     * reused.
     */
    public byte[] rowBuff = null;

    /**
     * Only frames of exactly the constructed size are converted, because mData and yuv are sized
     * for it; frames of any other size are logged and dropped.
     */
    public final ImageReader.OnImageAvailableListener mImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                // Takes the newest queued image and discards older ones, so a slow conversion
                // skips frames instead of falling behind.
                image = reader.acquireLatestImage();
                if (null != image) {
                    int w = image.getWidth();
                    int h = image.getHeight();
                    if ((h == mVideoH) && (w == mVideoW)) {
                        Image.Plane planes[] = image.getPlanes();
                        final ByteBuffer bbi = planes[0].getBuffer();
                        ((java.nio.Buffer) bbi).rewind();
                        final int len = bbi.remaining();
                        if (len > 0) {
                            final long start = System.nanoTime();
                            final int pixelStride = planes[0].getPixelStride();
                            // Example: width 720, pixel stride 4 and row stride 2944 give 2944 −
                            // 2880 = 64 padding bytes per row.
                            final int rowPadding = planes[0].getRowStride() - pixelStride * mVideoW;
                            // RGBA frames are converted natively, YV12 frames are copied plane by plane
                            if (reader.getImageFormat() == PixelFormat.RGBA_8888)
                            {
                                JNIInterface.ToCpp_RGBA_2_NV21_BB(bbi, mVideoW, mVideoH, pixelStride, rowPadding, yuv, 1);
                                // The conversion writes to yuv outside the lock, and only the
                                // final copy into mData holds it, which keeps the sender's wait
                                // short.
                                synchronized (mData) {
                                    System.arraycopy(yuv, 0, mData, 0, mData.length);
                                }
                            }
                            else
                            {
                                synchronized (mData) {
                                    getDataFromImage(image);
                                }
                            }
                            // m_FirstImage stays non-null after the first frame, so the
                            // first-frame callback and the start of the sender loop happen once.
                            if (m_FirstImage == null) {
                                if (reader.getImageFormat() == PixelFormat.RGBA_8888)
                                {
                                    m_FirstImage = new byte[yuv.length];
                                    JNIInterface.ToCpp_TransformNv21toNv12(yuv,m_FirstImage, mVideoW, mVideoH);
                                }
                                else
                                {
                                    m_FirstImage = new byte[mData.length];
                                    JNIInterface.ToCpp_TransformYUV420ToNV12(mData,m_FirstImage, mVideoW, mVideoH);
                                }
                                if (null != mCallback) mCallback.onFirstFrame(m_FirstImage);
                                mFPSHandler.postDelayed(mFPSSender, 1000 / m_CurrentFPS);
                            }
                            final long diff = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                            // Example: at 30 fps the limit is 33 × 2 = 66 ms, and only conversions
                            // slower than that are logged.
                            if (diff > 1000 / m_CurrentFPS * 2)
                                FileLog.i(TAG, "onImageAvailable time=" + diff);
                        }
                    } else {
                        FileLog.i(TAG, "onImageAvailable Got new Frame " + w + "x" + h);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                FileLog.e(TAG, "onImageAvailable "+t.toString());
            } finally {
                try {
                    if (null != image) image.close();
                } catch (Throwable ignored2) {
                }
            }
        }
    };
    /**
     * Allocated only in RGBA mode and used only in the RGBA branches.
     */
    public byte[] yuv;
    /**
     * Holds w·h·3/2 bytes: for 1280×720 that is 921600 luma bytes plus 2 × 230400 chroma bytes,
     * 1382400 in total.
     */
    public byte[] mData = null;
    public byte[] m_FirstImage = null;

    public int mYSize;
    /**
     * A quarter of the luma size, which assumes an even width and height.
     */
    public int mUVSize;

    /**
     * Picks RGBA_8888 with a native NV21 conversion when VideoRecorderOMX.UseNV12FormatInOMX is
     * true, and YV12 otherwise. The reader holds at most two images. If creation throws, the error
     * is logged and mImageReader stays null.
     */
    public ScreenSurfaceReader(final Context context,final int w, final int h, final int fps) {
        mVideoW = w;
        mVideoH = h;
        m_CurrentFPS = fps;
        m_FirstImage = null;
        mYSize = w * h;
        mUVSize = mYSize / 4;
        mData = new byte[mYSize+mUVSize*2];
        int imageFormat = ImageFormat.YV12;
        if (VideoRecorderOMX.UseNV12FormatInOMX(context)) {
            imageFormat = PixelFormat.RGBA_8888;
            yuv = new byte[mYSize+mUVSize*2];
        }
        try {
            mImageReader = ImageReader.newInstance(mVideoW, mVideoH, imageFormat, 2);
        } catch (Throwable e) {
            FileLog.e(TAG, "Create error "+e.toString());
        }
    }

    public byte[] GetFirstImage() {
        return m_FirstImage;
    }

    @Override
    public void finalize() throws Throwable {
        FileLog.i(TAG, "finalize");
        super.finalize();
    }

    public int getFormat() {
        return mImageReader.getImageFormat();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * The producer, such as a display being captured, renders into this surface, and each frame it
     * renders reaches mImageListener.
     */
    public Surface getSurface() {
        return mImageReader.getSurface();
    }

    /**
     * Order is: stop the looper, detach the listener, close the reader, then release its surface.
     * Each step is tried even if an earlier one fails. Synchronized with the grabber thread's
     * start, so a thread that has no looper yet finds itself released and ends.
     */
    public synchronized void release() {
        try {
            // mLooper is null if the grabber thread has not yet reached its synchronized block;
            // the catch turns that case into a log line.
            mLooper.quit();
        } catch (Throwable e) {
            FileLog.i(TAG, "mLooper.quit() " + e.toString());
        }
        mLooper = null;
        final Surface s = mImageReader.getSurface();
        try {
            mImageReader.setOnImageAvailableListener(null, null);
        } catch (Throwable e) {
            FileLog.i(TAG, "mImageReader.setOnImageAvailableListener " + e.toString());
        }
        try {
            mImageReader.close();
        } catch (Throwable e) {
            FileLog.i(TAG, "mImageReader.close " + e.toString());
        }
        try {
            s.release();
        } catch (Throwable e) {
            FileLog.i(TAG, "Surface.release " + e.toString());
        }
        mGrabberThread = null;
        // A null reader ends mFPSSender, which stops re-posting itself on its next run.
        mImageReader = null;
        FileLog.i(TAG, "release finished");
    }

    /**
     * Only the first call starts the grabber thread; later calls only replace the callback that
     * the listener and the sender use.
     */
    public void setCallback(final IScreenSurfaceReader callback) {
        mCallback = callback;
        if (null != mGrabberThread) return;
        mGrabberThread = new GrabberThread();
        mGrabberThread.start();
    }

    public interface IScreenSurfaceReader {
        void onPreviewFrame(final byte[] data);

        void onFirstFrame(final byte[] data);
    }

    class GrabberThread extends Thread {
        public GrabberThread() {
            super(TAG + "_grabber");
        }

        @Override
        public void run() {
            FileLog.i(TAG, "+" + getName() + " STARTED");
            // Must come before Looper.myLooper, which returns null on a thread that has no
            // prepared looper.
            Looper.prepare();
            synchronized (ScreenSurfaceReader.this) {
                if (mGrabberThread != this) return;
                mLooper = Looper.myLooper();
                mImageReader.setOnImageAvailableListener(mImageListener, mHandler);
            }
            // Blocks until release quits this looper.
            Looper.loop();
            FileLog.i(TAG, "+" + getName() + " FINISHED");
        }
    }
    /**
     * Copies a YV12 image into mData as the luma plane followed by the two chroma planes in plane
     * order, without row padding. When the pixel stride equals the bytes per pixel, each row is
     * read as w bytes and the position skips to the next row; otherwise the whole row stride goes
     * into rowBuff and every pixelStride-th byte is kept. Example: a width of 720 with a luma row
     * stride of 768 copies 720 bytes and skips 48.
     */
    private void getDataFromImage(Image image) {
        final int format = image.getFormat();
        final int width = image.getWidth();
        final int height = image.getHeight();
        // YV12 has 12 bits per pixel, so integer division gives 1 byte.
        final int bpp = ImageFormat.getBitsPerPixel(format)/8;
        final Image.Plane[] planes = image.getPlanes();
        final int rowStride0 = planes[0].getRowStride();
        if ((rowBuff == null) || (rowBuff.length < rowStride0)) {
            rowBuff = new byte[rowStride0];
        }
        int offset = 0;
        for (int i = 0; i < planes.length; ++i) {
            final ByteBuffer buffer = planes[i].getBuffer();
            final int rowStride = planes[i].getRowStride();
            final int pixelStride = planes[i].getPixelStride();
            // YV12 chroma planes are half the width and half the height of the luma plane.
            final int w = (i == 0) ? width : width / 2;
            final int h = (i == 0) ? height : height / 2;
            for (int row = 0; row < h; row++) {
                if (pixelStride == bpp) {
                    final int length = w * bpp;
                    buffer.get(mData, offset, length);
                    try {
                    ((Buffer)buffer).position((buffer.position() + rowStride )- length);
                    }
                    catch (Throwable e)
                    {
                    }
                    offset += length;
                } else {
                    buffer.get(rowBuff, 0, rowStride);
                    for (int col = 0; col < w; ++col) {
                        mData[offset + col] = rowBuff[col * pixelStride];
                    }
                    offset += w;
                }
            }
        }
    }
}
