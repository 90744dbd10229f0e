/*
 * Stand-in for the IBM XML for Java "TX" parser API (com.ibm.xml.parser), which is not available:
 * the default error output of a parse; it names the resource being parsed, and errors that no
 * ErrorListener takes are printed to System.err under that name.
 */
package com.ibm.xml.parser;

public class Stderr implements ErrorListener {
    protected String fileName;

    public Stderr(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int error(String fileName, int lineNo, int charOffset, Object key, String msg) {
        System.err.println(fileName + ": " + lineNo + ", " + charOffset + ": " + msg);
        return 1;
    }
}
