/*
 * Maps numeric type IDs to paired key and reader objects: ID 1 gives a StringKey and a CharTrie,
 * ID 2 a PathKey and a PathTrie, and any other ID throws IllegalArgumentException. typeIdOf turns
 * TEXT and PATH, in any case, into those IDs.
 */
package com.lanbera.quest;

import com.lanbera.quest.index2.CharTrie;
import com.lanbera.quest.index2.PathKey;
import com.lanbera.quest.index2.PathTrie;
import com.lanbera.quest.index2.StringKey;

/**
 * Objects creator.
 */
 
public class DataFactory{

    public static DataValue create( int typeId ){
        switch( typeId ){
            case 1 : return new StringKey();
            case 2 : return new PathKey();
            default : {
                throw new IllegalArgumentException(
                    "Unknown data type ID: " + typeId
                );
            }
        }
    }

    public static DataValue createWithValue( int typeId, Object value ){
        DataValue result = create( typeId );
        // The new key holds no value until this call, so the value is set before the key is
        // returned.
        result.setValue( value );
        return result;
    }

    public static Block createReader( int typeId ){
        switch( typeId ){
            case 1 : return new CharTrie();
            case 2 : return new PathTrie();
            default : {
                throw new IllegalArgumentException(
                    "Unknown data type ID: " + typeId
                );
            }
        }
    }

    public static int typeIdOf( String typeName ){
        if( typeName.equalsIgnoreCase( "TEXT" ) )
            return 1;
        if( typeName.equalsIgnoreCase( "PATH" ) )
            return 2;
        // -1 marks an unknown name, and passing it on to create or createReader throws.
        return -1;
    }
}
