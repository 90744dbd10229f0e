/*
 * Takes HTML parser callbacks and writes the document to the Writer with search-term matches
 * wrapped in highlight markup, optionally adding named anchors and previous/next links between
 * highlighted regions. Each callback first runs highlightText on the pending text, which tokenizes
 * it with the analyzer, groups synonyms and tests word tokens against every request. Matching
 * tokens enter the circular tokenBuffers ring, while other text and markup are appended behind the
 * newest buffered token, or written straight out when none is buffered. Phrase lookups walk back
 * over the ring and put start and stop marks on the first and last token of each phrase found.
 * Released tokens pass through lastMatch and the OutputBuffer, with highlight tags balanced by the
 * depth counter. setAnalyzer must be called before text outside scripts, styles and the head
 * arrives, and endDocument must come last to drain the ring.
 */
package com.lanbera.quest;

import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.analysis.TokenTypes;
import com.lanbera.quest.search.WildcardMatcher;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.BitSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Html implementation of the HtmlHandler interface for
 * text and tags highlighting.
 * Analyze text and outputs highlighted html on the output stream. Search terms are
 * wrapped inside the highlight tags.
 */
public class HighlightWriter implements HtmlHandler {
    
    /**
     * Instance logger that OutputBuffer and TokenBuffer also write through.
     */
    Logger logger = Logger.getLogger(HighlightWriter.class);
    
    /**
     * Read once at construction, so a later change of log level does not switch these debug
     * messages.
     */
    boolean debugEnabled = logger.isDebugEnabled();
    
    protected Writer out;
    protected QuestAnalyzer analyzer;
    protected String anchorHref;
    
    /**
     * True between an <a> and </a> tag. While it is set, no anchor boundaries are recorded, and
     * matched tokens keep anchorHref so the link can be closed and reopened around navigation
     * links.
     */
    boolean inAnchor = false;
    boolean useAnchors = true; // may be changed after construction
    
    /** the markup text that starts a highlight */
    protected String highlightStart = "<b style=\"background-color: #ffff66; color: black\">";
    
    /** the markup text that ends a highlight */
    protected String highlightEnd = "</b>";
    
    /** the list of requests */
    protected HighlightRequest[] requests;
    
    /** circular buffer holding tokens */
    protected TokenBuffer[] tokenBuffers;
    
    /** buffer size */
    protected int bufferCount;
    
    /** index in tokenBuffers pointing at last token added */
    protected int headIndex = -1;
    
    /**
     * Counts highlighted regions opened at depth 0 and numbers the qa_anchor_N names; the third
     * region gets qa_anchor_3, with links to 2 and 4.
     */
    protected int anchorCount = 0;
    
    /** token buffered for possible highlight */
    private TokenBuffer lastMatch = new TokenBuffer(this, 0);
    
    /**
     * Output text buffered before being flushed to the actual output.
     */
    private OutputBuffer outputBuffer = new OutputBuffer(this);
    
    /** number of highlighted region it is currently inside */
    private int depth = 0;
    
    /**
     * Set by finish before the last pending match is written, so that final region gets no link to
     * a next anchor that never follows.
     */
    private boolean finished = false;
    
    /** empty set used to clear other sets */
    BitSet mask;
    
    /** marker returned for a match of a single term request */
    private static final BitSet ANY_MATCH = new BitSet();
    /** temporary holder of found matches */
    private BitSet[] matchSets;
    
    /** round robin dispensed BitSet */
    private BitSetPool setPool;
    
    /**
     * Link text of the previous and next navigation links; it can be replaced through
     * setEllipsisTags.
     */
    protected String ellipsisStart = "<font size=1>&lt;</font>";
    protected String ellipsisEnd = "<font size=1>&gt;</font>";
    
    /**
     * Reused for each token: its own text plus every following token with position increment 0 and
     * the same offsets.
     */
    private Vector synonyms = new Vector();
    
    /**
     * Buffers are sized from the requests here, so the request array is fixed for this writer; the
     * analyzer is supplied separately.
     */
    public HighlightWriter(HighlightRequest[] requests, Writer out) {
        this.requests = requests;
        this.out = out;
        initBuffers();
    }
    
    private void initBuffers() {
        // One slot per request, filled anew for each word token.
        matchSets = new BitSet[requests.length];
        setPool = new BitSetPool(this, requests.length);
        bufferCount = 0;
        
        for (int i = 0; i < requests.length; i++) {
            // The ring must span the widest request. A 3-term request with slop 2 needs 5 slots
            // and a single term needs 1, so both together give 5. The max with the term count
            // keeps a negative slop from shrinking it.
            int len = requests[i].getSlop() + requests[i].getTermCount();
            len = Math.max(len, requests[i].getTermCount());
            bufferCount = Math.max(bufferCount, len);
            logger.debug("* Highlighting request: " + requests[i]);
        }
        
        tokenBuffers = new TokenBuffer[bufferCount];
        
        for (int i = 0; i < bufferCount; i++) {
            tokenBuffers[i] = new TokenBuffer(this, requests.length);
        }
        // This set never gets a bit set, so and-ing any set with it clears that set; pooled and
        // buffered sets are reset this way.
        mask = new BitSet(bufferCount);
    }
    
    /**
     * Advances an index in the 40-entry anchor arrays: 5 becomes 6, and 39 wraps to 0.
     */
    static final int wrapIndex(int idx) {
        return (++idx >= 40) ? 0 : idx;
    }
    
    /** Copies the set anchor positions of src, shifted by offset, into dest - returns the source start index */
    final int shiftAnchors(int[] dest, int destPos, int offset, int[] src, int srcPos) {
        int srcStart = srcPos;
        for (int i = 0; i < 40; i++) {
            // Both rings are walked in step over all 40 entries. A zero entry means no anchor and
            // is not copied, so dest keeps its old value there. The caller adopts the returned
            // source start index as its own anchor index.
            if (src[srcPos] > 0) {
                dest[destPos] = src[srcPos] + offset;
            }
            destPos = wrapIndex(destPos);
            srcPos = wrapIndex(srcPos);
        }
        return srcStart;
    }
    
    private void highlightText(TextBuffer textBuf, ParserState ps) throws IOException {
        
        // Empty text produces no output and no tokens.
        if (textBuf.length() == 0) {
            return;
        }
        
        // Scripts, styles and head content are written without highlighting.
        if (ps.isInScript() || ps.isInStyle() || ps.isInHead()) {
            // The original source is written, not the decoded text, and no tokens are buffered for
            // it.
            writeBlock(textBuf.getSourceText());
            textBuf.clear();
            return;
        }
        
        String text = textBuf.getText();
        
        // Offsets in this stream refer to the decoded text and are mapped back to source with
        // getSourceRange.
        TokenStream tokenStream = analyzer.createTokenStream("body", new StringReader(text), "hl");
        
        Token nextToken = null;
        while (true) {
            // A token read ahead while collecting synonyms is handled here instead of reading a
            // fresh one, so it is not lost.
            Token token = nextToken;
            nextToken = null;
            if (token == null) {
                token = tokenStream.next();
            }
            if (token == null) {
                break;
            };
            
            int startOffset = token.startOffset();
            int endOffset = token.endOffset();
            String tokenText = token.text();
            
            // Tokens with empty text are skipped and write nothing.
            if (tokenText.length() == 0) {
                continue;
            }
            synonyms.clear();
            synonyms.add(tokenText);
            
            // This source slice, not the analyzed text, is what gets written for the token.
            String image = textBuf.getSourceRange(startOffset, endOffset);
            if (debugEnabled) {
                logger.debug("Next token: " + tokenText + " " + "(image: " + image + ")");
            }
            
            // Tokens with position increment 0 on the same start and end
            // offset are synonyms: accumulate them.
            while (true) {
                // The first token that is not a synonym stays in nextToken and is processed by the
                // next outer pass.
                nextToken = tokenStream.next();
                if (nextToken == null) {
                    break;
                }
                if (nextToken.positionIncrement() == 0 &&
                        nextToken.startOffset() == startOffset && 
                        nextToken.endOffset() == endOffset) {
                    // Found a synonim: collect and continue
                    String nextTokenText = nextToken.text();
                    synonyms.add(nextTokenText);
                } else {
                    break;
                }
            }
            if (debugEnabled && synonyms.size() > 1) {
                logger.debug("Found synonims: " + synonyms);
            }
            
            if (token.type() == TokenTypes.WORD) {
                String[] matchText = (String[])synonyms.toArray(
                        new String[synonyms.size()]);
                
                boolean foundPhrase = false;
                int phrases = 0;
                int phraseStarts = 0;
                // Single-term matches add both a start and a stop mark to this token: two
                // single-term requests matching it give 2 and 2, and depth returns to 0 right
                // after it. Multi-term matches keep their term bits in matchSets for phrase
                // lookup.
                for (int i = 0; i < requests.length; i++) {
                    BitSet bs = matchRequest(requests[i], matchText);
                    matchSets[i] = null;
                    if (bs == null) {
                        continue;
                    }                    
                    if (bs == ANY_MATCH) {
                        foundPhrase = true;
                        phrases++;
                        phraseStarts++;
                    } else {
                        foundPhrase = true;
                        matchSets[i] = bs;
                    }
                }
                // A partial phrase match is enough to buffer the token. If the phrase never
                // completes, its marks stay 0 and it is later written as plain text.
                if (foundPhrase) {
                    flushMatching(image, matchText, phraseStarts, phrases);
                } else {
                    // Records a possible anchor spot just before this word, in the newest buffer's
                    // trailing text.
                    if (useAnchors && (! inAnchor)) {
                        markBoundary();
                    }
                    // Counts 1 hit, so the word adds to the distance a sloppy phrase spans.
                    flushNonMatching(image, 1, true);
                }
                
            } else {
                // Non-word tokens count 0 hits, so punctuation between terms neither uses up slop
                // nor breaks an exact phrase.
                flushNonMatching(image, 0, true);
            }
        }
        // Clear all text.
        textBuf.clear();
    }
    
    /**
     * Check if phrase request[idx] matches ending at phraseHead index.
     */
    private boolean lookupPhrase(int i, HighlightRequest request) {
        if (debugEnabled) {
            logger.debug("Lookup for phrase " + request + " reqIndex=" + i);
        }
        int count = 0;
        int phraseHead = headIndex;
        int pos = phraseHead;
        
        int cardinality = request.getTermCount();
        
        // Budget of words the phrase may cover. Each buffer's hits are the matched token plus any
        // non-matching words appended after it.
        int phdist = request.getSlop() + request.getTermCount();
        // Accumulates the term bits seen so far, walking back from the head.
        BitSet acc = setPool.nextSet();
        boolean foundIt = false;
        
        while (pos != -1) {                
            if (debugEnabled) {
                logger.debug("Lookup phrase " + request + " phraseHead=" + pos + ", phdist=" + phdist);
            }
            TokenBuffer bufObj = tokenBuffers[pos];
            count++;
            // account for words with multiple replacements
            phdist -= bufObj.hits;
            // Example: request "a b" with slop 1 starts at 3. The head "b" with hits 1 leaves 2.
            // Then "a", followed by one other word, has hits 2 and leaves 0, and acc {0,1}
            // completes the phrase at "a".
            if (phdist < 0) {
                break;
            }
            acc.or(bufObj.matches[i]);
            if (debugEnabled) {
                logger.debug("LOOKUP PHRASE current result: " + acc);
            }
            
            if (allBitsSet(acc, cardinality)) {
                foundIt = true;
                break;
            }
            
            // Stops after the whole ring has been visited or at an empty slot.
            pos = prevIndex(pos, count);
        }
        if (foundIt) {
            // The start goes on the earliest token of the phrase and the stop on the newest, so
            // the highlight spans everything between them.
            tokenBuffers[pos].startMarks++;
            tokenBuffers[phraseHead].stopMarks++;
        }
        return foundIt;
    }
    
    /**
     * Finds a slop-0 phrase by walking back from the head while a shared term index c counts down
     * from the last term. For "a b c", the head must hold bit 2, the buffer before it bit 1, and
     * the one before that bit 0, where the match is found.
     */
    private boolean lookupExactPhrase(int i, HighlightRequest request) {
        
        if (debugEnabled) {
            logger.debug("Lookup for exact phrase " + request + " reqIndex=" + i);
        }
        int count = 0;
        int phraseHead = headIndex;
        int pos = phraseHead;
        int termCount = request.getTermCount();
        int c = request.getTermCount() - 1;
        
        boolean foundIt = false;
        while (pos != -1) {
            
            TokenBuffer bufObj = tokenBuffers[pos];
            count++;
            
            // flushMatching sets matchCount to 1, so this stops at any buffer whose token is
            // followed by another word, which would sit inside the phrase.
            if (bufObj.matchCount != bufObj.hits) {
                // uncovered match - stop
                break;
            }
            // account for words with multiple replacements
            termCount -= bufObj.hits;
            // Stops once more words have been consumed than the phrase has terms.
            if (termCount < 0) {
                break;
            }
            
            BitSet bs = bufObj.matches[i];
            // Now go backward from c until a mismatch
            int localC = bufObj.matchCount;
            while (localC > 0) {
                if (bs.get(c)) {                        
                    if (c == 0) {
                        foundIt = true;
                        break;
                    }
                } else {                            
                    break;
                }
                c--;
                localC--;
            }
            if (foundIt) {
                break;
            }
            
            pos = prevIndex(pos, count);
        }
        if (debugEnabled) {
            logger.debug("LOOKUP EXACT PHRASE result: " + foundIt);
        }
        if (foundIt) {
            tokenBuffers[pos].startMarks++;
            tokenBuffers[phraseHead].stopMarks++;
        }
        return foundIt;
    }
    
    /**
     * True only when bits 0 to cardinality-1 are all set; bits above that are ignored.
     */
    private boolean allBitsSet(BitSet s, int cardinality) {
        for (int i = 0; i < cardinality; i++) {
            if (! s.get(i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Steps one slot back with wraparound from 0 to the end. It returns -1 once j slots have been
     * visited or when the earlier slot holds no token, as happens before the ring first fills.
     */
    private int prevIndex(int pos, int j) {
        if ((j == tokenBuffers.length) || (pos < 0)) {
            return -1;
        }
        pos--;
        if (pos < 0) {
            pos = tokenBuffers.length - 1;
        }
        TokenBuffer bufObj = tokenBuffers[pos];
        if (bufObj.token == null) {
            return -1;
        }
        return pos;
    }
    
    /**
     * A single-term request only needs to know whether any synonym matches, so it returns the
     * shared ANY_MATCH marker, which callers compare by identity. A longer request gets a pooled
     * set with a bit per matched term index, or null when no term matches.
     */
    private BitSet matchRequest(HighlightRequest request, String[] tokenText) {
        if (request.getTermCount() == 1) {
            for (int l = 0; l < tokenText.length; l++) {
                if (request.getTerms()[0].matches(tokenText[l])) {
                    return ANY_MATCH;
                }
            }
            return null;
        } else {
            BitSet bs = setPool.nextSet();
            if (matchTerms(request.getTerms(), tokenText, bs)) {
                return bs;
            }
            return null;
        }
    }
    
    /**
     * Sets bit i when any synonym matches term i; one synonym may set several bits.
     */
    private static boolean matchTerms(WildcardMatcher[] terms, String[] text, BitSet bs) {
        boolean isSet = false;
        for (int i = 0; i < terms.length; i++) {
            for (int l = 0; l < text.length; l++) {
                if (terms[i].matches(text[l])) {
                    bs.set(i);
                    isSet = true;
                }
            }
        }
        return isSet;
    }
    
    
    ////////////////////// Output queue management methods //////////////////////
    
    private void writeBlock(String docFragment) throws IOException {
        if (debugEnabled) {
            logger.debug("Flush doc block: " + docFragment);
        }
        // Markup goes behind the newest buffered token so it comes out in document order once that
        // token is released.
        if (headIndex == -1) {
            out.write(docFragment);
        } else {
            tokenBuffers[headIndex].text.append(docFragment);
        }
    }
    
    private void flushNonMatching(String s, int hits, boolean countInPhrase) throws IOException {
        if (debugEnabled) {
            logger.debug("Flush non-matching token (valid=" + countInPhrase + "): " + s);
        }
        if (headIndex == -1) {
            out.write(s);
            
        } else {
            TokenBuffer bufObj = tokenBuffers[headIndex];
            bufObj.text.append(s);
            if (countInPhrase) {
                bufObj.hits += hits;
            }
        }
    }
    
    private void flushMatching(String token, String[] tokenText, int starts, int hits) throws IOException
    {
        if (debugEnabled) {
            logger.debug("Flush matching token: " + token);
        }
        // Takes the next ring slot, which first releases whatever token occupied it.
        TokenBuffer bufObj = nextBuffer();
        bufObj.token = token;
        // The token counts as one word, and further non-matching words raise hits through
        // flushNonMatching.
        bufObj.hits = 1;
        bufObj.matchCount = 1;
        bufObj.startMarks = starts;
        bufObj.stopMarks = hits;
        if (inAnchor) {
            // Keeps the raw <a> tag source so flushLastToken can reopen the link after inserting
            // navigation links.
            bufObj.href = anchorHref;
        }
        for (int i = 0; i < matchSets.length; i++) {
            if (matchSets[i] != null) {
                bufObj.matches[i].or(matchSets[i]);
                
                HighlightRequest request = requests[i];
                
                // An exact phrase can only end on its last term, so it is looked up only when this
                // token matched that term. Sloppy phrases are looked up on every partial match.
                if (request.getSlop() == 0) {
                    if (matchSets[i].get(request.getTermCount() - 1)) {
                        lookupExactPhrase(i, request);
                    }
                } else {
                    lookupPhrase(i, request);
                }
                
            }
        }
    }
    
    /**
     * The head moves onto the oldest slot, so a token leaves the ring after bufferCount later
     * matching tokens.
     */
    private TokenBuffer nextBuffer() throws IOException {
        headIndex++;
        if (headIndex == bufferCount) {
            headIndex = 0;
        }
        TokenBuffer bufObj = tokenBuffers[headIndex];
        releaseBuffer(bufObj);
        
        return bufObj;
    }
    
    /**
     * Slots with no token are skipped.
     */
    private void releaseBuffer(TokenBuffer bufObj) throws IOException {
        if (bufObj.token == null) {
            return;
        }
        if (debugEnabled) {
            logger.debug("RELEASE BUFFER: token=" + bufObj.token + "  depth=" + depth + "  startMarks=" + bufObj.startMarks + "  stopMarks=" + bufObj.stopMarks);
        }
        // A marked token becomes the new pending match, after the previous pending one is written.
        if ((bufObj.startMarks != 0) || (bufObj.stopMarks != 0)) {
            flushLastToken();
            lastMatch.token = bufObj.token;
            lastMatch.text.append(bufObj.text.toString());
            lastMatch.startMarks = bufObj.startMarks;
            lastMatch.stopMarks = bufObj.stopMarks;
            lastMatch.href = bufObj.href;
            for (int i = 0; i < bufObj.anchors.length; i++) {
                lastMatch.anchors[i] = bufObj.anchors[i];
            }
            lastMatch.anchorIndex = bufObj.anchorIndex;
        } else {
            if (debugEnabled) {
                logger.debug("lastHighlighted.token = " + lastMatch.token);
            }
            if (lastMatch.token != null) {
                // Unmarked text after a pending match stays with it until the next marked token,
                // so its anchor boundaries are kept.
                lastMatch.absorb(bufObj);
            } else {
                // With nothing pending, the token goes straight into the output buffer.
                outputBuffer.appendBlock(bufObj.token, bufObj.text.toString(), bufObj.anchors, bufObj.anchorIndex);
            }
        }
        bufObj.reset();
    }
    
    private void flushLastToken() throws IOException {
        if (lastMatch.token == null) {
            return;
        }
        if (debugEnabled) {
            logger.debug("Flush last token to output");
        }
        StringBuffer sb = new StringBuffer();
        if (debugEnabled) {
            logger.debug("FLUSH " + lastMatch.token + " WITH START/STOP: " + lastMatch.startMarks + "/" + lastMatch.stopMarks);
        }
        // Opening a region at depth 0 inserts the anchor at the output buffer's recorded boundary,
        // which can lie before the highlighted word.
        if (lastMatch.startMarks > 0) {
            if (depth == 0) {
                anchorCount++;
                if (useAnchors) {
                    outputBuffer.insertAnchor(anchorMarkup(anchorCount));
                    
                    // Named anchors cannot sit inside an open link, so the link is closed, the
                    // navigation link added and the original <a> tag reopened.
                    if (lastMatch.href != null) {
                        sb.append("</a>");
                    }
                    if (anchorCount > 1) {
                        appendPrevLink(anchorCount - 1, sb);
                    }
                    if (lastMatch.href != null) {
                        sb.append(lastMatch.href);
                    }
                }
                sb.append(highlightStart);
            }
            // Nested or overlapping regions only raise depth, so a single highlight tag pair wraps
            // them.
            depth += lastMatch.startMarks;
        }
        sb.append(lastMatch.token);
        if (lastMatch.stopMarks > 0) {
            depth -= lastMatch.stopMarks;
            // The highlight closes only when every opened region has been stopped.
            if (depth == 0) {
                sb.append(highlightEnd);
                if (useAnchors) {
                    if (lastMatch.href != null) {
                        sb.append("</a>");
                    }
                    // The final region, written by finish, gets no next link.
                    if (! finished) {
                        appendNextLink(anchorCount + 1, sb);
                    }
                    if (lastMatch.href != null) {
                        sb.append(lastMatch.href);
                    }
                }
            } else if (depth < 0) {
                // this should not happen, but to be safe...
                depth = 0;
            }
        }
        // At depth 0 the previous block is written and a new one started; inside a region, text
        // joins the open block.
        if (depth == 0) {
            outputBuffer.flush();
            outputBuffer.startBlock(sb.toString(), lastMatch.text.toString(), lastMatch.anchors, lastMatch.anchorIndex);
        } else {
            // we need to append to an already open block
            outputBuffer.appendBlock(sb.toString(), lastMatch.text.toString(), lastMatch.anchors, lastMatch.anchorIndex);
        }
        lastMatch.reset();
    }
    
    /**
     * Advancing the head bufferCount times visits and releases every slot.
     */
    private void flushTokenBuffer() throws IOException {
        if (debugEnabled) {
            logger.debug("Flush token buffer");
        }
        for (int i = 0; i < bufferCount; i++) {
            nextBuffer();
        }
    }
    
    /**
     * The ring is drained first; finished is set before the last pending match is flushed so that
     * only that match lacks a next link; then the output buffer is written.
     */
    private void finish() throws IOException {        
        flushTokenBuffer();
        finished = true;
        flushLastToken();
        outputBuffer.flush();
    }
    
    /**
     * Nothing is recorded while no token is buffered.
     */
    private void markBoundary() {
        if (headIndex == -1) {
            return;
        }
        tokenBuffers[headIndex].saveAnchor();
    }
    
    /** Return the anchor markup for the given anchor number */
    protected String anchorMarkup(int anchorCount) {
        StringBuffer markup = new StringBuffer();
        markup.append("<a name=\"qa_anchor_");
        markup.append(anchorCount);
        markup.append("\"></a>");
        return markup.toString();
    }
    
    /** Append html for anchored link to previous - default uses anchor */
    protected void appendPrevLink(int n, StringBuffer sb) {
        sb.append("<a href=\"#qa_anchor_").append(n).append("\">")
        .append(ellipsisStart).append("</a>");
    }
    
    /** Append html for anchored link to next - default uses anchor */
    protected void appendNextLink(int n, StringBuffer sb) {
        sb.append("<a href=\"#qa_anchor_").append(n).append("\">")
        .append(ellipsisEnd).append("</a>");
    }
    
    // Implement methods of HtmlHandler --------------------------------------

    /**
     * Tag like entity - text is accumulated into a text stream
     * then this html image comes in and so on..
     */
    public void handleTag(HtmlTag tag, String source, TextBuffer textBuf, ParserState ps) throws IOException {
        if (debugEnabled) {
            logger.debug("TAG IMAGE:  " + source);
        }
        // Title text inside the head is written as it is, without highlighting.
        if (ps.isInTitle() && ps.isInHead()) {
            // Write what's before
            writeBlock(textBuf.toString());
            textBuf.clear();
        } else {
            highlightText(textBuf, ps);
        }
        
        
        String tagName = tag.getName();
        // Set anchor if specified
        if (tagName.equals("a")) {
            inAnchor = true;
            this.anchorHref = source;
        } else if (tagName.equals("/a")) {
            inAnchor = false;
            this.anchorHref = null;
        } else if (tagName.equals("p") || tagName.equals("br")) {
            // The boundary is recorded before the tag is written, so an anchor can land just
            // before the paragraph or line break.
            markBoundary();
        }
        writeBlock(source);
    }
    
    
    public void startElement(String name, TextBuffer textBuf, ParserState ps) throws IOException {
        highlightText(textBuf, ps);
        writeBlock(name);
    }
    
    public void endElement(String name, TextBuffer textBuf, ParserState ps) throws IOException {
        highlightText(textBuf, ps);
        writeBlock(name);
    }
    
    public void handleText(TextBuffer textBuf, ParserState ps) throws IOException {
        // Records a boundary at the start of the text run before highlighting it.
        markBoundary();
        highlightText(textBuf, ps);
    }
    
    /**
     * Remaining text is highlighted before finish drains the ring and writes everything out.
     */
    public void endDocument(TextBuffer textBuf, ParserState ps) throws IOException {
        logger.debug("EOF");
        
        highlightText(textBuf, ps);
        finish();
    }
    
    public void logInfo(String s) {
        logger.info(s);
    }
    
    public void logWarning(String s) {
        logger.error(s);
    }
    
    public void startDocument(String documentEncoding, String requestedEncoding) {
        if (documentEncoding != null) {
            logger.debug("Change encoding to: " + documentEncoding);
        }
    }
    
    /**
     * Set these before processing starts; they are read when each highlighted region is written.
     */
    public void setHighlightTags(String startTag, String endTag) {
        this.highlightStart = startTag;
        this.highlightEnd = endTag;
    }
    
    /** Set start and end tags of the navigation links */
    public void setEllipsisTags(String startTag, String endTag) {
        this.ellipsisStart = startTag;
        this.ellipsisEnd = endTag;
    }
    
    /** Set whether using anchors and links between */
    public void setUseAnchors(boolean value) {
        this.useAnchors = value;
    }
    
    /**
     * Must be called before highlightText tokenizes any text.
     */
    public void setAnalyzer(QuestAnalyzer analyzer) {
        this.analyzer = analyzer;
    }
}
