/*
 * Builds a FieldSpec, a plain holder of one field's caption, position, size, colors, alignment,
 * type, font and state flags, from one of two sources: parseSpec reads a single ';'-separated
 * string, and loadSpec reads a set of properties named after the field from a SearchHost. Numeric
 * members start at -1 and stay there when their input is absent or not an integer, so -1 reads as
 * unset. Colors pass through Messages.parseColor, and font names become 12-point plain Font
 * objects. The two methods are independent, and each returns a new object.
 */
package com.lanbera.quest.agent;

import java.awt.Color;
import java.awt.Font;
import java.util.StringTokenizer;
import java.util.Vector;

class FieldSpec
{
    // basic label
    String caption = null;

    // dimensions and position
    int width = -1;
    int height = -1;
    int x = -1;
    int y = -1;

    // colors
    Color color;
    Color bgColor;

    // alignment for data and title
    int align = -1;
    int titleAlign = -1;

    /**
     * Set only by loadSpec: 1 for "numeric", 0 for any other given type, and -1 when the property
     * is absent.
     */
    int type = -1;

    /**
     * Kept apart from font, which is always built at size 12; neither method applies this size to
     * the Font.
     */
    int fontSize = -1;
    /**
     * Set only by loadSpec, to 1 for bold, 2 for italic and 0 otherwise, which matches Font's
     * style constants; the font member itself is always built plain, so this value is not applied
     * to it.
     */
    int fontStyle = -1;
    Font font;

    /**
     * loadSpec changes each of these three only on an exact, case-sensitive word: "true" for
     * selected, "false" for the other two; any other text leaves the default.
     */
    boolean selected = false;
    boolean enabled = true;
    boolean visible = true;

    // Fields are separated by ';' in the order
    // x;y;width;height;font;fontsize;color;bgcolor;caption;
    // and a field is only taken when a ';' follows it.
    static FieldSpec parseSpec(String f)
    {
        int flag = FFlag.awtFlag;

        // Returns null for a null string; otherwise it always returns a new FieldSpec, even when
        // no field parses.
        if (f == null)
            return null;

        new Vector();

        // Delimiters are returned as tokens so that empty fields still advance the position
        // counter fc; for "10;;30;" x becomes 10, y is skipped and width becomes 30.
        StringTokenizer st = new StringTokenizer(f, ";", true);
        String tok;
        String field = "";
        FieldSpec fs = new FieldSpec();
        int fc = 0;

        while (st.hasMoreTokens())
        {
            tok = st.nextToken();

            if (tok.equals(";"))
            {
                // fc counts the separators seen so far, so it is the 1-based position of the field
                // that just ended; positions past 9 fall to default and are ignored.
                fc++;
                if (field.length() > 0)
                {
                    // With flag zero each case sets its own member and stops; a non-integer in
                    // positions 1 to 4 or 6 is dropped, leaving that member at -1.
                    switch (fc)
                    {
                        case 1:
                            try
                            {
                                fs.x = Integer.parseInt(field);
                                break;
                            }
                            catch (NumberFormatException e)
                            {
                                if (flag == 0)
                                    break;
                            }
                        case 2:
                            try
                            {
                                fs.y = Integer.parseInt(field);
                                break;
                            }
                            catch (NumberFormatException e)
                            {
                                if (flag == 0)
                                    break;
                            }
                        case 3:
                            try
                            {
                                fs.width = Integer.parseInt(field);
                                break;
                            }
                            catch (NumberFormatException e)
                            {
                                if (flag == 0)
                                    break;
                            }
                        case 4:
                            try
                            {
                                fs.height = Integer.parseInt(field);
                                break;
                            }
                            catch (NumberFormatException e)
                            {
                                if (flag == 0)
                                    break;
                            }
                        case 5:
                            // Only the family name comes from the spec; style is plain and size is
                            // 12, while fontsize is kept in its own member.
                            fs.font = new Font(field, 0, 12);
                            if (flag == 0)
                                break;
                        case 6:
                            try
                            {
                                fs.fontSize = Integer.parseInt(field);
                                break;
                            }
                            catch (NumberFormatException e)
                            {
                                if (flag == 0)
                                    break;
                            }
                        case 7:
                            fs.color = Messages.parseColor(field);
                            if (flag == 0)
                                break;
                        case 8:
                            fs.bgColor = Messages.parseColor(field);
                            if (flag == 0)
                                break;
                        case 9:
                            fs.caption = field;
                            break;
                        default:
                            break;
                    }
                }
                // Reset so that text is taken only from a token after this separator; with flag
                // zero the loop then moves on without storing the ';' itself as field.
                field = "";
                if (flag == 0)
                    continue;
            }
            // A non-separator token becomes the pending field; trailing text with no following ';'
            // is never stored, so "5;7" sets x only.
            field = tok;
            if (flag != 0)
                break;
        }

        return fs;
    }

    /**
     * Reads properties named n plus a suffix, such as n.width, from c; an absent property leaves
     * the member at its default, and the caption comes from n.label or, when that is missing, from
     * n.desc.
     */
    static FieldSpec loadSpec(String n, SearchHost c)
    {
        int flag = FFlag.awtFlag;

        String f = null;
        FieldSpec fs = new FieldSpec();

        f = c.getProperty(n + ".label");
        if (f == null)
            f = c.getProperty(n + ".desc");
        fs.caption = f;

        f = c.getProperty(n + ".width");
        if (f != null)
        {
            try
            {
                // A value that is not an integer is ignored and width stays -1; the same holds for
                // height, x, y and fontsize below.
                fs.width = Integer.parseInt(f);
            }
            catch (NumberFormatException e)
            {
            }
        }

        f = c.getProperty(n + ".height");
        if (f != null)
        {
            try
            {
                fs.height = Integer.parseInt(f);
            }
            catch (NumberFormatException e)
            {
            }
        }

        f = c.getProperty(n + ".x");
        if (f != null)
        {
            try
            {
                fs.x = Integer.parseInt(f);
            }
            catch (NumberFormatException e)
            {
            }
        }

        f = c.getProperty(n + ".y");
        if (f != null)
        {
            try
            {
                fs.y = Integer.parseInt(f);
            }
            catch (NumberFormatException e)
            {
            }
        }

        f = c.getProperty(n + ".color");
        if (f != null)
            fs.color = Messages.parseColor(f);

        f = c.getProperty(n + ".bgcolor");
        if (f != null)
            fs.bgColor = Messages.parseColor(f);

        f = c.getProperty(n + ".align");
        if (f != null)
        {
            // Matching ignores case; with flag zero, "center" gives 2, "right" gives 3, and any
            // other text, "left" included, gives 1. The title alignment below uses the same
            // mapping.
            if (f.equalsIgnoreCase("center") && flag == 0)
                fs.align = 2;
            else if (f.equalsIgnoreCase("right") && flag == 0)
                fs.align = 3;
            else
                fs.align = 1;
        }

        f = c.getProperty(n + ".title_align");
        if (f != null)
        {
            if (f.equalsIgnoreCase("center") && flag == 0)
                fs.titleAlign = 2;
            else if (f.equalsIgnoreCase("right") && flag == 0)
                fs.titleAlign = 3;
            else
                fs.titleAlign = 1;
        }

        f = c.getProperty(n + ".type");
        if (f != null)
        {
            if (f.equalsIgnoreCase("numeric") && flag == 0)
                fs.type = 1;
            else
                fs.type = 0;
        }

        f = c.getProperty(n + ".fontsize");
        if (f != null)
        {
            try
            {
                fs.fontSize = Integer.parseInt(f);
            }
            catch (NumberFormatException e)
            {
            }
        }

        f = c.getProperty(n + ".fontstyle");
        if (f != null)
        {
            if (f.equalsIgnoreCase("bold") && flag == 0)
                fs.fontStyle = 1;
            else if (f.equalsIgnoreCase("italic") && flag == 0)
                fs.fontStyle = 2;
            else
                fs.fontStyle = 0;
        }

        f = c.getProperty(n + ".font");
        // Builds the same 12-point plain font as parseSpec; fontsize and fontstyle are stored
        // separately and are not applied here.
        if (f != null)
            fs.font = new Font(f, 0, 12);

        f = c.getProperty(n + ".selected");
        if (f != null)
            if (f.equals("true"))
                fs.selected = true;

        f = c.getProperty(n + ".enabled");
        if (f != null)
            if (f.equals("false"))
                fs.enabled = false;

        f = c.getProperty(n + ".visible");
        if (f != null)
            if (f.equals("false"))
                fs.visible = false;

        return fs;
    }
}
