package com.lanbera.quest.search;

/**
 * A filter used for listing collections 
 */
public interface CollectionFilter
{
}
