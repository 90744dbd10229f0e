package com.lanbera.quest;

/**
 * Checked exception of the search core, with an optional numeric status code.
 */
public class AnalyzerConfigException extends Exception
{
	protected int statusCode;

	public AnalyzerConfigException()
	{
		super();
	}

	public AnalyzerConfigException(String message)
	{
		super(message);
	}

	public AnalyzerConfigException(int statusCode)
	{
		super("Error " + statusCode);
		this.statusCode = statusCode;
	}

	public AnalyzerConfigException(int statusCode, Throwable cause)
	{
		super("Error " + statusCode + ": " + cause, cause);
		this.statusCode = statusCode;
	}

	public AnalyzerConfigException(int statusCode, String detail)
	{
		super("Error " + statusCode + ": " + detail);
		this.statusCode = statusCode;
	}

}
