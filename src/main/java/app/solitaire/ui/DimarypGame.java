/*
 * Holds the rules and state of a pyramid solitaire in which 28 slots fill row by row from a dealt
 * first row, each new card resting on two filled slots and forming valid sets with its neighbours.
 * startGame or parseState must run first, since they build the slots, reserve and deck that every
 * other method reads. A move takes the top card or the reserve's last card and puts it on a slot,
 * or sends the top card to the reserve; doMove applies it, undoMove reverses it, and both keep the
 * score in step. canPlaceAt checks legality through neighbourPairs and neighbourTriples, and
 * toString and parseState round-trip the full state as one checksummed line split by '|'.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckUtils;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Solitaire with 28 slots in rows of 7 down to 1; a card goes between two filled slots of the previous row.
 */
public class DimarypGame extends GameSession {

    // Move code: the card comes from the top card
    private static final int MOVE_CYCLE = 90;

    // Move code: the reserve pile, as source (kind) or as target (index)
    private static final int MOVE_RESERVE = 91;

    // For each slot, the two slots of the previous row that must hold cards first
    public static final int[][] neighbourPairs
            = new int[][]{
            {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
            {-1, -1}, {-1, -1}, {-1, -1},
            {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6},
            {7, 8}, {8, 9}, {9, 10}, {10, 11}, {11, 12},
            {13, 14}, {14, 15}, {15, 16}, {16, 17},
            {18, 19}, {19, 20}, {20, 21},
            {22, 23}, {23, 24},
            {25, 26}
    };

    // For each slot, pairs of slots that must each form a valid set with the placed card
    public static final int[][] neighbourTriples
            = new int[][]{
            {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
            {-1, -1}, {-1, -1}, {-1, -1},
            {0, 1, 1, 8}, {1, 2, 1, 7, 2, 9}, {2, 3, 2, 8, 3, 10},
            {3, 4, 3, 9, 4, 11}, {4, 5, 4, 10, 5, 12}, {5, 6, 5, 11},
            {7, 8, 8, 14}, {8, 9, 8, 13, 9, 15}, {9, 10, 9, 14, 10, 16},
            {10, 11, 10, 15, 11, 17}, {11, 12, 11, 16},
            {13, 14, 14, 19}, {14, 15, 14, 18, 15, 20},
            {15, 16, 15, 19, 16, 21}, {16, 17, 16, 20},
            {18, 19, 19, 23}, {19, 20, 19, 22, 20, 24},
            {20, 21, 20, 23}, {22, 23, 23, 26},
            {23, 24, 23, 25}, {25, 26}
    };

    /**
     * A recorded move. kind is the source (MOVE_CYCLE or MOVE_RESERVE) and index is the target,
     * either a slot 0–27 or MOVE_RESERVE. Its text form is "kind,index,card", written by toString
     * and read by parse.
     */
    public static class Move extends GameSession.Move {

        /**
         * Source of the move. parse and clearFields use -1 for unset, and decodeMove refuses that
         * value.
         */
        int kind;

        /**
         * Target: a slot index 0–27, or MOVE_RESERVE to add the card to the reserve.
         */
        int index;

        /**
         * The card being moved; undoMove uses it to restore the top card or the reserve when the
         * move is taken back.
         */
        Card card;

        /**
         * Puts every field in the unset state, so a failed parse never leaves half-read values
         * behind.
         */
        private void clearFields() {
            kind = -1;
            index = -1;
            card = null;
        }

        /**
         * @param card  card that is moved
         * @param kind  source of the card: MOVE_CYCLE or MOVE_RESERVE
         * @param index target slot or MOVE_RESERVE
         */
        public Move(Card card, int kind, int index) {
            clearFields();
            this.card = new Card(card);
            this.kind = kind;
            this.index = index;
        }

        /**
         * The result of parse is dropped here. A bad line simply leaves kind and index at -1,
         * which decodeMove turns into null.
         */
        public Move(String line) {
            parse(line);
        }

        /**
         * Returns 0 on success and -1 when there are not three fields or a number or card fails to
         * parse. On failure every field is back at -1 or null. A blank third field leaves card
         * null, and decodeMove then rejects the move.
         */
        public int parse(String line) {
            clearFields();

            // Exactly three comma fields are required; any other count fails before anything is
            // read.
            String[] parts = StringUtils.splitPadded(line, ',', 3);
            if (parts == null || parts.length != 3) {
                return -1;
            }

            try {
                kind = Integer.parseInt(parts[0]);
                index = Integer.parseInt(parts[1]);
                // A blank card field is not an error at this stage; the move parses with card left
                // null.
                if (!StringUtils.isBlank(parts[2])) {
                    card = new Card(parts[2]);
                }
            } catch (Exception ex) {
                clearFields();
                return -1;
            }
            return 0;
        }

        @Override
        public String toString() {
            // The leading empty string turns the sum into text. A cycle onto slot 8 gives "90,8,"
            // followed by the card's text, which parse reads back field for field.
            return "" + kind + "," + index +
                    "," + (card != null ? card.toString() : "");
        }
    }

    /**
     * Board of 28 slots indexed like the neighbour tables. A null entry marks an empty slot, and a
     * null array means no game is loaded.
     */
    public Card[] slots;

    // Keep current top card separate from the deck
    public Card topCard;

    // Reserve pile; its last card can be placed
    public CardList reserve;

    @Override
    protected GameSession.Move decodeMove(String line) {
        Move move = new Move(line);
        // Only moves that carry a card and have non-negative codes are replayed; any other line
        // yields null.
        if (move.card != null && move.kind >= 0 && move.index >= 0) {
            return move;
        }
        return null;
    }

    /**
     * The session chooses the direction: undo runs undoMove, otherwise doMove, and each casts the
     * move to DimarypGame.Move.
     */
    @Override
    protected void applyMove(GameSession.Move move, boolean undo) {
        if (undo) {
            undoMove(move);
        } else {
            doMove(move);
        }
    }

    private final int sizeLimit;

    /**
     * Only sizeLimit is set here; slots, reserve and topCard stay null until startGame or
     * parseState runs.
     */
    public DimarypGame() {
        sizeLimit = 10;
    }

    @Override
    public int parseState(String data) {
        // Resetting first means blank data returns 0 with no game loaded.
        reset();

        if (StringUtils.isBlank(data)) {
            return 0;
        }

        // Return codes: -1 checksum, -2 field split, -3 header, -99 any later parse error.
        data = StringUtils.stripChecksum(data);
        if (data == null) {
            return -1;
        }

        String[] parts = StringUtils.splitPadded(data, '|', 11);
        if (parts == null) {
            return -2;
        }

        // Fresh containers are built before parsing, so no pieces of the previous game survive
        // into this one.
        deck = new CardList();
        // 28 entries to match both neighbour tables. Entries the slots field does not fill stay
        // null, meaning empty.
        slots = new Card[28];
        reserve = new CardList();
        moves = new ArrayList<>();
        moveIndex = 0;

        try {
            // The field order must match toString: header, deck type, state, seconds, actions, score,
            // deck, slots, top card, reserve, moves.
            if (!parts[0].equals(HEADER)) {
                reset();
                return -3;
            }

            // Any bad number or deck label from here on throws into the catch below and yields
            // -99.
            deckType = parseDeckType(parts[1]);
            state = Integer.parseInt(parts[2]);
            elapsedSeconds = Float.parseFloat(parts[3]);
            actionCount = Integer.parseInt(parts[4]);
            score = Integer.parseInt(parts[5]);
            deck.parseList(parts[6]);
            String slotsLine = parts[7];
            String topCardLine = parts[8];
            reserve.parseList(parts[9]);
            String movesLine = parts[10];

            if (!StringUtils.isBlank(slotsLine)) {
                DeckUtils.parseCards(slotsLine, slots);
            }
            if (!StringUtils.isBlank(topCardLine)) {
                // A blank field leaves topCard null, the same state doMove leaves when the deck
                // runs out.
                topCard = new Card(topCardLine);
            }
            if (!StringUtils.isBlank(movesLine)) {
                // The move history is read last, after every other field has parsed.
                loadMoves(movesLine);
            }

            return 0;
        } catch (Exception ex) {
            // A failure part way through discards the partial game, leaving slots, topCard and
            // reserve null.
            reset();
            return -99;
        }

    }

    @Override
    public void reset() {
        // super.reset runs first. The three fields are then cleared, and a null slots array is
        // what toString and hasEmptySlot treat as no game.
        super.reset();

        slots = null;
        topCard = null;
        reserve = null;
    }

    @Override
    public void startGame(Settings settings, Random prng) {
        // deck must be non-null once this call returns, since the loop below inserts into it.
        super.startGame(settings, prng);

        // Insert four extra cards at random positions
        for (int rank = 1; rank <= 4; rank++) {

            Card card = new Card(9, rank, true);
            deck.insertRandom(prng, card);
        }

        // The shuffle runs after the extra cards go in, so they are mixed with the rest of the
        // deck.
        deck.shuffle(prng);

        slots = new Card[28];

        // The top card is drawn before the bottom row is dealt.
        topCard = deck.takeLast(false);

        reserve = new CardList();

        // Only the bottom row, slots 0–6, is dealt. The other 21 slots stay null until moves fill
        // them.
        for (int i = 0; i < 7; i++) {

            Card card = deck.removeLast();
            card.setRotated(false);
            slots[i] = card;
        }

        // The session is marked ready only after the board, top card and reserve all exist.
        setReady();
    }

    private boolean hasEmptySlot() {
        // With no board loaded this reports false, and hasPlayableMove then reports false too.
        if (slots == null) {
            return false;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when each card shares rank or suit with at least one of the other two. Both directions
     * are tested because isSameRankOrSuit is asked in each order.
     */
    private boolean areMutuallyLinked(Card card1, Card card2, Card card3) {
        // The expression is false when some card matches neither of the other two. For example,
        // with two hearts and a third card that shares neither suit nor rank with them, the third
        // card fails both of its tests and the result is false.
        return !(!deckType.isSameRankOrSuit(card1, card2) && !deckType.isSameRankOrSuit(card1, card3)
                || !deckType.isSameRankOrSuit(card2, card1) && !deckType.isSameRankOrSuit(card2, card3)
                || !deckType.isSameRankOrSuit(card3, card1) && !deckType.isSameRankOrSuit(card3, card2));
    }

    /**
     * Slots 0–6 have the pair {-1, -1}, so they never accept a card. For slot 8 the supports are 1
     * and 2, and the card must fit the pairs (1,2), (1,7) and (2,9).
     */
    public boolean canPlaceAt(Card settableCard, int index) {
        // Bounds are checked against all three arrays, so an index past any of them returns false
        // instead of throwing.
        if (settableCard == null || settableCard.isEmpty() || index < 0
                || index >= slots.length || index >= neighbourTriples.length || index >= neighbourPairs.length) {
            return false;
        }

        // Can only place into an empty slot whose two supporting slots hold cards
        if (slots[index] != null) {
            return false;
        }

        int card1Index = neighbourPairs[index][0];
        int card2Index = neighbourPairs[index][1];

        // Slots 0–6 stop here because their pair is {-1, -1}. Slot 7 needs cards in slots 0 and 1.
        if (card1Index < 0 || card1Index >= slots.length || card2Index < 0 || card2Index >= slots.length
                || slots[card1Index] == null || slots[card2Index] == null || slots[card1Index].isEmpty()
                || slots[card2Index].isEmpty()) {
            return false;
        }

        int[] triples = neighbourTriples[index];
        // The array holds index pairs, so it is read two entries at a time.
        int length = triples.length / 2;

        // Every listed pair must pass. One failing pair rejects the card, while a pair that
        // includes an empty slot passes by default.
        for (int i = 0; i < length; i++) {
            if (!isValidPair(settableCard, triples[i * 2], triples[i * 2 + 1])) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidPair(Card settableCard, int index1, int index2) {
        // An out-of-range index fails the pair, which in turn makes canPlaceAt reject the card.
        if (index1 < 0 || index1 >= slots.length || index2 < 0 || index2 >= slots.length) {
            return false;
        }
        if (slots[index1] == null || slots[index2] == null
                || slots[index1].isEmpty() || slots[index2].isEmpty()) {
            return true;  // a missing neighbour places no requirement
        }

        // The first test that passes accepts the card: same suit, then same rank, then run, then
        // mutual links.
        Card[] array = new Card[]{settableCard, slots[index1], slots[index2]};

        // For example, a card with the same suit as both neighbours passes here whatever its rank.
        if (deckType.allSameSuit(array)) {
            return true;
        }
        if (deckType.allSameRank(array)) {
            return true;
        }
        if (deckType.isRun(array)) {
            return true;
        }
        // This last test is the loosest: each of the three cards only needs to share rank or suit
        // with one of the others.
        if (areMutuallyLinked(array[0], array[1], array[2])) {
            return true;
        }
        return false;
    }

    private boolean hasPlayableMove() {
        // A full board has no move. While the deck holds cards there is always a move, since the
        // top card can still be cycled.
        if (!hasEmptySlot()) {
            return false;
        }
        if (deck.size() >= 1) {
            return true;
        }
        Card card = topCard;
        // Only the reserve's last card can be placed, so it is the only reserve card checked.
        // canPlaceAt returns false for a null card, which covers an empty reserve and a missing
        // top card.
        Card reserveCard = reserve != null && reserve.size() >= 1 ? reserve.peekLast() : null;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null && (canPlaceAt(card, i) || canPlaceAt(reserveCard, i))) {
                return true;
            }
        }
        return false;
    }

    private void doMove(GameSession.Move baseMove) {
        // The cast assumes every move reaching here came from decodeMove or the Move constructor.
        Move move = (Move) baseMove;
        if (move.card != null) {
            // Placing on a slot scores 1. Moving to the reserve scores nothing.
            if (move.index >= 0 && move.index < slots.length) {
                // A slot target earns a point. Any other index except MOVE_RESERVE changes no
                // pile, but the source is still consumed below.
                slots[move.index] = new Card(move.card);
                addScore(1);
            } else if (move.index == MOVE_RESERVE) {
                reserve.add(new Card(move.card));
            }

            // The source is consumed after the target is filled. Cycling draws the next top card,
            // or leaves none when the deck is empty.
            if (move.kind == MOVE_CYCLE) {
                topCard = null;
                if (deck.size() > 0) {
                    topCard = deck.takeLast(false);
                }
            } else if (move.kind == MOVE_RESERVE) {
                // Taking from the reserve removes its last card, the one this move placed.
                reserve.removeLast();
            }
        }

        // The win check runs first because a full board also has no playable move. Checked the
        // other way round, a full board would end as a loss.
        if (!isFinished() && !hasEmptySlot()) {
            // Filling all 28 slots adds 10 on top of one point per placement, so a game from a
            // fresh deal ends with 21 placement points plus 10.
            addScore(10);
            end(true);
        }
        if (!isFinished() && !hasPlayableMove()) {
            end(false);
        }
    }

    /**
     * Does not check legal moves
     */
    private void undoMove(GameSession.Move baseMove) {
        // This reverses doMove in the opposite order: the target is cleared, then the source is
        // restored. A slot target takes back its 1 point.
        Move move = (Move) baseMove;
        // A move with no card changes nothing on undo, mirroring doMove.
        if (move.card != null) {
            if (move.index >= 0 && move.index < slots.length) {
                slots[move.index] = null;
                addScore(-1);
            } else if (move.index == MOVE_RESERVE) {
                reserve.removeLast();
            }

            if (move.kind == MOVE_CYCLE) {
                // The current top card goes back on the end of the deck, and the moved card
                // becomes the top card again.
                if (topCard != null) {
                    // The current top card goes back to the end of the deck, the end doMove draws
                    // the next top card from.
                    deck.add(new Card(topCard, true));
                }
                topCard = new Card(move.card);
            } else if (move.kind == MOVE_RESERVE) {
                // A card that came from the reserve is appended again, so it is once more the
                // reserve's last card.
                reserve.add(new Card(move.card));
            }
        }
    }

    @Override
    public String toString() {
        // When no game is loaded, this serializes to an empty string.
        if (slots == null) {
            return "";
        }

        String topCardString = topCard != null ? topCard.toString() : "";
        // Empty slots are written by DeckUtils.formatCards and read back by DeckUtils.parseCards
        // in parseState.
        String slotsLine = DeckUtils.formatCards(slots);
        // The fields are in the order parseState reads them, and the checksum covers the whole
        // line.
        String result = HEADER + "|" + deckType.getLabel(winningDealId) + "|" + state
                + "|" + elapsedSeconds + "|" + actionCount + "|" + score
                + "|" + deck.toString() + "|" + slotsLine
                + "|" + topCardString + "|" + reserve.toString()
                + "|" + serializeMoves() + "|";

        // withChecksum pairs with stripChecksum in parseState, which returns -1 when the check
        // fails.
        return StringUtils.withChecksum(result);
    }

    @Override
    public int getGameId() {
        return 37;
    }
    /**
     * parseState rejects any text whose first field differs from this header, returning -3.
     */
    private static final String HEADER = "SolDimaryp.1";
}
