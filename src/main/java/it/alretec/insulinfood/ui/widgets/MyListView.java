/*
 * ListView that can rebuild its fast-scroll section index after the data in its adapter changes.
 */
package it.alretec.insulinfood.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class MyListView extends ListView {
    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void invalidateSectionIndexer() {
        // Fast scroll is switched off before the adapter is notified and back on afterwards, so
        // the scroller is set up again against the new data.
        super.setFastScrollEnabled(false);
        final ListAdapter adapter = getAdapter();
        // A wrapping adapter is unwrapped to reach the one that owns notifyDataSetChanged; either
        // way the cast throws unless that adapter is a BaseAdapter.
        final BaseAdapter baseAdapter = adapter instanceof WrapperListAdapter ? (BaseAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter()
                : (BaseAdapter) adapter;
        baseAdapter.notifyDataSetChanged();
        super.setFastScrollEnabled(true);
        int width = getWidth();
        int height = getHeight();
        // Calls the size-change hook with unchanged dimensions so that size-dependent setup runs
        // again at the current size.
        super.onSizeChanged(width, height, width, height);
    }
}
