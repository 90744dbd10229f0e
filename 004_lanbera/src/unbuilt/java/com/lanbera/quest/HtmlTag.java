/*
 * Holds one parsed HTML tag: its lowercased name, named attributes and bare flags. print writes
 * these to standard output.
 */
package com.lanbera.quest;

import java.util.Hashtable;
import java.util.Vector;

class HtmlTag {
  String tag;
  Hashtable attributes = new Hashtable();
  Vector flags = new Vector();

  void setTag(String tag) {
    this.tag = tag.toLowerCase();
  }

  String getTag() {
    return this.tag;
  }

  /**
   * Keys are lowercased on the way in but getAttribute does not lowercase its key, so lookups must
   * pass lowercase names.
   */
  void putAttribute(String key, String value) {
    this.attributes.put(key.toLowerCase(),value);
  }

  String getAttribute(String key) {
    return (String)this.attributes.get(key);
  }

  void addFlag(String flag) {
    this.flags.addElement(flag.toLowerCase());
  }

  /**
   * Closing tags, whose names start with "</", print nothing; empty attribute and flag lists are
   * left out.
   */
  void print() {
    if(this.tag .startsWith("</")) {
      return;
    }
    System.out.println(this.tag);
    if(this.attributes.size() > 0) {
      System.out.println(this.attributes);
    }
    if(this.flags.size() > 0) {
      System.out.println(this.flags);
    }
  }

}
