/*
 * Extracts a zip archive on a background thread and reports the outcome to the game runner as an
 * asynchronous event. doInBackground resolves the source and destination paths, gets a stream from
 * getAvailableZipInputStream and writes every entry under the destination. The extractComplete and
 * fileName fields carry the result to onPostExecute.
 */
package com.zenlevio.dawnofcivilization;

import android.content.Context;
import android.os.AsyncTask;

import com.yoyogames.runner.RunnerJNILib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUnzip extends AsyncTask<String, String, String> {
	/**
	 * Event code passed with both of the maps this class posts.
	 */
	private static final int EVENT_OTHER_SOCIAL = 70;
	
	private String sourcePath = "";
	private String destinationPath = "";
	private String fileName = "";
	/**
	 * Any exception or missing stream leaves this false, and onPostExecute reads it to pick
	 * extract_failed or extract_complete.
	 */
	private boolean extractComplete = false;

	/**
	 * targetLocation is later cleaned and prefixed with the files directory, so it is taken as
	 * relative to that directory.
	 */
	public ZipUnzip(String targetLocation) {
		destinationPath = targetLocation;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Debug.show_debug("ZipUnzip onPreExecute Extracting file " + sourcePath + ", to " + destinationPath);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			sourcePath = params[0];
			sourcePath = cleanPathName(sourcePath);
			destinationPath = cleanPathName(destinationPath);

			// Must be absolute before the entry loop, since isInsideDestination and every output
			// path build on it.
			destinationPath = RunnerActivity.CurrentActivity.getApplicationContext().getFilesDir() + "/" + destinationPath;
			Debug.show_debug("ZipUnzip doInBackground starting to unzipping " + sourcePath);

			ZipInputStream targetZipStream = getAvailableZipInputStream(sourcePath);

			if (targetZipStream != null) {
				ZipEntry zipEntryNext;
				while ((zipEntryNext = targetZipStream.getNextEntry()) != null) {

					// An entry such as ../x fails this check before anything is written; the
					// IOException is caught below, extract_failed is reported, and earlier entries
					// stay on disk.
					if (!isInsideDestination(zipEntryNext.getName())) {
						throw new IOException("Zip entry outside of destination directory: " + zipEntryNext.getName());
					}

					if (zipEntryNext.isDirectory()) {
						destinationDirChecker(destinationPath + "/" + zipEntryNext.getName());
					} else {
						//If zip contain sub directory, create them here.
						String[] allPathTokens = (destinationPath + "/" + zipEntryNext.getName()).split("[/]");
						// Drops the last token to get the parent: /d/out plus a/b.txt splits into
						// "", d, out, a, b.txt and yields /d/out/a/.
						String dirPath = "";
						for (int i = 0; i < allPathTokens.length-1; i++) {
							String pathToken = allPathTokens[i];
							dirPath = dirPath + pathToken + "/";
						}

						destinationDirChecker(dirPath);

						FileOutputStream fileOutputStream = new FileOutputStream(new File(destinationPath, zipEntryNext.getName()));
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();

						//Save all bytes of extracted zip file
						byte[] buffer = new byte[1024];
						int readCount = 0;
						// read returns -1 at the end of the current entry, so each file gets only
						// its own bytes, up to 1024 per pass.
						while ((readCount = targetZipStream.read(buffer)) != -1) {
							bytes.write(buffer, 0, readCount);
							fileOutputStream.write(bytes.toByteArray());
							bytes.reset();
						}
						fileOutputStream.close();

						targetZipStream.closeEntry();
					}
				}
				targetZipStream.close();
				Debug.show_debug("ZipUnzip doInBackground Finish unzipping " + sourcePath);
				extractComplete = true;

				// The result string is unused; onPostExecute relies on extractComplete.
				return null;
			}
			else {
				Debug.show_debug("ZipUnZip doInBackground can't get available ZipInputStream");
				extractComplete = false;
			}

		} catch (Exception ex) {
			Debug.show_debug("ZipUnzip doInBackground failed to Unzip file " + sourcePath + ", error e = " + ex);
			extractComplete = false;
		}

		return null;
	}

	/**
	 * Runs on the main thread after doInBackground and posts type zipunzip_callback with the
	 * outcome and file_name.
	 */
	@Override
	protected void onPostExecute(String result) {
		Debug.show_debug("ZipUnzip onPostExecute Extracting " + sourcePath + " Finished");
		int map = RunnerJNILib.jCreateDsMap(null, null, null);
		RunnerJNILib.dsMapAddString(map, "type", "zipunzip_callback");
		if (extractComplete) {
			RunnerJNILib.dsMapAddString(map, "data", "extract_complete");
		}
		else {
			RunnerJNILib.dsMapAddString(map, "data", "extract_failed");
		}
		RunnerJNILib.dsMapAddString(map, "file_name", fileName);
		RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);
	}


	/**
	 * Canonical paths resolve .. and links, and appending the separator stops a sibling such as
	 * out2 from passing as inside out.
	 */
	private boolean isInsideDestination(String entryName) throws IOException {
		String basePath = new File(destinationPath).getCanonicalPath();
		String targetPath = new File(destinationPath, entryName).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * For example, a\b.zip becomes a/b.zip, so later splits on / see every segment.
	 */
	private String cleanPathName(String pathName) {
		// Replace backslashes in the path with "/"
		if (pathName.contains("\\")) {
			pathName = pathName.replace('\\', '/');
			Debug.show_debug("ZipUnzip Replacing escape character // to /, pathName now: " + pathName);
		}
		return pathName;
	}
	
	/**
	 * Tries the path itself (or openFileInput for a bare name), then the assets, then the files
	 * directory plus the path, moving on only after an IOException. Anything under 1000 bytes
	 * counts as empty.
	 */
	private ZipInputStream getAvailableZipInputStream(String filePath) {
		ZipInputStream targetZipStream = null;

		boolean smallFile = false;
		
		try {
			InputStream sourceInputStream = null;
			Debug.show_debug("ZipUnzip getAvailableZipInputStream try looking file on Application Context directory");
			
			filePath = cleanPathName(filePath);

			Context context = RunnerActivity.CurrentActivity.getApplicationContext();

			if (filePath.contains("/")) {
				 // For /x/y/a.zip, fileName becomes a.zip and file_dir_name becomes xy, joined
				 // without separators, which is the name getDir is given.
				 String[] allParts = filePath.split("[/]");
				 fileName = allParts[allParts.length-1];

				 String file_dir_name = "";
			     for (int i = 0; i < allParts.length-1; i++) {
					 String part = allParts[i];
					 file_dir_name = file_dir_name + part;
				 }
				 
				 context.getDir(file_dir_name, Context.MODE_PRIVATE); //Creating an internal dir;
			    File sourceFile = new File(filePath);
				
			    //Getting file length
			    Long length = sourceFile.length();
			    Debug.show_debug("ZipUnzip getAvailableZipInputStream Zip size = " + length);

			    smallFile = length < 1000;
				sourceInputStream = new FileInputStream(sourceFile);
			}
			else {
				Debug.show_debug("ZipUnzip getAvailableZipInputStream filename only, use openFileInput");
				// fileName is not set on this path.
				sourceInputStream = context.openFileInput(filePath);
				smallFile = false;
			}
				
			targetZipStream = new ZipInputStream(sourceInputStream);
		}
		catch (IOException e) {
			Debug.show_debug("ZipUnzip getAvailableZipInputStream file not found in Application Context " + e.toString());
			
			
			try {
				Debug.show_debug("ZipUnzip getAvailableZipInputStream try search file on Asset Manager " + filePath);
				InputStream sourceInputStream = RunnerActivity.CurrentActivity.getAssets().open(filePath);
				
				// available() serves as the size estimate for the asset.
				int length = sourceInputStream.available();
				
				Debug.show_debug("ZipUnzip getAvailableZipInputStream Zip size = " + length);

			    smallFile = length < 1000;
				
			    targetZipStream = new ZipInputStream(sourceInputStream);
			}
			catch (IOException e2) {
				Debug.show_debug("ZipUnzip getAvailableZipInputStream File not Found in Asset Package " + e2.toString());
				
				try {
					String workingPath = RunnerActivity.CurrentActivity.getApplicationContext().getFilesDir() + "/" + filePath;
					
					Debug.show_debug("ZipUnzip getAvailableZipInputStream try context Files directory: " + workingPath);
					File sourceFile = new File(workingPath);
					
					//Getting file length
				    Long length = sourceFile.length();
				    Debug.show_debug("ZipUnzip getAvailableZipInputStream Zip size = " + length);

				    smallFile = length < 1000;
				    targetZipStream = new ZipInputStream(new FileInputStream(sourceFile));
				}
				catch (IOException e3)
				{
					Debug.show_debug("ZipUnzip getAvailableZipInputStream File not found anywhere " + e3.toString());
					targetZipStream = null;
				}
			}
		}
		
		// This empty_zipfile event is posted from the background thread. The null return then
		// makes doInBackground report extract_failed as well, so two events arrive.
		if (targetZipStream != null && smallFile) {
			int map = RunnerJNILib.jCreateDsMap(null, null, null);
			RunnerJNILib.dsMapAddString(map, "type", "zipunzip_callback");
			RunnerJNILib.dsMapAddString(map, "data", "empty_zipfile");
			RunnerJNILib.dsMapAddString(map, "file_name", fileName);
			RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);

			try {
				targetZipStream.close();
			} catch (IOException e) {
				Debug.show_debug("ZipUnzip getAvailableZipInputStream close failed " + e.toString());
			}
			targetZipStream = null;
		}
		return targetZipStream;
	}


	/**
	 * Creates dirName and any missing parents unless it is already a directory.
	 */
	private void destinationDirChecker(String dirName) {
		File f = new File(dirName);
		if (dirName.length() >= 0 && !f.isDirectory()) {
			Debug.show_debug("ZipUnzip destinationDirChecker creating destination directory " + dirName);
			f.mkdirs();
		}
	}
}
