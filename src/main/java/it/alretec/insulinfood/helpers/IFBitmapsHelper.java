/*
 * Loads food preview images and scales them for the screen. A preview comes either from an
 * XOR-encoded asset under cryptImages/it or from a plain PNG under InsAndFood on external storage,
 * and ids of 4000000 or more skip the asset lookup. When no image is found, the piatto drawable is
 * used instead. getPreview and cachePreviews keep the results in a BitmapCache keyed by id. Photos
 * being edited go through a temp folder: saveTempBitmap writes temp/0.png, moveFromTemp renames it
 * into InsAndFood, and deleteTemp removes the folder.
 */
package it.alretec.insulinfood.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.hyperhuranium.BitmapCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IFBitmapsHelper {
	/**
	 * Leaves the stream open for the caller to close; decodeByteArray returns null when the bytes
	 * are not an image.
	 */
	public static Bitmap decryptImgIS(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;

		// Writes only the bytes each read returns, since a read may fill less than the buffer.
		while ((n = is.read(buffer)) != -1)
			bos.write(buffer, 0, n);

		byte[] imgbuffer = bos.toByteArray();

		// imgbuffer[j-1] has already been rewritten, so output byte j is the XOR of input bytes
		// 0..j; for example 0x01,0x03,0x06 becomes 0x01,0x02,0x04.
		for(int j = 1; j < imgbuffer.length; j++)
			imgbuffer[j] = (byte) (imgbuffer[j] ^ imgbuffer[j-1]);
		
		return BitmapFactory.decodeByteArray(imgbuffer, 0, imgbuffer.length);
	}
	/**
	 * Returns null when the file does not exist; read errors are swallowed, and whatever bytes
	 * were read are decoded.
	 */
	public static Bitmap loadBitmapFromFile(File file){
		InputStream is = null;
		Bitmap bitmap = null;
		
		if (file.exists()) {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			
			try {
				while ((n = is.read(buffer)) != -1)
					bos.write(buffer, 0, n);
			} catch (IOException e1) {}
			try { is.close(); } catch (IOException e1) {}
			
			byte[] imgbuffer = bos.toByteArray();
			
			bitmap = BitmapFactory.decodeByteArray(imgbuffer, 0, imgbuffer.length);
		}
		
		return bitmap;
	}
	/**
	 * Mirrors the lookup order of loadPreview but opens no bitmap: id 0 has no preview, non-user
	 * ids check the asset first, and everything falls back to InsAndFood/<id>.png.
	 */
	public static boolean hasPreview(Context ctx, int id) {
		if(id == 0)
			return false;

		InputStream is = null;
		File f = null;
		
		boolean found = false;
			
		boolean userFood = id >= 4000000;
		String lang = "it";

		if(!userFood)
			try {
				is = ctx.getAssets().open("cryptImages/"+lang+"/anteprima/B"+id+"@2x");

				if(is != null) found = true;
				is.close();
				
			} catch (IOException e) {}			
		
		if(!found){
			f = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/" + id + ".png");
			if(f != null && f.exists()) found = true;
		} 
		
		return found;
	}
	public static Bitmap getPreview(Context ctx, int id) {
		return getPreview(ctx, id, null, false);
	}	
	public static Bitmap getPreview(Context ctx, int id, BitmapCache cache, boolean prop) {
		Bitmap bm = null;

		// The cache is keyed only by id, so a cached entry is returned whatever prop was in the
		// call that filled it.
		if(cache != null){
			bm = cache.get(id);
			if(bm == null){
				bm = loadPreview(ctx, id, prop);
				cache.put(id, bm);
			}
		}else
			bm = loadPreview(ctx, id, prop);

		return bm;
	}
	public static Bitmap loadPreview(Context ctx, int id, boolean prop) {
		Bitmap bm = null;
		
		if(id == 0){
			bm = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.piatto)).getBitmap();
			bm = resizePreview(bm, prop);
		
		}else{
			InputStream is = null;
			File f = null;
			
			boolean found = false;
				
			// User foods are never looked up in assets and go straight to the external PNG.
			boolean userFood = id >= 4000000;
			String lang = "it";
			boolean crypted = true;

			if(!userFood)
				try {
					is = ctx.getAssets().open("cryptImages/"+lang+"/anteprima/B"+id+"@2x");
					found = true;
				} catch (IOException e) {}			
			
			if(!found){
				f = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/"+id+".png");
				if(f != null && f.exists())
					try {
						is = new FileInputStream(f);
						found = true;
						crypted = false;
					} catch (FileNotFoundException e) {}
			} 
			
			if(found)
				try {
					if(crypted)
						bm = decryptImgIS(is);
					else
						bm = loadBitmapFromFile(f);
					bm = resizePreview(bm, prop);
					
				} catch (IOException e) {e.printStackTrace();}
				finally { try { is.close(); } catch (IOException e) {} }
			
			else{	// Nessuna foto disponibile
				bm = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.piatto)).getBitmap();
				bm = resizePreview(bm, prop);
				
			}
		}

		return bm;
	}
	/**
	 * Returns bm unchanged on xlarge screens. With prop, the width is kept and the height is
	 * derived from the ratio: 200x150 gives ratio 1.333 and height round(150.0) = 150. Otherwise
	 * the size is 77x63 times screenDpiQ, for example 154x126 when it is 2.
	 */
	public static Bitmap resizePreview(Bitmap bm, boolean prop) {
		if(IFHelper.screenLayout != Configuration.SCREENLAYOUT_SIZE_XLARGE){
			int resultWidth;
			int resultHeight;

			if(prop){
				int initialWidth = bm.getWidth();
				int initialHeight = bm.getHeight();
				float proporzioni = (float)initialWidth / initialHeight;
				resultWidth = initialWidth;
				resultHeight = Math.round(resultWidth / proporzioni);
			}else{
				resultWidth = Math.round(77.0f * IFHelper.screenDpiQ);
				resultHeight = Math.round(63.0f * IFHelper.screenDpiQ);
			}
			bm = Bitmap.createScaledBitmap(bm, resultWidth, resultHeight, true);
		}
		return bm;
	}
	public static boolean cachePreviews(Context ctx, ArrayList<Alimento> array, BitmapCache cache, int max) {
		if(cache == null || array == null) return false;
		
		int size = cache.maxSize();
		int curMax = array.size();
		int count = 0;
		for(int i = 0; i < curMax; i++){
			// The limit is checked before each item, so up to min(size, max) + 1 new loads happen;
			// with max 10 the loop stops after the 11th. Items already cached do not count.
			if(count > size || count > max) break;
			
			boolean userFood = array.get(i).isUtente();
			int pId = array.get(i).getPresenzaFoto();

			Bitmap bm = cache.get(pId);
			if(bm == null) {
				// isUtente is passed as prop, so user photos keep their proportions and other
				// previews get the fixed 77x63 size.
				bm = loadPreview(ctx, pId, userFood);
				cache.put(pId, bm);
				count++;
			}
		}
		return true;
	}
	public static Bitmap loadTempBitmap(int id)  {
		return loadTempBitmap(id, 0, 0);
	}
	/**
	 * Reads temp/<id>.png and returns null if it is missing; it scales only when both sizes are
	 * positive, so the int overload, which passes 0,0, returns the image at its own size.
	 */
	public static Bitmap loadTempBitmap(long id, int w, int h)  {
		InputStream is = null;
		Bitmap bm = null;
		
		File f = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/temp/"+Long.toString(id)+".png");
		if(f.exists()) {
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			
			try {
				while ((n = is.read(buffer)) != -1)
					bos.write(buffer, 0, n);
			} catch (IOException e1) {}
			try { is.close(); } catch (IOException e1) {}
			byte[] imgbuffer = bos.toByteArray();
			bm = BitmapFactory.decodeByteArray(imgbuffer, 0, imgbuffer.length);
			
			if(w > 0 && h > 0) bm = Bitmap.createScaledBitmap(bm, w, h, true);
		}

		return bm;
	}
	
	/* Free space */
	public static void deleteTemp() {
		final File dir = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/temp/");
		if(dir.exists())
			deleteRecursive(dir);
	}
	/**
	 * Deletes the children first because a directory must be empty to be deleted; it stops at the
	 * first failure and returns false, leaving the rest in place.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean r = true;
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles()){
	            r = deleteRecursive(child);
	            if(!r) break;
	        }
		if(r){
			return fileOrDirectory.delete();
		}
	    return false;
	}

	/* Save temp Bitmap */
	public static File saveTempBitmap(int pos, Bitmap bm) {
		// Writes to temp/0.png, replacing any earlier file, and returns null if writing fails; the
		// .nomedia file keeps media scanners out of the folder.
		final File dir = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/temp");
		if(!dir.exists())
				dir.mkdirs();

		File nomedia = new File(Environment.getExternalStorageDirectory() + "/InsAndFood//temp/.nomedia");
		try { nomedia.createNewFile(); } catch (IOException e) {}
		File f = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/temp/0.png");
		if(f.exists()) f.delete();

		try {
		    FileOutputStream out = new FileOutputStream(f);
		    bm.compress(Bitmap.CompressFormat.PNG, 80, out);
		    out.close();
		} catch (Exception e) {
			return null;
		}
		return f;
	}
	
	
	/* Resize bitmap bm so that its longest side is dim, respecting the proportions */
	public static Bitmap cropBitmapRespectRatio(Bitmap bm, int dim){
		int newWidth, newHeight;
		
		if(bm.getWidth() >= bm.getHeight()){
			float proporzioni = (float)bm.getWidth() / bm.getHeight();
			newWidth = dim;
			newHeight = Math.round(newWidth / proporzioni);
		}else{
			float proporzioni = (float)bm.getWidth() / bm.getHeight(); 
			newHeight = dim;
			newWidth = Math.round(newHeight * proporzioni);
		}

		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}
	
	
	/* Move data from temporary folder to permanent folder */
	public static void moveFromTemp(long id, int type) {
		int pos = 0;
		
		final File dest = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/");
		File f = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/temp/"+Integer.toString(pos)+".png");
		
		if(f != null && f.exists()){
			// The new name concatenates id and type with no separator, so id 12 with type 3
			// becomes "123.png"; nothing happens when temp/0.png is absent.
			f.renameTo(new File(dest,Long.toString(id)+Integer.toString(type)+".png"));
		}
	}
	
	
	/* Resize bitmap bm, then save permanently into disk*/
	public static void createPreviewFile(long id, Bitmap bm){
		// Shrinks to a longest side of 220, then writes InsAndFood/<id>.png, the name that
		// hasPreview and loadPreview look for.
		bm = cropBitmapRespectRatio(bm, 220);
		
		final File dir = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/");
		if(!dir.exists())
				dir.mkdirs();

		File nomedia = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/.nomedia");
		try { nomedia.createNewFile(); } catch (IOException e) {}
		File f = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/"+Long.toString(id)+".png");
		if(f.exists()) f.delete();

		try {
		    FileOutputStream out = new FileOutputStream(f);
		    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		    out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/* Check if image is downloaded or bundled in the assets */
	public static boolean hasImage(Context ctx, String idString, String setupTipo) {
		boolean found = false;
		
		while(idString.length() < 5) idString = '0'+idString;
		
		String lang = "it";
		
		if(!found){
			boolean fromFile = false;
			File file = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/"+idString+setupTipo);
			if(file.exists()) fromFile = true;
			else{
				file = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/"+idString+setupTipo+".png");
				if(file.exists()) fromFile = true;
			}
			// Opening and closing a stream confirms that the file can be read, not only that it
			// exists; the bundled asset under selezione is checked only when neither file name
			// works.
			if(fromFile) try {
				new FileInputStream(file).close();
				found = true;
			} catch (IOException e) {}
		}
		if(!found) try {
			ctx.getAssets().open("cryptImages/"+lang+"/selezione/"+idString+setupTipo).close();
			found = true;
		} catch (IOException e) {}

		return found;
	}
	
	// Sets the alpha (0-255) of the image with the API available on the running platform
	@SuppressLint("NewApi")
	public static void setAlphaForView(ImageView v, float alpha) {
		// View.setAlpha(float) expects a value between 0 and 1
		float fixedAlpha = alpha / 255f;
		
	    // Up to API 10 the int overload takes 0–255; from API 11 to 15 the float View.setAlpha
	    // takes the 0–1 value; from API 16 setImageAlpha takes 0–255 again.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
	        v.setAlpha(Math.round(alpha));
	    }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	        v.setAlpha(fixedAlpha);
	    }else {
	        v.setImageAlpha(Math.round(alpha));
	    }

	}

}
