package app.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class CardImage2 extends Image {
    final GameContext game;

    /**
     * Uses a particle region, placed at px,py. Both width and height are taken from alpha.
     */
    CardImage2(GameContext game, int region, Color color, float alpha, float px, float py) {
        super(game.getAssets().getParticleRegion(region));
        this.game=game;
        setPosition(px, py);
        setSize(alpha, alpha);
        setColor(color);
    }

}
