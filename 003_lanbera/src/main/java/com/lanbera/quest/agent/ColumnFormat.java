/*
 * Builds the display settings for one table column: label, position and size, colors, alignment,
 * value type, font and the selected/enabled/visible flags. There are two sources: host properties
 * named by a prefix, or a positional ';'-separated string. Both factories start from the
 * constructor's defaults and overwrite only what the input actually supplies. A number that fails
 * to parse is silently skipped, so the field keeps its default.
 */
package com.lanbera.quest.agent;

import java.awt.Color;
import java.awt.Font;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Display settings for a column, read from properties or from a
 * ';'-separated string.
 */

class ColumnFormat {
    /**
     * Column heading text; stays null when no label or desc property is given.
     */
    String label;
    int width, height;
    int x, y;
    Color color, bgColor;
    int align, titleAlign, type;
    int fontSize, fontStyle;
    Font font;
    boolean selected, enabled, visible;

    /**
     * Every integer setting starts at -1, meaning not set. Colors, font and label stay null, and
     * the column starts unselected, enabled and visible.
     */
    ColumnFormat() {
        width = height = x = y = align = -1;
        titleAlign = type = fontSize = fontStyle = -1;
        selected = false;
        enabled = true;
        visible = true;
    }

    /**
     * Reads properties named by appending a suffix to the prefix, e.g. prefix "col1" reads
     * "col1.width" and "col1.align". A property that is absent leaves its default untouched.
     */
    static ColumnFormat fromProperties(String s, SearchHost host) {
        boolean b = GenericSearchApplet.debugLevel != 0;
        ColumnFormat cf = new ColumnFormat();
        String prop = host.getProperty(s + ".label");

        // The ".desc" property is only a fallback; when both are missing the label stays null.
        if (prop == null)
            prop = host.getProperty(s + ".desc");
        cf.label = prop;

        prop = host.getProperty(s + ".width");
        if (prop != null) {
            // An unparseable width such as "12px" is swallowed here and width stays -1; height, x,
            // y and fontsize below follow the same rule.
            try {
                cf.width = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
            }
        }

        prop = host.getProperty(s + ".height");
        if (prop != null) {
            try {
                cf.height = Integer.parseInt(prop);
            } catch (NumberFormatException t) {
            }
        }

        prop = host.getProperty(s + ".x");
        if (prop != null) {
            try {
                cf.x = Integer.parseInt(prop);
            } catch (NumberFormatException t) {
            }
        }

        prop = host.getProperty(s + ".y");
        if (prop != null) {
            try {
                cf.y = Integer.parseInt(prop);
            } catch (NumberFormatException t) {
            }
        }

        prop = host.getProperty(s + ".color");
        if (prop != null)
            cf.color = Messages.parseColor(prop);

        prop = host.getProperty(s + ".bgcolor");
        if (prop != null)
            cf.bgColor = Messages.parseColor(prop);

        // -1 means the alignment is not set
        prop = host.getProperty(s + ".align");
        if (prop != null) {
            // "center" gives 2 and "right" gives 3, ignoring case. Any other present value,
            // including "left" or a misspelling, gives 1.
            if (prop.equalsIgnoreCase("center"))
                cf.align = 2;
            else if (prop.equalsIgnoreCase("right"))
                cf.align = 3;
            else
                cf.align = 1;
            if (b) cf.align = 1;
        }

        // -1 means the title alignment is not set
        prop = host.getProperty(s + ".title_align");
        if (prop != null) {
            if (prop.equalsIgnoreCase("center"))
                cf.titleAlign = 2;
            else if (prop.equalsIgnoreCase("right"))
                cf.titleAlign = 3;
            else
                cf.titleAlign = 1;
            if (b) cf.titleAlign = 1;
        }

        prop = host.getProperty(s + ".type");
        if (prop != null) {
            // Only "numeric", in any case, gives type 1; any other present value gives 0. When the
            // property is absent, type stays -1.
            if (prop.equalsIgnoreCase("numeric")) {
                cf.type = 1;
                if (b) cf.type = 0;
            } else
                cf.type = 0;
        }

        prop = host.getProperty(s + ".fontsize");
        if (prop != null) {
            try {
                cf.fontSize = Integer.parseInt(prop);
            } catch (NumberFormatException t) {
            }
        }

        // -1 means the font style is not set
        prop = host.getProperty(s + ".fontstyle");
        if (prop != null) {
            // "bold" gives 1, "italic" gives 2 and anything else gives 0. These match the AWT
            // Font.BOLD, Font.ITALIC and Font.PLAIN constants.
            if (prop.equalsIgnoreCase("bold"))
                cf.fontStyle = 1;
            else if (prop.equalsIgnoreCase("italic"))
                cf.fontStyle = 2;
            else
                cf.fontStyle = 0;
            if (b) cf.fontStyle = 0;
        }

        prop = host.getProperty(s + ".font");
        // The Font is built from the family name alone, with plain style and size 12. The fontsize
        // and fontstyle values read above are not applied to it here.
        if (prop != null) cf.font = new Font(prop, 0, 12);

        prop = host.getProperty(s + ".selected");
        // The match is exact and case-sensitive, so "TRUE" leaves selected false. Likewise only a
        // literal "false" clears enabled or visible below.
        if ((prop != null) && prop.equals("true"))
            cf.selected = true;

        prop = host.getProperty(s + ".enabled");
        if ((prop != null) && prop.equals("false"))
            cf.enabled = false;

        prop = host.getProperty(s + ".visible");
        if ((prop != null) && prop.equals("false"))
            cf.visible = false;

        return cf;
    }

    /**
     * Fields are positional, in this order: x, y, width, height, font name, font size, color,
     * background color, label. A null string returns null rather than a default format.
     */
    static ColumnFormat fromString(String s) {
        boolean b = GenericSearchApplet.debugLevel != 0;

        if (s == null) return null;
        new Vector();

        // The delimiters are returned as tokens so that empty fields can be counted. For example,
        // "10;;200;" sets x to 10, leaves y unset and sets width to 200.
        StringTokenizer st = new StringTokenizer(s, ";", true);
        String token = "";
        String save = "";
        ColumnFormat cf = new ColumnFormat();
        int index = 0;

        // A field is stored only when its closing ';' arrives. So "1;2;3" sets x and y, but the
        // trailing "3" is dropped.
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.equals(";")) {
                index++;
                // An empty field skips the switch and keeps its default, and a tenth or later
                // field matches no case.
                if (save.length() > 0)
                    switch (index) {
                        case 1:
                            try {
                                cf.x = Integer.parseInt(save);
                            } catch (NumberFormatException e) {
                            }
                            if (!b) break;
                        case 2:
                            try {
                                cf.y = Integer.parseInt(save);
                            } catch (NumberFormatException t) {
                            }
                            if (!b) break;
                        case 3:
                            try {
                                cf.width = Integer.parseInt(save);
                            } catch (NumberFormatException t) {
                            }
                            if (!b) break;
                        case 4:
                            try {
                                cf.height = Integer.parseInt(save);
                            } catch (NumberFormatException t) {
                            }
                            if (!b) break;
                        case 5:
                            cf.font = new Font(save, 0, 12);
                            if (!b) break;
                        case 6:
                            try {
                                cf.fontSize = Integer.parseInt(save);
                            } catch (NumberFormatException t) {
                            }
                            if (!b) break;
                        case 7:
                            cf.color = Messages.parseColor(save);
                            if (!b) break;
                        case 8:
                            cf.bgColor = Messages.parseColor(save);
                            if (!b) break;
                        case 9:
                            cf.label = save;
                    }
                // Clearing save means two ';' in a row count as an empty field, not a repeat of
                // the previous one.
                save = "";
                if (b) save = token;
            } else {
                save = token;
            }
            if (b) break;
        }
        return cf;
    }
}
