/*
 * Exercises the tableau-and-foundation games through the shared Play helpers. Each test checks the
 * deal's pile sizes and a few legality rules, and round-trips a move with playUndo. It then
 * empties the piles, fills the foundations with all but one card, and plays that card to reach the
 * won state. FreeCell pile arguments are 0-based array indices. Klondike classic, Canfield and
 * Forty Thieves address tableau[0] as pile 1, as the cleared pile each test probes shows.
 */
package app.solitaire.ui;

import static app.solitaire.ui.Play.*;
import static org.junit.Assert.*;

import app.cards.Card;
import app.cards.CardList;
import org.junit.Test;

/** Games that build on tableau piles and foundations, each driven as its screen drives it. */
public class TableauGamesTest {

    /**
     * Clears each pile in place and returns the same array.
     */
    private static CardList[] empty(CardList[] piles) {
        for (CardList p : piles) p.clear();
        return piles;
    }

    @Test
    public void freeCellAndBakersGame() {
        FreeCellGame g = deal(new FreeCellGame(false));
        assertEquals(8, g.tableau.length);
        assertEquals(7, g.tableau[0].size());
        assertEquals(6, g.tableau[7].size());
        assertEquals(4, g.freeCells.length);
        assertTrue(g.canPlaceCard(g.tableau[0].peekLast(), 80));
        assertFalse(g.canPlaceCard(new Card(1, 5), 90));
        playUndo(g, new FreeCellGame.CardMove(0, 1, 80), new FreeCellGame(false));

        empty(g.tableau);
        for (int s = 0; s < 3; s++) g.foundations[s] = run(s + 1, 1, 13);
        g.foundations[3] = run(4, 1, 12);
        g.tableau[0].add(new Card(4, 13));
        g.tableau[1].add(new Card(2, 6));
        g.tableau[2].add(new Card(1, 5));
        // From pile 2 one card onto pile 1: the suit-1 five goes on the suit-2 six in FreeCell,
        // but in Baker's game only the suit-2 five may.
        assertTrue(g.canMoveRun(2, 1, 1));
        int score = g.score;
        g.addMove(new FreeCellGame.CardMove(0, 1, 93));
        won(g);
        // The last card to the foundation adds 11 to the score.
        assertEquals(score + 11, g.score);

        FreeCellGame b = deal(new FreeCellGame(true));
        empty(b.tableau);
        b.tableau[1].add(new Card(2, 6));
        b.tableau[2].add(new Card(1, 5));
        b.tableau[3].add(new Card(2, 5));
        assertFalse(b.canMoveRun(2, 1, 1));
        assertTrue(b.canMoveRun(3, 1, 1));
    }

    @Test
    public void klondikeDrawsRecyclesAndWins() {
        KlondikeModel g = deal(new KlondikeModel());
        assertFalse(g.canDrop(new Card(1, 5), 90));
        playUndo(g, new KlondikeModel.MoveRecord(true), new KlondikeModel());
        int cards = g.deck.size();
        // Draws once per stock card, leaving the stock empty and every card in the waste.
        for (int i = 0; i < cards; i++) g.addMove(new KlondikeModel.MoveRecord(true));
        assertEquals(0, g.deck.size());
        assertEquals(cards, g.waste.size());
        // With the stock empty, a draw still changes the position and undoes cleanly.
        playUndo(g, new KlondikeModel.MoveRecord(true), new KlondikeModel());

        empty(g.tableau);
        g.deck.clear();
        g.waste.clear();
        for (int s = 0; s < 3; s++) g.foundations[s] = run(s + 1, 1, 13);
        g.foundations[3] = run(4, 1, 12);
        Card king = new Card(4, 13);
        g.tableau[0].add(king);
        // Three complete foundations plus suit 4 up to 12 leave the king as the only card to play.
        assertTrue(g.canDrop(king, 93));
        g.addMove(new KlondikeModel.MoveRecord(king, 1, 93));
        won(g);
    }

    @Test
    public void klondikeClassicDrawsThreeAndTakesOnlyKingsOnEmptyPiles() {
        KlondikeGame g = deal(new KlondikeGame(3));
        KlondikeGame.Move draw = new KlondikeGame.Move(true);
        playUndo(g, draw, new KlondikeGame(3));
        // The draw records the three cards it took, and the record is still set after undo.
        assertEquals(3, draw.drawn);
        g.tableau[0].clear();
        // Tableau[0] is addressed here as pile 1; once empty it takes a rank 13 but not a rank 12.
        assertFalse(g.canMoveTo(new Card(1, 12), 1));
        assertTrue(g.canMoveTo(new Card(1, 13), 1));

        empty(g.tableau);
        g.deck.clear();
        g.waste.clear();
        for (int s = 0; s < 3; s++) g.foundations[s] = run(s + 1, 1, 13);
        g.foundations[3] = run(4, 1, 12);
        g.tableau[0].add(new Card(4, 13));
        g.addMove(new KlondikeGame.Move(1, 1, 93));
        won(g);
        assertTrue(g.isWon());
    }

    @Test
    public void canfieldWrapsFromKingToAce() {
        CanfieldGame g = deal(new CanfieldGame());
        assertEquals(13, g.reserve.size());
        assertEquals(1, g.score);
        CanfieldGame.Move draw = new CanfieldGame.Move(true);
        playUndo(g, draw, new CanfieldGame());
        assertEquals(3, draw.drawn);
        g.tableau[0].clear();
        // With pile 1 empty, a card from pile 2 cannot move onto it, but the reserve's top card
        // can.
        assertFalse(g.canMoveRun(2, 1, 1));
        assertTrue(g.canPlaceCard(g.reserve.peekLast(), 1));
        assertFalse(g.canPlaceCard(g.tableau[1].peekLast(), 1));

        empty(g.tableau);
        g.deck.clear();
        g.reserve.clear();
        // Foundations now start at rank 2 and run to 13, then wrap to the ace; suit 4 stops at 12,
        // so its king and then its ace remain to play.
        g.startRank = 2;
        for (int s = 0; s < 4; s++) {
            g.foundations[s] = run(s + 1, 2, 13);
            g.foundations[s].add(new Card(s + 1, 1));
        }
        g.foundations[3] = run(4, 2, 12);
        g.tableau[0].add(new Card(4, 1));
        g.tableau[1].add(new Card(4, 13));
        // Wrapping holds on the tableau too: a rank 13 may go onto the ace in pile 1.
        assertTrue(g.canPlaceCard(new Card(1, 13), 1));
        // The suit-4 ace cannot reach its foundation before the king, which pile 2 supplies next.
        assertFalse(g.canPlaceCard(new Card(4, 1), 93));
        g.addMove(new CanfieldGame.Move(2, 1, 93));
        assertTrue(g.canPlaceCard(new Card(4, 1), 93));
        g.addMove(new CanfieldGame.Move(1, 1, 93));
        won(g);
    }

    @Test
    public void fortyThievesBuildsInSuitAndSeesThroughUnorderedPiles() {
        ThievesGame g = deal(new ThievesGame(false));
        assertEquals(5, g.tableau[9].size());
        assertFalse(g.canMoveStack(1, 2, 2));
        playUndo(g, new ThievesGame.Move(true), new ThievesGame(false));

        empty(g.tableau);
        g.deck.clear();
        g.waste.clear();
        g.tableau[0].addAll(cards("113,13,19"));
        // The same three cards on one pile count as solved in one order and unsolved in the other.
        assertFalse(g.isSolved());
        g.tableau[0] = cards("113,19,13");
        assertTrue(g.isSolved());

        ThievesGame e = deal(new ThievesGame(true));
        empty(e.tableau);
        e.deck.clear();
        e.tableau[0].addAll(cards("27,26"));
        e.tableau[1].add(new Card(2, 8));
        // Both cards of pile 1 move as a unit onto the suit-2 eight in pile 2, giving it three
        // cards.
        assertTrue(e.canMoveStack(1, 2, 2));
        e.addMove(new ThievesGame.Move(1, 2, 2));
        assertEquals(3, e.tableau[1].size());
        // Eight foundations hold two complete runs per suit; the last king is taken off and put on
        // pile 3 as the only tableau card.
        for (int f = 0; f < 8; f++) e.foundations[f] = run(f % 4 + 1, 1, 13);
        Card king = e.foundations[7].removeLast();
        e.tableau[2].add(king);
        e.tableau[1].clear();
        assertTrue(e.canPlaceCard(king, 97));
        int score = e.score;
        e.addMove(new ThievesGame.Move(3, 1, 97));
        won(e);
        // a won deal is taken back to its start as a fetched winning deal is
        e.state = 20;
        assertTrue(e.undo());
        // Undo also takes back the points the winning move added.
        assertEquals(score, e.score);
    }

    @Test
    public void spiderDealsAndRemovesSuitRuns() {
        SpiderGame g = deal(new SpiderGame(1));
        assertEquals(10, g.piles.length);
        assertEquals(50, g.deck.size());
        playUndo(g, new SpiderGame.SpiderMove(true), new SpiderGame(1));

        empty(g.piles);
        g.deck.clear();
        // Reversing suit 1 ranks 2 to 13 puts the 13 at the bottom of pile 0 and the two on top.
        g.piles[0].addAll(run(1, 2, 13));
        java.util.Collections.reverse(g.piles[0]);
        g.piles[1].add(new Card(1, 1));
        g.piles[2].add(new Card(2, 2));
        assertTrue(g.canMove(1, 1, 0, 2));
        assertTrue(g.canMove(1, 1, 2, 1));
        assertFalse(g.canMove(1, 1, 2, 2));
        g.piles[2].clear();
        // Moving pile 1's ace onto that run completes a 13-card suit run, which goes to completed
        // and empties the board.
        g.addMove(new SpiderGame.SpiderMove(1, 1, 0));
        won(g);
        assertEquals(13, g.completed.size());
    }

    @Test
    public void tenPilesDealsAndRemovesFullRuns() {
        SolTenGame g = deal(new SolTenGame());
        assertEquals(10, g.piles.length);
        assertEquals(54, g.deck.size());
        playUndo(g, new SolTenGame.Move(true), new SolTenGame());
        g.addMove(new SolTenGame.Move(true));
        // One deal takes ten cards from the stock, one per pile.
        assertEquals(44, g.deck.size());

        // a deal completes runs on two piles at once and leaves one card a pile, the last shown
        SolTenGame t = deal(new SolTenGame());
        empty(t.piles);
        t.deck = cards("R35,".repeat(18) + "R41,R21");
        for (int r = 13; r >= 2; r--) {
            // Suits alternate by rank parity from 13 down to 2, so the two on pile 0 is suit 1 and
            // on pile 1 suit 3.
            t.piles[0].add(new Card(r % 2 == 0 ? 1 : 2, r));
            t.piles[1].add(new Card(r % 2 == 0 ? 3 : 4, r));
        }
        playUndo(t, new SolTenGame.Move(true), new SolTenGame());
        t.addMove(new SolTenGame.Move(true));
        assertFalse(t.deck.peekLast().rotated);

        empty(g.piles);
        g.deck.clear();
        for (int r = 13; r >= 2; r--) g.piles[0].add(new Card(r % 2 == 0 ? 1 : 2, r));
        g.piles[1].add(new Card(1, 1));
        g.piles[2].add(new Card(2, 1));
        // The suit-1 ace cannot go on pile 0's suit-1 two, while the suit-2 ace can; that
        // completes the run, which moves its 13 cards to the reserve.
        assertFalse(g.canMove(1, 1, 0, 1));
        assertTrue(g.canMove(2, 1, 0, 1));
        g.piles[1].clear();
        g.addMove(new SolTenGame.Move(2, 1, 0));
        assertEquals(13, g.reserve.size());
        won(g);
    }

    @Test
    public void grandmaBuildsUpBySuitFromAces() {
        GrandmaRules g = deal(new GrandmaRules());
        playUndo(g, new GrandmaRules.Move(true, 2), new GrandmaRules());
        g.addMove(new GrandmaRules.Move(true, 2));
        // The real draw leaves two cards in the stock; on this deal, pile 0 accepts an ace but not
        // a two.
        assertEquals(2, g.stock.size());
        assertFalse(g.isLegalPlacement(new Card(1, 2), 0));
        assertTrue(g.isLegalPlacement(new Card(1, 1), 0));

        g.deck.clear();
        g.stock = cards("12");
        g.tableau[0].add(new Card(1, 1));
        assertTrue(g.isLegalPlacement(g.stock.peekLast(), 0));
        // Move(0) plays the stock's top card onto pile 0, above the suit-1 ace, finishing the
        // deal.
        g.addMove(new GrandmaRules.Move(0));
        won(g);
    }
}
