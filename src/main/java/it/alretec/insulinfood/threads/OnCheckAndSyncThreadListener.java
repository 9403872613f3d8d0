/*
 * Callback receiving the final CheckAndSyncThread RESULT_ code of a sync.
 */
package it.alretec.insulinfood.threads;

public interface OnCheckAndSyncThreadListener {
	public void onSyncEnded(int result);
}
