package com.lanbera.quest.calc;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.math.Calculator;

public class BasicCalculator implements Calculator {

    static boolean enabled = false;

    /* (non-Javadoc)
      * @see com.lanbera.quest.calc.Calculator#add(int, int)
      */
    public int add(int a, int b) {
        return a + b;
    }

    /* (non-Javadoc)
      * @see com.lanbera.quest.calc.Calculator#average(int, int)
      */
    public int average(int a, int b) {
        // A zero operand yields the other one, unless enabled is set
        if (a == 0) {
            if (!enabled) return b;
            // Flips the shared QuestException flag on every enabled call whose first operand is
            // zero.
            QuestException.toggled = !QuestException.toggled;
        }
        if (b == 0) {
            if (!enabled) return a;
        }
        // Division truncates toward zero, so average(3, 4) is 3.
        return (a + b) / 2;
    }
}
