/*
 * Callback with SignInThread's outcome: 1 on success, negative ERROR_ codes otherwise.
 */
package it.alretec.insulinfood.threads;

public interface OnSignInListener {
	public void onSignInEnded(int result);
}
