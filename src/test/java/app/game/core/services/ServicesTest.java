package app.game.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import app.game.GameController;
import app.game.core.services.settings.SoundSettings;
import app.game.core.ui.Toast;
import app.game.prefs.Prefs;
import app.game.ui.SolitaireGame;
import app.testing.GdxTestRig;

/** Launch count and install id, the rating prompt, the change log and the toast's life. */
public class ServicesTest {
    static SolitaireGame ctx;
    static final List<Integer> events = new ArrayList<>();
    Preferences p;
    Stage stage;

    @BeforeClass
    public static void start() {
        GdxTestRig.start();
        ctx = new SolitaireGame("servicestest");
        ctx.start(new GameController() {
            @Override
            public int evaluate(int id, String payload) {
                events.add(id);
                return 0;
            }
        });
    }

    @Before
    public void clean() {
        p = ctx.getPreferences();
        p.clear();
        p.flush();
        events.clear();
        stage = new Stage(new ScreenViewport(), new SpriteBatch());
    }

    @Test
    public void initCountsLaunchesAndKeepsTheId() {
        Prefs.init(p);
        String id = Prefs.readId(p);
        Prefs.init(p);
        Prefs.init(p);
        assertEquals(3, Prefs.getLaunchCount(Gdx.app.getPreferences("servicestest_prefs")));
        assertFalse(id.isEmpty());
        assertEquals(id, Prefs.readId(p));
    }

    @Test
    public void ratingAskedEveryFiveLaunchesUntilYes() {
        for (int i = 0; i < 4; i++) Prefs.init(p);
        assertFalse(RatingDialog.shouldShow(ctx));
        Prefs.init(p);
        assertTrue(RatingDialog.shouldShow(ctx));
        RatingDialog.open(ctx, stage);
        assertTrue("unanswered: asked again on the next build", RatingDialog.shouldShow(ctx));
        click(buttons(stage.getRoot()).get(1));
        assertFalse("no: not again this launch", RatingDialog.shouldShow(ctx));
        for (int i = 0; i < 5; i++) Prefs.init(p);
        assertTrue(RatingDialog.shouldShow(ctx));

        assertTrue(events.isEmpty());
        Stage next = new Stage(new ScreenViewport(), stage.getBatch());
        RatingDialog.open(ctx, next);
        click(buttons(next.getRoot()).get(0));
        assertEquals(List.of(2), events);
        for (int i = 0; i < 5; i++) Prefs.init(p);
        assertFalse("yes: never again", RatingDialog.shouldShow(ctx));
    }

    @Test
    public void changeLogUntilClosedOncePerVersionOnMenuAlwaysFromAbout() {
        SoundSettings.apply(true, ctx, stage);
        SoundSettings.apply(true, ctx, stage);
        assertEquals("not closed yet: shown on each build", 2, dialogs());
        click(buttons(stage.getRoot()).get(0));
        SoundSettings.apply(true, ctx, stage);
        assertEquals(2, dialogs());
        SoundSettings.apply(false, ctx, stage);
        assertEquals(3, dialogs());
    }

    @Test
    public void toastDrawsUntilItsTimeIsOver() {
        Toast.ToastFactory factory = new Toast.ToastFactory.Builder().font(ctx.getAssets().skinLoader.font)
                .backgroundColor(Color.DARK_GRAY).fadeDuration(1.2f).textColor(Color.YELLOW)
                .positionY(100).maxTextRelativeWidth(0.95f).margin(80f).build();
        Toast toast = factory.create("hello", Toast.ToastDuration.LONG);
        assertTrue(toast.update(3f));
        assertFalse(toast.update(1f));
    }

    private int dialogs() {
        int n = 0;
        for (Actor a : stage.getActors()) if (a instanceof Dialog) n++;
        return n;
    }

    /** The text buttons under g, in the order they were added. */
    private static List<TextButton> buttons(Group g) {
        List<TextButton> found = new ArrayList<>();
        for (Actor a : g.getChildren()) {
            if (a instanceof TextButton) found.add((TextButton) a);
            else if (a instanceof Group) found.addAll(buttons((Group) a));
        }
        return found;
    }

    private static void click(Actor a) {
        for (EventListener l : a.getListeners()) if (l instanceof ClickListener) ((ClickListener) l).clicked(null, 0, 0);
    }
}
