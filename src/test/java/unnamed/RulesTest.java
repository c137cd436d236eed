/*
 * Checks one at a time the pieces the play tests rest on, mostly by direct calls on a MIDlet
 * started once for the class. Message and ResourceCodec are tested for their field and record
 * formats. HttpConnector is tested against dynamic-proxy HttpConnections and against a local
 * ServerSocket standing in for the HTTP proxy. The resource pack is tested against every literal
 * loadSprite call found in the game's sources. Settings, step marking, message routing, the games'
 * computeAnswer rules, Sprite frames and ImageFont wrapping follow, with private fields read or
 * written by reflection to set up each case.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Emulator.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: the message format, the wire format and the connector, the pack,
 * the settings, progress, routing, the games' win and loss conditions, sprites and text.
 */
public class RulesTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    @Test
    public void messageFieldsReadBackInOrderAndARawTagReadsWhole()
    {
        // The four fields are a number, text with a space, a true flag and null. The null field
        // reads as "", and reads past the end give "" and Integer.MIN_VALUE. getText ends each
        // field with a newline, the flag shows as "1", and the null field adds nothing.
        Message m = new Message(2, "mg", Message.pack(new byte[][] {"3".getBytes(), "x y".getBytes(), Message.flagBytes(true), null}), null);
        assertEquals(3, m.nextInt());
        assertEquals("x y", m.nextString());
        assertTrue(m.nextBoolean());
        assertEquals("", m.nextString());
        assertEquals("", m.nextString());
        assertEquals(Integer.MIN_VALUE, m.nextInt());
        assertEquals("3\nx y\n1\n", m.getText());
        // When the recipients include the command itself, the data is read as one raw field.
        Message raw = new Message(2, "cup", "hs".getBytes(), new String[] {"cup"});
        assertEquals("hs", raw.nextString());
        assertEquals("hs", raw.getText());
        // create with null fields gives empty data and type 2.
        assertEquals(0, Message.create("ai", null).data.length);
        assertEquals(2, Message.create("ai", null).type);
    }

    @Test
    public void codecRoundTripsRecordsAndDropsATruncatedOne() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Two records; the second carries two recipients.
        ResourceCodec.write(new DataOutputStream(bytes), new Message[] {
            new Message(1, "Request Login", "Ann".getBytes("UTF-8"), null),
            new Message(2, "cup", "mm".getBytes(), new String[] {"a", "b"})});
        byte[] wire = bytes.toByteArray();
        Message[] read = ResourceCodec.read(new DataInputStream(new ByteArrayInputStream(wire)));
        assertEquals(2, read.length);
        assertEquals("Request Login", read[0].command);
        assertEquals(1, read[0].type);
        assertEquals("Ann", read[0].getText());
        assertEquals(2, read[1].getRecipientCount());
        assertEquals("b", read[1].getRecipient(1));
        // Dropping the last byte cuts the second record, so read returns only the first instead of
        // failing.
        Message[] cut = ResourceCodec.read(new DataInputStream(new ByteArrayInputStream(wire, 0, wire.length - 1)));
        assertEquals(1, cut.length);
        // Space becomes %20 and newline %a, hex with no leading zero.
        assertEquals("a%20b%a", ResourceCodec.encode("a b\n"));
    }

    /** An HttpConnection that records the request and answers with the given status, cookie and body. */
    static HttpConnection connection(int status, String setCookie, byte[] body, Map<String, String> sent, ByteArrayOutputStream out)
    {
        // Answers only the calls the connector makes, and null to all others. Header key 0 is
        // Set-Cookie and key 1 is null, so one header is listed. A null out makes openOutputStream
        // throw, which simulates a failed send.
        return (HttpConnection) Proxy.newProxyInstance(RulesTest.class.getClassLoader(), new Class[] {HttpConnection.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
            case "setRequestProperty":
                sent.put((String) args[0], (String) args[1]);
                return null;
            case "openOutputStream":
                if (out == null)
                {
                    throw new IOException("refused");
                }
                return out;
            case "getResponseCode":
                return status;
            case "getHeaderFieldKey":
                return (Integer) args[0] == 0 ? "Set-Cookie" : null;
            case "getHeaderField":
                return setCookie;
            case "openInputStream":
                return new ByteArrayInputStream(body);
            default:
                return null;
            }
        });
    }

    @Test
    public void connectorSendsHeadersKeepsTheSessionCookieAndCountsErrors() throws IOException
    {
        HttpConnector connector = HttpConnector.getInstance();
        Map<String, String> sent = new HashMap<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // readResponse keeps only JSESSIONID=abc from the cookie list, and the next sendRequest
        // sends it back as Cookie.
        assertTrue(connector.readResponse(connection(200, "a=1; JSESSIONID=abc; Path=/", new byte[0], sent, out)));
        Message[] batch = {new Message(1, "Request Wap Link", "1".getBytes(), null)};
        assertTrue(connector.sendRequest(connection(200, null, null, sent, out), batch));
        assertEquals("JSESSIONID=abc", sent.get("Cookie"));
        assertEquals("1033", sent.get("Operator-id"));
        assertEquals("1.0.0", sent.get("MIDlet-version"));
        assertEquals("application/x-www-form-urlencoded", sent.get("Content-Type"));
        // The request body is in ResourceCodec record format.
        assertEquals("Request Wap Link", ResourceCodec.read(new DataInputStream(new ByteArrayInputStream(out.toByteArray())))[0].command);

        // errorCode is 1000 plus the connector's state plus a step offset: 22 for the failed
        // output stream and 10 for the 404. With state 100 these would be 1122 and 1110.
        int state = (Integer) get(connector, "state");
        assertFalse(connector.sendRequest(connection(200, null, null, sent, null), batch));
        assertEquals(1000 + state + 20 + 2, get(connector, "errorCode"));
        assertFalse(connector.readResponse(connection(404, null, new byte[0], sent, out)));
        assertEquals(1000 + state + 10, get(connector, "errorCode"));
        // With no JSESSIONID in Set-Cookie, there is no session cookie.
        assertNull(connector.findSessionCookie(connection(200, "a=1; Path=/", null, sent, out)));
    }

    /** Fails unless nothing connects to the proxy within a second. */
    static void noConnection(ServerSocket proxy, String what) throws IOException
    {
        // Any connection within the timeout fails the test; a timeout passes it.
        proxy.setSoTimeout(1000);
        try (Socket socket = proxy.accept())
        {
            fail(what);
        }
        catch (SocketTimeoutException e)
        {
        }
    }

    @Test
    public void oneWorkerSendsAtATimeAndASoftCancelStopsIt() throws Exception
    {
        HttpConnector connector = HttpConnector.getInstance();
        try (ServerSocket proxy = new ServerSocket(0))
        {
            // Routes the worker's HTTP to this socket. It is accepted but not answered, so the
            // worker waits in state 400.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            connector.enqueue(new Message(1, GameCanvas.REQUEST_WAP_LINK, "1".getBytes(), null));
            connector.startWorker(100);
            proxy.setSoTimeout(5000);
            try (Socket held = proxy.accept())
            {
                waitFor("the worker to await the reply", () -> (Integer) get(connector, "state") == 400);
                // A second request and startWorker while the first worker waits must not open a
                // second connection.
                connector.enqueue(new Message(1, GameCanvas.REQUEST_WAP_LINK, "2".getBytes(), null));
                connector.startWorker(100);
                noConnection(proxy, "a second worker sends beside the first");
                // After cancel(false), the 500 reply must bring no retry, and the connector must
                // return to state 100.
                connector.cancel(false);
                held.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                noConnection(proxy, "the cancelled worker retries");
                assertEquals(100, get(connector, "state"));
            }
        }
        finally
        {
            // Cleared so this proxy does not outlast the test.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void packHoldsEveryImageTheCodeLoadsInWholeFrames() throws Exception
    {
        // Collects the sources of the listed classes; names built at run time and the font are
        // appended as calls by hand.
        StringBuilder code = new StringBuilder();
        for (String file : new String[] {"GameCanvas", "MainScreen", "QuizScreen", "MemoryGameScene", "StageFour", "StageOne"})
        {
            code.append(new String(Files.readAllBytes(Paths.get("src/main/java/unnamed", file + ".java")), "UTF-8"));
        }
        code.append("loadSprite(\"404\", \".png\", 1, 3) loadSprite(\"407\", \".png\", 1, 3) loadSpriteSimple(\"053\", \".png\") loadSpriteSimple(\"054\", \".png\")");
        code.append("loadSprite(\"image_font\", \".png\", 1, 1)");
        // Group 2 is the name, 3 the extension, and 5 and 6 the columns and rows; Simple calls
        // have no grid and count as 1 by 1.
        Matcher call = Pattern.compile("loadSprite(Simple)?\\(\"(\\w+)\", \"(\\.\\w+)\"(, (\\d+), (\\d+))?\\)").matcher(code);
        ResourceLoader pack = new ResourceLoader("/zz.dat");
        int images = 0;
        while (call.find())
        {
            String name = call.group(2) + call.group(3);
            // Each image must be in the pack and decode, with width and height divisible by the
            // grid so every frame is whole. For example, StageOne's "201" with 1 by 2 needs an
            // even height.
            BufferedImage image = ImageIO.read(pack.openStream(name));
            assertTrue(name, image != null);
            int cols = call.group(5) == null ? 1 : Integer.parseInt(call.group(5));
            int rows = call.group(6) == null ? 1 : Integer.parseInt(call.group(6));
            assertEquals(name, 0, image.getWidth() % cols);
            assertEquals(name, 0, image.getHeight() % rows);
            images++;
        }
        // More than 90 matches shows that the pattern really finds the calls.
        assertTrue(images > 90);
        // A name not in the pack gives null, not an exception.
        assertNull(pack.openStream("missing.png"));
    }

    @Test
    public void settingsWaitForCommitAndAreReadBackFromTheStore()
    {
        PreferenceStore settings = PreferenceStore.getInstance((byte) 0);
        settings.putInt("rt", 5);
        // Before commit, the put value cannot be read back and getInt gives Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, settings.getInt("rt"));
        settings.commit();
        settings.putString("rt", "6");
        settings.putString("nm", "Zo\u00eb");
        settings.commit();
        set(PreferenceStore.class, null, "prmsInstance", null);
        assertEquals(6, PreferenceStore.getInstance((byte) 0).getInt("rt"));
        assertEquals("Zo\u00eb", PreferenceStore.getInstance((byte) 0).getString("nm"));
        assertNull(PreferenceStore.getInstance((byte) 1).getString("rt"));
    }

    @Test
    public void stepsAreMarkedPerGameAndTheLastOneResets()
    {
        // markCell(3, 2) marks cells 0 to 2 of row 3 and nothing in other rows.
        canvas.markCell(3, 2);
        assertTrue(canvas.isCellMarked(3, 0));
        assertTrue(canvas.isCellMarked(3, 2));
        assertFalse(canvas.isCellMarked(3, 3));
        assertFalse(canvas.isCellMarked(4, 0));
        assertFalse(canvas.isCellMarked(1, 2));
        // From step 13, nextMove goes to 14 and marks (4, 3). The accumulate-score response then
        // resets to step 0 with firstRun set and KEY_GS stored as 0.
        GameCanvas.stepIndex = 13;
        canvas.nextMove();
        assertEquals(14, GameCanvas.stepIndex);
        assertTrue(canvas.isCellMarked(4, 3));
        canvas.onResponse(new Message(1, GameCanvas.REQUEST_ACCUMULATE_SCORE, null, null));
        assertEquals(0, GameCanvas.stepIndex);
        assertTrue(canvas.firstRun);
        assertEquals(0, ((PreferenceStore) get(canvas, "settings")).getInt(GameCanvas.KEY_GS));
    }

    @Test
    public void canvasDeliversAddressedMessagesOnlyToTheNamedScreen() throws Exception
    {
        restart();
        key('5');
        waitForTag("mm");
        Screen menu = screen();
        // The menu ignores a message addressed to "g2". One addressed to "cup" switches the
        // sub-screen to its data, "ab".
        canvas.post(new Message(2, GameCanvas.REQUEST_CUP, "ab".getBytes(), new String[] {"g2"}));
        pause(300);
        assertEquals("mm", tag());
        canvas.post(new Message(2, GameCanvas.REQUEST_CUP, "ab".getBytes(), new String[] {"cup"}));
        waitForTag("ab");
        // Posting the menu's returnMessage disables it; a new cup message with "mm" brings a
        // different menu screen object.
        canvas.post(menu.returnMessage);
        assertFalse(menu.enabled);
        canvas.post(Message.create(GameCanvas.REQUEST_CUP, new byte[][] {"mm".getBytes()}));
        waitForTag("mm");
        assertTrue(menu != screen());
    }

    static <T extends QuizScreen> T loaded(T scene)
    {
        // Loads the scene's resources directly, without showing it, so its fields are set up for
        // the checks.
        scene.loadResources();
        return scene;
    }

    @Test
    public void gamesAreWonAndLostOnTheirOwnConditions()
    {
        MemoryGameScene memory = loaded(new MemoryGameScene("g4", canvas, (byte) 3, (byte) 0, false, 0));
        // No answer at first, wrong at 3 mistakes, and right once roundScore is 200 even with
        // those mistakes.
        assertEquals(QuizScreen.ANSWER_NONE, memory.computeAnswer());
        set(MemoryGameScene.class, memory, "mistakes", 3);
        assertEquals(QuizScreen.ANSWER_WRONG, memory.computeAnswer());
        set(MemoryGameScene.class, memory, "roundScore", 200);
        assertEquals(QuizScreen.ANSWER_RIGHT, memory.computeAnswer());

        StageFour tiles = loaded(new StageFour("g5", canvas, (byte) 4, (byte) 0, false, 0));
        set(QuizScreen.class, tiles, "state", (byte) 6);
        // An Animator with no time runs out on one update in state 6, a loss; puzzleSolved turns
        // the result right.
        tiles.animation = Animator.create(0);
        tiles.updateAnimation();
        assertEquals(QuizScreen.ANSWER_WRONG, tiles.computeAnswer());
        set(StageFour.class, tiles, "puzzleSolved", true);
        assertEquals(QuizScreen.ANSWER_RIGHT, tiles.computeAnswer());
    }

    @Test
    public void memoryGameCountsAMissedRecallAndPlaysPastItsFifthLevel()
    {
        // Level 1 in state 6 with sequence 1, 2, 3. The keys '1' and '3', then 31 updates, leave
        // exactly one mistake counted.
        MemoryGameScene memory = loaded(new MemoryGameScene("g4", canvas, (byte) 3, (byte) 1, false, 0));
        set(QuizScreen.class, memory, "state", (byte) 6);
        set(MemoryGameScene.class, memory, "state", 6);
        set(MemoryGameScene.class, memory, "sequence", new int[] {1, 2, 3});
        memory.handleKey(new int[] {'1'});
        memory.handleKey(new int[] {'3'});
        for (int i = 0; i < 31; i++)
        {
            memory.updateAnimation();
        }
        assertEquals(1, get(memory, "mistakes"));

        // On bonus level 5, 20 updates move the scene's own state to 8, and the answer stays
        // ANSWER_NONE.
        MemoryGameScene bonus = loaded(new MemoryGameScene("g4", canvas, (byte) 3, (byte) 5, true, 1000));
        set(QuizScreen.class, bonus, "state", (byte) 6);
        for (int i = 0; i < 20; i++)
        {
            bonus.updateAnimation();
        }
        assertEquals(8, get(bonus, "state"));
        assertEquals(QuizScreen.ANSWER_NONE, bonus.computeAnswer());
    }

    @Test
    public void spriteFramesRunRowByRowAndMirrorInPlace() throws IOException
    {
        // A 4 by 2 sheet cut into a 2 by 2 grid gives four 2 by 1 frames numbered row by row, so
        // frame 2 starts at (0, 1). A frame's left pixel is 0x100000 times (frame + 1) and its
        // right pixel 0x10 times (frame + 1), so frame 2's left pixel is 0x300000.
        BufferedImage sheet = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int frame = 0; frame < 4; frame++)
        {
            sheet.setRGB((frame % 2) * 2, frame / 2, 0x100000 * (frame + 1));
            sheet.setRGB((frame % 2) * 2 + 1, frame / 2, 0x10 * (frame + 1));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        Sprite sprite = Sprite.create(new ByteArrayInputStream(png.toByteArray()), 2, 2);
        assertEquals(4, sprite.getFrameCount());
        Image target = Image.createImage(2, 1);
        Graphics g = target.getGraphics();
        int[] pixels = new int[2];
        sprite.setFrame(2);
        sprite.paint(g);
        target.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertEquals(0x300000, pixels[0] & 0xffffff);
        // Mirroring flips the frame where it stands, so the left pixel shows on the right.
        sprite.setMirrored(true);
        sprite.paint(g);
        target.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertEquals(0x300000, pixels[1] & 0xffffff);
        // Two steps from frame 2 pass frame 3 and wrap to 0.
        sprite.nextFrame();
        sprite.nextFrame();
        assertEquals(0, sprite.frame);
    }

    @Test
    public void textWrapsAtTheWidthAndAtLineBreaks() throws IOException
    {
        ImageFont font = canvas.imageFont;
        // The width of "one two" lets those two words share a line. The space before the newline
        // adds no empty line, and the newline forces a break.
        String[] lines = font.wrapText("one two three \nfour", font.textWidth("one two"));
        assertArrayEquals(new String[] {"one two", "three", "four"}, lines);
        Messages messages = Messages.getInstance();
        messages.load("en", "-help");
        assertTrue(messages.get("GC").contains(" \n"));
        // A missing key returns the key itself.
        assertEquals("NOPE", messages.get("NOPE"));
        StringBuilder table = new StringBuilder();
        // 700 entries and a last line with no newline; both the final numbered entry and "LAST"
        // must be read.
        for (int i = 0; i < 700; i++)
        {
            table.append("K").append(i).append("=value ").append(i).append('\n');
        }
        Files.write(Paths.get("target/test-classes/en-long.txt"), table.append("LAST=end").toString().getBytes("UTF-8"));
        messages.load("en", "-long");
        assertEquals("value 699", messages.get("K699"));
        assertEquals("end", messages.get("LAST"));
        messages.clear();
    }
}
