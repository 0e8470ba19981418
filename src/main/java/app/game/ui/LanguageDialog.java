/*
 * Dialog that shows one flag button for each region of the language atlas in a scrolling grid,
 * with a close button underneath. build lays out a scroll area row and a bottom panel row. A flag
 * click passes that region's name to setLanguage, tells the optional listener "language" and hides
 * the dialog, while close only hides it.
 */
package app.game.ui;

import app.game.dialog.BaseDialog;
import app.game.dialog.DialogListener;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

public class LanguageDialog extends BaseDialog {

    GameContext app;
    DialogListener listener;

    public LanguageDialog(GameContext app, DialogListener listener) {
        super(app.getString("window_language_title"), app.getSkin(), "dialog");
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void build(Stage stage) {

        pad(app.margin);
        padTop(app.margin * 3);
        Skin skin = getSkin();

        Table scroller = new Table(skin);
        this.add(scroller).expand().fill();
        this.row();

        Table bottomPanel = new Table(skin);
        this.add(bottomPanel);

        // create language list
        Table table = new Table(skin);
        // Square button side, e.g. margin 10 gives 60.
        float d = Math.round(app.margin * 6);

        Array<TextureAtlas.AtlasRegion> regions = app.getAssets().langAtlas.getRegions();
        for (int i = 0; i < regions.size; i++) {
            // A new row every second region keeps two flags per row, e.g. five regions give rows
            // of 2, 2 and 1.
            if (i % 2 == 0) {
                table.row().colspan(2);
            }
            // The atlas region name is both the key for the flag image and the value given to
            // setLanguage.
            String name = regions.get(i).name;
            TextureRegion flag = app.getAssets().getLangRegion(name);
            ImageButton button = new ImageButton(new TextureRegionDrawable(flag));
            button.pad(app.margin);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    app.setLanguage(name);
                    // The listener may be null; the language is set and the dialog hides either
                    // way.
                    if (listener != null) {
                        listener.onAction("language");
                    }
                    hide();
                }
            });
            table.add(button).size(d, d);
        }
        ScrollPane scrollPane = new ScrollPane(table, skin);
        scrollPane.setScrollbarsOnTop(true);
        scroller.add(scrollPane);

        TextButton closeButton = new TextButton(app.getString("but_label_close"), skin, "button_normal");
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
            }
        });
        // Close button is sized at 1.5× its width and 1.3× its height.
        bottomPanel.add(closeButton).size(closeButton.getWidth() * 1.5f, closeButton.getHeight() * 1.3f).padTop(app.margin);
    }
}
