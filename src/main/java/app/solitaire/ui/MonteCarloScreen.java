/*
 * Draws and drives the five-by-five pairing board on a scene2d stage, leaving every rule to a
 * MonteCarloGame instance. getTable relies on the sizes layoutStage sets, and builds the cell
 * rectangles, one tap-enabled actor per occupied slot named after its card, the stacked deck
 * cards, the consolidate button and the selection frames. Taps reach onTap, which maps the actor's
 * name back to a slot and updates selectedSlots; refreshSelection turns a valid adjacent pair into
 * a removal move and animates both actors off screen. The consolidate button submits a draw move
 * and slides each actor to the cell its card now occupies.
 */
package app.solitaire.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

public class MonteCarloScreen extends GameMode {

    private float screenWidth = 0;
    private float screenHeight = 0;
    private float topMargin = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;
    /**
     * Offset between stacked deck cards, 1/350 of a card width.
     */
    private float cardStep;

    /**
     * Indexed [row][column]; row 0 is the top row.
     */
    private Rectangle[][] cellBounds;
    /**
     * 1 when the play area is wider than tall, 2 otherwise, and 0 until layoutStage runs.
     */
    private int layoutMode = 0;
    private Stage stage;
    private Table table;
    /**
     * Shift that centres a 1.2x-scaled frame over its card.
     */
    private float frameOffsetX;
    private float frameOffsetY;

    /**
     * Board indices tapped, oldest first, at most two; -1 stands for a tapped card not on the
     * tableau.
     */
    private ArrayList<Integer> selectedSlots = new ArrayList<>();
    /**
     * Two frames per set, one per selected slot; set A is shown for a valid selection and set B
     * otherwise.
     */
    private Image[] selectionFrameA = new Image[2];
    private Image[] selectionFrameB = new Image[2];

    private TextButton consolidateButton;

    private MonteCarloGame rules;
    private GameScreen host;

    public MonteCarloScreen(GameScreen gameScreen, Stage stage) {
        this.host = gameScreen;
        this.stage = stage;
        rules = new MonteCarloGame();
    }

    private void clearSelection() {
        selectedSlots.clear();
        refreshSelection();
    }

    /**
     * Tapping a selected slot deselects it; a new slot evicts the oldest when two are already
     * held, so the list never exceeds two.
     */
    private void toggleSelection(int slotIndex) {
        boolean found = false;
        for (int i = 0; i < selectedSlots.size(); i++) {
            if (selectedSlots.get(i) == slotIndex) {
                selectedSlots.remove(i);
                found = true;
                break;
            }
        }
        if (!found) {
            if (selectedSlots.size() >= 2)
                selectedSlots.remove(0);
            selectedSlots.add(slotIndex);
        }

        refreshSelection();
    }

    /**
     * Every frame is first hidden, stopped and reset to full opacity, because a valid pair leaves
     * its frames mid-fade.
     */
    private void refreshSelection() {
        for (int t = 0; t < 2; t++) {
            Image[] frame = t == 0 ? selectionFrameA : selectionFrameB;
            for (int i = 0; i < frame.length; i++) {
                frame[i].setVisible(false);
                frame[i].clearActions();
                frame[i].setColor(Color.WHITE);
            }
        }
        // A single selection always counts as valid; two count only if isAdjacent accepts them.
        boolean valid = false;
        if (selectedSlots.size() == 1)
            valid = true;
        else if (selectedSlots.size() == 2) {
            // validate selection
            valid = rules.isAdjacent(selectedSlots.get(0),
                    selectedSlots.get(1));
        }
        Image[] frame = valid ? selectionFrameA : selectionFrameB;
        for (int i = 0; i < selectedSlots.size(); i++) {
            int slotIndex = selectedSlots.get(i);
            Rectangle cell = slotBounds(slotIndex);
            // A -1 entry has no cell, so frame drawing stops there.
            if (cell == null)
                return;
            frame[i].setPosition(cell.x - frameOffsetX, cell.y - frameOffsetY);
            frame[i].setVisible(true);
            frame[i].setZIndex(90);
            raiseCard(slotIndex);

            if (valid && selectedSlots.size() >= 2) {
                // makes them fade
                frame[i].addAction(Actions.fadeOut(0.6f));
            }
        }
        // The cards are copied before addMove because doMove clears the tableau cards in place;
        // the copies keep the rank and suit needed to find the actors by name and for undo to
        // restore the slots.
        if (valid && selectedSlots.size() == 2) {
            int removedIndex1 = selectedSlots.get(0);
            Card removed1 = new Card(rules.tableau.get(removedIndex1));
            int removedIndex2 = selectedSlots.get(1);
            Card removed2 = new Card(rules.tableau.get(removedIndex2));

            MonteCarloGame.MonteCarloMove result = new MonteCarloGame.MonteCarloMove(
                    removedIndex1, removed1, removedIndex2, removed2);
            // Effects and animations run only when the session accepts the move, and particles
            // appear only when the showLabels setting is on.
            if (rules.addMove(result)) {
                if (getGame().getSettings().showLabels) {
                    if (removedIndex1 >= 0) {
                        Effects.spawnParticles(host.getContext(),
                                host.getOverlay(), slotBounds(removedIndex1), 0.2f);
                    }
                    if (removedIndex2 >= 0) {
                        Effects.spawnParticles(host.getContext(),
                                host.getOverlay(), slotBounds(removedIndex2), 0.2f);
                    }
                }
                if (removedIndex1 >= 0) {
                    DraggableCard removedCard = findCardActor(removed1);
                    moveToDiscard(removedCard);
                }
                if (removedIndex2 >= 0) {
                    DraggableCard removedCard = findCardActor(removed2);
                    moveToDiscard(removedCard);
                }
                if (rules.isFinished())
                    host.handleGameOver();
                consolidateButton.setDisabled(!rules.canConsolidate());
            }
            // The list is emptied without a refresh, so the frames keep fading until the next
            // refresh resets them.
            selectedSlots.clear();
        }
    }

    /**
     * Submits a draw move and, if the session accepts it, walks the slots in row-major order
     * alongside cellBounds, sliding every actor that is not already on its cell.
     */
    private void consolidateHand() {
        clearSelection();
        if (rules.addMove(new MonteCarloGame.MonteCarloMove(true)) == false)
            return;
        // Stays disabled until a later pair removal or table rebuild re-checks canConsolidate.
        consolidateButton.setDisabled(true);
        int movesCount = 0;
        int tIndex = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (rules.tableau == null
                        || rules.tableau.size() <= tIndex)
                    continue;
                Card card = rules.tableau.get(tIndex++);
                if (card.isEmpty())
                    continue;
                DraggableCard actor = findCardActor(card);
                if (actor == null)
                    continue;

                // re-enable the card and look up its grid position
                actor.setTapEnabled(true);
                float x1 = cellBounds[row][col].x;
                float y1 = cellBounds[row][col].y;
                if (actor.getX() != x1 || actor.getY() != y1) {
                    // move the card to the target position
                    movesCount++;
                    // Delays grow by 0.03 s per moved card: the third card to move starts at 0.09
                    // s.
                    float offset = movesCount * 0.03f;
                    actor.addAction(Actions.sequence(Actions.delay(offset),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // A face-down hand card is turned face up when its delay
                                    // ends, just before it slides.
                                    if (actor.tileState.rotated)
                                        actor.setFaceDown(false);
                                }
                            }), Actions.moveTo(x1, cellBounds[row][col].y, 1,
                                    Interpolation.sine)));
                    // Only cards in columns 0, 2 and 4 get pending effect 1, 0.4 s after their
                    // delay.
                    if (col % 2 == 0)
                        actor.setPendingEffect(1, offset + 0.4f);
                }
            }
        }
        if (rules.isFinished())
            host.handleGameOver();
    }

    /**
     * Looks actors up by the name given at creation, then tries the "CARD_R" prefix; returns null
     * when neither matches, which callers skip.
     */
    private DraggableCard findCardActor(Card card) {
        if (card == null)
            return null;
        DraggableCard actor = (DraggableCard) table.findActor("CARD_"
                + card.toString());
        if (actor == null)
            actor = (DraggableCard) table.findActor("CARD_R"
                    + card.toString());
        return actor;
    }

    // convert board index into real position
    private Rectangle slotBounds(int boardIndex) {
        if (boardIndex < 0)
            return null;
        int row = rules.rowOf(boardIndex);
        int col = rules.columnOf(boardIndex);
        return cellBounds[row][col];
    }

    /**
     * Sends the actor to one card width left of the screen and 1.5 card heights below it after a
     * random delay under 0.2 s, and stops further taps on it.
     */
    private void moveToDiscard(DraggableCard card) {
        if (card == null)
            return;
        card.setTapEnabled(false);
        // Clearing the name keeps findCardActor from finding the card again and makes onTap
        // treat it as off the tableau.
        card.setName("");
        float x = -cardWidth;
        float y = 0 - cardHeight * 1.5f;
        float offset = host.getContext().getRandom().nextFloat() * 0.2f;
        card.addAction(Actions.sequence(Actions.delay(offset), Actions.moveTo(
                x, y, 1, Interpolation.sine)));
        card.setPendingEffect(1, offset);
    }

    /**
     * Lifts the slot's actor to z 99, above the frames at 90, so the card shows over its frame;
     * out-of-range slots are ignored.
     */
    private void raiseCard(int slot) {
        if (slot < 0 || slot >= rules.tableau.size())
            return;
        Card otherCard = rules.tableau.get(slot);
        Actor actor = findCardActor(otherCard);
        if (actor != null) {
            actor.setZIndex(99);
        }
    }

    @Override
    public boolean onTap(DraggableCard card, float x, float y, int phase) {
        // Taps on an actor that is still animating are refused.
        if (card.hasActions())
            return false;
        // Phase 1 only reports whether the game is still running; phase 3 toggles the
        // selection.
        if (phase == 1) {
            return rules.isFinished() == false;
        }
        if (phase == 3) {
            // The slot is found from the actor's name minus its five-character prefix; a discarded
            // actor has an empty name and yields -1.
            int boardIndex = -1;
            if (card.getName().indexOf("CARD_") >= 0) {
                Card selectedCard = new Card(card.getName().substring(5));
                boardIndex = rules.indexOfCard(selectedCard);
            }
            toggleSelection(boardIndex);
            card.setZIndex(99);
        }
        return true;
    }

    @Override
    public GameContext getGame() {
        return host.getContext();
    }

    @Override
    public int getCounterLayout() {
        // Landscape uses the long counter layout, portrait the normal one.
        return layoutMode == 1 ? GameScreen.LAYOUT_LONG : GameScreen.LAYOUT_NORMAL;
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
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // only equal rank
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    /**
     * Passes a 5.5 by 5.5 card area in landscape or 5.5 by about 6.9 in portrait to
     * DeckUtils.scaleToFit, and derives the height from the deck ratio.
     */
    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;
        screenWidth = GameScreen.getPlayWidth(stage);
        screenHeight = GameScreen.getPlayHeight(stage);
        topMargin = GameScreen.getHalfMargin();
        layoutMode = screenWidth > screenHeight ? 1 : 2;

        if (layoutMode == 1) {
            this.cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight,
                    5.5f, 5.5f);
        } else {
            this.cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight,
                    5.5f, 6.8999996f);
        }
        this.cardHeight = cardWidth / DeckUtils.ratio;
        this.cardStep = this.cardWidth / 350f;
    }

    /**
     * Rebuilds the whole table on each call: new actors for the current tableau and deck, a new
     * button and new frames, then an empty selection.
     */
    @Override
    public Table getTable() {
        table = new Table();
        // Of the height left after five rows, 12% goes above the board and 85% is kept out of the
        // gaps, so each of the four row gaps gets 0.75%. Example: height 1000 with 160-pixel cards
        // leaves 200, a top gap of 24 and 1.5 between rows.
        float remainingHeight = screenHeight - cardHeight * 5f;
        float topGap = 0.12f * remainingHeight;
        float verticalGap = (remainingHeight - topGap - 0.85f * remainingHeight) / 4f;

        // Landscape gives 39% of the spare width to the left and 60% to the right, leaving 1% over
        // four gaps; portrait gives 44% to each side, so each gap is 3%. Example: width 600 with
        // 100-pixel cards in portrait leaves 100, a left gap of 44 and 3 between cards.
        float wholeGap = screenWidth - cardWidth * 5f;
        float leftGap = 0;
        if (layoutMode == 1) {
            // landscape
            leftGap = 0.39f * wholeGap;
        } else {
            leftGap = 0.44f * wholeGap;
        }
        float rightGap = layoutMode == 1 ? (0.6f * wholeGap) : leftGap;
        float cellGap = (wholeGap - leftGap - rightGap) / 4f;
        float boardLeft = leftGap + topMargin;

        cellBounds = new Rectangle[5][5];
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                float cellX = boardLeft + c * cardWidth + c * cellGap;
                // y grows upward, so row 0 sits topmost and each later row drops by one card
                // height plus the gap.
                float cellY = screenHeight - topGap - cardHeight
                        - r * (cardHeight + verticalGap);
                cellBounds[r][c] = new Rectangle(cellX, cellY, cardWidth,
                        cardHeight);
            }
        }

        // When state is 10, each actor starts below the screen centre and flies to its cell after
        // r * 0.18 + c * 0.03 seconds; row 2, column 3 waits 0.45 s.
        boolean force = rules.state == 10;
        float centerX = screenWidth / 2 - cardWidth / 2;
        float centerY = 0 - cardHeight * 1.5f;
        int slot = 0;
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                if (rules.tableau == null
                        || rules.tableau.size() <= slot)
                    continue;
                Card card = rules.tableau.get(slot++);
                if (card.isEmpty())
                    continue;
                String name = "CARD_" + card.toString();
                Card type = new Card(card);
                DraggableCard actor = new DraggableCard(this, type,
                        cellBounds[r][c].x, cellBounds[r][c].y, cardWidth,
                        cardHeight, name);
                actor.setTapEnabled(true);
                if (force) {
                    float timeOffset = r * 0.17999999f + c * 0.03f;
                    float x = actor.getX();
                    float y = actor.getY();
                    actor.setPosition(centerX, centerY);
                    actor.addAction(Actions.sequence(Actions.delay(timeOffset),
                            Actions.moveTo(x, y, 1, Interpolation.sine)));
                    // c % 5 is zero only in column 0, so one card per row gets the pending effect.
                    if (c % 5 == 0)
                        actor.setPendingEffect(1, timeOffset + 0.4f);
                }
                table.addActor(actor);
            }
        }

        float x;
        float y;
        float buttonGap;
        // The two 1.2 card-width terms cancel, so landscape x lies midway between the left edge of
        // column 4 and the screen's right edge; portrait centres the stack horizontally below the
        // last row, with y capped by the min.
        if (layoutMode == 1) {
            buttonGap = cardHeight * 1.25f;
            x = (screenWidth - cardWidth * 1.2f + (cellBounds[0][4].x + cardWidth * 1.2f)) / 2f;
            y = screenHeight / 2f - cardHeight * 0.75f;
        } else {
            // portrait
            buttonGap = cardHeight * 1.05f + verticalGap;
            y = cellBounds[4][0].y - buttonGap * 1.1f - getGame().cardHeight * 2.0f;
            y = Math.min((cardHeight + verticalGap + y) / 2f, y);
            x = screenWidth / 2f - cardWidth / 2;
        }

        // Deck cards are stacked, each shifted by cardStep up and right, and when state is 10 all
        // fly in after a fixed 1 s delay.
        for (int i = 0; i < rules.deck.size(); i++) {
            Card card = rules.deck.get(i);
            DraggableCard handCard = new DraggableCard(this, new Card(card), x
                    + i * cardStep, y + i * cardStep,
                    cardWidth, cardHeight, "CARD_" + card.toString());
            if (force) {
                float x1 = handCard.getX();
                float y1 = handCard.getY();
                handCard.setPosition(centerX, centerY);
                handCard.addAction(Actions.sequence(Actions.delay(1),
                        Actions.moveTo(x1, y1, 1, Interpolation.sine)));
            }
            table.addActor(handCard);
        }
        consolidateButton = new TextButton(getGame().getString(
                "but_label_consolidate"), getGame().getSkin(), "button_normal");
        consolidateButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (consolidateButton.isDisabled()) return;
                consolidateHand();
            }
        });

        consolidateButton.setSize(cardWidth * 2.5f, getGame().cardHeight * 2.5f);
        consolidateButton.setPosition(x - cardWidth * 0.75f, y + buttonGap);
        table.addActor(consolidateButton);

        // Frames are added after the cards, so they draw above them, and are touch-disabled so
        // taps reach the cards beneath.
        for (int t = 0; t < 2; t++) {
            Image[] frame = t == 0 ? selectionFrameA : selectionFrameB;
            for (int i = 0; i < frame.length; i++) {
                frame[i] = new Image(
                        host.getContext().getAssets().uiAtlas.findRegion(t == 0
                                ? "cardborderg"
                                : "cardborderr"));
                frame[i].setSize(cardWidth, cardHeight);
                frame[i].setPosition(0, 0);
                frame[i].setScale(1.2f);
                frame[i].setVisible(false);
                frame[i].setTouchable(Touchable.disabled);
                table.addActor(frame[i]);
            }
        }
        // Each frame scales 1.2 from its lower-left origin, so it is shifted back by half the
        // extra size: with 100-wide cards it is 120 wide and moved 10 left, overhanging 10 on each
        // side.
        frameOffsetX = ((selectionFrameA[0].getWidth() * (selectionFrameA[0]
                .getScaleX())) - cardWidth) / 2f;
        frameOffsetY = ((selectionFrameA[0].getHeight() * (selectionFrameA[0]
                .getScaleY())) - cardHeight) / 2f;
        // Must follow frame creation, since refreshSelection touches every frame.
        clearSelection();
        consolidateButton.setDisabled(!rules.canConsolidate());
        return table;
    }

    @Override
    public Table getBottomTable() {
        return new Table();
    }

    /**
     * Dragging has no effect; play uses taps only.
     */
    @Override
    public void onDrag(DraggableCard card, float x, float y, int phase) {
    }

}
