/*
 * Builds and drives the play area for a Canfield-style patience game on a scene2d stage: four
 * foundations, four tableau piles, a stock, a fanned waste and a reserve column, all drawn from
 * the piles held in a CanfieldGame. layoutStage must run first to fix card size and gaps. getTable
 * then creates a fresh table of card actors and tags each with a grid column and row that mirror
 * its pile and index in the game state. Taps and drags arrive in onTap and onDrag, which pick a
 * destination and hand it to moveStack. moveStack submits the move to the state and animates only
 * the actors affected; layoutCards then decides which actors may be tapped or dragged.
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
import app.game.ui.IconImage;
import app.game.ui.GameContext;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every method that reads card actors searches this.table, so getTable must have built it before
 * any input, auto-finish or layout call arrives.
 */
public class CanfieldScreen extends GameMode {

	/**
	 * Replaced on every getTable call; all actor lookups walk its children, so only actors added
	 * there are found.
	 */
	private Table table;
	private Image dealButton;
    /**
     * rowY is the tableau row's top, drawX/drawY the waste origin, deckX/deckY the stock origin,
     * stepX the small diagonal offset per stacked card and fanFactor the waste fan width as a
     * fraction of a card width.
     */
    private float rowY, drawX, drawY, deckX, deckY, stepX, fanFactor;
	private final int visibleCount = 3;
    /**
     * Both gaps are fractions of a card height, not pixels; each vertical step multiplies one of
     * them by cardHeight.
     */
    private float verticalGap = 0f, compactGap = 0f;
    private float screenWidth = 0, screenHeight = 0, topInset = 0;
    private float cardWidth = 0, cardHeight = 0;
    /**
     * Index i holds tableau pile i, which actors carry as grid column i + 1.
     */
    Rectangle[] pileBounds = null;
    /**
     * Copies of the pile rectangles widened by one gap; layoutCards later moves their y so drops
     * are caught near each pile's last card.
     */
    Rectangle[] pileHitBounds = null;
    /**
     * Index i holds foundation i, which actors carry as grid column 90 + i.
     */
    Rectangle[] foundationBounds = null;
    // drag and drop
    private int dragFrom = -1, dragCount = 0;
    /**
     * Holds only the cards below the grabbed one during a tableau drag, filled at touch-down and
     * reused when that drag ends or a later tap fails.
     */
    private ArrayList<DraggableCard> dragging = new ArrayList<DraggableCard>();
    private GameScreen game;
    private Stage stage;
	/**
	 * Owns all piles and move rules; this screen reads it and changes it only through addMove.
	 */
	private CanfieldGame state;

	/**
	 * The arrays hold four slots to match the four foundation and tableau loops; all geometry
	 * stays zero until layoutStage runs.
	 */
	public CanfieldScreen(GameScreen game, Stage stage) {
		this.game = game;
		this.stage = stage;
        this.pileBounds = new Rectangle[4];
        this.pileHitBounds = new Rectangle[4];
        this.foundationBounds = new Rectangle[4];
		this.state = new CanfieldGame();
	}

	/**
	 * Turns off tap and drag on every card actor currently on the table and always reports true.
	 */
	@Override public boolean startAutoFinish() {
		// disable tapping and dragging on all cards
		Array<Actor> children = this.table.getChildren();
		// Guards the loop so a table with no children is simply skipped.
		if (children != null)
			for (Actor a : children)
				if (a instanceof DraggableCard) {
					DraggableCard c = (DraggableCard) a;
					c.setTapEnabled(false);
					c.setDraggable(false);
				}
		return true;
	}

	/**
	 * Reached from the stock button's click listener. When addMove accepts, sound 6 plays and the
	 * game screen rebuilds the whole table, so no single actor is animated here.
	 */
	private void dealFromStock() {
		// A finished game ignores the button.
		if (state.isFinished())
			return;
        // Only an empty stock produces a move here; with cards left, drawing happens by tapping
        // the top stock card in onTap.
        if (state.deck.size() == 0) {
            if (state.addMove(new CanfieldGame.Move(true))) {
                getGame().playSound(6);
                game.rebuildAndSlide();
            }
        }
	}

	/**
	 * Must run before getTable, because every position there is built from the card size and gaps
	 * set here.
	 */
	@Override public void layoutStage(Stage stage) {
		this.stage = stage;
        this.screenWidth = GameScreen.getPlayWidth(stage);
        this.screenHeight = GameScreen.getPlayHeight(stage);
        this.topInset = GameScreen.getHalfMargin();
        // The deck's max rank feeds the layout, so card size depends on the deck type; verticalGap
        // is the layout's ratio.
        TileLayout layout = new TileLayout(stage, 7.5f, 1f, 0f, this.state.deckType.getMaxRank()/2 + 1);
        this.cardWidth = layout.width;
        this.cardHeight = layout.height;
        this.verticalGap = layout.ratio;
        this.compactGap = verticalGap * 0.5f;
		// With a card width of 100 each stacked stock or waste card moves 0.4 pixels on each axis.
		this.stepX = this.cardWidth * 0.004f;
		// Waste cards fan wider in landscape, 40% of a card width per step against 30% in
		// portrait.
		this.fanFactor = (screenWidth > screenHeight) ? 0.4f : 0.3f;
	}

	/**
	 * Builds a new table from the current state. Actors are added in drawing order, so foundations
	 * sit lowest, then the stock button, tableau, stock, waste and reserve. The final layoutCards
	 * call sets which actors take input.
	 */
	@Override public Table getTable() {
		this.table = new Table();

        float scale = this.state.deckType.getMaxRank();
        // Height of a full column in card heights: one card plus maxRank - 1 gaps. With max rank
        // 13 and gap 0.3 that is 4.6.
        float yFactor = verticalGap * (scale-1f) + 1f;
        // 1 = landscape, 2 = portrait
        int orientation = screenWidth > screenHeight ? 1 : 2;
        // The foundation row is placed this far below the top edge: 15% of the height left after
        // the board-scaled card height.
        float topMargin = (this.screenHeight - this.cardHeight * yFactor) * 0.15f;
        // Seven card widths are treated as the board width when splitting the spare space into
        // margins and gaps.
        float helpSpanX = this.cardWidth * 7f;

        float remainingSpace = this.screenWidth - helpSpanX;
        float leftMargin = remainingSpace *
                (orientation == 1 ? 0.3f : 0.15f);
        float rightMargin = remainingSpace *
                (orientation == 1 ? 0.3f : 0.15f);

		// Landscape leaves 40% of the spare width for the six gaps, portrait 70%. Example: width
		// 1000 and card width 100 in landscape give spare 300, margins of 90 each and a gap of 20.
		float horizontalGap = (remainingSpace - leftMargin - rightMargin) /6f;
		// The top inset is added to the left margin too, shifting the whole board right by it.
		float initialOffsetX = leftMargin + topInset;
        // State 10 selects the opening animation, where elements start collapsed or off screen and
        // move into place.
        boolean animate = this.state.state == 10;

		for (int i = 0; i < foundationBounds.length; i++) {
            float x = initialOffsetX + i * this.cardWidth + i * horizontalGap;
            // y is a rectangle's bottom edge, so the foundation tops sit topMargin below the
            // screen top.
            float y = this.screenHeight - topMargin - this.cardHeight;
            foundationBounds[i] = new Rectangle(x, y, this.cardWidth, this.cardHeight);
        }

		for (int i = 0; i < pileBounds.length; i++) {
            float x = initialOffsetX + i * this.cardWidth + i * horizontalGap;
            float y = this.screenHeight - topMargin;
            // rowY is the same for every pile. The tableau starts one card plus 1.06 (landscape)
            // or 1.3 (portrait) card heights below the foundation row.
            rowY = y - this.cardHeight -
                    this.cardHeight * (orientation == 1 ? 1.06f : 1.3f);
			// The drop area starts 1.5 card heights tall; layoutCards later moves the hit boxes to
			// follow pile length.
			pileBounds[i] = new Rectangle(x, rowY, this.cardWidth, this.cardHeight * 1.5f);
			pileHitBounds[i] = new Rectangle(pileBounds[i]);
			// Each hit box reaches half a gap to either side, so neighbouring boxes together cover
			// the gap between piles without overlapping.
			pileHitBounds[i].x -= horizontalGap / 2;
			pileHitBounds[i].width += horizontalGap;
		}

        // Distance from the last foundation's left edge to the stock. Landscape with card width
        // 100 and gap 20 gives 305 + 60 = 365; portrait gives 285 whatever the gap.
        float xDistance = (orientation == 1)?
                this.cardWidth * 3.05f + horizontalGap * 3f:
                this.cardWidth * 2.85f;

		// The stock shares the foundation row, so deckY equals the foundation y.
		deckX = foundationBounds[foundationBounds.length - 1].x + xDistance;
		deckY = foundationBounds[0].y;
		// The waste sits one card width and one gap left of the stock.
		drawX = deckX - this.cardWidth - horizontalGap * 1f;
		drawY = deckY;

		// The deal animation starts centred horizontally, below the bottom edge.
		float startX = this.screenWidth/2f - this.cardWidth/2;
		// Start point for tableau cards sliding in during the opening animation.
		float startY = 0 - this.cardHeight * 1.5f;


		// fountain images
		for (int i = 0; i < foundationBounds.length; i++) {
            float x = foundationBounds[i].x;
            float y = foundationBounds[i].y;
            // While animating, icons start at zero size and grow in 0.08 s, each 0.08 s after the
            // one before.
            float width = (animate)? 0f : this.cardWidth;
            float height = (animate)? 0f : this.cardHeight;
			Actor fountain = new IconImage(this, 0, x, y,
					width, height, "FOUNTAIN_" + i);
			if (animate)
                fountain.addAction(Actions.sequence(Actions.delay(i * 0.02f * 4f),
                        Actions.sizeTo(this.cardWidth, this.cardHeight, 0.08f, Interpolation.sine)));
			table.addActor(fountain);
			// Each foundation label shows the rank the state says foundations start from.
			Label rankLabel = new Label(this.state.deckType.getRankLabel(this.state.startRank),
                    game.getSkin(), "label_outline");
			rankLabel.setPosition(fountain.getX() + this.cardWidth / 2f,
                    fountain.getY() + this.cardHeight / 2f, Align.center);
			if (animate) {
                rankLabel.setVisible(false);
				rankLabel.addAction(Actions.sequence(Actions.delay(i * 0.02f * 4f + 0.16f),
						Actions.visible(true)));
            }
			table.addActor(rankLabel);
			ArrayList<Card> pile = this.state.foundations[i];
			for (int j = 0; j < pile.size(); j++) {
				Card card = pile.get(j);
				// All cards of a foundation share one position; later cards are added later, so
				// the top card is drawn above.
				DraggableCard cardActor = new DraggableCard(this, card,
                        foundationBounds[i].x, foundationBounds[i].y,
                        this.cardWidth, this.cardHeight, "CARD_" + card.toString());
				// Grid columns are 0 for the waste, 1 and up for tableau piles, 80 for the
				// reserve, 90 to 93 for foundations and -1 for the stock.
				cardActor.setGridPosition(i + 90, j);
                // Every card actor in this screen gets tapCount and dragLevel 1.
                cardActor.tapCount = 1;
                cardActor.dragLevel = 1;
				table.addActor(cardActor);
			}
		}

		// deck button
		TextureRegion dealRegion = game.getContext().getAssets()
				.getFontRegionFor(this.state.deckType, -1);
		// The stock button uses the region the assets return for this deck type with index -1.
		this.dealButton = new Image(dealRegion);
        this.dealButton.setPosition(deckX, deckY);
        // While animating, the button starts at zero size and grows after 0.4 s, once the
        // foundation icons are in place.
        this.dealButton.setSize(((animate)? 0f : this.cardWidth),
                (animate)? 0f : this.cardHeight);
		if (animate)
			this.dealButton.addAction(Actions.sequence(Actions.delay(0.39999998f),
                    Actions.sizeTo(this.cardWidth, this.cardHeight,
					0.08f, Interpolation.sine)));
		// Clicks go to dealFromStock, which acts only when the stock is empty.
		this.dealButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float ux, float uy) {
                dealFromStock();
            }
		});
		table.addActor(dealButton);
		// The stock button shows only while the stock and waste together hold more than one card.
		dealButton.setVisible(this.state.deck.size() + this.state.waste.size() > 1);

		// tableau cards
		for (int i = 0; i < this.state.tableau.length; i++) {
			// Each pile is laid from its top row downward, y shrinking by one gap per card.
			ArrayList<Card> pile = this.state.tableau[i];
            float x = pileBounds[i].x;
			float y = pileBounds[i].y;
			for (int j = 0; j < pile.size(); j++) {
				Card card = pile.get(j);
				DraggableCard cardActor = new DraggableCard(this, card,
                        x, y, this.cardWidth, this.cardHeight, "CARD_" + card.toString());
				cardActor.setGridPosition(i + 1, j);
                cardActor.tapCount = 1;
                cardActor.dragLevel = 1;
				if (animate) {
                    // Piles start 0.12 s apart and cards within a pile 0.06 s apart. Card 3 of
                    // pile 2 waits 0.42 s.
                    float delay = i * 0.12f + j * 0.02f * 3f;
					// While animating, the actor starts at startX/startY and its real place is
					// reached only by the moveTo action.
					cardActor.setPosition(startX, startY);
					cardActor.addAction(Actions.sequence(Actions.delay(delay),
							Actions.moveTo(x, y, 1f, Interpolation.sine)));
					// Every fifth card of a pile, starting with the first, gets a pending effect
					// 0.4 s after it starts moving.
					if (j % 5 == 0)
						cardActor.setPendingEffect(1, delay + 0.4f);
				}
				table.addActor(cardActor);
                // Rotated cards stack at the compact gap, and all others at the full vertical gap.
                y -= this.cardHeight * (card.rotated ? compactGap : verticalGap);
			}
		}

		// deck cards
        startX = this.screenWidth + this.cardWidth * 1.25f;
		// Stock actors are stacked at deckX/deckY with the stepX offset; during the opening they
		// start off the right edge.
		for (int i = 0; i < this.state.deck.size(); i++) {
			Card card = this.state.deck.get(i);
            // Each later stock card is shifted up and right by 0.4% of a card width, giving a thin
            // stacked edge.
            float x = this.deckX + i * stepX;
            float y = this.deckY + i * stepX;
            DraggableCard cardActor = new DraggableCard(this, card, x, y, this.cardWidth,
                    this.cardHeight, "DECK_" + card.toString());
            // Column -1 makes onDrag ignore the actor and layoutCards skip it; only the top stock
            // card is enabled later.
            cardActor.setGridPosition(-1, -1);
			if (animate) {
                // Reads back the place just given to the actor before moving it off screen, so the
                // move action returns it there.
                x = cardActor.getX();
                y = cardActor.getY();
				cardActor.setPosition(startX, this.deckY);
				// All stock cards wait 2.48 s, after the tableau deal, and then slide in together.
				cardActor.addAction(Actions.sequence(Actions.delay(2.48f),
						Actions.moveTo(x, y, 1f, Interpolation.sine)));
			}
            cardActor.tapCount = 1;
            cardActor.dragLevel = 1;
			table.addActor(cardActor);
		}

		// waste cards
		for (int i = 0; i < this.state.waste.size(); i++) {
            // The shift rule matches fanDeck, so a rebuilt table and a fan after a draw give the
            // same waste positions.
            float fanOffset;
			// With 5 waste cards, rows 0 to 2 shift two fan widths, row 3 shifts one and row 4
			// none.
			if (i == this.state.waste.size() - 2)
                fanOffset = this.cardWidth * this.fanFactor;
			else if (i > this.state.waste.size() - 3)
                fanOffset = 0f;
			else
				fanOffset = this.cardWidth * 2f * this.fanFactor;

			Card card = this.state.waste.get(i);
            // Cards step diagonally by index and are shifted left by the fan offset, so the top
            // three stay readable.
            float x = this.drawX + i * stepX - fanOffset;
            float y = this.drawY + i * stepX;
            DraggableCard cardActor = new DraggableCard(this, card, x, y,
                    this.cardWidth, this.cardHeight, "DRAWS_" + card.toString());
            // Row i equals the card's waste index, which layoutCards compares with the waste size
            // to find the top card.
            cardActor.setGridPosition(0, i);
            cardActor.tapCount = 1;
            cardActor.dragLevel = 1;
			table.addActor(cardActor);
		}

		// reserve cards
        float x = this.drawX + this.fanFactor * 2f;
        // Reserve cards start on the tableau row's y and step down like a tableau pile.
        float y = this.pileBounds[this.pileBounds.length - 1].y;
		for (int i = 0; i < this.state.reserve.size(); i++) {
			Card card = this.state.reserve.get(i);
            DraggableCard cardActor = new DraggableCard(this, card, x, y,
                    this.cardWidth, this.cardHeight, "RESERVE_" + card.toString());
            cardActor.setGridPosition(80, i);
            cardActor.tapCount = 1;
            cardActor.dragLevel = 1;
			if (animate) {
                // Reserve cards arrive 1 s after the deal starts and 0.12 s apart; card 2 waits
                // 1.24 s.
                float delay = i * 0.12f + 1f;
				cardActor.setPosition(startX, this.deckY);
				cardActor.addAction(Actions.sequence(Actions.delay(delay),
						Actions.moveTo(x, y, 1f, Interpolation.sine)));
				cardActor.setPendingEffect(1, delay + 0.4f);
			}
			table.addActor(cardActor);
            y -= this.cardHeight * (cardActor.tileState.rotated ? compactGap : verticalGap);
		}

		// Run last so tap and drag flags match the state of the table just built.
		layoutCards();

		return table;
	}

	private void refresh() {
	}

	/**
	 * Submits a move from grid column from to column to and animates the moved actors. Columns 1
	 * to 10 are read as tableau piles, 0 as the waste, 80 as the reserve and 90 to 93 as
	 * foundations.
	 */
	private void moveStack(DraggableCard card, int from, int numberOfCards,
			int to, boolean byDrag) {
		// pile sizes before the move
		int beforeStartSize = (from >= 1 && from <= 10) ? this.state.tableau[from - 1].size() : 0;
		// Sizes are read before addMove changes the piles; any column outside 1 to 10 counts as
		// size 0.
		int beforeDestSize = (to >= 1 && to <= 10) ? this.state.tableau[to - 1].size() : 0;
        CanfieldGame.Move move = new CanfieldGame.Move(from, numberOfCards, to);
        // A rejected move changes nothing here; the caller's actor stays where it is.
        if (this.state.addMove(move)) {
			if (byDrag)
				game.getContext().playSound(1);

			// collect moved cards
			if (card != null && numberOfCards == 1) {
				// A single card is taken directly; runs are gathered by grid position, which still
				// holds the pre-move rows because the positions are updated only below.
				this.scratch.clear();
				this.scratch.add(card);
			} else {
				// With a 6-card source and 3 moved cards this gathers rows 3 to 5.
				this.collectRange(from, beforeStartSize - numberOfCards,
						beforeStartSize - 1, this.scratch);
			}

			// move stack to destination
			if (this.scratch.size() > 0) {
                float x = 0f, y = 0f;
				// A foundation destination places every moved card on the foundation rectangle.
				if (to >= 90 && to < 94) {
					x = this.foundationBounds[to - 90].x;
					y = this.foundationBounds[to - 90].y;
					// Particles and sound 7 play only when the showLabels setting is on; a drag
					// starts the particles 0.2 s later.
					if (this.getGame().getSettings().showLabels) {
						Rectangle r = this.foundationBounds[to - 90];
						Effects.spawnParticlesDelayed(game.getContext(), game.getOverlay(), r,
                                0.4f, (byDrag ? 0.2f : 0f) * 1f);
						getGame().playSound(7);
					}
				} else if (to >= 1 && to <= this.state.tableau.length) {
					// A tableau destination starts at the row top and is moved below the existing
					// last card next.
					x = this.pileBounds[to - 1].x;
					y = this.rowY;
				}
				// x and y stay 0 when the destination is neither a foundation nor a tableau pile,
				// so no card is moved.
				if (x > 0 && y > 0) {
					if (beforeDestSize >= 1) {
						// The old last card of the destination gives the start height: an actor at
						// y 300 with gap 0.3 and card height 100 puts the first moved card at 270.
						Actor a = this.findActorAt(to, beforeDestSize - 1);
						if (a != null)
							y = a.getY() - this.verticalGap * this.cardHeight;
					}
					for (int i = 0; i < this.scratch.size(); i++) {
						DraggableCard a = this.scratch.get(i);
						a.addAction(Actions.moveTo(x, y, (byDrag ? 0.3f : 0.1f) * 1f,
                                Interpolation.sine));
						// Setting home lets a later moveHome return the card to its new place.
						a.setHome(x, y);
						if (to >= 90 && to < 94) {
							// On a foundation the row is the new top index, the foundation size
							// after the move minus one.
							a.setGridPosition(to,
									this.state.foundations[to - 90].size() - 1);
						} else {
							// Tableau rows continue after the old cards: a destination of 3 cards
							// with a run of 2 gives rows 3 and 4.
							a.setGridPosition(to, beforeDestSize + i);
						}
						// In scene2d any index past the child count puts the actor last, so each
						// card in turn goes on top and the run keeps its order with its last card
						// uppermost.
						a.setZIndex(9999 - i);
                        // Each further card in the run steps one full gap lower.
                        y -= this.verticalGap * this.cardHeight;
					}
				}
			}

			// turn up the new top card of the source pile
			if (move.flipped && from >= 1 && from <= this.pileBounds.length) {
				// After the move the new top of the source pile sits at row size - 1, which is
				// also its old grid row, so findActorAt still finds it.
				CardList pile = this.state.tableau[from - 1];
				if (pile.peekLast() != null) {
					DraggableCard beforeActor = this.findActorAt(from, pile.size() - 1);
					if (beforeActor != null && beforeActor.tileState.rotated) {
                        game.getContext().playSound(1);
						beforeActor.setFaceDown(false);
					}
				}
			}
			
			// re-fan the waste
            if (from == 0 && this.state.waste.size() > 0)
                this.fanDeck(0);
			
			// fix reserve
            if (from == 80 && this.state.reserve.size() > 0 &&
					this.state.reserve.peekLast() != null) {
                // The reserve's new top is turned face up whenever its actor is still face down,
                // then waste re-fanning is left to fanDeck.
                DraggableCard beforeActor = this.findActorAt(from, this.state.reserve.size() - 1);
				if (beforeActor != null && beforeActor.tileState.rotated) {
                    game.getContext().playSound(1);
					beforeActor.setFaceDown(false);
				}
			}

			// Auto-finish availability is refreshed before the game-over check.
			game.updateAutoFinish();
			if (this.state.isFinished()) {
                game.handleGameOver();
			}

			// Same visibility rule as in getTable.
			this.dealButton.setVisible(this.state.deck.size() + this.state.waste.size() > 1);
			// Tap and drag flags and hit boxes are recomputed for the changed piles.
			this.layoutCards();
		}
	}

	/**
	 * Scans all children, including stock, waste and foundation actors, so the match is not
	 * limited to the tableau.
	 */
	private DraggableCard findCardActor(Card card) {
		Array<Actor> children = this.table.getChildren();
		if (children != null)
			for (Actor a : children)
				if (a instanceof DraggableCard) {
					DraggableCard actor = (DraggableCard) a;
					Card pCard = actor.tileState;
					// The first actor with the same rank and suit is returned.
					if (pCard.rank == card.rank && pCard.suit == card.suit)
						return actor;
				}
		return null;
	}

	/**
	 * Grid column and row are the link from a state position to its actor; null means no actor
	 * carries that position, and callers check for it.
	 */
	private DraggableCard findActorAt(int gridX, int gridY) {
		Array<Actor> children = this.table.getChildren();
		if (children != null)
			for (Actor a : children)
				if (a instanceof DraggableCard) {
					DraggableCard c = (DraggableCard) a;
					if (c.gridX == gridX && c.gridY == gridY)
						return c;
				}
		return null;
	}

	/**
	 * Reused by moveStack for the cards being moved; it is cleared either directly or by
	 * collectRange before each use.
	 */
	private ArrayList<DraggableCard> scratch = new ArrayList<DraggableCard>();
	/**
	 * Fills out with actors in one grid column whose rows fall in the inclusive range min to max,
	 * sorted from top row down. An empty range leaves out empty.
	 */
	private void collectRange(int gridX, int min, int max, ArrayList<DraggableCard> out) {
		out.clear();
		Array<Actor> children = this.table.getChildren();
		if (children != null) {
			for (Actor a : children)
				if (a instanceof DraggableCard) {
					DraggableCard c = (DraggableCard) a;
					if (c.gridX == gridX && c.gridY >= min && c.gridY <= max) {
						out.add(c);
					}
				}
		}
		// Sorting matters because child order follows when actors were added or re-ordered, not
		// their row.
		if (out.size() > 0)
			Collections.sort(out, this.byIndex);
	}

	/**
	 * Orders actors by ascending gridY, so a collected run comes out from the pile's upper card to
	 * its last.
	 */
	private Comparator<DraggableCard> byIndex = new Comparator<DraggableCard>() {
		@Override
		public int compare(DraggableCard o1, DraggableCard o2) {
			return (o1.gridY < o2.gridY) ? -1 : 1;
		}
	};

	/**
	 * Picks the lowest-ranked candidate among the lone waste card and each tableau pile's top
	 * card, for auto-finish. With a waste 5 and pile tops 7 and 3, the pile holding 3 wins.
	 * Returns null when there is no candidate.
	 */
	private DraggableCard findLowestTop() {
		ArrayList<DraggableCard> tops = new ArrayList<DraggableCard>();
		// The waste counts as a candidate only while it holds exactly one card.
		if (this.state.waste.size() == 1) {
			Card w = this.state.waste.get(0);
			// The waste card is found by its DRAWS_ name, the name drawn cards are given.
			DraggableCard wActor = (DraggableCard) this.table
					.findActor("DRAWS_" + w.toString());
			if (wActor != null)
				tops.add(wActor);
		}
		// Tableau tops are matched by rank and suit through findCardActor.
		for (ArrayList<Card> pile : this.state.tableau) {
			if (pile.size() > 0) {
				Card top = pile.get(pile.size() - 1);
				DraggableCard actor = this.findCardActor(top);
				if (actor != null)
					tops.add(actor);
			}
		}
		// Empty candidate list ends auto-finish through the null return.
		if (tops.size() == 0) {
			return null;
		} else if (tops.size() == 1) {
			return tops.get(0);
		} else {
			// Ties keep the earliest candidate, so the waste card wins first, then lower pile
			// numbers.
			DraggableCard top = tops.get(0);
			for (DraggableCard c : tops) {
				if (c.tileState.rank < top.tileState.rank)
					top = c;
			}
			return top;
		}
	}

    /**
     * One auto-finish step taps the chosen card through the normal tap path as a completed tap,
     * then reports 0.175 s before the next step, or 0 when nothing is left.
     */
    @Override
    public float autoFinishStep() {
        // tap the lowest top card
        DraggableCard top = this.findLowestTop();
        if (top != null) {
            // Raised to the top so its move animation draws above all other cards.
            top.setZIndex(9999);
            onTap(top, 0f, 0f, 3);
            return 0.175f;
        } else {
            return 0f;
        }
    }

    /**
     * Phase 1 is touch-down, 2 is movement and 3 is the drop, as the branches below treat them.
     */
    @Override
	public void onDrag(DraggableCard tile, float lastX, float lastY, int phase) {
		// Touches are ignored on stock actors (gridX -1) and once the game is finished.
		if (this.state.isFinished() || tile.gridX < 0)
			return;
		if (phase == 1) {
			// collect cards to drag
			tile.clearActions();
			// The grabbed card's grid column is the drag's source pile.
			int startPile = tile.gridX;
			int size = 0;
			// Waste, reserve and foundation drags always carry one card, and size stays 0 so no
			// followers are collected.
			if (startPile == 0) {
				this.dragFrom = startPile;
				this.dragCount = 1;
			} else if (startPile < 80) {
				this.dragFrom = startPile;
				// Only tableau sources read the pile size.
				size = this.state.tableau[startPile - 1].size();
				// A tableau drag takes the grabbed card and everything below it. A 6-card pile
				// grabbed at row 2 gives 4 cards.
				this.dragCount = size - tile.gridY;
			} else if (startPile == 80) {
				this.dragFrom = startPile;
				this.dragCount = 1;
			} else {
				this.dragFrom = startPile;
				this.dragCount = 1;
			}
			// find all tiles from startIndex to size
			this.dragging.clear();
			// A single-card drag leaves dragging empty.
			if (this.dragCount > 1) {
				// Collects only the followers, the rows after the grabbed card (rows 3 to 5 in
				// that example). The grabbed tile is handled on its own.
				this.collectRange(this.dragFrom, size - this.dragCount + 1, size - 1,
						this.dragging);
			}
			// put above all others
			tile.setZIndex(9999);
			// Each follower is moved above everything in row order, so the last one ends
			// uppermost.
			for (int i = 0; i < this.dragging.size(); i++)
				this.dragging.get(i).setZIndex(9999 + i);
		} else if (phase == 2 ||
				phase == 3) {
			// move all collected cards in parallel with top card
			if (this.dragging.size() > 0) {
                // Followers trail the grabbed card one gap apart: a card at y 400 with gap 0.3 and
                // card height 100 puts them at 370, 340 and so on.
                float y = tile.getY();
				for (DraggableCard c : this.dragging) {
                    y -= verticalGap * this.cardHeight;
					c.setPosition(tile.getX(), y);
					// Followers stay locked while the drag continues and are released on the drop.
					c.locked = (phase == 2);
				}
			}
			// snap to possible destinations
            Rectangle snap = null;
            boolean possibleMove = false;
            int newPile = -1;
			// snap, newPile and possibleMove are recomputed on every movement and drop event from
			// the touch point lastX/lastY.
			if (this.dragCount == 1) {
				// Only a single card may go to a foundation. The loop does not break, so if
				// rectangles overlap, the last match wins.
				for (int i = 0; i < this.foundationBounds.length; i++) {
					Rectangle rect = this.foundationBounds[i];
					if (rect.contains(lastX, lastY)) {
						snap = this.foundationBounds[i];
						newPile = i + 90;
						possibleMove = this.state.canPlaceCard(tile.tileState, newPile);
					}
				}
			}
			// no move to foundation => move to a tableau pile
            if (snap == null && this.dragCount >= 1) {
				// Tableau hit boxes are tested only when no foundation matched; as with
				// foundations, the last matching box wins.
				for (int i = 0; i < this.pileHitBounds.length; i++) {
					Rectangle rect = this.pileHitBounds[i];
					if (rect.contains(lastX, lastY)) {
						snap = this.pileHitBounds[i];
						newPile = i + 1;
						// Waste, reserve and foundation sources always move one card, so only that
						// card is tested; tableau sources test the whole run.
						if (this.dragFrom == 0 || this.dragFrom == 80 || this.dragFrom >= 90) {
							possibleMove = this.state.canPlaceCard(tile.tileState, newPile);
						} else {
							possibleMove = this.state.canMoveRun(this.dragFrom, this.dragCount, newPile);
						}
					}
				}
			}
			// Only the drop acts on the result; movement events just track the snap target.
			if (phase == 3) {
				// perform drop (from drag)
				if (snap != null && possibleMove && newPile >= 0 && this.dragFrom != newPile) {
                    // The drop moves the grabbed card and its followers as one run of dragCount
                    // cards.
                    moveStack(tile, this.dragFrom, this.dragCount, newPile, false);
				} else {
					// return to old position
					tile.moveHome(0.2f, Interpolation.sine);
					// Followers return with the grabbed card when the drop is rejected.
					if (this.dragging.size() > 0)
						for (DraggableCard c : this.dragging)
                            c.moveHome(0.2f, Interpolation.sine);
				}
			}
			// refresh is called after a drop or whenever the card is over no target.
			if (snap == null || phase == 3) {
				this.refresh();
			}
		}
	}

	/**
	 * Phase 1 accepts a tap only while the game is unfinished; phase 3 carries it out and returns
	 * true; other phases return false.
	 */
	@Override public boolean onTap(DraggableCard tile, float lastX, float lastY, int phase) {
		if (phase == 1) {
			return !state.isFinished();
		} else if (phase == 3) {
			// face-down card: draw from the stock
			if (tile.tileState.rotated) {
                // Tapping a face-down actor draws; among stock actors layoutCards enables taps
                // only on the top card.
                CanfieldGame.Move move = new CanfieldGame.Move(true);
                if (this.state.addMove(move)) {
					// fan deck cards
					int amount = move.drawn;
					// move.drawn is the number of cards the state moved to the waste; fanDeck
					// re-lays the older waste cards and leaves these new ones to the loop below.
					this.fanDeck(amount);
					// animate to position
                    for (int i = 0; i < amount; i++) {
                        float fanOffset;
						// Of the new cards, the last sits unshifted, the one before it one fan
						// width left and the one before that two. Any earlier ones get no shift.
						if (i == amount-2)
                            fanOffset = this.cardWidth * this.fanFactor;
						else if (i == amount-3)
							fanOffset = this.cardWidth * 2f * this.fanFactor;
						else
							fanOffset = 0f;
						// The index of the top waste card after the draw.
						int index = this.state.waste.size() - 1;
						// Waste index of the i-th new card: a waste of 7 after drawing 3 gives 4,
						// 5 and 6.
						int deckIndex = this.state.waste.size() - amount + i;
						// Indexes outside the waste or actors not found are skipped rather than
						// stopping the loop.
						if (deckIndex < 0 || deckIndex >= this.state.waste.size())
							continue;
						Card card = this.state.waste.get(deckIndex);
						if (card == null)
							continue;
						DraggableCard actor = (DraggableCard) this.table
								.findActor("DECK_R" + card.toString());
						if (actor == null)
							continue;

						actor.setFaceDown(false);
						// Renamed so later lookups by the "DRAWS_" name, in fanDeck and
						// findLowestTop, find it as a waste card.
						actor.setName("DRAWS_" + actor.tileState.toString());
                        // Every new card uses the top waste index for its diagonal step, so the
                        // new cards differ only by the fan shift.
                        float x = this.drawX + index * stepX - fanOffset;
                        float y = this.drawY + index * stepX;
						actor.addAction(Actions.moveTo(x, y, 0.5f, Interpolation.sine));
						// Home is set to the same place the card is moving to, so a failed drag
						// returns it there.
						actor.setHome(this.drawX + index * stepX - fanOffset,
						              this.drawY + index * stepX);
						// The actor now belongs to the waste column at its waste index.
						actor.setGridPosition(0, deckIndex);
						// 9899 + i exceeds the child count, so each drawn card is moved on top in
						// draw order.
						actor.setZIndex(9899 + i);
                        game.getContext().playSound(1);
					}
					// Flags are updated so the new top waste card becomes tappable.
					this.layoutCards();
					game.updateAutoFinish();
				}
			} else {
				// tap to forward cards to target
                // moveable run
                int run = (tile.gridX >= 1 && tile.gridX <= this.state.tableau.length) ?
						this.state.tableau[tile.gridX - 1].size() - tile.gridY : 1;
				// Stays -1 until a foundation or tableau pile accepts the tapped card or run.
				int targetPile = -1;
				// Foundations are tried first, and only for a single card. The first one that
				// accepts it is used.
				if (run == 1) {
					// pick first foundation found
					for (int i = 0; i < this.foundationBounds.length; i++) {
                        // skip on same pile
                        if (tile.gridX != i + 90 && this.state.canPlaceCard(tile.tileState, i + 90)) {
                            targetPile = i + 90;
                            break;
                        }
                    }
				}
				// no foundation, then a tableau pile
                if (targetPile == -1) {
					// moveable run
					if (run <= 1) {
						// A single card is tested against each tableau pile in order, skipping its
						// own pile; the first pile that accepts it is used.
						for (int i = 0; i < this.pileBounds.length; i++) {
                            // skip on same pile
                            if (tile.gridX != i + 1 && this.state.canPlaceCard(tile.tileState, i + 1)) {
                                targetPile = i + 1;
                                break;
                            }
                        }
					} else {
						// A longer run is tested as a whole with canMoveRun from its source pile.
						for (int i = 0; i < this.pileBounds.length; i++) {
                            // skip on same pile
                            if (tile.gridX != i + 1 && this.state.canMoveRun(tile.gridX, run, i + 1)) {
                                targetPile = i + 1;
                                break;
                            }
                        }
					}
				}
				// targetPile stays -1 when no pile accepts the card, and the card shakes instead.
				if (tile.gridX >= 0 && targetPile >= 1) {
					// A tap passes byDrag true, which plays sound 1, uses the 0.3 s move and
					// delays foundation particles by 0.2 s.
					moveStack(tile, tile.gridX, run, targetPile, true);
				} else {
					// A tap with no target shakes the card.
					tile.shake();
					// dragging still holds the followers from the last touch-down. They are sent
					// home and unlocked.
					if (run > 1 && dragging.size() > 0)
						for (DraggableCard c : dragging) {
							c.moveHome(0.1f, Interpolation.sine);
							c.locked = false;
						}
				}
			}
			this.refresh();
			return true;
		}
		return false;
	}

	/**
	 * Lays out the waste except its last rotated entries, which the caller animates itself. The
	 * top card is unshifted, the one below it sits one fan width left, and all others sit two fan
	 * widths left.
	 */
	private void fanDeck(int rotated) {
		// The last rotated waste entries are left out; passing 0 lays out the whole waste.
		for (int i = 0; i < this.state.waste.size() - rotated; i++) {
            float fanOffset;
			if (i == this.state.waste.size() - 2)
                fanOffset = this.cardWidth * this.fanFactor;
			else if (i <= this.state.waste.size() - 3)
                fanOffset = this.cardWidth * 2f * this.fanFactor;
			else
                fanOffset = 0f;
			Card card = this.state.waste.get(i);
			// Looked up by the DRAWS_ name, so any waste card whose actor does not carry that name
			// is skipped.
			DraggableCard actor = (DraggableCard) this.table
					.findActor("DRAWS_" + card.toString());
			if (actor != null) {
                // Same formula as getTable, diagonal step by waste index minus the fan shift.
                float x = this.drawX + i * stepX - fanOffset;
                float y = this.drawY + i * stepX;
				// Only actors not already in place get a new action and home, so settled cards are
				// not re-animated.
				if (actor.getX() != x || actor.getY() != y) {
					actor.addAction(Actions.moveTo(x, y, 0.2f, Interpolation.sine));
					actor.setHome(x, y);
				}
			}
		}
	}

	/**
	 * Returns the shared game context, not the GameScreen held in game.
	 */
	@Override public GameContext getGame() {
		return this.game.getContext();
	}

	/**
	 * The Canfield state serves as the session's rules object.
	 */
	@Override public GameSession getRules() {
		return this.state;
	}

	/**
	 * Layout sizes and the foundation label depend on the deck's max rank, so a new deck type is
	 * allowed only with the same max rank.
	 */
	@Override public boolean canChangeDeck(DeckType oldType, DeckType newType) {
		return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
	}

	/**
	 * No bottom controls: a new, empty table every call.
	 */
	@Override public Table getBottomTable() {
		return new Table();
	}

	@Override public int getCounterLayout() {
		return GameScreen.LAYOUT_NORMAL;
	}

	@Override public boolean hasUndo() {
		return true;
	}
	
	/**
	 * Recomputes which actors take taps and drags from the current state, enables the top stock
	 * card, then moves the tableau hit boxes to follow pile length. Called after getTable, every
	 * move and every draw.
	 */
	private void layoutCards() {
		// Nothing is re-enabled while the game finishes itself.
		if (this.state.isAutoFinishing())
			return;

		// run lengths per tableau pile
		if (this.runLengths == null || this.runLengths.length != this.pileBounds.length) {
			// Allocated on the first call, since the initial array has one slot, and again only if
			// the pile count changes.
			this.runLengths = new int[this.pileBounds.length];
		}
		// The state fills one run length per tableau pile, the number of bottom cards that may
		// move together.
		this.state.countRunLengths(this.runLengths);

		// Actors are checked one by one against their grid position; stale positions would give
		// wrong flags, which is why moveStack and onTap update grid positions first.
		Array<Actor> children = this.table.getChildren();
		if (children != null) {
			for (Actor a : children) {
				if (!(a instanceof DraggableCard))
					continue;

				DraggableCard pileItem = (DraggableCard) a;
				// Stock actors are handled separately below.
				if (pileItem.gridX < 0)
					continue;

				// The same flag controls both tapping and dragging.
				boolean isDraggable;
				// Only the face-up top waste card is enabled; the reserve and each foundation
				// enable just their top card.
				if (pileItem.gridX == 0) {
					isDraggable = (!pileItem.tileState.rotated && this.state.waste.size() - 1 == pileItem.gridY);
				} else if (pileItem.gridX == 80) {
					isDraggable  = (this.state.reserve.size() - 1 == pileItem.gridY);
				} else if (pileItem.gridX >= 90 && pileItem.gridX < 94) {
					isDraggable  = (this.state.foundations[pileItem.gridX - 90].size() - 1 == pileItem.gridY);
				} else if (pileItem.gridX < 1) {
					isDraggable = false;
				} else if (pileItem.gridX > this.state.tableau.length) {
					isDraggable = false;
				} else {
					// vSize minus runLength is the first movable row of the pile.
					int vSize = this.state.tableau[pileItem.gridX-1].size();
					int runLength = this.runLengths[pileItem.gridX - 1];
					// countRunLengths fills one count per tableau pile, and only the last that
					// many cards of a pile are enabled. With 7 cards and a count of 2, rows 5 and
					// 6 can be tapped and dragged.
					isDraggable = (pileItem.gridY >= vSize - runLength);
				}
				pileItem.setTapEnabled(isDraggable);
				pileItem.setDraggable(isDraggable);
			}
		}
		// enable top drawable card
        if (this.state.deck.size() > 0) {
			// Stock actors have gridX -1 and are skipped above, so only the top stock card gets
			// taps, and it is never made draggable.
			Card topDraw = this.state.deck.peekLast();
			// Only taps are turned on for the stock top, so it can be tapped to draw but not
			// dragged.
			if (topDraw != null) {
				DraggableCard topItem = (DraggableCard) this.table.findActor("DECK_" + topDraw.toString());
				if (topItem != null)
					topItem.setTapEnabled(true);
			}
		}

		// update pile hit boxes
		for (int i = 0; i < this.pileHitBounds.length; i++) {
			// Moves the hit box down so its bottom sits half a card below the last card. With
			// cardHeight 100, verticalGap 0.3, compactGap 0.15 and 2 rotated plus 3 other cards, y
			// becomes rowY - 30 - 90 - 50. The box keeps its 1.5-card height.
			float pileHeight = rowY;
			// An empty pile keeps its box at rowY less half a card.
			if (state.tableau[i].size() >= 1) {
				int downCount = state.tableau[i].countRotated(true);
				int upCount = state.tableau[i].countRotated(false);
				pileHeight -= downCount * this.compactGap * this.cardHeight +
						upCount * this.verticalGap * this.cardHeight;
			}
			// Half a card below the last card marks the box bottom, so drops just under a pile
			// still hit it.
			pileHeight -= this.cardHeight * 0.5f;
			this.pileHitBounds[i].y = pileHeight;
		}
	}

	/**
	 * Starts with one slot and is resized by layoutCards to the number of tableau piles.
	 */
	private int[] runLengths = new int[1];

}
