/*
 * A square image actor for one particle: the shape picks its region from the context's assets, and
 * the colour tints it. The constructor is package-private, so only code in app.game.ui can create
 * one.
 */
package app.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class ParticleImage extends Image {
    final GameContext game;

    /**
     * Uses the particle region for shape, placed at x,y. Both width and height are size.
     */
    ParticleImage(GameContext game, int shape, Color color, float size, float x, float y) {
        super(game.getAssets().getParticleRegion(shape));
        this.game=game;
        setPosition(x, y);
        setSize(size, size);
        setColor(color);
    }

}
