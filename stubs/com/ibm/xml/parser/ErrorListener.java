/*
 * Stand-in for the IBM XML for Java "TX" parser API (com.ibm.xml.parser), which is not available:
 * receives the errors Parser finds.
 */
package com.ibm.xml.parser;

public interface ErrorListener {
    int error(String fileName, int lineNo, int charOffset, Object key, String msg);
}
