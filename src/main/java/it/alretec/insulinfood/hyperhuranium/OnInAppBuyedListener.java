/*
 * Single-method callback that hands its implementer an integer result when it finishes.
 */
package it.alretec.insulinfood.hyperhuranium;

public interface OnInAppBuyedListener {
	public void onInAppBuyedEnded(int result);
}
