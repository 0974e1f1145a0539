/*
 * Watches phone-state broadcasts so the lock screen can reopen once a call ends. onReceive maps
 * the "state" extra to a TelephonyManager call-state constant and passes both to handleCallState.
 * handleCallState keeps the call sequence in the static lastCallState and callInProgress, so the
 * sequence survives across the receiver instances that separate broadcasts may use. A ringing
 * state also sends a "PhoneStateLocalBroadcast" intent with isCallReceived set to true.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.LockScreenAppActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission.OverlayPermissionUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;

public class PhoneCallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts at IDLE, so an IDLE broadcast before any other state is dropped as a repeat.
     */
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    public static boolean callInProgress = false;
    private String cActiveKey;
    SharedPreferences prefs;

    /**
     * Uses the broadcast's context. FLAG_ACTIVITY_NEW_TASK is required because that context is not
     * an activity. Failures are printed and swallowed.
     */
    private void launchLockScreen(Context context) {
        try {
            Intent intent = new Intent(context, LockScreenAppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeated broadcasts of the same state are ignored. Returning to IDLE after a call that rang
     * reopens the lock screen. This needs locking to be active, ISLOCKED to be set and
     * OverlayPermissionUtils.canDrawOverlays to return true.
     */
    private void handleCallState(Context context, String state, int callState) {

        if (lastCallState != callState) {
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                // Trace of an answered call: RINGING sets the flag, OFFHOOK after RINGING keeps
                // it, and IDLE clears it and may relaunch. An unanswered ring, RINGING then IDLE,
                // also relaunches.
                if (callInProgress) {
                    callInProgress = false;
                    if (cActiveKey.equalsIgnoreCase("active")) {
                        boolean isLocked = AppPreferences.getInstance(context).getBoolean("ISLOCKED", false);
                        if (isLocked && OverlayPermissionUtils.canDrawOverlays(context)) {
                            launchLockScreen(context);
                        }
                    }
                }

            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Log.d("CallHandleBroadcastRece", "handelCallReceiver : Call Received And Pickup");
                // OFFHOOK not preceded by RINGING is an outgoing call, so its end reopens nothing.
                if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                    callInProgress = false;
                } else {
                    callInProgress = true;
                }

            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.d("CallHandleBroadcastRece", "handelCallReceiver: Call Received");

                callInProgress = true;
                broadcastCallReceived(context, true);
            }
            // Recorded only when the state changes, which is what lets repeats be skipped.
            lastCallState = callState;
        }
    }

    private void broadcastCallReceived(Context context, boolean callReceived) {
        Intent intent = new Intent("PhoneStateLocalBroadcast");
        intent.putExtra("isCallReceived", callReceived);
        // Sent through Context.sendBroadcast under a plain action string, so any registered
        // receiver for that action gets it.
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CallHandleBroadcastRece", "onReceive: " + intent.getAction());
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Refreshed on every broadcast before handleCallState reads cActiveKey, so a change to
        // "activekey" applies to the next call.
        cActiveKey = prefs.getString("activekey", "");
        // Expects extras with a "state" value. An unrecognised state leaves callState at 0, which
        // equals CALL_STATE_IDLE. An outgoing-call broadcast carries no state and is ignored.
        String state = intent.getExtras().getString("state");
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            return;
        }
        int callState = 0;
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            callState = TelephonyManager.CALL_STATE_IDLE;
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        }
        handleCallState(context, state, callState);
    }
}
