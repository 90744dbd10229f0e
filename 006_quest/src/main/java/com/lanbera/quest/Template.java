package com.lanbera.quest;

import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Text template of the index dumper. A name between two '$' signs is a variable, e.g.
 * $rt.term$; "$$" writes one '$'. Variables are taken from the properties given to write();
 * once the template is prepared with a document entry, variables "rt.<name>" whose name is a
 * value of that entry are taken from the entry written instead.
 */
public class Template
{
    /** Template parts: a String is literal text, a Variable a variable reference. */
    Vector parts = new Vector();

    /** Variable reference of a template. */
    static class Variable
    {
        /** Variable name, e.g. "rt.url". */
        String name;

        /** Name of the entry value that gives the variable, null if none. */
        String entryKey;

        Variable( String name )
        {
            this.name = name;
        }
    }

    /**
     * Splits template text into literal text and variables. A '$' with no closing '$' is
     * literal text.
     *
     * @param text template text
     * @return the parsed template
     */
    public static Template parse( String text )
    {
        Template template = new Template();
        StringBuffer literal = new StringBuffer();
        int pos = 0;

        while ( pos < text.length() )
        {
            int start = text.indexOf( '$', pos );
            int end = ( start == -1 ) ? -1 : text.indexOf( '$', start + 1 );

            if ( end == -1 )
            {
                literal.append( text.substring( pos ) );
                break;
            }
            literal.append( text.substring( pos, start ) );
            if ( end == start + 1 )
            {
                literal.append( '$' );
            }
            else
            {
                if ( literal.length() > 0 )
                {
                    template.parts.addElement( literal.toString() );
                    literal.setLength( 0 );
                }
                template.parts.addElement( 
                    new Variable( text.substring( start + 1, end ) ));
            }
            pos = end + 1;
        }
        if ( literal.length() > 0 )
        {
            template.parts.addElement( literal.toString() );
        }
        return template;
    }

    /**
     * Binds the "rt.<name>" variables to the values that entries of this kind hold.
     *
     * @param entry a document entry
     */
    public void prepare( Document entry )
    {
        for ( int i = 0; i < parts.size(); ++i )
        {
            if ( parts.elementAt( i ) instanceof Variable )
            {
                Variable v = (Variable) parts.elementAt( i );

                v.entryKey = null;
                if ( v.name.startsWith( "rt." ) && 
                    entry.getProperty( v.name.substring( 3 )) != null )
                {
                    v.entryKey = v.name.substring( 3 );
                }
            }
        }
    }

    /**
     * Writes the template with its variables replaced. An unknown variable writes nothing.
     *
     * @param output stream to write to
     * @param entry document entry giving the bound variables, or null
     * @param vars values of the other variables
     */
    public void write( PrintStream output, Document entry, Properties vars )
    {
        for ( int i = 0; i < parts.size(); ++i )
        {
            Object part = parts.elementAt( i );

            if ( part instanceof Variable )
            {
                Variable v = (Variable) part;
                String value = null;

                if ( entry != null && v.entryKey != null )
                {
                    value = entry.getProperty( v.entryKey );
                }
                else if ( vars != null )
                {
                    value = vars.getProperty( v.name );
                }
                if ( value != null )
                {
                    output.print( value );
                }
            }
            else
            {
                output.print( (String) part );
            }
        }
    }
}
