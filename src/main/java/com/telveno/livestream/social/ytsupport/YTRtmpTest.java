/*
 * Chooses between a primary and a backup RTMP ingestion URL. The constructor compares the stored
 * URLs with those built from the ingestion info and replaces them when they differ. testConnection
 * then times a native RTMP test against both, in parallel, and puts the faster one in mServerURL.
 * When the URLs match, no test runs and the flag passed in is returned as it is.
 */
package com.telveno.livestream.social.ytsupport;

import com.telveno.livestream.JNIInterface;
import com.telveno.livestream.utils.FileLog;
import com.google.api.services.youtube.model.IngestionInfo;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class YTRtmpTest
{
	public static final String TAG = "YTRtmpTest";

	public static final boolean PRIMARY_ONLY = false;
	public final int CONNECTION_TIMEOUT = 15;
	/**
	 * The backup wins only when its time times this factor is below the primary's; at 1.0 it must
	 * be strictly faster.
	 */
	public final float BACKUP_COEFF = 1.0f;
	public String mServerURL = null;
	public String mServerURL2 = null;
	/**
	 * Set only when the ingestion URLs changed; it is the sole trigger for running the network
	 * test.
	 */
	public boolean needUpdateServers = false;
	public boolean mCanConnectToRtmp = false;

	public YTRtmpTest(String mServerURL, String mServerURL2, boolean mCanConnectToRtmp, IngestionInfo rtmpInfo)
	{
		this.mServerURL = mServerURL;
		this.mServerURL2 = mServerURL2;
		this.mCanConnectToRtmp = mCanConnectToRtmp;

		// Each URL is the ingestion address, a slash and the stream name.
		String availablePrimaryRtmpUrl = rtmpInfo.getIngestionAddress() + "/" + rtmpInfo.getStreamName();
		String availableSecondaryRtmpUrl = rtmpInfo.getBackupIngestionAddress() + "/" + rtmpInfo.getStreamName();
		
		// The && pairs bind before ||, so this replaces both URLs when the new primary matches
		// neither stored URL or the new backup matches neither.
		if(!availablePrimaryRtmpUrl.equalsIgnoreCase(this.mServerURL) &&
				!availablePrimaryRtmpUrl.equalsIgnoreCase(this.mServerURL2) ||

			!availableSecondaryRtmpUrl.equalsIgnoreCase(this.mServerURL) &&
			!availableSecondaryRtmpUrl.equalsIgnoreCase(this.mServerURL2))
		{
			this.mServerURL = availablePrimaryRtmpUrl;
			this.mServerURL2 = availableSecondaryRtmpUrl;
			needUpdateServers = true;
		}
	}

	private void testRTMP()
	{
		// With PRIMARY_ONLY false both tests run in parallel. The pool is shut down afterwards.
		ExecutorService executor = Executors.newFixedThreadPool(PRIMARY_ONLY ? 1 : 2);
		List<ConnectionTestTask> tasks = new ArrayList<>();
        // The backup and primary tasks share the pool; the tasks keep their results in their own
        // fields, and invokeAll's return value is not used.
        ConnectionTestTask secondTest = new ConnectionTestTask(mServerURL2);
        tasks.add(secondTest);
        ConnectionTestTask mainTest = new ConnectionTestTask(mServerURL);
		tasks.add(mainTest);

		// Reset before testing so a timeout or an exception leaves the result false.
		mCanConnectToRtmp = false;

		try
		{
			// Waits at most 15 seconds in total; any task still running is cancelled and keeps its
			// Integer.MAX_VALUE time.
			executor.invokeAll(tasks, CONNECTION_TIMEOUT, TimeUnit.SECONDS);

			// Integer.MAX_VALUE marks a server that did not answer, timed out or threw.
			if(Integer.MAX_VALUE == secondTest.mConnectionTime && Integer.MAX_VALUE == mainTest.mConnectionTime)
			{
				//can't connect to either RTMP URL
				return;
			}

			mCanConnectToRtmp = true;

			FileLog.i(TAG, "Connected to " + mServerURL + " in " + mainTest.mConnectionTime);
			FileLog.i(TAG, "Connected to " + mServerURL2 + " in " + secondTest.mConnectionTime);

			if(Integer.MAX_VALUE != secondTest.mConnectionTime)
			{
				// Example: backup 80 ms and primary 120 ms gives 1.0 × 80 < 120, so the URLs swap;
				// at 120 and 80 the primary stays.
				if(Integer.MAX_VALUE == mainTest.mConnectionTime ||
				    BACKUP_COEFF * secondTest.mConnectionTime < mainTest.mConnectionTime)
                {
	                // Use backup server (mServerURL2) for RTMP
	                String temp = mServerURL;
	                mServerURL = mServerURL2;
	                mServerURL2 = temp;

	                FileLog.i(TAG, "Using backup server " + (BACKUP_COEFF * secondTest.mConnectionTime) +
			                           "(" + secondTest.mConnectionTime + ") < " + mainTest.mConnectionTime);
                }
                else
				{
					FileLog.i(TAG, "Using primary server " + (BACKUP_COEFF * secondTest.mConnectionTime) +
							"(" + secondTest.mConnectionTime + ") > " + mainTest.mConnectionTime);
				}

			}
		}
		catch(Throwable t){}
		finally
		{
			executor.shutdownNow();
		}
	}

	public boolean testConnection()
	{
		if(needUpdateServers)
		{
			testRTMP();
		}
		return mCanConnectToRtmp;
	}

	class ConnectionTestTask implements Callable<String>
	{
		public final String mServerToTest;
		public Socket mTestSocket = null;
		/**
		 * Keeps Integer.MAX_VALUE unless the native test succeeds, so an unfinished test counts as
		 * slowest.
		 */
		public long mConnectionTime = Integer.MAX_VALUE;

		public ConnectionTestTask(String serverToTest)
		{
			this.mServerToTest = serverToTest;
		}

		public void cancelTest()
		{
			synchronized (mServerToTest)
			{
				if(mTestSocket != null)
				{
					try
					{
						mTestSocket.close();
					} catch (Throwable ignore) {}
					mTestSocket = null;
				}
			}
		}

		/**
		 * Times the native test with nanoTime, which is monotonic and so unaffected by changes to
		 * the wall clock, and stores milliseconds.
		 */
		public boolean connectTest(String server)
		{
			boolean connected = false;

			try
			{
				long startTime = System.nanoTime();
				if(!JNIInterface.rtmp_test(server))
				{
					// A refused test returns before the time is set, so it keeps the unreachable
					// value.
					return false;
				}
				mConnectionTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
				connected = true;
			}
			catch (Throwable t)
			{
				mConnectionTime = Integer.MAX_VALUE;
				FileLog.e(TAG, "connectTest EXCEPTION " + t.toString());
			}
			finally
			{
				// Runs on every path and closes the socket if one is set.
				cancelTest();
			}

			return connected;
		}

		@Override
		public String call() throws Exception
		{
			final long start = System.currentTimeMillis();

			try
			{
				if(connectTest(mServerToTest))
				{
					return mServerToTest;
				}
			}
			catch (Throwable t) {}

			FileLog.e(TAG, "FAILED to connect to " + mServerToTest + " after " + (System.currentTimeMillis() - start));
			return null;
		}
	}
}
