/*
 * Declares the app services that shared UI code reads: the controller host, localized strings and
 * language, font size step, loaded resources, preferences and skin.
 */
package app.game.core.base;

import app.game.GameController;
import app.game.resources.ResourceProvider;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/**
 * What the shared UI classes need from the running app: host, strings, preferences, skin and assets.
 */
public interface AppContext {
    GameController getHost();

    String getLocale();

    String getString(String id);

    String getLanguageCode();

    int getFontSize();

    ResourceProvider getResources();

    Preferences getPreferences();

    Skin getSkin();
}
