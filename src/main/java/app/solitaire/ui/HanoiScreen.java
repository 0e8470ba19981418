/*
 * Runs a three-peg card puzzle on a scene2d Stage. layoutStage sizes the cards from the play area,
 * getTable then computes the slot and drop rectangles and creates the slot and card actors, and
 * getBottomTable creates the two highlight borders that onDrag moves around, so the three must run
 * in that order before any drag. A drag goes through onDrag, which finds the peg under the
 * pointer, asks the Hanoi model whether the card may go there, records the move and leaves only
 * each peg's top card draggable. Auto-finish reuses the same drop path by calling onDrag with
 * phase 3 from autoFinishStep.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.IconImage;
import app.game.ui.GameContext;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * Screen for three pegs of stacked cards, backed by a Hanoi model. Each peg has columns slots,
 * drawn top-down.
 */
public class HanoiScreen extends GameMode {

    /**
     * Owning screen; it supplies the context for sounds and assets and receives the auto-finish
     * and game-over calls after each accepted move.
     */
    private GameScreen app;
    private Stage stage;
    /**
     * Slots per peg; it sizes slotRects' second dimension and is handed to the Hanoi model, so it
     * is fixed for the life of the screen.
     */
    private final int columns;
    /**
     * Holds the three pegs as card lists. Every card actor lookup walks model.pegs and builds the
     * actor name from these cards.
     */
    private Hanoi model;
    private Table table;

    // derived metrics
    private float spacingFactor = 0f;

    // derived metrics
    private float screenWidth = 0f;
    private float screenHeight = 0f;
    /**
     * Half margin from GameScreen, added to the left edge of the first peg in getTable.
     */
    private float margin = 0f;

    // card size
    private float cardWidth = 0f;
    private float cardHeight = 0f;

    /**
     * slotRects[peg][slot] is a card position. pileRects[peg] is the wider drop area around a
     * whole peg.
     */
    Rectangle[][] slotRects = null;
    Rectangle[] pileRects = null;

    /**
     * Peg the current drag started from, or -1 when no drag is in progress.
     */
    int pressedPile = -1;

    // single reusable highlight overlay
    private Image highlightAccept;
    private Image highlightReject;

    // border image offset
    private float offsetX;
    private float offsetY;

    /**
     * Only allocates the geometry arrays; their rectangles stay null until getTable fills them, so
     * drags must not arrive before getTable.
     */
    public HanoiScreen(GameScreen app, Stage stage, int columns) {
        this.app = app;
        this.stage = stage;
        this.columns = columns;
        
        slotRects = new Rectangle[3][columns];
        pileRects = new Rectangle[3];
        model = new Hanoi(columns);
    }

    /* ---------- auto solve hook ---------- */

    private void dropOnPeg(DraggableCard dragged, int fromPile, int toPile) {
        if (pileRects == null) return;
        // An out-of-range target peg makes the call do nothing.
        if (toPile < 0 || toPile >= pileRects.length) return;
        // The drop point sits one unit inside the lower-left corner of the target's drop
        // rectangle, so the contains test in onDrag picks that peg.
        float x = pileRects[toPile].x + 1;
        float y = pileRects[toPile].y + 1;
        // onDrag compares the drop peg with pressedPile to tell a real move from a return home, so
        // the source must be set here just as a phase-1 press would.
        pressedPile = fromPile;
        // Raises the card above every other child so it draws on top while it animates.
        dragged.setZIndex(9999);
        // Phase 3 runs the whole drop: highlight, animation, model move and game-over check.
        onDrag(dragged, x, y, 3);
    }

    /**
     * Returns the actor only when the peg holds exactly one card and that card has the given rank.
     * Actors are found by the name "CARD." plus the card's string.
     */
    private DraggableCard findCardActor(int pile, int rank) {
        if (pile < 0 || pile >= model.pegs.length) return null;
        // A peg with zero cards or with several returns null, so only pegs left with a single card
        // are candidates.
        if (model.pegs[pile].size() != 1) return null;
        Card c = model.pegs[pile].get(0);
        if (c.rank == rank) {
            String cardName = "CARD." + c.toString();
            // A null result means no actor carries that name; the cast relies on getTable naming
            // only DraggableCard actors with the CARD. prefix.
            return (DraggableCard) table.findActor(cardName);
        }
        return null;
    }

    /* ---------- game flow ---------- */

    @Override
    public boolean startAutoFinish() {
        // Turns off dragging on every card actor so the player cannot interfere while
        // autoFinishStep plays, and always reports that auto-finish started.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < model.pegs[i].size(); j++) {
                String cardName = "CARD." + model.pegs[i].get(j).toString();
                DraggableCard dc = (DraggableCard) table.findActor(cardName);
                if (dc == null) continue;
                dc.setDraggable(false);
            }
        }

        return true;
    }

    /**
     * Tries, in this order, a lone rank-2 card on peg 0, one on peg 1, a lone rank-1 card on peg 0
     * and one on peg 1, and stops after the first drop it starts. The result is the wait before
     * the next step: 0.5 seconds after a drop, 0 when none of the four cases applies.
     */
    @Override
    public float autoFinishStep() {
        // auto-play: drop a lone card of peg 0 or 1 onto peg 2
        DraggableCard dc = findCardActor(0, 2);
        if (dc != null) {
            dropOnPeg(dc, 0, 2);
            return 0.5f;
        }
        dc = findCardActor(1, 2);
        if (dc != null) {
            dropOnPeg(dc, 1, 2);
            return 0.5f;
        }
        dc = findCardActor(0, 1);
        if (dc != null) {
            dropOnPeg(dc, 0, 2);
            return 0.5f;
        }
        dc = findCardActor(1, 1);
        if (dc != null) {
            dropOnPeg(dc, 1, 2);
            return 0.5f;
        }
        return 0f;
    }

    @Override
    public void onDrag(DraggableCard dragged, float x, float y, int phase) {
        // Phase 1 picks up, 2 drags, 3 drops. All touches are ignored once the model is finished.
        if (model.isFinished()) return;

        // phase 1: pick up, 2: drag, 3: drop
        if (phase == 1) {
            // pick up
            dragged.clearActions();
            // pegOf gives the peg that holds the card; the drop later uses it to tell a move from
            // a return to the same peg.
            pressedPile = model.pegOf(dragged.tileState);
        } else if ((phase == 2 || phase == 3) && !dragged.tileState.isEmpty()) {
            // handle ACCEPT / REJECT highlight
            int overlayPile = -1;

            // The first drop rectangle containing the pointer wins; with none, overlayPile stays
            // -1 and both highlights are hidden further down.
            for (int pile = 0; pile < pileRects.length; pile++) {
                if (pileRects[pile].contains(x, y)) {
                    overlayPile = pile;
                    break;
                }
            }

            if (overlayPile >= 0) {
                // Hovering over the card's own peg always shows accept, so the card can be put
                // back.
                boolean accept = (overlayPile == pressedPile) ||
                        model.canPlaceOn(dragged.tileState, overlayPile);

                Image img = accept ? highlightAccept : highlightReject;
                // The scaled border grows from its lower-left corner. Subtracting the offsets from
                // getBottomTable centres it on the peg's first slot.
                img.setPosition(
                        slotRects[overlayPile][0].x - offsetX,
                        slotRects[overlayPile][0].y - offsetY);
                img.setVisible(true);

                // a rejected drop sends the card home
                if (phase == 3 && !accept)
                    overlayPile = -1;
            }

            if (phase == 3) {
                // drop
                float dropSpeed = 0.2f;
                // Drops animate over 0.2 s, or over 0.4 s while the game finishes itself.
                if (model.isAutoFinishing())
                    dropSpeed = 0.4f;
                app.getContext().playSound(1);

                if (overlayPile >= 0) {
                    float targetX;
                    float targetY;
                    // a card dropped back on its own peg keeps its current slot
                    int sz = pressedPile >= 0 && pressedPile == overlayPile ? 1 : 0;
                    // The target slot index is the peg's current size minus sz. A drop on another
                    // peg lands in the next free slot, and on its own peg points back at the slot
                    // the card still fills. Example: a peg of 3 cards gives slot 3 for an arriving
                    // card and slot 2 for its own top card.
                    targetX = slotRects[overlayPile][model.pegs[overlayPile].size() - sz].x;
                    targetY = slotRects[overlayPile][model.pegs[overlayPile].size() - sz].y;
                    dragged.moveTo(targetX, targetY, dropSpeed, Interpolation.sine);
                    dragged.addAction(Actions.moveTo(targetX, targetY, dropSpeed, Interpolation.sine));

                    int fromPile = pressedPile;
                    // The model changes only when the card left its peg. A drop on its own peg
                    // only animates back.
                    if (fromPile >= 0 && fromPile != overlayPile) {
                        // addMove reports whether the model accepted the move; only then are the
                        // auto-finish state and game over checked.
                        if (model.addMove(new Hanoi.Move(fromPile, overlayPile))) {
                            app.updateAutoFinish();
                            if (model.isFinished())
                                app.handleGameOver();
                        }

                        // only the top card of each peg stays draggable
                        boolean finished = model.isFinished();
                        // Runs whether or not addMove succeeded; once the model is finished, no
                        // card is left draggable.
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < model.pegs[i].size(); j++) {
                                String cardName = "CARD." + model.pegs[i].get(j).toString();
                                DraggableCard dc = (DraggableCard) table.findActor(cardName);
                                if (dc != null)
                                    dc.setDraggable(!finished && j == model.pegs[i].size() - 1);
                            }
                        }
                    }
                } else {
                    // With no accepted target the card returns to its stored home position.
                    dragged.moveHome(dropSpeed, Interpolation.sine);
                }

                // Clears the drag source so a later drop without a fresh press cannot reuse the
                // old peg.
                pressedPile = -1;
            }

            // keep the highlight while dragging over a peg
            if (overlayPile >= 0 && phase != 3) {
                return;
            }

            // Reached on every drop and on every drag off all pegs, so neither highlight stays
            // visible then.
            highlightAccept.setVisible(false);
            highlightReject.setVisible(false);
        }
    }

    /* ---------- UI build ---------- */

    @Override
    public GameContext getGame() {
        // Context comes from the owning screen on every call.
        return app.getContext();
    }

    @Override
    public GameSession getRules(){
        return model;
    }

    @Override
    public Table getTable() {
        // Must run after layoutStage, which sets the screen and card metrics used here.
        table = new Table();

        // ---------------- derived layout values ----------------
        float stackSpanFactor = spacingFactor * (columns - 1) + 1f;

        // stackSpanFactor is the height of a full peg in card heights: 2 in landscape, 2.5 in
        // portrait.
        float pileHeight = cardHeight * stackSpanFactor;
        // Thirty percent of the spare height goes above the pegs. Example: screenHeight 1000 and
        // pileHeight 600 give topMargin 120.
        float topMargin = (screenHeight - pileHeight) * 0.30f;

        // Of the width not covered by three cards, 30% is left on each side and 40% is split into
        // the two gaps between pegs. Example: width 1000 and cardWidth 200 give freeW 400, colGap
        // 120 and slotSpace 80.
        float freeW = screenWidth - (cardWidth * 3);
        float colGap = freeW * 0.30f;
        float contentW = freeW - colGap - colGap;

        float slotSpace = contentW / 2f;
        // startX is the left edge of peg 0; peg i sits i card widths plus i slotSpace further
        // right.
        float startX = colGap + margin;

        // State 10 plays the opening animation. Slots grow from zero size one peg after another,
        // and cards fly in from below the screen centre.
        boolean intro = model.state == 10;

        for (int i = 0; i < 3; i++) {
            float x = cardWidth * i + startX + i * slotSpace;
            // The first slot's top edge is topMargin below the top of the play area.
            float y = screenHeight - topMargin - cardHeight;

            for (int j = 0; j < columns; j++) {
                // Rectangles are recreated on every build, so a new layout fully replaces the old
                // geometry.
                slotRects[i][j] = new Rectangle(x, y, cardWidth, cardHeight);
                // Each slot sits spacingFactor card heights below the previous one, since y grows
                // upward.
                y -= cardHeight * spacingFactor;
            }
            // pileRect is the drop area of the peg
            float targetPileX = x - (0.25f * slotSpace);
            float ph = stackSpanFactor * cardHeight;
            float pw = cardWidth + 2 * (0.25f * slotSpace);
            // After the loop y is one step below the last slot, so adding one step back puts the
            // bottom at the last slot. The height reaches the top of the first slot, and the width
            // extends a quarter of slotSpace past the card on each side.
            pileRects[i] = new Rectangle(targetPileX, y + spacingFactor * cardHeight, pw, ph);
        }

        // ---------------- free slots ----------------

        for (int i = 0; i < 3; i++) {
            float sx = slotRects[i][0].x;
            float sy = slotRects[i][0].y;
            float w = intro ? 0f : cardWidth;
            float h = intro ? 0f : cardHeight;

            String name = "fountain." + (i + 1);
            // Each peg's base slot is an IconImage named fountain.1 to fountain.3 with a 1-based
            // index, added before the cards so it draws beneath them.
            Actor slot = new IconImage(this, i + 1, sx, sy, w, h, name);
            if (intro) {
                float introGrowDelay = 0.02f;
                float introGrowDuration = 0.08f;

                // Each peg's slot starts growing 0.08 s after the previous one's start, and the
                // growth takes 0.08 s.
                slot.addAction(Actions.sequence(
                        Actions.delay(i * introGrowDelay * 4f),
                        Actions.sizeTo(cardWidth, cardHeight, introGrowDuration, Interpolation.sine)));
            }
            table.addActor(slot);
        }

        // ---------------- cards ----------------

        float t_originX = screenWidth / 2f - cardWidth / 2f;
        // Intro start point: centred horizontally and one and a half card heights below the bottom
        // edge, so cards enter from off screen.
        float t_originY = (0) - cardHeight * 1.5f;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < model.pegs[i].size(); j++) {

                Card card = model.pegs[i].get(j);
                String cardName = "CARD." + card.toString();

                float x = slotRects[i][j].x;
                float y = slotRects[i][j].y;

                // Each card starts at its slot; the intro branch below moves it to the start point
                // after reading that slot back.
                DraggableCard dc = new DraggableCard(this, card, x, y, cardWidth, cardHeight, cardName);

                // drag top card only
                if (!model.isFinished() && j == model.pegs[i].size() - 1)
                    dc.setDraggable(true);

                table.addActor(dc);

                if (intro) {
                    // Card j starts after 0.16 s per slot plus 0.02 s. Every even slot also gets
                    // effect 1, 0.4 s after its start.
                    float delay = j * 0.02f * 8f + 0.02f;

                    float px = dc.getX();
                    float py = dc.getY();
                    dc.setPosition(t_originX, t_originY);

                    dc.addAction(Actions.sequence(
                            Actions.delay(delay),
                            Actions.moveTo(px, py, 1.0f, Interpolation.sine)));

                    if ((j % 2) == 0)
                        dc.setPendingEffect(1, delay + 0.4f);
                }
            }
        }
        // The table is also kept in the field, since every actor lookup in this class searches it.
        return table;
    }

    /**
     * Reads the play area and derives spacingFactor and the card size. getTable and getBottomTable
     * read these values, so this must run before both.
     */
    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;
        screenWidth = GameScreen.getPlayWidth(stage);
        screenHeight = GameScreen.getPlayHeight(stage);
        margin = GameScreen.getHalfMargin();

        // columns must be at least 2, or the divisor is zero. Landscape spreads a full peg over 2
        // card heights, portrait over 2.5.
        if (screenWidth > screenHeight) {
            // mainly landscape
            spacingFactor = 1.0f / (columns-1);
        } else {
            // mainly portrait
            spacingFactor = 1.5f / (columns-1);
        }

        float stackSpanFactor = spacingFactor * (columns - 1) + 1f;
        // The 1.2 leaves 20 percent of extra height over the peg span when fitting the card size.
        float heightStack = 1.2f * stackSpanFactor;

        // Card size fits 3.5 card widths across and 1.2 times the peg span in height. cardHeight
        // follows from the deck's aspect ratio.
        cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, 3.5f, heightStack);
        // DeckUtils.ratio is width over height, since the height is the width divided by it.
        cardHeight = (cardWidth / DeckUtils.ratio);
    }

    // ---------- bottom band ----------

    @Override
    public Table getBottomTable() {
        // Builds the two highlight borders. Must run after layoutStage and before the first drag,
        // since onDrag uses both images.
        Table table = new Table();
        // Index 0 builds the accept border and index 1 the reject border; both start hidden at the
        // origin.
        for (int i = 0; i < 2; i++) {
            // accept and reject borders
            TextureRegion tr = app.getContext().getAssets().uiAtlas
                    .findRegion(i == 0 ? "cardborderg" : "cardborderr");

            Image border = new Image(tr);
            border.setSize(cardWidth, cardHeight);
            border.setPosition(0, 0);
            // Scale 1.2 makes the border 20% larger than a card. offsetX then works out to 10% of
            // cardWidth, for example 20 for a card 200 wide.
            border.setScale(0.6f / 0.5f);
            border.setVisible(false);
            table.addActor(border);

            if (i == 0)
                highlightAccept = border;
            else
                highlightReject = border;
        }

        // getWidth returns the unscaled size, so the scale is applied to get the drawn size, and
        // half its excess over the card is the shift on each side. Both borders share the size and
        // scale, so the accept border stands for both.
        offsetX = (highlightAccept.getWidth() * highlightAccept.getScaleX() - cardWidth) * 0.5f;
        offsetY = (highlightAccept.getHeight() * highlightAccept.getScaleY() - cardHeight) * 0.5f;
        return table;
    }


    @Override
    public boolean onTap(DraggableCard dragged, float x, float y, int phase) {
        // Taps do nothing on this screen; every phase returns false.
        return false;
    }

    @Override
    public int getCounterLayout(){
        return GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public boolean hasUndo() {
        return true;
    }

    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // Every deck change is allowed, whatever the two types are.
        return true;
    }
}
