/*
 * Builds the end-of-game dialog: a title chosen by whether result.state is 41, a score line styled
 * for a win or a loss, an optional deal banner, and a column of action buttons inside a vertically
 * scrolling pane. The constructor only stores its arguments and fixes the won flag, while
 * build(stage) lays out the content and needs the stage for its width. Every button click calls
 * one GameScreen action, or retry, which opens a NewGameDialog on the screen's stage, and then
 * hides this dialog.
 */
package app.game.ui;

import app.game.dialog.BaseDialog;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public class FinishedGameDialog extends BaseDialog {
    GameContext context;
    GameScreen listener;
    GameSession result;

    boolean won;
    boolean showExtra;

    public FinishedGameDialog (GameContext context, GameScreen listener, GameSession result, boolean showExtra) {
        // The title key is picked inside the super call, before any field is assigned, so the
        // state test appears here and again for won.
        super(context.getString(result.state == 41 ? "dialog_finishedgame_title_win" : "dialog_finishedgame_title_lost"), context.getSkin(), "dialog");
        this.context = context;
        this.listener = listener;
        this.result = result;
        this.won = result.state == 41;
        this.showExtra = showExtra;
    }

    @Override
    public void build(Stage stage) {
        pad(context.margin);
        padTop(context.margin * 3);

        Skin skin = getSkin();
        Table windowTable = new Table(skin);
        add(windowTable).expand().fill();

        Table buttonsTable = new Table(skin);
        // The scroll pane wraps buttonsTable while it is still empty; rows added below still show
        // in it, and the pane is placed in windowTable only at the end of build.
        final ScrollPane scroll = new ScrollPane(buttonsTable, skin, "scrollpane_transparent");

        // A win adds two centered outlined lines with colour markup, and a loss adds one smaller
        // left-aligned line; both show the score after a plus sign.
        if(won) {
            buttonsTable.add(new Label("[#40E540]"+context.getString("label_victory")+"[]", skin, "label_outline")).expand().align(Align.center);
            buttonsTable.row();
            buttonsTable.add(new Label("[#00D500]"+context.getString("but_label_points")+" : +" + result.score+"[]", skin, "label_outline")).expand().align(Align.center);
            buttonsTable.row();
        }
        else {
            buttonsTable.add(new Label(context.getString("but_label_points")+" : +" + result.score, skin, "label_small")).expand().align(Align.left);
            buttonsTable.row();
        }

        // The banner appears for any answer except NO. Its icon and text keys end in 1 or 0 from
        // isWinningDeal(), e.g. "winningdeals1".
        GameCatalog.Answer answer = GameCatalog.getAnswerFor(listener.getGameId());
        if(answer != GameCatalog.Answer.NO) {
            int has = listener.isWinningDeal() ? 1 : 0;
            TextureAtlas.AtlasRegion icon = context.getAssets().uiAtlas.findRegion("winningdeals"+has);
            String text = context.getString("winningDeal_label"+has);
            String subText = listener.isWinningDeal() ? DealParser.formatDealId(listener.getWinningDealId()) : "";
            // Banner width is the smaller of 80% of the stage width and 30 card widths, rounded: a
            // 1000-wide stage with cardWidth 20 gives min(800, 600) = 600.
            float iconSize = Math.round(Math.min(stage.getWidth() * 0.8f, context.cardWidth * 30));
            GameOptionsDialog.DealBanner winningDealTable = new GameOptionsDialog.DealBanner(context, skin);
            winningDealTable.show(iconSize, icon, text, subText);

            buttonsTable.add(winningDealTable).padTop(context.margin/4);
            buttonsTable.row();
        }

        Actor button;
        int newMode = context.getSettings().newMode;
        // Only then does button 1 open a NewGameDialog; otherwise it starts a new game directly.
        boolean useNewContextual = GameCatalog.getAnswerFor(listener.getGameId()) != GameCatalog.Answer.NO && newMode != 0;
        // A won game loops only to 6, so buttons 7 and 8 can appear only after a loss.
        for(int i = 1; i <= (won ? 6 : 8); i++){
            String but = "dialog_finishedgame_but"+i;
            button = new TextButton(context.getString(but), skin, "button_normal");
            // buttons 7 and 8 are only shown when extra options are enabled
            if((i == 7 || i == 8) && !showExtra) continue;
            // index and contextual are copied into finals so each anonymous listener keeps the
            // values of its own iteration.
            final int index = i;
            final boolean contextual = useNewContextual;
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    switch (index){
                        case 1:
                            if(contextual) retry();
                            else listener.newGame();
                            break;
                        case 2:
                            listener.showHelpText();
                            break;
                        case 3:
                            listener.showNewGameDialog();
                            break;
                        case 4:
                            listener.shareResult();
                            break;
                        case 5:
                            listener.showStatistics();
                            break;
                        case 6:
                            listener.showHelp();
                            break;
                        case 7:
                            listener.undoMove();
                            break;
                        case 8:
                            listener.replayDeal();
                            break;
                    }
                    // hide() runs after every action, including retry, so this dialog closes after
                    // any follow-up dialog has been opened.
                    hide();
                }
            });
            buttonsTable.row();
            // Calling row() before each add puts every button on its own row, expanded to the full
            // width.
            buttonsTable.add(button).padTop(context.margin/2).expand().fill();
        }

        windowTable.add(scroll);
        // Horizontal scrolling is off and vertical is on, so a list taller than the dialog scrolls
        // only up and down.
        scroll.setScrollingDisabled(true, false);
    }

    /**
     * Opens the dialog on the screen's stage rather than the stage passed to build; it is reached
     * from button 1 only when contextual is true.
     */
    public void retry(){
        NewGameDialog retry = new NewGameDialog(context, listener, true);
        retry.open(listener.getStage());
    }
}
