/*
 * Starts the whole program headless through the host controller and drives it by acting and
 * rendering the stage in fixed 0.05-second steps. Actors are tapped at their centres, and Escape
 * stands for Back. Actors are found by simple class name, and the running game's session is read
 * from GameScreen by reflection. Preferences are cleared before each test, but not between two
 * starts inside one test, so a restart sees what the first run saved.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.game.Countdown;
import app.solitaire.ui.KlondikeGame;
import app.testing.GdxTestRig;
import host.HostController;

/** The program's start, the menu's tiles and Back keys, and a game left and resumed (also after a restart). */
public class StartAndResumeTest {
    HostController host;
    /**
     * Filled by the host's listener with one entry per loading step, for example 1, 2 and so on up
     * to 18 done.
     */
    List<String> loading = new ArrayList<>();

    @Before
    public void freshPrefs() {
        GdxTestRig.start();
        // Clearing before every test makes each start a first start, which is why the changelog
        // dialog appears.
        Gdx.app.getPreferences("solitairepack_prefs").clear();
    }

    /** Starts the program as DesktopStart does: the host's Countdown hears the loading steps. */
    GameApp start() {
        host = new HostController();
        host.setListener(new Countdown(18) {
            @Override
            public void onFinished() {
                loading.add(count + (done ? " done" : ""));
            }
        });
        GameApp app = new com.lorvera.solitairepack.SolitaireGame(host);
        // The host is attached before create so the loading steps reach the listener.
        host.attach(app);
        app.create();
        settle(app, 3);
        return app;
    }

    /**
     * Advances the stage and render in 0.05-second frames, so 3 seconds is about 60 frames. The
     * screen is fetched anew each frame, so a screen switch during settling is followed.
     */
    static void settle(GameApp app, float seconds) {
        for (float t = 0; t < seconds; t += 0.05f) {
            ((BaseScreen) app.getScreen()).getStage().act(0.05f);
            app.getScreen().render(0.05f);
        }
    }

    static void tap(GameApp app, Actor a) {
        Stage stage = ((BaseScreen) app.getScreen()).getStage();
        // The actor's centre, taken from its own coordinates to the stage and then to the screen
        // coordinates that touchDown expects.
        Vector2 p = stage.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
        stage.touchDown((int) p.x, (int) p.y, 0, 0);
        stage.touchUp((int) p.x, (int) p.y, 0, 0);
        settle(app, 1);
    }

    static void back(GameApp app) {
        ((BaseScreen) app.getScreen()).getStage().keyUp(Keys.ESCAPE);
        settle(app, 2.5f); // the menu's tiles slide in one after another
    }

    /**
     * Walks the children depth-first in order and matches on simple class name. It still descends
     * into a Group that matched itself.
     */
    static void collect(Group g, String type, List<Actor> out) {
        for (Actor a : g.getChildren()) {
            if (a.getClass().getSimpleName().equals(type)) out.add(a);
            if (a instanceof Group) collect((Group) a, type, out);
        }
    }

    static List<Actor> find(GameApp app, String type) {
        List<Actor> out = new ArrayList<>();
        collect(((BaseScreen) app.getScreen()).getStage().getRoot(), type, out);
        return out;
    }

    static GameSession rules(GameApp app) throws Exception {
        // gameMode is private, so reflection reads it; the cast below fails unless the current
        // screen is a GameScreen.
        Field f = GameScreen.class.getDeclaredField("gameMode");
        f.setAccessible(true);
        return ((GameMode) f.get(app.getScreen())).getRules();
    }

    /** The saved state from the action count on (the checksum, run state and clock left out). */
    static String position(Object state) {
        // With a limit of 5 the fifth piece keeps any later separators; for example, a|b|c|d|e|f
        // gives e|f.
        return state.toString().split("\\|", 5)[4];
    }

    @Test
    public void startShowsTheMenuAndEachTileOpensItsGame() {
        GameApp app = start();
        assertTrue(app.getScreen() instanceof MenuScreen);
        // The Countdown heard all 18 steps: the first reports a count of 1 and only the last is
        // marked done.
        assertEquals(18, loading.size());
        assertEquals("1", loading.get(0));
        assertEquals("18 done", loading.get(17));
        tap(app, find(app, "TextButton").get(0)); // closes the changelog of the first start
        assertTrue(find(app, "ConfirmDialog").isEmpty());
        int tiles = find(app, "GameTile").size();
        assertEquals(GameCatalog.layoutOrderAlt.length, tiles);
        for (int i = 0; i < tiles; i++) {
            // Looked up again on each pass because leaving a game rebuilds the menu's actors.
            Actor tile = find(app, "GameTile").get(i);
            ScrollPane pane = (ScrollPane) find(app, "ScrollPane").get(0); // scrolled as a drag would
            Vector2 at = tile.localToActorCoordinates(pane.getActor(), new Vector2());
            pane.scrollTo(at.x, at.y, tile.getWidth(), tile.getHeight());
            // Applying the scroll at once puts the tile where tap computes its centre, before any
            // scroll animation runs.
            pane.updateVisualScroll();
            settle(app, 0.05f);
            tap(app, tile);
            assertTrue("tile " + i, app.getScreen() instanceof GameScreen);
            // Tiles appear in layoutOrderAlt order, so tile i opens that entry's game mode.
            assertEquals(GameCatalog.layoutOrderAlt[i], app.gameData.mode);
            assertTrue(app.gameData.mode + " has no deal on screen", find(app, "DraggableCard").size() > 0);
            back(app);
            assertTrue(app.getScreen() instanceof MenuScreen);
        }
    }

    /** The textures the menu made from pixmaps: the tiles' bands and backgrounds, the house ad's. */
    static List<Texture> pixmapTextures(GameApp app) {
        List<Actor> all = new ArrayList<>();
        for (String type : new String[] {"Image", "Table", "AdTile"}) collect(((BaseScreen) app.getScreen()).getStage().getRoot(), type, all);
        List<Texture> out = new ArrayList<>();
        for (Actor a : all) {
            // Checks an Image's drawable and a Table's background. The null slots for other actors
            // match neither drawable type and are skipped.
            for (Drawable d : new Drawable[] {a instanceof Image ? ((Image) a).getDrawable() : null, a instanceof Table ? ((Table) a).getBackground() : null}) {
                Texture t = d instanceof SpriteDrawable ? ((SpriteDrawable) d).getSprite().getTexture()
                        : d instanceof TextureRegionDrawable ? ((TextureRegionDrawable) d).getRegion().getTexture() : null;
                if (t != null && t.getTextureData() instanceof PixmapTextureData) out.add(t);
            }
        }
        return out;
    }

    @Test
    public void aMenuRebuildReleasesTheTexturesOfTheTilesItReplaces() {
        Gdx.app.getPreferences("solitairepack_prefs").putInteger("app_launches", 10); // the house ad shows
        GameApp app = start();
        List<Texture> before = pixmapTextures(app);
        // Two textures per tile plus two for the house ad.
        assertEquals(2 * GameCatalog.layoutOrderAlt.length + 2, before.size());
        ((MenuScreen) app.getScreen()).cycleSort();
        // A disposed libGDX texture has handle 0, so this shows the rebuild freed every texture of
        // the tiles it replaced.
        for (Texture t : before) assertEquals(0, t.getTextureObjectHandle());
        assertEquals(before.size(), pixmapTextures(app).size());
    }

    @Test
    public void backOnTheMenuAsksAndYesAsksTheHostToQuit() {
        GameApp app = start();
        back(app);
        List<Actor> dialogs = find(app, "ConfirmDialog");
        List<Actor> buttons = new ArrayList<>();
        collect((Group) dialogs.get(dialogs.size() - 1), "TextButton", buttons);
        assertEquals(2, buttons.size());
        assertFalse(host.events.contains("9|"));
        Application real = Gdx.app; // stands in for the window's exit, which would stop the test rig
        List<Boolean> exits = new ArrayList<>();
        // The proxy records, at the moment exit is called, whether the host already had the event;
        // every other call passes to the real application.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                (proxy, m, args) -> m.getName().equals("exit") ? exits.add(host.events.contains("9|")) : m.invoke(real, args));
        try {
            tap(app, buttons.get(0));
        } finally {
            Gdx.app = real;
        }
        // Exactly one exit, and the host heard first.
        assertEquals(List.of(true), exits);
    }

    @Test
    public void aGameLeftIsResumedAlsoAfterARestart() throws Exception {
        GameApp app = start();
        app.gameData.mode = 15;
        app.showScreen(GameApp.SCREEN_GAME);
        settle(app, 3);
        GameSession rules = rules(app);
        // One move makes the saved position differ from a fresh deal.
        rules.addMove(new KlondikeGame.Move(true));
        back(app);
        // Back saves the game under this key. Comparing from the action count on ignores the
        // checksum, run state and clock, which change.
        assertEquals(position(rules), position(app.gameData.getPreferences().getString("last_klondikeclassic1")));

        app.gameData.mode = 15;
        app.showScreen(GameApp.SCREEN_GAME);
        GameSession resumed = rules(app);
        // Reopening builds a new session from the saved state rather than reusing the old object.
        assertNotEquals(rules, resumed);
        assertEquals(1, resumed.actionCount);
        assertEquals(position(rules), position(resumed));

        // Pausing inside the game leaves it to be reopened. The second start reads the same
        // preferences, since nothing clears them mid-test.
        app.getScreen().pause();
        GameApp again = start();
        assertTrue(again.getScreen() instanceof GameScreen);
        assertEquals(position(rules), position(rules(again)));
    }
}
