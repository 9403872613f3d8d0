/*
 * Reads the JSON string stored under the "com.parse.Data" extra of an incoming broadcast and picks
 * out its "block" and "msg" entries. It saves them to the default shared preferences as the device
 * block flag and message. Both values are written every time, so a missing key resets the flag to
 * false or the message to empty. Malformed JSON is ignored, and earlier values stay in place.
 */
package it.alretec.insulinfood.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent i) {
		try {
			i.getAction();
			// The channel name is read but not used.
			i.getExtras().getString("com.parse.Channel");
			JSONObject json = new JSONObject(i.getExtras().getString("com.parse.Data"));
				
			Boolean bBlock = false;
			String msg = "";

			Iterator<String> itr = json.keys();
			while(itr.hasNext()){
				String key = itr.next();

				if(key.compareTo("block") == 0) {
					// parseBoolean gives true only for "true" in any letter case; any other text
					// gives false.
					bBlock = Boolean.parseBoolean(json.getString(key));
				} else if(key.compareTo("msg") == 0) {
					msg = json.getString(key);
				}
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("key_block_device", bBlock);
			editor.putString("key_block_device_msg", msg);
			editor.commit();
			
		} catch (JSONException e) {

		}
	}
}
