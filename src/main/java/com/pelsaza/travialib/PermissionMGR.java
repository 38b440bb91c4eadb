/*
 * Lets Unity check or request Android runtime permissions and hear back through a callback
 * message. hasPermission answers at once by checking each permission. requestPermission instead
 * adds a headless fragment whose arguments carry the permissions and the Unity object and method
 * names. The fragment requests only the missing permissions in onCreateView, and the outcome,
 * either immediate or from onRequestPermissionsResult, goes through onComplete. onComplete sends
 * the granted or denied message and removes the fragment. Below Android M, both entry points
 * report granted at once.
 */
package com.pelsaza.travialib;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PermissionMGR extends Fragment
{
    /**
     * Bundle keys under which requestPermission passes its arguments to the fragment; onCreateView
     * reads them back.
     */
    static final String GAME_OBJECT = "GO";
    static final String PERMISSIONS = "P";
    static final String ON_GRANTED  = "G";
    static final String ON_DENIED   = "D";

    /**
     * Request code matched in onRequestPermissionsResult to pick out this fragment's request.
     */
    static final int RC_CODE = 1000;

    /**
     * Unity object and method names copied from the arguments; onComplete relies on them, so it
     * must run after onCreateView has read the bundle.
     */
    private String mGameObject;
    private String mOnGranted;
    private String mOnDenied;

    public static void requestPermission(final String gameObject, final String onGranted, final String onDenied, final String[] vPermissions)
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            UnityPlayer.UnitySendMessage( gameObject, onGranted, "");
        }
        else
        {
            // The fragment is created and its transaction committed on the UI thread via a posted
            // Runnable.
            UnityPlayer.currentActivity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    PermissionMGR   vFRAG   = new PermissionMGR();
                    Bundle          vBundle = new Bundle();

                    vBundle.putStringArray( PERMISSIONS, vPermissions);
                    vBundle.putString( GAME_OBJECT, gameObject);
                    vBundle.putString( ON_GRANTED, onGranted);
                    vBundle.putString( ON_DENIED, onDenied);

                    vFRAG.setArguments( vBundle);

                    // The fragment is added without a container, so it has no visible view; its
                    // canonical class name serves as its tag.
                    UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add( vFRAG, PermissionMGR.class.getCanonicalName()).commit();
                }
            });
        }
    }

    public static void hasPermission(final String gameObject, final String onGranted, final String onDenied, final String[] vPermissions)
    {
        // A null array counts as granted, and so does an empty one, since the loop then finds
        // nothing missing. The loop stops at the first permission not granted: two permissions
        // with only the second missing yield onDenied.
        if ( Build.VERSION.SDK_INT<Build.VERSION_CODES.M || vPermissions == null )
        {
            UnityPlayer.UnitySendMessage( gameObject, onGranted, "");
        }
        else
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            boolean bResult = true;
            for (int i=0; i<vPermissions.length; i++)
            {
                if ( context.checkCallingOrSelfPermission( vPermissions[i] ) != PackageManager.PERMISSION_GRANTED )
                {
                    bResult = false;
                    break;
                }
            }
            UnityPlayer.UnitySendMessage( gameObject, (bResult?onGranted:onDenied), "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The request runs when the fragment's view is created; without arguments nothing is
        // requested or sent.
        Bundle vBundle = getArguments();
        if ( vBundle != null )
        {
            mGameObject  = vBundle.getString( GAME_OBJECT);
            mOnGranted   = vBundle.getString( ON_GRANTED);
            mOnDenied    = vBundle.getString( ON_DENIED);

            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            {
                onComplete( true);
            }
            else
            {
                String[] vPermissions = vBundle.getStringArray( PERMISSIONS);
                if ( vPermissions != null )
                {
                    ArrayList<String> listPermissions = new ArrayList<String>();
                    // Collects only the permissions not yet granted, so when all are already
                    // granted no request is made and onComplete(true) runs at once.
                    for (int i=0; i<vPermissions.length; i++)
                    {
                        if ( UnityPlayer.currentActivity.checkSelfPermission( vPermissions[i]) != PackageManager.PERMISSION_GRANTED )
                        {
                            listPermissions.add( vPermissions[i]);
                        }
                    }

                    if ( listPermissions.size() > 0)
                    {
                        requestPermissions( listPermissions.toArray( new String[listPermissions.size()]), RC_CODE);
                    }
                    else
                    {
                        onComplete(true);
                    }
                }
                else
                {
                    onComplete(true);
                }
            }
        }

        return super.onCreateView( inflater, container, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int iRC_CODE, String[] vPermissions, int[] vResults)
    {
        if ( iRC_CODE == RC_CODE )
        {
            // An interrupted request delivers empty results and counts as denied.
            boolean bResult = vResults.length > 0;
            // A single non-granted entry denies the whole set; for example, results GRANTED,
            // DENIED give false.
            for (int i=0; i<vResults.length; i++)
            {
                if ( vResults[i] != PackageManager.PERMISSION_GRANTED )
                {
                    bResult = false;
                    break;
                }
            }
            onComplete(bResult);
        }

        super.onRequestPermissionsResult( iRC_CODE, vPermissions, vResults);
    }

    void onComplete( boolean bResult)
    {
        UnityPlayer.UnitySendMessage( mGameObject, (bResult?mOnGranted:mOnDenied), "");
        // commitAllowingStateLoss lets the removal go ahead even when the activity's state has
        // already been saved, where commit would throw.
        getFragmentManager().beginTransaction().remove( this).commitAllowingStateLoss();
    }
}
