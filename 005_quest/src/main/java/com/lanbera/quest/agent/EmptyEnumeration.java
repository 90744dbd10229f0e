/*
 * Enumeration with no elements: hasMoreElements is always false, nextElement returns null, and the
 * stub is only stored.
 */
package com.lanbera.quest.agent;

import java.util.Enumeration;

class EmptyEnumeration implements Enumeration {
    final QAStandaloneStub stub;

    EmptyEnumeration(QAStandaloneStub stub) {
        super();
        this.stub = stub;
    }

    public boolean hasMoreElements() {

        return false;
    }

    public Object nextElement() {
        return null;
    }
}
