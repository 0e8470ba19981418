/*
 * Lays out and animates a peg-grid solitaire table over an EggSolitaire model and turns taps into
 * model moves. layoutStage sizes the cards from the stage and must run before getTable, which
 * places one actor per non-empty peg, the face-down stock, the face-up waste, and two green and
 * two red border images. Actors are looked up by name (CARDPOS_, DECK_, DRAWS_), so the table and
 * that naming scheme are the state every other method shares. A tap on a stock card flips it to
 * the waste. Any other tap feeds selectCard, and refreshHighlights checks the resulting one- or
 * two-card selection with canPair; on a match it submits the move and flies the cards off screen.
 */
package app.solitaire.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

/**
 * Screen layout for the peg-grid solitaire. Slot indices are 0 for the top waste card, 1 and up
 * for pegs (slots[index - 1]), and -1 for nothing.
 */
public class EggScreen extends GameMode
{
	/**
	 * Owner screen, used for the game context, the overlay, assets and game-over handling.
	 */
	private GameScreen game;
	private EggSolitaire model;
	private Stage stage;
	/**
	 * Rebuilt by every getTable call; all name lookups search this table, so they only see actors
	 * from the latest build.
	 */
	private Table table;
	// 1 = landscape, 2 = portrait
	private int orientation;
	
	private static final int cardGridHeight = EggSolitaire.rows;
	private static final int cardGridWidth = EggSolitaire.cols;
	
	/**
	 * One rectangle per peg, read as slots[peg - 1], filled by getTable from the model's slot
	 * positions; an entry stays null where getSlot returns null.
	 */
	private Rectangle[] slots;
	/**
	 * A single rectangle reused for the waste top. slotRect(0) moves it on each call, so a
	 * reference returned earlier changes position on the next call.
	 */
	private Rectangle drawSlot;
	/**
	 * Bottom-left of the first waste card. Stock cards share drawX but start lower, at deckY.
	 */
	private float drawX, drawY;
	private float stepSize;
	
	/**
	 * These layout values are set by layoutStage and stay zero until it runs, so getTable must
	 * come after it.
	 */
	private float scale = 0.0f;
	private float stageWidth = 0.0f;
	private float stageHeight = 0.0f;
	private float topInset = 0.0f;
	private float cardWidth = 0.0f;
	private float cardHeight = 0.0f;
	/**
	 * Selected slot indices in the 0 / peg / -1 scheme; selectedSecond is only ever set while
	 * selectedFirst is.
	 */
	private int selectedFirst = -1;
	private int selectedSecond = -1;
	/**
	 * Shift that centres a 1.2-scaled border over a card, computed near the end of getTable.
	 */
	private float offsetX, offsetY;

	/**
	 * Index 0 frames selectedFirst and index 1 frames selectedSecond; both arrays are filled in
	 * getTable.
	 */
	private Image greenHighlights[] = new Image[2];
	private Image redHighlights[] = new Image[2];
	
	/**
	 * With both indices at -1, canPair is false, so refreshHighlights only hides all four borders.
	 */
	private void clearSelection()
	{
		selectedFirst = -1;
		selectedSecond = -1;
		refreshHighlights();
	}
	
	/**
	 * Tapping an already selected card deselects it. A third pick pushes the second selection into
	 * the first place.
	 */
	private void selectCard(int index)
	{
		// For example, with first 3 and second 5: tapping 5 leaves first 3 alone; tapping 3 leaves
		// first 5 alone; tapping 8 gives first 5 and second 8.
		if (selectedSecond == index) selectedSecond = -1;
		else
		{
			if (selectedFirst == index)
			{
				selectedFirst = selectedSecond;
				selectedSecond = -1;
			}
			else if (selectedFirst == -1) selectedFirst = index;
			else if (selectedSecond == -1) selectedSecond = index;
			else
			{
				selectedFirst = selectedSecond;
				selectedSecond = index;
			}
		}
		
		refreshHighlights();
	}
	
	/**
	 * All four borders are reset first so stale fades and colours never linger. The green set
	 * (greenHighlights) marks a valid pair and fades out. The red set marks a non-matching
	 * selection.
	 */
	private void refreshHighlights()
	{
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
		
		// With only selectedFirst set, a lone card worth ten already matches, so it turns green
		// and is removed without a partner.
		boolean matches = model.canPair(selectedFirst, selectedSecond);
		Image[] usings = (matches ? greenHighlights : redHighlights);
		
		if (selectedFirst >= 0)
		{
			Rectangle slot = slotRect(selectedFirst);
			// A missing rectangle ends the refresh here, before the move step below.
			if (slot == null) return;
			
			// Borders scale from their bottom-left origin, so subtracting offsetX and offsetY
			// centres the enlarged frame on the slot.
			usings[0].setPosition(slot.x - offsetX, slot.y - offsetY);
			usings[0].setVisible(true);
			usings[0].setZIndex(90);

			// The card is raised after its border, so it is drawn above the frame while the
			// frame's enlarged edges still show around it.
			raiseCard(selectedFirst);
			// A green frame fades over 0.6 s because the matched cards leave at once; a red frame
			// stays until the next refresh.
			if (matches) usings[0].addAction(Actions.fadeOut(0.6f));
		}
		
		if (selectedSecond >= 0)
		{
			Rectangle slot = slotRect(selectedSecond);
			if (slot == null) return;
			
			usings[1].setPosition(slot.x - offsetX, slot.y - offsetY);
			usings[1].setVisible(true);
			usings[1].setZIndex(90);

			raiseCard(selectedSecond);
			if (matches) usings[1].addAction(Actions.fadeOut(0.6f));
		}

		if (selectedFirst >= 0 && selectedFirst >= 0 && matches)
		{	
			DraggableCard card1 = findCardActor(selectedFirst);
			DraggableCard card2 = findCardActor(selectedSecond);
			if (card1 != null)
			{
				// For a lone ten, card2 is null and selectedSecond is -1, so the move has target
				// -1 and no target card, and only the source is removed.
				EggSolitaire.Move move = new EggSolitaire.Move(selectedFirst, card1.tileState, selectedSecond, card2 == null ? null : card2.tileState);
				// Actors are animated away only when the model accepts the move.
				if (model.addMove(move))
				{
					// Particle bursts are tied to the showLabels setting.
					if (getGame().getSettings().showLabels)
					{
						if (selectedFirst >= 0) Effects.spawnParticles(game.getGame(), game.getOverlay(), slotRect(selectedFirst), 0.3f);
						if (selectedSecond >= 0) Effects.spawnParticles(game.getGame(), game.getOverlay(), slotRect(selectedSecond), 0.3f);
					}
					
					sendCardAway(card1);
					if (card2 != null) sendCardAway(card2);
					// performMove may already have ended the game, either on a cleared board or
					// because no play is left.
					if (model.isFinished()) game.handleGameOver();
					else refreshCardStates();
				}
			}
			
			// The indices are reset directly rather than through clearSelection, so the fading
			// green borders are not hidden mid-fade.
			selectedFirst = -1;
			selectedSecond = -1;
		}
	}
	
	/**
	 * Card actors are found by name, so the CARDPOS_ and DRAWS_ names must stay in step with the
	 * model. An empty waste yields null.
	 */
	private DraggableCard findCardActor(int index)
	{
		if (index == 0)
		{
			// The waste top is the last list element, and its actor is named DRAWS_ plus the card
			// text.
			if (model.waste.size() > 0)
			{
				Card card = model.waste.get(model.waste.size() - 1);
				return (DraggableCard)table.findActor("DRAWS_" + card.toString());
			}
		}
		else if (index >= 1) return (DraggableCard)table.findActor("CARDPOS_" + index);
		// Negative indices and an empty waste both end here.
		return null;
	}
	
	/**
	 * Index 0 moves the one shared drawSlot onto the top waste card, e.g. waste size 3 puts it 2 *
	 * stepSize past drawX/drawY. An empty waste gives an offset of -1 step.
	 */
	private Rectangle slotRect(int index)
	{
		if (index == 0)
		{
			float f = model.waste.size() - 1;
			drawSlot.setPosition(drawX + f * stepSize, drawY + f * stepSize);
			return drawSlot;
		}
		
		// Negative indices give null, which makes refreshHighlights stop.
		return index >= 1 ? slots[index - 1] : null;
	}
	
	/**
	 * The model starts fresh here; layoutStage and getTable must run before any tap reaches this
	 * screen.
	 */
	public EggScreen(GameScreen game, Stage stage)
	{
		this.game = game;
		this.stage = stage;
		this.model = new EggSolitaire();
	}
	
	/**
	 * Clearing the name stops later lookups from finding a departing card. The random 0 to 0.2 s
	 * delay staggers cards flying off below the bottom edge.
	 */
	private void sendCardAway(DraggableCard card)
	{
		// findCardActor returns null when there is no second card, so this early return is a
		// common no-op.
		if (card == null) return;
		
		card.setTapEnabled(false);
		card.setName("");
		
		// The same off-screen point the deal starts from: centred, and 1.5 card heights below the
		// bottom edge.
		float x = stageWidth/2.0f - cardWidth/2.0f;
		float y = 0.0f - cardHeight * 1.5f;
		float waitTime = (game.getGame().getRandom().nextFloat() * 0.2f);
		card.addAction(Actions.sequence(Actions.delay(waitTime), Actions.moveTo(x, y, 1.0f, Interpolation.sine)));
		card.setPendingEffect(1, waitTime);
	}
	
	/**
	 * Only the top stock card and the top waste card stay tappable. Pegs are tappable when the
	 * model allows play there.
	 */
	private void refreshCardStates()
	{
		// Emptied pegs are skipped; sendCardAway renamed their actors to an empty name, so they
		// would not be found anyway.
		for (int i=0; i<model.pegs.size(); i++)
		{
			Card peg = model.pegs.get(i);
			if (peg == null || peg.isEmpty()) continue;
			
			int index = i+1;
			String name = "CARDPOS_" + index;
			DraggableCard actor = (DraggableCard)table.findActor(name);
			if (actor != null) actor.setTapEnabled(model.canPlayAt(index));
		}
		
		// Refresh deck and waste piles
		for (int i=0; i<model.deck.size(); i++)
		{
			Card card = model.deck.get(i);
			if (card == null) continue;
			
			DraggableCard actor = (DraggableCard)table.findActor("DECK_" + card.toString());
			// The model flips with deck.removeLast(), so the last list element is the top card and
			// the only tappable one.
			if (actor != null) actor.setTapEnabled(i == model.deck.size()-1);
		}
		
		for (int i=0; i<model.waste.size(); i++)
		{
			Card card = model.waste.get(i);
			if (card == null) continue;
			
			DraggableCard actor = (DraggableCard)table.findActor("DRAWS_" + card.toString());
			if (actor != null) actor.setTapEnabled(i == model.waste.size()-1);
		}
	}
	
	private void raiseCard(int index)
	{
		Actor actor = findCardActor(index);
		if (actor != null) actor.setZIndex(99);
	}

	@Override
	public boolean onTap(DraggableCard card, float x, float y, int phase)
	{
        // Phase 1 accepts the touch only while the game is running, phase 3 performs the tap's
        // action, and other phases just return true.
        if (phase == 1)
        {
            return !model.isFinished();
        }
		else if (phase == 3)
		{
			// A rotated card is a face-down stock card. Any tap on one flips the stock top, which
			// is the only stock card with tapping enabled.
			if (card.tileState.rotated)
	        {
	        	EggSolitaire.Move move = new EggSolitaire.Move(true);
	            if (model.addMove(move))
	            {
	        		// addMove has already pushed this card onto the waste, so size - 1 is its
	        		// own pile position.
	        		float f = model.waste.size() - 1;
	                card.setFaceDown(false);
	        		// Renamed so findCardActor(0) can locate it as the new waste top.
	        		card.setName("DRAWS_" + card.tileState.toString());
	        		// Slides the card to the same stepped pile offset that getTable uses for waste
	        		// card f.
	        		card.addAction(Actions.moveTo(drawX + f * stepSize, drawY + f * stepSize, 0.5f, Interpolation.sine));

	                game.getGame().playSound(1);
	        		
	                if (model.isFinished()) game.handleGameOver();
	                else refreshCardStates();
	        		
	        		// A flip drops any half-made selection, because the old waste top may have
	        		// been one of the picks.
	        		clearSelection();
	            }
	        }
	        else
	        {
				String name = card.getName();
				// substring(8) skips the eight characters of "CARDPOS_", so "CARDPOS_12" gives 12.
				// DRAWS_ names map to 0, and anything else (DECK_) maps to -1.
				int index = (name.indexOf("DRAWS_") >= 0 ? 0 : (name.indexOf("CARDPOS_") >= 0 ? Integer.parseInt(card.getName().substring(8)) : -1));
				selectCard(index);
	        	card.setZIndex(99);
	        }
		}
		return true;
	}

	
	@Override
	public boolean hasUndo() {return true;}

	@Override
	public GameContext getGame() {return game.getGame();}
	
	@Override
	public GameSession getRules() {return model;}
	
	@Override
	public boolean canChangeDeck(DeckType oldType, DeckType newType)
	{
		// The deck can change when both deck types have equal maxRank values.
		return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
	}
	
	@Override
	public int getCounterLayout() {return GameScreen.LAYOUT_NORMAL;}

	@Override
	public Table getBottomTable()
	{
		// This mode puts no controls under the board; each call returns a fresh empty table.
		return new Table();
	}
	
	@Override
	public Table getTable()
	{
		// Each call discards the previous table, so actors and name lookups start over.
		table = new Table();
		
		// columns is a scaled, possibly fractional count. 40% of the spare width goes before the
		// grid and 20% is shared among the gaps, e.g. 100 spare px gives startX 40 and 20 px of
		// gaps.
		float columns = scale * (cardGridWidth + (orientation == 1 ? 0.0f : 0.1f));
		float rows = cardGridHeight * scale;
		float marginY = (stageHeight - rows * cardHeight) * (orientation == 1 ? 0.1f : 0.2f);
		float marginX = (stageWidth - columns * cardWidth);
		float startX = (marginX * 0.4f);
		float space = (marginX - startX - (marginX * 0.4f)) / (columns-1.0f);
		// The half margin from layoutStage shifts the whole grid to the right.
		startX += topInset;
		
		// One entry per model peg, so slot numbers match the CARDPOS_ names and getSlot indices.
		this.slots = new Rectangle[model.pegs.size()];
		for (int i=0; i<model.pegs.size(); i++)
		{
			EggSolitaire.Slot slot = model.getSlot(i+1);
			if (slot == null) continue;
			
			float col = slot.posX;
			float row = slot.posY;
			
			// For example, col 2.5 with cardWidth 100 and space 10 gives x = startX + 275.
			// Half-step columns place the inner rings between the outer cells.
			float x = startX + (col * (cardWidth + space));
			// Rows are measured downward from the top edge.
			float y = stageHeight - (marginY + (row * cardHeight * scale));
			slots[i] = new Rectangle(x, y, cardWidth, cardHeight);
		}
		
		// Deal order multipliers, indexed by peg: peg i starts moving after deal[i] * 0.05 s, e.g.
		// deal[5] = 23 gives 1.15 s. The array holds 21 entries, one for each of the 21
		// pegs.
		int deal[] = {1, 10,11,12,13, 23,24,25,26,27,28,29,30, 40,41,42,43,44,45,46,47};
		// The deal animation plays only while the model state is 10; otherwise actors are placed
		// directly at their slots.
		boolean doDeal = (model.state == 10);
		float dealStartX = stageWidth/2.0f - cardWidth/2.0f;
		float dealStartY = 0.0f - cardHeight * 1.5f;
		
		for (int i=0; i<model.pegs.size(); i++)
		{
			if (model.pegs == null || model.pegs.size() <= i) continue;
			
			Card peg = model.pegs.get(i);
			if (peg == null || peg.isEmpty()) continue;
			
			String name = "CARDPOS_" + (i+1);
			// Each actor is created at its slot. When dealing, that position is saved as the
			// target and the actor is moved to the deal start.
			DraggableCard actor = new DraggableCard(this, peg, slots[i].x, slots[i].y, cardWidth, cardHeight, name);

			if (doDeal)
			{
				float delay = deal[i] * 0.05f;
				float desiredX = actor.getX();
				float desiredY = actor.getY();
				actor.setPosition(dealStartX, dealStartY);
				actor.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(desiredX, desiredY, 1.0f, Interpolation.sine)));

				// Only every other peg gets the pending effect, 0.4 s after it starts moving.
				if (i%2 == 0) actor.setPendingEffect(1, delay + 0.4f);
			}

			table.addActor(actor);
		}
		
		// The draw pile sits above the deck
		float deckY;
		// These fixed slot indices require slots 15 and 17 (landscape) or 15 and 19 (portrait) to
		// exist and be non-null.
		if (orientation == 1)
		{
			deckY = slots[17].y;
			// For example, a slots[15].x of 200 puts the stock at x 100, halfway between the left
			// edge and that column.
			drawX = (slots[15].x + (0.0f)) / 2.0f;
			drawY = cardHeight * 1.25f + deckY;
		}
		else
		{
			deckY = slots[19].y - 0.4f * cardHeight;
			// In portrait the stock sits half a card width left of that midpoint, and 0.4 card
			// heights below the row of slot 20.
			drawX = (slots[15].x + (0.0f) - cardWidth) / 2.0f;
			drawY = cardHeight * 1.15f + deckY;
		}
		
		if (orientation == 1)
		{
			// In landscape the stock flies in from the left edge at mid-height, 3 s after the peg
			// deal.
			dealStartX = 0.0f - cardWidth;
			dealStartY = stageHeight/2.0f;
		}

		for (int i=0; i<model.deck.size(); i++)
		{
			Card card = model.deck.get(i);
			String name = "DECK_" + card.toString();
			DraggableCard actor = new DraggableCard(this, card, drawX + (i*stepSize), deckY + (i*stepSize), cardWidth, cardHeight, name);
			// Only the last, top card of the stock is tappable.
			actor.setTapEnabled(i == model.deck.size()-1);

			if (doDeal)
			{
				float desiredX = actor.getX();
				float desiredY = actor.getY();
				actor.setPosition(dealStartX, dealStartY);
				// In portrait the stock keeps the bottom-centre start used by the pegs.
				actor.addAction(Actions.sequence(Actions.delay(3.0f), Actions.moveTo(desiredX, desiredY, 1.0f, Interpolation.sine)));
			}

			table.addActor(actor);
		}
		
		// Must exist before clearSelection and the waste lookups below use slotRect(0).
		drawSlot = new Rectangle(drawX, drawY, cardWidth, cardHeight);

		for (int i=0; i<model.waste.size(); i++)
		{
			Card card = model.waste.get(i);
			String name = "DRAWS_" + card.toString();
			DraggableCard actor = new DraggableCard(this, card, drawX + (i*stepSize), drawY + (i*stepSize), cardWidth, cardHeight, name);
			// Only the waste top can be picked, matching findCardActor(0).
			actor.setTapEnabled(i == model.waste.size()-1);
			table.addActor(actor);
		}
		
		for (int m=0; m<2; m++)
		{
			Image list[] = (m == 0 ? greenHighlights : redHighlights);
			for (int i=0; i<list.length; i++)
			{
				// cardborderg and cardborderr are the atlas regions for the green and red frames.
				TextureAtlas.AtlasRegion img = game.getGame().getAssets().uiAtlas.findRegion((m == 0 ? "cardborderg" : "cardborderr"));
				list[i] = new Image(img);
				list[i].setSize(cardWidth, cardHeight);
				list[i].setPosition(0.0f, 0.0f);
				list[i].setScale(1.2f);
				list[i].setVisible(false);
				// Borders ignore touches, so taps reach the cards beneath them.
				list[i].setTouchable(Touchable.disabled);
				table.addActor(list[i]);
			}
		}
		
		// Half the extra size from the 1.2 border scale, e.g. cardWidth 100 gives (120 - 100) / 2
		// = 10.
		this.offsetX = (greenHighlights[0].getWidth() * greenHighlights[0].getScaleX() - cardWidth) / 2.0f;
		this.offsetY = (greenHighlights[0].getHeight() * greenHighlights[0].getScaleY() - cardHeight) / 2.0f;
		
		// Runs last because it needs the highlights, slots and drawSlot built above.
		clearSelection();
		// Applies canPlayAt to the peg actors, which were created above without any tap setting.
		refreshCardStates();
		return table;
	}
	
	@Override
	public void layoutStage(Stage stage)
	{
		// Must run before getTable, which reads every size set here.
		this.stage = stage;
		this.stageWidth = GameScreen.getPlayWidth(stage);
		this.stageHeight = GameScreen.getPlayHeight(stage);
		this.topInset = GameScreen.getHalfMargin();
		
		// A stage wider than tall is landscape (1); a square stage counts as portrait (2).
		this.orientation = (stageWidth > stageHeight ? 1 : 2);
		if (this.orientation == 1) this.scale = 1.15f;
		else this.scale = 1.15f;
		
		// Fits the grid with 5% padding in landscape, or 15% plus half an extra column in
		// portrait.
		if (orientation == 1) this.cardWidth = DeckUtils.scaleToFit(stageWidth, stageHeight, cardGridWidth * scale * 1.05f, cardGridHeight * scale * 1.05f); 
		else this.cardWidth = DeckUtils.scaleToFit(stageWidth, stageHeight, (cardGridWidth + 0.5f) * scale * 1.15f, cardGridHeight * scale * 1.15f);
		// Height follows the deck's fixed aspect ratio.
		this.cardHeight = cardWidth / DeckUtils.ratio;
		
		// Pile offset per card, e.g. cardWidth 100 gives 0.4 px.
		this.stepSize = cardWidth / 250.0f;
	}

	/**
	 * Dragging has no effect in this mode; play is by tapping only.
	 */
	@Override
	public void onDrag(DraggableCard card, float x, float y, int phase) {}
}
