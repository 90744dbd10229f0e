package com.lanbera.quest;

import java.util.ArrayList;
import java.util.Collection;

import com.lanbera.quest.search.WildcardMatcher;

import org.apache.log4j.Logger;

/**
 * Extracts highlight requests from a Lucene query.
 * Resulting requests can be then used to highlight document fragments.
 * In case built request has more than one term,
 * a term is counted as a phrase - the subject to non-zero phrase slop.
 * In other words, resulting highlighting requests
 * are getting simplified to term or phrase.
 */
public class HighlightExtractor {

	private static Logger log = Logger.getLogger(HighlightExtractor.class);

	/**
	 * Used when the constructor gets null. An empty array is kept as given instead, and
	 * isAllowedField then accepts every field.
	 */
	private static String[] defaultFields = { "body", "title" };
	
	private String[] fields;

    /**
     * Creates objects to extract hightlights.
     */
	public HighlightExtractor(String[] fields) {
		if (fields == null) {
			this.fields = defaultFields;
		} else {
			this.fields = fields;
		}
	}
	
    /**
     * Extracts highlighting requests for specified query.
     */
	public HighlightRequest[] extract(Query query) {
		// Requests keep the order of the query clauses. addIfAbsent drops repeats by
		// HighlightRequest.equals, so the same term in two clauses yields one request.
		Collection hrCollection = new ArrayList();
		collectHighlights(query, hrCollection);
		log.debug("Extacted highlighting requests: " + hrCollection);
		return (HighlightRequest[]) hrCollection.toArray(new HighlightRequest[0]);
	}

    /**
     * Builds an equivalent query from highlight request.
     */
	public Query buildQuery(HighlightRequest[] hrArr) {
		// Every request becomes a SHOULD clause on field "body", whatever field it was extracted
		// from. A request with zero terms adds no clause.
		BooleanQuery query = new BooleanQuery();
		
		for (int i = 0; i < hrArr.length; i++) {
			WildcardMatcher[] terms = hrArr[i].getTerms();			
			if (terms.length == 1) {
			    query.add(new TermQuery(new Term("body", terms[0].toString())), Occur.SHOULD);
			} else if (terms.length > 1) {
				PhraseQuery phraseQuery = new PhraseQuery();
				for (int p = 0; p < terms.length; p++) {
					phraseQuery.add(new Term("body", terms[p].toString()));
				}
			    query.add(phraseQuery, Occur.SHOULD);
			}
		}
		
		return query;
	}

	/**
	 * Populates highlighting request collection.
	 */
    private void collectHighlights(Query query, Collection hrCollection) {
		// Query types not listed here, and anything nested in them, produce no request.
		if (query instanceof TermQuery) {
			addIfAbsent(hrCollection, fromTermQuery(query));
		} else if (query instanceof SingleTermQuery) {
			addIfAbsent(hrCollection, fromPhraseQuery(query));
		} else if (query instanceof PrefixQuery) {
			addIfAbsent(hrCollection, fromPrefixQuery(query));
		} else if (query instanceof ConstantScoreQuery) {
			addIfAbsent(hrCollection, fromConstantScoreQuery((ConstantScoreQuery) query));
		} else if (query instanceof WildcardQuery) {
			addIfAbsent(hrCollection, fromWildcardQuery(query));
		} else if (query instanceof PhraseQuery) {
			addIfAbsent(hrCollection, fromMultiPhraseQuery(query));
		} else if (query instanceof BooleanQuery) {
			BooleanQuery booleanQuery = (BooleanQuery) query;
			BooleanClause[] clauses = booleanQuery.getClauses();
			for (int i = 0; i < clauses.length; i++) {
				BooleanClause clause = clauses[i];
				// Prohibited clauses are skipped so excluded terms are never highlighted. Nested
				// boolean queries are walked recursively.
				if (!clause.isProhibited()) {
					collectHighlights(clause.getQuery(), hrCollection);
				}
			}
		}
	}

    /**
     * Avoids duplicates in highlighting requests collection.
     */
	private void addIfAbsent(Collection hrCollection, HighlightRequest hr) {
		// null means the term's field is not among the allowed fields.
		if (hr == null) {
			return;
		}
		if (hrCollection.contains(hr)) {
			return;
		}
		hrCollection.add(hr);
	}
	
	/**
	 * Checks if specified field should be processed.
	 */
	private boolean isAllowedField(String field) {

		// An empty field list allows every field. The match ignores case.
		if (fields.length == 0) {
			return true;
		}

		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase(field)) {
				return true;
			}
		}

		return false;
	}

    /**
     * Builds a highlighting request for a term query.
     */
	private HighlightRequest fromTermQuery(Query query) {
		Term term = ((TermQuery) query).getTerm();
		if (!isAllowedField(term.field())) {
			return null;
		}
		String termValue = term.text();
		WildcardMatcher wm = new WildcardMatcher(termValue);
		return new HighlightRequest(wm);
	}

    /**
     * Builds a highlighting request for a single term query.
     */
	private HighlightRequest fromPhraseQuery(Query query) {
		Term term = ((SingleTermQuery)query).getTerm();
		if (!isAllowedField(term.field())) {
			return null;
		}
		String termValue = term.text();
		WildcardMatcher wm = new WildcardMatcher(termValue);
		return new HighlightRequest(wm);
	}
	
    /**
     * Builds a highlighting request for a prefix query.
     */
	private HighlightRequest fromPrefixQuery(Query query) {
		// Prefix, wildcard and constant-score requests are not filtered by field. Rendering with
		// "body" as default field leaves a body query without a field prefix.
		String termValue = query.toString("body");
		WildcardMatcher wm = new WildcardMatcher(termValue);
		return new HighlightRequest(wm);
	}
	
    /**
     * Builds a highlighting request for a const score query.
     */
	private HighlightRequest fromConstantScoreQuery(ConstantScoreQuery query) {
		String termValue = query.toString("body");
		// For example "ConstantScore(body:abc*)" becomes "abc*". Text of any other shape is used
		// unchanged.
		String prefix = "ConstantScore(body:";
		String suffix = ")";
		if (termValue.startsWith(prefix) && termValue.endsWith(suffix)) {
			termValue = termValue.substring(prefix.length(), termValue.length() - suffix.length());
		}
		WildcardMatcher wm = new WildcardMatcher(termValue);
		return new HighlightRequest(wm);
	}

    /**
     * Builds a highlighting request for a wildcard query.
     */
	private HighlightRequest fromWildcardQuery(Query query) {
		String termValue = query.toString("body");
		WildcardMatcher wm = new WildcardMatcher(termValue);
		return new HighlightRequest(wm);
	}
	
    /**
     * Builds a highlighting request for a multi phrase query.
     */
	private HighlightRequest fromMultiPhraseQuery(Query query) {
		PhraseQuery multiQuery = (PhraseQuery) query;
		int slop = multiQuery.getSlop();
		Term[] terms = multiQuery.getTerms();

        WildcardMatcher[] hrTerms = new WildcardMatcher[terms.length];
		for (int t = 0; t < terms.length; t++) {
			Term term = terms[t];
			// One term from a disallowed field drops the whole phrase, not just that term.
			if (!isAllowedField(term.field())) {
				return null;
			}
			WildcardMatcher wm = new WildcardMatcher(term.text());
			hrTerms[t] = wm;
		}
		
		// The phrase keeps its slop, so it can also match with up to that many positions of
		// movement.
		return new HighlightRequest(hrTerms, HighlightRequest.ENTIRE_PHRASE_HIGHLIGHT, slop);
	}

}
