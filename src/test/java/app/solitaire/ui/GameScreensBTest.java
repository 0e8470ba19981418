/*
 * Plays one legal move in each of games 19 to 37 through its screen, first checking that
 * GameScreen chose the expected screen mode and model class for the id. The harness clock advances
 * 0.05 seconds per frame for this class, so the game clock and animations run; it is stopped
 * afterwards. After each move, moved checks the count, undo, the state set by the first move and
 * the points label. Pairs and slots are searched in the dealt model, so the tests follow whatever
 * seed 1 deals. The Canfield auto-finish test builds a solved layout by hand and plays it out to
 * the end dialog.
 */
package app.solitaire.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.DraggableCard;
import app.game.ui.FinishedGameDialog;
import app.game.ui.GameSession;
import app.testing.GameHarness;
import app.testing.GdxTestRig;

/** One legal move per game through its screen, as GameScreen joins screen and model (games 19..37). */
public class GameScreensBTest {
    static GameHarness h;

    @BeforeClass
    public static void startApp() {
        h = new GameHarness();
        // Makes each frame advance the game clock; setting frameTime back to 0 stops it after the
        // class.
        GdxTestRig.frameTime = 0.05f;
    }

    @AfterClass
    public static void stopClock() {
        GdxTestRig.frameTime = 0;
    }

    /** Opens game id, checks the screen and model GameScreen picked, and deals from seed. */
    static <G extends GameSession> G open(int id, Class<?> screen, Class<G> model, long seed) {
        h.open(id);
        // The screen mode must be the class the test names, which checks the mapping from id to
        // screen.
        assertEquals(screen, h.mode().getClass());
        assertEquals(id, h.rules().getGameId());
        h.deal(seed);
        // A fresh deal is in state 10; moved expects 20 once a move is made.
        assertEquals(10, h.rules().state);
        return model.cast(h.rules());
    }

    static DraggableCard actor(String prefix, Card c) {
        // Looked up by prefix plus the card's text; a missing actor fails with that name.
        DraggableCard a = h.find(prefix + c);
        assertNotNull(prefix + c, a);
        return a;
    }

    /** The visible text button showing text (e.g. the menu's auto-finish button). */
    static TextButton button(Group g, String text) {
        for (Actor a : g.getChildren()) {
            // Searches depth-first; only visible buttons count, and the text is trimmed before
            // comparing.
            if (a instanceof TextButton && a.isVisible() && ((TextButton) a).getText().toString().trim().equals(text)) return (TextButton) a;
            TextButton b = a instanceof Group ? button((Group) a, text) : null;
            if (b != null) return b;
        }
        return null;
    }

    /** After one move: one move counted and undoable, the clock running, and the points label showing the score. */
    static void moved() {
        assertEquals(1, h.rules().actionCount);
        assertTrue(h.rules().canUndo());
        assertEquals(20, h.rules().state);
        h.settle(0.5f);
        // After half a second of frames the points label must show the model's score text.
        assertEquals(h.rules().getScoreText(), h.<Label>find("LAYER_UI_POINTS2").getText().toString());
    }

    @Test
    public void gizaRemovesAPairOfExposedCards() {
        GizaGame g = open(19, GizaScreen.class, GizaGame.class, 1);
        // Positions are numbered from 1 to 40 while board is indexed from 0, hence i - 1.
        for (int i = 1; i <= 40; i++)
            for (int j = i + 1; j <= 40; j++)
                if (g.isExposed(i) && g.isExposed(j) && g.canPair(i, j)) {
                    h.tap(h.find("CARDPOS_" + i));
                    h.tap(h.find("CARDPOS_" + j));
                    assertTrue(g.board.get(i - 1).isEmpty());
                    assertTrue(g.board.get(j - 1).isEmpty());
                    moved();
                    assertEquals(2, g.score);
                    return;
                }
        fail("no pair in deal");
    }

    @Test
    public void clockDragsTheHeldCardOntoItsRank() {
        ClockGame g = open(20, ClockScreen.class, ClockGame.class, 1);
        Card held = new Card(g.heldCard);
        CardList pile = g.piles[held.rank - 1];
        // Dropped on the top card of the pile for the held card's rank, after which the card sits
        // at index 0 of that pile.
        h.dragTo(h.card(held), actor("CARD_", pile.get(pile.size() - 1)));
        assertTrue(held.sameSuitAndRank(pile.get(0)));
        assertFalse(held.sameSuitAndRank(g.heldCard));
        moved();
    }

    @Test
    public void clockRefusesADropOffTheCardsOwnRankAndSendsTheCardHome() {
        ClockGame g = open(20, ClockScreen.class, ClockGame.class, 1);
        Card held = new Card(g.heldCard);
        DraggableCard a = h.card(held);
        float x = a.getX(), y = a.getY();
        // rank % 12 picks another pile: for rank 5 the drop goes to piles[5] while its own pile is
        // piles[4], and rank 12 wraps to piles[0].
        h.dragTo(a, actor("CARD_", g.piles[held.rank % 12].peekLast()));
        assertEquals(0, h.rules().actionCount);
        assertTrue(held.sameSuitAndRank(g.heldCard));
        // A refused drop slides the actor back to where it started, within half a unit.
        assertEquals(x, a.getX(), 0.5f);
        assertEquals(y, a.getY(), 0.5f);
    }

    @Test
    public void puzzleSlidesANeighbourIntoTheGap() {
        SolitairePuzzle g = open(21, PuzzleScreen.class, SolitairePuzzle.class, 1);
        int gap = g.findEmptyIndex();
        ArrayList<Card> near = new ArrayList<>();
        // Fills near with the cards next to the gap. Tapping the first one's position slides it
        // into the gap, and the gap moves to where that card was.
        g.getNeighbors(near);
        Card c = new Card(near.get(0));
        int from = g.cards.indexOf(near.get(0));
        h.tap(h.find("CARDPOS_" + from));
        assertTrue(c.sameSuitAndRank(g.cards.get(gap)));
        assertEquals(from, g.findEmptyIndex());
        moved();
    }

    @Test
    public void returnHomeDealsANewStack() {
        ReturnHomeModel g = open(22, ReturnHomeScreen.class, ReturnHomeModel.class, 1);
        // One tap on the deck moves one card out and starts one more stack.
        int stacks = g.stacks.size(), deck = g.deck.size();
        h.tap(actor("DECK_", g.deck.peekLast()));
        assertEquals(stacks + 1, g.stacks.size());
        assertEquals(deck - 1, g.deck.size());
        moved();
    }

    @Test
    public void eggTurnsTheDeckTopOntoTheWaste() {
        EggSolitaire g = open(23, EggScreen.class, EggSolitaire.class, 1);
        Card top = new Card(g.deck.peekLast());
        int waste = g.waste.size();
        h.tap(actor("DECK_", top));
        assertEquals(waste + 1, g.waste.size());
        assertTrue(top.sameSuitAndRank(g.waste.peekLast()));
        moved();
    }

    @Test
    public void monteCarloRemovesTwoNeighboursOfOneRank() {
        MonteCarloGame g = open(25, MonteCarloScreen.class, MonteCarloGame.class, 1);
        for (int i = 0; i < 25; i++)
            for (int j = i + 1; j < 25; j++)
                if (g.isAdjacent(i, j)) {
                    Card a = new Card(g.tableau.get(i)), b = new Card(g.tableau.get(j));
                    h.tap(actor("CARD_", a));
                    h.tap(actor("CARD_", b));
                    assertTrue(g.tableau.get(i).isEmpty());
                    assertTrue(g.tableau.get(j).isEmpty());
                    moved();
                    // Removing the pair scores, but the test checks only that the score is
                    // positive.
                    assertTrue(g.score > 0);
                    return;
                }
        fail("no pair in deal");
    }

    @Test
    public void blackjackPlacesTheDrawnCardOnAClickedSlot() {
        BlackjackGame g = open(27, BlackjackScreen.class, BlackjackGame.class, 1);
        Card drawn = new Card(g.drawnCard);
        // Tapping slot 1 puts the drawn card into cards[0], and a new card is drawn.
        h.tap(h.find("fountain.1"));
        assertTrue(drawn.sameSuitAndRank(g.cards[0]));
        assertFalse(drawn.sameSuitAndRank(g.drawnCard));
        moved();
    }

    @Test
    public void triPeaksDrawsFromTheStock() {
        TriPeaksGame g = open(28, TriPeaksScreen.class, TriPeaksGame.class, 1);
        Card top = new Card(g.deck.peekLast());
        int deck = g.deck.size();
        h.tap(actor("DECK_", top));
        assertEquals(deck - 1, g.deck.size());
        assertTrue(top.sameSuitAndRank(g.waste.peekLast()));
        moved();
    }

    @Test
    public void makePairsRemovesAMatchingGroup() {
        MakePairs g = open(29, MakePairsScreen.class, MakePairs.class, 1);
        for (int i = 0; i < 9; i++)
            for (int j = i + 1; j < 9; j++)
                if (g.isMatchingTriple(i, j, -1)) {
                    Card a = new Card(g.cards.get(i));
                    int deck = g.deck.size();
                    h.tap(h.find("CARDPOS_" + i));
                    h.tap(h.find("CARDPOS_" + j));
                    assertFalse(a.sameSuitAndRank(g.cards.get(i)));
                    assertEquals(deck - 2, g.deck.size());
                    moved();
                    return;
                }
        fail("no pair in deal");
    }

    @Test
    public void grandmaDealsTwoCardsToTheStock() {
        GrandmaRules g = open(30, GrandmaScreen.class, GrandmaRules.class, 1);
        int deck = g.deck.size(), stock = g.stock.size();
        // Each tap moves two cards from the deck to the stock.
        h.tap(actor("CARD_", g.deck.peekLast()));
        assertEquals(deck - 2, g.deck.size());
        assertEquals(stock + 2, g.stock.size());
        moved();
    }

    @Test
    public void canfieldDrawsThreeFromTheStock() {
        CanfieldGame g = open(31, CanfieldScreen.class, CanfieldGame.class, 1);
        int deck = g.deck.size(), waste = g.waste.size();
        // Each tap turns three cards from the deck onto the waste.
        h.tap(actor("DECK_", g.deck.peekLast()));
        assertEquals(deck - 3, g.deck.size());
        assertEquals(waste + 3, g.waste.size());
        moved();
    }

    @Test
    public void canfieldAutoFinishPlaysASolvedDealOutAndOpensTheEndDialog() {
        CanfieldGame g = open(31, CanfieldScreen.class, CanfieldGame.class, 1);
        // Gathers every card from all piles, then empties them so the layout below is built from
        // scratch.
        ArrayList<Card> all = new ArrayList<>(g.deck);
        all.addAll(g.waste);
        all.addAll(g.reserve);
        for (CardList l : g.tableau) all.addAll(l);
        for (CardList l : g.foundations) all.addAll(l);
        g.deck.clear();
        g.waste.clear();
        g.reserve.clear();
        for (CardList l : g.tableau) l.clear();
        for (CardList l : g.foundations) l.clear();
        // Each foundation holds its suit from the base rank round to the card below it; that last card waits on the tableau.
        int max = g.deckType.getMaxRank();
        for (int k = 0; k < max; k++)
            for (Card c : all)
                if (c.rank == (g.startRank - 1 + k) % max + 1) {
                    c.rotated = false;
                    (k == max - 1 ? g.tableau : g.foundations)[c.suit - 1].add(c);
                }
        // The model was changed directly, so the actors are rebuilt and the auto-finish button
        // refreshed before the test looks for it.
        h.screen.rebuildAndSlide();
        h.screen.updateAutoFinish();
        h.settle(0.5f);
        // The button is found by its localized label.
        String finish = h.app.gameData.getString("but_label_autofinish");
        h.tap(button(h.stage().getRoot(), finish));
        // Eight seconds of frames let the automatic moves and their animations complete.
        h.settle(8);
        // The game ends in state 41 with every foundation holding all max ranks, and a
        // FinishedGameDialog is on the stage.
        assertEquals(41, g.state);
        for (CardList f : g.foundations) assertEquals(max, f.size());
        boolean dialog = false;
        for (Actor a : h.stage().getActors()) dialog |= a instanceof FinishedGameDialog;
        assertTrue(dialog);
    }

    @Test
    public void oneTwoThreeTurnsTheDeckTop() {
        OneTwoThreeGame g = open(32, OneTwoThreeScreen.class, OneTwoThreeGame.class, 1);
        Card top = new Card(g.deck.peekLast());
        h.tap(actor("CARD_", top));
        assertTrue(top.sameSuitAndRank(g.waste.peekLast()));
        moved();
    }

    @Test
    public void fortyThievesDrawsFromTheStock() {
        for (int id = 34; id <= 35; id++) {
            ThievesGame g = open(id, FortyThievesScreen.class, ThievesGame.class, 1);
            // Only game 35 allows multi-card moves.
            assertEquals(id == 35, g.multiCardMoves);
            Card top = new Card(g.deck.peekLast());
            h.tap(actor("DECK_", top));
            assertTrue(top.sameSuitAndRank(g.waste.peekLast()));
            moved();
        }
    }

    @Test
    public void dimarypTapOnTheDeckPutsTheTopCardInTheReserve() {
        DimarypGame g = open(37, DimarypScreen.class, DimarypGame.class, 1);
        // Copied before the tap, because topCard changes once the card goes to the reserve.
        Card top = new Card(g.topCard);
        int reserve = g.reserve.size();
        h.tap(actor("CARD_", g.deck.peekLast()));
        assertEquals(reserve + 1, g.reserve.size());
        assertTrue(top.sameSuitAndRank(g.reserve.peekLast()));
        moved();
    }
}
