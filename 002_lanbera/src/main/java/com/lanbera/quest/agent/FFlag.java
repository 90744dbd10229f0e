package com.lanbera.quest.agent;

/**
 * Switch read by the AWT field settings; zero in normal operation.
 */
class FFlag {
    static int awtFlag = 0;
}
