/*
 * Plays one legal move in each listed game through its screen, using the shared GameHarness. open
 * deals from a seed and records the position. The move is made by tapping or dragging card actors
 * found by name. moved checks that the model counted the move and the game goes on, and undone
 * checks that the screen's Undo restores the recorded position. Slot actors named fountain. are
 * numbered from 1, so fountain.7 is the model's index 6.
 */
package app.solitaire.ui;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.cards.Card;
import app.game.ui.DraggableCard;
import app.testing.GameHarness;

/** One legal move by tap or drag through each screen (ids 1-18, 26, 33, 36), as GameScreen joins screen and model. */
public class GameScreensATest {
    /**
     * One harness serves all tests; each test replaces the deal through open.
     */
    static GameHarness h;

    @BeforeClass
    public static void start() {
        h = new GameHarness();
    }

    /**
     * The position right after dealing, which undone compares against.
     */
    static String before;

    /** Opens game id with a seeded deal. */
    static void open(int id) {
        h.open(id);
        // The game id doubles as the seed, so each game gets the same deal on every run.
        h.deal(id);
        before = Play.position(h.rules());
    }

    /** The move was taken: one move counted and the game still running. */
    static void moved() {
        assertEquals(1, h.rules().actionCount);
        assertFalse(h.rules().isFinished());
    }

    /** The screen's Undo takes the move back. */
    static void undone() {
        h.screen.undoMove();
        assertEquals(before, Play.position(h.rules()));
    }

    @Test
    public void fourKingsHeldCardDraggedToItsSlot() {
        open(1);
        KingsState k = (KingsState) h.rules();
        // A copy, because the move replaces heldCard in the model.
        Card held = new Card(k.heldCard);
        int slot = k.deckType.getIndex(held.rank);
        // The target is named by suit index then slot; for example, suit 2 and slot 4 give 1.4.
        h.dragTo(h.card(held), h.find((held.suit - 1) + "." + slot));
        moved();
        assertTrue(k.piles[held.suit - 1].get(slot).sameSuitAndRank(held));
        assertNotNull(k.heldCard);
        assertFalse(k.heldCard.sameSuitAndRank(held));
        undone();
    }

    @Test
    public void memoryCardTurnsOnTap() {
        for (int id = 2; id <= 3; id++) {
            open(id);
            Memory m = (Memory) h.rules();
            // Game 2 lays out 20 cards and game 3 lays out 40.
            assertEquals(id == 2 ? 20 : 40, m.cards.size());
            DraggableCard c = h.find("CARDPOS_3");
            h.tap(c);
            moved();
            assertEquals(3, m.firstSelected);
            assertFalse(c.tileState.rotated);
        }
    }

    @Test
    public void hanoiTopDiskDraggedToEmptyPeg() {
        for (int id = 4; id <= 5; id++) {
            open(id);
            Hanoi g = (Hanoi) h.rules();
            Card top = g.pegs[0].peekLast();
            h.dragTo(h.card(top), h.find("fountain.3"));
            // Dragging the next disk onto the smaller one must be refused, so moved still sees a
            // count of 1.
            h.dragTo(h.card(g.pegs[0].peekLast()), h.find("fountain.3")); // a bigger disk is refused
            moved();
            assertEquals(1, g.pegs[2].size());
            // Peg 0 drops by one: 4 disks leave 3 in game 4, and 7 leave 6 in game 5.
            assertEquals(id == 4 ? 3 : 6, g.pegs[0].size());
            undone();
        }
    }

    @Test
    public void pyramidDrawsFromTheDeckOnTap() {
        for (int id : new int[] {6, 33}) {
            open(id);
            PyramidGame g = (PyramidGame) h.rules();
            int deck = g.deck.size();
            Card top = g.deck.peekLast();
            h.tap(h.card(top));
            moved();
            assertEquals(deck - 1, g.deck.size());
            assertTrue(g.waste.peekLast().sameSuitAndRank(top));
            undone();
        }
    }

    @Test
    public void klondikeDrawsOneOnTap() {
        open(7);
        KlondikeModel g = (KlondikeModel) h.rules();
        Card top = g.deck.peekLast();
        h.tap(h.card(top));
        moved();
        assertEquals(1, g.waste.size());
        assertTrue(g.waste.peekLast().sameSuitAndRank(top));
        undone();
    }

    @Test
    public void addEightPairTappedAway() {
        open(8);
        AdditionSolitaire g = (AdditionSolitaire) h.rules();
        int a = -1, b = -1;
        // Finds the first matching pair among the first nine positions; the search stops as soon
        // as a is set.
        for (int i = 0; i < 9 && a < 0; i++)
            for (int j = i + 1; j < 9 && a < 0; j++)
                if (g.isMatch(i, j, -1)) { a = i; b = j; }
        assertTrue(a >= 0);
        Card ca = new Card(g.tableau.get(a)), cb = new Card(g.tableau.get(b));
        h.tap(h.find("CARDPOS_" + a));
        h.tap(h.find("CARDPOS_" + b));
        moved();
        assertEquals(2, g.score);
        assertFalse(g.tableau.get(a).sameSuitAndRank(ca));
        assertFalse(g.tableau.get(b).sameSuitAndRank(cb));
        undone();
    }

    @Test
    public void faceCardsDanceDrawnCardDraggedToASlot() {
        open(9);
        FaceCardsDance g = (FaceCardsDance) h.rules();
        Card drawn = new Card(g.drawnCard);
        int slot = 0;
        while (!g.canPlaceAt(drawn, slot)) slot++;
        h.dragTo(h.find("CARD_" + drawn), h.find("fountain." + (slot + 1)));
        moved();
        assertTrue(g.slots[slot].sameSuitAndRank(drawn));
        assertFalse(drawn.sameSuitAndRank(g.drawnCard));
        undone();
    }

    @Test
    public void golfPlaysAColumnTopOrDraws() {
        for (int id = 10; id <= 11; id++) {
            open(id);
            HoleState g = (HoleState) h.rules();
            // Tapping every unplayable column top first must change nothing, so the count below is
            // still 0.
            for (int c = 0; c < 7; c++) // an unplayable top is refused
                if (!g.isPlayable(g.columns[c].peekLast())) h.tap(h.card(g.columns[c].peekLast()));
            assertEquals(0, g.actionCount);
            Card play = null;
            for (int c = 0; c < 7 && play == null; c++)
                if (g.isPlayable(g.columns[c].peekLast())) play = new Card(g.columns[c].peekLast());
            // With no playable top, the deck's top is tapped instead; either way that card must
            // land on the discard.
            if (play == null) play = new Card(g.deck.peekLast());
            h.tap(h.card(play));
            moved();
            assertTrue(g.discard.peekLast().sameSuitAndRank(play));
            undone();
        }
    }

    @Test
    public void spiderDealsARowOnTap() {
        for (int id : new int[] {12, 13, 26}) {
            open(id);
            SpiderGame g = (SpiderGame) h.rules();
            int deck = g.deck.size(), first = g.piles[0].size();
            // DECK_ with the last index names the deck's top actor, and one tap deals one card to
            // every pile.
            h.tap(h.find("DECK_" + (deck - 1)));
            moved();
            assertEquals(deck - g.piles.length, g.deck.size());
            assertEquals(first + 1, g.piles[0].size());
            assertFalse(g.piles[0].peekLast().rotated);
            undone();
        }
    }

    @Test
    public void freeCellTopCardTappedAway() {
        for (int id : new int[] {14, 36}) {
            open(id);
            FreeCellGame g = (FreeCellGame) h.rules();
            Card top = new Card(g.tableau[0].peekLast());
            int left = g.tableau[0].size();
            h.tap(h.card(top));
            moved();
            assertEquals(left - 1, g.tableau[0].size());
            undone();
        }
    }

    @Test
    public void klondikeClassicDrawsOnTap() {
        for (int id = 15; id <= 16; id++) {
            open(id);
            KlondikeGame g = (KlondikeGame) h.rules();
            Card top = new Card(g.deck.peekLast());
            h.tap(h.card(top));
            moved();
            // Both start with 24 cards in the deck: game 15 turns one card and game 16 turns
            // three.
            assertEquals(id == 15 ? 1 : 3, g.waste.size());
            assertEquals(id == 15 ? 23 : 21, g.deck.size());
            undone();
        }
    }

    @Test
    public void pokerSquaresSlotTakesTheDrawnCard() {
        open(17);
        PokerGame g = (PokerGame) h.rules();
        Card drawn = new Card(g.drawnCard);
        // fountain.7 is the model's cards[6].
        h.tap(h.find("fountain.7"));
        moved();
        assertTrue(g.cards[6].sameSuitAndRank(drawn));
        assertFalse(drawn.sameSuitAndRank(g.drawnCard));
        undone();
    }

    @Test
    public void tenPilesDealsARowOnTap() {
        open(18);
        SolTenGame g = (SolTenGame) h.rules();
        int deck = g.deck.size();
        h.tap(h.find("DECK_" + (deck - 1)));
        moved();
        assertEquals(deck - g.piles.length, g.deck.size());
        undone();
    }
}
