/*
 * Callback with CheckUpdatesTask's code, the update size and the server image version.
 */
package it.alretec.insulinfood.threads;

public interface OnCheckUpdatesListener {
	public void onDownloadUpdatesChecked(int returnCode, float dim, int serverImgVer);
}
