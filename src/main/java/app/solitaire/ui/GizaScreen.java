/*
 * Lays out a board of cards at grid slots given by GizaGame and lets the player select cards to
 * remove. layoutStage must run before getTable, because it sets the stage and card sizes that
 * getTable uses to compute each slot's bounds, create the card actors and the green and red border
 * images, and enable taps only on exposed cards. A tap goes through onTap to selectSlot, which
 * keeps up to two selected positions. refreshHighlights then draws the borders and, when the model
 * accepts the selection, records the move, flies the cards off-screen and either ends the game or
 * re-enables exposed cards. Positions are 1-based and map to actor names CARDPOS_n and to
 * cardBounds[n - 1].
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.TileLayout;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.ArrayList;

public class GizaScreen extends GameMode
{
    // Main game
    private GameScreen game;
    /**
     * Holds the board list, slot geometry, exposure, pairing rules and state value that this
     * screen reads and updates.
     */
    private GizaGame model;
    private Stage stage;
    private Table table;
    /**
     * One bound per board slot, indexed by position minus one and rebuilt on every getTable call.
     */
    private Rectangle[] cardBounds;
    /**
     * Distance from a card's corner to its border's corner, set in getTable from the border's
     * scaled size.
     */
    private float offsetX, offsetY;

    // Card spacing
    private float cardSpacing = 0;
    private float stageWidth = 0;
    private float stageHeight = 0;
    private float margin = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;
    /**
     * Selected 1-based positions, or -1 for none. selectedFirst is the older of the two.
     */
    private int selectedFirst = -1;
    private int selectedSecond = -1;
    /**
     * Filled by getTable, so clearSelection and refreshHighlights must not run before it. Index 0
     * follows selectedFirst and index 1 follows selectedSecond.
     */
    private Image[] highlightsA = new Image[2];
    private Image[] highlightsB = new Image[2];

    /**
     * Only the model is created here. Sizes stay zero until layoutStage runs, and actors don't
     * exist until getTable runs.
     */
    public GizaScreen(GameScreen game, Stage stage)
    {
        this.game = game;
        this.stage = stage;

        // Initialize game state
        model = new GizaGame();
    }

    /**
     * Drops both selections and hides every border. getTable calls it right after creating the
     * borders.
     */
    private void clearSelection()
    {
        // Sets the highlights
        selectedFirst = -1;
        selectedSecond = -1;

        refreshHighlights();
    }

    /**
     * Keeps at most two selections. Tapping the second clears it, tapping the first promotes the
     * second, and a third tap drops the oldest.
     */
    private void selectSlot(int slot)
    {
        // Double tap to clear it
        if(selectedSecond == slot)
            selectedSecond = -1;
        else if(selectedFirst == slot)
        {
            // Move second card to first
            // And clear the second card
            selectedFirst = selectedSecond;
            // With the pair 3 and 7 selected, tapping 3 leaves 7 as the only selection.
            selectedSecond = -1;
        }
        else if(selectedFirst == -1)
        {
            // Select a card
            selectedFirst = slot;
        }
        else if(selectedSecond == -1)
        {
            // Select the second card
            selectedSecond = slot;
        }
        else
        {
            // Move the second to the first
            // Replace second with the new one
            selectedFirst = selectedSecond;
            // With first 3 and second 7 selected, tapping 9 leaves first 7 and second 9.
            selectedSecond = slot;
        }

        // The redraw runs after every tap, and it is also where an accepted selection is removed
        // from the board.
        refreshHighlights();
    }

    /**
     * Hides all four borders first, so a stale border never stays visible when the pair changes
     * from valid to invalid.
     */
    private void refreshHighlights()
    {
        // Reset card highlighting
        highlightsA[0].setVisible(false);
        highlightsA[0].clearActions();
        highlightsA[0].setColor(Color.WHITE);

        highlightsA[1].setVisible(false);
        highlightsA[1].clearActions();
        highlightsA[1].setColor(Color.WHITE);

        // Reset card highlighting
        highlightsB[0].setVisible(false);
        highlightsB[0].clearActions();
        highlightsB[0].setColor(Color.WHITE);

        highlightsB[1].setVisible(false);
        highlightsB[1].clearActions();
        highlightsB[1].setColor(Color.WHITE);

        // Set card highlighting
        boolean isValid = model.canPair(selectedFirst, selectedSecond);
        // The green set ("cardborderg") marks a valid pair and the red set an invalid one. Only
        // valid borders fade, over 0.6 seconds.
        Image[] highlights = isValid ? highlightsA : highlightsB;

        // canPair is asked even with one or no selection, so a single card that the model accepts
        // is handled below as a one-card move.
        if(selectedFirst >= 0)
        {
            Rectangle rect =  getCardBounds(selectedFirst);
            // A missing bound returns at once, which also skips the pairing step below.
            if(rect == null)
                return;

            // The offset centres the border, scaled by 1.2, on the card. With a card width of 100,
            // the border is 120 wide and offsetX is 10.
            highlights[0].setPosition(rect.x - offsetX, rect.y - offsetY);
            highlights[0].setVisible(true);
            // raiseZIndex runs after this, so the card is ordered after its border and drawn over
            // the border's centre, leaving the enlarged rim visible as a frame.
            highlights[0].setZIndex(90);

            // Raise z-order of selected card
            raiseZIndex(selectedFirst);

            // Valid borders fade out while the cards fly off. Invalid ones stay visible until the
            // next refresh hides them.
            if(isValid)
                highlights[0].addAction(Actions.fadeOut(0.6f));
        }

        if(selectedSecond >= 0)
        {
            Rectangle rect =  getCardBounds(selectedSecond);
            if(rect == null)
                return;

            highlights[1].setPosition(rect.x - offsetX, rect.y - offsetY);
            highlights[1].setVisible(true);
            highlights[1].setZIndex(90);

            // Raise z-order of selected card
            raiseZIndex(selectedSecond);

            if(isValid)
                highlights[1].addAction(Actions.fadeOut(0.6f));
        }

        // Runs once per valid selection and clears the selection afterwards, whether or not the
        // model records the move.
        if(selectedFirst >= 0 && selectedFirst >= 0 && isValid)
        {
            DraggableCard card1 = findCardActor(selectedFirst);
            // findCardActor returns null for -1, so a lone selection gives card2 as null and a
            // move with a null second tile state.
            DraggableCard card2 = findCardActor(selectedSecond);

            // card2 may be null, in which case the move is built with a null second tile state.
            if(card1 != null && model.addMove(new GizaGame.Move(selectedFirst, card1.tileState, selectedSecond, card2 == null ? null : card2.tileState)))
            {
                // Particles appear only when the showLabels setting is on.
                if(getGame().getSettings().showLabels)
                {
                    if(selectedFirst >= 1)
                        Effects.spawnParticles(game.getGame(), game.getOverlay(), getCardBounds(selectedFirst), 0.3f);
                    if(selectedSecond >= 0)
                        Effects.spawnParticles(game.getGame(), game.getOverlay(), getCardBounds(selectedSecond), 0.3f);
                }

                // Remove card1
                flyAwayCard(card1);

                if(card2 != null)
                {
                    // Remove card2
                    flyAwayCard(card2);
                }

                // The finished check follows the move, so the last cards both fly away and trigger
                // game over.
                if(model.isFinished())
                {
                    // Game is cleared
                    game.handleGameOver();
                }
                else
                {
                    // Re-enable taps on uncovered cards
                    repositionCards();
                }
            }

            // Reset card selection
            selectedFirst = -1;
            // The selection is reset without calling refreshHighlights, so the fading borders
            // finish their animation.
            selectedSecond = -1;
        }
    }

    /**
     * Actor names carry the 1-based position, so position 14 is CARDPOS_14. Zero and negative
     * positions give null.
     */
    private DraggableCard findCardActor(int position)
    {
        // Converts from a card's logical position and finds the actor
        if(position >= 1)
            return (DraggableCard)table.findActor("CARDPOS_" + position);
        return null;
    }

    /**
     * Position 5 reads cardBounds[4].
     */
    private Rectangle getCardBounds(int position)
    {
        // Converts a card's logical position and finds the layout bounds
        if(position >= 1)
            return cardBounds[position - 1];
        return null;
    }

    /**
     * Sends a removed card to the same point below the bottom centre that getTable deals cards
     * from.
     */
    private void flyAwayCard(DraggableCard card)
    {
        // Fly the card off-screen
        if(card == null)
            return;

        // Disable touch events
        card.setTapEnabled(false);
        // Clearing the name stops findActor from returning a card that is flying away.
        card.setName("");

        // Fly destination
        float destX = (stageWidth / 2) - (cardWidth / 2);
        float destY = 0 - (cardHeight * 1.5f);

        // A random delay of up to 0.2 seconds keeps a removed pair from moving in lockstep.
        float delay = game.getGame().getRandom().nextFloat() * 0.2f;
        // The slide lasts 1 second after the delay, so a card has left within 1.2 seconds.
        card.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(destX, destY, 1, Interpolation.sine)));
        card.setPendingEffect(1, delay);
    }

    /**
     * Walks every board slot and sets each matching actor's tap flag from isExposed, so only cards
     * the model reports as exposed accept taps.
     */
    private void repositionCards()
    {
        // Reset the exposed state of cards based on the position in the layout
        for(int z1 = 0; z1 < model.board.size(); z1++)
        {
            Card card = model.board.get(z1);
            if(card == null || card.isEmpty())
                continue;

            // Look for the card given the position
            int position = z1 + 1;
            String name = "CARDPOS_" + position;
            DraggableCard card2 = (DraggableCard)table.findActor(name);
            // Board cards with no actor under that name are skipped.
            if(card2 == null)
                continue;

            // Set tap state
            boolean isExposed = model.isExposed(position);
            card2.setTapEnabled(isExposed);
        }
    }

    private void raiseZIndex(int position)
    {
        // Sets the z order over all other cards
        Actor actor = findCardActor(position);
        if(actor != null)
            actor.setZIndex(99);
    }

    /**
     * Phase 1 decides whether the touch is accepted at all, and phase 3 turns a finished tap into
     * a selection. Any other phase just returns true.
     */
    @Override
    public boolean onTap(DraggableCard activeCard, float x, float y, int phase)
    {
        if(phase == 1)
        {
            // Only allowed while the game is not finished
            return !model.isFinished();
        }
        else if(phase == 3)
        {
            // Check origin location
            int position = -1;
            String name = activeCard.getName();
            int pIdx = name.indexOf("CARDPOS_");
            // CARDPOS_ is 8 characters long, so CARDPOS_12 parses to 12. A name without the
            // prefix, such as the empty name given by flyAwayCard, leaves the position at -1.
            if(pIdx >= 0)
                position = Integer.parseInt(activeCard.getName().substring(8));

            // Select/deselect card
            selectSlot(position);
            // The tapped card is raised even when the tap deselects it.
            activeCard.setZIndex(99);
        }

        return true;
    }

    @Override
    public GameContext getGame()
    {
        return game.getGame();
    }

    @Override
    public GameSession getRules()
    {
        return model;
    }

    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType)
    {
        // The deck can change only when both deck types have the same maximum rank.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    /**
     * Builds a fresh table on each call and replaces cardBounds and the border images, so it needs
     * the sizes from layoutStage.
     */
    @Override
    public Table getTable()
    {
        table = new Table();

        // Height of the grid in card heights
        float spacingY = this.cardSpacing * 5 + 1;

        // 1 for landscape, 2 for portrait
        int type = this.stageWidth > this.stageHeight ? 1 : 2;
        // Grid height in pixels. A spacing of 0.5 and a card height of 100 give 3.5 × 100 = 350.
        float eps = (spacingY * this.cardHeight);

        // Top offset is 30% of the free height on landscape screens, 40% on portrait screens
        float top = (this.stageHeight - eps) * (type == 1 ? 0.3f : 0.4f);
        // Lays out 11 columns. Of the free width, 20% goes to the left, 20% is held back on the
        // right, and 60% is split into 10 gaps. A width of 1200 with 100-wide cards gives offset
        // 20 and extra 6.
        float remainingWidth = (this.stageWidth - (cardWidth * 11));
        float offset = remainingWidth * 0.2f;
        float extra = (remainingWidth - offset - (remainingWidth * 0.2f)) / 10;
        float startX = offset + this.margin;

        // Has one entry per board slot. An entry stays null where slotAt finds no slot.
        cardBounds = new Rectangle[model.board.size()];

        // Position all the cards in the grid
        for(int z1 = 0; z1 < model.board.size(); z1++)
        {
            // slotAt takes a 1-based position, hence z1 + 1.
            GizaGame.Slot slot = model.slotAt(z1 + 1);
            if(slot == null)
                continue;

            // Stage y grows upward, so rows are measured down from the top edge.
            float startY = this.stageHeight - (top + cardHeight + (slot.posY * cardHeight * cardSpacing));
            // With stageHeight 800, top 135, card height 100, spacing 0.5 and posY 2, startY = 800
            // - (135 + 100 + 100) = 465. A posX of 3 with width 100 and extra 6 adds 318 to
            // startX.
            float x = startX + (slot.posX * (cardWidth + extra));
            cardBounds[z1] = new Rectangle(x, startY, cardWidth, cardHeight);
        }

        // Should fly in the cards
        boolean flyInCards = model.state == 10;

        // Position of the deck
        float flyFromX = (stageWidth / 2) - (cardWidth / 2), flyFromY = 0-(cardHeight * 1.5f);

        // Add all the cards
        for(int z1 = 0; z1 < model.board.size(); z1++)
        {
            ArrayList<Card> column = model.board;
            if(column == null || column.size() <= z1)
                continue;

            Card card = model.board.get(z1);
            if(card == null || card.isEmpty())
                continue;

            String name = "CARDPOS_" + (z1 + 1);
            // cardBounds[z1] is read without a null check, so every non-empty board card needs a
            // slot from slotAt.
            DraggableCard cardActor = new DraggableCard(this, card, cardBounds[z1].x, cardBounds[z1].y, cardWidth, cardHeight, name);

            if(flyInCards)
            {
                // Each card starts 0.03 seconds after the previous one. Every fifth card gets an
                // effect 0.4 seconds after its own delay.
                float delay = z1 * 0.03f;
                float destX = cardActor.getX();
                float destY = cardActor.getY();
                // The final spot is read before the actor is moved to the deck point, and is then
                // used as the moveTo target.
                cardActor.setPosition(flyFromX, flyFromY);
                cardActor.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(destX, destY, 1, Interpolation.sine)));

                // The card at index 10 starts moving at 0.3 s and gets its effect at 0.7 s.
                if((z1 % 5) == 0)
                    cardActor.setPendingEffect(1, delay + 0.4f);
            }

            table.addActor(cardActor);
        }
        // Create the possible types of highlights
        for(int z1 = 0; z1 < 2; z1++)
        {
            // Pass 0 fills highlightsA from cardborderg and pass 1 fills highlightsB from
            // cardborderr, with two images each.
            Image[] imgs = z1 == 0 ? highlightsA : highlightsB;
            for(int z2 = 0; z2 < imgs.length; z2++)
            {
                // Create the image
                imgs[z2] = new Image(game.getGame().getAssets().uiAtlas.findRegion(z1 == 0 ? "cardborderg" : "cardborderr"));
                imgs[z2].setSize(cardWidth, cardHeight);
                imgs[z2].setPosition(0, 0);
                // Scaling by 1.2 about the default bottom-left origin makes the border larger than
                // the card, which the offsets below correct for.
                imgs[z2].setScale(1.2f);
                imgs[z2].setVisible(false);
                // Borders ignore touches, so taps still reach the card underneath.
                imgs[z2].setTouchable(Touchable.disabled);
                table.addActor(imgs[z2]);
            }
        }
        // Get the offset
        offsetX = ((highlightsA[0].getWidth() * highlightsA[0].getScaleX()) - cardWidth) / 2.0f;
        offsetY = ((highlightsA[0].getHeight() * highlightsA[0].getScaleY()) - cardHeight) / 2.0f;

        // Reset selection
        clearSelection();
        // Mark exposed cards
        repositionCards();
        return table;
    }

    /**
     * Must run before getTable. It records the play area and margin, and takes the card size and
     * row spacing from TileLayout.
     */
    @Override
    public void layoutStage(Stage stage)
    {
        this.stage = stage;
        this.stageWidth = GameScreen.getPlayWidth(stage);
        this.stageHeight = GameScreen.getPlayHeight(stage);
        this.margin = GameScreen.getHalfMargin();

        // Calculate the aspect ratio
        float aspectRatio = 0;
        // A 1920 by 1080 area has a ratio of 1.78 and asks TileLayout for 12 columns, while 1024
        // by 768 asks for 11. getTable still places 11 columns.
        if(this.stageWidth > 0 && this.stageHeight > 0)
            aspectRatio = this.stageWidth / this.stageHeight;

        // Calculate the card width and height
        TileLayout tile = new TileLayout(stage, this.stageWidth > this.stageHeight ? (aspectRatio > 1.55f ? 12 : 11) : 11, 1f, 5.5f);

        this.cardWidth = tile.width;
        this.cardHeight = tile.height;
        // The ratio becomes the row step, as a fraction of card height, that getTable multiplies
        // by each slot's posY.
        this.cardSpacing = tile.ratio;
    }

    @Override
    public boolean hasUndo()
    {
        // Undo is always offered.
        return true;
    }

    @Override
    public Table getBottomTable()
    {
        return new Table();
    }

    /**
     * Drag events have no effect on this board.
     */
    @Override
    public void onDrag(DraggableCard card, float x, float y, int phase)
    {

    }

    @Override
    public int getCounterLayout()
    {
        return GameScreen.LAYOUT_NORMAL;
    }
}
