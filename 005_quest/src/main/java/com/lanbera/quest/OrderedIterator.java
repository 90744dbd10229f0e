/*
 * Iterates an OrderedMap by following next links from the header sentinel back around to it. Type
 * 0 returns keys, 1 values and 2 entries. The map's modCount is compared with a snapshot to detect
 * outside changes. remove is allowed once after each next.
 */
package com.lanbera.quest;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

class OrderedIterator
        implements Iterator {
    private final OrderedMap map;
    // the high bit marks that remove() is not allowed until the next call of next()
    private int iterType;
    private OrderedEntry current;
    private transient long expectedModCount;

    /**
     * The cursor starts on the header, so the first next() moves to the eldest entry; the high bit
     * is set at once, so remove() fails before any next().
     */
    public OrderedIterator(OrderedMap m, int type) {
        map = m;
        current = OrderedMap.getHeader(map);
        expectedModCount = OrderedMap.getModCount(map);
        iterType = (type | 0x80000000);
    }

    public boolean hasNext() {
        return current.next != OrderedMap.getHeader(map);
    }

    public Object next() {
        if (OrderedMap.getModCount(map) != expectedModCount) {
            throw new ConcurrentModificationException();
        }
        if (current.next == OrderedMap.getHeader(map)) {
            throw new NoSuchElementException();
        }
        // Clearing the high bit both allows remove() again and leaves the plain type value for the
        // switch below.
        iterType &= 2147483647;
        current = current.next;

        switch (iterType) {
            case 0:
                return current.getKey();

            case 1:
                return current.getValue();

            case 2:
                return current;
        }

        throw new Error(new StringBuffer().append("bad iterator type: ").append(iterType).toString());
    }

    public void remove() {
        if ((iterType & 0x80000000) != 0) {
            throw new IllegalStateException("remove() must follow next()");
        }
        if (OrderedMap.getModCount(map) != expectedModCount) {
            throw new ConcurrentModificationException();
        }
        // The removed entry keeps its own next link, so the cursor can stay on it and the
        // following next() still reaches its successor.
        OrderedMap.removeEntryOf(map, current.getKey());
        // removeEntryOf adds exactly one to the map's modCount, so raising the snapshot by one
        // keeps this iterator valid while other open iterators will throw.
        expectedModCount += 1L;
        iterType |= -2147483648;
    }
}
