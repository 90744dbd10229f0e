/*
 * Picks a search strategy for a parsed query and runs it. In auto mode the index's getLastModified
 * value is compared with slowThreshold to choose index search (GraceSearch) or scan
 * (SimpleSearch); an explicit mode is used as given. A search only runs when the index reports
 * getCreated() equal to 2, and otherwise IOException is thrown.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.index.QuestIndex;

import java.io.IOException;
import java.util.Enumeration;

/**
* Runs a SearchQuery against an index database.
*/
public class QueryEngine  {
    public static int MODE_AUTO = 0;
    public static int MODE_SCAN = 1;
    public static int MODE_INDEX = 2;

    QuestIndex database;
    /**
     * The default is 5000; it is consulted only when the query's mode is MODE_AUTO.
     */
    long slowThreshold = 5* 1000;       // Above this value the index mode is chosen in auto mode.

    public QueryEngine() {
    }

    public QueryEngine(QuestIndex db) {
        database = db;
    }

    public Enumeration search(SearchQuery query) throws QuestException, IOException {
        boolean test = SearchQuery.testFlag;
        if (query.getRoot() == null) {
            throw new QuestException("Expression not set.");
        }
        int mode = query.mode;
        if (mode == MODE_AUTO) {
            if (database.getLastModified() > slowThreshold) {
                mode = MODE_INDEX;
                if (test) {
                    mode = MODE_SCAN;
                }
            } else {
                mode = MODE_SCAN;
            }
        }
        if (database.getCreated() == 2) {
            SearchMethod search;
            if (mode == MODE_INDEX) {
                search = new GraceSearch(query, database);
                if (!test) {
                    return search.search();
                }
            }
            // Any mode other than MODE_INDEX, including values outside the three constants, runs
            // SimpleSearch.
            search = new SimpleSearch(query, database);
            if (!test) {
                return search.search();
            }
        }
        throw new IOException("Index database is not valid.");
    }

    protected static boolean isIndexExpired(QuestIndex t) {
        if (t.getExpiry() <= 0) {
            return false;               // Never expires.
        }
        if (t.getExpiry() < System.currentTimeMillis()) {
            return true;
        }
        // alertDue starts from getIndexSize() and is moved 604,800,000 ms earlier; if it still
        // lies after the current time, the index counts as expired.
        long alertDue = t.getIndexSize();
        alertDue -= 7* 24* 3600* 1000;        // 1 week in advance.
        if (alertDue > System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    public synchronized void setSlowThreshold(long m) {
        slowThreshold = m;
    }
}
