/*
 * A CollectionSearcher2 over a merged index, always named "Master" and described "Merged index",
 * which CollectionSearcher can use as its fallback.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.FileStore;
import com.lanbera.quest.PropertySource;

public class MasterCollection extends CollectionSearcher2 {

	public MasterCollection(final FileStore storage, final PropertySource config, final boolean sampledSearcher) throws SearchException {
		// collection searcher with description.
		super("Master", "Merged index", storage, config, sampledSearcher);
	}
}
