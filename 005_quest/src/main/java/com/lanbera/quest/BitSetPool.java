/*
 * Hands out reusable BitSets to HighlightWriter in round-robin order. Each set is cleared by
 * and-ing it with the owner's empty mask before it is returned.
 */
package com.lanbera.quest;

import java.util.BitSet;

/** Simple pool */
class BitSetPool {

    int index;
    BitSet[] pool;
    final HighlightWriter owner;
    BitSetPool(HighlightWriter owner, int capacity) {
        this.owner = owner;
        index = 0;
        pool = new BitSet[capacity];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new BitSet();
        }
    }
    
    BitSet nextSet() {
        index++;
        if (index == pool.length) {
            index = 0;
        }
        BitSet bs = pool[index];
        bs.and(owner.mask);
        return bs;
    }
}
