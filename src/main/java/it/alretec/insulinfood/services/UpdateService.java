/*
 * Brings the stored image set up to the server's version by downloading one zip per missing
 * version and unpacking it into the InsAndFood folder on external storage. startDownload lists the
 * versions after the saved key_image_version. A DownloadImagesAsync fetches one file and hands it
 * to an UnzipAsyncTask, which saves the new version and starts the download for the next index, so
 * files are handled strictly one after another. Phase and progress go to the static mListener and
 * to the static IFHelper.updateState, which both tasks rewrite as they go. A download or unzip
 * failure ends the chain and stops the service.
 */
package it.alretec.insulinfood.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.AZip;
import it.alretec.insulinfood.helpers.IFHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Used through the single instance that getInstance keeps; the inner tasks read and write its
 * fields directly.
 */
@SuppressLint("Instantiatable")
public class UpdateService extends Service {
	
	/**
	 * Set only by the first getInstance call.
	 */
	private static UpdateService mInstance = null;
	/**
	 * Static, so one listener serves every instance and both task types; each call site checks it
	 * for null, so nothing is reported while none is set.
	 */
	public static OnUpdateServiceListener mListener;
	
	/**
	 * Filled by the DownloadImagesAsync constructor; read to count the updates and to tell whether
	 * the current index is the last.
	 */
	public URL[] mUrls;
	/**
	 * One-based number of the file being downloaded, e.g. 2 while index 1 is in progress.
	 */
	public int mUpdateNo;
	public int mServerVersion;
	/**
	 * Last image version fully applied; loaded in startDownload and raised by one after each
	 * successful unzip.
	 */
	public int mVerImmagini;
	/**
	 * Copy of the latest forwarded percent that, unlike mProgress, is not cleared between files.
	 */
	public int mServiceProgress = 0;
	/**
	 * Last percent forwarded to the listener; cleared to 0 before each file so that the file's
	 * progress is reported from its start.
	 */
	public int mProgress = 0;
	
	/**
	 * Points at this object; the tasks call stopSelf on it when the chain ends.
	 */
	private UpdateService mSrvc;
	/**
	 * Context from the first getInstance call; the unzip task reads preferences through it.
	 */
	public Context mCtx;
	
	/**
	 * Later calls return the first instance and ignore their arguments, so the first call fixes
	 * the server version.
	 */
	public static UpdateService getInstance(int serverVersion, Context ctx) {
		if(mInstance == null) {
			mInstance = new UpdateService(serverVersion, ctx);
		}
		return mInstance;
	}
	
	private UpdateService(int serverVersion, Context ctx) {
		mServerVersion = serverVersion;
		mSrvc = this;
		mCtx = ctx;
	}
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}
	
	/**
	 * Asks for the START_STICKY restart behaviour; downloads begin only through startDownload, not
	 * here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, 2);
		return START_STICKY;
	}
	
	/**
	 * Resets the progress, queues one URL and one local path per missing version, then starts the
	 * chain at index 0. Example: stored version 3 and server version 5 give 4.zip and 5.zip, saved
	 * under the same names in the InsAndFood folder.
	 */
	public void startDownload(Context ctx) {
		IFHelper.updateState = IFHelper.UPDATE_STATE_DOWNLOADING;
		mProgress = 0;
		// The zips are saved and unpacked here, so the folder must exist before the first
		// FileOutputStream opens.
		File updateDir = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/");
		if(!updateDir.exists()) {
			updateDir.mkdirs();
		}
		ArrayList<URL> urlsAL = new ArrayList<URL>();
		ArrayList<String> fnsAL = new ArrayList<String>();
		
		// The image path always uses the it segment, whatever the device locale.
		String imgAddr = ctx.getString(R.string.serverAddress) + "/" + "it" + "/MetaDietaMobile/Mobile/file/Img/";
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A missing key counts as version 0, so a fresh install fetches every version from 1 up.
		mVerImmagini = prefs.getInt("key_image_version", 0);
		
		for(int i = mVerImmagini + 1; i <= mServerVersion; i++) {
			try {
				urlsAL.add(new URL(imgAddr + Integer.toString(i) + ".zip"));
			} catch (MalformedURLException e) {
				IFHelper.updateState = IFHelper.UPDATE_STATE_NULL;
				e.printStackTrace();
			}
			fnsAL.add(Environment.getExternalStorageDirectory() + "/InsAndFood/" + Integer.toString(i) + ".zip");
		}
		
		URL[] urls = urlsAL.toArray(new URL[0]);
		String[] filenames = fnsAL.toArray(new String[0]);
		
		new DownloadImagesAsync(ctx, urls, filenames, 0).execute();

	}
	
	/**
	 * Unpacks the zip at _index into the InsAndFood folder, then either starts the next download
	 * or ends the run; _isLast decides which.
	 */
	class UnzipAsyncTask extends AsyncTask<Void, Void, Boolean> {
		String[] _filenames;
		int _index;
		URL[] _urls;
		boolean _isLast;
		
		UnzipAsyncTask(String[] filenames, int index, URL[] urls, boolean isLast) {
			_filenames = filenames;
			_index = index;
			_urls = urls;
			_isLast = isLast;
		}
		
		@Override
		protected void onPreExecute() {
			IFHelper.updateState = IFHelper.UPDATE_STATE_UNZIPPING;
			if(mListener != null)
				mListener.onDownloadUnzipping(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the main thread; its boolean result steers onPostExecute.
			return AZip.unzip(_filenames[_index], Environment.getExternalStorageDirectory() + "/InsAndFood/");
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				// The zip is deleted only after a successful unzip; on failure it stays on disk.
				File file = new File(_filenames[_index]);
				file.delete();
				
				if(!_isLast) {
					IFHelper.updateState = IFHelper.UPDATE_STATE_DOWNLOADING;
					if(mListener != null)
						mListener.onDownloadUnzipping(false);

					// Incrementa ver img e salva
					mVerImmagini++;
					// The version is saved with a synchronous commit before the next download
					// starts, so a later failure keeps the versions already applied. Example:
					// stored 3, 4.zip unpacks and 5.zip fails, so the stored value is 4 and the
					// next run fetches only 5.zip.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("key_image_version", mVerImmagini);
					editor.commit();
		
					// Cleared so the next file's first percent passes the at-least-one-point check
					// in onProgressUpdate.
					mProgress = 0;
					
					// The service itself is passed as the context; the download task only stores
					// it.
					new DownloadImagesAsync(UpdateService.this, _urls, _filenames, _index + 1).execute();
				}
				else {
					// Incrementa ver img e salva
					mVerImmagini++;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("key_image_version", mVerImmagini);
					editor.commit();
					
					// ENDED is set before onDownloadEndService, so a listener reading updateState
					// then sees the final state.
					IFHelper.updateState = IFHelper.UPDATE_STATE_ENDED;
					if(mListener != null) {
						mListener.onDownloadUnzipping(false);
						mListener.onDownloadEndService();
					}
					mSrvc.stopSelf();
				}
			}
			else {
				// An unzip failure sets the state to NULL rather than ERROR, reports code -3 and
				// leaves the stored version unchanged.
				IFHelper.updateState = IFHelper.UPDATE_STATE_NULL;
				if(mListener != null) {
					mListener.onDownloadUnzipping(false);
					mListener.onDownloadError(-3);
				}
				mSrvc.stopSelf();
			}
		}
	}
	
	/**
	 * Writes the static field, so it replaces the listener shared by every user of the class.
	 */
	public void setListener (OnUpdateServiceListener l) {
		mListener = l;
	}
	
	/**
	 * Downloads the file at mIndex to its local path while publishing percent progress. On success
	 * it starts the unzip task for the same index; on failure it reports -1 or -2 and stops the
	 * service.
	 */
	public class DownloadImagesAsync extends AsyncTask<String, Integer, Integer> {
		Context mCtx;
		String[] mFilenames;
		File mFile;
		int mIndex;

		/**
		 * mUrls and mUpdateNo are the service's fields, not this task's, so each new task
		 * overwrites them.
		 */
		DownloadImagesAsync(Context ctx, URL[] urls, String[] filenames, int index) {
			mCtx = ctx;
			mUrls = urls;
			mFilenames = filenames;
			mIndex = index;
			mUpdateNo = index +1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Any leftover file with the same name is removed before the write begins.
			mFile = new File(mFilenames[mIndex]);
			if(mFile.exists())
				mFile.delete();
			if(mListener != null)
				mListener.onDownloadStartDownload(mIndex + 1, mUrls.length);
			
			IFHelper.updateState = IFHelper.UPDATE_STATE_DOWNLOADING;
		}
		@Override
		protected Integer doInBackground(String... params) {
			int ret;
			InputStream input = null;
			OutputStream output = null;
			
			try {
				URL url = mUrls[mIndex];
				URLConnection connection = url.openConnection();
				connection.connect();
				// getting file length
				int lengthOfFile = connection.getContentLength();

				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(connection.getInputStream());

				// Output stream to write file
				output = new FileOutputStream(mFilenames[mIndex]);

				byte data[] = new byte[1024];

				// A long keeps total * 100 from overflowing an int on files above about 21 MB.
				// Example: 1536 bytes read of 6144 publishes 25.
				long total = 0;

				// ret holds each read count here and is later replaced by 0 or a negative code;
				// getContentLength gives -1 when the length is unknown, and then no progress is
				// published.
				while ((ret = input.read(data)) != -1) {
					total += ret;
					// publishing the progress, when the server gives the length....
					// After this onProgressUpdate will be called
					if(lengthOfFile > 0)
						publishProgress((int) ((total * 100) / lengthOfFile));

					// writing data to file
					output.write(data, 0, ret);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				
				// 0 signals success to onPostExecute.
				ret = 0;

			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				ret = -1; // Errore 1
			} catch (IOException e) {
				e.printStackTrace();
				ret = -2;
			} finally {
				// closed here too when the download breaks off
				try {
					if(output != null)
						output.close();
					if(input != null)
						input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Forwards only when the percent rose by at least one point over the last forwarded
			// value, so equal values from consecutive reads are dropped.
			if((progress[0] - mProgress) >= 1) {
				mProgress = progress[0];
				mServiceProgress = progress[0];
				if(mListener != null)
					mListener.onDownloadProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			super.onPostExecute(returnCode);
			// Both download failure codes reach the listener unchanged.
			if(returnCode == -1 || returnCode == -2) {
				IFHelper.updateState = IFHelper.UPDATE_STATE_ERROR;
				if(mListener != null)
					mListener.onDownloadError(returnCode);
				mSrvc.stopSelf();
			}
			else {
				if(mListener != null) {
					mListener.onDownloadUnzipping(true);
					IFHelper.updateState = IFHelper.UPDATE_STATE_UNZIPPING;
				}
				// isLast is true for the final index, e.g. with 2 URLs index 1 gives 1 + 1 >= 2.
				UnzipAsyncTask task = new UnzipAsyncTask(mFilenames, mIndex, mUrls, mIndex + 1 >= mUrls.length);
				task.execute();
			}
		}
	}
}
