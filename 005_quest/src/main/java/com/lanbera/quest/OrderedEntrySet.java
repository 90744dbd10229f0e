/*
 * An entry-set view backed directly by an OrderedMap, with no copy. Lookups go through the map's
 * hash table and iteration follows the map's link order. Every change made through it, such as
 * clear or remove, acts on the map itself.
 */
package com.lanbera.quest;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

final class OrderedEntrySet
        extends AbstractSet {
    private final OrderedMap map;

    OrderedEntrySet(OrderedMap map) {
        this.map = map;
    }

    public void clear() {
        map.clear();
    }

    public boolean contains(Object o) {
        return findEntry(o) != null;
    }

    /**
     * An object matches only if it is a Map.Entry whose key is in the table and whose stored entry
     * equals it; null and any other type give null.
     */
    private OrderedEntry findEntry(Object o) {
        if (o == null) {
            return null;
        }
        if (!(o instanceof Map.Entry)) {
            return null;
        }
        Map.Entry e = (Map.Entry) o;

        OrderedEntry other = (OrderedEntry) OrderedMap.getTable(map).get(e.getKey());
        if ((other != null) &&
                (other.equals(e))) {
            return other;
        }
        return null;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Iterator iterator() {
        // Iterator type 2 returns the OrderedEntry objects themselves in link order.
        return new OrderedIterator(map, 2);
    }

    /**
     * The entry is removed by key through the map, so the map's modCount and links are updated
     * just as for a direct map remove.
     */
    public boolean remove(Object o) {
        OrderedEntry e = findEntry(o);
        if (e == null) {
            return false;
        }
        OrderedEntry ret = OrderedMap.removeEntryOf(map, e.getKey());
        return ret != null;
    }

    public int size() {
        return map.size();
    }
}
