/*
 * Lays out and drives a single-player card board: a grid of up to 20 stack slots, a deck column
 * beside it, and two pairs of highlight borders that mark selected stacks. layoutStage must run
 * first, because it sizes the cards from the play area. getTable then builds the slots, the stack
 * cards, the deck cards and the highlights, and it replaces the table every time it is called.
 * Taps arrive through onTap. A rotated deck card asks the model to add a stack, and a stack card
 * goes to toggleSelection. refreshHighlights then asks the model whether the two chosen stacks can
 * merge, applies the move and animates the stacks that shifted. Stack actors are looked up by
 * name, CARD_ plus the card text, and deck actors by DECK_ plus the card text, so those names must
 * stay unique on the table.
 */
package app.solitaire.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

/**
 * The size fields are written by layoutStage and read by getTable, and the actor fields are
 * written by getTable and read by the tap handlers, so a layout pass must come before any input.
 */
public class ReturnHomeScreen extends GameMode {
    // orientation variables (1 = landscape, 2 = portrait)
    private int orientation;
    /**
     * The grid is 7 by 3 in landscape and 4 by 5 in portrait, as set in layoutStage.
     */
    private int columns;
    private int rows;
    /**
     * offsetX and offsetY are half of the extra width and height that a scaled border has over a
     * card. They are subtracted when a border is placed so that it is centred on its slot.
     */
    private float offsetX, offsetY;
    private float screenWidth = 0f, screenHeight = 0f, topMargin = 0f;
    /**
     * step is the per-card offset unit inside a stack, derived from the card width.
     */
    private float cardWidth = 0, cardHeight = 0, step;
    /**
     * Cells are numbered row by row from the top row. Stack i always uses slots[i] as the corner
     * of its first card, and the array is rebuilt on every getTable call.
     */
    private Rectangle[] slots;
    // shared by the slot outlines; replaced when the table is rebuilt
    private Texture slotTexture;
    // table
    private Table table;
    // the model that holds the current game information
    private ReturnHomeModel model;
    private GameScreen game;
    private Stage stage;

    /**
     * Only the model is created here. The highlights and slots do not exist until getTable runs,
     * so no selection method may be called before that.
     */
    public ReturnHomeScreen(GameScreen screen, Stage stage) {
        this.game = screen;
        this.stage = stage;
        model = new ReturnHomeModel();
    }

    /**
     * returns whether both deck types have the same maximum rank
     */
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    // card selection
    private int firstSelected = -1, secondSelected = -1;
    /**
     * Index 0 borders the first selection and index 1 the second. Both arrays are filled by
     * getTable.
     */
    private Image[] greenHighlights = new Image[2];
    private Image[] redHighlights = new Image[2];

    /**
     * Because both indices are -1, the redraw hides every border and attempts no merge. It relies
     * on the highlights built in getTable.
     */
    private void resetSelection() {
        firstSelected = -1;
        secondSelected = -1;
        refreshHighlights();
    }

    /**
     * Holds up to two selected stack indices. Tapping the current second selection clears it. A
     * tap on a third card drops the first selection, moves the old second into first place, and
     * selects the new card as second.
     */
    private void toggleSelection(int cardIndex) {
        // With first 2 and second 5: tapping 5 leaves only 2, tapping 2 leaves only 5 as first,
        // and tapping 7 gives first 5 and second 7.
        if (secondSelected == cardIndex) {
            secondSelected = -1;
        } else if (firstSelected == cardIndex) {
            firstSelected = secondSelected;
            secondSelected = -1;
        } else {
            if (firstSelected == -1) {
                firstSelected = cardIndex;
            } else if (secondSelected == -1) {
                secondSelected = cardIndex;
            } else {
                firstSelected = secondSelected;
                secondSelected = cardIndex;
            }
        }
        refreshHighlights();
    }

    /**
     * All four borders are hidden and their actions and colours reset before the current selection
     * is shown again.
     */
    private void refreshHighlights() {
        // clearActions stops a fade still running from an earlier merge, and the white colour
        // restores the full alpha that the fade removed, so a reused border shows fully opaque.
        greenHighlights[0].setVisible(false);
        greenHighlights[0].clearActions();
        greenHighlights[0].setColor(Color.WHITE);
        greenHighlights[1].setVisible(false);
        greenHighlights[1].clearActions();
        greenHighlights[1].setColor(Color.WHITE);

        redHighlights[0].setVisible(false);
        redHighlights[0].clearActions();
        redHighlights[0].setColor(Color.WHITE);
        redHighlights[1].setVisible(false);
        redHighlights[1].clearActions();
        redHighlights[1].setColor(Color.WHITE);
        Image[] selected;
        // A mergeable pair shows the green borders, which fade out over 0.6 s. Any other selection
        // shows the red borders.
        boolean mergeable = model.canMerge(firstSelected, secondSelected);
        if (mergeable) {
            selected = greenHighlights;
        } else {
            selected = redHighlights;
        }
        if (firstSelected >= 0) {
            Rectangle firstRect = slots[firstSelected];
            if (firstRect == null) {
                // If the slot is missing, the method returns before the merge attempt below.
                return;
            }
            selected[0].setPosition(firstRect.x - offsetX, firstRect.y - offsetY); // place selected[0] highlight around the card's slot
            selected[0].setVisible(true);
            // The border gets z-index 90, just below 100, where the stack cards' z-indices start.
            selected[0].setZIndex(100 - 10);
            if (mergeable){
                selected[0].addAction(Actions.fadeOut(.6f));
            }
        }
        if (secondSelected >= 0) {
            Rectangle secondRect = slots[secondSelected];
            if (secondRect == null) {
                return;
            }
            selected[1].setPosition(secondRect.x - offsetX, secondRect.y - offsetY); // place selected[1] highlight around the card's slot
            selected[1].setVisible(true);
            selected[1].setZIndex(100 - 10);
            if (mergeable) {
                selected[1].addAction(Actions.fadeOut(.6f));
            }
        }
        // a mergeable pair is selected: try the move, then clear the selection
        if (firstSelected >= 0 && firstSelected >= 0 && mergeable) {
            // addMove reports whether the model accepted the merge. On false, no particles,
            // re-layout or game-over check happen.
            if (model.addMove(new ReturnHomeModel.Move(firstSelected, secondSelected))) {
                // Particles over both merged slots appear only when the showLabels setting is on.
                if (getGame().getSettings().showLabels){
                    if (firstSelected >= 0) {
                        Effects.spawnParticles(game.getContext(), game.getOverlay(), slots[firstSelected], .3f);
                    }
                    if (secondSelected >= 0) {
                        Effects.spawnParticles(game.getContext(), game.getOverlay(), slots[secondSelected], .3f);
                    }
                }
                // The lower of the two selected indices plus one. Selecting stacks 5 and 2 gives
                // 3, so the loop below re-lays out stacks 2 through the last one.
                int movedStackIndex = firstSelected < secondSelected ? firstSelected + 1 : secondSelected + 1;
                // re-lay out every stack from the merged one onward
                for (int i = movedStackIndex - 1; i < model.stacks.size() ; i++) {
                    CardList stack = model.stacks.get(i);
                    int stackSize = stack.size();
                    // Spacing is recomputed for each stack because a merge can push a stack into
                    // another size band. For example, growing from 5 to 6 cards drops the spacing
                    // from 6 to 3.
                    float cardSpacing = cardSpacing(stackSize);
                    for (int j = 0; j < stackSize; j++) {
                        Card card = stack.get(j);
                        String key = "CARD_" + card.toString();
                        // A card without an actor under its CARD_ name is skipped and keeps its
                        // old position.
                        DraggableCard draggableCard = (DraggableCard) table.findActor(key);
                        if (draggableCard != null) {
                            // only the last card in the stack can be moved
                            draggableCard.setTapEnabled(j == stack.size()-1);
                            // Each stack gets its own band of 100 z-indices, with higher cards
                            // above lower ones. This holds only while a stack has fewer than 100
                            // cards.
                            draggableCard.setZIndex(100 * (i + 1) + j);
                            // Each card in a stack starts 30 ms after the one below it, and each
                            // later stack starts 90 ms after the previous one. The first re-laid
                            // stack has no stack delay. For i = movedStackIndex and j = 2 the
                            // delay is 0.06 + 0.09 = 0.15 s.
                            float delay = (j * 0.030f) + (0.089999996f * (i - movedStackIndex +1));
                            // Cards climb diagonally up and to the right from the slot corner.
                            // Card 3 of a 4-card stack, with step 0.5 and spacing 6, sits 9 units
                            // right and 9 units up.
                            float x = slots[i].x + j * step * cardSpacing;
                            float y = slots[i].y + j * step * cardSpacing;
                            draggableCard.addAction(Actions.sequence(
                                    Actions.delay(delay),
                                    Actions.moveTo(x, y, 0.6f, Interpolation.sine)
                            ));
                            // The home is recorded at the final position, not at the position the
                            // card is animating from.
                            draggableCard.setHome(x, y);
                            if (j % 5 == 0) {
                                // Every fifth card (j = 0, 5, 10, and so on) gets a pending effect
                                // 0.24 s after its move begins.
                                draggableCard.setPendingEffect(1, delay + 0.24000001f);
                            }
                        }
                    }
                }
                // The game-over check runs only after an accepted merge.
                if (model.isFinished()) {
                    game.handleGameOver();
                }

            }
            // The selection is cleared whether or not the move was accepted.
            firstSelected = -1;
            secondSelected = -1;
        }
    }

    @Override
    public void onDrag(DraggableCard card, float x, float y, int phase) {

    }

    /**
     * @param card The card that was clicked
     * @param x the touch up x position
     * @param y the touch up y position
     * @param phase the tap phase: 1 down, 2 drag inside, 3 release
     * @return false when the card should not react to the touch
     */
    @Override
    public boolean onTap(DraggableCard card, float x, float y, int phase) {
        // Phase 1 is refused once the board is finished or while the card is still running an
        // action.
        if (phase == 1) {
            if (model.isFinished()) {
                return false;
            }
            if (card.hasActions()) {
                return false;
            }
            return true;
        } else if (phase == 3) {
            // A rotated card is handled as the deck card. If a stack can be added, it is dealt
            // face up into the slot of the new last stack.
            Card tileState = card.tileState;
            // A rotated card is treated as a deck card, and any other card as a stack card.
            if (tileState.rotated) {
                if (model.canAddStack(true)) {
                    // add a new stack to the board
                    if (model.addMove(new ReturnHomeModel.Move(true))) {
                        // This is read after addMove, so the index points at the stack just added.
                        // It assumes that stack has one of the 20 slots.
                        Rectangle firstRect = slots[model.stacks.size()-1];
                        card.setFaceDown(false);
                        // The card is renamed from its DECK_ key to a CARD_ key so that later
                        // re-layouts, which look up stack cards by the CARD_ key, can find it.
                        card.setName("CARD_" + card.tileState.toString());
                        // A new stack holds one card at row 0, and that card sits exactly on the
                        // slot corner with no offset.
                        card.addAction(Actions.moveTo(firstRect.x, firstRect.y, 0.5f, Interpolation.sine));
                        // Keeps the moving card above every stack band while it travels.
                        card.setZIndex(10000-1);
                        game.getContext().playSound(1);
                        if (model.isFinished()) {
                            game.handleGameOver();
                        } else if (model.deck.size() > 0) {
                            // The new last deck card is the only one made tappable, which matches
                            // the rule used when the deck is laid out.
                            tileState = model.deck.peekLast();
                            if (tileState != null) {
                                card = (DraggableCard) table.findActor("DECK_" + tileState.toString());
                                if (card != null){
                                    // enable card to be selected
                                    card.setTapEnabled(true);
                                }
                            }
                        }
                        // Any half-made selection is dropped after a deal.
                        resetSelection();
                    }
                }
            } else {
                // if card clicked is from the table, not the deck
                toggleSelection(model.indexOfStack(tileState));
            }
            // Phase 3 always returns true, even when no stack could be added.
            return true;
        }
        // Other phases, such as 2, are accepted without any action.
        return true;
    }

    @Override
    public GameContext getGame(){
        return game.getContext();
    }

    @Override
    public GameSession getRules(){
        // The model also serves as the session rules object.
        return model;
    }

    @Override
    public Table getTable() {
        // A new table is built on every call. The field is updated so that later findActor lookups
        // search the current table.
        table = new Table();
        int cols = columns, rws = rows;
        float gapX;
        // 10% of the free height goes above the top row, 50% goes below the last row, and the rest
        // is split into rws - 1 gaps. With height 1000, cardHeight 200 and 3 rows, spaceY is 400,
        // gapY is 80 and offY is 960, so the rows sit at y 760, 480 and 200.
        float spaceY = screenHeight - (cardHeight * rws);
        float gapY = (spaceY - (spaceY * 0.10f) - (spaceY * 0.5f)) / (rws - 1);
        float offY = screenHeight - (spaceY*0.10f);

        float spaceX = screenWidth - (cardWidth * cols);
        // The left margin is 10% of the free width plus topMargin. The right side keeps 60% of the
        // free width in landscape and 65% in portrait for the deck column.
        if (orientation == 1) {
            gapX = (spaceX - (spaceX * 0.10f) - (0.6f * spaceX)) / (cols - 1);
        } else {
            gapX = (spaceX - (spaceX * 0.10f) - (0.65f * spaceX)) / (cols - 1);
        }
        float offX = (spaceX * 0.10f) + topMargin;
        int slot = 0;
        // There are at most 20 slots. The landscape grid has 7 x 3 = 21 cells, so the 21st is
        // skipped, and any stack at index 20 or beyond has no slot.
        slots = new Rectangle[20];
        Color color = new Color(0x80808020);
        // A 1x1 pixmap is filled and turned into one texture that every slot outline stretches.
        // The previous texture is disposed before it is replaced, and the pixmap is disposed once
        // the texture exists.
        Pixmap slotImage = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        slotImage.setColor(color);
        slotImage.fill();
        if (slotTexture != null) slotTexture.dispose();
        slotTexture = new Texture(slotImage);
        slotImage.dispose();
        for (int i = 0; i < rows; i++) {
            // Rows are laid out from the top down: the bottom edge of row i is offY minus i+1 card
            // heights and i gaps.
            float y = offY - (cardHeight * (i+1)) - i * gapY;
            for (int j = 0; j < columns; j++) {
                // slot counts cells from 1, so cell 21 triggers the break. The break only leaves
                // the inner loop, but every later cell would also exceed 20.
                slot++;
                if (slot > 20) {
                    break;
                }
                float x = (cardWidth * j) + offX + j * gapX; // Calculate x position
                slots[slot-1] = new Rectangle(x, y, cardWidth, cardHeight);
                Image outline = new Image(slotTexture);
                outline.setPosition(x, y);
                outline.setSize(cardWidth, cardHeight);
                table.addActor(outline);
            }
        }


        // Dealt cards start centred horizontally and one and a half card heights below the bottom
        // edge.
        float startX = screenWidth/2f - cardWidth/2f;
        float startY = 0 - cardHeight * 1.5f;
        boolean animate = false;
        // Only in board state 10 do cards fly in from below the screen. Stacks are dealt 180 ms
        // apart and cards within a stack 30 ms apart, and the deck follows at a fixed 1.12 s.
        if (model.state == 10) {
            animate = true;
        }
        for (int i = 0; i < model.stacks.size(); i++) {
            CardList stack = model.stacks.get(i);
            int cardStackSize = stack.size();
            // card spacing is different based on size of stack. the larger the stack, the more compact the cards are layed out
            float cardSpacing = cardSpacing(cardStackSize);
            for (int j = 0; j < cardStackSize; j++) {
                // Each actor gets a new Card built from the model's card rather than the model
                // object itself.
                Card tileState = new Card(stack.get(j));
                String key = "CARD_" + tileState.toString();
                DraggableCard card = new DraggableCard(this, tileState, slots[i].x + j * step * cardSpacing, slots[i].y + j * step * cardSpacing, cardWidth, cardHeight, key);
                // only the last card in the stack can be moved
                card.setTapEnabled(j == stack.size()-1);
                card.setZIndex(100 * (i + 1) + j);
                if (animate) {
                    // Stack 2, card 3 waits 0.09 s plus about 0.36 s, roughly 0.45 s in total.
                    float delay = 0.03f * j + 0.17999999f * i;
                    // The target is read from the position the constructor set, before the card is
                    // moved to the start point.
                    float targetX = card.getX();
                    float targetY = card.getY();
                    card.setPosition(startX, startY);
                    card.addAction(Actions.sequence(
                            Actions.delay(delay),
                            Actions.moveTo(targetX, targetY, 1f, Interpolation.sine)
                    ));
                    // Every fifth card gets a pending effect 0.4 s after its flight begins.
                    if (j % 5 == 0) {
                        card.setPendingEffect(1, delay + 0.4f);
                    }
                }
                table.addActor(card);
            }
        }

        float baseY, deckX;
        if (orientation == 1) {
            // The deck sits to the right of the last column. In landscape it lines up with the
            // second row and in portrait with the third row, in both cases lowered by 20% of a
            // card height.
            deckX = slots[columns-1].x + (cardWidth) + (gapX * 1.5f);
            // slots[columns] is the first cell of the second row, and slots[2 * columns] is the
            // first cell of the third row. With 7 columns these are slot 7 and slot 14.
            baseY = slots[columns].y;
            baseY -= (cardHeight * .2f);
        } else {
            deckX = slots[columns-1].x + (cardWidth ) + (gapX);
            baseY = slots[2 * columns].y;
            baseY -= (cardHeight *.2f);
        }

        for (int dIndex = 0; dIndex < model.deck.size(); dIndex++ ) {
            Card tileState = new Card(model.deck.get(dIndex));
            // Each deck card sits one step up and to the right of the one before it, so the last
            // card, the only tappable one, is drawn at the outer corner.
            DraggableCard deckCardImage = new DraggableCard(this, tileState, deckX + dIndex * step , baseY + dIndex * step, cardWidth, cardHeight, "DECK_" + tileState.toString());
            // only the last queue card can be moved
            deckCardImage.setTapEnabled(dIndex == model.deck.size()-1);
            if (animate) {
                float targetX = deckCardImage.getX();
                float targetY = deckCardImage.getY();
                deckCardImage.setPosition(startX, startY);
                deckCardImage.addAction(Actions.sequence(
                        Actions.delay(1.12f),
                        Actions.moveTo(targetX, targetY, 1f, Interpolation.sine)
                ));
            }
            table.addActor(deckCardImage);
        }

        for (int j = 0; j < 2; j++) {
            Image[] selected;
            if (j == 0) {
                selected = greenHighlights;
            } else {
                selected = redHighlights;
            }
            for (int i = 0; i < selected.length; i++) {
                // Pass j = 0 fills the green pair from the cardborderg region, and pass j = 1
                // fills the red pair from cardborderr.
                selected[i] = new Image(game.getContext().getAssets().uiAtlas.findRegion(j == 0 ? "cardborderg" : "cardborderr"));
                selected[i].setSize(cardWidth, cardHeight);
                selected[i].setPosition(0, 0);
                selected[i].setScale(1.2f);
                selected[i].setVisible(false);
                // Borders take no touches, so taps reach the cards beneath them.
                selected[i].setTouchable(Touchable.disabled);
                table.addActor(selected[i]);
            }
        }
        // The highlights are drawn at 1.2 times the card size, so they are shifted by half the
        // excess to centre them on a slot. A card width of 100 gives a width of 120 and an offsetX
        // of 10.
        offsetX = ((greenHighlights[0].getWidth() * greenHighlights[0].getScaleX()) - cardWidth) / 2f;
        offsetY = ((greenHighlights[0].getHeight() * greenHighlights[0].getScaleY()) - cardHeight) / 2f;

        // This must run after the highlights exist, because refreshHighlights dereferences all
        // four of them.
        resetSelection();
        return table;
    }

    @Override
    public Table getBottomTable() {
        return new Table();
    }

    @Override
    public int getCounterLayout() {
        return GameScreen.LAYOUT_LONG;
    }

    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;
        // The play area size and margin drive every later size. Because it is re-read here, a
        // resize needs layoutStage and then getTable again.
        screenWidth = GameScreen.getPlayWidth(stage);
        screenHeight = GameScreen.getPlayHeight(stage);
        topMargin = GameScreen.getHalfMargin();
        // A square play area counts as portrait (orientation 2).
        orientation = screenWidth > screenHeight ? 1 : 2;
        columns = orientation == 1 ? 7 : 4;
        rows = orientation == 1 ? 3 : 5;

        if (orientation == 1) {
            // The extra column leaves room for the deck next to the grid.
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, (columns + 1) * 1.2f, (rows) * 1.2f);
        } else {
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, (columns + 1) * 1.2f, (rows) * 1.2f);
        }
        // The height follows from the width through DeckUtils.ratio.
        cardHeight = cardWidth / DeckUtils.ratio;

        // Step is the unit of offset between stacked cards. A card width of 200 gives a step of
        // 0.5.
        float scale = cardWidth / 400f;
        step = scale;
    }

    /**
     * This is a multiplier on step. Stacks of 1 to 5 cards get 6, 6 to 10 get 3, 11 to 20 get 1.5,
     * and larger stacks get 1. With a step of 0.5, an 8-card stack offsets each card by 1.5 px in
     * x and y.
     */
    private float cardSpacing(int stackSize) {
        return stackSize <= 5 ? 6.00f :
                stackSize <= 10 ? 3.00f :
                        stackSize <= 20 ? 1.50f :
                                1.00f;
    }

    @Override
    public boolean hasUndo() {
        return true;
    }

}
