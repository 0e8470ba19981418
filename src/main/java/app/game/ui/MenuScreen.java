/*
 * Builds the main menu screen: a grid of game tiles inside a scroll pane, an optional in-house ad,
 * and settings, sort and close buttons, all drawn over a background image or a plain clear color.
 * rebuildUi is the single path that rebuilds everything: it disposes the textures made for the
 * last layout, replaces the stage, stacks buildBackground under buildLayout, and then re-tints the
 * chrome by actor name. The settings dialog, the sort button and resize all call rebuildUi again.
 * refreshBackground updates only the background image and tints, without rebuilding. render clears
 * the screen with backgroundColor before drawing the stage.
 */
package app.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import app.game.AppLog;
import app.game.core.base.AppContext;
import app.game.core.services.RatingDialog;
import app.game.prefs.Prefs;
import app.game.support.color.ColorPicker;
import app.game.dialog.DialogListener;
import app.game.widgets.InputRouter;
import app.game.widgets.LabelScaler;
import app.util.HouseAds;
import app.util.Logs;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class MenuScreen extends BaseScreen {

    /**
     * Clear color used by render; it is taken from the settings' custom color when the screen is
     * constructed.
     */
    public Color backgroundColor;
    /** Textures made from pixmaps for the tiles on the stage; released when rebuildUi replaces them. */
    private final List<Texture> tileTextures = new ArrayList<>();

    public MenuScreen(GameApp host) {
        super(host, GameApp.SCREEN_MENU, 0);

        // This stores the settings' own Color reference rather than a copy.
        backgroundColor = host.gameData.getSettings().customColor;
        // Input is routed to the stage right away; rebuildUi sets it again because recreateStage
        // replaces the stage.
        Gdx.input.setInputProcessor(stage);

        // *** SEND SETTING EVENTS ***
        if (System.currentTimeMillis() % 20 == 0) {
            Settings s = getContext().getSettings();
            host.sendEventWith(6, getContext().getGameName() + "_deck|" + s.deckType.getKey());
            host.sendEventWith(6, getContext().getGameName() + "_back|" + s.background);
            host.sendEventWith(6, getContext().getGameName() + "_reverse|" + s.reverseCard);
            host.sendEventWith(6, getContext().getGameName() + "_sound|" + (s.soundsEnabled ? "1": "0"));
            host.sendEventWith(6, getContext().getGameName() + "_showpoints|" + (s.showPoints ? "1": "0"));
            host.sendEventWith(6, getContext().getGameName() + "_orientation|" + s.orientation);
            host.sendEventWith(6, getContext().getGameName() + "_fontsize|" + s.fontSize);
        }
    }

    /** The pixmap is disposed once its texture is made. */
    private Texture tileTexture(Pixmap pixmap) {
        // The texture keeps its own copy of the pixels, so the pixmap can be freed at once. The
        // texture is tracked in tileTextures so the next rebuildUi can dispose it.
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        tileTextures.add(texture);
        return texture;
    }

    /**
     * Places a small yellow "Ad" (or Spanish "ANUNCIO") marker next to the ad tile. In landscape
     * it is pinned top-right at adTable.x + tableWidth. In portrait it sits bottom-left at offsets
     * based on adHeight: a 24-pixel label gives adHeight 8, so x = adTable.x + 24 and y = 16.
     */
    private static void addAdLabel(AppContext context, Stage stage, Table table, Table adTable, float tableWidth) {
        boolean es = context.getLanguageCode().equals("es");
        String label = es ? "ANUNCIO": "Ad";
        Label adLabel = new Label(label, context.getSkin(), "label_tiny");
        // A third of the unscaled label height, with a floor of 2, is used as the unit for the
        // portrait offsets.
        float adHeight = Math.max(2, adLabel.getHeight() / 3);
        if (es) {
            adLabel.setFontScale(es ? 0.65f: 0.85f);
        }
        adLabel.pack();
        adLabel.setColor(Color.YELLOW);
        if (stage.getWidth() > stage.getHeight()) {
            // The table is packed first so that getHeight reflects its content before the label is
            // placed at its top edge.
            adTable.pack();
            adLabel.setPosition(adTable.getX() + tableWidth, adTable.getY() + adTable.getHeight(), Align.topRight);
        } else {
            adLabel.setPosition(adTable.getX() + 3 * adHeight, adHeight * 2, Align.bottomLeft);
        }
        table.addActor(adLabel);
    }

    /**
     * Light backgrounds get dark grey chrome, others yellow. Actors not built in this layout, such
     * as the close image on iOS, are skipped by name lookup.
     */
    private void tintChrome() {
        // The same four named actors are tinted on every rebuild and on every background change.
        Color tint = host.gameData.getSettings().isLightBackground() ? Color.DARK_GRAY: new Color(0xfde440ff);
        tintActorByName("LABEL_COPYRIGHT", tint);
        tintActorByName("IMAGE_CLOSE", tint);
        tintActorByName("IMAGE_SETTINGS", tint);
        tintActorByName("IMAGE_SORT", tint);
    }

    private Table buildBackground() {
        Table backgroundTable = new Table();
        backgroundTable.setFillParent(true);
        
        Image background = new Image();
        background.setDrawable(new TextureRegionDrawable(getContext().getAssets().backRegion));
        background.setName("IMA_background");
        // In landscape, the portrait-shaped back region is rotated 90 degrees about its
        // bottom-left origin with width and height swapped. Positioning it at x = stage width
        // swings it back so that it covers 0..width by 0..height.
        if (stage.getWidth() > stage.getHeight()) {
            background.setRotation(90);
            background.setSize(stage.getHeight(), stage.getWidth());
            background.setPosition(stage.getWidth(), 0);
        } else {
            background.setSize(stage.getWidth(), stage.getHeight());
            background.setPosition(0, 0);
        }
        backgroundTable.addActor(background);
        // Special backgrounds hide the image, so only the clear color from render shows.
        background.setVisible(!host.gameData.getSettings().isSpecialBackground());
        return backgroundTable;
    }

    private Table buildLayout() {
        Skin skin = getSkin();
        GameContext context = getContext();
        Assets assets = context.getAssets();
        float vPadding = InputRouter.topInset();
        float hPadding = InputRouter.sideInset() * 0.8f;
        float widthStage = stage.getWidth();
        float heightStage = stage.getHeight();
        boolean isWideStage = widthStage > heightStage;
        // Wide stages use 3 columns, tall ones 2.
        int cols = 2;
        if (isWideStage) {
            cols = 3;
        }
        float table1Width = widthStage * 0.92f;
        // Example: a 1000-wide portrait stage with hPadding 0 gives table1Width 920, cardWidth
        // 460, cardHeight round(317.4) = 317, and margin round((970 - 920) * 0.5 / 3) = 8.
        float cardWidth = Math.round((table1Width - hPadding) / cols);
        float cardHeight = Math.round(cardWidth * 0.69f);
        // The spare width between 97% of the stage and the cards is halved and spread over cols +
        // 1 gaps.
        float margin = Math.round((widthStage * 0.97f - hPadding - cols * cardWidth) * 0.5f / (cols + 1));
        Table table1 = new Table();
        Table table2 = new Table(skin);
        // table2 takes all the space; the empty second-row table adds nothing visible.
        table1.add(table2).expand().fill();
        table1.row();
        table1.add(new Table(skin));
        Table table3 = new Table(skin);
        int order[];
        // On devices that report a top inset, an empty row of that height keeps the title clear of
        // it.
        if (vPadding > 0) {
            Table tablePad = new Table();
            tablePad.setSize(widthStage, vPadding);
            table2.add(tablePad).height(vPadding);
            table2.row();
        }
        // LABEL SOL
        Label titleLabel = new Label(context.getString("NAME" + context.getPackSuffix()), skin, "label_outline");
        titleLabel.setWrap(true);
        titleLabel.setAlignment(Align.center);
        table2.add(titleLabel).align(Align.top | Align.center).width(widthStage * 0.95f).pad(context.margin * 0.75f);
        titleLabel.addAction(sequence(fadeOut(0), fadeIn(0.5f, Interpolation.sine)));
        //LABEL COPRY
        table2.row();
        Label labelCopyright = new Label("© Example Studio", skin, "label_small");
        labelCopyright.setAlignment(Align.center);
        labelCopyright.setName("LABEL_COPYRIGHT");
        table2.add(labelCopyright).align(Align.top | Align.center).width(widthStage * 0.95f).padBottom(margin);
        labelCopyright.addAction(sequence(fadeOut(0), fadeIn(1, Interpolation.sine)));
        table2.row();
        if (!context.isIos) {
            // The close button is half the size of the settings and sort buttons (cardWidth * 2
            // versus * 4). It is placed in the top-right corner, inset by half a margin. It is not
            // built on iOS, so tintChrome's lookup finds nothing for it there.
            float closeButSize = this.host.gameData.cardWidth * 4 / 2;
            float closeMargin = margin / 2;
            Image imageClose = new Image(getContext().getAssets().uiAtlas.findRegion("butquit"));
            imageClose.setName("IMAGE_CLOSE");
            imageClose.setSize(closeButSize, closeButSize);
            imageClose.setPosition(widthStage - closeButSize - closeMargin, heightStage - closeButSize - closeMargin);
            table1.addActor(imageClose);
            imageClose.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    confirmQuit();
                }
            });
        }
        // Variant 2 uses the alternate catalog order; every other variant uses the default order.
        if (context.getVariant() == 2) {
            order = GameCatalog.layoutOrderAlt;
        } else {
            order = GameCatalog.layoutOrder;
        }
        List<CardEntry> list = new ArrayList<CardEntry>();
        for (int i = 0; i < order.length; i++) {
            // Each entry keeps its catalog position i, which the comparators use to break ties.
            list.add(new CardEntry(i, order[i], context));
        }
        // menuSort 2 sorts by games started, 3 by wins; any other value keeps catalog order.
        if (context.getSettings().menuSort == 2) {
            Collections.sort(list, playedFirstComparator);
        } else if (context.getSettings().menuSort == 3) {
            Collections.sort(list, winsFirstComparator);
        }
        int showExStat = -1;
        // MathUtils.random(10) returns 0..10 inclusive, so about one build in eleven chooses a
        // tile, by clock value modulo list size, whose stats may be reported.
        if (MathUtils.random(10) == 1) {
            showExStat = (int) (System.currentTimeMillis() % list.size());
        }
        Group hGroup = null;
        //Tiles
        for (int i = 0; i < list.size(); i++) {
            final int gameId = list.get(i).gameId;
            String label = context.getString("game_" + GameCatalog.getGameKey(gameId));
            TextureAtlas.AtlasRegion tile = assets.gamesAtlas.findRegion("game_" + GameCatalog.getGameKey(gameId));
            // A missing atlas region is only logged; the tile is still built with a null image.
            if (tile == null) {
                AppLog.log("@@@MAIN", "NULL " + gameId + "  " + GameCatalog.getGameKey(gameId));
            }
            boolean isNew = GameCatalog.isEnabled(context, gameId) && GameCatalog.isFirstPlay(context, gameId);
            int numWins = list.get(i).stats.gamesWon;
            int numPlays = list.get(i).stats.gamesStarted;

            // Win count and win percentage are reported only for the chosen tile, and only when it
            // has at least 10 games started.
            if (i == showExStat && list.get(i).stats.gamesStarted >= 10) {
                this.host.sendEventWith(6, context.getGameName() + "_StatsWin|" + GameCatalog.getGameKey(gameId) + "|" + StringUtils.formatInt("%06d", list.get(i).stats.gamesWon));
                this.host.sendEventWith(6, context.getGameName() + "_StatsPer|" + GameCatalog.getGameKey(gameId) + "|" + StringUtils.formatPercent(list.get(i).stats.gamesStarted, list.get(i).stats.gamesWon, 2, true));
            }

            // Every cols-th tile starts a new table row holding a fresh HorizontalGroup. Because i
            // = 0 always starts a row, hGroup is set before the first tile is added.
            if (i % cols == 0) {
                table3.row();
                hGroup = new HorizontalGroup();
                table3.add(hGroup).padBottom(margin);
            }
            GameTile itemCard = new GameTile(skin);
            itemCard.populate(cardWidth, cardHeight, tile, label, Math.round(0.7f * cardHeight), "label_small",margin, isNew, numWins, numPlays);
            itemCard.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The first-play flag is cleared and the chosen id is stored as the context
                    // mode before switching to the game screen.
                    GameCatalog.setPlayed(context, gameId, false);
                    context.mode = gameId;
                    host.showScreen(GameApp.SCREEN_GAME);
                }
            });
            // Entry animation: the tile is hidden, waits (cols + 1) * i / 60 seconds (3 columns,
            // tile 4: 16/60, about 0.27 s), jumps right by the stage width, fades in, then slides
            // back with exp10 easing. Later tiles therefore arrive later.
            itemCard.addAction(sequence(fadeOut(0), delay((cols * i + i) * 0.5f / 30), moveBy(widthStage, 0, 0.05f), fadeIn(0.1f), moveBy(-widthStage, 0, 1 / 6f, Interpolation.exp10)));
            hGroup.addActor(itemCard);
        }
        // When the host is not ready, premium is unlocked, and the same condition plus at least 10
        // launches enables the house ad.
        if (!context.isHostReady()) {
            context.unlockPremium();
        }
        //HOUSE ADS
        boolean showAds = !context.isHostReady() && Prefs.getLaunchCount(context.getPreferences()) >= 10;
        if (showAds) {
            // The variant selects which of two ad ids is passed to HouseAds.pick; a null result
            // means no ad block is added.
            int houseAdVariant = context.getVariant() == 1 ? 11 : 10;
            final HouseAds.HouseAd ad = HouseAds.pick(houseAdVariant, context.getLocale(), context.isIos);
            if (ad != null) {
                // p is a white 1x1 pixmap stretched into the separator line above the ad; p1 is
                // the translucent tile background.
                Pixmap p = new Pixmap(1, 1, RGBA8888);
                p.setColor(Color.WHITE);
                p.fill();
                Pixmap p1 = new Pixmap(1, 1, RGBA8888);
                p1.setColor(new Color(0x20202060));
                p1.fill();
                Sprite s1 = new Sprite(tileTexture(p1));
                Drawable d1 = new SpriteDrawable(s1);
                float adTileHeight = context.cardHeight * 2;
                // Add ad tile
                TextureAtlas.AtlasRegion adIcon = context.getAssets().appAtlas.findRegion(ad.iconName);
                // If the ad's icon is not in the app atlas, the launcher icon for the current pack
                // is used instead.
                if (adIcon == null) {
                    adIcon = context.getAssets().uiAtlas.findRegion("ic_launcher" + context.getPackSuffix());
                }
                String adTitle = ad.title;
                String adDesc = ad.body;
                float iconSize = context.cardWidth * 5;
                AdTile itemAd = new AdTile(skin);
                itemAd.populate(table1Width, adTileHeight, adIcon, adTitle, adDesc, d1, iconSize);
                itemAd.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // A click first reports which ad was tapped and then sends the ad target
                        // as a separate event.
                        context.sendEvent(6, getContext().getGameName() + "_InHouseAd|" + ad.iconName);
                        context.sendEvent(10, ad.target);
                    }
                });
                table3.row();
                // The separator is the full table width and adTileHeight / 100 high, never less
                // than 1 pixel.
                table3.add(new Image(tileTexture(p))).size(table1Width, Math.max(1, adTileHeight / 100)).pad(context.margin / 2);
                table3.row();
                table3.add(itemAd).width(table1Width).pad(context.margin / 2);
                // The marker is added after itemAd has been put in table3, so addAdLabel can read
                // the tile's position and size.
                addAdLabel(context, stage, table3, itemAd, table1Width);
            }
        }
        ScrollPane scrollPane = new ScrollPane(table3, skin, "scrollpane_transparent");
        table2.add(scrollPane).align(Align.top).expandY();
        float buttonSize = this.host.gameData.cardWidth * 4;
        Image imageSetting = new Image(getContext().getAssets().uiAtlas.findRegion("butsettings2"));
        imageSetting.setName("IMAGE_SETTINGS");
        // The settings button (right) and the sort button (left) share one baseline, 1.7 button
        // heights below the top of the stage.
        float buttonsY = heightStage - buttonSize * 1.7f;
        imageSetting.setPosition(widthStage - buttonSize * 1.5f, buttonsY);
        imageSetting.setSize(buttonSize, buttonSize);
        imageSetting.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                openSettingsDialog();
            }
        });
        imageSetting.addAction(sequence(fadeOut(0), fadeIn(1.5f, Interpolation.sine)));
        table1.addActor(imageSetting);
        Image imageSort = new Image(getContext().getAssets().uiAtlas.findRegion("butsort"));
        imageSort.setName("IMAGE_SORT");
        imageSort.setPosition(buttonSize * 0.5f, buttonsY);
        imageSort.setSize(buttonSize, buttonSize);
        imageSort.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                cycleSort();
            }
        });
        imageSort.addAction(sequence(fadeOut(0), fadeIn(1.5f, Interpolation.sine)));
        table1.addActor(imageSort);
        return table1;
    }

    /**
     * findActor searches the whole actor tree by name; if no actor has that name, nothing happens.
     */
    private void tintActorByName(String actorName, Color tint) {
        Group rootGroup = stage.getRoot();
        Actor actor = rootGroup.findActor(actorName);
        if (actor != null) {
            actor.setColor(tint);
        }
    }

    public Skin getSkin() {
        return host.gameData.getSkin();
    }

    public void rebuildUi() {
        // Textures from the previous layout are freed before new ones are made, so repeated
        // rebuilds do not accumulate them.
        for (Texture texture : tileTextures) {
            texture.dispose();
        }
        tileTextures.clear();
        recreateStage();
        // The Stack draws the background table first and the layout above it, both filling the
        // stage.
        Stack root = new Stack();
        root.setFillParent(true);
        root.add(buildBackground());
        root.add(buildLayout());
        stage.addActor(root);
        // The stage was just recreated, so input and the back-key listener must be attached to the
        // new instance.
        Gdx.input.setInputProcessor(stage);
        addBackKeyListener(stage);
        // Tinting has to run after the actors exist, because it finds them by name.
        tintChrome();
        showChangeLog(true);
        if (host.listener.ratingEnabled && RatingDialog.shouldShow(host.gameData)) {
            showRating();
        }
    }

    public void openSettingsDialog() {
        final GameContext current = getContext();
        // Settings events arrive as strings and are dispatched here; unknown strings are ignored.
        DialogListener listener = new DialogListener() {

            @Override
            public void onAction(String event) {
                if (event.equals("backgroundName")) {
                    // The background image is updated in place first. A special background
                    // additionally rebuilds the UI and opens a color picker; picking a color
                    // stores it and refreshes again, and cancelling changes nothing.
                    refreshBackground();
                    if (current.getSettings().isSpecialBackground()) {
                      rebuildUi();
                      ColorPicker.show(current, stage, MenuScreen.this, current.getSettings().customColor, new ColorPicker.ColorListener() {
                          @Override
                          public void onPicked(Color color) {
                              current.getSettings().setCustomColor(color);
                              refreshBackground();
                          }

                          @Override
                          public void onCancel() {

                          }
                      });
                    }
                } else if (event.equals("reverseCardName")) {
                    current.reloadCardBack();
                } else if (event.equals("language")) {
                    rebuildUi();
                } else if (event.equals("SHOW_HELP")) {
                    showHelpText();
                } else if (event.equals("SHARE_APP")) {
                    shareApp();
                } else if (event.equals("RATE_APP")) {
                    rateApp();
                } else if (event.equals("SHOW_PRIVACY")) {
                    showPrivacy();
                } else if (event.equals("SHOW_PREMIUM")) {
                    showPremium();
                } else if (event.equals("SHOW_LOG")) {
                    showChangeLog(false);
                }
            }
        };
        SettingsDialog settingsDialog = new SettingsDialog(this.host, listener);
        settingsDialog.show(stage);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(this.backgroundColor.r, this.backgroundColor.g, this.backgroundColor.b, this.backgroundColor.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The frame time is read from Gdx.graphics rather than from the delta parameter.
        float dt = Gdx.graphics.getDeltaTime();
        stage.act(dt);
        stage.draw();
        // Any pending toast is advanced after the stage has been drawn.
        if (pendingToast != null) {
            pendingToast.update(Gdx.graphics.getDeltaTime());
        }
    }

    @Override
    public void resize(int w, int h) {
        // The whole layout is rebuilt from the stage size; w and h are not read here.
        rebuildUi();
    }

    public void cycleSort() {
        final GameContext current = getContext();
        current.getSettings().cycleMenuSort();
        // The confirmation text key is "sort_label" followed by the new menuSort number.
        String sortLabel = current.getString("sort_label" + current.getSettings().menuSort);
        showMessage(sortLabel);
        rebuildUi();
    }

    /**
     * Swaps the background drawable and visibility without a rebuild; the chrome is re-tinted
     * either way.
     */
    public void refreshBackground() {
        Group rootGroup = stage.getRoot();
        Actor backActor = rootGroup.findActor("IMA_background");
        if (backActor != null) {
            Image background = (Image) backActor;
            background.setDrawable(new TextureRegionDrawable(getContext().getAssets().backRegion));
            background.setVisible(!host.gameData.getSettings().isSpecialBackground());
        }
        tintChrome();
    }

    /**
     * Orders by games started descending, then wins descending, then catalog index ascending.
     * Example: two entries with 12 starts each, one with 5 wins and one with 3, put the 5-win
     * entry first.
     */
    private Comparator<CardEntry> playedFirstComparator = new Comparator<CardEntry>() {
        @Override
        public int compare(CardEntry e1, CardEntry e2) {
            if (e1.stats.gamesStarted > e2.stats.gamesStarted) {
                return -1;
            }
            if (e2.stats.gamesStarted > e1.stats.gamesStarted) {
                return 1;
            }
            if (e1.stats.gamesWon > e2.stats.gamesWon) {
                return -1;
            }
            if (e2.stats.gamesWon > e1.stats.gamesWon) {
                return 1;
            }
            // This branch never returns 0; entries with equal stats keep their catalog order.
            return e1.index >= e2.index ? 1 : -1;
        }
    };

    /**
     * Same as playedFirstComparator but with wins checked before starts.
     */
    private Comparator<CardEntry> winsFirstComparator = new Comparator<CardEntry>() {
        @Override
        public int compare(CardEntry e1, CardEntry e2) {
            if (e1.stats.gamesWon > e2.stats.gamesWon) {
                return -1;
            }
            if (e2.stats.gamesWon > e1.stats.gamesWon) {
                return 1;
            }
            if (e1.stats.gamesStarted > e2.stats.gamesStarted) {
                return -1;
            }
            if (e2.stats.gamesStarted > e1.stats.gamesStarted) {
                return 1;
            }
            return e1.index >= e2.index ? 1 : -1;
        }
    };

    /**
     * Pairs a game id with its catalog position and its combined stats, for sorting and tile
     * display.
     */
    private class CardEntry {

        int index;
        int gameId;
        GameStats stats;

        CardEntry(int i, int id, GameContext context) {
            index = i;
            gameId = id;
            // Stats are loaded for both values of the GameStats boolean flag, and the second set
            // is merged into the first.
            stats = new GameStats(context, id, false);
            stats.load(false);
            GameStats statsAlt = new GameStats(context, id, true);
            statsAlt.load(false);
            stats.merge(statsAlt);
        }
    }

    private class GameTile extends Table {

        Skin skin;

        public GameTile(Skin skin) {
            super(skin);
            this.skin = skin;
        }

        /**
         * Builds a tile from a translucent background, a colored band across the top, the title
         * label above the game image, and an optional new-game marker. It then adds either trophy
         * icons with a colored win count, or a grey play count when there are starts but no wins.
         * labelHeight is the image's share of the height (0.7 * cardHeight), so the title gets the
         * remainder.
         */
        public void populate(float itemWidth, float itemHeight, TextureRegion image, String label, float labelHeight, String labelStyle, float margin, boolean isNew, int numWins, int numPlays) {
            Skin skin = MenuScreen.this.getSkin();
            GameContext context = getContext();
            Assets assets = context.getAssets();
            Table itemTable = new Table();
            this.add(itemTable).pad(margin);
            float iconCornerHeight;
            // The band is at least 20% of the tile height and grows with the context card height.
            iconCornerHeight = Math.max((context.cardHeight * 1.5f + margin), itemHeight * 0.2f);

            Pixmap p = new Pixmap(1, 1, RGBA8888);
            // Tiles with at least one win get a different band color from those without.
            if (numWins > 0) {
                p.setColor(new Color(0x20802060));
            } else {
                p.setColor(new Color(0x20202090));
            }
            p.fill();
            Sprite s = new Sprite(tileTexture(p));
            Drawable d = new SpriteDrawable(s);
            Image band = new Image(d);
            band.setSize(itemWidth + margin, iconCornerHeight);
            band.setPosition(0, itemHeight - band.getHeight() + margin * 4);
            itemTable.addActor(band);
            Pixmap p1 = new Pixmap(1, 1, RGBA8888);
            p1.setColor(new Color(0x20202060));
            p1.fill();
            itemTable.setBackground(new SpriteDrawable(new Sprite(tileTexture(p1))));

            Label labelInfo = new Label(label, skin, labelStyle);
            labelInfo.setColor(Color.WHITE);
            labelInfo.setName("label1");
            labelInfo.setAlignment(Align.top | Align.center);
            // LabelScaler.fit shrinks the title to fit within the tile width minus half a margin.
            itemTable.add(labelInfo).size(itemWidth, itemHeight - labelHeight).pad(margin / 2);
            LabelScaler.fit(labelInfo, itemWidth - margin / 2f);
            itemTable.row();

            Image gameImage = new Image(new TextureRegionDrawable(image));
            gameImage.setScaling(Scaling.fit);
            gameImage.setName("image2");
            itemTable.add(gameImage).size(itemWidth, labelHeight).pad(margin / 2).padBottom(margin * 2);
            // New game marker

            if (isNew) {
                // The Spanish marker asset is used only when the LANGUAGE string is "ES"; all
                // other languages get the English one.
                boolean es = context.getString("LANGUAGE").equals("ES");
                float iconNewW = itemWidth * 0.4f;
                float iconNewH = iconNewW;
                Image iconNew = new Image(assets.uiAtlas.findRegion(es ? "solnew_es" : "solnew_en"));
                iconNew.setScaling(Scaling.fit);
                iconNew.setSize(iconNewW, iconNewH);
                // The marker sits in the bottom-right corner of the tile.
                iconNew.setPosition(itemWidth - iconNewW + margin, 0f);
                itemTable.addActor(iconNew);
            }
            if (numWins > 0) {
                float trophySize = itemWidth / 9;
                String wHexStyle = "[#D48941]";
                // Win-count color tiers: 1-4, 5-24, 25-124 and 125 or more, each threshold checked
                // in turn so the highest one reached wins.
                if (numWins >= 5) {
                    wHexStyle = "[#E2E2E2]";
                }
                if (numWins >= 25) {
                    wHexStyle = "[#FFF07F]";
                }
                if (numWins >= 125) {
                    wHexStyle = "[#7FFF7F]";
                }
                String statText = wHexStyle + StringUtils.intToText(numWins) + " " + context.getString(numWins == 1 ? "menu_label_win": "menu_label_wins") + "[]";
                Label statLabel = new Label(statText, skin, "label_tiny");
                statLabel.setColor(Color.WHITE);
                statLabel.setAlignment(Align.left);
                statLabel.setPosition(itemWidth / 2 + trophySize / 2, itemHeight - (iconCornerHeight * 1.15f));
                LabelScaler.fit(statLabel, itemWidth / 2 - margin * 2);
                itemTable.addActor(statLabel);

                // Level is floor(log5(wins)) + 1, and the count is wins divided by 5^(level-1),
                // rounded down. For example, 37 wins gives level 3 with 1 trophy, and 24 wins
                // gives level 2 with 4 trophies. From 15625 wins on, the level would exceed 6, so
                // it is capped at four level-6 trophies.
                int trophyLevel = (int) Math.floor(Logs.logBase(5, numWins)) + 1; // 1 2 3 4 5 6
                int trophyQt = (int) Math.floor(numWins / Math.pow(5, trophyLevel - 1));
                if (trophyLevel > 6) {
                    trophyQt = 4;
                    trophyLevel = 6;
                }
                // The trophy row ends left of center, and the win label starts just right of
                // center. Example: itemWidth 450 and trophySize 50 with 2 trophies give trophyX =
                // 225 - 125 - 25 = 75, so trophies sit at 75 and 125, and the label starts at 250.
                float trophyX = itemWidth / 2 - (trophySize * (trophyQt - 1 + 4)) / 2 - trophySize / 2;
                for (int k = 0; k < trophyQt; k++) {
                    Image trophy = new Image(assets.uiAtlas.findRegion("trophy" + trophyLevel));
                    trophy.setSize(trophySize, trophySize);
                    trophy.setPosition(trophyX + k * trophySize, itemHeight - (iconCornerHeight * 1.15f));
                    itemTable.addActor(trophy);
                }
            } else if (numPlays > 0) {
                String statText = "[#808080](" + StringUtils.intToText(numPlays) + " " + context.getString(numPlays == 1 ? "menu_label_played": "menu_label_playeds") + ")[]";
                Label statLabel = new Label(statText, skin, "label_tiny");
                statLabel.setColor(Color.WHITE);
                statLabel.setAlignment(Align.center);
                // Only games that have been started but never won show the grey play count,
                // centered below the band.
                statLabel.setPosition(itemWidth / 2, itemHeight - iconCornerHeight * 0.75f, Align.center);
                itemTable.addActor(statLabel);
            }
        }
    }    

    private class AdTile extends Table {

        Skin skin;

        public AdTile(Skin skin) {
            super(skin);
            this.skin = skin;
        }

        public void populate(float itemWidth, float itemHeight, TextureRegion image, String title, String body, Drawable drawable, float iconSize) {
            // If the icon, title or body is missing, the tile is left empty with no background.
            if (image == null || title == null || body == null) {
                return;
            }
            if (drawable != null) {
                this.setBackground(drawable);
            }
            float margin = getContext().margin;
            // The tile is made touchable so the click listener added in buildLayout receives taps
            // on the whole tile.
            setTouchable(Touchable.enabled);
            Image icon = new Image(new TextureRegionDrawable(image));
            icon.setSize(iconSize, iconSize);
            icon.setScaling(Scaling.fillX);
            icon.setName("image2");
            Table info = new Table();
            Label labelAd1 = new Label(title, skin, "label_small");
            labelAd1.setColor(Color.WHITE);
            labelAd1.setName("label1");
            labelAd1.setAlignment(Align.left);
            info.add(labelAd1).align(Align.left);
            info.row();
            Label labelAd2 = new Label(body, skin, "label_tiny");
            labelAd2.setColor(Color.WHITE);
            labelAd2.setName("label2");
            labelAd2.setWrap(true);
            labelAd2.setAlignment(Align.left);
            // The body wraps within the text column, which is the tile width minus the icon and
            // two margins.
            info.add(labelAd2).align(Align.left).width(itemWidth - iconSize - margin * 2);
            this.add(icon).width(iconSize).height(iconSize).align(Align.top).padLeft(margin * 2);
            this.add(info).width(itemWidth - iconSize);
            this.pad(margin / 2);
        }
    }
}
