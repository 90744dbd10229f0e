/*
 * Builds an index's field layout from an IndexProfile in one constructor pass. It first reads
 * numbered database fields until the profile returns null, creating a FieldFile for each TEXT
 * field and registering it with the parent table. It then reads numbered content-field rules and
 * keeps the enabled ones up to the license limit. Each kept rule is stored in order and also in a
 * hashtable keyed "prefix.attribute", which getContentField and getFieldsOf search. The distinct
 * index-field names gathered along the way are handed to DefaultScoringClass at the end.
 */
package com.lanbera.quest;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wrapper class used to stores the settings of the database field associations
 * and content field associations.
 *
 *
 */
public class DatabaseIndex {

  /**
   * FieldFile objects for accepted TEXT fields, in dbid order; getFields enumerates them.
   */
  protected Vector fields = new Vector();
  /**
   * Accepted TagRule objects in ordinal order; its size is what the content-field limit is checked
   * against.
   */
  protected Vector contentFields = new Vector();
	/**
	 * Keyed by prefix + "." + lowercased attribute. A later rule with the same key replaces the
	 * earlier one here, but both stay in contentFields.
	 */
	protected Hashtable fieldsByKey = new Hashtable();

  public DatabaseIndex(IndexProfile ip,
					IndexFile parentTable,
					File tableDir,
					StorageEngine store
	) throws java.io.IOException, IndexException {
    FieldFile fieldIx;
    Vector tmpIndexFields = null;
    String refname, reftype, atName, prefix, index;
    TagRule field;

		int dbid = 1;
		// A limit of -1 means no cap on database fields.
		long dblimit = ProgramConfig.getLicense().getMaxTags();
    while ( true) {
      NameValuePair ref = ip.getDbField( dbid);
      if ( ref == null)
      break;
      refname = ref.getName();
      reftype = ref.getValue();
      // A field over the limit is reported and skipped, but the loop goes on and dbid still rises.
      // For example, with a limit of 2, fields 3, 4 and so on are each rejected with a message.
      if ( dblimit != -1 && dbid > dblimit) {
				MessageBus.dispatch(new TypedValue(1024,
					"This version can't support no more than "
					+ dblimit + " database fields. "
					+ "Field " + refname + " have been rejected.")
				);
      }
      else if ( reftype.equals("TEXT")) {
				fieldIx = new FieldFile(refname, 1, new File(tableDir, parentTable.getFieldFileName(dbid)), store);
        fields.addElement( fieldIx);
        parentTable.setFieldFile(fieldIx, dbid);
      }
      else {
        // Any type other than TEXT aborts construction, even if earlier fields were already
        // registered with parentTable.
        throw new IndexException( "Unknown field type: " + reftype);
      }
      ++dbid;
    }
    // at least one DB field required.
    if ( fields.size() == 0) {
      throw new IndexException( "Can't create index. No defined database fileds.");
    }

    tmpIndexFields = new Vector();

    long contentLimit = ProgramConfig.getLicense().getMaxContentFields();
		int ordinal = 1;
		while(true) {
      field = ip.getContentField(ordinal);
      if (field == null) break;
      if (field.isEnabled()) {
        atName = field.getAttribute();
        prefix = field.getPrefix();
				index = field.getIndexField();
				// Only accepted rules count toward the limit, so disabled rules use none of it.
				// With a limit of 3, the fourth enabled rule is rejected.
				if (contentLimit != -1 && contentFields.size() >= contentLimit) {
					MessageBus.dispatch(new TypedValue(1024,
						"This version can't support more than "
						+ contentLimit + " content fields. "
						+ "Field " + atName + " for "
						+ prefix + " have been rejected.")
					);
				}
        else {
					contentFields.addElement(field);
	        fieldsByKey.put(prefix + "." + atName.toLowerCase(), field);
					// title and location are left out of the scoring list, and repeated names are
					// kept once, in order of first appearance.
					if (	index != null
							&& !index.equals("title")
							&& !index.equals("location")
							&& !tmpIndexFields.contains(index))
					{
						tmpIndexFields.addElement(index);
					}
        }
      }
      ordinal++;
    }

    String iFields[] = new String[tmpIndexFields.size()];
    for (int l = 0; l < tmpIndexFields.size(); l++)
      iFields[l] = (String)tmpIndexFields.elementAt(l);
    DefaultScoringClass.setIndexFields(iFields);
  }

  public Enumeration getFields() {
	return fields.elements();
  }

  public TagRule getContentField(String tag, String attr) {
		// Only attr is lowercased, so tag must match the stored prefix case exactly.
		return (TagRule) fieldsByKey.get(tag + "." + attr.toLowerCase());
	}

	/** Returns fields associated with specified prefix. */
	public Enumeration getFieldsOf(String prefix) {
		Vector result = new Vector();
		String key;

		// The trailing dot stops prefix "a" from matching keys such as "ab.x". The result follows
		// the hashtable's order, not insertion order.
		String base = prefix + ".";
		for (Enumeration keys=fieldsByKey.keys(); keys.hasMoreElements();) {
			key = (String) keys.nextElement();
			if (!key.startsWith(base)) continue;

			result.addElement(fieldsByKey.get(key));
		}
    return result.elements();
	}

}
