/*
 * Stand-in for Google Play services' sign-in API (Google sign-in can't be had here). The signed-in
 * account is kept in the app's SharedPreferences, as the device keeps it; an account is chosen
 * with Android's account chooser. The ID token is an unsigned JWT for the requested server client
 * ID and the account. A client with no server client ID never answers.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleSignInApi {
    private static final String ACCOUNT = "account";

    /** The client whose sign-in intent is out, waiting for the chooser's answer. */
    private GoogleApiClient mSigningInClient;

    public Intent getSignInIntent(GoogleApiClient client) {
        mSigningInClient = client;
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null) {
            return new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign-in was cancelled."), null);
        }
        accounts(mSigningInClient).edit().putString(ACCOUNT, account).apply();
        return signedIn(mSigningInClient, account);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        if (!client.canConnect()) return new OptionalPendingResult<GoogleSignInResult>(null);
        String account = accounts(client).getString(ACCOUNT, null);
        return new OptionalPendingResult<GoogleSignInResult>(account == null
                ? new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "Sign-in required."), null)
                : signedIn(client, account));
    }

    public OptionalPendingResult<Status> signOut(GoogleApiClient client) {
        return forget(client, "Signed out.");
    }

    public OptionalPendingResult<Status> revokeAccess(GoogleApiClient client) {
        return forget(client, "Access revoked.");
    }

    private OptionalPendingResult<Status> forget(GoogleApiClient client, String message) {
        if (!client.canConnect()) return new OptionalPendingResult<Status>(null);
        accounts(client).edit().remove(ACCOUNT).apply();
        return new OptionalPendingResult<Status>(new Status(0, message));
    }

    private static SharedPreferences accounts(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    private static GoogleSignInResult signedIn(GoogleApiClient client, String account) {
        GoogleSignInOptions options = client.getSignInOptions();
        try {
            JSONObject claims = new JSONObject().put("aud", options.getServerClientId());
            if (options.mEmail) claims.put("email", account);
            String token = base64Url("{\"alg\":\"none\"}") + "." + base64Url(claims.toString()) + ".";
            return new GoogleSignInResult(new Status(0, null), new GoogleSignInAccount(token));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
