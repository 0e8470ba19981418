/*
 * Runs a single-player card placement game: each turn the held card goes into an empty slot of a
 * 16-slot board, and the board is rescored when that slot's row or column is full. Play continues
 * until no board slot is empty. Full rows and columns are scored by HandScorer, mapped to points
 * by toPoints and summed, and the game ends as a win when the total reaches 100.
 * GameSession.applyMove dispatches to doMove or undoMove, which share cards, drawnCard, deck and
 * score and must mirror each other so undo restores the prior state. toString and parseState write
 * and read the whole session as a checksummed pipe-separated record in the same ten-field order.
 */
package app.solitaire.ui;

import java.util.ArrayList;
import java.util.Random;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckUtils;
import app.cards.HandScorer;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

/**
 * <p>Blackjack solitaire implementation.</p>
 *
 * <p>Cards are placed one at a time on a 16-slot board of rows with
 * 3, 5, 5 and 3 slots. Scoring is based on the blackjack values of
 * each full row and column.</p>
 *
 */
public class BlackjackGame extends GameSession {
    // board slot indexes of each row and column
    private static final int[][] rows = {
        {0, 1, 2},
        {3, 4, 5, 6, 7},
        {8, 9, 10, 11, 12},
        {13, 14, 15}
    };
    /**
     * Together with rows, each board slot 0..15 lies in exactly one row and one column; the two
     * outer columns hold only two slots each.
     */
    private static final int[][] columns = {
        {3, 8},
        {0, 4, 9, 13},
        {1, 5, 10, 14},
        {2, 6, 11, 15},
        {7, 12}
    };

    // cards on the board, by slot
    public Card[] cards;
    // current card to be placed after each move
    public Card drawnCard;

    public BlackjackGame() {
        super();
    }

    /**
     * Places a card and then either draws the next card or ends the game. Moves without a card are
     * ignored.
     */
    private void doMove(Move move) {
        if(move.card == null) return;
        if(move.slot < 0 || move.slot >= cards.length) return;

        cards[move.slot] = new Card(move.card);
        drawnCard = null;

        // update score after a placement
        int rowIndex = findRow(move.slot);
        int colIndex = findColumn(move.slot);
        // The whole board is rescored only when this placement leaves its row or column full.
        // Otherwise score is unchanged and move.score stays null.
        if(rowIndex >= 0 && colIndex >= 0) {
            if(isRowFull(rowIndex) || isColumnFull(colIndex)) {
                Score sc = scoreBoard();
                score = sc.total;
                move.score = sc;
            }
        }

        // Once all 16 board slots are filled, the game ends, and it counts as a win only if the
        // total has reached 100.
        if(hasEmptySlot()) {
            drawnCard = deck.takeLast(false);
        } else {
            end(score >= 100);
        }
    }

    /**
     * Reverses doMove: the card drawn after the move goes back to the deck, and the placed card
     * becomes the held card again.
     */
    private void undoMove(Move move) {
        if(move.card == null) return;
        if(move.slot < 0) return;

        // put the currently drawn card back
        if(drawnCard != null) {
            // This must happen before drawnCard is overwritten below, or that card would drop out
            // of the game.
            deck.add(new Card(drawnCard, true));
        }
        drawnCard = new Card(move.card);

        cards[move.slot] = null;
        // A full rescore is needed because removing one card can break a full row and a full
        // column at once.
        score = scoreBoard().total; // recalc after removing card from board
    }

    private boolean hasEmptySlot() {
        if(cards == null) return false;
        // Only the 16 board slots are checked. A null board (before start or after reset) reports
        // no empty slot.
        for(int c=0; c<16; c++) {
            if(cards[c] == null) return true;
        }
        return false;
    }

    @Override
    protected void applyMove(GameSession.Move move, boolean undo) {
        // contract: doMove places the card, undoMove returns it to drawnCard
        if(undo) {
            // The cast means only BlackjackGame.Move instances may be passed; any other subclass
            // throws ClassCastException.
            undoMove((Move)move);
        } else {
            doMove((Move)move);
        }
    }

    @Override
    public String toString() {
        if(cards == null) return "";

        String card = drawnCard != null ? drawnCard.toString(): "";
        String sboard = DeckUtils.formatCards(cards);

        // The field order here must match the token indexes read in parseState, and the record
        // ends with a trailing separator.
        String serial = "SolBlackJackDiamond.1|"+deckType.getLabel(winningDealId)+"|"+state+"|"+elapsedSeconds+"|"+actionCount+"|"+score+"|"+deck.toString()+"|"+sboard+"|"+card+"|"+serializeMoves()+"|";
        return StringUtils.withChecksum(serial);
    }

    @Override
    public int parseState(String token) {
        // Resetting first makes every early return leave a cleared session. A blank token returns
        // 0 with cards still null.
        reset();

        if(StringUtils.isBlank(token)) return 0;

        // verify and strip the checksum
        String tail = StringUtils.stripChecksum(token);
        // Error codes: -1 bad checksum, -2 unsplittable fields, -3 wrong signature, -99 any parse
        // exception.
        if(tail == null) return -1;
        // split into fields
        String[] tokens = StringUtils.splitPadded(tail, '|', 10);
        if (tokens == null) return -2;

        deck = new CardList();
        cards = new Card[20];

        // no moves yet
        moves = new ArrayList();
        moveIndex = 0;

        String sboard;
        String drawnText;
        String smoves;

        try {
            // check signature match
            if (!tokens[0].equals("SolBlackJackDiamond.1")) return -3;
            // create game state from serialized snapshot
            deckType = parseDeckType(tokens[1]);
            state = Integer.parseInt(tokens[2]);
            elapsedSeconds = Float.parseFloat(tokens[3]);
            actionCount = Integer.parseInt(tokens[4]);
            score = Integer.parseInt(tokens[5]);
            deck.parseList(tokens[6]);
            sboard = tokens[7];
            drawnText = tokens[8];
            smoves = tokens[9];

            // create cards from tokens
            if(!StringUtils.isBlank(sboard)) {
                DeckUtils.parseCards(sboard, cards);
            }
            if(!StringUtils.isBlank(drawnText)) {
                drawnCard = new Card(drawnText);
            }
            if(!StringUtils.isBlank(smoves)) {
                // undo-redo moves
                loadMoves(smoves);
            }
        } catch (Exception e) {
            // Any exception, such as a bad number or card text, discards the partly loaded fields
            // before returning.
            reset();
            return -99;
        }
        return 0;
    }

    // find column index of the given card index
    public int findColumn(int index) {
        // Linear search over the slot table, e.g. slot 9 is found in columns[1] = {0,4,9,13} and
        // gives 1.
        for (int c = 0; c < columns.length; c++) {
            for (int m = 0; m < columns[c].length; m++) {
                if(columns[c][m] == index) return c;
            }
        }
        // not found
        return -1;
    }

    // find row index of the given card index
    public int findRow(int index) {
        for (int r = 0; r < rows.length; r++) {
            for (int m = 0; m < rows[r].length; m++) {
                if(rows[r][m] == index) return r;
            }
        }
        // not found
        return -1;
    }

    // row, column, total
    public static class Score {
        /**
         * The totals are package-private and filled only by scoreBoard: four row entries and five
         * column entries, in table order.
         */
        int total = 0;
        int[] rowScores = new int[]{0, 0, 0, 0};
        int[] columnScores = new int[]{0, 0, 0, 0, 0};
    }

    /**
     * Each full row or column is scored as a hand and converted by toPoints. Incomplete lines
     * record 0, e.g. a full row with hand value 18 records 8 points.
     */
    public Score scoreBoard() {
        Score score = new Score();
        // rows
        for(int r=0; r<rows.length; r++) {
            int total = 0;
            if(isRowFull(r)) {
                Card[] hand = new Card[rows[r].length];
                for(int k=0; k<rows[r].length; k++) hand[k] = cards[rows[r][k]];
                int actualScore = HandScorer.score(hand);
                total = toPoints(actualScore);
            }
            score.rowScores[r] = total;
            // Only positive points are added; a non-positive value is kept in the per-line entry
            // but never reduces the total.
            if(total > 0) score.total += total;
        }
        // columns
        for(int r=0; r<columns.length; r++) {
            int total = 0;
            if(isColumnFull(r)) {
                Card[] hand = new Card[columns[r].length];
                for(int k=0; k<columns[r].length; k++) {
                    hand[k] = cards[columns[r][k]];
                }
                int actualScore = HandScorer.score(hand);
                total = toPoints(actualScore);
            }
            score.columnScores[r] = total;
            if(total > 0) score.total += total;
        }

        return score;
    }
    // true if no more free cards in the column
    public boolean isColumnFull(int r) {
        // r must be a valid column index and cards must be non-null, or an exception is thrown.
        for(int k=0; k<columns[r].length; k++) {
            if(cards[columns[r][k]] == null) return false;
        }
        return true;
    }
    // true if no more free cards in the row
    public boolean isRowFull(int r) {
        for(int k=0; k<rows[r].length; k++) {
            if(cards[rows[r][k]] == null) return false;
        }
        return true;
    }
    // check if place is free
    public boolean canPlaceAt(Card card, int dslot) {
        // position must be inside the board and empty
        return dslot >= 0 && dslot < cards.length && cards[dslot] == null;
    }
    @Override
    public void reset() {
        super.reset();
        cards = null;
        drawnCard = null;
    }
    
    @Override
    public void startGame(Settings settings, Random random) {
        super.startGame(settings, random);

        cards = new Card[20];

        // draw the first card
        drawnCard = deck.takeLast(false);

        setReady();
    }
    @Override
    protected GameSession.Move decodeMove(String serial) {
        Move move = new Move(serial);
        // Moves without a card or with a negative slot (including unparsable text) decode to null.
        return move.card == null || move.slot < 0 ? null : move;
    }

    public static class Move extends GameSession.Move {
        Score score;
        Card card;
        int slot;

        public Move(Card card, int slot) {
            super();
            reset();
            this.card = new Card(card);
            this.slot = slot;
        }

        private void reset() {
            this.slot = -1;
            this.card = null;
            this.score = null;
        }

        public Move(String serial) {
            super();
            parse(serial);
        }

        public int parse(String serial) {
            reset();
            // The expected format is "slot,card". A blank card field leaves card null, and a bad
            // slot number resets the move and returns -1.
            String[] tokens = StringUtils.splitPadded(serial, ',', 2);
            if(tokens == null || tokens.length != 2) return -1;
            try {
                slot = Integer.parseInt(tokens[0]);
                if(!StringUtils.isBlank(tokens[1])) card = new Card(tokens[1]);
                return 0;
            } catch (Exception ex) {
                reset();
                return -1;
            }
        }

        @Override
        public String toString() {
            // Produces the same "slot,card" form that parse reads back.
            return ""+slot+","+(card != null ? card.toString() : "");
        }
    }

    private int toPoints(int score) {
        // Positive hand values map as 100 to 25, 21 to 20, and 15..20 to value minus 10 (e.g. 17
        // gives 7). Other positive values give 0, and non-positive values pass through unchanged.
        return score > 0 ? (score == 100 ? 25 : (score == 21 ? 20 : (score >= 15 && score <= 20 ? score-10 : 0))) : score;
    }

    @Override
    public int getGameId() {
        return 27;
    }
}
