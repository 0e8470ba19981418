/*
 * Loads and holds the game's shared graphics and sounds, and turns deck types, cards, indices and
 * language codes into texture regions from those atlases. loadAtlases must run first: it builds
 * every fixed atlas, the skin and the sounds, and reports each loading step to the game context.
 * The card atlas is built lazily on the first card lookup and rebuilt only when the deck code
 * changes. The background texture is likewise replaced on each loadBackground call, with the
 * previous one disposed. Lookups that find no region fall back to the shadow region or the English
 * flag, depending on the getter.
 */
package app.game.ui;

import app.cards.Card;
import app.cards.DeckType;
import app.game.resources.ResourceProvider;
import app.game.graphics.SkinLoader;
import app.util.StringUtils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Assets implements ResourceProvider {
    public TextureAtlas backsAtlas;
    public TextureAtlas reverseAtlas;
    public TextureAtlas cardAtlas;
    public TextureAtlas decksAtlas;
    public TextureAtlas uiAtlas;

    public TextureAtlas langAtlas;
    public TextureAtlas fontAtlas;
    public TextureAtlas particleAtlas;
    public TextureAtlas gamesAtlas;
    public TextureAtlas appAtlas;

    /**
     * Set by loadBackground, either to a region of backsAtlas or to a region covering the whole
     * background texture; null until the first call.
     */
    public TextureRegion backRegion;
    public SkinLoader skinLoader;

    /**
     * Deck code of the atlas now in cardAtlas; loadCardAtlas compares against it to decide whether
     * a rebuild is needed.
     */
    public String loadedCardSet = "";

    public Sound applauseSound;
    public Sound bellSound;
    public Sound changeSound;
    public Sound chatSound;
    public Sound tickSound;
    public Sound tick2Sound;

    public Sound clickSound;

    public Sound[] throwSounds;
    public Sound[] cardSounds;

    /**
     * Owned by this class: loadBackground disposes it before loading the next background, so at
     * most one background texture is alive at a time.
     */
    private Texture backTexture;
    private final GameContext game;
    /**
     * Taken from uiAtlas at the end of the atlas loading; used as the fallback image for a null
     * card or a missing card region.
     */
    public TextureRegion shadowRegion;

    /**
     * Last deck type passed to loadCardAtlas; getCardRegion compares by identity and triggers a
     * load whenever the requested type differs, including the first call when this is null.
     */
    public DeckType loadedDeckType = null;

    public Assets(GameContext game) {
        this.game=game;
    }

    /**
     * Returns null until loadAtlases has run, so card lookups before that can yield null.
     */
    private TextureRegion getShadowRegion() {
        return shadowRegion;
    }

    private Sound loadSound(String filename) {
        return Gdx.audio.newSound(Gdx.files.internal(filename));
    }

    private Texture loadTexture(String filename) {
        return new Texture(Gdx.files.internal(filename));
    }

    @Override
    public TextureAtlas getUiAtlas() {
        return uiAtlas;
    }

    @Override
    public SkinLoader getSkinLoader() { return skinLoader; }

    public TextureRegion getReverseRegion(String reverseType) {
        return reverseAtlas.findRegion(reverseType);
    }

    /**
     * Builds a region name from the deck family and the card's suit and rank, loading the matching
     * card atlas on demand; special cards all map to number 99.
     */
    public TextureRegion getCardRegion(DeckType deckType, Card card) {
        if (card == null) {
            return getShadowRegion();
        }

        // A change of deck type always goes through loadCardAtlas, which rebuilds the atlas only
        // if the deck code differs as well.
        if (deckType != this.loadedDeckType) {
            loadCardAtlas(deckType);
        }

        String cardName = "";
        int idx;
        if (deckType == DeckType.SPANISH40 || deckType == DeckType.SPANISH48 || deckType == DeckType.SPANISH40_SOL || deckType == DeckType.SPANISH48_SOL) {
            // Spanish decks number 12 cards per suit: suit 2, rank 3 gives (2-1)*12+3 = 15, so the
            // name is "s15"; the older style uses the "a" prefix with the same numbering.
            idx = (card.suit - 1) * 12 + card.rank;
            cardName = StringUtils.formatInt("s%02d", card.isSpecial() ? 99 : idx);
        } else if (deckType == DeckType.SPANISH40_OLD || deckType == DeckType.SPANISH48_OLD) {
            idx = (card.suit - 1) * 12 + card.rank;
            cardName = StringUtils.formatInt("a%02d", (card.isSpecial() ? 99 : idx));
        } else if (deckType.isPokerDeck()) {
            // Poker decks use 13 per suit: suit 4, rank 13 gives 3*13+13 = 52, so the name is
            // "p52".
            idx = (card.suit - 1) * 13 + card.rank;
            cardName = StringUtils.formatInt("p%02d", (card.isSpecial() ? 99 : idx));
        }

        TextureRegion region = cardAtlas.findRegion(cardName);
        // A name missing from the atlas falls back to the shadow so callers always get something
        // drawable once loadAtlases has run.
        if (region == null) return getShadowRegion(); else return region;
    }


    public TextureRegion getDeckRegion(DeckType deckType) {
        String key = DeckType.toKey(deckType);
        return decksAtlas.findRegion(key);
    }

    /**
     * Index 0 selects "fontClear"; any other index n selects "fontNum" followed by n, e.g. 3 gives
     * "fontNum3".
     */
    public TextureRegion getFontRegion(int index) {
        String name = (index == 0 ? "fontClear" : "fontNum" + index);
        return fontAtlas.findRegion(name);
    }

    /**
     * Negative indices -1, -2 and -3 pick fixed symbols; 0 picks the ace glyph for the deck
     * family; any positive n appends n to a family prefix, e.g. 5 on a poker deck gives "fontKp5"
     * and on a Spanish deck "font12s5".
     */
    public TextureRegion getFontRegionFor(DeckType deckType, int index) {
        String name;

        if (index == -1) {
            name = "fontShuffle";
        } else if (index == -2) {
            name = "fontDown";
        } else if (index == -3) {
            name = "fontClear";
        } else if (index == 0) {
            name = deckType.isPokerDeck() ? "fontA" : "font1";
        } else  {
            name = (deckType.isPokerDeck() ? "fontKp" : "font12s");
            name += index;
        }
        return fontAtlas.findRegion(name);
    }


    /**
     * A blank code and a code with no region both resolve to the "en" region.
     */
    public TextureRegion getLangRegion(String lang) {
        String key = StringUtils.isBlank(lang) ? "en" : lang;
        TextureRegion region = langAtlas.findRegion(key);
        if (region == null) return langAtlas.findRegion("en"); else return region;
    }

    /**
     * Shape 0 gives the circle; every other value gives the star.
     */
    public TextureRegion getParticleRegion(int shape) {
        String name = shape == 0 ? "particlecircle" :
                "particlestar";
        return particleAtlas.findRegion(name);
    }


    /**
     * Must be called once before any getter or sound field is used; it makes eleven
     * reportLoadingStep calls, one before each heavy stage, so a progress display can count them.
     */
    public void loadAtlases() {
        // Create the atlases defined in the assets/images folder
        
        game.reportLoadingStep();
        backsAtlas   = new TextureAtlas(Gdx.files.internal("images/backs.atlas"));
        
        game.reportLoadingStep();
        reverseAtlas = new TextureAtlas(Gdx.files.internal("images/rev.atlas"));
        
        game.reportLoadingStep();
        // The deck-picker and games atlases take their file name from the game's pack suffix, so
        // different packs load different images for them.
        decksAtlas = new TextureAtlas(Gdx.files.internal("images/decks"+game.getPackSuffix()+".atlas"));

        game.reportLoadingStep();
        uiAtlas    = new TextureAtlas(Gdx.files.internal("images/uicontrols.atlas"));

        game.reportLoadingStep();
        langAtlas  = new TextureAtlas(Gdx.files.internal("images/langs.atlas"));

        game.reportLoadingStep();
        fontAtlas = new TextureAtlas(Gdx.files.internal("images/fountains.atlas"));
        
        game.reportLoadingStep();
        particleAtlas = new TextureAtlas(Gdx.files.internal("images/particles.atlas"));

        game.reportLoadingStep();
        gamesAtlas = new TextureAtlas(Gdx.files.internal("images/games"+game.getPackSuffix()+".atlas"));
        
        game.reportLoadingStep();
        appAtlas = new TextureAtlas(Gdx.files.internal("images/quarzoapps.atlas"));
        
        // Must follow the uiAtlas load, since the shadow region is read from it.
        shadowRegion = uiAtlas.findRegion("shadow");
        
        game.reportLoadingStep();
        // The skin is loaded after all atlases; SkinLoader.load receives the game context and may
        // read these atlases through it.
        skinLoader = new SkinLoader();
        skinLoader.load(game);

        game.reportLoadingStep();

        // Four variants of each card and throw sound, filled from card01..card04 and
        // throw01..throw04.
        cardSounds = new Sound[4];
        throwSounds = new Sound[4];

        applauseSound = loadSound("sounds/applause.wav");
        bellSound = loadSound("sounds/bell.wav");
        cardSounds[0] = loadSound("sounds/card01.wav");
        cardSounds[1] = loadSound("sounds/card02.wav");
        cardSounds[2] = loadSound("sounds/card03.wav");
        cardSounds[3] = loadSound("sounds/card04.wav");
        changeSound = loadSound("sounds/change01.wav");
        chatSound = loadSound("sounds/chat.wav");
        throwSounds[0] = loadSound("sounds/throw01.wav");
        throwSounds[1] = loadSound("sounds/throw02.wav");
        throwSounds[2] = loadSound("sounds/throw03.wav");
        throwSounds[3] = loadSound("sounds/throw04.wav");
        tickSound = loadSound("sounds/tick.wav");
        clickSound = loadSound("sounds/click.wav");
        tick2Sound = loadSound("sounds/tick2.wav");
    }

    public void loadBackground(String backId) {
        // "back99" keeps the picker texture loaded but draws its region from backsAtlas. Every
        // other id is read as images/<id>.jpg and drawn whole with linear filtering. The texture
        // of the previous background is released.
        if (backTexture != null) {
            backTexture.dispose();
        }
        // backId must be non-null, since equals is called on it.
        if (backId.equals("back99")) {
            backTexture = loadTexture("images/colorpicker.png");
            backRegion = backsAtlas.findRegion("back99");
        } else {
            backTexture = loadTexture("images/" + backId + ".jpg");
            backTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            backRegion = new TextureRegion(backTexture);
        }
    }

    /**
     * The deck type is recorded on every call. The atlas is rebuilt only when the deck code changes,
     * so deck types that share a code reuse the loaded atlas; the replaced atlas is released.
     */
    public void loadCardAtlas(DeckType deckType) {
        // Recorded even when the atlas is kept, so getCardRegion stops calling this method for the
        // same deck type.
        this.loadedDeckType = deckType;
        var deckCode = DeckType.toCode(deckType);
        if (!deckCode.equals(loadedCardSet)) {
            loadedCardSet = deckCode;
            if (cardAtlas != null) {
                cardAtlas.dispose();
            }
            cardAtlas = new TextureAtlas(Gdx.files.internal("images/" + deckCode + ".atlas"));
        }
    }

}
