/*
 * Keeps the state of a Canfield-style solitaire game: four tableau piles, four foundations, a
 * waste, a reserve, and the deck inherited from GameSession. startGame deals the cards, and
 * applyMove sends each Move to doMove or undoMove. Undo depends on the drawn and flipped values
 * that the forward move stored in the same Move object. toString and parseState write and read the
 * same 19-field pipe-separated record with a checksum, and each Move travels as six
 * comma-separated integers. Piles are addressed by the integer codes described on Move.
 */
package app.solitaire.ui;

import app.util.StringUtils;
import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import java.util.ArrayList;
import java.util.Random;

public class CanfieldGame extends GameSession {

    /**
     * One move, either a draw from the deck or a transfer of cardCount cards between pile codes; a
     * freshly reset Move uses -1 for both pile codes and zero or false for everything else.
     */
    public static class Move extends GameSession.Move {
        // Pile codes: 0 = waste, 80 = reserve, 1..4 = tableau, 90+ = foundations.
        boolean isDraw;
        int fromPile;
        int cardCount;
        int toPile;
        /**
         * Set by doMove when removing cards exposes a face-down tableau card, so undoMove can turn
         * that card face down again.
         */
        boolean flipped;
        /**
         * Set by doMove to the number of cards a draw put on the waste; undoMove returns exactly
         * that many.
         */
        int drawn;

        public Move(boolean isDraw) {
            reset();
            this.isDraw = isDraw;
        }

        /**
         * True only for the reset state; decodeMove uses this to drop text that failed to parse,
         * and it would also drop a well-formed "0,-1,0,-1,0,0".
         */
        public boolean isNone() {
            return !isDraw
                    && fromPile == -1
                    && cardCount == 0
                    && toPile == -1
                    && !flipped
                    && drawn == 0;
        }

        void reset() {
            isDraw = false;
            fromPile = -1;
            cardCount = 0;
            toPile = -1;
            flipped = false;
            drawn = 0;
        }

        /**
         * Returns 0 on success or -1 on failure, and resets first so a failure never leaves
         * half-filled fields. For example, "0,3,2,1,0,0" moves two cards from tableau 3 to tableau
         * 1.
         */
        public int parse(String input) {
            reset();
            String[] p = StringUtils.splitPadded(input, ',', 6);
            if (p == null || p.length != 6) {
                return -1;
            }
            try {
                isDraw = Integer.parseInt(p[0]) == 1;
                fromPile = Integer.parseInt(p[1]);
                cardCount = Integer.parseInt(p[2]);
                toPile = Integer.parseInt(p[3]);
                flipped = Integer.parseInt(p[4]) == 1;
                drawn = Integer.parseInt(p[5]);
                return 0;
            } catch (Exception e) {
                reset();
                return -1;
            }
        }

        /**
         * Writes the six fields in the order parse reads them, with the booleans as 1 or 0.
         */
        @Override
        public String toString() {
            return (isDraw ? "1" : "0") + "," +
                    fromPile + "," +
                    cardCount + "," +
                    toPile + "," +
                    (flipped ? "1" : "0") + "," +
                    drawn;
        }

        /**
         * If the text does not parse, the move stays in its reset state, which isNone detects.
         */
        public Move(String moveText) {
            parse(moveText);
        }

        /**
         * Builds a transfer with no draw; doMove fills in flipped later.
         */
        public Move(int fromPile, int cardCount, int toPile) {
            reset();
            this.fromPile = fromPile;
            this.cardCount = cardCount;
            this.toPile = toPile;
        }
    }

    /**
     * A draw moves up to this many cards from the deck to the waste.
     */
    public final int drawCount = 3;
    public CardList[] tableau;
    public CardList[] foundations;
    public CardList waste;
    public CardList reserve;

    /**
     * Rank of the first foundation card dealt; every foundation must start with this rank and then
     * builds by suit, wrapping past the top rank.
     */
    public int startRank;

    /**
     * Forward half of applyMove; it changes the piles, records drawn and flipped on the move, and
     * adjusts the score.
     */
    private void doMove(Move move) {
        if (move.isDraw) {
            // drawn starts at 0 and counts only the non-null cards taken, so undoMove returns
            // exactly what arrived on the waste.
            if (deck.size() > 0) {
                move.drawn = 0;
                for (int i = 0; i < drawCount; i++) {
                    Card card = deck.removeLast();
                    if (card != null) {
                        card.rotated = false;
                        waste.add(card);
                        move.drawn++;
                    }
                }
            } else {
                // With an empty deck, a draw recycles the whole waste into the deck; drawn is left
                // unchanged, and undoMove handles this case through its empty-waste branch.
                deck.moveAllFrom(waste, true);
                waste.clear();
            }
        } else {
            // Unset pile codes, a zero count, or the waste (code 0) as a destination make the move
            // do nothing and leave the score unchanged.
            if (move.fromPile < 0 || move.toPile <= 0 || move.cardCount <= 0) {
                return;
            }
            // A single card may come from the waste, the reserve, a foundation or a tableau pile;
            // several cards move only from tableau to tableau.
            if (move.cardCount == 1) {
                Card card = null;
                if (move.fromPile == 0) {
                    card = waste.removeLast();
                } else if (move.fromPile == 80) {
                    // The reserve's new top card is turned face up here without setting flipped,
                    // because undoMove always turns the reserve top face down before putting a
                    // card back.
                    card = reserve.removeLast();
                    if (reserve.size() > 0) {
                        reserve.peekLast().rotated = false;
                    }
                } else if (move.fromPile >= 90) {
                    // A foundation code maps to an index by subtracting 90, so code 92 is
                    // foundations[2].
                    card = foundations[move.fromPile - 90].removeLast();
                } else if (move.fromPile >= 1 && move.fromPile <= tableau.length) {
                    CardList src = tableau[move.fromPile - 1];
                    card = src.removeLast();
                    if (src.size() > 0 && src.peekLast().rotated) {
                        src.peekLast().rotated = false;
                        move.flipped = true;
                    }
                }
                if (card != null) {
                    if (move.toPile >= 90) {
                        foundations[move.toPile - 90].add(card);
                    } else if (move.toPile >= 1) {
                        tableau[move.toPile - 1].add(card);
                    }
                }
            } else if (move.fromPile > 0 && move.fromPile <= tableau.length
                    && move.cardCount >= 1
                    && move.toPile > 0 && move.toPile <= tableau.length) {
                CardList src = tableau[move.fromPile - 1];
                ArrayList dst = tableau[move.toPile - 1];
                CardList buffer = new CardList();
                for (int i = 0; i < move.cardCount; i++) {
                    buffer.add(src.removeLast());
                }
                for (int i = 0; i < move.cardCount; i++) {
                    dst.add(buffer.removeLast());
                }
                if (src.size() > 0 && src.peekLast().rotated) {
                    src.peekLast().rotated = false;
                    move.flipped = true;
                }
            }

            // Sending a card to a foundation scores +1 and taking one off scores -1, while a move
            // between foundations changes nothing; completing every foundation adds 10 more and
            // ends the game as a win.
            if (move.fromPile >= 90 && move.toPile < 90) {
                addScore(-1);
            } else if (move.toPile >= 90 && move.fromPile < 90) {
                addScore(1);
                if (isFoundationsFull()) {
                    addScore(10);
                    end(true);
                }
            }
        }
    }

    /**
     * Reverses doMove using the same Move, so it must run against the piles exactly as that doMove
     * left them.
     */
    private void undoMove(Move move) {
        if (move.isDraw) {
            // After a normal draw the waste holds at least drawn cards, so those cards go back
            // face down; after a recycle the waste is empty, so the deck is moved back wholesale
            // instead.
            if (waste.size() > 0 && waste.size() >= move.drawn) {
                for (int i = 0; i < move.drawn; i++) {
                    Card card = waste.removeLast();
                    card.rotated = true;
                    deck.add(card);
                }
            } else {
                waste.moveAllFrom(deck, false);
            }
        } else {
            if (move.fromPile < 0 || move.toPile <= 0 || move.cardCount <= 0) {
                return;
            }
            if (move.cardCount == 1) {
                Card card = null;
                // The card is taken back from the destination, which must still hold it on top.
                if (move.toPile >= 90) {
                    card = foundations[move.toPile - 90].removeLast();
                } else if (move.toPile >= 1 && move.toPile <= tableau.length) {
                    card = tableau[move.toPile - 1].removeLast();
                }
                if (card != null) {
                    if (move.fromPile == 0) {
                        waste.add(card);
                    } else if (move.fromPile == 80) {
                        if (reserve.size() > 0) {
                            // Turns the current reserve top face down again, reversing the flip
                            // doMove made when it exposed that card.
                            reserve.peekLast().rotated = true;
                        }
                        reserve.add(card);
                    } else if (move.fromPile >= 90) {
                        foundations[move.fromPile - 90].add(card);
                    } else if (move.fromPile >= 1 && move.fromPile <= tableau.length) {
                        CardList dst = tableau[move.fromPile - 1];
                        // The card doMove exposed is turned face down before the moved card is
                        // placed back on top of it.
                        if (move.flipped) {
                            Card c = dst.peekLast();
                            if (c != null) c.rotated = true;
                        }
                        tableau[move.fromPile - 1].add(card);
                    }
                }
            } else if (move.fromPile > 0 && move.fromPile <= tableau.length
                    && move.cardCount > 1
                    && move.toPile > 0 && move.toPile <= tableau.length) {
                CardList src = tableau[move.fromPile - 1];
                CardList dst = tableau[move.toPile - 1];
                CardList buffer = new CardList();
                // The exposed source card is turned face down first, then the run is moved back
                // with the same double reversal so its order is kept.
                if (move.flipped) {
                    Card c = src.peekLast();
                    if (c != null) c.rotated = true;
                }
                for (int i = 0; i < move.cardCount; i++) {
                    buffer.add(dst.removeLast());
                }
                for (int i = 0; i < move.cardCount; i++) {
                    src.add(buffer.removeLast());
                }
            }

            // Reverses only the one-point foundation score; the completion bonus and the game end
            // set by doMove are not touched here.
            if (move.fromPile >= 90 && move.toPile < 90) {
                addScore(1);
            } else if (move.toPile >= 90 && move.fromPile < 90) {
                addScore(-1);
            }
        }
    }

    /**
     * Full means every foundation holds deckType.getMaxRank() cards.
     */
    private boolean isFoundationsFull() {
        for (CardList f : foundations) {
            // A missing foundation counts as not full.
            if (f == null || f.size() != deckType.getMaxRank()) return false;
        }
        return true;
    }

    @Override
    protected void applyMove(GameSession.Move move, boolean undo) {
        if (undo) {
            undoMove((Move) move);
        } else {
            doMove((Move) move);
        }
    }

    /**
     * Returns 0 for a blank record (leaving a reset, empty session), -1 on a checksum failure, -2
     * if splitting fails, -3 for an unknown tag, and -99 if any field fails to parse; the -99 path
     * also resets.
     */
    @Override
    public int parseState(String state) {
        reset();
        if (StringUtils.isBlank(state)) return 0;
        String core = StringUtils.stripChecksum(state);
        if (core == null) return -1;

        // The fields are tag, deck type, state, time, actions, score, deck, four tableau piles,
        // four foundations, waste, reserve, startRank and move history, which totals 19.
        final int count = 19;
        String[] p = StringUtils.splitPadded(core, '|', count);
        if (p == null) return -2;

        // The piles are created before the tag check, so a -3 return leaves empty piles rather
        // than nulls.
        this.deck = new CardList();
        this.tableau = new CardList[4];
        for (int i = 0; i < tableau.length; i++) {
            tableau[i] = new CardList();
        }
        this.foundations = new CardList[4];
        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = new CardList();
        }
        this.waste = new CardList();
        this.reserve = new CardList();
        this.moves = new ArrayList<>();
        moveIndex = 0;

        try {
            if (!p[0].equals("SolCanfield.1")) return -3;
            deckType = parseDeckType(p[1]);
            this.state = Integer.parseInt(p[2]);
            elapsedSeconds = Float.parseFloat(p[3]);
            actionCount = Integer.parseInt(p[4]);
            score = Integer.parseInt(p[5]);
            deck.parseList(p[6]);

            // i moves through fields 7 to 18 in the order toString writes them.
            int i = 7;
            for (CardList t : tableau) t.parseList(p[i++]);
            for (CardList f : foundations) f.parseList(p[i++]);
            waste.parseList(p[i++]);
            reserve.parseList(p[i++]);
            startRank = Integer.parseInt(p[i++]);

            String hist = p[i++];
            if (!StringUtils.isBlank(hist)) {
                loadMoves(hist);
            }

            return 0;
        } catch (Exception e) {
            reset();
            return -99;
        }
    }

    /**
     * For each tableau pile, counts down from the top card the face-up cards that keep stacking
     * under canStackAlternateWrap(upper, lower); an empty pile gives 0. The call does nothing
     * unless runs has exactly one slot per pile.
     */
    public void countRunLengths(int[] runs) {
        if (runs == null || runs.length != tableau.length) return;
        for (int i = 0; i < tableau.length; i++) {
            CardList t = tableau[i];
            int run = 0;
            if (t.size() >= 1) {
                Card prev = t.peekLast();
                run = 1;
                for (int j = 1; j < t.size(); j++) {
                    Card next = t.get(t.size() - 1 - j);
                    if (!next.rotated && deckType.canStackAlternateWrap(prev, next)) {
                        run++;
                        prev = next;
                    } else {
                        break;
                    }
                }
            }
            runs[i] = run;
        }
    }

    /**
     * Allows a run only when its lowest card stacks on the destination's top card; with five cards
     * in the source and a count of 2, the card checked is at index 3. Empty destinations are
     * refused, since canPlaceCard fills those only from the reserve or the waste.
     */
    public boolean canMoveRun(int fromPile, int count, int toPile) {
        if (fromPile <= 0 || fromPile > tableau.length || toPile <= 0 || toPile > tableau.length) return false;
        CardList src = tableau[fromPile - 1];
        CardList dst = tableau[toPile - 1];
        if (src.size() < count) return false;
        Card movingBottom = src.get(src.size() - count);
        if (dst.size() == 0) return false;
        Card top = dst.peekLast();
        return deckType.canStackAlternateWrap(movingBottom, top);
    }

    public boolean canPlaceCard(Card card, int pile) {
        if (card == null || card.isEmpty()) return false;
        if (pile >= 90) {
            CardList f = foundations[pile - 90];
            // A card of startRank may only open an empty foundation; any other card needs the same
            // suit and a wrap-aware next rank on the top card.
            if (card.rank == startRank) {
                return f.size() == 0;
            }
            if (f.size() > 0) {
                Card top = f.peekLast();
                return top != null && top.suit == card.suit && deckType.canStackWrap(top, card);
            }
            return false;
        }
        if (pile >= 1 && pile <= tableau.length) {
            CardList t = tableau[pile - 1];
            if (t.size() == 0) {
                // An empty tableau pile only takes the top of the reserve, or of the waste once the reserve is gone.
                if (reserve.size() > 0) return reserve.peekLast().sameSuitAndRank(card);
                if (waste.size() > 0) return waste.peekLast().sameSuitAndRank(card);
                return false;
            }
            Card top = t.peekLast();
            // A tableau card must stack on the current top card by alternating colour, with ranks
            // wrapping.
            return top != null && deckType.canStackAlternateWrap(card, top);
        }
        return false;
    }

    @Override
    public boolean isSolved() {
        // Solved means the deck and reserve are empty, the waste holds at most one card, every
        // tableau card is face up, and at least one card remains counted.
        if (waste.size() > 1 || deck.size() != 0 || reserve.size() != 0) {
            return false;
        }
        int count = waste.size();
        for (CardList t : tableau) {
            for (Card c : t) {
                if (c.rotated) return false;
                count++;
            }
        }
        return count >= 1;
    }

    @Override
    public void reset() {
        super.reset();
        // Nulling the piles makes toString return an empty string until startGame or parseState
        // rebuilds them.
        tableau = null;
        foundations = null;
        waste = null;
        reserve = null;
        startRank = 0;
    }

    @Override
    public void startGame(Settings settings, Random random) {
        super.startGame(settings, random);

        tableau = new CardList[4];
        for (int i = 0; i < tableau.length; i++) {
            tableau[i] = new CardList();
        }
        foundations = new CardList[4];
        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = new CardList();
        }
        waste = new CardList();
        reserve = new CardList();

        // Deals one face-up card to each tableau pile, then 13 cards to the reserve, where only
        // the top card is explicitly turned face up.
        for (int i = 0; i < 4; i++) {
            Card card = deck.removeLast();
            card.rotated = false;
            tableau[i].add(card);
        }

        for (int i = 0; i < 13; i++) {
            Card card = deck.removeLast();
            reserve.add(card);
        }
        reserve.peekLast().rotated = false;

        // The next card starts the first foundation and fixes the base rank for all foundations.
        Card base = deck.removeLast();
        base.rotated = false;
        startRank = base.rank;
        foundations[0].add(base);
        // The base card counts as a foundation card, matching the +1 doMove gives for each card
        // sent to a foundation.
        addScore(1);

        setReady();
    }

    @Override
    public String toString() {
        // Returns an empty string when any pile it writes is missing, instead of failing partway
        // through.
        if (tableau == null || foundations == null || waste == null || deck == null) {
            return "";
        }
        for (int i = 0; i < tableau.length; i++) {
            if (tableau[i] == null) return "";
        }
        for (int i = 0; i < foundations.length; i++) {
            if (foundations[i] == null) return "";
        }

        StringBuilder sb = new StringBuilder();
        // Writes the fields in the order parseState reads them; every field, including the move
        // history, is followed by '|', and the checksum is added to the whole string.
        sb.append("SolCanfield.1");
        sb.append('|');
        sb.append(deckType.getLabel(winningDealId));
        sb.append('|');
        sb.append(state);
        sb.append('|');
        sb.append(elapsedSeconds);
        sb.append('|');
        sb.append(actionCount);
        sb.append('|');
        sb.append(score);
        sb.append('|');
        sb.append(deck.toString());
        sb.append('|');
        for (CardList t : tableau) {
            sb.append(t.toString());
            sb.append('|');
        }
        for (CardList f : foundations) {
            sb.append(f.toString());
            sb.append('|');
        }
        sb.append(waste.toString());
        sb.append('|');
        sb.append(reserve.toString());
        sb.append('|');
        sb.append(startRank);
        sb.append('|');
        sb.append(serializeMoves());
        sb.append('|');

        return StringUtils.withChecksum(sb.toString());
    }

    @Override
    protected GameSession.Move decodeMove(String moveText) {
        Move resp = new Move(moveText);
        return resp.isNone() ? null : resp;
    }

    @Override
    public int getGameId() {
        return 31;
    }
}
