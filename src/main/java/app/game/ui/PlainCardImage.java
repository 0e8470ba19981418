/*
 * Shows the image region that the owner's game assets return for a deck type, always at slot 0, as
 * an actor placed, sized and named at construction. It keeps the owner, and its draw only defers
 * to Image.
 */
package app.game.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import app.cards.DeckType;

public class PlainCardImage extends Image {

    final GameMode owner;

    public PlainCardImage(GameMode owner, DeckType deckType, float x, float y, float width, float height, String name) {
        super(owner.getGame().getAssets().getFontRegionFor(deckType, 0));
        this.owner = owner;
        setPosition(x, y);
        setSize(width, height);
        setName(name);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }

}
