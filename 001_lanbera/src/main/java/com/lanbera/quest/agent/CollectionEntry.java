/*
 * Holds one searchable collection's name, label, location, index, query parser and engine, plus a
 * completion flag.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.query.QueryEngine;
import com.lanbera.quest.query.QueryParser;

/**
 * Stores information about a single collection.
 */
class CollectionEntry {
  String name;
  String label;
  String location;
  QuestIndex source;
  QueryParser parser;
  QueryEngine engine;
  boolean complete = false;

  CollectionEntry(String pname) {
    this.name = pname;
  }
}
