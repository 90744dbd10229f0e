/*
 * A token filter that, on its first incrementToken, reads its whole input and captures the
 * attribute state after each token. It then replays those states from memory, and reset rewinds
 * the replay without reading the input again. The state after the input's end() is kept separately
 * and restored by end(). next() and next(Token) are overridden as final and only delegate to
 * TokenFilter.
 */
package com.lanbera.quest;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CachingTokenFilter
        extends TokenFilter {
    private List cache = null;
    private Iterator cacheIterator = null;
    private TokenState finalState;

    public CachingTokenFilter(TokenStream input) {
        super(input);
    }

    public final Token next(Token token)
            throws IOException {
        return super.next(token);
    }

    public final Token next()
            throws IOException {
        return super.next();
    }

    /**
     * The first call drains the input into the cache; each later call restores the next cached
     * state, and false means the cache is exhausted.
     */
    public final boolean incrementToken()
            throws IOException {
        if (this.cache == null) {
            this.cache = new LinkedList();
            fillCache();
            this.cacheIterator = this.cache.iterator();
        }

        if (!this.cacheIterator.hasNext()) {
            return false;
        }

        restoreState((TokenState) this.cacheIterator.next());
        return true;
    }

    /**
     * Before the cache has been filled there is no final state and nothing is restored.
     */
    public final void end() {
        if (this.finalState != null)
            restoreState(this.finalState);
    }

    /**
     * Only rewinds an existing cache; a reset before the first incrementToken has no effect, and
     * the input itself is never reset here.
     */
    public void reset() {
        if (this.cache != null)
            this.cacheIterator = this.cache.iterator();
    }

    /**
     * input.end() runs before the last captureState, so finalState holds the end-of-stream
     * attributes and not those of the last token.
     */
    private void fillCache()
            throws IOException {
        while (this.input.incrementToken()) {
            this.cache.add(captureState());
        }

        this.input.end();
        this.finalState = captureState();
    }
}
