package com.lanbera.quest.query;

import com.lanbera.quest.QuestException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Search for large indexes: each subscription is read through a
 * PollingSource, which holds one range of 5000 resource keys at a time and
 * has a Worker read the entry's data file again for each range.
 */
class GraceSearch extends SimpleSearch {
    Vector workers = new Vector();

    GraceSearch(SearchQuery query, com.lanbera.quest.index.QuestIndex database) {
        super(query, database);
    }

    protected void fill() throws IOException {
        long max = database.getLastModified();
        Enumeration e = query.clauseEnumeration();
        while (e.hasMoreElements()) {
            SubscriberList clause = (SubscriberList)e.nextElement();
            Subscription[] subs = subscriptions(clause);
            for (int i = 0; i < subs.length; i++) {
                EventQueue data = new EventQueue(subs[i].getKeyType());
                data.setActive(true);
                PollingSource polling = new PollingSource(data, max);
                Worker worker = new Worker(database, clause.getName(), new Subscription[] {polling});
                polling.setTask(worker);
                workers.addElement(worker);
                // The query tree reads the subscription through the polling source, and
                // phrases check the words the worker records there.
                ((EventQueue)subs[i]).setUpstream(polling);
                query.replaceEntry(subs[i], polling);
                new Thread(worker).start();
            }
        }
    }

    protected Enumeration collect() throws QuestException, IOException {
        Enumeration result = super.collect();
        for (int i = 0; i < workers.size(); i++) {
            IOException failure = ((Worker)workers.elementAt(i)).failure;
            if (failure != null) {
                throw failure;
            }
        }
        return result;
    }
}
