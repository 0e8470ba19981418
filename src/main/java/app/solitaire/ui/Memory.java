/*
 * Runs a memory game: startGame draws size cards, lays two copies of each, shuffled, and each Move
 * selects one card. Once two cards are selected they are compared by suit and rank. A match scores
 * 1 and marks both in matched, while a miss spends one of movesLeft. Matching every card wins with
 * the remaining moves added as a bonus, and running out loses. Undo reverses the scoring of a
 * completed pair and restores the selection saved in the move. toString and parseState store
 * session, selection and history as one checksummed record.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

public class Memory extends app.game.ui.GameSession {
    public CardList cards;
    /**
     * One entry per card in cards, 1 once that card is matched and 0 before; parseState refuses a
     * saved state whose lengths differ.
     */
    public int[] matched;
    /**
     * Number of distinct cards drawn; the table holds twice as many.
     */
    public final int size;
    /**
     * Mismatches still allowed; reaching 0 loses, and whatever is left at a win is added to the
     * score.
     */
    public int movesLeft;
    /**
     * Indexes of the first and second selected cards, -1 when not set.
     */
    public int firstSelected = -1;
    public int secondSelected = -1;

    /**
     * Selects cardIndex and records the selection held before it, which undoSelection restores as
     * it is.
     */
    public static class Move extends app.game.ui.GameSession.Move {
        int cardIndex;
        int previousFirst;
        int previousSecond;

        public Move(int cardIndex, int previousFirst, int previousSecond) {
            this.cardIndex = cardIndex;
            this.previousFirst = previousFirst;
            this.previousSecond = previousSecond;
        }

        public Move(String data) {
            this.parse(data);
        }

        void reset() {
            this.cardIndex = -1;
            this.previousFirst = -1;
            this.previousSecond = -1;
        }

        /**
         * Expects exactly three comma-separated integers as written by toString; any other shape,
         * or a number that fails to parse, leaves all three at -1 and returns -1.
         */
        public int parse(String data) {
            this.reset();
            String[] parts = StringUtils.split(data, ',');
            if (parts != null && parts.length == 3) {
                try {
                    this.cardIndex = Integer.parseInt(parts[0]);
                    this.previousFirst = Integer.parseInt(parts[1]);
                    this.previousSecond = Integer.parseInt(parts[2]);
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
            return "" + this.cardIndex + "," + this.previousFirst + "," + this.previousSecond;
        }
    }


    public Memory(int size) {
        this.size = size;
    }

    @Override
    protected Move decodeMove(String encoded) {
        // A move that failed to parse has cardIndex -1 and is turned into null.
        Move move = new Move(encoded);
        return move.cardIndex < 0 ? null : move;
    }

    /**
     * Out-of-range indexes are ignored. The index fills the first slot if it is free, otherwise
     * the second, and once both are set the pair is scored. For example, with size 10 movesLeft
     * starts at 15, and the fifteenth mismatch brings it to 0 and ends the game lost.
     */
    private void selectCard(Move m) {
        if (m.cardIndex >= 0 && m.cardIndex < this.cards.size()) {
            if (this.firstSelected == -1) {
                this.firstSelected = m.cardIndex;
            } else {
                this.secondSelected = m.cardIndex;
            }

            if (this.hasTwoSelected()) {
                if (this.selectedMatch()) {
                    this.addScore(1);
                    this.matched[this.firstSelected] = 1;
                    this.matched[this.secondSelected] = 1;
                    if (this.allMatched()) {
                        this.addScore(this.movesLeft);
                        this.end(true);
                    }
                } else if (--this.movesLeft <= 0) {
                    this.end(false);
                }
            }

        }
    }

    /**
     * Works on the state the move left behind: if two cards are selected, that move completed a
     * pair, so its match point and marks, or its spent move, are given back before the earlier
     * selection is restored.
     */
    private void undoSelection(Move m) {
        if (this.hasTwoSelected()) {
            if (this.selectedMatch()) {
                this.addScore(-1);
                this.matched[this.firstSelected] = 0;
                this.matched[this.secondSelected] = 0;
            } else {
                ++this.movesLeft;
            }
        }

        this.firstSelected = m.previousFirst;
        this.secondSelected = m.previousSecond;
    }

    @Override
    protected void applyMove(app.game.ui.GameSession.Move base, boolean isUndo) {
        if (isUndo) {
            this.undoSelection((Memory.Move)base);
        } else {
            this.selectCard((Memory.Move)base);
        }

    }

    public boolean hasTwoSelected() {
        return this.firstSelected >= 0 && this.secondSelected >= 0;
    }

    public boolean selectedMatch() {
        if (this.firstSelected >= 0 && this.secondSelected >= 0) {
            Card first = this.cards.get(this.firstSelected);
            Card second = this.cards.get(this.secondSelected);
            // Two cards match only with the same suit and rank, as with the two copies startGame
            // lays for each drawn card.
            return first.suit == second.suit && first.rank == second.rank;
        } else {
            return false;
        }
    }

    public void clearSelection() {
        this.secondSelected = -1;
        this.firstSelected = -1;
    }

    /**
     * An empty matched array counts as all matched.
     */
    boolean allMatched() {
        for(int i = 0; i < this.matched.length; ++i) {
            if (this.matched[i] == 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void reset() {
        super.reset();
        this.movesLeft = 0;
        this.cards = null;
        this.matched = null;
        this.secondSelected = -1;
        this.firstSelected = -1;
    }

    @Override
    public void startGame(Settings settings, Random rng) {
        super.startGame(settings, rng);
        this.cards = new CardList();

        // Each drawn card is added twice as separate Card objects, so 10 draws give 20 cards.
        for(int card = 0; card < this.size; ++card) {
            Card current = this.deck.removeLast();
            this.cards.add(new Card(current));
            this.cards.add(new Card(current));
        }

        this.cards.shuffle(rng);
        // Mismatch allowance: 15 for 10 pairs, 35 for 20, otherwise size * 1.5 rounded down; for
        // example, size 7 gives 10.
        if (this.size == 10) {
            this.movesLeft = 15;
        } else if (this.size == 20) {
            this.movesLeft = 35;
        } else {
            this.movesLeft = (int)(this.size * 1.5F);
        }

        // Sized from the dealt list so its indexes line up with cards.
        this.matched = new int[this.cards.size()];
        this.setReady();
    }

    @Override
    public String toString() {
        // Writes thirteen '|'-separated fields in the order parseState reads them: tag, deck
        // label, state, time, action count, score, deck, cards, matched, movesLeft, both
        // selections and moves.
        return this.cards == null ? "" : StringUtils.withChecksum("SolMemory.1" + "|" + this.deckType.getLabel(this.winningDealId) + "|" + this.state + "|" + this.elapsedSeconds + "|" + this.actionCount + "|" + this.score + "|" + this.deck.toString() + "|" + this.cards + "|" + StringUtils.joinInts(this.matched) + "|" + this.movesLeft + "|" + this.firstSelected + "|" + this.secondSelected + "|" + this.serializeMoves() + "|");
    }

    @Override
    public int getGameId() {
        // Sizes up to 10 report game id 2, larger sizes 3.
        return this.size <= 10 ? 2 : 3;
    }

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
                String[] parts = StringUtils.splitPadded(data, '|', 13);
                if (parts == null) {
                    return -2;
                } else {
                    this.deck = new CardList();
                    this.cards = new CardList();
                    this.moves = new ArrayList<>();
                    this.moveIndex = 0;

                    try {
                        if (!parts[0].equals("SolMemory.1")) {
                            return -3;
                        }

                        this.deckType = this.parseDeckType(parts[1]);
                        this.state = Integer.parseInt(parts[2]);
                        this.elapsedSeconds = Float.parseFloat(parts[3]);
                        this.actionCount = Integer.parseInt(parts[4]);
                        this.score = Integer.parseInt(parts[5]);
                        this.deck.parseList(parts[6]);
                        this.cards.parseList(parts[7]);
                        this.matched = StringUtils.parseInts(parts[8]);
                        this.movesLeft = Integer.parseInt(parts[9]);
                        this.firstSelected = Integer.parseInt(parts[10]);
                        this.secondSelected = Integer.parseInt(parts[11]);
                        String blob = parts[12];
                        if (!StringUtils.isBlank(blob)) {
                            this.loadMoves(blob);
                        }
                    } catch (Exception e) {
                        this.reset();
                        return -99;
                    }

                    // Checked after the try so that a state which parses but pairs the cards with
                    // the wrong number of matched flags is still refused.
                    if (this.cards.size() != this.matched.length) {
                        this.reset();
                        return -98;
                    } else {
                        return 0;
                    }
                }
            }
        }
    }
}
