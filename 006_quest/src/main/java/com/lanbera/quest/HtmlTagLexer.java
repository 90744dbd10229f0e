/*
 * Splits an HTML-like character stream into tokens, one per call to nextToken, using five lexical
 * states: text outside tags, inside a tag, inside a single- or double-quoted value, and inside a
 * comment. nextToken picks a scan routine by lexicalState. Each routine first follows fixed
 * literals such as "<!--", "-->" or single tag characters with direct character tests, then hands
 * the rest to a state-set matcher that keeps the longest match and mostly the lowest kind number.
 * The matchers leave their result in the shared static fields matchedKind and matchedLength.
 * nextToken then backs the stream up past any overread, builds a ParseNode and switches
 * lexicalState through nextLexicalState. All state is static, so after the first construction a
 * new stream must be installed with reInit.
 */
package com.lanbera.quest;

import java.io.IOException;

/**
 * All members are static and share one set of scan fields, so an instance only installs the
 * stream; every scan and token call works on the class-wide state below.
 */
public class HtmlTagLexer implements ParserConstants
{


    /**
     * Bit masks for characters at or above 128: the entry is chosen by (c & 0xff) >> 6 and the bit
     * by c & 0x3f. For example 0x00E9 gives index 3, an all-ones entry, so it is accepted, while
     * 0x0141 gives index 1, a zero entry, so it is rejected.
     */
    static final long[] nonAsciiMasks = {
        0x0L, 0x0L,0xffffffffffffffffL, 0xffffffffffffffffL
    };
    /**
     * Flattened lists of matcher state numbers, consumed by index ranges through
     * addStatesFromRange and addStateRange. Range 0..2 yields states 17, 18 and 21, range
     * 0x0a..0x0c yields 0, 4 and 6, and range 5..9 yields 5, 8, 0, 4 and 6.
     */
    static final int[] rangeStates = {
        17, 18, 21, 12, 14, 5, 8, 0, 4, 6, 0, 4, 6, 5, 0, 4, 6, 12, 13
    };
    /**
     * Fixed text per token kind. buildToken uses an entry when it is non-null and otherwise asks
     * the stream for the matched image. Kind 0 maps to the empty string, so the end-of-input token
     * has empty text.
     */
    public static final String[] literalImages = {
        "", null, null, "<!--", null, null, null, null, null, null, null, 
        null, "=", "'", "\"", ">", null, null, null, null, null, "-->", 
        null, null
    };
    /**
     * Indexed by the lexicalState values 0 to 4 that nextToken switches on.
     */
    public static final String[] lexicalStateNames = {
        "DEFAULT", "WithinTag", "WithinQuote1", "WithinQuote2", 
        "WithinComment"
    };
    /**
     * Lexical state to enter after a token of each kind, or -1 to stay. For example kind 3, the
     * literal "<!--", enters state 4, and kind 21, "-->", returns to 0. Kind 13, an apostrophe
     * inside a tag, enters state 2 until kind 18 leads back to 1.
     */
    public static final int[] nextLexicalState = {
        -1, 1, 1, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 3, 0, -1, -1, 
        1, -1, 1, 0, -1, -1
    };
    /**
     * Bit k of word k >> 6 says whether kind k is handed back to the caller. All 24 kinds fit in
     * word 0. Bits 5, 6, 9 and 16 are clear, so, for instance, kind 16 runs found inside a tag are
     * consumed and nextToken loops for another token.
     */
    static final long[] returnTokenMask = { 
        0xfefd9fL
    };
    static final long[] spareKindMask = { 
        0x10000L
    };
    // Lexer fields
    private static AsciiCharStream charStream;
    /**
     * One stamp per matcher state, 25 states in all. A state whose stamp equals the current
     * generation is already in the next set, which is how addState avoids duplicates without
     * clearing an array on every character.
     */
    private static final int[] kindStamps = new int[25];
    /**
     * Holds two halves of the live state set: the current one being read and the next one being
     * filled. Each matcher uses a half size equal to its state count: 25 for DEFAULT, 3 within a
     * tag, 2 in quotes and 1 in a comment.
     */
    private static final int[] stateSet = new int[2 * 25];
    static StringBuffer tokenImage;
    static int imageLength;
    static int pendingCount;
    /**
     * The last character read from the stream, shared by every scan routine. Each read overwrites
     * it, and the error path in nextToken reports it as the offending character.
     */
    protected static char currentChar;
    /**
     * Selects which scan routine nextToken runs. It stays within 0 to 4 through setLexicalState
     * and through the values in nextLexicalState.
     */
    static int lexicalState = 0x00;
    /**
     * Copied into lexicalState by reInit.
     */
    static int initialState = 0x00;
    /**
     * Write cursor into stateSet for the half being filled.
     */
    static int stateSetSize;
    /**
     * Bumped once per character by each matcher, and reset through resetStamps before it can reach
     * Integer.MAX_VALUE.
     */
    static int generation;
    /**
     * Zero-based index of the last character of the best match so far, so a three-character match
     * stores 2; -1 marks an empty match in the quote states.
     */
    static int matchedLength;
    /**
     * Kind of the best match, where 0x7fffffff means nothing matched. When kinds compete on the
     * same character, the matchers mostly keep the lower number through checks of the form kind >
     * n.
     */
    static int matchedKind;
    /**
     * Position and flag of the last empty match, indexed by lexical state; checkEmptyMatchLoop
     * reads and writes entries 2 and 3.
     */
    static int[] emptyMatchLine = new int[(0x05)];
    static int[] emptyMatchColumn = new int[(0x05)];
    static boolean[] emptyMatchFlag = new boolean[(0x05)];

//---------------------------------------------------------------------------------
// Functions for the "WithinTag" lexical state
//---------------------------------------------------------------------------------


private static final int noTransitionWithinTag(int pos, long c)
{
   // Never offers a start state, so callers begin matching from state -1, which no case accepts.
   return -1;
}

private static final int scanWithinTagState(int state, long c)
{
    // Because the start state is -1, the matcher finds no live state, stops after one pass and
    // returns state + 2 characters.
    return matchWithinTagState(noTransitionWithinTag(state, c), state + 1);
}

// Records a match of the given kind ending at pos and returns the number of characters read.
private static final int emitFixedToken(int pos, int kind)
{
      matchedKind = kind;
      matchedLength = pos;
      // pos is the zero-based index of the literal's last character. For example,
      // emitFixedToken(3, 3) for "<!--" records matchedLength 3 and reports 4 characters read.
      return pos + 1;
}

/**
 * Records a match of kind ending at len, reads one more character and resumes matching from
 * fromState at length len + 1. If the read fails at end of input, it reports len + 1 characters
 * and keeps the recorded match.
 */
private static final int continueScan(int len, int kind, int fromState)
{
   matchedKind = kind;
   matchedLength = len;

   try {
       currentChar = AsciiCharStream.readChar();
   } catch (IOException e) {
       return len+1;
   }
   return matchWithinTagState(fromState,len+1);
}

/**
 * Four single characters are complete tokens here and are emitted without running the matcher, so
 * a quote, '=' or '>' never joins a longer run. Every other character starts the matcher at state
 * 0 with length 0.
 */
private static final int scanWithinTag()
{
   switch(currentChar) {
       case '"':
               return emitFixedToken(0, 14);
       case '\'':
               return emitFixedToken(0, 13);
       case '=':
               return emitFixedToken(0, 12);
       case '>':
               return emitFixedToken(0, 15);
       default: 
               return matchWithinTagState(0, 0);
   }
}

/**
 * Appends a state to the next set unless its stamp already equals the current generation, then
 * stamps it. This keeps each state added this way at most once per character step.
 */
private static final void addState(int stateToAdd)
{
    if(kindStamps[stateToAdd] != generation)
    {
        // Not already in set
        stateSet[stateSetSize++] = stateToAdd;
        kindStamps[stateToAdd] = generation;
    }
}

/**
 * Appends rangeStates[start..end] inclusive without the stamp check, so entries may repeat. The
 * do-while means that start == end still adds one state.
 */
private static final void addStateRange(int start, int end)
{
    do 
    {
        stateSet[stateSetSize++] = rangeStates[start];
    } 
    while (start++ != end);
}

/**
 * Adds two states, each with the duplicate check.
 */
private static final void addStatePair(int state1, int state2)
{
    addState(state1);
    addState(state2);
}

/**
 * Like addStateRange, but each state goes through addState. For example, start 0x0d and end 0x10
 * adds 5, 0, 4 and 6.
 */
private static final void addStatesFromRange(int start, int end)
{
    do
    {
        addState(rangeStates[start]); // This does *not* duplicate, by design.
    } 
    while (start++ != end);
}

/**
 * Adds the two consecutive entries rangeStates[idx] and rangeStates[idx + 1], each with the
 * duplicate check.
 */
private static final void addStatesFromIndex(int idx)
{
    addState(rangeStates[idx]);
    addState(rangeStates[idx+1]);
}

// Runs the NFA from startState over the following characters;
// returns the number of characters read.
private static final int matchWithinTagState(int startState, int length)
{
    // The current set lives in stateSet[startsAt..i) and is read backwards, while the next set is
    // filled from stateSetSize. Starting with i = 1 and startsAt = 0 makes the first current set
    // just startState.
    int startsAt = 0;
    // A half size of 3 covers the three states 0, 1 and 2 handled below, so the next set starts at
    // index 3.
    stateSetSize = 3;
    int i = 1;
    stateSet[0] = startState;
    // Sentinel meaning that no accepting state was reached on this character.
    int kind = 0x7fffffff;
    do 
    {
        // Wrap-around of the generation counter invalidates all stamps
        if (++generation == Integer.MAX_VALUE)
        {
            resetStamps(); 
        }
        // Characters are tested against 64-bit masks in three ranges. Below 64 the bit is the
        // character code, from 64 to 127 the bit is the code minus 64, and above that
        // nonAsciiMasks decides.
        if(currentChar < 64)
        {
            // For example, '=' (code 61) gives l = 1L << 61, and a mask accepts it only if bit 61
            // is set.
            long l = 1L << currentChar;
            do
            {
                switch(stateSet[--i])
                {
                    // State 0 is the start state. One mask admits a character that begins a kind
                    // 11 run and moves to state 1; otherwise a second mask begins a kind 16 run in
                    // state 2. Kind 16 is not in returnTokenMask, so nextToken skips such runs.
                    case 0: if ((0x9fffff7affffd9ffL & l) != 0L)
                            {
                                if(kind > 11)
                                    kind = 11;
                                addState(0x01);
                            }
                            else if ((0x100002600L & l) != 0L)
                            {
                                if(kind > 16)
                                    kind = 16;
                                addState(0x02);
                            }
                            break;
                    // State 1 extends the kind 11 run. Its mask is a superset of the start mask,
                    // so some characters can continue a run without being able to begin one.
                    case 1: if ((0x9ffffffeffffd9ffL & l) == 0L)
                                break;
                            if(kind > 11)
                                kind = 11;
                            addState(0x01);
                            break;
                    // State 2 keeps extending a kind 16 run on the same mask that started it.
                    case 2: if ((0x100002600L & l) == 0L)
                                break;
                            kind = 16;
                            addState(0x02);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else if(currentChar < 128)
        {
            // Between 64 and 127, states 0 and 1 accept every character, so a kind 11 run
            // continues and a kind 16 run ends.
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    case 0: 
                    case 1: 
                             if(kind > 11)
                                 kind = 11;
                             addState(0x01);
                             break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else
        {
            // maskIndex is 0 to 3, taken from the low byte; see nonAsciiMasks for a worked case.
            int maskIndex = (currentChar & 0xff) >> 6;
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    case 0: 
                    case 1: 
                            if((nonAsciiMasks[maskIndex] & l) == 0L)
                                break;
                            if(kind > 11)
                                kind = 11;
                            addState(0x01);
                            break;
                    default : break;
                }
            } while(i != startsAt);
        }
        // Each character that reaches an accepting state overwrites the recorded match, so the
        // last one wins and the result is the longest match.
        if(kind != Integer.MAX_VALUE)
        {
            matchedKind = kind;
            matchedLength = length;
            kind = Integer.MAX_VALUE;
        }
        ++length;
        // Swaps the halves: i takes the end of the new set, stateSetSize goes back to the old
        // startsAt, and startsAt moves to the other half. From startsAt 0 with two new states at 3
        // and 4, i becomes 5, stateSetSize 0 and startsAt 3, so the next pass reads 4 and then 3.
        // If no state was added, i equals the new startsAt and matching stops.
        if ((i = stateSetSize) == (startsAt = 3 - (stateSetSize = startsAt)))
            break;
        try 
        { 
            // At end of input the loop ends with the match recorded so far.
            currentChar = AsciiCharStream.readChar();
        }
        catch(IOException e) 
        { 
            break; 
        }
    }
    while(true);
   // The number of characters read can exceed matchedLength + 1; nextToken backs the stream up by
   // the difference.
   return length;
}


//---------------------------------------------------------------------------------
// Functions for the DEFAULT lexical state
//---------------------------------------------------------------------------------

private static final int tagTransition(int st, long c)
{
    // Starts the DEFAULT matcher from the state tagStep chooses, with the partly read "<!--"
    // counted as st + 1 characters already consumed.
    return matchDefaultState(tagStep(st,c),st+1);
}

/**
 * Same contract as continueScan, but resumes in the DEFAULT matcher.
 */
private static final int tagAdvance(int len,int matchedKind, int nestedState)
{
    // Set up the kind and length of match, advance once and
    // continue matching from nestedState.
    HtmlTagLexer.matchedKind = matchedKind;
    HtmlTagLexer.matchedLength = len;
    try { currentChar = AsciiCharStream.readChar();} catch(IOException e) {
        return len+1;
    }
    return matchDefaultState(nestedState,len+1);
}

/**
 * Maps how much of "<!--" has been read to the matcher state that continues from there, provided
 * bit 3 (kind 3) is still set in c. After "<" this is 17, after "<!" it is 22, and after "<!-" no
 * state continues.
 */
private static final int tagStep(int pos, long c)
{
   switch(pos)
   {
      case 0:
          if ((c & 0x8L) != 0L)
             return 17;
          return -1;
      case 1:
          if ((c & 0x8L) != 0L)
             return 22;
          return -1;
      default : 
          return -1;
   }
}

/**
 * A '<' may begin the fixed literal "<!--", so it is followed character by character before
 * falling back to the matcher. Every other character starts the matcher at state 11 with length 0.
 */
private static final int scanDefault()
{
    switch(currentChar)
    {
        case '<':
            return scanAfterLessThan( 0x8L);
        default:
            return matchDefaultState((0x0b), (0x00));
    }
}

private static final int scanAfterLessThan(long c)
{
    // If input ends right after '<', nothing is recorded and 1 is returned; nextToken then turns
    // that single character into kind 10.
    try
    {
        currentChar = AsciiCharStream.readChar();
    }
    catch(java.io.IOException ioe)
    {
        tagStep((0x00), c);
        return 0x01;
    }
    // '!' continues toward "<!--". Any other character hands "<" plus this character to the
    // matcher at state 17, with length 1 already consumed.
    switch(currentChar)
    {
        case '!':
            return scanAfterBang(c, 0x8L);
        default:
            return tagTransition((0x00), c);
    }
}

private static final int scanAfterBang(long c, long to)
{
    // to keeps only the kinds still possible; with only kind 3 tracked it stays 0x8. At end of
    // input, 2 characters are reported with nothing matched.
    if((to &= c) == 0L)
        return tagTransition((0x00), c);
    try
    {
        currentChar = AsciiCharStream.readChar();
    }
    catch(java.io.IOException ioe)
    {
        tagStep((0x01), to);
        return 0x02;
    }
    switch(currentChar)
    {
        case '-':
            return scanAfterDashes(to, 0x8L);
        default:
            return tagTransition((0x01), to);
    }
}

/**
 * Same pattern one character later; a failed read here reports 3 characters.
 */
private static final int scanAfterDashes(long c, long to)
{
    if((to &= c) == 0L)
        return tagTransition((0x01), c);
    try
    {
        currentChar = AsciiCharStream.readChar();
    }
    catch(java.io.IOException ioe)
    {
        tagStep((0x02), to);
        return 0x03;
    }
    switch(currentChar)
    {
        // A second '-' completes the four-character literal as kind 3 with matchedLength 3. If the
        // kind bit is clear, control falls through to break and goes to the matcher path below.
        case '-':
            // Completes "<!--"
            if ((to & 0x8L) != 0L)
                return emitFixedToken((0x03), (0x03));
        default:
            break;
    }
    // After "<!-" followed by anything but '-', tagStep gives -1, so the matcher finds nothing.
    // nextToken then backs up 3 of the 4 characters read and emits the '<' alone as kind 10.
    return tagTransition((0x02), to);

}

// Runs the NFA from startState over the following characters;
// returns the number of characters read.
private static final int matchDefaultState(int startState, int length)
{
    int startsAt = 0;
    // 25 is the number of DEFAULT states, so the second half begins at index 25.
    stateSetSize = 25;
    int i = 1;
    stateSet[0] = startState;
    int kind = 0x7fffffff;
    do 
    {
        // Wrap-around of the generation counter invalidates all stamps
        if (++generation == Integer.MAX_VALUE)
        {
            resetStamps(); 
        }
        if(currentChar < 64)
        {
            long l = 1L << currentChar;
            do
            {
                switch(stateSet[--i])
                {
                    // State 0 accepts '$' and moves to state 1. From there, states 1, 2 and 3 each
                    // need one masked character before state 3 reports kind 4.
                    case 0: 
                        if (currentChar == '$')
                           stateSet[stateSetSize++] = 0x01;
                        break;
                    case 1: if ((0x3ff000000000000L & l) != 0L)
                                addState(0x02);
                            break;
                    case 2: if ((0x500000000000L & l) != 0L)
                                stateSet[stateSetSize++] = 0x03;
                            break;
                    // States 3 and 9 accept a character for kind 4 and continue into states 0, 4
                    // and 6, so a kind 4 match can grow after its first accepting character.
                    case 3: 
                    case 9: 
                        if ((0x3ff000000000000L & l) == 0L)
                            break;
                        if(kind > 4)
                            kind = 4;
                        addStatesFromRange(0x0a, 0x0c);
                        break;
                    // State 4 continues a kind 4 run into states 5, 8, 0, 4 and 6.
                    case 4: 
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if(kind > 4)
                                kind = 4;
                            addStatesFromRange(0x05, 0x09);
                            break;
                    // State 5 accepts a character from its own mask for kind 4 and continues into
                    // 5, 0, 4 and 6.
                    case 5: 
                            if ((0x880000000000L & l) == 0L)
                                break;
                            if(kind > 4)
                                kind = 4;
                            addStatesFromRange(0x0d, 0x10);
                            break;
                    // State 6 does not accept by itself. It moves to states 7 and 2, so the next
                    // character decides between the '"' accepted by state 7 and the chain through
                    // state 2.
                    case 6: if ((0x3ff000000000000L & l) != 0L)
                            addStatePair(0x07, 0x02);
                        break;
                    // A '"' here completes a kind 4 match and continues into 0, 4 and 6.
                    case 7: 
                            if (currentChar != '"')
                                break;
                            if(kind > 4)
                                kind = 4;
                            addStatesFromRange(0x0a, 0x0c);
                            break;
                    // State 8 leads to state 9 on its mask below 64, or on '_' in the upper range;
                    // state 9 then needs a character its own masks accept.
                    case 8: 
                        if((0x608000000000L & l) != 0L)
                            stateSet[stateSetSize++] = 0x09;
                        break;
                    // State 10 loops on its mask and reports kind 8 on each character, so a run of
                    // such characters becomes one kind 8 token.
                    case 10: 
                            if ((0x100002600L & l) == 0L)
                                break;
                            kind = 8;
                            addState(0x0a);
                            break;
                    // State 11 is the DEFAULT start state. The if-else chain takes one branch per
                    // character: states 7 and 2, a kind 8 run through state 10, '<' into 17, 18
                    // and 21, '&' into 12 and 14 for kind 7, or '$' into state 1.
                    case 11: if ((0x3ff000000000000L & l) != 0L)
                             addStatePair(0x07, 0x02);
                         else if ((0x100002600L & l) != 0L)
                         {
                             if(kind > 8)
                                 kind = 8;
                             addState(0x0a);
                         } else if (currentChar == '<')
                        addStatesFromRange(0x00, 0x02);
                      else if (currentChar == '&')
                        addStateRange(0x03,0x04);
                      else if (currentChar == '$')
                         stateSet[stateSetSize++] = 0x01;
                         // This if is outside the chain, so a character accepted here also reports
                         // kind 4 and adds 5, 8, 0, 4 and 6, on top of whatever the chain chose.
                         if ((0x3ff000000000000L & l) != 0L)
                         {
                             if(kind > 4)
                                 kind = 4;
                             addStatesFromRange(0x05, 0x09);
                         }
                         break;
                    // A ';' completes kind 7. State 13 adds no follower, so nothing can extend
                    // past it.
                    case 13: 
                        if (currentChar == ';' && kind > 7)
                            kind = 7;
                        break;
                    // After '&', a '#' opens the numeric form through state 15.
                    case 14: 
                        if (currentChar == '#')
                            addState(0x0f);
                        break;
                    // State 15 loops on its mask, reporting kind 7 each time and keeping state 13
                    // live so that a ';' can close the sequence.
                    case 15: if ((0x3ff000000000000L & l) == 0L)
                            break;
                            if(kind > 7)
                                kind = 7;
                            addStatePair(0x0f, 0x0d);
                            break;
                    case 16: 
                            if (currentChar == '<')
                            addStatesFromRange(0x00, 0x02);
                            break;
                    // State 17 follows '<'. A '!' leads to state 22 for kind 2 and a '/' leads to
                    // state 18; in the upper range, a masked character reports kind 1 and moves to
                    // state 19.
                    case 17: 
                            if (currentChar == '!')
                                stateSet[stateSetSize++] = 0x16;
                        else if (currentChar == '/')
                           addState(0x12); 
                            break;
                    // States 19 and 20 extend a kind 1 run. Below 64, state 19 uses a narrower
                    // mask than state 20; from 64 to 127, every character continues.
                    case 19: 
                            if((0x9fffff7affffd9ffL & l) == 0L)
                                break;
                            if(kind > 1)
                                kind = 1;
                            addState(0x14);
                            break;
                    case 20: 
                            if((0x9ffffffeffffd9ffL & l) == 0L)
                                break;
                            if(kind > 1)
                                kind = 1;
                            addState(0x14);
                            break;
                    // State 21 leads to state 22 on '!' and to nothing else.
                    case 21: if(currentChar == '!')
                             stateSet[stateSetSize++] = 0x16;
                         break;
                    // States 23 and 24 mirror 19 and 20 for kind 2, which is entered after "<!"
                    // and a character accepted by state 22.
                    case 23: 
                            if((0x9fffff7affffd9ffL & l) == 0L)
                                break;
                            if(kind > 2)
                                kind = 2;
                            addState(0x18);
                            break;
                    case 24: 
                            if((0x9ffffffeffffd9ffL & l) == 0L)
                                break;
                            if(kind > 2)
                                kind = 2;
                            addState(0x18);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else if(currentChar < 128)
        {
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    // From 64 to 127, states 4 and 11 use one mask to report kind 4 and continue
                    // into 5, 8, 0, 4 and 6.
                    case 4: 
                    case 11: 
                         if ((0x7fffffe07fffffeL & l) == 0L)
                         break;
                        if(kind > 4)
                            kind = 4;
                        addStatesFromRange(0x05,0x09);
                            break;
                    case 8: 
                            if (currentChar == '_')
                                stateSet[stateSetSize++] = 0x09;
                            break;
                    case 9: 
                            if ((0x7fffffe07fffffeL & l) == 0L)
                                break;
                            if(kind > 4)
                                kind = 4;
                            addStatesFromRange(0x0a, 0x0c);
                            break;
                    // After '&', a masked character reports kind 7 and appends 12 and 13, so the
                    // run can continue or be closed by ';'.
                    case 12: 
                            if ((0x7fffffe07fffffeL & l) == 0L)
                                break;
                            if(kind > 7)
                                kind = 7;
                            addStateRange(0x11, 0x12);
                            break;
                    // After '<' or "</", a masked character reports kind 1, whose next lexical
                    // state is WithinTag, and appends state 19.
                    case 17:
                    case 18: 
                            if((0x7fffffe07fffffeL & l) == 0L)
                                break;
                            if(kind > 1)
                                kind = 1;
                            stateSet[stateSetSize++] = 0x13;
                            break;
                    case 19:
                    case 20: 
                            if(kind > 1)
                                kind = 1;
                            addState(0x14);
                            break;
                    case 22: 
                            if ((0x7fffffe07fffffeL & l) == 0L)
                                break;
                            if(kind > 2)
                                kind = 2;
                            stateSet[stateSetSize++] = 0x17;
                            break;
                    case 23:
                    case 24: 
                            if(kind > 2)
                                kind = 2;
                            addState(0x18);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else
        {
            // Above 127, only states 19, 20, 23 and 24 can continue, and nonAsciiMasks decides
            // which characters they take.
            int maskIndex = (currentChar & 0xff) >> 6;
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    case 19:
                    case 20: 
                            if((nonAsciiMasks[maskIndex] & l) == 0L)
                                break;
                            if(kind > 1)
                                kind = 1;
                            addState(0x14);
                            break;
                    case 23:
                    case 24: 
                            if((nonAsciiMasks[maskIndex] & l) == 0L)
                                break;
                        if(kind > 2)
                            kind = 2;
                            addState(0x18);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        if(kind != Integer.MAX_VALUE)
        {
            matchedKind = kind;
            matchedLength = length;
            kind = Integer.MAX_VALUE;
        }
        ++length;
        // Same half swap as in the WithinTag matcher, with half size 25: from startsAt 0 the next
        // set fills index 25 upward, and then the roles reverse.
        if ((i = stateSetSize) == (startsAt = 25 - (stateSetSize = startsAt)))
            break;
        // Get the next character
        try 
        { 
            currentChar = AsciiCharStream.readChar();
        }
        catch(IOException e) 
        { 
            break; 
        }
    }
    while(true);
   return length;
}

//---------------------------------------------------------------------------------
// Functions for the "WithinComment" lexical state
//---------------------------------------------------------------------------------

private static final int commentTransition(int st, long c)
{
    // commentStep always returns -1, so the matcher starts with no live state and ends after one
    // character.
    return matchCommentState(commentStep(st,c),st+1);
}

private static final int commentStep(int pos, long c)
{
   switch(pos)
   {
      case 0:
          break;
      default : 
          break;
   }
   return -1;
}

/**
 * Same contract as continueScan, but resumes in the comment matcher.
 */
private static final int commentAdvance(int len,int matchedKind, int nestedState)
{
    // Set up the kind and length of match, advance once and
    // continue matching from nestedState.
    HtmlTagLexer.matchedKind = matchedKind;
    HtmlTagLexer.matchedLength = len;
    try { currentChar = AsciiCharStream.readChar();} catch(IOException e) {
        return len+1;
    }
    return matchCommentState(nestedState,len+1);
}

/**
 * A '-' may begin the fixed literal "-->", tracked in bit 21, the bit of kind 21. Any other
 * character starts the matcher at state 0.
 */
private static final int scanComment()
{
    switch(currentChar)
    {
        case '-':
            return scanCommentDash( 0x200000L);
        default:
            return matchCommentState((0x00), (0x00));
    }
}

private static final int scanCommentDash(long c)
{
    // End of input after '-' reports 1 character with no match, which nextToken turns into a
    // one-character kind 23 token.
    try
    {
        currentChar = AsciiCharStream.readChar();
    }
    catch(java.io.IOException ioe)
    {
        commentStep((0x00), c);
        return 0x01;
    }
    switch(currentChar)
    {
        case '-':
            return scanCommentEnd(c, 0x200000L);
        default:
            // A '-' followed by anything else goes to commentTransition, which finds nothing. The
            // '-' becomes kind 23 and the following character is backed up and read again.
            return commentTransition((0x00), c);
    }
}

private static final int scanCommentEnd(long c, long to)
{
    if((to &= c) == 0L)
        return commentTransition((0x00), c);
    try
    {
        currentChar = AsciiCharStream.readChar();
    }
    catch(java.io.IOException ioe)
    {
        commentStep((0x01), to);
        return 0x02;
    }
    switch(currentChar)
    {
        // '>' after two dashes completes "-->" as kind 21 with matchedLength 2; otherwise control
        // falls to commentTransition, which matches nothing.
        case '>':
            if ((to & 0x200000L) != 0L)
                return emitFixedToken((0x02), 21);
        default:
            break;
    }
    return commentTransition((0x01), to);

}

// Runs the NFA from startState over the following characters;
// returns the number of characters read.
private static final int matchCommentState(int startState, int length)
{
    int startsAt = 0;
    // There is one state, so each half holds one entry.
    stateSetSize = 1;
    int i = 1;
    stateSet[0] = startState;
    int kind = 0x7fffffff;
    do 
    {
        // Wrap-around of the generation counter invalidates all stamps
        if (++generation == Integer.MAX_VALUE)
        {
            resetStamps(); 
        }
        if(currentChar < 64)
        {
            long l = 1L << currentChar;
            do
            {
                switch(stateSet[--i])
                {
                    // State 0 loops on its mask, making a run of such characters one kind 22
                    // token; any other character leaves the set empty.
                    case 0: if ((0x100002600L & l) != 0L)
                            {
                                kind = 22;
                                stateSet[stateSetSize++] = 0;
                            }
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else if(currentChar < 128)
        {
            // No state accepts characters of 64 or above, so the set empties and matching stops.
            do
            {
                switch(stateSet[--i])
                {
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else
        {
            do
            {
                switch(stateSet[--i])
                {
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        if(kind != Integer.MAX_VALUE)
        {
            matchedKind = kind;
            matchedLength = length;
            kind = Integer.MAX_VALUE;
        }
        ++length;
        // With half size 1, the swap alternates between index 0 and index 1.
        if ((i = stateSetSize) == (startsAt = 1 - (stateSetSize = startsAt)))
            break;
        // Get the next character
        try 
        { 
            currentChar = AsciiCharStream.readChar();
        }
        catch(IOException e) 
        { 
            break; 
        }
    }
    while(true);
   return length;
}



//---------------------------------------------------------------------------------
// Functions for the "WithinQuote1" lexical state
//---------------------------------------------------------------------------------

private static final int scanQuote1()
{
    // Starts at state 1, the only state that also recognises the closing apostrophe. nextToken has
    // already preset kind 17 with length -1 as the empty-match fallback.
    return matchQuote1Body(1,0);
}

// Runs the NFA from startState over the following characters;
// returns the number of characters read.
private static final int matchQuote1Body(int startState, int length)
{
    int startsAt = 0;
    // Two states, 0 and 1, so each half holds two entries.
    stateSetSize = 2;
    int i = 1;
    stateSet[0] = startState;
    int kind = 0x7fffffff;
    do 
    {
        // Wrap-around of the generation counter invalidates all stamps
        if (++generation == Integer.MAX_VALUE)
        {
            resetStamps(); 
        }
        if(currentChar < 64)
        {
            long l = 1L << currentChar;
            do
            {
                switch(stateSet[--i])
                {
                    // State 0 continues the kind 17 body on any character the complement mask
                    // admits.
                    case 0: 
                            if ((~0x8000000000L & l) != 0L)
                            {
                                kind = 17;
                                addState(0x00);
                            }
                            break;
                // State 1 sees the first character: admitted characters begin the body as kind 17,
                // and an apostrophe instead reports kind 18, which returns to WithinTag. Because
                // only state 1 tests for the apostrophe, an apostrophe after the body stops the
                // run and is left for the next token. For "ab'", three characters are read,
                // matchedLength is 1 and one character is backed up, giving the body "ab".
                case 1: if ((~0x8000000000L & l) != 0L)
                            {
                                if(kind > 17)
                                    kind = 17;
                                addState(0x00);
                            }
                            else if (currentChar == '\'')
                            {
                                if(kind > 18)
                                    kind = 18;
                            }
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else if(currentChar < 128)
        {
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    // Every character from 64 to 127 continues the body.
                    case 0: 
                    case 1: 
                            kind = 17;
                            addState(0x00);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else
        {
            int maskIndex = (currentChar & 0xff) >> 6;
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    case 0: 
                    case 1: 
                            // Above 127, nonAsciiMasks decides. A rejected first character leaves
                            // the preset kind 17 with length -1, an empty match.
                            if((nonAsciiMasks[maskIndex] & l) == 0L)
                                break;
                            if(kind > 17)
                                kind = 17;
                            addState(0x00);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        if(kind != Integer.MAX_VALUE)
        {
            matchedKind = kind;
            matchedLength = length;
            kind = Integer.MAX_VALUE;
        }
        ++length;
        if ((i = stateSetSize) == (startsAt = 2 - (stateSetSize = startsAt)))
            break;
        // Get the next character
        try 
        { 
            currentChar = AsciiCharStream.readChar();
        }
        catch(IOException e) 
        { 
            break; 
        }
    }
    while(true);
   return length;
}

//---------------------------------------------------------------------------------
// Functions for the "WithinQuote2" lexical state
//---------------------------------------------------------------------------------

private static final int scanQuote2()
{
    // Same shape as the single-quote case, using '"' and kinds 19 and 20.
    return matchQuote2Body(1,0);
}

// Runs the NFA from startState over the following characters;
// returns the number of characters read.
private static final int matchQuote2Body(int startState, int length)
{
    int startsAt = 0;
    stateSetSize = 2;
    int i = 1;
    stateSet[0] = startState;
    int kind = 0x7fffffff;
    do 
    {
        // Wrap-around of the generation counter invalidates all stamps
        if (++generation == Integer.MAX_VALUE)
        {
            resetStamps(); 
        }
        if(currentChar < 64)
        {
            long l = 1L << currentChar;
            do
            {
                switch(stateSet[--i])
                {
                    case 0: 
                            // Mirrors matchQuote1Body: kind 19 is the body, and kind 20 is the
                            // closing '"' that returns to WithinTag.
                            if ((~0x400000000L & l) != 0L)
                            {
                                kind = 19;
                                addState(0x00);
                            }
                            break;
                    case 1: 
                            if ((~0x400000000L & l) != 0L)
                            {
                                if(kind > 19)
                                    kind = 19;
                                addState(0x00);
                            }
                            else if (currentChar == '"')
                            {
                                if(kind > 20)
                                    kind = 20;
                            }
                            break;
                    default : break;
                }
            } while(i != startsAt);
        }
        else if(currentChar < 128)
        {
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    case 0: 
                    case 1: 
                            kind = 19;
                            addState(0x00);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        else
        {
            int maskIndex = (currentChar & 0xff) >> 6;
            long l = 1L << (currentChar & (0x3f));
            do
            {
                switch(stateSet[--i])
                {
                    case 0: 
                    case 1: 
                            if((nonAsciiMasks[maskIndex] & l) == 0L)
                                break;
                            if(kind > 19)
                                kind = 19;
                            addState(0x00);
                            break;
                    default : break;
                }
            } 
            while(i != startsAt);
        }
        if(kind != Integer.MAX_VALUE)
        {
            matchedKind = kind;
            matchedLength = length;
            kind = Integer.MAX_VALUE;
        }
        ++length;
        if ((i = stateSetSize) == (startsAt = 2 - (stateSetSize = startsAt)))
            break;
        // Get the next character
        try 
        { 
            currentChar = AsciiCharStream.readChar();
        }
        catch(IOException e) 
        { 
            break; 
        }
    }
    while(true);
   return length;
}

    // Constructors, reinit and internals.


    public HtmlTagLexer(AsciiCharStream cs)
    {
        // All lexer state is static, so once a stream is installed, only reInit may replace it.
        if (charStream != null)
        {
            throw new LexicalError("ERROR: Second call to constructor of static lexer. You must use ReInit() to initialize the static variables.", 1);
        }
        charStream = cs;
    }

    /**
     * setLexicalState runs after the stream is installed and throws for values outside 0 to 4.
     */
    public HtmlTagLexer( AsciiCharStream cs, int lState)
    {
        this( cs);
        setLexicalState( lState);
    }

    /**
     * Clears the per-scan cursors, returns to initialState and installs the new stream.
     */
    public static void reInit( AsciiCharStream cs)
    {
        stateSetSize = matchedLength = 0;
        lexicalState = initialState;
        charStream = cs;
        // Also resets the duplicate stamps, so no state carries a stale stamp into the next scan.
        resetStamps();
    }

    private static final void resetStamps()
    {
        // 0x80000000 | 0x80000001 is 0x80000001, that is Integer.MIN_VALUE + 1, which differs from
        // the MIN_VALUE stamps written below, so no state looks already added.
        generation = Integer.MIN_VALUE | (Integer.MIN_VALUE +1);
        // 0x19 is 25, the length of kindStamps.
        int i = (0x19);
        while (i-- > 0)
            kindStamps[i] = Integer.MIN_VALUE;
    }

    public static void reInit( AsciiCharStream cs, int lState)
    {
        reInit(cs);
        setLexicalState(lState);
    }

    /**
     * Valid states are 0 to 4, one per entry of lexicalStateNames. An invalid value throws and
     * leaves lexicalState unchanged.
     */
    public static void setLexicalState(int lState)
    {
        if (lState >= (0x05) || lState < 0)
            throw new LexicalError("Error: Ignoring invalid lexical state : " + lState + ". State unchanged.", 2);
        else
            lexicalState = lState;
    }

    /**
     * Builds the node from the fields the last scan left: matchedKind gives the kind, and the sign
     * of matchedLength separates an empty match from a real one.
     */
    private static final ParseNode buildToken()
    {
        ParseNode matchedToken;

        matchedToken = ParseNode.createNode(matchedKind);

        matchedToken.startPos = matchedKind;

        // matchedLength is negative only for the empty matches preset in the quote states. Such a
        // token has empty text, and both position pairs hold its begin position.
        if (matchedLength < 0)
        {
            // Empty match: no image, token spans the start position only
            matchedToken.text = "";
            matchedToken.endPos = matchedToken.lineNo = AsciiCharStream.getBeginLine();
            matchedToken.depth = matchedToken.columnNo = AsciiCharStream.getBeginColumn();
        }
        else
        {
            String im = literalImages[matchedKind];
            // A null literal image means the text varies, so it is read from the stream; otherwise
            // the fixed string is used.
            matchedToken.text = (im == null) ? AsciiCharStream.getImage() : im;
            // Begin line and column go into endPos and depth, and end line and column go into
            // lineNo and columnNo.
            matchedToken.endPos = AsciiCharStream.getBeginLine();
            matchedToken.depth = AsciiCharStream.getBeginColumn();
            matchedToken.lineNo = AsciiCharStream.getEndLine();
            matchedToken.columnNo = AsciiCharStream.getEndColumn();
        }
        return (matchedToken);
    }

    /**
     * Loops until it finds a token whose kind is in returnTokenMask, consuming skipped kinds and
     * applying their state changes along the way.
     */
    public static final ParseNode nextToken()
    {
        int len = 0;

        while (true)
        {
            try // Get the next token
            { 
                // An IOException from beginToken means no input is left; the result is kind 0 with
                // empty text.
                currentChar = AsciiCharStream.beginToken();
            }
            catch(IOException e) 
            { 
                matchedKind = 0;
                return buildToken();
            }

            tokenImage = null;
            imageLength = 0;

            switch (lexicalState)
            {
                case 0    :

                    // DEFAULT starts with no kind, so an unmatched character is turned into a
                    // fallback token after the scan.
                    matchedKind =  (0x7fffffff);
                    matchedLength = 0;

                    len = scanDefault();
                    // The DEFAULT scan reports only kinds up to 8, so this fires when nothing
                    // matched and yields a one-character kind 10 token. A lone '<' at end of input
                    // ends up here.
                    if (matchedLength == 0 && matchedKind > 10)
                        matchedKind = 10;
                    break;
                case 1    :

                    matchedKind = (0x7fffffff);
                    matchedLength = 0;

                    len = scanWithinTag();
                    break;
                case 2    :

                    // The quote states preset the body kind with length -1, so a first character
                    // that no state accepts yields an empty token rather than an error;
                    // checkEmptyMatchLoop guards against repeating it.
                    matchedKind = 17;
                    matchedLength = -1;

                    len = scanQuote1();
                    break;
                case 3    :

                    matchedKind = 19;
                    matchedLength = -1;

                    len = scanQuote2();
                    break;
                case 4    :

                    matchedKind = (0x7fffffff);
                    matchedLength = 0;

                    len = scanComment();
                    // Comment text that matches nothing becomes a one-character kind 23 token.
                    if (matchedLength == 0 && matchedKind > 23)
                        matchedKind = 23;
                    break;
            }

            // Of the five states, only WithinTag can arrive below with no kind, because the others
            // either preset a kind or substitute 10 or 23.
            if (matchedKind != (0x7fffffff))
            {
                // len counts the characters read, and matchedLength + 1 counts those the token
                // keeps. If the scan read 5 and the match ended at index 2, the stream goes back
                // 2.
                if (matchedLength + 1 < len)
                    AsciiCharStream.backup(len - matchedLength - 1);

                // The word index matchedKind >> 6 and the bit matchedKind & 077 (octal 63) select
                // the kind's flag; for kind 16 this is bit 16 of word 0.
                if ((returnTokenMask[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L)
                {
                    ParseNode  t = buildToken();
                    
                    // Avoid an infinite loop from non-consuming matches
                    checkEmptyMatchLoop(t);

                    // A -1 entry keeps the current state; for example kind 15, '>', goes back to
                    // DEFAULT.
                    if (nextLexicalState[matchedKind] != -1)
                        lexicalState = nextLexicalState[matchedKind];
                    return t;
                }
                else 
                {
                    // Skipped kinds still change state before the next token is scanned.
                    if (nextLexicalState[matchedKind] != -1)
                        lexicalState = nextLexicalState[matchedKind];
                    continue;
                }
            }

            int error_line = AsciiCharStream.getEndLine();
            int error_column = AsciiCharStream.getEndColumn();
            String error_after = null;
            boolean EOFSeen = false;
            // Probes for more input by reading one character and backing up. End of input sets
            // EOFSeen and moves the reported position past the current character, to the next line
            // for '\n' or '\r'.
            try 
            { 
                AsciiCharStream.readChar(); 
                AsciiCharStream.backup(1); 
            }
            catch (IOException e1) 
            { 
                EOFSeen = true; 
                // len <= 1 means only the offending character was read, so no preceding text is
                // reported.
                error_after = len <= 1 ? "" : AsciiCharStream.getImage(); 
                if(currentChar == '\n' || currentChar == '\r')
                {
                    error_line++;
                    error_column = 0;
                }
                else
                    error_column++;
            }
            if (!EOFSeen)
            {
                // When input continues, the stream is backed up once more before the image is
                // taken.
                AsciiCharStream.backup(1);
                error_after = len <= 1 ? "" : AsciiCharStream.getImage();
            }
            // The last argument is 0 here, while the message-only errors in this class pass 1, 2
            // or 3.
            throw new LexicalError(EOFSeen, lexicalState, error_line, error_column, error_after, currentChar, 0);
        }
    }

    
    // Avoid an infinite loop from non-consuming matches
    static final void checkEmptyMatchLoop(ParseNode t)
    {
        // Only kinds 17 and 19 can arrive here with matchedLength -1. They use slots 2 and 3, the
        // numbers of the two quote states.
        switch(matchedKind)
        {
            case 17:
                {
                   if(matchedLength == -1)
                   {
                       // A second empty match at the same begin line and column means that neither
                       // the stream nor the state moved, since kinds 17 and 19 have
                       // nextLexicalState -1, so scanning would repeat forever. For example, a
                       // character 0x0141 at the start of a single-quoted value gives an empty
                       // token, is backed up, and is met again at the same position.
                       if(emptyMatchFlag[2]
                           && emptyMatchLine[2] == AsciiCharStream.getBeginLine()
                           && emptyMatchColumn[2] == AsciiCharStream.getBeginColumn())
                       {
                           throw new LexicalError("Error: Bailing out of infinite loop caused by repeated empty string matches at line " + AsciiCharStream.getBeginLine() + ", column " + AsciiCharStream.getBeginColumn() + ".", 3);
                       }
                       // Records this empty match's position. Positions move on after any
                       // non-empty token, so a later empty match elsewhere only overwrites the
                       // slot.
                       emptyMatchLine[2]   = AsciiCharStream.getBeginLine();
                       emptyMatchColumn[2] = AsciiCharStream.getBeginColumn();
                       emptyMatchFlag[2]   = true;
                   }
                   break;
                }
        case 19:
                {
                   if(matchedLength == -1)
                   {
                       if(emptyMatchFlag[3]
                           && emptyMatchLine[3] == AsciiCharStream.getBeginLine()
                           && emptyMatchColumn[3] == AsciiCharStream.getBeginColumn())
                       {
                           throw new LexicalError("Error: Bailing out of infinite loop caused by repeated empty string matches at line " + AsciiCharStream.getBeginLine() + ", column " + AsciiCharStream.getBeginColumn() + ".", 3);
                       }
                       emptyMatchLine[3]   = AsciiCharStream.getBeginLine();
                       emptyMatchColumn[3] = AsciiCharStream.getBeginColumn();
                       emptyMatchFlag[3]   = true;
                   }
                   break;
                }
            default: break;
        }
    }
}
