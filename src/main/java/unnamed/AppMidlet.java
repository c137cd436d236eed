/*
 * Ties the MIDlet lifecycle to a single controller canvas that a subclass supplies: startApp shows
 * it on the first start and resumes it after a pause, starting it either way, pauseApp pauses and
 * stops it, and destroyApp destroys it, with any throwable from those last two ignored.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class AppMidlet extends MIDlet
{
    private AppCanvas controller;
    private boolean paused = false;

    public AppMidlet()
    {
        controller = createController();
    }

    /**
     * Runs inside the base constructor, before any subclass constructor body, so it must not rely
     * on fields that body sets.
     */
    public abstract AppCanvas createController();

    public final void startApp() throws MIDletStateChangeException
    {
        if (paused) {
            paused = false;
            controller.resume();
        } else {
            synchronized (this) {
                Display.getDisplay(this).setCurrent(controller);
            }
        }
        controller.start();
    }

    public final void pauseApp()
    {
        if (!paused)
            paused = true;
        synchronized (this) {
            try {
                if (controller != null) {
                    controller.pause();
                    controller.stop();
                }
            } catch (Throwable t) {
            }
        }
    }

    public final void destroyApp(boolean force) throws MIDletStateChangeException
    {
        synchronized (this) {
            try {
                controller.destroy();
            } catch (Throwable t) {
            }
        }
    }
}
