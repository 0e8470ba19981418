/*
 * Keeps the state of a solitaire game with four suit piles and one held card, and reads and writes
 * it as a checksummed, pipe-separated string. startGame deals the piles from the deck and draws
 * the held card. applyMove then routes each move to doMove or revertMove. Both change piles,
 * heldCard, deck and score in place, so a move must be reverted against the state it left behind.
 * parseState rebuilds the fields in the order toString writes them, and checkWin is consulted
 * after moves that may finish the deal.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

/** Session state for the four-pile kings solitaire, saved as "Sol4Kings.1". */
public class KingsState extends GameSession {

    /**
     * A move records one card plus whether it was a reveal; its text form is the card, followed by
     * ",1" for a reveal.
     */
    public static class CardMove extends Move {
        Card card = null;
        boolean flipped = false;

        public CardMove(String s) {
            card = new Card("");
            parseCard(s);
        }

        public CardMove(Card played) {
            card = new Card(played);
        }

        /**
         * Returns 0 on success or the nonzero code from Card.parse. A single part is parsed as the
         * whole card. With two parts the first is the card and any second part marks a reveal; its
         * text is never read. Other part counts leave the card as it is and return 0.
         */
        public int parseCard(String data) {
            String[] parts = StringUtils.split(data, ',');

            if (parts != null) {
                if (parts.length == 1) {
                    return card.parse(data);
                } else if (parts.length == 2) {
                    int parsed = card.parse(parts[0]);

                    if(parsed != 0) {
                        return parsed;
                    }

                    flipped = true;
                }
            }

            return 0;
        }

        @Override
        public String toString() {
            return flipped ? card.toString() + ",1" : card.toString();
        }
    }

    /**
     * Indexed by suit minus one, so a card of suit 1 belongs in piles[0]; within a pile,
     * getIndex(rank) gives a card's expected slot.
     */
    public CardList[] piles;    /* 4 piles */
    /**
     * Face-up card in hand; null once a king is placed with the deck empty, after which a move
     * reveals a pile card instead.
     */
    public Card heldCard;
    private final int pileLimit = 10;

    private void doMove(Move play) {
        CardMove move = (CardMove) play;
        // Every applied move, reveal or not, scores 1; revertMove takes it back.
        addScore(1);
        if (heldCard == null) {
            // Marking the move a reveal tells revertMove to turn the card face down again.
            move.flipped = true;

            for (int i = 0; i < piles.length; i++) {
                for (int j = 0; j < piles[i].size(); j++) {
                    Card card = piles[i].get(j);
                    if (card.suit == move.card.suit && card.rank == move.card.rank) {
                        card.rotated = false;
                        // A revealed card lying off its suit pile or off its rank slot ends the
                        // game as lost; for example, a suit-3 card found in piles[1] fails suit !=
                        // i+1.
                        if(card.suit != i+1 || deckType.getIndex(card.rank) != j) {
                            end(false);
                        }

                        if (checkWin()) {
                            addScore(10);
                            end(true);
                        }
                        // Only the first card matching suit and rank is revealed.
                        return;
                    }
                }
            }
        } else {
            ArrayList<Card> pile = piles[heldCard.suit - 1];
            // Kings go on the end of their suit pile, and the next card from the end of the deck
            // becomes held, face up.
            if (heldCard.rank == deckType.getKingRank()) {
                pile.add(heldCard);
                if (deck.size() == 0) {
                    heldCard = null;
                    if (checkWin()) {
                        addScore(10);
                        end(true);
                    }
                } else {
                    heldCard = deck.removeLast();
                    heldCard.rotated = false;
                }
            } else {
                // previousHeld keeps the held values before copyFrom overwrites them. The held card is
                // swapped with the card at its expected slot, and the displaced card becomes held,
                // face up.
                Card previousHeld = new Card(heldCard);
                // Example: a held card of suit 2 whose rank maps to index 4 trades places with
                // piles[1].get(4).
                int index = deckType.getIndex(heldCard.rank);
                heldCard.copyFrom(pile.get(index));
                heldCard.rotated = false;
                (pile.get(index)).copyFrom(previousHeld);
            }
        }
    }

    /**
     * Undoes doMove and takes 1 from the score. A reveal is undone by turning the card face
     * down again. Otherwise the swap or king placement is reversed.
     */
    private void revertMove(Move play) {
        CardMove move = (CardMove) play;
        if (move.card != null) {
            addScore(-1);
            // Reverting makes move.card the held card again, so it must record the card that was
            // held when the move was made.
            Card stateCard = move.card;
            if (move.flipped) {
                for (int i = 0; i < piles.length; i++) {
                    for (int j = 0; j < piles[i].size(); j++) {
                        Card card = piles[i].get(j);
                        if (card.suit == move.card.suit && card.rank == move.card.rank) {
                            card.rotated = true;
                        }
                    }
                }
            } else {
                int index = deckType.getIndex(stateCard.rank);
                ArrayList<Card> pile = piles[stateCard.suit - 1];
                // With no card held, the undone move was a king placed with the deck empty: the
                // move card goes back into hand and, if it is a king, leaves its pile.
                if (heldCard == null) {
                    heldCard = new Card(move.card);
                    if (stateCard.rank == deckType.getKingRank()) {
                        pile.remove(index);
                    }
                } else {
                    // The card drawn after the king goes back face down on the end of the deck,
                    // the king leaves its pile, and the move card is held again.
                    if (stateCard.rank == deckType.getKingRank()) {
                        heldCard.setRotated(true);
                        deck.add(new Card(heldCard));
                        pile.remove(index);
                        heldCard.copyFrom(new Card(stateCard));
                    } else {
                        // Reverses the swap: the current held card goes back face down into the
                        // slot that the move card's rank maps to.
                        pile.get(index).copyFrom(new Card(heldCard));
                        pile.get(index).setRotated(true);
                        heldCard.copyFrom(new Card(stateCard));
                    }
                }
            }
        }
    }

    private boolean checkWin() {
        // A win needs an empty hand, an empty or absent deck, and no face-down card in any pile.
        if (heldCard != null || deck != null && deck.size() != 0) return false;
        for (int i = 0; i < piles.length; i++) {
            for (Card c : piles[i]) {
                if (c.rotated) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void applyMove(Move move, boolean reverse) {
        if (reverse) {
            revertMove(move);
        } else {
            doMove(move);
        }
    }

    @Override
    public int getGameId() {
        return 1;
    }

    @Override
    protected Move decodeMove(String data) {
        CardMove move = new CardMove(data);
        // A card that failed to parse or is empty yields null rather than a move.
        return move.card == null || move.card.isEmpty() ? null : move;
    }

    @Override
    public int parseState(String data) {
        // Resetting first means every failure return leaves the state cleared; blank input returns
        // 0 with no game loaded.
        reset();

        if (StringUtils.isBlank(data)) {
            return 0;
        }

        data = StringUtils.stripChecksum(data);

        if (data == null) {
            return -1;
        }

        // Thirteen fields are expected: header, deck type, state, elapsed seconds, action count,
        // score, deck, four piles, held card and moves.
        String[] p = StringUtils.splitPadded(data, '|', 13);

        if (p == null) {
            return -2;
        }

        this.deck = new CardList();
        this.piles = new CardList[4];
        for (int i = 0; i < this.piles.length; i++) {
            this.piles[i] = new CardList();
        }
        this.moves = new ArrayList<>();
        this.moveIndex = 0;

        try {
            int pos = 0;

            // Negative results tell which step failed: -1 checksum, -2 field split, -3 header, and
            // -99 for any parse exception, which also resets again.
            if (!p[pos++].equals("Sol4Kings.1")) {
                return -3;
            }
            this.deckType = parseDeckType(p[pos++]);
            this.state = Integer.parseInt(p[pos++]);
            this.elapsedSeconds = Float.parseFloat(p[pos++]);
            this.actionCount = Integer.parseInt(p[pos++]);
            this.score = Integer.parseInt(p[pos++]);
            this.deck.parseList(p[pos++]);
            this.piles[0].parseList(p[pos++]);
            this.piles[1].parseList(p[pos++]);
            this.piles[2].parseList(p[pos++]);
            this.piles[3].parseList(p[pos++]);
            String heldCardStr = p[pos++];
            String movesStr = p[pos++];

            if (!StringUtils.isBlank(heldCardStr)) {
                this.heldCard = new Card(heldCardStr);
            }
            if (!StringUtils.isBlank(movesStr)) {
                this.loadMoves(movesStr);
            }
            return 0;
        } catch (Exception e) {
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

    @Override
    public void startGame(Settings settings, Random random) {
         super.startGame(settings, random);
         piles = new CardList[4];
         // Each pile gets one card fewer than the maximum rank; if getMaxRank() returns 13, the
         // four piles take 48 cards and the next card becomes held.
         int cardsPerPile = settings.deckType.getMaxRank() - 1;
         for (int i = 0; i < piles.length; i++) {
             piles[i] = new CardList();
             for(int j=0; j<cardsPerPile; j++) {
                 piles[i].add(deck.removeLast());
             }
         }
         heldCard = deck.removeLast();
         // Only the held card is turned face up; dealt pile cards keep whatever rotation they had
         // in the deck.
         heldCard.rotated = false;
         setReady();
    }

    @Override
    public String toString() {
        // Before a game is started or loaded there is nothing to save, so the result is empty.
        if (this.piles == null) {
            return "";
        }
        String heldCardStr = this.heldCard != null ? this.heldCard.toString() : "";
        // Field order must match parseState; the deck type is written as its label for
        // winningDealId, and a trailing pipe follows the moves field.
        return StringUtils.withChecksum(
            "Sol4Kings.1|"
            + deckType.getLabel(this.winningDealId) + '|'
            + this.state + '|' 
            + this.elapsedSeconds + '|'
            + this.actionCount + '|'
            + this.score + '|'
            + this.deck.toString() + '|'
            + this.piles[0].toString() + '|'
            + this.piles[1].toString() + '|'
            + this.piles[2].toString() + '|'
            + this.piles[3].toString() + '|'
            + heldCardStr + '|'
            + this.serializeMoves() + '|'

        );
    }
}
