package com.lanbera.quest.index;

/**
 * Anchor of the default index resources: analyzer.xml lies in this class's package.
 */
public class BaseIndexSettingsFactory
{
}
