package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;

/**
 * Implemented by components that are part of the Search Agent application
 * (rather than any Component which may be put on the Search Panel). <br>
 * <br>
 * init is called before the component is added to the Search Panel.
 */

public interface SearchPanelComponent {

    /**
     * @param properties defines component properties
     * @param provider   is the provider of the service the component uses
     */
    public void init(
            PropertySource properties,
            SearchProviderComponent provider);

}
