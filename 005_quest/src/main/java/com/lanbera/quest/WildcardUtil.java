package com.lanbera.quest;

/**
 * Matches text against a pattern where * stands for any characters and ? for one character.
 */
public class WildcardUtil
{
	/**
	 * True if the text from position t on matches the pattern from position p on, to the end of
	 * both.
	 */
	public static boolean matches(String pattern, int p, String text, int t)
	{
		while(p < pattern.length())
		{
			char c = pattern.charAt(p);
			if(c == '*')
			{
				for(int i = t; i <= text.length(); i++)
				{
					if(matches(pattern, p + 1, text, i))
						return true;
				}
				return false;
			}
			if(t >= text.length())
				return false;
			if(c != '?' && c != text.charAt(t))
				return false;
			p++;
			t++;
		}
		return t == text.length();
	}
}
