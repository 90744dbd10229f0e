package com.lanbera.quest;

/**
 * The state of a token stream captured by captureState: the current token.
 */
public class TokenState
{
	final Token token;

	TokenState(Token token)
	{
		this.token = token;
	}
}
