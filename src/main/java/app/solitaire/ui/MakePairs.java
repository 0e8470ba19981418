/*
 * Runs a solitaire in which nine face-up places are dealt from a deck cut to 40 cards, and the
 * player picks either two cards of equal low rank or three high cards of one suit, each picked
 * place being refilled from the deck. startGame deals the layout and redeals until hasMove finds
 * an opening. applyMove routes each recorded Move to applyForward or undoMove, and both change the
 * shared cards list, deck and score. After a forward move the game ends won when table and deck
 * are both empty, or lost when no pair or triple is left. toString and parseState write and read
 * the whole session, move history included, as one checksummed record.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

public class MakePairs extends app.game.ui.GameSession {
    /**
     * The nine table places, indexed 0 to 8; a place that is cleared stays in the list as an empty
     * card, so indexes remain stable for moves, rowOf and columnOf.
     */
    public CardList cards;
    private final int limit = 10;

    /**
     * One play: up to three table indexes, each -1 when unused, plus for each the card that
     * undoMove copies back into that place.
     */
    public static class Move extends app.game.ui.GameSession.Move {
        int first;
        int second;
        int third;
        Card firstCard;
        Card secondCard;
        Card thirdCard;

        public Move(int first, Card firstCard, int second, Card secondCard, int third, Card thirdCard) {
            this.reset();
            this.first = first;
            this.second = second;
            this.third = third;
            this.firstCard = firstCard;
            this.secondCard = secondCard;
            this.thirdCard = thirdCard;
        }

        public Move(String data) {
            this.parse(data);
        }

        void reset() {
            this.first = -1;
            this.second = -1;
            this.third = -1;
            this.firstCard = null;
            this.secondCard = null;
            this.thirdCard = null;
        }

        /**
         * Reads the six comma-separated fields written by toString: three indexes, then three card
         * texts, where a blank card field leaves that card null. Returns 0 on success. A wrong
         * field count returns -1, and a number or card that fails to parse resets every field to
         * -1 or null before returning -1, so no half-read move is kept.
         */
        public int parse(String data) {
            this.reset();
            String[] parts = StringUtils.splitPadded(data, ',', 6);
            if (parts != null && parts.length == 6) {
                try {
                    this.first = Integer.parseInt(parts[0]);
                    this.second = Integer.parseInt(parts[1]);
                    this.third = Integer.parseInt(parts[2]);
                    if (!StringUtils.isBlank(parts[3])) {
                        this.firstCard = new Card(parts[3]);
                    }

                    if (!StringUtils.isBlank(parts[4])) {
                        this.secondCard = new Card(parts[4]);
                    }

                    if (!StringUtils.isBlank(parts[5])) {
                        this.thirdCard = new Card(parts[5]);
                    }

                    return 0;
                } catch (Exception e) {
                    this.reset();
                    return -1;
                }
            } else {
                return -1;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Null cards become empty fields, which parse turns back into null; for example a move
            // on index 4 alone gives 4,-1,-1, then that card's text, then two empty fields.
            sb.append("").append(this.first).append(",").append(this.second).append(",").append(this.third).append(",");
            sb.append((this.firstCard != null ? this.firstCard.toString() : "")).append(",");
            sb.append((this.secondCard != null ? this.secondCard.toString() : "")).append(",");
            sb.append((this.thirdCard != null ? this.thirdCard.toString() : ""));
            return sb.toString();
        }
    }

    public MakePairs() {
    }

    @Override
    protected Move decodeMove(String encoded) {
        return new Move(encoded);
    }

    @Override
    protected void applyMove(app.game.ui.GameSession.Move base, boolean isUndo) {
        if (isUndo) {
            this.undoMove((Move)base);
        } else {
            this.applyForward((Move)base);
        }
    }

    /**
     * Each used index, in the order first, second, third, takes the deck's last card, or is
     * cleared once the deck runs out, and scores 1. A full clearance adds a further 10 through the
     * win check.
     */
    private void applyForward(Move m) {
        Card replacement;
        if (m.first >= 0) {
            replacement = this.deck.removeLast();
            if (replacement != null) {
                // The drawn card is wrapped with its flag false before being copied in; undoMove
                // wraps the place's card with true when it returns it to the deck.
                this.cards.get(m.first).copyFrom(new Card(replacement, false));
            } else {
                this.cards.get(m.first).clear();
            }

            this.addScore(1);
        }

        if (m.second >= 0) {
            replacement = this.deck.removeLast();
            if (replacement != null) {
                this.cards.get(m.second).copyFrom(new Card(replacement, false));
            } else {
                this.cards.get(m.second).clear();
            }

            this.addScore(1);
        }

        if (m.third >= 0) {
            replacement = this.deck.removeLast();
            if (replacement != null) {
                this.cards.get(m.third).copyFrom(new Card(replacement, false));
            } else {
                this.cards.get(m.third).clear();
            }

            this.addScore(1);
        }

        if (this.isWon()) {
            this.addScore(10);
            this.end(true);
        }

        if (!this.isFinished() && !this.hasMove()) {
            this.end(false);
        }

    }

    /**
     * Undoes the slots in reverse order, third, second, first, so that when deck.add puts cards
     * back where removeLast reads, they return in the order applyForward drew them: the first
     * slot's card, drawn first, goes back last and is again the next to be drawn. A slot is undone
     * only when its stored card is non-null. Its current card goes back to the deck only when it
     * is non-empty, which matches the places applyForward cleared because the deck was empty.
     */
    private void undoMove(Move m) {
        if (m.third >= 0 && m.thirdCard != null) {
            this.addScore(-1);
            Card deckCard = this.cards.get(m.third);
            if (deckCard != null && !deckCard.isEmpty()) {
                this.deck.add(new Card(deckCard, true));
            }

            this.cards.get(m.third).copyFrom(m.thirdCard);
        }

        if (m.second >= 0 && m.secondCard != null) {
            this.addScore(-1);
            Card deckCard = this.cards.get(m.second);
            if (deckCard != null && !deckCard.isEmpty()) {
                this.deck.add(new Card(deckCard, true));
            }

            this.cards.get(m.second).copyFrom(m.secondCard);
        }

        if (m.first >= 0 && m.firstCard != null) {
            this.addScore(-1);
            Card deckCard = this.cards.get(m.first);
            if (deckCard != null && !deckCard.isEmpty()) {
                this.deck.add(new Card(deckCard, true));
            }

            this.cards.get(m.first).copyFrom(m.firstCard);
        }

    }

    /**
     * Gathers the indexes of non-empty places, then for each index i tries every later j as a pair
     * and every later j,k as a triple through isMatchingTriple, stopping at the first hit; with no
     * non-empty place it returns false. For example, with places 0, 2 and 5 filled it tests (0,2),
     * (0,2,5), (0,5), then (2,5).
     */
    private boolean hasMove() {
        // Only the first count entries are filled, and count can be no larger than the number of
        // places.
        int[] indices = new int[40];
        boolean success = false;
        int count = 0;
        int m;
        for(m = 0; m < this.cards.size(); ++m) {
            if (!this.cards.get(m).isEmpty()) {
                indices[count++] = m;
            }
        }

        if (count > 0) {
            boolean found = false;
            m = 0;

            while(true) {
                if (m >= count || found) {
                    success = found;
                    break;
                }

                int i = indices[m++];

                // The inner break only leaves the k loop, so the j loop keeps testing; found stays
                // true and the outer loop exits on its next check.
                for(int j = m; j < count; ++j) {
                    if (this.isMatchingTriple(i, indices[j], -1)) {
                        found = true;
                        break;
                    }

                    for(int k = j + 1; k < count; ++k) {
                        if (this.isMatchingTriple(i, indices[j], indices[k])) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * A cleared table alone is not a win; the deck must also be used up.
     */
    private boolean isWon() {
        return this.cards.allEmpty() && this.deck.size() == 0;
    }

    /**
     * Places are numbered down columns of three: index 7 gives row 7 % 3 = 1 and column 7 / 3 = 2.
     */
    public int rowOf(int index) {
        return index % 3;
    }

    public int columnOf(int index) {
        return index / 3;
    }

    // Three cards of rank 8 or higher in one suit, or two cards of rank 7 or lower with equal rank.
    public boolean isMatchingTriple(int i1, int i2, int i3) {
        // A negative index stands for no card and reads as Card.EMPTY; count is the number of real
        // indexes, and hasMove passes -1 only as i3.
        Card first = i1 < 0 ? Card.EMPTY : this.cards.get(i1);
        Card second = i2 < 0 ? Card.EMPTY : this.cards.get(i2);
        Card third = i3 < 0 ? Card.EMPTY : this.cards.get(i3);
        int count = 0;
        if (i1 >= 0) {
            count = 1;
        }

        if (i2 >= 0) {
            ++count;
        }

        if (i3 >= 0) {
            ++count;
        }

        boolean match = false;
        // With three cards, all must be rank 8 or more and share one suit. With two, all three
        // cards, the absent slot's EMPTY card included, must pass rank <= 7, and then the two
        // present ranks are compared. Counts of 0 or 1 never match. For example, a 3 and a 3 with
        // i3 = -1 match, a 3 and a 4 do not, and two 9s fail the low-rank test.
        if (count == 3) {
            if (first.rank >= 8 && second.rank >= 8 && third.rank >= 8) {
                int firstSuit = first.suit;
                int secondSuit = second.suit;
                if (firstSuit == secondSuit && secondSuit == third.suit) {
                    match = true;
                }
            }
        } else if (count == 2 && first.rank <= 7 && second.rank <= 7 && third.rank <= 7) {
            if (first.isEmpty()) {
                match = second.rank == third.rank;
            } else if (second.isEmpty()) {
                match = first.rank == third.rank;
            } else if (third.isEmpty()) {
                match = first.rank == second.rank;
            }
        }

        return match;
    }

    @Override
    public void reset() {
        // Clearing the table makes toString return an empty string until a game is started or
        // parsed.
        super.reset();
        this.cards = null;
    }

    @Override
    public void startGame(Settings settings, Random rng) {
        super.startGame(settings, rng);
        // deckSize is four times the highest rank, so 48 means ranks up to 12 and 52 ranks up to
        // 13; any other size is left untouched.
        int deckSize = 4 * this.deckType.getMaxRank();
        // Reduce the deck to 40 cards.
        if (deckSize == 48) {
            this.deck.removeByRank(8);
            this.deck.removeByRank(9);
        } else if (deckSize == 52) {
            this.deck.removeByRank(8);
            this.deck.removeByRank(9);
            this.deck.removeByRank(10);
        }

        this.cards = new CardList();

        // The places are dealt from the end of the deck, the same end applyForward later refills
        // from.
        for(int i = 0; i < this.getCardCount(); ++i) {
            Card card = this.deck.removeLast();
            card.setRotated(false);
            this.cards.add(card);
        }

        this.setReady();

        // If the first layout holds no pair or triple, the whole setup, super.startGame included,
        // runs again until a dealt layout has a move.
        if (!this.hasMove()) {
            this.startGame(settings, rng);
        }

    }

    @Override
    public String toString() {
        // Writes nine '|'-separated fields in the order parseState reads them: the SolMakePairs.1
        // tag, deck label, state, elapsed seconds, action count, score, deck, table and move
        // history.
        return this.cards == null ? "" : StringUtils.withChecksum("SolMakePairs.1" + "|" + this.deckType.getLabel(this.winningDealId) + "|" + this.state + "|" + this.elapsedSeconds + "|" + this.actionCount + "|" + this.score + "|" + this.deck.toString() + "|" + this.cards + "|" + this.serializeMoves() + "|");
    }

    @Override
    public int getGameId() {
        return 29;
    }

    private int getCardCount() {
        return 9;
    }

    /**
     * Returns 0 for blank input (leaving the reset session) or a full read, -1 when stripChecksum
     * rejects the text, -2 when it cannot be split, -3 for a different tag, and -99 when any field
     * fails to parse, after resetting again so no partial state survives.
     */
    @Override
    public int parseState(String savedState) {
        this.reset();
        if (StringUtils.isBlank(savedState)) {
            return 0;
        } else {
            String data = StringUtils.stripChecksum(savedState);
            if (data == null) {
                return -1;
            } else {
                String[] parts = StringUtils.splitPadded(data, '|', 9);
                if (parts == null) {
                    return -2;
                } else {
                    this.deck = new CardList();
                    this.cards = new CardList();
                    this.moves = new ArrayList<>();
                    this.moveIndex = 0;

                    try {
                        if (!parts[0].equals("SolMakePairs.1")) {
                            return -3;
                        }

                        this.deckType = this.parseDeckType(parts[1]);
                        this.state = Integer.parseInt(parts[2]);
                        this.elapsedSeconds = Float.parseFloat(parts[3]);
                        this.actionCount = Integer.parseInt(parts[4]);
                        this.score = Integer.parseInt(parts[5]);
                        this.deck.parseList(parts[6]);
                        this.cards.parseList(parts[7]);
                        String blob = parts[8];
                        if (!StringUtils.isBlank(blob)) {
                            this.loadMoves(blob);
                        }

                        return 0;
                    } catch (Exception e) {
                        this.reset();
                        return -99;
                    }
                }
            }
        }
    }
}
