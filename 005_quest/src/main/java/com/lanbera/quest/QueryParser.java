/*
 * Turns a query string into a nested boolean query. The string is split into typed elements, and
 * buildQuery walks them left to right, recursing into parenthesised and field-scoped groups while
 * operator words and +/- prefixes set how the next clause occurs. Each term goes through
 * parseTerm, which runs the analyzer and yields a term, prefix or phrase query, or nothing when
 * every token is filtered out. With no operator words and a SHOULD default, plain terms become
 * required and optional phrase and title boost clauses are added beside them. A query made only of
 * exclusions finally gets a match-all clause.
 */
package com.lanbera.quest;

import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.search.QueryRequest;
import com.lanbera.quest.search.WildcardRewriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Parses query strings with operator words, quotes, grouping parenthesis,
 * fields, prefix terms, boosts and slops into boolean queries.
 */
public class QueryParser implements QueryBuilder {

    private Logger log = Logger.getLogger(QueryParser.class);
    /**
     * Supplies the token stream for each field and filter chain name requested in parseTerm.
     */
    private QuestAnalyzer analyzer;
    /**
     * Both flags are handed to the tokenizer in tokenize.
     */
    protected boolean lowercaseTerms = true;
    protected boolean stemTerms = true;
    /**
     * The terms(or words) which should be considered to be a logical and.
     */
    protected String andWord = "and";
    /**
     * The terms(or words) which should be considered to be a logical or.
     */
    protected String orWord = "or";
    /**
     * The terms(or words) which are considered to be a logical not.
     */
    protected String notWord = "not";
    /**
     * Zero, the default, disables the extra sloppy phrase clause added when plain terms are
     * grouped.
     */
    private float autoPhraseBoost = 0.0f;
    /**
     * Zero, the default, disables the extra title-field clause added when plain terms are grouped.
     */
    private float autoTitleBoost = 0.0f;
    /**
     * Holds field names rather than words: parseTerm queries a field found here with the raw term
     * text, skipping the analyzer.
     */
    protected Set stopWords = new HashSet();

    /**
     * Constructs a new QueryParser with the given analyzer.
     */
    public QueryParser(QuestAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Null input, or a string that tokenizes to no elements, fails with code 401; an IOException
     * from analysis is rethrown as code 402.
     */
    public Query parse(String queryText, QueryRequest request) throws QueryException {
        Vector elements = null;
        if (queryText != null) {
            elements = tokenize(queryText);
        }
        if (elements == null || elements.size() == 0) {
            throw new QueryException(401);
        }
        // The request's title value names the field used for terms without an explicit field; when
        // it is null or empty the default field name is used.
        String defaultField = request.getTitle();
        if (defaultField == null || defaultField.length() == 0) {
            defaultField = FieldNames.DEFAULT;
        }
        try {
            // The cast holds because buildQuery returns a BooleanQuery (or null) and
            // addMatchAllDocs hands back the same object it was given, at most with one clause
            // added.
            BooleanQuery query = (BooleanQuery) addMatchAllDocs(buildQuery(elements, 0, elements.size(), defaultField, request));
            if (log.isDebugEnabled()) {
                log.debug("Query '" + defaultField + "':'" + queryText + "' parsed to: " + query);
            }
            return query;
        } catch (IOException e) {
            throw new QueryException(402, e);
        }
    }

    /**
     * Adds a match-all SHOULD clause in place when every clause is MUST_NOT, so 'not foo' returns
     * every document except those matching foo instead of nothing; mixed, empty or non-boolean
     * queries come back untouched.
     */
    private Query addMatchAllDocs(Query in) {
        if (in instanceof BooleanQuery) {
            BooleanQuery query = (BooleanQuery) in;
            BooleanClause[] clauses = query.getClauses();
            if (clauses == null) {
                return in;
            }
            if (clauses.length > 0) {
                boolean allProhibited = true;
                for (int i = 0; i < clauses.length && allProhibited; i++) {
                    allProhibited &= clauses[i].isProhibited();
                }
                if (allProhibited) {
                    log.debug("Adding MatchAllDocsQuery to: " + query);
                    query.add(new MatchAllDocsQuery(), Occur.SHOULD);
                    log.debug("    so now it's: " + query);
                }
            }
        }
        return in;
    }

    /**
     * Creates a term query of the given field and for the given term text. A
     * prefix query is returned if the term text ends with "*".
     */
    private static Query createTermQuery(String fieldName, String term) {
    	// The length check keeps a lone '*' as a literal term query, while 'foo*' becomes a prefix
    	// query on 'foo'.
    	if (term.endsWith("*") && term.length() > 1) {
			return new PrefixQuery(new Term(fieldName, term.substring(0, term.length() - 1)));
    	} else {
			return new TermQuery(new Term(fieldName, term));
    	}
    }

    /**
     * Tokenizes the given query.
     */
    protected Vector tokenize(String queryText) throws QueryException {
        // The returned tokenizer is itself the element vector; it receives the lowercase and stem
        // flags of this parser.
        return new QueryTokenizer(queryText, lowercaseTerms, stemTerms);
    }

    /**
     * Builds one boolean level from elements i up to but not including n; parenthesised and
     * field-scoped groups are built by recursive calls over their inner range, after which the
     * loop jumps to the closing paren. Returns null only when the result reports no clause array.
     */
    private BooleanQuery buildQuery(Vector elements, int i, int n, String field, QueryRequest request) throws QueryException,
            IOException {
        BooleanQuery result = new BooleanQuery();
        // count tracks clauses added at this level and opCount the operator words seen; occur is
        // the role of the next clause and falls back to the request's default after each clause is
        // added.
        int count = 0;
        // lastQuery is the clause a following boost or slop element applies to.
        Query lastQuery = null;
        int opCount = 0;
        Occur occur = request.getOccur();
        log.debug("Query Elements: " + elements);
        for (; i < n; i++) {
            QueryElement element = (QueryElement) elements.elementAt(i);
            QueryElement nextElement = null;
            if (i + 1 < n) {
                nextElement = (QueryElement) elements.elementAt(i + 1);
            }
            Query query = null;
            // Element types handled are '(' group, '^' boost, '~' slop, 'T' word, '"' quoted text
            // and 'S', which only detaches boost and slop; anything else, including a stray ')',
            // fails with code 403.
            switch (element.type) {
            case '(':
                // Example: for elements ( a ( b ) ) with the group starting at 0, the recursive
                // call covers indexes 1 to 4 and i moves to 5, the matching close paren.
                int closeIndex = findClosingParen(elements, i, n);
                query = buildQuery(elements, i + 1, closeIndex, field, request);
                i = closeIndex;
                break;
            case '^':
                // A boost or slop with no preceding clause is dropped.
                if (lastQuery != null) {
                    float boost = parseBoost(element.text);
                    lastQuery.setBoost(boost);
                }
                break;
            case '~':
                if (lastQuery != null && lastQuery instanceof PhraseQuery) {
                    PhraseQuery phraseQuery = (PhraseQuery) lastQuery;
                    try {
                        // Slop adds to what the phrase already has, so ~2 after a phrase analysed
                        // with slop 1 ends with 3; unparsable text leaves the slop unchanged.
                        phraseQuery.setSlop(Integer.parseInt(element.text) + phraseQuery.getSlop());
                    } catch (NumberFormatException e) {
                        // ignore, keep previous slop
                    }
                }
                break;
            case 'T':
                String lowerElement = element.text.toLowerCase();
                // Only the element text is lowercased, so an operator word is recognised only when
                // configured in lower case; a word set to null never matches.
                if (lowerElement.equals(andWord)) {
                    occur = Occur.MUST;
                    // Only the first operator word at a level upgrades the clause before it, so in
                    // 'a and b' both clauses become MUST; prohibited or already required clauses
                    // keep their role.
                    if (opCount == 0 && count > 0) {
                        // make the previous clause required as well
                        BooleanClause[] clauses = result.getClauses();
                        BooleanClause last = clauses[clauses.length - 1];
                        if (!last.isProhibited() && !last.isRequired()) {
                            last.setOccur(Occur.MUST);
                        }
                    }
                    opCount++;
                } else if (lowerElement.equals(orWord)) {
                    opCount++;
                    occur = Occur.SHOULD;
                } else if (lowerElement.equals(notWord)) {
                    opCount++;
                    occur = Occur.MUST_NOT;
                } else {
                    // field specifications
                    boolean shortCut = false;
                    // A leading '+' or '-' sets the role of the clause that follows and is
                    // stripped from the text.
                    if (element.text.startsWith("+")) {
                        occur = Occur.MUST;
                        shortCut = true;
                    }
                    if (element.text.startsWith("-")) {
                        occur = Occur.MUST_NOT;
                        shortCut = true;
                    }
                    if (shortCut) {
                        int len = element.text.length();
                        if (len == 2 && (element.text.equals("+:") || element.text.equals("-:"))) {
                            throw new QueryException(403, element.text);
                        }
                        // A bare sign before a quote or group is rewritten as the current field
                        // with a colon, so '+' before a group makes a required group on the
                        // current field. The element's text is overwritten in the shared vector.
                        if (len == 1 && nextElement != null
                                && (nextElement.type == '"' || nextElement.type == '(')) {
                            element.text = field + ":";
                        } else {
                            element.text = element.text.substring(1);
                        }
                    }
                    // Text ending in ':' names the field for the next element, which must be
                    // quoted text or a group, else code 403; for a quote, i is advanced so the
                    // quote is not parsed again.
                    if (element.text.endsWith(":")) {
                        String tmpField = element.text.substring(0, element.text.length() - 1);
                        if (nextElement != null && nextElement.type == '"') {
                            query = parseTerm(nextElement.text, tmpField, false, true, request);
                            i++;
                        } else if (nextElement != null && nextElement.type == '(') {
                            // The group's own paren sits at i + 1, so its contents run from i + 2
                            // up to the close paren.
                            int subCloseIndex = findClosingParen(elements, i + 1, n);
                            query = buildQuery(elements, i + 2, subCloseIndex, tmpField, request);
                            i = subCloseIndex;
                        } else {
                            throw new QueryException(403, element.text);
                        }
                    } else {
                        // A plain word may still carry field:value inside it; parseTerm decides
                        // whether the prefix is a valid field name.
                        query = parseTerm(element.text, field, true, false, request);
                    }
                }
                break;
            case '"':
                query = parseTerm(element.text, field, false, true, request);
                break;
            case 'S':
                // ignore last query. Don't add boosters, slops
                lastQuery = null;
                break;
            default:
                throw new QueryException(403, element.text);
            }
            // When parseTerm filtered a term out, query is null, so nothing is added, the pending
            // occur carries over to the next clause and lastQuery still points at the earlier
            // clause.
            if (query != null) {
                result.add(query, occur);
                count++;
                occur = request.getOccur();
                lastQuery = query;
            }
        }
        // group ors which are on the top level or in parentheses, if no
        // explicit operators have been set.
        BooleanClause[] clauses = result.getClauses();
        if (clauses == null) {
            return null;
        }
        // Grouping applies only with no operator words and a SHOULD default; any required or
        // prohibited clause, such as one from a sign prefix, leaves the query as built.
        if (opCount == 0 && request.getOccur() == Occur.SHOULD) {
            boolean wildcardsOrProhibited = false;
            boolean allTermQueries = true;
            for (int j = 0; j < clauses.length; j++) {
                wildcardsOrProhibited |= clauses[j].isRequired() | clauses[j].isProhibited();
                // allTermQueries stays true only if every clause is an unboosted TermQuery, the
                // condition for adding the phrase boost.
                allTermQueries &= clauses[j].getQuery() instanceof TermQuery
                        && clauses[j].getQuery().getBoost() == 1.0f;
            }

            if (!wildcardsOrProhibited) {
                // group ors
                for (int j = 0; j < clauses.length; j++) {
                    // This changes result's own clauses, so 'a b' turns into +a +b even when
                    // result is returned without a wrapper.
                    clauses[j].setOccur(Occur.MUST);
                }
                BooleanQuery combined = new BooleanQuery();
                combined.add(result, Occur.SHOULD);
                if (autoPhraseBoost > 0.0f && allTermQueries && clauses.length > 1) {
                    // add phrase boost
                    PhraseQuery phraseQuery = new PhraseQuery();
                    for (int j = 0; j < clauses.length; j++) {
                        phraseQuery.add(((TermQuery) clauses[j].getQuery()).getTerm());
                    }
                    // Slop grows with the term count: 2 or 3 terms give slop 2, 4 or 5 terms give
                    // 3.
                    phraseQuery.setSlop(clauses.length / 2 + 1);
                    phraseQuery.setBoost(autoPhraseBoost);
                    combined.add(phraseQuery, Occur.SHOULD);
                }
		// title boost
                if (autoTitleBoost > 0.0f) {
                    BooleanQuery titleQuery = new BooleanQuery();
                    titleQuery.setBoost(autoTitleBoost);
                    for (int j = 0; j < clauses.length; j++) {
                        Query subQuery = clauses[j].getQuery();
                        if (subQuery instanceof TermQuery) {
                            TermQuery tq = (TermQuery) subQuery;
                            if (FieldNames.DEFAULT.equals(tq.getTerm().getField())) {
                                TermQuery titleTermQuery = new TermQuery(new Term(
                                        FieldNames.TITLE, tq.getTerm().getText()));
                                titleTermQuery.setBoost(autoTitleBoost);
                                titleQuery.add(titleTermQuery, Occur.SHOULD);
                            }
                        } else if (subQuery instanceof PhraseQuery) {
                            PhraseQuery pq = (PhraseQuery) subQuery;
                            PhraseQuery titlePhraseQuery = new PhraseQuery();
                            Term[] terms = pq.getTerms();
                            int toBeCutOff = 0;
                            for (int k = 0; k < terms.length; k++) {
                                if (FieldNames.DEFAULT.equals(terms[k].getField())) {
                                    titlePhraseQuery.add(new Term(FieldNames.TITLE, terms[k]
                                            .getText()));
                                } else {
                                    // each skipped term widens the slop
                                    toBeCutOff++;
                            	}
                            }
                            // Example: a three-term phrase with slop 1 where one term is outside
                            // the default field yields a two-term title phrase with slop 2.
                            titlePhraseQuery.setSlop(pq.getSlop() + toBeCutOff);
                            titlePhraseQuery.setBoost(autoTitleBoost);
                            // A title phrase of a single term is not added.
                            if (titlePhraseQuery.getTerms().length > 1) {
                                titleQuery.add(titlePhraseQuery, Occur.SHOULD);
                            }
                        } else {
                            log.debug("Not adding to title query " + subQuery.getClass() + " "
                                    + subQuery);
                        }

                    }
                    if (titleQuery.clauses().size() > 0) {
                        combined.add(titleQuery, Occur.SHOULD);
                    }
                }
                // If neither boost clause was added, the wrapper holds only result, so result
                // itself is returned with its clauses now required.
                if (combined.clauses().size() == 1) {
                    return result;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Transformed query " + result + " to " + combined);
                    }
                    return combined;
                }
            }
        }
        return result;
    }

    /**
     * Analyses one term or quoted string into a term, prefix or phrase query on a single field, or
     * returns null when analysis leaves no token.
     */
    private Query parseTerm(String term, String defaultField, boolean allowField,
            boolean isQuoted, QueryRequest request) throws IOException {
        String fieldName = defaultField;
        if (allowField) {
            int index = term.indexOf(":");
            // A field prefix is taken only if the colon is neither first nor last and everything
            // before it is a letter or digit: 'title:foo' searches title for foo, while ':foo',
            // 'foo:' and 'a-b:foo' stay whole in the default field.
            if (index != -1 && index > 0 && (index + 1) < term.length()) {
                boolean lettersOrDigits = true;
                for (int i = 0; i < index; i++) {
                    if (!Character.isLetterOrDigit(term.charAt(i))) {
                        lettersOrDigits = false;
                        break;
                    }
                }
                if (lettersOrDigits) {
                    fieldName = term.substring(0, index);
                    term = term.substring(index + 1);
                }
            }
        }
        // Fields listed in stopWords bypass analysis, so the raw text, a trailing '*' included,
        // becomes the query.
        if (stopWords != null && stopWords.contains(fieldName)) {
            return createTermQuery(fieldName, term);
        }
        TokenStream tokenStream = null;
        // Quoted text uses the 'query_quoted' chain only when the analyzer defines it for the
        // field and the request is not done; otherwise the 'query' chain is used.
        if (isQuoted && !request.isDone() && analyzer.hasFilter(fieldName, "query_quoted")) {
            tokenStream = analyzer.createTokenStream(fieldName, new StringReader(term),
                    "query_quoted");
        } else {
            tokenStream = analyzer.createTokenStream(fieldName, new StringReader(term), "query");
        }
        PhraseQuery phraseQuery = null;
        Token token;
        Token prevToken = null;
        int slop = 0;
        // The first token is held back and a phrase is started only when a second arrives, so a
        // single token yields a term query.
        while ((token = tokenStream.next()) != null) {
            if (prevToken == null) {
                prevToken = token;
                continue;
            }
            if (phraseQuery == null) {
                phraseQuery = new WildcardRewriter();
                phraseQuery.add(new Term(fieldName, prevToken.getText()));
                slop++;
            }
            phraseQuery.add(new Term(fieldName, token.getText()));
            // The first token counts 1 toward slop and later ones add their position increment, so
            // slop minus term count is the total gap: increments 1,1 give 2 - 2 = 0, and a removed
            // word in between (increment 2) gives 3 - 2 = 1.
            slop += token.getPositionIncrement();
        }
        if (phraseQuery != null) {
            log.debug("Phrase slop = " + (slop - phraseQuery.getTerms().length) + " (" + slop + "-"
                    + phraseQuery.getTerms().length + ")");
            phraseQuery.setSlop(slop - phraseQuery.getTerms().length);
            return phraseQuery;
        } else if (prevToken != null) {
            // A single token still goes through createTermQuery, so a token ending in '*' becomes
            // a prefix query.
            return createTermQuery(fieldName, prevToken.getText());
        } else {
            log.debug("Term '" + term + "' has been filtered out.");
            return null;
        }
    }

    /**
     * Returns the parsed boost when it is a positive number and 1.0 otherwise: '2.5' gives 2.5,
     * while '0', '-1' and 'x' give 1.0.
     */
    private float parseBoost(String term) {
        try {
            float result = Float.parseFloat(term);
            if (result > 0.0f) {
                return result;
            }
        } catch (NumberFormatException e) {
        }
        return 1.0f;
    }

    /**
     * Returns the index of the ')' matching the '(' at i, counting nested pairs and searching only
     * before n; an unbalanced group fails with code 405, and an element at i that is not '(' is an
     * IllegalStateException.
     */
    private int findClosingParen(Vector elements, int i, int n) throws QueryException {
        int parenCount = 0;
        QueryElement element = null;
        int index = -1;
        if (((QueryElement) elements.elementAt(i)).type != '(') {
            throw new IllegalStateException();
        }
        parenCount++;
        for (i++; i < n; i++) {
            element = (QueryElement) elements.elementAt(i);
            switch (element.type) {
            case '(':
                parenCount++;
                break;
            case ')':
                parenCount--;
                if (parenCount == 0) {
                    index = i;
                    return index;
                }
                break;
            }
        }
        throw new QueryException(405);
    }

    /**
     * Sets the word which represents the logical and.
     */
    public void setAndWord(String word) {
        // A null or empty word disables the operator, since no element text equals null; the or
        // and not setters behave the same way.
        if (word != null && word.length() > 0) {
            this.andWord = word;
        } else {
            this.andWord = null;
        }
        log.debug("AndWord set to: " + this.andWord);
    }

    /**
     * Sets the word which represents the logical not.
     */
    public void setNotWord(String word) {
        if (word != null && word.length() > 0) {
            this.notWord = word;
        } else {
            this.notWord = null;
        }
        log.debug("Not word set to: " + this.notWord);
    }

    /**
     * Sets the word which represents the logical or.
     */
    public void setOrWord(String word) {
        if (word != null && word.length() > 0) {
            this.orWord = word;
        } else {
            this.orWord = null;
        }
        log.debug("Or word set to: " + this.orWord);
    }

    /**
     * Sets the fields whose terms are queried as they are, without analysis.
     */
    public void setStopWords(Set stopWords) {
        // The set is stored as given; null is allowed because parseTerm checks for it.
        this.stopWords = stopWords;
    }

    /**
     * If set to something above 0.0f and the query consists of plain terms
     * only, an additional sloppy phrase query of those terms is added with
     * this boost.
     */
    public void setAutoPhraseBoost(float factor) {
        this.autoPhraseBoost = factor;
        log.debug("AutoPhraseBoost set to: " + this.autoPhraseBoost);
    }

    /**
     * If set to something above 0.0f, an additional query with this boost is
     * added which searches the terms of the default field in the title field.
     */
    public void setAutoTitleBoost(float factor) {
        this.autoTitleBoost = factor;
        log.debug("AutoTitleBoost set to: " + this.autoTitleBoost);
    }
}
