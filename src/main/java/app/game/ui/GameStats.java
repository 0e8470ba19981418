/*
 * Keeps per-game statistics in Preferences as one checksummed string of twelve pipe-separated
 * numbers, stored under a key built from the game key and whether winning deals are tracked
 * separately. Each static helper creates a GameStats, loads it, changes fields and saves it back.
 * When the load fails, a helper returns -1 without saving, so a record that cannot be read is left
 * as stored. A lost game's score, moves and time are parked in the pending fields rather than
 * added to the totals. startGame later folds them in, commitPending adds a result straight to the
 * totals, and discardPending zeroes them.
 */
package app.game.ui;

import app.util.StringUtils;
import com.badlogic.gdx.Preferences;

public class GameStats {
    private final GameContext context;
    private final int index;
    private final boolean winningDeals;

    public int gamesStarted, gamesWon;
    public int totalPoints, totalMoves, totalTime;
    public int bestPoints;
    /**
     * Zero in fewestMoves or shortestTime means no win has been recorded yet.
     */
    public int fewestMoves, shortestTime;
    public int pendingPoints, pendingMoves, pendingTime;

    public GameStats(GameContext context, int index, boolean winningDeals) {
        // reset() touches only the counters, so calling it before the final fields are set is
        // harmless.
        reset();
        this.context = context;
        this.index = index;
        this.winningDeals = winningDeals;
    }

    /**
     * Because winningDeals is passed as true, this reads only the statswd_ record; a failed load
     * counts as not played.
     */
    public static boolean hasPlayed(GameContext context, int index) {
        GameStats stats = new GameStats(context, index, true);
        if (stats.load(false) != 0) {
            return false;
        }
        return stats.gamesStarted >= 1;
    }

    /**
     * The two modes use separate keys, so the same game keeps two independent records.
     */
    private String storageKey() {
        return (winningDeals ? "statswd_" : "stats_") + GameCatalog.getGameKey(index);
    }

    public static int setStatsForGame(GameContext context, int index, boolean winningDeals, GameSession result) {
        int i = 0;
        boolean wonGame;

        // state 41: the game was won
        wonGame = result.state == 41;

        GameStats stats = new GameStats(context, index, winningDeals);
        i = stats.load(false);
        if (i != 0) {
            return -1;
        }
        int duration = result.getElapsedSeconds();

        // A win adds to the totals and improves the records, and a zero record is replaced
        // outright: with fewestMoves 0 and 120 actions it becomes 120, and a later win with 95
        // makes it 95. Pending values are zeroed without being added.
        if(wonGame){
            stats.gamesWon++;

            stats.totalPoints += result.score;
            stats.totalMoves += result.actionCount;
            stats.totalTime += duration;
            stats.bestPoints = Math.max(stats.bestPoints, result.score);

            stats.fewestMoves = stats.fewestMoves == 0 ? result.actionCount : Math.min(stats.fewestMoves, result.actionCount);
            stats.shortestTime = stats.shortestTime == 0 ? duration : Math.min(stats.shortestTime, duration);

            stats.pendingPoints = 0;
            stats.pendingMoves = 0;
            stats.pendingTime = 0;

        }
        else {
            // A loss overwrites the pending values instead of adding to them, so only the latest
            // unfolded loss is kept, while bestPoints is updated at once.
            stats.bestPoints = Math.max(stats.bestPoints, result.score);
            stats.pendingPoints = result.score;
            stats.pendingMoves = result.actionCount;
            stats.pendingTime = duration;
        }

        stats.save();

        if(wonGame) {
            // the event is sent for only about one call in ten
            if (System.currentTimeMillis() % 10 == 0) {
                context.sendEvent(6, context.getGameName() + "_GameWin|" + GameCatalog.getGameKey(index) + "|" + StringUtils.formatDurationPadded(duration));
            }
            context.trigger(7);
            context.trigger(7);
            context.trigger(7);
        }
        return 0;
    }

    public static int startGame(GameContext context, int index, boolean winningDeals) {
        GameStats stats = new GameStats(context, index, winningDeals);
        int i = stats.load(false);
        if (i != 0) {
            return -1;
        }

        // Pending values are folded only when pendingMoves is positive: pendingPoints 30,
        // pendingMoves 12 and pendingTime 90 add 30, 12 and 90 to the totals before gamesStarted
        // is raised.
        if(stats.pendingMoves > 0){
            stats.totalPoints += stats.pendingPoints;
            stats.totalMoves += stats.pendingMoves;
            stats.totalTime += stats.pendingTime;
            stats.pendingPoints = 0;
            stats.pendingMoves = 0;
            stats.pendingTime = 0;
        }

        stats.gamesStarted++;

        stats.save();

        // the event is sent for only about one call in ten
        if (System.currentTimeMillis() % 10 == 0) {
            context.sendEvent(6, context.getGameName() + "_GameNew|" + GameCatalog.getGameKey(index));
        }
        context.trigger(8);

        return 0;
    }

    /**
     * Adds the given result to the totals and clears pending without adding the stored pending
     * values; gamesWon, fewestMoves and shortestTime stay unchanged.
     */
    public static int commitPending(GameContext context, int index, boolean winningDeals, GameSession result){
        GameStats stats = new GameStats(context, index, winningDeals);
        int i = stats.load(false);
        if (i != 0) {
            return -1;
        }

        int duration = result.getElapsedSeconds();

        stats.totalPoints += result.score;
        stats.totalMoves += result.actionCount;
        stats.totalTime += duration;
        stats.bestPoints = Math.max(stats.bestPoints, result.score);
        stats.pendingPoints = 0;
        stats.pendingMoves = 0;
        stats.pendingTime = 0;

        stats.save();
        return 0;
    }

    public static int discardPending(GameContext context, int index, boolean winningDeals){
        GameStats stats = new GameStats(context, index, winningDeals);
        int i = stats.load(false);
        if (i != 0) {
            return -1;
        }

        stats.pendingPoints = 0;
        stats.pendingMoves = 0;
        stats.pendingTime = 0;

        stats.save();
        return 0;
    }

    private void reset(){
        gamesStarted = 0;
        gamesWon = 0;
        totalPoints = 0;
        totalMoves = 0;
        totalTime = 0;

        bestPoints = 0;
        fewestMoves = 0;
        shortestTime = 0;

        pendingPoints = 0;
        pendingMoves = 0;
        pendingTime = 0;
    }

    /**
     * Sums only the five running counters; the best, fewest, shortest and pending fields of this
     * object are left as they were.
     */
    public void merge(GameStats other){
        this.gamesStarted += other.gamesStarted;
        this.gamesWon += other.gamesWon;
        this.totalPoints += other.totalPoints;
        this.totalMoves += other.totalMoves;
        this.totalTime += other.totalTime;
    }

    /**
     * Returns 0 on success and also when nothing is stored or the split yields null, leaving every
     * field zero. It returns -1 for a version other than 1 and -2, after a reset, when a field
     * fails to parse. With includePendingAsCompleted, the pending values are added to the totals
     * in memory only and are not cleared.
     */
    public int load(boolean includePendingAsCompleted){
        reset();

        Preferences preferences = context.getPreferences();
        String value = preferences.getString(storageKey(), "");
        if (!StringUtils.isBlank(value)) {
            value = StringUtils.stripChecksum(value);
            // Twelve fields match the layout written by save: version, five totals, three records
            // and three pending values.
            String[] s = StringUtils.splitPadded(value, '|', 12);
            if (s != null) {
                try {
                    int version = Integer.parseInt(s[0]);
                    if(version != 1) return -1;

                    this.gamesStarted = Integer.parseInt(s[1]);
                    this.gamesWon = Integer.parseInt(s[2]);
                    this.totalPoints = Integer.parseInt(s[3]);
                    this.totalMoves = Integer.parseInt(s[4]);
                    this.totalTime = Integer.parseInt(s[5]);

                    this.bestPoints = Integer.parseInt(s[6]);
                    this.fewestMoves = Integer.parseInt(s[7]);
                    this.shortestTime = Integer.parseInt(s[8]);

                    this.pendingPoints = Integer.parseInt(s[9]);
                    this.pendingMoves = Integer.parseInt(s[10]);
                    this.pendingTime = Integer.parseInt(s[11]);
                } catch (Exception ex) {
                    reset();
                    return -2;
                }
            }
        }

        if(includePendingAsCompleted){
            this.totalPoints += this.pendingPoints;
            this.totalMoves += this.pendingMoves;
            this.totalTime += this.pendingTime;
        }

        return 0;
    }

    public void save() {
        String value;
        // Field order must match the indices read in load; a trailing pipe follows the last
        // pending value.
        value = "1" + "|" +
                this.gamesStarted + "|" + this.gamesWon + "|" + this.totalPoints + "|" + this.totalMoves + "|" + this.totalTime + "|" +
                this.bestPoints + "|" +
                this.fewestMoves + "|" + this.shortestTime + "|" +
                this.pendingPoints + "|" + this.pendingMoves + "|" + this.pendingTime + "|";
        value = StringUtils.withChecksum(value);

        Preferences preferences = context.getPreferences();
        preferences.putString(storageKey(), value);
        // flush writes the preferences to storage immediately.
        preferences.flush();
    }

}
