/*
 * Lays out one image button for each value from MIN to MAX inside a scroll pane, with a close
 * button below them. Each button draws the UI atlas region "fontsize" plus its number. Tapping a
 * number passes that value to the listener and then hides the dialog. The close button hides the
 * dialog without calling the listener.
 */
package app.game.view.dialogs;

import app.game.dialog.BaseDialog;
import app.game.ui.GameContext;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Picks the font size, 1 to 5, from the "fontsize" regions the settings row shows. A tap reports
 * the number and closes.
 */
public class NumberPickerDialog extends BaseDialog {
    /**
     * Both ends are included, so the regions run from "fontsize1" to "fontsize5".
     */
    private static final int MIN = 1, MAX = 5;
    final GameContext game;
    /**
     * Receives the tapped value; closing the dialog never calls it.
     */
    final ValueListener listener;

    public interface ValueListener {
        void onValueChanged(int value);
    }

    public NumberPickerDialog(GameContext game, ValueListener listener) {
        super(game.getString("window_settings_fontsize"), game.getSkin(), "dialog");
        this.game = game;
        this.listener = listener;
    }

    @Override
    public void build(Stage stage) {
        pad(game.margin);
        padTop(game.margin * 3);
        Skin skin = getSkin();
        Table numbers = new Table(skin);
        ScrollPane scrollPane = new ScrollPane(numbers, skin);
        scrollPane.setScrollbarsOnTop(true);
        add(scrollPane).expand().fill();
        row();
        Table buttons = new Table(skin);
        add(buttons);

        // Each button is a square six margins wide, rounded; margin 20 gives 120.
        float d = Math.round(game.margin * 6);
        // All five in a row in landscape, rows of three in portrait.
        int columns = stage.getWidth() > stage.getHeight() ? 5 : 3;
        for (int i = MIN; i <= MAX; i++) {
            // A new row starts whenever the offset from MIN is a multiple of the column count,
            // including the first value. With three columns, the rows hold 1 to 3 and then 4 to 5.
            if ((i - MIN) % columns == 0) numbers.row();
            // A final copy, so each listener keeps its own number rather than the loop variable.
            final int value = i;
            ImageButton button = new ImageButton(new TextureRegionDrawable(game.getAssets().uiAtlas.findRegion("fontsize" + i)));
            button.pad(game.margin / 2);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    listener.onValueChanged(value);
                    hide();
                }
            });
            numbers.add(button).size(d, d).pad(game.margin / 4);
        }

        TextButton closeButton = new TextButton(game.getString("but_label_close"), skin, "button_normal");
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
            }
        });
        // Sized like the close button in HelpTextDialog: 1.5 times its width and 1.3 times its
        // height.
        buttons.add(closeButton).size(closeButton.getWidth() * 1.5f, closeButton.getHeight() * 1.3f).padTop(game.margin);
    }
}
