package com.lanbera.quest.agent;

import com.lanbera.quest.query.QueryEngine;
import com.lanbera.quest.query.SearchQuery;

import java.util.Enumeration;

/**
 * Runs one query on its own thread and hands the results, or the failure,
 * to the panel.
 */
class SearchWorker implements Runnable {

  CollectionSearchPanel panel;
  SearchQuery query;
  QueryEngine engine;

  SearchWorker(CollectionSearchPanel panel, SearchQuery query, QueryEngine engine) {
    super();
    this.panel = panel;
    this.query = query;
    this.engine = engine;
  }

  public void run() {
    Enumeration results = null;
    Exception failure = null;
    try {
      results = engine.search(query);
    } catch (Exception e) {
      failure = e;
    }
    panel.onSearchComplete(results, failure);
  }

}
