package com.lanbera.quest.agent;

import com.lanbera.quest.search.CollectionEntry;
import com.lanbera.quest.search.CollectionFilter;
import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SearchQuery;

/**
 * Class provides QuestAgent applet.
 * After initialization it displays a search panel in the content pane.
 */
public class SearchApplet extends LiveConnectApplet
{
	/**
	 * Implements search functionality of this component.
	 */
	protected SearchProviderComponent searchProvider;
	protected SearchPanel searchPanel;

	SearchQuery searchEngine;

	/**
	 * Initializes components of Quest Agent applet.
	 */
	@Override
	public void init()
	{
		super.init ();
		this.searchProvider = new AppletSearchProvider(this);

		searchPanel = new SearchPanel();
		searchPanel.init (this.settings, this.searchProvider);
		// Load list of collections.
		CollectionEntry[] collections = (CollectionEntry[]) searchService
				.listCollections((CollectionFilter) null).toArray(new CollectionEntry[0]);
		searchPanel.setAvailableCollections(collections);

		// If the initial parameters have searchbox "query=" in them, then search.
		String initialQuery = getParameter ("query");
		if (initialQuery != null)
		{
			searchPanel.setQueryString(initialQuery);
			searchProvider.search(1, true);
		}

		setContentPane( searchPanel );
	}

	protected void showHit( int number, Hit hit, boolean displayInNewWindow )
	{
		String url = getHitLocation(number);
		if (url == null)
		{
			log.error ("No URI field in "+hit);
			return;
		}
		if (onShowResourceCallback != null && isLiveConnectAvailable())
		{
			if (log.isDebugEnabled())
				log.debug ("Invoking script function "+onShowResourceCallback+" to show document "+url);
			Object[] params = new Object[3];
			Integer si = new Integer (number);
			params[0] = url;	// hit url
			params[1] = si;		// hit number
			params[2] = new Boolean( displayInNewWindow );
			callScript (onShowResourceCallback, params );
		}
		else
		{
			if (log.isDebugEnabled())
				log.debug ("Show document: "+url);
			String target = getParameter("target", "_self");
			if (displayInNewWindow)
				target = "_blank"+System.currentTimeMillis();
			showDocument( url, target );
		}
	}
}
