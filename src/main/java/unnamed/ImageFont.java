package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text face. The glyph sheet in the pack is blank placeholder art, so the text is drawn
 * with the system font in the colours given to setFont: the selected colour over a one-pixel
 * shadow in the other.
 */
public final class ImageFont
{
    private Font font;
    private int[] colors;
    private int colorIndex;
    private int lineHeight;

    public static ImageFont create(int faces)
    {
        return new ImageFont();
    }

    public void setFont(Font font, int[] colors)
    {
        this.font = font;
        this.colors = colors;
    }

    /**
     * Only the sheet's line height is taken: its glyphs are not drawn.
     */
    public void loadGlyphs(String characters, boolean proportional, InputStream sheet, int[][] glyphs, int glyphHeight, int spacing)
    {
        lineHeight = glyphHeight;
    }

    /**
     * Selects the text colour among the colours given to setFont.
     */
    public void setAlpha(int alpha)
    {
        colorIndex = alpha;
    }

    public int textHeight()
    {
        // The line height is never less than the system font's height, so rows do not overlap.
        return Math.max(lineHeight, font.getHeight());
    }

    public int textWidth(String text)
    {
        return font.stringWidth(text);
    }

    public void drawText(Graphics g, String text, int x, int y)
    {
        g.setFont(font);
        // The shadow uses the next colour, wrapping round the array. With one colour, shadow and
        // text are the same. colorIndex must be a valid index.
        g.setColor(colors[(colorIndex + 1) % colors.length]);
        // The shadow is drawn first, one pixel down and right, so the text covers it.
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(colors[colorIndex]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks the text into lines no wider than width, at spaces and at '\n'.
     */
    public String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // This loop ends only through the break. A trailing '\n' gives one more empty paragraph,
        // which adds no line.
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            StringBuffer line = new StringBuffer();
            int wordStart = 0;
            while (wordStart < paragraph.length())
            {
                int wordEnd = paragraph.indexOf(' ', wordStart);
                String word = paragraph.substring(wordStart, wordEnd < 0 ? paragraph.length() : wordEnd);
                wordStart = wordEnd < 0 ? paragraph.length() : wordEnd + 1;
                // A word wider than width still gets a line of its own and is never split.
                if (line.length() > 0 && font.stringWidth(new StringBuffer(line.toString()).append(" ").append(word).toString()) > width)
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            // An empty paragraph adds no line, so blank lines between paragraphs are dropped.
            if (line.length() > 0)
            {
                lines.addElement(line.toString());
            }
            if (end < 0)
            {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
