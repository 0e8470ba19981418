/*
 * Runs a 5x5 placement game. The deck is fanned beside the grid, the drawn card waits at a draw
 * position, and the player drops it on a slot or clicks a slot to place it. layoutStage sizes the
 * cards. getTable then builds the slot rectangles and images, ten score labels, placed cards, the
 * deck and the drawn card; the other methods find these actors in boardTable by name. Each
 * accepted PokerMove updates the totals, and then updateDeck brings the next card forward. The
 * context's animation timer and the dragging flag gate slot clicks.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.anim.PulseAction;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.IconImage;
import app.game.ui.GameContext;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

/**
 * Board of a 5x5 grid of card slots, scored by row and column.
 */
public class PokerSquaresScreen extends GameMode {
    /**
     * Row-major, 25 entries: slot r*5+c is at row r and column c. It is rebuilt on every getTable
     * call. Row 0 is at the top of the stage.
     */
    private Table boardTable;
    /**
     * Session holding the placed cards, deck, drawn card and score; every placement goes through
     * its canPlaceAt and addMove.
     */
    private PokerGame rules;
    /**
     * 1 for landscape, 2 for portrait, set by layoutStage; it is 0 before the first layout, so
     * getCounterLayout returns the normal layout until then.
     */
    private int orientation;
    /**
     * Position of the first deck card; each later card sits one fanStep up and to the right.
     */
    private float fanX, fanY;
    /**
     * Where the drawn card rests, and where it returns after a failed drop.
     */
    private float deckX, deckY;
    private float stageWidth = 0f;
    private float stageHeight = 0f;
    private float cardHeight = 0f;
    private float fanStep;
    /**
     * True from drag pickup to release; slot clicks are ignored while it is set.
     */
    private boolean dragging = false;
    private GameScreen context;
    /**
     * Half margin, added to the grid's left edge.
     */
    private float margin = 0f;
    private float cardWidth = 0f;
    /**
     * Hit areas for drops and targets for card moves; indexes match the rules' cards array.
     */
    private Rectangle[] slots;
    private Stage stage;


    /**
     * Called when a slot is clicked: places the drawn card on it if the move is allowed.
     *
     * @param index
     *            Target slot index.
     */
    private void onSlotClicked(final int index) {
        // While a move animation runs, clicks are ignored unless the game is already finished.
        if (context.getAnimTime() > 0 && !rules.isFinished()) {
            return;
        }

        if (dragging) {
            return;
        }

        if (rules.drawnCard != null) {
            // Relies on getTable or updateDeck having named the drawn card CARD_ plus its text; if
            // no actor has that name, the click does nothing.
            DraggableCard wasteCard = boardTable.findActor("CARD_" + rules.drawnCard.toString());
            if (wasteCard == null) {
                return;
            }

            // A card still sliding is ignored, so one click cannot start a second move
            // mid-animation.
            if (wasteCard.hasActions()) {
                return;
            }

            // Guards against an index outside the 25-entry slot array.
            if ((index < 0 || index >= slots.length)) {
                return;
            }

            // The rules check the card against this slot; an illegal slot leaves everything
            // unchanged.
            if (!rules.canPlaceAt(wasteCard.tileState, index)) {
                return;
            }

            // Lifted above the slot images and placed cards so it is drawn on top while it slides.
            wasteCard.setZIndex(9999);
            // tableMove true gives the slower 0.3s slide.
            playCard(wasteCard, index, true);
        }
    }

    // Moves the newly drawn card from the deck to the draw position.
    private void updateDeck() {
        // The next drawn card is still named "DECK_" or "DECK_R" with its card text. It is renamed
        // "CARD_" so onSlotClicked and getTable use the same name for the drawn card.
        if (rules.drawnCard != null) {
            DraggableCard wasteCard = (DraggableCard) boardTable.findActor(
                    "DECK_" + rules.drawnCard.toString());
            if (wasteCard == null) {
                wasteCard = (DraggableCard) boardTable.findActor(
                        "DECK_R" + rules.drawnCard.toString());
            }

            if (wasteCard != null) {
                // Turned face up and sent to the draw position over 0.5s; setHome makes a failed
                // drop return there.
                wasteCard.setFaceDown(false);
                wasteCard.addAction(Actions.moveTo(deckX, deckY, 0.5F, Interpolation.sine));
                wasteCard.setHome(deckX, deckY);
                wasteCard.setPendingEffect(1, 0.1F);
                wasteCard.setDraggable(true);
                wasteCard.setName("CARD_" + wasteCard.tileState.toString());
            }
        }
    }

    private void playCard(DraggableCard tile, int index, boolean tableMove) {
        // Score is captured before addMove, so particles and sound fire only when this move
        // changed the score.
        int oldScore = rules.score;
        // The move carries the drawn card and its target slot; its score field is read only after
        // addMove accepts it.
        PokerGame.PokerMove move = new PokerGame.PokerMove(tile.tileState, index);
        // If addMove rejects the move, nothing here changes.
        if (rules.addMove(move)) {
            // This blocks slot clicks for the 0.2s the card takes to settle.
            context.setAnimTime(0.2F);

            // A placed card can no longer be dragged.
            tile.setDraggable(false);
            float moveX = slots[index].x;
            float moveY = slots[index].y;

            // A click slides the card over 0.3s; a drop uses 0.1s, because the release point was
            // already inside the slot.
            tile.addAction(Actions.moveTo(moveX, moveY,
                    (tableMove ? 3.0F : 1.0F) * 0.1F, Interpolation.sine));
            tile.setHome(moveX, moveY);
            // Placed cards use the same "CARDPOS_" naming as getTable. This also stops the "CARD_"
            // lookup from finding this card.
            tile.setName("CARDPOS_" + index);

            // Game over is raised before the totals and the next draw are updated, so those steps
            // still run afterwards.
            if (rules.isFinished()) {
                context.handleGameOver();
            }

            // A null score skips the labels, particles and pulses, but updateDeck below still
            // runs.
            PokerGame.HandScore scores = move.score;
            if (scores != null) {
                updateTotals(scores);
                if (oldScore != rules.score) {
                    Effects.spawnParticlesDelayed(context.getContext(), context.getOverlay(),
                            new Rectangle(moveX, moveY, cardWidth, cardHeight), 0.4F, 0.1F);
                    getGame().playSound(7);
                }

                // Example: slot 13 is row 2, column 3.
                int row = move.slotIndex / 5;
                int col = move.slotIndex % 5;

                // Only a row or column that has just become full gets its label pulsed.
                Label[] updaters = new Label[2];
                if (rules.isRowFull(row)) {
                    updaters[0] = boardTable.findActor("label_row_" + row);
                }

                if (rules.isColumnFull(col)) {
                    updaters[1] = boardTable.findActor("label_col_" + col);
                }

                // The pulse is relative to the font scale: it grows to 1.25x in 0.05s, holds 0.2s,
                // then returns to normal scale over 0.8s.
                float uiScale = getGame().getAssets().skinLoader.font.getScaleX();
                for (int i = 0; i < 2; i++) {
                    Actor updater = updaters[i];

                    if (updater != null) {
                        updater.addAction(Actions.sequence(
                                new PulseAction(1.25F * uiScale, 0.05F, Interpolation.sine),
                                Actions.delay(0.2F),
                                new PulseAction(uiScale, 0.8F, Interpolation.sine)));
                    }
                }
            }

            // Must run after addMove, which is what sets the next rules.drawnCard.
            updateDeck();
        }
    }

    @Override
    public void layoutStage(final Stage newStage) {
        stage = newStage;
        stageWidth = GameScreen.getPlayWidth(newStage);
        stageHeight = GameScreen.getPlayHeight(newStage);
        margin = GameScreen.getHalfMargin();
        // 1: landscape, 2: portrait.
        orientation = stageWidth > stageHeight ? 1 : 2;
        if (orientation == 1) {
            cardWidth = DeckUtils.scaleToFit(stageWidth, stageHeight, 7.2000003f, 5.75f);
        }
        else {
            // The two fit dimensions are swapped between landscape and portrait.
            cardWidth = DeckUtils.scaleToFit(stageWidth, stageHeight, 5.75f, 7.2000003f);
        }

        // Height follows DeckUtils.ratio, so only the width is fitted to the stage.
        cardHeight = cardWidth / DeckUtils.ratio;
        // Example: a 100px card gives a 0.2px offset per stacked deck card.
        fanStep = cardWidth / 500F;
        // A resize can interrupt a drag, so the flag is cleared.
        dragging = false;
    }

    public PokerSquaresScreen(final GameScreen newContext, final Stage gameStage) {
        // Stores references and creates a new session; boardTable and slots stay null until
        // getTable runs.
        context = newContext;
        stage = gameStage;
        rules = new PokerGame();
    }

    @Override
    public int getCounterLayout() {
        // Landscape uses the long counter layout.
        return orientation == 1 ? GameScreen.LAYOUT_LONG : GameScreen.LAYOUT_NORMAL;
    }

    /**
     * Called when a HandScore is produced to update the total row and column values on the UI.
     *
     * @param scores
     *            Hand scores.
     */
    private void updateTotals(PokerGame.HandScore scores) {
        // A null score set leaves the labels as they are.
        if (scores == null) {
            return;
        }

        // Needs all ten labels that getTable creates; they are found by name in the current
        // boardTable.
        for (int i = 0; i < 5; i++) {
            Label label = boardTable.findActor("label_row_" + i);
            int rowScore = scores.rowScores[i];

            String text = "";
            // A negative score leaves the label empty. Otherwise the number is wrapped in color
            // markup and closed with "[]".
            if (rowScore >= 0) {
                // Example: a row score of 4 becomes [#EDD400]4[], the colour tag from scoreColor,
                // the number, then the closing tag.
                text = scoreColor(rowScore) + rowScore + "[]";
            }

            label.setText(text);
        }

        for (int m = 0; m < 5; m++) {
            Label label = boardTable.findActor("label_col_" + m);
            int columnScore = scores.colScores[m];
            String text = "";
            if (columnScore >= 0) {
                text = scoreColor(columnScore) + columnScore + "[]";
            }

            label.setText(text);
            label.setAlignment(Align.center, Align.center);
            // Column labels are re-centred under their slot because the text width changes. Row
            // labels keep their left edge.
            label.setPosition(slots[m].x + cardWidth / 2, label.getY(), Align.center);
        }
    }

    @Override
    public void onDrag(final DraggableCard tile, final float x, final float y,
            final int phase) {
        // Once the game is finished, drags change nothing.
        if (rules.isFinished()) {
            return;
        }

        // A card that is still sliding can be neither picked up nor dropped, so a new move cannot
        // start before the last one settles.
        if (tile.hasActions()) {
            return;
        }

        // Phase 1: the card is picked up.
        if (phase == 1) {
            tile.clearActions();
            dragging = true;
        }
        // Phase 3: the card is released; place it on the slot under it if allowed.
        else if (phase == 3) {
            dragging = false;

            // Find the slot under the release point.
            Rectangle rectangle = null;
            int index = -1;
            // Slots do not overlap, so the first match is the only match.
            for (int m = 0; m < slots.length; m++) {
                // The release point is compared directly with the slot rectangles, which are in
                // boardTable's layout coordinates.
                if (slots[m].contains(x, y)) {
                    rectangle = slots[m];
                    index = m;
                    break;
                }
            }

            // Check to see if the move is allowed.
            boolean allowed = rectangle != null && rules.canPlaceAt(tile.tileState, index);

            if (allowed) {
                // Move the card into position.
                playCard(tile, index, false);
            }
            // Move card back to home position.
            else {
                // A drop that misses every slot, or that the rules reject, slides back to the
                // card's home over 0.2s.
                tile.moveHome(0.2F, Interpolation.sine);
            }
        }
    }

    @Override
    public GameContext getGame() {
        return context.getContext();
    }

    @Override
    public GameSession getRules() {
        return rules;
    }

    @Override
    public boolean hasUndo() {
        return true;
    }

    @Override
    public boolean canChangeDeck(final DeckType oldType, final DeckType newType) {
        // A deck swap is allowed only when the highest rank stays the same.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    @Override
    public Table getBottomTable() {
        // Always returns a new empty table: this mode has nothing below the board.
        Table columnTable = new Table();
        return columnTable;
    }

    @Override
    public Table getTable() {
        // Every call builds a new table and new slot rectangles, so name lookups never reach
        // actors from an earlier call.
        boardTable = new Table();

        // This is the vertical space left after five card rows. Landscape puts 40% above the grid
        // and 20% across the four row gaps. Portrait puts 10% above, 10% in the gaps and leaves
        // 80% below for the deck. Example: height 1000, card height 150 gives 250 reserved; in
        // landscape marginY is 100 and rowPadding is 12.5.
        float reservedY = stageHeight - cardHeight * 5;
        float marginY = reservedY * (orientation == 1 ? 0.4F : 0.1F);
        float rowPadding = (reservedY - marginY - reservedY * (
                orientation == 1 ? 0.4F : 0.8F)) / 4F;

        // 20% of the spare width goes left of the grid and 10% across the four column gaps,
        // leaving 70% on the right. Example: width 1200, card width 150 gives 450 spare, marginX
        // 90 and columnPadding 11.25.
        float reservedX = stageWidth - cardWidth * 5;
        float marginX = reservedX * 0.2F;
        float columnPadding = (reservedX - marginX - reservedX * 0.7F) / 4F;

        float startX = marginX + margin;
        slots = new Rectangle[25];
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                // x steps by cardWidth+columnPadding, and y counts down from the top. Example:
                // card 150 by 150, columnPadding 11.25, stage height 1000, marginY 100, rowPadding
                // 12.5. Column 3 starts 483.75 right of startX, and row 2 sits at
                // 1000-100-150-2*162.5 = 425.
                slots[r * 5 + c] = new Rectangle(startX + cardWidth * c + columnPadding * c,
                        stageHeight - marginY - cardHeight - (cardHeight + rowPadding) * r,
                        cardWidth, cardHeight);
            }
        }

        // Only when the state is 10 do slots grow from zero size and cards fly in from below the
        // screen. Otherwise everything is placed directly.
        boolean start = rules.state == 10;

        // Deal origin: horizontally centred, one and a half card heights below the stage's bottom
        // edge.
        float dealX = stageWidth / 2F - cardWidth / 2F;
        float dealY = -(cardHeight * 1.5F);

        for (int i = 0; i < slots.length; i++) {
            final Rectangle rect = slots[i];
            float filterX = rect.x;
            float filterY = rect.y;
            // On a fresh deal, slots start at zero size and are grown by the action added below.
            float width = start ? 0 : cardWidth;
            float height = start ? 0 : cardHeight;
            IconImage slot = new IconImage(this, 0, filterX, filterY, width, height,
                    "fountain." + (i + 1));

            // Copied to a final local so each listener keeps its own slot number.
            final int index = i;
            // The slot is tinted green while pressed and reset on release. A click goes to
            // onSlotClicked with this slot's captured index.
            slot.addListener(new ClickListener() {
                @Override
                public boolean touchDown(final InputEvent event, final float x, final float y,
                        final int pointer, final int button) {
                    slot.setColor(Color.GREEN);
                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void clicked(final InputEvent event, final float x, final float y) {
                    onSlotClicked(index);
                }

                @Override
                public void touchUp(final InputEvent event, final float x, final float y,
                        final int pointer, final int button) {
                    slot.setColor(Color.WHITE);
                    super.touchUp(event, x, y, pointer, button);
                }
            });
            boardTable.addActor(slot);
            if (start) {
                // Slot i starts growing after i*0.03s and takes 0.03s, so the last slot, 24,
                // reaches full size at 0.75s.
                slot.addAction(Actions.sequence(
                        Actions.delay(i * 0.03F),
                        Actions.sizeTo(cardWidth, cardHeight, 0.03F, Interpolation.sine)));
            }
        }

        for (int m = 0; m < 5; m++) {
            Label actor = new Label("", context.getSkin(), "label_outline");
            actor.setName("label_row_" + m);
            // Row labels sit right of column 4 at about each row's mid-height. The offsets use the
            // context's margin and cardHeight from getGame(), which are separate values from this
            // class's margin and cardHeight fields.
            actor.setPosition(slots[4].x + cardWidth + getGame().margin * 0.25F,
                    slots[m * 5].y + cardHeight / 2F + getGame().cardHeight * 0.25F);
            boardTable.addActor(actor);
        }

        for (int m = 0; m < 5; m++) {
            Label actor = new Label("", context.getSkin(), "label_outline");
            actor.setName("label_col_" + m);
            // Column labels go above the top row in landscape and below the bottom row in
            // portrait.
            actor.setPosition(slots[m].x + cardWidth / 2F, orientation == 1 ?
                                      slots[0].y + cardHeight + getGame().cardHeight * 0.75F :
                                      slots[slots.length - 1].y - getGame().cardHeight * 0.5F,
                    Align.center);
            boardTable.addActor(actor);
        }

        // The rules' card array is indexed like the slots; null entries are empty slots.
        for (int i = 0; i < rules.cards.length; i++) {
            Card state = rules.cards[i];
            if (state == null) {
                continue;
            }

            DraggableCard front = new DraggableCard(this, state, slots[i].x,
                    slots[i].y, cardWidth, cardHeight, "CARDPOS_" + i);
            boardTable.addActor(front);
        }

        // Both read the context's card size. skip lowers the portrait fan; buffer, seven of those
        // widths, pushes the landscape fan to the right of the grid.
        float skip = getGame().cardHeight * 1.5F;
        float buffer = getGame().cardWidth * 7.0F;

        if (orientation == 1) {
            // In landscape the fan sits right of column 4, past the row labels. Min keeps it from
            // going further right than that point.
            float leftwardShift = slots[4].x + buffer + columnPadding + cardWidth * 0.5F;
            fanX = Math.min((stageWidth - cardWidth - columnPadding + leftwardShift) / 2F,
                    leftwardShift);
            // In landscape the draw position sits 1.5 card heights above the fan, at the same x.
            fanY = stageHeight / 2F - cardWidth * 2.5F - rowPadding;
            deckX = fanX;
            deckY = fanY + cardHeight * 1.5F;
        }
        else {
            // This is where a sixth row would sit, lowered further by ten fan steps and the skip.
            // The fan is then placed halfway between it and one row pitch, but never above it.
            float bottomSlotY = stageHeight - marginY - cardHeight - (cardHeight + rowPadding) * 5F
                    - fanStep * 10.0F - skip;
            fanX = stageWidth / 2F - cardWidth * 2F - columnPadding;
            fanY = Math.min(((cardHeight + rowPadding) + bottomSlotY) / 2F, bottomSlotY);
            // In portrait the draw position sits on the fan's line, 1.5 card widths plus half a
            // column gap to its right.
            deckX = fanX + cardWidth + columnPadding / 2F + cardWidth * 0.5F;
            deckY = fanY;
        }

        // Added in list order, so later deck cards draw over earlier ones.
        for (int m = 0; m < rules.deck.size(); m++) {
            Card state = rules.deck.get(m);
            float x = fanX + m * fanStep;
            float y = fanY + m * fanStep;
            float width = cardWidth;
            float height = cardHeight;
            // DECK_ marks cards not yet drawn; updateDeck finds the next drawn card by this name.
            String name = "DECK_" + state.toString();
            DraggableCard tile = new DraggableCard(this, state, x, y, width, height, name);
            // On a fresh deal each deck card starts centred below the screen, then moves to its
            // fan spot after 0.5s.
            if (start) {
                float homeX = tile.getX();
                float homeY = tile.getY();
                // All deck cards leave the same point at the same moment, so the fan spreads out
                // as they travel.
                tile.setPosition(dealX, dealY);
                tile.addAction(Actions.sequence(
                        Actions.delay(0.5F),
                        Actions.moveTo(homeX, homeY, 1.0F, Interpolation.sine)));
            }
            boardTable.addActor(tile);
        }

        // The drawn card is built apart from the deck list, placed at the draw position and made
        // draggable at once.
        if (rules.drawnCard != null) {
            float nX = deckX;
            float nY = deckY;
            float width = cardWidth;
            float height = cardHeight;
            String name = "CARD_" + rules.drawnCard.toString();
            DraggableCard wasteCard = new DraggableCard(this, rules.drawnCard, nX, nY,
                    width, height, name);
            wasteCard.setDraggable(true);

            if (start) {
                // The drawn card first flies to one fan step past the last deck card, as if on top
                // of the stack, before moving to the draw position.
                float size = rules.deck.size() + 1;
                wasteCard.tileState.rotated = true;
                float homeX = wasteCard.getX();
                float homeY = wasteCard.getY();
                float fanlessX = fanX + size * fanStep;
                float fanlessY = fanY + size * fanStep;
                wasteCard.setPosition(dealX, dealY);
                wasteCard.addAction(Actions.sequence(
                        Actions.delay(0.5F),
                        Actions.moveTo(fanlessX, fanlessY, 1.0F, Interpolation.sine),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                wasteCard.setFaceDown(false);
                            }
                        }),
                        Actions.moveTo(homeX, homeY, 0.5F, Interpolation.sine)));
                // The 1.55s is just past the 1.5s the delay and first move take, so the flip
                // starts once the card reaches the top of the fan.
                wasteCard.startFlip(false, 1.55F);
            }
            boardTable.addActor(wasteCard);
        }

        // Totals are computed up front so a restored game shows its labels at once.
        PokerGame.HandScore scores = rules.scoreHands();
        updateTotals(scores);
        // The 2.0s for a fresh deal covers the drawn card's 0.5s delay, 1.0s move and 0.5s move,
        // so clicks stay blocked until it lands.
        context.setAnimTime(start ? 2.0F : 0.2F);
        return boardTable;
    }

    /**
     * Returns only the opening colour tag; callers append the number and close with []. Example: a
     * score of 12 falls in the 6–15 band and gets [#48DBF2].
     */
    private String scoreColor(int score) {
        String text;
        // Bands: 0 or less, 1–2, 3–5, 6–15, 16–25, above 25.
        if (score <= 0) {
            text = "[#808080]";
        }
        else if (score <= 2) {
            text = "[#D04040]";
        }
        else if (score <= 5) {
            text = "[#EDD400]";
        }
        else if (score <= 15) {
            text = "[#48DBF2]";
        }
        else if (score <= 25) {
            text = "[#00C200]";
        }
        else {
            text = "[#5EFF5E]";
        }
        return text;
    }

    @Override
    public boolean onTap(final DraggableCard tile, final float x, final float y,
            final int phase) {
        // Card taps are never handled; a card is placed only through a slot click or a drag.
        return false;
    }
}
