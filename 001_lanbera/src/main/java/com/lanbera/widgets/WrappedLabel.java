package com.lanbera.widgets;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A label which auto-wraps its text.  If the text contains any newline
 * characters, they will be honored.
 */
public class WrappedLabel extends Canvas {
    /**
     * Alignment value for the default, which aligns to the left
     */
    public static final int ALIGN_LEFT = 0;
    /**
     * Alignment value for centering the text
     */
    public static final int ALIGN_CENTER = 1;
    /**
     * Alignment value for aligning to the right
     */
    public static final int ALIGN_RIGHT = 2;

    /**
     * An array of strings, one for each line after wrapping.
     */
    protected String[] lines;

    /**
     * Number of components in lines.
     */
    protected int lineCount;

    /**
     * Margin in pixels, on the left and right.
     */
    protected int marginX;

    /**
     * Margin in pixels, on the top and bottom.
     */
    protected int marginY;

    /**
     * The height of a line of text in pixels.
     */
    protected int lineHeight;

    /**
     * The ascent above the baseline for this font.
     */
    protected int ascent;

    /**
     * An array of the widths, in pixels, of each line of text.
     */
    protected int[] lineWidths;

    /**
     * The maximum width, in pixels, of any line of text.
     */
    protected int maxWidth;

    /**
     * The alignment as governed by ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT.
     * Default is ALIGN_LEFT.
     */
    protected int alignment = ALIGN_LEFT;

    /**
     * The minimum number of lines that should be reported.
     */
    protected int minLines = 1;

    /**
     * The most recent text given for wrapping, kept so it can be wrapped once a font exists.
     */
    private String pendingText;

    /**
     * Constructs the label with the given margins and alignment.
     *
     * @param text      A string of characters to be wrapped, if required.
     *                  The string may contain newline characters.
     * @param marginX   The X (horizontal) margin, in pixels.
     * @param marginY   The Y (vertical) margin, in pixels.
     * @param alignment ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT
     */
    public WrappedLabel(String text, int marginX, int marginY, int alignment) {
        super();
        // wrapText runs before the margins below are assigned, so any wrapping done here sees
        // marginX as 0. If no font or metrics are available yet, it returns early, leaving lines
        // null and lineCount 0.
        wrapText(text);
        this.marginX = marginX;
        this.marginY = marginY;
        this.alignment = alignment;
    }

    /**
     * Constructs the label with left alignment.
     *
     * @param text    A string of characters to be wrapped, if required.
     *                The string may contain newline characters.
     * @param marginX The X (horizontal) margin, in pixels.
     * @param marginY The Y (vertical) margin, in pixels.
     */
    public WrappedLabel(String text, int marginX, int marginY) {
        this(text, marginX, marginY, ALIGN_LEFT);
    }

    /**
     * Constructs a new wrapped label with a 2-pixel border on each side.
     *
     * @param text      A string of characters to be wrapped, if required.
     *                  The string may contain newline characters.
     * @param alignment ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT
     */
    public WrappedLabel(String text, int alignment) {
        this(text, 2, 2, alignment);
    }

    /**
     * Constructs a new wrapped label with a 2-pixel border on each side.
     * The text is aligned to the left.
     *
     * @param text A string of characters to be wrapped, if required.
     *             The string may contain newline characters.
     */
    public WrappedLabel(String text) {
        this(text, 2, 2, ALIGN_LEFT);
    }

    /**
     * Constructs a new wrapped label with a single space as text, a 2-pixel
     * border on each side, and left alignment.
     */
    public WrappedLabel() {
        this(" ", 2, 2, ALIGN_LEFT);
    }

    /**
     * Sets the text of this label to a new value, wrapping it as necessary.
     * If the string is null, the label will be cleared.
     *
     * @param text A string of characters to be wrapped, if required.
     *             The string may contain newline characters.
     */
    protected void wrapText(String text) {
        // Null text is treated as empty. Empty text takes the space path and produces one empty
        // line.
        pendingText = text;
        if (text == null)
            text = "";

        Font font = getFont();
        if (font == null)
            return;

        FontMetrics fm = getFontMetrics(font);
        if (fm == null)
            return;

        // Explicit newlines take priority: the lines are used as given and are not wrapped to the
        // width.
        if (text.indexOf("\n") != -1) {
            // StringTokenizer skips empty tokens, so consecutive newlines give no blank line:
            // "a\n\nb" yields two lines.
            StringTokenizer tokenizer = new StringTokenizer(text, "\n");
            lineCount = tokenizer.countTokens();
            lines = new String[lineCount];
            // The widths are filled in later by measure(), not here.
            lineWidths = new int[lineCount];
            for (int a = 0; a < lineCount; ++a) {
                lines[a] = tokenizer.nextToken();
            }   // for a
        }   // if at least one newline exists
        else {
            // This local shadows the maxWidth field. It is the width left for text, e.g. width 100
            // with marginX 2 gives 96. Before the component is sized it is zero or negative, so
            // every word starts a new line.
            int maxWidth = (size().width - (marginX * 2));

            Vector lineList = new Vector();

            String curLine = "";
            lineCount = 0;
            // Returning delimiters makes each space its own token, so runs of spaces are kept
            // inside a line.
            StringTokenizer tokenizer = new StringTokenizer(text, " ", true);
            while (tokenizer.hasMoreTokens()) {
                String word = tokenizer.nextToken();
                boolean isSpace = word.equals(" ");
                if (!isSpace) {
                    String tempLine = curLine + word;
                    int wordWidth = fm.stringWidth(tempLine);
                    // The pending line is emitted unless it is empty, even when it ends with spaces.
                    // The word that overflowed starts the next line and is never split, so a word
                    // wider than maxWidth still gets a line of its own.
                    if (wordWidth > maxWidth && curLine.length() > 0) {
                        lineList.addElement(curLine);
                        curLine = word;
                    }   // if we're going to exceed the width
                    else curLine = tempLine;
                }   // if it's a word
                else
                    curLine += word;
            }   // while

            // The last line is always added, so this path yields at least one line.
            lineList.addElement(curLine);
            lineCount = lineList.size();

            lines = new String[lineCount];
            lineWidths = new int[lineCount];

            for (int a = 0; a < lineCount; ++a)
                lines[a] = (String) lineList.elementAt(a);
        }   // else no newline
    }   // wrapText

    /**
     * Measures the font and determines the maximum line width.
     */
    protected void measure() {
        Font font = getFont();
        if (font == null)
            return;

        FontMetrics fm = getFontMetrics(font);
        if (fm == null)
            return;

        // Must run after wrapText, since it fills lineWidths up to lineCount. lineWidths[a] always
        // pairs with lines[a].
        lineHeight = fm.getHeight();
        ascent = fm.getAscent();
        // Reset so that a shorter text can shrink the reported width.
        maxWidth = 0;

        for (int a = 0; a < lineCount; ++a) {
            lineWidths[a] = fm.stringWidth(lines[a]);
            if (lineWidths[a] > maxWidth)
                maxWidth = lineWidths[a];
        }   // for a
    }   // measure

    /**
     * Sets the minimum number of lines that the preferred and minimum
     * methods should report.
     */
    public void setMinLines(int min) {
        this.minLines = min;
    }

    /**
     * Sets the text of this label to a new value, wrapping it as necessary.
     * If the string is null, the label will be cleared.
     *
     * @param text A string of characters to be wrapped, if required.
     *             The string may contain newline characters.
     */
    public void setText(String text) {
        wrapText(text);
        // Order matters: wrapping sets lines and lineCount, measuring derives lineWidths and
        // maxWidth from them, and only then is the label repainted.
        measure();
        repaint();
    }   // setText

    /**
     * Sets the font used by this label.
     */
    public void setFont(Font font) {
        super.setFont(font);
        // Widths are remeasured for the new font, but the existing line breaks are kept.
        measure();
        repaint();
    }   // setFont

    /**
     * Sets the foreground color used by this label.
     */
    public void setForeground(Color color) {
        super.setForeground(color);
        repaint();
    }   // setForeground

    /**
     * Forces the alignment to one of ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
     *
     * @param alignment The alignment.  Valid values are ALIGN_LEFT, ALIGN_CENTER
     *                  and ALIGN_RIGHT.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        repaint();
    }   // setAlignment

    /**
     * Sets the X (horizontal) margin, in pixels.
     */
    public void setMarginX(int marginX) {
        this.marginX = marginX;
        repaint();
    }   // setMarginX

    /**
     * Sets the Y (vertical) margin, in pixels.
     */
    public void setMarginY(int marginY) {
        this.marginY = marginY;
        repaint();
    }   // setMarginY

    /**
     * Retrieves the alignment of this label.
     */
    public int getAlignment() {
        return alignment;
    }   // getAlignment

    /**
     * Retrieves the X (horizontal) margin, in pixels.
     */
    public int getMarginX() {
        return marginX;
    }   // getMarginX

    /**
     * Retrieves the Y (vertical) margin, in pixels.
     */
    public int getMarginY() {
        return marginY;
    }   // getMarginY

    /**
     * Creates the peer and measures the text.
     */
    public void addNotify() {
        super.addNotify();
        if (lines == null)
            wrapText(pendingText);
        // Measured after the peer exists, so the metrics are those of the displayed component.
        measure();
    }   // addNotify

    /**
     * Retrieves the preferred size of this label, which is its minimum size.
     */
    public Dimension preferredSize() {
        return minimumSize();
    }   // preferredSize

    /**
     * Retrieves the minimum size of this label.
     */
    public Dimension minimumSize() {
        // The height counts at least minLines lines. For example, 2 lines with minLines 3,
        // lineHeight 15 and marginY 2 give 3*15 + 4 = 49.
        int line = lineCount < minLines ? minLines : lineCount;
        return new Dimension(maxWidth + (marginX * 2),
                line * lineHeight + (marginY * 2));
    }   // minimumSize

    /**
     * Paints the component.
     *
     * @param gr The graphics context.
     */
    public void paint(Graphics gr) {
        Dimension dim = size();
        // The first baseline is at marginY plus the ascent and each later one is a lineHeight
        // lower.
        int y = marginY + ascent;

        for (int a = 0; a < lineCount; ++a) {
            int x = marginX;
            switch (alignment) {
                case ALIGN_LEFT:
                    x = marginX;
                    break;
                case ALIGN_CENTER:
                // Any unrecognized alignment value falls into this centering branch. Centering
                // ignores marginX: width 100 and a 60-pixel line give x = 20.
                default:
                    x = (dim.width - lineWidths[a]) / 2;
                    break;
                case ALIGN_RIGHT:
                    // For example, width 100, marginX 2 and a 60-pixel line give x = 38.
                    x = dim.width - marginX - lineWidths[a];
                    break;
            }   // switch

            gr.drawString(lines[a], x, y);
            y += lineHeight;
        }   // for a
    }	//	paint
}	//	WrappedLabel
