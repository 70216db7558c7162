package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** What netease_global hands to its share and login channels (facebook_sdk, google) as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class NeteaseGlobalShareTest {
    /**
     * Static so one server serves every test of the class; startGame starts it only while it is
     * null, and stopServer stops it and sets it back to null.
     */
    private static MpayAccountServer server;
    /**
     * Each onShareFinished result, in order; a test that expects no answer yet compares it with an
     * empty list.
     */
    private final List<Boolean> shares = new ArrayList<>();
    private GameActivity game;
    private SdkBase main;

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = new MpayAccountServer();
            server.start();
        }
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        // Clears the current Facebook token so a token left by an earlier test in the same process
        // cannot carry over.
        AccessToken.setCurrentAccessToken(null);
        main = (SdkBase) SdkMgr.getInst();
        // The later calls go through main, so every test relies on the game having picked the
        // netease_global channel.
        assertEquals("netease_global", main.getChannel());
        main.setShareListener(new OnShareListener() {
            @Override
            public void onShareFinished(boolean success) {
                shares.add(success);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Registers only a bare PackageInfo with the shadow package manager, which is enough for a
     * channel to see the package as installed.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** the next screen the game activity opened (channels answer on their own threads), or null after 10 s */
    private ShadowActivity.IntentForResult nextScreen() throws InterruptedException {
        ShadowActivity.IntentForResult next = null;
        // The deadline is 10_000_000_000 ns, which is 10 s; each pass idles the main looper so
        // posted work runs, then takes the next started-for-result intent, sleeping 10 ms between
        // passes so channel threads can post.
        for (long end = System.nanoTime() + 10_000_000_000L; next == null && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(game).getNextStartedActivityForResult();
            if (next == null) {
                Thread.sleep(10);
            }
        }
        return next;
    }

    /**
     * The channel number picks where the share goes: 108 is Facebook and 114 is LINE, as the
     * test's own comments name them.
     */
    private static ShareInfo link(int channel) {
        ShareInfo info = new ShareInfo();
        info.setShareChannel(channel);
        info.setType("TYPE_LINK");
        info.setLink("https://game.example/event");
        info.setDesc("join the event");
        return info;
    }

    @Test
    public void shareGoesToTheChannelOfItsType() throws Exception {
        install("com.facebook.katana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        main.ntShare(link(114));  // LINE: its channel is not in this app
        shadowOf(Looper.getMainLooper()).idle();
        // No screen opens for LINE, and the Facebook share below still reaches its dialog.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        main.ntShare(link(108));  // Facebook
        ShadowActivity.IntentForResult dialog = nextScreen();
        assertNotNull(dialog);
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        // Reads the link from the Facebook protocol's method arguments to check that the game's
        // link is passed through unchanged.
        Bundle params = dialog.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("https://game.example/event", params.getString("link"));
        // No share result is reported yet, because the dialog was opened but never answered.
        assertEquals(new ArrayList<>(), shares);
    }

    @Test
    public void achievementsGoToGooglePlayGamesForTheSignedInPlayer() throws Exception {
        // The scope set includes Games.SCOPE_GAMES along with the games_lite, profile, email and
        // openid scopes.
        GoogleSignInAccount player = GoogleSignInAccount.zaa("104518", null, "player@example.com", "Kim", null, null, null,
                Long.MAX_VALUE / 1000, "obfuscated-104518", new HashSet<>(Arrays.asList(Games.SCOPE_GAMES,
                        new Scope("https://www.googleapis.com/auth/games_lite"), new Scope("profile"), new Scope("email"), new Scope("openid"))));

        // Each of the two calls first opens Google sign-in, which answerSignIn feeds with player;
        // only then is VIEW_ACHIEVEMENTS expected.
        main.updateAchievement("CgkI_first_win", 0);
        answerSignIn(player);
        main.displayAchievement();
        answerSignIn(player);

        ShadowActivity.IntentForResult shown = nextScreen();
        assertNotNull("no achievements were shown", shown);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
        assertNotNull(shown.intent.getStringExtra("com.google.android.gms.games.PLAYER_ID"));
    }

    private void answerSignIn(GoogleSignInAccount account) throws InterruptedException {
        ShadowActivity.IntentForResult signIn = nextScreen();
        assertNotNull("no Google sign-in was opened", signIn);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // Hands back RESULT_OK with the account under the googleSignInAccount extra, and the idle
        // call lets the channel act on it.
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void friendsAndMyAccountAskFacebookForThePlayersConsent() throws Exception {
        // Each call is followed at once by nextScreen, so the two Facebook screens are taken in
        // call order; only the friends request is checked for user_friends.
        main.queryFriendList();
        ShadowActivity.IntentForResult friends = nextScreen();
        main.queryMyAccount();
        ShadowActivity.IntentForResult me = nextScreen();

        LoginClient.Request friendsRequest = friends.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertEquals(FacebookActivity.class.getName(), friends.intent.getComponent().getClassName());
        assertTrue(friendsRequest.getPermissions().toString(), friendsRequest.getPermissions().contains("user_friends"));
        assertEquals(FacebookActivity.class.getName(), me.intent.getComponent().getClassName());
    }

    @Test
    public void hasPlatformAsksTheFacebookChannelWhichAppIsInstalled() {
        // This is false before the install because no Facebook package is known yet; messenger
        // stays false because only com.facebook.katana is installed.
        assertFalse(main.hasPlatform("facebook"));

        install("com.facebook.katana");

        assertTrue(main.hasPlatform("facebook"));
        assertFalse(main.hasPlatform("messenger"));
    }
}
