package com.lanbera.quest.query;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.ResourceSpec;
import com.lanbera.quest.index.QueryException;
import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.index.SortKey;
import com.lanbera.quest.io.ResourceStream;
import com.lanbera.storage.RecordCodec;
import com.lanbera.util.IntList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Search that reads each entry's data file once and keeps all entries of the
 * matching terms in memory.
 * <p>
 * The resources are read from the index file (qa.rds): the descriptions of
 * resource keys 1, 2, ... in turn, as the index's ResourceSpec writes them.
 * A binary property named after a field holds the word codes (varlongs) of
 * the resource's text in that field; phrases and near groups are checked on
 * it.
 */
class SimpleSearch implements SearchMethod {
    SearchQuery query;
    QuestIndex database;

    SimpleSearch(SearchQuery query, QuestIndex database) {
        this.query = query;
        this.database = database;
    }

    public Enumeration search() throws QuestException, IOException {
        if (QueryEngine.isIndexExpired(database)) {
            throw new QueryException("The index has expired.");
        }
        fill();
        return collect();
    }

    /**
     * Reads the data files of all clauses into the subscriptions.
     */
    protected void fill() throws IOException {
        Enumeration e = query.clauseEnumeration();
        while (e.hasMoreElements()) {
            SubscriberList clause = (SubscriberList)e.nextElement();
            Worker worker = new Worker(database, clause.getName(), subscriptions(clause));
            worker.run();
            if (worker.failure != null) {
                throw worker.failure;
            }
        }
    }

    protected Subscription[] subscriptions(SubscriberList clause) {
        Vector subs = new Vector();
        for (Enumeration en = clause.enumerate(); en.hasMoreElements();) {
            subs.addElement(en.nextElement());
        }
        Subscription[] result = new Subscription[subs.size()];
        subs.copyInto(result);
        return result;
    }

    /**
     * Pulls the matching keys from the query tree and returns the
     * descriptions of the resources that pass the phrases and the filter,
     * ranked.
     */
    protected Enumeration collect() throws QuestException, IOException {
        Vector keys = new Vector();
        EventSource root = query.getRoot();
        SortKey key;
        while ((key = root.pull()) != null) {
            keys.addElement(key);
        }
        Vector found = new Vector();
        if (keys.size() > 0) {
            readDescriptions(keys, found);
        }
        sort(found);
        int top = 0;
        for (int i = 0; i < found.size(); i++) {
            top = Math.max(top, ((ResourceDescription)found.elementAt(i)).getWeight());
        }
        query.setTotalLength(top);
        Vector result = new Vector();
        int max = query.getMaxResults();
        for (int i = query.getOffset(); i < found.size(); i++) {
            if (max > 0 && result.size() >= max) {
                break;
            }
            result.addElement(found.elementAt(i));
        }
        return result.elements();
    }

    protected void readDescriptions(Vector keys, Vector found) throws QuestException, IOException {
        ResourceSpec spec = database.getResourceSpec();
        if (spec == null) {
            throw new QuestException("The index has no resource spec.");
        }
        ResourceDescription skipped = spec.createDescription();
        ResourceStream in = database.openDataStream();
        try {
            long current = 1;
            for (int i = 0; i < keys.size(); i++) {
                SortKey hit = (SortKey)keys.elementAt(i);
                while (current < hit.getKey()) {
                    skipped.read(in);
                    current++;
                }
                ResourceDescription desc = spec.createDescription();
                desc.read(in);
                current++;
                desc.setID(hit.getKey());
                desc.setWeight(hit.getRank());
                if (matchesOccurrences(desc) && query.passesFilter(desc)) {
                    found.addElement(desc);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * True when every phrase (position 0: the words in order, one after the
     * other) and every near group (the words within position + 1 words) of the
     * query is found in the resource's word codes.
     */
    protected boolean matchesOccurrences(ResourceDescription desc) throws IOException {
        FieldMatch[] matches = query.getOccurrenceArray();
        if (matches == null) {
            return true;
        }
        for (int i = 0; i < matches.length; i++) {
            FieldMatch match = matches[i];
            String field = match.name;
            if (field.indexOf('$') > 0) {
                field = field.substring(0, field.indexOf('$'));
            }
            byte[] codes = desc.getBinary(field);
            if (codes == null) {
                return false;
            }
            if (match.getPosition() == 0) {
                if (!new StreamDecoder(match.hits, codes).readComplete()) {
                    return false;
                }
            } else {
                IntList sequence = new IntList();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(codes));
                while (in.available() > 0) {
                    sequence.add((int)RecordCodec.readVarLong(in));
                }
                if (new SequenceMatcher(match.hits, sequence, match.getPosition() + 1).solve() < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * By the query's sort property when it has one, else by weight, highest
     * first; equal resources keep key order.
     */
    protected void sort(Vector found) {
        String property = query.getSortBy();
        for (int i = 1; i < found.size(); i++) {
            ResourceDescription desc = (ResourceDescription)found.elementAt(i);
            int j = i;
            while (j > 0 && before(desc, (ResourceDescription)found.elementAt(j - 1), property)) {
                j--;
            }
            if (j != i) {
                found.removeElementAt(i);
                found.insertElementAt(desc, j);
            }
        }
    }

    private boolean before(ResourceDescription a, ResourceDescription b, String property) {
        if (property == null) {
            return a.getWeight() > b.getWeight();
        }
        String sa = a.getString(property);
        String sb = b.getString(property);
        if (sa == null || sb == null) {
            return sa != null;
        }
        return sa.compareToIgnoreCase(sb) < 0;
    }
}
