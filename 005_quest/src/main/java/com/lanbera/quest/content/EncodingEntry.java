/*
 * Pairs an encoding name with a display label; toString returns the label.
 */
package com.lanbera.quest.content;

public class EncodingEntry	{
	private String name;
	private String label;

	public EncodingEntry(String name,String label){
		this.name=name;
		this.label=label;
		}

	public String getLabel(){return label;}

	/**
	 * An entry matches on name or label alone, and also matches a plain object equal to either, so
	 * an entry equals the String of its own name.
	 */
	public boolean equals(Object o){
		if(o==null)return false;
		if(o instanceof EncodingEntry){
			EncodingEntry other=(EncodingEntry)o;
			if(other.name.equals(name))return true;
			if(other.label.equals(label))return true;
			}
		else{
			if(name.equals(o))return true;
			if(label.equals(o))return true;
			}
		return super.equals(o);
		}

	public String toString(){
		return label;	
		}
	
	}
