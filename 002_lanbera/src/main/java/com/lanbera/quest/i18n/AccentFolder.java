/*
 * Maps each character listed in a fixed switch, all in U+00C0–U+00FF, to an ASCII letter string
 * and copies every other character unchanged. fold handles null and supplies a new buffer,
 * foldInto walks the input and appends each character's replacement, and foldChar chooses that
 * replacement. A few characters become two letters, so the result can be longer than the input.
 */
package com.lanbera.quest.i18n;

/**
 *	Helper class that folds characters with diacritical marks into their 
 *	ASCII equivalent.
 */
public class AccentFolder
{

	/**
	 *	Transforms a string to a version without diacritical marks
	 *
	 *	@param	str	the string from which all diacritical marks will be replaced.
	 */	
	public static String fold(String str)
	{
		// A null input gives null here, while foldInto given null leaves its target untouched.
		if (str == null)
		{
			return null;
		}
		
		// A new buffer is made on each call, so nothing carries over from earlier calls.
		return foldInto(str, new StringBuffer()).toString();
	}


    /**
     * Appends to the caller's buffer and returns that same buffer, so several strings can be
     * folded into one result; a null subject appends nothing.
     */
    public static StringBuffer foldInto(String subject, StringBuffer target){
    	if (subject == null)
		{
			return target;
		}
		
		// Each char is folded on its own, so a base letter followed by a separate combining mark
		// keeps the mark, since that mark falls to the default case.
		for (int i = 0; i < subject.length(); i++)
		{
			target.append(foldChar(subject.charAt(i)));
		}
		
		return target;
    }

	/**
	 *	Transform the accented char into an unaccented char
	 */
	private static String foldChar(char subject)
	{
		// Upper-case entries map to upper-case letters and lower-case entries to lower-case ones;
		// U+00C6 and U+00E6 become two letters and U+00DF becomes "ss", so one char can yield two.
		switch (subject)
        {
			case '\u00C0':
	        case '\u00C1':
	        case '\u00C2':
	        case '\u00C3':
	        case '\u00C4':
	        case '\u00C5':
	            return "A";
	        
	        case '\u00C6':
	            return "AE";
	        
	        case '\u00C7':
	            return "C";
	        
	        case '\u00C8':
	        case '\u00C9':
	        case '\u00CA':
	        case '\u00CB':
	            return "E";

	        case '\u00CC':
	        case '\u00CD':
	        case '\u00CE':
	        case '\u00CF':
	            return "I";
	        
	        case '\u00D0':
	            return "D";
	        
	        case '\u00D1':
	            return "N";
	        
	        case '\u00D2':
	        case '\u00D3':
	        case '\u00D4':
	        case '\u00D5':
	        case '\u00D6':
	            return "O";
	        
	        case '\u00D9':
	        case '\u00DA':
	        case '\u00DB':
	        case '\u00DC':
	            return "U";
	        
	        case '\u00DD':
	            return "Y";
	            
	        case '\u00DF':
	        	return "ss";
	            
	        case '\u00E0':
	        case '\u00E1':
	        case '\u00E2':
	        case '\u00E3':
	        case '\u00E4':
	        case '\u00E5':
	            return "a";
	        
	        case '\u00E6':
	            return "ae";
	        
	        case '\u00E7':
	            return "c";
	                        
	        case '\u00E8':
	        case '\u00E9':
	        case '\u00EA':
	        case '\u00EB':
	            return "e";
	        
	        case '\u00EC':
	        case '\u00ED':
	        case '\u00EE':
	        case '\u00EF':
	            return "i";
	        
	        case '\u00F0':
	            return "d";
	        
	        case '\u00F1':
	            return "n";
	        
	        case '\u00F2':
	        case '\u00F3':
	        case '\u00F4':
	        case '\u00F5':
	        case '\u00F6':
	            return "o";
	        
	        case '\u00F9':
	        case '\u00FA':
	        case '\u00FB':
	        case '\u00FC':
	            return "u";
	        
	        case '\u00FD':
	            return "y";
	       
	        case '\u00FF':
	            return "y";
	        
	        // Any char not listed, such as U+00D8 or U+00F7, comes back unchanged as a one-char
	        // string.
	        default:
	        	return String.valueOf(subject);
        }
	}
}
