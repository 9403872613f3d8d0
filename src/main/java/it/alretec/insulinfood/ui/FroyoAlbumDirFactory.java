package it.alretec.insulinfood.ui;

import android.os.Environment;

import java.io.File;

/**
 * Albums in the shared Pictures folder (API 8 and later).
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		// The folder itself is not created here; callers must make it before writing.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
