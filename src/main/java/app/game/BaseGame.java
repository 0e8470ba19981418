/*
 * Extends the libGDX Game with a score record type, a records accessor that returns null unless
 * overridden, and an abstract event evaluation hook.
 */
package app.game;

import com.badlogic.gdx.Game;

import java.util.ArrayList;

public abstract class BaseGame extends Game {

    public static class ScoreRecord {
        public int    score;
        public String name;
        public int    count;
    }

    public ArrayList<ScoreRecord> getRecords() { return null; }

    public abstract int evaluate(int eventType, String payload);
}
