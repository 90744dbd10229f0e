package com.lanbera.quest;

/**
 * Quest base exception.
 */

public class QuestException extends Exception{

    /**
     * Shared switches: ResourceSpecImpl flips them and ResourceDescriptionImpl.write reads
     * enabledFlag.
     */
    public static boolean toggleFlag;
    public static boolean enabledFlag;

    /**
     * Switches read by the tries, digests and panels of the other agent
     * generations; they stay false.
     */
    public static boolean flag;
    public static boolean debug;
    public static boolean debugFlag;
    public static boolean toggled;
    public static boolean guardFlag;
    public static boolean guardEnabled;

    public QuestException(){
        super();
    }

    public QuestException( String detail ){
        super(detail);
    }
}
