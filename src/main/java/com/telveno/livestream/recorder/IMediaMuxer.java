/*
 * Defines the sink that recorders write encoded audio and video samples into, with setup
 * (initSender, startMuxer), teardown (stopMuxer) and status queries.
 */
package com.telveno.livestream.recorder;

public interface IMediaMuxer {

	double getByteSended();

	long getPresentationStartUs();

	void initSender(boolean hasVideo,boolean sendStatistics,boolean hasAudio,boolean isAdts, String url);

	boolean isAdts();

	boolean startMuxer(int quality, int frameRate);

    void stopMuxer();

	void writeAudioSample(byte[] data, int length, long presentationTimeUs) throws Exception;
	void writeVideoSample(byte[] data, int length, long presentationTimeUs) throws Exception;
}
