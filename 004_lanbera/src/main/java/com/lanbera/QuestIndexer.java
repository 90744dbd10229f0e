package com.lanbera;

import com.lanbera.quest.ContentIndexer;

/** Quest indexing application. Runs the content indexer
    for the profile given with the -c option.
*/
public class QuestIndexer {
  public static void main(String[] args) {
    // Needs exactly "-c" and a profile name; the whole array, flag included, is passed on.
    if (args.length==2 && args[0].equals("-c")) 
       ContentIndexer.launch(args);
    else System.out.println("Usage: QuestIndexer -c profile");
  }
}
