package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen the canvas shows. The canvas loads a screen, then ticks, paints and feeds
 * it input while it is enabled; the hooks do nothing unless a screen overrides them.
 */
public abstract class Screen
{
    public AppCanvas host;
    /**
     * This is the percentage drawProgress shows while the screen is disabled. The canvas resets it
     * to 0 before loadResources.
     */
    public int loadProgress;
    /**
     * The canvas sets this after loadResources, only if the screen is still current. While it is
     * false, keys are ignored and the progress bar is drawn.
     */
    public boolean enabled;
    /**
     * The screen's name: messages addressed to it carry this name, and finish(name)
     * finishes it.
     */
    public String name;
    /**
     * Posting this message finishes the screen, as finish(name) does.
     */
    public Message returnMessage;
    /**
     * Soft-key label codes drawn by GameCanvas.drawSoftKeys; null hides the key.
     */
    public String leftLabel;
    public String rightLabel;

    public Screen(String name, String leftLabel, String rightLabel, AppCanvas host)
    {
        this.name = name;
        // A type 0 message whose command is the screen's name. AppCanvas.post compares it by
        // identity.
        this.returnMessage = new Message(0, name, null, null);
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.host = host;
    }

    public final void setSoftKeys(String left, String right)
    {
        leftLabel = left;
        rightLabel = right;
    }

    public void loadResources()
    {
    }

    public void releaseResources()
    {
    }

    /**
     * Called on every tick of the game loop.
     */
    public void updateState()
    {
    }

    public void renderScreen(Graphics g)
    {
    }

    public void handleKey(int[] keys)
    {
    }

    /**
     * code is the soft key, -6 left or -7 right, and label the code that key shows.
     */
    public void handleCommand(int code, String label)
    {
    }

    public void handleKeyRelease(int[] keys)
    {
    }

    public void handleKeyRepeat(int[] keys)
    {
    }

    /**
     * The application goes to the background.
     */
    public void onPause()
    {
    }

    /**
     * The application comes back to the foreground.
     */
    public void onResume()
    {
    }

    public void onMessage(Message message)
    {
    }
}
