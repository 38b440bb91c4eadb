/*
 * Stand-in for Google Play services' GoogleApiClient (Google sign-in can't be had here). A client
 * connects when asked, or by itself once its activity runs when it is auto-managed. With no server
 * client ID requested it can't connect: the auto-manage listener is told why.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        private final Context mContext;
        private OnConnectionFailedListener mAutoManageListener;
        private GoogleSignInOptions mSignInOptions;

        public Builder(Context context) { mContext = context; }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManageListener = listener;
            return this;
        }

        public Builder addApi(Api<GoogleSignInOptions> api, GoogleSignInOptions options) {
            mSignInOptions = options;
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(mContext, mSignInOptions, mAutoManageListener);
            if (mAutoManageListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { client.connect(); }
                });
            }
            return client;
        }
    }

    private final Context mContext;
    private final GoogleSignInOptions mSignInOptions;
    private final OnConnectionFailedListener mFailedListener;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private boolean mConnected;

    private GoogleApiClient(Context context, GoogleSignInOptions options, OnConnectionFailedListener listener) {
        mContext = context;
        mSignInOptions = options;
        mFailedListener = listener;
    }

    public Context getContext() { return mContext; }

    /** Stand-in only: the options that the sign-in API was added with. */
    public GoogleSignInOptions getSignInOptions() { return mSignInOptions; }

    /** Stand-in only: whether the client can connect, which needs a server client ID. */
    public boolean canConnect() { return !TextUtils.isEmpty(mSignInOptions.getServerClientId()); }

    public boolean isConnected() { return mConnected; }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { mCallbacks.add(callbacks); }

    public void connect() {
        if (mConnected) return;
        if (!canConnect()) {
            if (mFailedListener != null) mFailedListener.onConnectionFailed(new ConnectionResult("No server client ID was requested."));
            return;
        }
        mConnected = true;
        for (ConnectionCallbacks callbacks : mCallbacks) callbacks.onConnected(null);
    }
}
