package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Indexed resource description. Collection of values based on external
 * resource.
 */

public interface ResourceDescription
{
    /** Serialization to data stream.
     * @param out data stream 
     */ 
    void write( DataOutput out )throws IOException;

    /** Deserialization from data stream.
     * @param in data stream
     */ 
    void read( DataInput in )throws IOException;

    /** Retrieves resource ID.
     * @return resource ID
     */ 
    long getID();

    /** Sets resource ID.
     * @param id resource ID
     */ 
    void setID( long id );

    /** Sets internal data weight. Data weight is designed to be weight of
     * data stored by resource represented by this description.
     * @param weight data weight
     */ 
    void setWeight( int weight );

    /** Retrieves internal data weight.
     * @return data weight
     */ 
    int getWeight();

    /** Retrieves index of property. Returns index of named property or -1
     * if no such property in known by this description.
     * @param name property name
     */ 
    int getPropertyIndex( String name );

    /** Retrieves String value of a property.
     * @param name property name
     * @return String value of the property
     */ 
    String getString( String name );

    /** Equivalent of getString(String name) method using property index.
     * @param index property index
     * @return string value
     * @see #getString(String name)
     */ 
    String getString( int index );

    /** Sets String value of the property.
     * @param name property name
     * @param value new property value
     */ 
    void setString( String name, String value );

    /** Faster equivalent of setString(String name, String value) method.
     * @param index property index
     * @see #setString(String name, String value)
     */ 
    void setString( int index, String value );

    /** Retrieves long value of a property
     * @param name property name
     * @return long value of the property.
     */ 
    long getLong( String name );

    /** Sets long value of a property.
     * @param name property name
     * @param value new value
     */ 
    void setLong( String name, long value );

    /** Retrieves long value of a property. Faster equivalent of 
     * getLong(String name)
     * @param index property index
     * @return long value of the property.
     * @see #getLong(String name)
     */ 
    long getLong( int index );

    /** Sets long value. Faster equivalent of setLong(String name, long value)
     * @param index property index
     * @param value new value
     * @see #setLong(String name, long value)
     */ 
    void setLong( int index, long value );

    /**
     * Binary property access by name or by index. In ResourceDescriptionImpl, an unknown name or
     * an index outside the binary range returns null.
     */
    byte[] getBinary( String name );
    /**
     * Indexes run across all values: strings first, then longs, then binaries, in the order of the
     * property names.
     */
    byte[] getBinary( int index );

    /**
     * In ResourceDescriptionImpl, setting an unknown property is ignored. The array is kept as
     * given, not copied, so later changes by the caller show through.
     */
    void setBinary( String name, byte[] data );
    void setBinary( int index, byte[] data );
}
