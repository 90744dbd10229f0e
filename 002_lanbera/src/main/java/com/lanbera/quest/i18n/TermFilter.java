package com.lanbera.quest.i18n;

import com.lanbera.quest.config.SettingsStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 *	Filters terms for indexing. This class performs filtering based on indexOnNumber and indexOnCurrency,
 *	removes accents, removes prefixes and suffixes, parses sub-terms, sets min and max length,
 *	and performs no natural language processing, such as stemming or stoplist processing. 
 */
public class TermFilter
	implements LanguageModel, SettingsStore{
	
	protected String language = ""; 
	protected boolean ignoreAccents = false;
	protected String[] removePrefixes = null;
	protected String[] removeSuffixes = null;
	protected String subTermDelimiters = null;
	protected boolean indexOnNumber = true;
	protected boolean indexOnCurrency = true;
	/**
	 * Terms of one char are dropped by default; 0 disables the minimum.
	 */
	protected int indexTermMinLength = 2;
	protected int indexTermMaxLength = 0;
	
	/**
	 *	Sets the active document language. Unused as yet.
	 *	
	 *	@param	language	the active document's language.
	 */
	public void setLanguage(String language){
		this.language = language;
	}
	
	public String getLanguage(){
		return language;
	}

	/**
	 * Returns null to skip the term, a String, or a String[] of sub-terms whose entries may be
	 * null. The term must be non-null and non-empty because its first char is read.
	 */
	public Object filter(String term){
		
		// Skip terms starting with a digit unless numbers are indexed.
		if (!indexOnNumber) {
    		if (Character.isDigit(term.charAt(0))) {
    			return null;
    		}
		}
		
		// Skip terms starting with a currency symbol unless currency is indexed.
		if (!indexOnCurrency) {
    		if (Character.getType(term.charAt(0)) == Character.CURRENCY_SYMBOL) {
    			return null;
    		}
		}
		
		// If the term is shorter than the minumum, exclude it from indexing
		if (indexTermMinLength > 0) {
			if (term.length() < indexTermMinLength) {
				return null;
			}
		}

		// If the term is longer than the maximum, exclude it from indexing
		if (indexTermMaxLength > 0) {
			if (term.length() > indexTermMaxLength) {
				return null;
			}
		}
		
		// Folding runs before stripping, so prefixes and suffixes match the unaccented form.
		if (ignoreAccents) {
			term = AccentFolder.fold(term);
		}
		
		if (removePrefixes != null) {
			term = stripPrefix(term, removePrefixes);	
		}
		
		if (removeSuffixes != null) {
			term = stripSuffix(term, removeSuffixes);	
		}

		// Skip a term that stripping has left empty.
		if (term.length() == 0) {
			return null;
		}

		// Don't parse terms that begin with a number or other symbol.
		if (subTermDelimiters != null && startsWithLetter(term)) {
			// A term with only one token is returned whole, so "abc-" keeps its trailing
			// delimiter.
			StringTokenizer st = new StringTokenizer(term, subTermDelimiters);
			if (st.countTokens() > 1) {
				String subTerms[] = new String[st.countTokens()];
				for (int i = 0; i < subTerms.length; i++) {
					// The recursive call dispatches to any subclass override, so each sub-term
					// gets the full filtering again. A sub-term that is skipped, or that comes
					// back as an array, leaves a null entry.
					Object subObject = filter(st.nextToken());
					if (subObject != null && subObject.getClass() == String.class) {
						subTerms[i] = subObject.toString();
					}
				}
				return subTerms;
			}
		}
		
		return term;
		
	}

	protected boolean startsWithLetter(String term) {
    	return Character.isLetter(term.charAt(0));
    }

	// Removes the first matching prefix only.
	protected static String stripPrefix(String term, String[] prefixes) {
		for (int i=0; i<prefixes.length; i++) {
			if (term == null) {
				return null;
			}
			if (term.startsWith(prefixes[i])) {
				return term.substring(prefixes[i].length(), term.length());
			}	
		}
		return term;
	}
	
	// Removes the first matching suffix only.
	protected static String stripSuffix(String term, String[] suffixes) {
		for (int i=0; i<suffixes.length; i++) {
			if (term == null) {
				return null;
			}
			if (term.endsWith(suffixes[i])) {
				return term.substring(0, term.length() - suffixes[i].length());
			}	
		}
		return term;
	}
	
	/**
	 * Reads fields in the same order writeSettings writes them. A zero count reads back as null,
	 * so an empty array round-trips as null, which filter treats the same.
	 */
	public void readSettings(DataInput in) throws IOException{
		setLanguage(in.readUTF());
		ignoreAccents = in.readBoolean();
		int arraySize = in.readInt();
		if (arraySize != 0) {
			removePrefixes = new String[arraySize];
			for (int i = 0; i < arraySize; i++) {
				removePrefixes[i] = in.readUTF();
			}
		} else {
			removePrefixes = null;
		}
		arraySize = in.readInt();
		if (arraySize != 0) {
			removeSuffixes = new String[arraySize];
			for (int i = 0; i < arraySize; i++) {
				removeSuffixes[i] = in.readUTF();
			}
		} else {
			removeSuffixes = null;
		}
		// A flag precedes the delimiters because writeUTF cannot write null.
		if (in.readBoolean()) {
			subTermDelimiters = in.readUTF();
		} else {
			subTermDelimiters = null;
		}
		indexOnNumber = in.readBoolean();
		indexOnCurrency = in.readBoolean();
		indexTermMinLength = in.readInt();
		indexTermMaxLength = in.readInt();
	}

	public void writeSettings(DataOutput out) throws IOException{
		out.writeUTF(language);
		out.writeBoolean(ignoreAccents);
		if (removePrefixes != null) {
			out.writeInt(removePrefixes.length);
			for (int i = 0; i < removePrefixes.length; i++) {
				out.writeUTF(removePrefixes[i]);
			}
		} else {
			out.writeInt(0);
		}
		if (removeSuffixes != null) {
			out.writeInt(removeSuffixes.length);
			for (int i = 0; i < removeSuffixes.length; i++) {
				out.writeUTF(removeSuffixes[i]);
			}
		} else {
			out.writeInt(0);
		}
		if (subTermDelimiters != null) {
			out.writeBoolean(true);
			out.writeUTF(subTermDelimiters);
		} else {
			out.writeBoolean(false);
		}
		out.writeBoolean(indexOnNumber);
		out.writeBoolean(indexOnCurrency);		
		out.writeInt(indexTermMinLength);
		out.writeInt(indexTermMaxLength);
	}
	
	/**
	 *	Toggles whether or not accented characters should be folded to their unaccented equivalent. For
	 *	example, the letter 'ü' would become 'u'.
	 *
	 *	@param	ignoreAccents			signals whether or not accents should be ignored. 
	 */
	public void setIgnoreAccents(boolean ignoreAccents){
		this.ignoreAccents = ignoreAccents;
	}
	
	/**
	 *	@return		whether or not the filter is stripping diacritical marks.
	 */
	public boolean isIgnoreAccents(){
		return ignoreAccents;
	}

	/**
	 *	Set prefixes to remove from indexed terms.
	 *
	 *	@param	removePrefixes			an array of prefixes such as "in", "un", etc.
	 */
	public void setRemovePrefixes(String removePrefixes[]){
		// Stores the caller's array itself, so later changes to it affect filtering.
		this.removePrefixes = removePrefixes;
	}
	
	/**
	 *	@return		the prefixes specified.
	 */
	public String[] getRemovePrefixes(){
		return removePrefixes;
	}

	/**
	 *	Set suffixes to remove from indexed terms.
	 *
	 *	@param	removeSuffixes			an array of suffixes such as "s", "es", "ed", etc.
	 */
	public void setRemoveSuffixes(String removeSuffixes[]){
		this.removeSuffixes = removeSuffixes;
	}
	
	/**
	 *	@return		the suffixes specified.
	 */
	public String[] getRemoveSuffixes(){
		return removeSuffixes;
	}
	
	/**
	 *	Set character delimiters to parse terms by, thereby creating sub-terms.
	 *
	 *	@param	delimiters			a string made up of delimiter characters to parse on.
	 */
	public void setSubTermDelimiters(String delimiters){
		subTermDelimiters = delimiters;
	}
	
	/**
	 *	@return		the original string of tokens, if any, specified as a delimiter to parse on.
	 */
	public String getSubTermDelimiters(){
		return subTermDelimiters;
	}
	
    public boolean getIndexOnNumber() {
        return this.indexOnNumber;
    }

    public void setIndexOnNumber(boolean indexNumbers) {
        this.indexOnNumber = indexNumbers;
    }

    public boolean getIndexOnCurrency() {
        return this.indexOnCurrency;
    }
    
    public void setIndexOnCurrency(boolean indexOnCurrencySymbol) {
        this.indexOnCurrency = indexOnCurrencySymbol;
    }

	/**
	 * @return Returns the indexTermMaxLength.
	 */
	public int getIndexTermMaxLength() {
		return indexTermMaxLength;
	}
	/**
	 * @param indexTermMaxLength The indexTermMaxLength to set.
	 */
	public void setIndexTermMaxLength(int indexTermMaxLength) {
		this.indexTermMaxLength = indexTermMaxLength;
	}
	
	/**
	 * @return Returns the indexTermMinLength.
	 */
	public int getIndexTermMinLength() {
		return indexTermMinLength;
	}

	/**
	 * @param indexTermMinLength The indexTermMinLength to set.
	 */
	public void setIndexTermMinLength(int indexTermMinLength) {
		this.indexTermMinLength = indexTermMinLength;
	}
}
