/*
 * Stand-in for the IBM XML for Java "TX" parser API (com.ibm.xml.parser), which is not available.
 * Parses with the JDK's XML parser (DOM), then hands every element to the registered
 * ElementHandlers in the order the elements end (children before their parent). Parse errors go
 * to the ErrorListener (or the Stderr) with the Stderr's file name.
 */
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Parser {
    protected String encoding;
    protected ErrorListener errorListener;
    protected Stderr stderr;
    protected Vector handlers = new Vector();

    /**
     * @param encoding character encoding of the input, or null to detect it
     * @param errorListener receives parse errors; null sends them to stderr
     * @param stderr names the input in error reports
     */
    public Parser(String encoding, ErrorListener errorListener, Stderr stderr) {
        this.encoding = encoding;
        this.errorListener = (errorListener != null) ? errorListener : stderr;
        this.stderr = stderr;
    }

    public void addElementHandler(ElementHandler handler) {
        handlers.addElement(handler);
    }

    /**
     * Parses the stream. Returns the document, or null when it could not be parsed.
     */
    public Document readStream(InputStream in) {
        String name = (stderr != null) ? stderr.getFileName() : null;
        Document doc;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(null);
            InputSource source = new InputSource(in);
            if (encoding != null) {
                source.setEncoding(encoding);
            }
            doc = builder.parse(source);
        } catch (SAXParseException e) {
            report(name, e.getLineNumber(), e.getColumnNumber(), e.getMessage());
            return null;
        } catch (SAXException e) {
            report(name, 0, 0, e.getMessage());
            return null;
        } catch (IOException e) {
            report(name, 0, 0, e.getMessage());
            return null;
        } catch (ParserConfigurationException e) {
            report(name, 0, 0, e.getMessage());
            return null;
        }
        visit(doc.getDocumentElement());
        return doc;
    }

    protected void report(String name, int line, int column, String msg) {
        if (errorListener != null) {
            errorListener.error(name, line, column, null, msg);
        }
    }

    protected void visit(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                visit((Element) child);
            }
        }
        TXElement tx = new TXElement(element);
        for (int i = 0; i < handlers.size(); i++) {
            ((ElementHandler) handlers.elementAt(i)).handleElement(tx);
        }
    }
}
