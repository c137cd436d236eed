/*
 * Runs one quiz scene as a timed state machine kept in the byte field state. The scene moves
 * through intro and hint texts, a level label, a blinking action sprite and a waiting phase where
 * the subclass's computeAnswer reports right, wrong or nothing yet. Then come a result animation
 * and message, and for some normal scenes a multiple-choice pool question. The host calls
 * updateState and renderScreen each frame and passes keys and soft-key commands to handleKey and
 * handleCommand. loadResources must run before any of these, and releaseResources ends the scene.
 * Score, coins, slots and step progress live on the shared GameCanvas, and advanceQuestion turns
 * the outcome into posted messages.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply three things. computeAnswer is polled every frame while state is 6.
 * updateAnimation runs in the timed states and while no answer is in yet. paintBackground is drawn
 * under every state except the pool-question states 15 and 16.
 */
public abstract class QuizScreen extends Screen {

    /**
     * Optional countdown. It is only set when a subclass calls startAnimator. Once set,
     * renderScreen draws the score bar, entering state 6 starts it, and any decided answer stops
     * it.
     */
    public Animator animation;
    public boolean finished = false;
    public boolean isBonus;
    /**
     * Attempts left. At 1, a wrong answer goes straight to the result animation (state 12). Higher
     * values go through the retry pause of state 9, which takes one off.
     */
    public byte lives = 1;

    /**
     * Number of levels in this scene. questionIndex only advances in state 7 while it is below
     * maxStage - 1, so with maxStage 3 the index runs 0, 1, 2.
     */
    private byte maxStage = 1;

    private byte mode = 0; // quiz game type
    public byte questionIndex = 0; // index of current question

    /**
     * Current step of the scene flow. Change it only through setState, which records the timestamp
     * and loads the text and sprite frame each step expects.
     */
    private byte state;

    /**
     * Points shown during the scene. They are copied to the host's credits only when
     * advanceQuestion commits a right answer, and every restart puts them back to initialScore.
     */
    public int score;
    private int initialScore; // score at start of scene

    // Answer result constants
    public static byte ANSWER_WRONG = -1;
    public static byte ANSWER_NONE = 0;
    public static byte ANSWER_RIGHT = 1;

    private int blinkInterval = 1000; // ms of the action sprite animation
    private int pauseTimeout = 1000; // ms to show the level label before continuing
    private int answerTimeout = 1000; // ms after successful answer before next
    private int questionTimeout = 2500; // ms after failed answer before retry
    private int resultTimeout = 2000; // ms to pause on feedback
    /**
     * Moment the current timed state was entered; every timeout in updateState is measured from
     * this value.
     */
    private long stateStartTime;

    // question and answer settings
    private java.lang.String introText;
    private java.lang.String hintText; // hint text shown in dialogs
    private java.lang.String retryText;
    public java.lang.String correctText; // message shown when answer is correct
    public java.lang.String wrongText; // message shown when answer is wrong
    public java.lang.String bonusCorrectText; // bonus round
    public java.lang.String bonusWrongText;
    private java.lang.String questionMessage;
    private java.lang.String currentText;
    public java.lang.String thanksText;
    private java.lang.String endText;
    public java.lang.String[] shortTexts = new java.lang.String[3];
    public java.lang.String[] longTexts;
    public java.lang.String[] buttonTexts = new java.lang.String[4];
    public java.lang.String[][] tableTexts = new java.lang.String[3][2];
    private java.lang.String levelPrefix;
    private java.lang.String countLabel;
    private java.lang.String titleText;
    private java.lang.String[] answerTexts = new java.lang.String[7];
    private java.lang.String separator = " "; // separator between text segments

    // UI sprite and layout settings
    private Sprite dialogSprite;
    public Sprite counterIcon;
    public byte[] sourceYs = {0, 5, 16, 33, 54};  // source y offsets in the counter icon image
    public byte[] sourceHeights = {5, 11, 17, 21, 27}; // source heights in the counter icon image
    private int[] counterPos = {160, 10};  // [x, y] position for coin counter icon
    private java.lang.String promptText = "STR";
    private java.lang.String questionText;
    private java.lang.String[] answerOptions = new java.lang.String[4];
    /**
     * Set by pickQuestion when a pool question was drawn. It is cleared once that question's
     * result text has been shown, so the next advanceQuestion call commits the score instead of
     * opening the prompt again.
     */
    private boolean hasQuestion = false;
    /**
     * Option index parsed from the pool entry C[id]. Picking it, or the appended option at index
     * 4, counts as passing the question.
     */
    private int correctAnswer;
    /**
     * Box behind the option list when the dialog is not wide: x and width follow
     * GameCanvas.DIALOG_AREA, y is 125 and height 80.
     */
    private int[] dialogRect = {GameCanvas.DIALOG_AREA[0], 125, GameCanvas.DIALOG_AREA[2], 80};
    private int[] optionsArea = {20, 130, 150, 70};
    private boolean inDialog; // is the result of the chosen answer being shown?
    private byte questionId; // ID of current question from pool
    /**
     * Coin count restored by resetAnswerState, resumeAnswerState and a wrong result in state 13.
     */
    private byte savedCoins;
    private int answer; // ANSWER_WRONG, ANSWER_NONE, or ANSWER_RIGHT
    private boolean canShowRetry = true; // show retry/next options after wrong?
    private boolean sameStageNext; // true if the next stage entry shares this one's first value
    private boolean paused; // game is paused
    private DialogBox textPanel;
    private int[] bonusPosition = {95, 5}; // score bar position [x, y]
    private byte[] bonusOffset = {2, 1}; // text offset inside the score bar [x, y]
    private Sprite headerSprite; // top score bar background
    private Sprite scoreSprite; // score display background
    private Sprite actionSprite;
    private Sprite answerSprite;
    private Sprite mainSprite;
    private Sprite bingoSprite;
    public boolean questionLoaded = false; // has current question been loaded from pool?

    // Action sprite frame indices
    private byte ACTION_FRAME_0 = 0;
    private byte ACTION_FRAME_1 = 1;
    private byte ACTION_FRAME_2 = 2;
    private byte ACTION_FRAME_3 = 3;

    // Answer sprite frame indices
    private byte ANSWER_FRAME_0 = 0;
    private byte ANSWER_FRAME_1 = 1;
    private byte ANSWER_FRAME_2 = 2;
    private byte ANSWER_FRAME_3 = 3;

    /**
     * Seeded from the clock, so question draws and intro frames vary between runs.
     */
    private Random random = new Random(System.currentTimeMillis());

    private byte coinsValue = 100; // multiplier applied to the coin count in the result message

    public boolean cheatMatched = false; // current key sequence matches a cheat code
    /**
     * Keys typed so far while waiting for input. cheatIndex is the next position to fill, and a
     * full match of the four entries of cheatCodes[mode] sets cheatMatched.
     */
    private int[] cheatBuffer = {-1, -1, -1, -1}; // keys entered so far
    private int cheatIndex = 0;
    /**
     * One four-key sequence per mode, chosen by the mode field. A mode outside 0 to 5 would make
     * handleKey index past this table in state 6.
     */
    private int[][] cheatCodes = {
        {49, 57, -2, 57}, // mode 0
        {-2, 55, -2, -2}, // mode 1
        {48, 48, 48, 48}, // mode 2
        {48, 48, 48, 48}, // mode 3
        {-1, 48, 48, -5}, // mode 4
        {48, 48, 48, 48}, // mode 5
    };

    /**
     * Both score and initialScore start from the host's credits, so a retry can restore score to
     * the value it had when the scene opened.
     */
    public QuizScreen(java.lang.String name, java.lang.String leftLabel, java.lang.String rightLabel, AppCanvas canvas, byte maxStageIn, byte mode, byte questionIndex, boolean isBonus) {
        super(name, leftLabel, rightLabel, canvas);
        this.maxStage = maxStageIn;
        this.mode = mode;
        this.questionIndex = questionIndex;
        this.isBonus = isBonus;
        score = ((GameCanvas) host).credits;
        initialScore = ((GameCanvas) host).credits;
    }

    /**
     * Loads texts and sprites and enters state 1. Texts come from two message files: the base file
     * holds labels and the end text, and the game file named "-g" plus mode + 1 holds the intro,
     * hint and result texts keyed by questionIndex. For example, mode 0 reads "-g1". An
     * IOException ends loading early and leaves the later fields unset. textPanel is created
     * before the try, so setState(1) still has a panel to write to.
     */
    public void loadResources() {

        // initialize dialog
        ((GameCanvas) host).imageFont.setAlpha(GameCanvas.ALPHA_MIN);
        textPanel = DialogBox.create(((GameCanvas) host).imageFont, host.getWidth());
        Messages messages = Messages.getInstance();
        try {
            messages.load(((GameCanvas) host).language, "");
            levelPrefix = messages.get("LL");
            countLabel = messages.get("CL");
            titleText = messages.get("LT");
            // The end text is only needed when this is the last entry of codeSteps. When
            // GameCanvas.loggedIn is set, END2 is appended after a space.
            if (GameCanvas.stepIndex + 1 == GameCanvas.codeSteps.length) {
                if (!GameCanvas.loggedIn) {
                    endText = messages.get("END");
                } else {
                    endText = new StringBuffer().append(messages.get("END")).append(" ").append(messages.get("END2")).toString();
                }
            }
            messages.clear();
            messages.load(((GameCanvas) host).language, new StringBuffer().append("-g").append(mode + 1).toString());
            if (mode == 1) {
                thanksText = messages.get("THX");
            }
            introText = messages.get(new StringBuffer().append("PI[").append(questionIndex).append("]").toString());
            hintText = messages.get(new StringBuffer().append("KI[").append(questionIndex).append("]").toString());
            retryText = messages.get("RC");
            // Bonus scenes keep their result texts in separate fields; setState(13) picks the
            // bonus pair whenever isBonus is set.
            if (isBonus) {
                bonusCorrectText = messages.get(new StringBuffer().append("GR[").append(questionIndex).append("]").toString());
                bonusWrongText = messages.get("BR");
            } else {
                correctText = messages.get(new StringBuffer().append("GR[").append(questionIndex).append("]").toString());
                wrongText = messages.get("BR");
            }
            questionMessage = messages.get("QM");
            messages.clear();
            headerSprite = ((GameCanvas) host).loadSpriteSimple("000", ".png");
            scoreSprite = ((GameCanvas) host).loadSpriteSimple("004", ".png");
            actionSprite = ((GameCanvas) host).loadSprite("057", ".png", 1, 4);
            answerSprite = ((GameCanvas) host).loadSprite("058", ".png", 1, 4);
            mainSprite = ((GameCanvas) host).loadSprite("310", ".png", 2, 2);
            bingoSprite = ((GameCanvas) host).loadSpriteSimple("020", ".png");
            counterIcon = ((GameCanvas) host).loadSprite("008", ".png", 1, 1);
            ((GameCanvas) host).infoBar.overlay = ((GameCanvas) host).loadSprite("056", ".png", 1, 9);
            // Bonus rounds never draw a pool question, so dialogSprite, answerTexts and promptText
            // stay unloaded for them; releaseResources checks !isBonus && questionLoaded before
            // releasing dialogSprite.
            if (!isBonus) {
                // pickQuestion draws only some of the time. The answer texts, promptText and
                // dialogSprite are loaded just when it actually produced a question.
                pickQuestion();
                if (hasQuestion) {
                    questionLoaded = true;
                    messages.load(((GameCanvas) host).language, "");
                    for (int i = 0; i < answerTexts.length; i++) {
                        answerTexts[i] = messages.get(new StringBuffer().append("AQM[").append(i).append("]").toString());
                    }
                    promptText = messages.get("PQ");
                    messages.clear();
                    dialogSprite = ((GameCanvas) host).loadSpriteSimple("007", ".png");
                }
            }
            // Snapshot of coins taken at scene start; the reset paths and a wrong answer put
            // it back to this value.
            savedCoins = ((GameCanvas) host).coins;
        } catch (IOException e) {
        }
        setState((byte) 1);
        // sameStageNext is only computed when another step follows; on the last step it keeps its
        // current value. setState(7) repeats this check before deciding whether to count up a
        // level.
        if (GameCanvas.stepIndex < GameCanvas.codeSteps.length - 1) {
            sameStageNext = GameCanvas.codeSteps[GameCanvas.stepIndex][0] == GameCanvas.codeSteps[GameCanvas.stepIndex + 1][0];
        }
    }

    /**
     * Returns 0 to bound - 1. The remainder of a signed int lies between -(bound - 1) and bound -
     * 1, and abs folds the negative side up. For example, nextInt -7 with bound 4 gives -3, then
     * 3. A bound of 0 throws ArithmeticException.
     */
    public final int nextRandom(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Rereads the right and wrong texts for the current questionIndex, which state 7 may have
     * raised since loadResources. This keeps the result messages in step with the level being
     * replayed. A failed load leaves the previous texts in place.
     */
    public final void loadLevelTexts() {
        Messages messages = Messages.getInstance();
        try {
            messages.load(((GameCanvas) host).language, new StringBuffer().append("-g").append(mode + 1).toString());
            if (isBonus) {
                bonusCorrectText = messages.get(new StringBuffer().append("GR[").append(questionIndex).append("]").toString());
                bonusWrongText = messages.get("BR");
            } else {
                correctText = messages.get(new StringBuffer().append("GR[").append(questionIndex).append("]").toString());
                wrongText = messages.get("BR");
            }
            messages.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a question only when two things hold: the current stage's slot is still -1, and either
     * the step's level index is 4 or nextRandom(2) comes up 0. The id is taken from
     * host.freeIndexes and removed from it, so ids do not repeat until the list empties and
     * initPageIndexes refills it. It is also stored in the stage's slot, so later steps of that
     * stage skip the draw.
     */
    private void pickQuestion() {
        if (((GameCanvas) host).slots[GameCanvas.codeSteps[GameCanvas.stepIndex][0]] == -1 && (GameCanvas.codeSteps[GameCanvas.stepIndex][1] == 4 || nextRandom(2) == 0)) {
            if (((GameCanvas) host).freeIndexes.size() == 0) {
                ((GameCanvas) host).initPageIndexes();
            }
            int pick = nextRandom(((GameCanvas) host).freeIndexes.size());
            questionId = ((Integer) ((GameCanvas) host).freeIndexes.elementAt(pick)).byteValue();
            ((GameCanvas) host).freeIndexes.removeElementAt(pick);
            ((GameCanvas) host).setSlot(GameCanvas.codeSteps[GameCanvas.stepIndex][0], questionId);
            hasQuestion = true;
            Messages messages = Messages.getInstance();
            try {
                // Ids below 50 are read from "-que1" and the rest from "-que2". Each question uses
                // keys Q[id], A[id][0] to A[id][3] and C[id].
                if (questionId < 50) {
                    messages.load(((GameCanvas) host).language, "-que1");
                } else {
                    messages.load(((GameCanvas) host).language, "-que2");
                }
                questionText = messages.get(new StringBuffer().append("Q[").append(questionId).append("]").toString());
                answerOptions = new java.lang.String[4];
                for (int i = 0; i < answerOptions.length; i++) {
                    answerOptions[i] = messages.get(new StringBuffer().append("A[").append(questionId).append("][").append(i).append("]").toString());
                }
                correctAnswer = Integer.parseInt(messages.get(new StringBuffer().append("C[").append(questionId).append("]").toString()));
                messages.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Vibrates for 100 ms through the MIDP Display, only while the host's vibrationOn flag is set.
     */
    public final void vibrate() {
        if (((GameCanvas) host).vibrationOn) {
            Display.getDisplay(host.midlet).vibrate(100);
        }
    }

    /**
     * Bonus scenes always report avatar 0; normal scenes report the host's avatarId.
     */
    public final int getAvatarId() {
        if (isBonus) {
            return 0;
        }
        return ((GameCanvas) host).avatarId;
    }

    public final boolean isBaseEnabled() {
        return super.enabled;
    }

    /**
     * Restores coins to the scene-start snapshot, drops any partial key-sequence match and rereads
     * the level texts. It runs before every full restart from state 1.
     */
    public void resetAnswerState() {
        ((GameCanvas) host).coins = savedCoins;
        cheatMatched = false;
        cheatIndex = 0;
        loadLevelTexts();
    }

    /**
     * Performs the same steps as resetAnswerState. It is called from updateState when the retry
     * pause of state 9 ends and play resumes at state 10.
     */
    public void resumeAnswerState() {
        ((GameCanvas) host).coins = savedCoins;
        cheatMatched = false;
        cheatIndex = 0;
        loadLevelTexts();
    }

    /**
     * Hook for subclasses, called on entering state 3 for every level after the first
     * (questionIndex above 0).
     */
    public void onBegin() {
    }

    // mode-specific answer check; subclasses return ANSWER_WRONG, ANSWER_NONE, or ANSWER_RIGHT
    public abstract byte computeAnswer();

    /**
     * Copies the options into an array one longer and fills the last entry from key NA in the base
     * message file. With the usual four options the new entry lands at index 4. handleKey charges
     * that index through spendCoin and also lets it pass the question. If loading fails, the new
     * entry stays null.
     */
    private void addNoAnswerOption() {
        java.lang.String[] extended = new java.lang.String[answerOptions.length + 1];
        for (int i = 0; i < answerOptions.length; i++) {
            extended[i] = answerOptions[i];
        }
        Messages messages = Messages.getInstance();
        try {
            messages.load(((GameCanvas) host).language, "");
            extended[answerOptions.length] = messages.get("NA");
        } catch (Exception e) {
        }
        answerOptions = extended;
    }

    /**
     * Ends the scene after a result. In a normal scene, a right answer first shows any pending
     * pool question (state 16) and returns without leaving. Otherwise it commits the scene's gain
     * and posts the next step or the menu. Wrong answers and bonus scenes go straight to the menu.
     * Every path that leaves the scene then posts returnMessage.
     */
    private void advanceQuestion() {
        if (!isBonus) {
            if (answer == ANSWER_RIGHT) {
                if (hasQuestion) {
                    setState((byte) 16);
                    textPanel.setText(promptText, GameCanvas.DIALOG_AREA, GameCanvas.SCROLL_BAR, false);
                    // The extra option is only added while coins is above 0.
                    if (((GameCanvas) host).coins > 0) {
                        addNoAnswerOption();
                    }
                    return;
                }
                ((GameCanvas) host).unsentScore += score - initialScore;
                ((GameCanvas) host).credits = score;
                // With a positive userId the results go out as requests. At the last level of a
                // stage (level index + 1 equals levelsPerStage for that stage) they go as one
                // batch through sendRequestBatch. Otherwise nextMove runs and REQUEST_MG is posted
                // for the new step.
                if (((GameCanvas) host).userId > 0) {
                    if (GameCanvas.codeSteps[GameCanvas.stepIndex][1] + 1 == GameCanvas.levelsPerStage[GameCanvas.codeSteps[GameCanvas.stepIndex][0]]) {
                        int bonusSlot;
                        Message[] requests;
                        Message nextMessage;
                        // Final step: the batch holds an optional top-score request, then
                        // accumulate, highscore and link requests, and the menu request waits in
                        // pendingMessage. Between stages the batch holds only accumulate and link,
                        // with REQUEST_MG for the next step's stage and level pending.
                        if (GameCanvas.stepIndex + 1 == GameCanvas.codeSteps.length) {
                            // The top-score request is only added when the new credits beat
                            // topScore, which makes the batch four long instead of three.
                            if (((GameCanvas) host).credits > ((GameCanvas) host).topScore) {
                                requests = new Message[4];
                                byte[][] scoreData;
                                (scoreData = new byte[1][])[0] = java.lang.String.valueOf(((GameCanvas) host).credits).getBytes();
                                requests[0] = new Message(1, GameCanvas.REQUEST_TOP_SCORE, Message.pack(scoreData), null);
                            } else {
                                requests = new Message[3];
                            }
                            nextMessage = Message.create(GameCanvas.REQUEST_CUP, new byte[][]{MainScreen.mainMenuTag.getBytes()});
                            ((GameCanvas) host).highScoreSent = true;
                            byte[][] totalData;
                            (totalData = new byte[1][])[0] = java.lang.String.valueOf(GameCanvas.ENTRY_ROWS).getBytes();
                            // length - 2 puts the highscore request second to last: slot 2 in a
                            // batch of 4, slot 1 in a batch of 3.
                            bonusSlot = requests.length - 2;
                            requests[bonusSlot] = new Message(1, GameCanvas.REQUEST_HIGHSCORE, Message.pack(totalData), null);
                        } else {
                            byte[][] stageData;
                            (stageData = new byte[4][0])[0] = java.lang.String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex + 1][0]).getBytes();
                            stageData[1] = java.lang.String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex + 1][1]).getBytes();
                            stageData[2] = Message.flagBytes(isBonus);
                            stageData[3] = java.lang.String.valueOf(((GameCanvas) host).credits).getBytes();
                            nextMessage = new Message(2, GameCanvas.REQUEST_MG, Message.pack(stageData), null);
                            requests = new Message[2];
                        }
                        ((GameCanvas) host).pendingMessage = nextMessage;
                        // Final batch layouts: with 4 requests [top score, accumulate, highscore,
                        // link], with 3 [accumulate, highscore, link], with 2 [accumulate, link].
                        // So moveSlot is 1 only when the top-score request occupies slot 0.
                        int moveSlot = requests.length > 3 ? 1 : 0;
                        byte[][] moveData;
                        (moveData = new byte[1][])[0] = java.lang.String.valueOf(((GameCanvas) host).unsentScore).getBytes();
                        requests[moveSlot] = new Message(1, GameCanvas.REQUEST_ACCUMULATE_SCORE, Message.pack(moveData), null);
                        byte[][] levelData;
                        (levelData = new byte[1][])[0] = java.lang.String.valueOf(1).getBytes();
                        requests[requests.length - 1] = new Message(1, GameCanvas.REQUEST_WAP_LINK, Message.pack(levelData), null);
                        ((GameCanvas) host).sendRequestBatch(requests);
                    } else {
                        ((GameCanvas) host).nextMove();
                        // nextMove has already run, so REQUEST_MG carries the new step's stage and
                        // level, along with the bonus flag and the committed credits.
                        byte[][] stageData;
                        (stageData = new byte[4][0])[0] = java.lang.String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][0]).getBytes();
                        stageData[1] = java.lang.String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][1]).getBytes();
                        stageData[2] = Message.flagBytes(isBonus);
                        stageData[3] = java.lang.String.valueOf(((GameCanvas) host).credits).getBytes();
                        host.post(new Message(2, GameCanvas.REQUEST_MG, Message.pack(stageData), null));
                    }
                } else {
                    ((GameCanvas) host).nextMove();
                    // nextMove advances stepIndex; past the end the game is reset and
                    // goes back to the menu.
                    if (GameCanvas.stepIndex < GameCanvas.codeSteps.length) {
                        byte[][] stageData;
                        (stageData = new byte[4][0])[0] = java.lang.String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][0]).getBytes();
                        stageData[1] = java.lang.String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][1]).getBytes();
                        stageData[2] = Message.flagBytes(isBonus);
                        stageData[3] = java.lang.String.valueOf(((GameCanvas) host).credits).getBytes();
                        host.post(new Message(2, GameCanvas.REQUEST_MG, Message.pack(stageData), null));
                    } else {
                        ((GameCanvas) host).resetGame(true);
                        GameCanvas.stepIndex = 0;
                        host.post(Message.create(GameCanvas.REQUEST_CUP, new byte[][]{MainScreen.mainMenuTag.getBytes()}));
                    }
                }
            } else {
                // A wrong answer leaves without committing anything, so the difference between
                // score and initialScore is dropped.
                host.post(Message.create(GameCanvas.REQUEST_CUP, new byte[][]{MainScreen.mainMenuTag.getBytes()}));
            }
        } else {
            host.post(Message.create(GameCanvas.REQUEST_CUP, new byte[][]{MainScreen.mainMenuTag.getBytes()}));
        }
        // Posted after the step or menu request chosen above, on every path that reaches this
        // point.
        host.post(super.returnMessage);
    }

    /**
     * A host pause only halts the countdown while waiting for input; the pause dialog itself opens
     * on resume.
     */
    public void onPause() {
        super.onPause();
        stopAnimator();
    }

    /**
     * Stops the countdown only in state 6 and only when one exists; all other states keep the
     * animation as it is.
     */
    private void stopAnimator() {
        if (state != 1 && state != 2 && state != 13 && state != 14 && animation != null && state == 6) {
            animation.stop();
        }
    }

    /**
     * Returning to the waiting state opens the pause question through the same path as the M soft
     * key, so play does not continue until the player answers it.
     */
    public void onResume() {
        if (state == 6) {
            handleCommand(-6, GameCanvas.CODE_M);
        }
    }

    /**
     * True only in state 6 with no pause dialog. handleKey feeds keys to the sequence matcher only
     * then.
     */
    public final boolean isWaitingForInput() {
        if (!paused && state == 6) {
            return true;
        }
        return false;
    }

    /**
     * Switches to newState and prepares it. The text panel is cleared unless paused, so the pause
     * question stays on screen. States 3, 5, 7, 9, 11 and 12 record stateStartTime for
     * updateState, states 1, 2, 13 and 14 load their text, and state 6 starts the countdown.
     */
    private void setState(byte newState) {
        state = newState;
        if (!paused) {
            textPanel.reset();
        }
        switch (newState) {
            case 1:
                switch (mode) {
                    case 1:
                    case 4:
                        // Modes 1 and 4 show a random frame 0 to 3, mode 3 always frame 1, and the
                        // other modes keep the current frame.
                        mainSprite.setFrame(nextRandom(4));
                        break;
                    case 3:
                        mainSprite.setFrame(1);
                        break;
                    default:
                        break;
                }
                textPanel.setText(introText);
                return;
            case 2:
                textPanel.setText(hintText, GameCanvas.DIALOG_AREA, GameCanvas.SCROLL_BAR, false);
                break;
            case 3:
                // The first level starts without onBegin; each later level calls it before its
                // label appears.
                if (questionIndex > 0) {
                    onBegin();
                }
                stateStartTime = System.currentTimeMillis();
                return;
            case 5:
            case 11:
            case 12:
                // The result animation runs without soft keys; state 13 loads its text afterwards.
                if (newState == 12) {
                    setSoftKeys(null, null);
                }
                stateStartTime = System.currentTimeMillis();
                return;
            case 6:
                if (animation != null) {
                    animation.start();
                }
                // Entering state 6 under the pause dialog starts and then stops the countdown, so
                // it stays halted until N closes the dialog.
                if (paused) {
                    stopAnimator();
                    return;
                }
                break;
            case 7:
                // State 7 either counts up to the next level of this scene or goes to the result
                // animation. Counting up needs three things: a normal scene, a next step in the
                // same stage, and questionIndex below maxStage - 1. For example, with maxStage 2,
                // after level 0 the index becomes 1 and updateState leads back to state 3; after
                // level 1 the scene moves to 12.
                if (GameCanvas.stepIndex < GameCanvas.codeSteps.length - 1) {
                    sameStageNext = GameCanvas.codeSteps[GameCanvas.stepIndex][0] == GameCanvas.codeSteps[GameCanvas.stepIndex + 1][0];
                }
                if (!isBonus && sameStageNext && questionIndex < maxStage - 1) {
                    questionIndex++;
                    stateStartTime = System.currentTimeMillis();
                    return;
                }
                // The nested call already sets state to 12 and its own timestamp.
                setState((byte) 12);
                stateStartTime = System.currentTimeMillis();
                return;
            case 9:
                if (animation != null) {
                    animation.stop();
                }
                // Takes a life for the retry pause but never drives lives below 0.
                if (lives > 0) {
                    lives--;
                }
                stateStartTime = System.currentTimeMillis();
                return;
            case 13:
                stopAnimator();
                // A wrong result restores coins to the scene-start snapshot, while a right one
                // keeps the current count. paused is cleared so the result text is not covered by
                // the pause panel.
                if (answer == ANSWER_WRONG) {
                    ((GameCanvas) host).coins = savedCoins;
                }
                if (isBonus) {
                    currentText = answer == ANSWER_RIGHT ? bonusCorrectText : bonusWrongText;
                } else {
                    currentText = answer == ANSWER_RIGHT ? correctText : wrongText;
                }
                textPanel.setText(currentText);
                paused = false;
                return;
            case 14:
                textPanel.setText(retryText);
                return;
            default:
                break;
        }
    }

    /**
     * Subclasses call this to turn on the countdown. Once animation is set, renderScreen draws the
     * score bar and the state changes start and stop it.
     */
    public final void startAnimator(long value) {
        animation = Animator.create(value);
    }

    /**
     * Changes only the on-screen score; credits follow when advanceQuestion commits.
     */
    public final void addScore(int points) {
        score += points;
    }

    /**
     * Called every frame. It moves timed states on by comparing the time since stateStartTime with
     * their timeouts, and sets the sprite frames of the blink and result animations.
     */
    public final void updateState() {
        switch (state) {
            case 3:
                // The level label stays up for pauseTimeout, 1000 ms by default, before the action
                // sprite of state 4 appears.
                if (System.currentTimeMillis() - stateStartTime > pauseTimeout) {
                    setState((byte) 4);
                }
                updateAnimation();
                return;
            case 4:
            case 10:
                // With blinkInterval 1000, the sprite switches from frame 0 to frame 1 after 100
                // ms and stays there until a key moves it on.
                if (System.currentTimeMillis() - stateStartTime > blinkInterval / 10) {
                    actionSprite.setFrame(ACTION_FRAME_1);
                } else {
                    actionSprite.setFrame(ACTION_FRAME_0);
                }
                updateAnimation();
                return;
            case 5:
            case 11:
                // Timeline with blinkInterval 1000: frame 0 up to 100 ms, frame 2 to 200 ms, frame
                // 3 to 900 ms, frame 2 again to 1000 ms, then state 6.
                if (System.currentTimeMillis() - stateStartTime > blinkInterval) {
                    setState((byte) 6);
                } else if (System.currentTimeMillis() - stateStartTime > blinkInterval * 9 / 10) {
                    actionSprite.setFrame(ACTION_FRAME_2);
                } else if (System.currentTimeMillis() - stateStartTime > blinkInterval * 2 / 10) {
                    actionSprite.setFrame(ACTION_FRAME_3);
                } else if (System.currentTimeMillis() - stateStartTime > blinkInterval / 10) {
                    actionSprite.setFrame(ACTION_FRAME_2);
                } else {
                    actionSprite.setFrame(ACTION_FRAME_0);
                }
                updateAnimation();
                return;
            case 6:
                evaluateAnswer();
                return;
            case 7:
                // After answerTimeout the next level's label is shown, but only while
                // questionIndex is still inside maxStage.
                if (System.currentTimeMillis() - stateStartTime > answerTimeout && questionIndex < maxStage) {
                    setState((byte) 3);
                }
                updateAnimation();
                return;
            case 9:
                // After questionTimeout (2500 ms) play resumes at state 10 with coins and texts
                // restored.
                if (System.currentTimeMillis() - stateStartTime > questionTimeout) {
                    setState((byte) 10);
                    resumeAnswerState();
                    return;
                }
                break;
            case 12:
                // Timeline with resultTimeout 2000: frame 0 or 2 up to 200 ms, frame 1 or 3 to
                // 1800 ms, frame 0 or 2 again to 2000 ms, then the result text of state 13. Right
                // answers use frames 0 and 1, wrong ones 2 and 3.
                if (System.currentTimeMillis() - stateStartTime > resultTimeout) {
                    setState((byte) 13);
                    return;
                }
                if (System.currentTimeMillis() - stateStartTime > resultTimeout * 9 / 10) {
                    if (answer == ANSWER_RIGHT) {
                        answerSprite.setFrame(ANSWER_FRAME_0);
                    } else if (answer == ANSWER_WRONG) {
                        answerSprite.setFrame(ANSWER_FRAME_2);
                    }
                    break;
                } else if (System.currentTimeMillis() - stateStartTime > resultTimeout / 10) {
                    if (answer == ANSWER_RIGHT) {
                        answerSprite.setFrame(ANSWER_FRAME_1);
                    } else if (answer == ANSWER_WRONG) {
                        answerSprite.setFrame(ANSWER_FRAME_3);
                    }
                    break;
                } else {
                    if (answer == ANSWER_RIGHT) {
                        answerSprite.setFrame(ANSWER_FRAME_0);
                    } else if (answer == ANSWER_WRONG) {
                        answerSprite.setFrame(ANSWER_FRAME_2);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Per-frame subclass update, called in the timed states and while state 6 still has no answer.
     */
    public abstract void updateAnimation();

    /**
     * Polls computeAnswer once per frame in state 6 and stops the countdown once an answer is
     * decided. For example, with lives 3, the first wrong answer enters 9 with lives 2, the second
     * does the same with lives 1, and the third goes to 12 with lives 0.
     */
    private void evaluateAnswer() {
        byte result = computeAnswer();
        answer = result;
        if (result == ANSWER_NONE) {
            updateAnimation();
            return;
        }
        if (animation != null) {
            animation.stop();
        }
        if (result == ANSWER_WRONG) {
            if (lives == 1) {
                lives--;
                setState((byte) 12);
                return;
            }
            setState((byte) 9);
            return;
        }
        if (result == ANSWER_RIGHT) {
            setState((byte) 7);
        }
    }

    /**
     * Draws the current frame. State 16 shows the prompt with the bingo sprite, and state 15 shows
     * the question dialog or its result. Every other state shows the game scene with header,
     * coins, score and the element of that state. The pause panel and soft keys are drawn last so
     * they sit on top.
     */
    public final void renderScreen(Graphics graphics) {
        if (state == 16) {
            textPanel.paint(graphics, true);
            bingoSprite.setPosition(GameCanvas.DIALOG_AREA[0] + 4, GameCanvas.DIALOG_AREA[1] + 4);
            bingoSprite.paint(graphics);
            System.out.println("bingoooo");
        } else if (state == 15) {
            if (inDialog) {
                textPanel.paintSprite(graphics, dialogSprite);
            } else {
                // The question dialog covers the whole screen, so the header and coin counter are
                // drawn again over a plain fill.
                graphics.setColor(2237476);
                graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
                paintHeader(graphics);
                paintCoins(graphics);
                if (!paused) {
                    graphics.setColor(GameCanvas.buttonColors[1]);
                    if (textPanel.wide) {
                        // The frame is 1 pixel larger on each side than the dialog area. For
                        // example, dialogRect with y 125 and height 80 gives a fill from y 124
                        // with height 82.
                        graphics.fillRect((host.getWidth() - DialogBox.dialogBounds[1]) / 2 - 1, DialogBox.dialogBounds[0] - 1, DialogBox.dialogBounds[1] + 2, DialogBox.dialogBounds[2] + 2);
                    } else {
                        graphics.fillRect(dialogRect[0] - 1, dialogRect[1] - 1, dialogRect[2] + 2, dialogRect[3] + 2);
                    }
                    // The question text is painted with focus 0 and the option list inside
                    // dialogRect with focus 2. handleKey sets focus again before passing keys on.
                    textPanel.focus = 0;
                    textPanel.paintSprite(graphics, dialogSprite);
                    textPanel.focus = 2;
                    textPanel.paintRect(graphics, dialogRect);
                }
            }
        } else {
            paintBackground(graphics);
            paintHeader(graphics);
            if (animation != null) {
                paintScoreBar(graphics);
            }
            paintCoins(graphics);
            paintScore(graphics);
            switch (state) {
                case 1:
                    textPanel.paintSprite(graphics, mainSprite);
                    break;
                case 2:
                    textPanel.paintTitled(graphics, true, GameCanvas.TITLE_HINT);
                    break;
                case 3:
                    ((GameCanvas) host).imageFont.drawText(graphics, new StringBuffer().append(levelPrefix).append(questionIndex + 1).toString(), (host.getWidth() - ((GameCanvas) host).imageFont.textWidth(new StringBuffer().append(levelPrefix).append(questionIndex + 1).toString())) / 2, (host.getHeight() - ((GameCanvas) host).imageFont.textHeight()) / 2);
                    break;
                case 4:
                case 10:
                    actionSprite.setPosition(host.getWidth() / 2 - actionSprite.width / 2, host.getHeight() / 2 - actionSprite.height / 2);
                    actionSprite.paint(graphics);
                    break;
                case 5:
                case 11:
                    actionSprite.setPosition(host.getWidth() / 2 - actionSprite.width / 2, host.getHeight() / 2 - actionSprite.height / 2);
                    actionSprite.paint(graphics);
                    break;
                case 7:
                    ((GameCanvas) host).imageFont.drawText(graphics, countLabel, (host.getWidth() - ((GameCanvas) host).imageFont.textWidth(countLabel)) / 2, (host.getHeight() - ((GameCanvas) host).imageFont.textHeight()) / 2);
                    break;
                case 9:
                    ((GameCanvas) host).imageFont.drawText(graphics, titleText, (host.getWidth() - ((GameCanvas) host).imageFont.textWidth(titleText)) / 2, (host.getHeight() - ((GameCanvas) host).imageFont.textHeight()) / 2);
                    break;
                case 12:
                    // Clamps the frame so a right result never shows frames above 1 and a wrong
                    // one never frames below 2, even before updateState has set the first frame.
                    if (answer == ANSWER_RIGHT) {
                        if (answerSprite.frame > ANSWER_FRAME_1) {
                            answerSprite.setFrame(ANSWER_FRAME_0);
                        }
                        answerSprite.setPosition(host.getWidth() / 2 - answerSprite.width / 2, host.getHeight() / 2 - answerSprite.height / 2);
                        answerSprite.paint(graphics);
                        break;
                    } else {
                        if (answer == ANSWER_WRONG) {
                            if (answerSprite.frame < ANSWER_FRAME_2) {
                                answerSprite.setFrame(ANSWER_FRAME_2);
                            }
                            answerSprite.setPosition(host.getWidth() / 2 - answerSprite.width / 2, host.getHeight() / 2 - answerSprite.height / 2);
                            answerSprite.paint(graphics);
                        }
                        break;
                    }
                case 13:
                    textPanel.paintSprite(graphics, mainSprite);
                    break;
                case 14:
                    textPanel.paintSprite(graphics, mainSprite);
                    break;
                case 17:
                    textPanel.paint(graphics, true);
                    break;
                default:
                    break;
            }
        }
        // The pause panel is painted over whichever state is showing.
        if (paused) {
            textPanel.paintSprite(graphics, mainSprite);
        }
        ((GameCanvas) host).drawSoftKeys(graphics, super.leftLabel, super.rightLabel);
    }

    /**
     * The counter is hidden when coins is zero or less.
     */
    public final void paintCoins(Graphics g) {
        if (((GameCanvas) host).coins > 0) {
            // The count text follows the icon at three quarters of its width; a 20-pixel icon at x
            // 160 puts the text at x 175. Frame 1 copies source rows 5 to 15.
            paintCounterIcon(g, counterPos[0], counterPos[1], 1);
            ((GameCanvas) host).imageFont.setAlpha(GameCanvas.ALPHA_MIN);
            ((GameCanvas) host).imageFont.drawText(g, new StringBuffer().append("x").append(((GameCanvas) host).coins).toString(), counterPos[0] + counterIcon.width * 3 / 4, counterPos[1]);
        }
    }

    /**
     * Paints one band of the counter image: frame picks a y offset and height from sourceYs and
     * sourceHeights. For example, frame 3 copies 21 rows starting at row 33. frame must be 0 to 4.
     */
    public final void paintCounterIcon(Graphics graphics, int x, int y, int frame) {
        counterIcon.setPosition(x, y);
        counterIcon.paintRegion(graphics, 0, sourceYs[frame], counterIcon.width, sourceHeights[frame]);
    }

    /**
     * Right-aligns the score 5 pixels from the screen edge and centers it vertically in the header
     * sprite.
     */
    public final void paintScore(Graphics graphics) {
        ((GameCanvas) host).imageFont.drawText(graphics, Integer.toString(score), host.getWidth() - ((GameCanvas) host).imageFont.textWidth(Integer.toString(score)) - 5, headerSprite.height / 2 - ((GameCanvas) host).imageFont.textHeight() / 2);
    }

    public final void paintHeader(Graphics graphics) {
        headerSprite.paint(graphics);
    }

    public abstract void paintBackground(Graphics graphics);

    /**
     * Draws the countdown box at bonusPosition and the remaining text just right of the sprite,
     * shifted by bonusOffset. It is only called while animation is set.
     */
    public final void paintScoreBar(Graphics graphics) {
        scoreSprite.setPosition(bonusPosition[0], bonusPosition[1]);
        scoreSprite.paint(graphics);
        ((GameCanvas) host).imageFont.drawText(graphics, animation.remainingText(), bonusPosition[0] + bonusOffset[0] + scoreSprite.width, bonusPosition[1] + bonusOffset[1]);
    }

    /**
     * Stores the key at cheatIndex and checks every entry so far against code. A mismatch starts
     * over at 0 and returns -1. A match of all four returns 1 and sets cheatMatched, and a partial
     * match advances and returns 0. For example, with {48, 48, 48, 48}, four presses of 48 return
     * 0, 0, 0, 1. A mismatching key is not retried as the first key of a new sequence.
     */
    private int matchCheatCode(int[] keys, int[] code) {
        cheatBuffer[cheatIndex] = keys[0];
        for (int i = 0; i <= cheatIndex; i++) {
            if (code[i] != cheatBuffer[i]) {
                cheatIndex = 0;
                cheatMatched = false;
                return -1;
            }
        }
        if (cheatIndex == cheatBuffer.length - 1) {
            cheatIndex = 0;
            cheatMatched = true;
            return 1;
        }
        cheatIndex++;
        cheatMatched = false;
        return 0;
    }

    /**
     * Routes a key press. Keys feed the sequence matcher while waiting for input, and nothing else
     * happens while paused. Otherwise the key either advances states 4, 10, 16 and 15, or moves
     * through the text states 1, 2, 13 and 17.
     */
    public void handleKey(int[] keys) {
        if (isWaitingForInput() && !cheatMatched) {
            matchCheatCode(keys, cheatCodes[mode]);
        }
        if (!paused) {
            if (state != 1 && state != 13 && state != 2 && state != 17) {
                // Any key in state 4 or 10 starts the blink that leads to the waiting state.
                if (state == 4) {
                    setState((byte) 5);
                    return;
                }
                if (state == 10) {
                    setState((byte) 11);
                    return;
                }
                // Any key on the prompt opens the question with its option list. The list's bar is
                // placed just right of the question text area.
                if (state == 16) {
                    setState((byte) 15);
                    textPanel.setText(questionText);
                    textPanel.setList(answerOptions, optionsArea, GameCanvas.LIST_ROW, new int[]{DialogBox.questionTextArea[0] + DialogBox.questionTextArea[2] + 2, optionsArea[1], GameCanvas.SCROLL_BAR[2], optionsArea[3]}, false);
                    setSoftKeys(GameCanvas.CODE_M, null);
                    return;
                }
                if (state == 15) {
                    // The list only receives keys with focus 2 when the dialog is not wide; in a
                    // wide dialog or while a result is shown, focus 0 is used.
                    if (!inDialog) {
                        if (textPanel.wide) {
                            textPanel.focus = 0;
                        } else {
                            textPanel.focus = 2;
                        }
                        textPanel.handleKeys(keys);
                    } else {
                        textPanel.focus = 0;
                        textPanel.handleKeys(keys);
                    }
                    if (keys[0] == -5) {
                        // The second confirm closes the result. A correct pick or index 4 finishes
                        // through advanceQuestion. Any other pick frees the stage slot, may draw a
                        // new question, and restarts the scene from state 1 with score and coins
                        // reset.
                        if (inDialog) {
                            inDialog = false;
                            if (textPanel.selectedIndex == correctAnswer || textPanel.selectedIndex == 4) {
                                advanceQuestion();
                                return;
                            }
                            ((GameCanvas) host).setSlot(GameCanvas.codeSteps[GameCanvas.stepIndex][0], (byte) -1);
                            pickQuestion();
                            setSoftKeys(null, null);
                            answer = ANSWER_NONE;
                            score = initialScore;
                            resetAnswerState();
                            setState((byte) 1);
                            return;
                        }
                        // The first confirm shows the result text. For example, in mode 4 with 3
                        // coins left and coinsValue 100, it joins answerTexts[4], "3",
                        // answerTexts[5], "300" and answerTexts[6] with spaces.
                        inDialog = true;
                        java.lang.String resultText;
                        if (textPanel.selectedIndex != correctAnswer) {
                            // Index 4 spends the coins through spendCoin; the result text is built
                            // from the count after that call.
                            if (textPanel.selectedIndex == 4) {
                                ((GameCanvas) host).spendCoin();
                                if (mode == 4 && ((GameCanvas) host).coins > 0) {
                                    resultText = new StringBuffer().append(answerTexts[4]).append(separator).append(((GameCanvas) host).coins).append(separator).append(answerTexts[5]).append(separator).append(((GameCanvas) host).coins * coinsValue).append(separator).append(answerTexts[6]).toString();
                                } else {
                                    resultText = new StringBuffer().append(answerTexts[2]).append(separator).append(((GameCanvas) host).coins).append(separator).append(answerTexts[3]).toString();
                                }
                            } else {
                                resultText = answerTexts[1];
                            }
                        } else if (mode == 4 && ((GameCanvas) host).coins > 0) {
                            resultText = new StringBuffer().append(answerTexts[4]).append(separator).append(((GameCanvas) host).coins).append(separator).append(answerTexts[5]).append(separator).append(((GameCanvas) host).coins * coinsValue).append(separator).append(answerTexts[6]).toString();
                        } else {
                            resultText = answerTexts[0];
                        }
                        textPanel.setText(resultText);
                        // Clearing hasQuestion lets the next advanceQuestion commit the score
                        // instead of reopening the prompt.
                        hasQuestion = false;
                        setSoftKeys(null, null);
                    }
                }
            } else {
                // These two codes go to the text panel and change no state.
                if (keys[0] == -1 || keys[0] == -2) {
                    textPanel.handleKeys(keys);
                    return;
                }
                if (keys[0] == -5 && state != 14) {
                    if (state == 1) {
                        // With an empty hint, state 2 is entered and confirmed at once through a
                        // recursive call, which goes on to state 4.
                        if (hintText.length() > 0) {
                            setState((byte) 2);
                            return;
                        }
                        setState((byte) 2);
                        handleKey(new int[]{-5});
                        return;
                    }
                    if (state == 2) {
                        setSoftKeys(GameCanvas.CODE_M, null);
                        setState((byte) 4);
                        return;
                    }
                    if (state == 13) {
                        if (answer == ANSWER_RIGHT) {
                            // On the last step a right answer first shows endText in state 17.
                            // finished keeps the later confirm from showing it a second time.
                            if (GameCanvas.stepIndex + 1 == GameCanvas.codeSteps.length && !finished) {
                                setState((byte) 17);
                                textPanel.setText(endText, GameCanvas.DIALOG_AREA, GameCanvas.SCROLL_BAR, false);
                                return;
                            }
                            advanceQuestion();
                            return;
                        }
                        // A wrong result offers a retry in state 14, with Y and N soft keys that
                        // handleCommand answers.
                        if (canShowRetry) {
                            setState((byte) 14);
                            setSoftKeys(GameCanvas.CODE_Y, GameCanvas.CODE_N);
                            return;
                        }
                        advanceQuestion();
                        return;
                    }
                    // Confirming the end text marks the scene finished and ends it like a normal
                    // right answer.
                    if (state == 17) {
                        finished = true;
                        setState((byte) 13);
                        advanceQuestion();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles soft keys. Code -6 with M opens the pause question. Code -6 with Y leaves to the
     * menu when paused, or restarts from state 14 otherwise. Code -7 with N closes the pause
     * panel, or, when not paused, ends the scene through advanceQuestion.
     */
    public void handleCommand(int code, java.lang.String command) {
        if (code == -6) {
            if (GameCanvas.CODE_M.equals(command)) {
                stopAnimator();
                paused = true;
                textPanel.setText(questionMessage);
                setSoftKeys(GameCanvas.CODE_Y, GameCanvas.CODE_N);
                return;
            }
            if (GameCanvas.CODE_Y.equals(command)) {
                if (paused) {
                    paused = false;
                    host.post(Message.create(GameCanvas.REQUEST_CUP, new byte[][]{MainScreen.mainMenuTag.getBytes()}));
                    host.post(super.returnMessage);
                    return;
                } else if (state == 14) {
                    // Restart after a wrong answer: the score returns to initialScore, coins to
                    // savedCoins, and play begins again at the intro.
                    setSoftKeys(null, null);
                    answer = ANSWER_NONE;
                    score = initialScore;
                    resetAnswerState();
                    setState((byte) 1);
                    return;
                }
            }
        } else if (code == -7) {
            if (GameCanvas.CODE_N.equals(command)) {
                if (paused) {
                    // Closing the pause panel restores what the state underneath showed: the
                    // prompt for 16, the question for 15, the retry text for 14. In state 6 the
                    // countdown starts again.
                    paused = false;
                    if (state == 16) {
                        textPanel.setText(promptText, GameCanvas.DIALOG_AREA, GameCanvas.SCROLL_BAR, false);
                        setSoftKeys(null, GameCanvas.CODE_Y);
                        return;
                    } else if (state == 15) {
                        textPanel.setText(questionText);
                        setSoftKeys(GameCanvas.CODE_M, null);
                        return;
                    } else {
                        if (state != 2 && state != 1 && state != 13) {
                            setSoftKeys(GameCanvas.CODE_M, null);
                            textPanel.reset();
                        }
                        if (animation != null && state == 6) {
                            animation.start();
                        }
                        if (state == 14) {
                            textPanel.setText(retryText);
                            return;
                        }
                        return;
                    }
                } else {
                    // For example, N in state 14 declines the retry. Since answer is still wrong,
                    // advanceQuestion sends the player to the menu.
                    advanceQuestion();
                    return;
                }
            }
        }
    }

    /**
     * Frees the sprites and drops references. Drawing or handling keys afterwards would meet null
     * fields, because arrays such as sourceYs, counterPos and cheatCodes are set only at
     * construction, not by loadResources.
     */
    public void releaseResources() {
        animation = null;
        textPanel.reset();
        headerSprite.release();
        headerSprite = null;
        scoreSprite.release();
        scoreSprite = null;
        bingoSprite.release();
        bingoSprite = null;
        counterIcon.release();
        counterIcon = null;
        // dialogSprite exists only when a normal scene loaded a pool question.
        if (!isBonus && questionLoaded) {
            dialogSprite.release();
            dialogSprite = null;
        }
        endText = null;
        cheatMatched = false;
        cheatIndex = 0;
        actionSprite.release();
        actionSprite = null;
        answerSprite.release();
        answerSprite = null;
        mainSprite.release();
        mainSprite = null;
        sourceYs = null;
        sourceHeights = null;
        dialogRect = null;
        optionsArea = null;
        counterPos = null;
        promptText = null;
        questionText = null;
        if (answerOptions != null) {
            for (int i = 0; i < answerOptions.length; i++) {
                answerOptions[i] = null;
            }
            answerOptions = null;
        }
        if (answerTexts != null) {
            for (int i = 0; i < answerTexts.length; i++) {
                answerTexts[i] = null;
            }
            answerTexts = null;
        }
        cheatBuffer = null;
        if (cheatCodes != null) {
            for (int i = 0; i < cheatCodes.length; i++) {
                cheatCodes[i] = null;
            }
            cheatCodes = null;
        }
        introText = null;
        hintText = null;
        retryText = null;
        correctText = null;
        wrongText = null;
        bonusCorrectText = null;
        bonusWrongText = null;
        questionMessage = null;
        currentText = null;
        thanksText = null;
        if (shortTexts != null) {
            for (int i = 0; i < shortTexts.length; i++) {
                shortTexts[i] = null;
            }
            shortTexts = null;
        }
        if (longTexts != null) {
            for (int i = 0; i < longTexts.length; i++) {
                longTexts[i] = null;
            }
            longTexts = null;
        }
        if (buttonTexts != null) {
            for (int i = 0; i < buttonTexts.length; i++) {
                buttonTexts[i] = null;
            }
            buttonTexts = null;
        }
        if (tableTexts != null) {
            for (int i = 0; i < tableTexts.length; i++) {
                for (int j = 0; j < tableTexts[i].length; j++) {
                    tableTexts[i][j] = null;
                }
                tableTexts[i] = null;
            }
            tableTexts = null;
        }
        if (longTexts != null) {
            for (int i = 0; i < longTexts.length; i++) {
                longTexts[i] = null;
            }
            longTexts = null;
        }
        levelPrefix = null;
        countLabel = null;
        titleText = null;
        bonusPosition = null;
        bonusOffset = null;
        random = null;
        ((GameCanvas) host).infoBar.releaseImages();
        setSoftKeys(null, null);
    }
}
