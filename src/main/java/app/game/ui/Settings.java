/*
 * Keeps user settings as public fields that start at hard-coded defaults. load() overwrites all of
 * those fields except showLabels from a Preferences store, falling back to the same defaults for
 * missing keys. Each setter or toggle changes one field, writes that field's key and flushes at
 * once, so callers need no separate save step. getLanguage and isLightBackground derive values
 * from the game's locale and from the background fields.
 */
package app.game.ui;

import app.cards.DeckType;
import app.game.core.ui.ColorCheck;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;

public class Settings {
    public DeckType deckType=DeckType.SPANISH40_SOL;
    public String language="";
    public String background="back01";
    public String reverseCard="reverso2";
    public boolean soundsEnabled = true;
    public float soundVolume = 1f;
    public boolean showPoints = true;
    public boolean showTime = true;
    public boolean showLabels = true;
    public int orientation = 0;
    public int menuSort = 1;
    public boolean gameMenuBack = true;
    public int fullscreen = 1;
    /**
     * A separate Color built from defaultColor. load and setCustomColor mutate it in place rather
     * than replacing it, so the shared default is never changed.
     */
    public Color customColor = new Color(defaultColor);
    public int fontSize=3;
    public int newMode=2;

    private final GameContext game;
    private final Preferences prefs;
    /**
     * Stored in preferences as an RGBA8888 int through Color.rgba8888, and read back with
     * Color.set(int).
     */
    private static final Color defaultColor=new Color(0x4200e9ff);

    public Settings(GameContext game, Preferences prefs) {
        this.game = game;
        this.prefs = prefs;
    }

    public final GameContext getGame() {
        return game;
    }

    /**
     * Ignores the language field. Locale "es" gives "es", and any other locale gives "en".
     */
    public String getLanguage() {
        String locale = game.getLocale();
        if (locale.equals("es")) {
            return "es";
        }
        if (locale.equals("en")) {
        }
        return "en";
    }

    /**
     * "back99" marks the custom-colour background. Its lightness then comes from customColor
     * instead of the fixed list.
     */
    public boolean isSpecialBackground() {
        return background.equals("back99");
    }

    /**
     * Outside the custom background, only the four names back03, back06, back07 and back08 count
     * as light.
     */
    public boolean isLightBackground() {
        if (isSpecialBackground()) {
            return ColorCheck.isLight(customColor);
        }
        return background.equals("back03") || background.equals("back06") || background.equals("back07") || background.equals("back08");
    }

    public void load() {
        // Default deck id is 6 when the game variant is 2 and 7 otherwise. It is used only when
        // config_deckType is not stored yet.
        int deckId = game.getVariant() == 2 ? 6 : 7;
        deckType = DeckType.fromId(prefs.getInteger("config_deckType", deckId));
        language = prefs.getString("config_langDefault", "");
        background = prefs.getString("config_backgroundName", "back01");
        reverseCard = prefs.getString("config_reverseCardName", "reverso2");
        soundsEnabled = prefs.getBoolean("config_sounds", true);
        soundVolume = prefs.getFloat("config_sounds_volume", 1f);
        showPoints = prefs.getBoolean("config_show_points", true);
        showTime = prefs.getBoolean("config_show_time", true);
        orientation = prefs.getInteger("config_orientation", 0);
        menuSort = prefs.getInteger("config_menu_sort", 1);
        gameMenuBack = prefs.getBoolean("config_gamemenu_back", true);
        fullscreen = prefs.getInteger("config_fullscreen",1);
        customColor.set(prefs.getInteger("config_colorbackCustom", Color.rgba8888(defaultColor)));
        fontSize=prefs.getInteger("config_fontSize",3);
        newMode=prefs.getInteger("config_gameNewMode",2);
    }

    /**
     * Setters store names and numbers unchecked. Each one writes only its own key before flushing.
     */
    public void setBackground(String backgroundName) {
        background = backgroundName;
        prefs.putString("config_backgroundName", background);
        prefs.flush();
    }

    public void setCustomColor(Color color) {
        customColor.set(color);
        prefs.putInteger("config_colorbackCustom", Color.rgba8888(customColor));
        prefs.flush();
    }

    /**
     * When fromKey yields null for an unknown key, neither the field nor the stored preference
     * changes.
     */
    public void setDeckType(String deck) {
        DeckType type = DeckType.fromKey(deck);
        if (type!=null) {
            deckType = type;
            prefs.putInteger("config_deckType", DeckType.toId(deckType));
            prefs.flush();
        }
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        prefs.putInteger("config_fontSize", fontSize);
        prefs.flush();
    }

    public void setNewMode(int newMode) {
        this.newMode = newMode;
        prefs.putInteger("config_gameNewMode", newMode);
        prefs.flush();
    }

    public void setLanguage(String lang) {
        language = lang;
        prefs.putString("config_langDefault", language);
        prefs.flush();
    }

    public void setOrientation(int orient) {
        orientation = orient;
        prefs.putInteger("config_orientation", orientation);
        prefs.flush();
    }

    public void setReverseCard(String reverse) {
        reverseCard = reverse;
        prefs.putString("config_reverseCardName", reverse);
        prefs.flush();
    }

    public void setSoundVolume(float value) {
        soundVolume = value;
        prefs.putFloat("config_sounds_volume", value);
        prefs.flush();
    }


    public void toggleFullscreen() {
        // Any value other than 1 becomes 1, so a stored 2 flips to 1 and not to 0.
        fullscreen=fullscreen==1 ? 0 : 1;
        // putInteger returns the Preferences object, which lets flush be chained.
        prefs.putInteger("config_fullscreen", fullscreen).flush();
    }

    public void toggleGameMenuBack() {
        gameMenuBack = !gameMenuBack;
        prefs.putBoolean("config_gamemenu_back", gameMenuBack);
        prefs.flush();
    }
    /**
     * Cycles 1 to 2 to 3 to 1. A value outside 1..3, such as a stored 0, is left as it is but
     * still written back.
     */
    public void cycleMenuSort() {
        if (menuSort==1) {
            menuSort=2;
        } else if (menuSort==2) {
            menuSort=3;
        } else if (menuSort==3) {
            menuSort=1;
        }
        prefs.putInteger("config_menu_sort", menuSort);
        prefs.flush();
    }

    /**
     * Both flags flip together, so if load gave them different values they stay different.
     */
    public void togglePointsAndTime() {
        showPoints = !showPoints;
        showTime = !showTime;
        prefs.putBoolean("config_show_points", showPoints);
        prefs.putBoolean("config_show_time", showTime);
        prefs.flush();
    }

    public void toggleSounds() {
        soundsEnabled = !soundsEnabled;
        prefs.putBoolean("config_sounds", soundsEnabled);
        prefs.flush();
    }
}
