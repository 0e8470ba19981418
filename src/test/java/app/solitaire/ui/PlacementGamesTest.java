/*
 * Exercises the games that place single cards into fixed positions, through the shared Play
 * helpers. Each test deals a seeded game and round-trips one move with playUndo. It then plays
 * either a scripted whole game or a hand-built final position and checks the end state and score.
 * Kings and Clock also force a second ending from the same finished layout to reach state 40.
 * Memory and Hanoi use local helpers that issue moves in the order the screen does.
 */
package app.solitaire.ui;

import static app.solitaire.ui.Play.*;
import static org.junit.Assert.*;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckType;
import org.junit.Test;

/** Games that place single cards into fixed slots, each driven as its screen drives it. */
public class PlacementGamesTest {

    @Test
    public void fourKingsPlaysTheHeldCardHomeThenReveals() {
        KingsState g = deal(new KingsState());
        assertEquals(12, g.piles[0].size());
        assertEquals(3, g.deck.size());
        String dealt = position(g);
        playUndo(g, new KingsState.CardMove(g.heldCard), new KingsState());
        // Each play sends the held card to piles[suit - 1] at index rank - 1 and hands over the
        // next held card. Rank 13 is exempt from that check, and the loop ends when no card is
        // held.
        while (g.heldCard != null) {
            Card held = new Card(g.heldCard);
            g.addMove(new KingsState.CardMove(held));
            if (held.rank != 13) assertEquals(held.toString(), g.piles[held.suit - 1].get(held.rank - 1).toString());
        }
        // undo returns false once nothing is left to take back, so the loop rewinds to the dealt
        // position.
        while (g.undo()) {}
        assertEquals(dealt, position(g));

        // Every pile becomes a full run of ranks 1 to 13 of its own suit.
        for (int s = 0; s < 4; s++) g.piles[s] = run(s + 1, 1, 13);
        g.heldCard = null;
        g.deck.clear();
        g.piles[0].get(3).rotated = true;
        g.piles[1].get(3).rotated = true;
        // Playing the first of the two rotated fours gives state 20; playing the second wins.
        g.addMove(new KingsState.CardMove(new Card(1, 4)));
        assertEquals(20, g.state);
        g.addMove(new KingsState.CardMove(new Card(2, 4)));
        won(g);
        // Swapping rotated fives of suits 3 and 4 into each other's piles and playing one of them
        // ends in state 40 instead.
        g.piles[2].get(4).copyFrom(new Card(4, 5, true));
        g.piles[3].get(4).copyFrom(new Card(3, 5, true));
        g.state = 20;
        g.addMove(new KingsState.CardMove(new Card(4, 5)));
        assertEquals(40, g.state);
    }

    @Test
    public void clockSendsTheHeldCardToItsRankPile() {
        ClockGame g = deal(new ClockGame());
        assertEquals(3, g.piles[11].size());
        // The held card is copied before playUndo and then played for real; it lands at index 0 of
        // the pile for its rank.
        Card held = new Card(g.heldCard);
        playUndo(g, new ClockGame.ClockMove(held), new ClockGame());
        g.addMove(new ClockGame.ClockMove(held));
        assertEquals(held.toString(), g.piles[held.rank - 1].get(0).toString());

        for (int p = 0; p < 12; p++) g.piles[p] = cards("1" + (p + 1) + ",2" + (p + 1) + ",3" + (p + 1) + ",4" + (p + 1));
        // Each of the twelve piles is filled from a four-card string; rotating the last card of
        // pile 6 and playing Card(4, 7) wins.
        g.piles[6].get(3).rotated = true;
        g.heldCard = null;
        g.addMove(new ClockGame.ClockMove(new Card(4, 7)));
        won(g);
        // Exchanging the last cards of piles 6 and 7 and playing from state 20 ends in state 40.
        g.piles[6].get(3).copyFrom(new Card(4, 8, true));
        g.piles[7].get(3).copyFrom(new Card(4, 7, true));
        g.state = 20;
        g.addMove(new ClockGame.ClockMove(new Card(4, 8)));
        assertEquals(40, g.state);
    }

    private static void pick(Memory g, int i) {
        // The current selection is read before clearSelection runs, and the move carries it along
        // with the new index i.
        int first = g.firstSelected, second = g.secondSelected;
        if (g.hasTwoSelected()) g.clearSelection();
        g.addMove(new Memory.Move(i, first, second));
    }

    @Test
    public void memoryMatchesPairsAndChargesMisses() {
        Memory g = deal(new Memory(10));
        assertEquals(20, g.cards.size());
        assertEquals(15, g.movesLeft);
        playUndo(g, new Memory.Move(0, -1, -1), new Memory(10));
        // Finds the first card after index 0 with a different face, so the two picks below are a
        // miss that costs one move, 15 down to 14.
        int other = 1;
        while (g.cards.get(other).toString().equals(g.cards.get(0).toString())) other++;
        pick(g, 0);
        pick(g, other);
        assertEquals(14, g.movesLeft);
        // Each pick is its own move, so two undos restore the 15 moves left.
        assertTrue(g.undo() && g.undo());
        assertEquals(15, g.movesLeft);
        // Matched cards are skipped; for every other card the search runs forward to its twin, and
        // each pick pair is asserted to match.
        for (int i = 0; i < 20; i++) {
            if (g.matched[i] == 1) continue;
            int j = i + 1;
            while (!g.cards.get(j).toString().equals(g.cards.get(i).toString())) j++;
            pick(g, i);
            pick(g, j);
            assertTrue(g.selectedMatch());
        }
        won(g);
        assertEquals(25, g.score);
    }

    private static void solve(Hanoi g, int n, int from, int to) {
        // Moves n - 1 disks to the spare peg, the largest to the target, then the n - 1 back on
        // top. With pegs 0, 1 and 2, 3 - from - to is the spare; for example, from 0 to 2 gives 1.
        if (n == 0) return;
        solve(g, n - 1, from, 3 - from - to);
        assertTrue(g.canPlaceOn(g.pegs[from].peekLast(), to));
        g.addMove(new Hanoi.Move(from, to));
        solve(g, n - 1, 3 - from - to, to);
    }

    @Test
    public void hanoiMovesDisksOnlyOntoLargerOnes() {
        Hanoi g = deal(new Hanoi(4));
        playUndo(g, new Hanoi.Move(0, 1), new Hanoi(4));
        g.addMove(new Hanoi.Move(0, 1));
        // The disk now on top of peg 0 is larger than the one just placed on peg 1, so it cannot
        // follow.
        assertFalse(g.canPlaceOn(g.pegs[0].peekLast(), 1));
        assertTrue(g.undo());
        // Four disks take 15 moves, each checked legal before it is played.
        solve(g, 4, 0, 2);
        won(g);
        assertEquals(4, g.score);
    }

    @Test
    public void puzzleSlidesIntoTheGapAndDealsOnlySolvableOrders() {
        SolitairePuzzle g = deal(new SolitairePuzzle());
        assertEquals(11, g.findEmptyIndex());
        playUndo(g, new SolitairePuzzle.IndexPair(10, 11), new SolitairePuzzle());
        // Ranks 1 to 10 fill slots 0 to 9 and rank 11 sits after the gap at 10; sliding it left
        // completes the order.
        for (int x = 0; x < 10; x++) g.cards.get(x).copyFrom(new Card(2, x + 1));
        g.cards.get(10).clear();
        g.cards.get(11).copyFrom(new Card(2, 11));
        g.addMove(new SolitairePuzzle.IndexPair(11, 10));
        won(g);
        assertEquals(12, g.score);
        // Across 40 seeds of a 40-card deal, the ranks in slots 0 to 10 must show an even number
        // of inversions.
        for (int seed = 0; seed < 40; seed++) {
            CardList c = deal(new SolitairePuzzle(), DeckType.SPANISH40, seed).cards;
            int inversions = 0;
            for (int a = 0; a < 11; a++) for (int b = a + 1; b < 11; b++) if (c.get(a).rank > c.get(b).rank) inversions++;
            assertEquals(0, inversions % 2);
        }
    }

    @Test
    public void pokerSquaresScoresFullLines() {
        PokerGame g = deal(new PokerGame());
        assertTrue(g.canPlaceAt(g.drawnCard, 0));
        playUndo(g, new PokerGame.PokerMove(new Card(g.drawnCard), 0), new PokerGame());
        g.addMove(new PokerGame.PokerMove(new Card(g.drawnCard), 0));
        assertFalse(g.canPlaceAt(g.drawnCard, 0));

        // Fills the 25-cell grid with suit i % 4 + 1 and rank i % 5 + 2 (for example, cell 7 gets
        // suit 4, rank 4); only row 0 is then overwritten.
        for (int i = 0; i < 25; i++) g.cards[i] = new Card(i % 4 + 1, i % 5 + 2);
        for (int i = 0; i < 5; i++) g.cards[i] = new Card(3, i + 1);
        // Row 0 holding suit 3 ranks 1 to 5 scores 75.
        assertEquals(75, g.scoreHands().rowScores[0]);
        for (int i = 0; i < 4; i++) g.cards[i] = new Card(3, i + 10);
        g.cards[4] = null;
        g.drawnCard = new Card(3, 1);
        // Suit 3 ranks 10 to 13 plus the ace placed into cell 4 score 100 for row 0, and filling
        // that last empty cell ends the game.
        g.addMove(new PokerGame.PokerMove(new Card(3, 1), 4));
        assertEquals(100, g.scoreHands().rowScores[0]);
        won(g);
    }

    @Test
    public void blackjackDiamondScoresRowsAndColumns() {
        BlackjackGame g = deal(new BlackjackGame());
        playUndo(g, new BlackjackGame.Move(new Card(g.drawnCard), 3), new BlackjackGame());
        g.addMove(new BlackjackGame.Move(new Card(g.drawnCard), 3));
        assertFalse(g.canPlaceAt(g.drawnCard, 3));
        // Slot 3 now holds a card, while slot 17 is still open.
        assertTrue(g.canPlaceAt(g.drawnCard, 17));

        int[] ranks = {7, 7, 7, 1, 2, 2, 5, 1, 13, 2, 2, 2, 13, 7, 7};
        // The first 15 cells get the listed ranks with suits cycling 1 to 4; placing a suit-1
        // seven into cell 15 completes the board.
        for (int i = 0; i < 15; i++) g.cards[i] = new Card(i % 4 + 1, ranks[i]);
        g.drawnCard = new Card(1, 7);
        g.addMove(new BlackjackGame.Move(new Card(1, 7), 15));
        won(g);
        assertTrue(g.score >= 100);
    }

    @Test
    public void oneTwoThreeLosesOnAMatchingCount() {
        OneTwoThreeGame g = deal(new OneTwoThreeGame());
        // An unstarted game writes an empty save string.
        assertEquals("", new OneTwoThreeGame().toString());
        playUndo(g, new OneTwoThreeGame.Move(), new OneTwoThreeGame());
        // Each move turns one deck card onto the waste and scores 1.
        g.addMove(new OneTwoThreeGame.Move());
        assertEquals(1, g.waste.size());
        assertEquals(1, g.score);

        // Each deck read from a card string fixes which draw ends the deal. This one reaches 20
        // after one move and wins on the next, while the single card below ends the deal at 40.
        g.deck = cards("R32,R15");
        g.addMove(new OneTwoThreeGame.Move());
        assertEquals(20, g.state);
        g.addMove(new OneTwoThreeGame.Move());
        won(g);
        g = deal(new OneTwoThreeGame());
        g.deck = cards("R31");
        g.addMove(new OneTwoThreeGame.Move());
        assertEquals(40, g.state);
    }

    @Test
    public void dimarypBuildsRowsOfMatchingTriples() {
        DimarypGame g = deal(new DimarypGame());
        for (int i = 0; i < 7; i++) assertNotNull(g.slots[i]);
        assertNull(g.slots[7]);
        playUndo(g, new DimarypGame.Move(new Card(g.topCard), 90, 91), new DimarypGame());
        g.addMove(new DimarypGame.Move(new Card(g.topCard), 90, 91));
        // After the real play the reserve holds one card, and slot 13 refuses the new top card.
        assertEquals(1, g.reserve.size());
        assertFalse(g.canPlaceAt(g.topCard, 13));

        // All 28 slots get suit 1 with ranks cycling 1 to 13. Slot 27 is then emptied for the
        // rank-6 top card, as the final placement.
        for (int i = 0; i < 28; i++) g.slots[i] = new Card(1, i % 13 + 1);
        g.slots[27] = null;
        g.topCard = new Card(1, 6);
        assertTrue(g.canPlaceAt(g.topCard, 27));
        g.addMove(new DimarypGame.Move(new Card(1, 6), 90, 27));
        won(g);
    }
}
