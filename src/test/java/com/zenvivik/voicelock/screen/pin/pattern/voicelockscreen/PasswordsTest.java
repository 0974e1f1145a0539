/*
 * Drives the voice password, backup PIN and pattern screens under Robolectric as a user would.
 * Each flow starts from a freshly built FirstActivity button and follows the started intent into
 * the target screen. It then taps keys, draws cells or fakes speech results, and checks
 * AppPreferences, the mic preferences file, toasts and on-screen text. Lock-screen cases instead
 * mark the device locked, fake the running task and work on a window added to the window manager.
 * Stored preferences and the static LockUtils.lastCheckTime carry from step to step, so each
 * assertion depends on the order of the taps and draws before it.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.skyfishjy.library.RippleBackground;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.*;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.patternlock.*;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {
    /**
     * Preference keys for the stored pattern, kept as a digit string, and for its enabled flag.
     */
    private static final String PAT = "key_pattern_backup_code_voice", ON = "is_pattern_lock_enable_voice";
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        // lastCheckTime is static, and a lock-screen lockout pushes it about 30 seconds ahead;
        // zeroing it stops one test's lockout from leaking into the next.
        LockUtils.lastCheckTime = 0;
    }

    /**
     * Consumes the next activity intent started by from and checks that it targets type. It then
     * builds type from that same intent, so successive calls take the queued intents in order.
     */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A new FirstActivity is built on each call, so the screen reached follows the current
     * preferences: with a pattern already stored, the pattern button leads to
     * ChangePatternLockActivity instead of PatternLockActivity.
     */
    private Activity fromFirst(int button, Class<? extends Activity> type) {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(button).performClick();
        return open(first, type);
    }

    /**
     * Sets ISLOCKED, reports type as the top activity of the single running task, and launches
     * type with the boolean extra set; callers pass lock_screen for the PIN screen and
     * is_lock_screen for the pattern screen.
     */
    private <T extends Activity> ActivityController<T> lockScreen(Class<T> type, String extra) {
        prefs.putBoolean("ISLOCKED", true);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        task.topActivity = new ComponentName(app, type);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra(extra, true)).setup();
    }

    /**
     * Lock screens show their UI in views added straight to the window manager, so lock-screen
     * tests look for the keypad or pattern here rather than in the decor view.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String shown(View root) {
        return text(root, R.id.txtDisplay);
    }

    /**
     * The voice phrase lives in a separate preferences file named mic, not in AppPreferences; an
     * empty string means none is stored.
     */
    private String mic() {
        return app.getSharedPreferences("mic", 0).getString("micKey", "");
    }

    private static String heard(Activity voice) {
        return text(root(voice), R.id.tv_showing_recorded_voice_text);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Clicks keypad buttons by Integer tag in the given order. Tags 1 to 9 enter those digits, 11
     * enters 0 and 12 submits, so 1, 2, 3, 11, 12 enters 1230.
     */
    private static void keys(View root, int... tags) {
        ViewGroup pad = root.findViewById(R.id.keyContainer);
        for (int tag : tags) {
            pad.findViewWithTag(tag).performClick();
        }
    }

    /**
     * Cell ids are stored as drawn: drawing 0, 1, 2, 5 and confirming it saves the string 0125.
     */
    private static void draw(View root, int... ids) {
        TestHost.drawPattern(root.findViewById(R.id.patternLockView), ids);
    }

    private static void next(View root) {
        root.findViewById(R.id.linNext).performClick();
    }

    /**
     * Clicks the first view showing the save label. It checks that the confirm button of the
     * dialog that opens reads label (Set Pin after a first recording, OK when changing a phrase)
     * before clicking it.
     */
    private void save(Activity voice, String label) {
        ArrayList<View> found = new ArrayList<>();
        root(voice).findViewsWithText(found, s(R.string.label_save), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        TextView ok = ShadowDialog.getLatestDialog().findViewById(R.id.btn_done_pass);
        assertEquals(label, ok.getText().toString());
        ok.performClick();
    }

    /**
     * Registers a fake activity for RECOGNIZE_SPEECH so the voice screen launches a recognizer
     * activity for result; without it the screen listens through SpeechRecognizer.
     */
    private void addRecognizer() {
        ComponentName rec = new ComponentName("rec", "rec.Recognizer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(rec);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(rec, new IntentFilter("android.speech.action.RECOGNIZE_SPEECH"));
    }

    /**
     * Answers the pending recognizer launch, which must use request code 50, with RESULT_OK and
     * phrase as the only entry of the standard results extra.
     */
    private static void hear(Activity voice, String phrase) {
        ShadowActivity.IntentForResult rec = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals(50, rec.requestCode);
        shadowOf(voice).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList(phrase))));
    }

    /**
     * Needs RECORD_AUDIO already granted and a recognizer activity registered; otherwise the click
     * queues a permission request or uses SpeechRecognizer, and hear finds no launch.
     */
    private static void say(Activity voice, String phrase) {
        voice.findViewById(R.id.imgBtnRecording).performClick();
        hear(voice, phrase);
    }

    @Test
    public void voicePasswordAsksMicThenRecordsAndSavesWithDefaultPin() {
        addRecognizer();
        Activity voice = fromFirst(R.id.btnSetVoiceLock, SetVoiceLockActivity.class);
        RippleBackground ripple = voice.findViewById(R.id.rippleEffect);
        voice.findViewById(R.id.imgBtnRecording).performClick();
        assertEquals(RECORD_AUDIO, shadowOf(voice).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // Robolectric does not deliver the permission callback after a grant, so the test calls
        // it; once it arrives, listening starts and the ripple runs.
        voice.onRequestPermissionsResult(1234, new String[]{RECORD_AUDIO}, new int[]{0});
        assertTrue(ripple.isRippleAnimationRunning());
        hear(voice, "open sesame");
        assertEquals("Voice Password : open sesame", heard(voice));
        assertFalse(ripple.isRippleAnimationRunning());
        save(voice, "Set Pin");
        assertEquals("open sesame", mic());
        // On a first save the backup PIN defaults to 1234, and the backup PIN screen is started
        // for result.
        assertEquals("1234", prefs.getString("backup_code", ""));
        assertEquals(SetBackupPinActivity.class.getName(), shadowOf(voice).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void voiceFallsBackToSpeechRecognizerAndShowsItsError() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        Activity voice = fromFirst(R.id.btnSetVoiceLock, SetVoiceLockActivity.class);
        voice.findViewById(R.id.imgBtnRecording).performClick();
        // With no recognizer activity registered, nothing is launched and SpeechRecognizer is used
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowSpeechRecognizer rec = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", rec.getLastRecognizerIntent().getAction());
        // A recognizer error appears as a toast; tapping again starts a new listen so results can
        // arrive.
        rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("Network error", getTextOfLatestToast());
        voice.findViewById(R.id.imgBtnRecording).performClick();
        Bundle bundle = new Bundle();
        // SpeechRecognizer reports matches under results_recognition, not under the activity extra
        // that hear uses.
        bundle.putStringArrayList("results_recognition", new ArrayList<>(Arrays.asList("open sesame")));
        rec.triggerOnResults(bundle);
        assertEquals("Voice Password : open sesame", heard(voice));
    }

    @Test
    public void voiceChangeChecksOldPhraseFirstAndOkCloses() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        addRecognizer();
        app.getSharedPreferences("mic", 0).edit().putString("micKey", "hello").commit();
        // With a stored phrase and the change flag set, the first utterance is checked against the
        // old phrase before any new one is accepted.
        prefs.putBoolean("IS_DEFAULT_VOICE_CHANGE", true);
        prefs.putString("backup_code", "5555");
        Activity voice = fromFirst(R.id.btnSetVoiceLock, SetVoiceLockActivity.class);
        say(voice, "goodbye");
        // goodbye does not match hello: the instruction shows the error, nothing is shown as
        // heard, and saving with OK keeps hello.
        assertEquals(s(R.string.wrong_voice_password), text(root(voice), R.id.tv_voicepass_instruction));
        assertEquals("", heard(voice));
        save(voice, "OK");
        assertEquals("hello", mic());
        voice = fromFirst(R.id.btnSetVoiceLock, SetVoiceLockActivity.class);
        voice.findViewById(R.id.imgBtnRecording).performClick();
        // A cancelled recognizer result stops the ripple and records nothing.
        shadowOf(voice).receiveResult(shadowOf(voice).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(((RippleBackground) voice.findViewById(R.id.rippleEffect)).isRippleAnimationRunning());
        // Hello matches the stored hello despite the capital, so the next utterance becomes the
        // new phrase.
        say(voice, "Hello");
        say(voice, "new phrase");
        assertEquals("Voice Password : new phrase", heard(voice));
        save(voice, "OK");
        assertTrue(voice.isFinishing());
        assertEquals("new phrase", mic());
        // Changing the phrase keeps the existing backup PIN instead of resetting it to 1234.
        assertEquals("5555", prefs.getString("backup_code", ""));
    }

    @Test
    public void backupPinEnteredTwiceIsSaved() {
        Activity pin = fromFirst(R.id.btnSetBackupPin, SetBackupPinActivity.class);
        View r = root(pin);
        keys(r, 1, 2, 3, 11, 12);
        assertEquals(s(R.string.re_enter_password), shown(r));
        keys(r, 1, 2, 3, 11, 12);
        assertEquals("1230", prefs.getString("backup_code", ""));
        // A saved PIN also sets preference to pin and marks IS_DEFAULT_PIN_CHANGE, under which the
        // next visit asks for the old PIN first.
        assertEquals("pin", prefs.getString("preference", ""));
        assertTrue(prefs.getBoolean("IS_DEFAULT_PIN_CHANGE", false));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void backupPinShortOrMismatchedEntryStartsAgain() {
        View r = root(fromFirst(R.id.btnSetBackupPin, SetBackupPinActivity.class));
        // A two-digit entry is rejected at submit.
        keys(r, 1, 2, 12);
        assertEquals(s(R.string.incorrect), getTextOfLatestToast());
        // 1234 followed by 4321 does not match: the prompt returns to creating a PIN, and
        // backup_code stays unset, as the null default shows.
        keys(r, 1, 2, 3, 4, 12, 4, 3, 2, 1, 12);
        assertEquals(s(R.string.incorrect), getTextOfLatestToast());
        assertEquals(s(R.string.create_password_4_8), shown(r));
        assertEquals("null", prefs.getString("backup_code", "null"));
    }

    @Test
    public void backupPinChangeAsksOldPinFirst() {
        prefs.putString("backup_code", "1111");
        prefs.putBoolean("IS_DEFAULT_PIN_CHANGE", true);
        View r = root(fromFirst(R.id.btnSetBackupPin, SetBackupPinActivity.class));
        assertEquals(s(R.string.enter_old_pin), shown(r));
        // A wrong old PIN only shows an error; the right one, 1111, moves on to a new PIN entered
        // twice.
        keys(r, 2, 2, 2, 2, 12);
        assertEquals(s(R.string.wrong_password), shown(r));
        keys(r, 1, 1, 1, 1, 12);
        assertEquals(s(R.string.enter_pin), shown(r));
        keys(r, 9, 9, 9, 9, 12, 9, 9, 9, 9, 12);
        assertEquals("9999", prefs.getString("backup_code", ""));
        assertEquals(s(R.string.pin_change_success), getTextOfLatestToast());
    }

    @Test
    public void lockScreenPinUnlocksAndLocksKeysFor30sAfterFiveWrong() {
        prefs.putString("backup_code", "4321");
        ActivityController<SetBackupPinActivity> controller = lockScreen(SetBackupPinActivity.class, "lock_screen");
        // Recreating must remove the first overlay window rather than leave it next to the new
        // one.
        View old = windows().get(0);
        controller.recreate();
        assertFalse(windows().contains(old));
        Activity pin = controller.get();
        View r = windows().get(0);
        // On the lock screen a four-digit entry is checked as soon as the fourth key is pressed,
        // without a submit key.
        keys(r, 1, 1, 1, 1);
        assertEquals(s(R.string.wrong_password), shown(r));
        // Sixteen more presses make four more wrong entries, five in all, which disables the keys
        // and sets lastCheckTime about 30 seconds ahead.
        keys(r, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        View one = r.findViewWithTag(1);
        assertFalse(one.isClickable());
        assertTrue(LockUtils.lastCheckTime > System.currentTimeMillis() + 29000);
        // Advancing the main looper past 30 seconds runs the delayed re-enable, which also resets
        // the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(one.isClickable());
        assertEquals(s(R.string.enter_password), shown(r));
        // Twenty presses are five more wrong entries, so the count restarted after the first
        // lockout.
        keys(r, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        assertFalse(one.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After the second lockout, the stored 4321 clears ISLOCKED, finishes the activity and
        // removes its window.
        keys(r, 4, 3, 2, 1);
        assertFalse(prefs.getBoolean("ISLOCKED", true));
        assertTrue(pin.isFinishing());
        assertFalse(windows().contains(r));
    }

    @Test
    public void patternDrawnTwiceIsSaved() {
        Activity p = fromFirst(R.id.btnSetPatternPin, PatternLockActivity.class);
        View r = root(p);
        draw(r, 0, 1, 2, 5);
        next(r);
        assertEquals(s(R.string.conform_new_pattern), shown(r));
        draw(r, 0, 1, 2, 5);
        next(r);
        assertEquals("0125", prefs.getString(PAT, ""));
        assertTrue(prefs.getBoolean(ON, false));
        assertEquals(s(R.string.pattern_lock_set_successFully), getTextOfLatestToast());
        assertTrue(p.isFinishing());
    }

    @Test
    public void patternNeedsDrawingAndAMatchingConfirm() {
        View r = root(fromFirst(R.id.btnSetPatternPin, PatternLockActivity.class));
        // Pressing next with nothing drawn only shows a toast and keeps the step.
        next(r);
        assertEquals("Draw pattern first", getTextOfLatestToast());
        draw(r, 0, 1, 2);
        next(r);
        // 0, 3, 6 differs from the first draw 0, 1, 2, so confirming fails and nothing is stored.
        draw(r, 0, 3, 6);
        next(r);
        assertEquals(s(R.string.wrong_pattern), shown(r));
        assertEquals("", prefs.getString(PAT, ""));
    }

    @Test
    public void patternChangeTogglesLockAndChecksOldPattern() {
        prefs.putString(PAT, "012");
        prefs.putBoolean(ON, true);
        Activity c = fromFirst(R.id.btnSetPatternPin, ChangePatternLockActivity.class);
        ToggleButton toggle = c.findViewById(R.id.tbPatternStatus);
        assertTrue(toggle.isChecked());
        // Each toggle writes the enabled flag at once, with no pattern check.
        toggle.performClick();
        assertFalse(toggle.isChecked() || prefs.getBoolean(ON, true));
        toggle.performClick();
        assertTrue(toggle.isChecked() && prefs.getBoolean(ON, false));
        // The change button opens PatternLockActivity, which asks for the old pattern 012 before a
        // new one can be drawn.
        c.findViewById(R.id.ivChangePattern).performClick();
        View r = root(open(c, PatternLockActivity.class));
        assertEquals(s(R.string.enter_old_pattern), shown(r));
        draw(r, 3, 4, 5);
        next(r);
        assertEquals(s(R.string.wrong_pattern), shown(r));
        draw(r, 0, 1, 2);
        next(r);
        assertEquals(s(R.string.create_new_pattern_pattern), shown(r));
        // The new pattern is drawn once to create it and once to confirm it.
        for (int i = 0; i < 2; i++) {
            draw(r, 6, 7, 8);
            next(r);
        }
        assertEquals("678", prefs.getString(PAT, ""));
        assertEquals(s(R.string.pattern_change_success), getTextOfLatestToast());
    }

    @Test
    public void lockScreenPatternUnlocksAndLocksOutAfterFiveWrong() {
        prefs.putString(PAT, "0125");
        ActivityController<PatternLockActivity> controller = lockScreen(PatternLockActivity.class, "is_lock_screen");
        View old = windows().get(0);
        controller.recreate();
        assertFalse(windows().contains(old));
        Activity p = controller.get();
        View r = windows().get(0);
        for (int round = 0; round < 2; round++) {
            // Here each draw is checked when it ends, without next; five wrong draws start a
            // lockout.
            for (int i = 0; i < 5; i++) {
                draw(r, 3, 4, 5);
                assertEquals(s(R.string.wrong_pattern), shown(r));
            }
            assertTrue(LockUtils.lastCheckTime > System.currentTimeMillis() + 29000);
            // During the lockout even the correct 0125 leaves ISLOCKED set.
            draw(r, 0, 1, 2, 5);
            assertTrue(prefs.getBoolean("ISLOCKED", false));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            // Zeroing lastCheckTime ends the lockout without relying on the clock; the second
            // round shows that the wrong-draw count restarted.
            LockUtils.lastCheckTime = 0;
        }
        // The correct pattern now unlocks, finishes the activity and removes its overlay window.
        draw(r, 0, 1, 2, 5);
        assertFalse(prefs.getBoolean("ISLOCKED", true));
        assertTrue(p.isFinishing());
        assertFalse(windows().contains(r));
    }
}
