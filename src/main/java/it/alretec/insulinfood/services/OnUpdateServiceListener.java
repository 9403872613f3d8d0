/*
 * Callbacks from UpdateService for each file's start, percent progress, unzip state, completion
 * and error codes -1, -2 and -3.
 */
package it.alretec.insulinfood.services;

public interface OnUpdateServiceListener {
	public void onDownloadStartDownload(int updateNo, int updatesToDo);
	public void onDownloadProgress(int progress);
	public void onDownloadUnzipping(boolean start);
	public void onDownloadEndService();
	public void onDownloadError(int errorCode);
};
