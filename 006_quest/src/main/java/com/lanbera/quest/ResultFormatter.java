package com.lanbera.quest;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the postings of a term into document entries for output: each entry holds the values
 * of the posting's document record (url, title, size, description and its stored fields) and
 * the posting's relevance.
 */
public class ResultFormatter
{
    /** Index the postings belong to. */
    IndexFile index;

    /** Component that opens the parts of the document file. */
    StreamOpener storage;

    /** Document records already read, by document number. */
    Hashtable records = new Hashtable();

    /**
     * @param index optimized index
     * @param storage component that opens the index parts
     */
    public ResultFormatter( IndexFile index, StreamOpener storage )
    {
        this.index = index;
        this.storage = storage;
    }

    /**
     * Formats postings.
     *
     * @param postings enumeration of ScoredPosting
     * @return enumeration of Document entries, in the order of the postings
     */
    public Enumeration formatEntries( Enumeration postings )
        throws IOException, IndexException
    {
        Vector result = new Vector();

        while ( postings.hasMoreElements() )
        {
            ScoredPosting posting = (ScoredPosting) postings.nextElement();
            Document record = getRecord( posting.getDocument() );
            Document entry = new Document();

            entry.properties.putAll( record.properties );
            if ( record instanceof DefaultScoringClass )
            {
                DefaultScoringClass d = (DefaultScoringClass) record;

                entry.setProperty( "url", d.getLocation() );
                entry.setProperty( "title", d.getTitle() );
                entry.setProperty( "size", Long.toString( d.getSize() ));
            }
            entry.setProperty( "relevance", Integer.toString( posting.getRelevance() ));
            result.addElement( entry );
        }
        return result.elements();
    }

    /**
     * Reads the record of a document from the document file.
     *
     * @param document document number, from 1
     */
    protected Document getRecord( long document )
        throws IOException, IndexException
    {
        Long key = new Long( document );
        Document record = (Document) records.get( key );

        if ( record != null )
            return record;

        long[] offsets = index.getDocumentOffsets();
        int frequency = index.getDocumentOffsetFrequency();
        int page = (int) (( document - 1 ) / frequency );

        if ( document < 1 || page >= offsets.length )
            throw new IndexException( "No document " + document + " in index." );

        try
        {
            record = (Document) Class.forName( index.getProperty( "RDSC" )).newInstance();
        }
        catch ( Exception e )
        {
            throw new IndexException( "Can't create document record: " + e );
        }

        DataInputStream input = new DataInputStream( new BlockReader( 
            new StoredBlock( index, storage, index.getDocumentFileName() )));

        try
        {
            long toSkip = offsets[page];
            while ( toSkip > 0 )
            {
                long n = input.skip( toSkip );
                if ( n <= 0 )
                    throw new IndexException( "No document " + document + " in index." );
                toSkip -= n;
            }
            for ( long i = ( document - 1 ) % frequency; i >= 0; --i )
            {
                record.read( input );
            }
        }
        finally
        {
            input.close();
        }
        records.put( key, record );
        return record;
    }
}
