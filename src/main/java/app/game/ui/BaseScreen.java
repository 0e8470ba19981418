/*
 * Abstract libGDX screen base that owns one SpriteBatch and a Stage drawing with it; recreateStage
 * swaps in a fresh Stage that keeps using the same batch. As a MessageSink it builds a toast
 * factory on the first message and creates each toast on the application thread through
 * postRunnable. The back-key listener, confirmQuit and the menu actions hand off to the host
 * GameApp or the GameContext, and every dialog opens on whatever getStage currently returns. The
 * lifecycle hooks are empty defaults for subclasses.
 */
package app.game.ui;

import app.game.core.services.MessageSink;
import app.game.core.services.RatingDialog;
import app.game.core.services.settings.ChangeLog;
import app.game.dialog.ConfirmDialog;
import app.game.widgets.InputRouter;
import app.game.core.ui.Toast;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

/**
 * Base for the game's screens: owns the stage and the batch and forwards
 * screen changes and dialogs to the host.
 */
public abstract class BaseScreen implements Screen, MessageSink {

    /**
     * Replaced by recreateStage; dialogs opened later attach to the newest instance.
     */
    protected Stage stage;
    /**
     * Built on the first showMessage call and reused for every later message.
     */
    protected Toast.ToastFactory toast = null;
    /**
     * Assigned inside a posted runnable, so it changes on the application thread before a
     * following frame, not during showMessage.
     */
    protected Toast pendingToast = null;

    public final GameApp host;
    public final int screenId;
    /**
     * 0 makes confirmQuit ask before quitting; any other value is the screen id shown instead.
     */
    public final int kind;

    private SpriteBatch batch;

    public BaseScreen(GameApp host, int screenId, int screenKind) {
        this.host = host;
        this.screenId = screenId;
        this.kind = screenKind;
        // The batch must exist before recreateStage, because the stage is built around it.
        this.batch = new SpriteBatch();
        recreateStage();
    }

    @Override
    public void showMessage(String text) {
        final GameContext context = getContext();
        if (toast == null) {
            // Toast height follows the card size, e.g. cardHeight 200 places the toast at y = 170.
            float sz = context.cardHeight * 0.85f;
            toast = new Toast.ToastFactory.Builder()
                    .font(context.getAssets().skinLoader.font)
                    .backgroundColor(new Color(0.1f, 0.1f, 0.1f, 1))
                    .fadeDuration(1.2f)
                    .textColor(new Color(0xFFDB3BFF))
                    .positionY((int) sz).maxTextRelativeWidth(0.95f)
                    .margin(80f)
                    .build();
        }
        final String message = text;
        // toast.create runs later on the application thread, so showMessage returns before the
        // toast exists.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                pendingToast = toast.create(message, Toast.ToastDuration.LONG);
            }
        });
    }

    public GameContext getContext() {
        return host.gameData;
    }

    public Stage getStage() {
        return stage;
    }

    public void recreateStage() {
        if (stage != null) {
            // Clearing removes the old stage's actors; the replacement stage is given the same
            // batch.
            stage.clear();
        }
        this.stage = new Stage(new ScreenViewport(), batch);
    }

    /**
     * Destroys screen's assets like stage and batch artifacts
     */
    public void dispose() {
        if (stage != null) {
            stage.dispose();
        }
        if (batch != null) {
            batch.dispose();
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void resume() {

    }

    // add event handler to handle "back" button
    public void addBackKeyListener(com.badlogic.gdx.scenes.scene2d.Stage stage) {
        stage.addListener(new InputListener() {
            @Override
            public boolean keyUp(com.badlogic.gdx.scenes.scene2d.InputEvent event, int keyCode) {
                // Back and Escape are consumed here; other keys go to InputRouter and return false
                // so the stage keeps propagating the event.
                if (event.getKeyCode() == Keys.BACK || event.getKeyCode() == Keys.ESCAPE) {
                    confirmQuit();
                    return true;
                } else {
                    InputRouter.dispatch(event);
                }
                return false;
            }
        });
    }

    public void rateApp() {
        host.sendEvent(2);
    }

    public void returnToMainMenu() {
        // The pause hook runs before the switch so subclasses can stop work first.
        pause();
        host.showScreen(GameApp.SCREEN_MENU);
    }

    /**
     * Asks the user to confirm quitting when {@code kind} is 0,
     * otherwise shows the screen {@code kind}.
     */
    public void confirmQuit() {
        pause();
        // host.quit is called only from the dialog's confirm callback; declining just closes the
        // dialog.
        if (kind == 0) {
            final GameContext context = getContext();
            new ConfirmDialog(context.getSkin(), context.getString("quit_game_tit"),
                    context.getString("quit_game_msg"),
                    context.getString("quit_game_yes"), context.getString("quit_game_no"),
                    new ConfirmDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            host.quit();
                        }
                    }).open(getStage());
        } else {
            host.showScreen(kind);
        }
    }

    public void shareApp() {
        host.sendEvent(3);
    }

    public void showPrivacy() {
        getContext().trigger(1);
    }

    /** The general help text; GameScreen shows its game's rules instead. */
    public void showHelpText() {
        new HelpTextDialog(getContext()).open(getStage());
    }

    public void showChangeLog(boolean onlyIfNew) {
        ChangeLog.show(onlyIfNew, getContext(), getStage());
    }

    public void showPremium() {
        new PremiumDialog(host).open(getStage());
    }

    public void showRating() {
        RatingDialog.open(getContext(), getStage());
    }
}
