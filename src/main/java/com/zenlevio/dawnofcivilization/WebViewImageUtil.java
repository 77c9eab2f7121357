/*
 * Converts images between Base64 text and Bitmap, and saves a Bitmap as PNG in the app's files
 * directory.
 */
package com.zenlevio.dawnofcivilization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebViewImageUtil {
	/**
	 * Skips everything up to the first comma, dropping a data URI header; with no comma, indexOf
	 * gives -1 and decoding starts at 0.
	 */
	public static Bitmap convert(String base64Str) throws IllegalArgumentException {
		byte[] decodedBytes = Base64.decode(
				base64Str.substring(base64Str.indexOf(",") + 1),
				Base64.DEFAULT);

		return BitmapFactory.decodeByteArray(decodedBytes, 0,
				decodedBytes.length);
	}

	/**
	 * PNG is lossless, and Base64.DEFAULT wraps the output with line breaks.
	 */
	public static String convert(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Failures are only printed, and the stream is closed in finally.
	 */
	public static void save(Bitmap bitmap, String path) {
		File file = new File(RunnerActivity.CurrentActivity.getApplicationContext().getFilesDir(), path);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
