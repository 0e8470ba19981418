/*
 * Dialog offering three orientation buttons, with icons taken from uiAtlas regions "orientation0"
 * to "orientation2", inside a scroll pane and above a close button. A click passes the button's
 * index 0–2 to setOrientation, tells the optional listener "orientation" and hides the dialog;
 * close only hides it.
 */
package app.game.ui;

import app.game.dialog.BaseDialog;
import app.game.dialog.DialogListener;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class OrientationDialog extends BaseDialog {

    GameContext app;
    DialogListener listener;

    public OrientationDialog(GameContext app, DialogListener listener) {
        super(app.getString("window_orientation_title"), app.getSkin(), "dialog");
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void build(Stage stage) {
        pad(app.margin);
        padTop(app.margin * 3);
        Skin skin = getSkin();

        Table tableScroller = new Table(skin);
        this.add(tableScroller).expand().fill();
        this.row();

        Table panelBottom = new Table(skin);
        this.add(panelBottom);

        // create orientation list
        Table table = new Table(skin);
        float d = Math.round(app.margin * 6);

        for (int i = 0; i < 3; i++) {
            // A final copy of the loop counter for the click listener to capture.
            final int index = i;
            // A new row on every pass stacks the three icons vertically, one per row.
            table.row().colspan(3);
            // The index chooses the icon here and is the same value passed to setOrientation on
            // click.
            TextureAtlas.AtlasRegion icon = app.getAssets().uiAtlas.findRegion("orientation" + i);
            ImageButton button = new ImageButton(new TextureRegionDrawable(icon));
            button.pad(app.margin);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    app.setOrientation(index);
                    // The listener may be null; the orientation is set and the dialog hides either
                    // way.
                    if (listener != null) {
                        listener.onAction("orientation");
                    }
                    hide();
                }
            });
            table.add(button).size(d, d);
        }
        ScrollPane scrollPane = new ScrollPane(table, skin);
        scrollPane.setScrollbarsOnTop(true);
        tableScroller.add(scrollPane);

        TextButton closeButton = new TextButton(app.getString("but_label_close"), skin, "button_normal");
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
            }
        });
        // Close button is sized at 1.5× its width and 1.3× its height, below the list.
        panelBottom.add(closeButton).size(closeButton.getWidth() * 1.5f, closeButton.getHeight() * 1.3f).padTop(app.margin);
    }
}
