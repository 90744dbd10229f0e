/*
 * Loads a properties resource of name-number lines once, at class initialisation, into a static
 * Hashtable that maps each entity name to a char. lookup answers from that table and returns -1
 * for names it lacks.
 */
package com.lanbera.quest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Table all available HTML entities.
 */
public class EntityTable {

    private static Logger log = Logger.getLogger(EntityTable.class);
    
    /** Maps entity names to their characters. */
    private static Hashtable entities;

    static {
        loadTable();
    }

    /**
     * Returns the character of the specified entity, or -1 if it is unknown.
     */
    public static int lookup(String reference) {
        Character chObj = (Character) entities.get(reference);
        if (chObj == null) {
            return -1;
        } else {
            return chObj.charValue();
        }
    }

    private static void loadTable() {
        entities = new Hashtable();
        // A read error is swallowed, and entries loaded before it remain.
        try {
	        // A missing resource logs an error and leaves the table empty, so every lookup returns
	        // -1.
	        InputStream is = EntityTable.class.getResourceAsStream("/com/lanbera/quest/content/html4/CharacterEntityReferences.properties");
	        if (is == null) {
            	log.error("Failed to load HTML entity table.");
	        	return;
	        }
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        try {
	
			String line;
			while ((line = reader.readLine()) != null) {
				
	            if (line.length() == 0 || line.startsWith("#")) {
	                continue;
	            }

	            // '=' and tab both separate, so "nbsp=160" and "nbsp\t160" give the same entry.
	            StringTokenizer st = new StringTokenizer(line, "=\t");
				if (!st.hasMoreTokens()) {
	                continue;
	            }
				String entityName = st.nextToken().trim();
				if (!st.hasMoreTokens()) {
				    continue;
				}
				String scanNumber = st.nextToken().trim();
				// A value that fails to parse stays 0, and zero values are not stored.
				int scanResult = 0;
				try {
				    scanResult = Integer.parseInt(scanNumber);
				} catch (NumberFormatException e) { }
				
				if (scanResult != 0) {
				    // The number is cast to char before storing, so lookup returns that char
				    // value.
				    Character chObj = new Character((char) scanResult); 
				    entities.put(entityName, chObj);
				}				
		   	}
               
	        } finally {
	            reader.close();
	        }
        } catch (IOException e) {
        }
    }

}
