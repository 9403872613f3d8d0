/*
 * Asks the server for its image version and, when that is newer than the stored key_image_version,
 * for the size of the update. It then passes the return code, the size divided by 1048576 and the
 * server version to OnCheckUpdatesListener. The request runs in doInBackground through
 * checkUpdates, which leaves the split reply in mStringResponse for onPostExecute on the main
 * thread. A failed or short reply gives code -3 with size 0 and version 0.
 */
package it.alretec.insulinfood.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.ConnectionHelper;
import it.alretec.insulinfood.helpers.IFHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CheckUpdatesTask extends AsyncTask<String, Integer, Integer> {
	OnCheckUpdatesListener mListener;
	Context mCtx;
	/**
	 * Reply fields from checkUpdates, where index 1 is the server image version and index 2 the
	 * size; null when the check failed.
	 */
	String[] mStringResponse;

	public CheckUpdatesTask(Context ctx, OnCheckUpdatesListener listener) {
		mCtx = ctx;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		this.mStringResponse = checkUpdates(mCtx);
		// 0 means a usable reply; -3 covers every failure.
		return (mStringResponse != null ? 0 : -3);
	}

	@Override
	protected void onPostExecute(Integer returnCode) {
		super.onPostExecute(returnCode);

		float dim = 0; //VA IN MB
		int serverImgVer = 0;
		switch(returnCode) {
			case 0:
				// Field 1 becomes the server version even when it is not newer; the size is read
				// only when it is.
				serverImgVer = Integer.parseInt(mStringResponse[1]);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
				if(serverImgVer > prefs.getInt("key_image_version", 0)) {
					dim = Float.parseFloat(mStringResponse[2]);
				}
				break;
			default:
				break;
		}


		// Example: a size field of 5242880 gives 5.0; with no newer version the size stays 0.
		dim = dim / (1024 * 1024);

		if(mListener != null) {
			mListener.onDownloadUpdatesChecked(returnCode, dim, serverImgVer);
		}
	}

	/**
	 * Posts the program id, locale, action and current stored image version, reads the whole reply
	 * and splits it on '|'. Returns the fields, or null on any exception or when there are fewer
	 * than three fields.
	 */
	private static String[] checkUpdates(Context ctx) {
		Resources r = ctx.getResources();
		String serverAddress = ctx.getString(R.string.serverAddress);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		String paramT = r.getString(R.string.action_richiedi_ver_imm);
		String[] fields = new String[3];

		// The locale sets both the lng field and the path segment of the URL.
		final String LOCALE = IFHelper.getSupportedLocale(ctx);

		Map<String, String> dataToSend = new HashMap<String, String>();
		dataToSend.put("p", r.getString(R.string.id_programma));
		dataToSend.put("lng", LOCALE);
		dataToSend.put("t", paramT);
		dataToSend.put("d", Integer.toString(prefs.getInt("key_image_version", 0)));
		// ConnectionHelper builds the request body from the map.
		String encodedStr = ConnectionHelper.getEncodedData(dataToSend);

		BufferedReader reader=null;
		HttpURLConnection con = null;

		// Send data 
		try
		{
			// Defined URL  where to send data
			URL url = new URL(serverAddress + "/" + LOCALE + "/MetaDietaMobile/Mobile/Mobile.aspx");

			// Send POST data request
			con = (HttpURLConnection)url.openConnection();
			// Set request timeout
			con.setConnectTimeout(10000);
			// Set read timeout
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// The body is written and closed before getInputStream, which then reads the server's
			// answer.
			OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			wr.write(encodedStr);
			wr.flush();
			wr.close();

			// Get the server response 
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line = null;

			// Read Server Response
			while((line = reader.readLine()) != null)
			{
				// Append server response in string
				sb.append(line + "\n");
			}

			// Split the response on '|'
			String responseString = sb.toString();
			final TextUtils.SimpleStringSplitter strSplit = new TextUtils.SimpleStringSplitter('|');
			strSplit.setString(responseString);
			int i = 0;
			// More than three fields overrun the array, and the exception is caught below, so the
			// check returns null. Each line gets a trailing newline, so the last field ends with
			// one; Float.parseFloat ignores surrounding whitespace.
			for(String each: strSplit){
				fields[i] = each;
				i++;
			}
			// A reply with fewer fields (e.g. a plain error message) is a failed check
			return (i < 3 ? null : fields);
		}
		catch(Exception ex)
		{
			return null;
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Releases the connection on every path, failures included.
			if(con != null)
				con.disconnect();
		}
	}
}
