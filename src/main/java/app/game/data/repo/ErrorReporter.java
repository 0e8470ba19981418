/*
 * Shows the localized load-error text with the numeric status in brackets, such as "(503)",
 * through the screen's showMessage.
 */
package app.game.data.repo;

import app.game.ui.GameScreen;
import app.game.ui.GameContext;

/** Tells the user that a winning-deal request failed, with its code. */
public class ErrorReporter {
    public static void report(GameScreen screen, GameContext game, int code, String message) {
        screen.showMessage(game.getString("winningDeal_errLoad") + " (" + code + ")");
    }
}
