/*
 * Reads a JSON object from a raw resource once and serves the OAuth and API settings from it.
 * getInstance is synchronized, so concurrent first calls still build a single instance, and it
 * builds that instance on the application context. Every getter uses optString, so a missing key
 * or a failed load gives an empty string, or a Uri parsed from one, rather than an exception.
 */
package com.telveno.livestream.social.ytlogin;

import android.content.Context;
import android.net.Uri;

import com.telveno.livestream.R;
import com.telveno.livestream.utils.FileLog;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Sign-in and API settings read once from res/raw/auth_config.json.
 */
public class Configuration {
    public static final String TAG = "Configuration";

    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    public static Configuration sInstance = null;

    /**
     * Starts as an empty object so the getters still answer when reading or parsing the resource
     * throws.
     */
    public JSONObject mConfig = new JSONObject();

    public Configuration(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.auth_config);
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty resource throws here and is caught below.
            mConfig = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
        } catch (Throwable e) {
            FileLog.e(TAG, "auth_config EXCEPTION " + e.toString());
        }
    }

    public static synchronized Configuration getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used so the cached instance does not hold on to an
            // Activity.
            sInstance = new Configuration(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getClientId() {
        return mConfig.optString("client_id");
    }

    public String getScope() {
        return mConfig.optString("authorization_scope");
    }

    public Uri getRedirectUri() {
        return Uri.parse(mConfig.optString("redirect_uri"));
    }

    public Uri getAuthEndpointUri() {
        return Uri.parse(mConfig.optString("authorization_endpoint_uri"));
    }

    public Uri getTokenEndpointUri() {
        return Uri.parse(mConfig.optString("token_endpoint_uri"));
    }

    public String getApiRootUrl() {
        return mConfig.optString("api_root_url");
    }
}
