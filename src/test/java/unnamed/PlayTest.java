/*
 * Plays the game levels on the running MIDlet with no server reachable, since every HTTP request
 * goes to a proxy port that has been closed. Each step waits on QuizScreen's state byte, read by
 * reflection: 1 shows the intro, 4 waits for a key, 6 is play and 13 shows the result text, with
 * 14 to 17 reached after a loss or a win. continueAt saves a step as a game in progress and
 * relaunches so that Continue starts it. GameCanvas.stepIndex picks the game and level. The
 * helpers play fixed paths: choices by cursor, tile moves from a string and memory prompts by the
 * lit cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The play jobs on the real MIDlet, offline: the game server's address leads to a closed port on
 * this machine.
 */
public class PlayTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Tile game moves: a letter walks (or hits an orb), two letters select the neighbour and push it. */
    static final String TILE_LEVEL_0 = "D R RU RU R R D RR R RU RU R UU R RD RD R UU UL U RU RU RR R RU R R RU RR RD R DL DL DL D RR RD R UL UL UL RR U RU RR RD R RU RR RR R RU RU R R";
    /**
     * Moves for the tile level played from step 14, in the same notation; they must match that
     * board cell by cell.
     */
    static final String TILE_LEVEL_4 = "RR R RR RR R RD RD R RR R RR RD RD R DL DL DL D RR RR R RR RR RR R RU RU RU R DD DD DL D RR RR RD R U UL UL U RU RU R DL DL DL D RR R RU R RU RU R RU RR RR R RU RU R";

    @BeforeClass
    public static void serverUnreachable() throws Exception
    {
        // Port 0 gets a free port, and the socket closes when the try ends, so the proxy address
        // refuses connections. BeforeClass runs before any MIDlet is started here.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    @Before
    public void startAtMenu() throws Exception
    {
        start();
        key('5');
        waitForTag("mm");
    }

    static QuizScreen scene()
    {
        return (QuizScreen) screen();
    }

    static int state()
    {
        // The field is looked up on QuizScreen itself, because MemoryGameScene declares its own
        // int field of the same name.
        return (Byte) get(QuizScreen.class, scene(), "state");
    }

    static void waitState(int state)
    {
        // enabled is also required, so a screen still loading does not count.
        waitFor("state " + state, () -> screen() instanceof QuizScreen && screen().enabled && state() == state);
    }

    static String panel()
    {
        // The expected texts below are compared against the panel's lines joined by single spaces.
        return String.join(" ", (String[]) get(get(scene(), "textPanel"), "lines"));
    }

    /** Intro, hint, the waiting action and the countdown, up to play. */
    static void playFromIntro(String intro, String hint)
    {
        // A null intro or hint skips that check. '5' is the waiting action in state 4, and play
        // begins in state 6.
        waitState(1);
        assertTrue(intro == null || intro.equals(panel()));
        key(SELECT);
        assertTrue(hint == null || hint.equals(panel()));
        key(SELECT);
        waitState(4);
        key('5');
        waitState(6);
    }

    /** Saves the step as a game in progress and starts it with Continue. */
    static void continueAt(int step) throws Exception
    {
        // KEY_GS is read at launch, hence the restart. The first SELECT leaves the splash; the
        // second picks Continue, which heads the menu once KEY_NG is set.
        canvas.putSettingInt(GameCanvas.KEY_NG, 1);
        canvas.putSettingInt(GameCanvas.KEY_GS, step);
        canvas.commitSettings();
        restart();
        key(SELECT);
        waitForTag("mm");
        key(SELECT);
        waitFor("the saved stage", () -> screen() instanceof QuizScreen && screen().enabled);
    }

    static void pick(int choice)
    {
        // The cursor starts at 0, so N presses of DOWN reach choice N. pick(4) reaches the bonus
        // question's fifth entry.
        keys(DOWN, choice);
        key(SELECT);
    }

    /** Plays the tile game moves; a selection left after a push is dropped with the key back toward the player. */
    static void playTiles(String moves)
    {
        // Holds the direction letter of the last two-letter move, whose neighbour may still be
        // selected; 0 means none.
        char selected = 0;
        for (String move : moves.split(" "))
        {
            // Rules 0 is the player standing free and 4 is a tile selected; keys are only sent in
            // one of these.
            waitFor("the player to stand", () -> rules() == 0 || rules() == 4);
            String keys = move;
            // If the tile already selected is the one this move selects, only the push key is
            // sent. For example, "RU" after "RU" sends just "U".
            if (rules() == 4 && move.length() == 2 && move.charAt(0) == selected)
            {
                keys = move.substring(1);
            } else
            if (rules() == 4)
            {
                // Otherwise the old selection is dropped with the opposite key: 'R' is index 1 in
                // "URDL", and index 1 in "DLUR" is 'L'.
                key(arrow("DLUR".charAt("URDL".indexOf(selected))));
                waitFor("the selection to drop", () -> rules() == 0);
            }
            for (int i = 0; i < keys.length(); i++)
            {
                key(arrow(keys.charAt(i)));
            }
            // A one-letter move leaves nothing selected.
            selected = move.length() == 2 ? move.charAt(0) : 0;
        }
    }

    static int rules()
    {
        return (Integer) get(scene(), "currentRules");
    }

    static int arrow(char direction)
    {
        // Maps U, R, D and L to the key codes; any other letter gives index -1 and throws.
        return new int[] {UP, RIGHT, DOWN, LEFT}["URDL".indexOf(direction)];
    }

    @Test
    public void newGameRegistersOfflineAndLaterAsksToPlayAgain() throws Exception
    {
        // With no records, the first entry opens "in". The TextBox's command is fired on the
        // loader directly to submit the name.
        key(SELECT);
        waitForTag("in");
        key(SELECT);
        waitFor("the name entry", () -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
        ((TextBox) Display.getDisplay(midlet).getCurrent()).setString("Ann");
        ((RequestLoader) get(canvas, "loader")).commandAction(null, null);
        // With the server unreachable, the name is still kept and "ai" shows; '1' there starts the
        // first StageOne at step 0.
        waitForTag("ai");
        assertEquals("Ann", canvas.playerName);
        key('1');
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        assertEquals(0, scene().questionIndex);
        assertEquals(0, GameCanvas.stepIndex);

        // A saved game at step 2 with an id makes Play open "ays" first. SOFT_RIGHT keeps the
        // progress, while SOFT_LEFT resets to step 0 with firstRun set. firstRun clears once the
        // first stage starts.
        canvas.putSettingInt(GameCanvas.KEY_NG, 1);
        canvas.putSettingInt(GameCanvas.KEY_GS, 2);
        canvas.putSetting(GameCanvas.KEY_ID, "7");
        canvas.commitSettings();
        restart();
        key(SELECT);
        waitForTag("mm");
        open(1);
        waitForTag("ays");
        key(SOFT_RIGHT);
        waitForTag("mm");
        assertEquals(2, GameCanvas.stepIndex);
        key(SELECT);
        waitForTag("ays");
        key(SOFT_LEFT);
        waitForTag("in");
        assertEquals(0, GameCanvas.stepIndex);
        assertTrue(canvas.firstRun);
        key(SELECT);
        waitFor("the first stage", () -> screen() instanceof StageOne && screen().enabled);
        assertEquals(0, scene().questionIndex);
        assertFalse(canvas.firstRun);
    }

    /**
     * Same cursor walk as in MenuTest.
     */
    static void open(int entry)
    {
        keys(RIGHT, entry - (Integer) get(screen(), "navIndex"));
        key(SELECT);
    }

    @Test
    public void choiceGameLossLeavesOrRetriesAndARightPickWins() throws Exception
    {
        continueAt(0);
        // At level 0 choices 1 and 0 are wrong and 2 is right. After a loss, state 14 takes
        // SOFT_RIGHT to the menu, where Continue starts the level again, or SOFT_LEFT to replay
        // from the intro.
        playFromIntro("Read the task and pick the right answer. Move with up and down, pick with select.", "Think of the farm.");
        pick(1);
        waitState(13);
        assertEquals("Sorry, that was the wrong answer.", panel());
        key(SELECT);
        waitState(14);
        key(SOFT_RIGHT);
        waitForTag("mm");
        key(SELECT);
        playFromIntro("Read the task and pick the right answer. Move with up and down, pick with select.", "Think of the farm.");
        pick(0);
        waitState(13);
        key(SELECT);
        waitState(14);
        key(SOFT_LEFT);
        playFromIntro("Read the task and pick the right answer. Move with up and down, pick with select.", "Think of the farm.");
        pick(2);
        waitState(13);
        assertEquals("Good start!", panel());
    }

    /** Answers the bonus question that follows a won level: the right answer, a wrong one or no answer (4). */
    static void answerQuestion(int answer)
    {
        // SELECT on the result leads to the bonus question. On the last step of codeSteps, unless
        // finished is set, state 17 shows the closing text first. '5' in state 16 then shows the
        // question in state 15.
        waitState(13);
        key(SELECT);
        if (GameCanvas.stepIndex + 1 == GameCanvas.codeSteps.length && !(Boolean) get(scene(), "finished"))
        {
            waitState(17);
            assertTrue(panel().startsWith("Congratulations! You have finished all three games."));
            key(SELECT);
        }
        waitState(16);
        key('5');
        waitState(15);
        int right = (Integer) get(scene(), "correctAnswer");
        // -1 picks the entry after the right one, wrapping at four, so it is always wrong; for
        // example, right 3 gives (3 + 1) % 4 = 0. 4 picks the joker entry, and any other value
        // picks the right answer.
        pick(answer == -1 ? (right + 1) % 4 : answer == 4 ? 4 : right);
    }

    /** Presses the key of each lit cell, so no prompt is missed; without release the key stays held. */
    static void answerPrompts(boolean release)
    {
        // Runs until play leaves state 6. The scene's own state 4 with promptScored false marks a
        // lit cell not yet answered, and cells 0 to 3 map to keys 1, 3, 7 and 9.
        while (state() == 6)
        {
            if ((Integer) get(scene(), "state") == 4 && !(Boolean) get(scene(), "promptScored"))
            {
                key("1379".charAt((Integer) get(scene(), "currentCell")));
                if (release)
                {
                    // A SELECT press after each cell key; the run without it ends at full pressure
                    // and a loss.
                    key(SELECT);
                }
            }
            pause(20);
        }
        waitState(13);
    }

    @Test
    public void memoryGameWinsOnPromptedCellsAndLosesAtFullPressure() throws Exception
    {
        continueAt(5);
        assertTrue(scene() instanceof MemoryGameScene);
        playFromIntro("A cell lights up. Press its key (1, 3, 7 or 9) before it fades. Get 200 points to win.", "Do not hold keys down, or the pressure gauge fills up.");
        answerPrompts(true);
        assertEquals("Good reflexes!", panel());
        continueAt(5);
        playFromIntro("A cell lights up. Press its key (1, 3, 7 or 9) before it fades. Get 200 points to win.", "Do not hold keys down, or the pressure gauge fills up.");
        // An extra '1' before the first prompt; with no releasing press, pressure reaches 100.
        key('1');
        answerPrompts(false);
        assertEquals(100, get(scene(), "pressure"));
        assertEquals("Sorry, you lost this level.", panel());
    }

    @Test
    public void tileGameWinsAtTheLastColumnAndLosesToTheChaser() throws Exception
    {
        // Step 10 is the first tile level; the winning moves end in column 15 of playerCell. Step
        // 13 is left without moves and must end with puzzleFailed set.
        continueAt(10);
        assertTrue(scene() instanceof StageFour);
        playFromIntro("Walk with the arrow keys. Walk into a tile to select it, then press an arrow to slide it. Reach the right edge before the clock runs out.",
                "Tiles stack up to three high. Use stacks to make room.");
        playTiles(TILE_LEVEL_0);
        waitState(13);
        assertEquals("Well walked!", panel());
        assertEquals(15, ((int[]) get(scene(), "playerCell"))[1]);
        continueAt(13);
        playFromIntro(null, null);
        waitState(13);
        assertTrue((Boolean) get(scene(), "puzzleFailed"));
    }

    @Test
    public void poolQuestionReplaysOnAWrongAnswerAndEndsOnNoAnswer() throws Exception
    {
        // At step 4, choice 2 wins the level, and addCoin gives one joker before each pick. A
        // wrong bonus answer replays the level with the score unchanged. The joker entry spends
        // the joker and moves on to step 5, a MemoryGameScene, and the right answer also moves on.
        continueAt(4);
        playFromIntro("The last task of this game. Pick the right answer.", "It is the lightest gas.");
        int before = scene().score;
        canvas.addCoin();
        pick(2);
        answerQuestion(-1);
        assertEquals("Wrong answer. The level is played again.", panel());
        key(SELECT);
        playFromIntro("The last task of this game. Pick the right answer.", "It is the lightest gas.");
        assertEquals(before, scene().score);
        canvas.addCoin();
        pick(2);
        answerQuestion(4);
        assertEquals("No answer (use a joker)", ((String[]) get(scene(), "answerOptions"))[4]);
        assertEquals("Joker used. You have 0 jokers left.", panel());
        key(SELECT);
        waitFor("the next stage", () -> screen() instanceof MemoryGameScene);
        assertEquals(5, GameCanvas.stepIndex);
        continueAt(4);
        playFromIntro("The last task of this game. Pick the right answer.", "It is the lightest gas.");
        pick(2);
        answerQuestion(0);
        assertEquals("Right answer!", panel());
        key(SELECT);
        waitFor("the next stage", () -> screen() instanceof MemoryGameScene);
    }

    @Test
    public void wonLevelIsSavedAndTheLastStepResetsTheGame() throws Exception
    {
        continueAt(0);
        playFromIntro("Read the task and pick the right answer. Move with up and down, pick with select.", "Think of the farm.");
        pick(2);
        waitState(13);
        key(SELECT);
        // The next level may follow straight away or through the bonus question in state 16, so
        // both paths are handled.
        waitFor("the next stage", () -> screen() instanceof QuizScreen && scene().questionIndex == 1 || state() == 16);
        if (state() == 16)
        {
            key('5');
            waitState(15);
            pick((Integer) get(scene(), "correctAnswer"));
            // Two SELECTs move on past the answer's result.
            key(SELECT);
            key(SELECT);
        }
        waitFor("the next stage", () -> screen() instanceof StageOne && scene().questionIndex == 1 && screen().enabled);
        // stepIndex 1 and the credits must survive the restart, and winning step 0 marks cell (1,
        // 0) but not (1, 1).
        int credits = canvas.credits;
        restart();
        assertEquals(1, GameCanvas.stepIndex);
        assertEquals(credits, canvas.credits);
        assertTrue(canvas.isCellMarked(1, 0));
        assertFalse(canvas.isCellMarked(1, 1));

        // Step 14 is the last step. A wrong bonus answer replays it; the pause then checks that
        // the replay stays in play. The right answer returns to the menu with stepIndex 0 and
        // firstRun set.
        continueAt(14);
        playFromIntro(null, null);
        playTiles(TILE_LEVEL_4);
        answerQuestion(-1);
        assertEquals("Wrong answer. The level is played again.", panel());
        key(SELECT);
        playFromIntro(null, null);
        pause(500);
        assertEquals(6, state());
        playTiles(TILE_LEVEL_4);
        answerQuestion(0);
        key(SELECT);
        waitForTag("mm");
        assertEquals(0, GameCanvas.stepIndex);
        assertTrue(canvas.firstRun);
    }

    @Test
    public void levelSelectStartsOnlyDoneLevels() throws Exception
    {
        // Only levels marked done in KEY_LU start. Three DOWNs and SELECT leave the tag at "ls";
        // one UP and SELECT starts StageFour at level 2 as a bonus level.
        canvas.putSetting(GameCanvas.KEY_LU, "0FFFFF1FFFFF2TTTFF");
        canvas.commitSettings();
        restart();
        key(SELECT);
        waitForTag("mm");
        open(1);
        waitForTag("ar");
        key(SELECT);
        waitForTag("ls");
        key(SOFT_RIGHT);
        waitForTag("ar");
        keys(DOWN, 2);
        key(SELECT);
        waitForTag("ls");
        keys(DOWN, 3);
        key(SELECT);
        assertEquals("ls", tag());
        key(UP);
        key(SELECT);
        waitFor("the chosen level", () -> screen() instanceof StageFour && screen().enabled);
        assertEquals(2, scene().questionIndex);
        assertTrue(scene().isBonus);
    }

    @Test
    public void pauseAsksToQuitAndTheHostPauseStopsTheClock() throws Exception
    {
        // SOFT_LEFT in play pauses with the quit prompt, and SOFT_RIGHT resumes. A host pause
        // freezes the animation's remaining time, and startApp returns paused on the same prompt,
        // where SOFT_LEFT quits.
        continueAt(10);
        playFromIntro(null, null);
        key(SOFT_LEFT);
        assertTrue((Boolean) get(scene(), "paused"));
        assertEquals("Quit to the menu?", panel());
        key(SOFT_RIGHT);
        assertFalse((Boolean) get(scene(), "paused"));
        midlet.pauseApp();
        long left = scene().animation.getRemaining();
        pause(300);
        assertEquals(left, scene().animation.getRemaining());
        midlet.startApp();
        assertTrue((Boolean) get(scene(), "paused"));
        assertEquals("Quit to the menu?", panel());
        key(SOFT_LEFT);
        waitForTag("mm");
    }
}
