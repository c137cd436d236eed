/*
 * Runs a game loop on its own thread. Other threads queue outgoing messages with post and worker
 * replies or error codes with handleMessage and onError. Every 60 ms the loop loads any newly
 * shown screen, sends the queued messages and delivers the replies, then updates the enabled
 * screen or calls tickFrame. Painting, key events and that send-and-update step all hold the
 * canvas lock, so they never interleave. A screen is painted only while enabled; otherwise the
 * progress bar is drawn. Subclasses supply the transport, the reply handling and the progress
 * drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game loop: delivers posted messages and server replies, loads the next screen while
 * the progress bar shows, ticks and paints the current screen and hands it the keys.
 */
public abstract class AppCanvas extends Canvas implements Runnable
{
    /**
     * This is the sleep between iterations, so the real frame period also includes the time spent
     * working and repainting.
     */
    private static final int FRAME_MS = 60;
    public AppMidlet midlet;
    public Display display;
    private Screen current;
    /**
     * Screen still waiting for loadResources on the loop thread; run clears it once it picks the
     * screen up.
     */
    private Screen loading;
    private final Vector posted = new Vector();
    /**
     * Server replies (Message) and error codes (Integer) from the HTTP worker, handled on the
     * loop thread in the order they came.
     */
    private final Vector replies = new Vector();
    /**
     * The loop runs only while this field holds its own thread; stop clears it, and the loop then
     * exits after its current iteration.
     */
    private Thread loop;

    /**
     * displayMode 1 takes the whole display: the game draws its own soft keys.
     */
    public AppCanvas(int displayMode, AppMidlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        setFullScreenMode(displayMode == 1);
    }

    public abstract void onResponse(Message message);

    public abstract void onRequestError(int errorCode);

    public abstract void sendRequest(Message message);

    public abstract void drawProgress(Graphics g, int percent);

    public abstract void tickFrame();

    /**
     * Releases the current screen; the new one is loaded on the loop thread. null shows the
     * progress screen only.
     */
    public synchronized void showScreen(Screen screen, boolean flag)
    {
        if (current != null)
        {
            // The outgoing screen is disabled before its resources go, so paint and key handlers
            // stop using it.
            current.enabled = false;
            current.releaseResources();
        }
        current = screen;
        // The new screen is painted only as progress until run has loaded it and enabled it.
        loading = screen;
    }

    public void post(Message message)
    {
        Screen screen = current;
        // This is an identity comparison: only the screen's own returnMessage object finishes it,
        // and any other message is queued.
        if (screen != null && message == screen.returnMessage)
        {
            finish(screen.name);
            return;
        }
        posted.addElement(message);
    }

    /**
     * The named screen is finished: it takes no more input until the next screen replaces it.
     */
    public void finish(String screenName)
    {
        Screen screen = current;
        if (screen != null && screen.name.equals(screenName))
        {
            screen.enabled = false;
        }
    }

    /**
     * A message addressed to screens goes to the current one if it is named; any other goes to
     * onResponse.
     */
    public void dispatchMessage(Message message)
    {
        // A message with recipients that name none of them as the current screen is dropped.
        if (message.getRecipientCount() == 0)
        {
            onResponse(message);
            return;
        }
        for (int i = 0; i < message.getRecipientCount(); i++)
        {
            if (current != null && current.name.equals(message.getRecipient(i)))
            {
                current.onMessage(message);
                return;
            }
        }
    }

    public void handleMessage(Message message)
    {
        // Added without the canvas lock; take drains this Vector under its own monitor, so a reply
        // added meanwhile lands in this batch or the next.
        replies.addElement(message);
    }

    public void onError(int errorCode)
    {
        replies.addElement(new Integer(errorCode));
    }

    public synchronized void start()
    {
        if (loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    public synchronized void stop()
    {
        loop = null;
    }

    public synchronized void pause()
    {
        if (current != null)
        {
            current.onPause();
        }
    }

    public synchronized void resume()
    {
        if (current != null)
        {
            current.onResume();
        }
    }

    public synchronized void destroy()
    {
        stop();
        if (current != null)
        {
            current.enabled = false;
            current.releaseResources();
            current = null;
        }
    }

    public void run()
    {
        while (loop == Thread.currentThread())
        {
            // Loading happens outside the canvas lock, so the progress bar can still be painted
            // while loadResources runs.
            Screen screen = loading;
            if (screen != null)
            {
                loading = null;
                screen.loadProgress = 0;
                screen.loadResources();
                // If showScreen replaced this screen during loading, it is left disabled.
                screen.enabled = current == screen;
            }
            synchronized (this)
            {
                // Everything in this block holds the canvas lock, so paint and key handlers wait
                // until it ends.
                Object[] messages = take(posted);
                for (int i = 0; i < messages.length; i++)
                {
                    sendRequest((Message) messages[i]);
                }
                Object[] answers = take(replies);
                for (int i = 0; i < answers.length; i++)
                {
                    // Each entry is either a server Message or an error code boxed by onError,
                    // handled in arrival order.
                    if (answers[i] instanceof Message)
                    {
                        onResponse((Message) answers[i]);
                    } else
                    {
                        onRequestError(((Integer) answers[i]).intValue());
                    }
                }
                if (current != null && current.enabled)
                {
                    current.updateState();
                } else
                {
                    // Reached when no screen is current, or when the current one is still loading
                    // or has been finished.
                    tickFrame();
                }
            }
            repaint();
            // Waits for the frame to be painted before the loop sleeps.
            serviceRepaints();
            try
            {
                Thread.sleep(FRAME_MS);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private static Object[] take(Vector queue)
    {
        synchronized (queue)
        {
            // Copy and clear happen under the queue's monitor, so no element added at the same
            // time is lost between them.
            Object[] items = new Object[queue.size()];
            queue.copyInto(items);
            queue.removeAllElements();
            return items;
        }
    }

    protected synchronized void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (current == null || !current.enabled)
        {
            // Progress is 0 when no screen is set; otherwise it is the current screen's own
            // loadProgress.
            drawProgress(g, current == null ? 0 : current.loadProgress);
        } else
        {
            current.renderScreen(g);
        }
    }

    protected void showNotify()
    {
        resume();
        repaint();
    }

    protected void hideNotify()
    {
        pause();
    }

    protected synchronized void keyPressed(int keyCode)
    {
        if (current == null || !current.enabled)
        {
            return;
        }
        // -6 and -7 are the left and right soft keys; each is passed with the label the screen
        // shows for it.
        if (keyCode == -6)
        {
            current.handleCommand(keyCode, current.leftLabel);
        } else
        if (keyCode == -7)
        {
            current.handleCommand(keyCode, current.rightLabel);
        } else
        {
            current.handleKey(new int[] {keyCode});
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
        if (current != null && current.enabled)
        {
            current.handleKeyRelease(new int[] {keyCode});
        }
    }

    protected synchronized void keyRepeated(int keyCode)
    {
        if (current != null && current.enabled)
        {
            current.handleKeyRepeat(new int[] {keyCode});
        }
    }
}
