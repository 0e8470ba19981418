/*
 * Keeps a ThievesGame rules object and a scene2d Table of card actors in step for a layout of ten
 * tableau piles, eight foundations, a stock and a waste. layoutStage() turns the stage size into
 * card metrics, and getTable() then builds every bound and actor from the current rules state.
 * Taps and drags arrive through onTap() and onDrag(). Both ask the rules object whether a
 * placement is legal and pass accepted moves to moveCards(), which records the move first and only
 * then animates actors. After each change, updateCardStates() re-enables the cards that the rules
 * report as movable and moves the drop areas, and each auto-finish step replays a tap on the
 * lowest-ranked top card.
 */
package app.solitaire.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.TileLayout;
import app.game.ui.Effects;
import app.game.ui.GameSession;
import app.game.ui.GameScreen;
import app.game.ui.GameContext;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.PlainCardImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Screen logic for a ten-pile layout. Pile codes used throughout: -1 is the stock, 0 the waste, 1
 * to 10 the tableau piles (1-based), and 90 to 97 the eight foundations, indexed as
 * foundationBounds[code - 90].
 */
public class FortyThievesScreen extends GameMode
{
    /**
     * A new table is made by every getTable() call. All actor lookups in this class scan only this
     * table's children.
     */
    private Table table;
    /**
     * Redeal button created in getTable(). moveCards() checks for null before toggling it, because
     * a move can happen before any table exists.
     */
    private Image deckImage;

    /**
     * Top y shared by all ten tableau piles. Tableau move targets and the drop-area positions in
     * updateCardStates() both start from it.
     */
    private float tableauY;
    /**
     * Stock and waste origins. getTable() sets them from the last two pile columns and the
     * foundation row.
     */
    private float drawsX, drawsY;
    private float deckX, deckY;
    /**
     * Added to both x and y for each stacked stock or waste card, so each later card sits slightly
     * up and to the right of the one before.
     */
    private float stackOffset;
    /**
     * Vertical steps between stacked cards, as fractions of cardHeight. They stay 0 until
     * layoutStage() runs, and with 0 every card in a pile would be drawn at the same spot.
     */
    private float faceUpGap = 0;
    private float faceDownGap = 0;

    /**
     * Play-area and card sizes copied in layoutStage(). getTable() reads only these cached values,
     * not the stage.
     */
    private float stageWidth = 0;
    private float stageHeight = 0;
    private float topMargin = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;

    /**
     * Filled by getTable(), so these are null until it has run. pileHitBounds are the drop areas,
     * wider than pileBounds and moved to below each pile's last card.
     */
    Rectangle[] pileBounds = null;
    Rectangle[] pileHitBounds = null;
    Rectangle[] foundationBounds = null;

    /**
     * Drag state set when a drag starts (phase 1) and read on later drag and drop events.
     */
    private int dragSourcePile = -1;
    /**
     * Number of cards in the current drag, the grabbed card included. It is 1 for waste and
     * foundation drags.
     */
    private int dragCardCount = 0;
    /**
     * Holds the cards above the grabbed one across drag phases, so phases 2 and 3 can reposition
     * them. onTap() can also send them home.
     */
    private ArrayList<DraggableCard> draggedCards = new ArrayList<DraggableCard>();
    /**
     * Sorts by ascending gridY, bottom of the pile first. It never returns 0, so equal rows are
     * not treated as equal.
     */
    private Comparator<DraggableCard> byStackOrder = new Comparator<DraggableCard>()
    {
        @Override
        public int compare(DraggableCard t1, DraggableCard t2)
        {
            return (t1.gridY < t2.gridY) ? -1 : 1;
        }
    };
    /**
     * Reused buffer for fillMovableCounts. It is resized to pileBounds.length on first use.
     */
    private int[] movableCounts = new int[1];
    /**
     * Scratch list refilled by moveCards() on each accepted move. It holds only the actors to
     * animate for that move.
     */
    private ArrayList<DraggableCard> movingCards = new ArrayList<DraggableCard>();

    /**
     * Host screen used for sounds, the overlay, auto-finish updates, game-over handling and table
     * rebuilds.
     */
    private GameScreen game;
    private Stage stage;
    /**
     * In this class it is read only to build the rules object in the constructor.
     */
    public final boolean drawThree;
    /**
     * Every legality check and pile size comes from this object. The actors only mirror it.
     */
    private ThievesGame state;

    /**
     * Bound arrays are sized for 10 tableau piles and 8 foundations, matching the pile codes.
     */
    public FortyThievesScreen(GameScreen gameScreen, Stage stage, boolean drawThree)
    {
        this.game = gameScreen;
        this.stage = stage;
        this.drawThree = drawThree;
        pileBounds = new Rectangle[10];
        pileHitBounds = new Rectangle[10];
        foundationBounds = new Rectangle[8];
        // Created once here. layoutStage() and getTable() both read its deck type, so it must
        // exist before either of them runs.
        state = new ThievesGame(drawThree);
    }

    /**
     * Applies the move to the rules state first. Actors are only moved if the rules accept it.
     * Pile sizes are read before addMove because it changes them.
     */
    private void moveCards(DraggableCard draggable, int from, int drawn, int to, boolean animate)
    {
        // Both sizes stay 0 for codes outside 1 to 10. So a waste or foundation source gives
        // fromOrigin 0, and a foundation target gives origin 0.
        int fromOrigin = 0, origin = 0;
        if (from >= 1 && from <= 10) fromOrigin = state.tableau[from - 1].size();
        if (to >= 1 && to <= 10) origin = state.tableau[to - 1].size();

        // Bundles the source, count and target. When addMove rejects it, nothing below runs: no
        // sound, no actor change and no state refresh.
        ThievesGame.Move move = new ThievesGame.Move(from, drawn, to);
        if (state.addMove(move))
        {
            if (animate)
            {
                game.getGame().playSound(1);
            }

            //collect moved cards
            if (draggable == null || drawn != 1)
            {
                // Takes the top `drawn` rows of the source as it was before the move. For example,
                // with fromOrigin 7 and drawn 3, rows 4 to 6 are taken.
                collectCards(from, fromOrigin - drawn, fromOrigin - 1, movingCards);
            }
            else
            {
                movingCards.clear();
                movingCards.add(draggable);
            }

            // The list is empty when no actor matched the rows. In that case only the state
            // updates after this block run.
            if (movingCards.size() > 0)
            {
                //get the target
                float targetX = 0, targetY = 0;
                // Leaves target at 0,0 when `to` matches neither a foundation nor a pile. The
                // check below then skips moving actors.
                if (to >= 90 && to < 98)
                {
                    targetX = foundationBounds[to - 90].x;
                    targetY = foundationBounds[to - 90].y;
                    // Foundation landing particles and their sound depend on the showLabels
                    // setting. The particle delay is 0.2 s only for animated moves.
                    if (getGame().getSettings().showLabels)
                    {
                        Effects.spawnParticlesDelayed(game.getGame(), game.getOverlay(), foundationBounds[to - 90], 0.4f, (animate ? 0.2f : 0.0f));
                        getGame().playSound(7);
                    }
                }
                else if (to >= 1 && to <= state.tableau.length)
                {
                    targetX = pileBounds[to - 1].x;
                    targetY = tableauY;
                }

                int index = 0;
                if (targetX > 0 && targetY > 0.0f)
                {
                    //find top card in the target pile
                    if (origin >= 1)
                    {
                        // Looked up with the destination size from before the move. So row
                        // origin-1 is the old top card, never one of the cards being moved.
                        Actor card = findCardActorAt(to, origin - 1);
                        if (card != null)
                        {
                            // Places the first moved card one face-up step below the current top
                            // card of the destination pile.
                            targetY = card.getY() - (faceUpGap * cardHeight);
                        }
                    }
                    //and start moving the actor(s)
                    for (index = 0; index < movingCards.size(); index++)
                    {
                        DraggableCard card = movingCards.get(index);
                        // With animate false (a drag drop), the move is short and the move sound
                        // is skipped.
                        card.addAction(Actions.moveTo(targetX, targetY, (animate ? 0.3f : 0.1f), Interpolation.sine));
                        card.setHome(targetX, targetY);
                        if (to >= 90 && to < 98)
                        {
                            // In this class, foundation targets are only reached with a single
                            // card. So the new foundation size minus one is that card's row and
                            // the new top.
                            card.setGridPosition(to, state.foundations[to - 90].size() - 1);
                        }
                        else
                        {
                            // Tableau rows continue from the old destination size. For example,
                            // origin 4 with three moved cards gives rows 4, 5 and 6.
                            card.setGridPosition(to, origin + index);
                        }
                        // scene2d puts an actor last when its z-index exceeds the child count. So,
                        // in loop order, each card goes to the top and the last moved card ends
                        // uppermost.
                        card.setZIndex(9999 - index);
                        // Every following card is stepped by the face-up gap, whatever its face
                        // state.
                        targetY -= (faceUpGap * cardHeight);
                    }
                }
            }
            // Runs after every accepted move, even when no actor moved, so the host's auto-finish
            // check always sees the new state.
            game.updateAutoFinish();
            if (state.isWon())
            {
                game.handleGameOver();
            }
            if (deckImage != null)
            {
                // The deck image is shown only while stock and waste together hold more than one
                // card.
                deckImage.setVisible(state.deck.size() + state.waste.size() > 1);
            }
            // Without this refresh, cards that just became movable or just got buried would keep
            // their old tap and drag flags.
            updateCardStates();
        }
    }

    /**
     * Linear scan of the table's children, matched by card equality. Returns null if no actor
     * matches.
     */
    private DraggableCard findCardActor(Card card)
    {
        SnapshotArray<Actor> list = table.getChildren();
        if (list != null)
        {
            for (Actor actor : list)
            {
                if (actor instanceof DraggableCard)
                {
                    DraggableCard draggable = (DraggableCard) actor;
                    // Matching uses tileState.equalsCard, not actor identity or name. The first
                    // matching child in child order is returned.
                    if (draggable.tileState.equalsCard(card))
                    {
                        return draggable;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds an actor by pile code and row. Returns null if none is there.
     */
    private DraggableCard findCardActorAt(int x, int y)
    {
        SnapshotArray<Actor> list = table.getChildren();
        if (list != null)
        { 
            for (Actor actor : list)
            {
                if (actor instanceof DraggableCard)
                {
                    DraggableCard draggable = (DraggableCard) actor;
                    // Pile code and row must both match. All stock actors share -1,-1, so this
                    // lookup cannot tell stock cards apart.
                    if (draggable.gridX == x && draggable.gridY == y)
                    {
                        return draggable;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears `list` first, then adds the actors of pile x with rows fromY..toY inclusive, sorted
     * bottom to top.
     */
    private void collectCards(int x, int fromY, int toY, ArrayList<DraggableCard> list)
    {
        list.clear();
        SnapshotArray<Actor> children = this.table.getChildren();
        if (children != null)
        {
            for (Actor actor : children)
            {
                if (actor instanceof DraggableCard)
                {
                    DraggableCard draggable = (DraggableCard) actor;
                    if (draggable.gridX == x)
                    {
                        // Both ends are inclusive. A range where fromY is above toY, such as an
                        // empty pile, collects nothing.
                        if (draggable.gridY >= fromY && draggable.gridY <= toY)
                        {
                            list.add(draggable);
                        }
                    }
                }
            }
        }
        if (list.size() > 0) Collections.sort(list, byStackOrder);
    }

    /**
     * Candidates for an automatic move: the waste card, but only when the waste holds exactly one
     * card, and the top card of each non-empty pile.
     */
    private DraggableCard findTopCard()
    {
        ArrayList<DraggableCard> top = new ArrayList<DraggableCard>();
        if (state.waste.size() == 1)
        {
            Card card = state.waste.get(0);
            // Found by the DRAWS_ name that getTable() and the draw branch of onTap() give to
            // waste cards.
            DraggableCard draggable = table.findActor("DRAWS_" + card.toString());
            if (draggable != null)
            {
                top.add(draggable);
            }
        }
        for (ArrayList<Card> pile : state.tableau)
        {
            if (pile.size() > 0)
            {
                Card card = pile.get(pile.size() - 1);
                // Tableau actors are found by card equality, because their names keep the CARD_
                // prefix from getTable() even after moving.
                DraggableCard draggable = findCardActor(card);
                if (draggable != null)
                {
                    top.add(draggable);
                }
            }
        }
        // Returns null when no candidate has an actor. autoFinishStep() then returns 0.
        if (top.size() == 0) return null;
        if (top.size() == 1) return top.get(0);

        //take the card with the lowest rank
        DraggableCard result = top.get(0);
        // Picks the lowest rank. On ties the first candidate wins, so the waste card comes before
        // piles, then piles from left to right.
        for (DraggableCard one : top)
        {
            if (one.tileState.rank < result.tileState.rank)
            {
                result = one;
            }
        }
        return result;
    }

    /**
     * Enables tap and drag only on cards that can be moved, then moves each pile's drop area below
     * its last card.
     */
    private void updateCardStates()
    {
        // Once solved, the card states are left unchanged.
        if (state.isSolved()) return;

        int[] counts = movableCounts;
        // The buffer is reallocated only when its length differs from the pile count, so later
        // calls reuse the same array.
        if (counts == null || counts.length != pileBounds.length)
        {
            counts = movableCounts = new int[pileBounds.length];
        }

        // Per pile, the number of cards that can be moved from the top.
        state.fillMovableCounts(movableCounts);

        //enable only the movable cards
        SnapshotArray<Actor> children = table.getChildren();
        if (children != null)
        {
            for (Actor actor : children)
            {
                if (actor instanceof DraggableCard)
                {
                    DraggableCard draggable = (DraggableCard) actor;
                    // Stock cards (gridX -1) are skipped here. Only the top stock card is made
                    // tappable further down.
                    if (draggable.gridX >= 0)
                    {
                        boolean enabled = true;
                        if (draggable.gridX == 0)
                        {
                            // Waste: only the top card, and only if it is not rotated.
                            enabled = !draggable.tileState.rotated && (state.waste.size() - 1 == draggable.gridY);
                        }
                        else if (draggable.gridX >= 90 && draggable.gridX < 98)
                        {
                            // Foundation: only the top card.
                            enabled = !(state.foundations[draggable.gridX - 90].size() - 1 != draggable.gridY);
                        }
                        else if (draggable.gridX < 1 || draggable.gridX > state.tableau.length)
                        {
                            enabled = false;
                        }
                        else
                        {
                            int size = state.tableau[draggable.gridX - 1].size();
                            int movable = counts[draggable.gridX - 1];
                            // Tableau: only the top `movable` rows can move. For example, size 7 and
                            // movable 3 enables rows 4 to 6.
                            enabled = !(draggable.gridY < size - movable);
                        }
                        // Tap and drag are always set together for non-stock cards, so a card that
                        // can be tapped can also be dragged.
                        draggable.setTapEnabled(enabled);
                        draggable.setDraggable(enabled);
                    }
                }
            }
        }

        //Top card from deck
        if (state.deck.size() > 0)
        {
            // Only the last stock card is made tappable here. This method leaves the tap state of
            // every other stock card unchanged.
            Card card = state.deck.peekLast();
            if (card != null)
            {
                DraggableCard draggable = table.findActor("DECK_" + card.toString());
                if (draggable != null)
                {
                    draggable.setTapEnabled(true);
                }
            }
        }
        // Mirrors the stepping in getTable(): rotated cards step by faceDownGap, the others by
        // faceUpGap.
        for (int index = 0; index < pileHitBounds.length; index++)
        {
            // An empty pile keeps its drop area based at tableauY, where its first card would go.
            float y = tableauY;
            if (state.tableau[index].size() >= 1)
            {
                int faceDown = state.tableau[index].countRotated(true);
                int faceUp = state.tableau[index].countRotated(false);
                // Example: cardHeight 100, faceUpGap 0.3 (so faceDownGap 0.15), 3 rotated and 2
                // other cards gives a drop of 45 + 60 = 105.
                y -= faceDown * faceDownGap * cardHeight + faceUp * faceUpGap * cardHeight;
            }
            // Centres the drop area half a card below the last card, so drops near the pile's end
            // hit it.
            pileHitBounds[index].y = y - cardHeight * 0.5f;
        }
    }

    /**
     * Disables tap and drag on every card and always returns true.
     */
    @Override
    public boolean startAutoFinish()
    {
        // Locks out player input for auto-finish. autoFinishStep() still moves cards because it
        // calls onTap() directly, and onTap() does not read these flags.
        Array<Actor> children = table.getChildren();
        if (children != null)
        {
            for (Actor actor : children)
            {
                if (actor instanceof DraggableCard)
                {
                    DraggableCard card = (DraggableCard) actor;
                    card.setTapEnabled(false);
                    card.setDraggable(false);
                }
            }
        }
        return true;
    }

    /**
     * Performs one automatic move of the lowest top card as a simulated tap. Returns 0.175 after a
     * move and 0 when there is no candidate.
     */
    @Override
    public float autoFinishStep()
    {
        //auto-move the lowest top card
        DraggableCard top = findTopCard();
        if (top != null)
        {
            // Raises the chosen card above its neighbours before the tap, so its move animation is
            // drawn on top.
            top.setZIndex(9999);
            // Phase 3 selects the tap branch of onTap(). The coordinates are not read there, so
            // 0,0 is passed.
            onTap(top, 0, 0, 3);
            return 0.175f;
        }
        return 0;
    }

    /**
     * Phase 1 starts a drag, 2 is a drag in progress, and 3 is the drop.
     */
    @Override
    public void onDrag(DraggableCard draggable, float x, float y, int phase)
    {
        // Once the game is won, every drag phase is ignored, so no card can leave a finished
        // layout.
        if (state.isWon())
        {
            return;
        }

        // Stock cards cannot be dragged.
        if (draggable.gridX < 0)
        {
            //ignore deck cards
            return;
        }

        //start of a drag: remember the source pile and the cards above the dragged one
        if (phase == 1)
        {
            // Stops any running move or home animation, so the drag starts from where the card
            // currently is.
            draggable.clearActions();
            int size = 0;
            if (draggable.gridX == 0)
            {
                dragSourcePile = draggable.gridX;
                dragCardCount = 1;
            }
            else if ((draggable.gridX) < 90)
            {
                dragSourcePile = draggable.gridX;
                size = state.tableau[dragSourcePile - 1].size();
                // Tableau drag takes the grabbed card and everything above it. For example, size 7
                // and gridY 4 gives 3 cards.
                dragCardCount = size - draggable.gridY;
            }
            else
            {
                dragSourcePile = draggable.gridX;
                dragCardCount = 1;
            }

            //move subsequent cards out of tableau
            draggedCards.clear();
            if (dragCardCount > 1)
            {
                // Collects only the cards above the grabbed one, rows gridY+1 to size-1. For waste
                // or foundation drags, size stays 0 and this is skipped.
                collectCards(dragSourcePile, size - dragCardCount + 1, size - 1, draggedCards);
            }
            // Both values exceed the child count, so the grabbed card goes on top first and then
            // each tail card above it in order.
            draggable.setZIndex(9999);
            for (int index = 0; index < draggedCards.size(); index++)
            {
                DraggableCard tail = draggedCards.get(index);
                tail.setZIndex(9999 + index);
            }
        }

        //dragging or dropped
        else if (phase == 2 || phase == 3)
        {
            //move sub cards to same position
            if (draggedCards.size() > 0)
            {                
                // Tail cards follow the grabbed card. They are locked while dragging and unlocked
                // on drop.
                float y1 = draggable.getY();
                for (DraggableCard card : draggedCards)
                {
                    // Each tail card sits one face-up step below the previous one, the same
                    // spacing that moveCards() uses when it lands them.
                    y1 -= (faceUpGap * cardHeight);
                    card.setPosition(draggable.getX(), y1);
                    card.locked = phase == 2;
                }
            }

            //check if still on a foundation
            int target = -1;
            Rectangle bounds = null;
            boolean enabled = false;

            //if only one card then check foundation
            if (dragCardCount == 1)
            {
                // Only a single card can go to a foundation. There is no break, so if several
                // bounds contain the point, the last one wins.
                for (int pile = 0; pile < foundationBounds.length; pile++)
                {
                    if (foundationBounds[pile].contains(x, y))
                    {
                        bounds = foundationBounds[pile];
                        target = 90 + pile;
                        // enabled is recomputed for every foundation that contains the point, so
                        // it always belongs to whichever bound was taken last.
                        enabled = state.canPlaceCard(draggable.tileState, target);
                    }
                }
            }

            //or if not found, check all tableau positions (single card or else)
            if (bounds == null && dragCardCount >= 1)
            {
                for (int pile = 0; pile < pileHitBounds.length; pile++)
                {
                    if (pileHitBounds[pile].contains(x, y))
                    {
                        bounds = pileHitBounds[pile];
                        target = 1 + pile;
                        // Cards from the waste or a foundation are checked as one card. Tableau
                        // drags are checked as a stack.
                        if (dragSourcePile == 0 || dragSourcePile >= 90)
                        {
                            enabled = state.canPlaceCard(draggable.tileState, target);
                        }
                        else
                        {
                            // A tableau source is checked as a stack of dragCardCount cards
                            // starting at the grabbed card.
                            enabled = state.canMoveStack(dragSourcePile, dragCardCount, target);
                        }
                    }
                }
            }

            //move the card home or to the found bounds
            if (phase == 3)
            {
                // Returns to the start position when there is no valid target or the drop lands on
                // the source pile.
                if (!(bounds != null && enabled) || target < 0 || dragSourcePile == target)
                {
                    //just move back main card
                    draggable.moveHome(0.2f, Interpolation.sine);
                    //and any subsquent card(s)
                    if (draggedCards.size() > 0)
                    {
                        for (DraggableCard card : draggedCards)
                        {
                            card.moveHome(0.2f, Interpolation.sine);
                        }
                    }
                }
                else
                {
                    // Passes the grabbed actor so a single card moves without a search.
                    moveCards(draggable, dragSourcePile, dragCardCount, target, false);
                }
            }

            //or just some cleanup
            if (bounds == null || phase == 3)
            {
                refreshLayout();
            }
        }
    }

    private void refreshLayout()
    {
    }

    /**
     * Phase 1 reports whether play is still going. Phase 3 is a tap: it draws from the stock or
     * auto-moves the card.
     */
    @Override
    public boolean onTap(DraggableCard draggableCard, float x, float y, int phase)
    {
        boolean result = false;

        //check game status
        if (phase == 1)
        {
            // Phase 1 only reads the game state and changes nothing.
            result = !state.isWon();
            return result;
        }

        //tap: draw a card or auto-move the card
        if (phase == 3)
        {

            // Only stock cards are rotated here, so a tap on one draws.
            if (draggableCard.tileState.rotated)
            {
                //draw the card from the deck
                ThievesGame.Move nextDraw = new ThievesGame.Move(true);
                // Move(true) is the draw move. The actor is flipped and moved only when the rules
                // accept it.
                if (state.addMove(nextDraw))
                {
                    //work out end position of the drawn card
                    float index = state.waste.size() - 1;
                    draggableCard.setFaceDown(false);
                    // Renamed with the DRAWS_ prefix so findTopCard() can find it by name as a
                    // waste card.
                    draggableCard.setName("DRAWS_" + draggableCard.tileState.toString());
                    draggableCard.addAction(Actions.moveTo(drawsX + index * stackOffset, drawsY + index * stackOffset, 0.5f, Interpolation.sine));
                    draggableCard.setHome(drawsX + index * stackOffset, drawsY + index * stackOffset);
                    // The drawn card becomes the new waste top, offset slightly per waste card.
                    draggableCard.setGridPosition(0, state.waste.size() - 1);
                    draggableCard.setZIndex(9999 - 100);
                    game.getGame().playSound(1);
                    updateCardStates();
                    game.updateAutoFinish();
                }

            }
            else
            {
                // Cards outside the tableau move singly. Tableau cards take everything above them.
                int origin = draggableCard.gridX;
                int drawn = 1;
                if (origin >= 1 && origin <= state.tableau.length)
                {
                    int size = state.tableau[origin - 1].size();
                    // For example, a pile of size 5 tapped at gridY 2 gives drawn 3.
                    drawn = size - draggableCard.gridY;
                }

                //move as single card, check all foundations first
                int destinationPile = -1;
                if (drawn == 1)
                {
                    // Foundations are tried before piles, and the first legal one wins.
                    for (int destination = 0; destination < foundationBounds.length; destination++)
                    {
                        int pile = 90 + destination;
                        // The origin check stops a foundation's own top card from being placed
                        // back onto the same foundation.
                        if (origin != pile && state.canPlaceCard(draggableCard.tileState, pile))
                        {
                            destinationPile = pile;
                            break;
                        }
                    }
                }

                //check all tableau pile positions (single card)
                if (destinationPile == -1)
                {
                    // drawn is at least 1 for a tapped top card, so this branch handles single
                    // cards and the other handles stacks.
                    if (drawn <= 1)
                    {
                        for (int pile = 0; pile < pileBounds.length; pile++)
                        {
                            // Never moves a card back onto its own pile.
                            if (origin == pile + 1) continue;
                            if (state.canPlaceCard(draggableCard.tileState, 1 + pile))
                            {
                                destinationPile = 1 + pile;
                                break;
                            }
                        }
                    }
                    else
                    {
                        //move as pile
                        for (int pile = 0; pile < pileBounds.length; pile++)
                        {
                            if (origin == pile + 1) continue;
                            // gridX equals origin here, so the stack is checked from the tapped
                            // card's own pile.
                            if (state.canMoveStack(draggableCard.gridX, drawn, 1 + pile))
                            {
                                destinationPile = pile + 1;
                                break;
                            }
                        }
                    }
                }

                //move as a single or multiple card
                if (origin < 0 || destinationPile < 1)
                {
                    // No legal destination. Any tail cards left from a previous drag go back and
                    // are unlocked.
                    draggableCard.shake();
                    if (drawn > 1 && draggedCards.size() > 0)
                    {
                        for (DraggableCard card : draggedCards)
                        {
                            //last drag, reinsert cards to the right locations
                            card.moveHome(0.1f, Interpolation.sine);
                            card.locked = false;
                        }
                    }
                }
                else
                {
                    // animate is true, so a tap move plays the move sound and uses the longer 0.3
                    // s animation.
                    moveCards(draggableCard, origin, drawn, destinationPile, true);
                }
            }
            refreshLayout();
            // Phase 3 always returns true, whether or not a card moved. Any other phase returns
            // false.
            result = true;
        }
        return result;
    }

    @Override
    public GameContext getGame()
    {
        return game.getGame();
    }

    @Override
    public int getCounterLayout()
    {
        return GameScreen.LAYOUT_2ROW;
    }

    @Override
    public GameSession getRules()
    {
        // The rules object also serves as the session, so the host reads moves and state from the
        // same object this screen changes.
        return state;
    }

    /**
     * Decks are interchangeable only when their maximum ranks are equal.
     */
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType)
    {
        // Card metrics in layoutStage() and pile height in getTable() both depend on the max rank,
        // which is why only it is compared.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    /**
     * Builds a new table on each call. layoutStage() must run first, because the sizes default to
     * 0.
     */
    @Override
    public Table getTable()
    {
        table = new Table();
        float maxRank = state.deckType.getMaxRank();
        // Pile height in card units for a full run. For example, maxRank 13 and gap 0.25 give 1 +
        // 0.25 * 12 = 4.
        float lines = 1.0f + faceUpGap * (maxRank - 1.0f);

        float w = stageWidth;
        float h = stageHeight;
        //1 for landscape, 2 for portrait
        int device = (w > h ? 1 : 2);
        float x = 0, y = 0;

        // Top margin is 15% of the height left over by such a pile.
        float margin = (h - lines * cardHeight) * 0.15f;

        // From here on, w is the width not taken by ten card columns.
        w -= (10 * cardWidth);
        float side = (w * 0.1f);
        // 10% of the leftover width is the side inset, and half of it is split into the 9 gaps.
        // Example: width 1000, card 80 gives leftover 200, side 20 and gap (200 - 20 - 80) / 9 ≈
        // 11.1.
        float gap = (w - side - w * 0.4f) / 9.0f;
        // Start is the x of column 0. The half margin from layoutStage() is added to x here, not
        // to y.
        float start = side + topMargin;

        // The deal animation runs only on a fresh deal (state 10).
        boolean animate = state.state == 10;
        for (int index = 0; index < foundationBounds.length; index++)
        {
            x = cardWidth * index + start + index * gap;
            // The foundation row's bottom edge sits one card height and the margin below the stage
            // top.
            y = h - margin - cardHeight;
            foundationBounds[index] = new Rectangle(x, y, cardWidth, cardHeight);
        }

        for (int index = 0; index < pileBounds.length; index++)
        {
            x = cardWidth * index + start + index * gap;
            y = h - margin;
            y -= cardHeight;

            //move the piles further down, more in portrait mode
            y -= cardHeight * (device == 1 ? 1.06f : 1.30f);

            // Every pile gets the same y, so tableauY is the shared top of the tableau.
            tableauY = y;
            // Pile bounds are 1.5 cards tall. Their y is the first card's position, and later
            // cards stack downward from it.
            pileBounds[index] = new Rectangle(x, y, cardWidth, cardHeight * 1.5f);
            // Copied so that widening the hit area leaves pileBounds unchanged.
            pileHitBounds[index] = new Rectangle(pileBounds[index]);
            // Widened by half a gap on each side, so neighbouring drop areas meet.
            pileHitBounds[index].x -= gap * 0.5f;
            pileHitBounds[index].width += gap;
        }

        // Foundations take columns 0 to 7 of the top row. The stock sits in the last column and
        // the waste in the one before it.
        deckX = pileBounds[pileBounds.length - 1].x;
        // The stock and waste share the foundation row's y, and their columns follow the
        // foundations.
        deckY = foundationBounds[0].y;

        drawsX = pileBounds[pileBounds.length - 2].x;
        drawsY = deckY;

        // Horizontal centre for the deal animation, so cards start from mid-screen below the
        // bottom edge.
        float topX = stageWidth * 0.5f - cardWidth * 0.5f;
        // Dealt cards start centred, one and a half cards below the bottom edge.
        float topY = 0 - cardHeight * 1.5f;

        for (int index = 0; index < foundationBounds.length; index++)
        {
            DeckType deck = state.deckType;
            // Foundation placeholders start at zero size only when the deal animates. Otherwise
            // they appear at full card size at once.
            Actor image = new PlainCardImage(this, deck,
                    foundationBounds[index].x,
                    foundationBounds[index].y,
                    animate ? 0.0f : cardWidth,
                    animate ? 0.0f : cardHeight,
                    "FOUNTAIN_" + index);

            // Placeholders start at zero size and grow one after another, 0.08 s apart.
            if (animate) image.addAction(Actions.sequence(Actions.delay(0.02f * index * 4.0f),
                    Actions.sizeTo(cardWidth, cardHeight, 0.08f, Interpolation.sine)));
            table.addActor(image);

            ArrayList<Card> pile = state.foundations[index];
            for (int i = 0; i < pile.size(); i++)
            {
                Card real = pile.get(i);
                DraggableCard actor = new DraggableCard(this, real,
                        foundationBounds[index].x,
                        foundationBounds[index].y,
                        cardWidth,
                        cardHeight,
                        "CARD_" + real.toString());
                // Foundation cards are placed at their final spot with no animation, all on the
                // same rectangle. Their rows follow pile order.
                actor.setGridPosition(90 + index, i);
                actor.tapCount = 1;
                actor.dragLevel = 1;
                table.addActor(actor);
            }
        }

        for (int index = 0; index < state.tableau.length; index++)
        {
            ArrayList<Card> pile = state.tableau[index];
            float posX = pileBounds[index].x;
            float posY = pileBounds[index].y;
            for (int i = 0; i < pile.size(); i++)
            {
                Card real = pile.get(i);
                DraggableCard actor = new DraggableCard(this, real,
                        posX, posY, cardWidth, cardHeight, "CARD_" + real.toString());
                actor.setGridPosition(1 + index, i);
                actor.tapCount = 1;
                actor.dragLevel = 1;
                if (animate)
                {
                    // Piles start 0.12 s apart and cards within a pile 0.06 s apart. For example,
                    // pile 2, card 3 starts at 0.24 + 0.18 = 0.42 s.
                    float delay = (index * 0.12f) + (i * 0.02f * 3.0f);
                    // During a deal, each card starts off screen and moves to the position
                    // computed for it before this step.
                    actor.setPosition(topX, topY);
                    actor.addAction(Actions.sequence(Actions.delay(delay),
                            Actions.moveTo(posX, posY, 1.0f, Interpolation.sine)));
                    // Every fifth card of each pile gets a pending effect 0.4 s after it starts
                    // moving.
                    if (i % 5 == 0) actor.setPendingEffect(1, delay + 0.4f);
                }
                table.addActor(actor);
                // The stepping here must match the hit-area calculation in updateCardStates().
                float gap1y = faceDownGap;
                if (!real.rotated) gap1y = faceUpGap;
                posY -= (gap1y * cardHeight);
            }
        }

        // Redeal button under the stock: once the stock is empty it turns the waste over.
        deckImage = new Image(game.getGame().getAssets().getFontRegionFor(state.deckType, -1));
        deckImage.setBounds(deckX, deckY, cardWidth, cardHeight);
        deckImage.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float ux, float uy)
            {
                // Acts only while the game is unfinished and the stock is empty. The whole table
                // is rebuilt rather than each card being animated back.
                if (!state.isFinished() && state.deck.size() == 0 && state.addMove(new ThievesGame.Move(true)))
                {
                    getGame().playSound(6);
                    game.rebuildAndSlide();
                }
            }
        });
        table.addActor(deckImage);
        // Same visibility rule as in moveCards(), applied to the new button.
        deckImage.setVisible(state.deck.size() + state.waste.size() > 1);

        topX = deckX;
        topY = deckY;
        //deck cards fly in from the right edge
        float illusionX = stageWidth + cardWidth * 1.25f;
        float illusionY = deckY;

        for (int index = 0; index < state.deck.size(); index++)
        {
            Card real = state.deck.get(index);
            DraggableCard actor = new DraggableCard(this, real,
                    topX + index * stackOffset,
                    topY + index * stackOffset,
                    cardWidth,
                    cardHeight,
                    "DECK_" + real.toString());
            // Row and column -1 keep stock cards out of dragging and the enable loop.
            actor.setGridPosition(-1, -1);
            if (animate)
            {
                float calcX = actor.getX();
                float calcY = actor.getY();
                actor.setPosition(illusionX, illusionY);
                // Stock cards wait 1.28 s and then fly in from the right edge.
                actor.addAction(Actions.sequence(Actions.delay(1.28f),
                       Actions.moveTo(calcX, calcY, 1.0f, Interpolation.sine)));
            }
            actor.tapCount = 1;
            actor.dragLevel = 1;
            table.addActor(actor);
        }

        // Waste cards are rebuilt in place without animation, each stepped by stackOffset like the
        // stock.
        for (int index = 0; index < state.waste.size(); index++)
        {
            Card real = state.waste.get(index);
            DraggableCard actor = new DraggableCard(this, real,
                    drawsX + index * stackOffset,
                    drawsY + index * stackOffset,
                    cardWidth,
                    cardHeight,
                    "DRAWS_" + real.toString());
            actor.setGridPosition(0, index);
            actor.tapCount = 1;
            actor.dragLevel = 1;
            table.addActor(actor);
        }
        // Enables the movable cards and places the drop areas for the new actors before the table
        // is handed back.
        updateCardStates();

        return table;
    }

    /**
     * Sets the stage size and card metrics that getTable() uses, so it must run before getTable().
     */
    @Override
    public void layoutStage(Stage stage)
    {
        // Stores the stage and caches its play size. All later layout reads these fields, not the
        // stage.
        this.stage = stage;
        this.stageWidth = GameScreen.getPlayWidth(stage);
        this.stageHeight = GameScreen.getPlayHeight(stage);
        this.topMargin = GameScreen.getHalfMargin();

        float negative = 0;
        float fan = 1.0f;
        float ratio = (state.deckType.getMaxRank() / 2) + 5;
        // Asks for ten columns, one per tableau pile. The fan and negative arguments are fixed at
        // 1 and 0.
        TileLayout layout = new TileLayout(stage, 10, fan, negative, (int) ratio);

        cardWidth = layout.width;
        cardHeight = layout.height;
        // layout.ratio becomes the face-up step, as a fraction of cardHeight, used for all pile
        // stacking.
        faceUpGap = layout.ratio;
        // Face-down cards step half as far as face-up ones.
        faceDownGap = (faceUpGap * 0.5f);
        // Each stacked stock or waste card is offset by 0.4% of the card width.
        stackOffset = cardWidth * 0.004f;
    }

    @Override
    public Table getBottomTable()
    {
        // Returns a new empty table on every call, because this layout places nothing in the
        // bottom area.
        return new Table();
    }

    @Override
    public boolean hasUndo()
    {
        // Always reports that undo is supported.
        return true;
    }

}
