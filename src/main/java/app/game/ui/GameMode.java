/*
 * Defines the contract between a game screen and one card layout. The screen asks the mode for its
 * context, rules, play and bottom tables and counter layout. It passes the stage to layoutStage
 * and forwards card drag and tap phases to onDrag and onTap. The three non-abstract methods are
 * defaults that a mode may keep.
 */
package app.game.ui;

import app.cards.DeckType;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * Base for game screens. By default, autoFinishStep is 0, startAutoFinish is false and onTick does
 * nothing; subclasses override these.
 */
public abstract class GameMode {

    public abstract GameContext getGame();

    public float autoFinishStep() {
        return 0f;
    }

    public boolean startAutoFinish() {
        return false;
    }

    public abstract int getCounterLayout();

    public abstract GameSession getRules();

    public abstract boolean canChangeDeck(DeckType oldType, DeckType newType);

    public abstract void onDrag(DraggableCard card, float x, float y, int phase);

    public abstract boolean onTap(DraggableCard card, float x, float y, int phase);

    public abstract Table getTable();

    public abstract void layoutStage(Stage stage);

    public abstract Table getBottomTable();

    public abstract boolean hasUndo();

    public void onTick() {
    }

}
