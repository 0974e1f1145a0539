/*
 * Records a spoken phrase and saves it as the voice password. onCreate binds the views, builds the
 * recognizer and its intent, and reads the stored password from the "mic" preferences. A tap on
 * the mic goes through recordFirstVoice, which checks permission, and then startListening. Results
 * arrive either in onActivityResult (request code 50) or in onResults, and both paths fill
 * recognizedText; in change mode the first result must pass verifyVoicePassword. saveAndNext opens
 * the confirmation dialog, which writes recognizedText to "micKey" and may launch
 * SetBackupPinActivity. The listening flag is shared by all these steps and blocks a second
 * session while one is running.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockPermissionUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;
import com.skyfishjy.library.RippleBackground;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.util.ArrayList;

public class SetVoiceLockActivity extends Activity implements RecognitionListener {


    /**
     * Latest accepted phrase. An empty value means nothing has been accepted yet, so
     * showPassDialog shows the stored password instead and does not save anything.
     */
    private String recognizedText = "";
    private SpeechRecognizer speechRecognizer = null;
    private Intent recognizerIntent;
    private RippleBackground rippleBackground;
    private ImageView micButton;
    private TextView recordedVoiceText;
    private boolean settingsOpened = false;
    private TextView instructionText;
    /**
     * Set true in startListening. Cleared by onEndOfSpeech, onError, onResults, onPartialResults
     * or a successful code-50 result, which lets the next tap start a new session.
     */
    private boolean listening = false;
    /**
     * Read from the launching intent's "is_change_voice_password" extra; it is false when the
     * extra is absent.
     */
    private boolean isChangeVoicePassword;
    /**
     * Becomes true after the first result in change mode matches savedVoicePassword. From then on,
     * results are displayed as the new password instead of being verified.
     */
    private boolean voicePasswordMatched = false;
    /**
     * Read once in setupVoiceRecognition. It is the empty string when no voice password has been
     * stored yet.
     */
    private String savedVoicePassword;

    /**
     * Must run after setContentView and before setupVoiceRecognition, because
     * setupVoiceRecognition writes to instructionText.
     */
    private void bindViews() {
        micButton =
            findViewById(R.id.imgBtnRecording);
        recordedVoiceText =
                findViewById(R.id.tv_showing_recorded_voice_text);
        rippleBackground =
                findViewById(R.id.rippleEffect);
        instructionText = findViewById(R.id.tv_voicepass_instruction);

    }

    /**
     * Maps a SpeechRecognizer error code to the toast text shown by onError. Any code not listed,
     * for example ERROR_CLIENT or ERROR_RECOGNIZER_BUSY, gets the default retry message.
     * ERROR_SERVER is worded as a connectivity hint.
     */
    public static String getErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = "Didn't understand, Please try again";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "Please connect to internet";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = "No speech input";
                break;
            default:
                message = "Didn't understand, please try again.";
                break;
        }
        return message;
    }

    /**
     * openSettings true sends the user to the app-settings dialog instead of asking again. Only
     * "no" closes the activity. Below M the "yes" button does nothing.
     */
    private void showPermissionDialog(final boolean openSettings) {
        Builder builder = new Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.permission_necessary);
        builder.setMessage(R.string.record_audio_necessary_permission_message);
        builder.setPositiveButton(android.R.string.yes, new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (VERSION.SDK_INT < VERSION_CODES.M) {
                    return;
                }
                if (openSettings) {
                    showSettingsDialog();
                    return;
                }
                // Request code 1234 is not inspected afterwards; onRequestPermissionsResult
                // rechecks RECORD_AUDIO directly.
                requestPermissions(LockPermissionUtils.audioPermissions, 1234);
            }
        });
        builder.setNegativeButton(android.R.string.no, new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Creates one recognizer with this activity as its listener, and one intent that both launch
     * paths in startListening reuse. It also reads the change-mode flag and the stored password,
     * so it needs bindViews to have run first.
     */
    private void setupVoiceRecognition() {
        this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        this.speechRecognizer.setRecognitionListener(this);
        // These strings are the RecognizerIntent action and extras. The request asks for English,
        // uses the web-search language model and asks for at most one candidate.
        this.recognizerIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        this.recognizerIntent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", "en");
        this.recognizerIntent.putExtra("calling_package", getPackageName());
        this.recognizerIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "web_search");
        this.recognizerIntent.putExtra("android.speech.extra.MAX_RESULTS", 1);
        LockUtils.setArialFontById(this, R.id.tv_voicepass_instruction);
        LockUtils.setArialFontById(this, R.id.tv_showing_recorded_voice_text);
        // Change mode makes the instruction ask for the old phrase first; in that mode every
        // result is checked by verifyVoicePassword until one matches.
        this.isChangeVoicePassword = getIntent().getBooleanExtra("is_change_voice_password", false);
        Log.d("isChangeVoicePassword", "init: " + this.isChangeVoicePassword);
        this.savedVoicePassword = getSharedPreferences("mic", MODE_PRIVATE).getString("micKey", "");
        if (this.isChangeVoicePassword) {
            this.instructionText.setText("Tap on MIC\n conform old voice password to create new voice password");
        } else {
            this.instructionText.setText("Tap on MIC\nto record voice password");
        }
    }

    /**
     * Build.DEVICE is the device codename. recordFirstVoice compares it against a single
     * unsupported device.
     */
    private String getDeviceName() {
        String deviceName = Build.DEVICE;
        Log.d("DeviceName", "getDeviceName: "+deviceName);
        return deviceName;
    }

    private void onSetupDone() {
    }

    /**
     * Not cancelable, so the user must choose Settings or Exit. Exit finishes this activity.
     */
    private void showSettingsDialog() {
        Builder builder = new Builder(this, R.style.MyAlertDialogAppCompatStyle);
        builder.setTitle("Necessary permission");
        builder.setCancelable(false);
        builder.setMessage("Allow Required Permission");
        builder.setPositiveButton("settings", new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                openAppSettings();
            }
        });
        builder.setNegativeButton("Exit", new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Request code 111 brings control back to onActivityResult, which rechecks RECORD_AUDIO once
     * the user leaves the settings page.
     */
    private void openAppSettings() {
        this.settingsOpened = true;
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
        intent.addCategory("android.intent.category.DEFAULT");
        startActivityForResult(intent, 111);
    }

    /**
     * With a recognizer activity on the device it is launched with request code 50; otherwise
     * speechRecognizer listens in place and reports through the RecognitionListener methods.
     * listening is set first so that recordFirstVoice ignores taps while a session is running.
     * A launch that throws puts the mic back to idle.
     */
    private void startListening() {
        try {
            this.listening =true;
            // A count of zero means no activity handles RECOGNIZE_SPEECH. In that case the
            // in-place SpeechRecognizer is used instead of an external activity.
            if (getApplicationContext().getPackageManager().queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size() != 0) {
                startActivityForResult(this.recognizerIntent, 50);
                micButton.setImageResource(R.drawable.mike);
                rippleBackground.startRippleAnimation();
                Toast.makeText(this, "Please speak something to Record..", Toast.LENGTH_SHORT).show();
                return;
            }
            this.speechRecognizer.startListening(this.recognizerIntent);
            micButton.setImageResource(R.drawable.mike);
            rippleBackground.startRippleAnimation();
            Toast.makeText(this, "Please speak something to Record..", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Puts the mic icon and ripple back to idle and clears listening, so a failed launch
            // does not block later taps.
            onEndOfSpeech();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is SetBackupPinActivity, started from the pass dialog. Whatever it
        // returns, this activity finishes with RESULT_OK.
        if (requestCode == 0) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 111 && VERSION.SDK_INT >= VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED) {
                showSettingsDialog();
            } else if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                startListening();
            }
        }
        // Recognizer results are read only when the launch returned RESULT_OK; a cancelled session
        // leaves recognizedText unchanged and only puts the mic back to idle.
        if (resultCode == RESULT_OK && requestCode == 50) {
            // The recognizer activity returns its candidates under RecognizerIntent.EXTRA_RESULTS.
            // Only the first candidate is used, matching MAX_RESULTS of 1.
            ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (stringArrayListExtra.size() > 0) {
                this.listening=false;
                micButton.setImageResource( R.drawable.logo_splash);
                rippleBackground.stopRippleAnimation();
                this.recognizedText = stringArrayListExtra.get(0);
            }
            // In change mode, a result that arrives before a successful match goes to verification
            // and is not displayed. After a match, the same path shows the phrase as the new
            // password.
            if (this.isChangeVoicePassword) {
                if (!this.voicePasswordMatched) {
                    verifyVoicePassword();
                    return;
                }
            }
            this.recordedVoiceText.setText("Voice Password : " + this.recognizedText);

        } else if (requestCode == 50) {
            onEndOfSpeech();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_first_voice);
        // Fullscreen is applied after setContentView. bindViews and setupVoiceRecognition then
        // rely on the inflated layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bindViews();
        setupVoiceRecognition();
        onSetupDone();
    }

    public void onBeginningOfSpeech() {
    }

    public void onBufferReceived(byte[] buffer) {
    }

    /**
     * Also called from startListening's catch block and from cancelled code-50 results, so that
     * the UI returns to idle on every end path.
     */
    public void onEndOfSpeech() {
        this.listening=false;
        micButton.setImageResource( R.drawable.logo_splash);
        rippleBackground.stopRippleAnimation();
    }

    /**
     * Shows the text from getErrorMessage and resets the mic. recognizedText is left unchanged, so
     * a phrase accepted earlier is kept.
     */
    public void onError(int errorCode) {
        this.listening =false;
        Toast.makeText(this, getErrorMessage(errorCode), Toast.LENGTH_SHORT).show();
        micButton.setImageResource( R.drawable.logo_splash);
        rippleBackground.stopRippleAnimation();

        Log.d("Tag123", "PWD=>[hidden]");

    }

    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Only clears listening; partial text is not used.
     */
    public void onPartialResults(Bundle bundle) {
        this.listening=false;
    }

    public void onPause() {
        super.onPause();
    }

    public void onReadyForSpeech(Bundle bundle) {
    }

    /**
     * Runs for any request code. If RECORD_AUDIO is granted, listening starts at once. If the
     * system would still show a rationale, the dialog asks again (openSettings false). Otherwise
     * the dialog points to app settings (openSettings true).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            return;
        }
        if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            startListening();
            return;
        }
        // Defaults to pointing at app settings. Only a pending rationale switches the dialog to
        // asking again.
        boolean openSettings = true;
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
                openSettings = false;
            }
        } else if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            openSettings = false;
        }
        showPermissionDialog(openSettings);
    }

    /**
     * Result path for the in-place recognizer. "results_recognition" is
     * SpeechRecognizer.RESULTS_RECOGNITION, and the handling matches the code-50 branch of
     * onActivityResult.
     */
    public void onResults(Bundle bundle) {
        this.listening =false;
        ArrayList<String> stringArrayList = bundle.getStringArrayList("results_recognition");
        if (stringArrayList.size() > 0) {
            this.recognizedText = stringArrayList.get(0);
        }
        if (this.isChangeVoicePassword) {
            if (!this.voicePasswordMatched) {
                verifyVoicePassword();
                return;
            }
        }
        this.recordedVoiceText.setText("Voice Password : " + this.recognizedText);
    }

    public void onRmsChanged(float rmsdB) {
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Handles a mic tap. On the "j2lte" device it only shows the not-supported message. Otherwise,
     * taps are ignored while listening. On Android M and later without RECORD_AUDIO, it asks for
     * the permission through LockPermissionUtils and returns without listening.
     */
    public void recordFirstVoice(View view) {
        try {
            String n = getDeviceName();
            if (n.equalsIgnoreCase("j2lte")){
                Toast.makeText(this, getResources().getString(R.string.voice_lock_not_support_msg), Toast.LENGTH_LONG).show();
            } else {
                if (!listening) {
                        if (VERSION.SDK_INT >= VERSION_CODES.M) {
                            int permission = checkSelfPermission("android.permission.RECORD_AUDIO");
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                LockPermissionUtils.requestAudioPermission(this);
                                return;
                            }
                        }
                        startListening();
                }
            }
        }catch (Exception e){
            Log.d("Tag", "Error=>" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Builds the confirmation dialog. The dialog shows the voice password and either the stored
     * backup PIN or the default one it writes.
     */
    private void showPassDialog() {

        // Shows the newly recognized phrase if there is one. Otherwise it shows the stored one, or
        // "hello" when "micKey" is unset.
        String voicePassword = this.recognizedText.isEmpty()
                ? getSharedPreferences("mic", MODE_PRIVATE).getString("micKey", "hello")
                : this.recognizedText;
        final Dialog dialog = new Dialog(SetVoiceLockActivity.this, R.style.AppAlertDialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pass_dialog);
        TextView strText = dialog.findViewById(R.id.tv_done_pass);
        StringBuilder password = new StringBuilder();
        password.append("Your voice password is : ");
        password.append(voicePassword);
        final boolean isPinSet;
        // The literal string "null" marks a missing backup PIN. In that case "1234" is stored as
        // the default, and the button becomes "Set Pin".
        if (AppPreferences.getInstance(getApplicationContext()).getString("backup_code","null").equals("null")){
            isPinSet = false;
            AppPreferences.getInstance(SetVoiceLockActivity.this).putString("backup_code","1234");
            password.append("\nYour default pin is : 1234");
        } else {
            isPinSet = true;
            password.append("\n\n Your pin is : ");
            password.append(AppPreferences.getInstance(getApplicationContext()).getString("backup_code","null"));
        }
        password.append("\n\n You can change your voice or pin or pattern from given options.");
        strText.setText(password);
        final TextView okButton = dialog.findViewById(R.id.btn_done_pass);
        if (isPinSet){
            okButton.setText("OK");
        } else {
            okButton.setText("Set Pin");
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button label decides the action. "OK" finishes; "Set Pin" starts
                // SetBackupPinActivity with request code 0, and its return finishes this activity
                // in onActivityResult.
                if (okButton.getText().equals("OK")) {
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_set_password_message), Toast.LENGTH_SHORT).show();
                    startActivityForResult(new Intent(SetVoiceLockActivity.this, SetBackupPinActivity.class), 0);
                }
                dialog.dismiss();

                Log.d("VoiceLockPass", "onClick: [hidden]");
                // Saves only when a phrase was recognized in this session, so a cancelled or
                // failed verification leaves "micKey" as it was. commit writes synchronously
                // before the handler returns.
                if (!recognizedText.isEmpty()) {
                    AppPreferences.getInstance(SetVoiceLockActivity.this).putBoolean("IS_DEFAULT_VOICE_CHANGE", true);
                    Editor editor =
                            getSharedPreferences("mic", MODE_PRIVATE).edit();
                    editor.putString("micKey", recognizedText);
                    editor.commit();

                }

            }
        });
        dialog.show();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int deviceHeight = display.getHeight();
        // Sizes the dialog to six sevenths of the display width and two thirds of its height. For
        // example, 1080 by 1920 gives 925 by 1280. The size is set after show so that it applies
        // to the shown window.
        dialog.getWindow().setLayout((display.getWidth() * 6) / 7, (int) (deviceHeight / 1.5d));
    }

    /**
     * Tap handler for the save control. It opens the dialog whether or not a phrase has been
     * recognized yet.
     */
    public void saveAndNext(View view) {
        showPassDialog();
    }

    /**
     * The comparison ignores case. On a match the flag stays true, so later results are shown as
     * the new password. On a mismatch the phrase is dropped, so Save keeps the stored password,
     * and the next result is verified again.
     */
    private void verifyVoicePassword() {
        // Example: a stored "open sesame" matches a spoken "Open Sesame".
        if (this.savedVoicePassword.equalsIgnoreCase(this.recognizedText)) {
            this.voicePasswordMatched = true;
            this.instructionText.setText("Tap on MIC\nto record voice password");
            return;
        }
        this.recognizedText = "";
        this.instructionText.setText(getResources().getString(R.string.wrong_voice_password));
    }
}
