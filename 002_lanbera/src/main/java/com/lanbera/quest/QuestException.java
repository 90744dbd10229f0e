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

    public QuestException(){
        super();
    }

    public QuestException( String detail ){
        super(detail);
    }
}
