/*
 * Collects the terms matched for one field or quoted phrase, together with a distance the parser
 * may set; addHit appends to a Vector and rebuilds the hits array from it, and toString prints the
 * name, the position and the hits.
 */
package com.lanbera.quest.query;

import java.util.Vector;

// Supports search hit listing:
//  encapsulates one value match or phrase match
public class FieldMatch {
    String name;
    boolean open = true;
    Subscription[] hits;
    int position = 0;           // Distance between two items specified or 0.
    Vector hitList = new Vector(10);

    public FieldMatch(String name) {
        this.name = name;
    }

    void addHit(Subscription s) {
        hitList.addElement(s);
        // Rebuilt on each add so that hits holds every hit so far, in the order they were added.
        hits = new Subscription[hitList.size()];
        hitList.copyInto(hits);
    }

    int hitCount() {
        return hitList.size();
    }

    void setPosition(int n) {
        position = n;
    }

    int getPosition() {
        return position;
    }

    public String toString() {
        boolean test = SearchQuery.testFlag;
        if (hits == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        // Output looks like body:3:"h1,h2", where each hit is printed by its own toString.
        buf.append(name).append(':').append(position).append(":\"");
        for (int i = 0; i < hits.length; i++) {
            if (test) {
                return buf.toString();
            }
            if (i > 0) {
                buf.append(",");
            }
            buf.append(hits[i]);
        }
        buf.append("\"");
        return buf.toString();
    }
}
