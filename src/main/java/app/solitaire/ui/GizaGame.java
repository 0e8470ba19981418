package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

// Giza
// 1. You can match a pair (two cards that add to 10) anywhere in the pyramid (if not covered)
// 2. A card worth 10 by itself can be removed anywhere in the pyramid (if not covered)

public class GizaGame extends GameSession {

    /**
     * Forty slots in pyramid order, addressed by 1-based index. A slot's cover indices always
     * point to later slots, so row 5 (31..40) and row 0 (1..3) have no covers and are always
     * exposed.
     */
    private Slot[] slots;
    private final int PAIR_TARGET = 10;

    /**
     * Its size must not exceed 40: hasMove collects exposed indices into a 40-entry array.
     */
    public CardList board;     // board cards; slot index (1..40) is the board card index + 1

    //-----------------------------------------------------------------------------------------
    // Constructor & Info
    //-----------------------------------------------------------------------------------------

    public GizaGame() {
        super();
        slots = new Slot[] {
                // Row 0
                new Slot(4, 0), new Slot(5, 0), new Slot(6, 0),
                // Row 1
                new Slot(1.5f, 1, 6, 7), new Slot(8.5f, 1, 9, 10),
                // Row 2
                new Slot(1, 2, 11, 12), new Slot(2, 2, 12, 13), new Slot(5, 2, 14, 15),
                new Slot(8, 2, 16, 17), new Slot(9, 2, 17, 18),
                // Row 3
                new Slot(0.5f, 3, 19, 20), new Slot(1.5f, 3, 20, 21), new Slot(2.5f, 3, 21, 22),
                new Slot(4.5f, 3, 23, 24), new Slot(5.5f, 3, 24, 25),
                new Slot(7.5f, 3, 26, 27), new Slot(8.5f, 3, 27, 28), new Slot(9.5f, 3, 28, 29),
                // Row 4
                new Slot(0, 4, 30), new Slot(1, 4, 31), new Slot(2, 4, 32),
                new Slot(3, 4, 33), new Slot(4, 4, 34),
                new Slot(5, 4, 35), new Slot(6, 4, 36), new Slot(7, 4, 37),
                new Slot(8, 4, 38), new Slot(9, 4, 39), new Slot(10, 4, 40),
                // Row 5
                new Slot(0, 5), new Slot(1, 5), new Slot(2, 5), new Slot(3, 5), new Slot(4, 5),
                new Slot(5, 5), new Slot(6, 5), new Slot(7, 5), new Slot(8, 5), new Slot(9, 5), new Slot(10, 5),
        };
    }

    @Override
    public int getGameId() {
        return 19;
    }

    //-----------------------------------------------------------------------------------------
    // Game Logic
    //-----------------------------------------------------------------------------------------

    //--- Move validation and execution ------------

    // Check if there is any possible move
    private boolean hasMove() {
        // One entry per slot; holds the 1-based indices of non-empty, uncovered cards.
        int[] exposed = new int[40];
        int count = 0;
        for (int i = 0; i < board.size(); i++) {
            if (board.get(i).isEmpty()) continue;
            if (isExposed(i+1)) {
                exposed[count] = i+1;
                count++;
            }
        }
        if (count > 0) {
            boolean found = false;
            for (int a = 0; a < count && !found; a++) {
                int ia = exposed[a];
                // Passing -1 as the second index asks whether this card alone is worth 10.
                if (canPair(ia, -1)) found = true;
                else {
                    // Only pairs of exposed cards are tried; each unordered pair is tested once.
                    for (int b = a+1; b < count && !found; b++) {
                        int ib = exposed[b];
                        if (canPair(ia, ib)) found = true;
                    } // end for b
                } // end else
            } // end for a
            return found;
        }
        return false;
    }

    // Execute move on board (also updates the score)
    // - Moves should be valid (non-null)
    private void doMove(Move move) {
        // Cards to remove
        if (move.firstPeg != null) {
            // A non-positive index means no board card to clear, but the card still scores.
            if (move.firstIndex > 0)
                board.get(move.firstIndex-1).clear();
            addScore(1);  // Add score for cleared card
            if (move.secondPeg != null) {
                if (move.secondIndex > 0)
                    board.get(move.secondIndex-1).clear();
                addScore(1);  // Add score for cleared card
            }
            // Clearing every card earns PAIR_TARGET (10) extra and ends the game as won.
            if (isCleared()) {   // Add score for clearing entire pyramid
                addScore(PAIR_TARGET);
                end(true);
            }
        }
        // End the game if no move is left
        if (!isFinished() && !hasMove())
            end(false);
    }

    // Undo move on board (also decreases score)
    // - Move should contain a card, slot card
    private void undoMove(Move move) {
        // A card is restored only if both its index and its saved copy are present; each restore
        // takes back 1 point.
        if (move.firstIndex > 0 && move.firstPeg != null) {
            addScore(-1);
            board.get(move.firstIndex-1).copyFrom(move.firstPeg);
        }
        if (move.secondIndex > 0 && move.secondPeg != null) {
            addScore(-1);
            board.get(move.secondIndex-1).copyFrom(move.secondPeg);
        }
    }

    // Check if the board is clear
    private boolean isCleared() {
        return board.allEmpty();
    }

    @Override
    protected void applyMove(GameSession.Move move, boolean undo) {
        if (undo) undoMove((Move) move);
        else doMove((Move) move);
    }

    //--- Loading and saving ---------------------------------------------

    @Override
    public int parseState(String string) {
        // Any failure below leaves the session reset. Codes: 0 ok or blank input, -1 bad checksum,
        // -2 wrong field layout, -3 wrong format tag, -99 unparsable field.
        reset();
        if (StringUtils.isBlank(string)) return 0;
        String str = StringUtils.stripChecksum(string);
        if (str == null) return -1;
        // Eight '|' fields, in the same order toString writes them.
        String[] parts = StringUtils.splitPadded(str, '|', 8);
        if (parts == null) return -2;
        deck = new CardList();
        board = new CardList();
        moves = new ArrayList<>();
        moveIndex = 0;
        try {
            if (!parts[0].equals("SolGiza.1")) {
                reset();
                return -3;
            }
            // Metadata
            deckType = parseDeckType(parts[1]);
            state = Integer.parseInt(parts[2]);
            elapsedSeconds = Float.parseFloat(parts[3]);
            actionCount = Integer.parseInt(parts[4]);
            score = Integer.parseInt(parts[5]);
            // Cards on board
            board.parseList(parts[6]);
            String movestr = parts[7];
            if (!StringUtils.isBlank(movestr))
                loadMoves(movestr);
            return 0;
        }
        catch(Exception ex) {
            reset();
            return -99;
        }
    }

    @Override
    public String toString() {
        // After reset() there is no board, so the state serializes as an empty string.
        if (board == null) return "";
        return StringUtils.withChecksum(
                "SolGiza.1|" +
                deckType.getLabel(winningDealId) + "|" +
                state + "|" + elapsedSeconds + "|" + actionCount + "|" + score + "|" +
                board + "|" + serializeMoves() + "|"
        );
    }

    //--- Helpers --------------------------------------------------------

    // Return the slot for the selected index (null if invalid)
    public final Slot slotAt(int index) {
        // Returns null for any index outside 1..40.
        if (index-1 < 0 || index-1 >= slots.length) return null;
        return slots[index-1];
    }

    // Check if a slot is exposed
    // - index: the 1-based slot index to check (location of card to move/remove)
    public boolean isExposed(int index) {
        // Out-of-range indices count as not exposed.
        if (index-1 < 0 || index-1 >= slots.length) return false;
        int cov1 = slots[index-1].coverA;  // The 1-based index of the slot above that covers this slot
        int cov2 = slots[index-1].coverB;  // The 1-based index of the second slot that covers this slot
        // coverB is only consulted when coverA is set; with both set, both covering cards must be
        // gone.
        if (cov1 > 0 && cov2 > 0)
            return board.get(cov1-1).isEmpty() && board.get(cov2-1).isEmpty();
        else if (cov1 > 0)
            return board.get(cov1-1).isEmpty();
        return true;
    }

    public boolean canPair(int firstIndex, int secondIndex) {
        // -1 marks "no card"; at least one side must name a card.
        if (firstIndex == -1 && secondIndex == -1) return false;
        Card a = (firstIndex >= 1 && firstIndex <= board.size() ? board.get(firstIndex-1) : null);
        Card b = (secondIndex >= 1 && secondIndex <= board.size() ? board.get(secondIndex-1) : null);
        if (a != null || b != null) {
            // A single card of value 10 can be removed alone, in either argument position.
            if (cardValue(a) == 10 && b == null || cardValue(b) == 10 && a == null)
                return true;
            // Two cards match when their values sum to 10, e.g. 3 + 7.
            if (a != null && b != null && cardValue(a) + cardValue(b) == PAIR_TARGET)
                return true;
        }
        return false;
    }

    public int cardValue(Card c) {
        // Missing and empty cards are worth 0.
        if (c == null || c.isEmpty()) return 0;
        // For 40 and 48 card decks, K, Q and J count as 10, 9 and 8
        int deckCards = deckType.getMaxRank() * 4;
        // In a 40- or 48-card deck, rank 12 scores 10, 11 scores 9 and 10 scores 8. In other deck
        // sizes the rank is the value.
        if (deckCards == 40 || deckCards == 48) {
            if (c.rank == 12) return 10;  // K = 10
            else if (c.rank == 11) return 9;   // Q = 9
            else if (c.rank == 10) return 8;   // J = 8
            else return c.rank;
        }
        else {
            return c.rank;
        }
    }

    //---------------------------------------------------------------------
    // Game Flow
    //---------------------------------------------------------------------

    @Override
    public void reset() {
        super.reset();
        board = null;
    }

    @Override
    public void startGame(Settings settings, Random rand) {
        super.startGame(settings, rand);
        // Remove some cards in the deck so we have enough for the board
        int deckCards = deckType.getMaxRank() * 4;
        // Both branches leave 40 cards, one per slot: 48 minus four 8s and four 9s, or 52 minus
        // twelve cards of ranks 11-13. A 40-card deck is used whole.
        if (deckCards == 48) {
            // Remove 8s and 9s
            deck.removeByRank(8);
            deck.removeByRank(9);
        }
        else if (deckCards == 52) {
            // Remove J, Q and K
            deck.removeByRank(11);
            deck.removeByRank(12);
            deck.removeByRank(13);
        }
        // Now load cards into the pyramid (1 card each)
        board = new CardList();
        // The size is read once up front, because removeLast shrinks the deck on every pass; the
        // whole deck ends up on the board.
        int countStart = deck.size();
        for (int i = 0; i < countStart; i++) {
            Card c = deck.removeLast();
            c.setRotated(false);
            board.add(c);
        }
        setReady();
    }

    //--------------------------------------------------------------------------------
    // Inner Class - Move
    //--------------------------------------------------------------------------------

    public static class Move extends GameSession.Move
    {
        /**
         * Index -1 means "no card"; the peg cards are the removed cards kept so undo can restore
         * them.
         */
        int firstIndex, secondIndex;
        Card firstPeg, secondPeg;

        // Initialize empty -> invalid
        void reset() {
            firstIndex = -1;
            secondIndex = -1;
            firstPeg = null;
            secondPeg = null;
        }

        // Constructors
        public Move(String str) { parse(str); }
        public Move(int iA, Card cA, int iB, Card cB)
        {
            reset();
            this.firstIndex = iA;
            this.secondIndex = iB;
            this.firstPeg = cA;
            this.secondPeg = cB;
        }

        // Format: firstIndex,secondIndex,firstPegCard,secondPegCard
        public int parse(String str) {
            reset();
            String[] parts = StringUtils.splitPadded(str, ',', 4);
            // Both indices must be present; either card field may be blank, giving a null peg.
            if (parts == null || parts.length != 4) return -1;
            try {
                firstIndex = Integer.parseInt(parts[0]);
                secondIndex = Integer.parseInt(parts[1]);
                if (!StringUtils.isBlank(parts[2])) firstPeg = new Card(parts[2]);
                if (!StringUtils.isBlank(parts[3])) secondPeg = new Card(parts[3]);
                return 0;
            }
            catch(Exception ex) { reset(); return -1; }
        }
        
        @Override
        public String toString() {
            // A null peg is written as an empty field so parse sees four fields again.
            return "" + firstIndex + "," + secondIndex + "," +
                (firstPeg != null ? firstPeg.toString() : "") + "," +
                (secondPeg != null ? secondPeg.toString() : "");
        }
    }

    @Override
    protected GameSession.Move decodeMove(String data) {
        return new Move(data);
    }

    //--------------------------------------------------------------------------------
    // Slots
    //--------------------------------------------------------------------------------

    public static class Slot
    {
        float posX, posY;
        /**
         * 0 means not covered. coverB is used only together with coverA.
         */
        int coverA;  // 1-based index of card that covers this one
        int coverB;

        Slot(float X, float Y) {
            this.posX = X;
            this.posY = Y;
            this.coverA = 0;  // no card up top
            this.coverB = 0;
        }
        Slot(float X, float Y, int cov1) {
            this.posX = X;
            this.posY = Y;
            this.coverA = cov1;
            this.coverB = 0;
        }
        Slot(float X, float Y, int cov1, int cov2) {
            this.posX = X;
            this.posY = Y;
            this.coverA = cov1;
            this.coverB = cov2;
        }
    }

}
