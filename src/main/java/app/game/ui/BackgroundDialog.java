/*
 * Shows a scrollable grid of background thumbnails from the backs atlas and applies the one the
 * user taps. build puts a scroll pane in a content table and a close button in a table below it.
 * Tapping a thumbnail stores its name in the settings, loads the background the settings now name,
 * tells the listener "backgroundName" when one is set, and hides the dialog. The column count
 * follows the window's orientation.
 */
package app.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.game.dialog.BaseDialog;
import app.game.dialog.DialogListener;

public class BackgroundDialog extends BaseDialog {
	/**
	 * Each entry is both the region key looked up in backsAtlas and the value saved to settings on
	 * tap, so entries must match region names; array order is grid order, filled left to right.
	 */
	private static final String[] backgroundNames = {        
		"back99",        
		"back01",        
		"back02",        
		"back03",        
		"back04",        
		"back05",        
		"back06",        
		"back07",        
		"back08",        
		"back09",        
		"back10",        
		"back11",        
		"back12",        
		"back13"
	};
	GameContext game;
	DialogListener listener;

	public BackgroundDialog(GameContext game, DialogListener listener) {
		super(game.getString("window_background_title"), game.getSkin(), "dialog");
		this.game = game;
		this.listener = listener;
	}

	@Override
	public void build(Stage stage) {
		pad(game.margin);
		padTop(game.margin * 3);

		Skin skin = getSkin();
		Table table = new Table(skin);
		add(table).expand().fill();
		row();
		Table buttonTable = new Table(skin);
		add(buttonTable);
		Table scrollTable = new Table(skin);
		
		// The thumbnail cell is margin times 8.5 rounded, and its height is 1.3 times that,
		// rounded; for example, margin 20 gives 170 by 221.
		float width = Math.round(game.margin * 8.5f); 
		float height = Math.round(width * 1.3f);
		// Landscape windows get 3 columns, and portrait or square windows get 2; with 14 names and
		// 3 columns the rows hold 3, 3, 3, 3 and 2.
		int numCol = (Gdx.graphics.getWidth() > Gdx.graphics.getHeight())? 3: 2;
		for (int i = 0; i < backgroundNames.length; ++i) {
			// A new row starts whenever i is a multiple of numCol.
			if (i % numCol == 0)
				scrollTable.row().colspan(numCol);
			final String name = backgroundNames[i];
			TextureAtlas.AtlasRegion img = game.getAssets().backsAtlas.findRegion(name);
			ImageButton button = new ImageButton(new TextureRegionDrawable(img));
			button.pad(game.margin / 2);
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					game.getSettings().setBackground(name);
					// Loads from settings.background rather than from name, so whatever
					// setBackground stored is what gets loaded.
					game.getAssets().loadBackground(game.getSettings().background);
					if (listener != null)
						listener.onAction("backgroundName");
					hide();
				}
			});
			scrollTable.add(button).size(width, height);
			// Expanding and filling the image cell stretches the thumbnail over the fixed cell
			// size minus the button padding.
			button.getImageCell().expand().fill(); 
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
		// The close button is sized to 1.5 times its preferred width and 1.3 times its preferred
		// height.
		buttonTable.add(okButton).size(okButton.getWidth() * 1.5f, okButton.getHeight() * 1.3f).padTop(game.margin);
	}
}
