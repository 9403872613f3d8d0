package it.alretec.insulinfood.ui;

import android.os.Environment;

import java.io.File;

/**
 * Albums in the camera folder of external storage, for systems before API 8.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		// Lower-case dcim under the external storage root; the folder is not created here.
		return new File(Environment.getExternalStorageDirectory() + "/dcim/" + albumName);
	}
}
