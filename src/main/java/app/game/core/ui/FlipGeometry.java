/*
 * Computes the quad for a card seen mid-flip by narrowing its width with the cosine of the angle,
 * while height and texture coordinates stay fixed.
 */
package app.game.core.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * Card-flip geometry for DraggableCard.
 */
public class FlipGeometry {
    /**
     * Fills v (20 floats, SpriteBatch order: bottom-left, top-left, top-right, bottom-right; each x,
     * y, colour, u, v) with region r drawn as a card turned by angleDeg about its vertical centre
     * line: full size at 0 and 180 (never mirrored), edge-on at 90.
     */
    public static void buildVertices(float[] v, TextureRegion r, float x, float y, float w, float h, float angleDeg) {
        // For w 100 at 60 degrees, cos is 0.5, so half is 25 and the quad spans x+25 to x+75.
        // Taking the absolute value keeps 180 degrees at full width.
        float half = w / 2 * Math.abs(MathUtils.cosDeg(angleDeg));
        float x1 = x + w / 2 - half, x2 = x + w / 2 + half, y2 = y + h;
        float c = Color.WHITE_FLOAT_BITS;
        // Bottom corners take V2 and top corners take V, since a TextureRegion's v runs downward
        // from its top. The u values are never swapped, so the image is never mirrored.
        corner(v, 0, x1, y, c, r.getU(), r.getV2());
        corner(v, 5, x1, y2, c, r.getU(), r.getV());
        corner(v, 10, x2, y2, c, r.getU2(), r.getV());
        corner(v, 15, x2, y, c, r.getU2(), r.getV2());
    }

    private static void corner(float[] v, int i, float x, float y, float c, float u, float uv) {
        v[i] = x;
        v[i + 1] = y;
        v[i + 2] = c;
        v[i + 3] = u;
        v[i + 4] = uv;
    }
}
