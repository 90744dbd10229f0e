/*
 * A Map that keeps its entries in the order they were put. A HashMap from key to OrderedEntry
 * gives constant-time lookup. A circular doubly linked list through a header sentinel holds the
 * order, and putting an existing key moves its entry to the tail. The entry-set, key-set and value
 * views and their OrderedIterator read the private state through the static package accessors.
 * modCount lets those iterators detect changes made outside them.
 */
package com.lanbera.quest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OrderedMap
        implements Externalizable, Cloneable, Map {
    /**
     * Sentinel of the circular list: header.next is the eldest entry, header.previous the newest,
     * and both point to the header itself when the map is empty.
     */
    private OrderedEntry header;
    /**
     * Every entry reachable from header is also in this table under its key; size() relies on
     * that.
     */
    private HashMap table;
    /**
     * Raised by every put, including one that replaces a value, by clear, and by each remove that
     * finds its key.
     */
    private transient long modCount = 0L;

    public OrderedMap() {
        this.header = createHeader();
        this.table = new HashMap();
    }

    public OrderedMap(int len) {
        this.header = createHeader();
        this.table = new HashMap(len);
    }

    /**
     * The static accessors give the view and iterator classes access to the private list, table
     * and counter.
     */
    static OrderedEntry removeEntryOf(OrderedMap map, Object key) {
        return map.removeEntry(key);
    }

    static OrderedEntry getHeader(OrderedMap map) {
        return map.header;
    }

    static HashMap getTable(OrderedMap map) {
        return map.table;
    }

    static long getModCount(OrderedMap map) {
        return map.modCount;
    }

    public void clear() {
        modCount += 1L;
        table.clear();
        header.next = (this.header.previous = this.header);
    }

    /**
     * super.clone copies the references to header and table, so the copy gets its own sentinel and
     * table and then fills them with putAll in the same order; keys and values are shared, entries
     * are not.
     */
    public Object clone()
            throws CloneNotSupportedException {
        OrderedMap copy = (OrderedMap) super.clone();

        copy.header = createHeader();
        copy.table = new HashMap();
        copy.putAll(this);

        return copy;
    }

    public boolean containsKey(Object key) {
        return table.containsKey(key);
    }

    /**
     * A linear walk in link order; null is matched with == and anything else with equals.
     */
    public boolean containsValue(Object value) {
        OrderedEntry e;

        if (value == null) {
            for (e = header.next; e != header; e = e.next)
                if (e.getValue() == null) {
                    return true;
                }
            return false;
        }

        for (e = header.next; e != header; e = e.next) {
            if (value.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static final OrderedEntry createHeader() {
        OrderedEntry result = new OrderedEntry(null, null);

        result.previous = result;
        result.next = result;

        return result;
    }

    public Set entrySet() {
        return new OrderedEntrySet(this);
    }

    /**
     * The comparison goes through the entry sets, so equality depends on the mappings and not on
     * their order.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Map)) {
            return false;
        }
        return entrySet().equals(((Map) obj).entrySet());
    }

    public Object get(Object key) {
        OrderedEntry e = (OrderedEntry) table.get(key);
        if (e == null) {
            return null;
        }
        return e.getValue();
    }

    /**
     * On an empty map header.next is the header itself, so this returns the header's null key.
     */
    public Object getEldestKey() {
        return header.next.getKey();
    }

    public int hashCode() {
        return entrySet().hashCode();
    }

    /**
     * Inserts before the header, which makes e the newest entry.
     */
    private void linkLast(OrderedEntry e) {
        e.next = header;
        e.previous = header.previous;

        header.previous.next = e;
        header.previous = e;
    }

    public boolean isEmpty() {
        return header.next == header;
    }

    public Set keySet() {
        return new OrderedKeySet(this);
    }

    /**
     * An existing entry is unlinked and linked again at the tail, so put a, put b, put a gives the
     * order b, a; the old value is returned, or null for a new key.
     */
    public Object put(Object key, Object value) {
        modCount += 1L;
        Object result = null;
        OrderedEntry e = (OrderedEntry) table.get(key);
        if (e != null) {
            unlink(e);
            result = e.setValue(value);
        } else {
            e = new OrderedEntry(key, value);
            table.put(key, e);
        }
        linkLast(e);

        return result;
    }

    public void putAll(Map otherMap) {
        for (Object o : otherMap.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Entries are added to any existing content and appended in the order they were written.
     */
    public void readExternal(ObjectInput objInput)
            throws IOException, ClassNotFoundException {
        int cnt = objInput.readInt();
        for (int i = 0; i < cnt; i++)
            put(objInput.readObject(), objInput.readObject());
    }

    public Object remove(Object key) {
        OrderedEntry e = removeEntry(key);
        return e == null ? null : e.getValue();
    }

    /**
     * Only the neighbours are relinked; e keeps its own next and previous, which
     * OrderedIterator.remove depends on.
     */
    private void unlink(OrderedEntry e) {
        e.next.previous = e.previous;
        e.previous.next = e.next;
    }

    /**
     * modCount changes only when the key was present, so removing a missing key does not disturb
     * open iterators.
     */
    private OrderedEntry removeEntry(Object key) {
        OrderedEntry e = (OrderedEntry) table.remove(key);
        if (e == null) {
            return null;
        }
        modCount += 1L;
        unlink(e);
        return e;
    }

    public int size() {
        return table.size();
    }

    /**
     * Produces "[k1=v1,k2=v2]" in link order, with no separator after the last pair.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append('[');
        for (OrderedEntry e = header.next; e != header; e = e.next) {
            result.append(e.getKey());
            result.append('=');
            result.append(e.getValue());
            if (e.next != header)
                result.append(',');
        }
        result.append(']');
        return result.toString();
    }

    public Collection values() {
        return new OrderedValues(this);
    }

    /**
     * Writes the count and then key/value pairs from eldest to newest; modCount is transient and
     * not written.
     */
    public void writeExternal(ObjectOutput objOutput)
            throws IOException {
        objOutput.writeInt(size());

        for (OrderedEntry e = header.next; e != header; e = e.next) {
            objOutput.writeObject(e.getKey());
            objOutput.writeObject(e.getValue());
        }
    }
}
