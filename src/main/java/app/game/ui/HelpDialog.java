/*
 * Lays out a question dialog titled from the screen's current game, with two scaled labels above a
 * row of two buttons. Yes hides the dialog and then calls showHelpText on the screen passed in. No
 * only hides it. The game context supplies the strings, skin and margin that build reads.
 */
package app.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import app.game.dialog.BaseDialog;
import app.game.widgets.LabelScaler;

/**
 * Asks whether to show the rules for the current game. Yes closes this dialog and opens the rules
 * (showHelpText).
 */
public class HelpDialog extends BaseDialog {
    
	/**
	 * Source of the skin, the localized strings and the margin used for all padding.
	 */
	GameContext game;
	/**
	 * Screen whose showHelpText is called once Yes has hidden the dialog.
	 */
	GameScreen callback;
	
    public HelpDialog(GameContext game, GameScreen screen) {
        // The title comes from GameCatalog for the screen's current game id.
        super(GameCatalog.getGameTitle(game, screen.getGameId()), game.getSkin(), "dialog");
        this.game = game;
        callback = screen;
    }

    @Override
    public void build(Stage stage) {       
        // Every side gets one margin, then the top alone is raised to three margins.
        pad(game.margin);
        padTop(game.margin * 3);
        Skin s = getSkin();
        Table content = new Table(s);
        // The content cell expands and fills, so the button row added on the next row sits below
        // the question.
        this.add(content).expand().fill();
        this.row();
        Table actions = new Table(s);
        add(actions);
       
        final Label title = new Label(game.getString("dialog_showhelp_question1"), s);
        Cell tmp = content.add(title);
        // Each label is passed to LabelScaler together with its own cell; the second label does
        // the same inline.
        LabelScaler.apply(title, tmp);
        content.row();
        Label desc = new Label(game.getString("dialog_showhelp_question2"), s, "label_small");
        LabelScaler.apply(desc, content.add(desc));
        
        // The spaces around the text widen the button past the bare label width.
        Button yes = new TextButton(" " + game.getString("dialog_showhelp_yes") + " ", s, "button_normal");
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The dialog hides first, then showHelpText is called on the screen.
                hide();
                callback.showHelpText();
            }
        });
        // The height is 1.3 times the button's own height, and expand lets the two buttons share
        // the row's width.
        actions.add(yes).height(yes.getHeight() * 1.3f).padTop(game.margin).expand().padRight(game.margin / 2);
        
        Button no = new TextButton(" " + game.getString("dialog_showhelp_no") + " ", s, "button_normal");
        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
            }
        });
        // The yes button's height is reused here so both buttons come out the same height.
        actions.add(no).height(yes.getHeight() * 1.3f).padTop(game.margin).expand();

    }

}
