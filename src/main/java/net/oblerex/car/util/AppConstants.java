/*
 * The external storage root path, read once when the class loads.
 */
package net.oblerex.car.util;

import android.os.Environment;

public class AppConstants {
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
}
