package com.lanbera.quest;

public class SwishLikeAlgorithm implements RankingAlgorithm {
   public int calcRelevance (long totalHits, long mostCommonHits, long docLength, 
   		long genTotalHits , long maxDocLength, long selectedWords, long docsHitFraction){
		// the count is clamped to at least 5 before taking its logarithm
    int len = (int) mostCommonHits;
    if(len < 5)  len = 5;
    // Only mostCommonHits, maxDocLength and genTotalHits count: len 5, 1000, 10 gives
    // 11.6/1000/10*10000, about 11.
    double rank = (Math.log(len) + 10.0) *(1.0/maxDocLength)/genTotalHits * 10000.0;
    int irank = new Double(rank).intValue();
    // Scores truncating to zero or below become 1, so results stay positive.
    if(irank <= 0)
    	irank = 1;
    return irank;
  }
}
