/*
 * Completes the inherited applet setup, then loads the initial collection.
 */
package com.lanbera.quest.agent;

public class HiddenSearchApplet
        extends HighlighterApplet {

    public void init() {
        super.init();
        // Must follow super.init, which builds the engine that collection loading uses.
        loadInitialCollection();
    }

    protected SearchPanel createEngine() {
        return new SearchPanel(this,this);
    }
}
