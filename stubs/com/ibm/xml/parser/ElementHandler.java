/*
 * Stand-in for the IBM XML for Java "TX" parser API (com.ibm.xml.parser), which is not available:
 * called by Parser for every element once its end tag has been read.
 */
package com.ibm.xml.parser;

public interface ElementHandler {
    TXElement handleElement(TXElement element);
}
