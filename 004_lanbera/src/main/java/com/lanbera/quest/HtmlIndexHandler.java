/*
 * Turns one HTML resource into index fields and document properties. process opens the context's
 * stream and passes this handler to the shared ProfileParser; as tags and text are reported,
 * handleTag adjusts currentWeight for title, bold and italic, tracks object nesting and
 * questignore regions, and routes meta and img alt values through the URL's TagRule. Words
 * gathered by appendWord are indexed by flushWords into body or object.body at the current weight,
 * while the title and leading text become the title and description. Tag weights are read once per
 * class from /html_handler.txt.
 */
package com.lanbera.quest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class HtmlIndexHandler implements ResourceProcessor
{
    /**
     * Only tested for null before a parse; every parse then goes through ProfileParser's static
     * reInit, setActions and parseProfile.
     */
    protected static ProfileParser sharedParser = null;

	protected	InputStream		input = null ;
	protected 	ParseContext	context ;
	protected 	Document		sink ;
	/**
	 * Characters of the word being built by appendWord; every flushWords call empties it, whether
	 * or not anything was indexed.
	 */
	protected	StringBuffer	textBuffer = new StringBuffer() ;
	/**
	 * Looks up a rule by URL and field name; a null result means the content for that field is
	 * skipped.
	 */
	protected	DatabaseIndex	tagMatcher ;
	protected	boolean			inTitle = false ;
	/**
	 * Recreated at each <title, so only the last title of a document is kept; null until a title
	 * tag is seen.
	 */
	protected 	StringBuffer	titleBuffer ;
	/**
	 * Null means no description is being gathered: gathering is off, the buffer already overflowed
	 * and was flushed, or a description meta rule stored one.
	 */
	protected	StringBuffer	descriptionBuffer ;
	/**
	 * Upper bound in characters for the gathered description; zero or less turns gathering off.
	 */
	protected	int				maxDescriptionLength = 200 ;
	/**
	 * A single flag, not a nesting count: set by <questignore, cleared by the next </questignore.
	 */
	protected	boolean			ignoringContent = false ;
	/**
	 * Starts at 1 and never drops below it; with default weights, bold text inside a title indexes
	 * at 1 + 15 + 5 = 21.
	 */
	protected	int				currentWeight = 1 ;
	/**
	 * Text flushed while this is positive goes to object.body instead of body.
	 */
	protected	int				objectDepth = 0 ;
	/**
	 * Static defaults shared by every instance, kept when the properties resource is absent or
	 * lacks a key.
	 */
	protected	static int 		titleWeight = 15 ;
	protected	static int 		boldWeight = 5 ;
	protected	static int		italicWeight = 3 ;
	protected	static boolean	weightsLoaded = false ;
	/**
	 * Cleared in process when the URL has no body or object.body rule respectively; a cleared
	 * hasObjectBodyRule makes flushWords drop text inside objects.
	 */
	protected	boolean			hasBodyRule = true ;
	protected	boolean			hasObjectBodyRule = true ;

	public HtmlIndexHandler ()
	{
		this.tagMatcher = ProgramConfig.getDatabase () ;
		// A missing resource keeps the defaults and an IOException is swallowed; a value that is
		// not an integer makes parseInt throw out of the constructor before weightsLoaded is set.
		if (!weightsLoaded)
		{
			synchronized (this)
			{
				// load weights
				try
				{
					InputStream props = ProgramConfig.openResource
						("/html_handler.txt") ;
					if (props != null)
					{
						Properties p = new Properties () ;
						try
						{
							p.load (props) ;
						}
						finally
						{
							props.close () ;
						}
						String sWeight = p.getProperty ("weight.title") ;
						if (sWeight != null)
						{
							titleWeight = Integer.parseInt (sWeight) ;
						}
						sWeight = p.getProperty ("weight.bold") ;
						if (sWeight != null)
						{
							boldWeight = Integer.parseInt (sWeight) ;
						}
						sWeight = p.getProperty ("weight.italic") ;
						if (sWeight != null)
						{
							italicWeight = Integer.parseInt (sWeight) ;
						}
					}
				}
				catch (IOException ex) {}
				weightsLoaded = true ;
			}
		}
	}

	public void process (ParseContext context) throws IOException,
		IndexException
	{
		this.context = context ;
		this.input = this.context.openStream () ;
		try
		{
		this.sink = this.context.getSink () ;
		// Rules are looked up once per document, before parsing, so flushWords needs no lookup per
		// word.
		if (tagMatcher.getContentField (this.context.getUrl (), "body") == null)
		{
			// no rule specified for it
			hasBodyRule = false ;
		}
		if (tagMatcher.getContentField (this.context.getUrl (),
			"object.body") == null)
		{
			// no rule specified for it, don't try to save anything in it
			hasObjectBodyRule = false ;
		}
		if (sharedParser == null)
		{
			sharedParser = new ProfileParser (input) ;
		}
		if (maxDescriptionLength > 0)
		{
			descriptionBuffer = new StringBuffer () ;
		}

		// On ParseException the warning is dispatched twice on MessageBus, as text and as the
		// exception, and printed, then parsing restarts on the same, partly read stream; only a
		// normal return leaves the loop.
		while (true)
		{
			try
			{
				ProfileParser.reInit (input) ;
				ProfileParser.setActions (this) ;
				ProfileParser.parseProfile () ;
				break ;
			}
			catch (ParseException e)
			{
				String msg = "Warning: " + e.getMessage () ;
				MessageBus.dispatch (new TypedValue (1024,
					msg)) ;
				MessageBus.dispatch (new TypedValue
					(1024, e)) ;
				System.out.println (msg) ;
			}
		}

		// a word that ends the input has no following token to flush it
		flushWords () ;
		if (descriptionBuffer != null)
		{
			// Text that never reached maxDescriptionLength was never flushed in appendText, so it
			// is stored here.
			flushDescription (descriptionBuffer.toString ()) ;
		}
		// Reached only when parsing completed; the finally closes the stream in every case.
		context.finish () ;
		}
		finally
		{
			this.input.close () ;
		}
	}

	protected void handleTag (HtmlTag t)
	{
		// Matching is exact and case-sensitive against strings such as "<b" and "</title" with no
		// closing bracket; other tags change nothing.
		String sTag = t.getTag () ;
		if (sTag.startsWith ("</"))
		{
			// closing tags
			if (sTag.equals ("</title"))
			{
				// finish title
				Document sink = this.sink ;
				// The title is stored only for a DefaultScoringClass sink after a <title was seen;
				// the weight is lowered regardless.
				if (titleBuffer != null &&
					sink instanceof DefaultScoringClass)
				{
					DefaultScoringClass ds = (DefaultScoringClass) sink ;
					ds.setTitle (titleBuffer.toString ().trim ()) ;
				}
				decreaseWeight (titleWeight) ;
				inTitle = false ;

			}
			else if (sTag.equals ("</b"))
			{
				decreaseWeight (boldWeight) ;
			}
			else if (sTag.equals ("</i"))
			{
				decreaseWeight (italicWeight) ;
			}
			else if (sTag.equals ("</object"))
			{
				objectDepth -- ;
				if (objectDepth < 0)
				{
					objectDepth = 0 ;
				}
			}
			else if (sTag.equals ("</questignore"))
			{
				ignoringContent = false ;
			}
		}
		else
		{
			// opening tags
			if (sTag.equals ("<title"))
			{
				// handle title
				titleBuffer = new StringBuffer () ;
				inTitle = true ;
				increaseWeight (titleWeight) ;
			}
			else if (sTag.equals ("<b"))
			{
				increaseWeight (boldWeight) ;
			}
			else if (sTag.equals ("<i"))
			{
				increaseWeight (italicWeight) ;
			}
			else if (sTag.equals ("<meta"))
			{
				// handle metadata
				String name = t.getAttribute ("name") ;
				String content = t.getAttribute ("content") ;
				handleMetaField (name, content) ;
			}
			else if (sTag.equals ("<img"))
			{
				// handle img tag
				String field = "img.alt" ;
				String content = t.getAttribute ("alt") ;
				if (content != null && content.length () > 0)
				{
					handleMetaField (field, content) ;
				}
			}
			else if (sTag.equals ("<object"))
			{
				objectDepth ++ ;
			}
			else if (sTag.equals ("<questignore"))
			{
				ignoringContent = true ;
			}
		}
	}

	protected void increaseWeight (int byWhat)
	{
		currentWeight += byWhat ;
	}

	/**
	 * A stray close tag cannot go below 1: at weight 1, </b leaves 1, and the next <b gives 6 with
	 * defaults.
	 */
	protected void decreaseWeight (int byWhat)
	{
		currentWeight -= byWhat ;
		if (currentWeight < 1)
		{
			currentWeight = 1 ;
		}
	}

	protected void appendSpace ()
	{
		if (inTitle)
		{
			titleBuffer.append (' ') ;
		}
	}

	/**
	 * Empty text sets no property.
	 */
	protected void flushDescription (String description)
	{
		if (description.length () == 0)
		{
			return ;
		}
		sink.setProperty ("description", description) ;
		return ;
	}

	/**
	 * Applies the URL's rule for this field. indexField stores the raw content as a property, and
	 * targetField indexes it whole or token by token at the rule's weight. Null input, ignored
	 * regions, missing rules and a handler that is not processing a resource (the parser demo) do
	 * nothing.
	 */
	protected void handleMetaField (String field, String content)
	{
		if (field == null || content == null || this.context == null)
		{
			return ;
		}
		if (this.ignoringContent)
		{
			return ;
		}
		TagRule rule = this.tagMatcher.getContentField (this.context.getUrl
			(), field) ;
		if (rule == null)
		{
			return ;
		}
		// content
		String targetField = rule.getIndexField () ;
		// Storing a description meta value drops descriptionBuffer, so process cannot later
		// overwrite it with body text.
		if (targetField != null)
		{
			sink.setProperty (targetField, content) ;
			if (field.equalsIgnoreCase ("description"))
			{
				descriptionBuffer = null ;
			}
		}
		// index
		targetField = rule.getTargetField () ;
		if (targetField == null)
		{
			return ;
		}
		int weight = rule.getWeight () ;
		String handlerClass = rule.getHandlerClass () ;
		String handlerArg = rule.getHandlerArg () ;
			// tokenize if applicable
		String token ;
		try
		{
			// "default" selects WordTokenizer; any other name is loaded by reflection and must be
			// a ValueIterator with a public no-argument constructor, otherwise the exception is
			// dispatched and no terms are added.
			if (handlerClass != null)
			{
				ValueIterator it ;
				if (handlerClass.equals ("default"))
				{
					it = new WordTokenizer () ;
				}
				else
				{
					it = (ValueIterator) Class.forName (handlerClass).newInstance () ;
				}
				it.init (content, handlerArg) ;
				while (it.hasNext ())
				{
					token = it.next () ;
						context.addField (rule.getTargetField (), token,
							weight) ;
				}
			}
			else
			{
					// With no handler the whole trimmed value becomes one term.
					context.addField (rule.getTargetField (), content.trim (),
						weight) ;
			}
		}
		catch (Exception e)
		{
			MessageBus.dispatch (new TypedValue (1024,
				e)) ;
		}
	}

	/**
	 * The first piece that would pass maxDescriptionLength, counting the joining space, flushes
	 * what was gathered without that piece and ends gathering: at 200, length 195 plus a
	 * 5-character piece needs 201.
	 */
	protected void appendText (String text)
	{
		if (inTitle)
		{
			titleBuffer.append (text) ;
		}
		else if (descriptionBuffer != null)
		{
			int currentLength = descriptionBuffer.length () ;
			if (currentLength + 1 + text.length () >
				maxDescriptionLength)
			{
				// flush current description
				flushDescription (descriptionBuffer.toString ()) ;
				descriptionBuffer = null ;
			}
			else
			{
				if (currentLength > 0)
				{
					descriptionBuffer.append (' ') ;
				}
				descriptionBuffer.append (text) ;
			}
		}
		return ;
	}

	protected void appendTitleText (String text)
	{
		if (inTitle)
		{
			titleBuffer.append (text) ;
		}
		return ;
	}

	/**
	 * Only buffers characters; nothing is indexed until flushWords.
	 */
	void appendWord (String word)
	{
		this.textBuffer.append (word) ;
	}

	/**
	 * A word with dots, underscores or hyphens is also indexed in parts: "a.b_c" adds "a", "b",
	 * "c" and "b_c", then the whole "a.b_c", all at currentWeight.
	 */
	void flushWords ()
	{
		if (this.ignoringContent)
		{
			this.textBuffer.setLength (0) ;
			return ;
		}
		if (this.textBuffer.length () == 0)
		{
			return ;
		}
		String section = "body" ;
		if (this.objectDepth > 0)
		{
			if (!this.hasObjectBodyRule)
			{
				this.textBuffer.setLength (0) ;
				return ;
			}
			section = "object.body" ;
		}
		String body = this.textBuffer.toString () ;
		if (body.indexOf (".") != -1 || body.indexOf ("_") != -1 ||
			body.indexOf ("-") != -1)
		{
			// tokenize first by dot
			StringTokenizer st1 = new StringTokenizer (body, ".") ;
			while (st1.hasMoreTokens ())
			{
				String word = st1.nextToken () ;
				if (word.indexOf ("_") != -1 || word.indexOf ("-") != -1)
				{
					// tokenize also by _ and -
					StringTokenizer st2 = new StringTokenizer (word, "_-") ;
					while (st2.hasMoreTokens ())
					{
						try
						{
							// Each failed addField is dispatched and skipped so the remaining
							// terms are still added.
							this.context.addField (section,
								st2.nextToken (), this.currentWeight) ;
						}
						catch (Exception e)
						{
							MessageBus.dispatch (new TypedValue
								(1024, e)) ;
						}
					}
				}
				try
				{
					this.context.addField (section, word, this.currentWeight) ;
				}
				catch (Exception e)
				{
					MessageBus.dispatch (new TypedValue
						(1024, e)) ;
				}
			}
		}
		// register the whole token anyway
		try
		{
			this.context.addField (section, body, this.currentWeight) ;
		}
		catch (Exception e)
		{
			MessageBus.dispatch (new TypedValue (1024,
				e)) ;
		}
		this.textBuffer.setLength (0) ;
	}
}
