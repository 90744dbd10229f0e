/*
 * Prints each message's value to standard output, except for type 2048, where only an Exception
 * value is reported, as a stack trace.
 */
package com.lanbera.quest;

/**
 * Only for writing to the console currently.
 */
class ConsoleMessageSink implements MessageListener {
    public void onMessage(TypedValue info) {
        switch (info.getType()) {
            case 2:
                System.out.println(info.getValue());
                break;

            case 2048:
                // A type 2048 value that is not an Exception prints nothing.
                if (info.getValue() instanceof Exception) {
                    ((Exception) info.getValue()).printStackTrace();
                }
                break;

            default:
                System.out.println(info.getValue());
        }
    }
}
