/*
 * Builds AndroidLauncher under Robolectric through its whole create cycle and checks the wiring:
 * the application class, the splash bar's maximum of 18 loading steps taken from the config, and
 * that the game made is a SolitaireGame whose listener is the very controller the launcher keeps.
 */
package com.lorvera.solitairepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.game.ui.GameApp;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @Test
    public void startsWithSplashAndMakesTheGameWithTheHost() {
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AppGlobal);
        ProgressBar bar = launcher.findViewById(R.id.progressBar1);
        assertEquals(18, bar.getMax());
        assertTrue(launcher.getGame() instanceof SolitaireGame);
        assertSame(launcher.getController(), ((GameApp) launcher.getGame()).listener);
    }
}
