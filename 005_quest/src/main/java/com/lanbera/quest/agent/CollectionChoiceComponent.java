package com.lanbera.quest.agent;

import com.lanbera.quest.search.CollectionEntry;

/** This component allows user to choose a search target (collection)
 */
public interface CollectionChoiceComponent extends SearchPanelComponent
{
        /** Set list of available search collections.
            @param _collections -- list of available collections.
        */
        public abstract void setAvailableCollections( CollectionEntry[] _collections );

        /** Set list of currently selected collections.
            @param _collections -- list of currently selected collections.
        */
        public abstract void setSelectedCollections( String[] _collections );

        /** Get list of collections specified by the user.
            @return list of collections specified by user.
        */
        public abstract String[] getSelectedCollections();
}
