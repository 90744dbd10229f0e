/*
 * A size-bounded map that evicts its least recently used entry, built on OrderedMap's ordering,
 * where the eldest entry is at the head. get moves a hit to the tail by removing the entry and
 * putting it again. put evicts the head first when a new key would go past maxSize. Subclasses can
 * watch evictions through onEvict. Externalization writes maxSize, the count and then the pairs
 * from eldest to newest.
 */
package com.lanbera.quest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.Set;

public class LruCache
        extends OrderedMap
        implements Externalizable {
    /**
     * The capacity, also used as the initial size of the backing table.
     */
    private int maxSize = 0;

    public LruCache() {
        this(100);
    }

    public LruCache(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }

    /**
     * A miss returns null and leaves the order unchanged; a key mapped to null still counts as a
     * hit and is moved to the tail.
     */
    public Object get(Object objKey) {
        if (!containsKey(objKey)) {
            return null;
        }
        // re-insert so the entry becomes the most recently used one
        Object objVal = remove(objKey);
        super.put(objKey, objVal);
        return objVal;
    }

    /**
     * Called after an entry has been removed by eviction; it does nothing by default.
     */
    protected void onEvict(Object objKey, Object objVal) {
    }

    /**
     * Example with maxSize 2: after put a, put b and get a the order is b, a; put c then finds
     * size 2 and c absent, so b is evicted. Replacing an existing key never evicts.
     */
    public Object put(Object objKey, Object objVal) {
        Object objRet = null;
        if (super.size() >= maxSize) {
            if (!containsKey(objKey)) {
                evictEldest();
            }
        }
        objRet = super.put(objKey, objVal);

        return objRet;
    }

    /**
     * maxSize is read before the entries so that put applies the restored capacity, and entries
     * come back in the eldest-to-newest order they were written in.
     */
    public void readExternal(ObjectInput objInput)
            throws IOException, ClassNotFoundException {
        maxSize = objInput.readInt();
        int cnt = objInput.readInt();
        for (int i = 0; i < cnt; i++) {
            put(objInput.readObject(), objInput.readObject());
        }
    }

    /**
     * The value is read with super.get so that fetching it for onEvict does not move the entry to
     * the tail as LruCache.get would.
     */
    protected void evictEldest() {
        Object objKey = getEldestKey();
        Object objVal = super.get(objKey);
        remove(objKey);
        onEvict(objKey, objVal);
    }

    public void writeExternal(ObjectOutput objOutput)
            throws IOException {
        objOutput.writeInt(maxSize);
        objOutput.writeInt(size());
        Set keys = keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object objKey = it.next();
            // super.get is needed here because LruCache.get removes the entry and puts it again,
            // which would change modCount and make the key iterator throw
            // ConcurrentModificationException.
            Object objVal = super.get(objKey);
            objOutput.writeObject(objKey);
            objOutput.writeObject(objVal);
        }
    }
}
