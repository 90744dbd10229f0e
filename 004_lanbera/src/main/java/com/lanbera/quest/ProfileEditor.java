/*
 * Contract for panels that load settings from a profile and save them back.
 */
package com.lanbera.quest;

import java.awt.Frame;

public interface ProfileEditor {
  boolean loadProfile(IndexProfile profile);
  boolean saveProfile(IndexProfile profile);
  void setParentFrame(Frame f);
}
