// Stand-in for an image cropper library (not served), in the package the app names: opens
// CropImageActivity for request code 203 and reads its answer.
package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_SQUARE = "crop_square";
    static final String EXTRA_RESULT = "crop_result";
    static final String EXTRA_ERROR = "crop_error";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The answer of CropImageActivity; an empty one when there is no intent.
     */
    public static ActivityResult getActivityResult(Intent intent) {
        if (intent == null) {
            return new ActivityResult(null, null);
        }
        return new ActivityResult((Uri) intent.getParcelableExtra(EXTRA_RESULT), (Exception) intent.getSerializableExtra(EXTRA_ERROR));
    }

    public static class ActivityBuilder {
        private final Uri source;
        private boolean square = false;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * true: a centred square crop; false: a centred crop in the screen's shape.
         */
        public ActivityBuilder a(boolean square) {
            this.square = square;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_SQUARE, square);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
