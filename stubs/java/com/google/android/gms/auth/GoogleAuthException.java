// Stand-in for Play services' GoogleAuthException (not served by Maven Central): a sign-in failure.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String err) {
        super(err);
    }
}
