/*
 * Drives the lock screen under Robolectric. Each test sets keys in AppPreferences, then opens
 * LockScreenAppActivity from the splash, from a screen-off event, or as the app-open lock, and
 * checks how one way of unlocking behaves. State is shared through the app's preferences and the
 * static flags of MyApplication. The helpers take recorded activity starts oldest first, so a test
 * must consume each start it expects before it asserts that none follow.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.Manifest;
import android.app.*;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.*;

import com.andrognito.patternlockview.PatternLockView;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.*;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.patternlock.PatternLockActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Main2_Activity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Splash_Exit.T_T_Splash_Activity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;

import receiver.LockScreenService;
import receiver.PhoneCallBroadcastReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;
    private AppPreferences store;
    /**
     * Holds the lock screen under test. lockFrom and appOpenLock replace it, and msg, assertLocked
     * and assertUnlocked read it.
     */
    private ActivityController<LockScreenAppActivity> c;

    @Before
    public void setUp() {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        store = AppPreferences.getInstance(app);
        // activekey set to active is the value LockToggleTest expects once the lock is switched
        // on, so each test here starts with the lock enabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activekey", "active").commit();
        // Overlays are allowed by default. serviceLocksOnScreenOff withdraws this to show that a
        // screen-off event then starts no lock.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private Intent next(Class<?> expected) {
        // If no start was recorded, this fails with a NullPointerException rather than an
        // assertion message.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private String msg() {
        return ((TextView) c.get().findViewById(R.id.tvLockMessage)).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, String state) {
        Intent i = new Intent(action);
        if (state != null) i.putExtra("state", state);
        app.sendBroadcast(i);
        // Receivers run on the main looper, so it is drained before the caller checks what they
        // started.
        idle();
    }

    private void lockFrom(boolean splash) {
        if (splash) {
            // The splash, or TestHost.screenOff in the other branch, is expected to start
            // LockScreenAppActivity, and next() below asserts that.
            Robolectric.buildActivity(T_T_Splash_Activity.class).setup();
        } else {
            TestHost.screenOff();
        }
        // The lock screen is built from the very intent that was started, so any extras the
        // starter added reach it.
        c = Robolectric.buildActivity(LockScreenAppActivity.class, next(LockScreenAppActivity.class)).setup();
    }

    private void appOpenLock() {
        // is_lock_show_on_open_app is the same extra that returningToAppOpensLock expects
        // FirstActivity to set.
        Intent open = new Intent(app, LockScreenAppActivity.class).putExtra("is_lock_show_on_open_app", true);
        c = Robolectric.buildActivity(LockScreenAppActivity.class, open).setup();
    }

    /**
     * menu says whether unlocking should open T_T_Main2_Activity next. tones is the expected
     * number of tones played so far, 1 with the lock sound on and 0 with it off.
     */
    private void assertUnlocked(boolean menu, int tones) {
        assertTrue(c.get().isFinishing());
        assertFalse(store.getBoolean("ISLOCKED", true));
        assertFalse(MyApplication.isLockActive);
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
        if (menu) next(T_T_Main2_Activity.class);
        else assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void assertLocked() {
        // The pause and resume check that the lock survives a trip through onPause and onResume,
        // not just the failed attempt.
        c.pause().resume();
        assertFalse(c.get().isFinishing());
        assertTrue(MyApplication.isLockActive);
    }

    private long vibrated() {
        // The shadow reports the duration of the last vibration: 300 ms after a wrong voice, and 0
        // when vibration is off.
        return shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private View overlay() {
        // Searches the views added straight to the window manager and takes the first
        // RelativeLayout as the overlay with the keys or pattern. It returns null if no such view
        // was added.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews()) {
            if (v instanceof RelativeLayout) return v;
        }
        return null;
    }

    private void onTop(Class<?> type) {
        // A single task with the given screen on top, so that code reading the running tasks sees
        // the backup PIN or pattern screen in front.
        RunningTaskInfo task = new RunningTaskInfo();
        task.numActivities = 1;
        task.topActivity = new ComponentName(app, type);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Service: notification, alarm; screen-off locks only with the overlay allowed; stop action. */
    @Test
    public void serviceLocksOnScreenOff() {
        // The icon resource stored under fake_icon_pref should become the notification's small
        // icon, which is checked below.
        store.putInt("fake_icon_pref", R.drawable.mike);
        ServiceController<LockScreenService> s = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals(R.layout.notification_layout, n.contentView.getLayoutId());
        assertEquals(R.drawable.mike, n.getSmallIcon().getResId());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        broadcast(Intent.ACTION_SCREEN_OFF, null);
        next(LockScreenAppActivity.class);
        assertTrue(store.getBoolean("ISLOCKED", false));
        ShadowSettings.setCanDrawOverlays(false);
        broadcast(Intent.ACTION_SCREEN_OFF, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        s.withIntent(new Intent("stopForeGroundService")).startCommand(0, 2);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    /** Call receiver: an incoming call relocks at idle while ISLOCKED; outgoing (its own broadcast has no state) or unlocked does not. */
    @Test
    public void callRelocksAfterIncomingCall() {
        String phone = "android.intent.action.PHONE_STATE";
        broadcast(phone, "IDLE");
        store.putBoolean("ISLOCKED", true);
        // With ISLOCKED true, ringing, then off-hook, then idle stands for an answered incoming
        // call that ended, and this must start the lock again.
        broadcast(phone, "RINGING");
        broadcast(phone, "OFFHOOK");
        broadcast(phone, "IDLE");
        next(LockScreenAppActivity.class);
        // The outgoing-call intent is delivered by calling onReceive directly. The OFFHOOK and
        // IDLE that follow must then start no lock.
        new PhoneCallBroadcastReceiver().onReceive(app, new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        broadcast(phone, "OFFHOOK");
        broadcast(phone, "IDLE");
        assertNull(shadowOf(app).getNextStartedActivity());
        store.putBoolean("ISLOCKED", false);
        broadcast(phone, "RINGING");
        broadcast(phone, "IDLE");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** App-open lock: FirstActivity locks on return from background, not with suppressBackground. */
    @Test
    public void returningToAppOpensLock() {
        store.putString("SECURITY_QUESTION_ANSWER", "blue");
        // A stored answer is put in place before FirstActivity starts. The loop that follows
        // drains its startup starts, so only the lock start is left to check.
        ActivityController<FirstActivity> f = Robolectric.buildActivity(FirstActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        MyApplication.suppressBackground = true;
        f.pause().stop().restart().resume();
        assertFalse(MyApplication.wasBackgrounded);
        assertNull(shadowOf(app).getNextStartedActivity());
        // This stop is expected to set wasBackgrounded, and the resume after it to start the
        // app-open lock.
        f.pause().stop();
        assertTrue(MyApplication.wasBackgrounded);
        f.restart().resume();
        assertTrue(next(LockScreenAppActivity.class).getBooleanExtra("is_lock_show_on_open_app", false));
    }

    /** Voice (splash lock): asks RECORD_AUDIO; micKey in any case unlocks to the menu, else vibrates. */
    @Test
    public void voiceUnlocks() {
        // The voice key is kept in a separate preferences file named mic, not in AppPreferences.
        app.getSharedPreferences("mic", 0).edit().putString("micKey", "open sesame").commit();
        lockFrom(true);
        // Without RECORD_AUDIO granted, the tap should only request it. speak() taps again once
        // the permission is granted.
        c.get().findViewById(R.id.imgBtnRecording).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speak("Wrong words");
        assertEquals(app.getString(R.string.wrong_voice_password), msg());
        assertEquals(300, vibrated());
        assertLocked();
        // The stored key is open sesame, so this different-case phrase still unlocks, returning to
        // the menu with one tone.
        speak("Open Sesame");
        assertUnlocked(true, 1);
    }

    private void speak(String phrase) {
        c.get().findViewById(R.id.imgBtnRecording).performClick();
        // The tap should start speech recognition for a result. The reply is then delivered with
        // the phrase as its only candidate in EXTRA_RESULTS.
        ShadowActivity.IntentForResult sent = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sent.intent.getAction());
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(c.get()).receiveResult(sent.intent, Activity.RESULT_OK, data);
    }

    /** Current time (device lock): key style; now as HHmm unlocks, another time does not (vibration off). */
    @Test
    public void currentTimeUnlocks() {
        store.putString("preference", "currentTime");
        store.putInt("pin_lock_button_style", R.drawable.pin_style_2);
        store.putBoolean("is_vibrate_enable", false);
        lockFrom(false);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.llDateTime).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.btnPin).getVisibility());
        assertEquals(R.drawable.pin_style_2, shadowOf(c.get().findViewById(R.id.key7).getBackground()).getCreatedFromResId());
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
        // One hour ahead gives a different HHmm, for example 1505 when it is 14:05.
        type(hhmm.format(new Date(System.currentTimeMillis() + 3600000L)));
        assertEquals(app.getString(R.string.wrong_password), msg());
        assertEquals(0, vibrated());
        assertLocked();
        // The present time in the same format, for example 1405 at 14:05, unlocks without opening
        // the menu.
        type(hhmm.format(new Date()));
        assertUnlocked(false, 1);
    }

    private void type(String digits) {
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
        // d - '0' turns a digit character into an index: '7' gives 7 and so key7.
        for (char d : digits.toCharArray()) c.get().findViewById(keys[d - '0']).performClick();
    }

    /** Backup PIN (splash lock): a wrong PIN keeps the lock; the stored one ends it, then the menu. */
    @Test
    public void backupPinUnlocks() {
        store.putString("backup_code", "1234");
        store.putString("preference", "pin");
        lockFrom(true);
        // The PIN button opens SetBackupPinActivity, but its keys are looked up in the overlay
        // rather than in that activity's layout.
        c.get().findViewById(R.id.btnPin).performClick();
        Activity pin = Robolectric.buildActivity(SetBackupPinActivity.class, next(SetBackupPinActivity.class)).setup().get();
        onTop(SetBackupPinActivity.class);
        View keys = overlay();
        // findViewWithTag compares with equals, and k is boxed to an Integer, so each key must
        // carry its digit as an Integer tag.
        for (int k : new int[]{1, 1, 1, 1}) keys.findViewWithTag(k).performClick();
        assertLocked();
        for (int k : new int[]{1, 2, 3, 4}) keys.findViewWithTag(k).performClick();
        // The PIN screen finishes on the right code, and the lock is expected to act on that
        // success when it resumes.
        assertTrue(pin.isFinishing());
        c.pause().resume();
        assertUnlocked(true, 1);
    }

    /** Pattern (app-open lock): shown when enabled; wrong keeps the lock, stored unlocks in place (sound off). */
    @Test
    public void patternUnlocks() {
        lockFrom(false);
        // Until pattern lock is enabled, the pattern button is hidden.
        assertEquals(View.GONE, c.get().findViewById(R.id.btnPattern).getVisibility());
        store.putBoolean("is_pattern_lock_enable_voice", true);
        // The stored pattern 012 is the cell ids 0, 1 and 2, the same ids drawPattern takes below,
        // so drawing 0 then 4 is wrong.
        store.putString("key_pattern_backup_code_voice", "012");
        store.putBoolean("is_lock_sound_enable", false);
        appOpenLock();
        c.get().findViewById(R.id.btnPattern).performClick();
        Activity pattern = Robolectric.buildActivity(PatternLockActivity.class, next(PatternLockActivity.class)).setup().get();
        onTop(PatternLockActivity.class);
        PatternLockView view = overlay().findViewById(R.id.patternLockView);
        TestHost.drawPattern(view, 0, 4);
        assertFalse(pattern.isFinishing());
        assertLocked();
        idle();
        TestHost.drawPattern(view, 0, 1, 2);
        assertTrue(pattern.isFinishing());
        c.pause().resume();
        assertUnlocked(false, 0);
    }

    /** Forgot: the security answer in any case unlocks; a wrong one says so. */
    @Test
    public void securityAnswerUnlocks() {
        store.putString("SECURITY_QUESTION_ANSWER", "Blue");
        lockFrom(true);
        c.get().findViewById(R.id.tvForgot).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(c.get()).getNextStartedActivityForResult();
        RecoveryPasscodeActivity rec = Robolectric.buildActivity(RecoveryPasscodeActivity.class, sent.intent).setup().get();
        ((EditText) rec.findViewById(R.id.etAnswer)).setText("red");
        rec.findViewById(R.id.btnSubmitAnswer).performClick();
        assertEquals(app.getString(R.string.recovery_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(rec.isFinishing());
        ((EditText) rec.findViewById(R.id.etAnswer)).setText("bLUE");
        rec.findViewById(R.id.btnSubmitAnswer).performClick();
        assertTrue(rec.isFinishing());
        // The recovery screen's result code is passed back to the lock as an activity result,
        // which should unlock it.
        shadowOf(c.get()).receiveResult(sent.intent, shadowOf(rec).getResultCode(), null);
        assertUnlocked(true, 1);
    }

    /** Back does nothing on the device lock; on the app-open lock it leaves the app. */
    @Test
    public void backOnlyLeavesAppOpenLock() {
        lockFrom(false);
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        appOpenLock();
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        assertFalse(MyApplication.isLockActive);
    }

    /** Preview from FirstActivity: the lock as set (date/time off, bg1), mic inert; back leaves. */
    @Test
    public void previewShowsLockAsSet() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isTimeDatePrefrenceChange", true).commit();
        Robolectric.buildActivity(FirstActivity.class).setup().get().findViewById(R.id.ivPreview).performClick();
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, next(PreviewActivity.class)).setup().get();
        assertEquals(View.GONE, p.findViewById(R.id.llDateTime).getVisibility());
        assertEquals(R.drawable.bg1, shadowOf(((ImageView) p.findViewById(R.id.ivLockBackground)).getDrawable()).getCreatedFromResId());
        p.findViewById(R.id.imgBtnRecording).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MyApplication.isLockActive);
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }
}
