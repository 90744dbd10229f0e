/*
 * Value object for one content rule whose fields are set only by the constructors and exposed
 * through getters. In HtmlIndexHandler, indexField names the property receiving the raw value,
 * targetField the field indexed at weight, and handlerClass with handlerArg choose how the value
 * is split into terms.
 */
package com.lanbera.quest;

/**
 * Information about the where and how to save data specified by a given tag
 * is represented by this class.
 */
public class TagRule
{
	String tagName ;
	String attribute ;
	String prefix ;
	String targetField ;
	/**
	 * Passed unchanged to addField for every term this rule produces.
	 */
	int weight ;
	String indexField ;
	String handlerClass ;
	String handlerArg ;
	boolean enabled = true ;

	public TagRule (String tagName, String attribute, String prefix,
		String targetField, int weight, String indexField,
		String handlerClass, String handlerArg, boolean enabled)
	{
		this.tagName = tagName ;
		this.attribute = attribute ;
		this.prefix = prefix ;
		this.targetField = targetField ;
		this.weight = weight ;
		this.indexField = indexField ;
		this.handlerClass = handlerClass ;
		this.handlerArg = handlerArg ;
		this.enabled = enabled ;
	}

	/**
	 * Creates an enabled rule.
	 */
	public TagRule (String tagName, String attribute, String prefix,
		String targetField, int weight, String indexField,
		String handlerClass, String handlerArg)
	{
		this (tagName, attribute, prefix, targetField, weight, indexField,
			handlerClass, handlerArg, true) ;
	}

	public String getTagName ()
	{
		return this.tagName ;
	}

	public String getAttribute ()
	{
		return this.attribute ;
	}

	public String getPrefix ()
	{
		return this.prefix ;
	}

	public String getTargetField ()
	{
		return this.targetField ;
	}

	public int getWeight ()
	{
		return this.weight ;
	}

	public String getIndexField ()
	{
		return this.indexField ;
	}

	public String getHandlerClass ()
	{
		return this.handlerClass ;
	}

	public String getHandlerArg ()
	{
		return this.handlerArg ;
	}

	public boolean isEnabled ()
	{
		return this.enabled ;
	}
}
