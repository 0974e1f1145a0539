/*
 * newInstance packs a path and an optional Uri into the arguments. onCreateView reads them back
 * and previews the Uri when there is one, or else the file at path. The button stores path as
 * "lockbg". For a Uri the copy must succeed before the preference is written, so a copy that
 * throws leaves "lockbg" unchanged. Because the lock screen keys its picture on the file's
 * modification time, rewriting the same path still shows the new picture.
 */
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a theme picture (a downloaded file) or a cropped gallery picture (a Uri), and sets it as
 * the lock background ("lockbg"). A gallery picture is first copied to the path the caller gives
 * (the gallery folder's tempGalleryImage.jpg).
 */
public class ThemeBottomSheet extends DialogFragment {

    private String path;
    private Uri uri;

    /**
     * path is needed in both cases, as the preview file or the copy target and as the stored
     * value; uri may be null.
     */
    public static ThemeBottomSheet newInstance(String path, Uri uri) {
        ThemeBottomSheet sheet = new ThemeBottomSheet();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putParcelable("uri", uri);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The values are read from the arguments, which the fragment keeps across recreation,
        // rather than from fields set by newInstance.
        path = getArguments().getString("path");
        uri = getArguments().getParcelable("uri");
        View view = inflater.inflate(R.layout.dialog_theme_sheet, container, false);
        ImageView preview = view.findViewById(R.id.ivThemePreview);
        Button setButton = view.findViewById(R.id.btnSetLockBackground);
        // A Uri takes priority over path for the preview.
        if (uri != null) {
            preview.setImageURI(uri);
        } else {
            Glide.with(this).load(new File(path)).into(preview);
        }
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsLockBackground();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shown at the bottom, full width, like a sheet.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    private void setAsLockBackground() {
        Context context = requireContext();
        if (uri != null) {
            try {
                // The copy overwrites the file at path, so the stored path can stay the same from
                // one gallery pick to the next.
                copy(context, uri, new File(path));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.theme_copy_failed), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The same path is stored for a downloaded file and for a copied gallery picture.
        AppPreferences.getInstance(context).putString("lockbg", path);
        Toast.makeText(context, getResources().getString(R.string.theme_background_set), Toast.LENGTH_SHORT).show();
        dismiss();
    }

    private static void copy(Context context, Uri from, File to) throws IOException {
        // ContentResolver.openInputStream can return null, so null is treated as a failed copy.
        InputStream in = context.getContentResolver().openInputStream(from);
        if (in == null) {
            throw new IOException("Cannot open " + from);
        }
        // FileOutputStream replaces any existing content of the target file.
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1, writing only the bytes actually read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
