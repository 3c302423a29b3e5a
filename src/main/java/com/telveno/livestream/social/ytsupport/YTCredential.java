/*
 * Supplies an authorized YouTube client backed by an access token it obtains itself from a stored
 * refresh token. One process-wide instance is created by getInstance. getYT refreshes the token
 * when it is missing or older than thirty minutes, then lazily builds the client with this object
 * as its request initializer. getToken hands the cached token to the inherited request handling.
 * resetInstance and resetRefreshTime force a fresh client or a fresh token on the next use.
 */
package com.telveno.livestream.social.ytsupport;

import android.content.Context;
import android.text.TextUtils;

import com.telveno.livestream.R;
import com.telveno.livestream.social.ytlogin.Configuration;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.HttpUtils;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class YTCredential extends GoogleAccountCredential
{
	public static final String TAG = "YTCredential";

	/**
	 * One static lock, so refreshes from different instances or threads never post to the token
	 * endpoint at the same time.
	 */
	public final static Object refreshAuthTokenCS = new Object();
	public final HttpTransport transport;
	public final JsonFactory jsonFactory;

	public YouTube mYoutube = null;
	public String mAccessToken;
	public long lastTokenRefresh = 0L;
	public static YTCredential instance = null;
	/**
	 * A token is reused for 30 minutes (1,800,000 ms) after its last successful refresh.
	 */
	public final static long TOKEN_EXPIRATION = TimeUnit.MINUTES.toMillis(30);
	
	public YTCredential(Context context)
	{
		// The inherited credential is given a single "oauth2: " scope string built from the
		// configured scope.
		super(context, "oauth2: " + Configuration.getInstance(context).getScope());

        this.transport = AndroidHttp.newCompatibleTransport();
		this.jsonFactory = new GsonFactory();
	}
	
	/**
	 * Locking on the class keeps two threads from each creating an instance on first use.
	 */
	public static YTCredential getInstance(Context context)
	{
		synchronized (YTCredential.class)
		{
			if (instance == null)
			{
				instance = new YTCredential(context);
			}
			return instance;
		}
    }

	/**
	 * Clears the cached client and token as well, in case an old reference to the instance is
	 * still held.
	 */
	public static void resetInstance(Context context)
	{
		synchronized (YTCredential.class)
		{
			if(instance != null)
			{
				instance.mYoutube = null;
				instance.mAccessToken = null;
				instance = null;
			}
		}
	}

	public static void resetRefreshTime(Context context)
	{
		// Creates the instance if there is none; a zero time fails the "lastTokenRefresh > 0"
		// test, so the next getYT refreshes the token.
		getInstance(context).lastTokenRefresh = 0L;
	}

	/**
	 * Makes at most three attempts, 500 ms apart, and returns null only after all three fail to
	 * parse; a response without "access_token" gives an empty string from optString, not a retry.
	 */
	public static String refreshAuthToken(String refreshToken, Configuration configuration)
	{
		int retryCount = 0;
		while(retryCount < 3)
		{
			String post = "refresh_token=" + SystemUtils.encodeParameter(refreshToken) +
					"&client_id=" + SystemUtils.encodeParameter(configuration.getClientId()) +
					"&grant_type=refresh_token";
			String data = HttpUtils.doHttpUrlConnectionAction(
					configuration.getTokenEndpointUri().toString(),
					null, null, post);

			try
			{
				JSONObject resp = new JSONObject(data);
				// A null or non-JSON response throws in the constructor and falls into the retry
				// path.
				return resp.optString("access_token");
			}
			catch (Throwable t)
			{
				FileLog.e(TAG, "RefreshAuthToken EXCEPTION " + t.toString());
				FileLog.w(TAG, "RefreshAuthToken: sleep before retry");
				retryCount++;
				try {Thread.sleep(500);} catch (Throwable ignore) {}
			}
		}
		return null;
	}

	private boolean refreshGoogleToken(String refreshToken)
	{
		synchronized (refreshAuthTokenCS)
		{
			long now = System.currentTimeMillis();
			// Checked again under the lock, so a thread that waited while another refreshed uses
			// the fresh token instead of posting again.
			if(!TextUtils.isEmpty(mAccessToken) &&
					lastTokenRefresh > 0 &&
					now - lastTokenRefresh < TOKEN_EXPIRATION)
			{
				return true;
			}
			mAccessToken = refreshAuthToken(refreshToken, Configuration.getInstance(getContext()));
			// An empty or null token leaves lastTokenRefresh unchanged, so the next call tries
			// again.
			if(TextUtils.isEmpty(mAccessToken))
			{
				FileLog.i(TAG, "Need relogin??");
				return false;
			}
			FileLog.i(TAG, "Access token refreshed");
			// Uses the time taken before the request, so the 30-minute window counts from the
			// start of the refresh.
			lastTokenRefresh = now;
			return true;
		}
	}

    private boolean refreshGoogleTokenIfNeeded(String refreshToken)
    {
        synchronized (refreshAuthTokenCS)
        {
            long now = System.currentTimeMillis();
            if(!TextUtils.isEmpty(mAccessToken) &&
                    lastTokenRefresh > 0 &&
                    now - lastTokenRefresh < TOKEN_EXPIRATION)
            {
                return true;
            }
            return refreshGoogleToken(refreshToken);
        }
    }
	
	@Override
	public String getToken()
	{
		// Returns the cached token with no refresh; getYT must have refreshed it beforehand.
		return mAccessToken;
	}
	
	@Override
	public void initialize(HttpRequest request)
	{
		super.initialize(request);
	}
	
	public synchronized YouTube getYT()
	{
		// Every call checks the token's age, so a client kept for over thirty minutes gets a new
		// token on the next getYT.
		if(!refreshGoogleTokenIfNeeded(UserData.getInstance(getContext()).getYTRefreshToken()))
		{
			return null;
		}
		// Built only once per instance and reused; resetInstance is the way to drop it.
		if (mYoutube == null)
		{
			// Instantiate an object for interacting with the YouTube API.
			mYoutube = new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, this)
					.setRootUrl(Configuration.getInstance(getContext()).getApiRootUrl())
					.setApplicationName(getContext().getString(R.string.app_name)).build();
		}
		
		return mYoutube;
	}
}
