// Stand-in for Play services' GoogleAuthUtil (not served by Maven Central): a sign-in with no Google accounts; tokens are invalidated in the platform AccountManager.
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Always throws; Play services would return a token.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("No Google account " + accountName + " for " + scope);
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
