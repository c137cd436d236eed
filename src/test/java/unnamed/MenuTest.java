/*
 * Drives the menu screens of the running MIDlet through the Emulator helpers. Each test starts a
 * fresh MIDlet with no records, leaves the splash and waits for the "mm" sub-screen. It then
 * presses keys and checks sub-screen tags and fields read by reflection. Each key waits for a tag
 * first, so no press lands on a panel still moving. Settings written with putSettingInt and
 * commitSettings are only seen after restart, which relaunches on the same records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu jobs, run on the real MIDlet: splash, main menu, help, about, sound, exit and the
 * host's pause and resume.
 */
public class MenuTest
{
    /**
     * Key codes as the canvas receives them; StageOne's handleKey treats -1, -2 and -5 as up, down
     * and select.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * start wipes the records, so every test begins at the splash, and '5' leaves it.
     */
    @Before
    public void startAtMenu() throws Exception
    {
        start();
        key('5');
        waitForTag("mm");
    }

    /** Moves the menu cursor to the entry and selects it. */
    static void open(int entry)
    {
        // Presses RIGHT once for each step from the current cursor to the entry. For example,
        // navIndex 0 and entry 3 gives three presses. An entry below navIndex gives a negative
        // count, which presses nothing.
        keys(RIGHT, entry - (Integer) get(screen(), "navIndex"));
        key(SELECT);
    }

    static void openSound()
    {
        open(3);
        waitForTag("st");
    }

    static String panelText()
    {
        // The info bar's text lines joined by single spaces, as the help and about checks read
        // them.
        return String.join(" ", (String[]) get(canvas.infoBar, "lines"));
    }

    @Test
    public void splashLeadsToTheMenuOnAnyKey() throws Exception
    {
        // restart keeps the records, so the splash shows again; '8' checks that a key other than
        // '5' also leaves it.
        restart();
        assertEquals("sp", tag());
        key('8');
        waitForTag("mm");
    }

    @Test
    public void menuWrapsAndSelectOpensEachEntry() throws Exception
    {
        byte[][] navMap = (byte[][]) get(screen(), "navMap");
        // With no game begun, the current navMap row has seven entries. One LEFT from the first
        // entry wraps to index 6, and RIGHT wraps back to 0.
        assertEquals(7, navMap[(Byte) get(screen(), "mapRow")].length);
        key(LEFT);
        assertEquals(6, get(screen(), "navIndex"));
        key(RIGHT);
        assertEquals(0, get(screen(), "navIndex"));
        // Tags opened by entries 0 to 5 in menu order; entry 6 ends the MIDlet and is tested on
        // its own.
        String[] opened = {"in", "ar", "int", "st", "hp", "ab"};
        for (int entry = 0; entry < opened.length; entry++)
        {
            open(entry);
            waitForTag(opened[entry]);
            key(SOFT_LEFT);
            waitForTag("mm");
        }
        // Once a game has begun, Continue comes first.
        canvas.putSettingInt(GameCanvas.KEY_NG, 1);
        // The flag must be committed before restart so it is read at launch. The row then holds
        // eight entries, and SELECT on the first one starts StageOne.
        canvas.commitSettings();
        restart();
        key(SELECT);
        waitForTag("mm");
        assertEquals(8, ((byte[][]) get(screen(), "navMap"))[(Byte) get(screen(), "mapRow")].length);
        key(SELECT);
        waitFor("the first game", () -> screen() instanceof StageOne);
        // Clears the game begun here before relaunching.
        canvas.resetGame(true);
        restart();
    }

    @Test
    public void helpPagesOpenFromTheListAndGoBack()
    {
        open(4);
        waitForTag("hp");
        key(SELECT);
        waitForTag("gl");
        // In the help list, the first entry opens "gl", the second "htp" and the third "fh".
        // SOFT_RIGHT returns to the list, and SOFT_LEFT from "fh" goes to the menu.
        assertTrue(panelText().length() > 0);
        key(SOFT_RIGHT);
        waitForTag("hp");
        key(DOWN);
        key(SELECT);
        waitForTag("htp");
        key(SOFT_RIGHT);
        waitForTag("hp");
        keys(DOWN, 2);
        key(SELECT);
        waitForTag("fh");
        key(SOFT_LEFT);
        waitForTag("mm");
    }

    @Test
    public void aboutShowsTheManifestVersion()
    {
        open(5);
        waitForTag("ab");
        // The version comes from the manifest that Emulator passes as the JAD properties.
        assertTrue(panelText(), panelText().endsWith("Version 1.0.0"));
    }

    @Test
    public void soundSettingIsSavedAndProgressCanBeReset() throws Exception
    {
        boolean before = canvas.vibrationOn;
        openSound();
        // slideOffset is minus the canvas width while the sound sub-screen shows, and 0 again back
        // on the menu.
        assertEquals(-canvas.getWidth(), get(screen(), "slideOffset"));
        // SELECT on the first entry flips vibrationOn; the restart below proves the flip was
        // stored.
        key(SELECT);
        assertEquals(!before, canvas.vibrationOn);
        // A saved step of 3 gives the reset something to clear. On "ray", SOFT_RIGHT leaves it
        // untouched, while SOFT_LEFT sets stepIndex to 0 and userId to Integer.MIN_VALUE.
        canvas.putSettingInt(GameCanvas.KEY_GS, 3);
        canvas.commitSettings();
        key(RIGHT);
        key(SELECT);
        waitForTag("ray");
        key(SOFT_RIGHT);
        waitForTag("st");
        restart();
        assertEquals(!before, canvas.vibrationOn);
        assertEquals(3, GameCanvas.stepIndex);
        key(SELECT);
        waitForTag("mm");
        openSound();
        key(RIGHT);
        key(SELECT);
        waitForTag("ray");
        key(SOFT_LEFT);
        waitForTag("st");
        assertEquals(0, GameCanvas.stepIndex);
        assertEquals(Integer.MIN_VALUE, canvas.userId);
        key(SOFT_LEFT);
        waitForTag("mm");
        assertEquals(0, get(screen(), "slideOffset"));
    }

    @Test
    public void hostPauseKeepsTheScreen() throws Exception
    {
        // pauseApp then startApp must keep the same screen object, and it must still take keys.
        Screen menu = screen();
        midlet.pauseApp();
        midlet.startApp();
        assertSame(menu, screen());
        key(RIGHT);
        assertEquals(1, get(screen(), "navIndex"));
    }

    @Test
    public void exitEndsTheMidlet()
    {
        // The wait ends once the bridge's current MIDlet is no longer this one.
        open(6);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
