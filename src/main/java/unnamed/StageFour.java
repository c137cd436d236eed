/*
 * Runs a timed grid puzzle on a 4-row, 16-column board: the player walks through empty cells,
 * shifts stacked tiles one unit at a time into neighbouring cells, strikes orbs for points, and
 * wins by standing idle in the last column before the timer runs out. handleKey turns key codes
 * into steps or tile selections, updateAnimation moves things and checks win, loss and the chaser
 * each tick, and paintBackground draws the frame while also advancing most animation counters and
 * finishing several state changes. All of them share currentRules as the state machine, along with
 * puzzleBoard and the pixel and camera offsets. questionIndex picks the level layout and its
 * extras: doors in 1, a carried walk in 2, a chaser replaying the player's moves in 3, heavy tiles
 * from 4. loadResources must run before painting, and nothing may run after releaseResources nulls
 * the fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageFour extends QuizScreen {
    /**
     * Values for currentRules. handleKey reacts only in IDLE (walk, select, strike) and TARGET
     * (move a tile unit). The other values are animation phases, and each one is ended by
     * animateMovement, drawMovingTile, drawBoard or drawPlayer calling enterState.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_WALK = 2;
    private static final int STATE_TARGET = 4;
    private static final int STATE_SLIDE = 5;
    private static final int STATE_DOOR_ENTER = 6;
    private static final int STATE_UNDERGROUND = 7;
    private static final int STATE_DOOR_EXIT = 8;
    private static final int STATE_ANIMATE = 9;
    private static final int STATE_GESTURE = 10;
    private static final int STATE_RAISE = 11;
    private static final int STATE_HOLD = 12;
    private static final int STATE_LOWER = 13;
    private static final int STATE_PUSH = 14;
    private static final int STATE_PUSH_BACK = 15;
    private static final int STATE_AUTO_WALK = 17;
    /**
     * Values for chasePhase in question 3. The code compares them with > as well as ==, so FOLLOW
     * and CAUGHT must stay above CHASE, and CHASE must stay above WAIT.
     */
    private static final int PHASE_WAIT = 15;
    private static final int PHASE_CHASE = 16;
    private static final int PHASE_FOLLOW = 17;
    private static final int PHASE_CAUGHT = 18;
    /**
     * Directions double as indices into playerOffsetX and playerOffsetY, and (dir + 2) % 4 gives
     * the opposite side: RIGHT 1 gives LEFT 3. The order up, right, down, left must therefore be
     * kept.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_DOWN = 2;
    private static final int DIR_LEFT = 3;
    /**
     * Returned by getTileAt for cells off the board. handleKey treats it as neither empty nor a
     * tile, so the key only turns the player, and moveTile refuses any move from or to it.
     */
    private static final int OUT_OF_BOUNDS = -10;
    /**
     * Cell values. 0 is empty, 1 to 3 are light stacks drawn with tileSprite, and 4 to 6 are heavy
     * stacks drawn with heavyPushSprite, where the base sprite frame shows the height. moveTile
     * takes one unit off a stack and adds one to its neighbour. Full stacks 3 and 6 accept
     * nothing.
     */
    private static final int TILE_EMPTY = 0;
    private static final int TILE_ONE = 1;
    private static final int TILE_TWO = 2;
    private static final int TILE_THREE = 3;
    private static final int TILE_FOUR = 4;
    private static final int TILE_FIVE = 5;
    private static final int TILE_SIX = 6;
    /**
     * Added each time an orb's hit animation finishes in drawBoard.
     */
    private static final int RESULT_POINTS = 50;
    /**
     * The questionIndex whose level loads bonusSprite, draws it in drawScenery and releases it at
     * the end.
     */
    private static final int BONUS_PROMPT_INDEX = 4;
    /**
     * Per-level limit passed to startAnimator by resetLevel; it is also the divisor of the finish
     * bonus in updateAnimation.
     */
    private int[] timeLimits = {300000, 300000, 300000, 300000, 300000};
    /**
     * Per-level maximum finish bonus, scaled by the share of time left. With 220 and half of
     * 300000 remaining, updateAnimation adds 110.
     */
    private int[] scoreTargets = {180, 220, 220, 340, 340};
    // per level: {row, column, state} of each collectable orb
    private int[][][] itemStates = {{{0, 4, 1}, {3, 12, 1}, {2, 6, 1}}, {{1, 4, 1}, {3, 6, 1}, {0, 11, 1}},
            {{3, 3, 1}, {0, 6, 1}, {0, 12, 1}}, {{3, 3, 1}, {0, 5, 1}, {0, 11, 1}}, {{0, 6, 1}, {1, 9, 1}, {0, 11, 1}}};
    /**
     * Phase offsets indexed by board row and column, added to the shared tileFlipFrame.
     * Neighbouring stacks of the same height therefore show different frames of the same cycle
     * instead of flashing in step.
     */
    private int[][] tilePhases = {{0, 0, 1, 0, 2, 1, 0, 1, 2, 1, 2, 0, 1, 2, 0, 1},
            {0, 1, 0, 2, 1, 0, 1, 2, 0, 2, 1, 2, 0, 1, 2, 0}, {0, 2, 1, 2, 0, 1, 2, 0, 1, 0, 2, 1, 2, 0, 1, 2},
            {0, 0, 2, 0, 1, 2, 0, 1, 0, 2, 1, 0, 1, 2, 0, 1}};
    /**
     * Per-level {row, column} of the hint icon. Walking onto it while hintShown is set clears the
     * icon and calls addCoin, so the coin is given at most once per reset.
     */
    private int[][] hintCells = {{0, 8}, {0, 5}, {0, 5}, {0, 8}, {0, 10}};
    /**
     * Set only when questionLoaded is true at load or reset. It gates both the drawn hint icon and
     * the coin.
     */
    private boolean hintShown;
    /**
     * Cell width and height in pixels. doPlayerMove and doChaseMove add the literal 48 instead of
     * reading this, so both must change together.
     */
    private int[] cellSize = {48, 48};
    /**
     * First and last column the camera may show at the left edge. cameraColLimits is the working
     * copy that resetLevel restores from here.
     */
    private int[] defaultColLimits = {0, 15};
    private int[] cameraColLimits = {defaultColLimits[0], defaultColLimits[1]};
    /**
     * Pixels per frame for player steps, chaser steps, camera scroll and sliding tiles, and the
     * lift step in drawPlayer. A 48-pixel cell therefore takes 8 frames.
     */
    private static final int CAMERA_STEP = 6;
    /**
     * Paints between slow animation ticks. frameCounter runs 0, 1, 2, and tile, orb, arrow,
     * gesture and sky frames advance when it returns to 0.
     */
    private static final int FRAME_DELAY = 3;
    /**
     * Gesture ticks after an orb is collected. Since a tick needs frameCounter 0, the gesture
     * lasts about 18 paints.
     */
    private static final int GESTURE_FRAMES = 6;
    /**
     * Paints the shimmer waits before running through its frames again.
     */
    private static final int SHIMMER_DELAY = 10;
    /**
     * Question 2 cell where a walk starts the lift. hitTargetCell is the live copy; it is set to
     * {-1, -1} once triggered, so the lift and its mark happen only once per reset.
     */
    private int[] hitStartCell = {3, 5};
    private int[] hitTargetCell = {hitStartCell[0], hitStartCell[1]};
    /**
     * Pixels per paint that the player sinks into or rises out of a door in question 1.
     */
    private static final int DOOR_STEP = 2;
    /**
     * Queue length, counting moves and idle markers, at which the chaser begins its entry in
     * question 3.
     */
    private static final int CHASE_START_QUEUE = 6;
    /**
     * updateAnimation acts when chaseTickTimer equals this value. Counting 0 to 6, one idle marker
     * is queued and one entry replayed every seventh tick while the player stands still, and each
     * player move restarts the count.
     */
    private static final int CHASE_TICK_DELAY = 6;
    /**
     * Ticks the player may share a cell with the chaser before the puzzle fails.
     */
    private static final int CATCH_FRAMES = 25;
    /**
     * Question 3 queue of Integer directions pushed by doPlayerMove and -1 idle markers pushed by
     * updateAnimation. The chaser replays the oldest entry at each delayed tick, so it retraces
     * the player's path including the pauses.
     */
    private Vector pendingMoves;
    /**
     * Working copy of the level layout. Tile moves change only this copy, and resetLevel rebuilds
     * it from the level's source grid.
     */
    private int[][] puzzleBoard;
    /**
     * Source layouts of 4 rows by 16 columns: primary for questions 0 and 3, secondary for 1 and
     * 2, tertiary for 4 and 6. Only tertiary holds the heavy values 4 to 6. resetLevel frees the
     * rows of the grids the current level does not use.
     */
    private int[][] tilesPrimary = {{0, 3, 1, 1, 2, 2, 2, 1, 0, 0, 2, 3, 2, 2, 0, 0},
            {0, 0, 2, 0, 3, 1, 2, 3, 0, 0, 3, 2, 3, 2, 0, 0}, {0, 3, 1, 0, 1, 1, 2, 3, 3, 0, 2, 2, 2, 2, 0, 0},
            {0, 3, 3, 2, 1, 3, 1, 3, 3, 0, 3, 2, 2, 2, 0, 0}};
    private int[][] tilesSecondary = {{0, 3, 2, 3, 0, 0, 2, 3, 0, 1, 0, 1, 3, 1, 0, 0},
            {0, 1, 2, 1, 3, 1, 2, 3, 1, 3, 3, 1, 3, 2, 0, 0}, {0, 3, 2, 0, 1, 2, 3, 3, 0, 2, 1, 2, 3, 2, 0, 0},
            {0, 1, 1, 3, 2, 1, 3, 3, 2, 2, 1, 2, 2, 1, 0, 0}};
    private int[][] tilesTertiary = {{0, 4, 4, 0, 1, 2, 2, 1, 0, 3, 0, 3, 6, 1, 0, 0},
            {0, 1, 1, 4, 0, 1, 5, 4, 0, 5, 5, 3, 4, 4, 2, 0}, {0, 1, 4, 0, 0, 4, 3, 2, 3, 3, 1, 4, 0, 5, 3, 0},
            {0, 4, 1, 0, 1, 5, 0, 1, 1, 1, 5, 0, 0, 5, 2, 0}};
    /**
     * In question 1 this is read as the {row, column} of the entry door: walking onto it starts
     * the sink, and no tile may go there. resetLevel nulls it for every other question.
     */
    private int[] cameraOffset = {0, 4};
    /**
     * The {row, column} where the underground walk of question 1 and the carried walk of question
     * 2 end. In question 1 it is also the exit door cell, which cannot receive tiles.
     */
    private int[] rowLight = {0, 8};
    /**
     * X positions of the three sky copies, each shifted by bgOffsetFar2 when drawn.
     */
    private int[] skyXs = {0, 120, 240};
    /**
     * Hill x positions in world pixels, kept ascending, since drawScenery stops at the first hill
     * past the right edge.
     */
    private int[] hillXs = {-22, 66, 154, 242};
    /**
     * World positions of decorations that are drawn only while on screen.
     */
    private int[] bannerPos = {582, 22};
    private int[] cloudPos = {694, 8};
    private static final int SKY_Y = 39;
    private static final int HILL_Y = 27;
    /**
     * World start positions, copied into stepSpritePos and bonusSpritePos on every reset.
     */
    private int[] stepSpriteStart = {795, 78};
    private int[] bonusSpriteStart = {755, 85};
    private int[] treeXs = {0, 128, 256};
    private static final int TREE_Y = 18;
    /**
     * Screen y of the floor layers before the vertical camera offset is subtracted.
     */
    private static final int FLOOR_Y = 94;
    private static final int FLOOR_FRONT_Y = 238;
    /**
     * Columns across the screen. drawBoard draws from one column left of cameraCol through
     * cameraCol + 4, and drawScenery draws this many floor copies.
     */
    private static final int VISIBLE_COLUMNS = 5;
    /**
     * Screen y of board row 0 with no vertical scroll. A cell's y is BOARD_TOP - cameraPos[1] +
     * row * 48, so row 2 at camera 0 sits at 190.
     */
    private static final int BOARD_TOP = 94;
    /**
     * Body offset from playerPos, indexed by the DIR_* value in facing.
     */
    private int[] playerOffsetX = {15, 35, 13, -7};
    private int[] playerOffsetY = {-8, 5, 20, 5};
    /**
     * Offset of the walking shadow from playerSprite.
     */
    private int[] shadowOffset = {1, 32};
    private int[] orbOffset = {16, 16};
    private static final int SHIMMER_OFFSET_X = 22;
    private static final int SHIMMER_STEP = 6;
    private static final int LIFT_HEIGHT = 38;
    /**
     * Question 3 resting point of the floating chaser. It starts CHASER_ENTRY_OFFSET pixels
     * further left, at -198, and slides in during PHASE_CHASE.
     */
    private int[] chaserStart = {-58, 0};
    private static final int CHASER_ENTRY_OFFSET = -140;
    private int[] chaseLabelOffset;
    /**
     * Pixels per tick of the chaser's entry slide. 140 pixels take 28 ticks.
     */
    private int chaserSpeed;
    /**
     * Peak of bonusWobble, which swings between -6 and 6 by one pixel per tick.
     */
    private int wobbleAmplitude;
    private int catchMarkOffsetY;
    private int[] pushPromptOffset;
    private int[] hintOffset;
    /**
     * World pixel offset of the view. Scenery and board are drawn at their world position minus
     * this value.
     */
    private int[] cameraPos;
    /**
     * Pixels the player's screen position still has to move. doPlayerMove adds one cell, and
     * animateMovement drains it 6 pixels per frame, x before y. During a scroll the step is taken
     * off here too, so the player holds its screen spot while the world moves.
     */
    private int[] cameraDelta;
    /**
     * Pixels the question 3 catch mark still has to move, handled like cameraDelta.
     */
    private int[] chaseMoveDelta;
    /**
     * Board column at the screen's left edge. cameraFollow changes it as soon as a scroll is
     * scheduled, before the scroll is drawn, and drawBoard makes up the gap with pendingScroll.
     */
    private int cameraCol;
    /**
     * Player {row, column}. It is updated when a move starts, before the pixel movement ends.
     */
    private int[] playerCell;
    /**
     * The chaser's {row, column}, updated when a replayed move starts. Catching is decided by
     * comparing it with playerCell.
     */
    private int[] chaseGoalCell;
    /**
     * Player position in screen pixels, not world pixels.
     */
    private int[] playerPos;
    /**
     * Screen position of the catch mark that tracks the chaser's board cell.
     */
    private int[] chaserPos;
    /**
     * Screen target and current position of the tile drawn by drawMovingTile.
     */
    private int[] slideEndPos;
    private int[] slidePos;
    /**
     * Screen point of the floating chaser. Its x follows horizontal chase steps and scrolls, while
     * its y keeps its start value.
     */
    private int[] bonusPos;
    /**
     * Parallax offsets of sky, trees and floor. Each is wrapped by its sprite width, so the
     * repeated copies tile endlessly in both directions.
     */
    private int bgOffsetFar2;
    private int bgOffsetFar;
    private int bgOffsetNear;
    /**
     * Pixels the player has sunk into a door. It grows to the pose height on entry and shrinks
     * back to 0 on exit.
     */
    private int doorOffset;
    /**
     * Height of the raised player in question 2, moving between 0 and 42 in steps of 6.
     */
    private int liftOffset;
    /**
     * DIR_* value the player faces. It selects sprites, offsets and mirroring, and tells which
     * arrow points back at the player.
     */
    private int facing;
    private int slideDir;
    /**
     * Shared tile animation phase, cycling 0 to 3 every third paint.
     */
    private int tileFlipFrame;
    private int arrowAnimFrame;
    private int walkFrame;
    private int orbFrame;
    /**
     * Hit frame of the orb being struck, from 0 to 3. Reaching 3 collects the orb in drawBoard.
     */
    private int itemHitFrame;
    private int orbCollectedFrame;
    private int gestureTimer;
    /**
     * Distance the active orb's shimmer has moved. enterState(STATE_ANIMATE) resets it, and each
     * paint raises it by 6.
     */
    private int animTimer;
    private int bonusWobble;
    private int bonusWobbleDir;
    /**
     * Index of the orb being struck, or -1 when none.
     */
    private int activeItem;
    private int shimmerTimer;
    private int chaseTickTimer;
    private int catchFrame;
    /**
     * Cell of the selected tile. It is the source for moveTile and the cell checked after a slide
     * to decide between TARGET and IDLE.
     */
    private int[] targetCell;
    private int[] slideDest;
    /**
     * Value written into slideDest when the slide ends, computed in moveTile.
     */
    private int slideTile;
    /**
     * Camera scroll still to play, in pixels. While either axis is non-zero, animateMovement
     * scrolls instead of moving the player, and drawBoard adds the x part to every cell.
     */
    private int[] pendingScroll;
    /**
     * Paint counter cycling 0 to FRAME_DELAY - 1, advanced in drawScenery.
     */
    private int frameCounter;
    /**
     * Current STATE_* value, shared by input, movement and drawing.
     */
    private int currentRules;
    private int chasePhase;
    /**
     * Outcome flags read by computeAnswer and cleared on each reset.
     */
    private boolean puzzleFailed;
    private boolean puzzleSolved;
    /**
     * True when the moving unit came from a heavy stack. It selects the sprite in drawMovingTile
     * and the value written onto an empty cell.
     */
    private boolean slidingPushTile;
    private int[] stepSpritePos;
    private int[] bonusSpritePos;
    /**
     * Loaded in loadResources. Sprites needed by one question stay null in the others, so only
     * code guarded by that questionIndex may touch them.
     */
    private Sprite skySprite;
    private Sprite bannerSprite;
    private Sprite cloudSprite;
    private Sprite floorFrontSprite;
    private Sprite treeSprite;
    private Sprite floorSprite;
    private Sprite hillSprite;
    private Sprite tileStepSprite;
    private Sprite tileSprite;
    private Sprite tileBaseSprite;
    private Sprite pushPromptSprite;
    private Sprite targetArrowSprite;
    private Sprite doorSprite;
    private Sprite targetMarkSprite;
    private Sprite poseDownSprite;
    private Sprite poseVerticalSprite;
    private Sprite poseSideSprite;
    private Sprite poseUpSprite;
    private Sprite gestureSprite;
    private Sprite hitPoseSprite;
    private Sprite heavyPushShadowSprite;
    private Sprite chaserSprite;
    private Sprite chaseLabelSprite;
    private Sprite catchMarkSprite;
    private Sprite playerSprite;
    private Sprite playerShadowSprite;
    private Sprite heavyPushMainPoseSprite;
    private Sprite orbSprite;
    private Sprite shimmerSprite;
    private Sprite heavyPushSprite;
    private Sprite bonusSprite;
    private String[] soundFiles;

    /**
     * Starts with one life and the score carried in. Most positions set here are set again by
     * resetLevel, which loadResources runs first.
     */
    public StageFour(String name, AppCanvas host, byte type,
                     byte level, boolean isBonus, int score) {
        super(name, null, null, host, GameCanvas.pageSizes[4], type, level, isBonus);
        chaseLabelOffset = new int[]{78, 20};
        chaserSpeed = 5;
        wobbleAmplitude = 6;
        catchMarkOffsetY = 5;
        pushPromptOffset = new int[]{22, -4};
        hintOffset = new int[]{2, 24};
        cameraPos = new int[]{0, 0};
        cameraDelta = new int[]{0, 0};
        chaseMoveDelta = new int[]{0, 0};
        cameraCol = 0;
        playerCell = new int[]{0, 0};
        chaseGoalCell = new int[]{0, 0};
        playerPos = new int[]{0, BOARD_TOP};
        chaserPos = new int[]{0, BOARD_TOP};
        slideEndPos = new int[]{0, 0};
        slidePos = new int[]{0, 0};
        // The chaser's floating point starts at its resting place.
        bonusPos = new int[]{chaserStart[0], chaserStart[1]};
        bonusWobbleDir = 1;
        activeItem = -1;
        targetCell = new int[]{0, 0};
        slideDest = new int[]{0, 0};
        pendingScroll = new int[]{0, 0};
        chasePhase = PHASE_WAIT;
        stepSpritePos = new int[2];
        bonusSpritePos = new int[2];
        soundFiles = new String[]{"501.wav", "502.wav", "503.wav", "504.wav", "505.wav"};
        this.lives = 1;
        this.score = score;
    }

    /**
     * Resets the level before any sprite exists, which is why resetLevel null-checks doorSprite
     * and the chaser sprites. It then loads shared sprites, the player look for the avatar, and
     * the question's extras, raising loadProgress from 10 to 100 along the way.
     */
    @Override
    public final void loadResources() {
        super.loadResources();
        resetLevel();
        // questionLoaded makes the hint coin available; resetLevel keeps the same rule.
        if (questionLoaded) {
            hintShown = true;
        }
        try {
            loadProgress = 10;
            floorSprite = ((GameCanvas) host).loadSpriteSimple("502", ".jpg");
            floorFrontSprite = ((GameCanvas) host).loadSpriteSimple("503", ".jpg");
            skySprite = ((GameCanvas) host).loadSprite("501", ".png", 1, 2);
            bannerSprite = ((GameCanvas) host).loadSpriteSimple("505", ".png");
            cloudSprite = ((GameCanvas) host).loadSpriteSimple("504", ".png");
            hillSprite = ((GameCanvas) host).loadSpriteSimple("506", ".png");
            treeSprite = ((GameCanvas) host).loadSpriteSimple("507", ".jpg");
            loadProgress = 30;
            poseUpSprite = ((GameCanvas) host).loadSprite("508", ".png", 2, 1);
            poseDownSprite = ((GameCanvas) host).loadSprite("509", ".png", 2, 1);
            poseVerticalSprite = ((GameCanvas) host).loadSprite("510", ".png", 2, 1);
            poseSideSprite = ((GameCanvas) host).loadSprite("511", ".png", 3, 1);
            gestureSprite = ((GameCanvas) host).loadSprite("525", ".png", 2, 1);
            loadProgress = 50;
            // The player's look depends on getAvatarId(). Values other than 0 to 2 load no player
            // sprite.
            switch (getAvatarId()) {
                case 0:
                    playerSprite = ((GameCanvas) host).loadSprite("520", ".png", 4, 3);
                    break;
                case 1:
                    playerSprite = ((GameCanvas) host).loadSprite("538", ".png", 4, 3);
                    break;
                case 2:
                    playerSprite = ((GameCanvas) host).loadSprite("537", ".png", 4, 3);
                    break;
                default:
                    break;
            }
            playerShadowSprite = ((GameCanvas) host).loadSprite("521", ".png", 3, 1);
            orbSprite = ((GameCanvas) host).loadSprite("524", ".png", 3, 2);
            shimmerSprite = ((GameCanvas) host).loadSprite("526", ".png", 6, 1);
            tileSprite = ((GameCanvas) host).loadSprite("517", ".png", 3, 3);
            tileBaseSprite = ((GameCanvas) host).loadSprite("518", ".png", 1, 3);
            pushPromptSprite = ((GameCanvas) host).loadSprite("221", ".png", 3, 1);
            targetArrowSprite = ((GameCanvas) host).loadSprite("522", ".png", 4, 3);
            loadProgress = 70;
            // Extras per question: door sprite for 1, lift sprites and target mark for 2, chaser
            // for 3, heavy tiles for 4 to 7.
            if (questionIndex == 1) {
                doorSprite = ((GameCanvas) host).loadSprite("523", ".png", 2, 1);
            } else if (questionIndex == 2) {
                targetMarkSprite = ((GameCanvas) host).loadSprite("527", ".png", 2, 1);
                hitPoseSprite = ((GameCanvas) host).loadSprite("528", ".png", 2, 1);
                heavyPushShadowSprite = ((GameCanvas) host).loadSpriteSimple("530", ".png");
                switch (getAvatarId()) {
                    case 0:
                        heavyPushMainPoseSprite = ((GameCanvas) host).loadSprite("529", ".png", 2, 1);
                        break;
                    case 1:
                        heavyPushMainPoseSprite = ((GameCanvas) host).loadSprite("541", ".png", 2, 1);
                        break;
                    case 2:
                        heavyPushMainPoseSprite = ((GameCanvas) host).loadSprite("542", ".png", 2, 1);
                        break;
                    default:
                        break;
                }
            } else if (questionIndex == 3) {
                catchMarkSprite = ((GameCanvas) host).loadSpriteSimple("531", ".png");
                chaserSprite = ((GameCanvas) host).loadSpriteSimple("532", ".png");
                chaseLabelSprite = ((GameCanvas) host).loadSprite("534", ".png", 2, 1);
                // The chaser waits CHASER_ENTRY_OFFSET pixels left of its resting point, with the
                // label beside it, ready for its entry slide.
                chaserSprite.setPosition(bonusPos[0] + CHASER_ENTRY_OFFSET, bonusPos[1]);
                chaseLabelSprite.setPosition(chaserSprite.x + chaseLabelOffset[0], chaserSprite.y + chaseLabelOffset[1]);
            } else if (questionIndex == 4 || questionIndex == 5 || questionIndex == 6 || questionIndex == 7) {
                heavyPushSprite = ((GameCanvas) host).loadSprite("535", ".png", 3, 3);
                if (questionIndex == BONUS_PROMPT_INDEX) {
                    bonusSprite = ((GameCanvas) host).loadSpriteSimple("539", ".png");
                } else if (questionIndex == 5) {
                    ((GameCanvas) host).loadSprite("541", ".png", 2, 1);
                    ((GameCanvas) host).loadSpriteSimple("542", ".png");
                    heavyPushShadowSprite = ((GameCanvas) host).loadSpriteSimple("530", ".png");
                }
            }
            // The step sprite is loaded for every level.
            tileStepSprite = ((GameCanvas) host).loadSprite("540", ".png", 2, 1);
        } catch (Exception e) {
        }
        // Also reached after a load throws. Progress then still ends at 100, and every sprite
        // after the failing one stays null.
        loadProgress = 100;
    }

    /**
     * Returns the level to its start: state, orbs, camera, player, slide, timers and the
     * per-question data. It then copies the level's layout into puzzleBoard and restarts the
     * timer. It also nulls arrays and frees layout rows that the current question never reads;
     * these are not rebuilt, so later resets must keep the same questionIndex.
     */
    private void resetLevel() {
        facing = DIR_RIGHT;
        puzzleFailed = false;
        puzzleSolved = false;
        currentRules = STATE_IDLE;
        // Every orb of this level goes back to state 1, intact.
        for (int i = 0; i < itemStates[questionIndex].length; i++) {
            itemStates[questionIndex][i][2] = 1;
        }
        cameraPos[0] = 0;
        cameraPos[1] = 0;
        cameraDelta[0] = 0;
        cameraDelta[1] = 0;
        animTimer = 0;
        pendingScroll[0] = 0;
        pendingScroll[1] = 0;
        cameraCol = 0;
        playerCell[0] = 0;
        playerCell[1] = 0;
        playerPos[0] = 0;
        playerPos[1] = BOARD_TOP;
        slideEndPos[0] = 0;
        slideEndPos[1] = 0;
        slidePos[0] = 0;
        slidePos[1] = 0;
        tileFlipFrame = 0;
        arrowAnimFrame = 0;
        walkFrame = 0;
        orbFrame = 0;
        itemHitFrame = 0;
        orbCollectedFrame = 0;
        gestureTimer = 0;
        targetCell[0] = 0;
        targetCell[1] = 0;
        slideDest[0] = 0;
        slideDest[1] = 0;
        slideTile = 0;
        activeItem = -1;
        shimmerTimer = 0;
        slideDir = 0;
        stepSpritePos[0] = stepSpriteStart[0];
        stepSpritePos[1] = stepSpriteStart[1];
        bonusSpritePos[0] = bonusSpriteStart[0];
        bonusSpritePos[1] = bonusSpriteStart[1];
        cameraColLimits[0] = defaultColLimits[0];
        cameraColLimits[1] = defaultColLimits[1];
        if (questionLoaded) {
            hintShown = true;
        } else {
            hintShown = false;
        }
        // Door, lift and chaser data are only reset for their own question. The sprite null checks
        // cover the first call, which comes before loading.
        if (questionIndex == 1) {
            doorOffset = 0;
            if (doorSprite != null) {
                doorSprite.setFrame(0);
            }
        } else if (questionIndex == 2) {
            liftOffset = 0;
            hitTargetCell[0] = hitStartCell[0];
            hitTargetCell[1] = hitStartCell[1];
        } else if (questionIndex == 3) {
            chaseMoveDelta[0] = 0;
            chaseMoveDelta[1] = 0;
            chaseGoalCell[0] = 0;
            chaseGoalCell[1] = 0;
            chaserPos[0] = 0;
            chaserPos[1] = BOARD_TOP;
            bonusWobble = 0;
            bonusWobbleDir = 1;
            chaseTickTimer = 0;
            catchFrame = 0;
            chasePhase = PHASE_WAIT;
            bonusPos[0] = chaserStart[0];
            bonusPos[1] = chaserStart[1];
            pendingMoves = new Vector();
            if (chaserSprite != null) {
                chaserSprite.setPosition(bonusPos[0] + CHASER_ENTRY_OFFSET, bonusPos[1]);
            }
            if (chaseLabelSprite != null) {
                chaseLabelSprite.setPosition(chaserSprite.x + chaseLabelOffset[0], chaserSprite.y + chaseLabelOffset[1]);
            }
        }
        // Drops data other questions never read: the chaser arrays outside 3, the lift cells
        // outside 2, the entry door cell outside 1.
        if (questionIndex != 3) {
            chaseMoveDelta = null;
            chaseLabelOffset = null;
            chaseGoalCell = null;
            chaserPos = null;
            bonusPos = null;
            chaserStart = null;
        }
        if (questionIndex != 2) {
            hitTargetCell = null;
            hitStartCell = null;
        }
        if (questionIndex != 1) {
            cameraOffset = null;
        }
        // A fresh copy of the layout, so tile moves from a failed try do not carry over.
        if (questionIndex == 0) {
            if (puzzleBoard == null) {
                puzzleBoard = new int[tilesPrimary.length][tilesPrimary[0].length];
            }
            for (int r = 0; r < tilesPrimary.length; r++) {
                System.arraycopy(tilesPrimary[r], 0, puzzleBoard[r], 0, tilesPrimary[r].length);
            }
            freeTileGrid(tilesSecondary);
            freeTileGrid(tilesTertiary);
        } else if (questionIndex == 1 || questionIndex == 2) {
            if (puzzleBoard == null) {
                puzzleBoard = new int[tilesSecondary.length][tilesSecondary[0].length];
            }
            for (int r = 0; r < tilesSecondary.length; r++) {
                System.arraycopy(tilesSecondary[r], 0, puzzleBoard[r], 0, tilesSecondary[r].length);
            }
            freeTileGrid(tilesPrimary);
            freeTileGrid(tilesTertiary);
        } else if (questionIndex == 3) {
            if (puzzleBoard == null) {
                puzzleBoard = new int[tilesPrimary.length][tilesPrimary[0].length];
            }
            for (int r = 0; r < tilesPrimary.length; r++) {
                System.arraycopy(tilesPrimary[r], 0, puzzleBoard[r], 0, tilesPrimary[r].length);
            }
            freeTileGrid(tilesSecondary);
            freeTileGrid(tilesTertiary);
        } else if (questionIndex == 4 || questionIndex == 6) {
            if (puzzleBoard == null) {
                puzzleBoard = new int[tilesTertiary.length][tilesTertiary[0].length];
            }
            for (int r = 0; r < tilesTertiary.length; r++) {
                System.arraycopy(tilesTertiary[r], 0, puzzleBoard[r], 0, tilesTertiary[r].length);
            }
            freeTileGrid(tilesPrimary);
            freeTileGrid(tilesSecondary);
        }
        // Requests reclaiming the freed rows before the timer restarts.
        System.gc();
        // Restarts the level timer; updateAnimation reads it through animation.getRemaining().
        startAnimator(timeLimits[questionIndex]);
    }

    /**
     * Nulls each row so it can be reclaimed while the outer array stays. A null grid is skipped.
     */
    private void freeTileGrid(int[][] grid) {
        if (grid != null) {
            for (int i = 0; i < grid.length; i++) {
                grid[i] = null;
            }
        }
    }

    /**
     * Per-tick logic, run only while input is awaited. It moves the player and chaser, runs the
     * question 3 chase, then fails the puzzle on timeout or solves it when the player stands idle
     * in the last column.
     */
    @Override
    public final void updateAnimation() {
        if (isWaitingForInput()) {
            animateMovement();
            if (questionIndex == 3) {
                // the chaser replays the player's queued moves with a delay
                if (chaseTickTimer == CHASE_TICK_DELAY) {
                    pendingMoves.addElement(new Integer(-1));
                    chaseTickTimer = 0;
                    Integer move;
                    if (chasePhase > PHASE_CHASE && (move = (Integer) pendingMoves.firstElement()) != null) {
                        int dir = move.intValue();
                        pendingMoves.removeElementAt(0);
                        if (dir != -1) {
                            doChaseMove(dir);
                        }
                    }
                } else {
                    chaseTickTimer++;
                }
                // Six queued entries start the chaser's entry slide.
                if (chasePhase == PHASE_WAIT && pendingMoves.size() >= CHASE_START_QUEUE) {
                    chasePhase = PHASE_CHASE;
                }
                // Sharing the cell for CATCH_FRAMES ticks fails the puzzle. A player move switches
                // back to FOLLOW, and FOLLOW resets the count.
                if (chasePhase == PHASE_CAUGHT) {
                    catchFrame++;
                    if (catchFrame >= CATCH_FRAMES) {
                        puzzleFailed = true;
                    }
                } else if (chasePhase == PHASE_FOLLOW) {
                    catchFrame = 0;
                } else if (chasePhase == PHASE_CHASE) {
                    // During entry the chaser and label move 5 pixels per tick from 140 pixels
                    // left of bonusPos. After 28 ticks the chaser reaches bonusPos and follows
                    // from then on.
                    chaserSprite.setPosition(chaserSprite.x + chaserSpeed, bonusPos[1] + bonusWobble);
                    chaseLabelSprite.setPosition(chaseLabelSprite.x + chaserSpeed, chaseLabelSprite.y + bonusWobble);
                    if (chaserSprite.x >= bonusPos[0]) {
                        chasePhase = PHASE_FOLLOW;
                    }
                }
                // The wobble turns at each peak: from 0 up to 6, down to -6, then back up.
                if (bonusWobble == bonusWobbleDir * wobbleAmplitude) {
                    bonusWobbleDir *= -1;
                }
                bonusWobble += bonusWobbleDir;
            }
            // A timeout wins over the solve check in the same tick.
            if (animation.getRemaining() <= 0L) {
                puzzleFailed = true;
                return;
            }
            // Solved when the player reaches the last column with no animation running. The bonus
            // uses the time left: target 180 with 150000 of 300000 left adds 90.
            if (playerCell[1] >= puzzleBoard[0].length - 1 && currentRules == STATE_IDLE) {
                puzzleSolved = true;
                addScore((int) (scoreTargets[questionIndex] * animation.getRemaining() / timeLimits[questionIndex]));
            }
        }
    }

    /**
     * Sets currentRules. Entering ANIMATE restarts the shimmer shift, and entering IDLE clears the
     * active orb.
     */
    private void enterState(int state) {
        this.currentRules = state;
        if (state == STATE_ANIMATE) {
            animTimer = 0;
            return;
        }
        if (state == STATE_IDLE) {
            activeItem = -1;
        }
    }

    /**
     * Starts a one-cell move. Scripted states are kept so animateMovement can chain further moves;
     * any other state becomes WALK. playerCell changes at once, and 48 pixels are added to
     * cameraDelta for animateMovement to play out.
     */
    private void doPlayerMove(int dir) {
        if (currentRules != STATE_UNDERGROUND && currentRules != STATE_HOLD && currentRules != STATE_PUSH_BACK
                && currentRules != STATE_PUSH && currentRules != STATE_AUTO_WALK) {
            enterState(STATE_WALK);
        }
        if (dir == DIR_UP) {
            cameraDelta[1] -= 48;
            playerCell[0]--;
        } else if (dir == DIR_RIGHT) {
            cameraDelta[0] += 48;
            playerCell[1]++;
        } else if (dir == DIR_DOWN) {
            cameraDelta[1] += 48;
            playerCell[0]++;
        } else if (dir == DIR_LEFT) {
            cameraDelta[0] -= 48;
            playerCell[1]--;
        }
        // In question 3 the move is queued for the chaser, and the tick count restarts so idle
        // markers appear only after a pause. A caught player who moves is released to FOLLOW.
        if (questionIndex == 3) {
            pendingMoves.addElement(new Integer(dir));
            chaseTickTimer = 0;
            if (chasePhase == PHASE_CAUGHT) {
                chasePhase = PHASE_FOLLOW;
            }
        }
    }

    /**
     * Mirror of doPlayerMove for the chaser. It updates chaseGoalCell and adds 48 pixels to
     * chaseMoveDelta; any value other than the four directions does nothing.
     */
    private void doChaseMove(int dir) {
        if (dir == DIR_UP) {
            chaseMoveDelta[1] -= 48;
            chaseGoalCell[0]--;
            return;
        }
        if (dir == DIR_RIGHT) {
            chaseMoveDelta[0] += 48;
            chaseGoalCell[1]++;
            return;
        }
        if (dir == DIR_DOWN) {
            chaseMoveDelta[1] += 48;
            chaseGoalCell[0]++;
            return;
        }
        if (dir == DIR_LEFT) {
            chaseMoveDelta[0] -= 48;
            chaseGoalCell[1]--;
        }
    }

    /**
     * Called before doPlayerMove, from the player's current screen position. It decides whether
     * the step should scroll the view by one cell instead of carrying the player across the
     * screen. It only schedules pendingScroll and cameraCol; animateMovement plays the scroll.
     */
    private void cameraFollow(int dir) {
        if (dir == DIR_UP) {
            // Up scrolls when the player's middle is above the screen centre, limited so
            // cameraPos[1] stays at or above 0. With cameraPos[1] at 30 the scroll becomes -30,
            // not -48.
            if (playerPos[1] + poseUpSprite.height / 2 < host.getHeight() / 2) {
                pendingScroll[1] -= cellSize[1];
                if (cameraPos[1] + pendingScroll[1] < 0) {
                    pendingScroll[1] = -1 * cameraPos[1];
                    return;
                }
            }
        } else if (dir == DIR_RIGHT) {
            // Right scrolls when the player's right edge passes the centre and the camera is not
            // at its last column.
            if (cameraCol < cameraColLimits[1] && playerPos[0] + poseUpSprite.width > host.getWidth() / 2) {
                pendingScroll[0] += cellSize[0];
                cameraCol++;
                return;
            }
        } else if (dir == DIR_DOWN) {
            // Down scrolls when the player's bottom passes the centre, limited so the front
            // floor's bottom stays at or below the screen bottom. A 100-pixel front floor on a
            // 320-pixel screen with cameraPos[1] at 0 leaves only 18 pixels to scroll.
            if (playerPos[1] + poseUpSprite.height > host.getHeight() / 2) {
                pendingScroll[1] += cellSize[1];
                if (FLOOR_FRONT_Y + floorFrontSprite.height - cameraPos[1] - pendingScroll[1] < host.getHeight()) {
                    pendingScroll[1] = FLOOR_FRONT_Y + floorFrontSprite.height - cameraPos[1] - host.getHeight();
                    return;
                }
            }
        } else if (dir == DIR_LEFT && cameraCol > cameraColLimits[0]
                && playerPos[0] + poseUpSprite.width / 2 < host.getWidth() / 2) {
            // Left mirrors right: it scrolls when the player's middle is left of the centre and
            // cameraCol is above its first column.
            pendingScroll[0] -= cellSize[0];
            cameraCol--;
        }
    }

    /**
     * Advances one frame of movement. In moving states a pending scroll plays first; otherwise the
     * player steps up to 6 pixels toward cameraDelta, x before y, and when both reach 0 the
     * arrival rules run. In question 3 the chaser then steps the same way, and when it stands
     * still while following, a shared cell marks the player caught.
     */
    private void animateMovement() {
        if (currentRules == STATE_WALK || currentRules == STATE_UNDERGROUND || currentRules == STATE_HOLD
                || currentRules == STATE_PUSH || currentRules == STATE_PUSH_BACK || currentRules == STATE_AUTO_WALK) {
            if (pendingScroll[0] == 0 && pendingScroll[1] == 0) {
                if (cameraDelta[0] != 0) {
                    int step = cameraDelta[0] > 0 ? Math.min(cameraDelta[0], CAMERA_STEP)
                            : Math.max(cameraDelta[0], -1 * CAMERA_STEP);
                    playerPos[0] += step;
                    cameraDelta[0] -= step;
                } else if (cameraDelta[1] != 0) {
                    int step = cameraDelta[1] > 0 ? Math.min(cameraDelta[1], CAMERA_STEP)
                            : Math.max(cameraDelta[1], -1 * CAMERA_STEP);
                    playerPos[1] += step;
                    cameraDelta[1] -= step;
                } else if (currentRules != STATE_IDLE) {
                    // Only a plain walk collects the hint coin, never a scripted move.
                    if (hintShown && currentRules == STATE_WALK && playerCell[0] == hintCells[questionIndex][0]
                            && playerCell[1] == hintCells[questionIndex][1]) {
                        hintShown = false;
                        ((GameCanvas) host).addCoin();
                    }
                    if (questionIndex == 1) {
                        // Question 1: the entry cell starts the sink. Underground, the player is
                        // moved right one cell at a time until rowLight's column, then faces right
                        // and rises. The recursive call starts each move in the same frame, so no
                        // frame stands still.
                        if (currentRules == STATE_WALK && playerCell[0] == cameraOffset[0]
                                && playerCell[1] == cameraOffset[1]) {
                            enterState(STATE_DOOR_ENTER);
                        } else if (currentRules == STATE_UNDERGROUND) {
                            if (rowLight[1] > playerCell[1]) {
                                cameraFollow(DIR_RIGHT);
                                doPlayerMove(DIR_RIGHT);
                                animateMovement();
                            } else {
                                facing = DIR_RIGHT;
                                enterState(STATE_DOOR_EXIT);
                            }
                        } else {
                            enterState(STATE_IDLE);
                        }
                    } else if (questionIndex == 2) {
                        // Question 2: the target cell lifts the player once. While holding, the
                        // player is moved right to rowLight's column, then up to its row, and
                        // lowered there.
                        if (currentRules == STATE_WALK && playerCell[0] == hitTargetCell[0]
                                && playerCell[1] == hitTargetCell[1]) {
                            facing = DIR_RIGHT;
                            enterState(STATE_RAISE);
                            hitTargetCell[0] = -1;
                            hitTargetCell[1] = -1;
                        } else if (currentRules == STATE_HOLD) {
                            if (rowLight[1] > playerCell[1]) {
                                cameraFollow(DIR_RIGHT);
                                doPlayerMove(DIR_RIGHT);
                                animateMovement();
                            } else if (rowLight[0] < playerCell[0]) {
                                cameraFollow(DIR_UP);
                                doPlayerMove(DIR_UP);
                                animateMovement();
                            } else {
                                facing = DIR_RIGHT;
                                enterState(STATE_LOWER);
                            }
                        } else {
                            enterState(STATE_IDLE);
                        }
                    } else {
                        enterState(STATE_IDLE);
                    }
                }
            } else {
                // A horizontal scroll moves the camera and all three parallax offsets by the same
                // step, wrapping each by its sprite width. The step is taken off cameraDelta, so a
                // right step with scroll drains both 48-pixel values over 8 frames while playerPos
                // stays.
                if (pendingScroll[0] != 0) {
                    int step = pendingScroll[0] > 0 ? Math.min(pendingScroll[0], CAMERA_STEP)
                            : Math.max(pendingScroll[0], -1 * CAMERA_STEP);
                    cameraPos[0] += step;
                    bgOffsetFar += step;
                    if (bgOffsetFar >= treeSprite.width) {
                        bgOffsetFar -= treeSprite.width;
                    } else if (bgOffsetFar <= 0) {
                        bgOffsetFar += treeSprite.width;
                    }
                    bgOffsetFar2 += step;
                    if (bgOffsetFar2 >= skySprite.width) {
                        bgOffsetFar2 -= skySprite.width;
                    } else if (bgOffsetFar2 <= 0) {
                        bgOffsetFar2 += skySprite.width;
                    }
                    bgOffsetNear += step;
                    if (bgOffsetNear >= floorSprite.width) {
                        bgOffsetNear -= floorSprite.width;
                    } else if (bgOffsetNear <= 0) {
                        bgOffsetNear += floorSprite.width;
                    }
                    pendingScroll[0] -= step;
                    cameraDelta[0] -= step;
                    // The catch mark is placed in screen pixels too, so it shifts back by the same
                    // step.
                    if (questionIndex == 3) {
                        chaseMoveDelta[0] -= step;
                    }
                }
                if (pendingScroll[1] != 0) {
                    int step = pendingScroll[1] > 0 ? Math.min(pendingScroll[1], CAMERA_STEP)
                            : Math.max(pendingScroll[1], -1 * CAMERA_STEP);
                    cameraPos[1] += step;
                    cameraDelta[1] -= step;
                    pendingScroll[1] -= step;
                    if (questionIndex == 3) {
                        chaseMoveDelta[1] -= step;
                    }
                }
            }
        }
        if (questionIndex == 3) {
            // A horizontal chaser step also moves bonusPos, so the floating chaser follows
            // sideways. Each return waits for the step to finish before the catch test.
            if (chaseMoveDelta[0] != 0) {
                int step = chaseMoveDelta[0] > 0 ? Math.min(chaseMoveDelta[0], CAMERA_STEP)
                        : Math.max(chaseMoveDelta[0], -1 * CAMERA_STEP);
                chaserPos[0] += step;
                bonusPos[0] += step;
                chaseMoveDelta[0] -= step;
                return;
            }
            if (chaseMoveDelta[1] != 0) {
                int step = chaseMoveDelta[1] > 0 ? Math.min(chaseMoveDelta[1], CAMERA_STEP)
                        : Math.max(chaseMoveDelta[1], -1 * CAMERA_STEP);
                chaserPos[1] += step;
                chaseMoveDelta[1] -= step;
                return;
            }
            // When the chaser is still and following, FOLLOW is set and a shared cell clears the
            // queue and sets CAUGHT. This runs every frame, so CAUGHT holds only while both share
            // the cell.
            if (chasePhase > PHASE_CHASE) {
                chasePhase = PHASE_FOLLOW;
                if (chaseGoalCell[0] == playerCell[0] && chaseGoalCell[1] == playerCell[1]) {
                    pendingMoves.removeAllElements();
                    chasePhase = PHASE_CAUGHT;
                }
            }
        }
    }

    /**
     * Whether the cell may take one unit from the selected tile. A question 1 door cell never can.
     * In questions 4 to 7, light 1-3 and heavy 4-6 never mix. Otherwise only values 0, 1, 2, 4 and
     * 5 accept, so full stacks refuse: selected 2 onto 1 gives true, onto 3 false. Callers must
     * pass a cell on the board.
     */
    private boolean canReceiveTile(int row, int col) {
        int tile = puzzleBoard[row][col];
        int selected = puzzleBoard[targetCell[0]][targetCell[1]];
        if (questionIndex == 1 && (row == cameraOffset[0] && col == cameraOffset[1]
                || row == rowLight[0] && col == rowLight[1])) {
            return false;
        }
        if (questionIndex != 4 && questionIndex != 5 && questionIndex != 6 && questionIndex != 7
                || (tile < 1 || tile > 3 || selected < 4 || selected > 6)
                && (tile < 4 || tile > 6 || selected < 1 || selected > 3)) {
            if (tile != TILE_EMPTY && tile != TILE_ONE && tile != TILE_TWO && tile != TILE_FOUR && tile != TILE_FIVE) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Bounds-checked read that uses row 0's length for every row.
     */
    private int getTileAt(int row, int col) {
        if (row >= 0 && col >= 0 && row < puzzleBoard.length && col < puzzleBoard[0].length) {
            return puzzleBoard[row][col];
        }
        return OUT_OF_BOUNDS;
    }

    /**
     * Index of this level's orb at the cell while it is still intact (state 1), or -1. Struck or
     * collected orbs no longer stop the player.
     */
    private int findItemState(int row, int col) {
        for (int i = 0; i < itemStates[questionIndex].length; i++) {
            if (itemStates[questionIndex][i][0] == row && itemStates[questionIndex][i][1] == col
                    && itemStates[questionIndex][i][2] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes one unit off the source and starts its slide. Outside the PUSH states it first refuses
     * off-board cells, the player's cell, question 1 door cells and cells canReceiveTile rejects,
     * returning to IDLE facing the pressed way. The source changes now; the destination waits in
     * slideTile until drawMovingTile lands the unit.
     */
    private void moveTile(int srcRow, int srcCol, int dstRow, int dstCol, int dir) {
        this.slideDir = dir;
        if (currentRules != STATE_PUSH && currentRules != STATE_PUSH_BACK) {
            if (getTileAt(srcRow, srcCol) == OUT_OF_BOUNDS || getTileAt(dstRow, dstCol) == OUT_OF_BOUNDS
                    || dstRow == playerCell[0] && dstCol == playerCell[1]) {
                enterState(STATE_IDLE);
                facing = this.slideDir;
                return;
            }
            if (questionIndex == 1 && (dstRow == cameraOffset[0] && dstCol == cameraOffset[1]
                    || dstRow == rowLight[0] && dstCol == rowLight[1])) {
                enterState(STATE_IDLE);
                facing = this.slideDir;
                return;
            }
            if (!canReceiveTile(dstRow, dstCol)) {
                enterState(STATE_IDLE);
                facing = this.slideDir;
                return;
            }
        }
        if (puzzleBoard[srcRow][srcCol] >= 4 && puzzleBoard[srcRow][srcCol] <= 6) {
            slidingPushTile = true;
        } else {
            slidingPushTile = false;
        }
        // Heavy onto empty gives 4; any other case adds one. Light onto empty gives 1, light onto
        // 2 gives 3, heavy onto 4 gives 5.
        if (slidingPushTile && puzzleBoard[dstRow][dstCol] == TILE_EMPTY) {
            slideTile = TILE_FOUR;
        } else {
            slideTile = puzzleBoard[dstRow][dstCol] + 1;
        }
        // The source loses one unit, and a single heavy tile leaves an empty cell rather than 3. 2
        // becomes 1, 4 becomes 0.
        puzzleBoard[srcRow][srcCol] = puzzleBoard[srcRow][srcCol] == TILE_FOUR ? 0 : puzzleBoard[srcRow][srcCol] - 1;
        slideDest[0] = dstRow;
        slideDest[1] = dstCol;
        // Board cell to screen pixels: column 7 with cameraCol 3 gives x 192, and row 1 with no
        // vertical scroll gives y 142.
        slideEndPos[0] = (slideDest[1] - cameraCol) * cellSize[0];
        slideEndPos[1] = BOARD_TOP - cameraPos[1] + slideDest[0] * cellSize[1];
        slidePos[0] = (srcCol - cameraCol) * cellSize[0];
        slidePos[1] = BOARD_TOP - cameraPos[1] + srcRow * cellSize[1];
        if (currentRules != STATE_PUSH && currentRules != STATE_PUSH_BACK) {
            enterState(STATE_SLIDE);
        }
    }

    /**
     * Remembers the tile that the next direction key moves.
     */
    private void selectCell(int row, int col) {
        targetCell[0] = row;
        targetCell[1] = col;
    }

    /**
     * Draws a frame from the back: scenery, then the board with player and orbs, the sliding tile,
     * and question 3's chaser. Drawing also advances animations and ends slide, orb, door, lift
     * and gesture states, so it must run every frame for play to go on.
     */
    @Override
    public final void paintBackground(Graphics graphics) {
        drawScenery(graphics);
        drawBoard(graphics);
        if (currentRules == STATE_SLIDE || currentRules == STATE_PUSH || currentRules == STATE_PUSH_BACK) {
            drawMovingTile(graphics);
        }
        if (questionIndex == 3) {
            drawBonusActors(graphics);
        }
    }

    /**
     * Moves the sliding tile 6 pixels toward its end, clamped so it lands exactly. On landing it
     * writes slideTile into the board and vibrates unless the result is 1 or 4. Unless in
     * PUSH_BACK, it returns to TARGET while the source still holds tiles, so more units can
     * follow, and otherwise to IDLE.
     */
    private void drawMovingTile(Graphics graphics) {
        if (slideDir == DIR_UP) {
            slidePos[1] = slidePos[1] - CAMERA_STEP < slideEndPos[1] ? slideEndPos[1] : slidePos[1] - CAMERA_STEP;
        } else if (slideDir == DIR_RIGHT) {
            slidePos[0] = slidePos[0] + CAMERA_STEP > slideEndPos[0] ? slideEndPos[0] : slidePos[0] + CAMERA_STEP;
        } else if (slideDir == DIR_DOWN) {
            slidePos[1] = slidePos[1] + CAMERA_STEP > slideEndPos[1] ? slideEndPos[1] : slidePos[1] + CAMERA_STEP;
        } else if (slideDir == DIR_LEFT) {
            slidePos[0] = slidePos[0] - CAMERA_STEP < slideEndPos[0] ? slideEndPos[0] : slidePos[0] - CAMERA_STEP;
        }
        if (slidePos[0] == slideEndPos[0] && slidePos[1] == slideEndPos[1]) {
            puzzleBoard[slideDest[0]][slideDest[1]] = slideTile;
            if (slideTile != TILE_ONE && slideTile != TILE_FOUR) {
                vibrate();
            }
            if (currentRules != STATE_PUSH_BACK) {
                if (puzzleBoard[targetCell[0]][targetCell[1]] != TILE_EMPTY && currentRules != STATE_PUSH) {
                    enterState(STATE_TARGET);
                } else {
                    enterState(STATE_IDLE);
                }
            }
        }
        if (slidingPushTile) {
            heavyPushSprite.setFrame(0);
            heavyPushSprite.setPosition(slidePos[0], slidePos[1]);
            heavyPushSprite.paint(graphics);
            return;
        }
        tileSprite.setFrame(0);
        tileSprite.setPosition(slidePos[0], slidePos[1]);
        tileSprite.paint(graphics);
    }

    /**
     * Draws rows top to bottom. For each row it draws the cells and door or lift mark, then the
     * player if on that row, then that row's orbs, so lower rows cover higher ones. It also
     * finishes orb hits, advances shared frames every third paint, and draws the move arrows in
     * TARGET.
     */
    private void drawBoard(Graphics graphics) {
        int frame = 0;
        int[] cellPos = new int[2];
        int[] selectedPos = new int[2];
        // For example, cameraCol 3 draws columns 2 to 7, and cameraCol 0 draws 0 to 5.
        int firstCol = Math.max(cameraCol - 1, 0);
        int promptFrame = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = firstCol; col < Math.min(VISIBLE_COLUMNS + firstCol + 1, puzzleBoard[0].length); col++) {
                // pendingScroll is added because cameraCol already changed. Just after a right
                // scroll moves cameraCol from 2 to 3, column 3 is drawn at x 48 and slides to 0 as
                // the scroll drains.
                cellPos[0] = (col - cameraCol) * cellSize[0] + pendingScroll[0];
                cellPos[1] = BOARD_TOP - cameraPos[1] + row * cellSize[1];
                if (hintShown && row == hintCells[questionIndex][0] && col == hintCells[questionIndex][1]) {
                    paintCounterIcon(graphics, cellPos[0] + hintOffset[0], cellPos[1] + hintOffset[1], 3);
                }
                if (puzzleBoard[row][col] == TILE_ONE || puzzleBoard[row][col] == TILE_TWO
                        || puzzleBoard[row][col] == TILE_THREE || puzzleBoard[row][col] == TILE_FOUR
                        || puzzleBoard[row][col] == TILE_FIVE || puzzleBoard[row][col] == TILE_SIX) {
                    // As phase runs 0 to 3, heights 1 and 4 use frames 0, 1, 2, 1; heights 2 and 5
                    // use 3, 4, 5, 4; heights 3 and 6 use 6, 7, 8, 7. The base frame 0, 1 or 2
                    // marks the height.
                    if (puzzleBoard[row][col] != TILE_ONE && puzzleBoard[row][col] != TILE_FOUR) {
                        if (puzzleBoard[row][col] != TILE_TWO && puzzleBoard[row][col] != TILE_FIVE) {
                            if (puzzleBoard[row][col] == TILE_THREE || puzzleBoard[row][col] == TILE_SIX) {
                                int phase;
                                frame = (phase = (tilePhases[row][col] + tileFlipFrame) % 4) == 3 ? 7 : 6 + phase;
                                tileBaseSprite.setFrame(2);
                            }
                        } else {
                            int phase;
                            frame = (phase = (tilePhases[row][col] + tileFlipFrame) % 4) == 3 ? 4 : 3 + phase;
                            tileBaseSprite.setFrame(1);
                        }
                    } else {
                        int phase;
                        // The push prompt shows only on light stacks of height one, and not on
                        // phase 3.
                        promptFrame = (phase = (tilePhases[row][col] + tileFlipFrame) % 4) == 3 ? -1 : phase;
                        frame = phase == 3 ? 1 : phase;
                        tileBaseSprite.setFrame(0);
                    }
                    // selectedPos is set only when the selected cell holds a tile; the arrows
                    // below are placed from it.
                    if (currentRules == STATE_TARGET && targetCell[0] == row && targetCell[1] == col) {
                        selectedPos[0] = cellPos[0];
                        selectedPos[1] = cellPos[1];
                    }
                    tileBaseSprite.setPosition(cellPos[0], cellPos[1]);
                    tileBaseSprite.paint(graphics);
                    if (puzzleBoard[row][col] != TILE_ONE && puzzleBoard[row][col] != TILE_TWO
                            && puzzleBoard[row][col] != TILE_THREE) {
                        heavyPushSprite.setFrame(frame);
                        heavyPushSprite.setPosition(cellPos[0], cellPos[1]);
                        heavyPushSprite.paint(graphics);
                    } else {
                        tileSprite.setFrame(frame);
                        tileSprite.setPosition(cellPos[0], cellPos[1]);
                        tileSprite.paint(graphics);
                        if (puzzleBoard[row][col] == TILE_ONE && promptFrame != -1) {
                            pushPromptSprite.setFrame(promptFrame);
                            pushPromptSprite.setPosition(cellPos[0] + pushPromptOffset[0], cellPos[1] + pushPromptOffset[1]);
                            pushPromptSprite.paint(graphics);
                        }
                    }
                }
                if (questionIndex == 1) {
                    // Both door cells get a door, centred across the cell and at two thirds of its
                    // height.
                    if (row == cameraOffset[0] && col == cameraOffset[1] || row == rowLight[0] && col == rowLight[1]) {
                        doorSprite.setPosition(cellPos[0] + cellSize[0] / 2 - doorSprite.width / 2,
                                cellPos[1] + cellSize[1] * 2 / 3 - doorSprite.height / 2);
                        doorSprite.paint(graphics);
                    }
                } else if (questionIndex == 2 && puzzleBoard[row][col] == TILE_EMPTY && row == hitTargetCell[0]
                        && col == hitTargetCell[1]) {
                    // The lift mark shows while its cell is empty and the lift is unused.
                    targetMarkSprite.setPosition(cellPos[0] + cellSize[0] / 2 - targetMarkSprite.width / 2,
                            cellPos[1] + cellSize[1] / 2 - targetMarkSprite.height / 2);
                    targetMarkSprite.paint(graphics);
                }
            }
            // The player is drawn after its own row, covering that row's tiles; lift states draw
            // the player after all rows instead.
            if (currentRules != STATE_RAISE && currentRules != STATE_HOLD && currentRules != STATE_LOWER
                    && playerCell[0] == row) {
                drawPlayer(graphics);
            }
            // Orbs use the same column window as the cells.
            for (int item = 0; item < itemStates[questionIndex].length; item++) {
                if (itemStates[questionIndex][item][0] == row
                        && itemStates[questionIndex][item][1] < VISIBLE_COLUMNS + firstCol + 1
                        && itemStates[questionIndex][item][1] >= firstCol) {
                    cellPos[0] = (itemStates[questionIndex][item][1] - cameraCol) * cellSize[0] + pendingScroll[0];
                    cellPos[1] = BOARD_TOP - cameraPos[1] + row * cellSize[1];
                    orbSprite.setMirrored(false);
                    // Intact orbs (1) alternate frames 0 and 1, collected ones (0) alternate 4 and
                    // 5, and a struck one (2) shows its hit frame.
                    if (itemStates[questionIndex][item][2] == 1) {
                        orbSprite.setFrame(orbFrame);
                    } else if (itemStates[questionIndex][item][2] == 0) {
                        orbSprite.setFrame(4 + orbCollectedFrame);
                    } else if (itemStates[questionIndex][item][2] == 2) {
                        if (facing == DIR_LEFT) {
                            orbSprite.setMirrored(true);
                        }
                        orbSprite.setFrame(itemHitFrame);
                        // At hit frame 3 the orb becomes collected, the gesture starts and
                        // RESULT_POINTS is added. This happens once, because the state leaves 2.
                        if (itemHitFrame == 3) {
                            itemHitFrame = 0;
                            itemStates[questionIndex][item][2] = 0;
                            enterState(STATE_GESTURE);
                            addScore(RESULT_POINTS);
                        }
                    }
                    orbSprite.setPosition(cellPos[0] + orbOffset[0], cellPos[1] + orbOffset[1]);
                    orbSprite.paint(graphics);
                    if (itemStates[questionIndex][item][2] == 1 || itemStates[questionIndex][item][2] == 2) {
                        int shiftX = 0;
                        int shiftY = 0;
                        // the shimmer of the orb being hit flies away from the player
                        if (activeItem != -1 && item == activeItem) {
                            // The active shimmer shifts by animTimer against the facing direction,
                            // toward the player. Facing right, on the third paint after the strike
                            // it is drawn 12 pixels left of its rest spot.
                            if (facing == DIR_UP) {
                                shiftY = animTimer;
                            } else if (facing == DIR_RIGHT) {
                                shiftX = -1 * animTimer;
                            } else if (facing == DIR_DOWN) {
                                shiftY = -1 * animTimer;
                            } else if (facing == DIR_LEFT) {
                                shiftX = animTimer;
                            }
                            animTimer += SHIMMER_STEP;
                        }
                        shimmerSprite.setPosition(cellPos[0] + SHIMMER_OFFSET_X + shiftX,
                                cellPos[1] - shimmerSprite.height / 2 + shiftY);
                        shimmerSprite.paint(graphics);
                    }
                }
            }
        }
        if (currentRules == STATE_RAISE || currentRules == STATE_HOLD || currentRules == STATE_LOWER) {
            drawPlayer(graphics);
        }
        // Every third paint the tile cycle steps 0 to 3, orb frames toggle, and in ANIMATE the hit
        // frame climbs to 3 and stays there.
        if (frameCounter == 0) {
            tileFlipFrame = tileFlipFrame + 1 == 4 ? 0 : tileFlipFrame + 1;
            orbFrame = orbFrame == 1 ? 0 : 1;
            orbCollectedFrame = orbCollectedFrame == 1 ? 0 : 1;
            if (currentRules == STATE_ANIMATE) {
                itemHitFrame = itemHitFrame == 3 ? 3 : itemHitFrame + 1;
            }
        }
        // The shimmer rests for SHIMMER_DELAY paints, then steps each paint until its frame wraps
        // back to 0.
        if (shimmerTimer >= SHIMMER_DELAY) {
            shimmerSprite.nextFrame();
            if (shimmerSprite.frame == 0) {
                shimmerTimer = 0;
            }
        } else {
            shimmerTimer++;
        }
        // In TARGET an arrow marks each on-board neighbour that can take a unit, except the side
        // back toward the player, (facing + 2) % 4; facing right hides the left arrow. With no
        // arrow drawn, the selection drops to IDLE.
        if (currentRules == STATE_TARGET) {
            int arrows = 0;
            if (targetCell[0] != 0 && (facing + 2) % 4 != DIR_UP && canReceiveTile(targetCell[0] - 1, targetCell[1])) {
                drawTargetArrow(graphics, selectedPos, DIR_UP);
                arrows++;
            }
            if (targetCell[1] < puzzleBoard[0].length - 1 && (facing + 2) % 4 != DIR_RIGHT
                    && canReceiveTile(targetCell[0], targetCell[1] + 1)) {
                drawTargetArrow(graphics, selectedPos, DIR_RIGHT);
                arrows++;
            }
            if (targetCell[0] < puzzleBoard.length - 1 && (facing + 2) % 4 != DIR_DOWN
                    && canReceiveTile(targetCell[0] + 1, targetCell[1])) {
                drawTargetArrow(graphics, selectedPos, DIR_DOWN);
                arrows++;
            }
            if (targetCell[1] > 0 && (facing + 2) % 4 != DIR_LEFT && canReceiveTile(targetCell[0], targetCell[1] - 1)) {
                drawTargetArrow(graphics, selectedPos, DIR_LEFT);
                arrows++;
            }
            if (frameCounter == 0) {
                arrowAnimFrame = arrowAnimFrame + 1 == 4 ? 0 : arrowAnimFrame + 1;
            }
            if (arrows == 0) {
                enterState(STATE_IDLE);
            }
        }
    }

    /**
     * Places one arrow just outside the cell edge, centred on the other axis. Up uses frames 0-3,
     * left and right share 4-7 with right mirrored, and down uses 8-11, each offset by
     * arrowAnimFrame.
     */
    private void drawTargetArrow(Graphics graphics, int[] cellPos, int dir) {
        int x;
        int y;
        int frame;
        if (dir == DIR_UP) {
            x = cellPos[0] + cellSize[0] / 2 - targetArrowSprite.width / 2;
            y = cellPos[1] - targetArrowSprite.height;
            frame = this.arrowAnimFrame;
        } else if (dir == DIR_RIGHT) {
            x = cellPos[0] + cellSize[0];
            y = cellPos[1] + cellSize[1] / 2 - targetArrowSprite.height / 2;
            frame = 4 + this.arrowAnimFrame;
        } else if (dir == DIR_DOWN) {
            x = cellPos[0] + cellSize[0] / 2 - targetArrowSprite.width / 2;
            y = cellPos[1] + cellSize[1];
            frame = 8 + this.arrowAnimFrame;
        } else {
            x = cellPos[0] - targetArrowSprite.width;
            y = cellPos[1] + cellSize[1] / 2 - targetArrowSprite.height / 2;
            frame = 4 + this.arrowAnimFrame;
        }
        if (dir == DIR_RIGHT) {
            targetArrowSprite.setMirrored(true);
        } else {
            targetArrowSprite.setMirrored(false);
        }
        targetArrowSprite.setFrame(frame);
        targetArrowSprite.setPosition(x, y);
        targetArrowSprite.paint(graphics);
    }

    /**
     * Label frame 1 shows while CAUGHT. During CHASE, updateAnimation places the chaser and label;
     * afterwards they sit at bonusPos plus the wobble.
     */
    private void drawBonusActors(Graphics graphics) {
        if (chasePhase == PHASE_CAUGHT) {
            chaseLabelSprite.setFrame(1);
        } else {
            chaseLabelSprite.setFrame(0);
        }
        if (chasePhase > PHASE_CHASE) {
            chaserSprite.setPosition(bonusPos[0], bonusPos[1] + bonusWobble);
            chaseLabelSprite.setPosition(bonusPos[0] + chaseLabelOffset[0], bonusPos[1] + chaseLabelOffset[1] + bonusWobble);
        }
        chaserSprite.paint(graphics);
        chaseLabelSprite.paint(graphics);
    }

    /**
     * Picks the pose overlay, body sprite and frame for the current state and facing, then places
     * and paints them. It also advances walk, lift, door and gesture animations and ends those
     * states through enterState.
     */
    private void drawPlayer(Graphics graphics) {
        Sprite pose = null;
        int frame = 0;
        Sprite body;
        if (currentRules != STATE_WALK && currentRules != STATE_PUSH_BACK) {
            if (currentRules == STATE_GESTURE) {
                body = playerSprite;
                pose = gestureSprite;
            } else if (currentRules != STATE_RAISE && currentRules != STATE_HOLD && currentRules != STATE_LOWER) {
                // Standing shows the first frame of the facing's group; poseUpSprite uses frame 1
                // when facing up and 0 otherwise.
                pose = poseUpSprite;
                body = playerSprite;
                if (facing == DIR_UP) {
                    frame = 2 * (playerSprite.getFrameCount() / 3);
                } else if (facing == DIR_DOWN) {
                    frame = 0;
                } else if (facing == DIR_RIGHT || facing == DIR_LEFT) {
                    frame = playerSprite.getFrameCount() / 3;
                }
                if (facing == DIR_UP) {
                    pose.setFrame(1);
                } else {
                    pose.setFrame(0);
                }
            } else {
                // Lift states use hitPoseSprite and heavyPushMainPoseSprite, which are loaded only
                // for question 2.
                pose = hitPoseSprite;
                body = heavyPushMainPoseSprite;
            }
        } else {
            body = playerSprite;
            // playerSprite's frames form three equal groups in the order down, side, up. With 12
            // frames, a walk to either side uses 4 + walkFrame.
            if (facing == DIR_UP) {
                pose = poseVerticalSprite;
                frame = 2 * (playerSprite.getFrameCount() / 3) + walkFrame;
            } else if (facing == DIR_DOWN) {
                pose = poseDownSprite;
                frame = walkFrame;
            } else if (facing == DIR_RIGHT || facing == DIR_LEFT) {
                pose = poseSideSprite;
                frame = playerSprite.getFrameCount() / 3 + walkFrame;
            }
        }
        if (currentRules != STATE_GESTURE && currentRules != STATE_RAISE && currentRules != STATE_HOLD
                && currentRules != STATE_LOWER) {
            // Facing right mirrors both sprites, and other facings draw them unmirrored. Gesture
            // and lift keep whatever mirroring was last set.
            if (facing == DIR_RIGHT) {
                pose.setMirrored(true);
                body.setMirrored(true);
            } else {
                pose.setMirrored(false);
                body.setMirrored(false);
            }
        }
        if (currentRules != STATE_RAISE && currentRules != STATE_HOLD && currentRules != STATE_LOWER) {
            body.setFrame(frame);
            body.setPosition(playerPos[0] + playerOffsetX[facing], playerPos[1] + playerOffsetY[facing]);
            // The shadow animates every paint and is placed from playerSprite rather than from
            // body.
            playerShadowSprite.nextFrame();
            playerShadowSprite.setPosition(playerSprite.x + shadowOffset[0], playerSprite.y + shadowOffset[1]);
            pose.setPosition(playerPos[0], playerPos[1]);
        } else {
            pose.setPosition(playerPos[0], playerPos[1] - liftOffset);
            body.setPosition(playerPos[0] + playerOffsetX[facing], playerPos[1] + playerOffsetY[facing] - liftOffset);
            // During the lift, the walking shadow moves off screen and the heavy shadow stays on
            // the floor of the cell below the raised player.
            playerShadowSprite.setPosition(-20, -20);
            heavyPushShadowSprite.setPosition(playerPos[0], playerPos[1] + cellSize[1] - heavyPushShadowSprite.height / 2);
        }
        if (currentRules != STATE_DOOR_ENTER && currentRules != STATE_DOOR_EXIT) {
            // Underground, nothing of the player is drawn.
            if (currentRules != STATE_UNDERGROUND) {
                // Facing down, the pose is painted behind the shadow and body; otherwise it is
                // painted in front.
                if (facing == DIR_DOWN) {
                    pose.paint(graphics);
                    playerShadowSprite.paint(graphics);
                    body.paint(graphics);
                } else {
                    playerShadowSprite.paint(graphics);
                    body.paint(graphics);
                    pose.paint(graphics);
                }
                if (currentRules == STATE_RAISE || currentRules == STATE_HOLD || currentRules == STATE_LOWER) {
                    heavyPushShadowSprite.paint(graphics);
                }
            }
        } else {
            // sinking into or rising out of the door, drawn clipped
            if (currentRules == STATE_DOOR_ENTER) {
                // The player sinks 2 pixels per paint until the whole pose height is gone, then
                // goes UNDERGROUND. Rising reverses this and ends in IDLE with the door on frame
                // 1.
                doorOffset += DOOR_STEP;
                if (doorOffset >= pose.height) {
                    enterState(STATE_UNDERGROUND);
                }
            } else {
                doorOffset -= DOOR_STEP;
                if (doorOffset <= 0) {
                    enterState(STATE_IDLE);
                    doorSprite.setFrame(1);
                }
            }
            // Shifted down by doorOffset and clipped below. A 40-pixel pose at doorOffset 10 draws
            // its top 30 rows 10 pixels lower, so it seems to pass through the floor.
            body.setPosition(body.x, body.y + doorOffset);
            pose.setPosition(pose.x, pose.y + doorOffset);
            if (facing == DIR_DOWN) {
                pose.paint(graphics);
                pose.paintRegion(graphics, 0, 0, pose.width, Math.max(0, pose.height - doorOffset));
                body.paintRegion(graphics, 0, 0, body.width, Math.max(0, body.height - doorOffset));
            } else {
                body.paintRegion(graphics, 0, 0, body.width, Math.max(0, body.height - doorOffset));
                pose.paintRegion(graphics, 0, 0, pose.width, Math.max(0, pose.height - doorOffset));
            }
        }
        if (currentRules != STATE_WALK && currentRules != STATE_PUSH_BACK) {
            if (currentRules == STATE_RAISE || currentRules == STATE_HOLD || currentRules == STATE_LOWER) {
                pose.nextFrame();
                body.nextFrame();
                // Rising goes up 6 pixels per paint from 0 to 42 over seven paints and becomes
                // HOLD on the next. LOWER counts back to 0, then goes IDLE.
                if (currentRules == STATE_RAISE) {
                    if (liftOffset >= LIFT_HEIGHT) {
                        enterState(STATE_HOLD);
                    } else {
                        liftOffset += CAMERA_STEP;
                    }
                } else if (currentRules == STATE_LOWER) {
                    if (liftOffset <= 0) {
                        enterState(STATE_IDLE);
                    } else {
                        liftOffset -= CAMERA_STEP;
                    }
                }
            }
        } else {
            pose.nextFrame();
            // Walking steps the walk frame every paint, cycling 0 to 3.
            walkFrame = walkFrame == 3 ? 0 : walkFrame + 1;
        }
        // The gesture steps every third paint and ends after GESTURE_FRAMES ticks.
        if (frameCounter == 0 && currentRules == STATE_GESTURE) {
            gestureSprite.nextFrame();
            gestureTimer++;
            if (gestureTimer >= GESTURE_FRAMES) {
                gestureTimer = 0;
                enterState(STATE_IDLE);
            }
        }
    }

    /**
     * Draws trees and sky with wrapping parallax offsets; banner, cloud, hills and step sprite at
     * world positions, skipped off screen; and VISIBLE_COLUMNS floor copies. It also draws the
     * question 3 catch mark and, for BONUS_PROMPT_INDEX, the bonus sprite.
     */
    private void drawScenery(Graphics graphics) {
        for (int i = 0; i < treeXs.length; i++) {
            treeSprite.setPosition(treeXs[i] - bgOffsetFar, TREE_Y - cameraPos[1]);
            treeSprite.paint(graphics);
        }
        if (bannerPos[0] - cameraPos[0] < host.getWidth() && bannerPos[0] - cameraPos[0] + bannerSprite.width > 0) {
            bannerSprite.setPosition(bannerPos[0] - cameraPos[0], bannerPos[1] - cameraPos[1]);
            bannerSprite.paint(graphics);
        }
        if (cloudPos[0] - cameraPos[0] < host.getWidth()
                && cloudPos[0] - cameraPos[0] + cloudSprite.width > 0) {
            cloudSprite.setPosition(cloudPos[0] - cameraPos[0], cloudPos[1] - cameraPos[1]);
            cloudSprite.paint(graphics);
        }
        for (int i = 0; i < hillXs.length; i++) {
            if (hillXs[i] - cameraPos[0] < host.getWidth() && hillXs[i] - cameraPos[0] + hillSprite.width > 0) {
                hillSprite.setPosition(hillXs[i] - cameraPos[0], HILL_Y - cameraPos[1]);
                hillSprite.paint(graphics);
            }
            if (hillXs[i] - cameraPos[0] >= host.getWidth()) {
                break;
            }
        }
        // frameCounter is advanced here, before drawBoard and drawPlayer read it, so they see 0 on
        // every third paint.
        int advance = 0;
        frameCounter++;
        if (frameCounter == FRAME_DELAY) {
            frameCounter = 0;
            advance = 1;
        }
        for (int i = 0; i < skyXs.length; i++) {
            skySprite.setPosition(skyXs[i] - bgOffsetFar2, SKY_Y - cameraPos[1]);
            skySprite.paint(graphics);
            if (advance != 0) {
                skySprite.nextFrame();
            }
        }
        for (int i = 0; i < VISIBLE_COLUMNS; i++) {
            floorSprite.setPosition(i * floorSprite.width - bgOffsetNear, FLOOR_Y - cameraPos[1]);
            floorSprite.paint(graphics);
            floorFrontSprite.setPosition(i * floorFrontSprite.width - bgOffsetNear, FLOOR_FRONT_Y - cameraPos[1]);
            floorFrontSprite.paint(graphics);
        }
        // The catch mark tracks the chaser's board position once it follows.
        if (questionIndex == 3 && (chasePhase == PHASE_FOLLOW || chasePhase == PHASE_CAUGHT)) {
            catchMarkSprite.setPosition(chaserPos[0], chaserPos[1] + catchMarkOffsetY);
            catchMarkSprite.paint(graphics);
        }
        if (stepSpritePos[0] - cameraPos[0] < host.getWidth()
                && stepSpritePos[0] - cameraPos[0] + tileStepSprite.width > 0) {
            tileStepSprite.setPosition(stepSpritePos[0] - cameraPos[0], stepSpritePos[1] - cameraPos[1]);
            tileStepSprite.paint(graphics);
            if (frameCounter == 0) {
                tileStepSprite.nextFrame();
            }
        }
        if (questionIndex == BONUS_PROMPT_INDEX && bonusSpritePos[0] - cameraPos[0] < host.getWidth()
                && bonusSpritePos[0] - cameraPos[0] + bonusSprite.width > 0) {
            bonusSprite.setPosition(bonusSpritePos[0] - cameraPos[0], bonusSpritePos[1] - cameraPos[1]);
            bonusSprite.paint(graphics);
        }
    }

    /**
     * Acts only while input is awaited, reading keyState[0] as -1 up, -4 right, -2 down, -3 left.
     * In IDLE a key turns the player, then strikes an intact orb ahead, walks into an empty cell
     * or selects a 1-6 tile. Anything else, including the board edge, only turns. In TARGET the
     * key moves one unit of the selected tile.
     */
    @Override
    public final void handleKey(int[] keyState) {
        super.handleKey(keyState);
        if (isWaitingForInput()) {
            if (currentRules == STATE_IDLE) {
                if (keyState[0] == -1) {
                    facing = DIR_UP;
                    int tile = getTileAt(playerCell[0] - 1, playerCell[1]);
                    int itemIdx;
                    if ((itemIdx = findItemState(playerCell[0] - 1, playerCell[1])) != -1) {
                        itemStates[questionIndex][itemIdx][2] = 2;
                        activeItem = itemIdx;
                        enterState(STATE_ANIMATE);
                    } else if (tile == TILE_EMPTY) {
                        // cameraFollow must run before doPlayerMove, because it tests the screen
                        // position from before the step.
                        cameraFollow(DIR_UP);
                        doPlayerMove(DIR_UP);
                    } else if (tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE
                            || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR) {
                        selectCell(playerCell[0] - 1, playerCell[1]);
                        enterState(STATE_TARGET);
                    }
                } else if (keyState[0] == -4) {
                    facing = DIR_RIGHT;
                    int tile = getTileAt(playerCell[0], playerCell[1] + 1);
                    int itemIdx;
                    if ((itemIdx = findItemState(playerCell[0], playerCell[1] + 1)) != -1) {
                        itemStates[questionIndex][itemIdx][2] = 2;
                        activeItem = itemIdx;
                        enterState(STATE_ANIMATE);
                    } else if (tile == TILE_EMPTY) {
                        cameraFollow(DIR_RIGHT);
                        doPlayerMove(DIR_RIGHT);
                    } else if (tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE
                            || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR) {
                        selectCell(playerCell[0], playerCell[1] + 1);
                        enterState(STATE_TARGET);
                    }
                } else if (keyState[0] == -2) {
                    facing = DIR_DOWN;
                    int tile = getTileAt(playerCell[0] + 1, playerCell[1]);
                    int itemIdx;
                    if ((itemIdx = findItemState(playerCell[0] + 1, playerCell[1])) != -1) {
                        itemStates[questionIndex][itemIdx][2] = 2;
                        activeItem = itemIdx;
                        enterState(STATE_ANIMATE);
                    } else if (tile == TILE_EMPTY) {
                        cameraFollow(DIR_DOWN);
                        doPlayerMove(DIR_DOWN);
                    } else if (tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE
                            || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR) {
                        selectCell(playerCell[0] + 1, playerCell[1]);
                        enterState(STATE_TARGET);
                    }
                } else if (keyState[0] == -3) {
                    facing = DIR_LEFT;
                    int tile = getTileAt(playerCell[0], playerCell[1] - 1);
                    int itemIdx;
                    if ((itemIdx = findItemState(playerCell[0], playerCell[1] - 1)) != -1) {
                        itemStates[questionIndex][itemIdx][2] = 2;
                        activeItem = itemIdx;
                        enterState(STATE_ANIMATE);
                    } else if (tile == TILE_EMPTY) {
                        cameraFollow(DIR_LEFT);
                        doPlayerMove(DIR_LEFT);
                    } else if (tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE
                            || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR) {
                        selectCell(playerCell[0], playerCell[1] - 1);
                        enterState(STATE_TARGET);
                    }
                }
            } else if (currentRules == STATE_TARGET) {
                // Pressing toward the player targets the player's cell, which moveTile refuses.
                // The selection then ends in IDLE, facing that way.
                if (keyState[0] == -1) {
                    moveTile(targetCell[0], targetCell[1], targetCell[0] - 1, targetCell[1], DIR_UP);
                } else if (keyState[0] == -4) {
                    moveTile(targetCell[0], targetCell[1], targetCell[0], targetCell[1] + 1, DIR_RIGHT);
                } else if (keyState[0] == -3) {
                    moveTile(targetCell[0], targetCell[1], targetCell[0], targetCell[1] - 1, DIR_LEFT);
                } else if (keyState[0] == -2) {
                    moveTile(targetCell[0], targetCell[1], targetCell[0] + 1, targetCell[1], DIR_DOWN);
                }
            }
        }
    }

    /**
     * Releases and repeats do nothing here; only presses act.
     */
    @Override
    public final void handleKeyRelease(int[] keyState) {
    }

    @Override
    public final void handleKeyRepeat(int[] keyState) {
    }

    @Override
    public final void handleCommand(int command, String text) {
        super.handleCommand(command, text);
    }

    @Override
    public final void onMessage(Message event) {
    }

    /**
     * A solve wins even if failure was also flagged, and with neither flag the answer stays open.
     */
    @Override
    public final byte computeAnswer() {
        if (puzzleSolved) {
            return QuizScreen.ANSWER_RIGHT;
        }
        if (puzzleFailed) {
            return QuizScreen.ANSWER_WRONG;
        }
        return QuizScreen.ANSWER_NONE;
    }

    /**
     * Both restart with one life, a fresh board and a new timer.
     */
    @Override
    public final void resetAnswerState() {
        super.resetAnswerState();
        this.lives = 1;
        resetLevel();
    }

    @Override
    public final void resumeAnswerState() {
        super.resumeAnswerState();
        this.lives = 1;
        resetLevel();
    }

    @Override
    public final void onBegin() {
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Releases each sprite loaded for this question, then nulls the tables, layout rows and orb
     * data. The drawing and update methods read these fields, so none of them may run afterwards.
     */
    @Override
    public final void releaseResources() {
        super.releaseResources();
        skySprite.release();
        skySprite = null;
        bannerSprite.release();
        bannerSprite = null;
        cloudSprite.release();
        cloudSprite = null;
        if (treeSprite != null) {
            treeSprite.release();
            treeSprite = null;
        }
        floorSprite.release();
        floorSprite = null;
        floorFrontSprite.release();
        floorFrontSprite = null;
        hillSprite.release();
        hillSprite = null;
        tileStepSprite.release();
        tileStepSprite = null;
        tileSprite.release();
        tileSprite = null;
        tileBaseSprite.release();
        tileBaseSprite = null;
        pushPromptSprite.release();
        pushPromptSprite = null;
        targetArrowSprite.release();
        targetArrowSprite = null;
        poseDownSprite.release();
        poseDownSprite = null;
        poseVerticalSprite.release();
        poseVerticalSprite = null;
        poseSideSprite.release();
        poseSideSprite = null;
        poseUpSprite.release();
        poseUpSprite = null;
        gestureSprite.release();
        gestureSprite = null;
        playerSprite.release();
        playerSprite = null;
        playerShadowSprite.release();
        playerShadowSprite = null;
        orbSprite.release();
        orbSprite = null;
        shimmerSprite.release();
        shimmerSprite = null;
        if (questionIndex == 1) {
            doorSprite.release();
            doorSprite = null;
        } else if (questionIndex == 2) {
            targetMarkSprite.release();
            targetMarkSprite = null;
            hitPoseSprite.release();
            hitPoseSprite = null;
            heavyPushShadowSprite.release();
            heavyPushShadowSprite = null;
            heavyPushMainPoseSprite.release();
            heavyPushMainPoseSprite = null;
        } else if (questionIndex == 3) {
            catchMarkSprite.release();
            catchMarkSprite = null;
            chaserSprite.release();
            chaserSprite = null;
            chaseLabelSprite.release();
            chaseLabelSprite = null;
            pendingMoves.removeAllElements();
            pendingMoves = null;
        } else if (questionIndex == 4 || questionIndex == 6 || questionIndex == 7) {
            heavyPushSprite.release();
            heavyPushSprite = null;
        }
        if (questionIndex == BONUS_PROMPT_INDEX) {
            bonusSprite.release();
            bonusSprite = null;
        }
        for (int i = 0; i < soundFiles.length; i++) {
            soundFiles[i] = null;
        }
        soundFiles = null;
        skyXs = null;
        hillXs = null;
        bannerPos = null;
        cloudPos = null;
        treeXs = null;
        cellSize = null;
        cameraColLimits = null;
        stepSpritePos = null;
        stepSpriteStart = null;
        bonusSpritePos = null;
        bonusSpriteStart = null;
        playerOffsetX = null;
        playerOffsetY = null;
        shadowOffset = null;
        cameraPos = null;
        cameraDelta = null;
        playerCell = null;
        playerPos = null;
        slideEndPos = null;
        slidePos = null;
        targetCell = null;
        slideDest = null;
        pendingScroll = null;
        hitStartCell = null;
        hitTargetCell = null;
        cameraOffset = null;
        rowLight = null;
        orbOffset = null;
        chaserStart = null;
        chaseLabelOffset = null;
        chaseMoveDelta = null;
        chaseGoalCell = null;
        chaserPos = null;
        timeLimits = null;
        hintOffset = null;
        scoreTargets = null;
        pushPromptOffset = null;
        bonusPos = null;
        defaultColLimits = null;
        freeTileGrid(puzzleBoard);
        freeTileGrid(tilesPrimary);
        freeTileGrid(tilesSecondary);
        freeTileGrid(tilesTertiary);
        freeTileGrid(tilePhases);
        freeTileGrid(hintCells);
        for (int i = 0; i < itemStates.length; i++) {
            freeTileGrid(itemStates[i]);
            itemStates[i] = null;
        }
        itemStates = null;
        System.gc();
    }
}
