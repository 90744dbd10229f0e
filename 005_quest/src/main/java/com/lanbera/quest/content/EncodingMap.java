/*
 * Fills a shared Properties table once, from a classpath resource in the static initializer. It
 * then builds from that table a Vector of EncodingEntry objects sorted by label, with no duplicate
 * labels. findProperty looks up keys with tolerant handling of separators, and
 * isUnsupportedEncoding classifies an exception by its class name.
 */
package com.lanbera.quest.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EncodingMap {
    private static Properties encodingMap;
	private static Vector encodingEntries;

    /**
     * Tries the key as given, then with underscores turned into hyphens, then with hyphens turned
     * into underscores; e.g. "a_b" misses, then "a-b" is tried. A null key returns null with no
     * lookup.
     */
    public static String findProperty( String key ) {
    	if ( key == null) return null;
        String val = encodingMap.getProperty( key );
        if (val == null)
        	val = encodingMap.getProperty(key.replace('_','-'));
        if (val == null)
        	val = encodingMap.getProperty(key.replace('-','_'));
    	return val;
    	}

    /**
     * Compares the exact fully qualified class name rather than using instanceof, so a subclass of
     * either exception returns false.
     */
    public static boolean isUnsupportedEncoding(Exception ex){
        String exName=ex.getClass().getName();
        if (exName.equalsIgnoreCase("java.io.UnsupportedEncodingException") ||
            exName.equalsIgnoreCase("sun.io.MalformedInputException")) 
	        return true;
        
        return false;
		}
    
	static {loadEncodings();}
    
	private static void loadEncodings(){
		encodingMap = new Properties();
		encodingEntries=new Vector();
        
		try{
			// load the property file
            final String fileName = "/resources/Html2Java_Encoding_Lang.properties";
			InputStream is = EncodingMap.class.getResourceAsStream(fileName );
			// A missing resource only logs an error; the table then stays empty and findProperty
			// returns null for every key.
			if (is != null) { 
				encodingMap.load(is); 
				is.close(); 
				}
            else Logger.getLogger(EncodingMap.class).error("Failed to load encoding map: " + fileName);
			// build the sorted entry list
			Enumeration props = encodingMap.keys();
			while( props.hasMoreElements() ) {
				String key = ((String)props.nextElement());
				// skip keys starting with html2lang. or java2lang.
				if (key.startsWith("html2lang.") || key.startsWith("java2lang.")){
					// These prefixed keys stay reachable through findProperty but get no
					// EncodingEntry.
					continue;
					}

				//get name of encoding
				String name=encodingMap.getProperty(key);

				//the label is the encoding name itself
				String lang=name;
        
				//create entry
				EncodingEntry entry=new EncodingEntry(name,lang);

				//add to vector in sorted order
				int i;
				boolean inserted=false;
				// Insertion sort by label: the entry goes before the first larger label. An equal
				// label ends the scan with no insert, so two keys with the same value yield one
				// entry, and the Hashtable's key order decides which one that is.
				for(i=0;i<encodingEntries.size();i++){
					int comp=lang.compareTo(((EncodingEntry)encodingEntries.elementAt(i)).getLabel());
					if(comp<0)
						{
						encodingEntries.insertElementAt(entry,i);
						inserted=true;
						break;
						}
					else if(comp==0)
						{
						inserted=true;
						break;
						}
					}
				if(!inserted)encodingEntries.addElement(entry);
				}
			}
		catch(IOException ex){ex.printStackTrace(); }
		}
		
       }
