/*
 * Builds a titled message dialog with a content table above a button table. The yes button hides
 * the dialog and then calls the callback. The no button is added only when noText is not null and
 * hides the dialog without a callback. Both buttons go through hide, so a subclass can override
 * hide to act on every close.
 */
package app.game.dialog;

import app.game.widgets.LabelScaler;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A message with one button (it confirms) or two (yes confirms, no only closes).
 */
public class ConfirmDialog extends BaseDialog {
    final String message, yesText, noText;
    /**
     * Called only from the yes button, after hide.
     */
    final Callback callback;

    public interface Callback {
        void onConfirm();
    }

    public ConfirmDialog(Skin skin, String title, String message, String buttonText, Callback callback) {
        this(skin, title, message, buttonText, null, callback);
    }

    public ConfirmDialog(Skin skin, String title, String message, String yesText, String noText, Callback callback) {
        super(title, skin, "dialog");
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
        this.callback = callback;
    }

    @Override
    public void build(Stage stage) {
        // Margin is 5% of the shorter stage side, as in the premium dialog.
        float margin = Math.min(stage.getWidth(), stage.getHeight()) * 0.05f;
        pad(margin);
        padTop(margin * 2);
        Skin skin = getSkin();
        Table content = new Table(skin);
        // The content cell takes all spare space, so the button row stays at the bottom at its own
        // size.
        add(content).expand().fill();
        row();
        Table buttons = new Table(skin);
        add(buttons);

        Label label = new Label(message, skin);
        LabelScaler.apply(label, content.add(label));

        // The spaces on each side widen the button around its text.
        TextButton yes = new TextButton(" " + yesText + " ", skin, "button_normal");
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
                callback.onConfirm();
            }
        });
        // Both buttons get 1.3 times the yes button's natural height. padRight leaves half a
        // margin of gap before the no button.
        buttons.add(yes).height(yes.getHeight() * 1.3f).padTop(margin).expand().padRight(margin / 2);
        if (noText != null) {
            TextButton no = new TextButton(" " + noText + " ", skin, "button_normal");
            no.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    hide();
                }
            });
            buttons.add(no).height(yes.getHeight() * 1.3f).padTop(margin).expand();
        }
    }
}
