package com.lanbera.quest;

/**
 * Block of index terms sharing the same first letter.
 */
 
class IndexBlock
{
    /** Owning dumper. */
    final IndexDumper owner;
    
    /** Block tag (character that represents this block). */
    String label;
    
    /** Number of further terms within this block. */
    long hitCount;
    
    /** Block page file name. */
    String pageName;
    
    /** Constructor. */
    IndexBlock( IndexDumper owner, String label, String pageName  )
    {
        this.owner    = owner;
        // Counts only terms after the first, so a one-term block keeps zero.
        this.hitCount = 0;
        this.label    = label;
        this.pageName = pageName;
    }
}
