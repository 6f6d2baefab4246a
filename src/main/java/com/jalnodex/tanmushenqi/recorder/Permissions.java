/*
 * Holds the external storage read and write permissions to request together.
 */
package com.jalnodex.tanmushenqi.recorder;

import android.Manifest;

public class Permissions {
	public static String[] storagePermissions = {
		     Manifest.permission.READ_EXTERNAL_STORAGE,
		       Manifest.permission.WRITE_EXTERNAL_STORAGE 
		};
}
