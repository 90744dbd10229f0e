/*
 * Holds three strings that cannot be changed after construction; only the first is checked, and it
 * must be non-null.
 */
package com.lanbera.quest;

/**
 * A triple of strings; the first one must not be null.
 */
public class NamedTriple {
    private String first;
    private String second;
    private String third;

    public NamedTriple(String first, String second, String third) {
        // A null first string is rejected with IllegalArgumentException; the second and third may
        // be null.
        if (first == null) {
            throw new IllegalArgumentException();
        }
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
