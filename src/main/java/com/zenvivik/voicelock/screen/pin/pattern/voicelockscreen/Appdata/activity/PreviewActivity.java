package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity;

/**
 * The lock screen as it is set (background, date/time, keypad style, pattern button), without
 * unlocking anything. Back leaves it.
 */
public class PreviewActivity extends LockScreenAppActivity {

    @Override
    protected boolean isPreview() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
