package app.game.ui;

import app.cards.DeckType;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * Base for game screens. By default, scale is 0, isEnabled is false and onEnter does nothing;
 * subclasses override these.
 */
public abstract class GameMode {

    public abstract GameContext getGame();

    public float getScale() {
        return 0f;
    }

    public boolean isEnabled() {
        return false;
    }

    public abstract int getPhase();

    public abstract GameSession getRules();

    public abstract boolean canMove(DeckType deckType, DeckType deckType2);

    public abstract void onTouchDown(DraggableCard draggableCard, float f, float f2, int i);

    public abstract boolean onTouchUp(DraggableCard draggableCard, float f, float f2, int i);

    public abstract Table getTable();

    public abstract void layoutStage(Stage stage);

    public abstract Table getBottomTable();

    public abstract boolean isFinished();

    public void onEnter() {
    }

}
