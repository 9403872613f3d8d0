/*
 * Host callbacks; FoodListFragment calls onFoodSearchItemClick with the clicked food's database
 * id.
 */
package it.alretec.insulinfood.ui.foodList;

public interface OnFoodSearchFragmentListener {
    public void onFoodSearchItemClick(long id);
    public void onFoodSearchVoiceRecogRequest();
}
