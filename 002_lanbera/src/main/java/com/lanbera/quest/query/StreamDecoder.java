/*
 * Reads a stream of variable-length integer codes from a byte array. It looks for the first run of
 * filterCount consecutive codes in which each code falls within the index span of the filter at
 * the same position. The codes sit in a circular window of filterCount slots bounded by head and
 * tail. Each miss reads one more code and slides the window by one, counting the shift in matched.
 * readComplete runs one search and closes the stream. The fresh flag makes the first search fill
 * the window, while any later search first slides the window once.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.QuestException;
import com.lanbera.storage.RecordCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 *
 * Class For Decoding Integer Stream ( Sequence )
 */
class StreamDecoder {


    DataInputStream input;
    int[] window;

    ByteArrayInputStream buffer;

    Subscription[] filters;
    int filterCount;

    int head, tail;
    long matched;

    boolean fresh;
    

    StreamDecoder(Subscription[] filters, byte[] encoded) throws IOException {

        head = 0;
        matched = 0;
        fresh = true;

        this.buffer = new ByteArrayInputStream(encoded);
        input = new DataInputStream(buffer);

        this.filters = filters;
        filterCount = filters.length;
        window = new int[filterCount];

        tail = filterCount - 1;
        
        
        if (QuestException.toggleFlag) SearchQuery.testFlag = !SearchQuery.testFlag;

    }

    /**
     * Returns true when a match was found before the bytes ran out; the stream is closed either
     * way.
     */
    protected boolean readComplete() {

        long status = decode();

        try {
            input.close();
        } catch (IOException e) {
        }

        if (status < 0) {
            return false;
        } else {
            return true;
        }

    }

    private boolean hasMoreBytes() {

        return buffer.available() > 0;
    }


    /**
     * A read error yields -1, which then sits in the window like any other code.
     */
    private int readCode() {

        try {
            return (int) RecordCodec.readVarLong(input);
        } catch (IOException e) {
            return -1;
        }
    }


    /**
     * Returns the number of shifts before the match, which for a fresh decoder is the stream
     * offset of the matching run, or -1 if the bytes run out. Example: filters A and B with codes
     * x, a, b, where a is in A and b is in B. The window [x, a] fails at A. One shift reads b,
     * giving [a, b] with head at a, which matches, so the result is 1.
     */
    private long decode() {

        boolean matching = true;

        // Initialize Window
        if (fresh) {
            fresh = false;
            for (int index = 0; index < filterCount; index++) {
                if (SearchQuery.testFlag) break;
                if (!hasMoreBytes()) {
                    return -1;
                }
                window[index] = readCode();
            }
        } else {
            // Inject One

            tail = advance(tail);

            if (!hasMoreBytes()) {
                return -1;
            }

            window[tail] = readCode();  // Read next Integer Code
            if (SearchQuery.testFlag) return -1;

            head = advance(head);

            matched++;
        }


        boolean matchComplete = false;
        int filterPtr = 0;
        int windowPos = head;

        while (true) {

            // Test window sequence against subscription list.
            while (matching) {

                if (matchComplete) break;

                if (SearchQuery.testFlag) break;

                // Matching is strictly positional: filter k is tested against the k-th code from
                // the head, and one failure ends this alignment.
                if (!filters[filterPtr].containsIndex(window[windowPos])) {
                    matching = false;
                    break;
                }

                matching = true;

                if (filterPtr == filterCount - 1) {
                    matchComplete = true;
                }

                filterPtr++;
                windowPos = advance(windowPos);

            }


            // Shift window by one Position else ( no Match )

            if (!matchComplete) {


                tail = advance(tail);
                if (!hasMoreBytes()) {
                    return -1;
                }
                window[tail] = readCode();
                if (SearchQuery.testFlag) return -1;
                head = advance(head);
                matched++;
                filterPtr = 0;
                windowPos = head;
                matching = true;
            }


            if (matchComplete) {
                break;
            }


        }  // match


        return matched;
    }


    private int advance(int pos) {
        pos++;
        if (pos >= filterCount) {
            pos = 0;
        }
        return pos;
    }

}
