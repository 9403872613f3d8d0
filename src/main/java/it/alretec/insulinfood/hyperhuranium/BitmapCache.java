/*
 * An LruCache of Bitmaps keyed by Integer that calls recycle on each bitmap the cache evicts to
 * keep within its size limit.
 */
package it.alretec.insulinfood.hyperhuranium;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache extends LruCache<Integer, Bitmap> {

    /**
     * Only evicted entries are recycled; bitmaps removed by remove or replaced by put are left
     * intact.
     */
    @Override
    protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue,
                                Bitmap newValue) {
        if (evicted) {
            oldValue.recycle();
            oldValue = null;
        }
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    /**
     * sizeOf is not overridden, so maxSize is a count of entries.
     */
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

}
