/*
 * Stand-in for Google sign-in, a Google service that is not rebuilt here: it signs nobody in. It
 * reads the id token and the auth code from the result Intent's extras "id_token" and
 * "server_auth_code", and fails with ApiException when either is missing. Its client's sign-in
 * intent is plain.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Both arguments are ignored here, while Google's getClient builds a client configured by
        // the options it is given.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("id_token");
        String authCode = data == null ? null : data.getStringExtra("server_auth_code");
        if (idToken == null || authCode == null) {
            return new Task<>(null, new ApiException("Sign-in failed"));
        }
        return new Task<>(new GoogleSignInAccount(idToken, authCode), null);
    }
}
