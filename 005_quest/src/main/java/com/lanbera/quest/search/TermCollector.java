/*
 * A multi-phrase query that also records each term array added to it, so it can be rebuilt as a
 * plain disjunction of terms.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.BooleanQuery;
import com.lanbera.quest.Occur;
import com.lanbera.quest.Term;
import com.lanbera.quest.TermQuery;
import com.lanbera.quest.MultiPhraseQuery;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Raw query collector.
 */
public class TermCollector extends MultiPhraseQuery {
	private ArrayList collected = new ArrayList();

	@Override
	public void add(final Term[] partArray, final int intData) {
		super.add(partArray, intData);
		collected.add(partArray);
	}

	/**
	 * Phrase positions are dropped: after add([a,b], 0) and add([c], 1), the result matches a OR b
	 * OR c.
	 */
	public BooleanQuery buildQuery() {
		BooleanQuery query = new BooleanQuery(true);
		Iterator it = collected.iterator();
		while (it.hasNext()) {
			Term[] terms = (Term[]) it.next();
			for (int i = 0; i < terms.length; i++) {
				query.add(new TermQuery(terms[i]), Occur.SHOULD);
			}
		}
		return query;
	}
}
