/*
 * Builds the base path of the app's external files folder, so a file name can simply be appended
 * to it.
 */
package com.pokercity.common;

import android.content.Context;

import java.io.File;

public class GlobalMethod {

	//The game's folder on the SD card: the app's own external files folder, ending with a separator
	public static String GetSDResPath(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
	}
}
