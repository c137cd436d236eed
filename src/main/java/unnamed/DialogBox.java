package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel that shows wrapped text, a list to pick from or a table of rows, scrolled with the up
 * and down keys (-1, -2). An area {x, y, width, height} is where the content goes; the box is
 * drawn a margin around it.
 */
public final class DialogBox
{
    private static final int PAD = 4;
    /**
     * The centred box of the wide layout: top, width, height.
     */
    public static int[] dialogBounds = {125, 160, 80};
    /**
     * The inner text area of the question dialog: left, top, width.
     */
    public static int[] questionTextArea = {20, 4, 142};
    /**
     * The title sheet: one frame for each title.
     */
    public static Sprite overlay;
    public int selectedIndex;
    /**
     * 0 gives the up and down keys to the text; otherwise the list takes them.
     */
    public int focus = 2;
    public boolean wide;
    private ImageFont font;
    /**
     * These are the top and bottom of the gradient, then the frame and selection colour.
     */
    private int[] colors = {0, 0, 0x969696};
    private int frameWidth;
    private int[] area;
    private int[] scrollRect;
    private String[] lines = new String[0];
    private String[][] table;
    private String[] items;
    private int[] listArea;
    private int[] listMetrics;
    private boolean wrap;
    private int scroll;

    public static DialogBox create(ImageFont font, int screenWidth)
    {
        DialogBox box = new DialogBox();
        box.font = font;
        // The default area leaves 8 px on each side; it starts 24 px down and is 172 px tall.
        box.area = new int[] {8, 24, screenWidth - 16, 172};
        return box;
    }

    /**
     * Top and bottom colours of the box's gradient, and the colour of its frame and of the
     * selected row.
     */
    public void setColors(int top, int bottom, int frame)
    {
        colors[0] = top;
        colors[1] = bottom;
        colors[2] = frame;
    }

    /**
     * The frame's thickness in pixels.
     */
    public void setStyle(int style)
    {
        frameWidth = style;
    }

    /**
     * Replaces the text, or the table, in the current box.
     */
    public void setText(String text)
    {
        setText(text, area, scrollRect, false);
    }

    public void setText(String text, int[] area, int[] scrollRect, boolean centred)
    {
        // The text is wrapped to the area's width. null clears the text.
        setLines(text != null ? font.wrapText(text, area[2]) : null, area, scrollRect, centred);
    }

    public void setLines(String[] lines, int[] area, int[] scrollRect, boolean centred)
    {
        this.area = area;
        this.scrollRect = scrollRect;
        // null becomes an empty array, so rowCount and paintContent never see null.
        this.lines = lines != null ? lines : new String[0];
        table = null;
        scroll = 0;
    }

    /**
     * The text stays. metrics gives the width and height of a row; wrap lets the selection run
     * round from the last item to the first.
     */
    public void setList(String[] items, int[] area, int[] metrics, int[] scrollRect, boolean wrap)
    {
        this.items = items;
        listArea = area;
        listMetrics = metrics;
        this.wrap = wrap;
        // The selection goes back to the first item; the scroll is left as it is.
        selectedIndex = 0;
    }

    /**
     * Rows of {name, value}.
     */
    public void setTable(String[][] rows, int[] area, int[] scrollRect)
    {
        this.area = area;
        this.scrollRect = scrollRect;
        table = rows;
        scroll = 0;
    }

    public void setLink(String url)
    {
        setText(url);
    }

    public void handleKeys(int[] keys)
    {
        if (keys[0] != -1 && keys[0] != -2)
        {
            return;
        }
        // -1 (up) moves back a row and -2 (down) moves forward.
        int step = keys[0] == -1 ? -1 : 1;
        if (items != null && focus != 0)
        {
            int next = selectedIndex + step;
            if (next < 0 || next >= items.length)
            {
                // With wrap, (next + n) % n turns -1 into n - 1 and n into 0. With 5 items, up
                // from 0 goes to 4. Without wrap, the selection stays at the end.
                next = wrap ? (next + items.length) % items.length : selectedIndex;
            }
            selectedIndex = next;
        } else
        {
            // The scroll is kept in 0..rowCount - visibleRows. For example, 10 rows with 6 visible
            // gives 0..4. max comes last, so fewer rows than fit give 0.
            scroll = Math.max(0, Math.min(scroll + step, rowCount() - visibleRows(area)));
        }
    }

    /**
     * A list on its own takes its box; otherwise the text's box holds it.
     */
    private int[] box()
    {
        // A list with no text or table uses listArea. Otherwise the box is the text area, and the
        // list is drawn over it.
        return lines.length == 0 && table == null && items != null ? listArea : area;
    }

    public void paint(Graphics g, boolean framed)
    {
        int[] box = box();
        paintBox(g, box, framed);
        paintContent(g, box, box[1]);
        if (items != null)
        {
            paintList(g, listArea);
        }
    }

    public void paintTitled(Graphics g, boolean framed, int title)
    {
        paint(g, framed);
        if (overlay != null)
        {
            int[] box = box();
            overlay.setFrame(title);
            // The title is centred and sits just above the drawn box, which starts PAD above the
            // area.
            overlay.setPosition(box[0] + (box[2] - overlay.width) / 2, box[1] - PAD - overlay.height);
            overlay.paint(g);
        }
    }

    /**
     * The box with the picture at its top and the text below it, without the list.
     */
    public void paintSprite(Graphics g, Sprite sprite)
    {
        paintBox(g, area, true);
        int top = area[1];
        if (sprite != null)
        {
            sprite.setPosition(area[0] + (area[2] - sprite.width) / 2, top);
            sprite.paint(g);
            top += sprite.height + PAD;
        }
        paintContent(g, area, top);
    }

    /**
     * The list alone, in the given box.
     */
    public void paintRect(Graphics g, int[] rect)
    {
        paintBox(g, rect, true);
        if (items != null)
        {
            paintList(g, rect);
        }
    }

    /**
     * Clears the text, list and table; the title sheet stays.
     */
    public void reset()
    {
        lines = new String[0];
        table = null;
        items = null;
        selectedIndex = 0;
        scroll = 0;
    }

    public void releaseImages()
    {
        if (overlay != null)
        {
            overlay.release();
            overlay = null;
        }
    }

    private void paintBox(Graphics g, int[] area, boolean framed)
    {
        // The box extends PAD pixels beyond the area on every side, so content is never drawn on
        // the frame.
        int x = area[0] - PAD;
        int y = area[1] - PAD;
        int width = area[2] + 2 * PAD;
        int height = area[3] + 2 * PAD;
        for (int i = 0; i < height; i++)
        {
            // One horizontal line is drawn per pixel row, giving a vertical gradient from the top
            // colour to the bottom one.
            g.setColor(blend(colors[0], colors[1], i, height));
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
        if (framed)
        {
            g.setColor(colors[2]);
            for (int i = 0; i < frameWidth; i++)
            {
                // Each pass draws one pixel further in. With frameWidth 0, no frame is drawn.
                g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
            }
        }
    }

    private static int blend(int from, int to, int step, int steps)
    {
        int color = 0;
        // The shifts 0, 8 and 16 blend blue, green and red separately; the top byte is dropped.
        // blend(0, 0xC8, 1, 2) gives 0x64.
        for (int shift = 0; shift <= 16; shift += 8)
        {
            int a = (from >> shift) & 0xff;
            int b = (to >> shift) & 0xff;
            color |= (a + (b - a) * step / steps) << shift;
        }
        return color;
    }

    private void paintContent(Graphics g, int[] box, int top)
    {
        int rowHeight = font.textHeight();
        int bottom = box[1] + box[3];
        int y = top;
        // A row is drawn only if it fits whole above the bottom of the box.
        for (int i = scroll; i < rowCount() && y + rowHeight <= bottom; i++, y += rowHeight)
        {
            if (table != null)
            {
                font.drawText(g, table[i][0], box[0], y);
                font.drawText(g, table[i][1], box[0] + box[2] - font.textWidth(table[i][1]), y);
            } else
            {
                font.drawText(g, lines[i], box[0], y);
            }
        }
        // The bar shows only when rows overflow, which also keeps the divisor below above zero.
        if (scrollRect != null && rowCount() > visibleRows(box))
        {
            g.setColor(colors[2]);
            g.drawRect(scrollRect[0], scrollRect[1], scrollRect[2], scrollRect[3]);
            // The thumb's height is proportional. On a 100 px track with 6 of 10 rows visible, it
            // is 60 px and moves (100 - 60) * scroll / 4.
            int thumb = scrollRect[3] * visibleRows(box) / rowCount();
            g.fillRect(scrollRect[0], scrollRect[1] + (scrollRect[3] - thumb) * scroll / (rowCount() - visibleRows(box)), scrollRect[2], thumb);
        }
    }

    private void paintList(Graphics g, int[] box)
    {
        int rowHeight = listMetrics[1];
        // At least one row is drawn. first keeps the selection on the last visible row: with 4
        // rows and item 6 selected, items 3 to 6 show.
        int rows = Math.max(1, box[3] / rowHeight);
        int first = Math.max(0, selectedIndex - rows + 1);
        for (int i = first; i < items.length && i < first + rows; i++)
        {
            int y = box[1] + (i - first) * rowHeight;
            if (i == selectedIndex)
            {
                g.setColor(colors[2]);
                g.fillRect(box[0], y, Math.min(listMetrics[0], box[2]), rowHeight);
            }
            font.drawText(g, items[i], box[0] + PAD, y);
        }
    }

    private int rowCount()
    {
        return table != null ? table.length : lines.length;
    }

    private int visibleRows(int[] box)
    {
        // A box shorter than one line gives 0.
        return box[3] / font.textHeight();
    }
}
