/*
 * Runs a single-player poker-grid game on top of GameSession, holding a 25-slot grid in row-major
 * order (slot = row * 5 + col), the card waiting to be placed, and the inherited deck. A forward
 * move puts the waiting card into a slot, rescores all ten lines when that slot completes its row
 * or column, then draws the next card or ends the game once no slot is empty. An undo move lifts
 * the card back out and returns the waiting card to the deck. toString and parseState write and
 * read the same checksummed, '|'-separated text, so a saved game can be restored with its move
 * history.
 */
package app.solitaire.ui;

import java.util.ArrayList;
import java.util.Random;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckUtils;
import app.cards.PokerHands;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

// Poker hands: the cards are placed one at a time on a 5x5 grid.
// Each row and each column counts as a poker hand, and the points of
// the hands add up to the score. The game ends when the grid is full.
public class PokerGame extends GameSession {

    /**
     * Null until startGame or parseState builds the grid; a null entry is an empty slot.
     */
    public Card[] cards;// 25
    /**
     * Cleared by each placement and refilled only while empty slots remain, so it stays null after
     * the last card.
     */
    public Card drawnCard; // card that we have drawn to be placed

    /**
     * Moves with no card or with a slot outside 0..24 are ignored; whether the slot is already
     * taken is not checked here.
     */
    private void placeCard(Move move) {
        PokerMove placement = (PokerMove) move;
        if (placement.card == null)
            return;
        if (placement.slotIndex < 0 || placement.slotIndex >= cards.length)
            return;
        cards[placement.slotIndex] = new Card(placement.card);
        drawnCard = null;

        // compute score (only if the row/column is full)
        int row = placement.slotIndex / 5;
        int col = placement.slotIndex % 5;
        if (isRowFull(row) || isColumnFull(col)) {
            HandScore v = scoreHands();
            score = v.total;
            placement.score = v;
        }
        // update game status
        if (hasEmptySlot()) {
            // draw the next card
            drawnCard = deck.takeLast(false);
        } else {
            // end of the game
            end(score >= 100);
        }
    }

    /**
     * Undo of a placement: the current waiting card must be pushed back onto the deck before it is
     * overwritten by the card lifted from the grid.
     */
    private void takeCard(Move move) {
        PokerMove placement = (PokerMove) move;
        if (placement.card == null || placement.slotIndex < 0)
            return;
        if (drawnCard != null)
            deck.add(new Card(drawnCard, true));
        drawnCard = new Card(placement.card);
        cards[placement.slotIndex] = null;
        // Rescored unconditionally, unlike placeCard, so score follows the grid as it stands after
        // the card is removed.
        score = scoreHands().total;
    }

    /**
     * Returns false when there is no grid at all.
     */
    private boolean hasEmptySlot() {
        if (cards == null)
            return false;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == null)
                return true;
        }
        return false;
    }

    @Override
    protected void applyMove(Move move, boolean undo) {
        if (undo)
            takeCard(move);
        else
            placeCard(move);
    }

    @Override
    public int parseState(String buf) {
        // reset remove previous state
        reset();
        if (StringUtils.isBlank(buf))
            return 0;

        buf = StringUtils.stripChecksum(buf);
        if (buf == null)
            return -1;
        // Fields are read in the same order toString writes them: tag, deck label, state, elapsed
        // seconds, action count, score, deck, grid, waiting card, moves.
        String[] ss = StringUtils.splitPadded(buf, '|', 10);
        if (ss == null)
            return -2;

        deck = new CardList();
        cards = new Card[25];
        moves = new ArrayList<>();
        moveIndex = 0;
        try {
            int i = 0;
            if (!ss[i++].equals("SolPokerHands.1"))
                return -3;
            deckType = parseDeckType((ss[i++]));
            state = Integer.parseInt(ss[i++]);
            elapsedSeconds = Float.parseFloat(ss[i++]);
            actionCount = Integer.parseInt(ss[i++]);
            score = Integer.parseInt(ss[i++]);

            String deckText = ss[i++];
            String gridText = ss[i++];
            String drawnText = ss[i++];
            String movesText = ss[i++];// moves

            // parse deck and tableau
            deck.parseList(deckText);
            // A blank grid leaves all 25 slots empty and a blank waiting-card field leaves
            // drawnCard null.
            if (StringUtils.isBlank(gridText) == false)
                DeckUtils.parseCards(gridText, cards);
            if (StringUtils.isBlank(drawnText) == false)
                drawnCard = new Card(drawnText);
            if (StringUtils.isBlank(movesText) == false)
                loadMoves(movesText);
        } catch (Exception e) {
            reset();
            return -99;
        }
        return 0;
    }

    /**
     * One placement: its text form is "slot,card", and score holds the per-line breakdown that
     * placeCard stores when the move completes a line.
     */
    public static class PokerMove extends Move {

        int slotIndex;
        Card card;
        HandScore score;

        public PokerMove(Card card, int slot) {
            reset();
            this.card = new Card(card);
            this.slotIndex = slot;
        }

        private void reset() {
            this.slotIndex = -1;
            this.card = null;
            this.score = null;
        }

        /**
         * On any failure the fields fall back to slot -1 and no card, and -1 is returned.
         */
        public int parseFields(String buf) {
            reset();
            String[] ss = StringUtils.splitPadded(buf, ',', 2);
            if (ss == null || ss.length != 2)
                return -1;
            try {
                slotIndex = Integer.parseInt((ss[0]));
                String buf2 = ss[1];
                if (StringUtils.isBlank(buf2) == false)
                    card = new Card(buf2);
                return 0;
            } catch (Exception e) {
                reset();
                return -1;
            }
        }

        /**
         * The parse result is dropped here; callers check slotIndex and card instead, as
         * decodeMove does.
         */
        public PokerMove(String movePacket) {
            parseFields(movePacket);
        }

        @Override
        public String toString() {
            // Example: slot 7 with no card is written as "7,".
            return slotIndex + "," + (card == null ? "" : card.toString());
        }
    }

    /**
     * Points per row and per column, with total adding only the positive ones.
     */
    public static class HandScore {

        int total = 0;
        int[] rowScores = new int[]{0, 0, 0, 0, 0};
        int[] colScores = new int[]{0, 0, 0, 0, 0};
    }

    // computes the poker score of every row and column
    public HandScore scoreHands() {
        // One five-card buffer is refilled for each row and then each column; empty slots are
        // passed to the evaluator as null.
        HandScore score = new HandScore();
        Card[] o = new Card[5];
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                o[col] = cards[row * 5 + col];
            }
            int v1 = PokerHands.evaluate(o);
            int v = handPoints(v1);
            score.rowScores[row] = v;
            // A non-positive line value is kept in the row or column array but left out of the
            // total.
            if (v > 0)
                score.total += v;
        }
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 5; row++) {
                o[row] = cards[row * 5 + col];
            }
            int v1 = PokerHands.evaluate(o);
            int v = handPoints(v1);
            score.colScores[col] = v;
            if (v > 0)
                score.total += v;
        }
        return score;
    }

    // converts from the values in PokerHands to the poker score
    private int handPoints(int v) {
        // Non-positive values pass through unchanged; 1 to 9 map to rising points, for example 7
        // gives 50, and any larger value gives 0.
        if (v <= 0)
            return v;

        switch (v) {
            case 1:
                return 2;
            case 2:
                return 5;
            case 3:
                return 10;
            case 4:
                return 15;
            case 5:
                return 20;
            case 6:
                return 25;
            case 7:
                return 50;
            case 8:
                return 75;
            case 9:
                return 100;
        }
        return 0;
    }

    public boolean isColumnFull(int col) {
        for (int row = 0; row < 5; row++) {
            if (cards[row * 5 + col] == null)
                return false;
        }
        return true;
    }

    public boolean isRowFull(int row) {
        for (int col = 0; col < 5; col++) {
            if (cards[row * 5 + col] == null)
                return false;
        }
        return true;
    }

    /**
     * Only the slot is checked, being in range and empty; the card itself plays no part.
     */
    public boolean canPlaceAt(Card card, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= cards.length)
            return false;
        if (cards[slotIndex] != null)
            return false;

        return true;
    }

    //--clears the game state
    @Override
    public void reset() {
        super.reset();
        // Without a grid, toString returns an empty string until a new game or a parse builds one.
        cards = null;
        drawnCard = null;
    }

    //--prepares for a new game (takes arguments from the settings)
    @Override
    public void startGame(Settings settings, Random random) {
        super.startGame(settings, random);

        cards = new Card[25];
        // The first card to place is drawn as soon as the empty grid exists.
        drawnCard = deck.takeLast(false);
        setReady();
    }

    @Override
    public int getGameId() {
        return 17;
    }

    @Override
    public String toString() {
        if (cards == null)
            return "";
        String drawnText = drawnCard == null ? "" : drawnCard.toString();
        String gridText = DeckUtils.formatCards(cards);
        String label = deckType.getLabel(winningDealId);
        String data = "SolPokerHands.1|" + label + "|" + state + "|"
                + elapsedSeconds + "|" + actionCount + "|" + score + "|"
                + deck.toString() + "|" + gridText + "|" + drawnText + "|"
                + serializeMoves() + "|";
        // The checksum added here is the one parseState strips and checks first.
        return StringUtils.withChecksum(data);
    }

    @Override
    protected Move decodeMove(String buf) {
        PokerMove move = new PokerMove(buf);
        // Packets that give no card or a negative slot decode to null.
        if (move.card == null || move.slotIndex < 0)
            return null;
        return move;
    }

}
