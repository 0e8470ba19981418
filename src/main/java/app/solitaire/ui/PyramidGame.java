package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

/**
 * Pyramid — rules.
 */
public class PyramidGame extends GameSession {
    private final boolean extended;
    private final int limit = 10;
    /**
     * Index of the first card of each row in the 0-based pyramid list; row r holds r+1 cards.
     * Example: row 2 spans indices 3–5.
     */
    private final static int[] ROW_OFFSETS = new int[]{ 0, 1, 3, 6, 10, 15, 21 };
    public CardList pyramid;
    public CardList waste;


    /**
     * Create a new Pyramid game. The extended variant uses 28 pyramid cards and 13- pair totals.
     */
    public PyramidGame(final boolean newExtended) {
        extended = newExtended;
    }

    /**
     * Checks whether any move is still available.
     *
     * @returns true if any move is available, false otherwise.
     */
    private boolean hasAvailableMove() {
        // Any stock card left means a draw is always possible.
        if (deck.size() > 0) {
            return true;
        }

        // Holds 0 for the waste top plus the 1-based position of every uncovered pyramid card.
        int[] available = new int[52];
        int count = 0;

        if (waste.size() > 0) {
            available[count++] = 0;
        }

        for (int i = 0; i < pyramid.size(); i++) {
            if (pyramid.get(i).isEmpty()) {
                continue;
            }

            int position = i + 1;
            if (!isUncovered(getRowOf(position), getColumnOf(position))) {
                continue;
            }

            available[count++] = position;
        }

        if (count > 0) {
            boolean found = false;
            // Each card is tried alone, then against every later entry, so each unordered pair is
            // checked once.
            for (int i = 0; !found && i < count; i++) {
                int index = available[i];
                // Check for a single card that can be removed alone.
                if (canPair(index, -1)) {
                    return true;
                }

                // Check for pair.
                for (int m = i + 1; m < count; m++) {
                    int second = available[m];
                    if (canPair(index, second)) {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        }

        return false;
    }

    private void performMove(final Move baseMove) {
        PyramidMove move = (PyramidMove) baseMove;
        if (move.fromStock) {
            // A draw moves the deck's last card face up onto the waste.
            Card card = deck.removeLast();
            if (card != null) {
                card.setRotated(false);
                waste.add(card);
            }

        }
        else {
            if (move.firstCard != null) {
                int index = move.firstIndex;
                if (index == 0) {
                    waste.removeLast();
                }
                else if (index > 0) {
                    // The pyramid card is cleared in place rather than removed, so other positions
                    // and ROW_OFFSETS stay valid.
                    pyramid.get(index - 1).clear();
                }

                // One point per card removed.
                addScore(1);
                if (move.secondCard != null) {
                    int secondIndex = move.secondIndex;
                    if (secondIndex == 0) {
                        waste.removeLast();
                    }
                    else if (secondIndex > 0) {
                        pyramid.get(secondIndex - 1).clear();
                    }

                    addScore(1);
                }

                // Clearing the pyramid adds a 10-point bonus and ends the game as a win.
                if (isCleared()) {
                    addScore(10);
                    end(true);
                }
            }
        }

        // After any move that does not end the game, no remaining move ends it as a loss. This
        // includes stock draws.
        if (!isFinished() && !hasAvailableMove()) {
            end(false);
        }
    }

    private void revertMove(final Move baseMove) {
        PyramidMove move = (PyramidMove) baseMove;
        if (move.fromStock) {
            // Undoing a draw puts the waste top back on the deck face down.
            Card card = waste.removeLast();
            if (card != null) {
                card.rotated = true;
                deck.add(card);
            }
        }
        else {
            if (move.firstIndex >= 0 && move.firstCard != null) {
                // Each restored card takes back its point and is copied into its slot from the
                // card stored in the move.
                addScore(-1);
                int index = move.firstIndex;
                if (index == 0) {
                    waste.add(move.firstCard);
                }
                else {
                    pyramid.get(index - 1).copyFrom(move.firstCard);
                }
            }

            if (move.secondIndex >= 0 && move.secondCard != null) {
                addScore(-1);
                int index = move.secondIndex;
                if (index == 0) {
                    waste.add(move.secondCard);
                }
                else {
                    pyramid.get(index - 1).copyFrom(move.secondCard);
                }
            }
        }
    }

    private boolean isCleared() {
        if (pyramid.allEmpty()) {
            return true;
        }

        return false;
    }

    private boolean isSlotEmpty(int y, int x) {
        int index = ROW_OFFSETS[y] + x;
        // Positions outside the pyramid count as empty.
        if (index < 0 || index >= pyramid.size()) {
            return true;
        }

        return pyramid.get(index).isEmpty();
    }

    /**
     * Apply or revert a move.
     *
     * @param move
     *            Move.
     * @param undo
     *            true to revert the move, false to apply it.
     */
    @Override
    protected void applyMove(final GameSession.Move move, final boolean undo) {
        if (undo) {
            revertMove(move);
        }
        else {
            performMove(move);
        }
    }

    @Override
    public int parseState(final String state) {
        // Reset first, so an early failure leaves pyramid and waste null and toString returns an
        // empty string.
        reset();

        if (StringUtils.isBlank(state)) {
            return 0;
        }

        String plain = StringUtils.stripChecksum(state);
        if (plain == null) {
            return -1;
        }

        // Split fields.
        String[] records = StringUtils.splitPadded(plain, '|', 10);
        if (records == null) {
            return -2;
        }

        // Reset.
        deck = new CardList();
        pyramid = new CardList();
        waste = new CardList();
        moves = new ArrayList<Move>();
        moveIndex = 0;

        try {
            // [0] Identifier.
            if (!records[0].equals("SolPyramid.1")) {
                reset();
                return -3;
            }

            // [1] Board.
            deckType = parseDeckType(records[1]);

            // [2] Game state.
            this.state = Integer.parseInt(records[2]);

            // [3] Elapsed seconds.
            elapsedSeconds = Float.parseFloat(records[3]);

            // [4] Action count.
            actionCount = Integer.parseInt(records[4]);

            // [5] Score.
            score = Integer.parseInt(records[5]);

            // [6] Cards.
            deck.parseList(records[6]);

            // [7] Pyramid.
            pyramid.parseList(records[7]);

            // [8] Waste.
            waste.parseList(records[8]);

            // [9] Moves are optional.
            String moveData = records[9];
            if (!StringUtils.isBlank(moveData)) {
                loadMoves(moveData);
            }

            return 0;
        } catch (Exception e) {
            // On any parse error the partially loaded state is discarded and -99 is returned.
            reset();
            return -99;
        }
    }

    /**
     * Pyramid only
     *
     * @param position
     *            One- based position.
     * @returns the column of a 1- based index.
     */
    public int getColumnOf(int position) {
        int row = getRowOf(position);
        return position - ROW_OFFSETS[row] - 1;
    }

    /**
     * Pyramid only
     *
     * @param position
     *            One- based position.
     * @returns the row of a 1- based index.
     */
    public int getRowOf(int position) {
        // Converts to 0-based. Example: position 5 is index 4, which is first below offset 6 at
        // i=3, so row 2; getColumnOf then gives 5-3-1 = 1.
        position--;
        for (int i = 0; i < getRowCount(); i++) {
            if (position < ROW_OFFSETS[i]) {
                return i - 1;
            }
        }

        // Indices past the last checked offset belong to the last row, such as indices 15–20 in
        // the 6-row pyramid.
        return getRowCount() - 1;
    }

    /**
     * Pyramid only
     *
     * @param y
     *            Row.
     * @param x
     *            Column.
     */
    public boolean isUncovered(int y, int x) {
        // The bottom row is never covered. Otherwise both cards below, at the same column and
        // column+1, must be gone; row 0 needs positions 2 and 3 cleared.
        if (y >= getRowCount() - 1) {
            return true;
        }

        return isSlotEmpty(y + 1, x) && isSlotEmpty(y + 1, x + 1);
    }

    /**
     * Pyramid only
     *
     * @param first
     *            Location of the first card: 0 is the top of the waste pile, a positive value
     *            is a 1- based pyramid position, a negative value is no card.
     * @param second
     *            Location of the second card, in the same form.
     * @returns true if the pair can be matched.
     */
    public boolean canPair(int first, int second) {
        Card firstCard = null;
        if (first < 0) {
            firstCard = null;
        }
        else if (first > 0) {
            firstCard = pyramid.get(first - 1);
        }
        else {
            firstCard = waste.peekLast();
        }

        Card secondCard = null;
        if (second < 0) {
            secondCard = null;
        }
        else if (second > 0) {
            secondCard = pyramid.get(second - 1);
        }
        else {
            secondCard = waste.peekLast();
        }

        if (firstCard == null && secondCard == null) {
            return false;
        }

        // The target is 13 in the extended variant and 10 otherwise. One card matching it is
        // removable alone; otherwise the two values must sum to it, as 3+7 = 10.
        int target = extended ? 13 : 10;
        if (getCardValue(firstCard) == target && secondCard == null) {
            return true;
        }

        if (getCardValue(secondCard) == target && firstCard == null) {
            return true;
        }

        if (firstCard == null || secondCard == null) {
            return false;
        }

        return (getCardValue(firstCard) + getCardValue(secondCard)) == target;
    }

    /**
     * Pyramid only
     *
     * @returns the number of rows in the pyramid.
     */
    public int getRowCount() {
        return extended ? 7 : 6;
    }

    /**
     * Pyramid only
     *
     * @param card
     *            Card.
     * @returns the value of the card, or 0 for no card or an empty one. In the normal variant
     *          with a 40 or 48 card deck, ranks 10, 11 and 12 count as 8, 9 and 10.
     */
    public int getCardValue(final Card card) {
        if (card == null || card.isEmpty()) {
            return 0;
        }

        if (!extended) {
            // This is the deck size. With 48 cards startGame removed ranks 8 and 9, so 10–12 shift
            // down to 8–10.
            int count = deckType.getMaxRank() * 4;
            if (count == 40 || count == 48) {
                if (card.rank == 12) {
                    return 10;
                }
                else if (card.rank == 11) {
                    return 9;
                }
                else if (card.rank == 10) {
                    return 8;
                }
            }
        }

        return card.rank;
    }

    @Override
    public void reset() {
        super.reset();
        pyramid = null;
        waste = null;
    }

    @Override
    public int getGameId() {
        return extended ? 33 : 6;
    }

    /**
     * Starts a new game and deals the pyramid.
     */
    @Override
    public void startGame(final Settings settings, final Random random) {
        super.startGame(settings, random);

        // Remove ranks that the normal variant does not use with this deck size.
        if (!extended) {
            // A 52-card deck drops 11–13, leaving ranks up to 10 for 10-sums.
            int count = deckType.getMaxRank() * 4;
            if (count == 48) {
                deck.removeByRank(8);
                deck.removeByRank(9);
            }
            else if (count == 52) {
                deck.removeByRank(11);
                deck.removeByRank(12);
                deck.removeByRank(13);
            }
        }

        pyramid = new CardList();

        // Fill pyramid.
        int count = extended ? 28 : 21;
        // Deals the deck's last 21 or 28 cards face up, in position order. The deck must still
        // hold that many after the rank removal.
        for (int i = 0; i < count; i++) {
            Card card = deck.removeLast();
            card.setRotated(false);
            pyramid.add(card);
        }

        // Make waste pile.
        waste = new CardList();

        setReady();
    }

    @Override
    public String toString() {
        // Empty before a game is dealt or after reset.
        if (pyramid == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SolPyramid.1");
        sb.append("|");
        sb.append(deckType.getLabel(winningDealId));
        sb.append("|");
        sb.append(state);
        sb.append("|");
        sb.append(elapsedSeconds);
        sb.append("|");
        sb.append(actionCount);
        sb.append("|");
        sb.append(score);
        sb.append("|");
        sb.append(deck.toString());
        sb.append("|");
        sb.append(pyramid.toString());
        sb.append("|");
        sb.append(waste.toString());
        sb.append("|");
        sb.append(serializeMoves());
        sb.append("|");
        return StringUtils.withChecksum(sb.toString());
    }

    @Override
    protected Move decodeMove(final String moveText) {
        return new PyramidMove(moveText);
    }

    /**
     * Represents a move in Pyramid, from when a card in the pyramid or waste pile was used
     * or an extra card was revealed from the deck.
     *
     */
    public static class PyramidMove extends Move {
        int firstIndex;
        int secondIndex;
        Card firstCard;
        Card secondCard;
        boolean fromStock;

        /**
         * Create a blank move. Only used for when from the stock.
         */
        public PyramidMove(final boolean fromStock) {
            reset();
            this.fromStock = fromStock;
        }

        /**
         * An index of -1 and a null card mean no card in that role.
         */
        void reset() {
            fromStock = false;
            firstIndex = -1;
            secondIndex = -1;
            firstCard = null;
            secondCard = null;
        }

        public int parseFields(final String moveText) {
            reset();

            // The fields are: stock flag, first index, second index, first card and second card;
            // blank card fields mean null.
            String[] records = StringUtils.splitPadded(moveText, ',', 5);
            if (records == null || records.length != 5) {
                return -1;
            }

            try {
                int i = 0;
                // Only "1" marks a stock draw; any other number is a pair or single move.
                fromStock = Integer.parseInt(records[i++]) == 1;
                firstIndex = Integer.parseInt(records[i++]);
                secondIndex = Integer.parseInt(records[i++]);
                if (!StringUtils.isBlank(records[i])) {
                    firstCard = new Card(records[i]);
                }
                i++;

                if (!StringUtils.isBlank(records[i])) {
                    secondCard = new Card(records[i]);
                }
                i++;

                return 0;
            } catch (Exception e) {
                // Partially parsed fields are cleared, leaving a blank move.
                reset();
            }

            return -1;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(fromStock ? 1 : 0);
            sb.append(",");
            sb.append(firstIndex);
            sb.append(",");
            sb.append(secondIndex);
            sb.append(",");
            sb.append(firstCard != null ? firstCard.toString() : "");
            sb.append(",");
            sb.append(secondCard != null ? secondCard.toString() : "");
            return sb.toString();
        }

        /**
         * Create the move.
         *
         * @param newFirstIndex
         *            Location of the first card: 0 for the waste pile, else the 1- based
         *            pyramid position.
         * @param newFirstCard
         *            The first card that was used.
         * @param newSecondIndex
         *            Location of the second card when using two cards, in the same form.
         * @param newSecondCard
         *            The second card that was used. Only used when using two cards.
         */
        public PyramidMove(final int newFirstIndex, final Card newFirstCard,
                final int newSecondIndex, final Card newSecondCard) {
            reset();
            firstIndex = newFirstIndex;
            secondIndex = newSecondIndex;
            firstCard = newFirstCard;
            secondCard = newSecondCard;
        }

        public PyramidMove(final String moveText) {
            parseFields(moveText);
        }
    }
}
