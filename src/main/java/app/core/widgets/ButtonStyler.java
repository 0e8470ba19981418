/*
 * Restyles skin text buttons in place. scale enlarges the label's font and applyStyle swaps in a
 * copied style with a tinted atlas background. Both end in pack, so the button's size always
 * follows its new content.
 */
package app.core.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Restyles text buttons made from the skin.
 */
public class ButtonStyler {
    public enum StyleKind {
        /** See-through dark background: the uiAtlas "shadow" region at partial alpha, darker pressed. */
        STYLE_TRANSPARENT
    }

    /** Scales the label's font (relative to its font's own scale) and resizes the button to fit. */
    public static void scale(TextButton b, float factor) {
        Label label = b.getLabel();
        // This multiplies the font's own scale, not the label's present font scale, so repeated
        // calls with the same factor give the same result.
        label.setFontScale(label.getStyle().font.getScaleX() * factor);
        b.pack();
    }

    public static void applyStyle(TextButton b, StyleKind kind, TextureAtlas atlas) {
        // The style is copied so that the skin's shared style, used by other buttons, is left
        // unchanged.
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(b.getStyle());
        TextureRegionDrawable bg = new TextureRegionDrawable(atlas.findRegion("shadow"));
        // Both states tint the same region white, so only alpha differs between them.
        style.up = bg.tint(new Color(1, 1, 1, 0.5f));
        style.down = bg.tint(new Color(1, 1, 1, 0.8f));
        // Cleared so that hover and checked fall back to the up drawable instead of the skin's.
        style.over = null;
        style.checked = null;
        b.setStyle(style);
        b.pack();
    }
}
