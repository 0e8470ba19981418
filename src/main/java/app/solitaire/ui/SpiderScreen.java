/*
 * Presents a multi-pile game with a stock, tableau piles and a row of completed runs, turns drags
 * and taps into moves on a SpiderGame model, and animates the results. layoutStage sizes the cards
 * and gaps. getTable then builds the column and drop rectangles, the stock, the completed cards
 * and the tableau, and calls refreshLayout to decide which cards may be moved. Tableau actors are
 * identified by gridX (pile plus one, with 0 meaning off the tableau) and gridY (row), and
 * findCard and collectCards search on those fields. Stock actors are named DECK_ plus their stock
 * index. Every move goes through model.addMove first. Only on success do the actors move, after
 * which animateFill, revealTops and refreshLayout follow the move's results.
 */
package app.solitaire.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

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

/**
 * Layout values written by layoutStage feed getTable, and the bounds built in getTable feed the
 * drag, tap and refresh code, so that order must hold.
 */
public class SpiderScreen extends GameMode {
    private Stage stage;

    /**
     * The number of suits is passed to the model. When it is above 1, onTap also searches for
     * level-2 targets.
     */
    private final int suitCount;
    /**
     * visibleGap and hiddenGap are the vertical steps between stacked cards, measured in card
     * heights.
     */
    private float visibleGap = 0;
    private float hiddenGap = 0;

    private Table table;
    private float stageWidth = 0;
    private float stageHeight = 0;
    private float marginX = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;
    /**
     * deckX and deckY give the lower-left corner of the stock. The foundation row is placed
     * relative to this point.
     */
    private float deckX;
    private float deckY;
    private int orientation;
    /**
     * baseY is the y of the first card in every column, because all columns share it.
     */
    private float baseY;
    /**
     * offsetStep is the small per-card shift used for the stock and foundation fans.
     */
    private float offsetStep;
    private SpiderGame model;
    /**
     * columnBounds mark the first card position of each pile. hitBounds are widened copies that
     * refreshLayout slides down to each pile's current end, for drop testing.
     */
    Rectangle[] columnBounds = null;
    Rectangle[] hitBounds = null;

    /**
     * dragFrom and dragCount are set when a drag starts and read when it is released. dragCount
     * includes the touched card.
     */
    private int dragFrom = -1;
    private int dragCount = 0;
    /**
     * draggedCards holds the cards above the touched one that ride along during a drag, kept in
     * row order.
     */
    private ArrayList<DraggableCard> draggedCards = new ArrayList<>();
    private Comparator<DraggableCard> cardOrder = new Comparator<DraggableCard>() {
        @Override
        public int compare(DraggableCard a, DraggableCard b) {
            // Sorts by ascending row, so index 0 is the card nearest the bottom of the pile. This
            // is the order in which cards are laid out downward on screen.
            return a.gridY < b.gridY ? -1 : 1;
        }
    };

    private GameScreen screen;

    /**
     * runLengths is a buffer that the model fills with one movable-run length per pile.
     */
    private int[] runLengths = new int[1];

    /**
     * movingCards is a reused buffer for the actors moved in moveCards.
     */
    private ArrayList<DraggableCard> movingCards = new ArrayList<>();

    public SpiderScreen(GameScreen screen, Stage stage, int suitCount) {
        this.screen = screen;
        this.stage = stage;
        this.suitCount = suitCount;

        columnBounds = null;
        hitBounds = null;

        // Only the model is created here. The bounds arrays stay null until getTable, so no input
        // or refresh may run before it.
        model = new SpiderGame(suitCount);
    }

    // ── Move cards between piles ──────────────────────────────────────

    private void moveCards(int sourcePile, int count, int destinationPile, boolean slowSpeed) {
        // Both sizes are read before addMove changes the piles. The moved actors still carry
        // their old rows oldSize-count..oldSize-1. For example, source 8 and count 3 gives rows
        // 5..7, and a destination of size 4 gives them new rows 4, 5 and 6.
        int oldSize = model.piles[sourcePile].size();
        // The destination's old size is the row of the first card that lands there.
        int newSize = model.piles[destinationPile].size();

        // After a successful addMove, this same object is read for completedRuns and flipped.
        SpiderGame.SpiderMove move = new SpiderGame.SpiderMove(sourcePile, count, destinationPile);

        if (model.addMove(move)) {
            // Only tap-driven moves, which use the slow speed, play a sound.
            if (slowSpeed) screen.getContext().playSound(1);

            // The actors are found by their old rows, which still match because their grid
            // positions are changed only further down.
            collectCards(sourcePile, oldSize - count, oldSize - 1, movingCards);

            if (movingCards.size() > 0) {
                if (destinationPile >= 0 && destinationPile < model.piles.length) {
                    float targetX = columnBounds[destinationPile].x;
                    float targetY = baseY;

                    // An empty destination starts at baseY. Otherwise the first moved card sits
                    // one visible gap below the current top card.
                    if (newSize >= 1) {
                        Actor topCard = findCard(destinationPile, newSize - 1);
                        if (topCard != null) targetY = topCard.getY() - visibleGap * cardHeight;
                    }

                    float moveSpeed = slowSpeed ? 0.3f : 0.1f;
                    // Iterates count, not movingCards.size(), so every moved card must have been
                    // found on the table.
                    for (int i = 0; i < count; i++) {
                        DraggableCard card = movingCards.get(i);
                        // Each card glides over 0.3 s for a tap and 0.1 s for a drop.
                        card.addAction(Actions.moveTo(targetX, targetY, moveSpeed * 1f, Interpolation.sine));

                        card.setHome(targetX, targetY);
                        // gridX stores the pile plus one, and the rows continue from the
                        // destination's old size.
                        card.setGridPosition(destinationPile + 1, newSize + i);
                        card.setZIndex(9999 - i);

                        // Each following card lands one visible gap lower, the same spacing
                        // getTable uses for face-up cards.
                        targetY -= visibleGap * cardHeight;
                    }
                }
            }

            // animateFill runs before revealTops because revealTops sizes its delay from
            // completedRuns. refreshLayout runs last so drag permissions reflect the new pile
            // contents.
            if (model.isFinished()) screen.handleGameOver();
            if (move.completedRuns != null) animateFill(move);
            if (move.flipped != null) revealTops(move);

            refreshLayout();
        }
    }

    /**
     * pile is 0-based while gridX is 1-based. gridX 0 marks cards outside the tableau, so they
     * never match. Returns the first match or null.
     */
    private DraggableCard findCard(int pile, int row) {
        Array<Actor> children = table.getChildren();
        if (children != null) {
            for (Actor actor : children) {
                if (actor instanceof DraggableCard) {
                    DraggableCard card = (DraggableCard) actor;
                    if (card.gridX - 1 == pile && card.gridY == row) {
                        return card;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears result first, then fills it with the pile's cards whose rows fall in the inclusive
     * range startRow..endRow.
     */
    private void collectCards(int pile, int startRow, int endRow, ArrayList<DraggableCard> result) {
        result.clear();
        Array<Actor> children = table.getChildren();
        if (children != null) {
            for (Actor actor : children) {
                if (actor instanceof DraggableCard) {
                    DraggableCard card = (DraggableCard) actor;
                    if (card.gridX - 1 == pile && card.gridY >= startRow && card.gridY <= endRow) {
                        result.add(card);
                    }
                }
            }
        }
        // Sorting puts the lowest row first, which moveCards and onDrag rely on to stack cards
        // downward in order.
        if (result.size() > 0) Collections.sort(result, cardOrder);
    }

    private void revealTops(final SpiderGame.SpiderMove move) {
        if (move == null || move.flipped == null || move.flipped.length == 0) return;

        float delay = 0.1f;
        // Flips wait for the completed-run animation. For example, one run delays them 1.2 s and
        // two runs 2.4 s; otherwise the delay is 0.1 s.
        if (move.completedRuns != null && move.completedRuns.length > 0) {
            delay = move.completedRuns.length * 1.2f;
        }

        for (int i = 0; i < move.flipped.length; i++) {
            int pile = move.flipped[i];
            // Pile indices outside the board are skipped.
            if (pile < 0 || pile >= model.piles.length) continue;

            CardList pileList = model.piles[pile];
            if (pileList.size() > 0) {
                final DraggableCard card = findCard(pile, pileList.size() - 1);
                // Only a top card that is still rotated gets flipped.
                if (card != null && card.tileState.rotated) {
                    // The pending effect fires at the moment the face change happens.
                    card.setPendingEffect(1, delay);

                    card.addAction(Actions.sequence(
                        Actions.delay(delay),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // The face changes only when the delayed action runs, while
                                // startFlip starts its animation at 1.1 times that delay.
                                card.setFaceDown(false);
                            }
                        })
                    ));
                    card.startFlip(false, delay * 1.1f);
                }
            }
        }
    }

    // ── Completed run animation ──────────────────────────────────────

    private void animateFill(final SpiderGame.SpiderMove move) {
        if (move == null || move.completedRuns == null || move.completedRuns.length == 0) return;

        final int runSize = model.deckType.getMaxRank();
        // model.completed already includes this move's runs, so startIndex counts the runs
        // completed earlier. For example, 26 completed cards with runSize 13 and one new run gives
        // 1.
        int startIndex = model.completed.size() / runSize - move.completedRuns.length;

        // Uses the same x formula as the foundation tiles in getTable, so a later relayout puts
        // the cards in the same spot. This local shadows the field.
        float deckX = this.deckX + cardWidth * 1.35f + (startIndex * cardWidth * 0.75f);
        float row = deckY;

        for (int idx = 0; idx < move.completedRuns.length; idx++) {
            final int pile = move.completedRuns[idx];
            CardList pileList = model.piles[pile];

            // Each new run is placed 0.75 card widths right of the previous one, and its cards fan
            // to the right by two offset steps each.
            float pileX = deckX + cardWidth * idx * 0.75f;
            float pileY = row;

            for (int i = 0; i < runSize; i++) {
                final float x = pileX + i * offsetStep * 2;
                final float y = pileY;
                // The run's cards sit above the pile's new size. i = 0 takes the highest old row,
                // i.e. the old top card.
                final int topDistance = runSize - 1 - i;
                // Later cards of a run get higher z-indices, so card 12 of a 13-card run is drawn
                // on top.
                final int finalZ = 100 + i;

                // Every card of the run must still be on the table, or the next line fails.
                final DraggableCard card = findCard(pile, pileList.size() + topDistance);
                // Clearing the actions drops any move still queued from moveCards, so the card
                // goes straight to the foundation.
                card.clearActions();

                // Runs are staggered about 1.6 s apart and cards 0.08 s apart. For example, run 1,
                // card 2 starts at 1.76 s.
                float delay = idx * 1.5999999f + i * 0.08f;

                if (i % 3 == 0) {
                    card.setPendingEffect(1, delay);
                }

                card.addAction(Actions.sequence(
                    Actions.delay(delay),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // The z-index and face change are applied when the card's flight
                            // begins, not when it is scheduled.
                            card.setZIndex(finalZ);
                            card.setFaceDown(false);
                        }
                    }),
                    Actions.moveTo(x, y, 0.5f, Interpolation.sine)
                ));

                card.setHome(x, y);
                // Row and column 0 take the card out of tableau lookups and out of refreshLayout.
                card.setGridPosition(0, 0);
                card.setTapEnabled(false);
                card.setDraggable(false);

                card.startFlip(false, delay * 1.1f);

                // Particles appear at each card's landing spot only when showLabels is on, 0.5 s
                // after its flight starts, which matches the flight length.
                if (getGame().getSettings().showLabels) {
                    Effects.spawnParticlesDelayed(getGame(), screen.getOverlay(),
                        new Rectangle(x, y, this.cardWidth, this.cardHeight), 0.1f, delay + 0.5f);
                }
            }
        }
    }

    // ── Layout refresh ──────────────────────────────────────────────

    private void refreshLayout() {
        // Resized only when the column count changes, so the buffer is reused between calls.
        if (runLengths == null || runLengths.length != columnBounds.length) {
            runLengths = new int[columnBounds.length];
        }
        // The model writes each pile's movable-run length into the buffer.
        model.getRunLengths(runLengths);

        Array<Actor> children = table.getChildren();
        if (children != null) {
            for (Actor actor : children) {
                if (actor instanceof DraggableCard) {
                    DraggableCard card = (DraggableCard) actor;
                    // Cards with gridX 0, the stock and the foundation, keep their own tap and
                    // drag flags.
                    if (card.gridX > 0) {
                        int pile = card.gridX - 1;

                        boolean movable = false;
                        if (pile >= 0) {
                            // Only the top runLengths[pile] rows may be tapped or dragged. For
                            // example, size 10 and count 3 allows rows 7..9.
                            movable = card.gridY >= model.piles[pile].size() - runLengths[pile];
                        }
                        card.setTapEnabled(movable);
                        card.setDraggable(movable);
                    }
                }
            }
        }

        // Each drop area is recomputed from the model's current pile contents after every move.
        for (int i = 0; i < hitBounds.length; i++) {
            float y = baseY;
            if (model.piles[i].size() >= 1) {
                int up = model.piles[i].countRotated(true);
                int down = model.piles[i].countRotated(false);
                // Rotated cards step by hiddenGap, the others by visibleGap, so the drop area
                // follows the pile's current length.
                y -= up * hiddenGap * cardHeight + down * visibleGap * cardHeight;
            }
            // The drop area, 1.5 cards tall, starts half a card below the spot where the next card
            // would sit.
            hitBounds[i].y = (y - cardHeight * 0.5f);
        }
    }

    // ── Input handling ──────────────────────────────────────────────

    @Override
    public void onDrag(DraggableCard card, float stageX, float stageY, int phase) {
        // Finished games and off-tableau cards ignore drags completely.
        if (model.isFinished()) return;
        if (card.gridX <= 0) return;

        // Phase 1 starts a drag, 2 updates it and 3 releases it.
        if (phase == 1) {
            // Clearing actions stops any motion still running, so the card follows the pointer
            // straight away.
            card.clearActions();

            dragFrom = card.gridX - 1;
            int pileSize = model.piles[dragFrom].size();
            // Counts the touched card plus everything above it. For example, size 10 and row 6
            // gives 4, and the followers are rows 7..9, excluding the touched card.
            dragCount = pileSize - card.gridY;

            draggedCards.clear();
            // A single card is dragged alone, and draggedCards stays empty.
            if (dragCount > 1) {
                int startIndex = pileSize - dragCount + 1;
                int endIndex = pileSize - 1;
                collectCards(dragFrom, startIndex, endIndex, draggedCards);
            }

            // Raises the dragged stack above every other card while it moves.
            card.setZIndex(9999);
            for (int i = 0; i < draggedCards.size(); i++) {
                draggedCards.get(i).setZIndex(9999 + i);
            }
            return;
        }

        if (phase != 2 && phase != 3) return;

        if (draggedCards.size() > 0) {
            // The followers are re-stacked one visible gap below the touched card on every update.
            // This local shadows the field.
            float baseY = card.getY();
            for (DraggableCard dragged : draggedCards) {
                baseY -= visibleGap * cardHeight;
                dragged.setPosition(card.getX(), baseY);
                // Followers are locked during updates and unlocked on release.
                dragged.locked = (phase == 2);
            }
        }

        Rectangle targetRect = null;
        int destinationPile = 0;
        boolean allowed = false;

        // No break, so when several bounds contain the point the last one wins.
        for (int i = 0; i < hitBounds.length; i++) {
            if (hitBounds[i].contains(stageX, stageY)) {
                targetRect = hitBounds[i];
                // The model is asked at level 0 whether the held cards may go onto pile i.
                allowed = model.canMove(dragFrom, dragCount, i, 0);
                destinationPile = i;
            }
        }

        if (phase == 3) {
            // A drop back onto its own pile, or onto no valid pile, sends all dragged cards home.
            if (targetRect != null && allowed && dragFrom != destinationPile) {
                moveCards(dragFrom, dragCount, destinationPile, false);
            } else {
                // A rejected drop returns the touched card and its followers to their recorded
                // homes over 0.2 s.
                card.moveHome(0.2f, Interpolation.sine);

                if (draggedCards.size() > 0) {
                    for (DraggableCard otherCard : draggedCards) {
                        otherCard.moveHome(0.2f, Interpolation.sine);
                    }
                }
            }
        }

        if (targetRect == null || phase == 3) {
            resetState();
        }
    }

    private void resetState() {
    }

    @Override
    public boolean onTap(DraggableCard card, float stageX, float stageY, int phase) {
        // A press is accepted only while the game is running and the card has no animation
        // pending.
        if (phase == 1) {
            if (model.isFinished()) return false;
            if (card.hasActions()) return false;
            return true;

        } else if (phase != 3) {
            return false;
        }

        // A rotated card with gridX 0 is a stock card, and tapping it deals one card to every
        // pile.
        if (card.tileState.rotated && card.gridX == 0) {
            // Pile sizes are captured before the deal, so dealt card i lands at row piles[i].
            int[] piles = new int[model.piles.length];
            for (int i = 0; i < model.piles.length; i++) {
                piles[i] = model.piles[i].size();
            }

            // SpiderMove(true) builds a deal move, not a pile-to-pile move.
            SpiderGame.SpiderMove move = new SpiderGame.SpiderMove(true);

            // A refused deal changes nothing on the table.
            if (!model.addMove(move)) {
                resetState();
                return true;
            }

            // The stock size is read after the deal, so it counts only the cards still left in the
            // stock.
            int stockSize = model.deck.size();

            for (int i = 0; i < model.piles.length; i++) {
                // After the deal the dealt cards were DECK_stockSize up to DECK_stockSize+n-1, and
                // pile 0 gets the highest one. For example, with 10 piles and 40 left, pile 0 gets
                // DECK_49 and pile 9 gets DECK_40.
                String deckName = "DECK_" + ((stockSize + model.piles.length) - i - 1);
                DraggableCard revealed = (DraggableCard) table.findActor(deckName);
                if (revealed == null) continue;

                // Later piles get higher z-indices, so each dealt card is drawn above those dealt
                // before it.
                final int zIndex = 9999 + i;
                // Piles are dealt 0.2 s apart. For example, pile 4 starts after 0.8 s.
                float delay = i * 0.19999999f;

                float targetX = columnBounds[i].x;
                float targetY = baseY;

                if (piles[i] > 0) {
                    Actor topActor = findCard(i, piles[i] - 1);
                    if (topActor != null) targetY = topActor.getY() - visibleGap * cardHeight;
                }

                final DraggableCard cardRef = revealed;
                // Renaming stops later DECK_ lookups from finding cards already dealt.
                cardRef.setName("CARD_" + revealed.tileState.toString());

                cardRef.addAction(Actions.sequence(
                    Actions.delay(delay),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            cardRef.setZIndex(zIndex);
                            cardRef.setFaceDown(false);
                        }
                    }),
                    Actions.moveTo(targetX, targetY, 0.5f, Interpolation.sine)
                ));
                cardRef.setHome(targetX, targetY);
                // The card is placed at the pile's old size, the row it now holds in the model.
                cardRef.setGridPosition(i + 1, piles[i]);
                // The effect fires 0.02 s before the card begins to move.
                cardRef.setPendingEffect(1, delay - 0.02f);
                cardRef.startFlip(false, delay * 1.1f);
            }

            if (model.deck.size() > 0) {
                // Only the new top of the stock becomes tappable.
                DraggableCard topDeck = (DraggableCard) table.findActor("DECK_" + (model.deck.size() - 1));
                if (topDeck != null) topDeck.setTapEnabled(true);
            }

            if (move.completedRuns != null) animateFill(move);
            if (move.flipped != null) revealTops(move);
            refreshLayout();

        } else {
            // Any other card is a tableau card, and a tap tries to send the cards from it upward
            // to another pile.
            int fromPile = card.gridX - 1;
            if (fromPile < 0 || fromPile >= model.piles.length) return false;

            // count is the tapped card plus every card above it in its pile.
            int count = model.piles[fromPile].size() - card.gridY;
            int destPile = -1;

            // Look for a target pile with move level 2, then 1, then 0
            if (suitCount > 1) {
                // Piles are tried in index order, so the lowest-numbered pile at the best
                // available level wins.
                for (int i = 0; i < columnBounds.length; i++) {
                    if (fromPile != i && model.canMove(card.gridX - 1, count, i, 2)) {
                        destPile = i;
                        break;
                    }
                }
            }

            if (destPile == -1) {
                for (int i = 0; i < columnBounds.length; i++) {
                    if (fromPile != i && model.canMove(card.gridX - 1, count, i, 1)) {
                        destPile = i;
                        break;
                    }
                }
            }

            if (destPile == -1) {
                for (int i = 0; i < columnBounds.length; i++) {
                    if (fromPile != i && model.canMove(card.gridX - 1, count, i, 0)) {
                        destPile = i;
                        break;
                    }
                }
            }

            if (fromPile >= 0 && destPile >= 0) {
                moveCards(fromPile, count, destPile, true);
            } else {
                // With no legal target, the card shakes in place and no move is recorded.
                card.shake();

                if (count > 1 && draggedCards.size() > 0) {
                    for (DraggableCard otherCard : draggedCards) {
                        otherCard.moveHome(0.1f, Interpolation.sine);
                        otherCard.locked = false;
                    }
                }
            }
        }
        resetState();
        return true;
    }

    // ── GameMode interface ────────────────────────────────────────

    @Override public GameContext getGame() { return screen.getContext(); }
    @Override public GameSession getRules() { return model; }
    @Override public boolean hasUndo() { return true; }
    @Override public int getCounterLayout() { return GameScreen.LAYOUT_NORMAL; }

    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    // ── Table generation ────────────────────────────────────────────

    @Override
    public Table getTable() {
        table = new Table();

        // One run is as long as the deck's highest rank.
        int runLength = model.deckType.getMaxRank();
        // Rows reserved for layout are one run plus 4 in landscape or 7 in portrait.
        int pileCount = runLength + (orientation == 1 ? 4 : 7);

        int columnCount = model.piles.length;
        columnBounds = new Rectangle[columnCount];
        hitBounds = new Rectangle[columnCount];

        // o is the first card's share of the pile height: 0.75 card heights.
        float o = 0.75f;
        // Pile height in card heights is 0.75 plus one visible gap per extra row.
        float totalRows = o + visibleGap * (pileCount - 1);
        float fullHeight = cardHeight * totalRows;
        float extraVertical = stageHeight - fullHeight;
        float extraHorizontal = (orientation == 1) ? 0.04f : 0.05f;
        // Landscape keeps 4% of the leftover height above the piles and portrait 5%. The stock
        // then sits 5% or 10% up from the bottom.
        float topBuffer = extraVertical * extraHorizontal;

        // The same variable is reused for the vertical fraction that places the stock: 5% in
        // landscape and 10% in portrait.
        extraHorizontal = (orientation == 1) ? 0.05f : 0.1f;
        float deckOffset = extraVertical * extraHorizontal;

        float totalCardWidth = cardWidth * columnCount;
        float extraSpace = stageWidth - totalCardWidth;
        // Landscape keeps a quarter of the free width at each side and portrait keeps 15%.
        float sideBuffer = extraSpace * ((orientation == 1) ? 0.25f : 0.15f);
        // The side buffer is subtracted once for each side before the rest is spread between the
        // gaps. For example, width 1000 and 10 cards of 80 in landscape gives (200-50-50)/9 ≈
        // 11.1. A single column would divide by zero.
        float spaceBetween = (extraSpace - sideBuffer - extraSpace * ((orientation == 1) ? 0.25f : 0.15f)) / ((float) (columnCount - 1));

        float startX = sideBuffer + marginX;

        // Board state 10 is the only state that plays the deal-in animations.
        boolean drawEffects = model.state == 10;

        for (int i = 0; i < columnBounds.length; i++) {
            float x = cardWidth * i + startX + i * spaceBetween;
            // The first card sits 1.06 card heights below the top buffer in landscape and 1.3 in
            // portrait.
            float y = stageHeight - topBuffer - cardHeight * ((orientation == 1) ? 1.06f : 1.3f);
            // Every column gets the same y, so baseY is shared by all piles.
            baseY = y;

            // Column rectangles are 1.5 cards tall, and the drop areas inherit that height.
            columnBounds[i] = new Rectangle(x, y, cardWidth, cardHeight * 1.5f);
            hitBounds[i] = new Rectangle(columnBounds[i]);
            // Widening by half the spacing on each side makes adjacent drop areas meet with no
            // dead zone.
            hitBounds[i].x -= spaceBetween / 2f;
            hitBounds[i].width += spaceBetween;
        }

        // Draw stock pile
        deckX = 0.2f * cardWidth + marginX;
        deckY = deckOffset;

        // Stock cards slide in from 1.25 card widths left of the play area.
        float startDeckX = -cardWidth * 1.25f;
        float startDeckY = deckY;

        for (int i = 0; i < model.deck.size(); i++) {
            // Each group of one card per column is raised by offsetStep*50, so the stock shows how
            // many deals remain.
            int group = i / columnBounds.length;
            Card cardData = model.deck.get(i);
            float stackX = deckX + i * offsetStep;
            // With 10 columns, stock card 23 is in group 2. It sits 23 steps right and 23 plus 100
            // steps up.
            float stackY = deckY + i * offsetStep + group * offsetStep * 50f;

            DraggableCard deckCard = new DraggableCard(this, cardData, stackX, stackY, cardWidth, cardHeight, "DECK_" + i);
            // Only the top stock card accepts taps.
            deckCard.setTapEnabled(i == model.deck.size() - 1);
            deckCard.tapCount = 1;
            deckCard.dragLevel = 1;

            // The deal-in animation plays only in the ready state (10). Stock cards slide in from
            // the left after 1.28 s.
            if (drawEffects) {
                float realX = deckCard.getX();
                float realY = deckCard.getY();

                deckCard.setPosition(startDeckX, startDeckY);
                deckCard.addAction(Actions.sequence(Actions.delay(1.28f), Actions.moveTo(realX, realY, 1f, Interpolation.sine)));
            }
            table.addActor(deckCard);
        }

        // Draw foundation tiles
        int foundationPileSize = model.deckType.getMaxRank();

        for (int i = 0; i < model.completed.size(); i++) {
            // With runs of 13, completed card 15 belongs to run 1 and sits at position 2 in it.
            int pile = i / foundationPileSize;
            int index = i % foundationPileSize;

            // This is the same x formula animateFill uses for a freshly completed run, so the
            // cards stay put when the table is rebuilt.
            float foundationX = deckX + cardWidth * 1.35f + pile * cardWidth * 0.75f + index * offsetStep * 2;
            float foundationY = deckY;
            Card tileData = model.completed.get(i);

            DraggableCard c = new DraggableCard(this, tileData, foundationX, foundationY, cardWidth, cardHeight, "CARD_" + tileData.toString());
            table.addActor(c);
        }

        // Draw tableau tiles
        startDeckX = stageWidth / 2f - cardWidth / 2f;
        // Tableau cards start below the bottom centre and are staggered by column and row.
        startDeckY = 0 - this.cardHeight * 1.5f;

        for (int i = 0; i < model.piles.length; i++) {
            CardList pile = model.piles[i];
            float startY = columnBounds[i].y;
            float cardX = columnBounds[i].x;
            float cardY = startY;

            for (int value = 0; value < pile.size(); value++) {
                Card tileData = pile.get(value);
                DraggableCard c = new DraggableCard(this, tileData, cardX, cardY, cardWidth, cardHeight, "CARD_" + tileData.toString());
                // The grid position ties the actor to its model pile and row for findCard and
                // collectCards.
                c.setGridPosition(i + 1, value);
                c.tapCount = 1;
                c.dragLevel = 1;

                if (drawEffects) {
                    // Column 3, row 2 waits 0.36 s plus 0.12 s, 0.48 s in total.
                    float delay = i * 0.12f + value * 0.02f * 3f;

                    c.setPosition(startDeckX, startDeckY);
                    c.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(cardX, cardY, 1f, Interpolation.sine)));

                    // Every fifth card gets a pending effect 0.4 s after its flight begins.
                    if (value % 5 == 0) c.setPendingEffect(1, delay + 0.4f);
                }
                table.addActor(c);
                // Rotated cards overlap at half the visible gap.
                cardY -= cardHeight * (tileData.rotated ? hiddenGap : visibleGap);
            }
        }

        // refreshLayout needs the hitBounds and table made above. It sets the drag permissions and
        // drop areas for the new board.
        refreshLayout();
        return table;
    }

    @Override
    public Table getBottomTable() {
        return new Table();
    }

    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;

        // The play area size and margin drive every card and gap size set below.
        stageWidth = GameScreen.getPlayWidth(stage);
        stageHeight = GameScreen.getPlayHeight(stage);
        marginX = GameScreen.getHalfMargin();

        // 1 means landscape, 2 means portrait. This must run before getTable, which reads every
        // size set here.
        orientation = stageWidth > stageHeight ? 1 : 2;

        int runLength = model.deckType.getMaxRank();
        // The longest expected pile is one run plus 3 cards in landscape or plus 7 in portrait.
        // TileLayout uses it to fit the cards vertically.
        int maxStackSize = runLength + (orientation == 1 ? 3 : 7);

        int columns = model.piles.length;
        // TileLayout supplies the card width, the card height and the ratio used as the visible
        // gap for this column count and pile length.
        TileLayout layout = new TileLayout(stage, columns, 0, 3, maxStackSize);
        cardWidth = layout.width;
        cardHeight = layout.height;
        visibleGap = layout.ratio;
        // Rotated cards overlap at half the spacing of visible cards.
        hiddenGap = visibleGap * 0.5f;
        // The stacking step is 0.4% of the card width, used for stock and foundation offsets.
        offsetStep = (cardWidth * 0.004f);
    }

}
