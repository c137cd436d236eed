package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.al.tokiohotel.TokioHotelMIDlet;

/**
 * Starts the real MIDlet in MicroEmulator inside the test JVM, with records kept in files under a
 * home folder of this JVM's own, and plays keys on its canvas.
 */
final class Emulator
{
    static TokioHotelMIDlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet afresh, with no records, ending the one that runs. */
    static void start() throws Exception
    {
        // The MIDlet is ended only while it is still the current one, so one that has already
        // ended is not ended again.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
        {
            midlet.exitApp();
        }
        // The home folder is chosen once per JVM. Every later start reuses it and wipes it.
        if (System.getProperty("test.home") == null)
        {
            File home = File.createTempFile("home", "");
            // Deleting the new temp file leaves a unique path that does not exist yet, for the
            // folder.
            home.delete();
            System.setProperty("test.home", home.getPath());
            // user.home points at the same path, so the records kept in files land in the folder
            // that start() wipes.
            System.setProperty("user.home", home.getPath());
        }
        delete(new File(System.getProperty("test.home")));
        launch();
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }

    /** Ends the MIDlet and starts it again on the same records. */
    static void restart() throws Exception
    {
        midlet.exitApp();
        launch();
    }

    private static void launch() throws Exception
    {
        set(PreferenceStore.class, null, "prmsInstance", null);
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", TokioHotelMIDlet.class.getName(),
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        // The fields below are read only once the MIDlet is current and shows its GameCanvas.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof TokioHotelMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (TokioHotelMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        waitForScreen();
    }

    static Screen screen()
    {
        return (Screen) get(canvas, "current");
    }

    /** The MainScreen's sub-screen tag, or null when another screen shows. */
    static String tag()
    {
        return screen() instanceof MainScreen ? (String) get(screen(), "screenName") : null;
    }

    static void waitForScreen()
    {
        waitFor("a loaded screen", () -> screen() != null && screen().enabled);
    }

    /** Waits for the MainScreen sub-screen, with its panel at rest. */
    static void waitForTag(String tag)
    {
        // The panel must be at rest, so keys sent next reach the sub-screen and not a transition.
        waitFor("screen " + tag, () -> screen() != null && screen().enabled && tag.equals(tag())
                && !(Boolean) get(screen(), "transitioning"));
    }

    /** Presses and releases a key once the current screen takes input, then lets a few frames run. */
    static void key(int code)
    {
        waitForScreen();
        // Both press and release are sent, so no key stays held. The pause lets the game loop see
        // them.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        pause(150);
    }

    static void keys(int code, int times)
    {
        for (int i = 0; i < times; i++)
        {
            key(code);
        }
    }

    /** The condition is read between two steps of the game loop. */
    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!holds(condition))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    private static boolean holds(BooleanSupplier condition)
    {
        // Before the first launch there is no canvas to lock on.
        if (canvas == null)
        {
            return condition.getAsBoolean();
        }
        synchronized (canvas)
        {
            return condition.getAsBoolean();
        }
    }

    static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    static Object get(Object target, String name)
    {
        return get(target.getClass(), target, name);
    }

    /** The field as declared in type or the first superclass that has it. */
    static Object get(Class type, Object target, String name)
    {
        try
        {
            return field(type, name).get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class type, Object target, String name, Object value)
    {
        try
        {
            field(type, name).set(target, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class type, String name)
    {
        // getDeclaredField sees only a class's own fields, so private fields of a superclass such
        // as QuizScreen are found by walking up.
        for (Class c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                // This is needed to read and write private fields.
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new IllegalArgumentException(name);
    }
}
