/*
 * Runs the layout, drawing and input handling for a solitaire mode in which every card has one
 * fixed target slot, picked by its suit and rank. layoutStage must run first: it chooses a wide or
 * portrait arrangement and the card size. getTable then uses those sizes to fill slotBounds and
 * build named card actors, and getBottomTable uses them to size the drop highlight. onDrag and
 * onTap test the touch point or card against slotBounds and rearrange actors found by name in the
 * last built table. They pass each play to the KingsState model, which decides whether a move is
 * accepted and when the game ends.
 */
package app.solitaire.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.cards.CardList;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.CardImage;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

/**
 * Lays out the pile slots as a grid with a fanned deck beside it. slotBounds is indexed [suit -
 * 1][board index of rank], so each card has exactly one target slot.
 */
public class FourKingsScreen extends GameMode {

  /**
   * Half the extra width and height the scaled highlight covers beyond one card. They are set in
   * getBottomTable and subtracted in onDrag so the enlarged border centres on a slot.
   */
  private float offsetX;
  private float offsetY;

  /**
   * 1 lays the piles out as rows with the deck on the right, and 2 lays them out as columns;
   * layoutStage chooses between them.
   */
  private int layoutMode;

  private float stageWidth;
  private float stageHeight;
  /**
   * Half margin taken from GameScreen; only the wide layout adds it to x positions.
   */
  private float margin;

  /**
   * Card size stays zero until layoutStage runs, so getTable and getBottomTable depend on that
   * call having happened.
   */
  private float cardWidth;
  private float cardHeight;
  private GameScreen game;
  private Stage stage;
  private KingsState model;

  /**
   * The table built by the latest getTable call; onDrag and its end-of-turn pass look actors up in
   * it by name.
   */
  private Table table;

  private Rectangle[][] slotBounds;

  /**
   * Drop-target border built in getBottomTable. onDrag moves and shows it, so that table must
   * exist before any drag.
   */
  private Image highlight;

  /**
   * Only stores its collaborators and a fresh model; every size starts at zero and layoutMode at 1
   * until layoutStage measures the stage.
   */
  public FourKingsScreen(GameScreen game, Stage stage) {

    this.stageWidth = 0;
    this.stageHeight = 0;
    this.margin = 0;

    this.cardWidth = 0;
    this.cardHeight = 0;
    this.layoutMode = 1;

    this.game = game;
    this.stage = stage;

    this.model = new KingsState();
  }

  /**
   * A drop counts only when the touch point, in the same coordinates as slotBounds, lies inside
   * the dragged card's target slot. Anywhere else the actors and the model are left untouched and
   * the highlight is hidden.
   */
  @Override
  public void onDrag(DraggableCard card, float x, float y, int phase) {
    // Phases 2 and 3 act only when the touch lands inside the card's own target slot.
    if (phase == 2 || phase == 3) {
      if (!card.tileState.isEmpty()) {
        // The rank's board index picks the column and suit - 1 picks the row, so suits must run
        // from 1 to 4.
        int rank = model.deckType.getIndex(card.tileState.rank);
        Rectangle bounds = slotBounds[card.tileState.suit - 1][rank];

        if (bounds.contains(x, y)) {
          highlight.setPosition(bounds.x - offsetX, bounds.y - offsetY);
          highlight.setVisible(true);

          // Phase 2 only previews the target. Returning here skips the hide at the end, so the
          // highlight stays shown.
          if (phase == 2) {
            return;
          }

          // The card freed by this play, made draggable further down; it stays null when no actor
          // is found, so no new card is offered.
          DraggableCard nextCard = null;

          float gap = 0f;

          // The last column holds a CardImage rather than a card. Filling it hides that image, and
          // the top deck card ("DECK" + size) becomes the next card to play.
          if (rank >= slotBounds[0].length - 1) {
            // Uses the same name getTable gives the image, suit - 1 followed by the last column
            // index.
            CardImage image = (CardImage) table.findActor((card.tileState.suit - 1) + "." + (rank));
            if (image != null) {
              image.setVisible(false);
              card.setDraggable(false);
              // Snaps the played card onto the slot and locks it there.
              card.setPosition(bounds.x, bounds.y);

              // Read before the model records the move, so DECKn is the current top deck card.
              if (model.deck.size() > 0) {
                nextCard = (DraggableCard) table.findActor("DECK" + model.deck.size());
              }
            }
          } else {
            // Any other slot holds a face-down card named "row.col". The played card takes its
            // place, and the displaced card becomes the next card.
            DraggableCard nextPlacedCard = (DraggableCard) table.findActor(
                (card.tileState.suit - 1) + "." + (rank));
            if (nextPlacedCard != null) {
              // Two deck-stack offsets, e.g. cardWidth 100 gives 2 * 3 = 6 px on each axis.
              gap = 2.0f * (cardWidth * 0.03f);
              card.setDraggable(false);
              // The played card takes the exact position of the face-down card it replaces.
              card.setPosition(nextPlacedCard.getX(), nextPlacedCard.getY());
              nextCard = nextPlacedCard;
            }
          }

          if (nextCard != null) {
            // Clearing the name stops later slot and "DECK" lookups from finding this card under
            // its old name.
            nextCard.setName("");
            // Raises the freed card above the other actors so it draws on top while it is dragged.
            nextCard.setZIndex(99);
            nextCard.setDraggable(true);
            nextCard.setFaceDown(false);
            // On the deck path gap is still zero, so a card taken from the deck stays where it
            // lay.
            nextCard.moveBy(gap, gap);
          }

          // Sound, particles and the end checks run only when the model accepts the move.
          if (model.addMove(new KingsState.CardMove(card.tileState))) {
            game.getContext()
                .playSound(1);

            if (getGame().getSettings().showLabels) {
              Effects.spawnParticles(game.getContext(), game.getOverlay(), bounds, 1f);
            }

            if (model.isFinished()) {
              // Game completed!
              game.handleGameOver();
            }

            // Same condition as isReplay in getTable: not finished, deck empty and nothing held.
            // Rotated pile cards then become tappable.
            boolean endTurn = !model.isFinished() && (model.deck == null
                || model.deck.size() == 0)
                && model.heldCard == null;

            if (endTurn) {
              // Scans every index of every pile, up to the size the model reports.
              for (int i = 0; i < model.piles.length; i++) {
                for (int x1 = 0; x1 < model.piles[i].size(); x1++) {
                  // Only rotated cards are named "pile.index" (see getTable), so face-up cards are
                  // not found here.
                  Actor actor = table.findActor(i + "." + x1);

                  if (actor != null) {
                    if (actor instanceof DraggableCard) {
                      DraggableCard e = (DraggableCard) actor;
                      if (e.tileState.rotated) {
                        e.setTapEnabled(true);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Every path except the phase 2 preview ends here, including rejected moves.
    highlight.setVisible(false);
  }

  /**
   * Returns true only to consume phase 1 on a rotated card. Every other case returns false, and a
   * finished game ignores taps altogether.
   */
  @Override
  public boolean onTap(DraggableCard card, float x, float y, int phase) {

    if (model.isFinished()) {
      return false;
    }

    // Phase 1 on a rotated card is consumed without any other effect.
    if (phase == 1) {

      if (card.tileState.rotated) {
        return true;
      }
    }

    // The card turns face up and the sound plays even if the model rejects the move.
    if (phase == 3) {
      card.setFaceDown(false);
      game.getContext()
          .playSound(1);
      if (model.addMove(new KingsState.CardMove(card.tileState))) {

        // The card's grid position is its own target slot
        if (card.gridY + 1 == card.tileState.suit && card.gridX == model.deckType.getIndex(
            card.tileState.rank)) {

          if (getGame().getSettings().showLabels) {
            Effects.spawnParticles(game.getContext(), game.getOverlay(),
                this.slotBounds[card.gridY][card.gridX], 1f);
          }
        }

        if (model.isFinished()) {
          // Game completed!
          game.handleGameOver();
        }
      }
    }
    return false;
  }

  @Override
  public GameContext getGame() {
    return game.getContext();
  }

  /**
   * The KingsState model doubles as the session rules, so the moves recorded by onDrag and onTap
   * are the ones it tracks.
   */
  @Override
  public GameSession getRules() {
    return model;
  }

  @Override
  public boolean canChangeDeck(DeckType oldType, DeckType newType) {

    // The deck can change only when both deck types share the same maximum rank.
    return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
  }

  /**
   * Rebuilds the table and slotBounds on every call, using the sizes set by layoutStage.
   */
  @Override
  public Table getTable() {

    Table table = new Table();
    // Replaces the table that onDrag searches, so actors from an earlier build are no longer
    // found.
    this.table = table;

    int maxRank1 = this.model.deckType.getMaxRank();
    float maxRank = maxRank1;

    // Only four rows exist, and the loops index them by pile, so piles.length must not exceed 4.
    slotBounds = new Rectangle[4][this.model.deckType.getMaxRank()];

    // Holds the top margin while the rows are placed, then the deck's vertical position.
    float bottomY = 0;
    // x position of the bottom deck card, worked out separately in each branch.
    float horizontalOffset2;
    float afterX;
    if (layoutMode == 1) {

      // The free height is split 20% above the top row, 30% across the three row gaps and the rest
      // below. With height 800 and cardHeight 150: free 200, top 40, gap 20.
      float stepY = stageHeight - (cardHeight * 4);
      bottomY = 0.20f * stepY;
      stepY -= (bottomY + stepY * 0.5f);
      stepY /= 3;

      // One card width beyond maxRank is reserved for the deck column.
      float stepX = stageWidth - cardWidth * (maxRank + 1);

      // Free width is split the same way as the height: 20% left of the first column and 30%
      // across maxRank gaps, which include the gap before the deck column. With width 1200,
      // cardWidth 80 and maxRank 13, free width is 80, the left margin 16 and each gap 24 / 13.
      afterX = 0.20f * stepX;
      stepX -= (afterX + stepX * 0.5f);
      stepX /= maxRank;

      float x = 0;
      float y;
      // Only the wide layout adds the margin.
      float startX = x + afterX + margin;

      for (int row = 0; row < this.model.piles.length; row++) {
        int col = 0;

        // Row 0 is the top row. With height 800, cardHeight 150, top 40 and gap 20, row 0 sits at
        // 610 and row 1 at 800 - 40 - 300 - 20 = 440.
        y = (stageHeight - bottomY - cardHeight * (row + 1)) - (stepY * row);

        for (; col < maxRank1; col++) {
          slotBounds[row][col] = new Rectangle(x + startX + cardWidth * col + col * stepX, y,
              cardWidth,
              cardHeight);
        }
      }

      // Centres the deck in the space right of the last column, moved back two stack offsets so
      // the fanned pile looks centred.
      Rectangle range = slotBounds[0][maxRank1 - 1];

      // afterX now marks the right edge of the last column.
      afterX = range.x + cardWidth;

      horizontalOffset2 = afterX + ((stageWidth + margin - afterX) / 2f) - cardWidth / 2f;
      horizontalOffset2 = horizontalOffset2 - cardWidth * 0.03f * 2f;

      // bottomY is reused from here on as the deck's vertical position, centred on the stage.
      bottomY = (stageHeight - cardHeight) / 2f;

    } else {

      // Portrait mode places piles as columns and ranks as rows. Five card widths cover four piles
      // plus the deck.
      float stepY = stageHeight - (cardHeight * maxRank);
      bottomY = 0.20f * stepY;
      stepY -= (bottomY + stepY * 0.5f);
      // maxRank ranks leave maxRank - 1 gaps between rows, and four piles leave three gaps between
      // columns.
      stepY /= maxRank - 1;

      float stepX = stageWidth - cardWidth * 5;
      afterX = 0.20f * stepX;
      stepX -= (afterX + stepX * 0.5f);
      stepX /= 3;

      float startX = afterX;
      float x;
      float y;

      for (int col = 0; col < this.model.piles.length; col++) {
        // Each pile is a column, and its rank slots run downward from row 0 at the top.
        x = startX + col * cardWidth + col * stepX;

        for (int row = 0; row < maxRank1; row++) {
          y = (stageHeight - bottomY - cardHeight * (row + 1)) - (stepY * row);
          slotBounds[col][row] = new Rectangle(x, y, cardWidth, cardHeight);
        }
      }

      // The fourth pile's column is the rightmost, so the deck is centred in the space to its
      // right.
      Rectangle range = slotBounds[3][0];

      afterX = range.x + cardWidth;
      horizontalOffset2 = afterX + ((stageWidth - afterX) / 2f) - cardWidth / 2f;
      horizontalOffset2 = horizontalOffset2 - cardWidth * 0.03f * 2f;

      bottomY = (stageHeight - cardHeight) / 2f;
    }

    // draw board cards
    boolean isNewGame = model.state == 10;
    // Cards are dealt in from 1.5 card heights below the stage, horizontally centred.
    float deckPutY = -cardHeight * 1.5f;
    // Start point that every dealt card and every deck card animates from.
    float deckStartX = stageWidth / 2f - cardWidth / 2f;

    // Computed once per build. When it is true, rotated pile cards are made tappable as they are
    // created.
    boolean isReplay = !this.model.isFinished() && (this.model.deck == null
        || this.model.deck.size() == 0) && this.model.heldCard == null;
    for (int p = 0; p < this.model.piles.length; p++) {
      CardList pile = this.model.piles[p];
      // The last slot of each pile shows a CardImage named like the face-down cards. In a new game
      // it grows from size zero after 1.8 s plus 0.08 s per pile.
      CardImage image = new CardImage(this, this.model.deckType, p + 1, slotBounds[p][maxRank1 - 1].x,
          slotBounds[p][maxRank1 - 1].y,
          isNewGame ? 0 : cardWidth, isNewGame ? 0 : cardHeight, p + "." + (maxRank1 - 1));

      if (isNewGame) {
        image.addAction(Actions.sequence(
            Actions.delay((p * 0.02f * 4) + 1.8f),
            Actions.sizeTo(cardWidth, cardHeight, 0.08f, Interpolation.sine)));
      }

      // The image is added before the pile's cards, so those cards draw above it.
      table.addActor(image);

      // At most maxRank cards per pile get actors.
      for (int i = 0; i < Math.min(pile.size(), maxRank); i++) {
        // Final slot position, kept while the card is moved to the deal start.
        float px = 0;
        float py = 0;
        // Rotated cards take the slot name so onDrag and the end-of-turn pass can find them
        // by position.
        String name = pile.get(i).rotated ? p + "." + i
            : pile.get(i).toString();
        DraggableCard lsCard = new DraggableCard(this, pile.get(i), slotBounds[p][i].x,
            slotBounds[p][i].y, cardWidth, cardHeight, name);

        if (isNewGame) {
          // Piles start 0.26 s apart and cards 0.02 s apart, e.g. pile 2, card 3 starts at 0.58 s.
          float delay = (p * 0.26f) + i * 0.02f;

          px = lsCard.getX();
          py = lsCard.getY();

          lsCard.setPosition(deckStartX, deckPutY);
          lsCard.addAction(
              Actions.sequence(
                  Actions.delay(delay),
                  Actions.moveTo(px, py, 1f, Interpolation.sine)
              )
          );

          // Cards 0, 5, 10 and so on get a pending effect 0.4 s after their deal starts.
          if (i % 5 == 0) {
            lsCard.setPendingEffect(1, delay + 0.4f);
          }
        }

        if (isReplay) {
          if (lsCard.tileState.rotated) {
            lsCard.setTapEnabled(true);
          }
        }

        // onTap compares gridY + 1 with the suit and gridX with the rank index, so the
        // argument order matters.
        lsCard.setGridPosition(i, p);
        // Cards are added in pile order, so later piles and higher indexes draw above earlier
        // ones.
        table.addActor(lsCard);
      }
    }

    // deck cards
    float stackDir = cardWidth * 0.03f;
    // Both offsets equal 3% of a card width, for example 3 px when cardWidth is 100.
    float animOffset = cardWidth * 0.03f;

    // Declared outside the loop so the held card can reuse it as the next stack index.
    int i = 0;
    // These locals shadow the highlight offset fields; the fields are set in getBottomTable.
    float offsetX = stackDir * 1;
    float offsetY = animOffset * 1;

    for (i = 0; i < this.model.deck.size(); i++) {
      // Deck cards are named "DECK1" to "DECKn". Each is shifted 3% of a card width diagonally, so
      // DECKn, the one onDrag looks up, sits on top.
      DraggableCard lsCard = new DraggableCard(this, this.model.deck.get(i),
          horizontalOffset2 + offsetX * i, bottomY + offsetY * i, cardWidth, cardHeight,
          "DECK" + (i + 1));

      if (isNewGame) {
        // Deck cards start after the board cards, 0.08 s apart; for example DECK6, at index 5,
        // starts at 2.2 s.
        float delay = 1.8f + (i * 0.02f * 4);

        float px = lsCard.getX();
        float py = lsCard.getY();

        lsCard.setPosition(deckStartX, deckPutY);
        lsCard.addAction(
            Actions.sequence(
                Actions.delay(delay),
                Actions.moveTo(px, py, 1f, Interpolation.sine)
            )
        );
        // The effect fires 0.45 s after the card's deal starts.
        lsCard.setPendingEffect(1, delay + 0.45f);
      }

      table.addActor(lsCard);
    }

    // A null or empty held card gets no actor.
    if (this.model.heldCard != null && !this.model.heldCard.isEmpty()) {
      offsetX = stackDir * 1;
      offsetY = stackDir * 1;
      // The held card sits one step above the top deck card. It has no name, so name lookups never
      // find it.
      i = this.model.deck.size();
      DraggableCard card = new DraggableCard(this, this.model.heldCard,
          horizontalOffset2 + offsetX * i, bottomY + offsetY * i,
          cardWidth, cardHeight, "");

      if (isNewGame) {
        // Same delay a deck card at this index would get, so the held card lands just after the
        // top deck card.
        float delay = 1.8f + (this.model.deck.size() * 0.02f * 4);
        float px = card.getX();
        float py = card.getY();

        card.setPosition(deckStartX, deckPutY);
        card.addAction(
            Actions.sequence(
                Actions.delay(delay),
                Actions.moveTo(px, py, 1f, Interpolation.sine)
            )
        );

        card.setPendingEffect(1, delay + 0.45f);
      }

      card.setDraggable(true);
      table.addActor(card);
    }

    return table;
  }

  /**
   * Must run before getTable and getBottomTable, which read the card sizes and stage sizes stored
   * here.
   */
  @Override
  public void layoutStage(Stage stage) {
    this.stage = stage;

    float maxRank = this.model.deckType.getMaxRank();

    this.stageWidth = GameScreen.getPlayWidth(stage);
    this.stageHeight = GameScreen.getPlayHeight(stage);
    this.margin = GameScreen.getHalfMargin();

    // Card width is computed for both layouts and the larger one wins. Wide reserves 1.5 + maxRank
    // widths by 4.1 heights; portrait reserves 5.25 widths by maxRank + 0.5 heights.
    float widthWide = DeckUtils.scaleToFit(stageWidth, stageHeight,
        1.5f + maxRank,
        4.1f);

    float widthPortrait = DeckUtils.scaleToFit(stageWidth, stageHeight,
        5.25f,
        maxRank + 0.5f);

    // Equal widths go to the portrait layout.
    if (widthWide > widthPortrait) {
      layoutMode = 1;
      cardWidth = widthWide;
    } else {
      layoutMode = 2;
      cardWidth = widthPortrait;
    }

    // Height follows from the deck's width-to-height ratio.
    cardHeight = cardWidth / DeckUtils.ratio;

  }

  /**
   * Builds a new highlight on each call and replaces the field, so onDrag always moves the latest
   * one.
   */
  @Override
  public Table getBottomTable() {

    Table table = new Table();

    // Create image to highlight possible moves
    highlight = new Image(this.game.getContext().getAssets().uiAtlas.findRegion("cardborderg"));
    highlight.setSize(cardWidth, cardHeight);
    highlight.setPosition(0, 0);
    // Scaling grows the image from its origin. The offsets below move it back by half the growth,
    // e.g. 100 wide scaled to 120 gives an offset of 10.
    highlight.setScale(1.2f);
    highlight.setVisible(false);

    table.addActor(highlight);

    // Depends on cardWidth and cardHeight from layoutStage.
    this.offsetX = (highlight.getWidth() * highlight.getScaleX() - cardWidth) / 2f;
    this.offsetY = (highlight.getHeight() * highlight.getScaleY() - cardHeight) / 2f;

    return table;
  }

  @Override
  public int getCounterLayout() {
    return GameScreen.LAYOUT_LONG;
  }

  /**
   * Undo is always offered in this mode.
   */
  @Override
  public boolean hasUndo() {
    return true;
  }
}
