/*
 * Keeps the state and rules of a clock solitaire: twelve piles, where pile i is meant for rank i +
 * 1, and one held card. startGame deals four cards per pile and lifts the last card of pile 11 as
 * the held card. After that, moves go through applyMove to doMove, or to revertMove on undo. A
 * move either places the held card at the front of its rank's pile and picks up that pile's last
 * card while it is rotated, or, with nothing held, clears a chosen card's rotated flag. toString
 * and parseState write and read the same twenty-field, pipe-separated text.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

public class ClockGame extends GameSession {

    private final int pileLimit = 10;

    public CardList[] piles;
    public Card heldCard;

    /**
     * Adds one point per move. With nothing held, the move's card is found by suit and rank and
     * un-rotated; if it is found outside pile rank - 1, the game ends as lost at once. With a card
     * held, move.card is not read. The held card goes to piles[heldCard.rank - 1], so a held 5
     * goes to piles[4], and if that pile's last card is rotated it becomes the new held card.
     */
    private void doMove(Move rawMove) {
        ClockMove move = (ClockMove) rawMove;
        addScore(1);

        if (heldCard == null) {
            // Records which branch was taken, so that revertMove and the ",1" text form of saved
            // moves can tell a flip apart from a placement.
            move.flipped = true;

            for (int i = 0; i < piles.length; i++) {
                for (int j = 0; j < piles[i].size(); j++) {
                    Card card = piles[i].get(j);
                    if (card.suit == move.card.suit && card.rank == move.card.rank) {

                        card.rotated = false;
                        if (card.rank != i + 1) {
                            end(false);
                        }
                        if (isWon()) {
                            addScore(10);
                            end(true);
                        }

                        return;
                    }
                }
            }

        } else {
            CardList pile = piles[heldCard.rank - 1];

            // Inserts a copy rather than the heldCard object, which stays in use below.
            pile.add(0, new Card(heldCard));
            if (!pile.peekLast().rotated) {
                heldCard = null;

                if (isWon()) {
                    addScore(10);
                    end(true);
                }

            } else {
                Card newCard = pile.takeLast(false);
                heldCard.copyFrom(new Card(newCard));
            }
        }
    }

    private void revertMove(Move rawMove) {
        ClockMove move = (ClockMove) rawMove;
        if (move.card != null) {
            addScore(-1);

            if (move.flipped) {
                for (int i = 0; i < piles.length; i++) {
                    for (int j = 0; j < piles[i].size(); j++) {
                        Card card = piles[i].get(j);
                        if (card.suit == move.card.suit && card.rank == move.card.rank) {
                            card.rotated = true;
                            return;
                        }
                    }
                }

            } else {
                // Undoing a placement relies on move.card having the rank of the card held when
                // the move was made, because that rank chose the pile in doMove; move.card then
                // becomes the held card again.
                ArrayList<Card> pile = piles[move.card.rank - 1];
                pile.remove(0);

                if (heldCard != null) {
                    pile.add(new Card(heldCard, true));
                }

                heldCard = new Card(move.card);
            }
        }
    }

    /**
     * The game is won only when nothing is held and every pile holds exactly four cards, none of
     * them rotated, with pile i holding only rank i + 1.
     */
    private boolean isWon() {
        if (heldCard == null) {
            for (int i = 0; i < piles.length; i++) {
                if (piles[i].size() != 4) {
                    return false;
                }
                for (Card card : piles[i]) {
                    if (card.rotated || card.rank != i + 1) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    protected void applyMove(final Move move, boolean isUndo) {
        if (isUndo) {
            revertMove(move);
        } else {
            doMove(move);
        }
    }

    /**
     * Returns 0 on success or on blank input, -1 when stripChecksum fails, -2 when splitPadded
     * fails, -3 for an unknown header, and -99 for any exception, which also resets the game. The
     * fields are 0 header, 1 deck type, 2 state, 3 elapsed seconds, 4 action count, 5 score, 6 to
     * 17 the piles, 18 the held card and 19 the moves.
     */
    @Override
    public int parseState(String data) {
        reset();

        if (StringUtils.isBlank(data)) {
            return 0;
        }

        String value = StringUtils.stripChecksum(data);
        if (value == null) {
            return -1;
        }

        // 5 + 1 + 13 + 1 is 20, the number of fields toString writes.
        String[] parts = StringUtils.splitPadded(value, '|', 5 + 1 + 13 + 1);
        if (parts == null) {
            return -2;
        }

        deck = new CardList();
        piles = new CardList[12];
        for (int i = 0; i < piles.length; i++) {
            piles[i] = new CardList();
        }

        moves = new ArrayList<Move>();
        moveIndex = 0;

        try {
            if (!parts[0].equals("SolClock.1")) {
                return -3;
            }

            this.deckType = parseDeckType(parts[1]);
            this.state = Integer.parseInt(parts[2]);
            this.elapsedSeconds = Float.parseFloat(parts[3]);
            this.actionCount = Integer.parseInt(parts[4]);
            this.score = Integer.parseInt(parts[5]);

            int offset = 6;
            for (int i = 0; i < piles.length; i++, offset++) {
                piles[i].parseList(parts[offset]);
            }

            String heldChunk = parts[offset + 0];
            String moveChunk = parts[offset + 1];

            if (!StringUtils.isBlank(heldChunk)) {
                heldCard = new Card(heldChunk);
            }

            if (!StringUtils.isBlank(moveChunk)) {
                loadMoves(moveChunk);
            }

            return 0;

        } catch (final Exception e) {
            reset();
            return -99;
        }
    }

    @Override
    public void reset() {
        super.reset();

        piles = null;
        heldCard = null;
    }

    /**
     * For a deck whose maximum rank times four is 52, rank 13 is removed, so the 48 remaining
     * cards fill 12 piles of four, taken from the end of the deck. The held card then comes off
     * pile 11, which leaves that pile with three cards.
     */
    @Override
    public void startGame(final Settings settings, final Random random) {
        super.startGame(settings, random);

        piles = new CardList[12];

        if (deckType.getMaxRank() * 4 == 52) {
            deck.removeByRank(13);
        }

        for (int i = 0; i < piles.length; i++) {
            piles[i] = new CardList();

            for (int j = 0; j < 4; j++) {
                piles[i].add(deck.removeLast());
            }
        }

        heldCard = piles[11].removeLast();
        heldCard.rotated = false;

        setReady();
    }

    /**
     * Returns an empty string before a game exists. Otherwise it writes the layout parseState
     * reads, with a trailing '|' after the moves and a checksum added by withChecksum.
     */
    @Override
    public String toString() {
        if (piles == null) {
            return "";
        }

        String heldText = heldCard != null ? heldCard.toString() : "";

        StringBuilder builder = new StringBuilder();

        builder.append("SolClock.1");
        builder.append('|').append(deckType.getLabel(winningDealId));
        builder.append('|').append(state);
        builder.append('|').append(elapsedSeconds);
        builder.append('|').append(actionCount);
        builder.append('|').append(score);
        builder.append('|');
        for (int i = 0; i < piles.length; i++) {
            builder.append(piles[i].toString());
            builder.append('|');
        }
        builder.append(heldText).append('|');
        builder.append(serializeMoves()).append('|');

        return StringUtils.withChecksum(builder.toString());
    }

    @Override
    protected Move decodeMove(final String chunk) {
        ClockMove move = new ClockMove(chunk);

        if (move.card != null && !move.card.isEmpty()) {
            return move;
        }

        return null;
    }

    @Override
    public int getGameId() {
        return 20;
    }

    /**
     * The text form is the card, or the card followed by ",1" when flipped is set.
     */
    public static class ClockMove extends Move {
        Card card = null;
        /**
         * Set by doMove when a card was turned rather than placed; revertMove branches on it.
         */
        boolean flipped = false;

        public ClockMove(final Card card) {
            this.card = new Card(card);
        }

        /**
         * Returns 0 or the code from card.parse. One part parses the whole chunk. Two parts parse
         * the first part and set flipped whatever the second holds. A null split or more than two
         * parts returns 0 without parsing.
         */
        public int parseSelection(String chunk) {
            String[] parts = StringUtils.split(chunk, ',');

            if (parts == null) {
                return 0;

            } else if (parts.length == 1) {
                return card.parse(chunk);

            } else if (parts.length == 2) {
                int code = card.parse(parts[0]);

                if (code != 0) {
                    return code;
                }

                this.flipped = true;
                return 0;

            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            return flipped ? card.toString() + ",1" : card.toString();
        }

        public ClockMove(final String chunk) {
            card = new Card("");
            parseSelection(chunk);
        }
    }
}
