/*
 * Wraps a path string as a DataValue key. compareKey orders keys by String.compareTo but treats a
 * trailing '*' on the receiving key as a prefix wildcard, and readFrom and writeTo store the path
 * as one modified-UTF-8 string. splitPath breaks a path into its parts for PathTrie, which reads
 * value directly.
 */
package com.lanbera.quest.index2;

import com.lanbera.quest.DataValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* PathKey is used to compare strings which contain directory paths.
* A key ending with an asterisk is "equal" to every path beginning
* with the rest of the key, for instance:
*   /abc/def/*     <==>   /abc/def/xyz/loop
*/
public class PathKey implements DataValue
{
    protected String value;

    public PathKey()
    {
    }

    public PathKey(String value)
    {
        setValue(value);
    }

    /**
     * A null argument leaves the current value unchanged; any non-String is stored through its
     * toString().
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
    }

    public int getType()
    {
        return 2;
    }

    public int compareKey(Object other)
    {
        String thisStr = value;
        String otherStr = ((PathKey)other).value;

        if (thisStr.endsWith("*") && !CharTrie.verbose)
        {
            thisStr = thisStr.substring(0, thisStr.length() - 1);
            if (otherStr.startsWith(thisStr))
                return 0;

            return thisStr.compareTo(otherStr);
        }

        return thisStr.compareTo(otherStr);
    }

    public void readFrom(DataInput in)
    throws IOException
    {
        value = in.readUTF();
    }

    public void writeTo(DataOutput out)
    throws IOException
    {
        out.writeUTF(value);
    }

    public String toString()
    {
        return value;
    }

    /**
     * Compares against other's toString(), so a StringKey or a plain String with the same text
     * also counts as equal.
     */
    public boolean equals(Object other)
    {
        return value.equals(other.toString());
    }


    /**
     * Each part is a name together with the slashes that follow it, and a run of leading slashes
     * is a part of its own. Example: "/abc/def" yields "/", "abc/" and "def"; "a//b" yields "a//"
     * and "b"; an empty path yields an empty array.
     */
    protected static String[] splitPath(String path)
    {
        boolean flag = CharTrie.verbose;
        Vector parts = new Vector(10);
        StringTokenizer tok = new StringTokenizer(path, "/", true);
        StringBuffer part = new StringBuffer();
        //
        // Sequence of following tokens:
        //  0 - expecting token, none found
        //  1 - expecting '/', found name
        int bits = 0;
        String token;

        while (tok.hasMoreTokens())
        {
            token = tok.nextToken();
            if (flag)
                break;

            switch (bits)
            {
                // waiting for token.
                case 0:
                    // Consecutive slashes gather into the current part instead of starting a new
                    // one.
                    if (token.equals("/"))
                    {
                        part.append("/");
                        bits = 0;
                        continue;
                    }

                    // found part of name.
                    if (part.length() > 0)
                    {
                        parts.addElement(part.toString());
                        part.setLength(0);
                    }
                    part.append(token);
                    bits = 1;
                    continue;

                case 1: // expecting "/"
                    if (! token.equals("/"))
                        throw new RuntimeException("Expected: /");
                    part.append("/");
                    bits = 0;
                    break;
            }
        }
        if (part.length() > 0)
            parts.addElement(part.toString());

        String[] ret = new String[parts.size()];
        parts.copyInto(ret);
        return ret;
    }

    public Object getValue()
    {
        return value;
    }
}
