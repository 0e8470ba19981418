/*
 * Lays out a one-pile game: the deck is fanned diagonally on one side, and every played card lands
 * at a random spot inside a rectangular pile area. layoutStage must run first to size the cards.
 * getTable then builds every actor from the session's deck and waste lists and sets bounds, which
 * randomX and randomY read. Tapping or dropping the top deck card calls playCard. playCard submits
 * a move to the OneTwoThreeGame session and, if the move is accepted, animates the card onto the
 * pile, hands interaction to the next deck card and refreshes the numbered hint label.
 */
package app.solitaire.ui;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;

import app.game.anim.ScalePulseAction;
import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

import java.util.Random;

/** Board view that plays cards from the deck onto a scattered pile in the waste area. */
public class OneTwoThreeScreen
    extends GameMode
{
    /**
     * Session that owns the deck and waste lists and accepts or rejects each move; getTable
     * rebuilds the actors from it.
     */
    private OneTwoThreeGame state;
    private GameScreen game;
    private Stage stage;

    /**
     * Play-area size from layoutStage; getTable compares the two to choose between the landscape
     * and portrait placements.
     */
    private float screenWidth = 0f;
    private float screenHeight = 0f;
    /**
     * Half margin from GameScreen, added only to the landscape deck position.
     */
    private float screenOffsetX = 0f;
    private float cardWidth = 0f;
    private float cardHeight = 0f;

    private Table table;
    /**
     * Diagonal offset per deck card, set in layoutStage as cardWidth/250.
     */
    private float cardSpacing;
    private float startX;
	private float startY;
    /**
     * Label currently shown; every showHint call fades it out and replaces it.
     */
    private Label hintLabel = null;
    /**
     * Area where played and waste cards come to rest, 1.2 card widths wide; every getTable call
     * replaces it.
     */
    private Rectangle bounds;

    /**
     * Picks a left edge that keeps the whole card inside bounds. bounds is cardWidth*1.2 wide, so
     * with cardWidth 100 the card lands between bounds.x and bounds.x+20. bounds is only set by
     * getTable, so this must not run before it.
     */
    private float randomX()
    {
        Random rnd = getGame().getRandom();
        return bounds.x + rnd.nextFloat() * (bounds.width - cardWidth);
    }

    /**
     * Works like randomX. The vertical spread is 0.2 card heights in landscape and 0.1 in
     * portrait.
     */
    private float randomY()
    {
        Random rnd = getGame().getRandom();
        return bounds.y + rnd.nextFloat() * (bounds.height - cardHeight);
    }

    /**
     * Only stores references and creates a fresh session; no actors or sizes exist until
     * layoutStage and getTable run.
     */
    public OneTwoThreeScreen(GameScreen parent, Stage stage)
    {
        this.game = parent;
        this.stage = stage;
        this.state = new OneTwoThreeGame();
    }

    /**
     * Any previous label fades out and is removed even when no new hint follows. Phase 0 shows no
     * label at all.
     */
    private void showHint(boolean animate)
    {
        if (hintLabel!=null) {
            // The old label waits 0.1s, fades over 1s and lingers 1s more, so it is removed about
            // 2.1s later and overlaps the new label meanwhile.
            hintLabel.addAction(sequence(delay(0.1f), fadeOut(1),
                                         delay(1),
                                         removeActor()));
        }
        int wastePhase = state.getWastePhase();
        if (wastePhase == 0) return;
        // The text is looked up by a key ending in the phase number, for example
        // but_label_number_2 for phase 2.
        String hintText = getGame().getString("but_label_number_"+wastePhase);
        hintLabel = new Label(hintText, getGame().getSkin(), "label_outline");
        hintLabel.setFontScale(1.25f);
        hintLabel.pack();
        // Anchored at the horizontal centre of the pile's bottom edge.
        hintLabel.setPosition(bounds.x + bounds.width/2, bounds.y, Align.center | Align.bottom);
        // With touch disabled, taps pass through the label to the cards beneath it.
        hintLabel.setTouchable(Touchable.disabled);
        table.addActor(hintLabel);
        if(animate) {
            // The pulse range is scaled by the label font scale so it matches the current UI scale.
            float high = 1.5f * getGame().getAssets().skinLoader.font.getScaleX();
            float low = 1.00f * getGame().getAssets().skinLoader.font.getScaleX();
            hintLabel.addAction(new ScalePulseAction(high, low, 0.2f, Interpolation.sine));
        }
    }

    /**
     * Only a move accepted by the session changes anything. The card is locked, raised above every
     * other actor, and its home is set to the pile spot so a later drag snaps back there.
     */
    private void playCard(DraggableCard actor, boolean animate)
    {
        // The move is built with no arguments, so which card is played is decided by the session
        // alone; the actor passed in only drives the animation.
        OneTwoThreeGame.Move move = new OneTwoThreeGame.Move();
        if (state.addMove(move)) {
            // Tap and drag are turned off before the slide, so further input on this card cannot
            // submit another move.
            actor.setTapEnabled(false);
            actor.setDraggable(false);
            actor.setZIndex(9999);
            game.getContext().playSound(1);
            float newx = randomX();
            float newy = randomY();
            // A tap (animate true) slides the card in 0.3s; a drag release slides it in 0.1s.
            float speed = animate ? 0.3f : 0.1f;
            speed *= 1.0f;
            actor.setFaceDown(false);
            actor.addAction(Actions.moveTo(newx, newy, speed, Interpolation.sine));
            actor.setHome(newx, newy);

            // After a successful play, the new top of the deck becomes the one interactive card,
            // unless the game has just ended.
            if(state.isFinished()) {
                // On game over, no next deck card is enabled, so no card stays interactive.
                game.handleGameOver();
            } else if(state.deck.size() > 0) {
                Card top = state.deck.peekLast();
                if(top != null) {
                    DraggableCard actor2 = findCardActor(top);
                    if(actor2 != null) {
                        actor2.setTapEnabled(true);
                        actor2.setDraggable(true);
                    }
                }
            }
            // Runs after game over as well, so the label shows the session's last waste phase.
            showHint(true);
        }
    }
    
    /**
     * Actors may be named with either prefix, so both are tried.
     */
    private DraggableCard findCardActor(Card card)
    {
        // A null card yields null, which playCard reads as no actor to enable.
        if(card==null) return null;
        String name = "CARD_"+card.toString();
        DraggableCard actor = table.findActor(name);
        if (actor==null) {
            name = "CARD_R"+card.toString();
            actor = table.findActor(name);
        }
        return actor;
    }

    @Override public GameContext getGame() { return game.getContext(); }

    @Override public boolean hasUndo() { return true; }
    
    @Override public int getCounterLayout() { return GameScreen.LAYOUT_NORMAL; }

    @Override public GameSession getRules() { return state; }

    /**
     * Returns a new empty table on every call: this mode has nothing below the board.
     */
    @Override public Table getBottomTable() { return new Table(); }
    
    /**
     * Needs layoutStage to have run first: every size and position here comes from the dimensions
     * it sets. A square screen takes the portrait branch.
     */
    @Override public Table getTable()
    {
        // Every call builds a new table, and findCardActor searches only this latest one.
        table = new Table();

        int layout_type = 0;
        if (screenWidth > screenHeight) layout_type = 1;
        else layout_type = 2;
        // The deal animation runs only when the session's state field is 10; any other state
        // places the cards directly.
        boolean animateDeal = state.state == 10;

        float cw = cardWidth;
        float ch = cardHeight;
        
        if (layout_type == 1) {
            // Each deck card is offset diagonally by cardSpacing, which is cardWidth/250. With
            // cardWidth 250, that is 1 unit per card. Shifting back by 20 spacings keeps the
            // fanned stack roughly centred.
            startX = screenOffsetX + screenWidth*0.27f - cw/2 - cardSpacing*20;
            startY = screenHeight*0.50f - ch/2;
			// The landscape pile is centred at 69% of the width and 53% of the height, and the
			// deck sits at 27% across and half height.
			bounds = new Rectangle(screenWidth*0.69f - cardWidth*1.2f/2,
		                           screenHeight*0.53f - cardHeight*1.2f/2,
		                           cardWidth*1.2f,
		                           cardHeight*1.2f);
        } else {
            startX = screenWidth*0.5f - cw/2 - cardSpacing*20;
            startY = screenHeight*0.31f - ch/2;
			// In portrait both are centred horizontally; stage y grows upward, so the pile at 73%
			// height sits above the deck at 31%.
			bounds = new Rectangle(screenWidth*0.5f - cardWidth*1.2f/2,
		                           screenHeight*0.73f - cardHeight*1.1f/2,
		                           cardWidth*1.2f,
		                           cardHeight*1.1f);
        }

        // Dealt cards start one and a quarter card widths left of the origin, off the play area.
        float dealX = -cardWidth * 1.25f;
        float dealY = startY;
        
        // Cards are added in list order, so each later card draws over the one before, one
        // cardSpacing up and to the right.
        for (int idx = 0; idx < state.deck.size(); ++idx)
        {
            Card card = state.deck.get(idx);
			float root_x = startX + idx * cardSpacing;
			float root_y = startY + idx * cardSpacing;
            
            String actorName = "CARD_"+card.toString();
            DraggableCard actor = new DraggableCard(this, card, root_x, root_y, cardWidth, cardHeight, actorName);
            if (animateDeal) {
                // The constructor puts the actor at its root spot; that spot is saved as the
                // target before the actor jumps to the deal point.
                float sx = actor.getX(), sy = actor.getY();
                actor.setPosition(dealX, dealY);
                actor.addAction(sequence(delay(0.05f), Actions.moveTo(sx, sy, 1f, Interpolation.sine)));
            }
            table.addActor(actor);
            
            boolean canInteract = (state.isFinished() == false);
            // Only the last deck card, the top one, can be tapped or dragged, and only while the
            // game is unfinished.
            boolean canDrag = canInteract && (idx == state.deck.size() - 1);
            if(canDrag) {
                actor.setTapEnabled(true);
                actor.setDraggable(true);
            }
        }

        // Waste cards get new random spots on every rebuild, so a relayout changes how the pile
        // looks but keeps its list order for drawing.
        for (int idx = 0; idx < state.waste.size(); ++idx)
        {
            Card card = state.waste.get(idx);
            float goal_x = randomX();
            float goal_y = randomY();
            String actorName = "CARD_"+card.toString();
            DraggableCard actor = new DraggableCard(this, card, goal_x, goal_y, cardWidth, cardHeight, actorName);
            
            if (animateDeal) {
                // waste cards are dealt to the slot just past the deck, flipped, then moved onto the pile
                float amount = state.deck.size() + 1;
                actor.tileState.rotated = true;
                float sx = actor.getX(), sy = actor.getY();
				// Example: with 10 deck cards, the waste card pauses at startX+11*cardSpacing. Its
				// path is a 0.05s delay, a 1.0s move there, then a 0.5s move to its random spot.
				float px = startX + amount * cardSpacing;
				float py = startY + amount * cardSpacing;
                actor.setPosition(dealX, dealY);
                actor.addAction(sequence(delay(0.05f), Actions.moveTo(px, py, 1.0f, Interpolation.sine),
                                         run(new Runnable() {
                                                 @Override public void run() {
                                                     actor.setFaceDown(false);
                                                 }
                                             }), Actions.moveTo(sx, sy, 0.5f, Interpolation.sine)));
                // 1.055 sits just past the 1.05s that the delay and first move take.
                actor.startFlip(false, 1.055f);
            }
            table.addActor(actor);
        }
        
        // Not animated, so a rebuild does not pulse the label; it must come after bounds and table
        // are set, because showHint reads both.
        showHint(false);
        return table;
    }

    @Override public void onDrag(DraggableCard cardActor, float x, float y, int phase)
    {
        // Once the game is finished, drags change nothing.
        if (state.isFinished()) return;
        // Phase 3 plays the card instantly without animation on drop. Phase 1 only stops the
        // card's running actions.
        if (phase == 1)
        {
            cardActor.clearActions();
        } else if(phase==3) {
            // The drop point is never checked, so releasing the card anywhere submits the move.
            playCard(cardActor, false);
        }
    }

    @Override public boolean onTap(DraggableCard cardActor, float x, float y, int phase)
    {
        if (phase == 1)
        {
            // The press is reported as handled only while the game is unfinished.
            return state.isFinished() == false;
        } else if (phase==3) {
            // On release, phase 3 plays only face-down deck cards.
            if(cardActor.tileState.rotated) {
                playCard(cardActor, true);
                return true;
            }
        }
        return false;
    }

    @Override public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // A deck swap is allowed only when both deck types have the same highest rank.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    @Override public void layoutStage(Stage stage)
    {
        // Only sizes are computed here; positions are set in getTable, which must run again for a
        // new size to show.
        this.stage = stage;
        screenWidth = GameScreen.getPlayWidth(stage);
        screenHeight = GameScreen.getPlayHeight(stage);
        screenOffsetX = GameScreen.getHalfMargin();
		final float max_width = 3.5f;
		final float max_height = 1.8f;
        final float min_width = 2.2f;
        final float min_height = 3.1f;
        float width;
        // Wider-than-tall screens fit a 3.5 by 1.8 area of card units; otherwise 2.2 by 3.1. Card
        // height follows DeckUtils.ratio.
        if (screenWidth > screenHeight) {
            width = DeckUtils.scaleToFit(screenWidth, screenHeight, max_width, max_height);
		} else {
            width = DeckUtils.scaleToFit(screenWidth, screenHeight, min_width, min_height);
        }
        cardWidth = width;
        cardHeight = cardWidth / DeckUtils.ratio;
        // Example: cardWidth 100 gives 0.4 units per deck card, so twenty cards spread across 8
        // units diagonally.
        cardSpacing = cardWidth / 250.0f;
    } 
}
