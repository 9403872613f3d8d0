/*
 * Single-method callback that passes an integer result code to its implementer.
 */
package it.alretec.insulinfood.hyperhuranium;

public interface OnCodeCheckedListener {
	public void onCodeChecked(int result);
}
