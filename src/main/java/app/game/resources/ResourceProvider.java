/*
 * Exposes the UI texture atlas and the SkinLoader that holds the layout units and main font.
 */
package app.game.resources;

import app.game.graphics.SkinLoader;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * The loaded assets as the shared UI classes see them.
 */
public interface ResourceProvider {
    TextureAtlas getUiAtlas();

    SkinLoader getSkinLoader();
}
