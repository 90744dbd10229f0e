package com.lanbera.quest.agent;

import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.query.QueryEngine;
import com.lanbera.quest.query.QueryParser;

/**
 * Support class to store information about a collection.
 */

class IndexEntry
  { String indexFile;
    String description; //display name of the collection
    String prefix; //prepended to hit locations, optional
    QuestIndex index;
    QueryParser queryEngine;
    QueryEngine dataReader;
    /**
     * Set true only after openCollection has loaded the index and applied the collection's query
     * properties.
     */
    boolean loaded=false;

    IndexEntry(String indexFile)
      { this.indexFile=indexFile;
      }
  }
