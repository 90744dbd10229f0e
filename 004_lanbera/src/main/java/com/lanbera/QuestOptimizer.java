package com.lanbera;

import com.lanbera.quest.IndexOptimizer;

/** Quest optimization application. Runs the index optimizer
    for the profile given with the -c option.
*/
public class QuestOptimizer {

  public static void main (String[] args) {
    // Needs exactly "-c" and a profile name; the whole array, flag included, is passed on.
    if (args.length==2 && args[0].equals("-c"))
      IndexOptimizer.main(args);
    else System.out.println("Usage: QuestOptimizer -c profile");  
  }
}
