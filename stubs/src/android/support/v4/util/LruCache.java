/*
 * Stands in for android.support.v4.util.LruCache of the old support library, which the served
 * com.github.filippudak.progresspieview:library:1.0.4 (ProgressPieIndicator's pie view) calls and
 * which this AndroidX build does not have. A replacement written for this project: the platform's
 * LruCache under the old name.
 */
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
