package com.lanbera.quest;

import java.io.IOException;

/**
 * A token stream that reads its tokens from another one.
 */
public abstract class TokenFilter extends TokenStream
{
	protected final TokenStream input;

	protected TokenFilter(TokenStream input)
	{
		this.input = input;
	}

	/**
	 * The state of a filter is that of its input, whose tokens it passes on.
	 */
	public TokenState captureState()
	{
		return input.captureState();
	}

	public void close() throws IOException
	{
		input.close();
	}
}
