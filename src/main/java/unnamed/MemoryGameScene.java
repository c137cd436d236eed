/*
 * Runs a timed reaction and memory mini-game on a quiz screen. updateAnimation advances a small
 * state machine once per tick, handleKey judges number and direction keys against the current
 * event, and paintBackground draws the scene from the same shared fields. From idle state 0,
 * random draws start one of these: a single lit cell (4), a sequence that is shown and then
 * recalled (5 then 6), a flying target (7), a one-off bonus target (8), or a silent reshuffle of
 * cell positions; every event ends back in state 0. Correct answers add to roundScore and score
 * and fill a combo meter, while a pressure meter rises after a number key until key -5 or -1
 * clears it, and missed answers add mistakes. computeAnswer turns these into a pass at the level's
 * target score or a fail at full pressure or three mistakes, and resetGame clears them for another
 * attempt; loadResources must run before any tick or paint, and nothing may run after
 * releaseResources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MemoryGameScene extends QuizScreen {
    /**
     * Ticks counted by updateAnimation while an answer is awaited; isTime tests intervals against
     * it, and since only updateAnimation advances it, paint-side isTime calls give the same answer
     * until the next tick.
     */
    private int tickCount;

    private int paintCount;

    /**
     * Counts paints, not ticks, during a blink; drawCharacter shows the character only on even
     * counts and ends the blink at 10.
     */
    private int blinkCounter = 0;

    /**
     * Lives given at construction and again by resetAnswerState.
     */
    private byte initialLives = 1;

    private boolean blinking = false;

    /**
     * Current step: 0 waits for the next event, 4 shows one cell to hit, 5 plays a sequence, 6
     * takes its recall, 7 runs a flying target and 8 the bonus target; setState both changes it
     * and prepares each step, and handleKey, updateAnimation and paintBackground each switch on
     * it.
     */
    private int state = 0;

    /**
     * Ticks a single-cell prompt stays up: 30, or 15 on level index 6.
     */
    private final int[] promptDurations = {30, 15};

    /**
     * roundScore needed to pass each level index 0 to 7, read by computeAnswer; half of it also
     * releases the pending bonus target.
     */
    private final int[] targetScores = {200, 300, 400, 500, 600, 700, 800, 900};

    /**
     * Points of the current attempt only; resetGame clears it, while score keeps the running total
     * passed to the constructor.
     */
    private int roundScore = 0;

    private int promptTimer;

    /**
     * Misses counted by registerMiss; three fail the level in computeAnswer, and drawLives marks
     * one icon per miss.
     */
    private int mistakes;

    /**
     * Set by setPose when a key maps to a cell and cleared by keys -5 and -1; while set, pressure
     * rises instead of draining.
     */
    private boolean keyActive = false;

    private boolean dangerWarning = false;

    /**
     * Pressure starting at 0: drained by 10 when no key is active and raised by 10 when one is,
     * each on every speed+1 ticks. At 50 or more the combo is lost, at exactly 100 computeAnswer
     * fails, and it drives the smoke and the first meter.
     */
    private int pressure;

    /**
     * Grows by one at each speed-up, so speed drops by larger amounts each time.
     */
    private int speedStep = 1;

    /**
     * Combo meter shown against a scale of 150; raised by comboGain on hits and by one per -1 key,
     * cut by comboPenalty on a miss.
     */
    private int comboLevel = 0;

    private int comboGain = 10;

    private int comboPenalty = 20;

    /**
     * Bound for each idle event draw; outcomes 0, 1 and 2 pick the sequence, flying and shuffle
     * events.
     */
    private int eventRange = 4;

    /**
     * Slot being shown in state 5, or the next slot to recall in state 6.
     */
    private int sequenceIndex;

    /**
     * Counts down from 10 between sequence steps, giving each element 11 ticks on screen.
     */
    private int sequenceTimer;

    /**
     * Cell indexes to memorise; loadResources sizes it to 3 on level index 5 and 6 otherwise, and
     * it must not outgrow the six sequenceSlots.
     */
    private int[] sequence;

    /**
     * Ticks left before pose 5 falls back to the neutral pose 4.
     */
    private int pauseTimer = 10;

    private Sprite background;

    private Sprite centerSprite;

    private Sprite topSprite;

    private Sprite cornerSprite;

    private Sprite[] sideSprites = new Sprite[4];

    private Sprite groundSprite;

    private Sprite[] bottomSprites = new Sprite[4];

    private Sprite[] propSprites = new Sprite[3];

    private Sprite[] handSprites = new Sprite[2];

    private Sprite headSprite;

    private Sprite flashSprite;

    private Sprite sparkleSprite;

    private Sprite cell;

    private Sprite cellColor;

    private Sprite[] flyingSprites = new Sprite[2];

    private Sprite meterLabel;

    private Sprite lifeIcon;

    private Sprite comboEffect;

    private Sprite smokeSprite;

    private Sprite hatchSprite;

    private Sprite meterSprite;

    /**
     * Points per event with one row per comboTier: column 0 a single-prompt hit, 1 a complete
     * recall, 2 a hit on flying target 1, 3 a hit on flying target 0.
     */
    private int[][] scoreTable = {{10, 50, 10, 15}, {20, 80, 20, 30}};

    /**
     * Screen positions indexed by cellMap values; 0 to 3 are the keyed cells and 4 and 5 the cells
     * of the flying targets.
     */
    private int[][] cellPositions = {{29, 80}, {120, 75}, {21, 139}, {122, 133}, {36, 63}, {126, 62}};

    private int[] centerPos = {8, 94};

    private int[] topPos = {2, 13};

    private int[][] cornerPositions = {{29, 29}, {209, 29}};

    private int[][] sidePositions = {{133, 39}, {-26, 93}, {-25, 39}, {133, 93}};

    private int[][] propPositions = {{40, 131}, {95, 130}, {67, 104}};

    private int[][] handPositions = {{53, 94}, {107, 90}};

    private int[] flashPos = {-31, 153};

    private int[] headPos = {76, 65};

    private int[] bottomOffsetsX = {0, 43, 78, 124};

    private int[][] smokePositions = {{9, 145}, {32, 159}, {80, 151}, {115, 160}, {147, 167}};

    private int[] lifePos = {153, 29};

    private int[][] comboEffectPositions = {{66, 58}, {82, 48}, {107, 54}};

    private int[] meterPos = {155, 120};

    private int[] comboMeterPos = {163, 120};

    private int[][] sparklePositions = {{39, 177}, {0, 164}, {156, 173}};

    private int[][] flyingStartPositions = {{-31, 140}, {170, 142}};

    /**
     * Per-tick deltas subtracted from a flying sprite's position, so target 0 moves 2 right and 3
     * up and target 1 moves 2 left and 3 up.
     */
    private int[][] flyingSteps = {{-2, 3}, {2, 3}};

    /**
     * Six slots in two rows of three where the sequence is drawn; slot i shows sequence[i].
     */
    private int[][] sequenceSlots = {{45, 48}, {77, 48}, {108, 48}, {45, 75}, {77, 75}, {108, 75}};

    private int[] hatchPos = {38, 43};

    /**
     * Animal positions per pose and per poseFrame; each pose's list is as long as its rows in
     * cellOpen, because poseFrame cycles over those rows and indexes both tables.
     */
    private int[][][] posePositions = {{{54, 60}, {54, 59}, {54, 60}}, {{81, 54}, {81, 53}, {81, 53}}, {{63, 54}, {63, 53}},
            {{88, 47}, {90, 48}}, {{61, 62}, {63, 62}, {65, 62}, {63, 62}}, {{63, 54}, {63, 53}, {63, 54}}};

    /**
     * Cell sprite frame lists: row 0 plays once on a new prompt, row 1 loops after it, and rows 2
     * and 3 are the hit and miss frames chosen by showFeedback.
     */
    private int[][] cellFrames = {{0, 1, 2, 3}, {1, 2, 3}, {4, 4}, {5, 5}};

    /**
     * Vertical offsets alternated every fourth tick to bob the ground and bottom sprites.
     */
    private int[] bobOffsets = {2, 0};

    private int[] sparkleFrames = {0, 1, 2};

    private int[] sideFrames = {0, 1, 2};

    private int[] flyingCells = {4, 5};

    /**
     * Frame of each smoke slot, advanced while pressure is high enough for that slot and reset to
     * 0 when it drops.
     */
    private int[] smokeFrames = {0, 0, 0, 0, 0};

    private int[] comboEffectFrames = {0, 1, 2};

    /**
     * Stops one single prompt from paying more than once; nextPrompt clears it.
     */
    private boolean promptScored = false;

    /**
     * Cell index on show: the single prompt, the sequence element being displayed, or a flying
     * target's cell 4 or 5; drawing places it through cellMap.
     */
    private int currentCell;

    private int bobIndex = 0;

    private int sideFrameIndex = 0;

    private int frameStep;

    private int frameRow;

    /**
     * Active flying target, 0 or 1; the bonus event uses 0.
     */
    private int flyingIndex;

    /**
     * Interval given to isTime in state 0 before an event is chosen; each return to idle sets it
     * to baseDelay plus a random extra.
     */
    private int promptDelay;

    private int baseDelay = 20;

    /**
     * Animal sprite per pose; loadResources points slots 1 to 3 at the slot 0 sprite, so mirroring
     * set for one of those poses carries to the others.
     */
    private Sprite[] animals = new Sprite[6];

    /**
     * Animal frames per pose, per poseRow, per poseFrame; poses 2 and 3 have row 0 only.
     */
    private int[][][] cellOpen = {{{2, 3, 2}, {0, 1, 0}}, {{2, 3, 2}, {0, 1, 0}}, {{0, 0}}, {{0, 0}},
            {{1, 1, 1, 1}, {1, 1, 1, 1}}, {{1, 2, 3}, {1, 2, 3}}};

    /**
     * On level index 7, value 1 makes pressure climb each tick while no key is active, and the 0
     * key moves it to 2.
     */
    private byte holdState = 0;

    private int[] savedHeadPos;

    /**
     * Maps a cell index to a position in cellPositions; shuffleCells rewrites entries 0 to 3 with
     * four distinct draws and leaves 4 and 5 as they are.
     */
    private int[] cellMap;

    /**
     * cellColor frame for each cell index.
     */
    private int[] cellColors;

    private byte baseSpeed;

    /**
     * Interval given to isTime for pressure changes; starts at baseSpeed and shrinks toward 1 as
     * the level runs.
     */
    private int speed;

    private int poseFrame;

    /**
     * Animal pose: 0 to 3 match keyToCell results, 4 is the neutral pose set on reset and by key
     * -5, and 5 is set by key -1 and times out.
     */
    private int pose;

    /**
     * Row of cellOpen in use: 0 after a key, 1 once the game is back at idle.
     */
    private int poseRow;

    private boolean sparkleVisible;

    private boolean highlightActive;

    /**
     * Ticks left of the feedback highlight started by showFeedback.
     */
    private int highlightTimer;

    /**
     * Whether the current event counts as failed so far; state 4 starts it true so an unanswered
     * prompt counts as a miss, and state 5 clears it.
     */
    private boolean missed;

    private boolean meterBlink;

    /**
     * 0 normally and 1 once key -1 lifts comboLevel to 150; it picks the scoreTable row and turns
     * on the combo effect.
     */
    private int comboTier;

    /**
     * Last cell picked by nextPrompt, so that consecutive picks differ.
     */
    private int lastCell;

    /**
     * Allows one reshuffle per idle period; entering state 0 sets it and shuffleCells clears it.
     */
    private boolean shuffleAllowed;

    /**
     * Interval state 6 waits before settling a finished or failed recall.
     */
    private int resultDelay;

    private String[] musicFiles;

    private boolean smokeRising;

    /**
     * Set in loadResources for bonus scenes; state 8 turns it into bonusActive once.
     */
    private boolean bonusPending;

    /**
     * True during the bonus target; a hit then adds a coin, and returning to state 0 clears it.
     */
    private boolean bonusActive;

    private int counterIcon;

    public MemoryGameScene(String name, AppCanvas host, byte type, byte level,
                           boolean isBonus, int score) {
        super(name, null, null, host,
                GameCanvas.pageSizes[2], type, level, isBonus);
        // A separate array, so later writes to one of the two position arrays leave the other
        // unchanged.
        this.savedHeadPos = new int[]{this.headPos[0], this.headPos[1]};
        this.cellMap = new int[]{0, 1, 2, 3, 4, 5};
        this.cellColors = new int[]{1, 3, 7, 9, 4, 6};
        this.baseSpeed = 10;
        this.speed = this.baseSpeed;
        this.pose = 4;
        this.poseRow = 0;
        this.meterBlink = false;
        this.shuffleAllowed = false;
        this.resultDelay = 30;
        this.musicFiles = new String[]{"401.mid", "402.mid", "403.mid", "405.mid", "406.mid"};
        this.smokeRising = false;
        this.counterIcon = 2;
        // Starts with initialLives and the score the caller passes in.
        this.lives = this.initialLives;
        this.score = score;
    }

    /**
     * Whether the tick counter hits the given interval while input is awaited.
     */
    private boolean isTime(int paramInt) {
        // Example: isTime(2) holds when tickCount is 0, 3, 6 and so on, so the interval is
        // paramInt + 1 ticks.
        return (tickCount % (paramInt + 1) == 0) && isWaitingForInput();
    }

    public final void loadResources() {
        super.loadResources();
        try {
            // loadProgress steps from 20 to 100 as groups of sprites load; the assignment after
            // the try sets 100 even when a load throws, and sprites not yet loaded then stay null.
            this.loadProgress = 20;
            this.background = ((GameCanvas) this.host).loadSprite("400", ".jpg", 1, 1);
            this.centerSprite = ((GameCanvas) this.host).loadSprite("430", ".png", 1, 1);
            this.centerSprite.setPosition(this.centerPos[0], this.centerPos[1]);
            this.topSprite = ((GameCanvas) this.host).loadSprite("401", ".png", 1, 1);
            this.topSprite.setPosition(this.topPos[0], this.topPos[1]);
            this.cornerSprite = ((GameCanvas) this.host).loadSprite("402", ".png", 1, 1);
            this.flashSprite = ((GameCanvas) this.host).loadSprite("403", ".png", 1, 1);
            this.flashSprite.setPosition(this.flashPos[0], this.flashPos[1]);
            this.bottomSprites[0] = ((GameCanvas) this.host).loadSprite("411", ".png", 2, 1);
            this.bottomSprites[1] = ((GameCanvas) this.host).loadSprite("412", ".png", 2, 2);
            this.bottomSprites[2] = ((GameCanvas) this.host).loadSprite("413", ".png", 2, 2);
            this.bottomSprites[3] = ((GameCanvas) this.host).loadSprite("414", ".png", 2, 1);
            for (int i = 0; i < this.sideSprites.length; i++) {
                // Side sprites come from consecutive resource names 404 to 407, one per
                // sidePositions entry.
                this.sideSprites[i] = ((GameCanvas) this.host).loadSprite(Integer.toString(404 + i), ".png", 1, 3);
            }
            this.flyingSprites[0] = ((GameCanvas) this.host).loadSprite("440", ".png", 2, 1);
            this.flyingSprites[1] = ((GameCanvas) this.host).loadSprite("441", ".png", 2, 1);
            this.loadProgress = 40;
            this.groundSprite = ((GameCanvas) this.host).loadSprite("410", ".png", 1, 2);
            this.propSprites[0] = ((GameCanvas) this.host).loadSprite("434", ".png", 2, 1);
            this.propSprites[0].setPosition(this.propPositions[0][0], this.propPositions[0][1]);
            this.propSprites[1] = ((GameCanvas) this.host).loadSprite("435", ".png", 2, 1);
            this.propSprites[1].setPosition(this.propPositions[1][0], this.propPositions[1][1]);
            this.propSprites[2] = ((GameCanvas) this.host).loadSprite("433", ".png", 3, 1);
            this.propSprites[2].setPosition(this.propPositions[2][0], this.propPositions[2][1]);
            this.handSprites[0] = ((GameCanvas) this.host).loadSprite("431", ".png", 3, 1);
            this.handSprites[1] = ((GameCanvas) this.host).loadSprite("432", ".png", 3, 1);
            this.handSprites[0].setPosition(this.handPositions[0][0], this.handPositions[0][1]);
            this.handSprites[1].setPosition(this.handPositions[1][0], this.handPositions[1][1]);
            this.headSprite = ((GameCanvas) this.host).loadSprite("420", ".png", 2, 1);
            this.headSprite.setPosition(this.headPos[0], this.headPos[1]);
            this.loadProgress = 60;
            this.sparkleSprite = ((GameCanvas) this.host).loadSprite("415", ".png", 3, 1);
            // Avatar 0, 1 or 2 selects one of three animal sets; any other id leaves these slots
            // null.
            int sceneIndex = getAvatarId();
            switch (sceneIndex) {
                case 0:
                    this.animals[5] = ((GameCanvas) this.host).loadSprite("425", ".png", 2, 2);
                    this.animals[4] = ((GameCanvas) this.host).loadSprite("426", ".png", 2, 1);
                    this.animals[0] = ((GameCanvas) this.host).loadSprite("421", ".png", 2, 2);
                    break;
                case 1:
                    this.animals[5] = ((GameCanvas) this.host).loadSprite("452", ".png", 2, 2);
                    this.animals[4] = ((GameCanvas) this.host).loadSprite("453", ".png", 2, 1);
                    this.animals[0] = ((GameCanvas) this.host).loadSprite("451", ".png", 2, 2);
                    break;
                case 2:
                    this.animals[5] = ((GameCanvas) this.host).loadSprite("449", ".png", 2, 2);
                    this.animals[4] = ((GameCanvas) this.host).loadSprite("450", ".png", 2, 1);
                    this.animals[0] = ((GameCanvas) this.host).loadSprite("448", ".png", 2, 2);
                    break;
                default:
                    break;
            }
            // Poses 1 to 3 share the pose 0 sprite; setPose sets its mirroring for each pose.
            this.animals[1] = this.animals[0];
            this.animals[2] = this.animals[0];
            this.animals[3] = this.animals[0];
            this.cell = ((GameCanvas) this.host).loadSprite("436", ".png", 2, 3);
            this.cellColor = ((GameCanvas) this.host).loadSprite("437", ".png", 10, 1);
            this.loadProgress = 80;
            this.meterSprite = ((GameCanvas) this.host).loadSprite("442", ".png", 6, 1);
            this.meterLabel = ((GameCanvas) this.host).loadSprite("443", ".png", 2, 1);
            this.lifeIcon = ((GameCanvas) this.host).loadSprite("444", ".png", 2, 1);
            this.comboEffect = ((GameCanvas) this.host).loadSprite("445", ".png", 3, 1);
            this.hatchSprite = ((GameCanvas) this.host).loadSprite("446", ".png", 1, 1);
            this.smokeSprite = ((GameCanvas) this.host).loadSprite("447", ".png", 4, 1);
            // Starts idle with a random first delay drawn from baseDelay.
            this.state = 0;
            this.promptDelay = nextRandom(this.baseDelay);
            // Level index 5 recalls three cells and the rest recall six, one per sequence slot.
            if (this.questionIndex == 5) {
                this.sequence = new int[3];
            } else {
                this.sequence = new int[6];
            }
            if (this.isBonus) {
                this.bonusPending = true;
            }
        } catch (Exception exception) {
        }
        this.loadProgress = 100;
    }

    public final void releaseResources() {
        // Nulls the tables and releases the sprites, then asks for a collection; any later tick,
        // key or paint would read null fields, so this has to be the scene's last call.
        super.releaseResources();
        this.flashPos = null;
        this.cellMap = null;
        this.cellColors = null;
        this.savedHeadPos = null;
        for (int i = 0; i < this.musicFiles.length; i++) {
            this.musicFiles[i] = null;
        }
        this.musicFiles = null;
        for (int i = 0; i < this.posePositions.length; i++) {
            for (int j = 0; j < this.posePositions[i].length; j++) {
                this.posePositions[i][j] = null;
            }
            this.posePositions[i] = null;
        }
        this.posePositions = null;
        for (int i = 0; i < this.cellOpen.length; i++) {
            for (int j = 0; j < this.cellOpen[i].length; j++) {
                this.cellOpen[i][j] = null;
            }
            this.cellOpen[i] = null;
        }
        this.cellOpen = null;
        for (int i = 0; i < this.animals.length; i++) {
            // Only animals is null-checked, because the default avatar case leaves its slots
            // unset; the other sprites are expected to be loaded.
            if (this.animals[i] != null) {
                this.animals[i].release();
                this.animals[i] = null;
            }
        }
        this.animals = null;
        for (int i = 0; i < this.cellFrames.length; i++) {
            this.cellFrames[i] = null;
        }
        this.cellFrames = null;
        for (int i = 0; i < this.propSprites.length; i++) {
            this.propSprites[i].release();
            this.propSprites[i] = null;
        }
        this.propSprites = null;
        for (int i = 0; i < this.flyingSprites.length; i++) {
            this.flyingSprites[i].release();
            this.flyingSprites[i] = null;
        }
        this.flyingSprites = null;
        for (int i = 0; i < this.handSprites.length; i++) {
            this.handSprites[i].release();
            this.handSprites[i] = null;
        }
        this.handSprites = null;
        this.meterSprite.release();
        this.meterSprite = null;
        for (int i = 0; i < this.scoreTable.length; i++) {
            this.scoreTable[i] = null;
        }
        this.scoreTable = null;
        for (int i = 0; i < this.cellPositions.length; i++) {
            this.cellPositions[i] = null;
        }
        this.cellPositions = null;
        for (int i = 0; i < this.sequenceSlots.length; i++) {
            this.sequenceSlots[i] = null;
        }
        this.sequenceSlots = null;
        for (int i = 0; i < this.cornerPositions.length; i++) {
            this.cornerPositions[i] = null;
        }
        this.cornerPositions = null;
        for (int i = 0; i < this.sidePositions.length; i++) {
            this.sidePositions[i] = null;
        }
        this.sidePositions = null;
        for (int i = 0; i < this.sparklePositions.length; i++) {
            this.sparklePositions[i] = null;
        }
        this.sparklePositions = null;
        for (int i = 0; i < this.propPositions.length; i++) {
            this.propPositions[i] = null;
        }
        this.propPositions = null;
        for (int i = 0; i < this.handPositions.length; i++) {
            this.handPositions[i] = null;
        }
        this.handPositions = null;
        for (int i = 0; i < this.flyingStartPositions.length; i++) {
            this.flyingStartPositions[i] = null;
        }
        this.flyingStartPositions = null;
        for (int i = 0; i < this.flyingSteps.length; i++) {
            this.flyingSteps[i] = null;
        }
        this.flyingSteps = null;
        for (int i = 0; i < this.smokePositions.length; i++) {
            this.smokePositions[i] = null;
        }
        this.smokePositions = null;
        for (int i = 0; i < this.comboEffectPositions.length; i++) {
            this.comboEffectPositions[i] = null;
        }
        this.comboEffectPositions = null;
        this.centerPos = null;
        this.topPos = null;
        this.bobOffsets = null;
        this.sparkleFrames = null;
        this.sideFrames = null;
        this.bottomOffsetsX = null;
        this.headPos = null;
        this.flyingCells = null;
        this.smokeFrames = null;
        this.lifePos = null;
        this.meterPos = null;
        this.comboMeterPos = null;
        this.comboEffectFrames = null;
        this.hatchPos = null;
        this.background.release();
        this.background = null;
        this.centerSprite.release();
        this.centerSprite = null;
        this.topSprite.release();
        this.topSprite = null;
        this.cornerSprite.release();
        this.cornerSprite = null;
        this.flashSprite.release();
        this.flashSprite = null;
        for (int i = 0; i < this.bottomSprites.length; i++) {
            this.bottomSprites[i].release();
            this.bottomSprites[i] = null;
        }
        this.bottomSprites = null;
        for (int i = 0; i < this.sideSprites.length; i++) {
            this.sideSprites[i].release();
            this.sideSprites[i] = null;
        }
        this.sideSprites = null;
        this.groundSprite.release();
        this.groundSprite = null;
        this.headSprite.release();
        this.headSprite = null;
        this.sparkleSprite.release();
        this.sparkleSprite = null;
        this.cell.release();
        this.cell = null;
        this.cellColor.release();
        this.cellColor = null;
        this.meterLabel.release();
        this.meterLabel = null;
        this.lifeIcon.release();
        this.lifeIcon = null;
        this.comboEffect.release();
        this.comboEffect = null;
        this.smokeSprite.release();
        this.smokeSprite = null;
        this.hatchSprite.release();
        this.hatchSprite = null;
        System.gc();
    }

    public final void onPause() {
        super.onPause();
    }

    public final void onResume() {
        super.onResume();
    }

    public final void handleKey(int[] keys) {
        super.handleKey(keys);
        // Keys do nothing here unless the screen is waiting for an answer.
        if (!isWaitingForInput()) {
            return;
        }
        // On level index 7 the 0 key (code 48) moves holdState from 1 to 2 and is consumed,
        // skipping the state handling below.
        if (keys[0] == 48 && this.questionIndex == 7 && this.holdState == 1) {
            this.holdState = 2;
            return;
        }
        switch (state) {
            case 0:
                // While idle a number key only moves the animal; a key with no cell gives -1,
                // which setPose ignores.
                setPose(keyToCell(keys[0]));
                break;
            case 4:
                // Only keys 1, 3, 7 and 9 are judged; any other key leaves the prompt as it is.
                if (keys[0] == 49 || keys[0] == 51 || keys[0] == 57 || keys[0] == 55) {
                    int cell = keyToCell(keys[0]);
                    setPose(cell);
                    // A hit needs the key's mapped cell to equal the prompt's mapped cell.
                    // Example: at comboTier 1 the first hit adds 20 to both scores, and later hits
                    // on the same prompt only add combo.
                    if (cell == this.cellMap[this.currentCell]) {
                        if (!promptScored) {
                            this.roundScore += this.scoreTable[this.comboTier][0];
                            this.score += this.scoreTable[this.comboTier][0];
                            promptScored = true;
                        }
                        this.comboLevel += this.comboGain;
                        showFeedback(2);
                        this.missed = false;
                    } else {
                        // A wrong key leaves missed set, so the prompt counts as a miss when
                        // promptTimer runs out unless a later key hits.
                        this.missed = true;
                        startBlink();
                        showFeedback(3);
                    }
                }
                break;
            case 6:
                // The index check keeps checkAnswer from reading past the end of the sequence once
                // recall is complete, and after a miss no key is taken until it is counted.
                if (keys[0] != -5 && !this.missed && this.sequenceIndex < this.sequence.length) {
                    checkAnswer(keyToCell(keys[0]));
                }
                break;
            case 7:
                // Key -3 hits target 0 and key -4 hits target 1; && binds tighter than ||, so each
                // key is paired with its own target. Target 0 pays column 3 (15 or 30) and target
                // 1 column 2 (10 or 20).
                if (keys[0] == -3 && this.flyingIndex == 0 || keys[0] == -4 && this.flyingIndex == 1) {
                    showFeedback(2);
                    this.missed = false;
                    if (this.flyingIndex == 0) {
                        this.roundScore += this.scoreTable[this.comboTier][3];
                        this.score += this.scoreTable[this.comboTier][3];
                        this.comboLevel += this.comboGain;
                    } else {
                        this.roundScore += this.scoreTable[this.comboTier][2];
                        this.score += this.scoreTable[this.comboTier][2];
                        this.comboLevel += this.comboGain;
                    }
                } else if (keys[0] != -5 && keys[0] != -1) {
                    this.missed = true;
                    startBlink();
                }
                break;
            case 8:
                if (keys[0] == -3) {
                    showFeedback(2);
                    this.missed = false;
                    // The coin is paid only while bonusActive; the event still ends when the
                    // target passes the animal or after a wrong key.
                    if (this.bonusActive) {
                        ((GameCanvas) this.host).addCoin();
                    }
                } else if (keys[0] != -5 && keys[0] != -1) {
                    this.missed = true;
                    startBlink();
                }
                break;
            default:
                break;
        }
        // Key -5 returns to the neutral pose and stops pressure from rising.
        if (keys[0] == -5) {
            this.pose = 4;
            this.keyActive = false;
        } else if (this.questionIndex > 1 && this.questionIndex != 5 && keys[0] == -1) {
            setPose(5);
            this.keyActive = false;
            this.comboLevel = this.comboLevel + 1 < 150 ? this.comboLevel + 1 : 150;
            if (this.comboLevel == 150) {
                this.comboTier = 1;
            }
        }
    }

    private void showFeedback(int paramInt) {
        // Restarts the cell animation on row 2 (hit) or 3 (miss), and highlightActive makes
        // paintBackground draw the prompt on top for 10 ticks.
        this.frameStep = 0;
        this.frameRow = paramInt;
        this.highlightActive = true;
        this.highlightTimer = 10;
    }

    private void setPose(int paramInt) {
        // -1 means no cell, and it leaves pose and keyActive unchanged.
        if (paramInt != -1) {
            this.pose = paramInt;
            this.poseRow = 0;
            this.keyActive = true;
            // Poses 0 to 3 use one shared sprite, so each sets the mirroring it needs: 0 and 2
            // unmirrored, 1 and 3 mirrored.
            if (paramInt == 0) {
                this.animals[this.pose].setMirrored(false);
            } else if (paramInt == 1) {
                this.animals[this.pose].setMirrored(true);
            } else if (paramInt == 2) {
                this.animals[this.pose].setMirrored(false);
            } else if (paramInt == 3) {
                this.animals[this.pose].setMirrored(true);
            } else if (paramInt == 5) {
                this.pose = 5;
                this.pauseTimer = 10;
            }
            this.poseFrame = 0;
        }
    }

    private void checkAnswer(int paramInt) {
        // The animal moves to the pressed cell whether the answer is right or not.
        setPose(paramInt);
        // The key's value must equal the mapped position of the expected element; a wrong key
        // leaves sequenceIndex unchanged, so the failed slot is the one at the index.
        if (this.cellMap[this.sequence[this.sequenceIndex]] != paramInt) {
            this.missed = true;
            startBlink();
            showFeedback(3);
            return;
        }
        this.currentCell = this.sequence[this.sequenceIndex];
        showFeedback(2);
        this.missed = false;
        // Keeps sequenceIndex at most sequence.length, the value state 6 waits for before paying
        // out.
        if (this.sequenceIndex < this.sequence.length) {
            this.sequenceIndex++;
        }
    }

    public final void onMessage(Message message) {
        // Only the game command is handled, and only by logging; other commands are dropped.
        if (message.command.equals("game")) {
            Logger.forSource(((GameCanvas) this.host).imageFont).log("network event received");
        }
    }

    public final void updateAnimation() {
        // Nothing advances, not even tickCount, unless an answer is awaited, so every timer here
        // pauses with input.
        if (!isWaitingForInput()) {
            return;
        }
        try {
            // On level index 7 with holdState 1 and no active key, pressure climbs by one every
            // tick instead of draining.
            if (!this.keyActive && this.holdState == 1 && this.questionIndex == 7) {
                this.pressure++;
            } else if (!this.keyActive && isTime(this.speed)) {
                this.pressure = (this.pressure - 10 < 0) ? 0 : (this.pressure - 10);
                // The warning flag follows the drained value: set above 80 and cleared at 80 or
                // below.
                if (this.pressure > 80) {
                    if (!this.dangerWarning) {
                        this.dangerWarning = true;
                    }
                } else {
                    this.dangerWarning = false;
                }
            }
            this.tickCount++;
            switch (state) {
                case 0:
                    // Each idle period ends after promptDelay+1 ticks with one event. The checks
                    // run in order with separate nextRandom draws, so each later event also needs
                    // every earlier draw to miss.
                    if (isTime(this.promptDelay)) {
                        // A pending bonus starts once the score reaches half of the level target.
                        // Example: with a target of 400, it starts at a score of 200.
                        if (this.bonusPending && this.score >= this.targetScores[this.questionIndex] / 2) {
                            setState(8);
                            break;
                        }
                        // Sequences are possible from level index 1 on.
                        if (this.questionIndex > 0 && nextRandom(this.eventRange) == 0) {
                            setState(5);
                            break;
                        }
                        // Flying targets start at level index 3, except on 5.
                        if (this.questionIndex >= 3 && this.questionIndex != 5 && nextRandom(this.eventRange) == 1) {
                            setState(7);
                            break;
                        }
                        // A reshuffle stays in state 0 without resetting promptDelay, and clearing
                        // shuffleAllowed rules out a second one before the next event.
                        if (this.shuffleAllowed && (this.questionIndex == 4 || this.questionIndex >= 6) && nextRandom(this.eventRange) == 2) {
                            shuffleCells();
                            break;
                        }
                        setState(4);
                    }
                    break;
                case 4:
                    // Counts down from promptDurations; at 0 the prompt ends, and it is charged as
                    // a miss only if still missed.
                    this.promptTimer--;
                    if (this.promptTimer == 0) {
                        if (this.missed) {
                            registerMiss();
                            this.missed = true;
                        }
                        setState(0);
                    }
                    break;
                case 5:
                    // Example: each element stays while sequenceTimer runs from 10 to 0, 11 ticks,
                    // so six elements play in 66 ticks before recall starts.
                    if (this.sequenceTimer == 0) {
                        this.sequenceIndex++;
                        this.sequenceTimer = 10;
                        // Reaching the end moves to recall within the same tick, which resets
                        // sequenceIndex, so drawSequence does not see the index at sequence.length
                        // during display.
                        if (this.sequenceIndex == this.sequence.length) {
                            setState(6);
                            break;
                        } else {
                            this.currentCell = this.sequence[this.sequenceIndex];
                            break;
                        }
                    } else {
                        this.sequenceTimer--;
                    }
                    break;
                case 6:
                    // A failed recall waits for resultDelay before the miss is counted and the
                    // game goes idle.
                    if (this.missed) {
                        if (isTime(this.resultDelay)) {
                            setState(0);
                            registerMiss();
                        }
                    } else if (this.sequenceIndex == this.sequence.length && isTime(this.resultDelay)) {
                        this.roundScore += this.scoreTable[this.comboTier][1];
                        this.score += this.scoreTable[this.comboTier][1];
                        this.comboLevel += this.comboGain;
                        setState(0);
                    }
                    break;
                case 7:
                    // Subtracting flyingSteps moves the target up toward the animal. Example: from
                    // y 140 with pose 4 (y 62) it takes 27 ticks to pass below y 62 and end the
                    // event.
                    this.flyingSprites[this.flyingIndex].setPosition(this.flyingSprites[this.flyingIndex].x - this.flyingSteps[this.flyingIndex][0],
                            this.flyingSprites[this.flyingIndex].y - this.flyingSteps[this.flyingIndex][1]);
                    if (this.flyingSprites[this.flyingIndex].y < this.posePositions[this.pose][this.poseFrame][1]) {
                        setState(0);
                    }
                    // A wrong key ends the flying event without calling registerMiss, so it costs
                    // no mistake.
                    if (this.missed) {
                        this.missed = false;
                        setState(0);
                    }
                    break;
                case 8:
                    // The bonus target moves in the same way, starting from target 0's start
                    // position.
                    this.flyingSprites[this.flyingIndex].setPosition(this.flyingSprites[this.flyingIndex].x - this.flyingSteps[this.flyingIndex][0],
                            this.flyingSprites[this.flyingIndex].y - this.flyingSteps[this.flyingIndex][1]);
                    if (this.flyingSprites[this.flyingIndex].y < this.posePositions[this.pose][this.poseFrame][1]) {
                        setState(0);
                    }
                    if (this.missed) {
                        this.missed = false;
                        setState(0);
                    }
                    break;
                default:
                    break;
            }
            // State 6 is excluded, so recall keys, which also set keyActive, do not build
            // pressure.
            if (this.state != 6 && this.keyActive && isTime(this.speed)) {
                this.pressure += 10;
            }
            // Every 151 ticks below full pressure the pressure interval shortens. Example from
            // baseSpeed 10: speedStep 2 gives 8, then 3 gives 5, then 4 gives 1, where max holds
            // it.
            if (isTime(150) && this.pressure < 100) {
                this.speedStep++;
                this.speed = Math.max(1, this.speed - this.speedStep);
            }
            // High pressure wipes the combo and its tier on every tick it lasts.
            if (this.pressure >= 50) {
                this.comboLevel = 0;
                this.comboTier = 0;
            }
            // Pose 5 lasts pauseTimer+1 ticks, 11 after setPose, before returning to pose 4.
            if (this.pose == 5) {
                if (this.pauseTimer == 0) {
                    this.pose = 4;
                } else {
                    this.pauseTimer--;
                }
            }
            // The highlight stops when the countdown reaches 0, 10 ticks after showFeedback.
            if (this.highlightActive) {
                this.highlightActive = --this.highlightTimer != 0;
            }
        } catch (Exception exception) {
            // An exception abandons the rest of this tick after printing it.
            exception.printStackTrace();
        }
    }

    private void shuffleCells() {
        // Cleared first, so one shuffle at most runs per idle period.
        this.shuffleAllowed = false;
        int[] picks = new int[4];
        boolean duplicate = false;
        int index = 0;
        // Draws until four different values are found, writing each new one into cellMap entries 0
        // to 3.
        while (index < picks.length) {
            picks[index] = nextRandom(4);
            duplicate = false;
            for (int i = 0; i < index; i++) {
                if (picks[index] == picks[i]) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                this.cellMap[index] = picks[index];
                ++index;
            }
        }
    }

    private void startBlink() {
        this.blinking = true;
        this.blinkCounter = 0;
    }

    private void registerMiss() {
        this.mistakes++;
        // Example: comboLevel 15 minus comboPenalty 20 clamps to 0, and the tier drops to 0 as
        // well.
        this.comboLevel = this.comboLevel - this.comboPenalty < 0 ? 0 : this.comboLevel - this.comboPenalty;
        this.comboTier = 0;
    }

    private void setState(int paramInt) {
        this.state = paramInt;
        switch (state) {
            case 0:
                // The next idle wait is baseDelay plus a random extra from nextRandom(baseDelay).
                this.promptDelay = this.baseDelay + nextRandom(this.baseDelay);
                // Props and hands return to their first frames.
                this.propSprites[0].setFrame(0);
                this.propSprites[1].setFrame(0);
                this.handSprites[0].setFrame(0);
                this.handSprites[1].setFrame(0);
                this.shuffleAllowed = true;
                this.poseFrame = 0;
                // On returning to idle, poses 2 and 3 switch to their paired poses 0 and 1 through
                // setPose(). That call sets poseRow to 0, so poseRow is set to 1 afterwards.
                if (this.pose == 2) {
                    this.setPose(0);
                } else if (this.pose == 3) {
                    this.setPose(1);
                }
                // Row 1 exists in cellOpen for poses 0, 1, 4 and 5 only; poses 2 and 3 have a
                // single row, which is why they are swapped before this.
                this.poseRow = 1;
                // The bonus coin is only payable during the bonus event itself.
                this.bonusActive = false;
                break;
            case 4:
                // nextPrompt picks a cell unlike the last pick and places the cell sprites.
                nextPrompt();
                this.frameRow = 0;
                this.promptTimer = this.promptDurations[this.questionIndex == 6 ? 1 : 0];
                // The prompt starts as a miss; only a correct key clears it before the timer ends.
                this.missed = true;
                break;
            case 5:
                this.sequenceIndex = 0;
                this.sequenceTimer = 10;
                this.frameRow = 0;
                // buildSequence leaves currentCell on the first element.
                this.buildSequence();
                this.missed = false;
                break;
            case 6:
                // Recall starts over from the first element.
                this.sequenceIndex = 0;
                break;
            case 7:
                // Picks target 0 or 1 and places it at its start.
                this.flyingIndex = nextRandom(2);
                this.flyingSprites[this.flyingIndex].setPosition(this.flyingStartPositions[this.flyingIndex][0], this.flyingStartPositions[this.flyingIndex][1]);
                this.frameRow = 0;
                this.frameStep = 0;
                // Cell 4 or 5 gives the target's position and colour, which reshuffles leave in
                // place.
                this.currentCell = this.flyingCells[this.flyingIndex];
                break;
            case 8:
                // The bonus uses target 0, and the pending bonus becomes the active one here.
                this.flyingIndex = 0;
                if (this.bonusPending) {
                    this.bonusPending = false;
                    this.bonusActive = true;
                }
                this.flyingSprites[0].setPosition(this.flyingStartPositions[0][0], this.flyingStartPositions[0][1]);
                this.frameRow = 0;
                this.frameStep = 0;
                this.currentCell = this.flyingCells[0];
                break;
            default:
                break;
        }
    }

    /**
     * Maps a number key to a cell; while recalling a sequence on the later levels the keys are not remapped.
     */
    private int keyToCell(int key) {
        int result;
        // Example after a shuffle to cellMap {2, 0, 3, 1, 4, 5}: key 1 gives 2 through the first
        // switch and 0 through the second. checkAnswer compares against the expected cell's
        // cellMap entry, so in recall on these levels the right key is the one matching the cell's
        // drawn position.
        if (this.questionIndex != 4 && this.questionIndex < 6 || this.state != 6) {
            switch (key) {
                case '1':
                    result = this.cellMap[0];
                    break;
                case '3':
                    result = this.cellMap[1];
                    break;
                case '7':
                    result = this.cellMap[2];
                    break;
                case '9':
                    result = this.cellMap[3];
                    break;
                default:
                    result = -1;
                    break;
            }
        } else {
            switch (key) {
                case '1':
                    result = 0;
                    break;
                case '3':
                    result = 1;
                    break;
                case '7':
                    result = 2;
                    break;
                case '9':
                    result = 3;
                    break;
                default:
                    result = -1;
                    break;
            }
        }

        return result;
    }

    private void buildSequence() {
        // previous starts at 0, so the first element is never 0, and each later element differs
        // from the one before it.
        int previous = 0;
        for (int i = 0; i < this.sequence.length; ++i) {
            int next;
            // Each nextPrompt call also moves the cell sprites and clears promptScored.
            for (next = this.nextPrompt(); next == previous; next = this.nextPrompt()) {
            }
            previous = next;
            this.sequence[i] = next;
        }

        // Leaves the first element as currentCell for the display in state 5.
        this.currentCell = this.sequence[0];
    }

    private int nextPrompt() {
        this.currentCell = nextRandom(4);

        // Draws again until the pick differs from lastCell, which carries over between prompts and
        // sequences.
        while (this.currentCell == this.lastCell) {
            this.currentCell = nextRandom(4);
        }
        this.lastCell = this.currentCell;
        this.promptScored = false;
        // The cell goes where cellMap sends the pick, and its colour frame is centred inside it: x
        // is the cell's x plus half the cell width minus half the colour width, and y is found the
        // same way.
        this.cell.setPosition(this.cellPositions[this.cellMap[this.currentCell]][0], this.cellPositions[this.cellMap[this.currentCell]][1]);
        this.cellColor.setPosition(this.cellPositions[this.cellMap[this.currentCell]][0] + this.cell.width / 2 - this.cellColor.width / 2,
                this.cellPositions[this.cellMap[this.currentCell]][1] + this.cell.height / 2 - this.cellColor.height / 2);

        this.cellColor.setFrame(this.cellColors[this.currentCell]);
        return this.currentCell;
    }

    public final void paintBackground(Graphics g) {
        // The scene goes first, then the step's overlay, the meters and any feedback highlight on
        // top; the frame counters advance last, for the next paint.
        this.drawScene(g);
        this.paintCount++;

        switch (state) {
            case 4:
                this.drawPrompt(g);
                break;
            case 5:
                this.drawHatch(g);
                this.drawSequence(g);
                break;
            case 6:
                this.drawHatch(g);
                this.drawSequence(g);
                break;
            case 7:
                // The flying target is drawn together with the cell it aims at.
                this.flyingSprites[this.flyingIndex].paint(g);
                this.drawPrompt(g);
                break;
            case 8:
                // The bonus target is drawn as a counter icon at the target sprite's position,
                // which updateAnimation moves.
                if (this.bonusActive) {
                    paintCounterIcon(
                            g, this.flyingSprites[0].x, this.flyingSprites[0].y, this.counterIcon);
                }
                this.drawPrompt(g);
                break;
            default:
                break;
        }

        this.drawMeters(g);
        // During a highlight the prompt cell is drawn again over everything, even after its event
        // has gone back to idle.
        if (this.highlightActive) {
            this.drawPrompt(g);
        }

        this.advanceFrames();
    }

    private void advanceFrames() {
        // Runs on every third tick but once per paint, so more than one paint in such a tick
        // repeats it.
        if (isTime(2)) {
            // Row 0 plays once and then hands over to row 1, which loops. Example: row 0 at step 3
            // switches to row 1 at step 0, and the increment below then shows row 1 step 1, frame
            // 2.
            if (this.frameRow == 0 && this.frameStep == this.cellFrames[this.frameRow].length - 1) {
                this.frameRow = 1;
                this.frameStep = 0;
            }

            this.frameStep = (this.frameStep + 1) % this.cellFrames[this.frameRow].length;
            this.flyingSprites[this.flyingIndex].nextFrame();
            this.meterBlink = !this.meterBlink;
        }
    }

    private void drawMeters(Graphics g) {
        this.meterSprite.setPosition(this.meterPos[0], this.meterPos[1]);
        // The backing frame alternates between 1 and 2 as meterBlink flips.
        if (this.meterBlink) {
            this.meterSprite.setFrame(1);
            this.meterSprite.paint(g);
        } else {
            this.meterSprite.setFrame(2);
            this.meterSprite.paint(g);
        }
        this.meterSprite.setFrame(0);
        // Frame 0 covers only the top part, which shrinks as pressure grows: at pressure 30 it
        // covers 70 percent of the height, at 100 none.
        this.meterSprite.paintRegion(g, 0, 0, this.meterSprite.width, this.meterSprite.height * (100 - this.pressure) / 100);
        this.meterLabel.setPosition(this.meterPos[0], this.meterPos[1] + this.meterSprite.height);
        this.meterLabel.setFrame(0);
        this.meterLabel.paint(g);
        // The combo meter shows on the same levels where key -1 adds combo, scaled to 150.
        if (this.questionIndex >= 2 && this.questionIndex != 5) {
            this.meterSprite.setPosition(this.comboMeterPos[0], this.comboMeterPos[1]);
            if (this.meterBlink) {
                this.meterSprite.setFrame(5);
                this.meterSprite.paint(g);
            } else {
                this.meterSprite.setFrame(4);
                this.meterSprite.paint(g);
            }
            this.meterSprite.setFrame(0);
            this.meterSprite.paintRegion(g, 0, 0, this.meterSprite.width, this.meterSprite.height * (150 - this.comboLevel) / 150);
            this.meterLabel.setPosition(this.comboMeterPos[0], this.comboMeterPos[1] + this.meterSprite.height);
            this.meterLabel.setFrame(1);
            this.meterLabel.paint(g);
        }
    }

    private void drawHatch(Graphics g) {
        // One image and its mirror are drawn side by side behind the sequence slots.
        this.hatchSprite.setMirrored(false);
        this.hatchSprite.setPosition(this.hatchPos[0], this.hatchPos[1]);
        this.hatchSprite.paint(g);
        this.hatchSprite.setMirrored(true);
        this.hatchSprite.setPosition(this.hatchPos[0] + this.hatchSprite.width, this.hatchPos[1]);
        this.hatchSprite.paint(g);
    }

    private void drawSequence(Graphics g) {
        if (this.state == 5) {
            // During display, slots 0 to sequenceIndex are drawn, so the row fills in one element
            // every 11 ticks.
            for (int i = 0; i <= this.sequenceIndex; ++i) {
                this.cell.setPosition(this.sequenceSlots[i][0], this.sequenceSlots[i][1]);
                this.cell.setFrame(this.cellFrames[this.frameRow][this.frameStep]);
                this.cell.paint(g);
                this.cellColor.setFrame(this.cellColors[this.cellMap[this.sequence[i]]]);
                this.cellColor.setPosition(this.sequenceSlots[i][0] + this.cell.width / 2 - this.cellColor.width / 2,
                        this.sequenceSlots[i][1] + this.cell.height / 2 - this.cellColor.height / 2);
                this.cellColor.paint(g);
            }
        } else if (this.state == 6) {
            for (int i = 0; i < this.sequence.length; ++i) {
                this.cell.setPosition(this.sequenceSlots[i][0], this.sequenceSlots[i][1]);
                // Slots not yet recalled animate on row 1, and recalled ones hold the hit frame.
                if (i >= this.sequenceIndex) {
                    this.cell.setFrame(this.cellFrames[1][this.frameStep]);
                } else {
                    this.cell.setFrame(this.cellFrames[2][0]);
                }
                // The slot at the index, which a wrong recall leaves unchanged, is drawn with the
                // failed frame.
                if (this.missed && i == this.sequenceIndex) {
                    this.cell.setFrame(this.cellFrames[3][0]);
                }
                this.cell.paint(g);
            }
            // Colours appear only for recalled slots, so the rest must come from memory.
            for (int i = 0; i < this.sequenceIndex; i++) {
                this.cellColor.setFrame(this.cellColors[this.cellMap[this.sequence[i]]]);
                this.cellColor.setPosition(this.sequenceSlots[i][0] + this.cell.width / 2 - this.cellColor.width / 2,
                        this.sequenceSlots[i][1] + this.cell.height / 2 - this.cellColor.height / 2);
                this.cellColor.paint(g);
            }
            // A ? blinks on the next slot to recall on ticks where isTime(2) holds, and it stops
            // once recall is complete.
            if (this.isTime(2) && this.sequenceIndex < this.sequence.length) {
                ((GameCanvas) this.host).imageFont.drawText(g, "?", this.sequenceSlots[this.sequenceIndex][0] + this.cell.width / 2 - this.cellColor.width / 2,
                        this.sequenceSlots[this.sequenceIndex][1] + this.cell.height / 2 - this.cellColor.height / 2);
            }
        }
    }

    private void drawPrompt(Graphics g) {
        // Uses the same centring as nextPrompt but redoes it on every paint, because drawSequence
        // moves the shared cell sprites.
        this.cell.setPosition(this.cellPositions[this.cellMap[this.currentCell]][0], this.cellPositions[this.cellMap[this.currentCell]][1]);
        this.cell.setFrame(this.cellFrames[this.frameRow][this.frameStep]);
        this.cell.paint(g);
        this.cellColor.setFrame(this.cellColors[this.currentCell]);
        this.cellColor.setPosition(this.cellPositions[this.cellMap[this.currentCell]][0] + this.cell.width / 2 - this.cellColor.width / 2,
                this.cellPositions[this.cellMap[this.currentCell]][1] + this.cell.height / 2 - this.cellColor.height / 2);
        this.cellColor.paint(g);
    }

    private void drawScene(Graphics g) {
        this.background.paint(g);
        // Ambient animation steps every fourth tick, and the flash sprite is painted only on those
        // ticks, so it flickers.
        if (this.isTime(3)) {
            this.sideFrameIndex = (this.sideFrameIndex + 1) % this.sideFrames.length;
            this.bobIndex = (this.bobIndex + 1) % this.bobOffsets.length;
            this.groundSprite.nextFrame();
            for (int i = 0; i < this.sparkleFrames.length; i++) {
                this.sparkleFrames[i] = (this.sparkleFrames[i] + 1) % this.sparkleSprite.getFrameCount();
            }
            this.headSprite.nextFrame();
            for (int i = 0; i < this.bottomSprites.length; i++) {
                this.bottomSprites[i].nextFrame();
            }
            this.flashSprite.paint(g);
            this.sparkleVisible = !this.sparkleVisible;
        }
        if (this.isTime(1)) {
            // poseFrame wraps over the pose's current cellOpen row; hands animate only in row 0 of
            // poses 0 and 1, and props animate for poses 2 and 3.
            this.poseFrame = (this.poseFrame + 1) % this.cellOpen[this.pose][this.poseRow].length;
            switch (this.pose) {
                case 0:
                    if (this.poseRow == 0) {
                        this.handSprites[0].nextFrame();
                    }
                    break;
                case 1:
                    if (this.poseRow == 0) {
                        this.handSprites[1].nextFrame();
                    }
                    break;
                case 2:
                    this.propSprites[0].nextFrame();
                    break;
                case 3:
                    this.propSprites[1].nextFrame();
                    break;
                default:
                    break;
            }
            if (this.comboTier == 1) {
                for (int i = 0; i < this.comboEffectFrames.length; i++) {
                    this.comboEffectFrames[i] = (this.comboEffectFrames[i] + 1) % this.comboEffect.getFrameCount();
                }
            }
            // Smoke slot i grows while pressure is at least 15 times (i+1) and resets below that.
            // Example: at pressure 40 slots 0 and 1 grow and slots 2 to 4 reset.
            for (int i = 0; i < this.smokeFrames.length; i++) {
                if (this.pressure / (15 * (i + 1)) > 0) {
                    if (this.smokeFrames[i] < this.smokeSprite.getFrameCount() - 1) {
                        this.smokeFrames[i]++;
                        if (!this.smokeRising) {
                            this.smokeRising = true;
                        }
                    }
                } else {
                    this.smokeRising = false;
                    this.smokeFrames[i] = 0;
                }
            }
        }
        // Layers are painted back to front: backdrop, animal, centre piece, props, hands, combo
        // effects, ground with sparkles and smoke, then lives.
        this.drawBackdrop(g);
        this.drawCharacter(g);
        this.centerSprite.paint(g);
        this.propSprites[0].paint(g);
        this.propSprites[1].paint(g);
        this.propSprites[2].paint(g);
        this.handSprites[0].paint(g);
        this.handSprites[1].paint(g);
        if (this.comboTier == 1) {
            for (int i = 0; i < this.comboEffectFrames.length; i++) {
                this.comboEffect.setPosition(this.comboEffectPositions[i][0], this.comboEffectPositions[i][1]);
                this.comboEffect.setFrame(this.comboEffectFrames[i]);
                this.comboEffect.paint(g);
            }
        }
        this.drawForeground(g);
        this.drawLives(g);
    }

    private void drawCharacter(Graphics g) {
        // The animal and the head sprite are drawn together from the pose's position and frame
        // tables.
        if (!this.blinking) {
            this.animals[this.pose].setPosition(this.posePositions[this.pose][this.poseFrame][0], this.posePositions[this.pose][this.poseFrame][1]);
            this.animals[this.pose].setFrame(this.cellOpen[this.pose][this.poseRow][this.poseFrame]);
            this.animals[this.pose].paint(g);
            this.headSprite.paint(g);
            return;
        }
        // The blink counts paints: the character shows on counts 0, 2, 4, 6 and 8, and the paint
        // at 10 ends the blink without drawing.
        if (this.blinkCounter >= 10) {
            this.blinking = false;
        } else if (this.blinkCounter % 2 == 0) {
            this.animals[this.pose].setPosition(this.posePositions[this.pose][this.poseFrame][0], this.posePositions[this.pose][this.poseFrame][1]);
            this.animals[this.pose].setFrame(this.cellOpen[this.pose][this.poseRow][this.poseFrame]);
            this.animals[this.pose].paint(g);
            this.headSprite.paint(g);
        }
        this.blinkCounter++;
    }

    private void drawLives(Graphics g) {
        // Three icons step left from lifePos by the icon width; icon i switches to frame 1 once
        // mistakes exceed i, so two mistakes mark icons 0 and 1.
        for (int i = 2; i >= 0; i--) {
            this.lifeIcon.setPosition(this.lifePos[0] - this.lifeIcon.width * i, this.lifePos[1]);
            if (this.mistakes > i) {
                this.lifeIcon.setFrame(1);
            } else {
                this.lifeIcon.setFrame(0);
            }
            this.lifeIcon.paint(g);
        }
    }

    private void drawForeground(Graphics g) {
        this.groundSprite.setMirrored(false);
        // The ground is drawn twice, the second copy mirrored and shifted by its width, both
        // lowered by the current bob offset.
        this.groundSprite.setPosition(0,
                this.host.getHeight() - this.groundSprite.height + this.bobOffsets[this.bobIndex]);
        this.groundSprite.paint(g);
        this.groundSprite.setMirrored(true);
        this.groundSprite.setPosition(
                this.groundSprite.width,
                this.host.getHeight() - this.groundSprite.height + this.bobOffsets[this.bobIndex]);
        this.groundSprite.paint(g);

        if (this.sparkleVisible) {
            for (int i = 0; i < this.sparklePositions.length; i++) {
                this.sparkleSprite.setPosition(this.sparklePositions[i][0], this.sparklePositions[i][1]);
                this.sparkleSprite.setFrame(this.sparkleFrames[i]);
                this.sparkleSprite.paint(g);
            }
        }

        // Each bottom sprite is painted before it is placed, so its new position takes effect on
        // the next paint.
        for (int i = 0; i < this.bottomSprites.length; i++) {
            this.bottomSprites[i].paint(g);
            this.bottomSprites[i].setPosition(this.bottomOffsetsX[i], this.host.getHeight() - this.bottomSprites[i].height + this.bobOffsets[this.bobIndex]);
        }

        // Smoke slot i shows while pressure is at least 10 times (i+1), a lower bar than the
        // growth test in drawScene. Example: at pressure 40 slots 0 to 3 show, with slots 2 and 3
        // held at frame 0.
        for (int i = 0; this.pressure / (10 * (i + 1)) > 0 && i < this.smokeFrames.length; i++) {
            this.smokeSprite.setPosition(this.smokePositions[i][0], this.smokePositions[i][1]);
            this.smokeSprite.setFrame(this.smokeFrames[i]);
            this.smokeSprite.paint(g);
        }
    }

    private void drawBackdrop(Graphics g) {
        this.topSprite.setMirrored(false);
        this.topSprite.setPosition(this.topPos[0], this.topPos[1]);
        this.topSprite.paint(g);
        this.topSprite.setMirrored(true);
        this.topSprite.setPosition(this.topPos[0] + this.topSprite.width, this.topPos[1]);
        this.topSprite.paint(g);
        this.cornerSprite.setPosition(this.cornerPositions[0][0], this.cornerPositions[0][1]);
        this.cornerSprite.paint(g);
        this.cornerSprite.setPosition(this.cornerPositions[1][0], this.cornerPositions[1][1]);
        this.cornerSprite.paint(g);

        // All side sprites share one frame index, advanced in drawScene.
        for (int i = 0; i < this.sidePositions.length; i++) {
            this.sideSprites[i].setFrame(this.sideFrames[this.sideFrameIndex]);
            this.sideSprites[i].setPosition(this.sidePositions[i][0], this.sidePositions[i][1]);
            this.sideSprites[i].paint(g);
        }
    }

    public final byte computeAnswer() {
        // The target is checked first, so reaching it passes even on the tick pressure is full.
        // Example: level index 2 needs a roundScore of 400.
        if (this.roundScore >= this.targetScores[this.questionIndex]) {
            return ANSWER_RIGHT;
        }
        // Failure needs pressure of exactly 100 or exactly 3 mistakes; the scene returns to idle
        // before answering.
        if (this.pressure == 100) {
            setState(0);
            return ANSWER_WRONG;
        }
        if (this.mistakes == 3) {
            setState(0);
            return ANSWER_WRONG;
        } else {
            return ANSWER_NONE;
        }
    }

    private void resetGame() {
        // Clears the attempt's counters but not score, which keeps the total across attempts.
        this.holdState = 0;
        this.savedHeadPos[0] = this.headPos[0];
        this.savedHeadPos[1] = this.headPos[1];
        this.promptScored = false;
        this.mistakes = 0;
        this.roundScore = 0;
        this.pressure = 0;
        this.comboLevel = 0;
        this.blinkCounter = 0;
        this.speedStep = 1;
        this.keyActive = false;
        this.speed = this.baseSpeed;
        // setState(0) may switch pose 2 or 3 to 0 or 1, so the neutral pose is set after it.
        this.setState(0);
        this.pose = 4;
    }

    public final void resumeAnswerState() {
        // Restarts the attempt and keeps the current lives.
        super.resumeAnswerState();
        resetGame();
    }

    public final void resetAnswerState() {
        super.resetAnswerState();
        // Also restores the starting lives before the restart.
        this.lives = this.initialLives;
        resetGame();
    }

    public final void onBegin() {
    }

    public final void handleCommand(int paramInt, String paramString) {
        super.handleCommand(paramInt, paramString);
    }

    /**
     * Key releases and repeats are ignored; only presses reach the game.
     */
    public final void handleKeyRelease(int[] keys) {
    }

    public final void handleKeyRepeat(int[] keys) {
    }
}
