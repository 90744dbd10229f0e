/*
 * Turns query text into an EventSource tree stored in a SearchQuery. The text is lowercased and
 * split on parentheses, spaces and double quotes. Each term goes through parseExpression, which
 * resolves field=value, applies the language model, and creates either a Subscription registered
 * in the query's per-field clause or a ConstantSource. A stack-based loop then combines operands
 * left to right with no precedence: the and word or two adjacent terms give AndSource, or gives
 * OrQuery and not gives NotSource, while quotes and near gather phrase terms into FieldMatch
 * occurrences. Operator words and tokenizer switches are read during parsing, so set them before
 * calling parse.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.DataFactory;
import com.lanbera.quest.QuestException;
import com.lanbera.quest.i18n.LanguageModel;
import com.lanbera.quest.index.IndexEntry;
import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.index2.FieldMatcher;

import java.util.Stack;
import java.util.StringTokenizer;

public class QueryParser extends QueryBuilder {
    QuestIndex database;
    LanguageModel languageModel;
    /**
     * These words are compared with tokens of the lowercased text, which is why the setters below
     * lowercase new words.
     */
    String andWord = "and";
    String orWord = "or";
    String notWord = "not";
    String nearWord = "near";
    String withinWord = "w/";
    private final static char FIELD_SEPARATOR = '='; //  name=value.
    boolean trimTrailingDot = true;
    boolean splitOnEquals = true;
    boolean ignoreWhitespace = false;
    boolean parenthesesEnabled = true;
    boolean quotesEnabled = true;
    //  Node types internal:
    private final static int TYPE_NONE = 0;
    /**
     * Operator codes are pushed on the parse stack as Integer objects and tokenType returns their
     * intValue, so these values also serve as stack markers; EventSource operands on the stack map
     * to TYPE_NODE.
     */
    private final static int TYPE_AND = 1;
    private final static int TYPE_OR = 2;
    private final static int TYPE_NOT = 3;
    private final static int TYPE_OPEN = 4;
    private final static int TYPE_CLOSE = 5;
    private final static int TYPE_NODE = 10;        // Term, query, etc.
    private final static int TYPE_QUOTE = 11;
    private final static int TYPE_NEAR = 12;

    public QueryParser(QuestIndex d) {
        database = d;
        // Read once here; a null model makes parseExpression skip filtering.
        languageModel = database.getLanguageModel();
    }

    // Add a term.
    public Subscription createTerm(String value, String field, SearchQuery query) throws QuestException {
        IndexEntry entry = database.getEntry(field);
        if (entry == null) {
            throw new QuestException("Unknown field " + field);
        }
        Subscription sub = QueryBuilder.build(DataFactory.createWithValue(entry.getId(), value));
        // All terms for one field share a single SubscriberList in the query, created on the first
        // term of that field; countHits later sums these lists.
        SubscriberList list = query.findClause(field);
        if (list == null) {
            list = new SubscriberList(entry);
            query.addClause(list);
        }
        list.add(sub);
        return sub;
    }

    /// Returns a constant source if the field matcher accepts the value, else a term.
    public EventSource createNode(String value, String field, SearchQuery query, FieldMatch matches) throws QuestException {
        FieldMatcher matcher = database.getResource(field);
        // When the field's matcher accepts the value as a prefix, no Subscription is created, so
        // the value adds nothing to the clauses, to countHits or to matches.
        if (matcher != null && matcher.containsPrefix(value)) {
            long n = database.getLastModified();        // Always match.
            return new ConstantSource(n);
        }
        Subscription term = createTerm(value, field, query);
        if (matches != null) {
            matches.addHit(term);
        }
        return term;
    }

    protected EventSource parseExpression(String raw, SearchQuery query, FieldMatch matches) throws QuestException {
        boolean test = SearchQuery.testFlag;
        String name = null;
        String value = null;
        int separaterOffset = -1;
        // Splits at the first '=': "title=cat" gives field title and value cat, "a=b=c" gives
        // field a and value b=c, and "cat" uses the query's default field.
        if (splitOnEquals) {
            separaterOffset = raw.indexOf(FIELD_SEPARATOR);
        }
        if (separaterOffset == -1) {

/// Leaf with default field name is permitted
            name = query.getDefaultField();
            value = raw;
        } else {
            name = raw.substring(0, separaterOffset);
            value = raw.substring(separaterOffset + 1);
            if (value.length() == 0) {
                throw new QuestException("Not expected " + raw);
            }
        }
        // "@title" becomes "title"; a lone "@" is kept as it is.
        if (name.startsWith("@") && name.length() > 1) {
            name = name.substring(1);
        }
        IndexEntry entry = database.getEntry(name);
        // An unknown field yields an empty ConstantSource here, while createTerm throws for the
        // same case.
        if (entry == null) {
            ConstantSource blank = new ConstantSource();
            return blank;
        }

        // Apply the language model filter.
        if (languageModel != null) {
            Object obj = null;
/// Filter does not apply to terms ending in a wildcard
            if (value.endsWith("*")) {
                obj = value;
                if (test) {
                    obj = languageModel.filter(value);
                }
            } else {
                obj = languageModel.filter(value);
            }
            // The filter result decides the node: null gives an empty ConstantSource, a String
            // gives one node, a String[] gives several, and any other type makes this method
            // return null.
            if (obj == null) {
                ConstantSource blank = new ConstantSource();
                return blank;
            } else if (obj instanceof String) {
                return createNode((String)obj, name, query, matches);
            } else if (obj instanceof String[]) {    // Several alternatives, joined below
                String[] set = (String[])obj;
                EventSource result = null;
                EventSource child = null;
                boolean localMatches = false;
                // Outside a phrase, a FieldMatch of its own gathers the alternatives and is
                // registered at the end; addOccurrence ignores it if no term was created.
                if (matches == null) {
                    matches = new FieldMatch(name);
                    localMatches = true;
                }
                for (int i = 0; i < set.length; i++) {
                    // A dropped sub-term is a null entry and is skipped.
                    if (set[i] == null) {
                        continue;
                    }
                    child = createNode(set[i], name, query, matches);
                    // Alternatives are chained left to right, so [a, b, c] becomes And(And(a, b),
                    // c).
                    if (result == null) {
                        result = child;
                    } else {
                        result = new AndSource(result, child, query.getScorer());
                        if (test) {
                            result = child;
                        }
                    }
                }
                if (localMatches) {
                    query.addOccurrence(matches);
                }
                // When every entry is null, an empty ConstantSource stands for the value.
                if (result == null) {
                    result = new ConstantSource();
                }
                return result;
            }
            return null;
        }
        return createNode(value, name, query, matches);
    }

    /// Parse a query with the given default field
    public static SearchQuery parse(QuestIndex db, String query, String name) throws QuestException {
        QueryParser p = new QueryParser(db);
        return p.parseWithField(query, name);
    }

    public SearchQuery parseBodyQuery(String s) throws QuestException {
        return parseWithField(s, "body");
    }

    /**
     * Tokenizes the query text and builds the operator tree
     * into the given query.
     */
    private SearchQuery parseTokens(String buf, SearchQuery query) throws QuestException {
        // Lowercasing first makes operator words and terms case-insensitive; field names are
        // lowercased too before lookup.
        String lowered = buf.toLowerCase();
        Object root = null;
        Stack operators = new Stack();
        String text = com.lanbera.quest.agent.Messages.get("not_expected") + " ";
        boolean quoteToggled = false;
        boolean inQuote = false;
        EventSource lastTerm = null;
        FieldMatch lastMatch = null;
        // Delimiters come back as tokens, so (cat or "big dog") yields (, cat, space, or, space,
        // ", big, space, dog, ", ) in turn.
        String delim = "";
        if (parenthesesEnabled) {
            delim += "()";
        }
        if (!ignoreWhitespace) {
            delim += " ";
        }
        if (quotesEnabled) {
            delim += "\"";
        }
        StringTokenizer parser = new StringTokenizer(lowered, delim, true); // Return delimiters.
        // The loop keeps running while a term is pending, even after the last token, so a
        // NotSource or closed group set up by a continue still gets combined with the stack.
        while (lastTerm != null || parser.hasMoreTokens()) {
            String token;
            int oprType = TYPE_NODE;
            int opcType = TYPE_NODE;
            // A pending term is processed again as a node.
            if (lastTerm == null) {
                token = parser.nextToken();
                if (!ignoreWhitespace && token.equals(" ")) {
                    continue;       // Only one of space delim
                }
                /// Terminal node
                if (lastMatch != null && token.startsWith(withinWord) && token.length() > withinWord.length()) {
                    try {
                        int n = Integer.parseInt(token.substring(withinWord.length()));
                        lastMatch.setPosition(n);
                        continue;
                    } catch (NumberFormatException e) {
                        // Treat as term
                    }
                }
                oprType = tokenType(token, this.parenthesesEnabled); // If parens are disabled, treat them as terms.
                if (oprType == TYPE_NODE) {
                    if (token.equals("*")) {
                        // A lone wildcard is not a valid term.
                        throw new SearchException(text + token);
                    }
                    /// Strip a trailing dot
                    if (trimTrailingDot && token.endsWith(".")) {
                        if (token.length() == 1) {
                            throw new SearchException(text + token); // Plain dot term is invalid
                        }
                        // "end." becomes "end".
                        token = token.substring(0, token.length() - 1);
                    }
                    // A set lastTerm makes the code below treat this pass as an operand; operator
                    // tokens leave it null.
                    lastTerm = parseExpression(token, query, lastMatch);
                }
            }
            /// Push onto operator stack
            opcType = TYPE_NONE;
            // The stack top decides what the current item may follow; TYPE_NONE means the stack is
            // empty.
            if (!operators.empty()) {
                opcType = tokenType(operators.peek(), this.parenthesesEnabled);
            }
            // inQuote is set only by near. While a near group is open, the term right after near
            // must be a single Subscription. When the top is not a NEAR marker, any item other
            // than a single Subscription or another near closes the group and registers its
            // FieldMatch if it has hits.
            if (inQuote) {
                if (opcType == TYPE_NEAR) {
                    if (!(lastTerm instanceof Subscription)) {
                        // Only single terms may be joined by near.
                        throw new SearchException(com.lanbera.quest.agent.Messages.get("bad_query"));
                    }
                } else if (!(lastTerm instanceof Subscription) && oprType != TYPE_NEAR) {
                    if (lastMatch != null && lastMatch.hitCount() > 0) {
                        query.addOccurrence(lastMatch);
                    }
                    lastMatch = null;
                    inQuote = false;
                }
            }
            /// Otherwise, push term at end.
            if (oprType == TYPE_NODE) {
                // Reduction runs left to right without precedence. For "a or b and c", a is
                // pushed, then OR; b reduces to Or(a, b); AND is pushed; and c reduces to
                // And(Or(a, b), c). For AND, NEAR and OR, the marker is popped before the left
                // operand.
                switch (opcType) {
                    case TYPE_AND:
                    case TYPE_NEAR: {
                        operators.pop();
                        operators.push(new AndSource((EventSource)operators.pop(), lastTerm, query.getScorer()));
                        break;
                    }
                    case TYPE_NODE: {   // Adjacent terms are joined by and.
                        operators.push(new AndSource((EventSource)operators.pop(), lastTerm, query.getScorer()));
                        break;
                    }
                    case TYPE_OR: {
                        operators.pop();
                        operators.push(new OrQuery((EventSource)operators.pop(), lastTerm, query.getScorer()));
                        break;
                    }
                    case TYPE_NOT: {
                        operators.pop();
                        // The negated term is combined on the next pass against whatever lies
                        // under the NOT marker.
                        long n = database.getLastModified();
                        lastTerm = new NotSource(lastTerm, n);
                        continue;       // Process the negated term as a node.
                    }
                    case TYPE_NONE: // Basis of stack or in parens.
                    case TYPE_OPEN:
                    case TYPE_QUOTE: {
                        operators.push(lastTerm);
                        break;
                    }
                    default:
                        break;
                }
            } else if (oprType == TYPE_NEAR) {
                switch (opcType) {
                    case TYPE_NODE: {
                        if (operators.empty()) {
                            break;
                        }
                        Object last = operators.peek();
                        if (!(last instanceof Subscription)) {
                            break;
                        }
                        if (lastMatch == null) {
                            lastMatch = new FieldMatch(query.getDefaultField());
                            inQuote = true;
                            lastMatch.addHit((Subscription)last);
                        }
                        lastMatch.setPosition(7);
                        operators.push(new Integer(oprType));
                        continue;
                    }
                    default:
                        break;
                }
                // Outside a near group a misplaced near is an error; inside one the token is
                // passed over.
                if (!inQuote) {
                    throw new SearchException(text + nearWord);
                }
            } else if (oprType == TYPE_AND || oprType == TYPE_OR) {
                // and and or need an operand on top, so "and cat" or "cat or or dog" throws with
                // the word that was not expected.
                switch (opcType) {
                    case TYPE_NODE: {
                        operators.push(new Integer(oprType));
                        break;
                    }
                    default: {
                        String currentOperator = oprType == TYPE_AND ? andWord : orWord;
                        throw new SearchException(text + currentOperator);
                    }
                }
            } else if (oprType == TYPE_NOT) {
                switch (opcType) {
                    case TYPE_NODE: // A term before not implies and.
                        // There is no break here, so execution falls through to also push NOT;
                        // "cat not dog" becomes And(cat, Not(dog)) once dog is reduced.
                        operators.push(new Integer(TYPE_AND));
                    case TYPE_NONE:
                    case TYPE_AND:
                    case TYPE_OR:
                    case TYPE_OPEN:
                    case TYPE_QUOTE: {
                        operators.push(new Integer(oprType));
                        break;
                    }
                    case TYPE_NOT: // Double negative
                    case TYPE_NEAR: {
                        throw new SearchException(text + "not");
                    }
                    default:
                        break;
                }
            } else if (oprType == TYPE_OPEN) {
                // An open parenthesis right after a term is an error, so "cat (dog)" throws
                // instead of implying and.
                switch (opcType) {
                    case TYPE_NONE:
                    case TYPE_AND:
                    case TYPE_OR:
                    case TYPE_NOT:
                    case TYPE_OPEN:
                    case TYPE_QUOTE: {
                        operators.push(new Integer(oprType));
                        break;
                    }
                    case TYPE_NODE:
                    case TYPE_NEAR: {
                        throw new SearchException(text + "(");
                    }
                    default:
                        break;
                }
            } else if (oprType == TYPE_CLOSE) {
                switch (opcType) {
                    // The finished operand must sit directly on an OPEN marker. It is popped along
                    // with the marker and reduced again against what lay below, so "(a or b) c"
                    // becomes And(Or(a, b), c). An empty "()" throws because the top is the marker
                    // itself.
                    case TYPE_NODE:
                        lastTerm = (EventSource)operators.pop();
                        if (operators.empty() || tokenType(operators.pop(), this.parenthesesEnabled) != TYPE_OPEN) {
                            throw new SearchException(text + ")"); // No matching open parenthesis.
                        }
                        continue;
                    default:
                        throw new SearchException(text + ")"); // No matching open parenthesis.
                }
            } /// Match or close a quoted expression
            else if (oprType == TYPE_QUOTE) {
                // An opening quote creates the phrase FieldMatch for the default field and pushes
                // a QUOTE marker. Terms inside record into it through parseExpression and are
                // joined by and. The closing quote registers the FieldMatch, pops the phrase
                // (which must lie directly on the marker) and reduces it again, so cat "big dog"
                // becomes And(cat, And(big, dog)). Empty quotes throw.
                switch (opcType) {
                    case TYPE_QUOTE:
                    case TYPE_NOT:
                    case TYPE_NEAR: {
                        throw new SearchException(text + "\"");
                    }
                    case TYPE_NODE:
                    case TYPE_AND:
                    case TYPE_OR:
                    case TYPE_NONE:
                    case TYPE_OPEN: {
                        if (inQuote) {
                            throw new SearchException(com.lanbera.quest.agent.Messages.get("bad_query"));
                        }
                        quoteToggled = !quoteToggled;
                        if (lastMatch == null) {
                            lastMatch = new FieldMatch(query.getDefaultField());
                            operators.push(new Integer(oprType));
                            break;
                        }
                        if (lastMatch.hitCount() > 0) {
                            query.addOccurrence(lastMatch);
                        }
                        lastMatch = null;
                        if (opcType == TYPE_NODE) {
                            lastTerm = (EventSource)operators.pop();
                            if (operators.empty() || tokenType(operators.pop(), this.parenthesesEnabled) != TYPE_QUOTE) {
                                throw new SearchException(text + "\"");
                            }
                            continue;
                        }
                        throw new SearchException(text + "\"");
                    }
                    default:
                        break;
                }
            }
            // Clearing lastTerm forces a token read on the next pass; branches that continue skip
            // this step so they can process their lastTerm again.
            lastTerm = null;        // Force read of next token
        }
        // A near group still open at the end is registered here.
        if (inQuote && lastMatch != null) {
            if (lastMatch.hitCount() > 0) {
                query.addOccurrence(lastMatch);
            }
            lastMatch = null;
        }
        // Empty text, or only spaces when spaces are delimiters, leaves the stack empty, and
        // Stack.pop then throws EmptyStackException.
        root = operators.pop();

        /// Exactly one expression must remain.
        if (!operators.empty() || !(root instanceof EventSource)) {
            throw new SearchException(com.lanbera.quest.agent.Messages.get("bad_query"));  // Extra operators after one value
        } else {
            query.setRoot((EventSource)root);

            /// A query without any terms is rejected.
            if (query.countHits() == 0) {
                throw new SearchException(com.lanbera.quest.agent.Messages.get("not_specific"));
            }
            return query;
        }
    }

    /**
     * The default field names unprefixed terms and every phrase FieldMatch.
     */
    public SearchQuery parseWithField(String buf, String field) throws QuestException {
        SearchQuery result = new SearchQuery();
        result.setDefaultField(field);
        result = parseTokens(buf, result);
        return result;
    }


/// Classifies the type of token.
    protected int tokenType(Object substring, boolean opt) {
        if (substring instanceof EventSource) {
            return TYPE_NODE;
        }
        if (substring instanceof Integer) {
            return ((Integer)substring).intValue();
        }
        if (!(substring instanceof String)) {
            return TYPE_NONE;
        }
        String s = (String)substring;

        if (s.equals(andWord)) {
            return TYPE_AND;
        }
        if (s.equals(orWord)) {
            return TYPE_OR;
        }
        if (s.equals(notWord)) {
            return TYPE_NOT;
        }
        if (s.equals(nearWord)) {
            return TYPE_NEAR;
        }
        if (opt && s.equals("(")) {
            return TYPE_OPEN;
        }
        if (opt && s.equals(")")) {
            return TYPE_CLOSE;
        }
        if (quotesEnabled && s.equals("\"")) {
            return TYPE_QUOTE;      // Quoted phrase
        }
        return TYPE_NODE;                      // Term or field=value
    }

    /// Whether a field=value token is split at the equals sign
    public void setSplitOnEquals(boolean flag) {
        splitOnEquals = flag;
    }

    /// By default, "(" and ")" group subqueries
    public void setParenthesesEnabled(boolean flag) {
        parenthesesEnabled = flag;
    }

    /// By default, white space separates terms.
    public void setIgnoreWhitespace(boolean flag) {
        ignoreWhitespace = flag;
    }

    /**
     * Stored lowercased to match the lowercased query text; a change takes effect on the next
     * parse.
     */
    public synchronized void setAndWord(String name) {
        andWord = name.toLowerCase();
    }

    public void setTrimTrailingDot(boolean flag) {
        trimTrailingDot = flag;
    }

    public synchronized void setWithinWord(String name) {
        withinWord = name.toLowerCase();
    }

    public synchronized void setNearWord(String name) {
        nearWord = name.toLowerCase();
    }

    public synchronized void setNotWord(String name) {
        notWord = name.toLowerCase();
    }

    public synchronized void setOrWord(String name) {
        orWord = name.toLowerCase();
    }

}
