/*
 * Runs the game's online flows end to end against the stub game server, started once for the whole
 * class as a separate process on a free local port. Each test points the JVM's HTTP proxy settings
 * at that port, starts the MIDlet at the main menu and drives it by key presses and waits. The
 * server keeps its players and scores in memory for as long as the process lives, so state carries
 * over between tests. Each test therefore registers a different name, since a reused one would get
 * the taken-name reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.PlayTest.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The online jobs, with the game server stand-in from stubs/ started on a free local port and
 * reached through the JVM's proxy setting.
 */
public class ServerTest
{
    static Process server;
    static String port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 lets the system choose a free port, and closing the socket right away
        // frees that number for the stub server to bind.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = String.valueOf(socket.getLocalPort());
        }
        // Launches the single-file source with the running JVM's own launcher. Merging stderr into
        // stdout makes a compile or bind failure show up as the first line read below.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/GameServer.java", port)
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, and the assertion message
        // carries that line so a failed start shows the server's output.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.startsWith("GameServer listening"));
    }

    @AfterClass
    public static void stopServer()
    {
        // Without this the server process would outlive the test run.
        server.destroy();
    }

    @Before
    public void startAtMenu() throws Exception
    {
        // Routing through the proxy sends every HTTP request to the stub, whatever host the game
        // addresses. Setting the proxy again before each test restores the port that the fallback
        // test redirects.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        start();
        key('5');
        waitForTag("mm");
    }

    /** A new game by a player with no id: name entry, notice, login. */
    static void register(String name)
    {
        key(SELECT);
        waitForTag("in");
        key(SELECT);
        enterName(name);
    }

    static void enterName(String name)
    {
        waitFor("the name entry", () -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
        // The loader's command handler is called directly with a null command, so the name is
        // submitted without a key press.
        box.setString(name);
        ((RequestLoader) get(canvas, "loader")).commandAction(null, box);
        waitForTag("ai");
        key('1');
    }

    @Test
    public void registrationStoresTheServersIdAndAsksAgainForATakenName() throws Exception
    {
        register("Ann");
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        int id = canvas.userId;
        // Server ids start at 1, while a taken name is answered with -2.
        assertTrue(id > 0);
        // After a restart the same id and a cleared first-run flag show that the registration was
        // stored on the device.
        restart();
        assertEquals(id, canvas.userId);
        assertFalse(canvas.firstRun);

        start();
        key(SELECT);
        waitForTag("mm");
        // The server compares names lowercased, so "ann" hits the key that "Ann" registered and
        // gets -2.
        register("ann");
        waitFor("the name entry again", () -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
        assertEquals("Name taken, try another", ((TextBox) Display.getDisplay(midlet).getCurrent()).getTitle());
        enterName("Bob");
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        assertNotEquals(id, canvas.userId);
    }

    /** From a new start: the menu's high-score entry, its notice, then the table. */
    static void openHighScores() throws Exception
    {
        restart();
        key(SELECT);
        waitForTag("mm");
        keys(RIGHT, 3);
        key(SELECT);
        waitForTag("int");
        key(SELECT);
        waitForTag("hs");
    }

    @Test
    public void highScoresShowTheServersTable() throws Exception
    {
        register("Cid");
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        openHighScores();
        assertEquals("Cid", canvas.playerName);
        // The server pads rows past the number of players with stored scores with "-" and 0, so
        // the last row is filler here.
        assertEquals("-", GameCanvas.highScoreEntries[9][0]);
        // The server sends the rank as the ranking index plus one, so a player with no stored best
        // score gets -1 + 1 = 0.
        assertEquals(0, canvas.playerRank);
    }

    static void winLevelFourWithTheRightAnswer()
    {
        playFromIntro("The last task of this game. Pick the right answer.", "It is the lightest gas.");
        pick(2);
        answerQuestion(0);
        key(SELECT);
        waitForTag(GameCanvas.REQUEST_WAP_LINK);
    }

    @Test
    public void groupEndSendsTheBatchAndThePromoLinkLeadsOnOrOut() throws Exception
    {
        register("Dee");
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        continueAt(4);
        winLevelFourWithTheRightAnswer();
        // The link's host comes from the absolute request target sent through the proxy, so it
        // keeps the game's own host name.
        assertEquals("http://server.example/GameServer/more", GameCanvas.wapLink);
        assertEquals(5, GameCanvas.stepIndex);
        assertEquals(0, canvas.unsentScore);
        key(SOFT_RIGHT);
        waitFor("the next group", () -> screen() instanceof MemoryGameScene && screen().enabled);

        continueAt(4);
        winLevelFourWithTheRightAnswer();
        key(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void lastGroupSendsTheTopScoreAndShowsTheTable() throws Exception
    {
        register("Eve");
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        continueAt(14);
        playFromIntro(null, null);
        playTiles(TILE_LEVEL_4);
        answerQuestion(0);
        key(SELECT);
        waitForTag(GameCanvas.REQUEST_WAP_LINK);
        assertEquals(0, GameCanvas.stepIndex);
        key(SOFT_RIGHT);
        waitForTag("hs");
        // The server sorts by best score, highest first, with ties going to the lower id, and
        // Eve's submitted score puts her at the top.
        assertEquals("Eve", GameCanvas.highScoreEntries[0][0]);
        assertEquals(String.valueOf(canvas.topScore), GameCanvas.highScoreEntries[0][1]);
        assertTrue(canvas.topScore > 0);
        assertEquals(1, canvas.playerRank);
    }

    @Test
    public void unreachableServerFallsBackToTheStoredTable() throws Exception
    {
        register("Fay");
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        try (ServerSocket socket = new ServerSocket(0))
        {
            // Nothing listens on this freed port, so the game's connection through the proxy
            // fails.
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        openHighScores();
        assertEquals("AL", GameCanvas.highScoreEntries[0][0]);
        // IOException (1000) while opening the request stream (state 300, write step 2 + 20)
        assertEquals(1322, get(HttpConnector.getInstance(), "errorCode"));
    }
}
