/*
 * Single-method callback that gives its implementer an integer result code when called.
 */
package it.alretec.insulinfood.hyperhuranium;

public interface OnRequestTrialListener {
	public void onRequestTrialEnded(int result);
}
