package com.lanbera.quest.query;

import com.lanbera.quest.index.SortKey;

/**
 *
 * This class represents a polling event data source.
 */
class PollingSource extends SubscriptionWrapper {


    private long current = 1, maxKey;
    private static int INTERVAL = 5000;

    private Subscription target;

    private Worker task;


    /**
     * The first range starts at key 1.
     */
    protected PollingSource(Subscription subscription, long maxKey) {

        super(subscription);

        this.maxKey = maxKey;

        // Fetch Initial Range / Window on Subscription.

        subscription.setRange(current, INTERVAL);

        this.target = subscription;

    }


    protected void setTask(Worker worker) {

        task = worker;
    }


    /**
     * Reads the subscription one range of 5000 keys at a time. When a range yields null, it sets
     * the next range, starts the worker to fill it and reads again. It returns null once current
     * passes maxKey.
     */
    public SortKey next() {

        SortKey next;

        while (true) {

            next = wrapped.next();

            if (next != null) {

                if (!SearchQuery.testFlag) {
                    break;
                }

            } else {
                current += INTERVAL;
            }

            // Stop polling once past the limit.
            if (current > maxKey) {

                if (!SearchQuery.testFlag) {

                    break;
                } 
            }

            target.setRange(current, INTERVAL);

            // Fetch more data.
            new Thread(task).start();

            if (SearchQuery.testFlag) break;

        }

        return next;  // May be a NULL Key.
    }


} // Polling Source
