/*
 * Hosts one card game on a libGDX stage. The constructor turns the stored mode number into a
 * GameMode, then restores the saved session or deals a new one. rebuildStage stacks the
 * background, the mode's tables, a slide-out menu strip with score and time labels, and a
 * touch-free effects overlay. render runs four countdowns each frame: the counter refresh, the
 * delayed end dialog, the first-time help and the auto-finish step loop. Dialogs call back into
 * newGame, undoMove, replayDeal, loadDeal and openSettingsDialog, which change the session and
 * rebuild the stage; pause saves the session to preferences and resume reloads it.
 */
package app.game.ui;

import app.solitaire.ui.TriPeaksScreen;
import app.solitaire.ui.SpiderScreen;
import app.solitaire.ui.AddEightScreen;
import app.solitaire.ui.MonteCarloScreen;
import app.solitaire.ui.CanfieldScreen;
import app.solitaire.ui.GizaScreen;
import app.solitaire.ui.KlondikeClassicScreen;
import app.solitaire.ui.OneTwoThreeScreen;
import app.solitaire.ui.CardGridScreen;
import app.solitaire.ui.BlackjackScreen;
import app.solitaire.ui.GolfScreen;
import app.solitaire.ui.GrandmaScreen;
import app.solitaire.ui.FortyThievesScreen;
import app.solitaire.ui.HanoiScreen;
import app.solitaire.ui.MakePairsScreen;
import app.solitaire.ui.DimarypScreen;
import app.solitaire.ui.PokerSquaresScreen;
import app.solitaire.ui.PuzzleScreen;
import app.solitaire.ui.ClockScreen;
import app.solitaire.ui.EggScreen;
import app.solitaire.ui.FaceCardsDanceScreen;
import app.solitaire.ui.FourKingsScreen;
import app.solitaire.ui.KlondikeScreen;
import app.solitaire.ui.PyramidScreen;
import app.solitaire.ui.FreeCellScreen;
import app.solitaire.ui.ReturnHomeScreen;
import app.solitaire.ui.TenPilesScreen;

import app.game.AppLog;
import app.cards.DeckType;
import app.game.support.color.ColorPicker;
import app.game.core.base.deals.DealRepository;
import app.core.widgets.ButtonStyler;
import app.game.dialog.DialogListener;
import app.game.widgets.InputRouter;
import app.game.widgets.LabelScaler;
import app.game.widgets.OptionRow;
import app.util.StringUtils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

/**
 * The stage, host, pendingToast and helpers such as getContext, recreateStage and
 * addBackKeyListener are inherited from BaseScreen.
 */
public class GameScreen extends BaseScreen {



	/**
	 * Set once in the constructor. It stays null only when the mode number matched no branch; the
	 * constructor then switches to the menu screen, and the other methods assume it is set.
	 */
	private GameMode gameMode;

	/**
	 * Lives in the info table rather than the UI layer, so both slide methods move it by hand to
	 * keep it just above the menu strip.
	 */
	private TextButton autoFinishButton;
	/**
	 * Translucent tappable image over the play area above the strip, visible while the session is
	 * finished. A tap opens the end dialog.
	 */
	private Image endOverlay;
	/**
	 * Reset to true by every rebuild because buildUi lays the strip out visible. Each slide flips
	 * it.
	 */
	private boolean menuShown = true;
	/**
	 * Holds the menu button, the auto-finish button, the counter labels and the end overlay. Label
	 * lookups by name search only this table.
	 */
	private Table infoTable = null;
	/**
	 * Seconds until the next counter refresh. Zero makes the next frame refresh at once.
	 */
	private float refreshTimer = 0;
	/**
	 * Seconds left before render opens the end dialog. Zero means no dialog is pending.
	 */
	private float winDelay = 0;
	
	/**
	 * Seconds left before render opens help automatically. It stays 0 once the help flag has been
	 * stored.
	 */
	private float helpDelay = 0;

	/**
	 * Top table of the stack. Effects for a win are added here through getOverlay.
	 */
	private Table overlay = null;
	/**
	 * Counter layout reported by the game mode. updateLabel reads it to choose which edge a
	 * resized label keeps.
	 */
	private int layoutMode=LAYOUT_NORMAL;
	/**
	 * Seconds until the next auto-finish step. Zero means the step loop is idle.
	 */
	private float pendingDelay = 0;
	
	/**
	 * Counter layouts returned by getCounterLayout. LAYOUT_NORMAL and LAYOUT_2ROW put points and
	 * time in one row along the top, and LAYOUT_LONG stacks them in a right-hand column. Any other
	 * value adds no counter labels.
	 */
	public static final int LAYOUT_LONG=2;
	public static final int LAYOUT_2ROW=11;	
	public static final int LAYOUT_NORMAL=1;
	

	/**
	 * Set through setAnimTime and lowered by each frame's delta in render. Nothing else in this
	 * class reads it except getAnimTime.
	 */
	private float animTime = 0;

	/**
	 * The points and time prefixes end in " :". They are rebuilt from the localized strings when
	 * the language changes.
	 */
	String pointsLabel = "";
	String timeLabel = "";
	Color labelColor = Color.WHITE;

	/** Current background color (may be user-chosen). */
	public Color backgroundColor;

	public GameScreen(GameApp app) {
		super(app, GameApp.SCREEN_GAME, GameApp.SCREEN_MENU);

		// Used as the clear color in render and as the fill of a special background.
		backgroundColor = app.gameData.getSettings().customColor;

		pointsLabel = app.gameData.getString("but_label_points") + " :";
		timeLabel = app.gameData.getString("but_label_time") + " :";
		// Dark gray on light backgrounds and white otherwise, matching refreshBackground.
		labelColor = app.gameData.getSettings().isLightBackground() ? Color.DARK_GRAY : Color.WHITE;

		Gdx.input.setInputProcessor(stage);

		// pick the game mode implementation for the selected game
		int mode = app.gameData.mode;
		// Some screen classes serve several mode numbers with an extra argument: mode 4 and mode 5
		// both make a HanoiScreen, with 4 and 7. A number with no branch, such as 24, leaves
		// gameMode null.
		if (mode == 1) gameMode = new FourKingsScreen(this, stage);
		else if (mode == 2) gameMode = new CardGridScreen(this, stage, 10); 
		else if (mode == 3) gameMode = new CardGridScreen(this, stage, 20);
		else if (mode == 4) gameMode = new HanoiScreen(this, stage, 4);
		else if (mode == 5) gameMode = new HanoiScreen(this, stage, 7);
		else if (mode == 6) gameMode = new PyramidScreen(this, stage, false);
		else if (mode == 7) gameMode = new KlondikeScreen(this, stage);
		else if (mode == 8) gameMode = new AddEightScreen(this, stage);
		else if (mode == 9) gameMode = new FaceCardsDanceScreen(this, stage);
		else if (mode == 10) gameMode = new GolfScreen(this, stage, 1);
		else if (mode == 11) gameMode = new GolfScreen(this, stage, 2);
		else if (mode == 12) gameMode = new SpiderScreen(this, stage, 1);
		else if (mode == 13) gameMode = new SpiderScreen(this, stage, 2);
		else if (mode == 14) gameMode = new FreeCellScreen(this, stage,false);
		else if (mode == 15) gameMode = new KlondikeClassicScreen(this, stage, 1);
		else if (mode == 16) gameMode = new KlondikeClassicScreen(this, stage, 3);
		else if (mode == 17) gameMode = new PokerSquaresScreen(this, stage);
		else if (mode == 18) gameMode = new TenPilesScreen(this, stage);
		else if (mode == 19) gameMode = new GizaScreen(this, stage);
		else if (mode == 20) gameMode = new ClockScreen(this, stage);
		else if (mode == 21) gameMode = new PuzzleScreen(this, stage);
		else if (mode == 22) gameMode = new ReturnHomeScreen(this, stage);
		else if (mode == 26) gameMode = new SpiderScreen(this, stage, 4);
		else if (mode == 27) gameMode = new BlackjackScreen(this, stage);
		else if (mode == 23) gameMode = new EggScreen(this, stage);
		else if (mode == 25) gameMode = new MonteCarloScreen(this, stage);
		else if (mode == 28) gameMode = new TriPeaksScreen(this, stage, 1);
		else if (mode == 29) gameMode = new MakePairsScreen(this, stage);
		else if (mode == 31) gameMode = new CanfieldScreen(this, stage);
		else if (mode == 30) gameMode = new GrandmaScreen(this, stage);
		else if (mode == 32) gameMode = new OneTwoThreeScreen(this, stage);
		else if (mode == 33) gameMode = new PyramidScreen(this, stage, true);
		else if (mode == 34) gameMode = new FortyThievesScreen(this, stage, false);
		else if (mode == 35) gameMode = new FortyThievesScreen(this, stage, true);
		else if (mode == 36) gameMode = new FreeCellScreen(this, stage, true);
		else if (mode == 37) gameMode = new DimarypScreen(this, stage);

		// The return skips the deal, the FPS logger and the help countdown, so nothing else here
		// runs for an unknown mode.
		if (gameMode == null) {
			app.showScreen(GameApp.SCREEN_MENU);
			return;
		}
		startGame();

		fpsLogger = new FPSLogger();

		// Help opens automatically only until showHelp has stored the shown flag for this game;
		// render counts the delay down.
		if (!getContext().getPreferences().getBoolean("shownhelp_" + getGameId(), false)) {
			helpDelay = 1.5f; // 1.5 seconds
		}

	}

	/**
	 * Reads the string stored under "last_" plus the save key, and does nothing when it is blank.
	 * parseState returns 0 on success. An exception is mapped to -1 and resets the session, so an
	 * unreadable string logs "(error in loadgame -1)" and play goes on from a reset session.
	 * resume is called after any parse attempt, failed or not.
	 */
	private void loadSavedGame() {
		String savedState = host.gameData.getPreferences().getString("last_" + getSaveKey());
		if (StringUtils.isBlank(savedState) == false) {
			GameSession game = gameMode.getRules();
			int result;
			try {
				result = game.parseState(savedState);
			} catch (Exception e) {
				result = -1;
				game.reset();
			}
			if (result != 0) {
				AppLog.log("@@@MAIN", "(error in loadgame " + result + ")");
			}
			game.resume();
		}
	}

	/**
	 * Runs from the constructor and from resume. If the session is still new after loading, either
	 * because nothing was saved or the save was of a new session, a stats start is recorded and a
	 * fresh random deal is made.
	 */
	private void startGame() {
		loadSavedGame();
		if (gameMode.getRules().isNewGame()) {
			GameStats.startGame(getContext(), getGameId(), false);
			gameMode.getRules().startGame(getContext().getSettings(), new Random());
		}
	}

	/**
	 * Moves every child of LAYER_UI and the auto-finish button down by the strip height to hide
	 * the strip, or up to show it, over 0.4 s with sine easing. Layout is switched off first so
	 * the table does not snap the moved children back. For example, with cardHeight 30 the strip
	 * is 120 high and everything moves 120 units. A missing strip returns before the flag flips.
	 * An empty layer still flips it.
	 */
	private void slideMenu() {
		Table uiLayer = stage.getRoot().findActor("LAYER_UI");
		uiLayer.setLayoutEnabled(false);

		Actor backLayer = stage.getRoot().findActor("LAYER_UI_BACK");
		Actor menuButton = stage.getRoot().findActor("LAYER_UI_BUT_MENU");

		if (backLayer == null) return;
		float backHeight = backLayer.getHeight();
				
		Array<Actor> kidsArray = uiLayer.getChildren();
		if (kidsArray.size > 0) {
			if (menuShown) {// hide
				for (Actor node : kidsArray) {
					node.addAction(Actions.moveBy(0, -backHeight, 0.4f, Interpolation.sine));
				}
				// The menu button appears after 0.34 s (0.4 × 0.85), near the end of the slide,
				// and it is hidden at once when the strip comes back.
				menuButton.addAction(Actions.sequence(Actions.delay(0.4f * 0.85f), Actions.show()));
				autoFinishButton.addAction(Actions.moveBy(0, -backHeight, 0.4f, Interpolation.sine));
			} else {// show
				for (Actor node : kidsArray) {
					node.addAction(Actions.moveBy(0, backHeight, 0.4f, Interpolation.sine));
				}
				menuButton.addAction(Actions.hide());
				autoFinishButton.addAction(Actions.moveBy(0, backHeight, 0.4f, Interpolation.sine));
			}
		}
		menuShown = !menuShown;
	}

	/**
	 * Handles taps on the background. When gameMenuBack is on, any tap toggles the menu. Otherwise
	 * only taps within six card heights of the edge count; with cardHeight 20 that is 120 units.
	 * The coordinates are local to the background image, which is turned 90 degrees in landscape,
	 * so there local x runs along the stage height.
	 */
	private void onTapEdge(float x, float y) {
		boolean menuAllowed = getContext().getSettings().gameMenuBack;
		if (!menuAllowed) {
			float edge = getContext().cardHeight * 6;
			if (stage.getWidth() > stage.getHeight()) {
				menuAllowed = x <= edge;
			} else {
				menuAllowed = y <= edge;
			}
		}
		if (menuAllowed) {
			slideMenu();
		}
	}

	private FPSLogger fpsLogger;

	/**
	 * Same moves and flag flip as slideMenu, applied at once without actions. rebuildAndSlide uses
	 * it to hide the strip again after a rebuild.
	 */
	private void slideMenuInstant() {
		Table uiLayer = stage.getRoot().findActor("LAYER_UI");
		uiLayer.setLayoutEnabled(false);

		Actor backLayer = stage.getRoot().findActor("LAYER_UI_BACK");
		Actor menuButton = stage.getRoot().findActor("LAYER_UI_BUT_MENU");
		if (backLayer == null) return;
		float backHeight = backLayer.getHeight();

		Array<Actor> kidsArray = uiLayer.getChildren();
		if (kidsArray.size > 0) {
			if (menuShown) {// hide
				for (Actor node : kidsArray) {
					node.moveBy(0, -backHeight);
				}
				menuButton.setVisible(true);
				autoFinishButton.moveBy(0, -backHeight);
			} else {// show
				for (Actor node : kidsArray) {
					node.moveBy(0, backHeight);
				}
				menuButton.setVisible(false);
				autoFinishButton.moveBy(0, backHeight);
			}
		}
		menuShown = !menuShown;
	}
	
	
	/**
	 * Runs rebuildStage 0.2 s later as an action on the current stage. The rebuild therefore
	 * happens during a later stage.act instead of inside the caller's event handling.
	 */
	private void rebuildStageDelayed() {
		stage.addAction(Actions.sequence(Actions.delay(0.2f), Actions.run(new Runnable() {
			@Override
			public void run() {
				rebuildStage();
			}
		})));
	}

	/**
	 * Saves only a session that is no longer new, so a fresh deal leaves the previous save in
	 * place. The session is paused before it is serialized, and the flush writes the string at
	 * once.
	 */
	private void saveGameState() {
		GameSession game = gameMode.getRules();
		if (game.isNewGame() == false) {
			game.pause();
			String saveState = game.toString();
			host.gameData.getPreferences().putString("last_" + getSaveKey(), saveState);
			host.gameData.getPreferences().flush();
		}
	}
	
	/**
	 * The catalog key for the game id. It names the save entry and, through getGameKey, the
	 * localized game title.
	 */
	private String getSaveKey() {
		return GameCatalog.getGameKey(getGameId());
	}



	/**
	 * Submits a won deal. Exceptions are swallowed, so a failed submit cannot disturb game-over
	 * handling, and both callbacks ignore errors.
	 */
	private void sendScore() {
		try {

			final int dealId = gameMode.getRules().winningDealId;
			final DeckType deckType = gameMode.getRules().deckType;

			String gameKey = GameCatalog.getGameKey(getGameId());
			int deckSize = deckType.getDeckSize();

			// Positive winningDealId: only the index is submitted. Otherwise the full state string is
			// sent.
			if (dealId > 0) { // use index
				host.gameData.getDealRepository().submitWin(gameKey, DeckType.toCode(deckType), deckSize, dealId,
						new DealRepository.DealCallback() {

					@Override
					public void onSuccess(String responseText) {
					}

					@Override
					public void onError(int statusCode, String message) {
					}
				});
			} else {

				String state = gameMode.getRules().toString();
				// States longer than 4000 characters are not submitted.
				if (state.length() > 4000) {
					return;
				}

				// The opt-out flag is kept per game key and deck size. Once StringUtils.intAfter
				// reads 1 after ";NOSEND=" in a response, for example in "OK;NOSEND=1", later new
				// deals for that pair are not sent.
				final String key = "nosend_" + gameKey + "_" + deckSize;
				if (host.gameData.getPreferences().getBoolean(key)) {
					return;
				}

				host.gameData.getDealRepository().submitNewDeal(gameKey, DeckType.toCode(deckType), deckSize, state,
						new DealRepository.DealCallback() {

					@Override
					public void onSuccess(String responseText) {
						if ((StringUtils.isBlank(responseText) == false)) {
							int pos = StringUtils.intAfter(responseText, ";NOSEND=");
							if (pos == 1) {
								host.gameData.getPreferences().putBoolean(key, true).flush();
							}
						}
					}

					@Override
					public void onError(int statusCode, String message) {
					}
				});
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * touchDown returns true so the listener also receives touchUp. Background taps go through the
	 * edge test, and taps on the strip always slide the menu.
	 */
	private void addTapListener(Actor icon, final boolean tapEdge) {
		icon.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int innerButton) {
				if (tapEdge) {
					onTapEdge(x, y);
				} else {
					slideMenu();
				}
			}
		});
	}

	/**
	 * A special background stretches a 1×1 texture of backgroundColor; refreshBackground disposes
	 * that texture when it replaces it. In landscape the image is sized with width and height
	 * swapped, turned 90 degrees and placed at the right edge. For a stage of 800×480 it is
	 * 480×800 with its origin at (800, 0), which covers the whole stage.
	 */
	private Table buildBackground() {
		Table bottomTable = new Table();
		Image background = new Image();
		background.setName("IMA_background");

		if (host.gameData.getSettings().isSpecialBackground()) {
			Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pixmap.setColor(backgroundColor);
			pixmap.fill();
			Texture texture = new Texture(pixmap);
			pixmap.dispose();
			background.setDrawable(new SpriteDrawable(new Sprite(texture)));
		} else {
			background.setDrawable(new TextureRegionDrawable(getContext().getAssets().backRegion));
		}

		if (stage.getWidth() > stage.getHeight()) {
			background.setRotation(90);
			background.setSize(stage.getHeight(), stage.getWidth());
			background.setPosition(stage.getWidth(), 0);
		} else {
			background.setSize(stage.getWidth(), stage.getHeight());
			background.setPosition(0, 0);
		}
		addTapListener(background, true);

		bottomTable.addActor(background);
		return bottomTable;
	}

	/**
	 * Touch is disabled so effects drawn here never block input to the layers below.
	 */
	private Table buildOverlayTable() {
		Table topTable = new Table();
		topTable.setTouchable(Touchable.disabled);
		overlay = topTable;
		return topTable;
	}
	
	/**
	 * Builds the menu strip with four action buttons and a close button in LAYER_UI. The menu
	 * button, auto-finish button, counter labels and end overlay go in a second table stacked
	 * above it, which does not slide.
	 */
	private Stack buildUi() {

		Skin skin = getSkin();
		GameContext game = getContext();
		Assets assets = getContext().getAssets();

		float margin = game.margin;

		// 1×1 fill for the translucent strip. It is disposed once the texture has been made from
		// it.
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(new Color(0x20202090));
		pixmap.fill();
		float halfMargin = getHalfMargin();
		float stageWidth = stage.getWidth();
		float stageHeight = getPlayHeight(stage);

		Stack stack = new Stack();
		Table uiLayer = new Table();
		uiLayer.setName("LAYER_UI");

		// Example with cardWidth 20, cardHeight 28 and stage width 800: buttonY = max(60, 58.8) =
		// 60, buttonX = min(160, 200) = 160, and the strip is 112 high.
		float buttonY = Math.max(game.cardWidth * 3, game.cardHeight * 2.1f);
		float buttonX = Math.min(stageWidth / 5, game.cardWidth * 10);
		float backHeight = game.cardHeight * 4;
		SpriteDrawable drawable = new SpriteDrawable(new Sprite(new Texture(pixmap)));
		pixmap.dispose();

		Actor regionBack = new Image(drawable);
		regionBack.setSize(stageWidth, backHeight);
		regionBack.setPosition(0, 0);
		regionBack.setName("LAYER_UI_BACK");
		// A tap anywhere on the strip outside the buttons toggles the menu.
		addTapListener(regionBack, false);

		uiLayer.addActor(regionBack);

		final MenuItem[] items = new MenuItem[]{
				new MenuItem(1, "but_label_exit", "butexit"),
				new MenuItem(2, "but_label_game", "butgame"),
				new MenuItem(3, "but_label_settings", "butsettings"),
				new MenuItem(4, "but_label_undo", "butundo"),};
		// The four buttons are spaced a quarter of the width apart, offset by half buttonX. With
		// width 800 and buttonX 160 they sit at x 80, 280, 480 and 680. Each MenuItem index
		// selects one action in the click listener.
		for (int i = 0; i < 4; i++) {

			final int itemIndex = items[i].index;

			OptionRow buttonTable = new OptionRow(skin);
			buttonTable.setup(buttonX, backHeight, assets.uiAtlas.findRegion(items[i].iconName), game.getString(items[i].labelKey), buttonY, "label_small");

			buttonTable.setPosition((stageWidth / 4) * i + buttonX / 2, backHeight / 2);
			buttonTable.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (itemIndex == 1) {
						confirmQuit();
					} else if (itemIndex == 2) {
						openEndScreen();
					} else if (itemIndex == 3) {
						openSettingsDialog();
					} else if (itemIndex == 4) {
						undoMove();
					}
				}
			});
            // The undo button is added but hidden when the mode has no undo.
            if (itemIndex == 4) {
				if (gameMode.hasUndo() == false) {
					buttonTable.setVisible(false);
				}
			}

			uiLayer.addActor(buttonTable);
		}
		ImageButton closeButton = new ImageButton(new TextureRegionDrawable(assets.uiAtlas.findRegion("butclose")));
		// The close button is half the button size, placed in the strip's top-right corner.
		float scale = buttonY / 2;
		closeButton.setSize(scale, scale);
		closeButton.setPosition(stageWidth - scale, backHeight - scale);
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				slideMenu();
			}
		});
		closeButton.setVisible(true);
		uiLayer.addActor(closeButton);

		Table hiddenTable = new Table();
		// Starts hidden because the strip starts shown. The slide methods make it visible while
		// the strip is hidden.
		ImageButton menuButton = new ImageButton(new TextureRegionDrawable(assets.uiAtlas.findRegion("butmenu1")));
		menuButton.setSize(buttonY, buttonY);
		menuButton.setPosition(stageWidth - buttonY, 0);
		menuButton.setName("LAYER_UI_BUT_MENU");
		menuButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				slideMenu();
			}
		});
		menuButton.setVisible(false);
		hiddenTable.addActor(menuButton);

		TextButton autoButton = new TextButton("  " + game.getString("but_label_autofinish") + "  ", game.getSkin(), "button_big");
		ButtonStyler.scale(autoButton, 0.75f);
		ButtonStyler.applyStyle(autoButton, ButtonStyler.StyleKind.STYLE_TRANSPARENT, game.getAssets().uiAtlas);
		autoButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				tryAutoFinish();
			}
		});
		// Centered horizontally just above the strip, and hidden until updateAutoFinish finds a
		// solved session.
		autoButton.setPosition(stageWidth * 0.5f, autoButton.getHeight() * 0.65f + backHeight, Align.center);

		autoButton.setVisible(false);
		hiddenTable.addActor(autoButton);
		autoFinishButton = autoButton;

		boolean showPoints = getContext().getSettings().showPoints;
		boolean showTime = getContext().getSettings().showTime;

		layoutMode = gameMode.getCounterLayout();

		if (layoutMode == LAYOUT_NORMAL || layoutMode == LAYOUT_2ROW) {

			// "99:99:99" is measured as the widest time text, so the time value has room at the
			// right. Example: width 800, measured width 70, pad 5 gives timeX 725. LAYOUT_2ROW in
			// landscape gives 600 − 70 − 5 = 525 instead.
			Rectangle rectLeft = LabelScaler.measure(getSkin(), "label_small", pointsLabel);
			Rectangle rectRight = LabelScaler.measure(getSkin(), "label_small", "99:99:99");

			float pad = margin / 2;
			float timeX = layoutMode == LAYOUT_2ROW && stageWidth > stageHeight
					? stageWidth * 0.75f - rectRight.width - pad
					: stageWidth - rectRight.width - pad;

			// stageHeight here is the play height, so the row sits below the top inset.
			float lowerY = stageHeight - rectLeft.height - pad;

			addLabel(hiddenTable, pad, lowerY, Align.bottomLeft, pointsLabel, "LAYER_UI_POINTS1", showPoints);
			// The points value starts one pad to the right of its measured prefix.
			addLabel(hiddenTable, rectLeft.width + pad + pad, lowerY, Align.bottomLeft, gameMode.getRules().getScoreText(), "LAYER_UI_POINTS2",
					showPoints);
			
			// The time prefix ends at timeX and its value begins one pad later, so the value can
			// grow rightward into the room measured for it.
			addLabel(hiddenTable, timeX, lowerY, Align.bottomRight, timeLabel, "LAYER_UI_TIME1", showTime);
			addLabel(hiddenTable, timeX + pad, lowerY, Align.bottomLeft, gameMode.getRules().formatTime(), "LAYER_UI_TIME2", showTime);

		} else if (layoutMode == LAYOUT_LONG) {

			// Right-aligned column stepping down 1.5 lines from each title to its value and 2
			// lines between groups. With play height 480, cardHeight 30 and margin 10 the rows sit
			// at y 440, 395, 335 and 290.
			float lineHeight = game.cardHeight;
			float yPos = stageHeight - lineHeight - margin;
			float rightX = stageWidth - margin / 2 - halfMargin;

			addLabel(hiddenTable, rightX, yPos, Align.bottomRight, game.getString("but_label_points"), "LAYER_UI_POINTS1", showPoints);
			yPos -= lineHeight * 1.5f;

			addLabel(hiddenTable, rightX, yPos, Align.bottomRight, gameMode.getRules().getScoreText(), "LAYER_UI_POINTS2", showPoints);
			yPos -= lineHeight * 2;

			addLabel(hiddenTable, rightX, yPos, Align.bottomRight, game.getString("but_label_time"), "LAYER_UI_TIME1", showTime);
			yPos -= lineHeight * 1.5f;

			addLabel(hiddenTable, rightX, yPos, Align.bottomRight, gameMode.getRules().formatTime(), "LAYER_UI_TIME2", showTime);
		}

		infoTable = hiddenTable;

		// Second translucent fill, for the end overlay. It covers the play height minus the strip,
		// starting at the strip's top.
		pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(new Color(0x80808002));

		pixmap.fill();

		endOverlay = new Image(new Texture(pixmap));
		pixmap.dispose();
		endOverlay.setSize(stageWidth, stageHeight - backHeight);
		endOverlay.setPosition(0, backHeight);

		endOverlay.setVisible(gameMode.getRules().isFinished());
		endOverlay.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				openEndScreen();
			}
		});
		hiddenTable.addActor(endOverlay);

		// The info table is added after the UI layer, so it is drawn above it. updateAutoFinish
		// runs last because the button only exists from this point.
		stack.add(uiLayer);
		stack.add(hiddenTable);
		updateAutoFinish();
		return stack;
	}

	/**
	 * Labels are not touchable, so taps on them reach the background. The name lets updateLabel
	 * and refreshLabelColor find them later.
	 */
	private void addLabel(Table parent, float x, float y, int align, String text, String labelName, boolean visible) {
		Skin skin = getSkin();
		Actor actor = new Label(text, skin, "label_small");

		actor.setColor(labelColor);
		actor.setPosition(x, y, align);
		actor.setTouchable(Touchable.disabled);
		if (labelName != null) {
			actor.setName(labelName);
		}
		actor.setVisible(visible);
		parent.addActor(actor);
	}

	/**
	 * Does nothing when the label is missing, for example under a layout that adds no labels.
	 */
	private void updateLabel(String labelName, String text) {
		if (infoTable != null) {
			Label label = infoTable.findActor(labelName);
			if (label != null) {
				String currentText = label.getText().toString();
				
				label.setText(text);
				// The label is resized only when the text length changes; it keeps the edge it was
				// placed by (the right edge in the right-hand column, the left edge otherwise).
				if (currentText.length() != text.length()) {
					int alignment = layoutMode == LAYOUT_LONG ? Align.bottomRight : Align.bottomLeft;
					// The right edge is read before pack changes the width. When "99" becomes
					// "100" in the right-hand column, the label grows leftward and keeps its right
					// edge.
					float right = label.getRight();
					label.pack();
					label.setPosition(alignment == Align.bottomRight ? right : label.getX(), label.getY(), alignment);
				}
			}
		}
	}

	/**
	 * Reapplies the current labelColor to one named label. A missing label is skipped.
	 */
	private void refreshLabelColor(String labelName) {
		if (infoTable != null) {
			Actor actor = infoTable.findActor(labelName);
			if (actor != null) {
				actor.setColor(labelColor);
			}
		}
	}

	/**
	 * recreateStage provides a fresh stage. layoutStage runs before the mode's tables are taken,
	 * so they fit the new size. The stack runs from bottom to top: background, the mode's bottom
	 * table, the mode's table, the UI, then the overlay. Input and the back-key listener are
	 * rebound to the new stage.
	 */
	private void rebuildStage() {
		this.recreateStage();
		Stack stack = new Stack();

		if (this.gameMode != null) {
			this.gameMode.layoutStage(this.stage);
		}
		stack.add(buildBackground());

		if (this.gameMode != null) {
			stack.add(this.gameMode.getBottomTable());
		}
		if (this.gameMode != null) {
			stack.add(this.gameMode.getTable());
		}

		stack.add(buildUi());
		stack.add(buildOverlayTable());

		stage.addActor(stack);
		Gdx.input.setInputProcessor(stage);

		this.addBackKeyListener(stage);

		// The rebuilt strip starts shown. The counters refresh on the next frame, and the
		// auto-finish countdown is reset.
		menuShown = true;
		refreshTimer = 0;
		pendingDelay = 0;
	}

	/**
	 * Writes the current score and time text into the two value labels.
	 */
	private void refreshCounters() {
		updateLabel("LAYER_UI_POINTS2", gameMode.getRules().getScoreText());
		updateLabel("LAYER_UI_TIME2", gameMode.getRules().formatTime());
		// Called every 0.25 s from render, so the game mode's onTick runs at that rate as well.
		gameMode.onTick();
	}

	private void tryAutoFinish() {
		// Auto-finish runs only on a solved session that is not already finishing. The 0.125 s delay starts the step
		// loop driven by render.
		if (!gameMode.getRules().isAutoFinishing() && gameMode.getRules().isSolved()) {
			// The button is hidden before the attempt. If startAutoFinish refuses, the finishing
			// flag is cleared and the loop stays idle.
			autoFinishButton.setVisible(false);
			if (gameMode.startAutoFinish()) {
				gameMode.getRules().setAutoFinishing();
				pendingDelay = 0.125f;
			} else {
				gameMode.getRules().clearAutoFinishing();
				pendingDelay = 0;
			}
		}
	}

	/**
	 * Stage height less the top inset reported by InputRouter.
	 */
	public static float getPlayHeight(Stage stage) {
		return stage.getHeight() - InputRouter.topInset();
	}

	/**
	 * Half of the side inset. The LAYOUT_LONG column subtracts it from its right edge.
	 */
	public static float getHalfMargin() {
		return InputRouter.sideInset() / 2;
	}

	/**
	 * Stage width less the full side inset.
	 */
	public static float getPlayWidth(Stage stage) {
		return stage.getWidth() - InputRouter.sideInset();
	}

	public GameContext getGame() {
		return getContext();
	}

	/** Clears what the previous deal left on screen (end overlay, timers, counters) before the delayed rebuild. */
	public void refreshAfterNewDeal() {
		// Clearing both delays cancels an end dialog or an auto-finish step still pending from the
		// previous deal.
		winDelay = 0;
		pendingDelay = 0;
		endOverlay.setVisible(false);
		updateAutoFinish();
		refreshCounters();
	}

	public int getWinningDealId() {
		return gameMode.getRules().winningDealId;
	}

	/**
	 * The id is set by loadDeal from the deal result. It decides which submit path sendScore takes
	 * and is passed along with stats.
	 */
	public boolean isWinningDeal() {
		return gameMode.getRules().winningDealId > 0;
	}

	/** Rebuilds the stage and restores the menu's slide state. */
	public void rebuildAndSlide() {

		// Read before rebuildStage sets the flag to true. If the strip had been hidden, it is
		// hidden again 0.01 s later by an action on the new stage.
		final boolean menuShownBefore = menuShown;
		rebuildStage(); // menu shown

		if (menuShown != menuShownBefore) {
			stage.addAction(Actions.sequence(Actions.delay(0.01f), Actions.run(new Runnable() {
				@Override
				public void run() {
					slideMenuInstant();
				}
			})));
		}
	}

	public void setWinDelay(float delay) {
		winDelay = delay;
	}

	public void setAnimTime(float time) {
		animTime = time;
	}

	public float getAnimTime() {
		return animTime;

	}

	/**
	 * State 41 selects the victory text, the same value for which handleGameOver plays the win
	 * effects. The text reads like: victory line, quoted game title, then "Points: 120. Time:
	 * 3:05.", with the localized labels.
	 */
	public void shareResult() {
		GameContext game = getContext();

		String text = "";

		if (gameMode.getRules().state == 41) {
			text = game.getString("label_share_victory") + " \"" + game.getString("game_" + getGameKey())
					+ "\". ";
		} else {
			text = game.getString("label_share_lost") + " \"" + game.getString("game_" + getGameKey())
					+ "\". ";
		}

		text += game.getString("but_label_points") + ": " + gameMode.getRules().getScoreText() + ". ";
		text += game.getString("but_label_time") + ": " + gameMode.getRules().formatTime() + ". ";

		host.sendEventWith(3, text);
	}

	public void showHelp() {

		Preferences pres = getContext().getPreferences();
		String keyHelp = "shownhelp_" + getGameId();
		// The flag is stored before the dialog opens, so automatic help is shown only once per
		// game.
		pres.putBoolean(keyHelp, true);
		pres.flush();
		HelpDialog help = new HelpDialog(getContext(), this);
		help.show(stage);
	}

	
	public void showGeneralHelp() {
		HelpTextDialog help = new HelpTextDialog(getContext());
		help.show(getStage());
	}

	public void showNewGameDialog() {
		NewGameDialog dialog = new NewGameDialog(getContext(), this, false);
		dialog.show(stage);
	}

	/**
	 * Each event string from the settings dialog triggers one reaction. Unknown events are
	 * ignored.
	 */
	public void openSettingsDialog() {
		final GameContext game = getContext();

		SettingsDialog options = new SettingsDialog(host, new DialogListener() {

			@Override
			public void onAction(String event) {
				if (event.equals("show_pointstime")) {
					// buildUi reads showPoints and showTime again, so a full rebuild applies them.
					rebuildStage();
				} else if (event.equals("backgroundName")) {
					refreshBackground();

					// For a special background the stage is rebuilt with the menu state restored,
					// then the color picker opens. A picked color is stored in the settings and
					// the background is refreshed; cancel changes nothing.
					if (game.getSettings().isSpecialBackground()) {
						rebuildAndSlide();
						ColorPicker.show(game, stage, GameScreen.this, game.getSettings().customColor, new ColorPicker.ColorListener() {

							@Override
							public void onCancel() {
							}

							@Override
							public void onPicked(Color color) {
								game.getSettings().setCustomColor(color);
								refreshBackground();
							}
						});
					}
				} else if (event.equals("reverseCardName")) {
					game.reloadCardBack();
				} else if (event.equals("deckType")) {
					// The session switches decks only if the type really changed and the mode
					// accepts the pair. Otherwise nothing is rebuilt.
					final DeckType oldType = gameMode.getRules().deckType;
					final DeckType newType = gameMode.getGame().getSettings().deckType;

					if (oldType != newType) {
						if (gameMode.canChangeDeck(oldType, newType)) {
							gameMode.getRules().deckType = newType;
							rebuildStage();
						}
					}
				} else if (event.equals("language")) {
					// The prefixes are rebuilt before rebuildStage, because buildUi reads these
					// fields.
					pointsLabel = game.getString("but_label_points") + " :";
					timeLabel = game.getString("but_label_time") + " :";
					rebuildStage();
				} else if (event.equals("SHOW_HELP")) {
					showGeneralHelp();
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
		});
		options.show(stage);
	}

	public void showStatistics() {
		StatsDialog dialog = new StatsDialog(getContext(), this);
		dialog.show(stage);
	}

	/**
	 * When the state is 40 and a move can be undone, pending stats for the deal are discarded
	 * first. The empty loop then undoes until undo returns false, which returns the deal to its
	 * start before the rebuild.
	 */
	public void replayDeal() {
		if (gameMode.getRules().state == 40) {
			if (gameMode.getRules().canUndo()) {
				GameStats.discardPending(getContext(), getGameId(), isWinningDeal());
			}
		}
		while (gameMode.getRules().undo()) {
		}
		rebuildStage();
	}

	/**
	 * Takes back one move. The sound and rebuild happen only when undo returns true.
	 */
	public void undoMove() {
		if (gameMode.getRules().state == 40) {
			if (gameMode.getRules().canUndo()) {
				GameStats.discardPending(getContext(), getGameId(), isWinningDeal());
			}
		}

		if (gameMode.getRules().undo()) {
			getContext().playSound(3);
			rebuildStage();
		}
	}

	public void refreshBackground() {

		// When the background image is not found, the image is left alone but the label colors are
		// still refreshed.
		Actor actor = stage.getRoot().findActor("IMA_background");
		if (actor != null) {
			Image background = (Image) actor;
			// The fill made for a special background is released before it is replaced.
			if (background.getDrawable() instanceof SpriteDrawable) {
				((SpriteDrawable) background.getDrawable()).getSprite().getTexture().dispose();
			}

			if (host.gameData.getSettings().isSpecialBackground()) {
				Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
				pixmap.setColor(backgroundColor);
				pixmap.fill();
				Texture texture = new Texture(pixmap);
				pixmap.dispose();
				background.setDrawable(new SpriteDrawable(new Sprite(texture)));
			} else {
				background.setDrawable(new TextureRegionDrawable(getContext().getAssets().backRegion));
			}
		}
		// The label color follows the background, dark gray on light backgrounds, and is reapplied
		// to all four labels.
		labelColor = host.gameData.getSettings().isLightBackground() ? Color.DARK_GRAY : Color.WHITE;
		
		refreshLabelColor("LAYER_UI_POINTS1");
		refreshLabelColor("LAYER_UI_POINTS2");
		refreshLabelColor("LAYER_UI_TIME1");
		refreshLabelColor("LAYER_UI_TIME2");
	}

	/**
	 * Visible only for a solved session that is not already finishing. The null check covers calls
	 * made before buildUi has run.
	 */
	public void updateAutoFinish() {
		if (autoFinishButton != null) {
			autoFinishButton.setVisible(!gameMode.getRules().isAutoFinishing() && gameMode.getRules().isSolved());
		}
	}

	/**
	 * Opened by the menu's game button, by a tap on the end overlay and when winDelay runs out.
	 * Clearing winDelay stops render from opening the finished dialog a second time. An unfinished
	 * session gets the options dialog instead.
	 */
	public void openEndScreen() {
		if (gameMode.getRules().isFinished()) {
			winDelay = 0;
			FinishedGameDialog dialog = new FinishedGameDialog(getContext(), this, gameMode.getRules(),
					gameMode.hasUndo());
			dialog.show(stage);
		} else {
			GameOptionsDialog gameOptions = new GameOptionsDialog(getContext(), this);
			gameOptions.show(stage);
		}
	}

	@Override
	public void showHelpText() {
		HelpTextDialog help = new HelpTextDialog(getContext(), getGameId());
		help.show(stage);
	}

	

	public void handleGameOver() {
		if (gameMode.getRules().state == 41) {
			getContext().playSound(4);
			Effects.spawnConfettiRain(getContext(), getOverlay());
			Effects.showWinBanner(getContext(), getOverlay());
			
			// A win waits 5.6 s for the effects before the dialog; a loss waits 0.875 s. Stats are
			// recorded in both cases.
			setWinDelay(5.6f); // wait to open dialog
			// Only state 41 in a scorable game submits the deal.
			if (GameCatalog.isScorable(getGameId())) {
				sendScore();
			}
		} else {
			setWinDelay(0.875f);
		}
		// Stats are recorded for any outcome, and the end overlay shows whenever the session
		// reports finished.
		GameStats.setStatsForGame(getContext(), getGameId(), isWinningDeal(), gameMode.getRules());
		endOverlay.setVisible(gameMode.getRules().isFinished());
	}

	@Override
	public void pause() {
		// The session is saved whenever the screen pauses, so resume can reload it through
		// startGame.
		super.pause();
		saveGameState();
	}

	/**
	 * Any pending stats of an unfinished session are committed before the new random deal replaces
	 * it. The rebuild is deferred through rebuildStageDelayed.
	 */
	public void newGame() {
		GameStats.startGame(getContext(), getGameId(), false);
		if (!gameMode.getRules().isFinished()) {
			GameStats.commitPending(getContext(), getGameId(), isWinningDeal(), gameMode.getRules());
		}
		gameMode.getRules().startGame(getContext().getSettings(), new Random());

		refreshAfterNewDeal();

		rebuildStageDelayed(); // postpone rebuild

	}

	/**
	 * A state that fails to parse shows an error message and falls back to a random deal. Both
	 * paths reset the screen and rebuild after 0.2 s.
	 */
	public void loadDeal(DealParser.DealResult result) {

		GameStats.startGame(getContext(), getGameId(), true);
		if (!gameMode.getRules().isFinished()) {
			GameStats.commitPending(getContext(), getGameId(), isWinningDeal(), gameMode.getRules());
		}
		if (gameMode.getRules().parseState(result.state) != 0) {
			showMessage(getContext().getString("winningDeal_errLoad"));
			gameMode.getRules().startGame(getContext().getSettings(), new Random());
		} else {
			final int gameId = gameMode.getRules().getGameId();

			gameMode.getRules().winningDealId = result.id;
			// The server keeps the deal as it was won: every move is taken back so it starts anew.
			gameMode.getRules().state = 20;
			while (gameMode.getRules().undo()) {
			}
			gameMode.getRules().elapsedSeconds = 0;
			gameMode.getRules().score = 0;
			gameMode.getRules().setReady();

			// The preferred deck variant is applied only when it has the same card count as the
			// loaded deal. A 52-card deal keeps its own type if the preferred variant holds 104
			// cards.
			final DeckType preferred = GameCatalog.resolveVariant(getContext().getSettings(), gameId);
			boolean sameDeck = preferred.getDeckSize() == gameMode.getRules().deckType.getDeckSize();
			if (sameDeck) {
				gameMode.getRules().deckType = preferred;
			}
		}
		refreshAfterNewDeal();

		rebuildStageDelayed();
	}


	@Override
	public void render(float delta) {

		// The clear color is backgroundColor at full alpha.
		Gdx.gl.glClearColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		float deltaTime = Gdx.graphics.getDeltaTime();

		// Counters refresh every 0.25 s and refreshTimer is then reset to that interval.
		refreshTimer -= deltaTime;
		if (refreshTimer <= 0) {
			refreshCounters();
			refreshTimer = 0.25f;
		}

		if (winDelay > 0) {
			winDelay -= deltaTime;
			if (winDelay <= 0) {
				winDelay = 0;
				openEndScreen();
			}
		}

		if (helpDelay > 0) {
			helpDelay -= deltaTime;
			if (helpDelay <= 0) {
				helpDelay = 0;
				showHelp();
			}
		}

		// Each autoFinishStep returns the seconds until the next step. A step returning 0.1 runs
		// the next one about 0.1 s later, and a return of 0 ends the loop and clears the finishing
		// flag.
		if (pendingDelay > 0) {
			pendingDelay -= deltaTime;
			if (pendingDelay <= 0) {
				pendingDelay = gameMode.autoFinishStep();
				if (pendingDelay == 0) {
					gameMode.getRules().clearAutoFinishing();
				}
			}
		}
		// animTime is lowered by the delta passed in, while the timers above use
		// Gdx.graphics.getDeltaTime.
		animTime -= delta;
		stage.act(deltaTime);

		stage.draw();

		if (pendingToast != null) {
			pendingToast.update(Gdx.graphics.getDeltaTime());
		}
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		// A full rebuild fits every layer to the new size and leaves the menu shown.
		rebuildStage();
	}

	@Override
	public void resume() {
		super.resume();
		// startGame reloads the string saved by pause before the stage is rebuilt.
		startGame();
		rebuildStage();
	}


	/**
	 * Same key as the save entry. shareResult prefixes it with "game_" to look up the title.
	 */
	public String getGameKey() {
		return getSaveKey();
	}

	public Table getOverlay() {
		return overlay;
	}

	public Skin getSkin() {
		return host.gameData.getSkin();
	}

	/**
	 * One strip button: index picks the action (1 quit, 2 end or options dialog, 3 settings, 4
	 * undo), labelKey is a localized string key and iconName an atlas region.
	 */
	private static class MenuItem {
		int index;
		String labelKey;
		String iconName;

		MenuItem(int index, String labelKey, String iconName) {
			this.index = index;
			this.labelKey = labelKey;
			this.iconName = iconName;
		}
	}

	public int getGameId() {
		// This game id keys the save, the help flag and the stats.
		return gameMode.getRules().getGameId();
	}
}
