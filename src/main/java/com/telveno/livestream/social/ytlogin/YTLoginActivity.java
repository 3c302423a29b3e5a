/*
 * Runs an OAuth authorization-code sign-in as a short-lived Activity. onCreate builds the
 * authorization URL from Configuration with a random state and hands it to the browser. The
 * redirect returns either in the launching intent or through onNewIntent, and handleRedirect
 * checks it, then exchanges the code on a background task. The static sState, mWaitingForRedirect
 * and mLeft together tell a returned redirect from a user who came back without one. loginFinished
 * reports each outcome, clears the state, broadcasts ACTION_YT_LOGIN and finishes the activity.
 */
package com.telveno.livestream.social.ytlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.telveno.livestream.utils.AnswersLogger;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.HttpUtils;
import com.telveno.livestream.utils.SystemUtils;
import com.telveno.livestream.utils.UserData;

import org.json.JSONObject;

import java.util.UUID;

/**
 * OAuth authorization-code sign-in: opens the authorization page in the browser, takes the code
 * from the redirect, exchanges it for tokens and keeps the refresh token. Success or failure ends
 * in ACTION_YT_LOGIN; a failed sign-in leaves no refresh token stored.
 */
public class YTLoginActivity extends Activity {
    public static final String TAG = "YTLoginActivity";

    public static final String ACTION_YT_LOGIN = "com.telveno.livestream.YT_LOGIN";

    // Kept static so that a new instance started by the redirect can still check it.
    public static String sState = null;

    /**
     * True from opening the browser until a redirect or a failure arrives; onResume reads it to
     * spot a return without a redirect.
     */
    public boolean mWaitingForRedirect = false;
    /**
     * Set on the first onPause, so the onResume that directly follows onCreate does not count as a
     * return from the browser.
     */
    public boolean mLeft = false;

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered to it.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_YT_LOGIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        // A redirect can start a new instance of this activity, and then the code arrives in the
        // launching intent.
        if (getIntent().getData() != null) {
            handleRedirect(getIntent().getData());
        } else if (savedInstanceState == null) {
            final Configuration conf = Configuration.getInstance(this);
            // A fresh random state for each attempt; handleRedirect rejects any redirect whose
            // state differs.
            sState = UUID.randomUUID().toString();
            Uri uri = conf.getAuthEndpointUri().buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", conf.getClientId())
                    .appendQueryParameter("redirect_uri", conf.getRedirectUri().toString())
                    .appendQueryParameter("scope", conf.getScope())
                    .appendQueryParameter("state", sState)
                    .build();
            FileLog.i(TAG, "Opening authorization page");
            // Set before the browser starts: onPause then sets mLeft, and if the user comes back
            // without a redirect, onResume reports "cancelled".
            mWaitingForRedirect = true;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Throwable e) {
                FileLog.e(TAG, "No browser " + e.toString());
                // No activity can handle the VIEW intent, so the attempt ends at once as a
                // failure.
                loginFinished(false, "no browser");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without data is ignored and the wait stays in place.
        if (intent.getData() != null) {
            handleRedirect(intent.getData());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mLeft = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the browser without a redirect: the user gave up.
        if (mWaitingForRedirect && mLeft) {
            // When the redirect arrives through onNewIntent, handleRedirect has already cleared
            // mWaitingForRedirect before this onResume runs, so no cancel is reported.
            loginFinished(false, "cancelled");
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void handleRedirect(Uri data) {
        // Cleared before any check so the onResume that follows this call does not also report a
        // cancellation.
        mWaitingForRedirect = false;
        final String code = data.getQueryParameter("code");
        // Fails when the code is missing or empty, when no attempt is pending (sState is null
        // after loginFinished, as with a repeated redirect), or when the state differs. The
        // provider's error parameter, possibly null, goes into the reason.
        if (TextUtils.isEmpty(code) || sState == null || !sState.equals(data.getQueryParameter("state"))) {
            loginFinished(false, "redirect error " + data.getQueryParameter("error"));
            return;
        }
        final Configuration conf = Configuration.getInstance(this);
        // The token request is network I/O, so it runs in doInBackground, and its result is
        // handled on the main thread in onPostExecute.
        SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
            private String refreshToken = null;

            @Override
            public Void doInBackground(Void... voids) {
                // A form-encoded body for the code-for-token request, with each value passed
                // through SystemUtils.encodeParameter.
                String post = "grant_type=authorization_code" +
                        "&code=" + SystemUtils.encodeParameter(code) +
                        "&client_id=" + SystemUtils.encodeParameter(conf.getClientId()) +
                        "&redirect_uri=" + SystemUtils.encodeParameter(conf.getRedirectUri().toString());
                String resp = HttpUtils.doHttpUrlConnectionAction(conf.getTokenEndpointUri().toString(), null, null, post);
                try {
                    // A parse failure is caught and leaves refreshToken null, and a response
                    // without the key yields an empty string from optString; both end as a failure
                    // below.
                    refreshToken = new JSONObject(resp).optString("refresh_token");
                } catch (Throwable e) {
                    FileLog.e(TAG, "Token exchange EXCEPTION " + e.toString());
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                if (!TextUtils.isEmpty(refreshToken)) {
                    UserData.getInstance(getApplicationContext()).setYTRefreshToken(refreshToken);
                }
                // The reason text is used only when success is false.
                loginFinished(!TextUtils.isEmpty(refreshToken), "token exchange failed");
            }
        });
    }

    /**
     * Clearing sState makes a late or repeated redirect fail the state check in handleRedirect.
     */
    public void loginFinished(boolean success, String reason) {
        mWaitingForRedirect = false;
        sState = null;
        if (success) {
            FileLog.i(TAG, "Login OK");
            AnswersLogger.loginOK();
        } else {
            FileLog.w(TAG, "Login failed: " + reason);
            AnswersLogger.loginFail(reason);
        }
        Intent intent = new Intent(ACTION_YT_LOGIN);
        // Setting the package keeps the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
        finish();
    }
}
