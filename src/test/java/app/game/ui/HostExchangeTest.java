/*
 * Taps the game's rows, dialogs and menu through a shared harness and checks the events the host
 * records and what the game does with the host's answers. The harness keeps one app and one host
 * across tests, so tests that change settings, the listener or Gdx.app set them back before they
 * return. Preferences such as the launch count are written directly, and the menu is rebuilt so it
 * reads them.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

import app.game.GameController;
import app.game.core.ui.Toast;
import app.game.prefs.Prefs;
import app.testing.GameHarness;

/** The exchanges between the game and its host (issue 9), each through the game's own rows, dialogs and menu. */
public class HostExchangeTest {
    static GameHarness h;
    static List<String> events;

    @BeforeClass
    public static void start() {
        h = new GameHarness();
        events = h.host.events;
    }

    static Preferences prefs() {
        return h.app.gameData.getPreferences();
    }

    static String str(String key) {
        String s = h.app.gameData.getString(key);
        // Fails with the key's name when the looked-up text begins with @.
        assertFalse(key, s.startsWith("@"));
        return s;
    }

    /** The menu as built at the given launch, with the change log and the rating prompt already answered. */
    static MenuScreen menu(int launches) {
        // Marks the change log as seen for this version and the rating as done, so no dialog
        // covers the menu being built.
        prefs().putInteger("app_launches", launches).putString("changelog_seen", str("VERSION_CODE")).putBoolean("rate_done", true);
        return rebuild();
    }

    static MenuScreen rebuild() {
        h.app.showScreen(GameApp.SCREEN_MENU);
        h.settle(1);
        return (MenuScreen) h.app.getScreen();
    }

    /** The dialog on top, or null. */
    static Dialog top() {
        Dialog top = null;
        // Later children of the stage draw over earlier ones, so the last Dialog found is the one
        // on top.
        for (Actor a : h.stage().getActors()) if (a instanceof Dialog) top = (Dialog) a;
        return top;
    }

    static boolean shown(String title) {
        return top() != null && top().getTitleLabel().textEquals(title);
    }

    static Label label(String text) {
        // Searches only the top dialog when one is open, so a matching label behind it is never
        // tapped.
        for (Label l : GameHarness.all(top() != null ? top() : h.stage().getRoot(), Label.class, new Array<>()))
            if (l.getText().toString().trim().equals(text)) return l;
        return null;
    }

    /** Scrolls the actor into view and taps it. */
    static void tap(Actor a) {
        h.tapInView(a, 0.1f);
    }

    static void tap(String text) {
        Label l = label(text);
        assertNotNull(text, l);
        tap(l);
    }

    static String last() {
        return events.get(events.size() - 1);
    }

    static String toast(BaseScreen s) throws Exception {
        h.drain();
        // Rebuilds the toast's text from the glyph ids in its private font cache, one char per
        // glyph.
        Field f = Toast.class.getDeclaredField("text");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (GlyphLayout l : ((BitmapFontCache) f.get(s.pendingToast)).getLayouts())
            for (GlyphLayout.GlyphRun r : l.runs)
                for (Glyph g : r.glyphs) b.append((char) g.id);
        return b.toString();
    }

    @Test
    public void shareRateAndPrivacyRowsReachTheHostFromBothScreens() {
        for (int i = 0; i < 2; i++) {
            if (i == 0) menu(1).openSettingsDialog();
            else h.open(16).openSettingsDialog();
            h.settle(1);
            events.clear();
            tap(str("set_share"));
            tap(str("set_rate"));
            tap(str("set_privacy"));
            // Share, rate and privacy are expected to send their events in the order tapped.
            assertEquals(List.of("3|", "2|", "1|"), events);
        }
    }

    @Test
    public void orientationAndDisplayChangesReachTheHost() {
        menu(1).openSettingsDialog();
        h.settle(1);
        events.clear();
        tap(str("window_settings_orientation"));
        // The second orientation choice; its event then carries the value 1.
        tap(GameHarness.all(top(), ImageButton.class, new Array<>()).get(1));
        tap(str("window_settings_fontsize"));
        tap(GameHarness.all(top(), ImageButton.class, new Array<>()).get(3));
        tap(str("window_settings_fullscreen"));
        assertEquals(List.of("11|1", "16|", "16|"), events);
        Settings st = h.app.gameData.getSettings();
        assertEquals(1, st.orientation);
        assertEquals(4, st.fontSize);
        // The settings are put back so later tests on the shared harness start from the usual
        // layout.
        st.setOrientation(0);
        st.setFontSize(3);
        st.toggleFullscreen();
    }

    @Test
    public void quitIsCancelledWhenTheHostAnswersNonZero() {
        Application real = Gdx.app;
        boolean[] exited = {false};
        // Stands in for Gdx.app so that exit only records its call, while every other call goes to
        // the real application.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                (o, m, a) -> m.getName().equals("exit") ? (Object) (exited[0] = true) : m.invoke(real, a));
        try {
            // A listener that answers 1 to every evaluate, which must stop the quit.
            h.app.listener = new GameController() {
                @Override
                public int evaluate(int id, String payload) {
                    return 1;
                }
            };
            h.app.quit();
            assertFalse(exited[0]);
        } finally {
            // Restoring Gdx.app and the host as listener keeps quitting and events working for the
            // other tests.
            Gdx.app = real;
            h.app.listener = h.host;
        }
    }

    @Test
    public void gameStartedWonAndSharedWithItsResult() {
        events.clear();
        GameScreen s = h.open(16);
        assertTrue(events.contains("8|"));
        h.rules().state = 41;
        s.handleGameOver();
        s.openEndScreen();
        h.settle(1);
        assertEquals(3, events.stream().filter("7|"::equals).count());
        tap(str("dialog_finishedgame_but4"));
        // The shared text starts with the victory label and the game's quoted name; the rest of
        // the message is not checked.
        assertTrue(last(), last().startsWith("3|" + str("label_share_victory") + " \"" + str("game_" + s.getGameKey()) + "\". "));
    }

    @Test
    public void hostEventsShowToastsAndThePurchaseThanks() throws Exception {
        GameScreen s = h.open(16);
        // A host call with id 8 shows its payload as a toast, and id 6 with no payload shows the
        // buy_premium_restore_no text.
        h.app.evaluate(8, "Hello there");
        assertEquals("Hello there", toast(s));
        h.app.evaluate(6, null);
        assertEquals(str("buy_premium_restore_no"), toast(s));
        // Id 4 opens the thanks dialog, whose close button leads to the menu.
        h.app.evaluate(4, null);
        h.drain();
        assertNotNull(label(str("buy_premium_bought")));
        tap(str("but_label_close"));
        assertTrue(h.app.getScreen() instanceof MenuScreen);
    }

    @Test
    public void unpaidPremiumIsRefusedAndStaysOff() throws Exception {
        MenuScreen m = menu(12);
        m.openSettingsDialog();
        h.settle(1);
        assertNotNull(label(str("set_premium_desc1")));
        tap(str("set_premium"));
        assertNotNull(label(str("buy_premium_text1")));
        tap(str("buy_premium_button1"));
        // With an unpaid host the buy button gives a toast, the host stays not ready, the button
        // remains and the label2 tile is still built.
        assertFalse(toast(m).isEmpty());
        assertFalse(h.app.gameData.isHostReady());
        assertNotNull(label(str("buy_premium_button1")));
        assertNotNull(rebuild().getStage().getRoot().findActor("label2"));
    }

    @Test
    public void premiumMarkedByTheTestIsFollowed() {
        GameHarness unpaid = h;
        // A fresh harness whose host is marked finished replaces the shared one, and the finally
        // block puts that one back.
        h = new GameHarness();
        try {
            h.host.markFinished();
            MenuScreen m = menu(12);
            assertNull(h.find("label2"));
            m.openSettingsDialog();
            h.settle(1);
            assertNotNull(label(str("set_premium_desc2")));
            tap(str("set_premium"));
            assertNotNull(label(str("buy_premium_text2")));
            assertNull(label(str("buy_premium_button1")));
        } finally {
            h = unpaid;
        }
    }

    @Test
    public void houseAdTileFromTheTenthLaunchSendsAnalyticsAndItsTarget() {
        // Launch 8 plus one init is 9, with no tile; the next init makes 10, and the tile appears.
        prefs().putInteger("app_launches", 8);
        Prefs.init(prefs());
        assertNull(menu(Prefs.getLaunchCount(prefs())).getStage().getRoot().findActor("label2"));
        Prefs.init(prefs());
        menu(Prefs.getLaunchCount(prefs()));
        events.clear();
        tap((Actor) h.find("label2"));
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).matches("6\\|solitairepack_InHouseAd\\|\\w+"));
        // Skips the first event's 26-character prefix up to its last bar, leaving the word matched
        // by \w+, which the second event must carry.
        assertEquals("10|android:" + events.get(0).substring(26) + "?from=10", events.get(1));
    }

    @Test
    public void ratingPromptAsksUntilAnsweredAndYesRates() {
        menu(5);
        // menu(5) set rate_done, so it is removed and the answered launch is reset to 0 to make
        // the prompt due again.
        prefs().remove("rate_done");
        prefs().putInteger("rate_answered_launch", 0);
        // While the host has rating disabled the prompt stays hidden; enabling it shows the prompt
        // on the next rebuild.
        h.host.ratingEnabled = false;
        rebuild();
        assertFalse(shown(str("rate_title")));
        h.host.ratingEnabled = true;
        rebuild();
        assertTrue(shown(str("rate_title")));
        events.clear();
        tap(str("rate_no"));
        rebuild();
        assertFalse(shown(str("rate_title")));
        // Answering no hides the prompt on the next build and sends no rate event.
        assertFalse(events.contains("2|"));
        // At launch 10 the prompt returns; after a yes it is gone even at launch 20.
        prefs().putInteger("app_launches", 10);
        rebuild();
        tap(str("rate_yes"));
        assertEquals("2|", last());
        prefs().putInteger("app_launches", 20);
        rebuild();
        assertFalse(shown(str("rate_title")));
    }

    @Test
    public void changeLogOncePerVersionAndAlwaysFromAbout() {
        menu(1);
        // With no stored seen version the change log opens by itself, and closing it stores the
        // current version code.
        prefs().remove("changelog_seen");
        rebuild();
        assertTrue(shown(str("changelog_title")));
        tap(str("but_label_close"));
        assertEquals(str("VERSION_CODE"), prefs().getString("changelog_seen"));
        rebuild().openSettingsDialog();
        h.settle(1);
        // Once seen it no longer opens by itself, yet the about row still shows it.
        assertFalse(shown(str("changelog_title")));
        tap(str("set_about"));
        assertTrue(shown(str("changelog_title")));
    }
}
