/*
 * Flags that tell handlers whether the parser is inside title, script, style, anchor or head
 * content. HtmlParser sets each one on the matching opening tag and clears it on the closing one.
 * No nesting depth is kept, so one closing tag clears a flag however many openings came before it.
 */
package com.lanbera.quest;

import java.io.Serializable;

/**
 * Transitive state of the parser.
 */
public final class ParserState implements Serializable {

    private boolean inTitle  = false;
    private boolean inScript = false;
    private boolean inStyle  = false;
    private boolean inAnchor = false;
    private boolean inHead   = false;

    protected ParserState() { }

    public boolean isInTitle() {
        return inTitle;
    }

    protected void setInTitle(boolean inTitle) {
        this.inTitle = inTitle;
    }

    public boolean isInScript() {
        return inScript;
    }

    protected void setInScript(boolean inScript) {
        this.inScript = inScript;
    }

    public boolean isInStyle() {
        return inStyle;
    }

    protected void setInStyle(boolean inStyle) {
        this.inStyle = inStyle;
    }

    protected void setInAnchor(boolean inAnchor) {
        this.inAnchor = inAnchor;
    }

    public boolean isInHead() {
        return inHead;
    }

    protected void setInHead(boolean inHead) {
        this.inHead = inHead;
    }
    
}
