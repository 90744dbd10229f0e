/*
 * Produces keys 1, 2, ... up to the limit, each with rank 0, and then null. The no-argument form
 * yields null from the start. setEnabled can switch production on or off later, while setActive
 * has no effect.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.index.SortKey;

/**
 *
 * Event source that returns consecutive keys up to a limit,
 * or nothing when created without a limit.
 */
public class ConstantSource implements EventSource {

    private boolean active = false;
    private long count = 0;
    private long limit;  // Events to Return

    public ConstantSource() {
        active = false;
    }

    public ConstantSource(long limit) {
        active = true;
        this.limit = limit;
    }


    public boolean accepts(SortKey entry) {
        return false;
    }

    public void stop() {
    }


    public void flush() {
    }


    /**
     * With limit 3, successive calls return keys 1, 2 and 3, then null on every later call because
     * count stays at the limit. A limit of 0 or less yields null at once.
     */
    public SortKey pull() {
        if (active) {
            if (count >= limit) {
                return null;
            }
            count++;
            return new SortKey(count, 0);
        } else {
            return null;
        }
    }

    public void setActive(boolean enable) {


    }

    protected boolean isActive() {
        return active;
    }

    protected void setEnabled(boolean active) {
        this.active = active;
    }


    public String toString() {

        return "const:" + active;
    }


}  // Constant
