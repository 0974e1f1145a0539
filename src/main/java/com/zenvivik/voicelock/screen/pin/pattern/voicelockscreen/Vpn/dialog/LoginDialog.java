/*
 * Inflates dialog_login, lets ButterKnife bind its two fields, fills them from the AppPreferences
 * keys carrier_id and host_url, and wraps the view in an alert dialog. Only the positive button
 * writes the fields back. Cancel has no listener, so it just closes.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Vpn.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import butterknife.ButterKnife;

/**
 * Carrier id and host URL of the VPN screen. OK keeps both in AppPreferences; a reopened dialog
 * shows them again.
 */
public class LoginDialog extends DialogFragment {

    // Set by LoginDialog_ViewBinding through ButterKnife.bind.
    EditText carrierIdEditText;
    EditText hostUrlEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login, null);
        // bind has to run before the setText calls below, because both fields are null until
        // ButterKnife sets them.
        ButterKnife.bind(this, view);
        // The variable is final so that the positive-button listener can use the same object. A
        // missing key reads as an empty string, so the first opening shows blank fields.
        final AppPreferences preferences = AppPreferences.getInstance(getActivity());
        carrierIdEditText.setText(preferences.getString("carrier_id", ""));
        hostUrlEditText.setText(preferences.getString("host_url", ""));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.vpn_login))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whatever the fields hold, empty text included, replaces the stored
                        // value.
                        preferences.putString("carrier_id", carrierIdEditText.getText().toString());
                        preferences.putString("host_url", hostUrlEditText.getText().toString());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .create();
    }
}
