/*
 * Holds a wildcard pattern and tests text against it from the start of both strings using
 * WildcardUtil; two matchers are equal when their patterns are equal.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.WildcardUtil;

public class WildcardMatcher
{
	private String wildcard;
	
	public WildcardMatcher(String wildcard)
	{
		this.wildcard = wildcard;
	}
	
	public boolean matches(String text)
	{
		return WildcardUtil.matches(wildcard, 0, text, 0);	
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof WildcardMatcher)
		{
			WildcardMatcher m = (WildcardMatcher)o;
			return wildcard.equals(m.wildcard);
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return wildcard;
	}
}
