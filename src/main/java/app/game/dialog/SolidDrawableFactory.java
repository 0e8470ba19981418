/*
 * Creates and caches one solid-colour drawable per RGBA8888 value, so repeated requests for a
 * colour share a single 1x1 texture.
 */
package app.game.dialog;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.IntMap;

/** Solid-colour drawables from RGBA8888 values, one 1x1 texture per colour. */
public class SolidDrawableFactory {
    private final IntMap<SpriteDrawable> drawables = new IntMap<>();

    public SpriteDrawable create(int rgba8888) {
        // A cache hit returns the same instance, so changing one drawable's size or tint affects
        // every user of that colour.
        SpriteDrawable d = drawables.get(rgba8888);
        if (d == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(new Color(rgba8888));
            p.fill();
            d = new SpriteDrawable(new Sprite(new Texture(p)));
            p.dispose();
            drawables.put(rgba8888, d);
        }
        return d;
    }
}
