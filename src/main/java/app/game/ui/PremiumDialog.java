/*
 * Offers the premium purchase, or shows a different text when the user is already premium. The
 * constructor reads the premium state from isHostReady; build shows the icon, the text, a buy
 * button for non-premium users and a close button. onShow starts refreshPrice for non-premium
 * users. refreshPrice writes the localized price from host.listener into the buy button and
 * schedules itself again while the dialog is on a stage. The buy button asks host.listener to
 * showMessage with the product id.
 */
package app.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Scaling;

import app.game.dialog.BaseDialog;
import app.game.widgets.LabelScaler;

public class PremiumDialog extends BaseDialog {
	/**
	 * Public so callers can change the style before build; both buttons use it.
	 */
	public String buttonStyle = "button_normal";
	/**
	 * Set once in the constructor; it decides the text, whether the buy button exists, and whether
	 * price polling runs.
	 */
	boolean premium = false;
	/**
	 * Stays null for premium users, and refreshPrice checks for that.
	 */
	TextButton premiumButton = null;
	
	GameApp host;
	GameContext game;

	public PremiumDialog(GameApp host) {
		super(host.gameData.getString("buy_premium_title"), host.gameData.getSkin(), "dialog");
		this.host = host;
		game = host.gameData;
		this.premium = game.isHostReady();
	}

	private void refreshPrice() {
		// The price updates only when the listener exists and is ready and the buy button has been
		// built; the reschedule below runs either way.
		if (host.listener != null && host.listener.isReady() && premiumButton != null) {
			String idPrice = "prem01";
			String localPrice = host.listener.formatLabel(idPrice);
			// A null price leaves the padded label unchanged; a found price replaces it with the
			// label followed by the price in parentheses, without the padding.
			if (localPrice != null)
				premiumButton.setText(game.getString("buy_premium_button1") + " (" + localPrice + ")");
		}
		// poll again every half second while the dialog is on a stage
		if (getStage() != null) {
			addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
			    @Override
			    public void run() {
			    	refreshPrice();	
			    }
			})));
		}
	}

	@Override
	public void build(Stage stage) {
		// The margin is 5% of the smaller stage side, so a 720 by 1280 stage gives 36, and the top
		// padding is double that.
		float margin = Math.min(stage.getWidth(), stage.getHeight()) * 0.05f;
		pad(margin);
		padTop(margin * 2);
		
		Skin skin = getSkin();
		Table table = new Table(skin);
		add(table).expand().fill();
		row();
		Table buttonTable = new Table(skin);
		add(buttonTable);

		// The icon box is eight card widths square, and fit scaling keeps the image's proportions
		// inside it.
		float iconWidth = game.cardWidth * 8;
		Image image = new Image(game.getAssets().uiAtlas.findRegion("icon_premium"));
		image.setScaling(Scaling.fit);
		table.add(image).size(iconWidth, iconWidth);
		
		table.row();
		Label label = new Label(game.getString((premium) ? "buy_premium_text2" : "buy_premium_text1"), skin);
		final Cell<?> labelCell = table.add(label);
		LabelScaler.apply(label, labelCell);
		
		if (!premium) {
			TextButton button = new TextButton("    " + game.getString("buy_premium_button1") + "    ", skin, buttonStyle);
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (host.listener != null)
						host.listener.showMessage("prem01");
				}
			});
			// The buy button sits on its own row above the close button.
			buttonTable.add(button).padTop(margin).expand().padRight(margin / 2);
			buttonTable.row();
			premiumButton = button;
		}

			TextButton button = new TextButton(game.getString("buy_premium_button2"), skin, buttonStyle);
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					hide();
				}
			});
			buttonTable.add(button).padTop(margin).expand();
	}
	
	@Override
	public void onShow(Stage stage) {
		// Premium users have no buy button, so no price polling starts for them.
		if (!premium)
			refreshPrice();
	}
}
