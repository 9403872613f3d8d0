package it.alretec.insulinfood.photos;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Photo packs as the maker's web server serves them: n.zip holding plain PNG files. */
final class Packs {

	/**
	 * Writes dir/n.zip with the portion photos (id padded to 5 digits, then the quantity) and the
	 * preview (the id) of one food, plus filler bytes of random data that give the pack its size.
	 */
	static File pack(File dir, int n, int filler, int id, int... quantities) throws Exception {
		File file = new File(dir, n + ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		for (int q : quantities) {
			// Id 1 and quantity 30 give 0000130.png; id 11 and quantity 200 give 00011200.png.
			add(zos, String.format("%05d%d.png", id, q), png(Color.rgb(200, 40, 30)));
		}
		add(zos, id + ".png", png(Color.BLUE));
		byte[] data = new byte[filler];
		// Seeding with the pack number gives the same filler on every run. Random bytes barely
		// compress, so the zip grows by about the filler size.
		new Random(n).nextBytes(data);
		add(zos, "dati" + n + ".bin", data);
		zos.close();
		return file;
	}

	static byte[] png(int color) {
		Bitmap bm = Bitmap.createBitmap(44, 36, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void add(ZipOutputStream zos, String name, byte[] data) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(data);
		zos.closeEntry();
	}
}
