/*
 * Builds the new-game prompt and, for a winning deal, runs the fetch behind a loading dialog.
 * build reads the catalog answer and newMode, then creates either yes/no buttons, two ItemTile
 * choices, or a single tile with yes and dismiss buttons. The winning-deal action calls
 * fetchWinningDeal, which disables the actor named ButNewGame1, shows a modal LoadingDialog whose
 * onShow starts the repository fetch, then parses the data and picks a deal. A picked deal closes
 * this dialog and goes to the navigator's loadDeal. Any failure shows a message or reports the
 * error, then re-enables that actor.
 */
package app.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import app.cards.DeckType;
import app.game.data.Labels;
import app.game.data.loading.LoadingDialog;
import app.game.core.base.deals.DealRepository;
import app.game.data.repo.ErrorReporter;
import app.game.dialog.BaseDialog;
import app.game.dialog.SolidDrawableFactory;
import app.game.widgets.LabelScaler;

/**
 * Offers a new game. The layout depends on the catalog answer for the current game and on the
 * newMode setting: a plain yes/no, two choice tiles, or one tile with yes/no buttons.
 */
public class NewGameDialog extends BaseDialog {
	/**
	 * True when the game can be continued. It hides the question label and, in both tile layouts,
	 * turns the dismiss button's text into the continue label.
	 */
	boolean resumable;
	GameScreen navigator;
	GameContext game;
	
	/**
	 * Makes the solid drawables used for the tile backgrounds and for the disabled look.
	 */
	SolidDrawableFactory drawables;
	/**
	 * Read once in the constructor, so changing the setting later does not alter this dialog's
	 * layout or its yes action.
	 */
	final int newMode;

	public NewGameDialog(GameContext game, GameScreen navigator, boolean resumable) {
		super(game.getString("dialog_newgame_title"), game.getSkin(), "dialog");
		this.game = game;
		this.navigator = navigator;
		this.resumable = resumable;
		this.drawables = new SolidDrawableFactory();
		this.newMode = game.getSettings().newMode;
	}

	/**
	 * Greys out and disables the actor named "ButNewGame1" so it can't be tapped again while a
	 * deal request runs; a failed request gives it back. That actor is the second tile or the yes
	 * button. The answer NO layout has no actor by that name.
	 */
	private void disableDealButton() {
		int cc_normal = 0x808080CC;
		// This drawable replaces the tile or button background; fetchWinningDeal saves the
		// previous one first so it can restore it.
		SpriteDrawable background = drawables.create(cc_normal);
		((Table)findActor("ButNewGame1")).setBackground(background);
		((Table)findActor("ButNewGame1")).setTouchable(Touchable.disabled);
	}
	
	/**
	 * Reached only after a successful pick; it closes this dialog before the navigator loads the
	 * deal.
	 */
	private void onDealResult(DealParser.DealResult data) {
		hide();
		navigator.loadDeal(data);
	}
	
	private void fetchWinningDeal() {
		final Table dealButton = findActor("ButNewGame1");
		// The current background must be captured before disableDealButton overwrites it, because
		// both failure paths restore this saved value.
		final Drawable enabled = dealButton.getBackground();
		disableDealButton();
		final DealRepository repo = game.getDealRepository();
		final int gameId = navigator.getGameId();
		final String dealKey = GameCatalog.getGameKey(gameId);
		final DeckType deck = GameCatalog.resolveVariant(game.getSettings(), gameId);
		final String deckCode = DeckType.toCode(deck);
		final int deckId = DeckType.toId(deck);
		// dataKey joins the game key and the numeric deck id, so key "k" with deck id 2 gives
		// "k_2"; the picker gets dataKey, while the fetch takes the key, code and id separately.
		final String dataKey = dealKey + "_" + deckId;
		// The fetch starts in onShow, so the request runs only once the loading dialog is showing;
		// each outcome hides that dialog first.
		new LoadingDialog(game, Labels.getLabel(game, Labels.LOADING), new LoadingDialog.LoadingListener() {
			@Override
			public void onShow(final LoadingDialog dialog) {
				repo.fetch(dealKey, deckCode, deckId, new DealRepository.DealCallback() {
					@Override
					public void onSuccess(String data) {
						dialog.hide();
						DealParser results = new DealParser();
						// The picker runs even when parse returned an error; a nonzero code or a
						// null pick both count as failure.
						int err = results.parse(data);
						DealParser.DealResult rec = game.getDealPicker().pickDeal(dataKey, results);
						if (rec == null || err != 0) {
							// error code 40: no deal data available
							if (err == 40)
								navigator.showMessage(game.getString("winningDeal_errNoData"));
							else
								ErrorReporter.report(navigator, game, 11, "");
							// Restoring the background and touchability lets the user try the
							// request again.
							dealButton.setBackground(enabled);
							dealButton.setTouchable(Touchable.enabled);
							return;
						}
						onDealResult(rec);
					}
					@Override
					public void onError(int code, String message) {
						dialog.hide();
						// Repository errors get the same code 40 check as parse errors; other
						// codes reach the reporter with their own message.
						if (code == 40)
							navigator.showMessage(game.getString("winningDeal_errNoData"));
						else
							ErrorReporter.report(navigator, game, code, message);
						dealButton.setBackground(enabled);
						dealButton.setTouchable(Touchable.enabled);
					}
				});
			}
		}).modal().show(navigator.getStage());
	}
	
	@Override
	public void build(Stage stage) {
		// The answer chooses between the plain new-game question and the winning-deal choices.
		GameCatalog.Answer answer = GameCatalog.getAnswerFor(navigator.getGameId());
		pad(game.margin);
		padTop(game.margin * 3);

		// define table layout
		Skin skin = getSkin();
		Table table = new Table(skin);
		add(table).expand().fill();
		row();
		Table buttonTable = new Table(skin);
		add(buttonTable);
		Table scrollTable = new Table(skin);

		// create content
		if (!resumable) {
			final Label label = new Label(game.getString("dialog_newgame_question"), skin);
			final Cell labelCell = table.add(label);
			LabelScaler.apply(label, labelCell);
		}

		// With answer NO there is no winning-deal choice: yes starts a new game at once, and no
		// just closes the dialog.
		if (answer == GameCatalog.Answer.NO) {
			TextButton button = new TextButton(" " + game.getString("dialog_newgame_yes") + " ", skin, "button_normal");
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					hide();
					navigator.newGame();
				}
			});
			buttonTable.add(button).height(button.getHeight() * 1.3f).padTop(game.margin).padRight(game.margin / 2);
			TextButton noButton = new TextButton(" " + game.getString("dialog_newgame_no") + " ", skin, "button_normal");
			noButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					hide();
				}
			});
			// The no button takes the yes button's height, so both buttons match.
			buttonTable.add(noButton).height(button.getHeight() * 1.3f).padTop(game.margin);
		}
		else if (newMode == 2) {
			// newMode 2 shows both choices as tiles: index 0 starts a new game and index 1 fetches
			// a winning deal. Both tiles share this one drawable.
			SpriteDrawable cc_normal = drawables.create(0xFFFFFFCC);
			table.row();

			for (int i = 0; i < 2; ++i) {
				// The tile width is 80% of the stage width, capped at 30 card widths and rounded;
				// for example, stage 1000 with cardWidth 20 gives min(800, 600) = 600.
				float width = Math.round(Math.min(stage.getWidth() * 0.8f, game.cardWidth * 30));
				TextureAtlas.AtlasRegion icon = game.getAssets().uiAtlas.findRegion("winningdeals" + i);
				String label = game.getString("winningDeal_label" + i);
				String desc = game.getString("winningDeal_text" + i);
				// Only the winning-deal tile gets the absurd note appended.
				if (i == 1 && answer == GameCatalog.Answer.YES_ABSURD) {
					desc += "(" + game.getString("winningDeal_textAbsurd") + ")";
				}

				ItemTile itemTile = new ItemTile(game, skin);
				itemTile.setContent(width, icon, label, desc, cc_normal);
				final int index = i;
				itemTile.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (index == 0) {
							hide();
							navigator.newGame();
						}
						else if (index == 1)
							fetchWinningDeal();
					}
				});
				// The tiles are named ButNewGame0 and ButNewGame1; the second one is what
				// fetchWinningDeal disables and restores.
				itemTile.setName("ButNewGame" + i);
				scrollTable.add(itemTile).padTop(game.margin / 2);
				scrollTable.row();
			}

			ScrollPane scrollPane = new ScrollPane(scrollTable, skin, "scrollpane_transparent");
			scrollPane.setScrollbarsOnTop(true);
			table.add(scrollPane);

			// The dismiss button only closes the dialog; its text depends on whether the game can
			// be resumed.
			String label2 = resumable ? Labels.getLabel(game, Labels.CONTINUE) : game.getString("dialog_newgame_no");
			TextButton button = new TextButton(" " + label2 + " ", skin, "button_normal");
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					hide();
				}
			});
			buttonTable.add(button).height(button.getHeight() * 1.3f).padTop(game.margin);
			buttonTable.row();
		}
		else {
			// Any other newMode shows one tile chosen by newMode, with a yes button and a dismiss
			// button below it.
			SpriteDrawable cc_normal = drawables.create(0xFFFFFFCC);
			float width = Math.round(Math.min(stage.getWidth() * 0.8f, game.cardWidth * 30));
			// Asset and string keys are built from newMode, e.g. newMode 1 gives
			// "winningdeals1" and "winningDeal_label1".
			TextureAtlas.AtlasRegion icon = game.getAssets().uiAtlas.findRegion("winningdeals" + newMode);
			String label = game.getString("winningDeal_label" + newMode);
			String desc = game.getString("winningDeal_text" + newMode);
			if (newMode == 1 && answer == GameCatalog.Answer.YES_ABSURD) {
				desc += "(" + game.getString("winningDeal_textAbsurd") + ")";
			}

			ItemTile itemTile = new ItemTile(game, skin);
			itemTile.setContent(width, icon, label, desc, cc_normal);
			// This tile has no click listener; only the yes button acts.
			scrollTable.add(itemTile).padTop(game.margin / 2);
			scrollTable.row();
			table.row();
			ScrollPane scrollPane = new ScrollPane(scrollTable, skin, "scrollpane_transparent");
			scrollPane.setScrollbarsOnTop(true);
			table.add(scrollPane);
			
			// create buttons
			TextButton yesButton = new TextButton(" " + game.getString("dialog_newgame_yes") + " ", skin, "button_normal");
			yesButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Only newMode 0 (new game) and 1 (winning deal) have a yes action.
					if (newMode == 0) {
						hide();
						navigator.newGame();
					}
					else if (newMode == 1)
						fetchWinningDeal();
				}
			});
			// Named so disableDealButton greys and disables this button during the request.
			yesButton.setName("ButNewGame" + 1);
			buttonTable.add(yesButton).height(yesButton.getHeight() * 1.3f).padTop(game.margin).padRight(game.margin / 2);
			String label2 = game.getString("dialog_newgame_no");
			if (resumable)
				label2 = Labels.getLabel(game, Labels.CONTINUE);
			TextButton button = new TextButton(" " + label2 + " ", skin, "button_normal");
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					hide();
				}
			});
			// The dismiss button takes the yes button's height, so both buttons match.
			buttonTable.add(button).height(yesButton.getHeight() * 1.3f).padTop(game.margin);
		}
	}

	/**
	 * A clickable row with a square icon on the left and, on the right, a title above a wrapped
	 * description, all sized to fit a given total width.
	 */
	private class ItemTile extends Table {
		GameContext game;
		Skin skin;

		public ItemTile(GameContext game, Skin skin) {
			super(skin);
			this.game = game;
			this.skin = skin;
		}
		
		/**
		 * Returns without adding anything when label or desc is null. The icon is a square 18% of
		 * the width, so width 600 gives 108, and the text column gets the width minus the icon
		 * minus one margin.
		 */
		public void setContent(float width, TextureRegion icon, String label, String desc, Drawable background) {
			if (label == null || desc == null) {
				return;
			}
			if (background != null)
				setBackground(background);

			float margin = game.margin;
			float halfMargin = Math.round(margin / 2);
			float quarterMargin = Math.round(margin / 4);

			float size = Math.round(width * 0.18f);

			setTouchable(Touchable.enabled);
			
			Image img;
			if (icon == null) {
				// transparent placeholder when the icon is missing
				Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
				pixmap.setColor(Color.CLEAR);
				pixmap.fill();
				SpriteDrawable drawable = new SpriteDrawable(new Sprite(new Texture(pixmap)));
				// The pixmap can be disposed once the Texture has been created from it.
				pixmap.dispose();
				img = new Image(drawable);
			}
			else {
				img = new Image(new TextureRegionDrawable(icon));
			}
			img.setSize(size, size);
			// With fillX the image is scaled to the icon width, keeping its proportions.
			img.setScaling(Scaling.fillX);
			img.setName("image2");

				Table cellTable = new Table();
			
				Label titleLabel = new Label(label, skin);
				titleLabel.setColor(Color.BLACK);
				titleLabel.setName("label1");
				titleLabel.setAlignment(Align.left);
				Cell<?> cell = cellTable.add(titleLabel).align(Align.left);
				// The title is fitted one margin narrower than the description column; for
				// example, width 600, icon 108 and margin 20 give 452 against 472.
				LabelScaler.fit(titleLabel, width - size - 2 * margin);
				cellTable.row();
				Label descLabel = new Label(desc, skin, "label_tiny");
				descLabel.setColor(Color.BLACK);
				descLabel.setName("label2");
				// Wrapping relies on the fixed cell width set below to break the lines.
				descLabel.setWrap(true);
				descLabel.setAlignment(Align.left);
				cell = cellTable.add(descLabel).align(Align.left);
				cell.width(width - size - margin).padTop(quarterMargin);

			add(img).width(size).height(size).align(Align.center).pad(halfMargin);
			add(cellTable).width(width - size - margin).padTop(quarterMargin).padBottom(halfMargin);
		
			pad(quarterMargin);
		}
	}
}
