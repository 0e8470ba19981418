/*
 * Shows the image region that the owner's game assets return for an index, as an actor placed,
 * sized and named at construction. It keeps the owner and index, and its draw only defers to
 * Image.
 */
package app.game.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class IconImage extends Image {

    final GameMode owner;
    final int index;

    public IconImage(GameMode owner, int index, float x, float y, float width, float height, String name) {
        super(owner.getGame().getAssets().getFontRegion(index));
        this.owner = owner;
        this.index = index;
        setPosition(x, y);
        setSize(width, height);
        setName(name);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }

}
