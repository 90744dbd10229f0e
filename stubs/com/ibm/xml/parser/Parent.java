/*
 * Stand-in for the IBM XML for Java "TX" parser API (com.ibm.xml.parser), which is not available:
 * a parsed node with text. Only what 004's XmlDocumentIndexer calls is provided; the org.w3c.dom.Node
 * members are handed on to the JDK's DOM node that this node wraps.
 */
package com.ibm.xml.parser;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

public abstract class Parent implements Node {
    protected Node node;

    protected Parent(Node node) {
        this.node = node;
    }

    /** The text of all text nodes below this one, in document order. */
    public String getText() {
        return node.getTextContent();
    }

    public String getNodeName() {
        return node.getNodeName();
    }

    public String getNodeValue() {
        return node.getNodeValue();
    }

    public void setNodeValue(String a0) {
        node.setNodeValue(a0);
    }

    public short getNodeType() {
        return node.getNodeType();
    }

    public Node getParentNode() {
        return node.getParentNode();
    }

    public NodeList getChildNodes() {
        return node.getChildNodes();
    }

    public Node getFirstChild() {
        return node.getFirstChild();
    }

    public Node getLastChild() {
        return node.getLastChild();
    }

    public Node getPreviousSibling() {
        return node.getPreviousSibling();
    }

    public Node getNextSibling() {
        return node.getNextSibling();
    }

    public NamedNodeMap getAttributes() {
        return node.getAttributes();
    }

    public Document getOwnerDocument() {
        return node.getOwnerDocument();
    }

    public Node insertBefore(Node a0, Node a1) {
        return node.insertBefore(a0, a1);
    }

    public Node replaceChild(Node a0, Node a1) {
        return node.replaceChild(a0, a1);
    }

    public Node removeChild(Node a0) {
        return node.removeChild(a0);
    }

    public Node appendChild(Node a0) {
        return node.appendChild(a0);
    }

    public boolean hasChildNodes() {
        return node.hasChildNodes();
    }

    public Node cloneNode(boolean a0) {
        return node.cloneNode(a0);
    }

    public void normalize() {
        node.normalize();
    }

    public boolean isSupported(String a0, String a1) {
        return node.isSupported(a0, a1);
    }

    public String getNamespaceURI() {
        return node.getNamespaceURI();
    }

    public String getPrefix() {
        return node.getPrefix();
    }

    public void setPrefix(String a0) {
        node.setPrefix(a0);
    }

    public String getLocalName() {
        return node.getLocalName();
    }

    public boolean hasAttributes() {
        return node.hasAttributes();
    }

    public String getBaseURI() {
        return node.getBaseURI();
    }

    public short compareDocumentPosition(Node a0) {
        return node.compareDocumentPosition(a0);
    }

    public String getTextContent() {
        return node.getTextContent();
    }

    public void setTextContent(String a0) {
        node.setTextContent(a0);
    }

    public boolean isSameNode(Node a0) {
        return node.isSameNode(a0);
    }

    public String lookupPrefix(String a0) {
        return node.lookupPrefix(a0);
    }

    public boolean isDefaultNamespace(String a0) {
        return node.isDefaultNamespace(a0);
    }

    public String lookupNamespaceURI(String a0) {
        return node.lookupNamespaceURI(a0);
    }

    public boolean isEqualNode(Node a0) {
        return node.isEqualNode(a0);
    }

    public Object getFeature(String a0, String a1) {
        return node.getFeature(a0, a1);
    }

    public Object setUserData(String a0, Object a1, UserDataHandler a2) {
        return node.setUserData(a0, a1, a2);
    }

    public Object getUserData(String a0) {
        return node.getUserData(a0);
    }
}
