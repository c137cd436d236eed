/*
 * Keeps a fixed time budget that drains only while running. Each start-stop span of wall-clock
 * time is added to elapsed, and the time left is the duration minus elapsed and any span still
 * open.
 */
package unnamed;

/**
 * A countdown clock that runs only between start and stop.
 */
public final class Animator
{
    private long duration;
    private long elapsed;
    /**
     * -1 marks the clock as stopped, so repeated start or stop calls do nothing.
     */
    private long startedAt = -1;

    public static Animator create(long duration)
    {
        Animator animator = new Animator();
        animator.duration = duration;
        return animator;
    }

    public void start()
    {
        if (startedAt < 0)
        {
            startedAt = System.currentTimeMillis();
        }
    }

    public void stop()
    {
        if (startedAt >= 0)
        {
            elapsed += System.currentTimeMillis() - startedAt;
            startedAt = -1;
        }
    }

    /**
     * Milliseconds left, never below 0.
     */
    public long getRemaining()
    {
        long running = startedAt >= 0 ? System.currentTimeMillis() - startedAt : 0;
        return Math.max(0, duration - elapsed - running);
    }

    /**
     * The time left as "m:ss".
     */
    public String remainingText()
    {
        // Rounds up to whole seconds: 1 ms left shows 0:01 and 61000 ms shows 1:01.
        long seconds = (getRemaining() + 999) / 1000;
        return new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString();
    }
}
