package com.lanbera.quest;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Maps extension to mime type, and mime type to handler class and title. Each newHandler call
 * creates a fresh instance.
 */
public class HandlerRegistry
{
   private Hashtable handlerClasses = new Hashtable();
   private Hashtable handlerTitles = new Hashtable();
   private Hashtable extensionMap = new Hashtable();

   // Instances are created through fromProfile().
   private HandlerRegistry() { }

   // Factory method that returns a processor that can handle files with
   // the given extension. Returns null if such processor wasn't registered with
   // this class.
   public ResourceProcessor newHandlerByExtension(String extension)
      throws IndexException
   {
      if (extension == null)
         return null;

      // An unknown extension yields a null mime type and so null.
      return newHandler((String)extensionMap.get(extension));
   }

   // Factory method to map a content type to a ResourceProcessor object.
   public ResourceProcessor newHandler(String mimeType)
      throws IndexException
   {
      if (mimeType == null)
         return null;

      String className = (String)handlerClasses.get(mimeType);
      if (className == null)
         return null;

      Class handlerClass = null; 
      try
      {
         handlerClass = Class.forName(className);
         // The class needs a public no-argument constructor; any failure, including a wrong type,
         // becomes an IndexException.
         return (ResourceProcessor)handlerClass.newInstance();
      }
      catch (Exception e)
      {
         throw new IndexException(e.getMessage());
      }
   }

   // Returns the mime type for files with the given extension,
   // or null if this extension is unknown.
   public synchronized String getIdForExtension(String extension)
   {
      return (String)extensionMap.get(extension);
   }

   // Returns the title for a document type associate with the given mime type.
   public synchronized String getTitle(String mimeType)
   {
      return (String)handlerTitles.get(mimeType);
   }

   // Registers a new document type in this class. If another document with
   // the same mime type exists, all of its values are replaced by the new
   // information.
   public synchronized void register(String mimeType, String handler, String title)
   {
      if (mimeType == null || handler == null)
         return;

      handlerClasses.put(mimeType, handler);
      // The title falls back to the mime type.
      handlerTitles.put(mimeType, (title != null) ? title : mimeType);
   }

   // Maps a file extension to a mime type.
   public synchronized void mapExtension(String mimeType, String extension)
   {
      if (mimeType == null || extension == null)
         return;

      // Extension keys are case-sensitive, and the last mapping of an extension wins.
      extensionMap.put(extension, mimeType);
   }

   // Factory method that creates a HandlerRegistry object from
   // a project profile.
   public static HandlerRegistry fromProfile(IndexProfile profile)
   {
      HandlerRegistry map = new HandlerRegistry();

      // Types are numbered from 1, and the first missing index ends the scan.
      for (int i = 1; true; i++)
      {
         DocumentType docType = profile.getMimeType(i);
         if (docType == null)
            break;

         if (!docType.isEnabled())
            continue;

         String mimeType = docType.getMimeType();
         String className = ProgramConfig.lookupParser(docType.getKey());
         String title = docType.getDescription();
         String extensions = docType.getExtensions();
         // Types with no parser registered for their key are skipped.
         if (mimeType == null || className == null || extensions == null)
            continue;

         // Splits on space, comma, semicolon, tab and dot, so "html, .htm" yields html and htm.
         StringTokenizer t = new StringTokenizer(extensions, " ,;\t.");
         while (t.hasMoreTokens())
         {
            map.mapExtension(mimeType, t.nextToken());
         }

         map.register(mimeType, className, title);
      }

      return map;
   }
}
