package com.lanbera.quest;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Builds the raw index of a profile in its WorkingDir: one FieldFile per database field, the
 * document records (the RDSC class) in the document file, and rsizes.bin, which holds for every
 * document (numbered from 1) one long per field, in field order, with the number of words the
 * document gave that field. flush writes the index file (OutputFileName) with the document
 * count, the RDSC class and a "tc.<field>" word total per field. The content field rules are
 * published through ProgramConfig.setDatabase for the handlers.
 */
public class IndexEngine implements StorageEngine
{
	protected IndexProfile profile ;
	protected File workDir ;
	protected IndexFile indexFile ;
	protected DatabaseIndex database ;
	protected Hashtable fieldFiles = new Hashtable () ;
	protected Hashtable stopWords = new Hashtable () ;
	protected DataOutputStream documents ;
	protected RandomAccessFile rankSizes ;
	protected long documentCount = 0 ;
	protected Hashtable termCounts = new Hashtable () ;

	/**
	 * @param profile the index profile
	 * @param baseDir directory that the profile's relative paths start from
	 */
	public IndexEngine (IndexProfile profile, File baseDir) throws IOException, IndexException
	{
		this.profile = profile ;
		workDir = IndexProfile.resolveFile (baseDir, profile.getWorkingDir ()) ;
		if (!workDir.isDirectory () && !workDir.mkdirs ())
		{
			throw new IndexException ("Can't create directory " + workDir) ;
		}
		indexFile = new IndexFile (profile.getOutputFileName ()) ;
		database = new DatabaseIndex (profile, indexFile, workDir, this) ;
		for (Enumeration e = database.getFields (); e.hasMoreElements ();)
		{
			FieldFile field = (FieldFile) e.nextElement () ;
			fieldFiles.put (field.getName (), field) ;
		}
		ProgramConfig.setDatabase (database) ;
		indexFile.setProperty ("RDSC", profile.getScoringClass ()) ;
		loadStopWords (baseDir) ;
		documents = new DataOutputStream (new BufferedOutputStream (new FileOutputStream (
			new File (workDir, indexFile.getDocumentFileName ())))) ;
		rankSizes = new RandomAccessFile (new File (workDir, "rsizes.bin"), "rw") ;
		rankSizes.setLength (0) ;
	}

	/**
	 * IgnoreWordsList (words separated by spaces, commas or tabs) wins; otherwise IgnoreWords
	 * names a word file, "default" being the program's /questrs/commonwords.txt.
	 */
	protected void loadStopWords (File baseDir) throws IOException
	{
		String list = profile.getIgnoreWordsList () ;
		if (list != null)
		{
			addStopWords (list) ;
			return ;
		}
		String fileName = profile.getIgnoreWords () ;
		if (fileName == null || fileName.length () == 0)
		{
			return ;
		}
		InputStream in ;
		if (fileName.equals ("default"))
		{
			in = ProgramConfig.openResource ("/questrs/commonwords.txt") ;
			if (in == null)
			{
				MessageBus.dispatch (new TypedValue (1024, "Can't find default stop words.")) ;
				return ;
			}
		}
		else
		{
			File file = IndexProfile.resolveFile (baseDir, fileName) ;
			if (!file.isFile ())
			{
				MessageBus.dispatch (new TypedValue (1024, "Can't open file " + file)) ;
				return ;
			}
			in = new FileInputStream (file) ;
		}
		BufferedReader reader = new BufferedReader (new InputStreamReader (in)) ;
		String line ;
		while ((line = reader.readLine ()) != null)
		{
			if (!line.startsWith ("#"))
			{
				addStopWords (line) ;
			}
		}
		reader.close () ;
	}

	protected void addStopWords (String words)
	{
		StringTokenizer st = new StringTokenizer (words, " ,\t\r\n") ;
		while (st.hasMoreTokens ())
		{
			String word = st.nextToken ().toLowerCase () ;
			stopWords.put (word, word) ;
		}
	}

	public boolean isIgnoredTerm (String fieldName, IndexTerm term)
	{
		return stopWords.containsKey (term.getText ()) ;
	}

	/**
	 * The document gets the next number; it is written by close. The type (mime) selects the
	 * content field rules of the handlers; path is the file that is read.
	 */
	public synchronized ParseContext open (Document doc, String type, String path)
		throws IndexException, IOException
	{
		return new FieldIndexer (this, doc, documentCount + 1, type, path, false) ;
	}

	public synchronized void close (ParseContext fi) throws IndexException, IOException
	{
		fi.getSink ().write (documents) ;
		documentCount ++ ;
		rankSizes.seek ((documentCount - 1) * indexFile.getFieldCount () * 8) ;
		for (Enumeration e = indexFile.fields (); e.hasMoreElements ();)
		{
			String name = ((FieldEntry) e.nextElement ()).getName () ;
			long words = fi.getLongValue (name) ;
			rankSizes.writeLong (words) ;
			Long total = (Long) termCounts.get (name) ;
			termCounts.put (name, new Long (words + (total == null ? 0 : total.longValue ()))) ;
		}
	}

	public synchronized long size ()
	{
		return documentCount ;
	}

	public FieldIndex getIndexByName (String fieldName) throws IndexException
	{
		return (FieldIndex) fieldFiles.get (fieldName) ;
	}

	public FieldIndex getIndex (String fieldName) throws IndexException
	{
		return getIndexByName (fieldName) ;
	}

	public FieldIndex getIndexById (int fieldId) throws IndexException
	{
		for (Enumeration e = indexFile.fields (); e.hasMoreElements ();)
		{
			FieldEntry entry = (FieldEntry) e.nextElement () ;
			if (entry.getId () == fieldId)
			{
				return getIndexByName (entry.getName ()) ;
			}
		}
		return null ;
	}

	/**
	 * Number of the named field, or -1.
	 */
	public int indexOf (String fieldName) throws IndexException
	{
		FieldEntry entry = indexFile.getField (fieldName) ;
		return (entry == null) ? -1 : entry.getId () ;
	}

	public int lookupId (String name) throws IndexException
	{
		return indexOf (name) ;
	}

	/**
	 * A setting of the profile.
	 */
	public Object getProperty (String propName)
	{
		return profile.getProperty (propName) ;
	}

	/**
	 * Change listeners are not kept.
	 */
	public boolean addListener (String propertyName, Term term)
	{
		return false ;
	}

	public boolean removeListener (String propertyName, Term term)
	{
		return false ;
	}

	/**
	 * Closes the data files and writes the index file.
	 */
	public synchronized void flush () throws IndexException, IOException
	{
		documents.close () ;
		rankSizes.close () ;
		for (Enumeration e = fieldFiles.elements (); e.hasMoreElements ();)
		{
			((FieldFile) e.nextElement ()).close () ;
		}
		for (Enumeration e = indexFile.fields (); e.hasMoreElements ();)
		{
			String name = ((FieldEntry) e.nextElement ()).getName () ;
			Long total = (Long) termCounts.get (name) ;
			indexFile.setProperty ("tc." + name, String.valueOf (total == null ? 0 : total.longValue ())) ;
		}
		indexFile.setDocumentCount (documentCount) ;
		indexFile.setVersion (0) ;
		indexFile.setTimestamp (System.currentTimeMillis ()) ;
		DataOutputStream out = new DataOutputStream (new FileOutputStream (
			new File (workDir, indexFile.getName ()))) ;
		indexFile.save (out) ;
		out.close () ;
	}
}
