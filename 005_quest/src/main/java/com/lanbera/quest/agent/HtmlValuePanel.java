/*
 * Shows a selected search hit as HTML in a scrolling editor pane by expanding a template property
 * against that hit. init must run before previewHit, because the template is read from the stored
 * property source. Receiving a new result set clears the preview.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SearchResults;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Textual preview component based on HTML field values, using a template.
 */
public class HtmlValuePanel extends JPanel implements DesignAwareComponent, HitPreviewComponent, ResultsBrowserComponent {
  boolean designMode;
  JEditorPane editorPane;
  JScrollPane scrollPane;
  GridBagLayout layout;

  PropertySource properties;

  public HtmlValuePanel() {
    this.designMode = false;
    this.editorPane = new JEditorPane();
    this.scrollPane = new JScrollPane(editorPane);
    this.layout = new GridBagLayout();
  }

  private void buildUi() {
    setName("htmlDescPanel");
    QAgentUtil.applyProperties(this, properties);

    setLayout(layout);

    // Matches the editor's background to the configured panel background.
    editorPane.setBackground(getBackground());

    // Set the JEditorPane to handle HTML text
    editorPane.setContentType("text/html");
    scrollPane.setBorder(null);

    scrollPane.setName("htmlDescArea");
    QAgentUtil.applyProperties(scrollPane, properties);
    // Weights of 1.0 and BOTH fill let the scroll pane take all the panel's space.
    add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void setDesignMode(boolean isDesignTime) {
    designMode = isDesignTime;
  }

  public void init(PropertySource properties, SearchProviderComponent spc) {
    this.properties = properties;

    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the preview text corresponding to the selected hit.
   *
   * @param hit sample data object
   */
  public void previewHit(Hit hit) {
    if (hit != null) {
      // Get template for result description.
      String fieldFormat = properties.getProperty("htmlDescPanel.params.fieldFormat");
      // When no template is configured, the previously shown text is left unchanged.
      if (fieldFormat != null) {
        String resultText = hit.expandTemplate(fieldFormat);
        editorPane.setText(resultText);
        // Moves the caret to the start so the view opens at the top of the text.
        editorPane.setCaretPosition(0);
      }
    } else {
      editorPane.setText("");
    }
  }

  public void setSearchResults(SearchResults results, int index) {
    // Any new result set clears the preview, whatever index is passed.
    previewHit(null);
  }
}
