/*
 * Robolectric tests drive the splash, main menu, exit, privacy and VPN screens and check which
 * screen each one starts by reading the application shadow's queue of started intents through
 * next. setUp resets the app's statics with TestHost.install and grants the storage and network
 * permissions. tearDown puts AdmobAds.VPNScreen back to "0" and stops any server a test started,
 * so neither leaks into the next test. Tests that reach the network first point APIClient.BASE_URL
 * at a local server through TestHost, then call TestHost.settle so background answers reach the
 * main looper before the asserts. next consumes one queued intent per call, so expected screens
 * must be checked in the order they were started.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.adsdemo.AdmobAds;
import com.sun.net.httpserver.HttpServer;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.FirstActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.LockScreenAppActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.MyApplication;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.retrofit.APIClient;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Back_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Splash_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Web_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.activities.D_VPNMainActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.data.ADSharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAndMenuTest {
    /**
     * The application Robolectric makes for each test; its shadow holds the started-intent queue,
     * the granted permissions and the activity-resolution setting used below.
     */
    private Application app;
    /**
     * Stays null unless a test starts a server; tearDown stops it with no delay so its port is
     * released at once.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // This must run before any activity is built, because it clears MyApplication statics such
        // as isLockActive that the splash routing sets and the first test asserts.
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        // These are granted up front so the screens' permission checks pass with no runtime prompt
        // in any test.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
    }

    @After
    public void tearDown() {
        // VPNScreen is static, and several tests set it to "1"; resetting it sends later splash
        // and exit routing to the main menu again.
        AdmobAds.VPNScreen = "0";
        if (server != null) server.stop(0);
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so the returned screen
     * has its layout inflated and its click listeners set.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * This pops the oldest started intent. It fails with the expected screen's short name if
     * nothing was started, and it compares full class names.
     */
    private Intent next(Class<?> expected) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * The splash routes during setup, so its next intent is already queued when this returns.
     */
    private T_T_Splash_Activity splash() {
        return open(T_T_Splash_Activity.class, new Intent(app, T_T_Splash_Activity.class));
    }

    /**
     * This runs only tasks already posted to the main looper, such as a dialog show; work on other
     * threads needs TestHost.settle.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Splash: "active" lock beats VPNScreen, VPNScreen "1" beats the main menu. */
    @Test
    public void splashRoutesToLockVpnOrMenu() {
        // With no activekey and VPNScreen reset to "0", the splash finishes itself and hands over
        // to the main menu with is_lock_show_on_open_app set.
        assertTrue(splash().isFinishing());
        assertTrue(next(T_T_Main2_Activity.class).getBooleanExtra("is_lock_show_on_open_app", false));
        // From here on the same splash is rerun with one more setting changed each time, so each
        // later route shows which setting wins.
        AdmobAds.VPNScreen = "1";
        splash();
        next(D_VPNMainActivity.class);
        // The VPN route leaves the lock flag false; only the lock route below sets it.
        assertFalse(MyApplication.isLockActive);
        // commit writes synchronously, so the value is stored before the next splash reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activekey", "active").commit();
        splash();
        Intent lock = next(LockScreenAppActivity.class);
        assertTrue(lock.getBooleanExtra("is_lock_show_on_open_app", false));
        assertTrue(lock.getBooleanExtra("isFromSplash", false));
        assertTrue(MyApplication.isLockActive);
    }

    /** GetKeyid hands its key to getId, which posts it; the server's answer is stored and the splash moves on. */
    @Test
    public void keyIdAnswerIsStoredAndSplashMovesOn() throws Exception {
        // startServer also rewrites BASE_URL, so getId posts to this server.
        server = TestHost.startServer();
        T_T_Splash_Activity splash = splash();
        // This drops the main-menu intent queued by the splash's own routing, so the final next
        // sees only what the key-id answer starts.
        shadowOf(app).clearNextStartedActivities();
        // Calling onPostExecute directly on the inner task skips its background work and feeds the
        // given address straight on, as the javadoc describes.
        splash.new GetKeyid().onPostExecute("203.0.113.7");
        TestHost.settle();
        String vid = ADSharedPref.getString(app, ADSharedPref.VID, null);
        // The stored vid must be exactly 16 lowercase hex digits. The message is the vid itself,
        // so a failure shows what was stored.
        assertTrue(vid, vid.matches("[0-9a-f]{16}"));
        assertEquals(APIClient.BASE_URL + "v/" + vid, ADSharedPref.getString(app, ADSharedPref.VLINK, null));
        next(T_T_Main2_Activity.class);
    }

    /** An HTTP error, an answer without vid and an unreachable server store nothing and still move on. */
    @Test
    public void keyIdErrorsStillMoveOn() throws Exception {
        server = TestHost.startServer();
        T_T_Splash_Activity splash = splash();
        shadowOf(app).clearNextStartedActivities();
        // First case: appending "missing/" sends the post under a path of the stub server that
        // gives the HTTP error.
        APIClient.BASE_URL += "missing/";
        splash.getId("203.0.113.7");
        TestHost.settle();
        next(T_T_Main2_Activity.class);
        // The stub is stopped before answering starts a second server, which also points BASE_URL
        // at the new port.
        server.stop(0);
        // Second case: status 200 with a body that has vlink but no vid; the request counter is
        // not checked here.
        server = TestHost.answering(200, "{\"vlink\":\"http://127.0.0.1/v\"}", new AtomicInteger());
        splash.getId("203.0.113.7");
        TestHost.settle();
        next(T_T_Main2_Activity.class);
        int port;
        // Third case: binding port 0 gets a free port, and closing the socket right away leaves
        // nothing listening there, so the post cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        APIClient.BASE_URL = "http://127.0.0.1:" + port + "/";
        splash.getId("203.0.113.7");
        TestHost.settle();
        next(T_T_Main2_Activity.class);
        // Only the unreachable case is checked for a toast, whose text must contain "Exception".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Exception"));
        // After all three cases no vid was stored, so none of the error answers wrote one.
        assertNull(ADSharedPref.getString(app, ADSharedPref.VID, null));
    }

    /** Main menu: privacy opens the web page, start opens the voice-lock home, back opens the exit screen. */
    @Test
    public void mainMenuOpensPrivacyHomeAndExit() {
        splash();
        // The menu is built from the intent the splash started, so it carries the splash's extras.
        T_T_Main2_Activity menu = open(T_T_Main2_Activity.class, next(T_T_Main2_Activity.class));
        menu.findViewById(R.id.btnPrivacy).performClick();
        next(T_T_Web_Activity.class);
        // Privacy leaves the menu open, while start finishes it, as the next assert shows.
        assertFalse(menu.isFinishing());
        menu.findViewById(R.id.btnStart).performClick();
        next(FirstActivity.class);
        assertTrue(menu.isFinishing());
        // A fresh menu with an empty intent is enough to test back, since the first menu is
        // already finishing.
        open(T_T_Main2_Activity.class, new Intent()).onBackPressed();
        next(T_T_Back_Activity.class);
    }

    /** Exit screen: back is ignored, "no" returns to the menu or the VPN screen, "yes" ends the app. */
    @Test
    public void exitScreenNoReturnsYesExitsBackIgnored() {
        // VPNScreen is "0" here, from tearDown or its default, so "no" first goes to the main
        // menu.
        T_T_Back_Activity back = open(T_T_Back_Activity.class, new Intent());
        back.onBackPressed();
        assertFalse(back.isFinishing());
        // Nothing was started and the screen is not finishing, so back had no effect.
        assertNull(shadowOf(app).getNextStartedActivity());
        back.findViewById(R.id.no_btn).performClick();
        next(T_T_Main2_Activity.class);
        AdmobAds.VPNScreen = "1";
        back = open(T_T_Back_Activity.class, new Intent());
        back.findViewById(R.id.no_btn).performClick();
        next(D_VPNMainActivity.class);
        // This is a one-slot array so the anonymous manager can write into it; -1 means no exit
        // was seen.
        final int[] status = {-1};
        // The current manager is kept so the finally block can put it back for the rest of the
        // run.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // The empty check lets every other permission request through, so only exit is
            // intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // The exit code is recorded, and the throw stops System.exit from ending the test
                // JVM; the click below catches the exception.
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            back.findViewById(R.id.yes_btn).performClick();
        } catch (SecurityException expected) {
        } finally {
            // The manager is restored in finally, even if the click throws something other than
            // SecurityException.
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
    }

    /** Privacy page loads the address the splash kept, on the server setting, and the server serves it; a link no app opens is dropped. */
    @Test
    public void privacyPageLoadsServerAddress() throws Exception {
        server = TestHost.startServer();
        splash();
        T_T_Main2_Activity menu = open(T_T_Main2_Activity.class, next(T_T_Main2_Activity.class));
        menu.findViewById(R.id.btnPrivacy).performClick();
        T_T_Web_Activity web = open(T_T_Web_Activity.class, next(T_T_Web_Activity.class));
        // The WebView shadow records the last URL passed to loadUrl, which is the privacy address
        // built from the server setting.
        String url = shadowOf((WebView) web.findViewById(R.id.wvPrivacyPolicy)).getLastLoadedUrl();
        assertEquals(APIClient.BASE_URL + "privacy", url);
        // A real HTTP GET to the same address must get 200 from the stub server.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // With this on, starting an intent that no activity resolves fails, so the unknown scheme
        // below has no app to open.
        shadowOf(app).checkActivities(true);
        WebView page = web.findViewById(R.id.wvPrivacyPolicy);
        // A true return means the WebView itself does not load the link, and the page stays open.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nosuchapp://open"));
        assertFalse(web.isFinishing());
    }

    /** VPN screen: login dialog keeps both fields and shows them again; continue and back. */
    @Test
    public void vpnScreenLoginContinueAndBack() {
        // This must be set before the splash runs, so the splash routes to the VPN screen.
        AdmobAds.VPNScreen = "1";
        splash();
        D_VPNMainActivity vpn = open(D_VPNMainActivity.class, next(D_VPNMainActivity.class));
        vpn.findViewById(R.id.btnLogin).performClick();
        // The dialog is shown through the main looper, so it exists only after idle.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.carried)).setText("carrier-7");
        ((EditText) dialog.findViewById(R.id.hostid)).setText("http://127.0.0.1/vpn");
        // The positive button stores both fields; idle lets any posted work finish before the
        // preferences are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The values are kept in AppPreferences under carrier_id and host_url, with "" as the
        // default when missing.
        assertEquals("carrier-7", AppPreferences.getInstance(app).getString("carrier_id", ""));
        assertEquals("http://127.0.0.1/vpn", AppPreferences.getInstance(app).getString("host_url", ""));
        // Reopening the dialog must fill both fields from the stored preferences.
        vpn.findViewById(R.id.btnLogin).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("carrier-7", ((EditText) dialog.findViewById(R.id.carried)).getText().toString());
        assertEquals("http://127.0.0.1/vpn", ((EditText) dialog.findViewById(R.id.hostid)).getText().toString());
        // Continue goes to the main menu; back on the VPN screen goes to the exit screen, as the
        // menu's back does.
        vpn.findViewById(R.id.btnContinue).performClick();
        next(T_T_Main2_Activity.class);
        vpn.onBackPressed();
        next(T_T_Back_Activity.class);
    }
}
