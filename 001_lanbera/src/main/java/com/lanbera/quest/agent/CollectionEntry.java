package com.lanbera.quest.agent;

import com.lanbera.quest.data.DataSource;
import com.lanbera.quest.query.QueryAgent;
import com.lanbera.quest.query.QueryResource;

/**
 * Stores information about a single collection.
 */
class CollectionEntry {
  String name;
  /**
   * Text shown for this collection in the search panel's choice.
   */
  String label;
  String location;
  DataSource source;
  QueryResource resource;
  QueryAgent query;
  boolean complete = false;

  CollectionEntry(String pname) {
    this.name = pname;
  }
}
