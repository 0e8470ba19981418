/*
 * Exercises the games that remove cards in pairs or groups, through the shared Play helpers. Each
 * test deals a seeded game, checks the layout size and a legality predicate on the fresh deal, and
 * round-trips one move through playUndo. It then clears the layout in place, builds a position one
 * move from finished and plays that move, so won sees the final state. Pyramid, Giza and Egg moves
 * name 1-based positions (position 1 is get(0)). Tableau and slot indices elsewhere are 0-based,
 * and -1 with null marks an unused partner slot.
 */
package app.solitaire.ui;

import static app.solitaire.ui.Play.*;
import static org.junit.Assert.*;

import app.cards.Card;
import app.cards.CardList;
import org.junit.Test;

/** Games that remove cards in pairs or groups from a layout, each driven as its screen drives it. */
public class PairingGamesTest {

    /**
     * Cards are cleared rather than removed, so each list keeps its size and every later index
     * still names the same slot.
     */
    private static void clearAll(CardList cards) {
        for (Card c : cards) c.clear();
    }

    @Test
    public void pyramidRemovesUncoveredCardsSummingToTarget() {
        PyramidGame g = deal(new PyramidGame(false));
        assertEquals(21, g.pyramid.size());
        assertTrue(g.isUncovered(5, 0));
        assertFalse(g.isUncovered(0, 0));
        playUndo(g, new PyramidGame.PyramidMove(true), new PyramidGame(false));

        clearAll(g.pyramid);
        g.deck.clear();
        g.pyramid.get(0).copyFrom(new Card(1, 10));
        g.pyramid.get(1).copyFrom(new Card(2, 4));
        // While get(1) still holds a card, position 1 is either unpairable or not uncovered;
        // clearing get(1) on the next line makes a lone rank-10 card removable.
        assertFalse(g.canPair(1, -1) && g.isUncovered(0, 0));
        g.pyramid.get(1).clear();
        assertTrue(g.canPair(1, -1));
        g.addMove(new PyramidGame.PyramidMove(1, new Card(1, 10), -1, null));
        won(g);

        // The true flag deals 28 cards, where get(27) is position 28 and a lone rank-13 card
        // clears.
        PyramidGame k = deal(new PyramidGame(true));
        assertEquals(28, k.pyramid.size());
        clearAll(k.pyramid);
        k.deck.clear();
        k.pyramid.get(27).copyFrom(new Card(3, 13));
        assertTrue(k.canPair(28, -1));
        k.addMove(new PyramidGame.PyramidMove(28, new Card(3, 13), -1, null));
        won(k);
    }

    @Test
    public void addEightRefillsMatchedSlots() {
        AdditionSolitaire g = deal(new AdditionSolitaire());
        // Scans every pair among the first nine slots; the seed-7 deal is asserted to hold at
        // least one match.
        int[] pair = null;
        for (int i = 0; i < 9 && pair == null; i++)
            for (int j = i + 1; j < 9 && pair == null; j++)
                if (g.isMatch(i, j, -1)) pair = new int[] {i, j};
        assertNotNull(pair);
        int deck = g.deck.size();
        // The move carries copies of both cards with their slot indices, and -1 with null leaves
        // the third slot unused.
        AdditionSolitaire.AdditionMove m = new AdditionSolitaire.AdditionMove(pair[0],
                new Card(g.tableau.get(pair[0])), pair[1], new Card(g.tableau.get(pair[1])), -1, null);
        playUndo(g, m, new AdditionSolitaire());
        g.addMove(m);
        // Playing for real takes two cards off the deck, one per refilled slot, and scores 2.
        assertEquals(deck - 2, g.deck.size());
        assertEquals(2, g.score);

        clearAll(g.tableau);
        g.deck.clear();
        g.tableau.get(0).copyFrom(new Card(1, 3));
        g.tableau.get(4).copyFrom(new Card(2, 4));
        // Ranks 3 and 4 total 7 and do not match; swapping in a 5 makes the total 8, which does.
        assertFalse(g.isMatch(0, 4, -1));
        g.tableau.get(4).copyFrom(new Card(2, 5));
        assertTrue(g.isMatch(0, 4, -1));
        // With the deck emptied, removing this last pair leaves nothing to refill, and the deal
        // ends won.
        g.addMove(new AdditionSolitaire.AdditionMove(0, new Card(1, 3), 4, new Card(2, 5), -1, null));
        won(g);
    }

    @Test
    public void gizaRemovesExposedTens() {
        GizaGame g = deal(new GizaGame());
        assertEquals(40, g.board.size());
        // Positions are 1-based here, as board.get(pair[0] - 1) below shows; on the fresh deal,
        // positions 1, 40 and 20 are not all exposed.
        assertFalse(g.isExposed(1) && g.isExposed(40) && g.isExposed(20));
        int[] pair = null;
        // j starts at -1 so single-card removals (j < 0) are tried too; 0 and i itself are
        // skipped, and a real partner must also be exposed.
        for (int i = 1; i <= 40 && pair == null; i++)
            for (int j = -1; j <= 40 && pair == null; j++)
                if (j != 0 && j != i && g.isExposed(i) && (j < 0 || g.isExposed(j)) && g.canPair(i, j)) pair = new int[] {i, j};
        assertNotNull(pair);
        playUndo(g, new GizaGame.Move(pair[0], new Card(g.board.get(pair[0] - 1)), pair[1],
                pair[1] < 0 ? null : new Card(g.board.get(pair[1] - 1))), new GizaGame());

        clearAll(g.board);
        // get(5) is position 6; alone on the board it is exposed, and a lone rank-10 card pairs
        // with -1.
        g.board.get(5).copyFrom(new Card(1, 10));
        assertTrue(g.isExposed(6) && g.canPair(6, -1));
        g.addMove(new GizaGame.Move(6, new Card(1, 10), -1, null));
        won(g);
    }

    @Test
    public void theEggPlaysFreedPegsAndWaste() {
        EggSolitaire g = deal(new EggSolitaire());
        assertEquals(21, g.pegs.size());
        assertEquals(19, g.deck.size());
        // On the seed-7 deal, positions 14 and 21 are playable and position 1 is not.
        assertTrue(g.canPlayAt(14) && g.canPlayAt(21));
        assertFalse(g.canPlayAt(1));
        playUndo(g, new EggSolitaire.Move(true), new EggSolitaire());

        clearAll(g.pegs);
        g.deck.clear();
        g.pegs.get(0).copyFrom(new Card(1, 3));
        g.waste = cards("27");
        // Position 1 is pegs.get(0), and partner 0 stands for the waste top, which the move
        // records as its second card.
        assertTrue(g.canPlayAt(1) && g.canPair(1, 0));
        g.addMove(new EggSolitaire.Move(1, new Card(1, 3), 0, new Card(2, 7)));
        won(g);
    }

    @Test
    public void makePairsTakesEqualLowRanksOrThreeFacesOfASuit() {
        MakePairs g = deal(new MakePairs());
        assertEquals(9, g.cards.size());
        clearAll(g.cards);
        // The deck gets two cards for the playUndo round trip. It is emptied, and slot 5 cleared,
        // before the final moves, so only the pair and the triple remain.
        g.deck = cards("R13,R14");
        g.cards.get(0).copyFrom(new Card(1, 5));
        g.cards.get(1).copyFrom(new Card(2, 5));
        g.cards.get(2).copyFrom(new Card(3, 11));
        g.cards.get(3).copyFrom(new Card(3, 12));
        g.cards.get(4).copyFrom(new Card(3, 13));
        g.cards.get(5).copyFrom(new Card(4, 12));
        // Suit 3 ranks 11, 12 and 13 form a matching triple, but replacing the 13 with suit 4's
        // rank 12 does not.
        assertFalse(g.isMatchingTriple(2, 3, 5));
        assertTrue(g.isMatchingTriple(2, 3, 4));
        playUndo(g, new MakePairs.Move(0, new Card(1, 5), 1, new Card(2, 5), -1, null), new MakePairs());
        g.deck.clear();
        g.cards.get(5).clear();
        g.addMove(new MakePairs.Move(0, new Card(1, 5), 1, new Card(2, 5), -1, null));
        g.addMove(new MakePairs.Move(2, new Card(3, 11), 3, new Card(3, 12), 4, new Card(3, 13)));
        won(g);
    }

    @Test
    public void monteCarloPairsNeighboursAndConsolidates() {
        MonteCarloGame g = deal(new MonteCarloGame());
        assertEquals(25, g.tableau.size());
        clearAll(g.tableau);
        g.tableau.get(4).copyFrom(new Card(1, 6));
        g.tableau.get(5).copyFrom(new Card(2, 6));
        g.tableau.get(9).copyFrom(new Card(3, 6));
        // Slots 4 and 5 are consecutive but not adjacent, while 4 and 9 are, as in a 25-slot grid
        // laid out in rows of five.
        assertFalse(g.isAdjacent(4, 5));
        assertTrue(g.isAdjacent(4, 9));
        MonteCarloGame.MonteCarloMove m = new MonteCarloGame.MonteCarloMove(4, new Card(1, 6), 9, new Card(3, 6));
        playUndo(g, m, new MonteCarloGame());
        g.addMove(m);
        playUndo(g, new MonteCarloGame.MonteCarloMove(true), new MonteCarloGame());
        // After slots 4 and 9 are paired, consolidating shifts the remaining suit-2 six from slot
        // 5 down to slot 0, as the assertion checks.
        g.addMove(new MonteCarloGame.MonteCarloMove(true));
        assertEquals(new Card(2, 6).toString(), g.tableau.get(0).toString());

        clearAll(g.tableau);
        g.deck.clear();
        g.tableau.get(0).copyFrom(new Card(1, 6));
        g.tableau.get(6).copyFrom(new Card(3, 6));
        // Slots 0 and 6 touch diagonally in rows of five, and removing them leaves the empty board
        // won.
        g.addMove(new MonteCarloGame.MonteCarloMove(0, new Card(1, 6), 6, new Card(3, 6)));
        won(g);
    }

    @Test
    public void triPeaksPlaysFaceUpNeighboursOfTheWaste() {
        TriPeaksGame g = deal(new TriPeaksGame(1));
        assertEquals(1, g.waste.size());
        assertTrue(g.tableau.get(0).rotated);
        assertFalse(g.tableau.get(27).rotated);
        playUndo(g, new TriPeaksGame.PlayAction(true, -1), new TriPeaksGame(1));

        clearAll(g.tableau);
        g.tableau.get(18).copyFrom(new Card(1, 5));
        g.tableau.get(19).copyFrom(new Card(2, 9));
        g.tableau.get(0).copyFrom(new Card(3, 1));
        g.tableau.get(0).rotated = true;
        g.waste = cards("413");
        // Against the waste read from the card string, the suit-3 ace can be played and the suit-1
        // five cannot.
        assertTrue(g.canPlayOnWaste(g.tableau.get(0)));
        assertFalse(g.canPlayOnWaste(g.tableau.get(18)));
        g.tableau.get(18).clear();
        g.tableau.get(19).clear();
        // false with 0 plays tableau slot 0 rather than drawing; clearing slots 18 and 19 first
        // leaves it as the last tableau card.
        TriPeaksGame.PlayAction last = new TriPeaksGame.PlayAction(false, 0);
        int deck = g.deck.size();
        int score = g.score;
        g.addMove(last);
        won(g);
        // Winning adds 11 plus 5 for every card still in the deck, so with 20 cards left it would
        // add 111.
        assertEquals(score + 11 + 5 * deck, g.score);
    }

    @Test
    public void golfPlaysColumnTopsAdjacentToTheDiscard() {
        HoleState g = deal(new HoleState(2));
        assertEquals(7, g.columns.length);
        assertEquals(5, g.columns[0].size());
        assertEquals(1, g.discard.size());
        playUndo(g, new HoleState.Move(true, -1), new HoleState(2));

        for (CardList c : g.columns) c.clear();
        g.discard = cards("113");
        g.columns[3].add(new Card(2, 5));
        // A suit-2 five on top of column 3 cannot go on this discard, but covering it with a
        // suit-2 ace makes the column top playable.
        assertFalse(g.isPlayable(g.columns[3].peekLast()));
        g.columns[3].add(new Card(2, 1));
        assertTrue(g.isPlayable(g.columns[3].peekLast()));
        // false with 3 plays column 3's top card; the column is then emptied, so only column 6
        // holds a card for the finishing move.
        g.addMove(new HoleState.Move(false, 3));
        g.columns[3].clear();
        g.discard = cards("14");
        g.columns[6].add(new Card(2, 3));
        int score = g.score;
        int deck = g.deck.size();
        g.addMove(new HoleState.Move(false, 6));
        won(g);
        // Same bonus as TriPeaks: 11 plus 5 per remaining deck card.
        assertEquals(score + 11 + 5 * deck, g.score);
        assertEquals(19, deal(new HoleState(1)).deck.size());
    }

    @Test
    public void faceCardsDanceGroupsFacesAndPairsTheRest() {
        FaceCardsDance g = deal(new FaceCardsDance());
        assertNotNull(g.drawnCard);
        assertFalse(g.canPlaceAt(new Card(1, 13), 5));
        assertTrue(g.canPlaceAt(new Card(1, 13), 2));
        // Picks the slot that takes the drawn card: 12 for ranks below 11, 0 for 13, 4 for 12 and
        // 8 for 11, matching the face layout built below.
        int slot = g.drawnCard.rank < 11 ? 12 : g.drawnCard.rank == 13 ? 0 : g.drawnCard.rank == 12 ? 4 : 8;
        playUndo(g, new FaceCardsDance.CardMove(new Card(g.drawnCard), slot), new FaceCardsDance());

        g.deck.clear();
        g.drawnCard = null;
        g.mode = 2;
        // Slots 0 to 3 get rank 13, 4 to 7 rank 12 and 8 to 11 rank 11, one per suit through i % 4
        // + 1; for example, i = 5 gives suit 2, rank 12.
        for (int i = 0; i < 12; i++) g.slots[i] = new Card(i % 4 + 1, 13 - i / 4);
        g.slots[12] = new Card(1, 3);
        g.slots[15] = new Card(2, 5);
        assertTrue(g.canPair(12, 15));
        // Slots 12 and 15 pair, but the king in slot 0 cannot pair with slot 15.
        assertFalse(g.canPair(0, 15));
        g.addMove(new FaceCardsDance.CardMove(12, new Card(1, 3), 15, new Card(2, 5)));
        won(g);

        FaceCardsDance s = deal(new FaceCardsDance());
        s.deck.clear();
        s.drawnCard = null;
        s.mode = 2;
        s.slots[12] = new Card(1, 3);
        // The extra card left in slot 13 cannot be removed once the deck is empty, so the deal
        // ends in state 40 instead of the won state.
        s.slots[13] = new Card(3, 2);
        s.slots[15] = new Card(2, 5);
        s.addMove(new FaceCardsDance.CardMove(12, new Card(1, 3), 15, new Card(2, 5)));
        assertEquals(40, s.state);
    }

    @Test
    public void returnHomeMergesStacksTwoApart() {
        ReturnHomeModel g = deal(new ReturnHomeModel());
        assertEquals(3, g.stacks.size());
        assertEquals(37, g.deck.size());
        playUndo(g, new ReturnHomeModel.Move(true), new ReturnHomeModel());
        // On the fresh three-stack deal, neighbouring stacks 0 and 1 cannot merge.
        assertFalse(g.canMerge(0, 1));

        g.deck.clear();
        // With the deck empty, no new stack can be added.
        assertFalse(g.canAddStack(true));
        g.stacks.clear();
        g.stacks.add(cards("14"));
        g.stacks.add(cards("34"));
        g.stacks.add(cards("15"));
        g.stacks.add(cards("44"));
        // Stacks 1 and 3 are two apart, so 3 merges onto 1 while stack 2 keeps its place.
        assertTrue(g.canMerge(1, 3));
        String before = position(g);
        g.addMove(new ReturnHomeModel.Move(3, 1));
        assertEquals("34,44", g.stacks.get(1).toString());
        assertEquals("15", g.stacks.get(2).toString());
        // Undo restores the four-stack position exactly.
        assertTrue(g.undo());
        assertEquals(before, position(g));
        g.addMove(new ReturnHomeModel.Move(3, 1));
        // After the first merge three stacks remain, and stacks 0 and 2 are again two apart;
        // merging them finishes the deal.
        g.addMove(new ReturnHomeModel.Move(0, 2));
        won(g);
    }
}
