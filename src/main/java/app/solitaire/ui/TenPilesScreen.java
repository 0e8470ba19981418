/*
 * Runs the table view for a ten-pile solitaire on top of a SolTenGame model: it builds card actors
 * for the deck, the reserve and the piles, turns drags and taps into model moves, and animates the
 * result. layoutStage must run before getTable, because it sets the card size, the stack spacing
 * and the small gap that getTable and the animations use. getTable then builds columnBounds and
 * dropBounds, which onDrag, onTap and updateCardStates read. Actors are tied to the model through
 * gridX (pile index plus one, or 0 for deck and reserve) and gridY (position in the pile), and
 * deck cards are also found by their names, DECK_ plus the deck index. After each accepted
 * addMove, the moved actors get new homes and grid positions, removed runs fan out, revealed pile
 * tops flip, and the active cards are recomputed.
 */
package app.solitaire.ui;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.TileLayout;
import app.cards.CardList;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * <h1>A Sol Ten layout</h1>
 *
 */
public class TenPilesScreen extends GameMode
{
	/**
	 * Rebuilt on every getTable call; findCardActor, collectCards and the DECK_ name lookups all
	 * search its children.
	 */
	private Table table;

	// local row variables
	private int orientation;
	/**
	 * The y of the first card in every pile, set in getTable; empty piles receive cards here, and
	 * the drop zones start from it.
	 */
	private float stackTopY;
	/**
	 * Origin of the deck row along the bottom margin, set in getTable and reused by fanOutCards to
	 * place reserve stacks.
	 */
	private float startX;
	/**
	 * Bottom row y for the deck and reserve, equal to the bottom margin computed in getTable.
	 */
	private float rowY;
	/**
	 * A very small spacing, 0.4% of card width from layoutStage, used to offset deck and reserve
	 * cards; it is not the column gap local to getTable.
	 */
	private float gap;

	/**
	 * Fraction of card height between face-up cards in a pile, taken from TileLayout in
	 * layoutStage.
	 */
	private float stackOffsetRatio = 0;
	private float hiddenOffsetRatio = 0;
	/**
	 * Play area width from layoutStage; it decides orientation and horizontal margins.
	 */
	private float stageWidth = 0;
	private float stageHeight = 0;
	/**
	 * Horizontal inset added to the column and deck x positions.
	 */
	private float stageTopInset = 0;
	/**
	 * Card size fitted by TileLayout; every position and offset in the layout scales with these.
	 */
	private float cardWidth = 0;
	private float cardHeight = 0;

	// calculated rectangles
	Rectangle[] columnBounds = null;
	/**
	 * Copies of columnBounds widened by the column gap; updateCardStates moves their y to just
	 * below each pile's last card.
	 */
	Rectangle[] dropBounds = null;

	// top card movement stuff
	private int selectedColumn = -1;
	/**
	 * Number of cards in the drag, counting the grabbed actor.
	 */
	private int selectedCount = 0;

	private Stage stage;

	// controller and model
	private GameScreen controller;
	/**
	 * Holds all pile, deck and reserve state; created once in the constructor and returned by
	 * getRules.
	 */
	private SolTenGame model;
	/**
	 * Cards that trail the dragged actor, not including the actor itself.
	 */
	private ArrayList<DraggableCard> movingCards = new ArrayList<DraggableCard>();

	private Comparator<DraggableCard> zOrderComparator = new Comparator<DraggableCard>()
	{
		@Override
		public int compare(DraggableCard o1, DraggableCard o2)
		{
			// Orders by ascending gridY, so the card nearest the pile top comes first, matching
			// the downward order in which moveCards lays cards out.
			return o1.gridY < o2.gridY ? -1 : 1;
		}
	};

	// scratch array
	private int[] runLengths = new int[1];
	/**
	 * Reused by moveCards to gather the actors being moved, so no list is made per move.
	 */
	private ArrayList<DraggableCard> scratchCards = new ArrayList<DraggableCard>();

	// main controller
	@Override
	public void onDrag(DraggableCard actor, float x, float y, int phase)
	{
		// if the game is over, or the source card is not set
		// for us, then there's nothing to do
		if (model.isFinished() || actor.gridX < 0) return;

		// Phase 1 records what was picked up; phases 2 and 3 move trailing cards with the pointer
		// and test drop zones, and phase 3 also commits or returns the cards.
		if (phase == 1)
		{
			// did we pick up an available card in the deck?
			if (actor.gridX == 0)   // face down stacked deck card?
			{
				// set grid refs for overlay ops
				selectedColumn = 99;
				// Only the single top deck card moves, so there are no trailing cards.
				selectedCount = 1;
				movingCards.clear();
			}
			else
			{
				// Stops any home or deal animation still running, which would otherwise fight the
				// drag position.
				actor.clearActions();

				// Pile cards use a 1-based gridX, and 0 means deck or reserve.
				selectedColumn = actor.gridX - 1;
				int cnt = model.piles[selectedColumn].size();
				// Counts the cards from this one to the pile end. A pile of 5 grabbed at gridY 2
				// gives 3.
				selectedCount = cnt - actor.gridY;

				// recreate moving cards from the selection
				movingCards.clear();

				// The range starts one past the grabbed card and ends at the pile's last index; a
				// pile of 5 grabbed at gridY 2 collects gridY 3 and 4.
				if (selectedCount > 1)
					collectCards(selectedColumn, cnt - selectedCount + 1, cnt - 1, movingCards);

				// deck zindex is set lower, so force high
				actor.setZIndex(9999);
				for (int ii = 0; ii < movingCards.size(); ii++)
				{
					DraggableCard o = movingCards.get(ii);
					// setZIndex clamps to the child count, so any of these large values moves a
					// card to the end of the draw order. Calling it in list order leaves the last
					// card on top.
					o.setZIndex(9999 + ii);
				}
			}
		}
		else if (phase == 2 || phase == 3)
		{
			if (movingCards.size() > 0)
			{
				// Trailing cards are placed relative to the actor's current y, so they follow
				// every pointer move.
				float y0 = actor.getY();
				for (DraggableCard moving : movingCards)
				{
					// Each trailing card sits one stack spacing below the one before it, following
					// the dragged actor.
					y0 -= stackOffsetRatio * cardHeight;
					moving.setPosition(actor.getX(), y0);
					// Phase 2 is the drag itself, which locks the trailing cards.
					moving.locked = phase == 2;
				}
			}

			// target and matched end up describing the last drop zone hit by the loop below.
			boolean matched = false;
			Rectangle target = null;

			int cnt = selectedCount;
			int toColumn = 0;

			// The loop does not break, and the zones overlap, so at a boundary the higher column
			// index wins.
			for (int ii = 0; ii < dropBounds.length; ii++)
			{
				if (dropBounds[ii].contains(x, y))
				{
					target = dropBounds[ii];
					// Mode 0 is the same looser check onTap uses as its fallback.
					matched = model.canMove(selectedColumn, cnt, ii, 0);
					toColumn = ii;
				}
			}

			// a parked card was released
			if (phase == 3)
			{
				// possible move?
				if (target != null && matched && selectedColumn != toColumn)
					moveCards(selectedColumn, cnt, toColumn, false);

				else // sending back
				{
					// Sends the card back to its stored home over 0.2 s when there is no valid
					// move or it was dropped on its own pile.
					actor.moveHome(0.2f, Interpolation.sine);

					if (movingCards.size() > 0)
					{
						for (DraggableCard moving : movingCards)
							moving.moveHome(0.2f, Interpolation.sine);
					}
				}
			}

			// still over a drop zone while dragging, keep the selection
			if (target != null && phase != 3)
				return;

			// clearSelection is empty, so selectedColumn, selectedCount and movingCards remain
			// until the next pickup.
			clearSelection();
		}
	}

	@Override
	public boolean onTap(DraggableCard actor, float x, float y, int phase)
	{
		// Phase 1 only answers whether the touch is taken; phase 3 acts on it, and any other phase
		// returns false.
		if (phase == 1)
		{
			// game over, don't move any more cards
			if (model.isFinished()) return false;

			// only start a drag when the card isn't animating
			return !actor.hasActions();
		}

		// A tap on a face-down deck card deals only while the deck holds more cards than there are
		// piles, so one card per pile is available.
		if (phase == 3)
		{
			// deal a new row of cards?
			if (actor.tileState.rotated && actor.gridX == 0 && model.deck.size() > model.piles.length)
			{
				// Pile sizes are taken before addMove so each dealt card lands one spacing below
				// the previous last card.
				final int[] piles = new int[model.piles.length];
				for (int ii = 0; ii < model.piles.length; ii++)
					piles[ii] = model.piles[ii].size();

				// deal one card from the deck onto each pile
				SolTenGame.Move move = new SolTenGame.Move(true);
				// When the model rejects the deal nothing is animated, but the tap is still
				// consumed.
				if (model.addMove(move))
				{
					for (int ii = 0, j = model.deck.size(); ii < model.piles.length; ii++)
					{
						// Actor names were fixed at build time, so with j being the deck size
						// after the deal, pile ii gets DECK_(j + piles - 1 - ii). With 10 piles
						// and 15 cards left, pile 0 gets DECK_24 and pile 9 gets DECK_15.
						DraggableCard o = (DraggableCard) table.findActor("DECK_" + (model.piles.length + j - ii - 1));
						if (o != null)
						{
							final DraggableCard c = o;
							// Each dealt card is raised to the end of the draw order when its
							// delay ends, so it covers the card it lands on.
							final int zIndex = ii + 9999;
							// Staggers the deal by about 0.2 s per pile.
							float delay = ii * 0.19999999f;

							final float colX = columnBounds[ii].x;
							// An empty pile receives its card at the pile top; otherwise it lands
							// one spacing below the current last actor.
							float y0 = stackTopY;

							if (piles[ii] > 0)
							{
								final DraggableCard t = findCardActor(ii, piles[ii] - 1);
								if (t != null)
									y0 = t.getY() - stackOffsetRatio * cardHeight;
							}

							// Renaming from DECK_ to CARD_ keeps later lookups by deck index from
							// finding a card that is now on a pile.
							c.setName("CARD_" + c.tileState.toString());
							c.addAction(sequence(delay(delay),
									run(new Runnable()
									{
										public void run()
										{
											c.setZIndex(zIndex);
											c.setFaceDown(false);
										}
									}),
									moveTo(colX, y0, 0.5f, Interpolation.sine)));

							c.setHome(colX, y0);
							// gridY equals the old pile size, so the card becomes the new last
							// card of that pile.
							c.setGridPosition(ii + 1, piles[ii]);
							// The effect fires just before the flip starts.
							c.setPendingEffect(1, delay - 0.02f);
							// The flip starts at 1.1 times the move delay, slightly after the card
							// begins to move.
							c.startFlip(false, delay * 1.1f);
						}
					}

					// cards added
					if (model.deck.size() > model.piles.length)
					{
						// When another full deal remains, the new top deck card stays tappable for
						// the next deal.
						DraggableCard o = (DraggableCard) table.findActor("DECK_" + (model.deck.size() - 1));
						if (o != null) o.setTapEnabled(true);
					}

					// if not clearing the deck...
					else if (model.deck.size() > 0)
					{
						// Fewer cards than piles are left, so the top one is shown face up after
						// about 2 s, when the ten staggered deals have finished.
						revealDeckTop(1.9999999f);
					}

					// handle any piles from this solution
					if (move.removedPiles != null)
						fanOutCards(move);

					if (move.revealedPiles != null)
						revealTopCards(move);

					// update the viewer states
					updateCardStates();
				}

				clearSelection();
				return true;
			}

			// a deck card that does not deal has no pile to move from
			if (actor.gridX <= 0) return true;

			// start a move of the selected card
			int fromColumn = actor.gridX - 1;
			int cnt = model.piles[fromColumn].size();

			int count = cnt - actor.gridY;
			int toColumn = -1;

			// find a pile that will accept this card
			for (int ii = 0; ii < columnBounds.length; ii++)
			{
				// The strict check (1) runs first and the looser one (0) only as a fallback.
				// Within each pass, the lowest matching column wins.
				if (fromColumn != ii && model.canMove(actor.gridX - 1, count, ii, 1))
				{
					toColumn = ii;
					break;
				}
			}

			// if we didn't find a location for these cards, try again with the looser check
			if (toColumn == -1)
			{
				for (int ii = 0; ii < columnBounds.length; ii++)
				{
					if (fromColumn != ii && model.canMove(actor.gridX - 1, count, ii, 0))
					{
						toColumn = ii;
						break;
					}
				}
			}

			// do the move
			if (fromColumn >= 0 && toColumn >= 0)
			{
				// send over the cards
				moveCards(fromColumn, count, toColumn, true);
			}
			else
			{
				// A shake signals that no pile accepts the tapped cards.
				actor.shake();

				// return doubles...
				if (count > 1 && movingCards.size() > 0)
					for (DraggableCard moving : movingCards)
					{
						moving.moveHome(0.1f, Interpolation.sine);
						moving.locked = false;
					}
			}

			clearSelection();
			return true;
		}

		return false;
	}

	/**
	 * Construct for a tableau viewer.
	 *
	 * @param controller the main controller
	 * @param stage the screen stage
	 */
	public TenPilesScreen(GameScreen controller, Stage stage)
	{
		// getTable and layoutStage fill in bounds and sizes later; the model exists from
		// construction.
		this.controller = controller;
		this.stage = stage;

		// blank list of screenable cards
		columnBounds = null;
		dropBounds = null;

		model = new SolTenGame();
	}

	// animate the card movements for newly dealt cards in the deck
	private void revealDeckTop(float delay)
	{
		// The top deck card is the one named with the last deck index.
		DraggableCard o = (DraggableCard) table.findActor("DECK_" + (model.deck.size() - 1));
		if (o != null)
		{
			final DraggableCard c = o;
			c.addAction(sequence(delay(delay),
					run(new Runnable()
					{
						public void run()
						{
							c.setFaceDown(false);
						}
					}),
					moveBy(0, cardHeight * 0.15f, 0.5f, Interpolation.sine)));

			// The effect fires just before the flip, which starts at 1.1 times the delay.
			c.setPendingEffect(1, delay - 0.02f);
			c.startFlip(false, delay * 1.1f);
			c.setTapEnabled(false);
			c.setDraggable(true);
			// The home is set at the raised spot that moveBy targets, so moveHome brings the card
			// back there and not to its old height.
			c.setHome(c.getX(), c.getY() + cardHeight * 0.15f);
			c.tapCount = 0;
			// Zero for both matches a dragged deck card; face-down deck cards are built with 1.
			c.dragLevel = 0;
		}
	}

	// animate the card movements for auto-moving cards in the deck
	private void moveCards(int fromColumn, int count, int toColumn, boolean sendSound)
	{
		// For the deck (99), collectCards ignores the range and returns only the top deck actor.
		int from = fromColumn == 99 ? 1 : model.piles[fromColumn].size();
		// Captured before addMove, so the moved cards get gridY to, to + 1, and so on.
		int to = model.piles[toColumn].size();

		// gather the cards being moved
		collectCards(fromColumn, from - count, from - 1, scratchCards);

		// transfer card data in the model
		SolTenGame.Move move = new SolTenGame.Move(fromColumn, count, toColumn);
		// Actors are gathered before addMove, because their gridY is matched against the pile as
		// it was before the move.
		if (model.addMove(move))
		{
			// Only tap moves play the sound; drops pass false.
			if (sendSound) getGame().playSound(1);

			// pick the point below the last card in the destination pile and get there
			if (scratchCards.size() > 0 && toColumn >= 0 && toColumn < model.piles.length)
			{
				// Landing x is the column x, shared by every card in the pile.
				final float colX = columnBounds[toColumn].x;
				float y0 = stackTopY;

				if (to >= 1)
				{
					final DraggableCard t = findCardActor(toColumn, to - 1);
					if (t != null)
						y0 = t.getY() - stackOffsetRatio * cardHeight;
				}

				for (int ii = 0; ii < count; ii++)
				{
					// set in a spread-out position for all cards that we moved
					final DraggableCard c = scratchCards.get(ii);
					// A tap move animates over 0.3 s. A dropped card is already close, so it takes
					// 0.1 s.
					c.addAction(moveTo(colX, y0, (sendSound ? 0.3f : 0.1f) * (1), Interpolation.sine));

					c.setHome(colX, y0);

					// gridX is toColumn plus one, following the 1-based pile convention.
					c.setGridPosition(toColumn + 1, to + ii);
					// setZIndex clamps to the child count, so each call moves the card to the end
					// of the draw order, and later, lower cards draw over earlier ones.
					c.setZIndex(9999 - ii);

					// The next moved card lands one face-up spacing lower.
					y0 -= stackOffsetRatio * cardHeight;

					// change the card name for clicks
					if (fromColumn == 99)
						c.setName("CARD_" + c.tileState.toString());
				}
			}

			// Game over is checked right after the model update, before the reveal and fan-out
			// animations start.
			if (model.isFinished())
				controller.handleGameOver();

			// deck card moved, reveal the next one
			if (fromColumn == 99 && model.deck.size() > 0)
			{
				// A deck card taken by a move is followed by revealing the next deck card after a
				// short delay.
				revealDeckTop(0.1f);
			}

			// animate spreading out any piles
			if (move.removedPiles != null)
				fanOutCards(move);

			// also, see if we need to animate a card flip on a revealed pile
			if (move.revealedPiles != null)
				revealTopCards(move);

			// update the viewer states
			updateCardStates();
		}
	}

	// find a generic card
	private DraggableCard findCardActor(int x, int y)
	{
		// Scans every child linearly; x is the 0-based pile index and is compared with gridX minus
		// one; returns null when nothing matches.
		Array<Actor> cards = table.getChildren();
		if (cards != null)
			for (Actor actor : cards)
			{
				DraggableCard c;
				if ((actor instanceof DraggableCard) && (c = ((DraggableCard) actor)).gridX - 1 == x && c.gridY == y)
					return c;
			}

		return null;
	}

	// find the cards tagged at a given location
	private void collectCards(int x, int y1, int y2, ArrayList<DraggableCard> pile)
	{
		// The list is cleared first, so callers can pass a reused list.
		pile.clear();

		// the deck top card
		if (x == 99)
		{
			// The deck case ignores y1 and y2 and yields only the top deck card.
			DraggableCard o = (DraggableCard) table.findActor("DECK_" + (model.deck.size() - 1));
			if (o != null)
				pile.add(o);
		}
		else
		{
			Array<Actor> cards = table.getChildren();
			if (cards != null)
				for (Actor actor : cards)
				{
					DraggableCard c;
					if (!(actor instanceof DraggableCard)) continue;

					if ((c = ((DraggableCard) actor)).gridX - 1 == x)
					{
						int k = c.gridY;
						if (k >= y1 && k <= y2)
							pile.add(c);
					}
				}

			// manually sort the cards
			if (pile.size() > 0)
			{
				// Children follow draw order, which drags and moves change, so sorting by gridY
				// restores pile order from top to bottom.
				Collections.sort(pile, zOrderComparator);
			}
		}
	}

	// turn over any tapped cards in a specific move
	private void revealTopCards(SolTenGame.Move move)
	{
		if (move == null || move.revealedPiles == null || move.revealedPiles.length == 0) return;

		// With nothing removed the flip waits 0.1 s; otherwise it waits 1.2 s per removed pile, so
		// two removed piles give 2.4 s.
		float delay = 0.1f;

		// wait for the piles to move out first
		if (move.removedPiles != null && move.removedPiles.length > 0)
			delay = 1.2f * move.removedPiles.length;

		for (int ii = 0; ii < move.revealedPiles.length; ii++)
		{
			// Each entry is a pile index whose last card may now be face down and exposed.
			int x = move.revealedPiles[ii];
			if (x >= 0 && x < model.piles.length)
			{
				CardList pile = model.piles[x];
				if (pile.size() > 0)
				{
					DraggableCard o;
					if ((o = findCardActor(x, pile.size() - 1)) != null)
					{
						// Only a card that is still face down is flipped.
						if (o.tileState.rotated)
						{
							final DraggableCard c = o;

							c.setPendingEffect(1, delay);

							c.addAction(sequence(delay(delay),
									run(new Runnable()
									{
										public void run()
										{
											c.setFaceDown(false);
										}
									})));

							c.startFlip(false, 1.1f * delay);
						}
					}
				}
			}
		}
	}

	// animate the piles spreading out
	private void fanOutCards(SolTenGame.Move move)
	{
		if (move == null || move.removedPiles == null || move.removedPiles.length == 0) return;

		// Removed runs fan out into the reserve row, starting at the bottom-left deck origin.
		float y = rowY,
				x = startX,
				gap = this.gap,
				delay = 0;

		// Each removed run holds one card of every rank, so rank is both the run length and the
		// cards per reserve stack.
		int rank = model.deckType.getMaxRank();
		// The reserve already counts the stacks removed by this move, so they are subtracted to
		// find the stacks laid out before it. With rank 13, a reserve of 39 and 1 removed pile,
		// that gives 2.
		int numCols = model.reserve.size() / rank - move.removedPiles.length;

		// fan out to the right
		x = x + cardWidth * 1.35f + numCols * cardWidth * 0.75f;
		for (int ii = 0; ii < move.removedPiles.length; ii++)
		{
			int x1 = move.removedPiles[ii];
			CardList pile = model.piles[x1];

			for (int j = 0; j < rank; j++)
			{
				// Stack ii sits 0.75 card widths right of the previous one and card j steps two
				// gaps, the same pattern getTable uses for reserve cards.
				float x0 = x + ii * cardWidth * 0.75f +
						j * gap * 2.0f;

				float y0 = y;

				final float x2 = x0;
				final float y2 = y0;
				final int zIndex = j + 100;

				// The removed run's actors still carry their old gridY above the current pile
				// size. With 4 cards left and rank 13, j = 0 picks gridY 16 and j = 12 picks gridY
				// 4.
				DraggableCard o = findCardActor(x1, pile.size() + rank - 1 - j);
				// Cancels any move or flip still queued on the card, so the fan-out path is the
				// only one.
				o.clearActions();

				// 1.6 s per pile and 0.08 s per card.
				delay = ii * 1.5999999f + j * 0.08f;

				// Only every third card triggers the effect.
				if (j % 3 == 0)
					o.setPendingEffect(1, delay);

				o.addAction(sequence(delay(delay),
						run(new Runnable()
						{
							public void run()
							{
								final DraggableCard item = o;
								item.setZIndex(zIndex);
								item.setFaceDown(false);
							}
						}),
						moveTo(x2, y2, 0.5f, Interpolation.sine)));

				// The home becomes the reserve spot, so any later moveHome returns it there.
				o.setHome(x0, y0);
				// gridX 0 removes the card from pile lookups and from updateCardStates.
				o.setGridPosition(0, 0);
				// Fanned cards can no longer be tapped or dragged.
				o.setTapEnabled(false);
				o.setDraggable(false);

				o.startFlip(false, 1.1f * delay);

				// animate some particles over the card (delayed with the action)
				if (getGame().getSettings().showLabels)
				{
					// The particles start 0.5 s after the move begins, when the card arrives.
					Effects.spawnParticlesDelayed(getGame(), controller.getOverlay(),
							new Rectangle(x0, y0, cardWidth, cardHeight),
							0.1f, delay + 0.5f);
				}
			}
		}
	}

	// stampout the simple cases of card state maintenance
	private void updateCardStates()
	{
		// clear the bits for easy computation
		if (runLengths == null || runLengths.length != columnBounds.length)
		{
			// Resized only when the pile count changes; otherwise the same array is refilled.
			runLengths = new int[columnBounds.length];
		}

		// The model writes, per pile, how many cards at the pile end form the active run.
		model.fillRunLengths(runLengths);

		Array<Actor> cards = table.getChildren();
		if (cards != null)
			for (Actor actor : cards)
			{
				DraggableCard c;
				// Only pile cards, with gridX above 0, are updated; deck, reserve and fanned cards
				// keep their current states.
				if ((actor instanceof DraggableCard) && (c = ((DraggableCard) actor)).gridX > 0)
				{
					int k = c.gridX - 1;

					// only the movable run at the bottom of a pile is active
					boolean canState = k < 0 ? false : c.gridY >= model.piles[k].size() - runLengths[k];
					c.setTapEnabled(canState);
					c.setDraggable(canState);
				}
			}

		// set the vertical offsets for the drop zones so that
		// the drops match the card positions
		for (int ii = 0; ii < dropBounds.length; ii++)
		{
			// An empty pile's zone stays at the pile top.
			float y0 = stackTopY;

			if (model.piles[ii].size() >= 1)
			{
				// Face-down cards use the smaller hidden spacing. The sum covers every card, so y0
				// ends where the next card would land.
				float offset = model.piles[ii].countRotated(true) * hiddenOffsetRatio * cardHeight +
						model.piles[ii].countRotated(false) * stackOffsetRatio * cardHeight;

				// bring the started zone down to the last card
				y0 -= offset;
			}

			// The zone's bottom sits half a card below where the next card would land, so the
			// 1.5-card-tall zone spans the drop point.
			dropBounds[ii].y = y0 - cardHeight * 0.5f;
		}
	}

	// no selection processing for this viewer
	private void clearSelection()
	{
	}

	@Override
	public int getCounterLayout()
	{
		return GameScreen.LAYOUT_NORMAL;
	}

	@Override
	public boolean hasUndo()
	{
		return true;
	}

	/**
	 * Access to the main game.
	 *
	 * @return handle to the main game
	 */
	@Override
	public GameContext getGame()
	{
		return controller.getGame();
	}

	/**
	 * Get the rules from this screen.
	 *
	 * @return the ui rules that this layout uses
	 */
	@Override
	public GameSession getRules()
	{
		return model;
	}

	/**
	 * Check that the deck can change to a deck type of the same size.
	 *
	 * @param oldType   the deck type in use
	 * @param newType   the deck type asked for
	 * @return  true if allowed
	 */
	@Override
	public boolean canChangeDeck(DeckType oldType, DeckType newType)
	{
		// Deck types match when their maximum ranks are equal.
		return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
	}

	/**
	 * Build the table of card actors for the current layout.
	 *
	 * @return the card table
	 */
	@Override
	public Table getTable()
	{
		// A fresh Table each call, so actors from an earlier build are not reused.
		table = new Table();

		// calculate rows and columns
		int maxRank = model.deckType.getMaxRank();
		// Row budget is the max rank plus extra rows for the deck and reserve, 4 in landscape and
		// 7 in portrait.
		float rowCount = maxRank + (orientation == 1 ? 4 : 7);

		columnBounds = new Rectangle[model.piles.length];
		dropBounds = new Rectangle[model.piles.length];

		// f is the height of the fullest pile in card heights: rowCount minus 1 spacings plus
		// 0.75.
		float f = stackOffsetRatio * (rowCount - 1) + 0.75f;

		float pileCount = model.piles.length;

		// Vertical space left after that pile, split into top and bottom margins by orientation.
		float spaceY = stageHeight - cardHeight * f;
		float top = spaceY * (orientation == 1 ? 0.04f : 0.05f);
		float bottom = spaceY * (orientation == 1 ? 0.05f : 0.1f);

		// Horizontal space left after all piles; with width 1000, cards 80 wide and 10 piles,
		// spaceX is 200, landscape margins are 50 each, and the gap is 100 / 9, about 11.1.
		float spaceX = stageWidth - cardWidth * pileCount;
		float left = spaceX * (orientation == 1 ? 0.25f : 0.15f);
		float right = spaceX * (orientation == 1 ? 0.25f : 0.15f);

		// There are piles - 1 gaps between the columns.
		float gap = (spaceX - left - right) / (pileCount - 1);
		// Columns start after the left margin plus the stage inset.
		float xx = left + stageTopInset;

		// The dealing animation runs only in the ready state (10).
		boolean anim = model.state == 10;

		// build out the boundaries for the columns and the drop zones
		// these match up with indexes that are in the player pile
		for (int ii = 0; ii < columnBounds.length; ii++)
		{
			float x = xx + ii * cardWidth + ii * gap;

			// The same for every column; landscape places the pile top 1.06 card heights below the
			// top margin, portrait 1.3.
			stackTopY = stageHeight - top - cardHeight * (orientation == 1 ? 1.06f : 1.3f);

			columnBounds[ii] = new Rectangle(x, stackTopY, cardWidth, cardHeight * 1.5f);

			// make the drop boundaries overlap a bit so they are seamless
			dropBounds[ii] = new Rectangle(columnBounds[ii]);
			// Widening by half a gap on each side makes neighbouring drop zones meet.
			dropBounds[ii].x -= gap / 2;
			// The zone grows by a full gap, half on each side.
			dropBounds[ii].width += gap;
		}

		// the deck and reserve are laid out along the bottom margin
		startX = cardWidth * 0.2f + stageTopInset;
		// The deck and reserve sit at the bottom margin.
		rowY = bottom;

		// start position for the dealing animation
		float animX = -cardWidth * 1.25f;

		// sort out the deckdown piece
		for (int ii = 0; ii < model.deck.size(); ii++)
		{
			// row counts full groups of piles.length deck cards.
			int row = ii / columnBounds.length;
			Card tile = model.deck.get(ii);
			// Deck cards use the field gap from layoutStage. The local gap is the column spacing.
			// Each full row of piles.length cards is lifted by 50 gaps, so ii = 12 with 10 piles
			// is row 1.
			float x = startX + ii * this.gap,
					y = rowY + ii * this.gap + row * this.gap * 50f;

			// The DECK_ name ties the actor to its deck index for findActor lookups.
			final DraggableCard c = new DraggableCard(this, tile, x, y, cardWidth, cardHeight, "DECK_" + ii);

			// face up deck cards sit raised and can be dragged
			if (!tile.rotated)
			{
				c.setDraggable(true);
				// Face-up deck cards are lifted 15% of a card height, the same lift revealDeckTop
				// applies.
				c.setY(c.getY() + cardHeight * 0.15f);
				c.setHome(c.getX(), c.getY());
			}
			else
			{
				// Only the top face-down deck card is tappable.
				c.setTapEnabled(ii == model.deck.size() - 1);
				c.tapCount = 1;
				c.dragLevel = 1;
			}

			// animations for the tiles
			if (anim)
			{
				final float x2 = c.getX(),
						y2 = c.getY();

				// Cards start off the left edge at the bottom margin, then slide home after 1.28
				// s.
				c.setPosition(animX, bottom);
				c.addAction(sequence(delay(1.28f),
						moveTo(x2, y2, 1.0f, Interpolation.sine)));
			}

			table.addActor(c);
		}

		// next are the reserve cards, in overlapping stacks
		float x = startX + cardWidth * 1.35f;

		float yy = rowY;

		// a down n across arrangement
		int stacks = model.deckType.getMaxRank();
		for (int ii = 0; ii < model.reserve.size(); ii++)
		{
			// With rank 13, ii = 27 gives stack 2 and card 1.
			int j = ii / stacks; // which pile?
			int k = ii % stacks; // which card

			// x position w/ a minor overlap offset
			float xs = x + j * cardWidth * 0.75f;
			float ys = yy;

			Card tile = model.reserve.get(ii);
			String name = "CARD_" + tile.toString();

			// Cards within a stack step two small gaps to the right, all on the same row.
			float gx = xs + k * this.gap * 2.0f;
			float gy = ys;
			DraggableCard o = new DraggableCard(this,
					tile, gx, gy, cardWidth, cardHeight, name);

			table.addActor(o);
		}

		// now all the cards in the player piles
		float stackX = stageWidth / 2f - cardWidth / 2;
		// Dealt cards fly in from centre-bottom, off the stage.
		float stackY = 0 - cardHeight * 1.5f;

		// deal the cards into the columns
		for (int ii = 0; ii < model.piles.length; ii++)
		{
			CardList pile = model.piles[ii];

			// get the points for this location
			float x0 = columnBounds[ii].x;
			// Each pile starts at its column's top, and later cards step downward.
			float y0 = columnBounds[ii].y;

			for (int j = 0; j < pile.size(); j++)
			{
				Card tile = pile.get(j);
				String name = "CARD_" + tile.toString();
				final DraggableCard c = new DraggableCard(this, tile, x0, y0, cardWidth, cardHeight, name);

				// gridX is the pile index plus one; gridY is the card's index in the pile.
				c.setGridPosition(ii + 1, j);
				c.tapCount = 1;
				c.dragLevel = 1;

				// animations for the tiles
				if (anim)
				{
					// 0.12 s per pile plus 0.06 s per card.
					float t = ii * 0.12f + j * 0.02f * 3.0f;
					c.setPosition(stackX, stackY);
					c.addAction(sequence(delay(t), moveTo(x0, y0, 1.0f, Interpolation.sine)));

					// Every fifth card gets an effect 0.4 s after its move starts.
					if (j % 5 == 0)
						c.setPendingEffect(1, t + 0.4f);
				}

				table.addActor(c);
				// Face-down cards are stacked at the half-size hidden spacing.
				y0 -= cardHeight * (tile.rotated ? hiddenOffsetRatio : stackOffsetRatio);
			}
		}

		// Runs last because it needs dropBounds and every pile card's grid position.
		updateCardStates();

		return table;
	}

	/**
	 * Calculate the layout for the tiles and layout for the current dimensions.
	 *
	 * @param stage the tile layout stage
	 */
	@Override
	public void layoutStage(Stage stage)
	{
		// Must run before getTable; it sets the sizes and ratios that getTable and the animations
		// use.
		this.stage = stage;
		stageWidth = GameScreen.getPlayWidth(stage);
		stageHeight = GameScreen.getPlayHeight(stage);
		stageTopInset = GameScreen.getHalfMargin();

		// orientation
		orientation = stageWidth > stageHeight ? 1 : 2;

		float rowCount = model.deckType.getMaxRank() + (orientation == 1 ? 3 : 7);
		float pileCount = model.piles.length;

		// fit the cards to the stage
		TileLayout scenario = new TileLayout(stage, pileCount, 0, 3, rowCount);

		cardWidth = scenario.width;
		cardHeight = scenario.height;

		stackOffsetRatio = scenario.ratio;
		// Face-down cards overlap twice as tightly as face-up ones.
		hiddenOffsetRatio = stackOffsetRatio * 0.5f;

		// The small gap scales with card width, so deck and reserve offsets keep their proportions
		// on any screen.
		gap = cardWidth * 0.004f;
	}

	@Override
	public Table getBottomTable()
	{
		// A new empty table every call; this layout puts nothing below the cards.
		return new Table();
	}
}
