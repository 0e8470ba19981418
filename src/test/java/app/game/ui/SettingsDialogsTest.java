/*
 * Taps each row of the settings dialog and each in-game dialog through a shared harness, then
 * checks the stored preference, the row's icon and the change on screen. Helpers find the topmost
 * visible dialog, find labels by trimmed text and find choice buttons by the atlas name of their
 * image, and they scroll each target into view before tapping it. Private GameScreen state is read
 * through reflection. The rig's frame time is set for these tests and reset to 0 after them.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import app.cards.DeckType;
import app.game.support.color.ColorPicker;
import app.solitaire.ui.KlondikeGame;
import app.testing.GameHarness;
import app.testing.GdxTestRig;

/** Issue 8: each row of the settings dialog and each in-game dialog, tapped as a player does. */
public class SettingsDialogsTest {
    static GameHarness h;
    static GameContext ctx;

    @BeforeClass
    public static void start() {
        h = new GameHarness();
        ctx = h.app.gameData;
        GdxTestRig.frameTime = 0.05f;
    }

    @AfterClass
    public static void stop() {
        GdxTestRig.frameTime = 0;
    }

    static Preferences prefs() {
        return ctx.getPreferences();
    }

    static Settings set() {
        return ctx.getSettings();
    }

    static String str(String key) {
        return ctx.getString(key);
    }

    static MenuScreen menuSettings() {
        // Marks the change log and the rating as done so that only the settings dialog opens over
        // the menu.
        prefs().putString("changelog_seen", str("VERSION_CODE")).putBoolean("rate_done", true);
        h.app.showScreen(GameApp.SCREEN_MENU);
        MenuScreen m = (MenuScreen) h.app.getScreen();
        m.openSettingsDialog();
        h.settle(1);
        return m;
    }

    static GameScreen gameSettings(int id) {
        GameScreen s = h.open(id);
        s.openSettingsDialog();
        h.settle(1);
        return s;
    }

    static Dialog top() {
        Dialog top = null;
        // Hidden dialogs are skipped, so one that stays on the stage while hidden never counts as
        // the top.
        for (Actor a : h.stage().getActors()) if (a instanceof Dialog && a.isVisible()) top = (Dialog) a;
        return top;
    }

    static <T extends Actor> Array<T> all(Class<T> type) {
        return GameHarness.all(top(), type, new Array<>());
    }

    static Label label(Group g, String text) {
        for (Label l : GameHarness.all(g, Label.class, new Array<>())) if (l.getText().toString().trim().equals(text)) return l;
        return null;
    }

    /** Scrolls the actor into view and taps it. */
    static void tap(Actor a) {
        h.tapInView(a, 0.05f);
    }

    static void tap(String text) {
        Label l = label(top(), text);
        assertNotNull(text, l);
        tap(l);
    }

    static TextureRegion region(Actor a) {
        // Takes the actor itself when it is an Image, otherwise the first Image inside it as a
        // Group.
        Image i = a instanceof Image ? (Image) a : GameHarness.all((Group) a, Image.class, new Array<>()).first();
        return ((TextureRegionDrawable) i.getDrawable()).getRegion();
    }

    /** The atlas name of the icon that settings row id shows. */
    static String rowIcon(int id) {
        return ((AtlasRegion) region(h.find("WINDOW_SETTING" + id))).name;
    }

    static ImageButton choice(String regionName) {
        for (ImageButton b : all(ImageButton.class)) if (((AtlasRegion) region(b)).name.equals(regionName)) return b;
        // When no choice matches, the test fails with the wanted region name.
        throw new AssertionError(regionName);
    }

    static boolean menuShown(GameScreen s) throws Exception {
        Field f = GameScreen.class.getDeclaredField("menuShown");
        f.setAccessible(true);
        return f.getBoolean(s);
    }

    @Test
    public void soundsRowAndVolumeSliderAreSavedAndShown() {
        menuSettings();
        boolean was = set().soundsEnabled;
        tap(str("window_settings_sounds"));
        // The default passed is the old value, so the check passes only if the flipped value was
        // stored.
        assertEquals(!was, prefs().getBoolean("config_sounds", was));
        // Turning sounds off shows grey_box, and turning them on shows blue_boxCheckmark.
        assertEquals(was ? "grey_box" : "blue_boxCheckmark", rowIcon(1));
        all(Slider.class).first().setValue(40);
        // A slider value of 40 is stored as 0.4 and shown as 40.
        assertEquals(0.4f, prefs().getFloat("config_sounds_volume", 1f), 1e-6f);
        assertNotNull(label(top(), "40"));
    }

    @Test
    public void draggingTheListScrollsWithoutTappingTheRowUnderTheFinger() {
        menuSettings();
        Dialog settings = top();
        ScrollPane pane = all(ScrollPane.class).first();
        // Presses inside row 4, 20 units from its corner, converted to screen coordinates.
        Vector2 p = h.stage().stageToScreenCoordinates(h.find("WINDOW_SETTING4").localToStageCoordinates(new Vector2(20, 20)));
        h.stage().touchDown((int) p.x, (int) p.y, 0, 0);
        // Ten drags of 30 pixels each move the finger 300 pixels, with time settled between the
        // steps.
        for (int i = 1; i <= 10; i++) {
            h.stage().touchDragged((int) p.x, (int) p.y - 30 * i, 0);
            h.settle(0.05f);
        }
        h.stage().touchUp((int) p.x, (int) p.y - 300, 0, 0);
        h.settle(1);
        // The same settings dialog stays on top, so the release after dragging opened no row.
        assertSame(settings, top());
        assertTrue(pane.getScrollY() > 100);
    }

    @Test
    public void pointsAndTimeRowHidesOrShowsTheGameCounters() {
        gameSettings(16);
        boolean was = set().showPoints;
        tap(str("window_settings_showpointstime"));
        // The points and the time preferences both flip together.
        assertEquals(!was, prefs().getBoolean("config_show_points", was) && prefs().getBoolean("config_show_time", was));
        assertEquals(!was, h.find("LAYER_UI_POINTS1").isVisible());
        assertEquals(!was, h.find("LAYER_UI_TIME2").isVisible());
    }

    @Test
    public void backgroundRowRepaintsTheGameAndTakesACustomColour() {
        GameScreen s = gameSettings(16);
        tap(str("window_settings_background"));
        tap(choice("back05"));
        assertEquals("back05", prefs().getString("config_backgroundName"));
        // The game background and the row icon use the very region the assets now hold.
        assertSame(ctx.getAssets().backRegion, region(h.find("IMA_background")));
        assertSame(ctx.getAssets().backRegion, region(h.find("WINDOW_SETTING3")));

        tap(str("window_settings_background"));
        tap(choice("back99"));
        // The back99 choice opens the colour picker instead of applying a stored image.
        assertTrue(top() instanceof ColorPicker);
        Color before = new Color(set().customColor);
        Image palette = all(Image.class).first();
        // Taps the palette at 30% of its width and 70% of its height to pick a new colour.
        h.tap(palette, palette.getWidth() * 0.3f, palette.getHeight() * 0.7f);
        tap(str("but_label_ok"));
        assertNull(top());
        assertNotEquals(before, set().customColor);
        // The colour is stored as its RGBA8888 int and used as the game screen's background.
        assertEquals(Color.rgba8888(set().customColor), prefs().getInteger("config_colorbackCustom"));
        assertEquals(set().customColor, s.backgroundColor);
        assertEquals("back99", prefs().getString("config_backgroundName"));
    }

    @Test
    public void deckRowSwapsTheGameDeckOnlyWhereTheScreenAllows() {
        gameSettings(16);
        h.rules().deckType = DeckType.SPANISH40;
        tap(str("window_settings_decktype"));
        tap(choice("deck_poka"));
        assertEquals(DeckType.toId(DeckType.POKER_A), prefs().getInteger("config_deckType"));
        assertEquals("deck_poka", rowIcon(4));
        // From a Spanish deck the saved choice changes, but the game in play keeps its deck.
        assertEquals(DeckType.SPANISH40, h.rules().deckType);

        h.rules().deckType = DeckType.POKER_A;
        tap(str("window_settings_decktype"));
        tap(choice("deck_pokc"));
        // From a poker deck the game in play takes the chosen poker deck at once.
        assertEquals(DeckType.POKER_C, h.rules().deckType);
        assertEquals(DeckType.toId(DeckType.POKER_C), prefs().getInteger("config_deckType"));
    }

    @Test
    public void cardBackRowChangesTheBackDrawn() {
        menuSettings();
        tap(str("window_settings_cardback"));
        tap(choice("reverso5"));
        assertEquals("reverso5", prefs().getString("config_reverseCardName"));
        // The context hands out the same back region the assets hold under the chosen name.
        assertSame(ctx.getAssets().getReverseRegion("reverso5"), ctx.getCardBackRegion());
        assertEquals("reverso5", rowIcon(5));
    }

    @Test
    public void languageRowChangesTheTextsOnScreen() {
        menuSettings();
        String english = str("window_settings_title");
        try {
            tap(str("window_settings_language"));
            tap(choice("es"));
            assertEquals("es", prefs().getString("config_langDefault"));
            assertNotEquals(english, str("window_settings_title"));
            // After the switch, the menu behind the dialog shows a game name in the new texts.
            assertNotNull(label(h.stage().getRoot(), str("game_klondikeclassic1")));
            gameSettings(16);
            tap(str("window_settings_language"));
            tap(choice("en"));
            assertEquals(english, str("window_settings_title"));
            // The points counter is rebuilt with the new text followed by a space and a colon.
            assertEquals(str("but_label_points") + " :", ((Label) h.find("LAYER_UI_POINTS1")).getText().toString());
            assertNotNull(label(h.stage().getRoot(), str("but_label_game")));
        } finally {
            // English is always set back so that later tests find their texts.
            ctx.setLanguage("en");
        }
    }

    @Test
    public void orientationAndFontSizeRowsShowTheirNewValueAtOnce() {
        menuSettings();
        tap(str("window_settings_orientation"));
        tap(choice("orientation2"));
        assertEquals("orientation2", rowIcon(7));
        assertEquals(2, prefs().getInteger("config_orientation"));
        tap(str("window_settings_fontsize"));
        // The second font size choice is stored as 2, and the row shows fontsize2 at once.
        tap(all(ImageButton.class).get(1));
        assertEquals("fontsize2", rowIcon(8));
        assertEquals(2, prefs().getInteger("config_fontSize"));
    }

    @Test
    public void newGameModeRowDecidesWhatNewGameOffers() {
        GameScreen s = gameSettings(16);
        tap(str("window_settings_gamenewmode"));
        tap(choice("gamenewmode1"));
        assertEquals(1, prefs().getInteger("config_gameNewMode"));
        assertEquals("gamenewmode1", rowIcon(9));
        tap(str("but_label_close"));
        h.rules().state = 41;
        s.handleGameOver();
        // Lets 6.5 seconds pass before the finished-game dialog's first button is tapped.
        h.settle(6.5f);
        tap(str("dialog_finishedgame_but1"));
        assertTrue(top() instanceof NewGameDialog);
        // Mode 1 makes new game offer winningDeal_label1 and not winningDeal_label0.
        assertNotNull(label(top(), str("winningDeal_label1")));
        assertNull(label(top(), str("winningDeal_label0")));
    }

    @Test
    public void menuBackRowLimitsWhereATapOpensTheMenu() throws Exception {
        GameScreen s = gameSettings(16);
        boolean was = set().gameMenuBack;
        // Turns the option on first if it was off, so the next tap always turns it off.
        if (!was) tap(str("window_settings_gamemenu_back"));
        tap(str("window_settings_gamemenu_back"));
        assertFalse(prefs().getBoolean("config_gamemenu_back", true));
        assertEquals("grey_box", rowIcon(10));
        tap(str("but_label_close"));
        Actor back = h.find("IMA_background");
        boolean shown = menuShown(s);
        // A tap at 40% of the background's height leaves the menu as it was; one 2 units from its
        // bottom edge toggles it.
        h.tap(back, back.getWidth() / 2, back.getHeight() * 0.4f);
        assertEquals(shown, menuShown(s));
        h.tap(back, back.getWidth() / 2, 2);
        assertEquals(!shown, menuShown(s));
    }

    @Test
    public void helpPremiumAndAboutRowsOpenTheirDialogsFromBothScreens() {
        for (int i = 0; i < 2; i++) {
            if (i == 0) menuSettings();
            else gameSettings(16);
            tap(str("set_help"));
            assertTrue(top() instanceof HelpTextDialog);
            assertEquals(str("window_help_title"), top().getTitleLabel().getText().toString());
            tap(str("but_label_close"));
            tap(str("set_premium"));
            assertTrue(top() instanceof PremiumDialog);
            // The second premium button must lead back to settings, since the about row is tapped
            // next.
            tap(str("buy_premium_button2"));
            tap(str("set_about"));
            assertEquals(str("changelog_title"), top().getTitleLabel().getText().toString());
            tap(str("but_label_close"));
            // Closing the change log returns to the settings dialog and no further.
            assertTrue(top() instanceof SettingsDialog);
        }
    }

    @Test
    public void gameButtonOffersRulesRestartSettingsStatsAndContinue() {
        h.open(16);
        String deal = cards(h.rules());
        // One move is made so that undo would still be possible if the restart kept it.
        h.rules().addMove(new KlondikeGame.Move(true));
        h.tap(h.find("LAYER_UI_BUT_MENU"));
        // Rules, settings and stats open a dialog; the second and fifth options leave none open.
        String[] expect = {"HelpTextDialog", null, "SettingsDialog", "StatsDialog", null};
        for (int i = 0; i < 5; i++) {
            tap(label(h.stage().getRoot(), str("but_label_game")));
            assertTrue(top() instanceof GameOptionsDialog);
            tap(str("dialog_gameoptions_but" + (i + 1)));
            assertEquals(expect[i], top() == null ? null : top().getClass().getSimpleName());
            if (top() != null) tap(str("but_label_close"));
        }
        // The same cards with no undo left show that the second option restarted this deal and
        // dropped its move.
        assertEquals(deal, cards(h.rules()));
        assertFalse(h.rules().canUndo());
    }

    static String cards(GameSession rules) {
        String s = rules.toString();
        // Compares only the part of the session text from the first |R marker on.
        return s.substring(s.indexOf("|R"));
    }

    @Test
    public void statsDialogShowsNineFiguresAndTheWinningDealTab() {
        h.open(16);
        // Three starts are added to the winning-deal figures before both sets are loaded.
        for (int i = 0; i < 3; i++) GameStats.startGame(ctx, 16, true);
        GameStats normal = new GameStats(ctx, 16, false), won = new GameStats(ctx, 16, true);
        normal.load(false);
        won.load(false);
        ((GameScreen) h.app.getScreen()).showStatistics();
        h.settle(1);
        StatsDialog d = (StatsDialog) top();
        String[] keys = {"win", "winp", "played", "acum_poi", "acum_mov", "acum_tim", "best_poi", "best_mov", "best_tim"};
        // The first cells of the nine rows hold the labels in this key order.
        for (int i = 0; i < 9; i++) assertEquals(str("stats_label_" + keys[i]), cell(d, i, 0));
        assertEquals(String.valueOf(normal.gamesStarted), cell(d, 2, 1));
        tap((Actor) h.find("StatsBut1"));
        // StatsBut1 switches the table to the winning-deal figures.
        assertEquals(String.valueOf(won.gamesStarted), cell(d, 2, 1));
    }

    static String cell(StatsDialog d, int row, int column) {
        // Each stat row is a group whose child 0 is the label and child 1 the value.
        return ((Label) d.statRows[row].getChildren().get(column)).getText().toString();
    }

    @Test
    public void rulesPromptOnAFirstPlayLeadsToTheRules() {
        prefs().remove("shownhelp_16");
        // Removing the shown flag and the last-game key makes this a first play of game 16.
        prefs().remove("last_" + GameCatalog.getGameKey(16));
        ctx.mode = 16;
        h.app.showScreen(GameApp.SCREEN_GAME);
        h.settle(2);
        assertTrue(top() instanceof HelpDialog);
        // The flag is saved as soon as the prompt shows, before it is answered.
        assertTrue(prefs().getBoolean("shownhelp_16"));
        tap(str("dialog_showhelp_yes"));
        assertTrue(top() instanceof HelpTextDialog);
        assertNotNull(label(top(), str("game_klondikeclassic3")));
    }

    @Test
    public void rulesTextTakesTheLandscapeLayoutOnAWideStage() {
        Stage wide = new Stage(new StretchViewport(800, 480));
        new HelpTextDialog(ctx, 16).show(wide);
        // On an 800 by 480 stage, label1 is round(0.9 * 800 / 3) = 240 wide.
        assertEquals(Math.round(0.9f * 800 / 3), wide.getRoot().findActor("label1").getWidth(), 0.5f);
        Label text = null;
        for (Label l : GameHarness.all(wide.getRoot(), Label.class, new Array<>())) if (l.getWrap()) text = l;
        // The wrapped text is round(800 * 0.65) = 520, less the context margin.
        assertEquals(Math.round(800 * 0.65f) - ctx.margin, text.getWidth(), 0.5f);
    }
}
