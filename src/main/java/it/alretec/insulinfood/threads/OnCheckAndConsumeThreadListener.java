/*
 * Callback receiving the month count and a CheckAndConsumeThread2 RESULT_ code.
 */
package it.alretec.insulinfood.threads;

public interface OnCheckAndConsumeThreadListener {
	public void onConsumeItemEnd(int months, int result);
}
