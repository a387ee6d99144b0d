/*
 * Stand-in for the maker's client library (rhythm.android.cache), written from the app's calls:
 * a cache holding strong references to at most maxItems items; past that the items added
 * longest ago go until trimPercent percent of maxItems remain.
 */
package rhythm.android.cache;

public class StrongCache<V> extends BaseCache<V> {
    private final int maxItems;
    private final int keepItems;

    public StrongCache(int maxItems, BaseCache.ItemSizeCalculater sizeCalculater, int trimPercent) {
        super(sizeCalculater);
        this.maxItems = maxItems;
        this.keepItems = Math.max(0, Math.min(maxItems, maxItems * trimPercent / 100));
    }

    @Override
    protected void trim() {
        if (getItemsCount() > maxItems) {
            while (getItemsCount() > keepItems) {
                removeEldest();
            }
        }
    }
}
