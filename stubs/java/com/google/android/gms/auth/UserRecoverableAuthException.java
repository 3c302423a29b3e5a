// Stand-in for Play services' UserRecoverableAuthException (not served by Maven Central): a sign-in failure the user can resolve through an Intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String msg, Intent intent) {
        super(msg);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
