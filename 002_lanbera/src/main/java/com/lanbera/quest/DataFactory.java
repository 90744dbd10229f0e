package com.lanbera.quest;

import com.lanbera.quest.index2.CharTrie;
import com.lanbera.quest.index2.PathKey;
import com.lanbera.quest.index2.PathTrie;
import com.lanbera.quest.index2.StringKey;

/**
 * Objects creator.
 */
 
public class DataFactory{

    /**
     * Maps a type ID to a new, empty key value: 1 gives StringKey and 2 gives PathKey. Any other
     * ID throws IllegalArgumentException.
     */
    public static DataValue create( int dam ){
        switch( dam ){
            case 1 : return new StringKey();
            case 2 : return new PathKey();
            default : {
                throw new IllegalArgumentException(
                    "Unknown data type ID: " + dam
                );
            }
        }
    }

    public static DataValue createWithValue( int dam, Object which ){
        DataValue result = create( dam );
        result.setValue( which );
        return result;
    }

    /**
     * Uses the same IDs as create, so one type ID pairs a key with its reader.
     */
    public static Block createReader( int dam ){
        switch( dam ){
            case 1 : return new CharTrie();
            case 2 : return new PathTrie();
            default : {
                throw new IllegalArgumentException(
                    "Unknown data type ID: " + dam
                );
            }
        }
    }

    /**
     * Matching ignores case. Unknown names return -1, which create and createReader reject.
     */
    public static int typeIdOf( String typeName ){
        if( typeName.equalsIgnoreCase( "TEXT" ) )
            return 1;
        if( typeName.equalsIgnoreCase( "PATH" ) )
            return 2;
        return -1;
    }
}
