/*
 * Runs the prefs start-up bookkeeping and a toast against a real game context that is started once
 * on the test rig. Each test first empties the context's preferences, so launch counts start from
 * zero.
 */
package app.game.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;

import app.game.GameController;
import app.game.core.ui.Toast;
import app.game.prefs.Prefs;
import app.game.ui.GameContext;
import app.testing.GdxTestRig;

/** Launch count and install id, and the toast's life. */
public class ServicesTest {
    static GameContext ctx;
    Preferences p;

    @BeforeClass
    public static void start() {
        GdxTestRig.start();
        ctx = new GameContext("servicestest");
        ctx.start(new GameController());
    }

    @Before
    public void clean() {
        // Flushing after the clear writes the empty state, so nothing from an earlier test
        // survives.
        p = ctx.getPreferences();
        p.clear();
        p.flush();
    }

    @Test
    public void initCountsLaunchesAndKeepsTheId() {
        Prefs.init(p);
        String id = Prefs.readId(p);
        Prefs.init(p);
        Prefs.init(p);
        // Three init calls give a count of 3, read from the store named after the context with
        // _prefs rather than through p.
        assertEquals(3, Prefs.getLaunchCount(Gdx.app.getPreferences("servicestest_prefs")));
        assertFalse(id.isEmpty());
        assertEquals(id, Prefs.readId(p));
    }

    @Test
    public void toastDrawsUntilItsTimeIsOver() {
        Toast.ToastFactory factory = new Toast.ToastFactory.Builder().font(ctx.getAssets().skinLoader.font)
                .backgroundColor(Color.DARK_GRAY).fadeDuration(1.2f).textColor(Color.YELLOW)
                .positionY(100).maxTextRelativeWidth(0.95f).margin(80f).build();
        Toast toast = factory.create("hello", Toast.ToastDuration.LONG);
        // update returns whether the toast still shows: a LONG toast lasts past 3 seconds but not
        // past 4.
        assertTrue(toast.update(3f));
        assertFalse(toast.update(1f));
    }
}
