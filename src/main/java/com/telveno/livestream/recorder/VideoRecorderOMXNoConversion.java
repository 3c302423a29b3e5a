package com.telveno.livestream.recorder;

import android.content.Context;

/**
 * Encoder variant whose input is copied to the output buffer unchanged, without color conversion.
 */
public class VideoRecorderOMXNoConversion extends VideoRecorderOMX {
	public VideoRecorderOMXNoConversion(IMediaMuxer mediaMuxer, Context context, int width, int height, int frameRate, int pictureFormat, int outWidth, int outHeight, int bitrate, boolean yuv) {
		super(mediaMuxer, context, width, height, frameRate, pictureFormat, outWidth, outHeight, bitrate, yuv);
	}
	
	@Override
	public void fillOutput(byte[] inputData,int rotation) {
		// Copies the whole input array and ignores rotation, so m_output must be at least as long
		// as inputData.
		System.arraycopy(inputData, 0, m_output, 0, inputData.length);
	}
}
