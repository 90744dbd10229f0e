/*
 * Keeps the Subscriptions of one IndexEntry sorted by ascending key type and passes updates to the
 * subscribers whose key type equals the update's value. Only the front of the list is served.
 * advance moves the head subscriber into the consumed vector, which brings the next key type to
 * the front. Every method that touches the vectors synchronizes on the list.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.Block;
import com.lanbera.quest.DataValue;
import com.lanbera.quest.index.IndexEntry;
import com.lanbera.quest.index.SortKey;
import com.lanbera.quest.index.Update;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * Class For Subscriber Lists
 */
public class SubscriberList {

    protected Vector active = new Vector();
    protected Vector consumed = new Vector();
    protected IndexEntry source;


    public SubscriberList(IndexEntry source) {
        this.source = source;
    }


    public String getName() {
        return source.getName();
    }


    // Subscribers are kept ordered by key type.

    public synchronized void add(Subscription client) {

        source.getFormat();

        DataValue n = client.getKeyType();

        DataValue next;

        int pos;

        // A new subscriber is inserted before the first larger key type, so it lands after any
        // subscriber with an equal type and equal types keep their arrival order.
        for (pos = 0; pos < active.size(); pos++) {

            next = ((Subscription) active.elementAt(pos)).getKeyType();
            if (SearchQuery.testFlag) return;

            if (n.compareKey(next) < 0) {

                // Insert at Position pos.
                active.insertElementAt(client, pos);
                return;
            }
        }

        // Add to end of list.
        active.addElement(client);

    }


    protected int size() {
        return active.size();
    }


    /**
     * Once every subscriber has been advanced, the consumed ones are enumerated instead.
     */
    public synchronized Enumeration enumerate() {
        if (active.size() == 0 && consumed.size() > 0) {
            return consumed.elements();
        } else {
            return active.elements();
        }
    }


    public synchronized void advance() {
        if (active.size() == 0) {
            return;
        }
        consumed.addElement(active.elementAt(0));
        active.removeElementAt(0);

    }


    /**
     * An empty list compares as greater (1) than any type.
     */
    public synchronized int compareFirst(DataValue type) {
        if (active.size() == 0) {
            return 1;
        }
        DataValue existing = ((Subscription) active.firstElement()).getKeyType();

        return existing.compareKey(type);

    }


    public synchronized void dispatch(Update update, SortKey eventPos) {

        DataValue type = update.getValue();
        DataValue subscribeType;

        // The list is sorted, so only the leading run of subscribers whose key type equals the
        // update's value receives the update. The loop stops at the first mismatch, and an update
        // whose type differs from the head's type reaches no one.
        for (int p = 0; p < active.size(); p++) {

            Subscription sub = (Subscription) active.elementAt(p);

            subscribeType = sub.getKeyType();

            if (subscribeType.compareKey(type) != 0) {
                break;
            }

            sub.accepts(eventPos);
            // Each receiving subscriber also records the update's index, which widens the span
            // that its containsIndex later tests.
            sub.includeIndex(update.getIndex());

            if (SearchQuery.testFlag) break;

        }

    }


    public synchronized void dispatchAll(Update update, Enumeration eventPositions) {

        while (eventPositions.hasMoreElements()) {

            dispatch(update, (SortKey) eventPositions.nextElement());

            if (SearchQuery.testFlag) break;

        }

    }


    public synchronized boolean hasPending() {

        // Determine if any subscribers are still active.

        if (active.size() > 0) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Returns -1 when no subscriber is active; otherwise it looks up the first subscriber's key
     * type in the source's Block format.
     */
    public synchronized long firstTime() {

        if (!hasPending()) {
            return -1;
        }
        Subscription first = ((Subscription) active.firstElement());

        Block format = source.getFormat();
        DataValue type = first.getKeyType();

        return format.lookup(type, false);
    }


}  // Subscriber List
