/*
 * Holds the property-name list and the number of string, long and binary values that each
 * ResourceDescriptionImpl made from it receives, and writes or reads that layout on a stream.
 * Names must be ordered strings first, then longs, then binaries, because the description maps a
 * name's position past the string count into its long slots and past both counts into its binary
 * slots. write emits the name count, the names and the three counts, and read takes them back in
 * the same order.
 */
package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Default resource specification implementation. Handles internal
 * resource property list.
 */

public class ResourceSpecImpl
implements ResourceSpec{

    /**
     * Empty by default, so a spec from the no-arg constructor writes a zero name count and three
     * zero counts.
     */
    protected String[] names = new String[0]; // all named property list
    int stringCount; // number of string values in description
    int longCount; // number of long values in description
    int binaryCount; // number of binary values in description

    public ResourceSpecImpl(){
    }

    public ResourceSpecImpl( String[] names, int sc, int lc, int bc ){
        this.names = names;
        this.stringCount = sc;
        this.longCount = lc;
        this.binaryCount = bc;
        // Every name needs one value slot; for example 2 strings, 1 long and 0 binaries need
        // exactly three names.
        if( names.length != sc + lc + bc )
            throw new IllegalArgumentException();
        if( QuestException.enabledFlag )
            QuestException.toggleFlag = !QuestException.toggleFlag;
    }

    /**
     * The names array itself is handed over, so every description made here looks properties up in
     * that same array.
     */
    public ResourceDescription createDescription(){
        return new ResourceDescriptionImpl( names, stringCount, longCount, binaryCount );
    }

    public void write( DataOutput out ) throws QuestException, IOException{
        out.writeInt( names.length );
        for( int i = 0;i < names.length;i++ )
            out.writeUTF( names[i].toLowerCase() );
        out.writeInt( stringCount );
        out.writeInt( longCount );
        out.writeInt( binaryCount );
    }

    public void read( DataInput in ) throws QuestException, IOException{
        boolean enabled = QuestException.enabledFlag;
        // A negative stored count makes this array allocation throw NegativeArraySizeException.
        names = new String[in.readInt()];
        for( int i = 0;i < names.length;i++ )
            names[i] = in.readUTF();
        stringCount = in.readInt();
        longCount = in.readInt();
        binaryCount = in.readInt();
        if( QuestException.toggleFlag )
            QuestException.enabledFlag = !enabled;
    }
}
