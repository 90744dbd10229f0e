/*
 * On every mouse move over the results list, builds an HTML table tooltip for the hit under the
 * pointer from toolTipFormat. The tooltip is cleared when there are no results and left unchanged
 * when toolTipFormat is null. The format "*" is replaced by one row per listed field; any other
 * format is used as it stands. Both pass through the hit's expandTemplate.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.search.Hit;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Enumeration;

/**
 * Sets the results list's tooltip to the fields of the hit under the mouse.
 */

class ResultsTooltipListener extends MouseMotionAdapter {
    final SearchResultsPanel panel;

    ResultsTooltipListener(SearchResultsPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void mouseMoved(MouseEvent mousemoved) {
        if ((panel.results == null) || panel.results.getCount() == 0) {
            panel.list.setToolTipText(null);
            return;
        }
        if (panel.toolTipFormat != null) {
            int start = panel.results.getStart();
            // locationToIndex gives the row nearest the point, counted from the top of the page,
            // so adding start gives the absolute hit index.
            int selected = panel.list.locationToIndex(mousemoved.getPoint());
            Hit hit = panel.results.getHit(selected + start);
            StringBuffer htmlBuffer = new StringBuffer("<html><table>");
            String format = panel.toolTipFormat;
            // "*" lists every non-internal field of the hit
            if (format.equals("*")) {
                StringBuffer rows = new StringBuffer();
                Enumeration fieldNames = hit.getFieldNames();
                for (; fieldNames.hasMoreElements(); ) {
                    String name = (String) fieldNames.nextElement();
                    if (name.startsWith("@") || name.startsWith("#")
                            || name.startsWith("%") || name.equals("timestamp")
                            || name.equals("modified")) {
                        continue;
                    }
                    String value = hit.getValue(name);
                    if (value == null || value.length() == 0) {
                        continue;
                    }
                    rows.append("<tr><td valign=\"top\">").append(name).append("</td>");
                    rows.append("<td valign=\"top\">").append(value).append("</td></tr>");
                }
                // The rows of this hit stand in for the format; toolTipFormat keeps "*".
                format = rows.toString();
            }
            // The tooltip is rebuilt from scratch on every move, and the html wrapper makes Swing
            // render it as HTML.
            htmlBuffer.append(hit.expandTemplate(format));
            htmlBuffer.append("</table></html>");
            panel.list.setToolTipText(htmlBuffer.toString());
        }
    }
}
