package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Resource description implementation. This implementation provides basic
 * functionality (property access, storage and retrieval).
 */

public class ResourceDescriptionImpl
implements ResourceDescription{

    /**
     * Kept as an int. setID keeps only the low 32 bits, so IDs outside int range do not
     * round-trip; e.g. setID(4294967297L) makes getID() return 1. -1 means unset.
     */
    private int id = -1;
    private int weight = 0;

    private String[] stringValues;
    private long[] longValues;
    private byte[][] binaryValues;

    /**
     * Virtual index layout: strings first, then longs, then binaries, in the same order as names.
     * Each value array is null when its count is 0.
     */
    String[] names; // property names for kept values

    // constructors

    /** 
     * Creates resource description for given property names with room for
     * given numbers of string, long and binary values.
     */ 
    public ResourceDescriptionImpl( String[] names, int tSize, int lSize, int bSize ){
        // Null names leaves names and every value array null.
        if( names == null )
            return;
        this.names = names;
        if( tSize > 0 )
            this.stringValues = new String[tSize];
        if( lSize > 0 )
            this.longValues = new long[lSize];
        if( bSize > 0 )
            this.binaryValues = new byte[bSize][];
    }

    // --------------------------------------------------------------------
    // public methods
    // --------------------------------------------------------------------

    public String[] getNames(){
        return names;
    }

    /**
     * Keeps the arrays and their sizes and resets only their contents.
     */
    public void clearValues(){
        if( stringValues != null )
            for( int i = 0;i < stringValues.length;i++ )
                stringValues[i] = null;
        if( longValues != null )
            for( int i = 0;i < longValues.length;i++ )
                longValues[i] = 0;
        if( binaryValues != null )
            for( int i = 0;i < binaryValues.length;i++ )
                binaryValues[i] = null;
    }

    /**
     * Writes description to data output stream.
     */ 
    public void write( DataOutput out ) throws IOException{
        // Field order must match read: all strings, then all longs, then each binary as an int
        // length followed by its bytes.
        if( stringValues != null )
            for( int i = 0;i < stringValues.length;i++ ){
                // A null string is written as an empty one, so read gives back "" rather than
                // null.
                if( stringValues[i] != null ){
                    out.writeUTF( stringValues[i] );
                }
                else
                    out.writeUTF( "" );
            }
        if( longValues != null )
            for( int i = 0;i < longValues.length;i++ )
                out.writeLong( longValues[i] );
        if( binaryValues != null )
            for( int i = 0;i < binaryValues.length;i++ ){
                // A null array is written as length 0.
                if( binaryValues[i] == null ){
                    out.writeInt( 0 );
                }
                else{
                    out.writeInt( binaryValues[i].length );
                    out.write( binaryValues[i] );
                }
            }
    }

    /**
     * Reads description from data input stream. String, long and binary
     * values are filled with saved data.
     */ 
    public void read( DataInput in ) throws IOException{
        // Array sizes come from the constructor, so the stream must have been written with the
        // same counts.
        if( stringValues != null )
            for( int i = 0;i < stringValues.length;i++ )
                stringValues[i] = in.readUTF();
        if( longValues != null )
            for( int i = 0;i < longValues.length;i++ )
                longValues[i] = in.readLong();
        if( binaryValues != null )
            for( int i = 0;i < binaryValues.length;i++ ){
                // A size of 0 or less leaves the slot as it was. A reused description keeps its
                // old array there unless clearValues ran first.
                int size = in.readInt();
                if( size > 0 ){
                    binaryValues[i] = new byte[size];
                    in.readFully( binaryValues[i] );
                }
            }
    }

    /**
     * Retrieves resource ID.
     */
    public long getID(){
        return id;
    }

    /**
     * Sets resource ID.
     */
    public void setID( long id ){
        this.id = (int)id;
    }

    /**
     * Sets internal weight (of stored data).
     */
    public void setWeight( int w ){
        this.weight = w;
    }

    /**
     * Retrieves internal weight (of stored data).
     */
    public int getWeight(){
        return this.weight;
    }

    /**
     * Retrieves property index. Returns index of the property or -1
     * of there's no such property.
     */
    public int getPropertyIndex( String propertyName ){
        // Case-insensitive linear scan. If names repeat, the first match wins.
        if( propertyName == null )
            return -1;
        for( int i = 0;i < names.length;i++ )
            if( propertyName.equalsIgnoreCase( names[i] ) )
                return i;
        return -1;
    }

    /**
     * Retrieves property value as String.
     */
    public String getString( String name ){
        return getString( getPropertyIndex( name ) );
    }

    /**
     * Retrieves property value by index. This is faster equivalent
     * of getString(String name) method.
     */
    public String getString( int pIndex ){
        // Indexes in the long range return the long as decimal text, e.g. 42 gives "42". Binary
        // indexes and anything beyond return null.
        if( pIndex < 0 )
            return null;
        if( stringValues != null && pIndex < stringValues.length )
            return stringValues[pIndex];
        if( longIndex( pIndex ) >= 0 )
            return String.valueOf( getLong( pIndex ) );
        return null;
    }

    /**
     * Sets property value.
     * Does not set property if no such property exists.
     */
    public void setString ( String name, String value ){
        setString( getPropertyIndex( name ), value );
    }

    /**
     * Sets property value by index. This is faster equivalent of
     * setString(String name, String value) method.
     */
    public void setString( int pIndex, String value ){
        // Only string slots are written. Long and binary indexes are ignored without notice.
        if( pIndex < 0 )
            return;
        if( stringValues != null && pIndex < stringValues.length )
            stringValues[pIndex] = value;
    }

    /**
     * Converts virtual index to longValues index.
     */
    private int longIndex( int index ){
        // Subtracts the string count. With 3 strings and 2 longs, index 4 maps to long slot 1 and
        // index 5 to -1. Indexes in the string range come out negative and are treated as absent.
        if( longValues == null )
            return -1;
        int offset = 0;
        if( stringValues != null )
            offset += stringValues.length;
        index -= offset;
        if( index >= longValues.length )
            return -1;
        return index;
    }

    /**
     * Retrieves property value as long.
     */
    public long getLong( String name ){
        return getLong( getPropertyIndex( name ) );
    }

    /**
     * Retrieves property value by index. This is faster equivalent
     * of getLong(String name) method.
     */
    public long getLong( int pIndex ){
        int valueIndex = longIndex( pIndex );
        // Unknown or non-long properties read as 0, so a stored 0 looks the same as a missing
        // property.
        if( valueIndex < 0 )
            return 0;
        return longValues[valueIndex];
    }

    /**
     * Sets property value.
     * Does not set property if no such property exists.
     */
    public void setLong( String name, long value ){
        setLong( getPropertyIndex( name ), value );
    }

    /**
     * Sets property value by index. This is faster equivalent
     * of setLong(String name) method.
     */
    public void setLong( int pIndex, long value ){
        int valueIndex = longIndex( pIndex );
        if( valueIndex < 0 )
            return;
        longValues[valueIndex] = value;
    }

    /**
     * Converts virtual index to binaryValues index.
     */
    private int binaryIndex( int index ){
        // Subtracts the string and long counts. With 3 strings and 2 longs, index 5 maps to binary
        // slot 0.
        if( binaryValues == null )
            return -1;
        int offset = 0;
        if( stringValues != null )
            offset += stringValues.length;
        if( longValues != null )
            offset += longValues.length;
        index -= offset;
        if( index >= binaryValues.length )
            return -1;
        return index;
    }

    /**
     * Retrieves binary property value.
     */
    public byte[] getBinary( String name ){
        return getBinary( getPropertyIndex( name ) );
    }

    /**
     * Retrieves binary property value. This is faster equivalent of
     * getBinary( String name ) method.
     */
    public byte[] getBinary( int index ){
        index = binaryIndex( index );
        if( index < 0 )
            return null;
        return binaryValues[index];
    }

     /**
     * Set binary property value.
     */
    public void setBinary( String name, byte[] value ){
        setBinary( getPropertyIndex( name ), value );
    }

    /**
     * Set binary property value. This is faster equivalent of
     * setBinary( String name, byte[] value ) method.
     */
    public void setBinary( int index, byte[] value ){
        index = binaryIndex( index );
        if( index < 0 )
            return;
        // Stores the caller's array itself, not a copy.
        binaryValues[index] = value;
    }

}
