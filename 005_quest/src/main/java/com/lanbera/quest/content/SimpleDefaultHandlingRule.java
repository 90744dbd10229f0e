/*
 * Implements DefaultContentFieldHandlingRule with a fixed recipe set by six fields. It first looks
 * the field up in the registry, and if that fails it builds up to two fallback rules: one indexed
 * and one stored-only. The four shared constants cover common setups. The fields are serialized in
 * the constructor's argument order.
 */
package com.lanbera.quest.content;

import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.util.ArrayList;

/**
Specifies rules for tokenizing, indexing, and storing fields contained in the source 
for which a valid mapping rule could not be found.
*/
public class SimpleDefaultHandlingRule implements DefaultContentFieldHandlingRule
	{
	protected boolean useRegistry=true;
	protected boolean useFieldName;
	protected String defaultName;
	protected float boost=1.0f;
	protected boolean tokenized;
	protected boolean storeRule;
	/**
	 * EXCLUDED uses no registry, no field name, no default name and no store rule, so
	 * getHandlingRules returns null for every name.
	 */
	public static final DefaultContentFieldHandlingRule EXCLUDED=new SimpleDefaultHandlingRule(false,false,null,1.0f,false,false);
	/**
	 * INDEXED produces rules only for names found in the registry; any other name gets null, since
	 * it has no field name and no default name.
	 */
	public static final DefaultContentFieldHandlingRule INDEXED=new SimpleDefaultHandlingRule(true,false,null,1.0f,false,false);
	/**
	 * For a name missing from the registry, INDEXED_TOKENIZED falls back to one indexed, tokenized
	 * rule under the field's own name.
	 */
	public static final DefaultContentFieldHandlingRule INDEXED_TOKENIZED=new SimpleDefaultHandlingRule(true,true,null,1.0f,true,false);
	/**
	 * Like INDEXED_TOKENIZED, plus a second rule that stores the value without indexing it.
	 */
	public static final DefaultContentFieldHandlingRule INDEXED_TOKENIZED_STORED=new SimpleDefaultHandlingRule(true,true,null,1.0f,true,true);
	public SimpleDefaultHandlingRule(boolean useRegistry, boolean useFieldName, String defaultName, float boost, boolean tokenized, boolean storeRule)
		{
		this.useRegistry=useRegistry;
		this.useFieldName=useFieldName;
		this.defaultName=defaultName;
		this.boost=boost;
		this.tokenized=tokenized;
		this.storeRule=storeRule;
		}

	public SimpleDefaultHandlingRule()
		{
		}

	public float getBoost()
		{
		return boost;
		}
	public String getDefaultName()
		{
		return defaultName;
		}
	public boolean isUseFieldName()
		{
		return useFieldName;
		}

	public boolean isUseRegistry()
		{
		return useRegistry;
		}
	public boolean isStoreRule()
		{
		return storeRule;
		}

	public boolean isTokenized()
		{
		return tokenized;
		}

	public void setBoost(float boost)
		{
		this.boost=boost;
		}
	public void setDefaultName(String s)
		{
		defaultName=s;
		}
	public void setUseFieldName(boolean v)
		{
		useFieldName=v;
		}
	public void setUseRegistry(boolean v)
		{
		useRegistry=v;
		}

	public void setStoreRule(boolean v)
		{
		this.storeRule=v;
		}
	public void setTokenized(boolean v)
		{
		tokenized=v;
		}
	/**
	 * Registry first; otherwise up to two rules, with the index rule placed before the store rule.
	 */
	public HandlingRule[] getHandlingRules(String name, IndexFieldsRegistry registry)
		{
		//use registry if possible
		if(isUseRegistry())
			{
			// A registry hit wins outright: one rule with the registry's name and flags but this
			// object's boost. A null registry throws NullPointerException here while useRegistry
			// is set.
			IndexFieldInfo info=registry.get(name);
			if(info!=null)
				return new HandlingRule[] { new HandlingRule(info.getName(), info.isIndexed(), info.isTokenized(), info.isStored(), getBoost()) };
			}

		HandlingRule rule1=null;
		// useFieldName overrides defaultName: for name "title", useFieldName=true gives "title";
		// otherwise defaultName is used, which may be null.
		String fieldName=getDefaultName();
		if(isUseFieldName())fieldName=name;
		// The fallback rule always indexes and never stores; when there is no name, no index rule
		// is made.
		if(fieldName!=null)
			rule1=new HandlingRule(fieldName,true, isTokenized(), false,getBoost());

		HandlingRule rule2=null;
		if(isStoreRule())
			{
			// The store-only rule keeps the source name and uses boost 1.0, not the configured
			// boost.
			rule2=new HandlingRule(name,false,false,true,1.0f);
			}

		// Returns null rather than an empty array when neither rule applies.
		if(rule1==null && rule2==null)return null;
		ArrayList rules=new ArrayList();
		if(rule1!=null)rules.add(rule1);
		if(rule2!=null)rules.add(rule2);
		return (HandlingRule[])rules.toArray(new HandlingRule[rules.size()]);
		}

	/**
	 * The read order must match serialize exactly.
	 */
	public void deserialize(QuestDeserializer in) throws IOException
		{
		useRegistry=in.readBoolean();
		useFieldName=in.readBoolean();
		defaultName=(String)in.readObject();
		boost=in.readFloat();
		tokenized=in.readBoolean();
		storeRule=in.readBoolean();
		}

	public void serialize(QuestSerializer out) throws IOException
		{
		out.writeBoolean(useRegistry);
		out.writeBoolean(useFieldName);
		out.writeObject(defaultName);
		out.writeFloat(boost);
		out.writeBoolean(tokenized);
		out.writeBoolean(storeRule);
		}


	}
