/*
 * Entry point that creates the game canvas in full-screen mode and shuts the application down on
 * exit.
 */
package com.al.tokiohotel;

import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppCanvas;
import unnamed.AppMidlet;
import unnamed.GameCanvas;

public final class TokioHotelMIDlet extends AppMidlet
{
    public AppCanvas createController()
    {
        return new GameCanvas(1, this);
    }

    public void exitApp()
    {
        try
        {
            destroyApp(true);
        }
        catch (MIDletStateChangeException e)
        {
        }
        // Reached even if destroyApp throws MIDletStateChangeException, which is ignored here.
        notifyDestroyed();
    }
}
