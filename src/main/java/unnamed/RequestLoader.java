package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The player-name entry. Mode 0 asks for a name the first time, mode 1 after the server said the
 * name is taken. OK stores the name as the canvas's playerName and posts REQUEST_AI.
 */
public final class RequestLoader implements CommandListener
{
    private GameCanvas canvas;
    private Display display;
    private TextBox nameBox;
    private boolean done;

    public RequestLoader(GameCanvas canvas, Display display, int mode)
    {
        this.canvas = canvas;
        this.display = display;
        Messages messages = Messages.getInstance();
        // "NT" and "PN" are message keys. If loading or lookup throws, the key itself stays as the
        // title.
        String title = mode == 1 ? "NT" : "PN";
        try
        {
            messages.load(canvas.language, "-menu");
            title = messages.get(title);
            messages.clear();
        }
        catch (Exception e)
        {
        }
        // The entry takes at most 16 characters of any kind.
        nameBox = new TextBox(title, "", 16, TextField.ANY);
        nameBox.addCommand(new Command("OK", Command.OK, 1));
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    /**
     * Puts the name entry back on the display until a name is given.
     */
    public void resume()
    {
        if (!done)
        {
            display.setCurrent(nameBox);
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        String name = nameBox.getString().trim();
        // An empty or all-space name keeps the entry open; nothing is stored or posted.
        if (name.length() == 0)
        {
            return;
        }
        // done stops resume from putting the entry back over the canvas.
        done = true;
        canvas.playerName = name;
        canvas.post(Message.create(GameCanvas.REQUEST_AI, null));
        display.setCurrent(canvas);
    }
}
