/*
 * Stand-in for Google's sign-in client, part of the sign-in stand-in (see GoogleSignIn): its
 * sign-in intent is a plain Intent that opens no sign-in screen.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent();
    }
}
