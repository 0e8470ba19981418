/*
 * Exercises the shell's parts that need no screen, all against one shared GameContext. Settings
 * are written through setters and read back by a second Settings over the same Preferences. The
 * catalog swaps a deck type for a game, and stats records are written and reloaded. Textures are
 * released when assets are swapped, missing language texts read as empty, and a corrupt stats
 * entry loads as an empty record.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

import app.cards.DeckType;
import app.solitaire.ui.KlondikeGame;
import app.testing.GdxTestRig;

/** The shell's jobs that run without a screen: settings, the catalog's deck rule, the stats record. */
public class ShellTest {
    /**
     * Created once in start, so every test reads and writes the same preferences.
     */
    static GameContext ctx;

    @BeforeClass
    public static void start() {
        GdxTestRig.start();
        ctx = new GameContext("shelltest");
        ctx.start(null);
        // Wiping and flushing here keeps values saved by an earlier run from satisfying the
        // assertions below.
        ctx.getPreferences().clear();
        ctx.getPreferences().flush();
    }

    @Test
    public void settingsSavedAreLoadedBack() {
        Settings s = ctx.getSettings();
        s.setDeckType(DeckType.toKey(DeckType.SPANISH48));
        s.setBackground("back07");
        s.setReverseCard("reverso4");
        s.setCustomColor(new Color(0x102030ff));
        s.setSoundVolume(0.25f);
        s.toggleSounds();
        s.togglePointsAndTime();
        s.cycleMenuSort();
        s.setFontSize(5);
        s.setNewMode(1);
        s.setLanguage("es");

        // A second Settings over the same Preferences, so each assertion checks what reached
        // storage rather than the first object's fields.
        Settings loaded = new Settings(ctx, ctx.getPreferences());
        loaded.load();
        assertEquals(DeckType.SPANISH48, loaded.deckType);
        assertEquals("back07", loaded.background);
        assertEquals("reverso4", loaded.reverseCard);
        assertEquals(new Color(0x102030ff), loaded.customColor);
        assertEquals(0.25f, loaded.soundVolume, 0f);
        assertFalse(loaded.soundsEnabled);
        // One toggle from the fresh defaults is expected to turn both the points and the time
        // display off.
        assertFalse(loaded.showPoints || loaded.showTime);
        assertEquals(2, loaded.menuSort);
        assertEquals(5, loaded.fontSize);
        assertEquals(1, loaded.newMode);
        assertEquals("es", loaded.language);
        assertTrue(loaded.isLightBackground());
    }

    @Test
    public void deckVariantRule() {
        // No preferences are needed here: resolveVariant reads only the deck type and the context.
        Settings pack = new Settings(ctx, null);
        pack.deckType = DeckType.SPANISH40_SOL;
        // With this context a SPANISH40_SOL choice becomes SPANISH48_SOL for game 21 but stays as
        // it is for game 15.
        assertEquals(DeckType.SPANISH48_SOL, GameCatalog.resolveVariant(pack, 21));
        assertEquals(DeckType.SPANISH40_SOL, GameCatalog.resolveVariant(pack, 15));

        // A context made with another name follows a different table: SPANISH40 gives SPANISH48
        // for game 28 and POKER_B for game 15, while POKER_A is kept for game 31.
        Settings other = new Settings(new GameContext("solitarios"), null);
        other.deckType = DeckType.SPANISH40;
        assertEquals(DeckType.SPANISH48, GameCatalog.resolveVariant(other, 28));
        assertEquals(DeckType.POKER_B, GameCatalog.resolveVariant(other, 15));
        other.deckType = DeckType.POKER_A;
        assertEquals(DeckType.POKER_A, GameCatalog.resolveVariant(other, 31));
    }

    @Test
    public void statsRecordedAndReloaded() {
        KlondikeGame won = new KlondikeGame(1);
        won.state = 41;
        won.score = 300;
        won.actionCount = 80;
        won.elapsedSeconds = 95;
        // Both calls return 0 on success; the game passed in supplies the points, moves and
        // seconds that become the bests below.
        assertEquals(0, GameStats.startGame(ctx, 15, false));
        assertEquals(0, GameStats.setStatsForGame(ctx, 15, false, won));

        GameStats stats = new GameStats(ctx, 15, false);
        assertEquals(0, stats.load(false));
        assertEquals(1, stats.gamesStarted);
        assertEquals(1, stats.gamesWon);
        assertEquals(300, stats.bestPoints);
        assertEquals(80, stats.fewestMoves);
        assertEquals(95, stats.shortestTime);
        assertFalse(GameStats.hasPlayed(ctx, 15));
    }

    @Test
    public void deckAndBackgroundChangesReleaseTheTexturesTheyReplace() {
        Assets assets = ctx.getAssets();
        // Each load below replaces an atlas or background already held, so the managed count ends
        // where it began only if every replaced texture is disposed.
        int before = Texture.getNumManagedTextures();
        assets.loadCardAtlas(DeckType.SPANISH48);
        assets.loadCardAtlas(DeckType.POKER_A);
        assets.loadBackground("back02");
        assets.loadBackground("back99");
        assertEquals(before, Texture.getNumManagedTextures());
    }

    @Test
    public void rulesAndHelpOfALanguageWithoutTextsReadAsEmpty() {
        // The tests ship strings_fr.properties but no French rules or help text.
        ctx.setLanguage("fr");
        // The finally block restores the default language so later tests do not read French
        // strings.
        try {
            assertEquals("fr", ctx.getLocale());
            assertEquals("", ctx.readStrings("klondike"));
            assertEquals("", ctx.readHelp());
        } finally {
            ctx.setLanguage("");
        }
    }

    @Test
    public void corruptStatsRecordReadsAsEmpty() {
        Preferences p = ctx.getPreferences();
        // A value that cannot be parsed must load as an empty record, with load still returning 0.
        p.putString("stats_" + GameCatalog.getGameKey(6), "garbage");
        GameStats stats = new GameStats(ctx, 6, false);
        assertEquals(0, stats.load(false));
        assertEquals(0, stats.gamesStarted);
    }
}
