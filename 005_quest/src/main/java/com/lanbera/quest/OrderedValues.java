/*
 * A value-collection view backed by an OrderedMap: size, clear and contains act on the map,
 * iteration yields values in link order, and remove deletes the first entry whose value matches.
 */
package com.lanbera.quest;

import java.util.AbstractCollection;
import java.util.Iterator;

final class OrderedValues
        extends AbstractCollection {
    private final OrderedMap map;

    OrderedValues(OrderedMap map) {
        this.map = map;
    }

    public void clear() {
        map.clear();
    }

    public boolean contains(Object o) {
        return map.containsValue(o);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Iterator type 1 returns each entry's value.
     */
    public Iterator iterator() {
        return new OrderedIterator(map, 1);
    }

    /**
     * Only the earliest matching entry in link order is removed, using == for null and equals
     * otherwise; the method returns right after that removal, so the walk never continues over the
     * changed list.
     */
    public boolean remove(Object o) {
        OrderedEntry e;

        if (o == null) {
            for (e = OrderedMap.getHeader(map).next; e != OrderedMap.getHeader(map); e = e.next) {
                if (e.getValue() == null) {
                    OrderedMap.removeEntryOf(map, e.getKey());
                    return true;
                }
            }
            return false;
        }

        for (e = OrderedMap.getHeader(map).next; e != OrderedMap.getHeader(map); e = e.next) {
            if (o.equals(e.getValue())) {
                OrderedMap.removeEntryOf(map, e.getKey());
                return true;
            }
        }
        return false;
    }

    public int size() {
        return map.size();
    }
}
