/*
 * Callback fired when a page's download button is tapped.
 */
package it.alretec.insulinfood.ui.food;

public interface OnMealsPagerAdapterListener {
	public void onUpdateClick();
}
