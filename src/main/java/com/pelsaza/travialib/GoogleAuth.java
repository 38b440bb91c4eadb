/*
 * Bridges Unity to Google Sign-In. The static ExecCMD records a client ID and one of three
 * commands, then launches this activity. Its onCreate builds a sign-in client, and its onStart
 * attempts a silent sign-in. The silent or interactive result feeds handleSignInResult, which
 * signs in, signs out or revokes according to the stored command, or starts the interactive flow
 * when sign-in is required. Outcomes go to the Unity object TM_AccountMGR through
 * UnitySendMessage, and each reporting path ends by finishing the activity.
 */
package com.pelsaza.travialib;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

public class GoogleAuth  extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Command codes passed to ExecCMD and compared against mCMD in DoNextStep, onSigninRequired
     * and onConnectionFailed.
     */
    public static final  int    CMD_SIGN_IN     = 0;
    public static final  int    CMD_SIGN_OUT    = 1;
    public static final  int    CMD_SIGN_REVOKE = 2;

    /**
     * Request code for the interactive sign-in activity; onActivityResult handles only results
     * that carry it.
     */
    private static final int    RC_SIGN_IN      = 9001;
    /**
     * These are static so the values set by ExecCMD reach the instance the system creates later; a
     * later ExecCMD call overwrites them for any instance still running.
     */
    private static int          mCMD;
    private static String       mClientID;

    /**
     * Unity's current activity, used as the client's context in onCreate; it stays null until
     * ExecCMD runs.
     */
    private static Activity     mainActivity    = null;
    private GoogleApiClient mGoogleApiClient;


    /**
     * Must run before the activity starts, since onCreate reads mClientID and every later step
     * reads mCMD. On SDK levels below GINGERBREAD nothing is stored, started or reported.
     */
    static public void ExecCMD( String ClientID, int CMD)
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
        {
            mainActivity    = UnityPlayer.currentActivity;
            mClientID       = ClientID;
            mCMD            = CMD;
            Intent vIntent = new Intent(mainActivity, GoogleAuth.class);

            mainActivity.startActivity( vIntent);
        }
    }

    private void Signin()
    {
        // Launches the interactive sign-in UI; its result comes back through onActivityResult with
        // RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult( signInIntent, RC_SIGN_IN);
    }

    private void Signout()
    {
        // Sign-out needs a connected client, so when it is not yet connected the work is deferred
        // to onConnected after connect() rather than run on a disconnected client.
        if ( !mGoogleApiClient.isConnected() )
        {
            mGoogleApiClient.registerConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnectionSuspended(int cause)
                {
                }

                @Override
                public void onConnected(Bundle arg0)
                {
                    DoSignout();
                }
            });
            mGoogleApiClient.connect();
        }
        else
        {
            DoSignout();
        }
    }

    private void DoSignout()
    {
        // The status arrives asynchronously and is forwarded to onSignout, which reports it and
        // finishes.
        Auth.GoogleSignInApi.signOut( mGoogleApiClient).setResultCallback(new ResultCallback<Status>()
        {
            @Override public void onResult(Status status)
            {
                onSignout(status);
            }
        });
    }

    private void RevokeAccess() {
        // Uses the same connect-then-act pattern as Signout, ending in DoRevoke.
        if ( !mGoogleApiClient.isConnected() )
        {
            mGoogleApiClient.registerConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks()
            {

                @Override
                public void onConnectionSuspended(int cause) {

                }

                @Override
                public void onConnected(Bundle arg0) {
                    DoRevoke();
                }
            });
            mGoogleApiClient.connect();
        }
        else
        {
            DoRevoke();
        }
    }

    private void DoRevoke() {
        // The revoke status arrives asynchronously and is handed to onRevoke.
        Auth.GoogleSignInApi.revokeAccess( mGoogleApiClient).setResultCallback(new ResultCallback<Status>()
        {
            @Override public void onResult(Status status)
            {
                onRevoke(status);
            }
        });
    }

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);

        // Requests an ID token for the stored client ID, the PLUS_LOGIN scope and the email; the
        // ID token is what onSignin later sends to Unity.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken( mClientID)
                .requestScopes( new Scope( Scopes.PLUS_LOGIN))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and routes
        // unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder( mainActivity)
                .enableAutoManage( this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Silent sign-in runs first for every command, so on the shown paths sign-out and revoke
        // proceed only after it succeeds.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn( mGoogleApiClient);
        if ( opr.isDone() )
        {
            // The silent sign-in result is available immediately.
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        }
        else
        {
            // Otherwise wait for the silent sign-in result asynchronously.
            opr.setResultCallback( new ResultCallback<GoogleSignInResult>()
            {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data);

        // resultCode is not checked; the outcome is decoded from data alone.
        if ( requestCode == RC_SIGN_IN )
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult( GoogleSignInResult result)
    {
        // Success dispatches by command. SIGN_IN_REQUIRED, meaning silent sign-in was not
        // possible, is resolved interactively only for the sign-in command. Any other code is
        // reported as a sign-in failure.
        if ( result.isSuccess() )
        {
            DoNextStep(result);
        }
        else
        {
            switch ( result.getStatus().getStatusCode() )
            {
                case GoogleSignInStatusCodes.SIGN_IN_REQUIRED:
                    onSigninRequired(result);
                    break;
                default:
                    onSigninFailed(result);
                    break;
            }
        }
    }

    private void onSigninRequired( GoogleSignInResult result)
    {
        // For sign-out or revoke with no signed-in account, the activity just finishes without
        // sending any message.
        switch (mCMD)
        {
            case CMD_SIGN_IN:
                Signin();
                break;
            default:
                onFinish();
                break;
        }
    }

    private void DoNextStep( GoogleSignInResult result)
    {
        switch ( mCMD)
        {
            case CMD_SIGN_IN:
                onSignin(result);
                break;
            case CMD_SIGN_OUT:
                Signout();
                break;
            case CMD_SIGN_REVOKE:
                RevokeAccess();
                break;
        }
    }

    private void onSigninFailed( GoogleSignInResult result)
    {
        // Sent under the method name onSigninFailed whatever the current command, so a failed
        // silent sign-in during sign-out also arrives here.
        UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onSigninFailed", getStatusMessage( result.getStatus()));
        onFinish();
    }

    private void onSignin( GoogleSignInResult result)
    {
        // Sends the ID token requested in onCreate as the message payload.
        UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onSigninSuccess", result.getSignInAccount().getIdToken());
        onFinish();
    }

    private void onSignout(Status status)
    {
        if ( status.isSuccess())
        {
            UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onSignout", getStatusMessage( status));
        }
        else
        {
            UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onSignoutFailed", getStatusMessage( status));
        }
        onFinish();
    }

    private void onRevoke(Status status)
    {
        if ( status.isSuccess())
        {
            UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onRevoke", getStatusMessage( status));
        }
        else
        {
            UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onRevokeFailed", getStatusMessage( status));
        }
        onFinish();
    }

    /**
     * Normalizes to a non-null string for UnitySendMessage: a null status and a null status
     * message both yield an empty string.
     */
    private String getStatusMessage( Status status)
    {
        String  strResult = "";

        if ( status == null )
        {
            return  strResult;
        }
        strResult =  status.getStatusMessage();
        if ( strResult == null )
        {
            strResult = "";
        }

        return strResult;
    }

    private void onFinish()
    {
        finish();
    }

    /**
     * Connection errors are reported under the failure method that matches the stored command. For
     * example, mCMD 2 sends onRevokeFailed, carrying the error message or an empty string when
     * none is given.
     */
    @Override
    public void onConnectionFailed( ConnectionResult connectionResult)
    {
        String  strMessage = "";

        if ( connectionResult != null )
        {
            strMessage = connectionResult.getErrorMessage();
            if ( strMessage == null )
            {
                strMessage = "";
            }
        }

        switch ( mCMD)
        {
            case CMD_SIGN_IN:
                UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onSigninFailed", strMessage);
                break;
            case CMD_SIGN_OUT:
                UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onSignoutFailed", strMessage);
                break;
            case CMD_SIGN_REVOKE:
                UnityPlayer.UnitySendMessage( "TM_AccountMGR", "onRevokeFailed", strMessage);
                break;
        }
        onFinish();
    }
}
