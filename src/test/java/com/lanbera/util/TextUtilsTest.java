package com.lanbera.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilsTest {

    @Test
    public void replaceTakesMatchesLeftToRightWithoutOverlap() {
        assertEquals("ba", TextUtils.replace("aaa", "aa", "b"));
        assertEquals("x-y-z", TextUtils.replace("x, y, z", ", ", "-"));
        assertEquals("abc", TextUtils.replace("abc", "", "-"));
    }

    @Test
    public void unescapeKeepsAnIncompleteEscapeAtTheEnd() {
        assertEquals("a\\b\tc\\", TextUtils.unescape("a\\\\b\\tc\\"));
        assertEquals("A\\u12", TextUtils.unescape("\\u0041\\u12"));
    }
}
