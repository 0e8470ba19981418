/*
 * Shows one label in the skin's dialog style with an empty title. From onShow it hands itself to
 * the listener, after BaseDialog.show has sized and centred it.
 */
package app.game.data.loading;

import app.game.dialog.BaseDialog;
import app.game.ui.GameContext;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/** A box with a text; once it is on the stage the listener starts its work and hides it when done. */
public class LoadingDialog extends BaseDialog {
    public interface LoadingListener {
        void onShow(LoadingDialog dialog);
    }

    private final GameContext game;
    private final String text;
    private final LoadingListener listener;

    public LoadingDialog(GameContext game, String text, LoadingListener listener) {
        super("", game.getSkin(), "dialog");
        this.game = game;
        this.text = text;
        this.listener = listener;
    }

    /**
     * Returns this, so it can be chained straight into open or show.
     */
    public LoadingDialog modal() {
        setModal(true);
        return this;
    }

    @Override
    public void build(Stage stage) {
        pad(game.margin);
        add(new Label(text, getSkin()));
    }

    @Override
    public void onShow(Stage stage) {
        // Runs on every show, not only the first, because BaseDialog calls onShow each time.
        listener.onShow(this);
    }
}
