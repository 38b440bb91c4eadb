/*
 * Checks PermissionMGR's requestPermission and hasPermission, which answer by calling the named
 * method on the named Unity object, here Perm.onGranted() or Perm.onDenied(). request sends one
 * camera request, lets UnityHostExample.answer play the system dialog as allowing or denying every
 * permission, and returns the latest message. The last test checks the permissions the manifest
 * declares.
 */
package com.pelsaza.travialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionMGRTest {
    private static final String GRANTED = "Perm.onGranted()", DENIED = "Perm.onDenied()";
    private static final String[] CAMERA = {permission.CAMERA};
    private Activity game;

    @Before
    public void setUp() {
        game = UnityHostExample.startGame();
    }

    private String request(boolean allow) {
        PermissionMGR.requestPermission("Perm", "onGranted", "onDenied", CAMERA);
        UnityHostExample.answer(game, null, allow);
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void requestAnsweredAllowGrants() {
        assertEquals(GRANTED, request(true));
        // After the answer, no fragment tagged with PermissionMGR's canonical name remains in the
        // game.
        assertNull(game.getFragmentManager().findFragmentByTag(PermissionMGR.class.getCanonicalName()));
    }

    @Test
    public void requestDeniedOrInterruptedDenies() {
        assertEquals(DENIED, request(false));

        PermissionMGR.requestPermission("Perm", "onGranted", "onDenied", CAMERA);
        // The request starts only once the main looper runs, so the looper is idled before reading
        // the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        // Empty name and result arrays are what the system returns when the request is
        // interrupted; this must also deny.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[0])
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[0]));
        assertEquals(Arrays.asList(DENIED, DENIED), UnityPlayer.messages);
    }

    @Test
    public void requestWithAllHeldGrantsWithoutDialog() {
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        PermissionMGR.requestPermission("Perm", "onGranted", "onDenied", CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, so holding every permission already means no dialog. The grant
        // message still appears only after idling.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Arrays.asList(GRANTED), UnityPlayer.messages);
    }

    @Test
    public void hasPermissionAnswersWhetherAllAreHeld() {
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        PermissionMGR.hasPermission("Perm", "onGranted", "onDenied", CAMERA);
        PermissionMGR.hasPermission("Perm", "onGranted", "onDenied", new String[] {permission.CAMERA, permission.RECORD_AUDIO});
        PermissionMGR.hasPermission("Perm", "onGranted", "onDenied", null);
        // Camera is held, so the first call grants. The second also needs audio recording, which
        // isn't held, so it denies. A null list grants. All three answer without idling the
        // looper.
        assertEquals(Arrays.asList(GRANTED, DENIED, GRANTED), UnityPlayer.messages);
    }

    @Test
    public void manifestClassesNameTheDeclaredPermission() throws Exception {
        // The C2D_MESSAGE of each of the four Manifest classes must name a permission that this
        // app's package declares with signature protection.
        for (String name : new String[] {Manifest.permission.C2D_MESSAGE, com.pelsaza.travia.global.Manifest.permission.C2D_MESSAGE,
                com.google.firebase.auth.common.Manifest.permission.C2D_MESSAGE, com.google.firebase.auth.module.Manifest.permission.C2D_MESSAGE}) {
            PermissionInfo info = game.getPackageManager().getPermissionInfo(name, 0);
            assertEquals("com.pelsaza.travialib", info.packageName);
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
        }
    }
}
