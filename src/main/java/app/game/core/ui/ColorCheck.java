/*
 * Classifies a colour as light or dark by weighted brightness, ignoring alpha. Pure green scores
 * 0.587 and counts as light; pure red scores 0.299 and counts as dark.
 */
package app.game.core.ui;

import com.badlogic.gdx.graphics.Color;

public class ColorCheck {
    /**
     * True when the colour takes dark text, as the fixed dark-text backgrounds do: its perceived
     * brightness (0.299 R + 0.587 G + 0.114 B) is at least one half.
     */
    public static boolean isLight(Color c) {
        return 0.299f * c.r + 0.587f * c.g + 0.114f * c.b >= 0.5f;
    }
}
