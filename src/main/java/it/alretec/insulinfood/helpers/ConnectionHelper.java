/*
 * Builds form-encoded request bodies from key/value maps, escaping each key and value as UTF-8.
 */
package it.alretec.insulinfood.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ConnectionHelper {

	/**
	 * Encodes the values as an application/x-www-form-urlencoded body: k1=v1&k2=v2.
	 */
	public static String getEncodedData(Map<String, String> data) {
		StringBuilder sb = new StringBuilder();
		try {
			// Pairs follow the map's iteration order; for example {"a b": "x&y"} becomes
			// "a+b=x%26y".
			for (Map.Entry<String, String> e : data.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch does not occur at run time.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
