/*
 * Runs one camera round trip. onCreate asks the camera app for a picture, and onActivityResult
 * writes the returned bitmap as a JPEG under the app's files directory. It then reports success or
 * cancellation to whichever activity started it, and the caller names the file through the
 * file_name extra.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Asks the device's camera app for a photo and saves it as files/avatar/<file_name>.jpg, where the
 * gallery pick saves too; finishes with RESULT_OK, or RESULT_CANCELED without a photo.
 */
public class CustomCameraActivity extends Activity {
    private static final int CAPTURE_REQUEST_ID = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation: after a restore the capture request is already out, and asking
        // again would open a second camera screen.
        if (savedInstanceState == null) startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int result = RESULT_CANCELED;
        // A cancelled capture, a missing result intent or a missing data extra each give null,
        // which leaves the result as RESULT_CANCELED.
        Bitmap photo = (resultCode == RESULT_OK && data != null) ? (Bitmap) data.getParcelableExtra("data") : null;
        if (photo != null) {
            File dir = new File(getFilesDir(), "avatar");
            // The boolean result is ignored; if the directory can't be made, opening the stream
            // below throws and the catch handles it.
            dir.mkdirs();
            // With no file_name extra, string concatenation names the file null.jpg.
            try (OutputStream out = new FileOutputStream(new File(dir, getIntent().getStringExtra("file_name") + ".jpg"))) {
                // Quality 100 is the highest JPEG setting; RESULT_OK is set only after compress
                // returns without throwing.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                result = RESULT_OK;
            } catch (Exception e) {
                Debug.show_debug("CustomCameraActivity save failed e: " + e);
            }
        }
        setResult(result);
        finish();
    }
}
