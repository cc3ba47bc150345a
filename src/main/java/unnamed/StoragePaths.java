package unnamed;

import android.os.Environment;

/**
 * Folders the captures are written to, each ending in "/".
 */
public class StoragePaths {

	/**
	 * Evaluated once, when the class loads.
	 */
	public static final String screenshotDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots/";

	public static final String recordingDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/Recordings/";
}
