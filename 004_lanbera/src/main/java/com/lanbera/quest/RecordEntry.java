/*
 * Groups a record's name, URL, title, summary, author and version with the DeployPanel that owns
 * it.
 */
package com.lanbera.quest;

class RecordEntry
{
   final DeployPanel owner;
	
	String name;
   String url;
   String summary;
   String title;
   String author;
   String version;

   RecordEntry(final DeployPanel owner, String name, String url, String title, String summary, String author, String version)
   {
		this.owner = owner;
		this.name = name;
      this.url = url;
      this.summary = summary;
      this.title = title;
      this.author = author;
      this.version = version;
   }
}
