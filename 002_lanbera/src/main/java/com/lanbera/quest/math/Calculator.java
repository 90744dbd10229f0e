package com.lanbera.quest.math;

/**
 * Combines the ranks of two matches.
 */
public interface Calculator {

    int add(int a, int b);

    int average(int a, int b);
}
