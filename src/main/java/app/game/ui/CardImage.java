/*
 * Shows one image region, taken from the owner's game assets for a deck type and slot, as an actor
 * placed, sized and named at construction. It keeps the owner and slot, and its draw only defers
 * to Image.
 */
package app.game.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import app.cards.DeckType;

public class CardImage extends Image {

    final GameMode owner;
    final int slot;

    public CardImage(GameMode owner, DeckType deckType, int slot, float x, float y, float width, float height, String name) {
        super(owner.getGame().getAssets().getFontRegionFor(deckType, slot));
        this.owner = owner;
        this.slot = slot;
        setPosition(x, y);
        setSize(width, height);
        setName(name);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }

}
