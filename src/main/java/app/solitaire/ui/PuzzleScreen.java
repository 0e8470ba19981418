/*
 * Runs a card puzzle on a 3 by 4 grid that has one empty slot, where the player moves a card into
 * that slot by tapping it or dropping it there. SolitairePuzzle holds the card list, finds the
 * empty slot, checks each move and reports which cards may move next. layoutStage sets the screen
 * and card sizes, and getTable then builds the slot rectangles and one actor per dealt card from
 * state.cards. So layoutStage must run before getTable, and getTable before any input. onTap and
 * onDrag both lead to placeCard, which records the move, slides and renames the card, checks for
 * the end of the game and calls refreshCards. The dragging flag is shared between the two
 * handlers, so a drop is never also handled as a tap.
 */
package app.solitaire.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

import java.util.ArrayList;

/**
 * Screen for the card puzzle. Each card actor is named CARD_POS plus its slot index, and
 * that name is the only link from an actor back to its position in the puzzle state.
 */
public class PuzzleScreen extends GameMode {
    
    // Prefix of a card actor's name, followed by the index of its slot.
    private static final String CARD_POS = "CARDPOS_";
    
    /**
     * Supplies the context for sounds and settings, the overlay used for particles, and the
     * game-over handling.
     */
    private GameScreen game;
    private Stage stage;
    private Table board;
    
    /**
     * Created once in the constructor and kept across getTable calls, so a rebuilt board shows the
     * current card positions rather than a new deal.
     */
    private SolitairePuzzle state;
    
    /**
     * All zero until layoutStage runs, so a getTable call before it builds rectangles of zero
     * size.
     */
    private float screenWidth = 0, screenHeight = 0, margin = 0;
    private float cardWidth = 0, cardHeight = 0;

    // Contains state of an intermediate touch/drag action.
    private boolean dragging = false;
    
    // Table layout: ROWS x COLS slots.
    private static final int ROWS = 3;
    private static final int COLS = 4;

    /**
     * Indexed [row][col] and rebuilt by every getTable call. It stays null until then, so slotRect
     * cannot be used earlier.
     */
    private Rectangle[][] slotRects;
    
    // 1 for a landscape layout, 2 for a portrait one.
    private int orientation;
    
    /**
     * Reused buffer that state.getNeighbors refills on each refresh. It holds the movable cards
     * from the latest refresh only.
     */
    private ArrayList<Card> cards = new ArrayList<Card>();

    /**
     * Only stores references and creates the puzzle. Sizes and actors wait for layoutStage and
     * getTable.
     */
    public PuzzleScreen(GameScreen game, Stage stage) {
        this.game = game;
        this.stage = stage;
        
        state = new SolitairePuzzle();
    }
    
    // Moves the card into the empty slot if the puzzle accepts the move.
    private void placeCard(DraggableCard card, boolean tapped) {
        // Stays -1 if the name has no CARD_POS prefix, so no move is tried.
        int srcIdx = -1; // Index of the source cell.
        
        if ( card.getName().indexOf(CARD_POS) >= 0 ) {
            // Assumes the prefix starts the name. "CARDPOS_7" gives slot 7.
            srcIdx = Integer.parseInt( card.getName().substring(CARD_POS.length()) );
        }
        
        // The empty slot is always the target. The player only picks which card moves there.
        int dstIdx = state.findEmptyIndex();

        // An unnamed card (-1) or no empty slot (-1) skips the move, and nothing changes on
        // screen.
        if ( srcIdx >= 0 && dstIdx >= 0 ) {
            SolitairePuzzle.IndexPair move = new SolitairePuzzle.IndexPair(srcIdx, dstIdx);
            // addMove returns false for a move the puzzle rejects. The card is then neither moved
            // nor renamed, and the enabled cards stay as they were.
            if ( state.addMove(move) ) {
                // The sound plays only for a tapped card.
                if ( tapped ) {
                    game.getContext().playSound(1);
                }
                
                // The target is the corner of the slot that was empty before this move.
                Rectangle slot = slotRect(dstIdx);
                float x = slot.x, y = slot.y;

                // Tapped cards take 0.3 s to slide, dropped ones 0.1 s.
                card.addAction( Actions.moveTo( x, y, 
                        (tapped ? 0.3f : 0.1f) * 1.0f, 
                        Interpolation.sine) );
                // Update home and name together. A later moveHome returns the card to its new
                // slot, and the next placeCard reads dstIdx as its source.
                card.setHome(x, y);
                card.setName(CARD_POS + dstIdx);
                
                // Checked after the move is recorded, so the move that completes the puzzle also
                // ends the game.
                if ( state.isFinished() ) {
                    game.handleGameOver();
                    
                    // Add some special effects when the game is finished.
                    if ( getGame().getSettings().showLabels ) {
                        // One particle burst per slot except the last, with a 0.2 s stagger. Slot
                        // 3 starts at 0.6 s and each burst lasts 0.5 s.
                        for (int i = 0; i < state.cards.size() - 1; ++i) {
                            // Reuses slot. The card's own target position was already taken from
                            // it above.
                            slot = slotRect(i);
                            
                            float offsetTime = 0.2f * i;
                            float duration = 0.5f;
                            
                            Effects.spawnParticlesDelayed(game.getContext(),
                                    game.getOverlay(), 
                                    new Rectangle(slot.x, slot.y, cardWidth, cardHeight), 
                                    duration, offsetTime);
                        }
                    }
                }

                // Runs only after an accepted move, so the set of movable cards matches the new
                // empty slot.
                refreshCards();
            }
        }
    }

    /**
     * Gives null for a negative index, which is what findEmptyIndex returns when no slot is empty.
     */
    private Rectangle slotRect(int idx) {
        // Converts the flat slot index to a row and column through the puzzle, then reads the
        // rectangles built by getTable.
        if ( idx >= 0 ) {
            int row = state.rowOf(idx);
            int col = state.columnOf(idx);
            return slotRects[row][col];
        }
        return null;
    }
    
    // Refreshes the neighbor cards after a move.
    private void refreshCards() {
        // Fills cards with the cards the puzzle allows to move. Cards are matched by rank and
        // suit, not by actor.
        state.getNeighbors(cards);
        
        // Only DraggableCard children are checked. Any other actor on the board is left as it is.
        Array<Actor> items = board.getChildren();
        if ( items != null ) {
            for (Actor obj : items) {
                if ( obj instanceof DraggableCard ) {
                    DraggableCard c = (DraggableCard) obj;
                    boolean canClick = false;
                    
                    for (Card card : cards) {
                        // Two actors with the same rank and suit would both be enabled if either
                        // one is a neighbour.
                        if ( card.rank == c.tileState.rank && 
                                card.suit == c.tileState.suit ) {
                            canClick = true;
                            break;
                        }
                    }
                    
                    // Tapping and dragging are switched on or off together.
                    c.setTapEnabled(canClick);
                    c.setDraggable(canClick);
                }
            }
        }
    }
    
    //--------------------------------------------------------------------------
    // GameMode interface implementation.
    //--------------------------------------------------------------------------

    @Override
    public void onDrag(DraggableCard tile, float x, float y, int phase) {
        // Input is ignored once the puzzle is finished or while the card is still animating.
        if ( state.isFinished() ) return;
        if (tile.hasActions()) return;

        // Phase 1 starts a drag and phase 3 drops the card. Only a drop on the empty slot's
        // rectangle counts as a move; anything else slides back home in 0.2 s.
        if (phase == 1) {
            tile.clearActions();
            // Set at drag start so that onTap ignores the touch-up while the card is being
            // dragged.
            dragging = true;
        }
        else if (phase == 3) {
            dragging = false;
            
            // Check whether the card is dropped on the free cell. 
            Rectangle freeRect = slotRect( state.findEmptyIndex() );
            
            if ( freeRect.contains(x, y) ) {
                placeCard(tile, false);
            }
            else {
                tile.moveHome( 0.20f, 
                        Interpolation.sine );
            }
         }
    }

    @Override
    public boolean onTap(DraggableCard tile, float x, float y, int phase) {
        // Returning false means the tap was not handled. Returning true at the end means it was
        // handled.
        if ( state.isFinished() ) return false;
        if (tile.hasActions()) return false;
        // While a drag is in progress, touch-up is ignored. The drop is handled in onDrag.
        if (dragging) return false;

        if (phase == 1) {
            // hasActions was false just above, so this only makes sure the card starts with no
            // actions.
            tile.clearActions();
        }
        else if (phase == 3) {
            // Passes true here, so this path plays the sound and uses the 0.3 s slide.
            placeCard(tile, true);
         }
        
        return true;
    }
    
    @Override
    public GameContext getGame() {
        return game.getContext();
    }
    
    @Override
    public int getCounterLayout() {
        // Landscape (1) uses the long counter layout and portrait (2) the normal one.
        return orientation == 1 ? GameScreen.LAYOUT_LONG : GameScreen.LAYOUT_NORMAL;
    }
    
    @Override
    public GameSession getRules() {
        return state;
    }
    
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // Only the new deck type is checked. Any deck whose highest rank is at least 12 is
        // accepted, whatever the old type.
        return DeckType.maxRank(newType) >= 12;
    }

    @Override
    public Table getTable() {
        // A new table is made on each call, and refreshCards works on this latest board.
        board = new Table();
        
        // Vertical space left after three card heights. The top gets 10% (landscape) or 20%
        // (portrait), the bottom 60% or 70%, and the rest is split into two row gaps. With 100 px
        // in landscape: top 10, bottom 60, gaps 15.
        float padding = screenHeight - 3 * cardHeight;
        
        // Calculate the positions of the slot rectangles.
        float marginY = (orientation == 1) ? 0.10f : 0.20f;
        float paddingT = padding * marginY;
        float paddingB = padding * ((orientation == 1) ? 0.60f : 0.70f);
        float spaceBetweenRows = (padding - paddingT - paddingB) / 2;
        
        // padding is reused for the horizontal spare space once the vertical values are set.
        padding = screenWidth - 4 * cardWidth;
        
        // Calculate the positions of the slot rectangles.
        float marginX = (orientation == 1) ? 0.45f : 0.30f;
        float paddingL = padding * marginX;
        float paddingR = padding * ((orientation == 1) ? 0.45f : 0.30f);
        // Horizontal space left after four card widths. Landscape keeps 10% for three gaps, so 120
        // px gives 54 + 54 and 4 px gaps. Portrait keeps 40%.
        float spaceBetweenColumns = (padding - paddingL - paddingR) / (COLS - 1);
        
        // The half margin from layoutStage moves the whole grid right, after the left padding.
        float startX = paddingL + margin;
        
        slotRects = new Rectangle[ROWS][COLS];
        
        for (int j = 0; j < ROWS; ++j) {
            for (int i = 0; i < COLS; ++i) {
                // Each column adds one card width plus one gap. Column 3 starts at startX + 3 *
                // (cardWidth + spaceBetweenColumns).
                float x = startX + i * cardWidth + i * spaceBetweenColumns;
                // libGDX y grows upward, so row 0 is the top row and later rows go down.
                float y = screenHeight - paddingT - cardHeight - j * (cardHeight + spaceBetweenRows);
                slotRects[j][i] = new Rectangle(x, y, cardWidth, cardHeight);
            }
        }
        
        // Cards fly in only when the puzzle state is 10. Otherwise they are placed directly.
        boolean animate = (state.state == 10);
        
        float originX = screenWidth / 2 - cardWidth / 2;
        // Cards fly in from horizontally centred, one and a half card heights below the screen.
        float originY = 0 - 1.5f * cardHeight;
        
        // k counts every entry, including empty ones, so the name index always equals the card's
        // position in state.cards.
        int k = 0;
        // Add the visible, dealt cards.
        for (int j = 0; j < ROWS; ++j) {
            for (int i = 0; i < COLS; ++i) {
                // Stops dealing once state.cards runs out. The outer loop re-checks and adds
                // nothing more.
                if ( state.cards == null || state.cards.size() <= k ) break;
                    
                // k is advanced as the card is read, so k-1 below is this card's index in
                // state.cards.
                Card tile = state.cards.get(k++);
                // An empty entry leaves its slot without an actor. That slot is the free cell.
                if (tile.isEmpty()) continue;
                
                String id = CARD_POS + (k-1);
    
                // The actor is created at its slot's corner. With animation, that corner is read
                // back as the move target before the card is sent to the start point.
                DraggableCard card = new DraggableCard(this, tile,
                        slotRects[j][i].x, slotRects[j][i].y,
                        cardWidth, cardHeight, id);
    
                // Delay is 0.18 s per row plus 0.03 s per column. Row 2, column 3 starts at 0.45
                // s.
                if (animate) {
                    // Animate the cards.
                    float delay = j * 0.17999999f + i * 0.03f;
                    // Each card's slide takes 1 s after its delay.
                    float speed = 1.0f;
                    float effectDelay = 0.40f;
    
                    float destx = card.getX();
                    float desty = card.getY();
    
                    // Moved to the start point only after destx and desty are read, so the slide
                    // ends in the card's own slot.
                    card.setPosition(originX, originY);

                    card.addAction(Actions.sequence(
                            Actions.delay(delay), 
                            Actions.moveTo(destx, desty, speed, Interpolation.sine)
                            ));

                    // With four columns, only column 0 gets the pending effect, 0.4 s after its
                    // move starts.
                    if (i % 5 == 0) {
                        card.setPendingEffect(1, delay + effectDelay);
                    }
                }
    
                board.addActor(card);
            }
        }
        
        // Runs after all cards are added, so only the cards the puzzle allows to move can be
        // tapped or dragged from the start.
        refreshCards();
        
        return board;
    }
    
    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;
        
        screenWidth = GameScreen.getPlayWidth(stage);
        screenHeight = GameScreen.getPlayHeight(stage);
        // Half margin that getTable adds to the left edge of the grid.
        margin = GameScreen.getHalfMargin();
        
        // A square screen counts as portrait.
        orientation = (screenWidth > screenHeight) ? 1 : 2;
        
        if (orientation == 1) {
            // Landscape and portrait pass different second factors to scaleToFit (3.6 and 3.9),
            // and the result is the card width.
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, 4.4f, 3.6000001f);
        } 
        else {
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, 4.4f, 3.8999999f);
        }
        
        // Height follows width through the deck's fixed aspect ratio.
        cardHeight = cardWidth / DeckUtils.ratio;
        
        // Cleared so a drag left over from before a relayout cannot block touch-up.
        dragging = false;
    }
    
    @Override
    public Table getBottomTable() {
        // Empty. This mode puts nothing under the board.
        return new Table();
    }

    @Override
    public boolean hasUndo() {
        // Undo is always offered. The moves are kept by the puzzle returned from getRules.
        return true;
    }
}
