package com.lanbera;

import com.lanbera.quest.IndexCreator;

/** Quest index creation application. Runs the index creator
    with the command line; IndexCreator checks it for the -c option
    and prints its usage line otherwise.
*/
public class CreateIndex {
  public static void main(String[] args) {
    IndexCreator.startIndexer(args);
  }
}
