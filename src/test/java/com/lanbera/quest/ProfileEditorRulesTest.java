package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Validation and save rules of the settings pages (ProfileEditor). Only the document root check
 * shows dialogs and needs a display.
 */
public class ProfileEditorRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static IndexProfile roundTrip(IndexProfile p) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.save(out);
    IndexProfile q = new IndexProfile();
    q.load(new ByteArrayInputStream(out.toByteArray()));
    return q;
  }

  static IndexProfile profile(String text) throws Exception {
    IndexProfile p = new IndexProfile();
    p.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
    return p;
  }

  @Test
  public void documentRootIsCheckedAndPrefixEndsWithSlash() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    GuiDriver driver = new GuiDriver();
    try {
      ProfileSettingsPanel page = new ProfileSettingsPanel();
      IndexProfile p = new IndexProfile();
      page.rootField.setText("");
      assertFalse(page.saveProfile(p));
      assertTrue(driver.saw("Document root is not specified."));

      // Relative entries are kept unchecked; absolute ones must be existing directories.
      String root = "docs;" + tmp.getRoot().getAbsolutePath();
      page.rootField.setText(root);
      page.webSiteCheckBox.setSelected(true);
      page.urlField.setText("http://host/a");
      assertTrue(page.saveProfile(p));
      assertEquals(root, p.getDocumentRoot());
      assertEquals("http://host/a/", p.getHomePagePrefix());
      assertTrue(p.isHomePageRoot());

      page.rootField.setText(root + ";" + new File(tmp.getRoot(), "gone").getAbsolutePath());
      assertFalse(page.saveProfile(p));
      assertEquals(root, p.getDocumentRoot());
    } finally {
      driver.stop();
    }
  }

  @Test
  public void dataMappingsSaveOnlyCompleteRulesInLowerCase() throws Exception {
    IndexProfile p = profile("DocumentRoot=/d\ntype[1].mime=text/html\ntype[1].handler=HTML\n"
        + "type[2].mime=text/plain\ntype[2].handler=TEXT\n"
        + "contentField[1].name=body\ncontentField[1].description=Html body\n"
        + "contentField[1].mime=text/html\ncontentField[1].index=body\n");
    MappingEditorPanel panel = new MappingEditorPanel();
    panel.loadProfile(p);
    assertEquals(2, panel.mimeTypeCombo.getItemCount());
    assertEquals(1, panel.mappingTable.getRowCount());
    assertEquals("Html body", panel.mappingTable.getValueAt(0, 2));

    // Nothing changed: the profile keeps its rules.
    panel.saveProfile(p);
    assertEquals(1, countRules(p));

    panel.onNew(null);
    panel.descriptionField.setText("Author meta");
    panel.dataFieldText.setText("Author");
    panel.onSave(null); // neither "Index as" nor "Store as"
    assertEquals(1, panel.mappings.size());
    panel.storeAsText.setText("Author");
    panel.indexAsText.setText("Meta");
    panel.weightText.setText("5");
    panel.mimeTypeCombo.setSelectedItem("text/html");
    panel.onSave(null);
    assertEquals(2, panel.mappings.size());

    // Only the Enabled column is editable.
    assertTrue(panel.mappingTable.getModel().isCellEditable(0, 0));
    assertFalse(panel.mappingTable.getModel().isCellEditable(0, 1));
    panel.mappingTable.getModel().setValueAt(Boolean.FALSE, 0, 0);

    panel.saveProfile(p);
    IndexProfile q = roundTrip(p);
    assertFalse(q.getContentField(1).isEnabled());
    TagRule added = q.getContentField(2);
    assertEquals("Author meta", added.getTagName());
    assertEquals("author", added.getAttribute());
    assertEquals("author", added.getIndexField());
    assertEquals("meta", added.getTargetField());
    assertEquals("text/html", added.getPrefix());
    assertEquals(5, added.getWeight());
    assertNull(q.getContentField(3));

    // Edit loads a row into the editor; Remove drops the selected row.
    panel.mappingTable.setRowSelectionInterval(1, 1);
    panel.onRowSelected(null);
    assertEquals("author", panel.dataFieldText.getText());
    panel.onRemove(null);
    assertEquals(1, panel.mappings.size());
  }

  static int countRules(IndexProfile p) {
    int n = 0;
    while (p.getContentField(n + 1) != null)
      n++;
    return n;
  }

  @Test
  public void extensionChangesNeedASourceExtension() throws Exception {
    IndexProfile p = profile("DocumentRoot=/d\nextMap[1].from=htm\nextMap[1].to=html\n");
    ExtensionMapPanel panel = new ExtensionMapPanel();
    panel.loadProfile(p);
    assertEquals(1, panel.mapTable.getRowCount());
    assertEquals("htm", panel.mapTable.getValueAt(0, 0));

    panel.toField.setText("html");
    panel.onAdd(null);
    assertEquals(1, panel.mappings.size());
    panel.fromField.setText("shtml");
    panel.toField.setText("html");
    panel.descriptionField.setText("server pages");
    panel.onAdd(null);
    panel.mapTable.getModel().setValueAt("asp", 0, 0);
    panel.saveProfile(p);

    IndexProfile q = roundTrip(p);
    assertEquals("asp", q.getExtMap(1).getFirst());
    assertEquals("html", q.getExtMap(1).getSecond());
    assertEquals("shtml", q.getExtMap(2).getFirst());
    assertEquals("server pages", q.getExtMap(2).getThird());

    panel.mapTable.setRowSelectionInterval(0, 0);
    panel.onRemove(null);
    panel.saveProfile(p);
    assertEquals("shtml", p.getExtMap(1).getFirst());
    assertNull(p.getExtMap(2));
  }

  @Test
  public void stopWordsExclusionsAndAdvancedValuesAreStoredByMode() throws Exception {
    IndexProfile p = profile("DocumentRoot=/d\nIgnoreWordsList=the an of\nExclusionList=a;;b;\n");
    StopWordsPanel words = new StopWordsPanel();
    words.loadProfile(p);
    assertTrue(words.customRadio.isSelected());
    assertEquals("[an, of, the]", words.stopWords.toString());
    words.defaultRadio.doClick();
    words.saveProfile(p);
    assertEquals("default", p.getIgnoreWords());
    assertNull(p.getIgnoreWordsList());

    ExcludeListPanel exclude = new ExcludeListPanel();
    exclude.loadProfile(p);
    assertEquals("[a, b]", exclude.excludedItems.toString());
    exclude.clearAll(null);
    exclude.saveProfile(p);
    assertNull(p.getExclusionList());

    IndexSettingsPanel advanced = new IndexSettingsPanel();
    advanced.loadProfile(p);
    advanced.chunkSizeSlider.setValue(0);
    advanced.ignorePercentSlider.setValue(0);
    advanced.ignoreMaxField.setText("");
    advanced.tempDirField.setText("");
    advanced.saveProfile(p);
    assertEquals(64, p.getChunkSize());
    assertEquals(-1.0, p.getIgnoreLimitPercentage(), 0.0);
    assertEquals(-1, p.getIgnoreLimit());
    assertNull(p.getQuestTempDir());

    // A maximum that is not a number keeps the old one, and the rest is still saved.
    advanced.ignoreMaxField.setText(" 7 ");
    advanced.saveProfile(p);
    assertEquals(7, p.getIgnoreLimit());
    advanced.ignoreMaxField.setText("12 x");
    advanced.tempDirField.setText("tmpdir");
    advanced.optimizeCheck.setSelected(true);
    advanced.saveProfile(p);
    assertEquals(7, p.getIgnoreLimit());
    assertEquals("tmpdir", p.getQuestTempDir());
    assertTrue(p.isAutoRunOptimization());
  }
}
