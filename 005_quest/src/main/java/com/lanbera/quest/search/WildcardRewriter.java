/*
 * Phrase query that expands trailing-star terms against the index when rewritten. rewrite looks
 * for any term ending in "*" with at least one other character. If it finds one, expandWildcards
 * builds a TermCollector: each wildcard position holds every indexed term in that field that
 * starts with the text before the star, and other positions keep their term. Slop and boost are
 * copied over. Without wildcards the normal phrase rewrite applies.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.BooleanQuery;
import com.lanbera.quest.IndexReader;
import com.lanbera.quest.PhraseQuery;
import com.lanbera.quest.Query;
import com.lanbera.quest.Term;
import com.lanbera.quest.TermEnum;
import com.lanbera.quest.TooManyClausesException;

import java.io.IOException;
import java.util.Vector;

public class WildcardRewriter extends PhraseQuery
{
	@Override
	public Query rewrite(IndexReader reader) throws IOException
	{
		Term []term = getTerms();
		
		for(int i = 0; i < term.length; i++)
		{
			if(endsWithWildcard(term[i].text()))
			{
				return expandWildcards(term, reader);
			}
		}
		
		// no wildcard, we can execute the default method
		return super.rewrite(reader);
	}
	
	private boolean endsWithWildcard(String s)
	{
		// A lone "*" does not count as a wildcard, so it stays a literal term.
		if( s.endsWith("*") && s.length() > 1)
			return true;
		
		return false;
	}
	
	private Query expandWildcards(Term []terms, IndexReader reader)
	{
		TermCollector q = new TermCollector();
		
		for(int i = 0; i < terms.length; i++)
		{
			if(endsWithWildcard(terms[i].text()))
			{
				// upper limit for the number of expanded terms
				int maxClauseCount = BooleanQuery.getMaxClauseCount();
				
				int wildcardCount = 0;
				
				String wildcardTerm = terms[i].text();
				String fieldName = terms[i].field();
				
				String postfix = wildcardTerm.substring(0, wildcardTerm.length() - 1);
				
				Term postfixTerm = new Term(fieldName, postfix);
				
				// Terms are enumerated in order starting at postfix, so the loop stops at the
				// first term that leaves the field or the prefix; for "comp" it collects compile
				// and computer, then stops at "con".
				TermEnum e = reader.terms(postfixTerm);
				Vector expandedLexicalTerms = new Vector();
				
				try
				{
					do
					{
						Term t = e.term();
						
						if(t != null && t.field() == fieldName && t.text().startsWith(postfix))
						{
							expandedLexicalTerms.addElement(t);
							
							wildcardCount++;
							
							// Going over BooleanQuery's clause limit at one position aborts with
							// TooManyClausesException instead of truncating the list.
							if(wildcardCount > maxClauseCount)
							{
								throw new TooManyClausesException();
							}
						}
						else
						{
							break;
						}
					}
					while(e.next());
					
					if(expandedLexicalTerms.size() > 0)
					{
						q.add((Term [])expandedLexicalTerms.toArray(new Term[0]));
					}
					else
					{
						// With no match the bare postfix term is used, so the phrase still has a
						// term at that position.
						q.add(postfixTerm);
					}
				}
				finally
				{
					// The enumeration is closed even when the clause limit throws.
					e.close();
				}
			}
			else
			{
				q.add(terms[i]);
			}
		}
		
		q.setSlop(this.getSlop());
		q.setBoost(this.getBoost());
		
		
		return q;
	}
			
}
