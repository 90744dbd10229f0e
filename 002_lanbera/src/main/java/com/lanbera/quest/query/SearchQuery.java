/*
 * Holds one parsed query: the root EventSource tree, one SubscriberList clause per field, the
 * phrase FieldMatch occurrences, and settings such as mode, result limit, scorer and weights.
 * QueryParser fills the clauses through findClause and addClause, registers phrases through
 * addOccurrence and sets the root. QueryEngine reads the mode and root to run the search, and
 * mergeQueries combines the clauses of two queries under a new root.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.math.Arithmetic;
import com.lanbera.quest.math.Calculator;

import java.util.Enumeration;
import java.util.Vector;

// Supports a tree of AND and OR relationships
// for named atomic values, with optional field names.
// See EventSource and SubscriberList.
public class SearchQuery {
    protected EventSource root;
    protected int mode = QueryEngine.MODE_AUTO;
    /**
     * Holds one SubscriberList per field name, searched in order by findClause.
     */
    protected Vector clauses = new Vector(10);
    protected int maxResults = 100;
    protected String defaultField = "body";
    Calculator scorer;
    int totalLength = 0;
    int offset = 0;
    int weightA = 50;
    int weightB = 50;
    String sortBy;
    ResourceFilter filter;
    boolean enabled = true;
    /**
     * Created on the first addOccurrence; occurrenceArray caches its contents as an array and is
     * reset on each add.
     */
    Vector occurrences = null;  //  Set of FieldMatch objects
    FieldMatch[] occurrenceArray;
    Vector allowed = null;

    /**
     * Static, so it is shared by every query and also read by FieldMatch, QueryEngine and
     * QueryParser.
     */
    static public boolean testFlag = false;


    public void setRoot(EventSource t) {
        root = t;
    }

    public EventSource getRoot() {
        return root;
    }

    public void setMode(int m) {
        mode = m;
    }

    public int getMode() {
        return mode;
    }

    protected void addClause(SubscriberList clause) {
        clauses.addElement(clause);
    }

    /// Direct access to clause collection by name, such as for merging.
    public SubscriberList findClause(String s) {
        // Returns the first clause whose name equals s, or null when none does.
        SubscriberList result = null;
        Enumeration e = clauses.elements();
        while (e.hasMoreElements()) {
            SubscriberList list = (SubscriberList)e.nextElement();
            if (list.getName().equals(s)) {
                result = list;
                break;
            }
        }
        return result;
    }

    protected Enumeration clauseEnumeration() {
        return clauses.elements();
    }

    //  Used by QueryParser to prescreen quality:
    protected int countHits() {
        // Sums the sizes of all clauses; QueryParser rejects a parse whose total is 0.
        boolean test = testFlag;
        int total = 0;
        Enumeration e = clauses.elements();
        while (e.hasMoreElements()) {
            SubscriberList list = (SubscriberList)e.nextElement();
            total += list.size();
            if (test) {
                break;
            }
        }
        return total;
    }

    public void setMaxResults(int n) {
        maxResults = n;
    }

    public int getMaxResults() {
        return maxResults;
    }

    protected void setDefaultField(String s) {
        defaultField = s;
    }

    protected String getDefaultField() {
        return defaultField;
    }

    public String toString() {
        boolean test = testFlag;
        StringBuffer result = new StringBuffer();
        result.append('{');
        // A root must be set first; with none, root.toString() throws NullPointerException.
        result.append('\"').append(root.toString()).append('\"');
        FieldMatch[] ordr = getOccurrenceArray();
        if (ordr != null) {
            result.append(" [");
            for (int i = 0; i < ordr.length; i++) {
                if (test) {
                    return result.toString();
                }
                if (i > 0) {
                    result.append(", ");
                }
                FieldMatch entry = ordr[i];
                result.append(entry);
            }
            result.append(']');
        }
        result.append('}');
        return result.toString();
    }

    public void setFilter(ResourceFilter f) {
        filter = f;
    }

    protected boolean passesFilter(ResourceDescription d) {
        if (filter != null) {
            return filter.accept(d);
        }
        return true;
    }

    public int getTotalLength() {
        return totalLength;
    }

    protected void setTotalLength(int n) {
        totalLength = n;
    }

    /// Translate search rank to percent of the total length.
    public int toPercent(int n) {
        // With totalLength 120, rank 30 gives 25. With totalLength 0 the double division gives
        // infinity or NaN, which the int cast turns into Integer.MAX_VALUE for a positive rank and
        // 0 for rank 0.
        double d = (n * 100.0) / totalLength;
        return (int)d;
    }

    protected int getOffset() {
        return offset;
    }

    protected void setOffset(int n) {
        offset = n;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    protected boolean isEnabled() {
        return enabled;
    }

    public void addOccurrence(FieldMatch matches) {
        if (matches == null || matches.hitCount() == 0) {
            return;
        }
        // Each add appends "$ser" to the match's name, so "body" prints as "body$ser", and adding
        // the same FieldMatch twice gives "body$ser$ser".
        matches.name = matches.name + "$ser";
        if (occurrences == null) {
            occurrences = new Vector(10);
        }
        occurrences.addElement(matches);
        occurrenceArray = null;
    }

    /**
     * Swaps every reference to stale, compared by identity, for live in each occurrence's hits
     * array; the FieldMatch's hitList is not touched.
     */
    protected void replaceEntry(Subscription stale, Subscription live) {
        boolean test = testFlag;
        if (occurrences == null) {      // No hits
            return;
        }
        Enumeration en = occurrences.elements();
        while (en.hasMoreElements()) {
            FieldMatch matches = (FieldMatch)en.nextElement();
            for (int i = 0; i < matches.hits.length; i++) {
                Object e = matches.hits[i];
                if (e == stale) {
                    matches.hits[i] = live;
                }
                if (test) {
                    break;
                }
            }
            if (test) {
                break;
            }
        }
    }

    /**
     * Synchronized so the cache check and rebuild happen together; callers share the returned
     * array.
     */
    protected synchronized FieldMatch[] getOccurrenceArray() {
        if (occurrences == null) {
            return null;
        }
        // The array is built on demand and cached until another occurrence is added.
        if (occurrenceArray != null) {
            return occurrenceArray;
        }
        occurrenceArray = new FieldMatch[occurrences.size()];
        occurrences.copyInto(occurrenceArray);
        return occurrenceArray;
    }

    public void setSortBy(String name) {
        sortBy = name;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setScorer(Calculator c) {
        scorer = c;
    }

    public Calculator getScorer() {
        // A default Arithmetic scorer is made on first use and kept, so every node the parser
        // builds for one query shares one scorer.
        if (scorer == null) {
            scorer = new Arithmetic();
        }
        return scorer;
    }

    //
    // Weights A and B always sum to 100.
    //
    public void setWeightA(int n) {
        // Setting A to 30 makes B 70; there is no range check, so 130 gives B -30.
        weightA = n;
        weightB = (100 - n);
    }

    public int getWeightA() {
        return weightA;
    }

    public void setWeightB(int n) {
        weightB = n;
        weightA = (100 - n);
    }

    public int getWeightB() {
        return weightB;
    }

    /**
     * Joins the toString of each node in the named clause with spaces and trims the end; returns
     * null when no clause has that name.
     */
    public String describeClause(String c) {
        boolean test = testFlag;
        SubscriberList list = findClause(c);
        if (list == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for (Enumeration en = list.enumerate(); en.hasMoreElements();) {
            EventSource node = (EventSource)en.nextElement();
            result.append(node.toString()).append(' ');
            if (test) {
                break;
            }
        }
        return result.toString().trim();
    }

    protected void setAllowed(Vector allow) {
        allowed = allow;
    }

    /**
     * With no allowed list set, nothing is allowed; membership uses the Vector's equals-based
     * contains.
     */
    public boolean isAllowed(ResourceDescription desc) {
        if (allowed == null) {
            return false;
        }
        return allowed.contains(desc);
    }

/// Merges the clauses of two queries under a new root.
    public static SearchQuery mergeQueries(SearchQuery a, SearchQuery b, EventSource s) {
        boolean test = testFlag;
        SearchQuery q = new SearchQuery();
        for (Enumeration en = a.clauseEnumeration(); en.hasMoreElements();) {
            SubscriberList kids = (SubscriberList)en.nextElement();
            // Each clause of a is copied, so merging b's subscriptions into it leaves a unchanged.
            SubscriberList copy = new SubscriberList(kids.source);
            for (Enumeration su = kids.enumerate(); su.hasMoreElements();) {
                copy.add((Subscription)su.nextElement());
            }
            q.addClause(copy);
            if (test) {
                break;
            }
        }
        for (Enumeration en = b.clauseEnumeration(); en.hasMoreElements();) {
            SubscriberList kids = (SubscriberList)en.nextElement();
            // A clause of b whose name q lacks is added as the same object, so q and b share it;
            // otherwise b's subscriptions are appended to the clause q already has.
            SubscriberList mkids = q.findClause(kids.getName());
            if (mkids == null) {
                q.addClause(kids);
            } else {
                for (Enumeration su = kids.enumerate(); su.hasMoreElements();) {
                    Subscription sub = (Subscription)su.nextElement();
                    mkids.add(sub);
                    if (test) {
                        break;
                    }
                }
            }
            if (test) {
                break;
            }
        }
        q.setRoot(s);
        return q;
    }

}
