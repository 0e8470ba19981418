/*
 * Drives rules models as the screens do: it deals with a fixed deck type and seed, plays and
 * undoes moves, and reads saves back into fresh games.
 */
package app.solitaire.ui;

import static org.junit.Assert.*;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckType;
import app.game.ui.GameSession;
import app.game.ui.Settings;

import app.util.StringUtils;
import java.util.Random;

/** Drives a rules model the way the screens do: deal, addMove, undo, save and read back. */
final class Play {
    private Play() {}

    /**
     * Seeding Random makes every deal repeat, and state 10 is asserted straight after startGame.
     */
    static <G extends GameSession> G deal(G g, DeckType type, long seed) {
        Settings s = new Settings(new app.game.ui.GameContext("solitarios"), null);
        s.deckType = type;
        g.startGame(s, new Random(seed));
        assertEquals(10, g.state);
        return g;
    }

    static <G extends GameSession> G deal(G g) {
        // Tests that name no deck type use POKER_B with seed 7.
        return deal(g, DeckType.POKER_B, 7);
    }

    /** The save string without state, time and move count, the fields undo does not restore. */
    static String position(GameSession g) {
        // The checksum is stripped before splitting, and limit -1 keeps trailing empty fields, so
        // join rebuilds every separator.
        String[] f = StringUtils.stripChecksum(g.toString()).split("\\|", -1);
        f[2] = f[3] = f[4] = "";
        return String.join("|", f);
    }

    static void readBack(GameSession g, GameSession fresh) {
        // parseState returning 0 counts as a clean read, and the fresh game must write back the
        // identical string.
        assertEquals(0, fresh.parseState(g.toString()));
        assertEquals(g.toString(), fresh.toString());
    }

    /** Plays m, reads the save back into fresh, undoes m and checks the position came back. */
    static void playUndo(GameSession g, GameSession.Move m, GameSession fresh) {
        String before = position(g);
        assertTrue(g.addMove(m));
        // A move that leaves the position unchanged fails here, so a no-op cannot pass the undo
        // check.
        assertNotEquals(before, position(g));
        readBack(g, fresh);
        assertTrue(g.undo());
        assertEquals(before, position(g));
    }

    static CardList cards(String text) {
        CardList l = new CardList();
        l.parseList(text);
        return l;
    }

    /** Ranks from..to of one suit, face up, in rising order. */
    static CardList run(int suit, int from, int to) {
        CardList l = new CardList();
        for (int r = from; r <= to; r++) l.add(new Card(suit, r));
        return l;
    }

    static void won(GameSession g) {
        assertEquals(41, g.state);
    }
}
