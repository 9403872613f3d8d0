/*
 * Callbacks for a requested photo source index and a saved food.
 */
package it.alretec.insulinfood.ui.addFood;

public interface OnAddFoodListener {
	public void onGetImage(int code);
	public void onSavedFood();
}
