/*
 * Lets the game request storage and camera permissions, open a gallery picker or a camera
 * activity, and report each outcome back to the runner as an asynchronous event. The picker
 * methods store the target file name in an instance field and start an activity with a request
 * code. onActivityResult matches that code. For a gallery pick it decodes the chosen image, scales
 * it, saves it as a JPEG under the app's files directory, and posts a map with type "image_picker"
 * and a result string. The permission callback posts "open_gallery" or "open_camera" when access
 * is granted, so the game is expected to call the matching picker afterwards.
 */
package com.zenlevio.dawnofcivilization;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker extends RunnerSocial
{
  /**
   * This is read again each time the runner activity, being created, makes this extension.
   */
  public static Activity activity = RunnerActivity.CurrentActivity;

  /**
   * These request codes are matched in onActivityResult and onRequestPermissionsResult. The three
   * permission codes must stay distinct, because they are case labels of one switch.
   */
  public static final int GALLERY_REQUEST_ID = 68;
  public static final int CAMERA_REQUEST_ID = 69;
  public static final int READ_STORAGE_PERMISSION_REQUEST_ID = 66;
  public static final int WRITE_STORAGE_PERMISSION_REQUEST_ID = 67;
  public static final int CAMERA_PERMISSION_REQUEST_ID = 70;

  /**
   * Set by both picker methods and read later by saveImage and createImageFile. It has to survive
   * from the call that starts the picker until the result callback, so a second pick started
   * before the first returns replaces the name.
   */
  private String fileName = ""; // without extension
  private String cameraFilePath = "";

  /**
   * Passed as the event kind to CreateAsynEventWithDSMap for every map this class posts.
   */
  int EVENT_OTHER_SOCIAL = 70;

  // region permissions

  public ImagePicker() {
    activity = RunnerActivity.CurrentActivity;
  }

  /**
   * Returns the raw checkSelfPermission value: PERMISSION_GRANTED is 0 and PERMISSION_DENIED is
   * -1. The caller should therefore treat 0 or 1 as usable and -1 as needing a request.
   */
  public double ImagePicker_CheckReadStoragePermission() {
    // reported when runtime permissions don't apply
    int permissionCheck = 1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
      Debug.show_debug("ImagePicker ImagePicker_CheckReadStoragePermission permissionCheck = " + permissionCheck);
    }
    return permissionCheck;
  }

  public double ImagePicker_CheckWriteStoragePermission() {
    // reported when runtime permissions don't apply
    int permissionCheck = 1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      Debug.show_debug("ImagePicker ImagePicker_CheckWriteStoragePermission permissionCheck = " + permissionCheck);
    }
    return permissionCheck;
  }

  public double ImagePicker_CheckCameraPermission() {
    // reported when runtime permissions don't apply
    int permissionCheck = 1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
      Debug.show_debug("ImagePicker ImagePicker_CheckOpenCameraPermission permissionCheck = " + permissionCheck);
    }
    return permissionCheck;
  }

  /**
   * The dialog is shown only when the permission is missing, and the outcome arrives later in
   * onRequestPermissionsResult. If the permission is already granted, no event is posted, so
   * callers should check first. The return value carries no information.
   */
  public double ImagePicker_RequestReadStoragePermission() {
    int permissionCheck = ContextCompat.checkSelfPermission(activity,
      Manifest.permission.READ_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity,
        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
        READ_STORAGE_PERMISSION_REQUEST_ID);

      // READ_STORAGE_PERMISSION_REQUEST_ID is an
      // app-defined int constant. The callback method gets the
      // result of the request.
    }
    return 0.0;
  }

  public double ImagePicker_RequestWriteStoragePermission() {
    int permissionCheck = ContextCompat.checkSelfPermission(activity,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity,
        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
        WRITE_STORAGE_PERMISSION_REQUEST_ID);

      // WRITE_STORAGE_PERMISSION_REQUEST_ID is an
      // app-defined int constant. The callback method gets the
      // result of the request.
    }
    return 0.0;
  }

  public double ImagePicker_RequestCameraPermission() {
    int permissionCheck = ContextCompat.checkSelfPermission(activity,
      Manifest.permission.CAMERA);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity,
        new String[]{ Manifest.permission.CAMERA },
        CAMERA_PERMISSION_REQUEST_ID);

      // CAMERA_PERMISSION_REQUEST_ID is an
      // app-defined int constant. The callback method gets the
      // result of the request.
    }
    return 0.0;
  }

  // picker

  public double ImagePicker_pickFromGallery(String file_name) {
    // ACTION_PICK with an image type opens a chooser, and EXTRA_MIME_TYPES narrows it to JPEG. The
    // name is stored before launching, because saveImage reads it only when the result comes back.
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/jpg"});
    this.fileName = file_name;
    activity.startActivityForResult(intent, GALLERY_REQUEST_ID);
    return 0.0;
  }

  public double ImagePicker_captureFromCamera(String file_name) {
    this.fileName = file_name;
    try {
      // Below Lollipop nothing is launched and no result event ever follows. The camera activity
      // receives the name under the extra key "file_name". The camera branch below writes no file
      // itself.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
          Intent intent = new Intent(activity, CustomCameraActivity.class);
          intent.putExtra("file_name", fileName);
          activity.startActivityForResult(intent, CAMERA_REQUEST_ID);
      }
    } catch (Exception e) {
      Debug.show_debug("ImagePicker_captureFromCamera failed ex: " + e);
    }
    return 0.0;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Stays "picker_failed" for cancelled results and for a gallery result whose read, decode or
    // save did not complete.
    String result = "picker_failed";
    if (resultCode == Activity.RESULT_OK) {
      // Success cases
      if (requestCode == GALLERY_REQUEST_ID) {
        // from_gallery
        Uri uri = data.getData();
        // Any exception while opening, decoding, scaling or saving is caught here. This includes a
        // null bitmap from decodeStream making getResizedBitmap throw. success stays false, and
        // the event is still posted with "picker_failed".
        boolean success = false;
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
          Bitmap originalBitmap = BitmapFactory.decodeStream(stream);
          Bitmap resizedBitmap = getResizedBitmap(originalBitmap, 800);
          success = saveImage(resizedBitmap);
        } catch (Exception e) {
          Debug.show_debug("ImagePicker pick from gallery failed e: " + e);
        }
        if (success) {
          result = "from_gallery";
        }
        // The game tells these events apart by the "type" key and reads the outcome from "data".
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMapIndex, "type", "image_picker");
        RunnerJNILib.dsMapAddString(dsMapIndex, "data", result);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
      } else if (requestCode == CAMERA_REQUEST_ID) {
        // from_camera
        result = "from_camera";
        // Reports success as soon as the camera activity returns RESULT_OK, without checking that
        // any file exists.
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMapIndex, "type", "image_picker");
        RunnerJNILib.dsMapAddString(dsMapIndex, "data", result);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
      }
    } else if (requestCode == GALLERY_REQUEST_ID || requestCode == CAMERA_REQUEST_ID) {
      // Fail result
      Debug.show_debug("ImagePicker onActivityResult failed requestCode = " + requestCode);

      // Cancelled or failed results for the two picker codes post "picker_failed". Results with
      // other request codes post nothing here and are only forwarded.
      int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
      RunnerJNILib.DsMapAddString(dsMapIndex, "type", "image_picker");
      RunnerJNILib.dsMapAddString(dsMapIndex, "data", result);
      RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }

    // Always forwarded, so RunnerSocial still sees every result, including those this class
    // handled.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Fits the image so its longer side equals maxSize, truncating the other side. For example,
   * 1600x1200 gives a ratio of 1.333, so width is 800 and height is 800/1.333 = 600. A portrait
   * 1200x1600 gives height 800 and width 600. Smaller images are scaled up, so 400x300 also
   * becomes 800x600.
   */
  public Bitmap getResizedBitmap(Bitmap originalBitmap, int maxSize) {
    int width, height;
    float aspectRatio = ((float) originalBitmap.getWidth()) / ((float) originalBitmap.getHeight());

    if (aspectRatio > 1) {
      // Landscape orientation
      width = maxSize;
      height = (int) (maxSize / aspectRatio);
    } else {
      // Portrait or square orientation
      height = maxSize;
      width = (int) (maxSize * aspectRatio);
    }
    return Bitmap.createScaledBitmap(originalBitmap, width, height, true);
  }

  private boolean saveImage(Bitmap bitmap) {
    // getFilesDir is app-private storage. mkdirs also creates any missing parent directories.
    String dirPath = activity.getApplicationContext().getFilesDir() + "/avatar/";
    File dir = new File(dirPath);
    if (dirPath.length() >= 0 && !dir.isDirectory()) {
      dir.mkdirs();
    }
    // The file is named "<fileName>.jpg" and replaces any existing file with that name. Quality
    // 100 keeps the maximum JPEG quality.
    String filePath = dirPath + fileName + ".jpg";
    boolean success = false;
    try (OutputStream fOut = new FileOutputStream(filePath)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
      // Set once compress returns without throwing, whatever compress itself returned.
      success = true;
    } catch (Exception e) {
      Debug.show_debug("ImagePicker saveImage failed e: " + e);
    }
    return success;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Each request asks for a single permission, so only grantResults[0] is examined. An empty
    // array, which occurs when the request is cancelled, counts as denied.
    switch (requestCode) {
      case READ_STORAGE_PERMISSION_REQUEST_ID: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Debug.show_debug("ImagePicker Read Storage Granted");
          // Direct call picker
          int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
          RunnerJNILib.DsMapAddString(dsMapIndex, "type", "image_picker");
          // Tells the game that access was granted so it can now call ImagePicker_pickFromGallery.
          // The picker is not opened from here.
          RunnerJNILib.dsMapAddString(dsMapIndex, "data", "open_gallery");
          RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        } else {
          Debug.show_debug("ImagePicker Read Storage Denied");
        }
        break;
      }
      // A write grant or denial is only logged, and no event reaches the game.
      case WRITE_STORAGE_PERMISSION_REQUEST_ID: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0]
          == PackageManager.PERMISSION_GRANTED) {

          Debug.show_debug("ImagePicker Write Storage Granted");

        } else {
          Debug.show_debug("ImagePicker Write Storage Denied");
        }
        break;
      }
      // Mirrors the read-storage case, posting "open_camera" so the game can call
      // ImagePicker_captureFromCamera.
      case CAMERA_PERMISSION_REQUEST_ID: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0]
          == PackageManager.PERMISSION_GRANTED) {

          Debug.show_debug("ImagePicker Camera Granted");
          // Direct call picker
          int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
          RunnerJNILib.DsMapAddString(dsMapIndex, "type", "image_picker");
          RunnerJNILib.dsMapAddString(dsMapIndex, "data", "open_camera");
          RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

        } else {
          Debug.show_debug("ImagePicker Camera Denied");
        }
        break;
      }
    }
  }

  private File createImageFile() {
    File file = null;
    try {
      File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment
        .DIRECTORY_DCIM), "Camera");
      file = File.createTempFile(
        fileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */
      );
      cameraFilePath = "file://" + file.getAbsolutePath();
    } catch(IOException e) {
      Debug.show_debug("ImagePicker createImageFile ExternalStorage failed e: " + e);
    }

    return file;
  }

  @Override
  public void onStart() {
    // Only forwards to RunnerSocial; this class adds nothing at start or stop.
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
