package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picture permissions, avatar from the gallery and from the camera. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    private RunnerActivity game;

    @Before
    public void setUp() {
        game = Start.launch().get();
        Events.clear();
    }

    @Test
    public void permissionsAnswerAndAskOnlyWhenNotGranted() throws Exception {
        assertEquals(-1.0, Start.call("ImagePicker.ImagePicker_CheckReadStoragePermission"));
        assertEquals(-1.0, Start.call("ImagePicker.ImagePicker_CheckWriteStoragePermission"));
        assertEquals(-1.0, Start.call("ImagePicker.ImagePicker_CheckCameraPermission"));
        Start.call("ImagePicker.ImagePicker_RequestReadStoragePermission");
        assertEquals(ImagePicker.READ_STORAGE_PERMISSION_REQUEST_ID, shadowOf(game).getLastRequestedPermission().requestCode);
        answerPermission(0);
        Start.call("ImagePicker.ImagePicker_RequestWriteStoragePermission");
        answerPermission(0);
        Start.call("ImagePicker.ImagePicker_RequestCameraPermission");
        assertEquals(Manifest.permission.CAMERA, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(0);
        Start.call("ImagePicker.ImagePicker_RequestReadStoragePermission");
        answerPermission(-1);
        assertEquals(Arrays.asList("open_gallery", "open_camera"), pickerEvents());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0.0, Start.call("ImagePicker.ImagePicker_CheckCameraPermission"));
        Start.call("ImagePicker.ImagePicker_RequestCameraPermission");
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void galleryPickIsScaledToLongSide800AndSaved() throws Exception {
        Start.call("ImagePicker.ImagePicker_pickFromGallery \"p1\"");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent pick = pickResult(png.toByteArray());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/jpeg", pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        assertEquals(Arrays.asList("from_gallery"), pickerEvents());
        BitmapFactory.Options size = bounds("p1");
        assertEquals(800, size.outWidth);
        assertEquals(600, size.outHeight);
    }

    @Test
    public void galleryFailuresSendPickerFailed() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder: null for no image
        Start.call("ImagePicker.ImagePicker_pickFromGallery \"bad\"");
        pickResult("not an image".getBytes());
        Start.call("ImagePicker.ImagePicker_pickFromGallery \"none\"");
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("picker_failed", "picker_failed"), pickerEvents());
        assertFalse(new File(game.getFilesDir(), "avatar/bad.jpg").exists());
    }

    @Test
    public void cameraPhotoIsSavedAndReported() throws Exception {
        takePhoto("p2", Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList("from_camera"), pickerEvents());
        assertEquals(64, bounds("p2").outWidth);
        takePhoto("p3", Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("from_camera", "picker_failed"), pickerEvents());
        assertFalse(new File(game.getFilesDir(), "avatar/p3.jpg").exists());
    }

    /** The camera activity as ImagePicker starts it, the camera app's answer, then its result to the game. */
    private void takePhoto(String name, int resultCode, Intent photo) throws Exception {
        Start.call("ImagePicker.ImagePicker_captureFromCamera \"" + name + "\"");
        Intent start = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(CustomCameraActivity.class.getName(), start.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(CustomCameraActivity.class, start).setup().get();
        ShadowActivity camera = shadowOf(activity);
        Intent ask = camera.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.getAction());
        camera.receiveResult(ask, resultCode, photo);
        assertEquals(true, activity.isFinishing());
        shadowOf(game).receiveResult(start, camera.getResultCode(), camera.getResultIntent());
        Start.settle();
    }

    /** The gallery's answer: the picked image's address, whose stream gives these bytes. */
    private Intent pickResult(byte[] image) {
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/" + image.length);
        shadowOf(game.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Start.settle();
        return pick;
    }

    /** The system's answer to the last permission request, delivered as Android delivers it. */
    private void answerPermission(int grant) {
        Intent ask = shadowOf(game).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(game).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(names, ask.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
        Start.settle();
    }

    private static List<String> pickerEvents() {
        List<String> data = new ArrayList<>();
        for (JSONObject map : Events.all(70)) if (map.optString("type").equals("image_picker")) data.add(map.optString("data"));
        return data;
    }

    private BitmapFactory.Options bounds(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(game.getFilesDir(), "avatar/" + name + ".jpg").getPath(), options);
        return options;
    }
}
