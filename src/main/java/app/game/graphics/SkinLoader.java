/*
 * Derives layout units and one font scale from the screen size and the user's font size step, then
 * applies that scale to every skin font. load must run before bind, or the scale is still zero.
 * bind multiplies the current scales, so each skin should be bound only once.
 */
package app.game.graphics;

import app.game.core.base.AppContext;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/**
 * Works out the UI unit sizes from the screen (load, before the skin exists) and sizes the skin's
 * fonts to them (bind, once the skin has been made).
 */
public class SkinLoader {
    /** UI units: 20 x 30 on a 480 x 800 screen; a line of text is about cardHeight high. */
    public float cardWidth, cardHeight, margin;
    /**
     * The main font, the one behind the "label_outline" style (toasts, the win banner, and the base
     * font scale the label pulses go back to). Set by bind.
     */
    public BitmapFont font;
    private float scale;

    public void load(AppContext ctx) {
        // A 480 x 800 screen gives unit 20, cardWidth 20, cardHeight 30 and margin 20. With the
        // default font size 3 the scale is 30 / 24 x 1.0 = 1.25; size 5 gives 1.5.
        float unit = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 24f;
        cardWidth = Math.round(unit);
        cardHeight = Math.round(unit * 1.5f);
        margin = cardWidth;
        // The skin's font sizes are for a 480-wide screen at 1.25; each font size step above or
        // below the default 3 adds or takes 10%.
        scale = cardHeight / 24f * (0.7f + 0.1f * ctx.getFontSize());
    }

    /**
     * Scales every font of ctx's skin by the same factor (keeping their sizes relative to each
     * other), with colour markup on, as labels use [#RRGGBB] tags.
     */
    public void bind(AppContext ctx) {
        Skin skin = ctx.getSkin();
        for (BitmapFont f : skin.getAll(BitmapFont.class).values()) {
            f.getData().markupEnabled = true;
            f.getData().setScale(f.getScaleX() * scale, f.getScaleY() * scale);
            // Scaled glyphs are drawn at fractional coordinates instead of being snapped to whole
            // pixels.
            f.setUseIntegerPositions(false);
        }
        // Taken after scaling, so this is the font already resized.
        font = skin.get("label_outline", Label.LabelStyle.class).font;
    }
}
