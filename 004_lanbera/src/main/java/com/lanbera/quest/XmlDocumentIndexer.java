/*
 * Indexes one XML document by parsing it with an element callback and copying the text and
 * attribute values of chosen elements into fields. process first gathers the simple names of the
 * elements that have content fields for the document's URL. Then it runs the parser, whose
 * handleElement calls storeElementValue for matching elements. Each value is looked up under a
 * short and a full dotted path. assignValue writes a match to the document sink and to the parse
 * context, either as the whole trimmed value or split by a ValueIterator.
 */
package com.lanbera.quest;

import com.ibm.xml.parser.ElementHandler;
import com.ibm.xml.parser.ErrorListener;
import com.ibm.xml.parser.Parent;
import com.ibm.xml.parser.Parser;
import com.ibm.xml.parser.Stderr;
import com.ibm.xml.parser.TXAttribute;
import com.ibm.xml.parser.TXElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;

public class XmlDocumentIndexer implements com.lanbera.quest.ResourceProcessor, com.ibm.xml.parser.ErrorListener, ElementHandler
{
   protected com.lanbera.quest.ParseContext project;
   protected Document fieldSink;
   /**
    * Holds the lowercased simple names of elements to store; it is never cleared, so names gather
    * across calls on one instance.
    */
   protected Vector knownElements = new Vector();
   /**
    * Obtained once, when the instance is created.
    */
   protected com.lanbera.quest.DatabaseIndex descriptors = com.lanbera.quest.ProgramConfig.getDatabase();

   public void process(com.lanbera.quest.ParseContext project) throws IOException, IndexException
   {
      this.project = project;
      fieldSink = this.project.getSink();

      InputStream stream = project.openStream();
      try {
      String url = project.getFile().getAbsolutePath();

      // Get the names of fields in this record and map them as strings for eventual comparison.
      Enumeration e = descriptors.getFieldsOf(project.getUrl());
      while (e.hasMoreElements())
      {
         // Reduces a field attribute to its element name: "doc.meta.title>lang" loses the part
         // after '>' and then keeps the text after the last '.', giving "title".
         String s = ((TagRule)e.nextElement()).getAttribute();
         int x = s.lastIndexOf('>');
         if (x != -1)
            s = s.substring(0, x);
         x = s.lastIndexOf('.');
         if (x != -1)
            s = s.substring(x+1);
         s = s.toLowerCase();
         if (!knownElements.contains(s))
            knownElements.addElement(s);
      }

      String encoding = project.getSink().getEncoding();
      Stderr logger = new Stderr(url);

      Parser parser = new Parser(encoding, this, logger);
      parser.addElementHandler(this);

      // Parsing drives the handleElement callbacks; project.finish runs afterward, and the finally
      // block closes the stream whether or not parsing fails.
      parser.readStream(stream);
      
      // Finalize the document that was indexed.
      project.finish();
      } finally {
         stream.close();
      }
   }
   
   public int error(String accid, int line, int col, Object errorSpecify, String mesg) 
   {
      // The message goes both to MessageBus, as a TypedValue with code 2, and to standard output.
      String errorMessage = "Error processing "+accid+"(line "+line+"): "+mesg;
      MessageBus.dispatch(new TypedValue(2, errorMessage));
      System.out.println(errorMessage);
      
      return 1;
   }
   
   /**
    * Elements whose names are not in knownElements are returned untouched. Matching ones are
    * stored twice, once under the short key and once under the full path, and the element is then
    * returned unchanged.
    */
   public TXElement handleElement(TXElement e) 
   { 
      String name = ((TXElement)e).getName().toLowerCase();

      if (!knownElements.contains(name))
         return e;

      storeElementValue(e, false);
      storeElementValue(e, true);
      
      return e;
   }

   protected void storeElementValue(TXElement e, boolean includeParents)
   {
      String name = ((TXElement)e).getName().toLowerCase();
      String path = buildElementPath(e);
      // For an element title under doc and meta, the full key is "doc.meta.title" and the short
      // key is ".title"; a root element has an empty path and gets just its own name.
      if (includeParents)
         name = (path.length() > 0) ? path + '.' + name : name;
      else
         name = '.' + name;
      
      TagRule test = descriptors.getContentField(project.getUrl(), name);
      
      // Copy element text.
      if (test != null)
      {
         assignValue(test, ((Parent)e).getText());
      }
      
      // Get element's attributes.
      TXAttribute[] list = e.getAttributeArray();
      if (list.length == 0)
         return;

      // Copy attribute values.
      for (int t = 0; t < list.length; t++) 
      { 
         // Attribute keys add '>' and the attribute name to the element key, as in
         // "doc.meta.title>lang".
         test = descriptors.getContentField(project.getUrl(),
            name + '>' + list[t].getName());
         
         if (test != null)
            assignValue(test, list[t].getValue());
      }
   }

   /**
    * Walks up through the parents and prepends each name with a dot. It stops at the first name
    * beginning with '#', such as the DOM document node, so only element ancestors appear.
    */
   protected String buildElementPath(TXElement e)
   { 
      Node parent = e;
      StringBuffer tagName = new StringBuffer();

      while((parent = parent.getParentNode()) != null)
      {
         String name = parent.getNodeName();

         // Stop at nodes whose name starts with '#'.
         if (name.startsWith("#"))
            break;

         if (tagName.length() > 0)
         {
            tagName.insert(0, '.');
            tagName.insert(0,name);
         }
         else
         {
            tagName.append(name);
         }
      }

      return tagName.toString();
   }

   /**
    * Sends the value to the sink's index field as trimmed text if the rule names one. It adds it
    * to the target field, with the rule's weight, as whole trimmed text or as the pieces a
    * ValueIterator returns.
    */
   protected void assignValue(TagRule rule, String value)
   {
      String q;
      if ((q = rule.getIndexField()) != null)
      {
         fieldSink.putField(q, value.trim());
      }

      String target = rule.getTargetField();
      if (target != null)
      {
         int weight = rule.getWeight();

         q = rule.getHandlerClass();
         String args = rule.getHandlerArg();
   
         try {
            if (q != null)
            {
               // Selects a ValueIterator object to handle this field.
               ValueIterator iter;
               
               // "default" selects WordTokenizer; any other name is loaded by reflection and must
               // implement ValueIterator and have a no-argument constructor.
               if (q.equals("default"))
                  iter = new WordTokenizer();
               else
                  iter = (ValueIterator)Class.forName(q).newInstance();
               
               iter.init(value, args);

               // Apply all the values this iterator returns.
               while (iter.hasNext())
               {
                  project.addField(target, iter.next(), weight);
               }
            }
            else
            {
               project.addField(target, value.trim(), weight);
            }
         } catch (Exception e) {
            // Any failure, including class loading, is reported with code 1024 instead of stopping
            // the parse; fields added before the failure remain.
            MessageBus.dispatch(new TypedValue(1024, e));
         }
      }
   }
}
