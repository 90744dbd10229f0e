package com.lanbera.quest.match;

import com.lanbera.quest.index2.FieldMatcher;
import com.lanbera.quest.index2.PrefixTrie;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Word set of an entry combined with the index-wide trie: a word matches if
 * either holds it. Either part may be null.
 */
public class FilteredMatcher implements FieldMatcher {
    protected PrefixTrie shared;
    protected FieldMatcher own;

    public FilteredMatcher(PrefixTrie shared, FieldMatcher own) {
        this.shared = shared;
        this.own = own;
    }

    public boolean containsPrefix(String word) {
        if (shared != null && shared.containsPrefix(word)) {
            return true;
        }
        return own != null && own.containsPrefix(word);
    }

    public void readFrom(DataInput in) throws IOException {
        own.readFrom(in);
    }

    public void writeTo(DataOutput out) throws IOException {
        own.writeTo(out);
    }
}
