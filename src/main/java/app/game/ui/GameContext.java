/*
 * Holds the state that screens and dialogs share: preferences, settings, asset atlases, the UI
 * skin, the strings bundle, a random source and the attached GameController. start() builds all of
 * it in a fixed order (prefs, settings, atlases, card back, skin, bundle, random) and reports each
 * stage to the controller through reportLoadingStep and reportLoadingDone. Events go the other way
 * through sendEvent and trigger, which pass ids to the controller's evaluate and return 0 when no
 * controller is attached. A language change goes through setLanguage, which updates settings and
 * rebuilds the bundle from the same strings file, so getString and readStrings follow the new
 * locale.
 */
package app.game.ui;

import app.util.StringUtils;
import app.game.GameController;
import app.game.core.base.AppContext;
import app.game.prefs.Prefs;
import app.game.resources.ResourceProvider;
import app.game.core.base.deals.DealRepository;
import app.game.graphics.SkinLoader;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.I18NBundle;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Application context holding settings, assets, skin and strings. Most getters return null until
 * start() has run.
 */
public class GameContext implements AppContext {

    /**
     * These are placeholders until loadAssets copies the real sizes from the skin loader.
     */
    public float cardWidth = 20;
    public float cardHeight = 20;

    /**
     * loadAssets overwrites this with the skin loader's margin, and dialogs and screens pad with
     * multiples of it.
     */
    public float margin = 20;
    public boolean premium = false;
    /**
     * Set in start() from the running application type.
     */
    public boolean isIos = false;

    public int mode = 1;

    /**
     * Both are fixed in the constructor. variant is always 1 or 2, and getPackSuffix reads it.
     */
    private final String gameName;
    private final int variant;

    private Preferences prefs = null;
    private Assets assets = null;
    private Skin uiSkin = null;
    private I18NBundle bundle = null;

    private Settings settings = null;
    private GameController host = null;
    private Random random = null;

    private DealRepository dealRepository = null;

    private TextureRegion cardBackRegion;
    /**
     * Created along with the other field initialisers, before start() runs, and given this
     * context. It stays the same instance for the life of the context.
     */
    private DealPicker dealPicker = new DealPicker(this);
    /**
     * Set in start() and reused by every loadBundle call, so setLanguage works only after start().
     */
    private FileHandle stringsFile = null;

    public GameContext(String gameName) {
        this.gameName = gameName;
        // Variant 1 only for "solitarios"; every other name gets 2. Variant 2 selects the
        // "_solpack" suffix and default deck id 6 in Settings.load.
        variant = (gameName.equals("solitarios")) ? 1 : 2;
    }

    /**
     * Builds the UI skin from the internal JSON plus the UI atlas, binds the skin loader to this
     * context, and then copies the loader's sizes. The sizes are read after bind(this), so
     * anything bind sets on the loader is included.
     */
    private void loadAssets() {
        uiSkin = new Skin(Gdx.files.internal("images/uiskin.json"));
        // Needs the atlases loaded, which start() does before calling this.
        uiSkin.addRegions(assets.uiAtlas);
        assets.skinLoader.bind(this);
        SkinLoader loader = assets.skinLoader;
        cardWidth = loader.cardWidth;
        cardHeight = loader.cardHeight;
        margin = loader.margin;
    }

    /**
     * start() calls this once at its end. With no controller, nothing is sent.
     */
    public void reportLoadingDone() {
        if (host != null) {
            host.notifyStart();
        }
    }

    /**
     * start() calls this seven times. The first call goes out before the new controller is
     * attached, so a newly attached controller receives six ticks.
     */
    public void reportLoadingStep() {
        if (host != null) {
            host.notifyTick();
        }
    }

    /**
     * Stores the value in settings, then sends event 11 with the number as text; for example,
     * orientation 2 sends "2". The controller's reply is dropped.
     */
    public void setOrientation(int orientation) {
        settings.setOrientation(orientation);
        sendEvent(11, orientation+"");
    }

    /**
     * Re-reads the back region for the current settings.reverseCard. Outside start(), this is the
     * only place cardBackRegion changes, so call it after that setting changes.
     */
    public void reloadCardBack() {
        cardBackRegion = assets.getReverseRegion(settings.reverseCard);
    }

    /**
     * Ids 1 to 8 map to sounds; any other id plays nothing. Ids 1 and 2 pick a random variant, so
     * random must already be set by start().
     */
    public void playSound(int soundId) {
        // Sounds are checked before the id, so a disabled sound returns even for an unknown id.
        if (!settings.soundsEnabled) {
            return;
        }
        Sound sound=null;
        if (soundId == 1) {
            sound=assets.cardSounds[random.nextInt(assets.cardSounds.length)];
        } else if (soundId == 2) {
            sound=assets.throwSounds[random.nextInt(assets.throwSounds.length)];
        } else if (soundId == 3) {
            sound=assets.tickSound;
        } else if (soundId == 4) {
            sound=assets.applauseSound;
        } else if (soundId == 5) {
            sound=assets.chatSound;
        } else if (soundId == 6) {
            sound=assets.changeSound;
        } else if (soundId == 7) {
            sound=assets.tick2Sound;
        } else if (soundId == 8) {
            sound=assets.clickSound;
        } else {
            sound=null;
        }
        // The volume is read from settings on every play, so a volume change applies to the next
        // sound.
        if (sound!=null) {
             sound.play(settings.soundVolume);
        }
    }

    @Override
    public GameController getHost() {
        return host;
    }


    /**
     * Reports the locale of the loaded bundle rather than settings.language. The root locale used
     * for "en" prints as blank, so readStrings and readHelp then pick the unsuffixed files.
     */
    @Override
    public String getLocale() {
        return bundle.getLocale().toString();
    }

    /**
     * A missing key returns "@"+id instead of throwing, so untranslated strings show up on screen.
     */
    @Override
    public String getString(String id) {
        try {
            return bundle.get(id);
        } catch (Exception e) {
            return "@" + id;
        }
    }

    /**
     * Comes from settings, while getLocale comes from the bundle.
     */
    @Override
    public String getLanguageCode() {
        return settings.getLanguage();
    }

    @Override
    public int getFontSize() {
        return settings.fontSize;
    }

    @Override
    public ResourceProvider getResources() {
        return assets;
    }

    @Override
    public Preferences getPreferences() {
        return prefs;
    }

    @Override
    public final Skin getSkin() {
        return uiSkin;
    }

    /**
     * Sends the event with a null parameter and returns the controller's result, or 0 when no
     * controller is attached.
     */
    public int trigger(int id) {
        return sendEvent(id, null);
    }

    /**
     * Returns 0 when no controller is attached.
     */
    public int sendEvent(int id, String param) {
        if (host == null) {
            return 0;
        }
        return host.evaluate(id, param);
    }


    /**
     * HelpTextDialog appends this to string keys, so variant 2 reads "NAME_solpack" where variant
     * 1 reads "NAME".
     */
    public final String getPackSuffix() {
        if (variant != 2) {
            return "";
        }
        return "_solpack";
    }

    public int getVariant() {
        return variant;
    }

    public final String getGameName() {
        return gameName;
    }

    public final Assets getAssets() {
        return assets;
    }

    public TextureRegion getCardBackRegion() {
        return cardBackRegion;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * A missing file for the locale returns an empty string, and no other file is tried.
     */
    public String readStrings(String name) {
        String lang = getLocale();
        // For example, locale "es" gives "languages/game_<name>_es.txt". A blank locale drops the
        // suffix entirely.
        String fullpath = "languages/game_" + name + (!StringUtils.isBlank(lang) ? "_" + lang : "") + ".txt";
        FileHandle handle = Gdx.files.internal(fullpath);
        if (handle.exists()) {
            return handle.readString("UTF-8");
        }
        return "";
    }

    /**
     * Uses the same lookup as readStrings on the "languages/help" base; for example, locale "es"
     * reads "languages/help_es.txt".
     */
    public String readHelp() {
        String lang = getLocale();
        String fullpath = "languages/help" + (!StringUtils.isBlank(lang) ? "_" + lang : "") + ".txt";
        FileHandle handle = Gdx.files.internal(fullpath);
        if (handle.exists()) {
            return handle.readString("UTF-8");
        }
        return "";
    }

    /**
     * Returns false without a controller; otherwise returns the controller's isFinished.
     */
    public boolean isHostReady() {
        if (host == null) {
            return false;
        }
        return host.isFinished();
    }

    /**
     * The shared repository is initialised only once, using the version string, language and an id
     * read from preferences, so prefs and bundle must be loaded first.
     */
    public DealRepository getDealRepository() {
        // The field is reassigned from the shared instance on every call.
        dealRepository = DealRepository.getInstance();
        if (!dealRepository.isInitialized()) {
            dealRepository.init("sol", getString("VERSION_CODE"), this.getLanguageCode(), Prefs.readId(this.getPreferences()));
        }
        return dealRepository;
    }

    public final Random getRandom() {
        return random;
    }

    public DealPicker getDealPicker() {
        return dealPicker;
    }

    /**
     * Asks the controller to load the single item id "prem01". With no controller, nothing
     * happens.
     */
    public void unlockPremium() {
        if (host != null) {
            ArrayList<String> itemIds = new ArrayList<String>();
            itemIds.add("prem01");
            host.loadNames(itemIds);
        }
    }

    /**
     * settings and stringsFile must already be set, which start() does.
     */
    public void setLanguage(String name) {
        settings.setLanguage(name);
        loadBundle();
    }

    /**
     * A blank language uses the default locale. "en" maps to the root locale, so the base strings
     * file is used; any other code picks its own locale.
     */
    public void loadBundle() {
        if (StringUtils.isBlank(settings.language)) {
            bundle = I18NBundle.createBundle(stringsFile);
        } else {
            if (settings.language.equals("en")) {
                bundle = I18NBundle.createBundle(stringsFile, new Locale(""));
            } else {
                bundle = I18NBundle.createBundle(stringsFile, new Locale(settings.language));
            }
        }
    }

    public void start(GameController controller) {
        // This first call reaches the previous controller, if any, because host is replaced on the
        // next line.
        reportLoadingStep();
        host=controller;
        // premium mirrors the controller's muted flag and is false when there is no controller.
        premium=(controller!=null) ? controller.muted : false;
        // Checked once here. A platform change later would not update the flag.
        isIos = Gdx.app.getType() == Application.ApplicationType.iOS;
        reportLoadingStep();

        // The preferences name is the game name plus "_prefs"; for example, "solitarios" gives
        // "solitarios_prefs".
        prefs = Gdx.app.getPreferences(gameName + "_prefs");
        reportLoadingStep();

        // Order matters. Settings need prefs; assets need settings for deck, background and card
        // back; loadAssets needs the atlases; the bundle needs stringsFile.
        settings = new Settings(this, prefs);
        settings.load();
        reportLoadingStep();
        assets = new Assets(this);
        assets.loadAtlases();

        assets.loadCardAtlas(settings.deckType);
        assets.loadBackground(settings.background);
        reportLoadingStep();
        cardBackRegion = assets.getReverseRegion(settings.reverseCard);
        reportLoadingStep();

        loadAssets();

        reportLoadingStep();
        stringsFile = Gdx.files.internal("languages/strings");
        loadBundle();
        // random is created last, so playSound for ids 1 and 2, and every getRandom caller, needs
        // start() to have finished.
        random = new Random();
        reportLoadingDone();
    }

}
