/*
 * Callback that receives a PaintView's painting progress as a whole percentage.
 */
package it.alretec.insulinfood.ui.widgets;

public interface OnPaintViewListener {

    void onPaint(int percent);
}
