/*
 * Lays out and drives a Klondike board. layoutStage derives card size and gaps, getTable builds
 * the foundation placeholders, tableau, deck and drawn-card actors and the drop rectangles, and
 * updateCardStates then enables only movable cards. Each card actor carries a grid position, with
 * column 0 for drawn cards, 1 to 7 for tableau piles, 90 to 93 for foundations and -1 for the
 * deck, and lookups by that position or by actor name tie actors to the KlondikeGame piles. Taps
 * and drops both end in moveCards, which applies the move to the model first and then animates,
 * re-fans and refreshes the actors. Auto-finish repeatedly taps the lowest-ranked movable card.
 */
package app.solitaire.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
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

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckType;
import app.cards.TileLayout;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.PlainCardImage;
import app.game.ui.GameContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Klondike board in its draw variants: lays out the foundations, tableau, deck and drawn cards,
 * and handles taps and drags on them.
 */
public class KlondikeClassicScreen extends GameMode {
    /**
     * Parent of every card actor; all searches by grid position or name walk its children, so
     * getTable must have run before any tap, drag or auto-finish.
     */
    private Table boardTable;
    private KlondikeGame model;

    /**
     * Its click runs dealFromStock. moveCards and getTable hide it whenever the deck and drawn
     * cards together hold one card or none.
     */
    private Image stockImage;

    /**
     * Top y of the tableau piles, set in getTable. moveCards uses it as the target for an empty
     * pile, and updateCardStates as the base of the drop areas.
     */
    private float rowTopY;
    private float stockX;
    private float stockY;
    /**
     * Position of the first drawn card; each later drawn card steps from it by cardSpacingX both
     * right and up.
     */
    private float deckStartX;
    private float deckStartY;

    /**
     * Vertical step between stacked face-up cards, as a fraction of cardHeight; set in
     * layoutStage.
     */
    private float faceUpGap = 0;
    private float faceDownGap = 0;
    private float viewWidth = 0;
    private float viewHeight = 0;
    private float topMargin = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;
    /**
     * Fraction of cardWidth by which gameVariant 3 pulls older drawn cards to the left.
     */
    private float stackOffset;
    /**
     * Small per-card step in units, used both across and up for deck and drawn cards.
     */
    private float cardSpacingX;

    /**
     * At 1, a deck tap animates only the tapped card. Above 1, the move.drawn newest cards are
     * animated and older ones re-fanned, and at 3 they are also fanned left by stackOffset.
     */
    private final int gameVariant;

    /**
     * Card placement rectangles of the seven piles. hitRects are widened copies used as drop
     * areas, and updateCardStates moves each one down to its pile's current end.
     */
    Rectangle[] tableauRects = null;
    Rectangle[] hitRects = null;
    /**
     * Card positions and drop areas of the four foundations; index i belongs to grid column 90 +
     * i.
     */
    Rectangle[] foundationRects = null;


    /** The first pile or stack we are moving, if dragging. */
    private int dragFromIndex = -1;

    /** The count that we are dragging. */
    private int dragCount = 0;

    /** The "current" stack being dragged. */
    private ArrayList<DraggableCard> draggedCards = new ArrayList<>();

    /** Used to sort cards after collecting them in collectCards() */
    private Comparator<DraggableCard> stackComparator = new Comparator<DraggableCard>() {
        @Override
        public int compare(DraggableCard o1, DraggableCard o2) {
            // Sorts by position in the pile, lowest first, so index 0 is the card nearest the
            // pile's base.
            return o1.gridY < o2.gridY ? -1 : 1;
        }
    };

    /**
     * Owning screen; supplies the context, the overlay for particles, and the rebuild, auto-finish
     * and game-over hooks.
     */
    private GameScreen game;
    private Stage stage;

    /** Pre-allocated arrays sized by number of tableau piles. */
    private int[] runLengths = new int[1];
    /**
     * Reused by moveCards to hold the actors being moved, so no list is allocated per move.
     */
    private ArrayList<DraggableCard> tempCards = new ArrayList<>();


    /**
     * Creates the model and the empty rectangle arrays; the rectangles themselves are filled only
     * in getTable.
     */
    public KlondikeClassicScreen(GameScreen game, Stage stage, int gameVariant) {
        this.game = game;
        this.stage = stage;
        this.gameVariant = gameVariant;

        // Create the pile geometry.
        tableauRects = new Rectangle[7];
        // Seven tableau piles and four foundations. Indices 1 to 7 and 90 to 93 elsewhere rely on
        // these sizes.
        hitRects = new Rectangle[7];
        foundationRects = new Rectangle[4];

        // Create minimal game logic to track moves and test for legal move transitions.
        model = new KlondikeGame(gameVariant);
    }


    /** Runs when the stock image is tapped and the deck pile is empty. */
    private void dealFromStock() {
        // Acts only while the game runs and the deck is empty. The move is the same draw move a
        // deck tap makes.
        if (model.isFinished() || model.deck.size() != 0) return;

        KlondikeGame.Move move = new KlondikeGame.Move(true);
        if (model.addMove(move)) {
            getGame().playSound(6);
            // The whole board is rebuilt from the model, so no per-card animation happens here.
            game.rebuildAndSlide();
        }
    }

    /**
     * Makes the move in the model and animates the cards to their new pile.
     */
    private void moveCards(DraggableCard from, int fromIndex, int fromCount, int toIndex, boolean tapped) {

        // Both sizes are read before addMove changes the piles. collectCards finds the moving
        // cards by their old positions, fromSize - fromCount up to fromSize - 1, and tableau
        // targets take positions from toSize upward. For example, a pile of 6 moving 2 collects
        // positions 4 and 5.
        int fromSize = (fromIndex < 1 || fromIndex > 10) ? 0 : model.tableau[fromIndex-1].size();
        // Indices outside 1 to 10 count as size 0, which covers the drawn pile and the
        // foundations.
        int   toSize = (  toIndex < 1 || toIndex   > 10) ? 0 : model.tableau[  toIndex-1].size();

        // Make the move in the model.
        KlondikeGame.Move move = new KlondikeGame.Move(fromIndex, fromCount, toIndex);

        // When the model rejects the move, nothing on screen changes.
        if (model.addMove(move)) {
            if (tapped) {
                getGame().playSound(1);
            }

            // A single card with a known actor is moved as it is. Otherwise the actors are found
            // by grid position, which still holds the old pile and positions at this point.
            if (from != null && fromCount == 1) {
                tempCards.clear();
                tempCards.add(from);
            }
            else {
                collectCards(fromIndex, fromSize - fromCount, fromSize - 1, tempCards);
            }

            if (tempCards.size() > 0) {
                // A tapped move delays the foundation particles by 0.2s and animates over 0.3s
                // instead of 0.1s.
                float animDelay = tapped ? 0.2f : 0.0f;

                float targetX = 0.0f;
                float targetY = 0.0f;

                // Move to a foundation?
                if (toIndex >= 90 && toIndex < 94) {
                    // toIndex 90 to 93 maps to foundationRects 0 to 3.
                    targetX = foundationRects[toIndex -90].x;
                    targetY = foundationRects[toIndex -90].y;

                    if (getGame().getSettings().showLabels) {
                        Rectangle home = foundationRects[toIndex - 90];
                        // Particles on the overlay and their sound come only when the showLabels
                        // setting is on.
                        Effects.spawnParticlesDelayed(getGame(), game.getOverlay(), home, 0.4f, animDelay);
                        getGame().playSound(7);
                    }
                }

                // Into a tableau?
                else if (toIndex >= 1 && toIndex <= model.tableau.length) {
                    targetX = tableauRects[toIndex -1].x;
                    // An empty tableau pile takes the card at rowTopY; the branch below moves it
                    // lower if the pile already holds cards.
                    targetY = rowTopY;
                }

                // Both stay 0 when toIndex is neither a foundation nor a tableau pile, and then
                // nothing is animated.
                if (targetX > 0 && targetY > 0) {
                    // Start lower if there are already cards in the pile.
                    if (toSize >= 1) {
                        // Position toSize - 1 is the target's old top card. Its actor still holds
                        // that grid position, because the moved actors are renumbered only further
                        // down.
                        Actor first = findCardActorAt(toIndex, toSize - 1);

                        if (first != null) {
                            // The first moved card goes one gap below the current top card. With
                            // cardHeight 100 and faceUpGap 0.25 that is 25 units lower.
                            targetY = first.getY() - faceUpGap * cardHeight;
                        }
                    }

                    for (int i = 0; i < tempCards.size(); i++) {
                        DraggableCard animateMe = tempCards.get(i);
                        animateMe.addAction(Actions.moveTo(
                                targetX, targetY, (tapped ? 0.3f : 0.1f),
                                Interpolation.sine));
                        // The home is where a later failed drag sends the card back.
                        animateMe.setHome(targetX, targetY);

                        // Update position.
                        if (toIndex >= 90 && toIndex < 94) {
                            // addMove has already added the card, so the model's new foundation
                            // size minus 1 is its position.
                            animateMe.setGridPosition(toIndex, model.foundations[toIndex - 90].size() - 1);
                        } else {
                            // Tableau cards take consecutive positions after the old top. Example:
                            // toSize 4 and two moving cards give positions 4 and 5.
                            animateMe.setGridPosition(toIndex, toSize + i);
                        }

                        // Next one goes on the top of that.
                        targetY -= faceUpGap * cardHeight;
                        // Any z-index at or past the child count puts the actor last, so it draws
                        // on top. The value only needs to exceed the child count, and each card
                        // set later in the loop ends up above the one before it.
                        animateMe.setZIndex(9999 - i);
                    }
                }
            }


            // Update the card left on top of the source pile.
            if (move.revealed && fromIndex >= 1 && fromIndex <= this.tableauRects.length) {
                CardList list = model.tableau[fromIndex - 1];
                Card flip = list.peekLast();

                if (flip != null) {
                    // After addMove the pile's last card is the one left on top, and its actor is
                    // found at the pile's new last position.
                    DraggableCard revealed = findCardActorAt(fromIndex, list.size() - 1);

                    // Only a card whose state is still rotated is flipped; setFaceDown(false) is the
                    // same call that shows a newly drawn card.
                    if (revealed != null && revealed.tileState.rotated) {
                        getGame().playSound(1);
                        revealed.setFaceDown(false);
                    }
                }
            }

            // Do we need to shift the draw pile cards?
            if (fromIndex == 0 && model.waste.size() > 0 && gameVariant > 1) {
                // The remaining drawn cards are re-fanned to match the new count.
                shiftDrawCards(0);
            }

            // Check for auto-finish
            game.updateAutoFinish();

            // handleGameOver runs only when the model reports finished after this move.
            if (model.isFinished()) {
                game.handleGameOver();
            }

            // The stock image stays visible only while deck and drawn cards together hold more
            // than one card.
            stockImage.setVisible(model.deck.size() + model.waste.size() > 1);
            // Re-enables taps and drags for the new tops and moves the tableau drop areas to the
            // piles' new ends.
            updateCardStates();
        }
    }


    /**
     * Searches the board for the actor showing the card of the same rank and suit.
     */
    private DraggableCard findCardActor(Card find) {
        Array<Actor> actors = this.boardTable.getChildren();

        if (actors != null) {
            for (Actor a : actors) {
                if (a instanceof DraggableCard) {
                    DraggableCard pile = (DraggableCard) a;
                    Card card = pile.tileState;

                    // Matches on rank and suit only and returns the first such actor in child
                    // order.
                    if (card.rank == find.rank && card.suit == find.suit) {
                        return pile;
                    }
                }
            }
        }

        // null when no actor on the board shows that card.
        return null;
    }


    /**
     * Searches the board for the card actor at a grid position.
     *
     * @param column The pile index: 0 for drawn cards, 1 and up for the tableau, 90 and up for the foundations.
     * @param row The position within the pile.
     */
    private DraggableCard findCardActorAt(int column, int row) {
        Array<Actor> actors = this.boardTable.getChildren();

        if (actors != null) {
            for (Actor a : actors) {
                if (a instanceof DraggableCard) {
                    DraggableCard card = (DraggableCard) a;

                    // Matching uses the stored grid fields, so it depends on setGridPosition
                    // having been updated after every move.
                    if (card.gridX == column && card.gridY == row) {
                        return card;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Collects the cards of a pile within a range of positions, sorted by position.
     *
     * @param pile Index of pile. 1 is first tableau, etc.
     * @param from The lowest position to collect.
     * @param to The highest position to collect.
     */
    private void collectCards(int pile, int from, int to, ArrayList<DraggableCard> drags) {
        // The caller's list is emptied first, so its earlier contents never mix into the result.
        drags.clear();
        Array<Actor> actors = this.boardTable.getChildren();

        if (actors != null) {
            for (Actor a : actors) {
                if (a instanceof DraggableCard) {
                    DraggableCard card = (DraggableCard) a;

                    if (card.gridX == pile) {
                        int height = card.gridY;
                        // Both ends of the range are included.
                        if (height >= from && height <= to) {
                            drags.add(card);
                        }
                    }
                }
            }
        }

        if (drags.size() > 0) {
            Collections.sort(drags, stackComparator);
        }
    }


    /**
     * Finds the lowest-ranked card among a single drawn card and the tops of the tableau piles.
     **/
    private DraggableCard findTopMovable() {
        // Built fresh on each call; auto-finish calls this once per step.
        ArrayList<DraggableCard> movable = new ArrayList<>();

        // The drawn pile is considered only when it holds exactly one card.
        if (model.waste.size() == 1) {
            Card card = model.waste.get(0);
            // Drawn-card actors are found by their DRAWS_ name, which getTable and onTap give
            // them.
            DraggableCard actor = (DraggableCard) this.boardTable.findActor("DRAWS_" + card.toString());

            if (actor != null) {
                movable.add(actor);
            }
        }

        for (CardList pile : model.tableau) {
            if (pile.size() <= 0) continue;

            Card card = pile.get(pile.size() - 1);
            // Tableau tops are found by rank and suit through the whole child list.
            DraggableCard actor = findCardActor(card);

            if (actor != null) {
                movable.add(actor);
            }
        }

        // None or only one card?
        if (movable.size() == 0) {
            return null;
        }
        if (movable.size() == 1) {
            return movable.get(0);
        }

        // Get the smallest, top movable card.
        DraggableCard best = movable.get(0);

        // Strict < keeps the earliest of equal ranks: the drawn card first, then piles left to
        // right.
        for (DraggableCard one : movable) {
            if (one.tileState.rank < best.tileState.rank) {
                best = one;
            }
        }

        // Example: a lone drawn 5 with piles topped by a 3 and another 3 returns the first pile's
        // 3.
        return best;
    }


    /**
     * Enables taps and drags only on movable cards, and rebuilds the tableau drop areas.
     */
    private void updateCardStates() {
        // Once the model is won, card states are left as they are.
        if (model.isWon()) return;

        // The array is resized whenever the tableau count differs, so getRunLengths always gets
        // one slot per pile.
        if (runLengths == null || runLengths.length != this.tableauRects.length) {
            runLengths = new int[this.tableauRects.length];
        }
        // getRunLengths fills one entry per pile with the length of the movable run at that pile's
        // end.
        model.getRunLengths(runLengths);

        Array<Actor> actors = this.boardTable.getChildren();

        if (actors != null) {
            for (Actor a : actors) {
                if (a instanceof DraggableCard) {
                    DraggableCard dragMe = (DraggableCard) a;
                    int px = dragMe.gridX;

                    // Deck cards are left as they are.
                    if (px < 0) continue;

                    // A card in a column outside every range below stays disabled.
                    boolean enabled = false;

                    if (px == 0) {
                        // Draw pile cards, only the top one.
                        enabled = !dragMe.tileState.rotated && model.waste.size() - 1 == dragMe.gridY;
                    }
                    else if (px >= 90 && px < 94) {
                        // Only a foundation's top card can be tapped or dragged back out.
                        enabled = model.foundations[px -90].size() - 1 == dragMe.gridY;
                    }

                    // Sanity check.
                    else if (px < 1 || px > model.tableau.length) {
                        // Nothing to do.
                    }
                    else {
                        // Current size of the card's pile in the model, for comparison with the
                        // card's grid row.
                        int size = model.tableau[px - 1].size();

                        // Only the movable run at the end of the pile is enabled.
                        int runLength = runLengths[dragMe.gridX - 1];
                        // Only the last runLength cards are enabled. With size 6 and a run of 2,
                        // positions 4 and 5 are enabled.
                        enabled = dragMe.gridY >= (size - runLength);
                    }

                    // Taps and drags are switched together, so a card is either fully active or
                    // fully inert.
                    dragMe.setTapEnabled(enabled);
                    dragMe.setDraggable(enabled);
                }
            }
        }

        // The top deck card gets taps only, not drags, so tapping it draws.
        if (model.deck.size() > 0) {
            Card topCard = model.deck.peekLast();

            if (topCard != null) {
                DraggableCard actor = (DraggableCard) this.boardTable.findActor("DECK_" + topCard.toString());

                if (actor != null) {
                    actor.setTapEnabled(true);
                }
            }
        }

        // Now build the hit boxes that drag-and-drop uses.
        for (int i = 0; i < this.hitRects.length; i++) {
            // An empty pile keeps its drop area based at rowTopY.
            float alsoY = this.rowTopY;

            if (model.tableau[i].size() >= 1) {
                // This uses the same steps as the stacking in getTable: rotated cards step by
                // faceDownGap, others by faceUpGap. Example: cardHeight 100, gaps 0.3 and 0.15, 3
                // rotated and 2 other cards give 3 * 15 + 2 * 30 = 105 below rowTopY.
                int numFaceDown = model.tableau[i].countRotated(true);
                int numFaceUp = model.tableau[i].countRotated(false);

                alsoY -= numFaceDown * faceDownGap * this.cardHeight +
                        numFaceUp * faceUpGap * this.cardHeight;
            }

            // The box starts half a card height under the computed depth.
            this.hitRects[i].y = alsoY - this.cardHeight * 0.5f;
        }
    }


    /**
     * Moves the drawn cards to their fanned positions, leaving out the last {@code ignore} ones.
     */
    private void shiftDrawCards(int ignore) {
        // The last ignore cards are left out; the caller animates those itself.
        for ( int i = 0; i < model.waste.size() - ignore; i++) {
            float shiftX = 0;

            // In gameVariant 3 the second-to-top card is pulled left by stackOffset card widths,
            // and every older card by twice that. With cardWidth 100 and stackOffset 0.3 the
            // shifts are 30 and 60. The shifts are computed from the full drawn count even when
            // cards are ignored.
            if (gameVariant == 3) {
                if (i == model.waste.size() - 2)
                    shiftX = this.cardWidth * this.stackOffset;

                else if (i <= model.waste.size() - 3)
                    shiftX = this.cardWidth * (this.stackOffset * 2f);
            }

            // The card is taken from the model by index, and its actor by the DRAWS_ name.
            Card card = model.waste.get(i);
            DraggableCard actor = (DraggableCard) this.boardTable.findActor("DRAWS_" + card.toString());

            if (actor != null) {
                // Each card also steps cardSpacingX right and up, giving a slight diagonal offset.
                float endX = deckStartX + i * cardSpacingX - shiftX;
                float endY = deckStartY + i * cardSpacingX;

                // Cards already in place get no new action.
                if (actor.getX() != endX || actor.getY() != endY) {
                    // Both the action and the home are updated, so a failed drag later returns the
                    // card to its fanned spot.
                    actor.addAction(Actions.moveTo(endX, endY, 0.2f, Interpolation.sine));
                    actor.setHome(endX, endY);
                }
            }
        }
    }


    // GameMode overrides //

    @Override
    public boolean startAutoFinish() {
        // Turns off taps and drags on every card actor, and always returns true.
        Array<Actor> actors = this.boardTable.getChildren();

        if (actors != null) {
            for (Actor a : actors) {
                if (a instanceof DraggableCard) {
                    DraggableCard card = (DraggableCard) a;
                    card.setTapEnabled(false);
                    card.setDraggable(false);
                }
            }
        }

        return true;
    }


    @Override
    public float autoFinishStep() {
        // Plays the lowest-ranked movable card through the tap path of onTap (phase 3).
        // Returns 0.175 when a card was played and 0 when none was found.
        DraggableCard movable = findTopMovable();

        if (movable != null) {
            // Puts the card on top before it is played.
            movable.setZIndex(9999);
            // onTap ignores the coordinates; phase 3 runs its search for a legal target and makes
            // the move.
            this.onTap(movable, 0, 0, 3);
            return 0.175f;
        }

        return 0;
    }


    @Override
    public void onDrag(DraggableCard card, float stageX, float stageY, int phase) {
        // Deck cards, with gridX -1, are never dragged, and nothing moves once the game is
        // finished.
        if (model.isFinished() || card.gridX < 0) {
            return;
        }

        // Phase 1 is the press, 2 a drag step and 3 the release, as the branches below handle
        // them.
        if (phase == 1) {
            card.clearActions();

            int px = card.gridX;
            int pile;

            // Compute the size of the current pile.
            if (px == 0) {
                // Only the drawn pile's top card moves, one at a time.
                dragFromIndex = card.gridX;
                dragCount = 1;
                pile = 0;
            }
            else if (px < 90) {
                dragFromIndex = card.gridX;
                pile = model.tableau[px-1].size();
                // The run goes from the touched card to the pile's end. A pile of 6 touched at
                // position 3 drags 3 cards.
                dragCount = pile - card.gridY;
            }
            else {
                // Foundation cards move one at a time.
                dragFromIndex = card.gridX;
                dragCount = 1;
                pile = 0;
            }

            // Followers from the previous drag are forgotten here; a single-card drag keeps the
            // list empty.
            draggedCards.clear();

            // We dragged a stack.
            if (dragCount > 1) {
                // Only the cards above the touched one are collected (positions 4 and 5 in that
                // example); the touched card follows the pointer itself.
                collectCards(dragFromIndex, pile - dragCount + 1, pile - 1, draggedCards);
            }

            // Show the correct z-order.
            card.setZIndex(9999);

            for (int i = 0; i < draggedCards.size(); i++) {
                // Each index is past the child count, so the followers draw above the touched card
                // in pile order.
                draggedCards.get(i).setZIndex(9999 + i);
            }
        }
        else if (phase == 2 || phase == 3) {
            // Move the stack itself with this card.
            if (draggedCards.size() > 0) {
                // Followers are placed from the touched card's current y on every drag step.
                float nextY = card.getY();

                for (DraggableCard up : draggedCards) {
                    // Followers trail one faceUpGap below each other under the dragged card.
                    // They stay locked while dragging and are unlocked on release.
                    nextY -= faceUpGap * cardHeight;
                    up.setPosition(card.getX(), nextY);

                    up.locked = phase == 2;
                }
            }

            // overlapRect stays null while the pointer is over no drop area, which leads to
            // onStateChanged below even during a drag.
            Rectangle overlapRect = null;

            int overlapIndex = -1;
            boolean canMove = false;

            // A single card may go onto a foundation.
            if (dragCount == 1) {
                // There is no break, so if areas overlap the last one containing the point wins.
                for (int i = 0; i < foundationRects.length; i++) {
                    if (foundationRects[i].contains(stageX, stageY)) {
                        overlapRect = foundationRects[i];
                        overlapIndex = i + 90;
                        // canMoveTo takes the card and a grid index, 90 and up for a foundation.
                        canMove = model.canMoveTo(card.tileState, overlapIndex);
                    }
                }
            }

            // Tableau drop areas are only tested when no foundation was hit.
            if (overlapRect == null && dragCount >= 1) {
                // Then test each tableau drop area.
                for (int i = 0; i < hitRects.length; i++) {
                    if (hitRects[i].contains(stageX, stageY)) {
                        overlapRect = hitRects[i];
                        overlapIndex = i + 1;      // Tableau indices start at 1.

                        // Are we moving a stack?
                        if (dragFromIndex != 0 && dragFromIndex < 90) {
                            // A tableau source is tested as a run with canMoveRun, given the
                            // source pile and the count.
                            canMove = model.canMoveRun(dragFromIndex, dragCount, overlapIndex);
                        }
                        // Nope, just moving one at a time.
                        else {
                            // Cards from the drawn pile or a foundation are tested as a single
                            // card.
                            canMove = model.canMoveTo(card.tileState, overlapIndex);
                        }
                    }
                }
            }

            // On drop, make the move or snap back home.
            if (phase == 3) {
                // Source and target as grid indices; to stays -1 when the pointer is over no drop
                // area.
                int from = dragFromIndex;
                int to = overlapIndex;

                // The move needs a hit area, a legal move and a target other than the source.
                // Anything else sends the card and its followers home.
                if (overlapRect != null && canMove && to >= 0 && from != to) {
                    // moveCards collects the followers by grid position whenever more than one
                    // card moves, so the whole run animates.
                    this.moveCards(card, from, dragCount, to, false);
                }
                else {
                    // Snap-back takes 0.2 s for the touched card and for each follower.
                    card.moveHome(0.2f, Interpolation.sine);

                    if (draggedCards.size() > 0) {
                        for (DraggableCard up : draggedCards) {
                            up.moveHome(0.2f, Interpolation.sine);
                        }
                    }
                }
            }

            if (overlapRect == null || phase == 3) {
                onStateChanged();
            }
        }
    }

    /**
     * Phase 1 answers whether a tap may go on. Phase 3 either draws from the deck, for a rotated
     * card, or looks for a target for a face-up card. Any other phase returns false.
     */
    @Override
    public boolean onTap(DraggableCard card, float stageX, float stageY, int phase) {
        if (phase == 1) {
            // A press is accepted only while the game is not finished.
            return !model.isFinished();
        }

        if (phase == 3) {
            // A rotated card was tapped: draw from the deck.
            if (card.tileState.rotated) {
                KlondikeGame.Move move = new KlondikeGame.Move(true);

                // A refused draw leaves every card where it is.
                if (model.addMove(move)) {

                    if (gameVariant > 1) {
                        // Shift the older drawn cards, then move the newly drawn ones.
                        int topDraw = move.drawn;
                        // The newly drawn cards are the last move.drawn entries of the drawn pile.
                        // The older ones are re-fanned first and the new ones are animated below.
                        shiftDrawCards(topDraw);

                        for (int i = 0; i < topDraw; i++) {
                            Card card2 = null;

                            float startIndex = model.waste.size() - 1;
                            // This is the new card's position in the drawn pile. With 5 drawn
                            // cards of which 3 are new, i = 0..2 gives positions 2, 3 and 4.
                            int offset = model.waste.size() - topDraw + i;

                            // Positions outside the drawn pile are skipped.
                            if (offset >= 0 && offset < model.waste.size()) {
                                card2 = model.waste.get(offset);
                            }

                            if (card2 != null) {
                                DraggableCard draw2 = (DraggableCard) this.boardTable.findActor("DECK_R" + card2.toString());

                                if (draw2 != null) {
                                    float shiftX = 0;

                                    // Of three new cards, the first (i = topDraw - 3) is pulled
                                    // left by two stackOffsets and the second by one, as in
                                    // shiftDrawCards, and the newest keeps its x. With two new
                                    // cards, only the first is pulled, by one offset.
                                    if (gameVariant == 3) {
                                        // Fan the newly drawn cards.
                                        if (i == topDraw - 2)
                                            shiftX = this.cardWidth * this.stackOffset;
                                        else if (i == topDraw - 3)
                                            shiftX = this.cardWidth * (this.stackOffset * 2f);
                                    }

                                    draw2.setFaceDown(false);
                                    // The card is renamed so that lookups by "DRAWS_" name in
                                    // shiftDrawCards and findTopMovable find it.
                                    draw2.setName("DRAWS_" + draw2.tileState.toString());
                                    // Every newly drawn card moves to the top slot at startIndex,
                                    // set apart only by shiftX.
                                    draw2.addAction(Actions.moveTo(
                                            deckStartX + startIndex * cardSpacingX - shiftX,
                                            deckStartY + startIndex * cardSpacingX,
                                            0.5f, Interpolation.sine));
                                    draw2.setHome(
                                            deckStartX + startIndex * cardSpacingX - shiftX,
                                            deckStartY + startIndex * cardSpacingX);

                                    // The grid position is the card's index in the drawn pile,
                                    // which updateCardStates compares with the pile size to find
                                    // the top.
                                    draw2.setGridPosition(0, offset);
                                    // Each index is past the child count, so each later drawn card
                                    // lands on top of the earlier one.
                                    draw2.setZIndex(9899 + i);
                                    getGame().playSound(1);
                                }
                            }
                        }
                    }

                    // Single card drawn.
                    else {
                        // The tapped deck card itself becomes the newest drawn card at the pile's
                        // last position.
                        float startIndex = model.waste.size() - 1;

                        card.setFaceDown(false);
                        card.setName("DRAWS_" + card.tileState.toString());
                        card.addAction(Actions.moveTo(deckStartX + startIndex * cardSpacingX, deckStartY + startIndex * cardSpacingX,
                                0.5f, Interpolation.sine));
                        card.setHome(deckStartX + startIndex * cardSpacingX, deckStartY + startIndex * cardSpacingX);

                        card.setGridPosition(0, (model.waste.size() - 1));
                        // This index is past the child count, so the card draws above the others.
                        card.setZIndex(9899);
                        getGame().playSound(1);
                    }

                    // Update display so that only the top card accepts taps.
                    updateCardStates();
                    // Auto-finish status is checked again after every successful draw.
                    game.updateAutoFinish();
                }
            }
            else {
                // What pile are they in?
                int from = -1;
                int to = -1;

                // This is a local count, so the dragCount field from onDrag is not changed.
                // draggedCards still holds the followers of the last press.
                int dragCount = 1;
                // The grid column of the tapped card is the source pile.
                from = card.gridX;

                if (from >= 1 && from <= model.tableau.length) {
                    int pile = model.tableau[from -1].size();
                    dragCount = pile - card.gridY;   // last index minus this card give move size.
                }

                // See if it can go into a foundation.
                if (dragCount == 1) {
                    // Only a single card tries the foundations, in order, skipping its own
                    // foundation. to is reset to -1 after each failed one.
                    for (int i = 0; i < foundationRects.length; i++) {
                        to = i + 90;
                        boolean sameStack = from == to;

                        if (!sameStack && model.canMoveTo(card.tileState, to)) {
                            break;
                        }

                        to = -1;
                    }
                }

                if (to == -1) {
                    // See if it can go into a tableau.
                    for (int i = 1; i <= tableauRects.length; i++) {
                        // Piles are tried from left to right, and the first legal one is used.
                        boolean sameStack = from == i;

                        if (sameStack) continue;

                        boolean canMove;

                        if (dragCount <= 1) {
                            // Can be moved as a single card.
                            canMove = model.canMoveTo(card.tileState, i);
                        }
                        else {
                            // Move the whole run.
                            canMove = model.canMoveRun(card.gridX, dragCount, i);
                        }

                        if (canMove) {
                            to = i;
                            break;
                        }
                    }
                }

                // from is 0 for a drawn card and 90 and up for a foundation card, so a move
                // depends only on whether a target was found.
                if (from >= 0 && to >= 1) {
                    // tapped is true here, so the move plays a sound and animates more slowly.
                    moveCards(card, from, dragCount, to, true);
                }
                else {
                    // With no legal target the card shakes in place and stays on its pile.
                    card.shake();

                    if (dragCount > 1) {
                        if (draggedCards.size() > 0) {
                            for (DraggableCard up : draggedCards) {
                                // Followers from the last press go back home and are unlocked so
                                // they can be dragged again.
                                up.moveHome(0.1f, Interpolation.sine);
                                up.locked = false;
                            }
                        }
                    }
                }
            }

            onStateChanged();
            // Every phase-3 tap is reported as handled, even when nothing moved.
            return true;
        }

        return false;
    }


    @Override
    public GameContext getGame() {
        // Context comes from the owning screen on every call.
        return this.game.getGame();
    }


    @Override
    public GameSession getRules() {
        return this.model;
    }


    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // Two deck types count as compatible when their maximum ranks are equal.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }


    /**
     * Needs layoutStage first for the sizes and gaps. It builds the rectangles, then adds actors
     * in a fixed child order: foundation placeholders with their cards, the stock image, tableau
     * cards, deck cards and drawn cards, so later groups draw on top.
     */
    @Override
    public Table getTable() {
        this.boardTable = new Table();
        Rectangle last;

        // Tallest possible tableau pile, in card heights.
        int maxRank = this.model.deckType.getMaxRank();
        // Example: maxRank 13 and faceUpGap 0.25 give 1 + 12 * 0.25 = 4 card heights.
        float fittedHeight = 1 + (maxRank - 1) * this.faceUpGap;

        // Share of the spare width given to each side in landscape.
        float interiorGap = 0.3f;
        // Share of the spare width given to each side in portrait.
        float gapFromCards = 0.15f;

        boolean landscape = viewWidth > viewHeight;

        // Vertical offset of the top row, smaller in landscape.
        float extraSide = viewHeight - (fittedHeight * this.cardHeight);
        // The top row drops by 5% (landscape) or 15% (otherwise) of the spare height.
        float shiftDown = extraSide * (landscape ? 0.05f : 0.15f);

        // Similarly, make sure we can use extra horizontal space.
        float extra = viewWidth - cardWidth * 7;

        // Each side gets interiorGap (landscape) or gapFromCards of the spare width, and the rest
        // is split over the 6 gaps. With viewWidth 800 and cardWidth 100 there is 100 spare;
        // outside landscape the left edge is 15 and spacingX is (100 - 15 - 15) / 6, about 11.7.
        float topLeftX = extra * (landscape ? interiorGap : gapFromCards);
        float extraSpace = extra - topLeftX - extra * (landscape ? interiorGap : gapFromCards);
        float spacingX = extraSpace / 6;

        // Add the screen margin.
        topLeftX += topMargin;

        // Whether to animate the deal into place.
        boolean addEffects = model.state == 10;

        // The foundations which receive the cards, we build first.
        for (int i = 0; i  < foundationRects.length; i++) {
            // Defined "home" locations for 'ace' foundations.
            foundationRects[i] = new Rectangle(
                    topLeftX + i * cardWidth + i * spacingX, viewHeight - shiftDown - cardHeight,
                    this.cardWidth, this.cardHeight);
        }

        // Tableau piles below the foundations.
        for (int i = 0; i < this.tableauRects.length; i++) {
            // Compute top of the tableau for card placement.
            rowTopY = viewHeight - shiftDown - cardHeight - cardHeight * (landscape ? 1.06f : 1.3f);

            // Placement rectangles are one and a half card heights tall, and the drop areas copy
            // that height.
            tableauRects[i] = new Rectangle(
                    topLeftX + i * cardWidth + i * spacingX, rowTopY, cardWidth, cardHeight * 1.5f);

            // A copy, so widening the drop area leaves the placement rectangle as it is.
            hitRects[i] = new Rectangle(tableauRects[i]);

            // Widen the drop areas to cover the gaps between columns.
            hitRects[i].x -= spacingX * 0.5f;
            // Each drop area grows by half a gap on both sides, so neighbouring areas meet with no
            // gap between them.
            hitRects[i].width += spacingX;
        }

        // The stock image is placed from the seventh tableau column.
        last = tableauRects[6];

        // Stock image above the last column, drawn cards to its left.
        stockX = last.x - cardWidth * 0.2f;
        // The stock image shares the row of the foundations.
        stockY = foundationRects[0].y;
        // Drawn cards start one card width plus two gaps (gameVariant 1), or one gap, left of the
        // stock image.
        deckStartX = stockX - cardWidth - spacingX * (gameVariant == 1 ? 2 : 1);
        deckStartY = stockY;

        // Start point of the deal animation, below the screen.
        float deckX = viewWidth / 2f - cardWidth / 2f;
        float deckY = 0 - this.cardHeight * 1.5f;

        // Foundation placeholders and the cards already on them.
        for (int i = 0; i < this.foundationRects.length; i++) {
            DeckType deckType = model.deckType;
            float x = foundationRects[i].x;
            float y = foundationRects[i].y;

            // With the deal animation, placeholders start at size 0 and grow in turn, 0.08s apart.
            float sx = addEffects ? 0 : cardWidth;
            float sy = addEffects ? 0 : this.cardHeight;

            // Each empty foundation is drawn as a placeholder named FOUNTAIN_ followed by its
            // index.
            PlainCardImage foundry = new PlainCardImage(this, deckType, x, y, sx, sy, "FOUNTAIN_" + i);

            if (addEffects) {
                float foundryDelay = i * 0.02f * 4;
                foundry.addAction(Actions.sequence(
                        Actions.delay(foundryDelay),
                        Actions.sizeTo(this.cardWidth, this.cardHeight, 0.08f, Interpolation.sine)));
            }

            this.boardTable.addActor(foundry);

            CardList cardPile = model.foundations[i];
            for (int j = 0; j < cardPile.size(); j++) {
                Card card = cardPile.get(j);
                String name = "CARD_" + card.toString();
                DraggableCard image = new DraggableCard(this,
                        card,
                        foundationRects[i].x,
                        foundationRects[i].y, this.cardWidth, this.cardHeight, name);

                // All foundation cards share the rectangle's position, with column 90 + i and row
                // j from the bottom.
                image.setGridPosition(i + 90, j);
                image.tapCount = 1;
                image.dragLevel = 1;
                this.boardTable.addActor(image);
            }
        }

        // Stock image; tapping it runs dealFromStock().
        TextureRegion hiddenRegion = this.getGame().getAssets().getFontRegionFor(model.deckType, -1);
        stockImage = new Image(hiddenRegion);
        stockImage.setPosition(stockX, stockY);

        // When animated, the stock image grows in after about 0.4s.
        stockImage.setSize(addEffects ? 0 : cardWidth, addEffects ? 0 : cardHeight);

        if (addEffects) {
            stockImage.addAction(Actions.sequence(
                    Actions.delay(0.39999998f),
                    Actions.sizeTo(this.cardWidth, this.cardHeight, 0.08f, Interpolation.sine)));
        }

        // Clicks deal only when the deck is empty, because dealFromStock checks that itself.
        stockImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                dealFromStock();
            }
        });
        this.boardTable.addActor(stockImage);

        // Same visibility rule that moveCards applies after every move.
        stockImage.setVisible(model.deck.size() + model.waste.size() > 1);

        // Tableau cards, each pile stacked downward.
        for (int j = 0; j < model.tableau.length; j++) {
            CardList cardPile = model.tableau[j];
            // The first card of each pile sits at the top of its placement rectangle.
            float cardX = tableauRects[j].x;
            float cardY = tableauRects[j].y;

            for (int k = 0; k < cardPile.size(); k++) {
                Card card = cardPile.get(k);
                String name = "CARD_" + card.toString();
                DraggableCard image = new DraggableCard(this, card, cardX, cardY, this.cardWidth, this.cardHeight, name);

                // The grid column is the 1-based pile number, matching model.tableau[column - 1].
                image.setGridPosition(j + 1, k);
                image.tapCount = 1;
                image.dragLevel = 1;

                if (addEffects) {
                    float duration = 1.0f;
                    // Example: pile j = 2 and card k = 4 start after 0.24 + 0.24 = 0.48s.
                    float delay = j * 0.12f + k * 0.02f * 3;
                    image.setPosition(deckX, deckY);

                    image.addAction(Actions.sequence(
                            Actions.delay(delay),
                            Actions.moveTo(cardX, cardY, duration, Interpolation.sine)));

                    // Every fifth card of a pile (k = 0, 5, 10, ...) gets a pending effect 0.4s
                    // after its start.
                    if (k % 5 == 0) {
                        image.setPendingEffect(1, delay + 0.40f);
                    }
                }

                boardTable.addActor(image);
                // Rotated cards step down by faceDownGap, others by faceUpGap; updateCardStates
                // builds the drop areas with the same steps.
                cardY -= this.cardHeight * (card.rotated ? this.faceDownGap : this.faceUpGap);
            }
        }

        // Start point of the deck slide-in: one and a quarter card widths past the right edge, on
        // the stock row.
        float hiddenX = viewWidth + cardWidth * 1.25f;
        float hiddenY = stockY;

        // Deck cards, stacked on the stock image.
        for (int i = 0; i < model.deck.size(); i++) {
            Card card = model.deck.get(i);

            // Deck cards step by cardSpacingX right and up from the stock image's corner.
            float myX = stockX + i * cardSpacingX;
            float myY = stockY + i * cardSpacingX;
            DraggableCard image = new DraggableCard(this, card, myX, myY, cardWidth, cardHeight, "DECK_"+ card.toString());
            // Grid (-1, -1) marks deck cards, which onDrag and updateCardStates pass over.
            image.setGridPosition(-1, -1);

            if (addEffects) {
                float duration = 1.0f;
                float delay = 1.28f;

                float tx = image.getX();
                float ty = image.getY();
                // Deck cards slide in from past the right edge after 1.28s.
                image.setPosition(hiddenX, hiddenY);

                image.addAction(Actions.sequence(
                        Actions.delay(delay),
                        Actions.moveTo(tx, ty, duration, Interpolation.sine)));
            }

            image.tapCount = 1;
            image.dragLevel = 1;
            this.boardTable.addActor(image);
        }

        // Drawn cards.
        for (int i = 0; i < model.waste.size(); i++) {
            float shiftOut = 0;

            // Same fan as in shiftDrawCards, so a rebuild puts the drawn cards where shifting had
            // left them.
            if (gameVariant == 3) {
                if (i == model.waste.size() - 2)
                    shiftOut = this.cardWidth * this.stackOffset;

                else if (i <= model.waste.size() - 3)
                    shiftOut = this.cardWidth * (this.stackOffset * 2f);
            }

            Card card = model.waste.get(i);
            float myX = deckStartX + i * cardSpacingX - shiftOut;
            float myY = deckStartY + i * cardSpacingX;

            DraggableCard image = new DraggableCard(this,
                    card,
                    myX, myY, cardWidth, cardHeight, "DRAWS_"+ card.toString());
            // Column 0 with the index as row, so updateCardStates enables only the last drawn
            // card.
            image.setGridPosition(0, i);
            image.tapCount = 1;
            image.dragLevel = 1;
            this.boardTable.addActor(image);
        }

        // Runs after every actor exists, so taps, drags and drop areas match the board just built.
        updateCardStates();

        return this.boardTable;
    }

    @Override
    public void layoutStage(Stage stage) {

        // Set the scene and size the cards.
        this.stage = stage;
        // These sizes, which start at 0, are the ones getTable reads.
        viewWidth = GameScreen.getPlayWidth(this.stage);
        viewHeight = GameScreen.getPlayHeight(this.stage);
        topMargin = GameScreen.getHalfMargin();

        // Size the cards for 7 columns and half the maximum rank in height.
        TileLayout tiles = new TileLayout(this.stage, 7, 1f, 3,
                model.deckType.getMaxRank() / 2 + 1);

        // The card size comes from TileLayout as it is, and its ratio becomes the face-up step.
        cardWidth = tiles.width;
        cardHeight = tiles.height;

        // faceDownGap is half of faceUpGap, and rotated cards use it.
        faceUpGap = tiles.ratio;
        faceDownGap = faceUpGap / 2f;
        // Example: cardWidth 100 gives an offset of 0.4 units per card.
        cardSpacingX = cardWidth * 0.004f;

        // Horizontal offset between fanned draw-3 cards.
        stackOffset = viewWidth > viewHeight ? 0.4f : 0.3f;
    }


    @Override
    public Table getBottomTable() {
        // No bottom band on this screen; an empty table is returned.
        return new Table();
    }


    private void onStateChanged() {}

    @Override
    public int getCounterLayout() {
        // Uses the normal counter layout.
        return GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public boolean hasUndo() {
        // Undo is always offered on this screen.
        return true;
    }

}
