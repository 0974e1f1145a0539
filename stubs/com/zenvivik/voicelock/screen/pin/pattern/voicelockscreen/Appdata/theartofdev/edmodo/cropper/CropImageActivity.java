// Stand-in for an image cropper library's crop screen (not served): shows the centred crop of the
// picked picture; its button writes it as JPEG to the cache folder and returns its Uri (RESULT_OK),
// or result 204 with the error.
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            cropped = crop((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE), getIntent().getBooleanExtra(CropImage.EXTRA_SQUARE, false));
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(cropped);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * Writes the crop to cacheDir/crop_<time>.jpg and returns its file Uri.
     */
    private void saveAndFinish() {
        try {
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            Intent data = new Intent();
            data.putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file));
            setResult(RESULT_OK, data);
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_ERROR, e);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }

    /**
     * Decodes the picture (scaled down by powers of two to at most 2048 px a side) and cuts out
     * the largest centred part in the wanted shape: a square, or the screen's width:height.
     */
    private Bitmap crop(Uri source, boolean square) throws IOException {
        if (source == null) {
            throw new IOException("No picture to crop");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > 2048 || options.outHeight / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float ratio = square ? 1f : (float) metrics.widthPixels / metrics.heightPixels;
        int width = bitmap.getWidth();
        int height = Math.max(1, Math.round(width / ratio));
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
            width = Math.max(1, Math.round(height * ratio));
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open " + source);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
