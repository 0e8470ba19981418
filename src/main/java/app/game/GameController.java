/*
 * Holds game-state flags and relays notifications to an optional Countdown listener, calling reset
 * on start and tick on each tick. The finished flag is volatile and is read and set through
 * synchronized methods, so it can be marked from another thread.
 */
package app.game;

import java.util.ArrayList;

public class GameController {

    public boolean muted     = false;
    public boolean locked    = false;
    public boolean enabled   = true;
    private volatile boolean finished = false;
    private Countdown listener = null;
    public boolean dirty = false;
    public boolean ratingEnabled = true;

    public synchronized boolean isFinished() {
        return finished;
    }
    public synchronized void markFinished() {
        finished = true;
    }

    public void notifyStart() {
        // Reads the field once, so the null check and the call use the same listener even if
        // setListener runs in between.
        Countdown current = listener;
        if (current != null) {
            current.reset();
        }
    }

    public void setListener(Countdown l) {
        listener = l;
    }

    public void notifyTick() {
        Countdown current = listener;
        if (current != null) {
            current.tick();
        }
    }

    public boolean isReady() {
        throw null;
    }

    public boolean isOver() {
        throw null;
    }

    public int evaluate(int eventType, String payload) {
        throw null;
    }

    public String formatLabel(String flag) {
        throw null;
    }

    public void showMessage(String msg) {
        throw null;
    }

    public void loadNames(ArrayList<String> names) {
        throw null;
    }
}
