/*
 * Builds the in-game options dialog for the current game, titled from its game key, with an
 * optional deal banner and five buttons in a vertically scrolling pane; each click routes to a
 * GameScreen action and then hides the dialog. DealBanner is a reusable Table, also created by the
 * finished-game dialog, that draws an icon beside one or two lines of black text on a solid
 * background. A caller creates it, calls show with a width, and adds it to a layout. show derives
 * the icon and text column sizes from that width.
 */
package app.game.ui;

import app.game.dialog.BaseDialog;
import app.game.dialog.SolidDrawableFactory;
import app.game.widgets.LabelScaler;
import app.util.StringUtils;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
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
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

public class GameOptionsDialog extends BaseDialog {
    GameContext context;
    GameScreen listener;

    public GameOptionsDialog (GameContext context, GameScreen listener) {
        // The title key joins "game_" with the screen's game key, so each game needs its own
        // string entry.
        super(context.getString("game_"+listener.getGameKey()), context.getSkin(), "dialog");
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void build(Stage stage) {
        pad(context.margin);
        padTop(context.margin*3);

        Skin skin = getSkin();
        Table windowTable = new Table(skin);
        add(windowTable).expand().fill();

        Table buttonsTable = new Table(skin);
        final ScrollPane scroll = new ScrollPane(buttonsTable, skin, "scrollpane_transparent");

        // This builds the same banner as the finished-game dialog: it is skipped when the catalog
        // answer for this game is NO, and the deal id is passed as a second line only for a
        // winning deal.
        GameCatalog.Answer answer = GameCatalog.getAnswerFor(listener.getGameId());
        if(answer != GameCatalog.Answer.NO) {
            int has = listener.isWinningDeal() ? 1 : 0;
            TextureAtlas.AtlasRegion icon = context.getAssets().uiAtlas.findRegion("winningdeals"+has);
            String text = context.getString("winningDeal_label"+has);
            String subText = listener.isWinningDeal() ? DealParser.formatDealId(listener.getWinningDealId()) : "";
            float iconSize = Math.round(Math.min(stage.getWidth() * 0.8f, context.cardWidth * 30));
            DealBanner winningDealTable = new DealBanner(context, skin);
            winningDealTable.show(iconSize, icon, text, subText);

            buttonsTable.add(winningDealTable).padTop(context.margin/4);
            buttonsTable.row();
        }

        Actor button;
        // Labels come from dialog_gameoptions_but1 to but5, and every button sits on its own
        // full-width row.
        for(int i = 1; i <= 5; i++){
            String but = "dialog_gameoptions_but"+i;
            button = new TextButton(context.getString(but), skin, "button_normal");
            final int index = i;
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    switch (index){
                        case 1:
                            listener.showHelpText();
                            break;
                        case 2:
                            listener.replayDeal();
                            break;
                        case 3:
                            listener.openSettingsDialog();
                            break;
                        case 4:
                            listener.showStatistics();
                            break;
                    }
                    hide();
                }
            });
            buttonsTable.row();
            buttonsTable.add(button).padTop(context.margin/2).expand().fill();
        }

        windowTable.add(scroll);
        scroll.setScrollingDisabled(true, false);
    }

    /**
     * Content is built only in show, so until show is called the banner stays an empty Table.
     */
    public static class DealBanner extends Table {
        GameContext context;
        Skin skin;

        public DealBanner(GameContext context, Skin skin){
            super(skin);
            this.context = context;
            this.skin = skin;
        }

        /**
         * Returns without changing anything when either text is null, so a one-line banner needs
         * an empty subText rather than null. The icon takes 14% of width and the text the rest:
         * width 600 with margin 8 gives iconSize 84 and text1Width 516, so the first label's cell
         * is 508 wide and it is fitted to 500.
         */
        public void show(float width, TextureRegion icon, String mainText, String subText){
            if(mainText == null || subText == null) return;

            // The factory result is checked for null; without it the banner gets no background but
            // is still laid out.
            SpriteDrawable drawable = new SolidDrawableFactory().create(0xFFFFFFCC);
            if (drawable != null)setBackground(drawable);

            final float margin = context.margin;
            final float halfMargin = Math.round(margin/2f);
            final float quarterMargin = Math.round(margin/4f);
            final float iconSize = Math.round(width * 0.14f);

            setTouchable(Touchable.enabled);

            Image buttonImage;
            // Without an icon, a transparent 1x1 texture fills an image of the same size, so the
            // text column keeps its place.
            if(icon == null) {
                Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                pixmap.setColor(Color.CLEAR);
                pixmap.fill();
                buttonImage = new Image(new SpriteDrawable(new Sprite(new Texture(pixmap))));
                pixmap.dispose();
            }
            else {
                buttonImage = new Image(new TextureRegionDrawable(icon));
            }
            buttonImage.setSize(iconSize, iconSize);
            // Scaling.fillX scales the region to the image width while keeping its aspect ratio.
            buttonImage.setScaling(Scaling.fillX);
            // The names image2, label1 and label2 let these actors be found by name inside the
            // banner.
            buttonImage.setName("image2");

            Table textTable = new Table();
            Label label1 = new Label(mainText, skin);
            label1.setColor(Color.BLACK);
            label1.setName("label1");
            label1.setAlignment(Align.left);
            Cell cell = textTable.add(label1).align(Align.left);
            float text1Width = width - iconSize;
            cell.width(text1Width - margin);
            LabelScaler.fit(label1, (text1Width - margin*2));

            // The second line is added only for a non-blank subText; it wraps within the same
            // width as the first label's cell.
            if(!StringUtils.isBlank(subText)) {
                textTable.row();
                Label label2 = new Label(subText, skin, "label_small");
                label2.setColor(Color.BLACK);
                label2.setName("label2");
                label2.setWrap(true);
                label2.setAlignment(Align.left);
                textTable.add(label2).align(Align.left).width(text1Width - margin);
            }

            // Icon and text sit side by side in one row: a fixed square icon cell with half-margin
            // padding, then the text table with quarter-margin top and half-margin bottom and left
            // padding.
            add(buttonImage).width(iconSize).height(iconSize).align(Align.center).pad(halfMargin);
            add(textTable).padTop(quarterMargin).padBottom(halfMargin).padLeft(halfMargin);

            // The outer pad is half of the rounded quarter margin: margin 8 gives quarterMargin 2
            // and an outer pad of 1.
            pad(quarterMargin/2);
        }
    }
}
