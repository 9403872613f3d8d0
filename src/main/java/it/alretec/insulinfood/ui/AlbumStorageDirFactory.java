/*
 * Abstract hook mapping an album name to its storage directory File.
 */
package it.alretec.insulinfood.ui;

import java.io.File;

abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
