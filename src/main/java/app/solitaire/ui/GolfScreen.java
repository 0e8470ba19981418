/*
 * Presents a layout of card columns, a deck and a discard pile, with HoleState holding the rules
 * and the card lists. layoutStage must run first, because it sets the stage and card sizes that
 * getTable reads to place the column, deck and discard actors and the enlarged drop zone around
 * the pile. Taps and drops end in moveToFoundation, which asks the model to accept the play,
 * slides the card onto the pile and makes that spot its new home. A tap on a rotated card draws
 * from the deck instead. After each change, refreshCards enables tap and drag only for actors
 * whose rank and suit match the top card of a column or of the deck.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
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

public class GolfScreen extends GameMode {

    private GameScreen game;
    private Stage stage;
    /**
     * Passed to HoleState when the model is created.
     */
    public final int index;
    private HoleState model;

    private Table table;
    private float stageWidth = 0;
    private float stageHeight = 0;

    private float topBarHeight = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;
    private float spacing = 0;
    /**
     * Offset, both right and up, between stacked deck and discard cards. It is set by layoutStage.
     */
    private float stepX;
    /**
     * Top row of the columns, computed in getTable.
     */
    private float rowY;
    /**
     * Corner of the first deck card. drawY is set equal to deckY.
     */
    private float deckX;
    private float deckY;
    /**
     * Corner of the first discard card.
     */
    private float pileX;
    private float drawY;
    /**
     * Drop zone around the pile that onDrag tests. getTable replaces it.
     */
    private Rectangle hitArea = new Rectangle();
    /**
     * Scratch list that refreshCards refills with the current top cards.
     */
    private ArrayList<Card> visibleCards = new ArrayList<>();

    /**
     * Only the model is built here. layoutStage and getTable must run before any input arrives.
     */
    public GolfScreen(GameScreen game, Stage stage, int index) {
        this.game = game;
        this.stage = stage;
        this.index = index;
        model = new HoleState(index);
    }

    /**
     * Unplayable cards shake instead of moving, so the tap still gets visible feedback.
     */
    private void handleTap(DraggableCard actor) {
        if (actor == null)
            return;
        if (model.isPlayable(actor.tileState))
            moveToFoundation(actor, true);
        else
            actor.shake();
    }

    /**
     * animate is true for taps and false for drops, and it chooses both the sound and the slide
     * length.
     */
    private void moveToFoundation(DraggableCard actor, boolean animate) {
        // Index of the column holding this card. A result of -1 means no column holds it, and
        // nothing happens.
        int index = model.findColumn(actor.tileState);
        if (index < 0)
            return;
        // false marks a column play, unlike the deck draw that onTap builds with true and -1.
        HoleState.Move move = new HoleState.Move(false, index);
        // If the model refuses the move, nothing is animated and the board stays as it was.
        if (!model.addMove(move))
            return;

        if (animate)
            game.getContext().playSound(1);

        // The move is already applied, so the last discard index is this card's slot.
        int target = model.discard.size() - 1;
        // Each discard card sits stepX further right and up. With cardWidth 100, stepX is 0.4, so
        // slot 9 is offset 3.6.
        float x = pileX + stepX * target;
        float y = drawY + stepX * target;
        // A tap animates for 0.3 s. A drop onto the pile only settles, so it takes 0.1 s.
        float duration = 1f * (animate ? 0.3f : 0.1f);
        actor.addAction(Actions.moveTo(x, y, duration, Interpolation.sine));
        // The new home makes a later moveHome return the card to the pile, not to its column.
        actor.setHome(x, y);

        // Game over is reported before the particles and refreshCards, which still run afterwards.
        if (model.isFinished())
            game.handleGameOver();

        // The particle delay equals the slide duration, so the particles start as the card lands.
        if (getGame().getSettings().showLabels)
            Effects.spawnParticlesDelayed(game.getContext(), game.getOverlay(), new Rectangle(x, y, cardWidth, cardHeight), 0.4f, duration);

        refreshCards();
    }

    /**
     * Must run after getTable and after every model change, since nothing else updates the tap and
     * drag flags.
     */
    private void refreshCards() {
        // Playable means the top card of a column or of the deck. Actors are matched by rank and
        // suit, not by identity.
        visibleCards.clear();
        for(CardList list : model.columns) {
            if(list.size() > 0)
                visibleCards.add(list.peekLast());
        }
        if(model.deck.size() > 0)
            visibleCards.add(model.deck.peekLast());
        Array<Actor> actors = table.getChildren();
        if(actors == null) return;

        for(Actor actor : actors) {
            // Skips non-card children, such as the pile back image.
            if(!(actor instanceof DraggableCard))
                continue;
            DraggableCard card = (DraggableCard) actor;
            boolean playable = false;
            for(Card check : visibleCards) {
                if(check.rank == card.tileState.rank && check.suit == card.tileState.suit) {
                    playable = true;
                    break;
                }
            }
            card.setTapEnabled(playable);
            // Tap is always updated, but dragging is only changed for cards that are not rotated.
            if(!card.tileState.rotated) {
                card.setDraggable(playable);
            }
        }
    }

    /**
     * Phase 1 stops any running animation so the drag starts from where the card is. Phase 3 is
     * the drop, and other phases are ignored.
     */
    @Override
    public void onDrag(DraggableCard actor, float x, float y, int phase) {
        if (model.isFinished())
            return;
        if (phase == 1)
            actor.clearActions();
        else if (phase == 3) {
            // A card dropped in the enlarged area around the pile, and playable, is played without
            // the slow animation. Any other drop springs home.
            boolean tap = hitArea.contains(x, y) && model.isPlayable(actor.tileState);
            if (tap)
                moveToFoundation(actor, false);
            else
                actor.moveHome(0.2f, Interpolation.sine);
        }
    }

    /**
     * Returns false for any phase other than 1 and 3.
     */
    @Override
    public boolean onTap(DraggableCard actor, float x, float y, int phase) {
        // Touches are only accepted while the game is still running.
        if (phase == 1)
            return !model.isFinished();
        if (phase == 3) {
            // Non-rotated cards are treated as column cards and go through handleTap. A rotated
            // card is treated as a deck draw.
            if(!actor.tileState.rotated) {
                handleTap(actor);
            }
            else if(model.addMove(new HoleState.Move(true, -1))) {
                // The drawn card is now the last discard, so target is its slot.
                int target = model.discard.size() - 1;
                actor.setFaceDown(false);
                // The DRAWS_ prefix matches the ids that getTable gives discard actors.
                actor.setName("DRAWS_" + actor.tileState.toString());
                // A draw slides for 0.5 s, longer than the 0.3 s of a tapped play.
                actor.addAction(Actions.moveTo(pileX + target * stepX, drawY + target * stepX, 0.5f, Interpolation.sine));
                // Home moves to the pile, so a failed drag later returns the card there.
                actor.setHome(pileX + target * stepX, drawY + target * stepX);
                game.getContext().playSound(1);
                if (model.isFinished())
                    game.handleGameOver();
                refreshCards();
            }
            // A phase 3 tap is always consumed, even when the draw is refused.
            return true;
        }
        return false;
    }

    @Override
    public GameContext getGame() {
        return game.getContext();
    }

    @Override
    public GameSession getRules() {
        return model;
    }

    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    /**
     * Rebuilds the table, the positions and the drop zone from the sizes set by layoutStage.
     * Actors are named CARD_, DECK_ or DRAWS_ by the list their card lies in.
     */
    @Override
    public Table getTable() {
        table = new Table();

        // layout: 7 card widths across, columns placed below a top margin
        float extraRows = model.dealCount + 0.75f - 1f;
        // Measured in card heights. With dealCount 5 and spacing 0.3, this gives 4.75 × 0.3 + 1 =
        // 2.425.
        float contentHeight = spacing * extraRows + 1f;
        boolean landscape = stageWidth > stageHeight;
        // Top margin is a share of the leftover height: 5% in landscape, 15% in portrait.
        float topMargin = (stageHeight - contentHeight * cardHeight) * (landscape ? .05f : .15f);
        float numColumns = 7f;

        // 20% of the spare width goes to each side and 60% to six gaps. With width 1000 and cards
        // 100, slack is 300, the sides get 60 each and each gap is 30.
        float slack = stageWidth - (numColumns * cardWidth);
        float leftSpacing = slack * 0.2f;
        float rightSpacing = slack * 0.2f;
        float spacingX = (slack - leftSpacing - rightSpacing) / (numColumns - 1f);
        // startX adds topBarHeight, the half margin from layoutStage, to the left share.
        float startX = leftSpacing + topBarHeight;

        // In state 10 cards start off-screen and are dealt in by animation.
        boolean intro = model.state == 10;
        // The first row's bottom sits 1.06 card heights below the top margin in landscape, or 1.3
        // in portrait.
        rowY = stageHeight - topMargin - (landscape ? 1.06f : 1.3f) * cardHeight;
        float introX = stageWidth / 2 - cardWidth / 2;
        float introY = -cardHeight * 1.5f;
        float duration = 1f;
        float delayScale = 0.12f;
        float dealPitch = 0.02f;

        for(int col = 0; col < model.columns.length; col++) {
            // Each column moves right by one card width plus one gap. With width 100 and gap 30,
            // column 2 sits at startX + 260.
            float positionX = startX + cardWidth * col + spacingX * col;
            float stackY = rowY;
            CardList pile = model.columns[col];

            for(int i = 0; i < pile.size(); i++) {
                Card card = pile.get(i);
                String id = "CARD_" + card.toString();
                DraggableCard actor = new DraggableCard(this, card, positionX, stackY, cardWidth, cardHeight, id);
                if(intro) {
                    // Columns start 0.12 s apart and cards 0.06 s apart. Column 2, card 3 starts
                    // at 0.42 s.
                    float delay = col * delayScale + i * dealPitch * 3;
                    actor.setPosition(introX, introY);
                    actor.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(positionX, stackY, duration, Interpolation.sine)));
                    if(i % 5 == 0)
                        actor.setPendingEffect(1, delay + 0.4f);
                }
                table.addActor(actor);
                // Each card fans down by spacing times the card height.
                stackY -= cardHeight * spacing;
            }
        }

        // deck and hole
        float drawOffset = -cardWidth * 1.25f;
        // The deck sits 1.75 card widths left of centre and the pile is centred, which leaves a
        // gap of a quarter card between them.
        deckX = stageWidth / 2 - cardWidth * 1.75f;
        // The deck row sits below the fully fanned column height plus 0.95 card.
        deckY = rowY - spacing * cardHeight * extraRows - cardHeight * 0.95f;
        pileX = stageWidth / 2 - cardWidth * 0.5f;
        drawY = deckY;
        float safetyX = cardWidth * 0.66f;
        float safetyY = cardHeight * 0.5f;
        // The drop zone reaches 0.66 card widths and half a card height beyond the pile on each
        // side.
        hitArea = new Rectangle(pileX - safetyX, drawY - safetyY, cardWidth + safetyX * 2, cardHeight + safetyY * 2);

        // deck and discard slide in after the columns have been dealt
        float deckStartY = deckY;
        // Deck cards are stacked from index 0 upward, each stepX further right and up, so the last
        // card is on top and is the one refreshCards enables.
        for(int i = 0; i < model.deck.size(); i++) {
            Card card = model.deck.get(i);
            float positionY = deckY + stepX * i;
            String id = "DECK_" + card.toString();
            DraggableCard actor = new DraggableCard(this, card, deckX + stepX * i, positionY, cardWidth, cardHeight, id);
            if(intro) {
                float pauseX = actor.getX();
                float pauseY = actor.getY();
                actor.setPosition(drawOffset, deckStartY);
                // Deck cards wait 1.28 s, until the columns are nearly dealt, then slide in from
                // off the left edge.
                actor.addAction(Actions.sequence(Actions.delay(1.28f), Actions.moveTo(pauseX, pauseY, duration, Interpolation.sine)));
            }
            table.addActor(actor);
        }

        // The pile back is added before the discard actors, so it is drawn beneath them.
        TextureRegion back = game.getContext().getAssets().getFontRegionFor(model.deckType, -2);
        Image image = new Image(back);
        image.setPosition(pileX, drawY);
        // During the intro the pile back starts at zero size and grows in at 2.03 s.
        image.setSize(!intro ? this.cardWidth : 0, !intro ? cardHeight : 0);
        if(intro)
            image.addAction(Actions.sequence(Actions.delay(2.03f), Actions.sizeTo(cardWidth, cardHeight, 0.16f, Interpolation.sine)));
        table.addActor(image);

        for(int i = 0; i < model.discard.size(); i++) {
            Card card = model.discard.get(i);
            String id = "DRAWS_" + card.toString();
            DraggableCard actor = new DraggableCard(this, card, pileX + stepX * i, drawY + stepX * i, cardWidth, cardHeight, id);
            if (intro) {
                // Every discard card pauses at the same spot, deck size plus one slots along the
                // deck.
                int target = model.deck.size() + 1;
                float pauseX = actor.getX();
                float pauseY = actor.getY();
                // Discard cards first stop one slot past the deck top, as if drawn, and then move
                // to the pile.
                float stopX = deckX + stepX * target;
                float stopY = deckY + stepX * target;
                actor.tileState.rotated = true;
                actor.setPosition(drawOffset, deckStartY);
                actor.addAction(Actions.sequence(Actions.delay(1.28f),
                        Actions.moveTo(stopX, stopY, duration, Interpolation.sine),
                        Actions.run(new Runnable() { public void run() {
                            actor.setFaceDown(false);
                        }}), Actions.moveTo(pauseX, pauseY, 0.5f, Interpolation.sine)));
                // The flip is timed for 2.408 s, just after the 1.28 s wait and 1 s slide end at
                // 2.28 s.
                actor.startFlip(false, 2.408f);
            }
            table.addActor(actor);
        }

        // New actors need their tap and drag flags set from the current top cards.
        refreshCards();
        return table;
    }

    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;
        // These sizes feed getTable; until this runs they are all zero.
        stageWidth = GameScreen.getPlayWidth(stage);
        stageHeight = GameScreen.getPlayHeight(stage);
        topBarHeight = GameScreen.getHalfMargin();
        // Same row count as extraRows plus one in getTable, so layout and placement agree.
        float height = model.dealCount + 0.75f;
        // The ratio is 0 for an empty stage. All branches pass 7 columns, 1.2 and the row height,
        // so orientation and ratio don't change the arguments.
        float ratio = stageWidth > 0 && stageHeight > 0 ? stageWidth / stageHeight : 0f;
        TileLayout layout;
        if(stageWidth > stageHeight) {
            layout = ratio > 1.55f ? new TileLayout(stage, 7f, 1.2f, height) :
                    new TileLayout(stage, 7f, 1.2f, height);
        }
        else {
            layout = new TileLayout(stage, 7f, 1.2f, height);
        }
        this.cardWidth = layout.width;
        this.cardHeight = layout.height;
        this.spacing = layout.ratio;
        // The stacking offset is 0.4% of the card width.
        stepX = cardWidth * 0.004f;
    }

    @Override
    public Table getBottomTable() {
        // The bottom area is left empty.
        return new Table();
    }

    @Override
    public int getCounterLayout() {
        return GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public boolean hasUndo() {
        // Undo is always offered.
        return true;
    }
}
