/*
 * One screen serves two jobs, chosen by the intent extra: set mode writes the answer, and check
 * mode compares against it. The caller learns of success only from RESULT_OK. A wrong answer
 * clears the field and keeps the screen open, and leaving by Back returns the default
 * RESULT_CANCELED.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

/**
 * The security answer. With "is_set_security_question" (FirstActivity, request 1001) it keeps a
 * non-empty answer; without it (the lock screen's forgot link) it checks the answer, ignoring
 * case. Either success ends with RESULT_OK.
 */
public class RecoveryPasscodeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView hintText;
    private EditText answerInput;
    private Button submitButton;
    private boolean isSetMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_passcode);
        // The extra defaults to false, so a launch without it, as from the lock screen's forgot
        // link, checks the answer.
        isSetMode = getIntent().getBooleanExtra("is_set_security_question", false);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.recovery_passcode));
        hintText = findViewById(R.id.tvRecoveryHint);
        answerInput = findViewById(R.id.etAnswer);
        submitButton = findViewById(R.id.btnSubmitAnswer);
        hintText.setText(getResources().getString(isSetMode ? R.string.recovery_set_hint : R.string.recovery_check_hint));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // The answer is trimmed both when set and when checked, so "  Blue " is stored and matched
        // as "Blue".
        String answer = answerInput.getText().toString().trim();
        AppPreferences preferences = AppPreferences.getInstance(this);
        if (isSetMode) {
            // An empty answer is refused in set mode, so an empty answer is never stored by this
            // screen.
            if (answer.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.recovery_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            preferences.putString("SECURITY_QUESTION_ANSWER", answer);
            setResult(RESULT_OK);
            finish();
        } else if (!answer.isEmpty() && answer.equalsIgnoreCase(preferences.getString("SECURITY_QUESTION_ANSWER", ""))) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The field is cleared for the next try, and the screen stays open without a result.
            answerInput.setText("");
            Toast.makeText(this, getResources().getString(R.string.recovery_wrong), Toast.LENGTH_SHORT).show();
        }
    }
}
