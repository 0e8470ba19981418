/*
 * Static helpers that read the safe-area insets from Gdx.graphics, so layouts can stay clear of
 * screen cut-outs. The private constructor means no instances are made.
 */
package app.game.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

/** Screen-edge space kept clear of the layout, and the keys the screens do not handle. */
public final class InputRouter {
    private InputRouter() {
    }

    /** Keys other than Back/Escape; no screen takes them, so they are left to other listeners. */
    public static void dispatch(InputEvent event) {
    }

    /** Height reserved at the top (status bar, notch). */
    public static float topInset() {
        return Gdx.graphics.getSafeInsetTop();
    }

    /** Width reserved at the left and right together. */
    public static float sideInset() {
        // The two sides are summed; 30 on each side gives 60.
        return Gdx.graphics.getSafeInsetLeft() + Gdx.graphics.getSafeInsetRight();
    }
}
