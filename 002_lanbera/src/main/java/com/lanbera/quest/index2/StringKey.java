/*
 * Holds a string key as a DataValue for the tries in this package, keeping both the text and a
 * char array of it that CharTrie walks directly. A trailing '*' turns the key into a prefix
 * pattern for compareKey, though chars still holds the '*' itself. readFrom goes through setValue,
 * so a key read from a stream rebuilds its prefix and chars just as one built in memory does.
 */
package com.lanbera.quest.index2;

import com.lanbera.quest.DataValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* StringKey is the DataValue which represents strings.
*/
public class StringKey
implements DataValue
{
    private String value;
    private String prefix = null;

    protected char[] chars;

    public StringKey()
    {
    }

    public StringKey(String value)
    {
        setValue(value);
    }

    /**
    * Note that the StringKey decides whether it is a prefix string based
    * on whether it ends with an asterisk.
    */
    public void setValue(Object value)
    {
        if (value == null)
            return;

        if (value instanceof java.lang.String)
        {
            this.value = (String)value;
            if (CharTrie.verbose)
                this.value = value.toString();
        }
        else
        {
            this.value = value.toString();
        }            
        // Example: "ab*" gives the prefix "ab", while "abc" leaves prefix null.
        if (this.value.endsWith("*"))
            this.prefix = this.value.substring(0, this.value.length() - 1);
        else
            this.prefix = null;
        // chars is rebuilt on every set and holds the full text, '*' included.
        chars = new char[this.value.length()];
        this.value.getChars(0, this.value.length(), chars, 0);
    }

    public int getType()
    {
        return 1;
    }

    /**
     * Only this key's prefix is used: "ab*" compared with "abc" gives 0, and with "b" gives
     * "ab".compareTo("b"), which is negative; without a '*' this is plain String.compareTo on the
     * full text.
     */
    public int compareKey(Object other)
    {
        String otherStr = ((StringKey)other).value;
        if (prefix != null && !CharTrie.verbose)
        {
            if (otherStr.startsWith(prefix))
                return 0;
            return prefix.compareTo(otherStr);
        }

        return value.compareTo(otherStr);
    }

    public void readFrom(DataInput in)
    throws IOException
    {
        setValue(in.readUTF());
    }

    public void writeTo(DataOutput out)
    throws IOException
    {
        out.writeUTF(value);
    }

    /**
     * Writes the same encoding as writeTo, for a string that has no StringKey.
     */
    public static void writeString(String str, DataOutput out)
    throws IOException
    {
        out.writeUTF(str);
    }

    public String toString()
    {
        return value;
    }

    public boolean equals(Object other)
    {
        return value.equals(other.toString());
    }

    public Object getValue()
    {
        return value;
    }
}
