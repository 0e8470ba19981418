/*
 * Keeps the state of a solitaire with four tableau columns, and applies, undoes, saves and loads
 * its moves. A Move stores two numbers, count and pile, and has three kinds. A deal moves count
 * cards from the deck to the stock. A count of 0 returns the whole stock to the deck. A count of
 * -1 places the stock's top card on a column. applyMove sends each move forward or back, and only
 * placements change the score or can end the game. toString writes a pipe-separated record with a
 * checksum, and parseState reads the same record back. startGame or parseState must run before the
 * board fields are used, because reset leaves them null.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Rules and saved state for SolGrandma: four tableau columns that are filled from the deck
 * through a stock. Only an ace (rank 1) may start an empty column; any other card needs a top
 * card of the same suit that the board lets it stack on. The game is won once deck and stock
 * are both empty.
 */
public class GrandmaRules extends GameSession {

    private final int limit;

    /**
     * These columns are created by startGame or parseState and are null after reset. They grow
     * only by placements from the stock, and the last element of each is the top card that
     * isLegalPlacement checks against.
     */
    public CardList[] tableau;
    /**
     * Holds the cards dealt from the deck. Only the last element can be placed. It is null after
     * reset, which isWon and isLegalPlacement check for.
     */
    public CardList stock;

    public GrandmaRules() {
        limit = 10;
    }

    // ===== Gameplay =====

    @Override
    protected void applyMove(GameSession.Move move, boolean undo) {
        if (undo) applyUndo((Move) move);
        else applyForward((Move) move);
    }

    private void applyForward(Move move) {
        // A count of 0 brings every stock card back onto the deck in one move.
        if(move.count == 0) {
            deck.moveAllFrom(stock, true);
        }
        else if(move.count > 0) {
            // Cards are dealt one at a time from the deck's end. With a count of 2, the deck's
            // last card lands first, and the card before it ends up as the stock's top.
            for (int i = 0; i < move.count; i++) {
                Card card = deck.removeLast();
                // Cleared so the dealt card counts as face up; the screen treats rotated cards as
                // the face-down deck cards that can be tapped to deal.
                card.rotated = false;
                stock.add(card);
            }
        }
        else if(move.pile >= 0) {
            Card card = stock.removeLast();
            tableau[move.pile].add(card);
            addScore(1);
        }
        // The win is tested only after placements. A deal or a return only moves cards between
        // deck and stock, so it can never empty both at once.
        if(move.pile >= 0 && isWon()) {
            addScore(10);
            end(true);
        }
    }

    private void applyUndo(Move move) {
        if(move.count == 0) {
            // Undoing a return moves every card from the deck back to the stock.
            stock.moveAllFrom(deck, false);
        }
        else if(move.count > 0) {
            // Takes count cards off the stock's end, last dealt first, so the deck gets back its
            // order from before the deal.
            for (int i = 0; i < move.count; i++) {
                Card card = stock.takeLast(true);
                deck.add(card);
            }
        }
        else if(move.pile >= 0) {
            Card card = tableau[move.pile].removeLast();
            stock.add(card);
            // Removes the point that the placement earned.
            addScore(-1);
        }
    }

    private boolean isWon() {
        if(stock == null)
            return false;
        // The game is won only when no card is left outside the columns.
        return deck.isEmpty() && stock.size() == 0;
    }

    public boolean isLegalPlacement(Card card, int pile) {
        // A pile outside 0 to 3 is refused rather than used as an index. This includes the -1 that
        // moveToAnyPeg passes when no column fits.
        if (stock == null || card == null || pile < 0 || pile >= tableau.length)
            return false;
        CardList target = tableau[pile];
        // An empty column accepts only rank 1.
        if (target.size() == 0)
            return card.rank == 1;
        Card topCard = target.peekLast();
        // For example, a column topped by a heart accepts another heart only if the deck type lets
        // those two ranks stack. A spade is refused whatever its rank.
        return topCard != null && topCard.suit == card.suit && deckType.canStackSuited(topCard, card);
    }

    @Override
    public int getGameId() {
        return 30;
    }

    // ===== State save / load =====

    @Override
    public void reset() {
        super.reset();
        // Clearing columns and stock makes toString return an empty string and makes isWon false
        // until a new game or a load.
        tableau = null;
        stock = null;
    }

    @Override
    public void startGame(Settings settings, Random random) {
        super.startGame(settings, random);
        tableau = new CardList[4];
        for (int i = 0; i < tableau.length; i++) {
            tableau[i] = new CardList();
        }
        stock = new CardList();
        // The session is marked ready only once the columns and the stock exist, so moves can
        // index tableau.
        setReady();
    }

    @Override
    protected Move decodeMove(String text) {
        Move move = new Move(text);
        // A failed parse leaves both fields at -1, which is rejected here. For example, "2,-1" and
        // "-1,3" are kept, but text that is not two numbers gives null.
        if (move.count < 0 && move.pile < 0)
            return null;
        return move;
    }

    @Override
    public String toString() {
        // With no board yet, as after reset, there is nothing to save.
        if (tableau == null)
            return "";
        StringBuilder sb = new StringBuilder();
        // Field order must match parseState exactly: header, deck type, state, time, actions, score,
        // deck, stock, four columns, moves.
        sb.append("SolGrandma.1").append('|');
        sb.append(deckType.getLabel(winningDealId)).append('|');
        sb.append(state).append('|').append(elapsedSeconds).append('|').append(actionCount).append('|').append(score).append('|');
        sb.append(deck.toString()).append('|').append(stock.toString()).append('|');

        for (CardList c : tableau)
            sb.append(c.toString()).append('|');

        sb.append(serializeMoves()).append('|');
        // The checksum covers the whole record. parseState strips and checks it before reading any
        // field.
        return StringUtils.withChecksum(sb.toString());
    }

    @Override
    public int parseState(String text) {
        // Resetting first means every early return leaves an empty session.
        reset();
        // Blank text counts as a valid empty save and returns 0. Negative results tell which check
        // failed: -1 checksum, -2 field split, -3 header, -99 a bad number or list.
        if (StringUtils.isBlank(text))
            return 0;

        String raw = StringUtils.stripChecksum(text);
        if (raw == null)
            return -1;

        String[] parts = StringUtils.splitPadded(raw, '|', 13);
        if (parts == null)
            return -2;

        // Fresh lists replace the null fields that reset left. Each parseList then fills an empty
        // list, and the move history restarts at its first entry.
        deck = new CardList();
        stock = new CardList();
        tableau = new CardList[4];
        for (int i = 0; i < tableau.length; i++)
            tableau[i] = new CardList();
        moves = new ArrayList<>();
        moveIndex = 0;

        try {
            int p = 0;
            if (!parts[p++].equals("SolGrandma.1"))
                return -3;

            deckType = parseDeckType(parts[p++]);
            state = Integer.parseInt(parts[p++]);
            elapsedSeconds = Float.parseFloat(parts[p++]);
            actionCount = Integer.parseInt(parts[p++]);
            score = Integer.parseInt(parts[p++]);

            deck.parseList(parts[p++]);
            stock.parseList(parts[p++]);
            for(CardList c : tableau)
                c.parseList(parts[p++]);
            String movesText = parts[p++];
            if(!StringUtils.isBlank(movesText)) {
                loadMoves(movesText);
            }
            return 0;
        }
        catch (Exception e) {
            // A board that was only partly filled is thrown away, not left half loaded.
            reset();
            return -99;
        }
    }

    // ===== Move type =====

    public static class Move extends GameSession.Move {
        int count;      // 0 = return the stock to the deck, >0 = cards dealt to the stock, -1 = placement
        int pile;       // tableau column of a placement, else -1

        //used for decode
        public Move(String text) {
            parse(text);
        }

        public Move(boolean turnFaceUp, int count) {
            this.count = count;
            this.pile = -1;
        }

        // places the stock's top card on a column
        public Move(int pile) {
            this.count = -1;
            this.pile = pile;
        }

        void reset() {
            // A value of -1 in both fields marks a move that failed to parse, and decodeMove
            // rejects it.
            count = -1;
            pile = -1;
        }

        @Override
        public String toString() {
            // Written as count and pile, for example "2,-1" for a deal of two cards or "-1,3" for
            // a placement on column 3. parse reads this form back.
            return count + "," + pile;
        }

        public int parse(String text) {
            reset();
            String[] parts = StringUtils.splitPadded(text, ',', 2);
            // Text without exactly two comma-separated fields is rejected, with both fields left
            // at -1.
            if (parts == null || parts.length != 2)
                return -1;
            try {
                this.count = Integer.parseInt(parts[0]);
                this.pile = Integer.parseInt(parts[1]);
                return 0;
            } catch (Exception e) {
                reset();
                return -1;
            }
        }
    }
}
