/*
 * Builds the clock solitaire board and turns taps and drags into moves on its own ClockGame.
 * layoutStage must run first: it chooses landscape or portrait and sets the card size and stack
 * spacing. getTable uses those values to place twelve slot rectangles on a ring and to build one
 * card actor per pile card plus one for the held card. getBottomTable creates the drop highlight.
 * onDrag and onTap read slotRects and border, so both tables must exist before input arrives.
 * Tapping an enabled card sends a flip move; dragging the held card onto its rank's slot places
 * it.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.ArrayList;

/**
 * Board view with twelve slots in a ring, one per card rank.
 */
public class ClockScreen extends GameMode {

    private GameScreen game;
    private Stage stage;

    private ClockGame model;

    /**
     * These offsets centre the 1.2 times scaled border over a card-sized slot; they are set in
     * getBottomTable.
     */
    private float borderOffsetX;
    private float borderOffsetY;

    // Offset per stacked card, applied to both x and y
    private float cardSpacing;

    private float boardWidth = 0f;
    private float boardHeight = 0f;
    private float margin = 0f;
    private float cardWidth  = 0f;
    private float cardHeight = 0f;

    // 1: landscape, 2: portrait
    private int layoutMode = 1;

    private Table table;

    // Highlight shown over the slot a card is dragged onto
    private Image border;

    public ClockScreen(GameScreen game, Stage stage) {
        this.game = game;
        this.stage = stage;
        model = new ClockGame();
    }

    @Override
    public GameContext getGame() {
        return game.getContext();
    }

    @Override
    public int getCounterLayout() {
        return GameScreen.LAYOUT_LONG;
    }

    @Override
    public GameSession getRules() {
        return model;
    }

    @Override
    public boolean hasUndo() {
        return true;
    }

    /**
     * Piles are indexed by rank, so a deck can replace the current one only if its highest rank is
     * the same.
     */
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    /**
     * Only phases 2 and 3 act here. Every other path hides the highlight.
     */
    @Override
    public void onDrag(DraggableCard actor, float x, float y, int phase) {
        if (phase != 2 && phase != 3) {
            border.setVisible(false);
            return;
        }

        // Only a card that is not rotated can be dropped, and only while the model holds a card,
        // which sends doMove into its placement branch.
        if (actor.tileState.rotated || model.heldCard == null || actor.tileState.isEmpty()) {
            border.setVisible(false);
            return;
        }

        int tapTileRank = actor.tileState.rank;
        // The target is the slot for the dragged card's own rank, so a rank 7 card can land only
        // on slotRects[6].
        Rectangle rect = slotRects[tapTileRank - 1];

        if (!rect.contains(x, y)) {
            border.setVisible(false);
            if (phase == 3) actor.moveHome(0.2f, Interpolation.sine);
            return;
        }

        border.setPosition(rect.x - borderOffsetX, rect.y - borderOffsetY);
        border.setVisible(true);

        // Phase 2 only highlights the slot
        if (phase == 2) {
            return;
        }

        // Phase 3 applies the move.
        if (model.addMove(new ClockGame.ClockMove(actor.tileState))) {
            if (model.isFinished()) {
              game.handleGameOver();
            } else  {
                game.getContext().playSound(1);
                // The placed card is drawn behind the table's other actors and can no longer be
                // dragged.
                actor.setZIndex(0);
                actor.setDraggable(false);

                Card card2 = model.heldCard;
                if (card2 != null && !card2.isEmpty()) {

                    // The new held card was taken from a pile, so its actor still carries the
                    // CARD_ name it got in getTable; the CARD_R form is tried as a fallback.
                    DraggableCard actor2 = (DraggableCard) table.findActor("CARD_" + card2);
                    if (actor2 == null){
                        actor2 = (DraggableCard) table.findActor("CARD_R" + card2);
                    }
                    if (actor2 != null) {
                        actor2.setFaceDown(false);
                        actor2.setDraggable(true);

                    }
                }
            }

            // No held card left: enable the rotated cards of all piles
            if (!model.isFinished() && model.heldCard == null) {

                for (int i = 0; i < model.piles.length; i++) {
                    for (int j = 0; j < model.piles[i].size(); j++) {

                        Card card2 = model.piles[i].get(j);

                        DraggableCard actor2 = (DraggableCard) table.findActor("CARD_" + card2);
                        if (actor2 == null){
                            actor2 = (DraggableCard) table.findActor("CARD_R" + card2);
                        }
                        if (actor2 != null && actor2.tileState.rotated) {
                            actor2.setTapEnabled(true);
                            actor2.setDraggable(true);
                        }
                    }
                }
            }
        }
        border.setVisible(false);
    }

    /**
     * Phase 3 turns the card up and submits it, and the model decides whether it lies in its own
     * pile. Particles burst over slotRects[gridY] only when the rank equals gridY + 1, the same
     * rank-to-slot rule onDrag uses, and only when labels are shown. The method returns false in
     * phase 3 and whenever the game is finished.
     */
    @Override
    public boolean onTap(DraggableCard actor, float x, float y, int phase) {
        if (model.isFinished()) {
            return false;
        }

        // Phase 1 on a rotated card is consumed without a move.
        if (phase == 1 && actor.tileState.rotated) {
            return true;
        }
        if (phase == 3) {
            actor.setFaceDown(false);

            game.getContext().playSound(1);

            if (model.addMove(new ClockGame.ClockMove(actor.tileState))) {
                if (actor.gridY + 1 == actor.tileState.rank) {
                    if (getGame().getSettings().showLabels) {
                        Effects.spawnParticles(game.getContext(), game.getOverlay(), slotRects[actor.gridY], 1f);
                    }
                }
                if (model.isFinished()) {
                    game.handleGameOver();
                }
            }
            return false;
        }
        return false;
    }

    // Unit positions of the 12 slots, one per rank
    private static final Vector2[] CIRCLE_POINTS = new Vector2[]{

            new Vector2(0.4f, 0.8f),
            new Vector2(0.8f, 0.5f),
            new Vector2(1f, 0f),
            new Vector2(0.8f, -0.5f),
            new Vector2(0.4f, -0.8f),
            new Vector2(0f, -1f),
            new Vector2(-0.4f, -0.8f),
            new Vector2(-0.8f, -0.5f),
            new Vector2(-1f, 0f),
            new Vector2(-0.8f, 0.5f),
            new Vector2(-0.4f, 0.8f),
            new Vector2(0f, 1f),
    };

    // One slot rectangle per rank
    private Rectangle[] slotRects;

    /**
     * Slot i sits at (cx + radiusW * x, cy + radiusH * y), where (x, y) is CIRCLE_POINTS[i]. So
     * rank 3 (index 2, point (1, 0)) lands radiusW to the right of the centre, and rank 12 (index
     * 11, point (0, 1)) lands radiusH above it. Each call builds a new table and new slotRects,
     * replacing the ones that onDrag and onTap read.
     */
    @Override
    public Table getTable() {
        table = new Table();
        slotRects = new Rectangle[CIRCLE_POINTS.length];

        float cx = boardWidth / 2f;
        float cy;
        float originX;
        float originY;
        float radiusW;
        float radiusH;

        if (layoutMode == 1) {
            float freeHeight = boardHeight - 5.6f * cardHeight;
            float marginY = 0.1f * freeHeight;

            radiusW = 3.5f * cardWidth;
            radiusH = cardWidth * 3.1f;
            // Example: boardHeight 1000 and cardHeight 150 give freeHeight 160 and marginY 16, so
            // cy = 16 + (150 + 48 / 4.6) * 3, which is about 497.
            cy = marginY + (cardHeight + (freeHeight - marginY - 0.6f * freeHeight) / 4.6f) * 3f;

        } else {
            float freeHeight = boardHeight - cardHeight * 5.6f;
            float marginY = 0.3f * freeHeight;
            float freeWidth = boardWidth - 5.6f * cardWidth;
            float marginX = 0.1f * freeWidth;

            cy = marginY + (cardHeight + (freeHeight - marginY - marginY) / 4.6f) * 3f;
            radiusH = 3.5f * cardWidth;
            // radiusW is half the board width minus 3/4.6 of the spare width left after both
            // margins. Example: boardWidth 600 and cardWidth 80 give freeWidth 152 and marginX
            // 15.2, so radiusW = 300 - 121.6 / 4.6 * 3, which is about 221.
            radiusW = boardWidth / 2f - (freeWidth - marginX - marginX) / 4.6f * 3f;

        }

        for (int i = 0; i < slotRects.length; i++) {
            float x0 = cx + radiusW * CIRCLE_POINTS[i].x;
            float y0 = cy + radiusH * CIRCLE_POINTS[i].y;

            slotRects[i] = new Rectangle(x0 - cardWidth / 2f, y0 - cardHeight / 2f, cardWidth, cardHeight);
        }
        // Position of the held card in the centre of the ring
        originX = cx - cardWidth / 2f;
        originY = cy - cardHeight / 2f;

        // When state is 10, every actor starts at (intersectX, intersectY), which is horizontally
        // centred and one and a half card heights below the board's bottom edge, and slides to its
        // place.
        boolean needsDealing = (model.state == 10);
        final float intersectX = boardWidth / 2f - cardWidth / 2f;
        final float intersectY = 0f - 1.5f * cardHeight;

        // Pile cards are enabled only while nothing is held, which matches doMove's flip branch.
        boolean addDrag = !model.isFinished() && model.heldCard == null;
        boolean flipped = false;

        for (int j = 0; j < model.piles.length; j++) {

            ArrayList<Card> slot = model.piles[j];
            // flipped resets for each pile. Once a rotated card is seen, that card and every later
            // card in the same pile are enabled, so a pile [not rotated, rotated, not rotated]
            // enables only its second and third actors.
            flipped = false;

            for (int i = 0; i < slot.size(); i++) {

                final DraggableCard actor = new DraggableCard(
                        this,
                        slot.get(i),
                        slotRects[j].x + i * cardSpacing,
                        slotRects[j].y + i * cardSpacing,
                        cardWidth,
                        cardHeight,
                        "CARD_" + slot.get(i).toString());

                // Deal animation from below the board
                if (needsDealing) {

                    // Piles start 0.26 s apart and cards within a pile 0.02 s apart, so card 2 of
                    // pile 11 starts at 2.86 + 0.04 = 2.90 s.
                    float delay = j * 0.26f + i * 0.02f;

                    float fx = actor.getX();
                    float fy = actor.getY();

                    actor.setPosition(intersectX, intersectY);

                    actor.addAction(Actions.sequence(
                            Actions.delay(delay),
                            Actions.moveTo(fx, fy, 1f, Interpolation.sine)));

                    // i % 5 == 0 matches cards 0, 5 and so on, so a pile of four cards gets the
                    // pending effect only on card 0.
                    if (i % 5 == 0) {
                        actor.setPendingEffect(1, delay + 0.4f);
                    }
                }

                if (actor.tileState.rotated) {
                    flipped = true;
                }

                if (addDrag && (actor.tileState.rotated || flipped)) {

                    actor.setTapEnabled(true);
                    actor.setDraggable(true);
                }

                actor.setGridPosition(i, j);
                table.addActor(actor);
            }
        }

        Card card = model.heldCard;

        // The held actor gets an empty name, so the CARD_ lookups in onDrag never match it.
        if (card != null && !card.isEmpty()) {

            final DraggableCard actor = new DraggableCard(
                    this,
                    model.heldCard,
                    originX,
                    originY,
                    cardWidth,
                    cardHeight,
                    "");

            if (needsDealing) {

                float x = actor.getX();
                float y = actor.getY();

                actor.tileState.rotated = true;

                actor.setPosition(intersectX, intersectY);

                // The held card starts at 2.92 s, after the first card of the last pile. It moves
                // onto slot 11, offset by three spacings, turns face up, then moves to the
                // centre.
                DelayAction delay = Actions.delay(2.9199998f);

                // 2.92 s equals 11 * 0.26 + 3 * 0.02, the start time a fourth card of pile 11
                // would have. slotRects[11] plus three spacings is that card's stack position, the
                // spot startGame lifted the held card from.
                actor.addAction(Actions.sequence(
                        delay,
                        Actions.moveTo(slotRects[11].x + cardSpacing * 3, slotRects[11].y + cardSpacing * 3, 1f, Interpolation.sine),
                        Actions.delay(0.099999994f),
                        Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        actor.setFaceDown(false);
                                    }
                                }),
                        Actions.moveTo(x, y, 1f, Interpolation.sine)));

                actor.setPendingEffect(1, 3.37f);
            }
            actor.setDraggable(true);
            table.addActor(actor);
        }

        return table;
    }

    /**
     * Scaling does not change getWidth in scene2d, so each offset is 0.1 of the card size; a card
     * 100 wide gives borderOffsetX = (120 - 100) / 2 = 10.
     */
    @Override
    public Table getBottomTable() {
        Table table0 = new Table();

        border = new Image(game.getContext().getAssets().uiAtlas.findRegion("cardborderg"));
        border.setSize(cardWidth, cardHeight);
        border.setPosition(0, 0);
        border.setScale(1.2f);
        border.setVisible(false);
        table0.addActor(border);

        borderOffsetX = (border.getWidth() * border.getScaleX() - cardWidth) / 2f;
        borderOffsetY = (border.getHeight() * border.getScaleY() - cardHeight) / 2f;

        return table0;
    }

    /**
     * Square and taller boards use portrait layout. cardSpacing is one fiftieth of the card width,
     * so cards 100 wide step 2 units per stacked card, and a pile of four spans 6 units.
     */
    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;

        boardWidth = GameScreen.getPlayWidth(stage);
        boardHeight = GameScreen.getPlayHeight(stage);

        margin = GameScreen.getHalfMargin();

        if (boardWidth > boardHeight) {
            layoutMode = 1;
        } else {
            layoutMode = 2;
        }

        if (layoutMode == 1) {
            cardWidth = DeckUtils.scaleToFit(boardWidth, boardHeight, 6f, 5.9f);
        } else {
            cardWidth = DeckUtils.scaleToFit(boardWidth, boardHeight, 6.8f, 6.9f);
        }
        cardHeight = cardWidth / DeckUtils.ratio;
        cardSpacing = cardWidth / 50f;

    }

}
