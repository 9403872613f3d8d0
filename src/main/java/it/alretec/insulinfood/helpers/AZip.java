package it.alretec.insulinfood.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives, keeping the folders they hold.
 */
public class AZip {

	/**
	 * Extracts every entry of zipFile under destDir; returns false when the archive cannot be
	 * read or a file cannot be written.
	 */
	public static boolean unzip(String zipFile, String destDir) {
		byte[] buffer = new byte[8192];
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File out = new File(destDir, entry.getName());
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// A file entry may come before, or without, its folder's own entry, so the
					// parent is made here.
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					int length;
					// read returns -1 at the end of the current entry, not of the archive;
					// getNextEntry then moves on.
					while ((length = zis.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					os.close();
				}
			} finally {
				zis.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
