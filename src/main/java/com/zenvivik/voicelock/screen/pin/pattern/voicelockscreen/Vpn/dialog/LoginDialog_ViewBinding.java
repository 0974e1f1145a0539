/*
 * Fills and clears the two EditText fields of a LoginDialog. The constructor looks up the views by
 * id in the given source view, and unbind nulls them so the dialog no longer holds them.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.dialog;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

public class LoginDialog_ViewBinding implements Unbinder {
    private LoginDialog target;

    public LoginDialog_ViewBinding(LoginDialog target, View source) {
        this.target = target;
        target.carrierIdEditText = Utils.findRequiredViewAsType(source, R.id.carried, "field 'carrierIdEditText'", EditText.class);
        target.hostUrlEditText = Utils.findRequiredViewAsType(source, R.id.hostid, "field 'hostUrlEditText'", EditText.class);
    }

    @Override
    public void unbind() {
        LoginDialog target = this.target;
        // unbind may run only once, because target is cleared on the first call and a second call
        // throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.carrierIdEditText = null;
        target.hostUrlEditText = null;
    }
}
