/*
 * Stand-in for the maker's client library (rhythm.android.cache), written from the app's calls:
 * a thread-safe key/value cache that also keeps the total size of what it holds.
 */
package rhythm.android.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseCache<V> {
    /** Gives the size of one cached item. */
    public interface ItemSizeCalculater {
        int getSize(Object object);
    }

    private final Map<String, V> items = new LinkedHashMap<String, V>();
    private final ItemSizeCalculater sizeCalculater;
    private long totalSize;

    protected BaseCache(ItemSizeCalculater sizeCalculater) {
        this.sizeCalculater = sizeCalculater;
    }

    /** Called after each addition, with the lock held; subclasses drop items here. */
    protected abstract void trim();

    public synchronized void addToCache(String key, V value) {
        if (value == null) {
            removeFromCache(key);
            return;
        }
        V old = items.remove(key);
        totalSize -= sizeOf(old);
        items.put(key, value);
        totalSize += sizeOf(value);
        trim();
    }

    public synchronized V getFromCache(String key) {
        return items.get(key);
    }

    public synchronized void removeFromCache(String key) {
        totalSize -= sizeOf(items.remove(key));
    }

    public synchronized void clearCache() {
        items.clear();
        totalSize = 0;
    }

    public synchronized int getItemsCount() {
        return items.size();
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    /** Removes the item added longest ago; with the lock held. */
    protected void removeEldest() {
        Iterator<Map.Entry<String, V>> it = items.entrySet().iterator();
        if (it.hasNext()) {
            totalSize -= sizeOf(it.next().getValue());
            it.remove();
        }
    }

    private int sizeOf(V value) {
        return value == null || sizeCalculater == null ? 0 : sizeCalculater.getSize(value);
    }
}
