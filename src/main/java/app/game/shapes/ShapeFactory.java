/*
 * Builds coloured rectangle images from one lazily created white 1x1 texture, tinting each Image
 * with its colour.
 */
package app.game.shapes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * Plain shapes as actors.
 */
public class ShapeFactory {
    private static Texture white;

    /** A filled rectangle in the given colour; all rectangles share one white pixel. */
    public static Image rect(Color color, float x, float y, float w, float h) {
        if (white == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(Color.WHITE);
            p.fill();
            white = new Texture(p);
            p.dispose();
        }
        // White multiplied by the tint gives exactly the requested colour. The texture is made on
        // the first call, so that call must happen on the render thread.
        Image img = new Image(white);
        img.setColor(color);
        img.setBounds(x, y, w, h);
        return img;
    }
}
