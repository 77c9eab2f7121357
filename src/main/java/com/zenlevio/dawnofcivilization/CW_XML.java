/*
 * Reads a whole text file into a String, after cleanFilename turns backslashes into forward
 * slashes. getStringFromFile tries three places in order: the path as given, the same name under
 * the app's files directory, then the root of the bundled assets. An empty string comes back when
 * nothing is found or a read fails. CW_XML_StringFromXML is the public entry that logs and
 * delegates, and CW_XML_Kill_App finishes the current runner activity.
 */
package com.zenlevio.dawnofcivilization;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class CW_XML extends RunnerSocial
{
	/**
	 * Only finishes RunnerActivity.CurrentActivity and does no other cleanup.
	 */
	public  void CW_XML_Kill_App()
    {
        RunnerActivity.CurrentActivity.finish();
    }

	/**
	 * Whatever getStringFromFile returns, including its empty string on failure, passes straight
	 * back to the caller.
	 */
	public String CW_XML_StringFromXML(String xml_file)
	{
        Debug.show_debug("XML File to Load " + xml_file);
		return getStringFromFile(xml_file);
    }

	// Strip out android non compatible escape characters.
	private String cleanFilename(String fn)
	{
		String fn2clean;
		fn2clean = fn;

		// For example "levels\a.xml" becomes "levels/a.xml", so the "/" split and the
		// files-directory path below see one separator style.
		if( fn.contains("\\") )
		{
			fn2clean = fn2clean.replace('\\', '/');
			Debug.show_debug("android_xml Replacing escape character // to /, filename now: " + fn2clean);
		}
		return fn2clean;
	}

	public String getStringFromFile (String fname )
	{
		AssetManager assetM;
		assetM = RunnerActivity.CurrentActivity.getAssets();
		FileInputStream  fis = null;
		InputStream assetF;
		Context appContext = RunnerActivity.CurrentActivity.getApplicationContext();
		File fileWithinAppDir = null;
		String filename2use = "";
		String filePath = "";
        String ret = "";
		boolean isFile = false;
		String fileNew;

        if (appContext == null)
            Debug.show_debug("android_xml application context is NULL");

		fileNew = cleanFilename(fname);

		// Check if we need to use another path
		if( fileNew.contains("/") )
		{
			String[] splitFile;
			splitFile = fileNew.split("[/]");
			filename2use = "";
			filePath = "";
			int i;
			// The loop stops before the last piece, leaving i on the file name; for
			// "data/lvl/a.xml" filePath becomes "data/lvl/" and filename2use becomes "a.xml".
			for ( i = 0; i < splitFile.length-1; i++ )
			{
				filePath = filePath + splitFile[i] + "/";
			}
			filename2use = splitFile[i];
			fileWithinAppDir = new File(filePath, filename2use );
			isFile = fileWithinAppDir.exists();
		}
		else
		{
			fileWithinAppDir = new File( fileNew );
			isFile = fileWithinAppDir.exists();
		}

		if (isFile)
		{	Debug.show_debug("android_xml filename contain path, use FileInputStream");
			try
			{
				fis = new FileInputStream(fileWithinAppDir);
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
	            ret = new String(buffer);
	            fis.close();
			}
			catch (IOException e2)
			{
                Debug.show_debug("android_xml exception Application Context e1: " + e2.toString());
			}

        	// Once the file exists here the method returns, even if reading threw, so an empty
        	// string comes back without trying the other locations.
        	return ret;
		}
		else
		{
            Debug.show_debug("android_xml File not found in Application Context");
		}

		// Check using getFilesDir()
		String fname2 = appContext.getFilesDir() + "/" + fileNew;
		Debug.show_debug("android_xml getStringFromFile try context files directory: "+fname2);
		fileWithinAppDir = new File( fname2 );
		isFile = fileWithinAppDir.exists();
		
		if ( isFile )
		{	
		  	try
		  	{  		
    			fis = new FileInputStream( fileWithinAppDir );
    			
    			int size2 = fis.available();
    			byte[] buffer2 = new byte[size2];
    			fis.read(buffer2);
                fis.close();
                ret = new String(buffer2);
		  	}
			catch (IOException ff)
			{
                Debug.show_debug("android_xml getStringFromFile exception context files directory: " + ff.toString());
			}
		  	return ret;
		}
		else
		{
            Debug.show_debug("getStringFromFile File not found in context files directory ");
			// Try assetManager
			boolean fd = false;

			try
	    	{
				// Only the asset root is listed, so a name containing "/" never matches and ends
				// with the empty result.
				String[] assetList = assetM.list("");
				List assetFL = Arrays.asList( assetList );
				boolean inList = assetFL.contains(fileNew);
				String assetText = "";
                Debug.show_debug("android_xml getStringFromFile TRY assetM.open "+fileNew);

				if( inList )
				{
					assetF = assetM.open(fileNew);
					int size2 = assetF.available();
					byte[] buffer2 = new byte[size2];
					assetF.read(buffer2);
					assetText = new String(buffer2);
					fd = true;
					assetF.close();
				}
				else
	                Debug.show_debug("android_xml File not found anywhere ");
				if( fd )
					return assetText;
	    	}
			catch(IOException e2)
			{
                Debug.show_debug("android_xml exception assetM e2: " + e2.toString());
			}

		}
		// Reached when the asset is missing or reading it threw; ret is still the empty string
		// here.
		return ret;
	}
}
