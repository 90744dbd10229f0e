/*
 * Holds one indexable document kind: a description, a MIME type, an extension list kept as one
 * string, a lookup key and an enabled flag. Values are set only by the constructors and read back
 * through getters.
 */
package com.lanbera.quest;

public class DocumentType
{
   private String description;
   private String mimeType;
   private String extensions;
   private String key;
   private boolean enabled = true;

   /**
    * Builds a type that is enabled.
    */
   public DocumentType(String description, String mimeType, String extensions, String key)
   {
      this(description, mimeType, extensions, key, true);
   }
   
   public DocumentType(String description, String mimeType, String extensions, String key, boolean enabled)
   {
      this.description = description;
      this.mimeType = mimeType;
      this.extensions = extensions;
      this.key = key;
      this.enabled = enabled;
   }

   public String getDescription()
   {
      return description;
   }

   public String getMimeType()
   {
      return mimeType;
   }

   public String getExtensions()
   {
      return extensions;
   }
   
   public String getKey()
   {
      return key;
   }
   
   public boolean isEnabled()
   {
      return enabled;
   }
}
