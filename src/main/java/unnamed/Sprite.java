package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into cols x rows equal frames, numbered row by row, drawn at (x, y).
 */
public final class Sprite
{
    private static final int TRANS_MIRROR = 2;
    /**
     * Until setBounds is called, nothing is culled at the right or bottom.
     */
    private static int boundsWidth = Integer.MAX_VALUE;
    private static int boundsHeight = Integer.MAX_VALUE;
    private Image image;
    private int cols;
    private int rows;
    private boolean mirrored;
    public int x;
    public int y;
    public int width;
    public int height;
    public int frame;

    private Sprite(Image image, int cols, int rows)
    {
        this.image = image;
        this.cols = cols;
        this.rows = rows;
        // These are whole-pixel divisions. A 100 px image with 3 columns gives 33 px frames, and
        // the last pixel column is never drawn.
        width = image.getWidth() / cols;
        height = image.getHeight() / rows;
    }

    public static Sprite create(InputStream in)
    {
        return create(in, 1, 1);
    }

    /**
     * A missing or unreadable image throws an unchecked exception.
     */
    public static Sprite create(InputStream in, int cols, int rows)
    {
        try
        {
            return new Sprite(Image.createImage(in), cols, rows);
        }
        catch (IOException e)
        {
            // An IOException is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * The visible area: a sprite wholly outside it is not drawn.
     */
    public static void setBounds(int width, int height)
    {
        boundsWidth = width;
        boundsHeight = height;
    }

    public int getFrameCount()
    {
        return cols * rows;
    }

    public void setFrame(int frame)
    {
        // A negative frame becomes 0 and a large one wraps: frame 5 of 4 frames gives 1.
        this.frame = frame >= 0 ? frame % getFrameCount() : 0;
    }

    public void nextFrame()
    {
        frame = (frame + 1) % getFrameCount();
    }

    /**
     * Flips the frame horizontally in place.
     */
    public void setMirrored(boolean mirrored)
    {
        this.mirrored = mirrored;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g)
    {
        paintRegion(g, 0, 0, width, height);
    }

    /**
     * Draws the part (sx, sy, w, h) of the current frame with its top-left corner at (x, y).
     */
    public void paintRegion(Graphics g, int sx, int sy, int w, int h)
    {
        // The region is clipped to the frame, so drawing never reads into the neighbouring frame.
        w = Math.min(w, width - sx);
        h = Math.min(h, height - sy);
        // A sprite wholly outside the bounds, or one whose image was released, draws nothing.
        if (image == null || w <= 0 || h <= 0 || x >= boundsWidth || y >= boundsHeight || x + w <= 0 || y + h <= 0)
        {
            return;
        }
        // When mirrored, the source piece is taken from the other side of the frame so the flip
        // shows the asked-for part. With width 32, sx 0 and w 10, the offset is 22.
        int left = (frame % cols) * width + (mirrored ? width - sx - w : sx);
        // 2 is the MIDP value for the horizontal mirror transform.
        g.drawRegion(image, left, (frame / cols) * height + sy, w, h, mirrored ? TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops the image; the sprite draws nothing afterwards.
     */
    public void release()
    {
        image = null;
    }
}
