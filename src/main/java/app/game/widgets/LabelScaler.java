/*
 * Static helpers for sizing labels. fit shrinks a label's font scale to a width, apply wraps and
 * centres a label inside a table cell, and measure lays out text in a skin style's font to get its
 * size without an actor.
 */
package app.game.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;

/** Fits labels to a width and measures texts. */
public final class LabelScaler {
    private LabelScaler() {
    }

    /** Scales the label's font down until its text is at most maxWidth wide. */
    public static void fit(Label label, float maxWidth) {
        // Resetting to scale 1 first means the preferred width is measured at full size. For
        // example, 300-wide text with maxWidth 240 ends at scale 0.8.
        label.setFontScale(1f);
        float w = label.getPrefWidth();
        // A maxWidth of zero or less leaves the scale at 1.
        if (w > maxWidth && maxWidth > 0) {
            label.setFontScale(maxWidth / w);
        }
    }

    /** Wraps a dialog message in its cell, at most 80% of the screen wide. */
    public static void apply(Label label, Cell<?> cell) {
        float w = label.getPrefWidth();
        label.setWrap(true);
        label.setAlignment(Align.center);
        // The width is the unwrapped preferred width, read before wrapping is turned on, capped at
        // 80% of the screen width.
        cell.width(Math.min(w, Gdx.graphics.getWidth() * 0.8f));
    }

    /** Bounds of text set in the font of the label style. */
    public static Rectangle measure(Skin skin, String style, String text) {
        GlyphLayout layout = new GlyphLayout(skin.get(style, Label.LabelStyle.class).font, text);
        return new Rectangle(0, 0, layout.width, layout.height);
    }
}
