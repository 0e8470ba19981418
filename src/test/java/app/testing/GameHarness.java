/*
 * Drives a real GameApp on the headless rig, turning actor-local points into stage input. The
 * constructor must run first, since it starts the rig before the app loads anything through Gdx.
 * open picks the game through the app's preferences and mode field, then shows the game screen.
 * Each input helper converts points to screen coordinates, feeds them to whichever stage the
 * current screen owns, and ends in settle. screen is set only by open, so mode, rules, card and
 * deal need open first; stage, find and cards follow app.getScreen() and so also work on non-game
 * screens.
 */
package app.testing;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Array;

import app.cards.Card;
import app.game.ui.BaseScreen;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.GameApp;
import app.game.ui.GameCatalog;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import host.HostController;

/**
 * Plays a game through its screen as the program joins them, headless (GdxTestRig).
 * <ul>
 * <li>{@code new GameHarness()} makes the app as the launchers do: {@code com.lorvera.solitairepack.SolitaireGame}
 * with a {@code host.HostController}, then {@code create()} (prefs, settings, atlases, skin, sounds,
 * strings from the class path, src/main/assets). One harness per test class is enough.</li>
 * <li>{@code open(id)} opens {@code GameScreen} for game id 1..37 with a fresh deal (no save, no
 * auto help), lets the deal-in animation finish and slides the menu panel away
 * (a tap on it, as a player does), since it covers the bottom of the board; {@code mode()} is the screen (GameMode),
 * {@code rules()} its model (GameSession).</li>
 * <li>{@code tap(actor)} presses and releases the stage's pointer on the actor's centre (or on a
 * point of it); {@code tapInView(actor, s)} first scrolls the scroll panes around it to show it;
 * {@code drag(actor, x, y)} presses on it and moves in steps until its centre is at (x, y) in its
 * parent's coordinates, then releases; {@code dragTo(actor, target)} drops it on another actor's
 * centre. Each call then lets the stage's actions run ({@code settle}).</li>
 * <li>{@code find(name)} finds an actor by name, {@code cards()} lists every DraggableCard on
 * the stage, {@code card(c)} the last visible one showing
 * the model card c (same suit and rank).</li>
 * </ul>
 */
public class GameHarness {
    /**
     * Made before the app so the constructor can hand it to the app and attach the app back; its
     * events list keeps every event the game sent, in order.
     */
    public final HostController host = new HostController();
    public final GameApp app;
    public GameScreen screen;

    public GameHarness() {
        // start returns at once after its first call, so every harness may call it. It must come
        // before create, which loads assets through Gdx.
        GdxTestRig.start();
        app = new com.lorvera.solitairepack.SolitaireGame(host);
        // Attached before create so that any answer the host sends back to the game, as
        // showMessage does, has a game to go to.
        host.attach(app);
        app.create();
    }

    public GameScreen open(int id) {
        // Dropping the saved state under the game's key makes the screen start a new deal instead
        // of resuming.
        app.gameData.getPreferences().remove("last_" + GameCatalog.getGameKey(id));
        for (int i = 1; i <= 37; i++) app.gameData.getPreferences().putBoolean("shownhelp_" + i, true);
        // The mode must be set before showScreen, which builds the game screen for the current
        // mode.
        app.gameData.mode = id;
        app.showScreen(GameApp.SCREEN_GAME);
        screen = (GameScreen) app.getScreen();
        // 3 seconds is about 60 frames of 0.05 s, enough for the deal-in animation.
        settle(3);
        Actor panel = find("LAYER_UI_BACK");
        tap(panel, 2, panel.getHeight() - 2);
        return screen;
    }

    public GameMode mode() {
        try {
            // The field is looked up by name, so renaming gameMode in GameScreen fails here only
            // at run time, as an IllegalStateException.
            Field f = GameScreen.class.getDeclaredField("gameMode");
            f.setAccessible(true);
            return (GameMode) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public GameSession rules() {
        return mode().getRules();
    }

    /** The stage of the app's current screen (the menu, a game, ...). */
    public Stage stage() {
        // Throws ClassCastException if the current screen is not a BaseScreen.
        return ((BaseScreen) app.getScreen()).getStage();
    }

    /** Waits until what was posted with Gdx.app.postRunnable so far, and what that posts, has run. */
    public void drain() {
        // Runnables that a posted runnable posts land in a later batch. The second latch is posted
        // only after the first has run, so one such level is covered.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Gdx.app.postRunnable(done::countDown);
            try {
                // The result of await is ignored: after 5 s without the runnable running, drain
                // returns quietly.
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the stage's actions and the screen's frame for the given seconds. */
    public void settle(float seconds) {
        // Gives roughly seconds / 0.05 frames, e.g. 60 for 3 s; the float sum in t can shift that
        // by one. stage() is read again each frame, so a screen change mid-way is followed.
        for (float t = 0; t < seconds; t += 0.05f) {
            stage().act(0.05f);
            app.getScreen().render(0.05f);
        }
    }

    public <T extends Actor> T find(String name) {
        // findActor searches depth first and gives null when no actor has the name. The cast to T
        // is unchecked, so a wrong type fails at the caller.
        return stage().getRoot().findActor(name);
    }

    public Array<DraggableCard> cards() {
        return all(stage().getRoot(), DraggableCard.class, new Array<>());
    }

    /** Adds every actor of the type below g to out, depth first, and returns out. */
    public static <T extends Actor> Array<T> all(Group g, Class<T> type, Array<T> out) {
        for (Actor a : g.getChildren()) {
            // A matching Group is added before its own children, so out is in draw order, parents
            // first.
            if (type.isInstance(a)) out.add(type.cast(a));
            if (a instanceof Group) all((Group) a, type, out);
        }
        return out;
    }

    public DraggableCard card(Card card) {
        DraggableCard found = null;
        // Later matches overwrite earlier ones, so the card drawn last (on top) wins; null when no
        // visible card matches.
        for (DraggableCard c : cards())
            if (c.isVisible() && c.tileState.sameSuitAndRank(card)) found = c;
        return found;
    }

    private Vector2 screenPoint(Actor a, float localX, float localY) {
        // localToStage and then stageToScreen give the y-down screen point that Stage.touchDown
        // expects.
        return stage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(localX, localY)));
    }

    public void tap(Actor a) {
        tap(a, a.getWidth() / 2, a.getHeight() / 2);
    }

    /** Scrolls every scroll pane around the actor to show it, lets the stage run for settleSeconds and taps it. */
    public void tapInView(Actor a, float settleSeconds) {
        for (Actor p = a.getParent(); p != null; p = p.getParent()) {
            if (!(p instanceof ScrollPane)) continue;
            ScrollPane sp = (ScrollPane) p;
            // v is the actor's origin in the pane's widget coordinates, which is the space
            // scrollTo takes.
            Vector2 v = a.localToActorCoordinates(sp.getActor(), new Vector2());
            sp.scrollTo(v.x, v.y, a.getWidth(), a.getHeight());
            // Jumps the shown scroll to the target at once instead of waiting for the pane's
            // smooth scrolling.
            sp.updateVisualScroll();
        }
        settle(settleSeconds);
        tap(a);
    }

    public void tap(Actor a, float localX, float localY) {
        Vector2 p = screenPoint(a, localX, localY);
        // Pointer 0 and button 0 (left); coordinates are truncated to whole pixels.
        stage().touchDown((int) p.x, (int) p.y, 0, 0);
        stage().touchUp((int) p.x, (int) p.y, 0, 0);
        settle(1.5f);
    }

    public void drag(Actor a, float x, float y) {
        Vector2 from = screenPoint(a, a.getWidth() / 2, a.getHeight() / 2);
        // The goal is given in the actor's parent's coordinates, matching the actor's own
        // position.
        Vector2 to = stage().stageToScreenCoordinates(a.getParent().localToStageCoordinates(new Vector2(x, y)));
        stage().touchDown((int) from.x, (int) from.y, 0, 0);
        // Ten equal steps, e.g. from x 100 to 200 gives 110, 120, ... 200, with 0.02 s of actions
        // after each so drag listeners can follow; render is not called in between.
        for (int i = 1; i <= 10; i++) {
            stage().touchDragged((int) (from.x + (to.x - from.x) * i / 10), (int) (from.y + (to.y - from.y) * i / 10), 0);
            stage().act(0.02f);
        }
        stage().touchUp((int) to.x, (int) to.y, 0, 0);
        settle(1.5f);
    }

    public void dragTo(Actor a, Actor target) {
        // Converts the target's centre into the dragged actor's parent's coordinates, the space
        // drag expects.
        Vector2 c = target.localToActorCoordinates(a.getParent(), new Vector2(target.getWidth() / 2, target.getHeight() / 2));
        drag(a, c.x, c.y);
    }

    /** Deals again from a seeded Random, as newGame does with its own, and lets the new stage deal in. */
    public void deal(long seed) {
        // The model is re-dealt first; the screen then refreshes from it and rebuilds. settle(5)
        // gives about 100 frames for the deal-in.
        rules().startGame(app.gameData.getSettings(), new java.util.Random(seed));
        screen.refreshAfterNewDeal();
        screen.rebuildAndSlide();
        settle(5);
    }
}
