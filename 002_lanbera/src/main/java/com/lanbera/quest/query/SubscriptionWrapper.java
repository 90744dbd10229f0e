package com.lanbera.quest.query;

import com.lanbera.quest.DataValue;
import com.lanbera.quest.index.SortKey;

/**
 * Passes every call to the wrapped subscription. pull() reads through
 * next(), so a subclass that overrides next() serves both.
 */
class SubscriptionWrapper implements Subscription {
    protected Subscription wrapped;

    SubscriptionWrapper(Subscription wrapped) {
        this.wrapped = wrapped;
    }

    public boolean accepts(SortKey entry) {
        return wrapped.accepts(entry);
    }

    public void stop() {
        wrapped.stop();
    }

    public void flush() {
        wrapped.flush();
    }

    public SortKey pull() {
        return next();
    }

    public void setActive(boolean enable) {
        wrapped.setActive(enable);
    }

    public DataValue getKeyType() {
        return wrapped.getKeyType();
    }

    public void setRange(long start, int count) {
        wrapped.setRange(start, count);
    }

    public void includeIndex(int index) {
        wrapped.includeIndex(index);
    }

    public boolean containsIndex(int index) {
        return wrapped.containsIndex(index);
    }

    public SortKey next() {
        return wrapped.next();
    }

    public String toString() {
        return wrapped.toString();
    }
}
