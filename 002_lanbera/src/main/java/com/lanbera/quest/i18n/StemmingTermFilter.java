package com.lanbera.quest.i18n;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *	Filters terms for stemming. TermFilter removes accents, removes prefixes and suffixes,
 *	parses sub-terms using specified delimiters, and this class performs optional 
 *	natural language processing, such as stemming.
 */
public class StemmingTermFilter extends TermFilter{
	
	private boolean useStemming = true;
	
	/**
	 *	Creates a new StemmingTermFilter, setting useStemming to true, ignoreAccents to true,
	 *	and the sub-term delimiters to "-._@".
	 */
	public StemmingTermFilter(){
		useStemming = true;
		ignoreAccents = true;
		subTermDelimiters = "-._@";
	}
	
	public Object filter(String term){
		Object filteredObject = super.filter(term);
		if (filteredObject == null) {
			return null;
		}
		// Arrays from sub-term splitting pass through; their entries were already stemmed by the
		// recursive call into this method.
		if (filteredObject.getClass() != String.class) {
			return filteredObject;
		}
		if (useStemming && startsWithLetter(filteredObject.toString())) {
			return Stemmer.stem(filteredObject.toString());
		}
		return filteredObject;
	}

	/**
	 * useStemming follows the superclass fields; writeSettings keeps the same order.
	 */
	public void readSettings(DataInput in) throws IOException{
		super.readSettings(in);
		useStemming = in.readBoolean();
	}

	public void writeSettings(DataOutput out) throws IOException{
		super.writeSettings(out);
		out.writeBoolean(useStemming);
	}
	
	/**
	 *	@return		true if stemming is turned on.
	 */
	public boolean isUseStemming(){
		return useStemming;
	}
	
	/**
	 *	Enables or disables stemming.
	 *
	 *	@param	useStemming		true to enable stemming, false otherwise.
	 */
	public void setUseStemming(boolean useStemming){
		this.useStemming = useStemming;
	}
}
