/*
 * A counter: reset restores count to start and sets done, tick increments count, and both then
 * call onFinished.
 */
package app.game;

public class Countdown {
    protected int start = 0;
    protected int count = 0;
    protected boolean done = false;
    public Countdown(int n) { start = n; count = 0; done = false; }

    public void reset() { count = start; done = true; onFinished(); }

    public void tick() { count++; onFinished(); }

    public void onFinished() { throw null; }
}
