/*
 * Tests switching the lock on and off from FirstActivity, which is reached through the menu's
 * start button. Turning the toggle on runs a chain: a vendor autostart screen may come first.
 * Overlay, notification-listener and phone-state access are then asked for in that order. Next a
 * security answer and a backup PIN are set. Only after that does LockScreenService start and
 * activekey become active. Each step moves on through an activity result, a permission result or
 * onResume, and the tests drive these by hand with returnResult and pause().resume(). Other tests
 * cover the lock-type choices, the overlay helper and the boot receiver.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.*;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission.CustomPermissionActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission.OverlayPermissionUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import receiver.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockToggleTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private Application app;
    private ActivityController<FirstActivity> controller;
    private FirstActivity first;

    @Before
    public void setUp() {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        // Notification access starts out off, because an empty enabled_notification_listeners
        // names no listener.
        listeners("");
    }

    private void listeners(String v) { Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", v); }
    /**
     * Lists this app's NotificationService, flattened as package/class, in the secure setting that
     * decides notification access.
     */
    private void grantListener() { listeners(new ComponentName(app, NotificationService.class).flattenToString()); }
    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app); }
    private AppPreferences store() { return AppPreferences.getInstance(app); }
    private Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }
    private IntentForResult nextForResult() { return shadowOf(first).getNextStartedActivityForResult(); }
    private ToggleButton toggle() { return first.findViewById(R.id.tbStatus); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static <T extends Activity> T start(Class<T> type, Intent i) { return Robolectric.buildActivity(type, i).setup().get(); }
    private static void assertIs(Class<?> type, Intent i) { assertEquals(type.getName(), i.getComponent().getClassName()); }

    private void grantAll() {
        shadowOf(app).grantPermissions(PHONE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        grantListener();
    }

    private void openFromMenu() {
        // Checks that the menu's start button opens FirstActivity, then builds FirstActivity from
        // that same intent.
        start(T_T_Main2_Activity.class, null).findViewById(R.id.btnStart).performClick();
        Intent intent = nextStarted();
        assertIs(FirstActivity.class, intent);
        controller = Robolectric.buildActivity(FirstActivity.class, intent).setup();
        // Setup may already start or stop services and ask for results. Those queues are drained
        // here, so later assertions see only what a click caused.
        first = controller.get();
        while (shadowOf(app).getNextStartedService() != null) ;
        while (shadowOf(app).getNextStoppedService() != null) ;
        while (nextForResult() != null) ;
    }

    private void clickToggle() {
        toggle().performClick();
        idle();
    }

    private void returnResult(IntentForResult sent, int code) {
        // The result is delivered between pause and resume, in the same order Android uses when an
        // activity comes back to the front.
        controller.pause();
        shadowOf(first).receiveResult(sent.intent, code, null);
        controller.resume();
        idle();
    }

    private static String texts(View v) {
        // Joins the text of every TextView under v, depth first, each followed by |. For example,
        // a dialog with a title and one button gives title|button|.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must exist and still be showing; an earlier dialog that was dismissed
        // does not count.
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static boolean dialogShows(String text) { return texts(dialog().getWindow().getDecorView()).contains(text); }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    private void assertServiceStarted(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertIs(LockScreenService.class, started);
        assertEquals(action, started.getAction());
    }

    private void assertLockOn() {
        assertTrue(toggle().isChecked());
        assertEquals("active", prefs().getString("activekey", ""));
        // A null action is the plain start. storedAnswerAndCodeTurnLockOnAtOnceThenOff also
        // expects a second start with startForeGroundService after it.
        assertServiceStarted(null);
    }

    private IntentForResult expectRecoverySetMode() {
        IntentForResult sent = nextForResult();
        assertIs(RecoveryPasscodeActivity.class, sent.intent);
        assertTrue(sent.intent.getBooleanExtra("is_set_security_question", false));
        // 1001 is the request code for the security-question screen. The backup PIN screen uses 0
        // and the overlay settings page uses 6.
        assertEquals(1001, sent.requestCode);
        return sent;
    }

    @Test
    public void lockOnAsksAnswerThenDefaultPinThenStartsService() {
        grantAll();
        openFromMenu();
        clickToggle();
        IntentForResult sent = expectRecoverySetMode();
        RecoveryPasscodeActivity rp = start(RecoveryPasscodeActivity.class, sent.intent);
        ((EditText) rp.findViewById(R.id.etAnswer)).setText(" blue ");
        rp.findViewById(R.id.btnSubmitAnswer).performClick();
        assertTrue(rp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rp).getResultCode());
        assertEquals("blue", store().getString("SECURITY_QUESTION_ANSWER", ""));
        returnResult(sent, Activity.RESULT_OK);
        // The dialog shown after the answer should contain hello and 1234.
        // lockTypeChoicesAreStoredAndFollowedUp finds the same values stored as micKey and
        // backup_code.
        assertTrue(dialogShows("hello") && dialogShows("1234"));
        click(dialog(), R.id.btn_done_pass);
        IntentForResult pin = nextForResult();
        assertIs(SetBackupPinActivity.class, pin.intent);
        assertEquals(0, pin.requestCode);
        returnResult(pin, Activity.RESULT_OK);
        assertLockOn();
    }

    @Test
    public void leavingSecurityScreenOrEmptyAnswerKeepsLockOff() {
        grantAll();
        openFromMenu();
        clickToggle();
        IntentForResult sent = expectRecoverySetMode();
        RecoveryPasscodeActivity rp = start(RecoveryPasscodeActivity.class, sent.intent);
        rp.findViewById(R.id.btnSubmitAnswer).performClick();
        assertFalse(rp.isFinishing());
        assertEquals("", store().getString("SECURITY_QUESTION_ANSWER", ""));
        // A cancel result leaves the toggle off and shows the recovery_passcode_msg dialog instead
        // of going on.
        returnResult(sent, Activity.RESULT_CANCELED);
        assertFalse(toggle().isChecked());
        assertTrue(dialogShows(app.getString(R.string.recovery_passcode_msg)));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotEquals("active", prefs().getString("activekey", ""));
    }

    @Test
    public void storedAnswerAndCodeTurnLockOnAtOnceThenOff() {
        grantAll();
        store().putString("SECURITY_QUESTION_ANSWER", "blue");
        store().putString("backup_code", "5678");
        openFromMenu();
        clickToggle();
        // With both an answer and a code stored, nothing is started for a result and the lock
        // turns on at once.
        assertNull(nextForResult());
        assertLockOn();
        assertServiceStarted("startForeGroundService");
        clickToggle();
        assertFalse(toggle().isChecked());
        assertIs(LockScreenService.class, shadowOf(app).getNextStoppedService());
        assertEquals("deactive", prefs().getString("activekey", ""));
        assertEquals("false", prefs().getString("sign_up", ""));
    }

    @Test
    public void permissionChainOverlayThenListenerThenPhoneState() {
        openFromMenu();
        clickToggle();
        // With nothing granted, the overlay permission is asked for first.
        assertTrue(dialogShows(app.getString(R.string.please_allow_display_overplapping_permission)));
        click(dialog(), R.id.btnDone);
        IntentForResult overlay = nextForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The data package:<app package> makes the settings page open for this app.
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        assertEquals(6, overlay.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        returnResult(overlay, Activity.RESULT_OK);
        assertTrue(dialogShows("Please enable notification access"));
        click(dialog(), R.id.btnDone);
        // Notification access is asked for through a settings screen started without a result, so
        // the grant is noticed on the next resume.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());
        grantListener();
        controller.pause().resume();
        idle();
        // 12345 is the phone-state request code. Calling onRequestPermissionsResult directly with
        // 0, which is PERMISSION_GRANTED, moves the chain on to the security answer.
        assertEquals(12345, shadowOf(first).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PHONE);
        first.onRequestPermissionsResult(12345, new String[]{PHONE}, new int[]{0});
        expectRecoverySetMode();
    }

    @Test
    public void vendorAutostartGotItIsRememberedThenGrantedChainGoesOn() {
        // With this manufacturer and brand, the autostart tutorial comes before anything else, and
        // its PACKAGE extra names the settings component to open.
        ShadowBuild.setManufacturer("vivo");
        ShadowBuild.setBrand("vivo");
        grantAll();
        openFromMenu();
        clickToggle();
        Intent tutorial = nextStarted();
        assertIs(CustomPermissionActivity.class, tutorial);
        ComponentName vivo = tutorial.getParcelableExtra("PACKAGE");
        assertEquals("com.vivo.permissionmanager", vivo.getPackageName());
        CustomPermissionActivity screen = start(CustomPermissionActivity.class, tutorial);
        screen.findViewById(R.id.btnGotIt).performClick();
        assertEquals(vivo, nextStarted().getComponent());
        assertTrue(screen.isFinishing());
        assertTrue(first.isAutoStartAllowed());
        controller.pause().resume();
        // Every permission is already granted, so resuming requests none and goes straight on to
        // the security answer.
        assertNull(shadowOf(first).getLastRequestedPermission());
        expectRecoverySetMode();
    }

    @Test
    public void oppoAutostartTriesStartupScreensThenDetailsPage() {
        // checkActivities(true) makes a start of an unresolvable activity throw, so only
        // components added to the package manager can be opened.
        shadowOf(app).checkActivities(true);
        // The PACKAGE component given here is never registered, so Got it must open something
        // else. That is first the startup-app list added next, then, once that list is removed,
        // the app details page for this package.
        Intent intent = new Intent().putExtra("PACKAGE", new ComponentName("com.oppo.safe", "x")).putExtra("ManuFacture", "OPPO");
        ComponentName coloros = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(coloros);
        start(CustomPermissionActivity.class, intent).findViewById(R.id.btnGotIt).performClick();
        assertEquals(coloros, nextStarted().getComponent());
        shadowOf(app.getPackageManager()).removeActivity(coloros);
        ComponentName details = new ComponentName("com.android.settings", "AppDetails");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        // The details activity needs a filter with this action, the default category and the
        // package scheme, or the implicit intent would not resolve to it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        start(CustomPermissionActivity.class, intent).findViewById(R.id.btnGotIt).performClick();
        assertEquals("package:" + app.getPackageName(), nextStarted().getDataString());
        // Even when it falls back to the details page, Got it records HasAutoStartPermission.
        assertTrue(store().getBoolean("HasAutoStartPermission", false));
    }

    @Test
    public void miuiShowsPopupDialogThenOverlay() throws Exception {
        File root = new File(app.getCacheDir(), "system");
        root.mkdirs();
        // Writes a build.prop with the vendor UI version property under the cache directory and
        // points Environment's root at it, so the check reads that file. The finally block
        // restores the real root for later tests.
        Files.write(new File(root, "build.prop").toPath(), "ro.miui.ui.version.name=V12\n".getBytes());
        File old = Environment.getRootDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
        try {
            openFromMenu();
            clickToggle();
            assertTrue(dialogShows(app.getString(R.string.display_popup_permission_message)));
            click(dialog(), R.id.btnDone);
            assertTrue(store().getBoolean("PopupWindowMIUI", false));
            assertEquals("miui.intent.action.APP_PERM_EDITOR", nextStarted().getAction());
            assertTrue(dialogShows(app.getString(R.string.please_allow_display_overplapping_permission)));
        } finally {
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", old);
        }
    }

    @Test
    public void lockTypeChoicesAreStoredAndFollowedUp() {
        grantAll();
        store().putString("SECURITY_QUESTION_ANSWER", "blue");
        prefs().edit().putString("activekey", "active").commit();
        openFromMenu();
        TextView label = first.findViewById(R.id.tvPinLockType);
        chooseLockType(R.id.rbPin);
        assertEquals("pin", store().getString("preference", ""));
        // The label shows the type name with a leading space.
        assertEquals(" " + app.getString(R.string.pin), label.getText().toString());
        // Choosing PIN stores the default code 1234 and the voice key hello, then asks for a new
        // backup PIN.
        assertEquals("1234", store().getString("backup_code", ""));
        assertEquals("hello", app.getSharedPreferences("mic", 0).getString("micKey", ""));
        assertIs(SetBackupPinActivity.class, nextForResult().intent);
        chooseLockType(R.id.rbCurrentTime);
        assertEquals("currentTime", store().getString("preference", ""));
        assertEquals(" " + app.getString(R.string.current_time), label.getText().toString());
        // Current time first shows a dialog with the HHmm format. Its OK button then leads to a
        // dialog asking to turn off the system lock.
        assertTrue(dialogShows("HHmm"));
        click(dialog(), R.id.btnOk);
        assertTrue(dialogShows(app.getString(R.string.disable_sysmte_lock_msg)));
        dialog().dismiss();
        // Choosing current time again opens no new dialog, so the latest one stays dismissed.
        chooseLockType(R.id.rbCurrentTime);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void chooseLockType(int option) {
        first.findViewById(R.id.linSecurityType).performClick();
        // Idles so the dialog opened by the click is showing before dialog() checks it.
        idle();
        Dialog d = dialog();
        d.findViewById(option).performClick();
        click(d, R.id.btnDone);
    }

    @Test
    public void overlayHelperAndBootReceiverStartServiceWhenNotRunning() {
        assertFalse(OverlayPermissionUtils.canDrawOverlays(app));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(OverlayPermissionUtils.canDrawOverlays(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot receiver delays the start: nothing starts at once, and the start appears after
        // one second of looper time.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertServiceStarted(null);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockScreenService.class);
        // Once LockScreenService is listed as running, a second boot broadcast starts nothing.
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
