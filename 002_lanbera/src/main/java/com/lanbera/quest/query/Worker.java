package com.lanbera.quest.query;

import com.lanbera.quest.DataFactory;
import com.lanbera.quest.DataValue;
import com.lanbera.quest.index.IndexEntry;
import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.index.SortKey;
import com.lanbera.quest.index.Update;
import com.lanbera.quest.io.ResourceStream;
import com.lanbera.storage.RecordCodec;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the data file of one index entry and hands the entries of the terms
 * that match to the given subscriptions, which are flushed at the end.
 * <p>
 * The data file holds the entry's terms in ascending key order. Each term
 * is its key, its word code (int), the number of its entries (varlong) and
 * the entries (SortKey: resource key and rank, varlongs) in ascending key
 * order. The entry's Block maps the leading part of each key to the offset
 * of the first term that starts with it.
 */
class Worker implements Runnable {
    QuestIndex database;
    String field;
    Subscription[] targets;
    IOException failure;

    Worker(QuestIndex database, String field, Subscription[] targets) {
        this.database = database;
        this.field = field;
        this.targets = targets;
    }

    public void run() {
        try {
            scan();
        } catch (IOException e) {
            failure = e;
        } finally {
            for (int i = 0; i < targets.length; i++) {
                targets[i].flush();
            }
        }
    }

    protected void scan() throws IOException {
        IndexEntry entry = database.getEntry(field);
        SubscriberList list = new SubscriberList(entry);
        for (int i = 0; i < targets.length; i++) {
            list.add(targets[i]);
        }
        // Keys whose leading part is not in the block match no term.
        long start = list.firstTime();
        while (start < 0 && list.hasPending()) {
            list.advance();
            start = list.firstTime();
        }
        if (start < 0) {
            return;
        }
        ResourceStream in = database.openStream(field);
        try {
            in.skipBytes((int)start);
            while (list.hasPending()) {
                DataValue term = DataFactory.create(entry.getId());
                try {
                    term.readFrom(in);
                } catch (EOFException e) {
                    break;
                }
                int code = in.readInt();
                long count = RecordCodec.readVarLong(in);
                // Subscribers sorting before this term can match no later term.
                while (list.hasPending() && list.compareFirst(term) < 0) {
                    list.advance();
                }
                boolean match = list.hasPending() && list.compareFirst(term) == 0;
                Update update = new Update(term, code);
                for (long i = 0; i < count; i++) {
                    SortKey key = new SortKey();
                    key.load(in);
                    if (match) {
                        list.dispatch(update, key);
                    }
                }
            }
        } finally {
            in.close();
        }
    }
}
