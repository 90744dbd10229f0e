package com.lanbera.quest.agent;

/**
 * This component allows user to edit the query.
 */

public interface QueryEditComponent extends SearchPanelComponent {

    public String getQueryString();

    public void setQueryString(String queryString);

    /**
     * @return name of the field searched when the query names none
     */
    public String getDefaultField();

    public void setDefaultField(String fieldName);
}
