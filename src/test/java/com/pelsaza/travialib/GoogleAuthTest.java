/*
 * Checks GoogleAuth's sign-in, sign-out and revoke commands through the Unity messages they
 * produce. setUp's startGame gives a fresh game activity and empties UnityPlayer.messages. exec
 * then sends one command and lets UnityHostExample.answer run what it started, with the account
 * chooser picking the given account or being cancelled on null. Tests that need a signed-in
 * account sign in first, within the same test.
 */
package com.pelsaza.travialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {
    private static final String CLIENT_ID = "1234.apps.googleusercontent.com";
    private Activity game;

    @Before
    public void setUp() {
        game = UnityHostExample.startGame();
    }

    /** Runs cmd; the account chooser, if it opens, picks account or is cancelled when it is null. */
    private String exec(String clientId, int cmd, String account) {
        GoogleAuth.ExecCMD(clientId, cmd);
        UnityHostExample.answer(game, account, false);
        // Returns null when nothing was sent, otherwise only the latest message, so earlier
        // messages of the same test are ignored.
        return UnityPlayer.messages.isEmpty() ? null : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void signInWithTheChosenAccountGivesItsToken() throws Exception {
        String answer = exec(CLIENT_ID, GoogleAuth.CMD_SIGN_IN, "player@example.com");
        assertTrue(answer.startsWith("TM_AccountMGR.onSigninSuccess("));
        // The token sits between the first opening parenthesis and the closing one that ends the
        // message.
        String token = answer.substring(answer.indexOf('(') + 1, answer.length() - 1);
        // The token has three dot-separated parts, and the middle one is the base64url claims
        // JSON; the URL decoder accepts it without padding.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), "UTF-8"));
        assertEquals(CLIENT_ID, claims.getString("aud"));
        assertEquals("player@example.com", claims.getString("email"));
    }

    @Test
    public void signInCancelledAtTheChooserFails() {
        assertTrue(exec(CLIENT_ID, GoogleAuth.CMD_SIGN_IN, null).startsWith("TM_AccountMGR.onSigninFailed("));
    }

    @Test
    public void signedInAccountSignsInWithoutTheChooser() {
        String first = exec(CLIENT_ID, GoogleAuth.CMD_SIGN_IN, "player@example.com");
        // The second call would cancel the chooser, so an equal message shows that the stored
        // account was used. The token is built only from the client ID and the account, so both
        // messages match exactly.
        assertEquals(first, exec(CLIENT_ID, GoogleAuth.CMD_SIGN_IN, null));
    }

    @Test
    public void signOutWhenSignedIn() {
        exec(CLIENT_ID, GoogleAuth.CMD_SIGN_IN, "player@example.com");
        assertTrue(exec(CLIENT_ID, GoogleAuth.CMD_SIGN_OUT, null).startsWith("TM_AccountMGR.onSignout("));
    }

    @Test
    public void revokeWhenSignedIn() {
        exec(CLIENT_ID, GoogleAuth.CMD_SIGN_IN, "player@example.com");
        assertTrue(exec(CLIENT_ID, GoogleAuth.CMD_SIGN_REVOKE, null).startsWith("TM_AccountMGR.onRevoke("));
    }

    @Test
    public void signOutAndRevokeSendNothingWhenNoAccountIsSignedIn() {
        exec(CLIENT_ID, GoogleAuth.CMD_SIGN_OUT, null);
        exec(CLIENT_ID, GoogleAuth.CMD_SIGN_REVOKE, null);
        // With no signed-in account, neither command sends any message, not even a failure.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void failedConnectionAnswersThePendingCommandsFailure() {
        // An empty client ID makes each command fail. Comparing the whole list checks one failure
        // per command, in call order, and that nothing else was sent.
        exec("", GoogleAuth.CMD_SIGN_IN, "player@example.com");
        exec("", GoogleAuth.CMD_SIGN_OUT, null);
        exec("", GoogleAuth.CMD_SIGN_REVOKE, null);
        assertEquals(Arrays.asList("TM_AccountMGR.onSigninFailed(No server client ID was requested.)",
                "TM_AccountMGR.onSignoutFailed(No server client ID was requested.)",
                "TM_AccountMGR.onRevokeFailed(No server client ID was requested.)"), UnityPlayer.messages);
    }
}
