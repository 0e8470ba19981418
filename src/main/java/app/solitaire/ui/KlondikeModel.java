/*
 * Runs one Klondike deal on top of the deck that GameSession holds, adding the tableau, foundation
 * and waste piles and a MoveRecord type for history entries. applyMove sends each record to doMove
 * to play it or to undoMove to revert it; both change the same piles and the score. toString and
 * parseState write and read the whole session, piles and move list, as one pipe-separated string
 * with a checksum. The pile fields are null after reset, so startGame or a successful parseState
 * must run before the piles are used.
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
 * Session state for one Klondike deal. Piles are addressed by one integer: 0 is the waste, 1 to 7
 * are tableau columns and 90 to 93 are foundations. The deck has no index and is reached only
 * through draw records.
 */
public class KlondikeModel extends GameSession {

    // =========================
    // SOLITAIRE-SPECIFIC STATE
    // =========================
    public CardList[] tableau;
    /**
     * foundations[k] is pile number 90 + k, so index 91 maps to foundations[1].
     */
    public CardList[] foundations;
    public CardList waste;

    // =========================
    // DATA STRUCT
    // =========================
    public static class MoveRecord extends Move {
        /**
         * For a draw record only this flag matters; doMove and undoMove ignore the other fields.
         */
        boolean isDraw;
        Card card;
        int fromPile;
        int toPile;
        /**
         * No constructor sets this; doMove sets it when removing the card exposes a face-down
         * tableau card, and undoMove reads it to turn that card face down again.
         */
        boolean wasFlipped;

        public MoveRecord(boolean isDraw) {
            reset();
            this.isDraw = isDraw;
        }

        public MoveRecord(Card card, int fromPile, int toPile) {
            reset();
            // undoMove puts m.card itself back on the source pile, so the card restored on undo is
            // the object built here, not the one taken off the pile.
            this.card = new Card(card);
            this.fromPile = fromPile;
            this.toPile = toPile;
        }

        public MoveRecord(String s) {
            // The parse result is dropped; on bad input the record is left reset, so isEmpty is
            // true and decodeMove returns null.
            parse(s);
        }

        public boolean isEmpty() {
            return !isDraw &&
                    card == null &&
                    fromPile == -1 &&
                    toPile == -1 &&
                    !wasFlipped;
        }

        void reset() {
            isDraw = false;
            card = null;
            fromPile = -1;
            toPile = -1;
            wasFlipped = false;
        }

        public int parse(String save) {
            reset();

            // Expects exactly five comma fields in toString's order; a draw record writes as
            // "1,,-1,-1,0", whose blank second field leaves card null.
            String[] p = StringUtils.splitPadded(save, ',', 5);
            if (p == null || p.length != 5)
                return -1;

            try {
                // Any number other than 1 reads as false.
                isDraw = Integer.parseInt(p[0]) == 1;
                if (!StringUtils.isBlank(p[1]))
                    card = new Card(p[1]);
                fromPile = Integer.parseInt(p[2]);
                toPile = Integer.parseInt(p[3]);
                wasFlipped = Integer.parseInt(p[4]) == 1;
            } catch (Exception e) {
                // A failure in any field, including the Card constructor, clears the fields
                // already read, so no record is half-filled.
                reset();
                return -1;
            }

            return 0;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(isDraw ? "1" : "0").append(",");
            sb.append(card != null ? card.toString() : "").append(",");
            sb.append(fromPile).append(",");
            sb.append(toPile).append(",");
            sb.append(wasFlipped ? "1" : "0");

            return sb.toString();
        }
    }

    // =========================
    // MOVE APPLICATION
    // =========================

    private void doMove(Move move) {
        // Applies the record forward; applyMove calls this when undo is false.
        MoveRecord m = (MoveRecord) move;

        // A draw turns the deck's last card face up onto the waste. With the deck empty, the whole
        // waste goes back to the deck instead.
        if (m.isDraw) {
            // The deck's last card is its top.
            if (deck.size() > 0) {
                Card c = deck.removeLast();
                c.rotated = false;
                waste.add(c);
            } else {
                deck.moveAllFrom(waste, true);
                // Clearing afterwards leaves the waste empty whatever moveAllFrom leaves in it.
                waste.clear();
            }
            return;
        }

        if (m.card == null || m.card.isEmpty())
            return;

        // The waste can be a source but never a target, so toPile must be 1 or higher.
        if (m.fromPile < 0 || m.toPile <= 0)
            return;

        Card c = null;

        // take the card off its source pile
        if (m.fromPile == 0) {
            // The pile's last card is taken without comparing it to m.card.
            c = waste.removeLast();
        } else if (m.fromPile >= 90) {
            c = foundations[m.fromPile - 90].removeLast();
        } else if (m.fromPile >= 1) {
            CardList pile = tableau[m.fromPile - 1];
            c = pile.removeLast();

            // Column [down, down, up]: moving the face-up card leaves [down, down], so the new
            // last card turns face up and the record remembers it for undo.
            if (pile.size() > 0 && pile.peekLast().rotated) {
                pile.peekLast().rotated = false;
                m.wasFlipped = true;
            }
        }

        if (c != null) {
            // put it on the target pile
            if (m.toPile >= 90) {
                foundations[m.toPile - 90].add(c);
            } else if (m.toPile >= 1) {
                tableau[m.toPile - 1].add(c);
            }
        }

        // adjust score
        if (m.fromPile >= 90 && m.toPile < 90) {
            addScore(-1);
        } else if (m.toPile >= 90 && m.fromPile < 90) {
            addScore(+1);

            // The card just placed may have filled the last foundation, which earns a 10-point
            // bonus and ends the game as won.
            if (foundationsComplete()) {
                addScore(+10);
                end(true);
            }
        }
    }

    /**
     * Reverts what doMove did for the same record: the card goes back on its source, then comes
     * off the target.
     */
    private void undoMove(Move move) {
        MoveRecord m = (MoveRecord) move;
        
        if (m.isDraw) {
            // return the drawn card to the deck
            if (waste.size() > 0) {
                Card c = waste.removeLast();
                // The drawn card goes back face down on top of the deck, the reverse of the
                // forward draw.
                c.rotated = true;
                deck.add(c);
            } else {
                // An empty waste means the draw being undone was the recycle, so the deck's cards
                // move back into the waste.
                waste.moveAllFrom(deck, false);
            }
            return;
        }

        if (m.card == null || m.card.isEmpty())
            return;

        if (m.fromPile < 0 || m.toPile <= 0)
            return;

        Card c = m.card;

        // put the card back on its source pile
        if (m.fromPile == 0) {
            waste.add(c);
        } else if (m.fromPile >= 90) {
            foundations[m.fromPile - 90].add(c);
        } else if (m.fromPile >= 1) {
            CardList pile = tableau[m.fromPile - 1];

            // This must happen before c is added, because afterwards peekLast would return c
            // rather than the uncovered card.
            if (pile.size() > 0 && m.wasFlipped) {
                pile.peekLast().rotated = true;
            }

            pile.add(c);
        }

        // take it off the target pile
        if (m.toPile >= 90) {
            // The target pile's last card is removed, as the forward move placed it on top.
            foundations[m.toPile - 90].removeLast();
        } else if (m.toPile >= 1) {
            tableau[m.toPile - 1].removeLast();
        }

        // revert score
        if (m.fromPile >= 90 && m.toPile < 90) {
            addScore(+1);
        } else if (m.toPile >= 90 && m.fromPile < 90) {
            addScore(-1);
        }
    }

    // =========================
    // HELPERS
    // =========================

    private boolean foundationsComplete() {
        for (CardList f : foundations) {
            // Every foundation must hold exactly getMaxRank cards; one short pile means not
            // complete.
            if (f == null || f.size() != deckType.getMaxRank())
                return false;
        }
        return true;
    }

    @Override
    protected void applyMove(Move move, boolean undo) {
        if (undo)
            undoMove(move);
        else
            doMove(move);
    }

    @Override
    public int parseState(String encoded) {
        // Resetting first leaves the piles null; a blank input returns 0 with no piles built.
        reset();

        if (StringUtils.isBlank(encoded))
            return 0;

        encoded = StringUtils.stripChecksum(encoded);
        if (encoded == null)
            return -1;

        // Twenty fields: header, deck type, state, seconds, action count, score, deck, seven
        // tableau columns, four foundations, waste and moves, in the order toString writes them.
        String[] p = StringUtils.splitPadded(encoded, '|', 20);
        if (p == null)
            return -2;

        deck = new CardList();
        tableau = new CardList[7];
        for (int i = 0; i < tableau.length; i++)
            tableau[i] = new CardList();
        foundations = new CardList[4];
        for (int i = 0; i < foundations.length; i++)
            foundations[i] = new CardList();
        waste = new CardList();
        // Move history starts empty so loadMoves fills it from the saved list alone.
        moves = new ArrayList<Move>();
        moveIndex = 0;

        try {
            int i = 0;

            // Return codes: -1 bad checksum, -2 unsplittable, -3 wrong header, -99 any field that
            // fails to parse, 0 success.
            if (!p[i++].equals("SolKlondike.1"))
                return -3;

            deckType = parseDeckType(p[i++]);
            state = Integer.parseInt(p[i++]);
            elapsedSeconds = Float.parseFloat(p[i++]);
            actionCount = Integer.parseInt(p[i++]);
            score = Integer.parseInt(p[i++]);

            deck.parseList(p[i++]);

            for (CardList t : tableau)
                t.parseList(p[i++]);

            for (CardList f : foundations)
                f.parseList(p[i++]);

            waste.parseList(p[i++]);

            String movesStr = p[i++];
            if (!StringUtils.isBlank(movesStr))
                loadMoves(movesStr);

        } catch (Exception e) {
            reset();
            return -99;
        }

        return 0;
    }

    // =========================
    // GAME LOGIC
    // =========================

    public int pileOf(Card card) {
        // Waste, then tableau, then foundations are searched; a card in the deck returns -1 just
        // like an unknown card.
        if (card == null || card.isEmpty())
            return -1;

        if (waste.containsCard(card))
            return 0;

        for (int i = 0; i < 7; i++) {
            if (tableau[i].containsCard(card))
                return i + 1;
        }
        for (int i = 0; i < 4; i++) {
            if (foundations[i].containsCard(card))
                return i + 90;
        }
        return -1;
    }

    /**
     * Fills the list with the top card of the deck, the waste and every non-empty pile. The list
     * stays empty once the game is finished.
     */
    public void collectMovable(ArrayList<Card> list) {
        list.clear();
        if (isFinished())
            return;

        // The deck's top card is listed so it can be drawn.
        if (deck.size() > 0)
            list.add(deck.peekLast());
        
        if (waste.size() > 0)
            list.add(waste.peekLast());
        for (CardList t : tableau) {
            if (t.size() > 0)
                list.add(t.peekLast());
        }

        for (CardList f : foundations) {
            if (f.size() > 0)
                list.add(f.peekLast());
        }
    }

    public boolean canDrop(Card card, int dstIndex) {
        if (card == null || card.isEmpty())
            return false;

        if (dstIndex >= 90) {
            CardList f = foundations[dstIndex - 90];
            // An ace fits only an empty foundation; any other card needs a top card of the same
            // suit and the preceding rank, and on an empty foundation it falls through to false.
            if (card.rank == 1)
                return f.size() == 0;

            if (f.size() > 0) {
                Card top = f.peekLast();
                return top != null && top.suit == card.suit &&
                        deckType.isPrecedingRank(top, card);
            }
        } else if (dstIndex >= 1) {
            CardList t = tableau[dstIndex - 1];
            // Any card may go onto an empty column; the waste (0) and negative indexes reach the
            // final false.
            if (t.size() == 0)
                return true;
            Card top = t.peekLast();
            return top != null && deckType.canStackAlternate(card, top);
        }
        return false;
    }

    @Override
    public boolean isSolved() {
        // Solved means the deck is empty, at most one card is left in the waste, and no tableau
        // card is face down. At least one card must also remain in waste or tableau.
        if (waste.size() > 1 || deck.size() != 0)
            return false;

        // cnt counts the waste card plus every tableau card; any face-down tableau card stops the
        // check early.
        int cnt = waste.size();
        for (CardList t : tableau) {
            for (Card c : t) {
                // a face-down card in the tableau means it is not solved yet
                if (c.rotated)
                    return false;
                
                cnt++;
            }
        }
        
        return cnt >= 1;
    }

    // =========================
    // INIT
    // =========================

    @Override
    public void reset() {
        super.reset();

        // With these null, toString returns an empty string until piles are built again.
        tableau = null;
        foundations = null;
        waste = null;
    }

    @Override
    public void startGame(Settings set, Random r) {
        super.startGame(set, r);
        tableau = new CardList[7];
        for (int i = 0; i < tableau.length; i++)
            tableau[i] = new CardList();
        foundations = new CardList[4];
        for (int i = 0; i < foundations.length; i++)
            foundations[i] = new CardList();
        waste = new CardList();

        // deal tableau
        for (int i = 0; i < 7; i++) {
            CardList pile = tableau[i];
            // Column i gets i + 1 cards taken from the end of the deck, so the seven columns take
            // 28; only the last card in each column is set face up, e.g. the third card of column
            // 3.
            for (int j = 0; j <= i; j++) {
                Card c = deck.removeLast();
                if (j == i)
                    c.rotated = false;
                pile.add(c);
            }
        }
        setReady();
    }

    // =========================
    // SERIALIZATION
    // =========================

    public String toString() {
        // An incomplete session writes as an empty string rather than a partial save.
        if (tableau == null || foundations == null || waste == null || deck == null)
            return "";

        for (int i = 0; i < tableau.length; i++) {
            if (tableau[i] == null)
                return "";
        }
        for (int i = 0; i < foundations.length; i++) {
            if (foundations[i] == null)
                return "";
        }

        StringBuilder sb = new StringBuilder();

        // The field order here must match what parseState reads back.
        sb.append("SolKlondike.1").append('|');
        sb.append(deckType.getLabel(winningDealId)).append('|');
        sb.append(state).append('|');
        sb.append(elapsedSeconds).append('|');
        sb.append(actionCount).append('|');
        sb.append(score).append('|');
        sb.append(deck.toString()).append('|');

        for (CardList t : tableau)
            sb.append(t.toString()).append('|');
        for (CardList f : foundations)
            sb.append(f.toString()).append('|');

        sb.append(waste.toString()).append('|');
        sb.append(serializeMoves()).append('|');

        // parseState strips and checks this checksum before splitting.
        return StringUtils.withChecksum(sb.toString());
    }

    @Override
    protected Move decodeMove(String s) {
        MoveRecord m = new MoveRecord(s);
        // A record that failed to parse stays in its reset form and is returned as null.
        return m.isEmpty() ? null : m;
    }

    @Override
    public int getGameId() {
        return 7;
    }
}
