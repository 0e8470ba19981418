/*
 * Connects an outside controller to the game screens. Events from the controller arrive through
 * evaluate and become a dialog or a message on the current screen, and sendEvent and sendEventWith
 * pass events back to it. create must run first: it starts the shared GameContext, hands its
 * preferences to Prefs, and reopens the screen and game mode saved by the last showScreen call.
 * All UI work is posted to the application thread through Gdx.app.postRunnable, not done inside
 * the caller.
 */
package app.game.ui;

import app.game.BaseGame;
import app.game.GameController;
import app.game.prefs.Prefs;
import app.game.dialog.ConfirmDialog;
import com.badlogic.gdx.Gdx;

public class GameApp extends BaseGame {

    /**
     * Screen ids are stored under "last_screen". Any id other than SCREEN_GAME, including an
     * unknown one, opens a MenuScreen.
     */
    public static int SCREEN_MENU = 1;
    public static int SCREEN_GAME = 2;

    public GameContext gameData;
    /**
     * This may be null, and then every outgoing event yields 0.
     */
    public GameController listener;

    public GameApp(String gameName, GameController controller) {
        super();
        gameData = new GameContext(gameName);
        listener = controller;
    }

    @Override
    public synchronized int evaluate(int eventType, String serialized) {
        if (eventType == 4) {
            showPremiumDialog();
        }
        
        if (eventType == 6) {
            showMessage(gameData.getString("buy_premium_restore_no"));
        }
        
        if (eventType == 8) {
            showMessage(serialized);
        }
        
        return 0;
    }

    public void showScreen(int sid) {
        // Saves the current mode and the screen id before switching and flushes them, so create
        // can read both back on the next launch.
        gameData.getPreferences().putInteger("last_game", gameData.mode);
        gameData.getPreferences().putInteger("last_screen", sid);
        gameData.getPreferences().flush();

        setScreen(sid == SCREEN_GAME
                ? new GameScreen(this)
                : (sid == SCREEN_MENU
                        ? new MenuScreen(this)
                        : new MenuScreen(this)));
    }

    @Override
    public void create() {
        gameData.start(listener);
        Prefs.init(gameData.getPreferences());
        Gdx.input.setCatchBackKey(true);

        // On first launch there are no saved values, so the menu opens with game id 1.
        int lastScr = gameData.getPreferences().getInteger("last_screen", SCREEN_MENU);
        int lastId = gameData.getPreferences().getInteger("last_game", 1);
        gameData.mode = lastId;
        // A game id with no game (a stale "last_game") opens the menu instead.
        if (GameCatalog.getGameKey(lastId).isEmpty()) lastScr = SCREEN_MENU;

        showScreen(lastScr);
    }

    public int sendEvent(int eventType) {
        return sendEventWith(eventType, null);
    }

    /**
     * With no controller this returns 0, which quit takes as leave to exit.
     */
    public int sendEventWith(int eventType, String serialized) {
        if (listener == null) {
            return 0;
        }
        return listener.evaluate(eventType, serialized);
    }

    public void quit() {
        // A nonzero reply from the controller stops the exit.
        if (sendEvent(9) != 0) {
            return;
        }
        Gdx.app.exit();
    }
    
    public void showPremiumDialog() {
        // Assumes that every screen set here is a BaseScreen. Before any screen is set, the dialog
        // is skipped.
        final BaseScreen screen = (BaseScreen) getScreen();
        if (screen == null) return;
        
        try {
            // The dialog is built inside the posted runnable, so it is created on the application
            // thread and not on the thread that called evaluate.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run () {
                    new ConfirmDialog(
                        gameData.getSkin(),
                        gameData.getString("buy_premium_title"),
                        gameData.getString("buy_premium_bought"),
                        gameData.getString("but_label_close"),
                        new ConfirmDialog.Callback() {
                            @Override
                            public void onConfirm() {
                                // Closing the dialog sends the player back to the main menu.
                                screen.returnToMainMenu();
                            }
                        }
                    ).show(screen.getStage());
                }
            });
        } catch (Exception e) {
        }
        
    }

    public void showMessage(final String message) {
        final BaseScreen screen = (BaseScreen) getScreen();
        if (screen == null) return;
        
        try {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run () {
                    screen.showMessage(message);
                }
            });
        } catch (Exception e) {
        }
        
    }
}
