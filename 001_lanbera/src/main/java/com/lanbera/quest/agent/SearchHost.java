package com.lanbera.quest.agent;

import java.net.URL;

/**
 * The applet a search panel runs in: its settings, its page and the
 * page's scripts.
 */
public interface SearchHost {

    String getProperty(String name);

    String getProperty(String name, String defaultValue);

    URL getCodeBase();

    void showStatus(String text);

    void showDocument(String location, String target);

    Object callScript(String function, Object[] arguments);

    boolean useJSCallbacks();

    Object getJSObjectWindow();

    void onDataLoadingProblem();
}
