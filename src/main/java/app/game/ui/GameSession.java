/*
 * Abstract base for one card-game round: the deck, the score, a play clock and an undo history of
 * moves. Subclasses supply applyMove, decodeMove, the game id and save and load, and this class
 * drives them. The history is a list with a cursor, moveIndex. addMove cuts off entries past the
 * cursor, applies the move and appends it, and undo steps the cursor back and calls applyMove with
 * undo set. Time only accrues while state is 20. pause, resume and end move state among 10, 20,
 * 30, 40 and 41. startGame or loadMoves must run before addMove, because reset leaves moves null.
 */
package app.game.ui;

import app.cards.CardList;
import app.cards.DeckType;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

public abstract class GameSession {

    public static abstract class Move {
        @Override
        public abstract String toString();
    }

    /**
     * Wall-clock millis at which the current running stretch began. It is read only for state 20
     * or when time is banked.
     */
    private long startTime;
    private boolean autoFinishing = false;

    public DeckType deckType;
    public int winningDealId;
    public int state;

    /**
     * Seconds banked from finished running stretches. getElapsed adds the live stretch on top.
     */
    public float elapsedSeconds;

    public int actionCount;
    public int score;

    public CardList deck;
    public ArrayList<Move> moves;
    /**
     * Number of moves currently applied. Entries at or past it are undone moves, which the next
     * addMove discards.
     */
    public int moveIndex;

    public GameSession() {
        reset();
    }

    protected void addScore(int n) {
        score += n;
    }

    /**
     * autoFinishing is left as it is here. startGame and the state changes clear it.
     */
    public void reset() {
        this.deckType = null;
        this.winningDealId = 0;
        this.state = 0;
        this.elapsedSeconds = 0.0f;
        this.actionCount = 0;
        this.score = 0;
        this.deck = null;
        this.moves = null;
        this.moveIndex = 0;
        this.startTime = System.currentTimeMillis();
    }

    public void clearAutoFinishing() {
        this.autoFinishing = false;
    }

    public String getScoreText() {
        return "" + score;
    }

    /**
     * For example, with 12.5 s banked and 3.2 s into a running stretch, this returns 15.7.
     */
    public float getElapsed() {
        float cur = 0;
        if (this.state == 20) {
            long now = System.currentTimeMillis();
            cur = (now - startTime) / 1000.0f;
        }
        return elapsedSeconds + cur;
    }

    public int getElapsedSeconds() {
        return Math.round(getElapsed());
    }

    /**
     * For example, 3725 s gives seconds 5 and minutes 62, which becomes 1 hour and 2 minutes,
     * shown as "1:02:05". 75 s shows as "01:15".
     */
    public String formatTime() {
        int total = Math.round(getElapsed());
        int seconds = total % 60;
        int minutes = total / 60;
        int hours = 0;
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes -= hours * 60;
        }
        return hours > 0
                ? StringUtils.formatIntTriple("%d:%02d:%02d", hours, minutes, seconds)
                : StringUtils.formatIntPair("%02d:%02d", minutes, seconds);
    }

    public boolean isAutoFinishing() {
        return autoFinishing;
    }

    public boolean canUndo() {
        return this.moveIndex > 0;
    }

    /**
     * This is true only for a session left as reset made it. startGame sets state to 1, so
     * afterwards it reads false.
     */
    public boolean isNewGame() {
        return this.deckType == null
                && this.state == 0
                && this.elapsedSeconds == 0.0f
                && this.actionCount == 0
                && this.score == 0
                && (this.deck == null || this.deck.size() == 0)
                && (this.moves == null || this.moves.size() == 0);
    }

    public boolean isFinished() {
        return this.state == 41 || this.state == 40;
    }

    public boolean isSolved() {
        return false;
    }

    public boolean addMove(Move move) {
        // The first move after setReady starts the clock.
        if (this.state == 10) {
            this.startTimer();
        }
        // For example, with 5 moves and moveIndex 3, the last 2 undone moves are removed before
        // the new one is added.
        while (this.moveIndex < this.moves.size()) {
            this.moves.remove(this.moves.size() - 1);
        }
        applyMove(move, false);
        this.moves.add(move);
        this.moveIndex = this.moves.size();
        this.actionCount += 1;
        return true;
    }

    public void startGame(Settings settings, Random rnd) {
        this.reset();
        this.deckType = GameCatalog.resolveVariant(settings, getGameId());
        this.deck = new CardList();
        this.deck.fillDeck(this.deckType);
        this.deck.shuffle(rnd);
        this.state = 1;
        this.moves = new ArrayList<>();
        this.moveIndex = 0;
        this.startTime = System.currentTimeMillis();
        this.autoFinishing = false;
    }

    /**
     * "12#3" resolves id 12 and sets winningDealId to 3. Input without '#' leaves winningDealId
     * at 0.
     */
    protected DeckType parseDeckType(String loc) {
        // This is cleared first, so blank input returns null with the id at 0.
        this.winningDealId = 0;
        if (StringUtils.isBlank(loc)) {
            return null;
        }
        int idx = loc.indexOf('#');
        if (idx == -1) {
            return DeckType.fromId(StringUtils.parseIntSafe(loc));
        }
        String twoPart = loc.substring(0, idx);
        this.winningDealId = StringUtils.parseIntSafe(loc.substring(idx + 1));
        return DeckType.fromId(StringUtils.parseIntSafe(twoPart));
    }

    public void pause() {
        // Time is banked only when the clock is running, so pausing twice does not count the same
        // interval twice.
        if (this.state == 20) {
            this.accumulateTime();
            this.state = 30;
        }
        this.autoFinishing = false;
    }

    public void resume() {
        // Resetting startTime keeps the paused or waiting time out of the clock.
        if (this.state == 30 || this.state == 10) {
            this.state = 20;
            this.startTime = System.currentTimeMillis();
        }
        this.autoFinishing = false;
    }

    public void setReady() {
        this.state = 10;
    }

    public void end(boolean win) {
        // pause banks any running time before the state is set to a finished value. 41 marks a win
        // and 40 a loss.
        this.pause();
        this.state = win ? 41 : 40;
    }

    public void startTimer() {
        this.resume();
    }

    public void setAutoFinishing() {
        this.autoFinishing = true;
    }

    public boolean undo() {
        // For a lost game (40), undo reopens play through paused and then running. A won game
        // (41), or state 1 or 10, is not 20 at the check, so it returns false with the history
        // unchanged, though autoFinishing is still cleared.
        if (this.moveIndex <= 0) {
            return false;
        }
        this.autoFinishing = false;
        if (this.state == 40) {
            this.state = 30;
        }
        if (this.state == 30) {
            this.startTimer();
        }
        if (this.state != 20) {
            return false;
        }
        Move move = this.moves.get(this.moveIndex - 1);
        this.moveIndex -= 1;
        applyMove(move, true);
        return true;
    }

    public void accumulateTime() {
        long now = System.currentTimeMillis();
        // This adds the interval since startTime. pause calls it only from state 20, when that
        // interval is live play.
        float delta = (now - this.startTime) / 1000.0f;
        this.elapsedSeconds += delta;
    }

    protected abstract void applyMove(Move move, boolean undo);

    protected void loadMoves(String encoded) {
        // Moves that decode to null are skipped. The cursor ends at the count loaded, so every
        // loaded move counts as applied, but applyMove is not called for any of them.
        moves = new ArrayList<>();
        moveIndex = 0;
        if (StringUtils.isBlank(encoded)) return;
        String[] parts = StringUtils.split(encoded, '#');
        for (int i = 0; i < parts.length; i++) {
            Move m = decodeMove(parts[i]);
            if (m != null) {
                moves.add(m);
                moveIndex = moves.size();
            }
        }
    }

    protected abstract Move decodeMove(String packed);

    protected String serializeMoves() {
        // Only moves before moveIndex are written, so undone moves are lost on save. The '#'
        // separator matches the split in loadMoves, so a move's toString text must not contain
        // '#'.
        if (moves == null || moves.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < moveIndex; i++) {
            if (i > 0) sb.append('#');
            sb.append(moves.get(i).toString());
        }
        return sb.toString();
    }

    public abstract int getGameId();
    
    @Override
    public abstract String toString();

    public abstract int parseState(String saved);
}
