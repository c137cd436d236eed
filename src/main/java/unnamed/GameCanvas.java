/*
 * Runs the game's main canvas: it loads the bitmap font, sprites and saved settings, shows screens
 * and sends and answers game-server requests. The constructor calls loadResources before it builds
 * the first MainScreen, so the font, sprites, settings and HTTP headers are set before anything is
 * shown. Requests go out through sendRequest. Replies come back through onResponse, which
 * dispatches on the command string, and failures come through onRequestError. Progress through the
 * game is a walk of stepIndex over codeSteps. nextMove records each finished step in progressFlags
 * and in the settings store, and resetGame starts the walk again from zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends AppCanvas
{

    /**
     * Set true only after a login reply with a usable id, and cleared again by onRequestError.
     */
    public static boolean loggedIn;
    /**
     * Filled from the REQUEST_WAP_LINK reply before the MainScreen for that tag is built.
     */
    public static String wapLink = "";
    public ImageFont imageFont;
    public DialogBox infoBar;
    public boolean vibrationOn;
    public boolean firstRun;
    public boolean waiting;
    public int credits;
    public int unsentScore;
    /**
     * Set to "en" in loadResources.
     */
    public String language;
    
    /**
     * The player's coins: a game adds one as a reward, and the no-answer option spends one.
     */
    public final void addCoin() {
        coins++;
    }

    public final void spendCoin() {
        coins--;
    }
    private MainScreen screen;
    public static String CODE_M = "m";
    public static String CODE_NE = "ne";
    public static String CODE_B = "b";
    public static String CODE_Y = "y";
    public static String CODE_N = "n";
    /**
     * Background and border colours passed to infoBar.setColors in loadResources.
     */
    public static int[] gradientColors =
    {
        7566195, 16711680
    };
    public static int[] buttonColors =
    {
        2303268, 12172218
    };
    public static byte TITLE_ABOUT = 0;
    public static byte TITLE_HELP = 1;
    public static byte TITLE_GLOSSARY = 2;
    public static byte TITLE_HOW_TO_PLAY = 3;
    public static byte TITLE_FH = 4;
    public static byte TITLE_ARCADE = 6;
    public static byte TITLE_HIGH_SCORES = 7;
    public static byte TITLE_HINT = 8;
    /**
     * Four-value layout boxes. DIALOG_AREA[0] and LIST_ROW[1] are overwritten at load time, so their
     * literal values here are only initial values.
     */
    public static int[] MENU_AREA =
    {
        20, 50, 125, 130
    };
    public static int[] TABLE_AREA =
    {
        23, 100, 125, 90
    };
    public static int[] DIALOG_AREA =
    {
        25, 25, 150, 165
    };
    public static int[] SCROLL_BAR =
    {
        155, 50, 3, 130
    };
    public static int[] LIST_ROW =
    {
        140, 10
    };
    private byte dialogStyle = 1;
    /**
     * Row count for highScoreEntries; onResponse reads exactly this many name and score pairs from
     * a high-score reply.
     */
    public static byte ENTRY_ROWS = 10;
    /**
     * The table has ENTRY_ROWS rows of {name, score}.
     */
    public static String[][] highScoreEntries = new String[ENTRY_ROWS][2];
    /**
     * Used per field when the settings store has no saved name or score for a row.
     */
    private static String[] defaultEntry =
    {
        "AL", "0"
    };
    /**
     * Short keys for the settings store; the name and score keys get the row index appended, so
     * row 0 is saved under "nm0" and "sc0".
     */
    public static String KEY_SCORE = "sc";
    public static String KEY_NAME = "nm";
    public static String KEY_MS = "ms";
    public static String KEY_NG = "ng";
    public static String KEY_SO = "so";
    public static String KEY_VO = "vo";
    public static String KEY_LU = "lu";
    public static String KEY_GS = "gs";
    public static String KEY_CS = "cs";
    public static String KEY_ID = "id";
    public static String KEY_TS = "ts";
    public static String KEY_GF = "gf";
    public static String KEY_AID = "aid";
    /**
     * Command strings that onResponse compares with equals; onRequestError compares two of them by
     * reference.
     */
    public static String REQUEST_MG = "mg";
    public static String REQUEST_NN = "nn";
    public static String REQUEST_CUP = "cup";
    public static String REQUEST_LOGIN = "Request Login";
    public static String REQUEST_HIGHSCORE = "Request Highscore";
    public static String REQUEST_TOP_SCORE = "Request Top Score";
    public static String REQUEST_ACCUMULATE_SCORE = "Request Accumulate Score";
    public static String REQUEST_WAP_LINK = "Request Wap Link";
    public static String REQUEST_AI = "ai";
    /**
     * Index of the next entry of codeSteps to play; it is static, saved under KEY_GS and restored
     * in loadResources.
     */
    public static int stepIndex = 0;
    /**
     * Game type values in the same order as their blocks in progressFlags; onResponse builds a
     * scene only for these three types.
     */
    public static byte[] codeTypes =
    {
        1, 3, 4
    };
    /**
     * The fifteen {type, step} pairs played in order: five steps each of types 1, 3 and 4.
     * nextMove marks codeSteps[stepIndex] and then advances.
     */
    public static byte[][] codeSteps =
    {
        {
            1, 0
        }, {
            1, 1
        }, {
            1, 2
        }, {
            1, 3
        }, {
            1, 4
        }, {
            3, 0
        }, {
            3, 1
        }, {
            3, 2
        }, {
            3, 3
        }, {
            3, 4
        }, {
            4, 0
        }, {
            4, 1
        }, {
            4, 2
        }, {
            4, 3
        }, {
            4, 4
        }
    };
    public static byte[] pageSizes =
    {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Number of step flags per type in progressFlags, in codeTypes order.
     */
    public static byte[] codeLengths =
    {
        5, 5, 5
    };
    /**
     * Indexed by type value: entries 1, 3 and 4 hold 5, matching the types in codeTypes.
     */
    public static byte[] levelsPerStage = {0, 5, 0, 5, 5};
    /**
     * Per type, one marker char and then codeLengths flags, 'F' until markCell writes 'T'; the
     * saved KEY_LU value replaces this at load.
     */
    private String progressFlags = "0FFFFF1FFFFF2FFFFF";
    public static byte ALPHA_MIN = 0;
    public static byte spacing = 2;
    private static final int[] fontColors =
    {
        0xffffff, 0x0a0a0a
    };
    /**
     * Each row holds an x offset, a y offset and a width in the font image. Within a row each x is
     * the previous x plus its width (2 + 4 = 6), and y steps by 13, the same 13 that is passed to
     * loadGlyphs.
     */
    private int[][] glyphTable =
    {
        {
            0, 0, 2
        }, {
            2, 0, 4
        }, {
            6, 0, 6
        }, {
            12, 0, 6
        }, {
            18, 0, 8
        }, {
            26, 0, 7
        }, {
            33, 0, 2
        }, {
            35, 0, 4
        }, {
            39, 0, 4
        }, {
            43, 0, 4
        }, {
            47, 0, 6
        }, {
            53, 0, 3
        }, {
            56, 0, 6
        }, {
            62, 0, 2
        }, {
            64, 0, 5
        }, {
            0, 13, 6
        }, {
            6, 13, 3
        }, {
            9, 13, 6
        }, {
            15, 13, 6
        }, {
            21, 13, 6
        }, {
            27, 13, 6
        }, {
            33, 13, 6
        }, {
            39, 13, 6
        }, {
            45, 13, 6
        }, {
            51, 13, 6
        }, {
            57, 13, 2
        }, {
            59, 13, 3
        }, {
            62, 13, 4
        }, {
            66, 13, 6
        }, {
            72, 13, 4
        }, {
            76, 13, 6
        }, {
            0, 26, 8
        }, {
            8, 26, 6
        }, {
            14, 26, 6
        }, {
            20, 26, 6
        }, {
            26, 26, 6
        }, {
            32, 26, 6
        }, {
            38, 26, 6
        }, {
            44, 26, 6
        }, {
            50, 26, 6
        }, {
            56, 26, 2
        }, {
            58, 26, 6
        }, {
            64, 26, 6
        }, {
            70, 26, 5
        }, {
            75, 26, 8
        }, {
            83, 26, 6
        }, {
            89, 26, 6
        }, {
            0, 39, 6
        }, {
            6, 39, 6
        }, {
            12, 39, 6
        }, {
            18, 39, 6
        }, {
            24, 39, 6
        }, {
            30, 39, 6
        }, {
            36, 39, 5
        }, {
            41, 39, 8
        }, {
            49, 39, 6
        }, {
            55, 39, 6
        }, {
            61, 39, 6
        }, {
            67, 39, 3
        }, {
            70, 39, 5
        }, {
            75, 39, 3
        }, {
            78, 39, 6
        }, {
            84, 39, 7
        }, {
            0, 52, 3
        }, {
            3, 52, 6
        }, {
            9, 52, 6
        }, {
            15, 52, 6
        }, {
            21, 52, 6
        }, {
            27, 52, 6
        }, {
            33, 52, 4
        }, {
            37, 52, 6
        }, {
            43, 52, 6
        }, {
            49, 52, 2
        }, {
            52, 52, 2
        }, {
            54, 52, 5
        }, {
            59, 52, 2
        }, {
            61, 52, 8
        }, {
            69, 52, 6
        }, {
            75, 52, 6
        }, {
            0, 65, 6
        }, {
            6, 65, 6
        }, {
            12, 65, 5
        }, {
            17, 65, 5
        }, {
            22, 65, 4
        }, {
            26, 65, 6
        }, {
            32, 65, 5
        }, {
            37, 65, 8
        }, {
            45, 65, 6
        }, {
            51, 65, 6
        }, {
            57, 65, 6
        }, {
            63, 65, 4
        }, {
            67, 65, 2
        }, {
            69, 65, 4
        }, {
            73, 65, 5
        }, {
            0, 78, 6
        }, {
            6, 78, 6
        }, {
            12, 78, 6
        }, {
            18, 78, 6
        }, {
            24, 78, 6
        }, {
            30, 78, 6
        }, {
            36, 78, 6
        }, {
            42, 78, 7
        }
    };
    private Sprite softKeyBase;
    private Sprite softKeyLabels;
    private Sprite progressFrame;
    private Sprite pulseIcon;
    private int pulseTick;
    /**
     * Holds the HTTP singleton only while a request is in flight; drawProgress reads its progress
     * while this is non-null.
     */
    private HttpConnector http;
    private RequestLoader loader;
    private ResourceLoader resources;
    private PreferenceStore settings;
    /**
     * Size of slots and count of indexes put into freeIndexes.
     */
    public byte entryCount = 77;
    public Vector freeIndexes;
    public byte slots[];
    public int userId;
    public int topScore;
    public int playerRank;
    public boolean dirty;
    public String playerName;
    public boolean highScoreSent;
    public Message pendingMessage;
    public byte coins;
    public int avatarId;

    public GameCanvas(int displayMode, AppMidlet midlet)
    {
        super(displayMode, midlet);
        freeIndexes = new Vector();
        slots = new byte[entryCount];
        dirty = false;
        playerName = "unregistered";
        coins = 0;
        avatarId = 0;
        resources = null;
        loadResources();
        screen = new MainScreen(this, null);
        super.showScreen(screen, false);
    }

    /**
     * Type 2 messages are handled locally through dispatchMessage, type 1 messages are posted to
     * the game server, and other types are dropped. Keeping the singleton in http lets onResponse
     * and onRequestError cancel the worker later.
     */
    public final void sendRequest(Message message)
    {
        if (message.type == 2)
        {
            super.dispatchMessage(message);
        } else
        if (message.type == 1)
        {
            http = HttpConnector.getInstance();
            http.configure("http://server.example/GameServer/GameServlet", "POST");
            http.enqueue(message);
            http.startWorker(2000);
        }
    }

    /**
     * Same path as a type 1 message in sendRequest, but every message is queued before the worker
     * starts; a null array sends nothing.
     */
    public final void sendRequestBatch(Message messages[])
    {
        if (messages != null)
        {
            http = HttpConnector.getInstance();
            http.configure("http://server.example/GameServer/GameServlet", "POST");
            http.enqueueAll(messages);
            http.startWorker(2000);
        }
    }

    /**
     * Replies are matched by command with equals. Most screen-changing branches clear loader and
     * waiting, so showNotify goes back to normal painting.
     */
    public final void onResponse(Message message)
    {
        if (message.command.equals(REQUEST_LOGIN))
        {
            http.cancel(true);
            http = null;
            loader = null;
            waiting = false;
            userId = message.nextInt();
            // An id of -2 is not stored; a REQUEST_NN request with the single field "1" is sent
            // instead, and login stays unfinished.
            if (userId == -2)
            {
                byte retryFields[][] = new byte[1][];
                retryFields[0] = String.valueOf(1).getBytes();
                sendRequest(Message.create(REQUEST_NN, retryFields));
                return;
            }
            putSetting(KEY_ID, String.valueOf(userId));
            commitSettings();
            loggedIn = true;
            HttpConnector.getInstance().addHeader("User-id", String.valueOf(userId));
            // resetGame(false) saves KEY_NG as 1 and zeroes credits, so the first game request
            // below sends credits "0" together with codeSteps[0], which is type 1 and step 0.
            resetGame(false);
            clearSlots();
            byte gameFields[][] = new byte[4][0];
            gameFields[0] = String.valueOf(codeSteps[0][0]).getBytes();
            gameFields[1] = String.valueOf(codeSteps[0][1]).getBytes();
            gameFields[2] = Message.flagBytes(false);
            gameFields[3] = String.valueOf(credits).getBytes();
            // A type 2 message, so sendRequest routes it straight back through dispatchMessage
            // instead of the network.
            sendRequest(new Message(2, REQUEST_MG, Message.pack(gameFields), null));
            return;
        }
        if (message.command.equals(REQUEST_AI))
        {
            screen = null;
            loader = null;
            waiting = false;
            screen = new MainScreen(this, REQUEST_AI);
            super.showScreen(screen, false);
            return;
        }
        if (message.command.equals(REQUEST_HIGHSCORE))
        {
            // Fields are read strictly in order: ten name and score pairs, then name, top score,
            // rank and one more int that is read only to consume it.
            for (int j = 0; j < highScoreEntries.length; j++)
            {
                highScoreEntries[j][0] = message.nextString();
                highScoreEntries[j][1] = message.nextString();
            }

            playerName = message.nextString();
            topScore = message.nextInt();
            playerRank = message.nextInt();
            message.nextInt();
            putSetting(KEY_TS, String.valueOf(topScore));
            for (int k = 0; k < highScoreEntries.length; k++)
            {
                putSetting(new StringBuffer().append(KEY_NAME).append(k).toString(), highScoreEntries[k][0]);
                putSetting(new StringBuffer().append(KEY_SCORE).append(k).toString(), highScoreEntries[k][1]);
            }

            commitSettings();
            // The high-score screen opens only when highScoreSent is false; otherwise the table is
            // just saved.
            if (!highScoreSent)
            {
                http.cancel(true);
                http = null;
                screen = new MainScreen(this, MainScreen.highScoreTag);
                super.showScreen(screen, false);
                return;
            }
        } else
        {
            if (message.command.equals(REQUEST_TOP_SCORE))
            {
                // Saves the topScore field already held, without reading the reply.
                putSetting(KEY_TS, String.valueOf(topScore));
                return;
            }
            if (message.command.equals(REQUEST_ACCUMULATE_SCORE))
            {
                // stepIndex reaches codeSteps.length (15) only after the last pair is marked; it
                // then wraps to 0 and resetGame(true) makes the next load a first run.
                unsentScore = 0;
                nextMove();
                if (stepIndex == codeSteps.length)
                {
                    stepIndex = 0;
                    resetGame(true);
                    return;
                }
            } else
            {
                if (message.command.equals(REQUEST_WAP_LINK))
                {
                    screen = null;
                    loader = null;
                    waiting = false;
                    http.cancel(true);
                    http = null;
                    wapLink = message.nextString();
                    screen = new MainScreen(this, REQUEST_WAP_LINK);
                    super.showScreen(screen, false);
                    return;
                }
                if (message.command.equals(REQUEST_CUP))
                {
                    screen = null;
                    loader = null;
                    waiting = false;
                    screen = new MainScreen(this, message.nextString());
                    super.showScreen(screen, false);
                    return;
                }
                if (message.command.equals(MainScreen.highScoreTag))
                {
                    screen = null;
                    loader = null;
                    waiting = false;
                    screen = new MainScreen(this, MainScreen.highScoreTag);
                    super.showScreen(screen, false);
                    return;
                }
                if (message.command.equals(REQUEST_MG))
                {
                    screen = null;
                    QuizScreen scene = null;
                    // The reply carries type, level, flag and value in this order, the same layout
                    // the login branch sends; the type picks the scene class.
                    int gameType = message.nextInt();
                    int gameLevel = message.nextInt();
                    boolean gameFlag = message.nextBoolean();
                    int gameValue = message.nextInt();
                    switch (gameType)
                    {
                    case 1:
                        scene = new StageOne("g2", this, (byte)gameType, (byte)gameLevel, gameFlag, gameValue);
                        break;

                    case 3:
                        scene = new MemoryGameScene("g4", this, (byte)gameType, (byte)gameLevel, gameFlag, gameValue);
                        break;

                    case 4:
                        scene = new StageFour("g5", this, (byte)gameType, (byte)gameLevel, gameFlag, gameValue);
                        break;
                    }
                    super.showScreen(scene, false);
                    return;
                }
                if (message.command.equals(REQUEST_NN))
                {
                    // While waiting is true, showNotify resumes this loader instead of the
                    // canvas's normal showNotify.
                    loader = new RequestLoader(this, super.display, message.nextInt());
                    waiting = true;
                }
            }
        }
    }

    public final void showNotify()
    {
        if (!waiting)
        {
            super.showNotify();
            return;
        } else
        {
            loader.resume();
            return;
        }
    }

    public final void loadResources()
    {
        // Order matters here: the font must be loaded before LIST_ROW[1] and infoBar use it, and
        // settings must be loaded before the HTTP headers that use userId.
        resources = new ResourceLoader("/zz.dat");
        language = "en";
        imageFont = ImageFont.create(1);
        imageFont.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), fontColors);
        // Any exception while loading glyphs or sprites is swallowed, so sprites that had not
        // loaded yet keep their earlier values.
        try
        {
            imageFont.loadGlyphs(null, false, resources.openStream("image_font.png"), glyphTable, 13, spacing);
            imageFont.setAlpha(ALPHA_MIN);
            softKeyBase = loadSprite("001", ".png", 1, 1);
            softKeyLabels = loadSprite("050", ".png", 1, 5);
            progressFrame = loadSprite("002", ".png", 1, 2);
            pulseIcon = loadSpriteSimple("051", ".png");
        }
        catch (Exception _ex) { }
        LIST_ROW[1] = imageFont.textHeight();
        infoBar = DialogBox.create(imageFont, super.getWidth());
        infoBar.setColors(gradientColors[0], gradientColors[1], 0x969696);
        infoBar.setStyle(dialogStyle);
        settings = PreferenceStore.getInstance((byte)0);
        for (int i = 0; i < highScoreEntries.length; i++)
        {
            highScoreEntries[i][0] = settings.getString(new StringBuffer().append(KEY_NAME).append(i).toString());
            highScoreEntries[i][1] = settings.getString(new StringBuffer().append(KEY_SCORE).append(i).toString());
            // A row with no saved value gets "AL" or "0" from defaultEntry, one field at a time.
            highScoreEntries[i][0] = highScoreEntries[i][0] != null ? highScoreEntries[i][0] : defaultEntry[0];
            highScoreEntries[i][1] = highScoreEntries[i][1] != null ? highScoreEntries[i][1] : defaultEntry[1];
        }

        // The checks here treat Integer.MIN_VALUE as an absent key. firstRun is true for a missing
        // key or for the 0 that resetGame(true) writes. Vibration is on for any nonzero value, and
        // sound is on only above 0.
        firstRun = settings.getInt(KEY_NG) <= 0;
        vibrationOn = settings.getInt(KEY_VO) != 0;
        SoundManager.setSoundEnabled(settings.getInt(KEY_SO) > 0);
        if (settings.getString(KEY_LU) != null)
        {
            progressFlags = settings.getString(KEY_LU);
        }
        // Math.max clamps a missing or negative avatar id or top score to 0; the other ints fall
        // back to 0 only when they equal Integer.MIN_VALUE.
        avatarId = Math.max(settings.getInt(KEY_AID), 0);
        stepIndex = settings.getInt(KEY_GS) != Integer.MIN_VALUE ? settings.getInt(KEY_GS) : 0;
        credits = settings.getInt(KEY_CS) != Integer.MIN_VALUE ? settings.getInt(KEY_CS) : 0;
        unsentScore = settings.getInt(KEY_MS) != Integer.MIN_VALUE ? settings.getInt(KEY_MS) : 0;
        settings.getInt(KEY_GF);
        userId = settings.getInt(KEY_ID);
        topScore = Math.max(settings.getInt(KEY_TS), 0);
        Sprite.setBounds(super.getWidth(), 208);
        // Centers DIALOG_AREA horizontally: on a 176 px wide screen, (176 - 150) / 2 = 13.
        DIALOG_AREA[0] = (super.getWidth() - DIALOG_AREA[2]) / 2;
        initPageIndexes();
        clearSlots();
        // Headers and controller stay on the singleton for later requests. The field is nulled
        // afterwards, so drawProgress uses the percent passed to it until a request sets http
        // again.
        http = HttpConnector.getInstance();
        http.configure("http://server.example/GameServer/GameServlet", "POST");
        http.controller = this;
        http.addHeader("Operator-id", "1033");
        http.addHeader("Language-id", "1");
        http.addHeader("Msisdn", "");
        http.addHeader("MIDlet-version", "1.0.0");
        // The User-id header is added only when an id was saved; onResponse adds it after a
        // successful login.
        if (userId != Integer.MIN_VALUE)
        {
            http.addHeader("User-id", String.valueOf(userId));
        }
        http = null;
    }

    /**
     * Appends 0 to entryCount - 1, 0 to 76 here. It does not clear the vector first, so a second
     * call adds duplicates.
     */
    public final void initPageIndexes()
    {
        for (int i = 0; i < entryCount; i++)
        {
            freeIndexes.addElement(new Integer(i));
        }

    }

    /**
     * Sets every one of the 77 slots to -1.
     */
    public final void clearSlots()
    {
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = -1;
        }

    }

    /**
     * index must be within 0 to slots.length - 1, or the array access throws.
     */
    public final void setSlot(int index, byte value)
    {
        slots[index] = value;
    }

    public final void putSetting(String key, String value)
    {
        settings.putString(key, value);
    }

    public final void putSettingInt(String key, int value)
    {
        settings.putInt(key, value);
    }

    public final void commitSettings()
    {
        settings.commit();
    }

    /**
     * flag true writes KEY_NG 0, so the next loadResources sets firstRun again. flag false writes
     * 1. The step and credit counters are zeroed in storage and in memory.
     */
    public final void resetGame(boolean flag)
    {
        firstRun = flag;
        putSettingInt(KEY_NG, flag ? 0 : 1);
        putSettingInt(KEY_GS, 0);
        putSettingInt(KEY_CS, 0);
        commitSettings();
        credits = 0;
        stepIndex = 0;
    }

    /**
     * Requires stepIndex < codeSteps.length, or codeSteps[stepIndex] throws. The commit also saves
     * the KEY_LU value that markCell only put.
     */
    public final void nextMove()
    {
        putSettingInt(KEY_CS, credits);
        markCell(codeSteps[stepIndex][0], codeSteps[stepIndex][1]);
        stepIndex++;
        putSettingInt(KEY_GS, stepIndex);
        commitSettings();
    }

    /**
     * Example: type 3 and step 2 give offset 6, because type 1's block is 5 + 1 chars, so cells[6
     * + 3] = cells[9] is read.
     */
    public final boolean isCellMarked(int type, int step)
    {
        char cells[] = progressFlags.toCharArray();
        int offset = 0;
        // each type occupies one marker char followed by its step flags
        for (int typeIndex = 0; typeIndex < codeTypes.length && type != codeTypes[typeIndex]; typeIndex++)
        {
            offset += codeLengths[typeIndex] + 1;
        }

        if (cells[offset + (step + 1)] == 'T')
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Example: type 4 and step 1 skip two blocks to offset 12 and set cells[13] and cells[14] to
     * 'T'. The new string is only put into settings here, so it reaches storage at the next
     * commitSettings.
     */
    public final void markCell(int type, int step)
    {
        char cells[] = progressFlags.toCharArray();
        int offset = 0;
        for (int typeIndex = 0; typeIndex < codeTypes.length && type != codeTypes[typeIndex]; typeIndex++)
        {
            offset += codeLengths[typeIndex] + 1;
        }

        // marks the given step and all steps before it
        for (int s = 0; s <= step; s++)
        {
            cells[offset + (s + 1)] = 'T';
        }

        progressFlags = String.valueOf(cells);
        settings.putString(KEY_LU, progressFlags);
    }

    /**
     * Maps a soft-key code to a frame of softKeyLabels, which loadResources loads with five
     * frames. An unknown name gives frame 0, the same frame as CODE_Y.
     */
    public final int softKeyFrame(String name)
    {
        if (name.equals(CODE_M))
        {
            return 2;
        }
        if (name.equals(CODE_B))
        {
            return 3;
        }
        if (name.equals(CODE_NE))
        {
            return 4;
        }
        if (name.equals(CODE_Y))
        {
            return 0;
        }
        if (name.equals(CODE_N))
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * A null label leaves that corner undrawn. The left side resets mirroring because the right
     * side leaves the shared sprite mirrored.
     */
    public final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel)
    {
        if (leftLabel != null)
        {
            softKeyBase.setMirrored(false);
            softKeyBase.setPosition(0, super.getHeight() - softKeyBase.height);
            softKeyBase.paint(g);
            softKeyLabels.setFrame(softKeyFrame(leftLabel));
            softKeyLabels.setPosition((softKeyBase.width - softKeyLabels.width) / 2, super.getHeight() - (softKeyBase.height + softKeyLabels.height) / 2);
            softKeyLabels.paint(g);
        }
        if (rightLabel != null)
        {
            softKeyBase.setMirrored(true);
            softKeyBase.setPosition(super.getWidth() - softKeyBase.width, super.getHeight() - softKeyBase.height);
            softKeyBase.paint(g);
            softKeyLabels.setFrame(softKeyFrame(rightLabel));
            // Centres the label inside the right base. With width 176, base width 40 and label
            // width 30, x = 176 - 35 = 141, so the label spans 141 to 171 inside the base's 136 to
            // 176.
            softKeyLabels.setPosition(super.getWidth() - (softKeyBase.width + softKeyLabels.width) / 2, super.getHeight() - (softKeyBase.height + softKeyLabels.height) / 2);
            softKeyLabels.paint(g);
        }
    }

    /**
     * pulseTick cycles through 0 to 6, seven values, before it wraps.
     */
    public final void tickFrame()
    {
        pulseTick++;
        if (pulseTick > 6)
        {
            pulseTick = 0;
        }
    }

    /**
     * Called after a request fails. A pending request is resent after its local bookkeeping is
     * done; otherwise the app asks to return to the main menu.
     */
    public final void onRequestError(int errorCode)
    {
        // The HTTP worker is cancelled and dropped before any resend, and the login flag is
        // cleared.
        http.cancel(true);
        http = null;
        loggedIn = false;
        if (pendingMessage != null)
        {
            // Uses reference comparison, so this matches only when command is the same String
            // object as the constant.
            // Only a registered player's batch had an accumulate reply to make up for; a failed
            // login leaves the first stage still to play.
            if (pendingMessage.command == REQUEST_MG && userId > 0)
            {
                nextMove();
            } else
            if (pendingMessage.command == REQUEST_CUP && stepIndex + 1 == codeSteps.length)
            {
                stepIndex = 0;
                resetGame(true);
            }
            // The same message object is sent again, then the pending reference is cleared so it
            // is not resent twice.
            sendRequest(pendingMessage);
            pendingMessage = null;
            return;
        } else
        {
            // The REQUEST_CUP branch of onResponse builds a MainScreen from the tag carried in the
            // first field.
            sendRequest(Message.create(REQUEST_CUP, new byte[][] {
                MainScreen.mainMenuTag.getBytes()
            }));
            return;
        }
    }

    /**
     * percent is taken as 0 to 100. Frame 1 is clipped to the bottom part of the frame: with
     * height 40 and percent 25, a strip 10 px high starting 30 px below the top. The full-screen
     * clip is then restored.
     */
    public final void drawProgress(Graphics g, int percent)
    {
        progressFrame.setFrame(0);
        progressFrame.setPosition((super.getWidth() - progressFrame.width) / 2, (super.getHeight() - progressFrame.height) / 2);
        progressFrame.paint(g);
        if (http != null)
        {
            percent = http.progress;
        }
        progressFrame.setFrame(1);
        progressFrame.setPosition((super.getWidth() - progressFrame.width) / 2, (super.getHeight() - progressFrame.height) / 2);
        g.setClip((super.getWidth() - progressFrame.width) / 2, progressFrame.y + progressFrame.height - (progressFrame.height * percent) / 100, progressFrame.width, (progressFrame.height * percent) / 100);
        progressFrame.paint(g);
        g.setClip(0, 0, super.getWidth(), super.getHeight());
        // pulseTick values 0 to 3 and 6 show the icon, while 4 and 5 hide it, which gives five of
        // every seven ticks.
        if (pulseTick % 6 <= 3)
        {
            pulseIcon.setPosition((super.getWidth() - pulseIcon.width) / 2, progressFrame.y - pulseIcon.height * 2);
            pulseIcon.paint(g);
        }
    }

    /**
     * The name is base plus suffix, such as "001.png", read from the /zz.dat resource and split
     * into cols by rows frames.
     */
    public final Sprite loadSprite(String base, String suffix, int cols, int rows)
    {
        return Sprite.create(resources.openStream(new StringBuffer().append(base).append(suffix).toString()), cols, rows);
    }

    public final Sprite loadSpriteSimple(String base, String suffix)
    {
        return Sprite.create(resources.openStream(new StringBuffer().append(base).append(suffix).toString()));
    }
}
