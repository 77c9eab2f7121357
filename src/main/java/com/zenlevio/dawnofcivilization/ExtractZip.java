/*
 * Hands the unzip to ZipUnzip's execute and returns 0 without waiting for or reporting the
 * outcome.
 */
package com.zenlevio.dawnofcivilization;

public class ExtractZip {

	public double ext_zip_unzip(String zipFile, String targetLocation) {

        Debug.show_debug("ZipUnzip calling ext_zip_unzip with source: "+zipFile+", destination = "+targetLocation);

        new ZipUnzip( targetLocation ).execute(zipFile);
			
		return 0;
	}

}
