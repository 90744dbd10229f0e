package com.lanbera.quest;

/**
 * Prepares text taken from requests for a log line.
 */
public class LogFormat
{
	/**
	 * Replaces control characters, line breaks among them, with spaces, so the text stays on its
	 * log line.
	 */
	public static String sanitize(String text)
	{
		if(text == null)
			return null;
		StringBuffer buffer = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			buffer.append(Character.isISOControl(c) ? ' ' : c);
		}
		return buffer.toString();
	}
}
