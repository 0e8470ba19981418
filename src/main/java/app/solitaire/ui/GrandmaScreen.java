/*
 * Draws the four-column game and turns taps and drags into moves on a GrandmaRules model.
 * layoutStage must run first, because it sizes the cards from the stage. getTable then builds the
 * column slots, deck, stock and column cards as actors named CARD_ plus the card text, and
 * findCardActor uses those names to find them later. Input reaches the model through onTap and
 * onDrag, which call addMove. The screen moves actors and passes tap and drag rights along only
 * when the model accepts a move. selectedCard follows the actor of the stock's top card.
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

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.PlainCardImage;
import app.game.ui.GameContext;

import java.util.ArrayList;

public class GrandmaScreen extends GameMode {

    /**
     * A new table is built on each getTable call, and findCardActor searches it.
     */
    private Table table;
    /**
     * Layout anchors set by getTable. rowTopY is the row below the columns. pileX and pileBaseY
     * are the deck's corner, and thirdPegX and stackBaseY are the stock's corner under column 2.
     * cardOffset is the diagonal step between stacked cards.
     */
    private float rowTopY, thirdPegX, stackBaseY, pileX, pileBaseY, cardOffset;
    private Image pegImage;
    private float animSpeed = 0.0f;
    private float screenWidth = 0.0f;
    private float screenHeight = 0.0f;
    private float margin = 0.0f;
    private float cardWidth = 0.0f;
    private float cardHeight = 0.0f;
    /**
     * Holds the slot of each tableau column. getTable rebuilds them and onDrag hit-tests them.
     */
    Rectangle[] pegRects = null;

    /**
     * The actor of the stock's top card, or null when none is selected. The screen keeps tap and
     * drag on for it and locks it once another card takes its place.
     */
    private DraggableCard selectedCard = null;

    private GameScreen app;
    private Stage stage;
    private GrandmaRules model;

    public GrandmaScreen (GameScreen app, Stage stage) {
        this.app = app;
        this.stage = stage;
        this.pegRects = new Rectangle[4];
        this.model = new GrandmaRules();
    }


    private void dealFromStock() {
        // Only when the game is still running and the deck is empty. It sends the same kind of
        // move as a draw in onTap, with a count of 0, and rebuilds only if the rules accept
        // it.
        if (!model.isFinished() && model.deck.size() == 0) {
            // A count of 0 hands every stock card back to the deck. The board is then rebuilt
            // instead of moving each card.
            GrandmaRules.Move mv = new GrandmaRules.Move(true, 0);
            if (model.addMove(mv)) {
                getGame().playSound(6);
                app.rebuildAndSlide();
            }
        }
    }

    private void moveToAnyPeg(DraggableCard card) {
        if (card == null)
            return;

        // Picks the first column, from left to right, that accepts the card. For example, a card
        // whose suit fits only column 3's top goes to column 3.
        int pegId = -1;
        for (int i = 0; i < pegRects.length; i++) {
            if (model.isLegalPlacement(card.tileState, i)) {
                pegId = i;
                break;
            }
        }

        // When nothing fits, pegId stays -1, which isLegalPlacement refuses, so the card shakes.
        if (model.isLegalPlacement(card.tileState, pegId)) {
            moveCardToPeg(card, pegId, true);
        } else {
            card.shake();
        }
    }

    /**
     * A tap move plays a sound and takes 0.3s. A drag drop is silent and takes 0.1s, because the
     * drop point lies inside the slot.
     */
    private void moveCardToPeg(DraggableCard card, int targetPegId, boolean shouldPlaySound) {

        GrandmaRules.Move mv = new GrandmaRules.Move(targetPegId);
        // Nothing moves on screen unless the model accepts the placement.
        if (model.addMove(mv)) {

            if (shouldPlaySound)
                app.getGame().playSound(1);
            int zIndex = model.stock.size();

            float targetX = pegRects[targetPegId].x;
            float targetY = pegRects[targetPegId].y;
            float duration = 1.00f * (shouldPlaySound ? .30f : 0.10f);

            card.addAction(Actions.moveTo(targetX, targetY, duration, Interpolation.sine));
            // The new home means a later moveHome returns the card to its column.
            card.setHome(targetX,targetY);

            // Checked after addMove, which can end the game on a winning placement.
            if (model.isFinished())
                app.handleGameOver();


            if (getGame().getSettings().showLabels)
                Effects.spawnParticlesDelayed(app.getGame(), this.app.getOverlay(), new Rectangle(targetX, targetY, cardWidth, cardHeight), 0.4f, duration);

            // The previous selection is locked, so it can no longer be tapped or dragged.
            if (selectedCard != null) {
                selectedCard.setTapEnabled(false);
                selectedCard.setDraggable(false);
                selectedCard = null;
            }

            // The card now on top of the stock becomes the selection, so play can go on from the
            // stock.
            if (model.stock.size() > 0) {
                Card nextCard = model.stock.peekLast();
                if (nextCard != null) {
                    DraggableCard actor = findCardActor(nextCard);
                    if (actor != null) {
                        selectedCard = actor;
                        selectedCard.setTapEnabled(true);
                        selectedCard.setDraggable(true);
                    }
                }
            }
        }
    }


    private DraggableCard findCardActor(Card targetCard) {
        if (targetCard != null) {
            // The CARD_R name is tried when CARD_ finds nothing. The method returns null if
            // neither exists, and its callers check for that.
            DraggableCard result = (DraggableCard) table.findActor("CARD_" + targetCard.toString());
            if (result == null)
                result = (DraggableCard) table.findActor("CARD_R" + targetCard.toString());
            return result;
        } else {
            return null;
        }
    }



    @Override
    public void onDrag(DraggableCard card, float x, float y, int phase) {
        if (this.model.isFinished())
            return;

        // Phase 1 stops running animations. Phase 3 drops the card on the slot under the
        // point, or sends it home over 0.2s.
        if (phase == 1) {
            card.clearActions();
        } else if (phase == 3) {
            int targetPegId = -1;
            for (int i = 0; i < pegRects.length; i++) {
                if (pegRects[i].contains(x, y)) {
                    targetPegId = i;
                    break;
                }
            }
            // A drop outside every slot leaves targetPegId at -1, so the card goes home.
            if (targetPegId >= 0 && model.isLegalPlacement(card.tileState, targetPegId)) {
                moveCardToPeg(card, targetPegId, false);
            } else {
                card.moveHome(.2f, Interpolation.sine);
            }
        }
    }



    @Override
    public boolean onTap(DraggableCard card, float x, float y, int phase) {
        // A press is accepted only while the game is still running.
        if (phase == 1)
            return !model.isFinished();
        else if (phase == 3) {
            // A face-down card is the deck's top, and tapping it deals. A face-up card is tried on
            // the columns instead.
            if (card.tileState.rotated) {
                // Deals two cards, or one when only one is left. For example, a deck of 3 deals 2,
                // a deck of 1 deals 1, and a deck of 0 deals nothing.
                int n = 1;
                if (model.deck.size() >= 2)
                    n = 2;

                boolean draw = true;
                if (model.deck.size() == 0)
                    draw = false;

                boolean res = false;
                if (draw) {
                    res = model.addMove(new GrandmaRules.Move(true, n));
                }

                if (res) {
                    // The tapped deck card has now moved to the stock.
                    card.setTapEnabled(false);

                    if (selectedCard != null) {
                        selectedCard.setTapEnabled(false);
                        selectedCard.setDraggable(false);
                        selectedCard = null;
                    }



                    // The new top of the deck becomes tappable for the next deal.
                    if (model.deck.size() > 0) {
                        Card topCard = model.deck.peekLast();
                        if (topCard != null) {
                            DraggableCard actor = findCardActor(topCard);
                            if (actor != null)
                                actor.setTapEnabled(true);
                        }
                    }

                    float baseDelay = 0;
                    final float giveTime = .75f;
                    for (int i = 0; i < n; i++) {
                        ArrayList<Card> stock = model.stock;
                        // The dealt cards are the stock's last n. For example, with a stock of 5
                        // after dealing 2, i of 0 and 1 pick indexes 3 and 4. The same index sets
                        // each card's diagonal step in the stack.
                        Card nextCard = stock.get(stock.size() - n + i);
                        final DraggableCard actor = findCardActor(nextCard);
                        if (actor != null) {
                            final int index = model.stock.size() - n + i;
                            final float m = (float) index;
                            // Cards leave 0.75s apart, so a deal of two starts at 0s and at 0.75s.
                            float delay = baseDelay + i * 1.00f * giveTime;

                            actor.setPendingEffect(1, delay);
                            actor.addAction(Actions.sequence(
                                    Actions.delay(delay),
                                    Actions.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Just as the card starts to move, it is raised above
                                            // all other actors and shown face up.
                                            actor.setZIndex(9999);
                                            actor.setFaceDown(false);
                                        }
                                    }),
                                    Actions.moveTo(thirdPegX + m * cardOffset, stackBaseY + m * cardOffset, 0.50f, Interpolation.sine)
                            ));
                            actor.setHome(thirdPegX + m * cardOffset, stackBaseY + m * cardOffset);
                            // The flip starts at 1.1 times the card's delay: at 0s for the first
                            // card and 0.825s for the second.
                            actor.startFlip(false, 1.10f * delay);

                            if (i == n - 1) {
                                selectedCard = actor;
                                // The last card is unlocked 0.475s after it starts to move.
                                baseDelay = delay + .475f;
                            }
                        }
                    }
                    // Tap and drag are turned on only after that delay, so the card cannot be
                    // played while it is still moving.
                    final DraggableCard drawn = selectedCard;
                    selectedCard.addAction(Actions.sequence(Actions.delay(baseDelay), Actions.run(new Runnable() {
                        public void run() {
                            drawn.setTapEnabled(true);
                            drawn.setDraggable(true);
                        }
                    })));

                }

            } else {
                moveToAnyPeg(card);
            }
            // A release is reported as handled whether or not a move was accepted.
            return true;
        }
        return false;
    }

    @Override
    public GameContext getGame() {
        return this.app.getGame();
    }


    @Override
    public GameSession getRules() {
        return this.model;
    }


    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // A deck change is allowed only when DeckType.maxRank gives the same value for both decks.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    @Override
    public Table getTable() {
        this.table = new Table();

        // At state 10, slots and the pile image start at zero size, and deck and stock cards start
        // off screen, then all animate into place. Otherwise every actor appears at its final
        // spot.
        boolean startGame = model.state == 10;
        boolean isWide = screenWidth > screenHeight;
        int orientation = (isWide ? 1 : 2);

        // The columns sit below a gap of 20% of the height left over after 1.5 card heights.
        float topGap = (screenHeight - cardHeight * 1.50f) * 0.20f;
        float freeWidth = 1.00f * (screenWidth - cardWidth * 4);
        // For example, a width of 1000 and card width of 100 give freeWidth 600. Wide screens get
        // sideGap 270 and midGap 20, tall screens 120 and 120, and both fill the 1000 exactly.
        float sideGap = (orientation == 1 ? 0.45f : 0.20f) * freeWidth;
        float midGap = (freeWidth - sideGap - sideGap) / 3;
        float fromLeft = margin + sideGap;

        for (int i = 0; i < pegRects.length; i++) {
            float x = fromLeft + i * cardWidth + i * midGap;
            float y = screenHeight - topGap - cardHeight;
            this.pegRects[i] = new Rectangle(x, y, cardWidth, cardHeight);
        }

        this.rowTopY = pegRects[0].y - cardHeight * 1.5f;
        // The deck sits 40 offsets left of column 1, on a row one and a half card heights below
        // the columns.
        pileX = pegRects[1].x - 0 * cardOffset - 40 * cardOffset;
        pileBaseY = rowTopY;

        // The stock stacks from column 2's x, on the same row as the deck.
        thirdPegX = pegRects[2].x;
        stackBaseY = rowTopY;


        // Construct fountains -----------------------------------------------------------------

        for (int i = 0; i < pegRects.length; i++) {
            final int id = i;
            DeckType deck = this.model.deckType;
            float x = this.pegRects[i].x;
            float y = this.pegRects[i].y;
            // At a fresh deal the slot placeholders grow in one after another, 0.08s apart.
            float startWidth = startGame ? 0.0f : cardWidth;
            float startHeight = startGame ? 0.0f : cardHeight;
            Actor actor = new PlainCardImage(this, deck, x, y, startWidth, startHeight, "FOUNTAIN_" + i);
            if (startGame) {
                actor.addAction(Actions.sequence(Actions.delay(id * 0.02f * 4.00f),
                        Actions.sizeTo(cardWidth, cardHeight, 0.08f, Interpolation.sine)));
            }
            table.addActor(actor);

            ArrayList<Card> row = this.model.tableau[i];
            // Column cards are all placed on the slot's corner. Each is added after the one below
            // it, so the last is drawn on top.
            for (int ci = 0; ci < row.size(); ci++) {
                final Card tableCard = row.get(ci);
                final String actorId = "CARD_" + tableCard.toString();
                float cx = this.pegRects[i].x;
                float cy = this.pegRects[i].y;
                DraggableCard cardActor = new DraggableCard(this, tableCard, cx, cy, cardWidth, cardHeight, actorId);
                table.addActor(cardActor);
            }
        }


        //  Pile image ---------------------------------------------------

        TextureRegion reg = app.getGame().getAssets().getFontRegionFor(this.model.deckType, -1);
        pegImage = new Image(reg);
        pegImage.setPosition(pileX, pileBaseY);
        // At a fresh deal the pile image pops in after about 0.4s.
        pegImage.setSize(startGame ? 0.0f : cardWidth, startGame ? 0.0f : cardHeight);
        if (startGame)
            pegImage.addAction(Actions.sequence(Actions.delay(0.39999998f),
                    Actions.sizeTo(cardWidth, cardHeight, 0.08f, Interpolation.sine)));
        // Clicking the pile image tries to return the stock to the deck.
        pegImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                dealFromStock();
            }
        });
        table.addActor(pegImage);


        // The pile image is shown only while more than one card is outside the columns.
        pegImage.setVisible(this.model.deck.size() + this.model.stock.size() > 1);

        // Pile of unused cards -----------------------------------------------------------------

        // For animating in from the left:
        float sourceX = -1.25f * cardWidth;
        // The cards animate in from a point off the left edge, 1.25 card widths out, on the deck's
        // row.
        float sourceY = pileBaseY;

        for (int i = 0; i < this.model.deck.size(); i++) {
            final Card deckCard = this.model.deck.get(i);
            // Each deck card sits one offset to the right of and above the card below it.
            float cardX = pileX + i * cardOffset;
            float cardY = pileBaseY + i * cardOffset;
            final String actorId = "CARD_" + deckCard.toString();
            DraggableCard cardActor = new DraggableCard(this, deckCard, cardX, cardY, cardWidth, cardHeight, actorId);
            if (startGame) {
                float finalX = cardActor.getX();
                float finalY = cardActor.getY();
                cardActor.setPosition(sourceX, sourceY);
                cardActor.addAction(Actions.sequence(Actions.delay(0.75f),
                        Actions.moveTo(finalX, finalY, 1.00f, Interpolation.sine)));
            }
            table.addActor(cardActor);

            // Only the deck's top card can be tapped to deal.
            if (i == this.model.deck.size() - 1) {
                cardActor.setTapEnabled(true);
            }
        }

        // Pile of discarded cards -----------------------------------------------------------------

        for (int i = 0; i < this.model.stock.size(); i++) {
            final Card stockCard = model.stock.get(i);
            float cardX = thirdPegX + i * cardOffset;
            float cardY = stackBaseY + i * cardOffset;
            final String actorId = "CARD_" + stockCard.toString();
            DraggableCard cardActor = new DraggableCard(this, stockCard, cardX, cardY, cardWidth, cardHeight, actorId);

            if (startGame) {
                // At a fresh deal each stock card first slides to one step past the deck's top. It
                // turns face up there and then moves to the discard stack.
                float m = (model.deck.size() + 1);
                cardActor.tileState.rotated = true; // to flip at start of anim
                float finalX = cardActor.getX();
                float finalY = cardActor.getY();
                cardActor.setPosition(sourceX, sourceY);

                cardActor.addAction(Actions.sequence(Actions.delay(0.75f),
                        Actions.moveTo(pileX + m * cardOffset, pileBaseY + m * cardOffset, 1.00f, Interpolation.sine),
                        Actions.run(new Runnable() {
                            public void run() {
                                cardActor.setFaceDown(false);
                            }
                        }),
                        Actions.moveTo(finalX, finalY, 0.50f, Interpolation.sine)
                ));
                // The flip begins 0.075s after the card reaches that point, which comes after a
                // 0.75s delay plus 1s of travel.
                cardActor.startFlip(false, 0.75f + 1.075f);
            }

            table.addActor(cardActor);

            // The top stock card becomes the selection and can be tapped or dragged.
            if (i == this.model.stock.size() - 1) {
                this.selectedCard = cardActor;
                cardActor.setTapEnabled(true);
                cardActor.setDraggable(true);
            }
        }


        return this.table;
    }

    @Override
    public void layoutStage(Stage stage) {
        // getTable reads these sizes, so this method must run before it.
        this.stage = stage;
        this.screenWidth = GameScreen.getPlayWidth(stage);
        this.screenHeight = GameScreen.getPlayHeight(stage);
        this.margin = GameScreen.getHalfMargin();

        boolean isWide = screenWidth > screenHeight;
        this.animSpeed = isWide ? 1.0666667f : (5 / 3.0f);

        float maxWidth = isWide ? 4.50f : 4.50f;
        // Only the height limit differs, 3.8 on wide screens and 2.8 on tall ones. scaleToFit
        // turns these limits and the play area into a card width.
        float maxHeight = isWide ? 3.80f : 2.80f;
        float newCardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, maxWidth, maxHeight);

        this.cardWidth = newCardWidth;
        this.cardHeight = cardWidth / DeckUtils.ratio;
        // The stack step is 1/250 of a card width. For example, a card 100 wide gives a step of
        // 0.4, so 40 steps shift the deck by 16.
        this.cardOffset = cardWidth / 250;
    }

    @Override
    public Table getBottomTable() {
        return new Table();
    }

    @Override
    public int getCounterLayout() {
        return GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public boolean hasUndo() {
        // Undo is offered, and GrandmaRules.applyUndo reverses each kind of move.
        return true;
    }
}
