/*
 * Game app that passes the fixed string "solitairepack" and the given GameController to GameApp's
 * constructor.
 */
package com.lorvera.solitairepack;

import app.game.GameController;
import app.game.ui.GameApp;

public class SolitaireGame  extends GameApp {
    public SolitaireGame(GameController gameController) {
        super("solitairepack", gameController);
    }
}
