/*
 * Picks the .geo file in a directory modified in the same two-second window as a given time or
 * file, returning null if none matches.
 */
package fsl.util;

import java.io.File;

public class FileMatcher {

	public String getFileClosestToTime(File geoDirectory, String geoPath) {
		File geoFile = new File(geoPath);
		long geoTime = geoFile.lastModified();
		return getFileClosestToTime(geoDirectory.toString(),geoTime);

	}

	public String getFileClosestToTime(String geoDirectory, long geoTime) {

		File geoDir = new File(geoDirectory);
		String[] fileList = new String[500];  //set max at 500
		String closestGeoPath=null;

		fileList = geoDir.list();
		for (int i=0;i<500;i++) {
			try {
				if (fileList[i].indexOf(".geo")>0) {  //make sure it is a geo file
					// Integer division buckets the times, so 4999 and 5500 ms both give 2 and
					// match, while 3999 and 4000 do not; a later match replaces an earlier one.
					if ((new File(geoDirectory,fileList[i])).lastModified()/2000  == geoTime/2000 ) {
						closestGeoPath=(new File(geoDirectory,fileList[i])).toString();
					}
				}

			} catch (Exception e) {
			}
		}

		return closestGeoPath;
	}
}
