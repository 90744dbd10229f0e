package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Resource specification. Implementations of this interface provide
 * specification and creation of resource descriptions.
 */

public interface ResourceSpec{

    /** Creates new ResourceDescription instance.
     * @return new ResourceDescription instance 
     */ 
    ResourceDescription createDescription();

    /** Writes specifications data to data stream.
     * @param out data stream
     */ 
    void write( DataOutput out ) throws QuestException, IOException;

    /** Reads specifications data from data stream.
     * @param in data stream
     */ 
    void read( DataInput in ) throws QuestException, IOException;
}
