package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The choice game: the level's task with four choices. Up and down move the cursor and select
 * picks a choice; the level is won on the right one.
 */
public final class StageOne extends QuizScreen
{
    /**
     * With the outline at 10 and four boxes this tall, the fourth box ends at 100 + 4 * 24 = 196,
     * so the thanks text is drawn at y = 200.
     */
    private static final int CHOICE_TOP = 100;
    private static final int CHOICE_HEIGHT = 24;
    private Sprite background;
    private Sprite choiceBox;
    private String[] taskLines = new String[0];
    private int rightChoice;
    private int cursor;
    /**
     * A negative value means no pick yet. computeAnswer answers ANSWER_NONE until a pick is made,
     * and handleKey ignores keys after one.
     */
    private int picked = -1;
    private int tick;

    public StageOne(String name, AppCanvas host, byte type, byte level, boolean isBonus, int score)
    {
        super(name, null, null, host, GameCanvas.pageSizes[0], type, level, isBonus);
        this.lives = 1;
        this.score = score;
    }

    /**
     * The level's task T[level], its choices CH[level][0..3] and the index of the right one
     * CA[level] come from the game's text table.
     */
    public final void loadResources()
    {
        super.loadResources();
        GameCanvas canvas = (GameCanvas) host;
        Messages messages = Messages.getInstance();
        try
        {
            messages.load(canvas.language, "-g2");
            // The width leaves a 10-pixel margin on each side, matching the x of 10 used when the
            // lines are painted.
            taskLines = canvas.imageFont.wrapText(messages.get(new StringBuffer().append("T[").append(questionIndex).append("]").toString()), host.getWidth() - 20);
            for (int i = 0; i < buttonTexts.length; i++)
            {
                buttonTexts[i] = messages.get(new StringBuffer().append("CH[").append(questionIndex).append("][").append(i).append("]").toString());
            }
            // Any exception in this block ends it early, and the texts and sprites after the
            // failing line keep their earlier values.
            rightChoice = Integer.parseInt(messages.get(new StringBuffer().append("CA[").append(questionIndex).append("]").toString()));
            // The table is cleared only after every key this level needs has been read from it.
            messages.clear();
            background = canvas.loadSpriteSimple("200", ".png");
            choiceBox = canvas.loadSprite("201", ".png", 1, 2);
        }
        catch (Exception e)
        {
        }
        // This is set outside the try, so loading reports done even when a text or sprite could
        // not be read.
        loadProgress = 100;
    }

    public final void handleKey(int[] keys)
    {
        super.handleKey(keys);
        // Once a pick is made, later keys cannot change it before computeAnswer reads it.
        if (!isWaitingForInput() || picked >= 0)
        {
            return;
        }
        if (keys[0] == -1)
        {
            // Adding the length before the modulo keeps the index non-negative: with 4 choices, up
            // from 0 gives (0 + 3) % 4 = 3, the last choice.
            cursor = (cursor + buttonTexts.length - 1) % buttonTexts.length;
        } else
        if (keys[0] == -2)
        {
            cursor = (cursor + 1) % buttonTexts.length;
        } else
        if (keys[0] == -5)
        {
            picked = cursor;
        }
    }

    public final byte computeAnswer()
    {
        if (picked < 0)
        {
            return ANSWER_NONE;
        }
        return picked == rightChoice ? ANSWER_RIGHT : ANSWER_WRONG;
    }

    /**
     * A replay starts with no pick and the one life back.
     */
    public final void resetAnswerState()
    {
        super.resetAnswerState();
        // This matches the single life set in the constructor.
        lives = 1;
        picked = -1;
        cursor = 0;
    }

    public final void updateAnimation()
    {
        tick++;
    }

    /**
     * The cursor blinks while the player chooses and stays on the pick; the thanks text follows a
     * right pick.
     */
    public final void paintBackground(Graphics g)
    {
        ImageFont font = ((GameCanvas) host).imageFont;
        background.paint(g);
        for (int i = 0; i < taskLines.length; i++)
        {
            font.drawText(g, taskLines[i], 10, 30 + i * font.textHeight());
        }
        for (int i = 0; i < buttonTexts.length; i++)
        {
            int y = CHOICE_TOP + i * CHOICE_HEIGHT;
            // The box sheet has two frames, and frame 1 marks the box under the cursor.
            choiceBox.setFrame(i == cursor ? 1 : 0);
            choiceBox.setPosition(10, y);
            choiceBox.paint(g);
            // While the player chooses, the outline shows on 6 of every 8 ticks (ticks 0–5 shown,
            // 6–7 hidden). After a pick it stays on.
            if (i == cursor && (picked >= 0 || tick % 8 < 6))
            {
                g.setColor(0xffffff);
                g.drawRect(10, y, host.getWidth() - 21, CHOICE_HEIGHT - 3);
            }
            font.drawText(g, buttonTexts[i], 16, y + 4);
        }
        if (picked == rightChoice && thanksText != null)
        {
            font.drawText(g, thanksText, (host.getWidth() - font.textWidth(thanksText)) / 2, CHOICE_TOP + 4 * CHOICE_HEIGHT + 4);
        }
    }

    public final void releaseResources()
    {
        super.releaseResources();
        background.release();
        choiceBox.release();
    }
}
