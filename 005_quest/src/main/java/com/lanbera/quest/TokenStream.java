package com.lanbera.quest;

import java.io.IOException;

/**
 * A stream of tokens. Subclasses override next(), which returns null at the end. The
 * incrementToken / captureState / restoreState calls step through the same tokens one state at
 * a time, the state being the current token.
 */
public abstract class TokenStream
{
	/** The token reached by the last incrementToken, or restored by restoreState. */
	private Token current;

	public TokenStream()
	{
	}

	/**
	 * Returns the next token, or null at the end of the stream.
	 */
	public Token next() throws IOException
	{
		if(incrementToken())
			return current;
		return null;
	}

	/**
	 * The reusable token is not used; a new token is returned.
	 */
	public Token next(Token reusableToken) throws IOException
	{
		return next();
	}

	/**
	 * Moves to the next token; false at the end of the stream.
	 */
	public boolean incrementToken() throws IOException
	{
		current = next();
		return current != null;
	}

	/**
	 * Called after the last token was consumed. Nothing to do by default.
	 */
	public void end() throws IOException
	{
	}

	public void reset() throws IOException
	{
	}

	public TokenState captureState()
	{
		return new TokenState(current);
	}

	public void restoreState(TokenState state)
	{
		current = state.token;
	}

	public void close() throws IOException
	{
	}
}
