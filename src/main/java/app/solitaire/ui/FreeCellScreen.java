/*
 * Shows a FreeCell-style game from a FreeCellGame model as a scene2d Table of card views, and
 * turns taps and drags on those views into model moves that it then animates. layoutStage must run
 * first to set the stage and card sizes. getTable then builds the container and the free-cell,
 * foundation and tableau rectangles that every later lookup and hit test reads. Each card view
 * carries its place as gridX (column + 1) and gridY (row). moveStack changes the model first and
 * then moves the views to match, and refreshCardFlags recomputes which views can be tapped or
 * dragged. Auto-finish calls autoFinishStep repeatedly, and each call taps the lowest-ranked
 * reachable card.
 */
package app.solitaire.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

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
import app.game.ui.PlainCardImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Implements the GameMode callbacks for tap, drag, auto-finish and layout, and keeps the card
 * views in step with the model's piles.
 */
public class FreeCellScreen extends GameMode
{

	private GameScreen game;
	private Stage stage;

	private Table container;

	/**
	 * Set by layoutStage; getTable reads it to choose the margins, the extra rows and the vertical
	 * offsets.
	 */
	private int layoutMode;

	/**
	 * Passed once to the FreeCellGame model in the constructor.
	 */
	private final boolean bakersRules;

	/**
	 * Top edge of the tableau row, written by getTable. moveStack lands cards here on an empty
	 * pile, and refreshCardFlags starts each pile's drop zone from it.
	 */
	private float baseY;
    private float pressOffset;

    /**
     * Fraction of cardHeight between two stacked cards, taken from TileLayout in layoutStage.
     * Every vertical step in a pile is rowSpacing * cardHeight.
     */
    private float rowSpacing = 0;
    private float stageWidth = 0;
    private float stageHeight = 0;
    private float margin = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;

	// Column indices: tableau columns start at 0, free cells at 80, fountains at 90.
	Rectangle[] tableauBounds = null;
	/**
	 * Tableau drop zones: copies of tableauBounds widened sideways, whose y refreshCardFlags moves
	 * down to follow each pile's current bottom card.
	 */
	Rectangle[] slotBounds = null;
	/**
	 * Index dc here stands for column 80 + dc, and in foundationBounds for column 90 + dc.
	 */
	Rectangle[] freeCellBounds = null;
	Rectangle[] foundationBounds = null;

	/**
	 * Column index (gridX - 1) of the card picked up in onDrag phase 1, read again in phases 2 and
	 * 3.
	 */
	private int selectedColumn = -1;
	/**
	 * Number of cards from the touched card to the bottom of its pile; always 1 for a free-cell or
	 * foundation card.
	 */
	private int selectedCount = 0;

    /**
     * Views below the dragged card that follow it. They are filled in drag phase 1, moved in
     * phases 2 and 3, and sent home after a failed drop.
     */
    private ArrayList<DraggableCard> pickedCards = new ArrayList<DraggableCard>();

	/**
	 * Used by collectCards so that moved cards keep their top-to-bottom pile order.
	 */
	private Comparator<DraggableCard> cardOrder = new Comparator<DraggableCard>()
	{
		public int compare(DraggableCard a, DraggableCard b)
		{
			// Orders cards by ascending row.
			return (a.gridY < b.gridY ? -1 : 1);
		}
	};

	/**
	 * One entry per tableau pile, filled by model.countMovableRuns. It gives how many cards,
	 * counted from the bottom, refreshCardFlags enables.
	 */
	private int[] tableauCounts = new int[1];
	/**
	 * Reused scratch list of the views moved by one moveStack call.
	 */
	private ArrayList<DraggableCard> movingCards = new ArrayList<DraggableCard>();


	private FreeCellGame model;

	/**
	 * Only the model is created here. The rectangles stay null until getTable builds them, so
	 * layoutStage and getTable must run before any input arrives.
	 */
	public FreeCellScreen(GameScreen context, Stage stage, boolean bakersRules)
	{
		this.game = context;
		this.stage = stage;
		this.bakersRules = bakersRules;

		tableauBounds = null;
		slotBounds = null;

        model = new FreeCellGame(bakersRules);
	}

    /**
     * Applies one move to the model and then animates the affected views. finalDrop is true for
     * taps and auto-moves and false for drag releases. A card can only move if its view was found,
     * either passed in or by its pre-move grid position.
     */
    private void moveStack(DraggableCard refCard, int selectedColumn, int selectedCount, int destCol, boolean finalDrop)
    {
        // Both pile sizes are read before addMove changes them. The card views still hold their
        // old rows, so the pre-move range refCount - selectedCount to refCount - 1 finds the moved
        // cards. Columns up to 10 count as tableau; any other column counts as size 0 here.
        int refCount = (selectedColumn <= 10 ? model.tableau[selectedColumn].size() : 0);
        // Pre-move size of the destination pile, used to put the moved cards on the rows just
        // below its old bottom card.
        int slotCount = (destCol <= 10 ? model.tableau[destCol].size() : 0);

        FreeCellGame.CardMove move = new FreeCellGame.CardMove(selectedColumn, selectedCount, destCol);

        // A rejected move leaves the model and every view unchanged and plays no sound.
        if (!model.addMove(move))
            return;

        // Sound plays only on a completed drop, not when a drag is released over a slot.
        if (finalDrop)
            game.getContext().playSound(1);

        // Collect cards.
        if (refCard != null && selectedCount == 1)
        {
            // With a single card the passed view is used directly, so the container does not need
            // to be searched.
            movingCards.clear();
            movingCards.add(refCard);
        }
        else
            collectCards(selectedColumn, refCount - selectedCount, refCount - 1, movingCards);

        // Send action data.
        if (movingCards.size() > 0)
        {
            float destX = 0;
            float destY = 0;

            // Free cells and foundations show their cards exactly on the slot, with no pile
            // offset.
            if (destCol >= 80 && destCol < 80 + freeCellBounds.length)
            {
                destX = freeCellBounds[destCol - 80].x;
                destY = freeCellBounds[destCol - 80].y;
            }
            else if (destCol >= 90 && destCol < 94)
            {
                destX = foundationBounds[destCol - 90].x;
                destY = foundationBounds[destCol - 90].y;

                // The particles and sound at the foundation depend on the showLabels setting.
                if (getGame().getSettings().showLabels)
                {
                    Effects.spawnParticlesDelayed(game.getContext(), game.getOverlay(), foundationBounds[destCol - 90],
                        0.4f, (finalDrop ? 0.2f : 0f));
                    getGame().playSound(7);
                }
            }
            else if (destCol >= 0 && destCol < model.tableau.length)
            {
                // This is the landing spot for an empty pile. A non-empty pile moves it down below
                // its bottom card.
                destX = tableauBounds[destCol].x;
                destY = baseY;
            }

            // A target left at zero (a destCol that matches no range) skips the animation, and the
            // views keep their old grid positions.
            if (destX > 0 && destY > 0)
            {
                // Cards land one row below the destination's current bottom card. Foundations and
                // free cells read slotCount as 0, so they land exactly on the slot.
                if (slotCount >= 1)
                {
                    // The views still carry their pre-move rows, so row slotCount - 1 is the
                    // destination's old bottom card.
                    DraggableCard lastCard = findCardAt(destCol, slotCount - 1);
                    if (lastCard != null)
                        destY = lastCard.getY() - rowSpacing * cardHeight;
                }

                for (int i = 0; i < movingCards.size(); i++)
                {
                    DraggableCard card = movingCards.get(i);
                    // Completed drops animate over 0.3 s, releases of a drag over 0.1 s.
                    card.addAction(Actions.moveTo(destX, destY, (finalDrop ? 0.3f : 0.1f), Interpolation.sine));

                    // The new home means a later moveHome, such as after a failed drag, returns
                    // the card here and not to its old place.
                    card.setHome(destX, destY);

                    // For foundations the row comes from the post-move model size: a foundation
                    // that held 3 cards now holds 4, so the card gets row 3. For tableau piles a
                    // destination with 5 cards gives 3 moved cards the rows 5, 6 and 7.
                    if (destCol >= 90 && destCol < 94)
                        card.setGridPosition(destCol + 1, model.foundations[destCol - 90].size() - 1);
                    else
                        card.setGridPosition(destCol + 1, slotCount+i);

                    card.setZIndex(9999 - i);

                    // Each following card sits one row lower. With cardHeight 100 and rowSpacing
                    // 0.25, that is 25 px per card.
                    destY -= rowSpacing * cardHeight;
                }
            }
        }

        // The game-over check comes before the card flags refresh, and refreshCardFlags does
        // nothing once the model is finished.
        if (model.isGameWon())
            game.handleGameOver();

        // Update the grid.
        refreshCardFlags();

        // Called after every accepted move, once the card flags have been refreshed.
        game.updateAutoFinish();
    }

	/**
	 * Scans every child of the container and returns the first card view whose card has the same
	 * rank and suit. Returns null when none matches.
	 */
	private DraggableCard findCardView(Card card)
	{
		Array<Actor> actors = container.getChildren();
		if (actors != null)
		{
			Iterator<Actor> iterator = actors.iterator();
			while (iterator.hasNext())
			{
				Actor a = iterator.next();
				if (a instanceof DraggableCard)
				{
					DraggableCard draggable = (DraggableCard)a;
					Card state = draggable.tileState;
					// Cards match on rank and suit only. With two equal cards in play, the first
					// child in the container wins.
					if (state.rank == card.rank && 
						state.suit == card.suit)
					{
						return draggable;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Linear scan of the container for the view at the given column index and row. Returns null
	 * when the place is empty or the view was never placed.
	 */
	private DraggableCard findCardAt(int col, int row)
	{
		Array<Actor> actors = container.getChildren();
		if (actors != null)
		{
			Iterator<Actor> iterator = actors.iterator();
			while (iterator.hasNext())
			{
				Actor a = iterator.next();
				if (a instanceof DraggableCard)
				{
					DraggableCard draggable = (DraggableCard)a;
					// gridX is stored one above the column index, so 0 stays free for a view that
					// has not been placed.
					if (draggable.gridX-1 == col && draggable.gridY == row)
						return draggable;
				}
			}
		}
		return null;
	}

	/**
	 * Clears cards and then fills it with the views of one column whose rows lie between sourceRow
	 * and lastRow. For example, moving 2 cards off a pile of 6 gathers rows 4 and 5.
	 */
	private void collectCards(int sourceColumn, int sourceRow, int lastRow, ArrayList<DraggableCard> cards)
	{
		cards.clear();
		Array<Actor> actors = container.getChildren();
		if (actors != null)
		{
			Iterator<Actor> iterator = actors.iterator();
			while (iterator.hasNext())
			{
				Actor a = iterator.next();
				if (a instanceof DraggableCard)
				{
					DraggableCard draggable = (DraggableCard)a;
					// Both row bounds are inclusive. The result is sorted top row first.
					if (draggable.gridX-1 == sourceColumn && draggable.gridY >= sourceRow && draggable.gridY <= lastRow)
					{
						cards.add(draggable);
					}
				}
			}
		}
		if (cards.size() > 0)
			Collections.sort(cards, cardOrder);
	}



	/**
	 * Gathers every occupied free cell and the bottom card of every non-empty tableau pile, then
	 * returns the view with the lowest rank, or null when there is none. For example, with a 3 in
	 * a free cell and a 2 at a pile's bottom, the 2 is returned.
	 */
	private DraggableCard findAutoMoveCard()
	{
		ArrayList<DraggableCard> cards = new ArrayList<DraggableCard>();

		for (Card c : model.freeCells)
		{
			// Empty or null cells have no view to move.
			if (c == null || c.isEmpty())
				continue;

			DraggableCard draggable = findCardView(c);
			if (draggable != null)
				cards.add(draggable);
		}

		for (CardList list : model.tableau)
		{
			if (list.size() > 0)
			{
				// The last entry of a pile's list is its bottom, uncovered card, the only one that
				// can move alone.
				DraggableCard draggable = findCardView(list.get(list.size()-1));
				if (draggable != null)
					cards.add(draggable);
			}
		}

		if (cards.size() == 0)
			return null;
		if (cards.size() == 1)
			return cards.get(0);
			
		// The lowest rank wins. Ties go to the first card found, and free cells come before
		// tableau tops. Whether the move is legal is not checked here.
		DraggableCard target = cards.get(0);
		for (DraggableCard d : cards)
		{
			if (d.tileState.rank < target.tileState.rank)
				target = d;
		}

		return target;
	}

	/**
	 * Recomputes the tap and drag flags of every card view from the model, then places each
	 * tableau drop zone at its pile's current bottom. It needs the rectangles built by getTable.
	 */
	private void refreshCardFlags()
	{
        // Once the model is finished the flags keep their last values, and the drop zones are not
        // moved.
        if (model.isFinished())
            return;

        // Make cards draggable.
        if (tableauCounts == null || tableauCounts.length != tableauBounds.length)
            tableauCounts = new int[tableauBounds.length];
        // Must run before the loop below, which reads the fresh counts.
        model.countMovableRuns(tableauCounts);

        Array<Actor> actors = container.getChildren();
        if (actors != null)
        {
            Iterator<Actor> iterator = actors.iterator();
            while (iterator.hasNext())
            {
                Actor actor = iterator.next();
                if (actor instanceof DraggableCard)
                {
                    DraggableCard card = (DraggableCard)actor;
                    boolean enabled = false;

                    int col = card.gridX;
                    // A gridX of 0 marks a view that was never placed, and its flags are left
                    // unchanged.
                    if (col > 0)
                    {
                        col--;

                        // A card in a free cell can always be tapped or dragged.
                        if (col >= 80 && col < 80 + freeCellBounds.length)
                            enabled = true;

                        else if (col >= 90 && col < 94)
                            enabled = model.foundations[col - 90].size() == card.gridY + 1;

                        else if (col >= 0 && col < model.tableau.length)
                            enabled = card.gridY >= model.tableau[col].size() - tableauCounts[col];

                        card.setTapEnabled(enabled);
                        card.setDraggable(enabled);
                    }
                }
            }
        }

        // Set column layout.
        for (int i = 0; i < slotBounds.length; i++)
        {
            // With baseY 500, 4 cards, rowSpacing 0.25 and cardHeight 100, slotY is 400 and the
            // zone's y is 350. An empty pile gets baseY - 50.
            float slotY = baseY;

            if (model.tableau[i].size() >= 1)
                slotY -= model.tableau[i].size() * rowSpacing * cardHeight;

            slotBounds[i].y = slotY - cardHeight * 0.5f;
        }
	}


	// ------------------------------------------------------------------------
	// LOGIC.

	@Override
	public GameSession getRules()
	{
		return model;
	}

	@Override
	public int getCounterLayout()
	{
		return GameScreen.LAYOUT_NORMAL;
	}

	@Override
	public boolean startAutoFinish()
	{
		// As a side effect, tap and drag are turned off on every card view. The return value is
		// always true.
		Array<Actor> actors = container.getChildren();
		if (actors != null)
		{
			Iterator<Actor> iterator = actors.iterator();
			while (iterator.hasNext())
			{
				Actor a = iterator.next();
				if (a instanceof DraggableCard)
				{
					DraggableCard draggable = (DraggableCard)a;
					draggable.setTapEnabled(false);
					draggable.setDraggable(false);
				}
			}
		}
		return true;
	}

	@Override
	public boolean canChangeDeck(DeckType oldType, DeckType newType)
	{
		// Two deck types are compatible only when their highest ranks match.
		return (DeckType.maxRank(oldType) == DeckType.maxRank(newType));
	}

	@Override
	public app.game.ui.GameContext getGame()
	{
		return game.getContext();
	}

	// AUTO-MOVES

	@Override
	public float autoFinishStep()
	{
		// Each call starts at most one auto-move. It returns 0.175f when a move was attempted and
		// 0 when there was no candidate.
		DraggableCard card = findAutoMoveCard();
		if (card != null)
		{
			// Raises the card to the top of the container's draw order, so its move is drawn above
			// the other views.
			card.setZIndex(9999);
			onTap(card, 0, 0, 3);
			return 0.175f;
		}

		return 0;
	}

	@Override
	public boolean onTap(DraggableCard draggable, float x, float y, int phase)
	{
		int selectedCol;

		// Phase 1 accepts the touch unless the game is already won.
		if (phase == 1)
            return model.isGameWon() ? false : true;

		else if (phase == 3)
		{
			// Gives 80 and up for a free cell and 90 and up for a foundation. A view that was
			// never placed gives -1 and can only shake.
			selectedCol = draggable.gridX-1;
			int selectedCount = 1;
			// The count runs from the touched row to the pile's bottom: touching row 3 of a 6-card
			// pile selects 3 cards.
			if (selectedCol >= 0 && selectedCol < model.tableau.length)
				selectedCount = model.tableau[selectedCol].size() - draggable.gridY;

			int destCol = -1;
			// A single card tries the foundations (90+) first, then the tableau, then the free
			// cells (80+). A run of several cards can only go to another tableau pile.
			if (selectedCount == 1)
			{
				for (int dc = 0; dc < foundationBounds.length; dc++)
				{
					// The card's own foundation is skipped, so a top foundation card is never
					// moved back onto it.
					if (selectedCol != dc + 90 && model.canPlaceCard(draggable.tileState, dc + 90))
					{
						destCol = dc + 90;
						break;
					}
				}
			}

			if (destCol == -1)
			{
				if (selectedCount > 1)
				{
					for (int dc = 0; dc < tableauBounds.length; dc++)
					{
						// The source column is taken from the view again; here it is the same as
						// selectedCol.
						if (selectedCol != dc && model.canMoveRun(draggable.gridX-1, selectedCount, dc))
						{
							destCol = dc;
							break;
						}
					}
				}
				else
				{
					for (int dc = 0; dc < tableauBounds.length; dc++)
					{
						if (selectedCol != dc && model.canPlaceCard(draggable.tileState, dc))
						{
							destCol = dc;
							break;
						}
					}
				}
			}

			if (destCol == -1 && selectedCount == 1)
			{
				for (int dc = 0; dc < freeCellBounds.length; dc++)
				{
					if (selectedCol != dc + 80 && model.canPlaceCard(draggable.tileState, dc + 80))
					{
						destCol = dc + 80;
						break;
					}
				}
			}

			if (selectedCol >= 0 && destCol >= 0)
				moveStack(draggable, selectedCol, selectedCount, destCol, true);
			else
			{
				// A failed tap shakes the card. For a run, any followers still listed from a drag
				// return home and are unlocked.
				draggable.shake();
				if (selectedCount > 1)
				{
					if (pickedCards.size() > 0)
					{
						for (DraggableCard d : pickedCards)
						{
							d.moveHome(0.1f, Interpolation.sine);
							d.locked = false;
						}
					}
				}
			}

            clearSelection();

			return true;		
		}

		return false;
	}
	
	/**
	 * Phase 1 picks up the card and any cards below it, phase 2 follows the pointer and reports
	 * the slot under it, and phase 3 drops. Hit tests use the pointer's x and y against the
	 * rectangles from getTable.
	 */
	@Override
	public void onDrag(DraggableCard draggable, float x, float y, int phase)
	{
		int destCol = -1;
		Rectangle slotHit = null;
		int pileY = 0;
		int sourceCol;
		boolean legal = false;

		if (model.isGameWon())
			return;

		// Views that were never placed cannot be dragged.
		if (draggable.gridX <= 0)
			return;

		if (phase == 1)
		{
			draggable.clearActions();

			pickedCards.clear();
			
			// sourceCol is still gridX here (column + 1), so values up to 10 are treated as
			// tableau piles whose size is read.
			selectedColumn = sourceCol = draggable.gridX;
			if (sourceCol <= 10)
			{
				selectedColumn = sourceCol - 1;
				pileY = model.tableau[selectedColumn].size();
				// For example, a pile of 6 touched at row 3 gives a selectedCount of 3.
				selectedCount = pileY - draggable.gridY;
			}
			else
			{
				selectedColumn = sourceCol - 1;
				selectedCount = 1;
			}
	
			if (selectedCount > 1)
			{
				// pickedCards holds only the cards below the touched one. With a pile of 6 touched
				// at row 3, selectedCount is 3 and rows 4 to 5 are picked.
				collectCards(selectedColumn, (pileY - selectedCount + 1), pileY-1, pickedCards);
			}
				
			// The dragged card is raised so it draws above every view that is not being dragged.
			draggable.setZIndex(9999);
			// The following cards get higher z indices, so they draw over the dragged card.
			for (int i = 0; i < pickedCards.size(); i++)
			{
				pickedCards.get(i).setZIndex(9999 + i);
			}
		}
		else if (phase == 2 || phase == 3)
		{
            if (pickedCards.size() > 0)
			{
				// Followers are stacked below the dragged card at the normal row step, so a run
				// keeps its shape while moving.
				float nextY = draggable.getY();
                for (DraggableCard d : pickedCards)
				{
					nextY -= rowSpacing * cardHeight;
					d.setPosition(draggable.getX(), nextY);		
					// While dragging (phase 2) the followers stay locked. On release (phase 3)
					// they are unlocked.
					d.locked = (phase == 2);
                }
			}

            // Free cells
            if (selectedCount == 1)
            {
                // Inside each group a later hit overwrites an earlier one. Free cells are tested
                // first, then foundations, then tableau piles.
                for (int dc = 0; dc < freeCellBounds.length; dc++)
                {
                    if (freeCellBounds[dc].contains(x,y))
                    {
                        destCol = dc + 80;
                        slotHit = freeCellBounds[dc];

                        legal = model.canPlaceCard(draggable.tileState, destCol);
                    }
                }
            }

            // Fountains
            if (slotHit == null && selectedCount == 1)
            {
                for (int dc = 0; dc < foundationBounds.length; dc++)
                {
                    if (foundationBounds[dc].contains(x, y))
                    {
                        destCol = dc + 90;
                        slotHit = foundationBounds[dc];

                        legal = model.canPlaceCard(draggable.tileState, destCol);
                    }
                }
            }

            // Tableaus
            if (slotHit == null && selectedCount >= 1)
            {
                // Tested only when no free cell or foundation was hit. A run of several cards can
                // only match here.
                for (int dc = 0; dc < slotBounds.length; dc++)
                {
                    if (slotBounds[dc].contains(x, y))
                    {
                        destCol = dc;
                        slotHit = slotBounds[dc];

                        // A card coming from a free cell or foundation (column 80 or above) moves
                        // alone, so only a single-card placement is checked.
                        if (selectedColumn >= 80)
                            legal = model.canPlaceCard(draggable.tileState, destCol);
                        else
                            legal = model.canMoveRun(selectedColumn, selectedCount, destCol);
                    }
                }
            }

            if (phase == 3)
            {
                // Dropping back on the source column never counts as a move.
                if (slotHit != null && legal && destCol >= 0 && selectedColumn != destCol)
                    moveStack(draggable, selectedColumn, selectedCount, destCol, false);
                else
                {
                    // An illegal drop, a drop on no slot or a drop on its own column sends the
                    // dragged card and its followers home over 0.2 s.
                    draggable.moveHome(0.2f, Interpolation.sine);
                    if (pickedCards.size() > 0)
                    {
                        for (DraggableCard d : pickedCards)
                            d.moveHome(0.2f, Interpolation.sine);
                    }
                }
            }

            if (slotHit != null || phase == 3)
                clearSelection();
        }
    }

    private void clearSelection()
    {
    }
		

	// ------------------------------------------------------------------------
	// GUI

	@Override
	public Table getTable()
	{
		// Each call builds a new container, and later lookups search only this one.
		container = new Table();
		DraggableCard draggable;

		// Rows to fit: the highest rank plus 4 in landscape or 7 in portrait. With rank 13 in
		// landscape, rowCount is 17, and with rowSpacing 0.25 totalHeight is 5 card heights.
		float rowCount = (float)model.deckType.getMaxRank() + (layoutMode == 1 ? 4 :
            7);
		// One column and one tableau rectangle per model pile.
		int colCount = model.tableau.length;

		// Every build replaces all rectangle arrays, so rectangles from an earlier build are no
		// longer used.
		tableauBounds = new Rectangle[colCount];
		slotBounds = new Rectangle[colCount];
		foundationBounds = new Rectangle[model.foundations.length];
		freeCellBounds = new Rectangle[model.freeCells.length];

		// Set positioning.

		float totalHeight = 1.0f + (rowCount - 1f) * rowSpacing;
		float baseYRatio = (layoutMode == 1 ? 0.15f : 0.2f);
		// This local baseY is the gap below the layout. The field this.baseY is set to the
		// tableau's top edge further down.
		float baseY = (stageHeight - cardHeight * totalHeight) * baseYRatio;

		// Horizontal space left once all columns are placed side by side.
		float freeWidth = stageWidth - cardWidth * (float)colCount;
		float marginX = freeWidth * (layoutMode == 1 ? 0.25f : 0.15f);
		// The same fraction is kept free on the right as marginX takes on the left, and the rest
		// is split over colCount - 1 gaps. With stageWidth 1000, cardWidth 80, 10 columns and
		// landscape, freeWidth is 200, marginX 50 and spacingX about 11.1.
		float spacingX = (freeWidth - marginX - freeWidth * (layoutMode == 1 ?
			0.25f : 0.15f)) / (colCount - 1f);

		// The margin is added after spacingX has been worked out, so it shifts every column right
		// without changing the gaps.
		marginX += margin;

        // The entry animation runs only in the ready state (10). Slot images then start at zero size
        // and grow in, 0.08 s apart.
        boolean effects = model.state == 10;

        // Tableau
        for (int dc = 0; dc < tableauBounds.length; dc++)
		{
			// Continuing the landscape example, column 2 sits at 50 + 160 + about 22.2, that is
			// about 232.2, plus margin.
			float dcX = marginX + cardWidth * (float)dc + spacingX * (float)dc;
			// The tableau top lies 1.06 card heights below the top row in landscape and 1.3 in
			// portrait. It is the same for every column, so this.baseY ends with that shared
			// value.
			float dcY = stageHeight - baseY - cardHeight - (cardHeight*(layoutMode ==
			    1 ? 1.06f : 1.3f));
			this.baseY = dcY;
			
			// The rectangle is 1.5 cards tall; slotBounds copies this height.
			tableauBounds[dc] = new Rectangle(dcX, dcY, cardWidth, cardHeight * 1.5f);

			slotBounds[dc] = new Rectangle(tableauBounds[dc]);
			// Widened by half a gap on each side, so a drop between two columns counts for the
			// nearer pile.
			slotBounds[dc].x -= (spacingX/2f);
			slotBounds[dc].width += spacingX;
		}
			
		// Fixed cells
		float rowY = stageHeight - baseY - cardHeight;
		for (int dc = 0; dc < freeCellBounds.length; dc++)
			freeCellBounds[dc] = new Rectangle(tableauBounds[dc].x, rowY, cardWidth, cardHeight);


		// Fountains
		for (int dc = 0; dc < foundationBounds.length; dc++)
			foundationBounds[dc] = new Rectangle(
                tableauBounds[dc + freeCellBounds.length].x, rowY, cardWidth, cardHeight);

        // Fixed cells
        for (int dc = 0; dc < freeCellBounds.length; dc++)
        {
            // Each free cell gets a placeholder image, drawn under any card added after it.
            Actor auxImg = new IconImage(
                    this, 0, freeCellBounds[dc].x, freeCellBounds[dc].y,
                    (effects ? 0 : cardWidth), (effects ? 0 : cardHeight),
                    "AUXCARDS_" + String.valueOf(dc));

            if (effects)
            {
                float destW = cardWidth;
                float destH = cardHeight;
                // With effects, the free-cell images grow in one after another, 0.08 s apart.
                auxImg.addAction(Actions.sequence(
                    Actions.delay((float) dc * 0.02f * 4f),
                        Actions.sizeTo(destW, destH, 0.08f, Interpolation.sine)));
            }

            container.addActor(auxImg);

            Card c = model.freeCells[dc];
            if (c != null && !c.isEmpty())
            {
                float destX = freeCellBounds[dc].x;
                float destY = freeCellBounds[dc].y;

                draggable = new DraggableCard(
                    this, c, destX, destY, cardWidth, cardHeight, "CARD_" + c.toString());

                // Column 80 + dc is stored one higher, as with every gridX.
                draggable.setGridPosition(dc + 80 + 1, 0);

                container.addActor(draggable);
            }
        }

        // Fountains
        for (int dc = 0; dc < foundationBounds.length; dc++)
        {
            Actor refuse =
                    new PlainCardImage(
                            this, model.deckType, foundationBounds[dc].x, foundationBounds[dc].y,
                            (effects ? 0 : cardWidth), (effects ? 0 : cardHeight),
                            "FOUNTAIN_" + String.valueOf(dc));

            if (effects)
            {
                float destW = cardWidth;
                float destH = cardHeight;
                // The foundation images start growing about 0.4 s later, after the free cells,
                // again 0.08 s apart.
                refuse.addAction(Actions.sequence(
                        Actions.delay(0.39999998f + (float) dc * 0.02f * 4f),
                        Actions.sizeTo(destW, destH, 0.08f, Interpolation.sine)));
            }

            container.addActor(refuse);

            // Find cards.
            ArrayList<Card> fountainPile = model.foundations[dc];
            // Every card of a foundation gets a view on the same spot with its own row.
            // refreshCardFlags later enables only the top one.
            for (int i = 0; i < fountainPile.size(); i++)
            {
                Card card = fountainPile.get(i);

                float destX = foundationBounds[dc].x;
                float destY = foundationBounds[dc].y;

                draggable = new DraggableCard(
                        this, card, destX, destY, cardWidth, cardHeight, "CARD_" + card.toString());

                draggable.setGridPosition(dc + 90 + 1, i);

                container.addActor(draggable);
            }
        }

        // Create cards and place them.
		float startX = stageWidth/2f - cardWidth/2f;
		// With effects on, cards are dealt from just below the visible area, centered
		// horizontally.
		float startY = 0 - cardHeight * 1.5f;

		for (int dc = 0; dc < model.tableau.length; dc++)
		{
			ArrayList<Card> cardList = model.tableau[dc];
			if (cardList == null)
				continue;

			// Each pile starts at its tableau top, and each card sits one row step below the one
			// before.
			float nextX = tableauBounds[dc].x;
			float nextY = tableauBounds[dc].y;

			for (int i = 0; i < cardList.size(); i++)
			{
				Card card = cardList.get(i);
				if (card == null)
					continue;

				draggable = new DraggableCard(
						this, card, nextX, nextY, cardWidth, cardHeight, "CARD_" + card.toString());

				draggable.setGridPosition(dc + 1, i);

                // Only tableau cards get these counts set.
                draggable.tapCount = draggable.dragLevel = 1;

				if (effects)
				{
					// The wait grows 0.2 s per column and 0.06 s per row. Column 2, row 3 waits
					// 0.32 + 0.4 + 0.18 = 0.9 s.
					float wait = 0.32f + dc * 0.19999999f + i * 0.02f * 3f;
					// The card starts outside the view and then slides to its place over 1 s once
					// its wait has passed.
					draggable.setPosition(startX, startY);
					draggable.addAction(Actions.sequence(
							Actions.delay(wait),
							Actions.moveTo(nextX, nextY, 1.0f, Interpolation.sine)));

                    // Every fifth card in a column gets the pending effect 0.4 s after its own
                    // start.
                    if (i % 5 == 0)
                        draggable.setPendingEffect(1, wait + 0.4f);
				}

				container.addActor(draggable);

				nextY -= cardHeight*rowSpacing;
			}
		}

        // Card flags and drop zones depend on the views just added, so this runs last.
        refreshCardFlags();

        // The caller receives the new container, which findCardView, findCardAt and collectCards
        // search from now on.
        return container;
	}

	@Override
	public void layoutStage(Stage stage)
	{
		// Stores the sizes that getTable and the move animations use. It must be called again when
		// the stage size changes, before the next getTable.
		this.stage = stage;

		// This must run before getTable, which reads every size set here.
		this.stageWidth = GameScreen.getPlayWidth(stage);
		this.stageHeight = GameScreen.getPlayHeight(stage);

		this.margin = GameScreen.getHalfMargin();

        // 1 = landscape, 2 = portrait.
        this.layoutMode  = (stageWidth > stageHeight ? 1 : 2);

		// The card width, card height and row step all come from this TileLayout, built for the
		// number of tableau piles.
		TileLayout layout =
				new TileLayout(stage, model.tableau.length, 1.1f, 0, (float)model.deckType.getMaxRank() * 0.66f);
		cardWidth = layout.width;
		// The card height comes from layout.height and the row step from layout.ratio, as
		// TileLayout provides them.
		cardHeight = layout.height;
		rowSpacing = layout.ratio;

        this.pressOffset = this.cardWidth * 0.004f;
	}

	@Override
	public Table getBottomTable()
	{
		// A new empty table is returned on every call.
		return new Table();
	}

	@Override
	public boolean hasUndo()
	{
		// Undo is always offered for this game mode.
		return true;
	}
}
