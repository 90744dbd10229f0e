package com.lanbera.quest.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbera.quest.FileStore;
import com.lanbera.quest.LayeredProperties;
import com.lanbera.quest.search.CollectionSearcher;
import com.lanbera.quest.search.SearchRegistry;
import com.lanbera.quest.search.SearchResults;
import com.lanbera.quest.search.SimpleSearchQuery;
import com.lanbera.quest.store.DirectoryFactory;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The rules the search window rests on: how the fielded panel builds its query, and the paging
 * arithmetic of PagingResultsPanel. Needs a display.
 */
public class AgentPanelRulesTest {

    /** Provider that records the searches the panels ask for. */
    static class RecordingProvider implements SearchProviderComponent {
        List calls = new ArrayList();

        public void search(int startHit, boolean newQuery) {
            calls.add(startHit + (newQuery ? " new" : " page"));
        }

        public void selectHit(int absHit) {
        }

        public void showHit(int absHit) {
        }
    }

    static LayeredProperties settings(String text) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(text));
        return new LayeredProperties(p);
    }

    @Test
    public void fieldedRowsGiveRelationPrefixesAndSkipEmptyText() throws Exception {
        RecordingProvider provider = new RecordingProvider();
        FieldedSearchPanel f = new FieldedSearchPanel();
        new JPanel().add(f);
        f.init(settings("comboBoxFields.fieldOrder=body,title\n"
                + "comboBoxFields.field.body.desc=Text\ncomboBoxFields.field.title.desc=Title\n"
                + "comboBoxRelation.contains=contains\ncomboBoxRelation.containsNot=not\n"
                + "comboBoxRelation.mayContain=may\n"), provider);
        f.moreButton.doClick();
        f.moreButton.doClick();
        f.moreButton.doClick();
        f.queryField.setText("a b");
        // Row 2: title, does not contain; row 3: body, may contain; row 4: title with no text.
        ((JComboBox) f.getComponent(4)).setSelectedIndex(1);
        ((JComboBox) f.getComponent(5)).setSelectedIndex(1);
        ((JTextField) f.getComponent(6)).setText("x");
        ((JComboBox) f.getComponent(8)).setSelectedIndex(2);
        ((JTextField) f.getComponent(9)).setText("y");
        ((JComboBox) f.getComponent(10)).setSelectedIndex(1);
        assertEquals("+body:(a b) -title:(x) body:(y) ", f.getQueryString());

        f.queryField.setText("");
        assertEquals("-title:(x) body:(y) ", f.getQueryString());

        // Setting the query string, Enter in a field and Find each start a new search.
        f.setQueryString("z");
        assertEquals("+body:(z) -title:(x) body:(y) ", f.getQueryString());
        f.queryField.getKeyListeners()[0].keyPressed(
                new KeyEvent(f.queryField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        f.findButton.doClick();
        assertEquals("[1 new, 1 new, 1 new]", provider.calls.toString());
    }

    @Test
    public void pagingArithmetic() throws Exception {
        File site = SearchWindowTest.site();
        final File base = new File(site, "index");
        CollectionSearcher searcher = (CollectionSearcher) SearchRegistry.create(
                settings("collections=docs news\ncollection.docs.index=docs\ncollection.news.index=news\n"),
                new DirectoryFactory() {
                    public FileStore getDirectory(String path, boolean create) {
                        return FileStore.open(new File(base, path));
                    }
                }, false);
        searcher.reload();

        RecordingProvider provider = new RecordingProvider();
        PagingResultsPanel p = new PagingResultsPanel();
        new JPanel().add(p);
        p.init(settings(""), provider);

        // 25 hits, 10 a page: the last page is short.
        p.setSearchResults(search(searcher, "docs", "travel", 21, 10), 10);
        assertEquals("Results 21-25 of 25", p.messageLabel.getText());
        assertEquals(3, p.pageCombo.getItemCount());
        assertEquals(3, p.currentPage);
        assertFalse(p.nextButton.isEnabled());
        assertTrue(p.previousButton.isEnabled());
        p.nextButton.setEnabled(true);
        p.nextButton.doClick();
        assertEquals(0, provider.calls.size());
        p.previousButton.doClick();
        assertEquals("11 page", provider.calls.get(0));

        // 30 hits, 10 a page: exactly three pages.
        provider.calls.clear();
        p.setSearchResults(search(searcher, "docs news", "travel", 11, 10), 10);
        assertEquals("Results 11-20 of 30", p.messageLabel.getText());
        assertEquals(3, p.pageCombo.getItemCount());
        assertEquals(2, p.currentPage);
        p.nextButton.doClick();
        assertEquals("21 page", provider.calls.get(0));

        // 25 hits, 7 a page: hit 8 starts page 2 of 4.
        provider.calls.clear();
        p.setSearchResults(search(searcher, "docs", "travel", 8, 7), 7);
        assertEquals("Results 8-14 of 25", p.messageLabel.getText());
        assertEquals(4, p.pageCombo.getItemCount());
        assertEquals(2, p.currentPage);

        // A typed page beyond the last, below the first, or no number, puts the combo back on the
        // current page (whose listener may reload that page) and loads no other.
        JTextField page = (JTextField) p.pageCombo.getEditor().getEditorComponent();
        page.setText("9");
        page.postActionEvent();
        page.setText("0");
        page.postActionEvent();
        page.setText("x");
        page.postActionEvent();
        for (int i = 0; i < provider.calls.size(); i++)
            assertEquals("8 page", provider.calls.get(i));
        assertEquals(new Integer(2), p.pageCombo.getSelectedItem());
        provider.calls.clear();
        page.setText("4");
        page.postActionEvent();
        assertEquals("22 page", provider.calls.get(0));

        p.setSearchResults(search(searcher, "docs", "nosuchword", 1, 10), 10);
        assertEquals("Nothing found.", p.messageLabel.getText());
        assertFalse(p.nextButton.isEnabled());
        assertFalse(p.previousButton.isEnabled());
        searcher.close();
    }

    private static SearchResults search(CollectionSearcher searcher, String collections, String text,
                                        int start, int pageSize) {
        SimpleSearchQuery q = new SimpleSearchQuery(collections.split(" "), text, "body", null);
        q.setPage(start);
        q.setPageSize(pageSize);
        return searcher.search(q, null);
    }
}
