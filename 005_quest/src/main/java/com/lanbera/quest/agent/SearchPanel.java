/*
 * Assembles the main search panel from a component list named in properties and routes calls
 * between the provider and those components. init creates each listed class by reflection and
 * gives SearchPanelComponents their own prefixed properties and the provider. It stacks every AWT
 * component in one GridBagLayout column. Query-edit calls go to the last listed QueryEditComponent
 * and collection calls to the last CollectionChoiceComponent, while results and previews are
 * broadcast to every matching component in list order. The constructor stores a fixed document in
 * SampledSearcher's static sampleCache.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PrefixedPropertySource;
import com.lanbera.quest.PropertySource;
import com.lanbera.quest.Document;
import com.lanbera.quest.DocField;
import com.lanbera.quest.FieldIndexMode;
import com.lanbera.quest.FieldStorage;
import com.lanbera.quest.search.CollectionEntry;
import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SampledSearcher;
import com.lanbera.quest.search.SearchResults;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Main panel in Search Agent application. Contains other components which has to
 * be specified in the properties file.
 */

public class SearchPanel extends JPanel implements CollectionChoiceComponent,
        HitPreviewComponent, QueryEditComponent, ResultsBrowserComponent {

    protected SearchProviderComponent provider;

    /**
     * Last listed component implementing CollectionChoiceComponent, or null when there is none; in
     * that case getSelectedCollections falls back to collectionNames.
     */
    protected CollectionChoiceComponent collectionChoice;

    /**
     * Last listed QueryEditComponent; the four query methods delegate to it directly, so they need
     * init to have found one.
     */
    protected QueryEditComponent queryEdit;

    protected List components = new ArrayList();

    protected JLabel poweredByLabel = new JLabel();

    /**
     * Names of all available collections, reported as the selection when no chooser exists.
     */
    private String[] collectionNames;

    /* Document shown in place of hits when the index has expired */

    public SearchPanel() {

        // The document holds uri, title and description fields, each stored and indexed; because
        // sampleCache is static, each new SearchPanel replaces it.
        Document doc = new Document();
        doc.add(new DocField("uri", "http://www.examplesoft.example",
                FieldStorage.STORED,
                FieldIndexMode.INDEXED));

        doc.add(new DocField("title", "Index has expired!",
                FieldStorage.STORED,
                FieldIndexMode.INDEXED));

        doc.add(new DocField("description",
                "Index you're using has been created with trial version of ExampleSoft QuestAgent.",
                FieldStorage.STORED,
                FieldIndexMode.INDEXED));

        SampledSearcher.sampleCache = doc;
    }

    public void init(PropertySource properties,
                     SearchProviderComponent provider) {
        this.provider = provider;

        setName("searchPanel");
        QAgentUtil.applyProperties(this, properties);

        setLayout(new GridBagLayout());

        int row = 0;

        // componentList names the property holding the list, defaulting to "components"; the list
        // is split on commas and spaces, so "query, results" yields query and results.
        String componentKey = properties.getProperty("componentList", "components");
        StringTokenizer st = new StringTokenizer(properties.getProperty(
                componentKey, ""), ", ");

        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            String key = name + ".class";
            String className = properties.getProperty(key);
            // Each listed name needs a <name>.class property. A missing property, or a class that
            // cannot be created with its no-argument constructor, stops init with a
            // RuntimeException.
            if (className == null)
                throw new RuntimeException("Property missing: " + key);

            Object component = null;

            try {
                component = Class.forName(className).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            if (component instanceof Component) {
                ((Component) component).setName(name);
            }

            // Only SearchPanelComponents are initialised, before being laid out, with properties
            // seen under the prefix <name>.params. Other components are placed in the layout but
            // never receive results or previews.
            if (component instanceof SearchPanelComponent) {
                SearchPanelComponent componentPanel = (SearchPanelComponent) component;
                componentPanel.init(new PrefixedPropertySource(properties,
                        name + ".params"), provider);
                components.add(componentPanel);

                if (componentPanel instanceof CollectionChoiceComponent)
                    collectionChoice = (CollectionChoiceComponent) componentPanel;

                if (componentPanel instanceof QueryEditComponent)
                    queryEdit = (QueryEditComponent) componentPanel;
            }

            // Each component takes the next grid row at full width; fill defaults to horizontal,
            // and <name>.fill=both also gives vertical weight 1.0 so the row takes spare height.
            if (component instanceof Component) {
                Component comp = (Component) component;
                int fill = GridBagConstraints.HORIZONTAL;
                String fillStr = properties.getProperty(name + ".fill");
                if ("both".equalsIgnoreCase(fillStr)) {
                    fill = GridBagConstraints.BOTH;
                }
                add(comp, new GridBagConstraints(0, row++, 1, 1, 1.0,
                        fill == GridBagConstraints.BOTH ? 1.0 : 0.0,
                        GridBagConstraints.CENTER, fill, new Insets(5, 5, 0, 5), 0, 0));
            }
        }

        // The footer label is added unless the stl property exists and six of its first twelve
        // bytes equal fixed values.
        boolean suppressUntilStlNotChanged = true;

        String stl = properties.getProperty("stl");

        if (stl != null) {
            byte[] bytes = new byte[12];
            stl.getBytes(0, 12, bytes, 0);

            if ((bytes[2] == 76) && (bytes[6] == 82) &&
                    (bytes[9] == 48) && (bytes[10] == 55) &&
                    (bytes[8] == 67) && (bytes[5] == 81))
                suppressUntilStlNotChanged = false;
        }

        if (suppressUntilStlNotChanged) {
            poweredByLabel.setText(
                    " Search technology by ExampleSoft. http://www.examplesoft.example");

            // The label keeps its font name and style at 10 points; with no font it is left
            // unchanged.
            if ((poweredByLabel.getFont() != null)) {
                Font font = new Font(
                        poweredByLabel.getFont().getName(),
                        poweredByLabel.getFont().getStyle(),
                        10);
                poweredByLabel.setFont(font);
            }

            add(poweredByLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }
    }

    public void setAvailableCollections(CollectionEntry[] collections) {
        // The chooser, when present, receives the entries; the names are kept either way for
        // getSelectedCollections.
        if (collectionChoice != null)
            collectionChoice.setAvailableCollections(collections);

        ArrayList list = new ArrayList();
        for (int i = 0; i < collections.length; i++) {
            list.add(collections[i].getName());
        }
        collectionNames = (String[]) list.toArray(new String[0]);
    }

    public void setSelectedCollections(String[] collections) {
        if (collectionChoice != null)
            collectionChoice.setSelectedCollections(collections);
    }

    /**
     * Without a chooser every available collection counts as selected; before
     * setAvailableCollections is called this returns null.
     */
    public String[] getSelectedCollections() {
        if (collectionChoice != null)
            return collectionChoice.getSelectedCollections();
        return collectionNames;
    }

    public String getDefaultField() {
        return queryEdit.getDefaultField();
    }

    public String getQueryString() {
        return queryEdit.getQueryString();
    }

    public void setDefaultField(String fieldName) {
        queryEdit.setDefaultField(fieldName);
    }

    public void setQueryString(String queryString) {
        queryEdit.setQueryString(queryString);
    }

    public void setSearchResults(SearchResults queryResults, int fieldCode) {
        Iterator it = components.iterator();
        while (it.hasNext()) {
            Object comp = it.next();
            if (comp instanceof ResultsBrowserComponent) {
                ((ResultsBrowserComponent) comp).setSearchResults(
                        queryResults, fieldCode);
            }
        }
    }

    public void previewHit(Hit h) {
        if (h == null)
            return;

        Iterator it = components.iterator();
        while (it.hasNext()) {
            Object comp = it.next();
            if (comp instanceof HitPreviewComponent) {
                ((HitPreviewComponent) comp).previewHit(h);
            }
        }
    }

}
