package com.pelsaza.travialib;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

/**
 * The start: Unity's part for this plug-in, and Android's part for what it starts, under
 * Robolectric. A plain activity is the game's (UnityPlayer.currentActivity) and the calls named by
 * -Dcall run in order. Each activity they start is created from its intent, its result goes back
 * to its starter, and once finished it is destroyed. The screens that Robolectric can't show are
 * answered as the user would: the permission dialog by -Dallow, the account chooser by -Daccount
 * (none given: cancelled). The Unity stand-in prints each message. README lists the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity game = startGame();
        String granted = System.getProperty("granted", "");
        if (!granted.isEmpty()) shadowOf(game.getApplication()).grantPermissions(granted.split(","));
        String[] permissions = System.getProperty("permissions", "android.permission.CAMERA").split(",");
        String sku = System.getProperty("sku", ""), extra = System.getProperty("extra", ""), key = System.getProperty("key", "");
        String clientId = System.getProperty("clientId", "");

        for (String call : System.getProperty("call", "").split(",")) {
            switch (call.trim()) {
                case "price": GoogleIAP.ExecCMD(System.getProperty("skus", ""), extra, key, GoogleIAP.CMD_REQUEST_ITEM_PRICE); break;
                case "purchase": GoogleIAP.ExecCMD(sku, extra, key, GoogleIAP.CMD_PURCHASE); break;
                case "signin": GoogleAuth.ExecCMD(clientId, GoogleAuth.CMD_SIGN_IN); break;
                case "signout": GoogleAuth.ExecCMD(clientId, GoogleAuth.CMD_SIGN_OUT); break;
                case "revoke": GoogleAuth.ExecCMD(clientId, GoogleAuth.CMD_SIGN_REVOKE); break;
                case "request": PermissionMGR.requestPermission("TM_PermissionMGR", "onGranted", "onDenied", permissions); break;
                case "has": PermissionMGR.hasPermission("TM_PermissionMGR", "onGranted", "onDenied", permissions); break;
                default: throw new IllegalArgumentException("unknown call: " + call);
            }
            answer(game, System.getProperty("account"), Boolean.getBoolean("allow"));
        }
    }

    /** The game's activity, as Unity starts it, with no Unity message sent yet. */
    static Activity startGame() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /**
     * Android's part for what starter started: each activity is run and, when it finishes, its
     * result goes back and it is destroyed; the permission dialog grants all or none, as allow
     * says; the account chooser picks account, or is cancelled when it is null.
     */
    static void answer(Activity starter, String account, boolean allow) {
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started;
        while ((started = shadowOf(starter).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent, result = null;
            int resultCode = Activity.RESULT_CANCELED;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow) shadowOf(starter.getApplication()).grantPermissions(names);
                resultCode = Activity.RESULT_OK;
                result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            } else if (intent.getComponent().getPackageName().equals(starter.getPackageName())) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
                Activity activity = controller.get();
                answer(activity, account, allow);
                if (!activity.isFinishing()) continue;
                resultCode = shadowOf(activity).getResultCode();
                result = shadowOf(activity).getResultIntent();
                controller.pause().stop().destroy();
            } else if (account != null) {
                resultCode = Activity.RESULT_OK;
                result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
            }
            if (started.requestCode >= 0) shadowOf(starter).receiveResult(intent, resultCode, result);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
