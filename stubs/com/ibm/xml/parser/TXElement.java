/*
 * Stand-in for the IBM XML for Java "TX" parser API (com.ibm.xml.parser), which is not available:
 * a parsed element, over an element of the JDK's DOM.
 */
package com.ibm.xml.parser;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TXElement extends Parent {
    public TXElement(Element element) {
        super(element);
    }

    public String getName() {
        return node.getNodeName();
    }

    public TXAttribute[] getAttributeArray() {
        NamedNodeMap map = node.getAttributes();
        TXAttribute[] list = new TXAttribute[map.getLength()];
        for (int i = 0; i < list.length; i++) {
            Node a = map.item(i);
            list[i] = new TXAttribute(a.getNodeName(), a.getNodeValue());
        }
        return list;
    }
}
