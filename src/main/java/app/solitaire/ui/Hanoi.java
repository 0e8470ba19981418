/*
 * Plays the Tower of Hanoi with cards as disks on three CardList pegs, where the last card of each
 * list is the top of the peg. startGame stacks diskCount cards of one random suit on peg 0,
 * largest first. Moves are from/to peg pairs that the base session applies or reverses through
 * applyMove, and each one recomputes the score. The game ends once peg 0 is empty and peg 2 holds
 * every disk. toString and parseState write and read the whole session as checksummed,
 * pipe-separated text with the fields in the same order.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

public class Hanoi extends GameSession {
    public CardList[] pegs = new CardList[3];
    public final int diskCount;

    public Hanoi(int diskCount) {
        this.diskCount = diskCount;

    }
    /**
     * Moves the last card of the source peg onto the end of the target peg, silently ignoring
     * indexes outside 0..2 and same-peg moves. Completion is only tested when a disk lands on peg
     * 2, since that is the only move that can finish the game.
     */
    private void doMove(GameSession.Move baseMove) {
        Move move = (Move) baseMove;
        if (move.from < 0 || move.from > 2)
            return;
        if (move.to < 0 || move.to > 2)
            return;
        if (move.from == move.to)
            return;
            Card disk = pegs[move.from].removeLast();
            pegs[move.to].add(disk);
            updateSolvedCount();
        if (move.to == 2 && isComplete())
            end(true);
    }

    /**
     * Reverses doMove by taking the last card of move.to back onto move.from; the score is
     * recomputed, but the end state is not re-evaluated.
     */
    private void undoMove(GameSession.Move baseMove) {
        Move move = (Move) baseMove;
        if (move.from < 0 || move.from > 2)
            return;
        if (move.to < 0 || move.to > 2)
            return;
        if (move.from == move.to)
            return;
            Card disk = pegs[move.to].removeLast();
            pegs[move.from].add(disk);
            updateSolvedCount();
    }

    /**
     * Score counts disks from the bottom of peg 2 that have the expected rank, stopping at the
     * first mismatch. For example, with diskCount 4 and peg 2 holding ranks 4,3,1, the score is 2
     * because 1 is not the expected 2.
     */
    private void updateSolvedCount() {
        int sum = 0;
        if (pegs[2] != null) {
            for (int i = 0; i < pegs[2].size(); i++) {
                if (pegs[2].get(i).rank != diskCount - i)
                    break;
                sum += 1;
            }
        }
        score = sum;
    }


    /**
     * Gives -1 for an invalid index, 0 for an empty peg, 9999 when the peg holds more than one
     * card, and otherwise the rank of its single card.
     */
    private int topDiskSize(int i) {
        if (pegs == null || i < 0 || i >= pegs.length)
            return -1;
        if (pegs[i].size() > 1)
            return 9999;
        if (pegs[i].size() == 0)
            return 0;

        return pegs[i].get(0).rank;
    }

    private boolean isComplete() {
        return pegs != null
                && pegs[0] != null && pegs[0].size() == 0
                && pegs[2] != null && pegs[2].size() == diskCount;
    }

    @Override
    protected void applyMove(GameSession.Move move, boolean reverse) {
        if (reverse)
            undoMove(move);
        else
            doMove(move);
    }

    @Override
    public int parseState(String str) {
        // Resetting first creates fresh pegs for parseList to fill, and a failed parse also leaves
        // a fresh game.
        reset();
        if (StringUtils.isBlank(str))
            return 0;
        String stripped = StringUtils.stripChecksum(str);
        // Return codes are -1 when the checksum cannot be stripped, -2 when splitting fails, -3
        // for an unknown header and -99 for any exception while reading a field.
        if (stripped == null)
            return -1;

        // Ten fields, in the order toString writes them: header, deck type, state, time, actions,
        // score, three pegs, moves.
        String[] tk = StringUtils.splitPadded(stripped, '|', 10);
        if (tk == null)
            return -2;

        deck = new CardList();
        moves = new ArrayList<>();
        moveIndex = 0;

        try {
            if (!tk[0].equals("SolHanoi.1"))
                return -3;

            int p = 1;
            deckType = parseDeckType(tk[p++]);

            state = Integer.parseInt(tk[p++]);
            elapsedSeconds = Float.parseFloat(tk[p++]);
            actionCount = Integer.parseInt(tk[p++]);
            score = Integer.parseInt(tk[p++]);

            // Peg order here must match the order toString writes them.
            pegs[0].parseList(tk[p++]);
            pegs[1].parseList(tk[p++]);
            pegs[2].parseList(tk[p++]);

            String mstr = tk[p++];
            if (!StringUtils.isBlank(mstr))
                loadMoves(mstr);
            return 0;
        } catch (Exception e) {
            reset();
            return -99;
        }

    }

    /**
     * Matches on rank and suit rather than identity, so an equal card from elsewhere still finds
     * its peg; gives -1 when no peg holds it.
     */
    public int pegOf(Card card) {
        for (int i = 0; i < pegs.length; i++) {
            for (Card tc : pegs[i]) {
                if (tc.rank == card.rank && tc.suit == card.suit)
                    return i;
            }
        }
        return -1;

    }


    /**
     * An empty peg accepts any card; otherwise the top card's rank must be at least the dragged
     * rank, so a top of 3 accepts 2 or 3 but not 4.
     */
    public boolean canPlaceOn(Card draggedCard, int to) {

        if (draggedCard == null || to < 0 || to > 2 || pegs[to] == null)
            return false;

        if (pegs[to].size() == 0)
            return true;

        if (pegs[to].get(pegs[to].size() - 1).rank >= draggedCard.rank)
            return true;

        return false;
    }

    @Override
    public boolean isSolved() {
        // True only for the four listed combinations of topDiskSize values for pegs 0 and 1:
        // (1,0), (0,1), (1,2) and (2,1).
        if (topDiskSize(0) == 1 && topDiskSize(1) == 0
                || topDiskSize(0) == 0 && topDiskSize(1) == 1
                || topDiskSize(0) == 1 && topDiskSize(1) == 2
                || topDiskSize(0) == 2 && topDiskSize(1) == 1)
            return true;
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        pegs = new CardList[3];
        for (int i = 0; i < pegs.length; i++)
            pegs[i] = new CardList();
    }

    @Override
    public int getGameId() {
        // More than four disks gives id 5; anything else gives 4.
        return (diskCount > 4 ? 5 : 4);
    }


    @Override
    public void startGame(Settings settings, Random rand) {
        super.startGame(settings, rand);

        pegs = new CardList[3];
        for (int i = 0; i < pegs.length; i++)
            pegs[i] = new CardList();

        // Picks a suit from 1 to 4. The ranks run from diskCount down to 1, so the largest disk
        // sits at index 0; with three disks, peg 0 holds 3,2,1.
        int suit = rand.nextInt(4) + 1;
        for (int i = 0; i < diskCount; i++)
            pegs[0].add(new Card(suit, diskCount - i));

        setReady();
    }

    @Override
    public String toString() {
        if (pegs == null || pegs[0] == null || pegs[1] == null || pegs[2] == null)
            return "";
        StringBuilder sb = new StringBuilder();

        // The header must equal the one parseState checks, or the saved text is rejected with -3.
        sb.append("SolHanoi.1|");
        sb.append(deckType.getLabel(winningDealId)).append('|');
        sb.append(state).append('|');
        sb.append(elapsedSeconds).append('|');
        sb.append(actionCount).append('|');
        sb.append(score).append('|');
        sb.append(pegs[0]).append('|');
        sb.append(pegs[1]).append('|');
        sb.append(pegs[2]).append('|');
        sb.append(serializeMoves()).append('|');
        return StringUtils.withChecksum(sb.toString());
    }

    @Override
    protected GameSession.Move decodeMove(String moveStr) {
        // A failed parse leaves both fields at -1, which is reported here as null.
        Move m = new Move(moveStr);
        if (m.from < 0 || m.to < 0)
            return null;
        return m;
    }

    public static class Move extends GameSession.Move {
        int from, to;
        public Move(int from, int to) {
            this.from = from;
            this.to = to;
        }

        void clear() {
            from = to = -1;
        }

        /**
         * Expects exactly two comma-separated integers; on any failure both fields are reset to -1
         * and -1 is returned.
         */
        public int parse(String str) {
            clear();
            String[] tk = StringUtils.split(str, ',');
            if (tk == null || tk.length != 2)
                return -1;
            try {
                int nr = 0;
                from = Integer.parseInt(tk[nr++]);
                to = Integer.parseInt(tk[nr++]);
                return 0;
            } catch (Exception e) {
                clear();
                return -1;
            }
        }
        @Override
        public String toString() {
            return from + "," + to;
        }


        /**
         * Parse failures are not thrown, so callers must check for -1 fields, as decodeMove does.
         */
        public Move(String encoded) {
            parse(encoded);
        }

    }


}
