/*
 * Runs a TriPeaks solitaire deal on a scene2d stage. It sizes cards from the stage, builds a Table
 * of card actors for the tableau, deck and waste, and turns taps and drops into moves on a
 * TriPeaksGame. layoutStage must run before getTable, because getTable reads the card size, scale
 * and spacing that layoutStage sets. getTable in turn records the slot, deck and waste positions
 * and the dropArea that the move handlers use later. Tapping a deck card draws it to the waste;
 * tableau cards reach the waste through moveToFoundation. After every accepted move, refreshCards
 * rebuilds which actors take input, and the model is checked for the end of the deal.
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

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;

/**
 * Game mode whose rules and card state all live in the TriPeaksGame model. The screen only holds
 * actors and the geometry needed to place them.
 */
public class TriPeaksScreen extends GameMode {

    private GameScreen host;
    private Stage stage;
    /**
     * Shared with the host through getRules, so the host and this screen read the same deal state.
     */
    private TriPeaksGame model;
    private Table table;
    /**
     * drawsX/drawsY and deckX/deckY are set only in getTable. cardSpacing is set only in
     * layoutStage. A move made before both calls places cards from 0.
     */
    private float drawsX, drawsY, deckX, deckY, cardSpacing;
    /**
     * One rectangle per tableau index. The array is rebuilt on every getTable call.
     */
    private Rectangle[] slots;
    private float scale = 0f, stageWidth = 0f, stageHeight = 0f, topInset = 0f;
    private float cardWidth = 0f, cardHeight = 0f;
    /**
     * Starts empty, so no drop is inside it until getTable replaces it.
     */
    private Rectangle dropArea = new Rectangle();
    /**
     * Reused between refreshCards calls; it is cleared at the start of each one.
     */
    private ArrayList<Card> visibleCards = new ArrayList<>();

    /**
     * Only the model is created here. All geometry waits for layoutStage and getTable.
     */
    public TriPeaksScreen(GameScreen host, Stage stage, int seedKey) {
        this.host = host;
        this.stage = stage;
        this.model = new TriPeaksGame(seedKey);
    }

    /**
     * A legal card is played with autoMove true, which adds the sound and the slower animation. An
     * illegal card only shakes, and the model is unchanged.
     */
    private void autoMove(DraggableCard card) {
        if (card == null)
            return;

        if (model.canPlayOnWaste(card.tileState))
            moveToFoundation(card, true);
        else
            card.shake();
    }

    /**
     * Plays a tableau card onto the waste. If the card is not in a tableau pile (position < 0), or
     * addMove rejects the move, nothing happens.
     */
    private void moveToFoundation(DraggableCard card, boolean autoMove) {
        int position = model.indexOfPile(card.tileState);

        if (position < 0) {
            return;
        }

        // false marks a play from a tableau pile at position. onTap builds the draw variant with
        // true and -1.
        TriPeaksGame.PlayAction moveList = new TriPeaksGame.PlayAction(false, position);

        if (model.addMove(moveList)) {
            if (autoMove) {
                // A dropped card plays no sound here; only tapped plays do.
                host.getGame().playSound(1);
            }

            // The waste size is read after addMove, so count is the index of the top waste card,
            // which is this card. With cardWidth 100, cardSpacing is 0.4, so the fifth waste card
            // (count 4) lands 1.6 right of and 1.6 above drawsX, drawsY.
            float count = model.waste.size() - 1;
            float newX = drawsX + (count * cardSpacing);
            float newY = drawsY + (count * cardSpacing);
            // An automatic move animates over 0.3s. A dropped card is already near the waste, so
            // it gets 0.1s.
            float newDurr = (autoMove == true ? 0.3f : 0.1f) * 1.0f;

            card.addAction(Actions.moveTo(newX, newY, newDurr, Interpolation.sine));
            // Updating home means a later moveHome returns the card to the waste, not its old
            // slot.
            card.setHome(newX, newY);

            // The end of the deal is checked before the particles and refresh, so handleGameOver
            // runs while the card is still animating.
            if (model.isFinished()) {
                host.handleGameOver();
            }

            // The effect uses the card's target rectangle and the same duration as the move.
            if (getGame().getSettings().showLabels) {
                Effects.spawnParticlesDelayed(host.getGame(), host.getOverlay(), new Rectangle(newX, newY, cardWidth, cardHeight), 0.4f, newDurr);
            }

            // Cards uncovered by this play come from the PlayAction and are turned face up in
            // refreshCards.
            refreshCards(moveList.getFlippedCards());
        }
    }

    /**
     * Recomputes which card actors accept taps. Only face-up tableau cards and the last deck card
     * qualify. Actors are matched by suit and rank, not by identity. Draggability changes only on
     * non-rotated cards.
     */
    private void refreshCards(ArrayList<Card> flippedCards) {
        visibleCards.clear();

        for (int i = 0; i < model.tableau.size(); i++) {
            Card pile = model.tableau.get(i);

            // Null or empty tableau entries are cleared piles and never qualify.
            if ((pile == null || pile.isEmpty())) {
                continue;
            }

            if (!pile.rotated) {
                visibleCards.add(pile);
            }
        }

        // Only the top of the deck, its last element, can be tapped to draw.
        if (model.deck.size() > 0) {
            visibleCards.add(model.deck.peekLast());
        }

        // Every child is scanned, including the waste placeholder Image, which the instanceof
        // check skips.
        Array<Actor> cards = table.getChildren();

        if (cards != null) {
            for (Actor actor : cards) {
                if (!(actor instanceof DraggableCard)) {
                    continue;
                }

                DraggableCard card = (DraggableCard) actor;
                boolean look = false;

                for (Card visible : visibleCards) {
                    if (visible.sameSuitAndRank(card.tileState)) {
                        look = true;
                        break;
                    }
                }

                // A flipped card is only ever turned face up here, never face down.
                if (flippedCards != null) {
                    for (Card flipped : flippedCards) {
                        if (flipped.sameSuitAndRank(card.tileState)) {
                            card.setFaceDown(false);
                            break;
                        }
                    }
                }

                // Any actor not matched, such as a covered tableau card or a waste card, ends up
                // with taps disabled.
                card.setTapEnabled(look);

                if (!card.tileState.rotated) {
                    card.setDraggable(look);
                }
            }
        }
    }

    /**
     * Ignored once the deal is finished. Phase 1 stops running animations. Phase 3 plays
     * the card if it was dropped inside dropArea and is legal there; otherwise the card goes back
     * home.
     */
    @Override
    public void onDrag(DraggableCard card, float x, float y, int phase) {
        if (model.isFinished()) {
            return;
        }

        if (phase == 1) {
            // Stops any running moveTo, so a card still flying to its place can be picked up
            // mid-animation.
            card.clearActions();
            return;
        } else if (phase == 3) {
            // The drop must land inside dropArea and also be legal in the model. Failing either
            // sends the card home.
            boolean isEligible = dropArea.contains(x, y) && model.canPlayOnWaste(card.tileState);

            if (isEligible) {
                moveToFoundation(card, false);
            } else {
                // Home may already have been moved by setHome, so a card that was once played
                // returns to its waste spot.
                card.moveHome(0.2f, Interpolation.sine);
            }
        }
    }

    /**
     * Phase 1 reports whether input is still accepted. In phase 3, a rotated (deck) card is drawn
     * to the waste; any other card is auto-played. Any other phase returns false.
     */
    @Override
    public boolean onTap(DraggableCard card, float x, float y, int phase) {
        if (phase == 1) {
            // Once the deal is finished, phase 1 returns false and input is refused.
            return !model.isFinished();
        } else if (phase == 3) {
            if (card.tileState.rotated) {
                // Draw action; the -1 position is unused for draws.
                TriPeaksGame.PlayAction moveList = new TriPeaksGame.PlayAction(true, -1);

                // Add move to the list
                if (model.addMove(moveList)) {
                    float count = model.waste.size() - 1;
                    float newX = drawsX + (count * cardSpacing);
                    float newY = drawsY + (count * cardSpacing);

                    card.setFaceDown(false);
                    // The DRAWS_ prefix matches the names getTable gives waste actors, so a drawn
                    // card is named like one laid out later.
                    card.setName("DRAWS_" + card.tileState.toString());
                    card.addAction(Actions.moveTo(newX, newY, 0.5f, Interpolation.sine));
                    // Same point as newX, newY.
                    card.setHome(drawsX + (count * cardSpacing), drawsY + (cardSpacing * count));
                    host.getGame().playSound(1);

                    if (model.isFinished()) {
                        host.handleGameOver();
                    }

                    // null is passed because a draw uncovers no tableau cards.
                    refreshCards(null);
                }
            } else {
                autoMove(card);
            }

            // Phase 3 returns true even when addMove rejects the draw or autoMove shakes the card.
            return true;
        }

        return false;
    }

    @Override
    public GameContext getGame() {
        return host.getGame();
    }

    @Override
    public GameSession getRules() {
        return model;
    }

    /**
     * Allowed only when both deck types share the same highest rank.
     */
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // Example: two deck types with the same highest rank pass; any other pair returns false.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    @Override
    public int getCounterLayout() {
        return GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public boolean hasUndo() {
        return true;
    }

    /**
     * Builds a new Table on every call and recomputes slots, deck and waste positions and
     * dropArea. It relies on the sizes set in layoutStage; before that call they are all 0.
     */
    @Override
    public Table getTable() {
        // Replaces the previous table. refreshCards then sees only this table's children.
        table = new Table();

        // Layout constants
        int gradRatio = stageWidth > stageHeight ? 1 : 2;
        float vRatio = gradRatio == 1 ? 0.1f : 0.2f;

        // Padding values
        float paddingTop = (stageHeight - (cardHeight * (scale * 4.2f + 1f))) * vRatio;
        float flexibleSpace = (stageWidth - (cardWidth * 10f));
        float paddingMid = flexibleSpace * 0.2f;
        // Ten card widths plus nine gaps fill the width, leaving 20% of the spare space on each
        // side. With stageWidth 1200 and cardWidth 100, the spare space is 200, paddingMid is 40
        // and cardpadding is (200 - 40 - 40) / 9, about 13.3.
        float cardpadding = (flexibleSpace - paddingMid - (0.2f * flexibleSpace)) / 9f;

        float slotStartX = paddingMid;

        // Offset by left padding
        slotStartX += topInset;

        // Let's calculate the slot tuple
        slots = new Rectangle[model.tableau.size()];

        for (int i = 0; i < model.tableau.size(); i++) {
            // Fetch the respective slot
            TriPeaksGame.Slot slot = model.getSlot(i + 1);

            if (slot != null) {
                // slot.x counts whole card-plus-gap steps. slot.y steps down from the top in units
                // of scale card heights. With the numbers above and slot.y 2, y = 800 - (36.6 +
                // 140 + 140) = 483.4.
                float currentX = slotStartX + (slot.x * (cardWidth + cardpadding));
                float currentY = (stageHeight - (paddingTop + cardHeight + (cardHeight * slot.y * scale)));

                // Slot positions
                slots[i] = new Rectangle(currentX, currentY, cardWidth, cardHeight);
            }
        }

        // Intro animations run only when model.state equals 10.
        boolean animIntro = model.state == 10;
        // Half the stage width is the horizontal centre used for the intro start and the deck.
        float displayWidth = stageWidth / 2f;

        // Display cards inside the slot
        float startX = (displayWidth - (cardWidth / 2f)), startY = 0f - (cardHeight * 1.5f);

        for (int i = 0; i < model.tableau.size(); i++) {
            // Fetch card from this location if any
            if (model.tableau == null || model.tableau.size() <= i) {
                continue;
            }

            Card card = model.tableau.get(i);

            // Skip while no card is found
            if (card == null || card.isEmpty()) {
                continue;
            }

            // Add the card to table
            DraggableCard child = new DraggableCard(this, card, slots[i].x, slots[i].y, cardWidth, cardHeight, "CARDPOS_" + (i + 1));

            if (animIntro) {
                // Tableau cards fly in 0.02s apart, so card 20 starts at 0.4s.
                float delay = i * 0.02f;
                float posX = child.getX(), posY = child.getY();

                // Start off screen
                child.setPosition(startX, startY);

                // Animate over
                child.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(posX, posY, 1f, Interpolation.sine)));

                // Trigger a card effect after every fifth card
                if (i % 5 == 0) {
                    // Cards 0, 5, 10 and so on each get an effect 0.4s after their start.
                    child.setPendingEffect(1, delay + 0.4f);
                }
            }

            // Add card to the table
            table.addActor(child);
        }

        // Position for the deck
        float startDeckX = displayWidth - (cardWidth * 1.5f) - (cardpadding * 2f), startDeckY = slots[slots.length - 1].y - ((gradRatio == 1 ? 1.2f : 1.85f) * cardHeight);
        // The deck sits left of centre and below the last slot: 1.2 card heights below it in
        // landscape, 1.85 in portrait. The last entry of slots must exist and be set.
        deckX = startDeckX;
        deckY = startDeckY;
        // The waste starts 1.25 card widths plus two gaps to the right of the deck.
        float posDrawX = drawsX = startDeckX + (cardWidth * 1.25f) + (cardpadding * 2), posDrawY = drawsY = startDeckY;

        float horizontal = cardWidth * 0.66f;
        float vertical = cardHeight * 0.5f;

        // The drop target reaches 0.66 card widths beyond each side and half a card height above
        // and below. With a 100×140 card it is 232×280.
        dropArea = new Rectangle(posDrawX - horizontal, posDrawY - vertical, cardWidth + (horizontal * 2), cardHeight + (vertical * 2));

        // Deck cards stack up and to the right by cardSpacing each, in list order, so the last
        // card drawn is the top.
        for (int i = 0; i < model.deck.size(); i++) {
            Card card = model.deck.get(i);
            DraggableCard child = new DraggableCard(this, card, (deckX + (cardSpacing * i)), (deckY + (cardSpacing * i)), cardWidth, cardHeight, "DECK_" + card.toString());

            if (animIntro) {
                float posX = child.getX(), posY = child.getY();

                // Start off screen to the left
                child.setPosition(-cardWidth * 1.25f, deckY);

                // Animate over
                child.addAction(Actions.sequence(Actions.delay(1.28f), Actions.moveTo(posX, posY, 1f, Interpolation.sine)));
            }

            table.addActor(child);
        }

        // Add the waste place holder
        TextureRegion img = host.getGame().getAssets().getFontRegionFor(model.deckType, -2);
        Image child = new Image(img);

        child.setPosition(drawsX, drawsY);
        // During the intro, the placeholder starts at zero size and grows to card size at 2.03s.
        child.setSize(animIntro ? 0 : cardWidth, animIntro ? 0 : cardHeight);

        if (animIntro) {
            child.addAction(Actions.sequence(Actions.delay(2.03f), Actions.sizeTo(cardWidth, cardHeight, 0.16f, Interpolation.sine)));
        }

        table.addActor(child);

        // Add draws
        for (int i = 0; i < model.waste.size(); i++) {
            Card card = model.waste.get(i);
            DraggableCard child2 = new DraggableCard(this, card, drawsX + (i * cardSpacing), drawsY + (i * cardSpacing), cardWidth, cardHeight, "DRAWS_" + card.toString());

            if (animIntro) {
                // During the intro, each waste card first travels to a spot one step past the deck
                // top, then moves on to its waste position.
                float count = model.deck.size() + 1;

                // Marking the card rotated keeps refreshCards from changing its draggable flag.
                child2.tileState.rotated = true;

                final float posX = child2.getX(), posY = child2.getY();
                // One cardSpacing step beyond the last deck card, so the card appears to come off
                // the top of the deck.
                float pDeckX = deckX + (count * cardSpacing), pDeckY = deckY + (count * cardSpacing);

                child2.setPosition(-cardWidth * 1.25f, deckY);

                // Animate the draw over the deck
                child2.addAction(Actions.sequence(
                        Actions.delay(1.28f),
                        Actions.moveTo(pDeckX, pDeckY, 1f, Interpolation.sine),
                        Actions.run(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Turns the card face up between the move onto the deck
                                        // and the move to its waste spot.
                                        child2.setFaceDown(false);
                                    }
                                }),
                        Actions.moveTo(posX, posY, 0.5f, Interpolation.sine)
                ));

                // The flip starts at 2.408s, shortly after the card reaches the deck at 2.28s (a
                // 1.28s delay plus a 1s move).
                child2.startFlip(false, 2.408f);
            }

            table.addActor(child2);
        }

        // Sets tap and drag state for the fresh layout; nothing is turned face up.
        refreshCards(null);
        return table;
    }

    /**
     * Must run before getTable. The aspect ratio stays 0 when either dimension is 0. Landscape
     * stages wider than 1.75:1 use the 12.5 layout.
     */
    @Override
    public void layoutStage(Stage stage) {
        // The stage passed in replaces the one from the constructor for later use.
        stageWidth = GameScreen.getPlayWidth(this.stage = stage);
        stageHeight = GameScreen.getPlayHeight(stage);

        topInset = GameScreen.getHalfMargin();

        float aspectRatio = 0f;

        // Guards the division; with a zero dimension the ratio stays 0 and the 11 layout is used
        // when width exceeds height.
        if (stageWidth > 0f && stageHeight > 0f) {
            aspectRatio = stageWidth / stageHeight;
        }

        TileLayout layout = null;

        if (stageWidth > stageHeight) {
            // Example: 1920×1080 has a ratio of about 1.78 and takes 12.5; 1600×1000 has 1.6 and
            // takes 11.
            layout = new TileLayout(stage, aspectRatio > 1.75f ? 12.5f : 11f, 1f, 4.5f);
        } else {
            // Portrait and square stages share one layout.
            layout = new TileLayout(stage, 10f, 1f, 5f);
        }

        // getTable derives all of its padding and positions from these three values.
        this.cardWidth = layout.width;
        this.cardHeight = layout.height;
        this.scale = layout.ratio;
        // Stacked deck and waste cards are offset by 0.4% of the card width per card.
        this.cardSpacing = cardWidth * 0.004f;
    }

    @Override
    public Table getBottomTable() {
        // A new empty table is returned on each call; this mode shows nothing below the play area.
        return new Table();
    }
}
