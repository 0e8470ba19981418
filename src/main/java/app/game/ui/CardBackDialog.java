/*
 * Shows a scrollable grid of card-back images and saves the tapped one as the reverse card in the
 * settings. build puts the scroll pane in a content table and a close button beneath it. Each
 * image button writes its name with setReverseCard, tells the listener "reverseCardName" when one
 * is set, and hides the dialog. Unlike the background picker, it loads nothing on tap; the images
 * come from getReverseRegion.
 */
package app.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.cards.DeckUtils;
import app.game.dialog.BaseDialog;
import app.game.dialog.DialogListener;

public class CardBackDialog extends BaseDialog {
	/**
	 * These names are passed to getReverseRegion and stored as the setting; array order is grid
	 * order.
	 */
	private static String[] cardNames = {
		"reverso1",        
		"reverso2",
		"reverso3",
		"reverso4",
		"reverso5",
		"reverso6",
		"reverso7",
		"reverso8",
		"reverso9",
		"reverso10",
		"reverso11",
		"reverso12",
		"reverso13",
		"reverso14",
		"reverso15",
		"reverso16",
		"reverso17",
		"reverso18",
		"reverso19",
		"reverso20",
		"reverso21",
		"reverso22",
		"reverso23",
		"reverso24",
		"reverso25"		
	};
	GameContext game;
	DialogListener listener;

	public CardBackDialog(GameContext game, DialogListener listener) {
		super(game.getString("window_backcard_title"), game.getSkin(), "dialog");
		this.game = game;
		this.listener = listener;
	}

	@Override
	public void build(Stage stage) {
		// Margins are truncated to int here, so a margin of 12.6 pads 12 on the sides and 37 on
		// top.
		pad((int) game.margin);
		padTop((int) (game.margin * 3));

		Skin skin = getSkin();
		Table table = new Table(skin);
		add(table).expand().fill();
		row();
		Table buttonTable = new Table(skin);
		add(buttonTable);
		Table scrollTable = new Table(skin);
		
		// Landscape gives 4 columns, otherwise 3; 25 names in 4 columns fill six rows and leave
		// one card on a seventh.
		int numCol = (Gdx.graphics.getWidth() > Gdx.graphics.getHeight())? 4: 3;
		float size = Math.round(game.margin * 6); 
		// Cell height is the width divided by DeckUtils.ratio and then rounded, so each cell keeps
		// the card proportions that ratio defines.
		float dHeight = Math.round(size / DeckUtils.ratio);
		for (int i = 0; i < cardNames.length; ++i) {
			if (i % numCol == 0)
				scrollTable.row().colspan(numCol);
			final String name = cardNames[i];
			TextureRegion cardBack = game.getAssets().getReverseRegion(name);

			ImageButton button = new ImageButton(new TextureRegionDrawable(cardBack));
			// The padding is cast to int as well, so margin 12.6 gives 6.
			button.pad((int) (game.margin / 2));
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					game.getSettings().setReverseCard(name);
					// The listener is optional; with null the setting still changes and the dialog
					// still closes.
					if (listener != null)
						listener.onAction("reverseCardName");
					hide();
				}
			});
			scrollTable.add(button).size(size, dHeight);
			Cell<?> cell = button.getImageCell();
			// Expanding and filling the image cell stretches the card back over the cell minus its
			// padding.
			cell.expand().fill();
		}

		ScrollPane scrollPane = new ScrollPane(scrollTable, skin);
		scrollPane.setScrollbarsOnTop(true);
		table.add(scrollPane);
		
		// create buttons
		Actor okButton = new TextButton(game.getString("but_label_close"), skin, "button_normal");
		okButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				hide();
			}
		});
		// The close button grows to 1.5 times its preferred width and 1.3 times its preferred
		// height.
		buttonTable.add(okButton).size(okButton.getWidth() * 1.5f, okButton.getHeight() * 1.3f).padTop(game.margin);
	}
}
