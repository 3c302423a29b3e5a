/*
 * Renders a logo into YUV 4:2:0 bytes with a parallel alpha array so native code can blend it onto
 * video frames. Each constructor decodes or draws an ARGB_8888 bitmap, then initData converts it
 * through getNV21 and encodeYUV420SP and stores the size, format and plane offsets. ApplyLogo
 * passes all of that to JNIInterface.ToCpp_ApplyLogo. Any constructor failure leaves mData null,
 * which isValid reports and which turns ApplyLogo and copyLogo into no-ops.
 */
package com.telveno.livestream.recorder;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.utils.FileLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class YUVLogo {
	public final static String TAG = YUVLogo.class.getSimpleName();
	/**
	 * Chroma layouts: NV21 interleaves V then U, NV12 interleaves U then V, and KFormatYUV stores
	 * a full U plane followed by a full V plane.
	 */
	public static final int KFormatNV21 = 0;
	public static final int KFormatNV12 = 1;
	public static final int KFormatYUV = 2;

	public int mWidth, mHeight;
	public byte[] mData;
	public byte[] mAlpha;
	public int mPixFormat;

	/**
	 * Byte offsets of the chroma start and of the planar V start, plus half the width, all set by
	 * initData for the native blend.
	 */
	public int ptrUV_in0, ptrV_in0, w2_in;

	/**
	 * Copies an asset to the same relative path under the app files directory and returns the
	 * absolute path, or an empty string if any step throws; the asset is read into one buffer
	 * sized by available().
	 */
	public static String copyFileFromAssets(Context context, String path)
	{
		FileLog.i(TAG, " copyFileFromAssets:"+path);
		AssetManager asset = context.getAssets();
		InputStream indt = null;
		FileOutputStream outfs = null;
		try{
			File ofile = new File(context.getFilesDir(), path);
			String outpath = ofile.getAbsolutePath();
			indt = asset.open(path);
			byte[] buf = new byte[indt.available()];
			indt.read(buf);
			FileLog.i(TAG, " create file "+path);
			ofile.createNewFile();
			outfs = new FileOutputStream(ofile);
			outfs.write(buf);
			outfs.close();
			indt.close();
			return outpath;
		}
		catch (Throwable e)
		{
			FileLog.e(TAG, "CopyFileFromAssets Failed", e);
		}
		finally
		{
			// Both streams are closed on failure too; closing again after success is harmless.
			try { if (outfs != null) outfs.close(); } catch (Throwable ignore) {}
			try { if (indt != null) indt.close(); } catch (Throwable ignore) {}
		}
		return "";
	}

	/**
	 * Java interface
	 * @param yuv420sp output array
	 * @param argb input argb
	 * @param width input width
	 * @param height input height
	 */
	public static void encodeYUV420SP(byte[] yuv420sp, int[] argb, byte[] alpha, int width, int height, int format) {
		// Luma fills bytes 0..frameSize-1 and chroma follows; e.g. width 4, height 2 gives
		// frameSize 8, so uvIndex starts at 8 and vIndex at 10.
		final int frameSize = width * height;
		int uvIndex = frameSize;
		// start of the V plane for planar YUV
		int vIndex = frameSize + (frameSize >> 2);

		int R, G, B, Y, U, V, A;
		int index = 0;

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {

				// Each pixel's alpha is stored at the same index in alpha, and each chroma byte
				// gets the alpha of the pixel that produced it, so alpha mirrors the YUV layout
				// byte for byte.
				A = (argb[index] & 0xff000000) >> 24;
				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff);

				// Well known RGB to YUV algorithm
				Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
				U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
				V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

				alpha[index] = (byte)A;
				yuv420sp[index] = (byte) ((Y<0)?0:((Y>255)?255:Y));
				//YUV 4:2:0
				if (j%2==0 && index%2 ==0)
				{
					if (format==KFormatNV21)
					{
						alpha[uvIndex] = (byte)A;
						yuv420sp[uvIndex++] = (byte)((V<0)?0:((V>255)?255:V));
						alpha[uvIndex] =(byte) A;
						yuv420sp[uvIndex++] = (byte)((U<0)?0:((U>255)?255:U));
					}
					else if (format==KFormatNV12)
					{
						alpha[uvIndex] = (byte)A;
						yuv420sp[uvIndex++] = (byte)((U<0)?0:((U>255)?255:U));
						alpha[uvIndex] = (byte)A;
						yuv420sp[uvIndex++] = (byte)((V<0)?0:((V>255)?255:V));
					}
					else if (format==KFormatYUV)
					{
						alpha[uvIndex] =(byte) A;
						yuv420sp[uvIndex++] = (byte)((U<0)?0:((U>255)?255:U));
						alpha[vIndex] = (byte)A;
						yuv420sp[vIndex++] = (byte) ((V<0)?0:((V>255)?255:V));
					}
				}
				index++;

			}
		}
	}

	/**
	 * Scales by the larger ratio so the result covers the target, then center-crops the overflow;
	 * e.g. 200x100 into 80x80 gives scale 0.8, a 100x100 crop at (50,0), and an 80x80 result.
	 * Returns null for a null source, and the source itself if a crop side is zero.
	 */
	public static Bitmap fitBitmapJava(Bitmap sourceBitmap, int targetWidth, int targetHeight){
		if(sourceBitmap == null)
			return null;

		int sourceWidth = sourceBitmap.getWidth();
		int sourceHeight = sourceBitmap.getHeight();

		float scaleWidth = targetWidth / (float)sourceWidth;
		float scaleHeight = targetHeight / (float)sourceHeight;
		float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;

		Matrix m = new Matrix();
		m.postScale(scale, scale);

		int extractWidth = (int)Math.ceil(targetWidth/scale);
		// The axis that sets the scale keeps its full source length instead of a ceil-rounded one.
		if(scaleWidth == scale)
			extractWidth = sourceWidth;

		int extractHeight = (int)Math.ceil(targetHeight/scale);
		if(scaleHeight == scale)
			extractHeight = sourceHeight;

		int extractLeft = (sourceWidth - extractWidth)/2;
		int extractTop = (sourceHeight - extractHeight)/2;

		if(extractWidth != 0 && extractHeight != 0)
			return Bitmap.createBitmap(sourceBitmap, extractLeft, extractTop, extractWidth, extractHeight, m, true);
		else
			return sourceBitmap;
	}

	/*
	 * Converts the bitmap to YUV 4:2:0 bytes, filling the alpha array; recycles the bitmap.
	 */
	public static byte[] getNV21(int width, int height, Bitmap bitmap, byte[] alpha, int format) {
		// alpha must hold width*height*3/2 bytes, the same size as the returned buffer, because
		// encodeYUV420SP writes alpha at every luma and chroma index.
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		byte[] yuv = new byte[width * height * 3 / 2];
		encodeYUV420SP(yuv, argb, alpha, width, height, format);
		bitmap.recycle();
		return yuv;
	}

	/**
	 * Sizes mAlpha like the YUV buffer and records the offsets the native call needs; e.g. 64x32
	 * gives ptrUV_in0 2048, ptrV_in0 2560 and w2_in 32.
	 */
	private void initData(Bitmap bmp, int format)
	{
		mWidth = bmp.getWidth();
		mHeight = bmp.getHeight();
		mAlpha = new byte[mWidth*mHeight*3/2];
		mData = getNV21(mWidth, mHeight, bmp, mAlpha, format);
		ptrUV_in0 = (mWidth*mHeight);
		ptrV_in0 = ptrUV_in0 + (mWidth*mHeight>>2);
		w2_in = (mWidth>>1);
	}


	/**
	 * Create logo from asset file path
	 * @param ctx
	 * @param filepath  logo filepath
	 * @param format   output format
	 */
	public YUVLogo(Context ctx, String filepath, int format)
	{
		try
		{
			mPixFormat = format;
			// If the copy fails, fn is empty, decodeFile yields null and initData throws, which
			// the catch turns into an invalid logo.
			String fn = copyFileFromAssets(ctx, filepath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inMutable = false;
			initData(BitmapFactory.decodeFile(fn, opts), format);
		}
		catch (Throwable e)
		{
			FileLog.e(TAG, "Error: "+e.toString());
			mData = null;
		}
	}

	/**
	 * Create logo from an icon resource followed by text
	 */
	public YUVLogo(Context ctx, String text, int imgResId, int height, int format)
	{
		try
		{
			// Strip height is a third of max(80, height/6), rounded down to a multiple of 4:
			// height 720 gives 120, then 40; height 480 gives 80, then 24.
			int h = Math.max(80,height/6);
			h = (h/3/4)*4;
			mPixFormat = format;

			TextPaint textPaint = new TextPaint();
			textPaint.setTypeface(Typeface.SANS_SERIF);
			textPaint.setColor(0xffffffff);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(h/2);
			Rect textBounds = new Rect();

			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			// Width covers a square icon slot of side h, the text and 20 px of padding, rounded up
			// to a multiple of 4, e.g. 103 becomes 104.
			int w = textBounds.width()+h+10+10;
			w = (w/4)*4;
			while (w<textBounds.width()+h+10+10)
				w+=4;
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint newPt = new Paint(Paint.ANTI_ALIAS_FLAG);
			newPt.setColor(Color.TRANSPARENT);
			canvas.drawRect(0, 0, w, h, newPt);

			Bitmap iconbmp = BitmapFactory.decodeResource(ctx.getResources(), imgResId);
			// The icon is cover-scaled and center-cropped to h by h and drawn at the left edge.
			Bitmap iconBitmap = fitBitmapJava(iconbmp, h,h);
			canvas.drawBitmap(iconBitmap, 0, 0, null);
			// Black text offset by one pixel is drawn first as a shadow under the white text; both
			// start 5 px past the icon slot with the baseline near mid-height.
			textPaint.setColor(Color.BLACK);
			canvas.drawText(text,0,text.length(),h+5+1,h/2+1+(textBounds.bottom-textBounds.top)/2, textPaint);
			textPaint.setColor(Color.WHITE);
			canvas.drawText(text,0,text.length(),h+5,h/2+(textBounds.bottom-textBounds.top)/2, textPaint);

			initData(bmp, format);

		}
		catch (Throwable e)
		{
			FileLog.e(TAG, "Error: "+e.toString());
			mData = null;
		}
	}



	/**
	 * Create Logo from String
	 * @param ctx current context
	 * @param text text to display on logo
	 * @param height  height of logo
	 * @param backColor background of logo
	 * @param format pixel format for converting
	 */
	public YUVLogo(Context ctx, int width, int height, int format, int backColor, String text)
	{
		try
		{
			mPixFormat = format;

			TextPaint textPaint = new TextPaint();
			textPaint.setTypeface(Typeface.SANS_SERIF);
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(height/2);
			Rect textBounds = new Rect();

			textPaint.getTextBounds(text, 0, text.length(), textBounds);

			// Unlike the icon variant, the bitmap is exactly width by height with no rounding, and
			// the text still starts at height+5, leaving a square gap on the left.
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);

			Paint newpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			newpaint.setColor(backColor);
			canvas.drawRect(0, 0, width, height, newpaint);

			textPaint.setColor(0xff000000);
			canvas.drawText(text,0,text.length(),height+5+1,height/2+1+(textBounds.bottom-textBounds.top)/2, textPaint);
			textPaint.setColor(Color.WHITE);
			canvas.drawText(text,0,text.length(),height+5,height/2+(textBounds.bottom-textBounds.top)/2, textPaint);

			initData(bmp, format);
		}
		catch (Throwable e)
		{
			FileLog.e(TAG, "Error: "+e.toString());
			mData = null;
		}
	}


	/**
	 * Apply Logo to source
	 * @param src source byte array
	 * @param x position to apply
	 * @param y position to apply
	 * @param srcWidth source width
	 * @param srcHeight source height
	 */
	public void ApplyLogo(byte[] src, int x, int y, int srcWidth, int srcHeight)
	{
		// Skips the native call when construction failed or no frame is given.
		if (mData != null && src != null)
			JNIInterface.ToCpp_ApplyLogo(src, mData, mAlpha, x, y, srcWidth, srcHeight, mWidth, mHeight, mPixFormat, ptrUV_in0, ptrV_in0, w2_in);
	}

	public boolean isValid()
	{
		return mData!=null;
	}

	public void copyLogo(byte[] dst)
	{
		// dst must hold at least mData.length bytes or System.arraycopy throws; the alpha array is
		// not copied.
		if (mData!=null && dst!=null)
			System.arraycopy(mData, 0, dst, 0, mData.length);
	}
}
