/*
 * A key-set view backed by an OrderedMap: membership, size and removal act on the map, and
 * iteration yields keys in link order.
 */
package com.lanbera.quest;

import java.util.AbstractSet;
import java.util.Iterator;

final class OrderedKeySet
        extends AbstractSet {
    private final OrderedMap map;

    OrderedKeySet(OrderedMap map) {
        this.map = map;
    }

    public void clear() {
        map.clear();
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Iterator iterator() {
        return new OrderedIterator(map, 0);
    }

    /**
     * Returns true only when the key was present and its entry has been removed from the map.
     */
    public boolean remove(Object o) {
        OrderedEntry e = OrderedMap.removeEntryOf(map, o);
        return e != null;
    }

    public int size() {
        return map.size();
    }
}
