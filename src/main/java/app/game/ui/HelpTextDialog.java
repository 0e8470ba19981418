/*
 * Builds a scrolling help window. Its text comes from GameContext.readHelp for index 0, or from
 * readStrings with the GameCatalog family for a positive index. Colour tags are replaced before
 * display, and for a game a header with the game's name and image goes above the text. build reads
 * the stage size, so widths follow the screen's size and orientation. Only the close button calls
 * hide().
 */
package app.game.ui;

import app.game.dialog.BaseDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

/**
 * Help text dialog. Index 0 shows the general help followed by the app name and version. A
 * positive index shows that game family's text under a header with the game's name and image.
 */
public class HelpTextDialog extends BaseDialog {
    /**
     * 0 means general help. A negative value reads the general help too, but gets neither the name
     * and version line nor a header.
     */
    int gameIndex = 0;
    GameContext context;

    public HelpTextDialog (GameContext context) {
        super(context.getString("window_help_title"), context.getSkin(), "dialog");
        this.context = context;
        this.gameIndex = 0;
    }

    /**
     * The title comes from "dialog_gameoptions_but1", and gameIndex picks the game in GameCatalog.
     */
    public HelpTextDialog (GameContext context, int gameIndex) {
        super(context.getString("dialog_gameoptions_but1"), context.getSkin(), "dialog");
        this.context = context;
        this.gameIndex = gameIndex;
    }

    @Override
    public Bounds preferredBounds(Stage stage) {
        return new Bounds(160, 160, stage.getWidth()*0.99f, stage.getHeight()*0.99f);
    }

    @Override
    public void build(Stage stage) {
        String what = gameIndex > 0 ? context.readStrings(GameCatalog.getGameFamily(gameIndex)) : context.readHelp();
        // The name key takes the pack suffix; for example, variant 2 looks up "NAME_solpack". The
        // trailer is added directly after the help text, with nothing between them.
        String help = gameIndex == 0 ? what+"\"" + context.getString("NAME"+context.getPackSuffix()) +"\" v."+ context.getString("VERSION")+"\nExample Games © 2016-2022" : what;
        // The help text carries placeholder tags that are swapped for colour markup here. Any
        // other bracketed tag is left as it is.
        help = help.replace("[TITLE]", "[#00AEFF]").replace("[BOLD]", "[#73D2D5]").replace("[COLOR2]", "[#8AE234]");
        // Landscape uses 65% of the stage width and portrait 85%, rounded; for example, a
        // 1600-wide landscape stage gives 1040.
        float width = Math.round(stage.getWidth() > stage.getHeight() ? stage.getWidth()*0.65f : stage.getWidth()*0.85f);

        pad(context.margin);
        // The top gets three margins, the other sides one.
        padTop(context.margin*3);

        Skin skin = getSkin();
        Table windowTable = new Table(skin);
        add(windowTable).expand().fill();
        row();
        Table buttonsTable = new Table(skin);
        add(buttonsTable);
        // Stays null for index 0, and that null is what leaves the header out below.
        Table headTable = null;

        if(gameIndex > 0){
            String gameName = context.getString("game_"+GameCatalog.getGameKey(gameIndex));
            TextureAtlas.AtlasRegion gameImage = context.getAssets().gamesAtlas.findRegion("game_"+GameCatalog.getGameKey(gameIndex));

            float pad = context.margin*0.5f;
            headTable = new Table();

            // 90% of the stage width is split into three in landscape or two in portrait. For
            // example, a 1000-wide portrait stage gives 450.
            float labelWidth = Math.round(0.90f*stage.getWidth()/(stage.getWidth() > stage.getHeight() ? 3 : 2));
            // The image takes 85% of imageHeight and the title the remaining 15%. For example,
            // labelWidth 450 gives imageHeight 293, an image of 249.05 and a title of 43.95.
            float imageHeight = Math.round(labelWidth*0.65f);
            float labelHeight = imageHeight*0.85f;
            Label gameLabel = new Label(gameName, skin, "label_outline");
            gameLabel.setColor(Color.WHITE);
            gameLabel.setName("label1");
            gameLabel.setAlignment(Align.center);
            headTable.add(gameLabel).size(labelWidth, imageHeight-labelHeight).pad(pad/2);
            headTable.row();

            Image buttonImage = new Image(new TextureRegionDrawable(gameImage));
            buttonImage.setScaling(Scaling.fit);
            buttonImage.setName("image2");
            headTable.add(buttonImage).size(labelWidth, labelHeight).pad(pad/2).padBottom(pad*2);
        }

        Label contents = new Label(help, skin);
        contents.setWrap(true);
        Table contentsTable = new Table(skin);
        if(headTable != null) {
            contentsTable.add(headTable);
            // The padding from row() becomes the default for the cells of the next row.
            contentsTable.row().pad(context.margin/2);
        }
        // The text wraps at the computed width minus one margin.
        contentsTable.add(contents).pad(context.margin/2).width(width - context.margin);
        final ScrollPane scroll = new ScrollPane(contentsTable, skin);
        scroll.setScrollbarsOnTop(true);
        // Only vertical scrolling is allowed, so the wrapped text keeps its width.
        scroll.setScrollingDisabled(true, false);

        // The scroll pane is added without a size, so it takes its preferred size inside the
        // expanded, filled window cell.
        windowTable.add(scroll);

        Actor button = new TextButton(context.getString("but_label_close"), skin, "button_normal");
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
            }
        });

        // The close button is enlarged to 150% of its width and 130% of its height.
        buttonsTable.add(button).size(button.getWidth()*1.5f, button.getHeight()*1.3f).padTop(context.margin);
    }
}
