/*
 * Holds one token of a parsed query as a one-character type code plus its text, and prints it as {
 * type, text } for logging.
 */
package com.lanbera.quest;

class QueryElement {
    String text;
    char type;

    QueryElement(char t, String txt) {
        text = txt;
        type = t;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{ ").append(type).append(", ").append(text).append(" }");
        return sb.toString();
    }
}
