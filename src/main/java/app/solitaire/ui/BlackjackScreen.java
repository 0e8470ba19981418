/*
 * Lays out and runs a scoring grid card game on a libGDX stage, with every legality and scoring
 * decision handed to the BlackjackGame rules object. layoutStage measures the play area and card
 * size, and getTable then builds the slot icons, score labels, placed cards, the fanned deck and
 * the drawn card from the rules state. A card reaches a slot either by a click on a slot icon
 * (onSlotClicked) or by a drag drop (onDrag phase 3). Both paths end in moveCardToSlot, which
 * commits the move, animates the card, updates the labels and calls refreshDeck to bring up the
 * next drawn card. Actor names carry each card's role ("DECK_", "CARD_", "CARDPOS_"), and lookups
 * find actors by those names in the current table. layoutStage must run before getTable, and
 * getTable before any click or drag, because the slots and the table are built there.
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

/**
 * Slot grid screen: 16 grid slots (a 4x5 grid without its corners) plus a 2x2 block of 4 extra
 * slots (16–19), with score labels for 4 rows and 5 columns, a fanned deck pile and one drawn
 * card.
 */
public class BlackjackScreen extends GameMode {

    /**
     * Set by the constructor and replaced on every layoutStage call.
     */
    private Stage stage;

    /**
     * Holds the board cards, deck, drawn card, score and state; getRules hands the same object to
     * the host.
     */
    private BlackjackGame rules;

    /**
     * Supplies the game context, skin, overlay, animation timer and game-over handling.
     */
    private GameScreen host;
    /**
     * Replaced on each getTable call; every findActor lookup searches this table, so actors left
     * in an older table are not found.
     */
    private Table table;
    // 1 = landscape, 2 = portrait
    private int orientation;

    /**
     * Index i is the slot index passed to the rules (canPlaceAt, findRow, findColumn, addMove).
     * The array is built in getTable, so it is null before the first getTable call.
     */
    private Rectangle[] slots;

    /**
     * The pile is the origin of the fanned deck, and the deck spot is where the drawn card rests
     * face up.
     */
    private float pileX, pileY, deckX, deckY;
    private float stackSpacing;
    private float screenWidth = 0.f;
    private float screenHeight = 0.f;
    private float margin = 0.f;
    private float cardWidth = 0.f;
    private float cardHeight = 0.f;
    /**
     * Set only between drag phase 1 and phase 3, so a slot click cannot place the same card that
     * is being dragged.
     */
    private boolean inputLocked = false;

    public BlackjackScreen(GameScreen host, Stage stage) {
        this.host = host;
        this.stage = stage;
        this.rules = new BlackjackGame();
    }

    /**
     * Commits the move in the rules first. Only an accepted move animates, renames and locks the
     * card and updates labels and effects. A rejected move leaves the card where it is. tapped
     * only selects the flight time.
     */
    private void moveCardToSlot(final DraggableCard card, final int slot, boolean tapped) {

        // Taken before addMove so particles and sound fire only when this move changed the score.
        int oldScore = rules.score;

        // The code reads move.score after addMove; a null score means no label update and no
        // pulse.
        BlackjackGame.Move move = new BlackjackGame.Move(card.tileState, slot);

        if (rules.addMove(move)) {

            // A positive anim time makes onSlotClicked ignore clicks until the move settles.
            host.setAnimTime(0.2f);
            // A placed card is no longer draggable, so onDrag cannot move it out of its slot.
            card.setDraggable(false);

            float x = slots[slot].x;
            float y = slots[slot].y;
            // A click placement takes 0.3 s and a drag drop 0.1 s.
            float time = tapped ? 0.1f * 3 : 0.1f;
            card.addAction(Actions.moveTo(x, y, time, Interpolation.sine));
            // Keeps the card's home in step with its slot, so a later return-home lands here and
            // not at the deck spot.
            card.setHome(x, y);

            // The rename stops onSlotClicked from finding this card as the drawn card, whose actor
            // is always named "CARD_…".
            card.setName("CARDPOS_" + slot);

            if (rules.isFinished()) {
                host.handleGameOver();
            }

            BlackjackGame.Score score = move.score;
            if (score != null) {

                updateLabels(score);

                if (oldScore != rules.score) {

                    Effects.spawnParticlesDelayed(host.getGame(), host.getOverlay(), new Rectangle(x, y, cardWidth, cardHeight),
                        0.4f, 0.1F);
                    getGame().playSound(7);
                }

                // The row and column of the slot decide which of the two labels may pulse.
                int line = rules.findRow(move.slot);
                int column = rules.findColumn(move.slot);

                // Index 0 is the row label and index 1 the column label; a null entry means that
                // line is not full and does not pulse.
                Label[] labels = new Label[2];
                if (rules.isRowFull(line)) {
                    labels[0] = table.findActor("label_row_" + line);
                }
                if (rules.isColumnFull(column)) {
                    labels[1] = table.findActor("label_col_" + column);
                }

                // The pulse goes up to 1.25 times the font scale and then back to the font scale,
                // not to 1.
                float scale = getGame().getAssets().skinLoader.font.getScaleX();

                for (int i = 0; i < 2; i++) {
                    Actor actor = labels[i];
                    if (actor != null) {
                        Interpolation interpolation = Interpolation.sine;
                        actor.addAction(Actions.sequence(
                            new PulseAction(1.25f * scale, 0.05f, interpolation),
                            Actions.delay(0.2f),
                            new PulseAction(scale, 0.8f, interpolation))
                        );
                    }
                }
            }

            // Runs on every accepted move, even one with no score, so the next drawn card is
            // always brought forward.
            refreshDeck();
        }
    }

    /**
     * Places the current drawn card by click, with the longer flight time. It does nothing when
     * the slot is out of range, input is locked, there is no drawn card, or the placement is
     * illegal.
     */
    private void onSlotClicked(int slot) {
        // While anything animates, clicks are dropped unless the game is already over.
        if (host.getAnimTime() > 0 && !rules.isFinished()) {
            return;
        }

        if (!inputLocked) {

            if (rules.drawnCard != null) {
                // Only the drawn card carries a "CARD_" name (set by getTable or refreshDeck), so
                // placed and deck cards are never picked up here.
                DraggableCard card = table.findActor("CARD_" + rules.drawnCard.toString());

                // A card that is still moving cannot be placed again.
                if (card != null && !card.hasActions()) {
                    // Guards the slots[slot] read inside moveCardToSlot.
                    if (slot < 0 || slot >= slots.length) {
                        return;
                    }

                    if (rules.canPlaceAt(card.tileState, slot)) {
                        // The card is raised above slot icons and placed cards for the duration of
                        // its flight.
                        card.setZIndex(9999);
                        moveCardToSlot(card, slot, true);
                    }
                }
            }
        }
    }

    /**
     * After a move, rules.drawnCard names the next card. Its actor still sits in the fanned pile
     * under a deck name, so it is turned face up, flown to the deck spot and renamed.
     */
    private void refreshDeck() {
        if (rules.drawnCard != null) {
            // Tries the "DECK_" name first and then the "DECK_R" name.
            DraggableCard card = table.findActor("DECK_" + rules.drawnCard.toString());
            if (card == null) {
                card = table.findActor("DECK_R" + rules.drawnCard.toString());
            }

            // If neither name matches, nothing moves, and onSlotClicked then finds no "CARD_"
            // actor to place.
            if (card != null) {

                card.setFaceDown(false);
                card.addAction(Actions.moveTo(deckX, deckY, 0.5f, Interpolation.sine));

                card.setHome(deckX, deckY);
                card.setPendingEffect(1, 0.1f);

                // Draggable again, so the card can be placed by drag as well as by click.
                card.setDraggable(true);
                // The new name makes this card the one onSlotClicked picks up next.
                card.setName("CARD_" + card.tileState.toString());
            }
        }
    }

    /**
     * Needs getTable to have created every label, or findActor returns null. A negative score
     * clears the label. Otherwise the value is wrapped in colour markup, for example 7 gives
     * "[#48DBF2]7[]".
     */
    private void updateLabels(final BlackjackGame.Score score) {
        if (score == null)
            return;

        // Needs rowScores to hold at least 4 entries and columnScores at least 5, or the array
        // reads throw.
        for (int i = 0; i < 4; i++) {
            Label label = table.findActor("label_row_" + i);
            int value = score.rowScores[i];
            String text = value >= 0 ? (colorFor(value) + value + "[]") : "";
            label.setText(text);
        }

        for (int i = 0; i < 5; i++) {
            Label label = table.findActor("label_col_" + i);
            int value = score.columnScores[i];
            label.setText(value >= 0 ? (colorFor(value) + value + "[]") : "");
            label.setAlignment(1, 1);
            // Re-centred on each update because the text width changes. Slots 3–7 are the only row
            // with all five columns.
            label.setPosition(slots[3 + i].x + cardWidth / 2.f, label.getY(), 1);
        }
    }

    /**
     * Phases other than 1 and 3 are ignored. A finished game or a card that is still animating
     * rejects every phase.
     */
    @Override
    public void onDrag(final DraggableCard card, float x, float y, int phase) {

        if (rules.isFinished()) {
            return;
        }
        // This also blocks a second drop on a card that is still flying to its slot.
        if (card.hasActions()) {
            return;
        }

        // Phase 1 stops the card and locks slot clicks. Phase 3 unlocks them and drops the
        // card on the first slot hit, or sends it home.
        if (phase == 1) {
            card.clearActions();
            inputLocked = true;

        } else if (phase == 3) {

            inputLocked = false;

            Rectangle free = null;
            int slot = -1;

            // Slots are tested in index order and the first rectangle that contains the point
            // wins, so overlapping slots resolve to the lower index.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].contains(x, y)) {
                    free = slots[i];
                    slot = i;
                    break;
                }
            }

            // canPlaceAt only runs when a slot was hit, so it never sees -1.
            boolean canPlace = free != null && rules.canPlaceAt(card.tileState, slot);

            if (canPlace) {
                moveCardToSlot(card, slot, false);

            } else {
                // On a miss or an illegal drop the card returns to its home, which for the drawn
                // card is the deck spot.
                card.moveHome(0.2f, Interpolation.sine);
            }
        }
    }

    @Override
    public GameContext getGame() {
        return host.getGame();
    }

    /**
     * Orientation is only known after layoutStage, and is 0 before it.
     */
    @Override
    public int getCounterLayout() {
        // The long counter layout in landscape, the normal one in portrait.
        return orientation == 1 ? GameScreen.LAYOUT_LONG : GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public GameSession getRules() {
        return rules;
    }

    /**
     * A deck swap is allowed only when both deck types report the same maximum rank; otherwise it
     * is refused.
     */
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    @Override
    public Table getTable() {
        // Builds a new table on each call. layoutStage must run first to set the sizes.
        table = new Table();

        // Landscape reserves 4 extra card widths beside the grid for pile and deck. Portrait
        // reserves half a card height instead.
        float columns = 5.f + (float) (orientation == 1 ? +4 : 0);
        float rows = 4.f + (orientation == 1 ? 0 : 0.5f);

        // Top gap: 40% of the leftover height in landscape and 15% in portrait. In landscape with
        // 300 px left over, gapRows is 120 and gh is (300 − 120 − 120) / 3 = 20.
        float gapRows = (((screenHeight - cardHeight * rows)) * (orientation == 1 ? 0.4f : 0.15f));
        // The leftover space is split by fixed fractions. For example, in landscape with 400 px of
        // leftover width, gapColumns is 160 and gw is (400 − 160 − 160) / 8 = 10.
        float gh = ((screenHeight - cardHeight * rows) - gapRows - (screenHeight - cardHeight * rows) * (orientation == 1 ? 0.4f : 0.8f)) / (rows - 1.f);

        // Left gap before the grid: 40% of the leftover width in landscape and 30% in portrait,
        // with margin added in startX.
        float gapColumns = (((screenWidth - cardWidth * columns)) * (orientation == 1 ? 0.4f : 0.3f));
        // Portrait example: 300 px of leftover width gives gapColumns 90 and gw = (300 − 90 − 180)
        // / 4 = 7.5.
        float gw = ((screenWidth - cardWidth * columns) - gapColumns - (screenWidth - cardWidth * columns) * (orientation == 1 ? 0.4f : 0.6f)) / (columns - 1.f);
        float startX = gapColumns + margin;

        // 16 grid slots plus 4 extra slots.
        this.slots = new Rectangle[20];
        // k counts filled slots. It reaches 16 after the grid and then keeps counting while the
        // extra slots 16–19 are filled.
        int k = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {

                // Skipping the corners gives indices 0–2 for row 0, 3–7 for row 1, 8–12 for row 2
                // and 13–15 for row 3.
                if ((i == 0 || i == 3) && (j == 0 || j == 4))
                    continue;

                // y falls as i grows, so row 0 sits at the top.
                slots[k] = new Rectangle(cardWidth * j + startX + (j * gw),
                    (screenHeight - gapRows - cardHeight) - ((cardHeight + gh) * i), cardWidth, cardHeight);
                k++;
            }
        }

        // pauseX and powerupRow come from the game context's card size, not from this screen's
        // cardWidth and cardHeight.
        float pauseX = getGame().cardHeight * 1.5f, powerupRow = getGame().cardWidth * 7.0f;

        if (orientation == 1) {
            // Measured from slot 7, the right end of row 1, plus 7 context card widths, gw and 0.4
            // card widths.
            float offsetX = ((slots[7].x + powerupRow + gw) + (cardWidth * 0.4f));
            // Centres between the grid and the right edge, but never further right than offsetX.
            pileX = Math.min(((screenWidth - cardWidth * 2 - gw + offsetX) / 2), offsetX);
            pileY = screenHeight / 2 - cardWidth * 2.5f - gh;

            deckX = pileX;
            // The deck spot sits 1.5 card heights above the pile in landscape, against 1.2 in
            // portrait.
            deckY = pileY + cardHeight * 1.5f;

        } else {

            // Starts at the top row's lower edge minus a row gap, then steps down five row
            // pitches, ten stack steps and pauseX.
            float scoreY = (screenHeight - gapRows - cardHeight - gh) - (cardHeight + gh) * 5 - (stackSpacing * 10) - pauseX;

            // Keeps the pile no higher than scoreY.
            pileY = Math.min((cardHeight + gh + scoreY) / 2, scoreY);
            pileX = screenWidth / 2 - cardWidth * 2 - gw;
            deckX = pileX;
            deckY = pileY + cardHeight * 1.2f;
        }

        if (orientation == 1) {
            float dx = pileX - slots[10].x;
            // Example: pileX 800, slots[10].x 300, slots[11].x 410 and cardWidth 100 give dx 500
            // and offset 500 + 290 = 790, so slot 16 starts at x 1090.
            float offset = dx + (pileX - slots[11].x - cardWidth);
            // Copies the y of slots 10, 11, 14 and 15 and shifts them right by offset to form
            // slots 16–19.
            int[] indices = new int[]{10, 11, 14, 15};
            for (int idx : indices) {
                slots[k] = new Rectangle(slots[idx].x + offset, slots[idx].y, cardWidth, cardHeight);
                k++;
            }

            // The label is made anew on every getTable call, together with the rest of the table.
            Actor label = new Label(getGame().getString("label_draws"), host.getSkin(), "label_outline");
            // Centred over the gap between slots 16 and 17, so it sits above the middle of the
            // extra block.
            label.setPosition(slots[16].x + cardWidth + gw / 2, slots[16].y + cardHeight + getGame().cardHeight, 1);
            table.addActor(label);

        } else {

            float magicOffsetX = gw * 2;
            // This puts slot 16 (copied from slot 6) at y = slots[6].y − magicOffsetY = pileY +
            // cardHeight − 2·gh, just above the pile.
            float magicOffsetY = slots[6].y - cardHeight - pileY + gh * 2;

            // Portrait builds slots 16–19 from slots 6, 7, 11 and 12, shifted right by 2·gw and
            // down by magicOffsetY.
            int[] indices = new int[]{6, 7, 11, 12};
            for (int idx : indices) {
                slots[k] = new Rectangle(slots[idx].x + magicOffsetX, slots[idx].y - magicOffsetY, cardWidth, cardHeight);
                k++;
            }

            Actor label = new Label(getGame().getString("label_draws"), host.getSkin(), "label_outline");
            label.setPosition(slots[16].x + cardWidth + gw / 2, slots[16].y + cardHeight + getGame().cardHeight, 1);
            table.addActor(label);
        }

        // State 10 plays the intro: slot icons grow from zero size and deck cards fly in from
        // below the screen.
        boolean animate = rules.state == 10;

        // The intro start point is horizontally centred and 1.5 card heights below the bottom
        // edge, out of view.
        float startPileX = screenWidth / 2 - cardWidth / 2;
        float startPileY = 0 - cardHeight * 1.5f;

        for (int i = 0; i < slots.length; i++) {
            Rectangle slot = slots[i];
            // Each icon starts at zero size and grows to card size. The growth is staggered by
            // 0.03 s per slot, so slot 19 starts at 0.57 s.
            Actor actor = new IconImage(this, 0, slot.x, slot.y, animate ? 0 : cardWidth, animate ? 0 : cardHeight, "fountain." + (i + 1));

            // Final copies so the anonymous listener can read them.
            final int slotIndex = i;
            final IconImage icon = (IconImage) actor;

            // clicked fires only for a full press and release on the icon, so a press that slides
            // off places nothing.
            actor.addListener(new ClickListener() {

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Tinted green while pressed and reset to white on release.
                    icon.setColor(Color.GREEN);
                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onSlotClicked(slotIndex);
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    icon.setColor(Color.WHITE);
                    super.touchUp(event, x, y, pointer, button);
                }
            });

            table.addActor(actor);

            if (animate) {
                Interpolation interpolation = Interpolation.sine;
                actor.addAction(Actions.sequence(
                    Actions.delay(i * 0.03f),
                    Actions.sizeTo(cardWidth, cardHeight, 0.03f, interpolation)));
            }
        }

        for (int i = 0; i < 4; i++) {
            Label label = new Label("", host.getSkin(), "label_outline");
            label.setName("label_row_" + i);
            // Placed right of slot 7, in the rightmost column. slots[5·i] gives indices 0, 5, 10
            // and 15, one in each row.
            label.setPosition(slots[7].x + cardWidth + getGame().margin * 0.25f,
                slots[5 * i].y + cardHeight / 2 + getGame().cardHeight * 0.25f);
            table.addActor(label);
        }

        for (int i = 0; i < 5; i++) {
            Label label = new Label("", host.getSkin(), "label_outline");
            label.setName("label_col_" + i);
            // Centred on slots 3–7, above the top row.
            label.setPosition(slots[3 + i].x + cardWidth / 2, slots[0].y + cardHeight + getGame().cardHeight * 0.75f, 1);
            table.addActor(label);
        }

        // A card's index in rules.cards is its slot index, so the array must not be longer than
        // slots (20).
        for (int i = 0; i < rules.cards.length; i++) {
            Card card = rules.cards[i];
            if (card != null) {
                Actor actor = new DraggableCard(this, card, slots[i].x, slots[i].y, cardWidth, cardHeight, "CARDPOS_" + i);
                table.addActor(actor);
            }
        }

        // Deck actors are added in list order, so later cards draw on top, and i·stackSpacing fans
        // them up and to the right.
        for (int i = 0; i < rules.deck.size(); i++) {
            final Card card = rules.deck.get(i);
            // Each card is offset by cardWidth/500. For example, a 100 px card gives 0.2 px per
            // card.
            Actor actor = new DraggableCard(this, card, pileX + i * stackSpacing, pileY + i * stackSpacing, cardWidth, cardHeight, "DECK_" + card.toString());
            table.addActor(actor);

            if (animate) {
                // The laid-out position is saved before the card is moved off screen. The fly-in
                // then restores it after a 0.5 s wait.
                final float originalX = actor.getX(), originalY = actor.getY();

                actor.setPosition(startPileX, startPileY);
                actor.addAction(Actions.sequence(Actions.delay(0.5f), Actions.moveTo(originalX, originalY, 1.f, Interpolation.sine)));
            }
        }

        if (rules.drawnCard != null) {

            float originalX = deckX;
            float originalY = deckY;

            Card card = rules.drawnCard;
            DraggableCard target = new DraggableCard(this, card, originalX, originalY, cardWidth, cardHeight, "CARD_" + rules.drawnCard.toString());
            // Draggable from the start, so the first drawn card can be placed by drag or by click.
            target.setDraggable(true);
            table.addActor(target);

            if (animate) {
                // The intro flies the drawn card to one step above the deck top in 1.5 s, turns it
                // face up, then slides it to the deck spot in 0.5 s, for 2 s in total.
                float index = rules.deck.size() + 1;
                target.tileState.rotated = true;

                final float _originalX = target.getX(), _originalY = target.getY();
                // With 30 deck cards, index is 31 and the target is pileX + 31·stackSpacing, pileY
                // + 31·stackSpacing.
                float targetX = pileX + index * stackSpacing, targetY = pileY + index * stackSpacing;

                target.setPosition(startPileX, startPileY);

                Interpolation interpolation = Interpolation.sine;

                target.addAction(Actions.sequence(Actions.delay(0.5f), Actions.moveTo(targetX, targetY, 1.f, interpolation),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            target.setFaceDown(false);
                        }
                    }),
                    Actions.moveTo(_originalX, _originalY, 0.5f, interpolation)));

                // The flip starts at the same time as the action sequence, not when the sequence
                // finishes.
                target.startFlip(false, 1.55f);
            }
        }

        // Fills the labels from the rules right away, so a rebuilt table shows the current scores.
        updateLabels(rules.scoreBoard());
        // 2 s covers the whole intro timeline. Otherwise the delay is a short 0.2 s.
        host.setAnimTime(animate ? 2 : 0.2f);

        return table;
    }

    /**
     * Card width comes from DeckUtils.scaleToFit with a separate pair of factors for each
     * orientation. Height follows from DeckUtils.ratio, and the stack step from the width.
     */
    @Override
    public void layoutStage(final Stage stage) {
        this.stage = stage;
        screenWidth = GameScreen.getPlayWidth(stage);
        screenHeight = GameScreen.getPlayHeight(stage);
        margin = GameScreen.getHalfMargin();

        // Wider than tall counts as landscape (1). Equal or taller counts as portrait (2).
        orientation = screenWidth > screenHeight ? 1 : 2;

        if (orientation == 1) {
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, 10.8f, 4.6f);
        } else {
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, 5.75f, 7.44f);
        }

        cardHeight = cardWidth / DeckUtils.ratio;

        stackSpacing = cardWidth / 500;
        // Clears any lock left by a drag that was interrupted by a relayout.
        inputLocked = false;
    }

    /**
     * Always an empty table, so this mode adds nothing to the bottom area.
     */
    @Override
    public Table getBottomTable() {
        return new Table();
    }

    // Markup colour prefix for a row or column score
    private String colorFor(int val) {
        // The bands are: 0 or less, 1–2, 3–6, 7–19, exactly 20, and above 20. Callers close the
        // markup with "[]".
        if (val <= 0) return "[#808080]";
        if (val <= 2) return "[#D04040]";
        if (val <= 6) return "[#EDD400]";
        if (val <= 19) return "[#48DBF2]";
        if (val <= 20) return "[#00C200]";
        return "[#5EFF5E]";
    }

    /**
     * Returns false for every tap, so taps on cards do nothing here; click placement goes through
     * the slot icons.
     */
    @Override
    public boolean onTap(final DraggableCard card, float x, float y, int phase) {
        return false;
    }

    /**
     * Always true; this screen holds no undo logic of its own.
     */
    @Override
    public boolean hasUndo() {
        return true;
    }
}
