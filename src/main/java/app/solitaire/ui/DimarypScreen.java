/*
 * Draws the pyramid solitaire with libGDX scene2d and turns drags and taps into moves on a
 * DimarypGame. layoutStage must run before getTable, since it sets every size. getTable then
 * builds the 28 slot rectangles, the pyramid cards, the deck fan, the top card, the reserve fan
 * and the drop zone, and drag handling reads those rectangles. A drag released over two supporting
 * slots goes to moveToSlot, a top card dropped on the drop zone or a tap goes to moveToFoundation,
 * and anything else slides home. After an accepted move, resetCardPosition places the new top card
 * and updateCardStates enables only the cards usable next.
 */
package app.solitaire.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.TileLayout;
import app.game.shapes.ShapeFactory;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

public class DimarypScreen  extends GameMode {

    /**
     * Host screen, used for the context, the overlay and game-over handling.
     */
    private GameScreen game;
    /**
     * Rules and state, created once in the constructor and handed to the host through getRules.
     */
    private DimarypGame model;
    private Stage stage;

    /**
     * Screen and card sizes in stage units, set by layoutStage. cardGap is the fraction of a card
     * height between rows.
     */
    private float cardGap, screenWidth, screenHeight, topInset, cardWidth, cardHeight ;

    /**
     * Pyramid slot rectangles, indexed like model.slots and rebuilt on every getTable call.
     */
    private Rectangle[] slots;
    /**
     * Pile positions: leftX for the deck fan, rightX for the top card, stockX for the reserve fan
     * and drop zone, and rowY for all three. stepX is the fan offset per card.
     */
    private float leftX, rowY, rightX, stockX, stepX;
    /**
     * Dropping the top card here sends it to the reserve. It covers the base of the reserve fan.
     */
    private Rectangle dropZone;

    private Table table;
    /**
     * 1 for landscape and 2 otherwise, chosen by comparing width with height.
     */
    private int layoutMode;

    /**
     * Shares the model's support table, so drop detection and rule checks use the same slot pairs.
     */
    private final static int[][] PAIRS = DimarypGame.neighbourPairs;
    /**
     * Slot shade used on a light background; BASE_COLOR is used otherwise.
     */
    private final static Color HIGHLIGHT_COLOR = new Color(0x30303025);
    private final static Color BASE_COLOR      = new Color(0x00000025);

    public DimarypScreen(GameScreen game, Stage stage) {
        this.game = game;
        this.stage = stage;
        // Sizes stay zero until layoutStage runs.
        cardGap = screenWidth = screenHeight = topInset = cardWidth = cardHeight = 0;
        // The model exists from construction, but it holds no game until a session starts or loads
        // one.
        model = new DimarypGame();
    }


    /**
     * Check whether a rectangle overlaps any of the pyramid slot rectangles.
     */
    private boolean overlapsAnySlot(float x, float y) {
        // The test rectangle is grown by ten steps in both directions, with height also using the
        // width-based stepX. With cardWidth 100, stepX is 0.4 and the box is 104 wide. The slots
        // array must already be built by getTable.
        Rectangle r = new Rectangle(x, y, (cardWidth + stepX * 10), (cardHeight + stepX * 10));
        for (int i = 0; i < slots.length; i++) {
            if (r.overlaps(slots[i])) return true;
        }
        return false;
    }

    // Foundation move behaviour

    private void moveToFoundation(DraggableCard card) {
        // The move is built from the model's top card; the tapped or dropped card passed in does
        // not change it.
        Card topCard = model.topCard;

        // 90 and 91 are the values of MOVE_CYCLE and MOVE_RESERVE: the top card goes to the
        // reserve and the next card is drawn.
        if (model.addMove(new DimarypGame.Move(topCard, 90, 91))) {
            if (topCard != null) {
                DraggableCard topCardActor = findCardActor(topCard);
                if (topCardActor != null) {
                    // Reserve cards fan diagonally, moving stepX in both x and y for each card
                    // already in the reserve.
                    float x = stockX + model.reserve.size() * stepX;
                    float y = rowY + (model.reserve.size() * stepX);

                    topCardActor.addAction(Actions.moveTo(x, y, 0.50f, Interpolation.sine));
                    topCardActor.setHome(x, y);
                    // Naming it "CARD_" plus the card text keeps it findable by findCardActor,
                    // which updateCardStates uses to make the reserve's last card draggable.
                    topCardActor.setName("CARD_" + topCard.toString());
                    // A high z-index draws the moved card above the rest of the reserve fan.
                    topCardActor.setZIndex(9999);
                }
            }
            if (model.isFinished()) {
                game.handleGameOver();
            }
            // Positions are reset before states are recomputed, so tap and drag flags reflect the
            // final layout.
            resetCardPosition();
            updateCardStates();
        }
    }

    private void moveToSlot(DraggableCard card, int slotIndex) {
        // A card matching the top card is taken from there (90); any other draggable card is the
        // reserve's last card (91).
        boolean onFoundation = card.tileState.sameSuitAndRank(model.topCard);
        int tableType = onFoundation ? 90 : 91;
        DimarypGame.Move m = new DimarypGame.Move(card.tileState, tableType, slotIndex);

        if (model.addMove(m)) {
            // The card snaps to the slot rectangle built in getTable, whose index matches the
            // model slot.
            float x = slots[slotIndex].x;
            float y = slots[slotIndex].y;

            card.addAction(Actions.moveTo(x, y, 0.10f, Interpolation.sine));
            card.setHome(x, y);
            card.setName("CARDPOS_" + slotIndex);

            if (model.isFinished()) {
                game.handleGameOver();
            }

            // Particles are spawned over the target slot's rectangle.
            Effects.spawnParticlesDelayed(game.getContext(), game.getOverlay(),
                    new Rectangle(x, y, cardWidth, cardHeight),
                    0.4f, 0.10f);

            getGame().playSound(7);
            // The top card may have changed, so it is moved to rightX before the flags are
            // recomputed.
            resetCardPosition();
            updateCardStates();
        }
    }

    /**
     * Pyramid cards are named "CARDPOS_" plus their slot index, so this lookup finds only deck,
     * top and reserve cards. A card placed by moveToSlot is renamed and can no longer be found
     * here.
     */
    private DraggableCard findCardActor(Card card) {
        DraggableCard c = (DraggableCard) table.findActor("CARD_" + card.toString());
        if (c == null) {
            c = (DraggableCard) table.findActor("CARD_R" + card.toString());
        }
        return c;
    }

    /**
     * Every card is first locked. Then only the deck's last card becomes tappable, and the top
     * card and the reserve's last card become draggable. Pyramid cards are never re-enabled here.
     */
    private void updateCardStates() {
        Array<Actor> children = table.getChildren();
        if(children != null) {
            for (Actor a : children) {
                if (a instanceof DraggableCard) {
                    ((DraggableCard) a).setTapEnabled(false);
                    ((DraggableCard) a).setDraggable(false);
                }
            }
        }
        // Deck and reserve are null when no game is loaded, and then every card stays locked.
        if(model != null && model.deck != null && model.reserve != null) {
            int len = model.deck.size();
            Card drawCard = (len > 0) ? model.deck.peekLast() : null;
            if (drawCard != null) {
                // Only the deck's last card can be tapped, and tapping it ends in moveToFoundation
                // through onTap.
                DraggableCard stockCard = findCardActor(drawCard);
                if (stockCard != null) stockCard.setTapEnabled(true);
            }
            Card topCard = model.topCard;
            if (topCard != null) {
                DraggableCard card = findCardActor(topCard);
                if (card != null) card.setDraggable(true);
            }
            Card reserveTop = model.reserve.size() > 0 ? model.reserve.peekLast() : null;
            if (reserveTop != null) {
                DraggableCard rcard = findCardActor(reserveTop);
                if (rcard != null) {
                    rcard.setDraggable(true);
                }

            }
        }
    }

    /**
     * Moves the top card back to its resting position, face up.
     */
    private void resetCardPosition() {
        if (model.topCard != null) {
            DraggableCard card = (DraggableCard)table.findActor("CARD_" + model.topCard.toString());
            if(card == null){
                card = (DraggableCard)table.findActor("CARD_R" + model.topCard.toString());
            }
            if (card != null) {
                card.setFaceDown(false);
                // After a cycle this picks up the deck actor of the newly drawn card and slides it
                // from the fan to the top card position.
                card.addAction(Actions.moveTo(rightX, rowY, 0.50f, Interpolation.sine));
                card.setHome(rightX, rowY);
                card.setPendingEffect(1, 0.1f);
            }
        }
    }

    @Override
    public GameContext getGame() {
        return game.getContext();
    }

    @Override
    public int getCounterLayout() {
        return GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public GameSession getRules() {
        return model;
    }

    @Override
    public void onDrag(DraggableCard card, float x, float y, int phase) {
        // Phase 1 is the press, 2 a move during the drag and 3 the release; phase 2 does nothing
        // here, and only the release can change the game.
        if (model.isFinished()) {
            return;
        }

        // Clearing actions on press stops a running move animation from fighting the drag.
        if (phase == 1) {
            card.clearActions();
        } else if (phase == 2) {
        } else if (phase == 3) {
            // Find the first empty slot whose two covering slots both overlap the card.

            int kind;
            int bestIdx = -1;

            // Drop detection runs only when the rectangle array and the support table have the
            // same length; otherwise the card goes home.
            if (slots.length == PAIRS.length) {
                Rectangle cardRect = new Rectangle(card.getX(), card.getY(), cardWidth, cardHeight);

                for (int i = 0; i < slots.length; i++) {
                    // Entries with a negative index are never drop targets. The first free slot,
                    // in index order, whose two listed slots both overlap the card wins.
                    int s0 = PAIRS[i][0];
                    int s1 = PAIRS[i][1];
                    if (s0 >= 0 && s1 >= 0) {
                        // For slot 8, whose pair is {1, 2}, the card must overlap both slot
                        // rectangles 1 and 2.
                        if (!cardRect.overlaps(slots[s0])) continue;
                        if (!cardRect.overlaps(slots[s1])) continue;
                        // An already filled slot is skipped, and the search moves on to the next
                        // index.
                        if (model.slots[i] != null) continue;
                        bestIdx = i;
                        break;
                    }
                }

                // If no slot accepts the card, a card matching the top card can still go to the
                // foundation when dropped over dropZone. Anything else returns home.
                if (bestIdx >= 0 && model.canPlaceAt(card.tileState, bestIdx)) {
                    kind = 1;
                } else {
                    boolean onFoundation = card.tileState.sameSuitAndRank(model.topCard);
                    int tableType = onFoundation ? 90 : 91;
                    // A reserve card dropped on the drop zone goes home, since only the top card
                    // may be sent to the reserve.
                    kind = (tableType == 90) && dropZone.overlaps(cardRect) ? 2 : 0;
                }
            } else {
                kind = 0;
            }

            if (kind == 1) {
                moveToSlot(card, bestIdx);
            } else if (kind == 2) {
                moveToFoundation(card);
            } else {
                // Rejected drops slide back to the card's home position over 0.2 s.
                card.moveHome(0.20f, Interpolation.sine);
                return;
            }
        }
    }

    @Override
    public boolean onTap(DraggableCard card, float x, float y, int phase) {
        // A press is accepted only while the game is still running.
        if (phase == 1) {
            // Returning false refuses the press once the game is over.
            return !model.isFinished();
        }
        if (phase == 3) {
            // The release on any tap-enabled card, which updateCardStates limits to the deck's
            // last card, cycles the top card to the reserve.
            moveToFoundation(card);
        }
        return true;
    }

    @Override
    public Table getTable() {

        // Every call builds a new table and new slot rectangles. layoutStage must run first, since
        // all sizes are zero until then.
        table = new Table();
        // A 7 by 7 grid bounds the pyramid, although row r holds only 7 - r slots.
        int rows = 7;
        int cols = 7;

        // The pyramid's height in card heights: each of the six row steps drops cardHeight *
        // cardGap. With cardGap 0.5, seps is 4, and topGap is 20% of the height left over.
        float seps = (1 + (6 * cardGap));
        float topGap = ((screenHeight - cardHeight * seps) * 0.20f);
        float screenMargin =  ((screenWidth - cardWidth * cols));

        // The same rule as in layoutStage, recomputed here from the current sizes.
        layoutMode = screenWidth > screenHeight? 1 : 2;

        // Landscape keeps 20% of the spare width on the left and 50% on the right, leaving room
        // for the piles. Portrait splits it 30% and 30%.
        float gapFactor1 = layoutMode == 1? 0.20f : 0.3f;
        float gapFactor2 = layoutMode == 1? 0.50f : 0.3f;

        float marginLeft = screenMargin * gapFactor1;
        float marginRight = screenMargin * gapFactor2;

        // Width left after seven cards is split into left margin, right margin and six gaps. With
        // width 800 and cardWidth 100 in landscape: margin 100, left 20, right 50, each gap (100 -
        // 20 - 50) / 6 = 5.
        float betweenSlots = (screenMargin - marginLeft - marginRight) / (cols - 1);
        // Slots are filled row by row from the top: 7 + 6 + ... + 1 = 28, so slots 0 to 6 form the
        // widest, highest row and slot 27 is the single slot at the bottom.
        slots = new Rectangle[28];
        int k = 0;

        Color shadeColor = game.host.gameData.getSettings().isLightBackground() ? HIGHLIGHT_COLOR : BASE_COLOR;
        float y = screenHeight - topGap - cardHeight;
        // With width 800, cardWidth 100 and a gap of 5: x = 400 - 50 - (600 + 25) / 2 = 37.5
        // before any landscape shift.
        float x = screenWidth / 2f - (cardWidth / 2f) -  (((cardWidth * 6) + (betweenSlots * 5)) / 2f);
        // in landscape, shift right by part of the left margin and inset
        x+= layoutMode == 1? (marginLeft + topInset) * 0.6f : 0f;

        for (int r = 0; r < rows; r++ ) {
            for(int c = 0; c < cols - r; c++) {
                // Row r has 7 - r slots laid left to right, one card width plus one gap apart.
                slots[k] = new Rectangle(x + cardWidth * c + c*betweenSlots, y, cardWidth, cardHeight);
                Image img = ShapeFactory.rect(shadeColor, slots[k].x, slots[k].y, slots[k].width, slots[k].height);
                table.addActor(img);
                k++;
            }
            // With cardGap below 1 the rows overlap vertically, and lower rows are added later, so
            // their shades and cards draw over the ones above.
            y-= (cardHeight  * cardGap);
            // Each lower row shifts right by half a column, so every slot sits between the two
            // slots of the row above it.
            x+=((cardWidth + betweenSlots ) / 2f);
        }

        DraggableCard card;
        // State 10 selects the deal animation; any other state places cards directly.
        boolean isAnimated = model.state == 10;

        // Pyramid cards deal in from 1.5 card heights below the screen's bottom edge.
        float deckX = (screenWidth / 2) - (cardWidth / 2);
        float deckY = 0 - (cardHeight * 1.5f);

        if (model != null && model.slots != null ) {
            for (int i = 0; i < model.slots.length; i++) {
                Card tile = model.slots[i];
                if (tile != null && !tile.isEmpty()) {

                    card = new DraggableCard(this, tile, slots[i].x, slots[i].y, cardWidth, cardHeight,  "CARDPOS_" + i);
                    if (isAnimated) {
                        // Slots deal 0.18 s apart, so slot 27 starts moving about 4.86 s after the
                        // first.
                        float delay = i * 0.17999999f;
                        float x2 = card.getX();
                        float y2 = card.getY();
                        card.setPosition(deckX, deckY);
                        card.addAction(Actions.sequence(
                                Actions.delay(delay),
                                Actions.moveTo(x2, y2, 1.0f, Interpolation.sine)
                        ));
                        // Only every other slot gets a pending effect, timed 0.4 s after its move
                        // starts.
                        if (i%2 == 0) {
                            card.setPendingEffect(1, (delay + 0.4f));
                        }
                    }
                    table.addActor(card);
                }
            }
        }
        if(layoutMode == 1) {

            // Landscape puts the piles in a row along the bottom left, 1.25 card widths apart.
            // With cardWidth 100: leftX 15, rightX 140, stockX 265.
            float margin = cardWidth * 0.15f;

            Rectangle lastSlot = slots[slots.length - 1];
            Rectangle firstSlot = slots[0];
            float r0y = lastSlot.y;
            float r07y = firstSlot.y;
            leftX = margin;
            // The pile row sits 0.2 card heights above the bottom edge.
            rowY = 0.2f * cardHeight;
            rightX = leftX + cardWidth * 1.25f;
            stockX = rightX + cardWidth * 1.25f;
            // In landscape, if the stock would touch the pyramid, it is pinned a third of a card
            // left of slot 6, the right end of the top row.
            if(overlapsAnySlot(stockX, rowY)) {
                Rectangle slt = slots[6];
                float fix =  0.33f * cardWidth;
                stockX = slt.x - fix;
            }
        }
        else {
            Rectangle lastSlot = slots[slots.length - 1];
            float heightRow = cardHeight;
            float r0y = lastSlot.y - heightRow;
            float margin = cardWidth * 0.75f;

            // The three piles span 3 card widths plus 2 margins, centred on the screen. With width
            // 800 and cardWidth 100: margin 75, leftX 175, rightX 350, stockX 525.
            leftX = (screenWidth / 2) - (margin + cardWidth + (cardWidth / 2f));
            rowY = 0 - heightRow * 0.15f;
            // Centres the pile row between a card height below the last slot and 0.15 card heights
            // below the bottom edge.
            rowY = (r0y + rowY) / 2f;
            rightX = leftX + cardWidth + margin;
            stockX = rightX + cardWidth + margin;
        }

        TextureRegion emptyStock = game.getContext().getAssets().getFontRegionFor(model.deckType, -2);
        // The drop zone covers exactly one card at the base of the reserve fan, whatever the
        // reserve's size.
        dropZone = new Rectangle(stockX, rowY, cardWidth, cardHeight);
        Image empty = new Image(emptyStock);
        empty.setPosition(stockX, rowY);
        // When dealing, the empty-stock image starts at zero size and only grows after the deal
        // has run for about 3 s.
        empty.setSize(isAnimated? 0 : cardWidth, isAnimated? 0: cardHeight);
        if(isAnimated) {
            empty.addAction(Actions.sequence(
                    Actions.delay(3.02f),
                    Actions.sizeTo(cardWidth, cardHeight, 0.12f, Interpolation.sine)
            ));
        }

        table.addActor(empty);

        // In landscape, the deck and top card deal in from off the left edge at mid-height.
        if(layoutMode == 1) {
            deckX = -cardWidth;
            // This start point replaces the below-screen start that the pyramid cards used.
            deckY = screenHeight / 2f ;
        }

        for(int i = 0; i < model.deck.size(); i++) {
            Card tile = model.deck.get(i);
            // Each deck card sits stepX further right and up than the one before. The last card,
            // the one that can be tapped, is added last and ends on top.
            card = new DraggableCard(this, tile, leftX + i * stepX, rowY + i * stepX, cardWidth, cardHeight, "CARD_" + tile.toString());
            if(isAnimated) {
                // All deck cards share one delay, so the whole fan moves in together 1.42 s into
                // the deal.
                float delay = 1.42f;
                float x2 = card.getX();
                float y2 = card.getY();
                card.setPosition(deckX, deckY);
                card.addAction(Actions.sequence(
                        Actions.delay(delay),
                        Actions.moveTo(x2, y2, 1.0f, Interpolation.sine)
                ));
            }
            table.addActor(card);
        }


        if(model.topCard != null) {
            Card drawCard = model.topCard;
            card = new DraggableCard(this, drawCard, rightX, rowY, cardWidth, cardHeight, "CARD_" +  model.topCard.toString());
            final DraggableCard topCard = card;
            if(isAnimated) {
                float delay = 1.42f;
                // When dealing, the top card first lands just past the end of the deck fan. It is
                // turned face up and then slides to rightX.
                int dpos = model.deck.size() + 1;
                // The card starts rotated. The run step below turns it face up when the first move
                // ends at 1.42 + 1.0 = 2.42 s, before it slides to rightX.
                card.tileState.rotated = true;
                float x2 = card.getX();
                float y2 = card.getY();
                float x3 = leftX + (dpos * stepX);
                float y3 = rowY + (dpos * stepX);
                card.setPosition(deckX, deckY);
                card.addAction(Actions.sequence(
                        Actions.delay(delay),
                        Actions.moveTo(x3, y3, 1.0f, Interpolation.sine),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                topCard.setFaceDown(false);
                            }
                        }),
                        Actions.moveTo(x2, y2, 0.5f, Interpolation.sine)
                ));
                topCard.startFlip(false, 2.562f);
            }
            table.addActor(card);
        }

        for(int i = 0; i < model.reserve.size(); i++) {
            Card tile = model.reserve.get(i);
            // Reserve cards fan from stockX with the same stepX offsets that moveToFoundation uses
            // for a newly added card, with no deal animation.
            card = new DraggableCard(this, tile, stockX + i * stepX, rowY + i * stepX, cardWidth, cardHeight, "CARD_" + tile.toString());
            table.addActor(card);
        }

        // This runs last because card lookup goes through actors already added to the table.
        updateCardStates(); // set card states as appropriate
        return table;
    }

    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;
        // Sizes come from the play area, not the whole stage.
        float usedWidth = GameScreen.getPlayWidth(stage);
        float usedHeight = GameScreen.getPlayHeight(stage);
        this.screenWidth = usedWidth;
        this.screenHeight = usedHeight;
        this.topInset  = GameScreen.getHalfMargin();
        this.layoutMode = this.screenWidth > this.screenHeight? 1 : 2;

        boolean isrefp = (usedWidth > 0 && usedHeight > 0);
        // A ratio of 0 avoids dividing by a zero height before the stage has a size.
        float ratio = isrefp? (usedWidth / usedHeight) : 0;

        // The second TileLayout argument is 10 for landscape ratios above 1.55 and 8 otherwise:
        // 1920 by 1080 gives 1.78 and 10, and 1024 by 768 gives 1.33 and 8. Portrait always uses
        // 7.
        TileLayout fl = usedWidth > usedHeight?
                new TileLayout(stage, (ratio > 1.55f?10 : 8), 0, 7.5f) :
                new TileLayout(stage, 7, 1, 8.5f);
        this.cardWidth = fl.width;
        this.cardHeight = fl.height;
        // The layout's ratio becomes the row step, in card heights, that getTable uses.
        this.cardGap = fl.ratio;
        // The fan step is 0.4% of the card width. A 120-wide card gives 0.48.
        this.stepX  = this.cardWidth * 0.004f;

    }

    @Override
    public Table getBottomTable() {
        // There are no bottom controls; a new empty table is returned on each call.
        return new Table();
    }

    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // The result is true only when both deck types share the same maximum rank, so argument
        // order does not matter.
        int maxFrom = DeckType.maxRank(oldType);
        int maxTo = DeckType.maxRank(newType);
        return maxFrom == maxTo;
    }

    @Override
    public boolean hasUndo() {
        // Undo is offered because DimarypGame implements undoMove for both move sources.
        return true;
    }
}
