/*
 * Rebuilds the results table's tooltip whenever the mouse moves, using the hit under the pointer.
 * The view row under the pointer becomes a model row through the panel's sorted model and is
 * offset by the page's first hit index. That hit's expanded template is wrapped in an HTML table.
 * Without results the tooltip is cleared; without a configured format it is left as it was.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.search.Hit;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Enumeration;

class ResultsTableMouseMotionListener extends MouseMotionAdapter {

    final SearchResultsTablePanel panel;

    ResultsTableMouseMotionListener(SearchResultsTablePanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Without hits there is no tooltip.
        if ((panel.results == null) || (panel.results.getCount() == 0)) {
            panel.table.setToolTipText(null);

        } else {
            String displayFormat = panel.properties.getProperty("tableSearchResults.toolTipFormat");

            if (displayFormat != null) {
                int mrow = panel.sortedModel.getModelRow(
                        panel.table.rowAtPoint(e.getPoint()));
                // Model rows count from zero within the page while hit indexes are absolute: with
                // start 20, model row 3 is hit 23.
                int startRow = panel.results.getStart();
                Hit hit = panel.results.getHit(mrow + startRow);

                StringBuffer buff = new StringBuffer("<html><table>");

                // The format "*" builds one table row per field with a non-empty value, skipping
                // names starting with @, # or % and the lastmod field; the built rows then pass
                // through expandTemplate like any configured format.
                if (displayFormat.equals("*")) {
                    StringBuffer rows = new StringBuffer();
                    Enumeration e2 = hit.getFieldNames();
                    while (e2.hasMoreElements()) {
                        String name = (String) e2.nextElement();
                        if (name.startsWith("@")) {

                        } else if (name.startsWith("#")) {

                        } else if (name.startsWith("%")) {

                        } else if (name.equals("lastmod")) {

                        } else {
                            String value = hit.getValue(name);
                            if ((value == null) || (value.length() == 0)) {

                            } else {
                                rows.append("<tr><td valign=\"top\">").
                                        append(name).append("</td>");
                                rows.append("<td valign=\"top\">").
                                        append(value).append("</td></tr>");
                            }
                        }
                    }

                    displayFormat = rows.toString();
                }

                buff.append(hit.expandTemplate(displayFormat));

                buff.append("</table></html>");

                panel.table.setToolTipText(buff.toString());
            }
        }
    }
}
