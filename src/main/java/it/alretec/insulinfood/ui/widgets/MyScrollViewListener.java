/*
 * Callback for scroll changes of a MyScrollView, given the new and old offsets.
 */
package it.alretec.insulinfood.ui.widgets;

public interface MyScrollViewListener {

    void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);
}
