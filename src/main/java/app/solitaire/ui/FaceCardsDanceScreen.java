/*
 * Builds and runs the board for a card game on a scene2d Stage, with 16 slots plus a stock and
 * waste pile, and passes every player move to the FaceCardsDance model. layoutStage measures the
 * play area and sizes the cards, and getTable then places the slot rectangles from one of two
 * grids and creates all actors, borders and entry animations. Taps go through selectSlot and
 * updateSelection, which try to pair two slots, while drags go through onDrag and moveCardToSlot,
 * which place the drawn card. Only after the model's addMove accepts a move does the screen
 * animate cards, check for game over, advance the drawn card and recompute which actors respond to
 * touch. Card actors are found by name, "CARDPOS_<slot>" on the board and "DECK_..." in the stock,
 * so placing, discarding and lookup all depend on those names.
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
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.IconImage;
import app.game.ui.GameContext;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * Screen for the FaceCardsDance game: layoutStage must run before getTable, which builds every
 * actor and must run before any touch or selection call.
 */
public class FaceCardsDanceScreen extends GameMode {
	// slot indices per row in portrait layout
	private static final int[][] tallSlotGrid = new int[][] {
			new int[] {4, 8, 9, 5},
			new int[] {0, 12, 13, 1},
			new int[] {2, 14, 15, 3},
			new int[] {6, 10, 11, 7}
	};
	
	// slot indices per row in landscape layout
	private static final int[][] wideSlotGrid = new int[][] {
			new int[] {4, 0, 1, 12, 13, 2, 3, 5},
			new int[] {6, 8, 9, 14, 15, 10, 11, 7}
	};
	
	private float boardWidth = 0;
	private float boardHeight = 0;
	private float topMargin = 0;	
	private float cardWidth = 0;
	private float cardHeight = 0;
	/**
	 * Set at the end of getTable: how far a border scaled by 1.2 is shifted left and down so it
	 * sits centred over a card.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * deckX and deckTopY give the stock's origin, and wasteX with deckTopY gives the waste
	 * position; all are computed in getTable.
	 */
	private float deckX;
	private float deckTopY;
	private float wasteX;
	/**
	 * Set in layoutStage as a fixed fraction of the card width.
	 */
	private float stackOffset;
	// 1 = landscape, 2 = portrait
	private int layoutMode;
	/**
	 * Holds slots, deck, drawnCard, mode and state; every move made here goes through its addMove,
	 * and the actors only follow what it accepts.
	 */
	private FaceCardsDance model;	
	
	private GameScreen game;
	private Stage stage;
	private Table boardTable;
	/**
	 * Indexed by slot number with 16 entries, so slotRects[n] is where slot n draws; it is null
	 * until getTable runs.
	 */
	private Rectangle[] slotRects;
	
	/**
	 * Kept in tap order: index 0 is the older pick and becomes the move's source, and index 1
	 * becomes its target.
	 */
	private ArrayList<Integer> selectedSlots = new ArrayList<>();
	/**
	 * One border per possible selected slot in each colour; they are created in getTable and must
	 * exist before updateSelection runs.
	 */
	private Image[] primaryHighlights = new Image[2];
	private Image[] secondaryHighlights = new Image[2];
	/**
	 * Scratch list that refreshMovability rebuilds on every call.
	 */
	private ArrayList<Card> movableCards = new ArrayList<>();
	
	/**
	 * Only creates the model; no actors exist until layoutStage and then getTable have run.
	 */
	public FaceCardsDanceScreen (GameScreen game, Stage stage) {
		this.game = game;
		this.stage = stage;
		model = new FaceCardsDance();
	}
	
	/**
	 * Routed through updateSelection so that all borders are hidden too; getTable relies on this
	 * after creating them.
	 */
	private void clearSelection () {
		selectedSlots.clear();
		updateSelection();
	}
	
	/**
	 * Tapping a selected slot deselects it; a third new slot drops the oldest, so at most two stay
	 * selected.
	 */
	private void selectSlot (int slot) {
		boolean found = false;
		
		for (int i = 0; i < selectedSlots.size(); i++) {
			if (selectedSlots.get(i) == slot) {
				found = true;
				// remove(i) takes the int index, so the entry at position i is dropped, not the
				// value slot.
				selectedSlots.remove(i);
				break;
			}
		}
		
		if (!found) {
			// With [3, 7] selected, tapping 9 leaves [7, 9].
			if (selectedSlots.size () >= 2) {
				selectedSlots.remove(0);
			}
			
			selectedSlots.add (slot);
		}		
		
		updateSelection();
	}
	
	/**
	 * Green (primary) borders mean a single pick or a pair that canPair accepts, and a pair fades
	 * out and is applied. Red (secondary) borders mean two picks that cannot pair; they stay
	 * visible until the next tap drops the oldest.
	 */
	private void updateSelection () {
		// Each call starts with all four borders hidden, their actions cleared and their colour
		// reset to white, because an earlier fade-out leaves them transparent.
		for (int set = 0; set < 2; set++)  {
			final Image[] highlights = set == 0 ? primaryHighlights : secondaryHighlights;
			
			for (int i = 0; i < highlights.length; i++) {				
				highlights[i].setVisible (false);
				highlights[i].clearActions ();
				highlights[i].setColor(Color.WHITE);				
			}
		}
		
		final boolean valid;
		
		// With nothing selected, valid is false, which only picks the red set; the loop below then
		// shows no border.
		if (selectedSlots.size() == 1) {
			valid = true;
		} else if (selectedSlots.size() == 2) {
			valid = model.canPair(selectedSlots.get(0), selectedSlots.get(1));
		} else {
			valid = false;
		}
		
		final Image[] highlights = valid ? primaryHighlights : secondaryHighlights;
		
		for (int i = 0; i < selectedSlots.size(); i++) {
			final int slot = selectedSlots.get(i);
			final Rectangle rect = getSlotRect(slot);
			
			// A card not named CARDPOS_ gives slot -1, which has no rectangle, so highlighting
			// stops there.
			if (rect == null) return;
			
			// The border is positioned relative to the slot rectangle, not the card actor, so it
			// still lines up while a card is in motion.
			highlights[i].setPosition(rect.x - offsetX, rect.y - offsetY);
			highlights[i].setVisible(true);
			// Highlights sit at z 90 and the selected card is raised to 99, so the border draws
			// under the card.
			highlights[i].setZIndex(90);
			elevateSlotCard (slot);
			
			if (valid && selectedSlots.size() >= 2) {
				highlights[i].addAction (Actions.fadeOut (0.6f));
			}
		}
		
		if (valid && selectedSlots.size() >= 2) {
			final int slot1 = selectedSlots.get(0);
			// The move is built from copies of the two slot cards as they are before addMove runs.
			final Card src = new Card(model.slots[slot1]);
			
			final int slot2 = selectedSlots.get(1);
			final Card target = new Card(model.slots[slot2]);			
						
			final FaceCardsDance.CardMove change = new FaceCardsDance.CardMove(slot1, src, slot2, target);
			if (model.addMove(change)) {		
				// Particles appear only when the showLabels setting is on; discarding the cards
				// does not depend on it.
				if (getGame().getSettings().showLabels) {
					if (slot1 >= 0)
						Effects.spawnParticles(game.getContext(), game.getOverlay(), getSlotRect(slot1), 0.2f);												
					if (slot2 >= 0)
						Effects.spawnParticles(game.getContext(), game.getOverlay(), getSlotRect(slot2), 0.2f);												
				}	
				
				if (slot1 >= 0) sendCardAside (findCardInSlot (slot1));
				if (slot2 >= 0) sendCardAside (findCardInSlot (slot2));
				
				if (model.isFinished()) {
					game.handleGameOver();
				}
				
				// After every accepted move, the drawn card is moved to the waste and touchability
				// is recomputed against the model's new state.
				animateDeckTop ();							
				refreshMovability();
			} 
						
			// Cleared only after a pairing attempt; an unpairable pair is kept for the next tap.
			selectedSlots.clear();
		}
	}
	
	/**
	 * All the steps below run only if addMove accepts the placement of the card's tileState at
	 * destination.
	 */
	private void moveCardToSlot (DraggableCard card, int destination) {		
		if (model.addMove(new FaceCardsDance.CardMove(card.tileState, destination))) {
			float cx = slotRects[destination].x;
			float cy = slotRects[destination].y;
			card.addAction (Actions.moveTo (cx, cy, 0.1f, Interpolation.sine));
			// setHome records the new position, so a later moveHome returns the card here and not
			// to the stock.
			card.setHome(cx, cy);
			
			// The name is how findCardInSlot and onTap locate this card by slot.
			card.setName("CARDPOS_" + destination);
			
			if (model.isFinished()) {
				game.handleGameOver();
			}					
			
			// Only cards ranked above 7, which refreshMovability never makes tappable, get the
			// delayed particle burst and sound.
			if (card.tileState.rank > 7) {
				Effects.spawnParticlesDelayed(game.getContext(), game.getOverlay(), new Rectangle (cx, cy, cardWidth, cardHeight), 0.4f, 0.1f);
											
				getGame().playSound(7);
			}
											
			animateDeckTop ();			
			refreshMovability();
		}		
	}
	
	/**
	 * Depends on each CARDPOS_ name belonging to one board actor at a time; a negative slot gives
	 * null.
	 */
	private DraggableCard findCardInSlot (int slot) {
		if (slot >= 0)
			return (DraggableCard)boardTable.findActor ("CARDPOS_" + slot);
		
		return null;
	}
	
	/**
	 * Out-of-range slots, including the -1 that onTap produces, give null instead of throwing.
	 */
	private Rectangle getSlotRect (int slot) {
		if (slot >= 0 && slot < slotRects.length)
			return slotRects[slot];
		
		return null;
	}
	
	/**
	 * Disables taps, then slides the card over 1s to a point one card width left of the board's
	 * origin and one and a half card heights below it.
	 */
	private void sendCardAside (DraggableCard card) {
		if (card == null) return;
		
		card.setTapEnabled(false);
		// With an empty name, findCardInSlot can no longer return this card.
		card.setName("");
		
		final float x2 = -cardWidth;
		final float y2 = 0 - cardHeight * 1.5f;
		// A random delay of up to 0.2s keeps two discarded cards from leaving in lockstep.
		final float delay = 0.2f * game.getContext().getRandom().nextFloat();
		
		card.addAction (Actions.sequence (Actions.delay(delay),
				Actions.moveTo (x2, y2, 1.0f, Interpolation.sine)));
		card.setPendingEffect(1, delay);
	}
	
	/**
	 * In mode 1 only the drawn card can be dragged; in any other mode slot cards of rank 7 or
	 * lower can be tapped. Matching is by rank and suit, not by actor.
	 */
	private void refreshMovability () {
		
		// Every call starts from an empty list, so cards from an earlier state never stay movable.
		movableCards.clear();
		
		final boolean allowTap, allowDrag;
		
		if (model.mode != 1) {
			for (int i = 0; i < model.slots.length; i++)
				if (model.slots[i] != null) {
					if (model.slots[i].rank <= 7)
						movableCards.add (model.slots[i]);
				}
			
			allowTap = true;
			allowDrag = false;			
		} else if (model.drawnCard != null) {
			movableCards.add(model.drawnCard);
			
			allowTap = false;
			allowDrag = true;
		} else {
			allowTap = false;
			allowDrag = false;
		}			
		
		// Matching compares rank and suit only, so any actor whose card equals a movable card gets
		// the same flags, wherever it sits.
		final Array<Actor> actors = boardTable.getChildren();
		
		if (actors != null) {
			for (Actor target : actors) {
				if (target instanceof DraggableCard) {
					DraggableCard card = (DraggableCard)target;
					
					boolean match = false;
					
					for (Card testCard: movableCards)
						if (testCard.rank == card.tileState.rank && testCard.suit == card.tileState.suit) {
							match = true;
							break;
						}
					
					// Both flags are written for every card actor, matched or not, so a card that
					// stopped being movable loses its tap and drag.
					card.setTapEnabled(match && allowTap);
					card.setDraggable(match && allowDrag);					
				}
			}
		}
	}
	
	// moves the drawn card from the deck onto the waste position
	private void animateDeckTop () {
		// The actor is looked up under its stock name first and then under the DECK_R form; if
		// neither is found, nothing moves.
		if (model.drawnCard != null) {
			DraggableCard card = (DraggableCard)boardTable.findActor ("DECK_" + model.drawnCard.toString());
			if (card == null)
				card = (DraggableCard)boardTable.findActor ("DECK_R" + model.drawnCard.toString());
			
			if (card != null) {
				card.setFaceDown(false);
				card.addAction (Actions.moveTo (wasteX, deckTopY, 0.5f, Interpolation.sine));
				card.setHome(wasteX, deckTopY);
				card.setPendingEffect(1, 0.1f);
			}
		}
	}
	
	/**
	 * A z index of 99 lifts the card above the borders, which updateSelection sets to 90.
	 */
	private void elevateSlotCard (int slot) {
		final Actor findCard = findCardInSlot (slot);
		if (findCard != null)
			findCard.setZIndex(99);
	}
	
	@Override
	public void onDrag (DraggableCard card, float x, float y, int phase) {
		
		// Once the game is finished, no drag phase does anything.
		if (model.isFinished()) {
			return;
		}
		
		if (phase == 1) {
			// Phase 1 stops any move still in progress, so the card follows the pointer and not an
			// old animation.
			card.clearActions();
		} else if (phase == 3) {
			Rectangle dstRect = null;
			int insertAt = -1;
			
			// The first slot whose rectangle holds the point wins; a drop outside every slot, or
			// one canPlaceAt refuses, sends the card home in 0.2s.
			for (int i = 0; i < slotRects.length; i++) {
				if (slotRects[i].contains(x, y)) {					
					insertAt = i;
					dstRect = slotRects[i];
					break;
				}
			}				
			
			// canPlaceAt is checked before moveCardToSlot, so a refused drop never reaches
			// addMove.
			final boolean drop = dstRect != null && model.canPlaceAt (card.tileState, insertAt);
			
			if (drop) {
				moveCardToSlot (card, insertAt);
			} else {				
				card.moveHome (0.2f, Interpolation.sine);
			}
		}		
	}
	
	@Override
	public boolean onTap (DraggableCard card, float x, float y, int phase) {
		
		if (phase == 1) {
			// Refusing the press once the game is finished stops the phase 3 selection from
			// happening.
			return !model.isFinished();
		} else if (phase == 3) {
			// The slot number is read after the 8-character prefix, e.g. "CARDPOS_12" gives 12;
			// any other name gives -1.
			int slot = card.getName().indexOf("CARDPOS_");
			slot = slot >= 0 ? Integer.parseInt(card.getName().substring(8)) : -1;
			
			selectSlot (slot);
						
			// Raises the tapped actor even when its slot is -1, which elevateSlotCard cannot do.
			card.setZIndex(99);
		}		
		
		return true;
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
		// A deck swap is allowed only between types whose maxRank values agree.
		return DeckType.maxRank (oldType) == DeckType.maxRank (newType);
	}
	
	@Override
	public Table getTable () {	
		float x, y;
		final Interpolation ni = Interpolation.sine;
		
		// Depends on layoutMode from layoutStage; the grid chosen also fixes the column count, 4
		// in portrait and 8 in landscape.
		final int[][] slotGrid = layoutMode == 1 ? wideSlotGrid : tallSlotGrid;		
		// One row more than the grid, for the deck and waste.
		final int rowCount = 1 + slotGrid.length;
		final float colCount = slotGrid[0].length;
		
		boardTable = new Table();				
		
		// Free vertical space is split as 20% above, 45% below (50% in landscape), and the rest
		// across rowCount - 1 gaps. With boardHeight 1000, cardHeight 150 and portrait's 5 rows:
		// free 250, top 50, bottom 112.5, gap 87.5 / 4 = 21.875.
		float rowSpacing = (boardHeight - (cardHeight * rowCount));
		
		float topOffset = rowSpacing * 0.2f;
		final float topEdge = boardHeight;
		final float firstTop = topEdge - topOffset;
		
		final float bottomReserve = 0.45f;
		final float bottomClearance = (layoutMode == 1 ? (bottomReserve + 0.05f) : bottomReserve) * rowSpacing;
		
		rowSpacing = (rowSpacing - topOffset - bottomClearance) / ((float)rowCount - 1.0f);
		
		// Horizontal free space is split into two side margins (20% each in portrait, 15% in
		// landscape) and colCount - 1 gaps. With boardWidth 600 and cardWidth 100 in portrait:
		// free space 200, margins 40 each, gaps 120 / 3 = 40, and left is 40 plus topMargin.
		final float xSpacing = (boardWidth - (cardWidth * colCount));
		float marginSides = (layoutMode == 1 ? (0.15f) : 0.2f) * xSpacing;
				
		final float sideMargin = (layoutMode == 1 ? 0.15f : 0.20f) * xSpacing;
		
		float spacing = (xSpacing - marginSides - sideMargin) / (colCount - 1.0f);
		float left = marginSides + topMargin;
		
		// Each grid lists every index from 0 to 15 exactly once, so this loop fills every
		// rectangle.
		slotRects = new Rectangle[16];
		
		for (int i = 0; i < slotGrid.length; i++) {
			for (int j = 0; j < slotGrid[i].length; j++) {
				x = (float)j * cardWidth + left + (float)j * spacing;	
				// Row 0 is the top row; y falls by a card height plus a gap for each row, because
				// the stage's y axis points up.
				y = firstTop - cardHeight - (float)i * (cardHeight + rowSpacing);								
				
				slotRects[slotGrid[i][j]] = new Rectangle (x, y, cardWidth, cardHeight);
			}
		}
		
		// The ready state (10) triggers the entry animation: slots grow in turn and cards fly in from
		// below the board centre.
		final boolean startup = model.state == 10;
		
		float startOffsetX = 0;
		float startOffsetY = 0;
		
		// At startup the cards start centred across the board and one and a half card heights
		// below it.
		if (startup) {
			startOffsetX = boardWidth / 2.0f - cardWidth / 2.0f;
			startOffsetY = (0 - (cardHeight * 1.5f));
		}
				
		for (int i = 0; i < slotRects.length; i++) {	
			final Rectangle rect = slotRects [i];
			x = rect.x;
			y = rect.y;
			
			// At startup the slot image begins at size 0, so the sizeTo action below can grow it
			// to full size.
			final IconImage fountain = new IconImage(this, 0, x, y, startup ? 0 : cardWidth, startup ? 0 : cardHeight, "fountain." + (i + 1));
			
			boardTable.addActor (fountain);	
			
			Label label = null;
			
			final String labelText = model.getSlotLabel(i);
			// Slots whose label is blank get no Label actor at all.
			if (!StringUtils.isBlank(labelText)) {				
				label = new Label (labelText, game.getSkin (), "label_outline");
				label.setPosition(rect.x + cardWidth / 2.0f, rect.y + cardHeight / 2.0f, Align.center | Align.bottom);
				if (startup) {
					label.setVisible(false);
				}
			}
			
			if (label != null) boardTable.addActor(label);
			
			if (startup) {
				// Slots start 0.12s apart, each growing over 0.12s; its label appears 0.24s after
				// the slot starts.
				final float startDelay = (float)i * 0.03f * 4;
				
				fountain.addAction(Actions.sequence(Actions.delay (startDelay), Actions.sizeTo (cardWidth, cardHeight, 0.12f, ni)));
				if (label != null)
					label.addAction(Actions.sequence(Actions.delay(startDelay + 0.24f), Actions.visible(true)));
			}
		}
		
		
		// Empty model slots get no actor, so findCardInSlot returns null for them.
		for (int i = 0; i < model.slots.length; i++)
			if (model.slots[i] != null) {				
				DraggableCard card = new DraggableCard(this, model.slots[i], slotRects[i].x, slotRects[i].y, cardWidth, cardHeight, "CARDPOS_" + i);	
				boardTable.addActor(card);
			}
		
		// One row below the last grid row, lowered by ten stack offsets.
		y = firstTop - cardHeight - ((float)rowCount - 1.0f) * (cardHeight + rowSpacing) - stackOffset * 10;
				
		// The stock sits a card width plus one gap left of the centre, and the waste sits half a
		// gap right of it.
		deckX = boardWidth / 2.0f - cardWidth - spacing;
		// The midpoint is lower, and wins, only when y is above cardHeight + rowSpacing; with
		// 171.875 for that sum, y 300 gives 235.9 and y 100 stays at 100.
		deckTopY = Math.min((cardHeight + rowSpacing + y) / 2, y);
		
		wasteX = (boardWidth / 2.0f + spacing / 2.0f);
		
		for (int i = 0; i < model.deck.size(); i++) {
			final Card card = model.deck.get(i);						
			
			// Each stock card is shifted up and right by stackOffset, so the pile shows its depth.
			x = deckX + (float)i * stackOffset;
			y = deckTopY + (float)i * stackOffset;
			
			final DraggableCard droppedCard = new DraggableCard(this, card, x, y, cardWidth, cardHeight, "DECK_" + card.toString());
			
			if (startup) {								
				final float dx = droppedCard.getX();
				final float dy = droppedCard.getY();
				
				droppedCard.setPosition(startOffsetX, startOffsetY);
				// Stock cards wait 1s and then fly from the start point to their pile positions
				// over 1s.
				droppedCard.addAction(Actions.sequence(Actions.delay (1.0f), Actions.moveTo(dx, dy, 1.0f, ni)));
			}
			
			boardTable.addActor(droppedCard);
		}
		
		if (model.drawnCard != null) {
			x = wasteX;
			y = deckTopY;
			
			final DraggableCard wasteCard = new DraggableCard(this, model.drawnCard, x, y, cardWidth, cardHeight, "CARD_" + model.drawnCard.toString());
			
			if (startup) {
				// At startup the drawn card first flies to the spot just past the top of the
				// stock, turns face up, then slides to the waste.
				final int deckIndex = model.deck.size() + 1;
				final float x2 = deckX + (float)deckIndex * stackOffset;
				final float y2 = deckTopY + (float)deckIndex * stackOffset;
				
				wasteCard.tileState.rotated = true;
				
				final float dx = wasteCard.getX();
				final float dy = wasteCard.getY();
				
				wasteCard.setPosition(startOffsetX, startOffsetY);				
				wasteCard.addAction(Actions.sequence(
						Actions.delay(1.0f),						
						Actions.moveTo(x2, y2, 1.0f, ni),
						Actions.run(new Runnable(){
							@Override
							public void run() {
								wasteCard.setFaceDown(false);
							}						
						}),
						Actions.moveTo(dx, dy, 0.5f, ni)));
				// The flip runs over 2.1s, the same length as the 1s delay, the 1s flight and most
				// of the 0.5s slide.
				wasteCard.startFlip (false, 0.7f * 3.0f);
            }
            
			boardTable.addActor(wasteCard);
		}
		
		// These images must exist before clearSelection below, since updateSelection touches all
		// four.
		for (int set = 0; set < 2; set++)  {
			final Image[] highlights = set == 0 ? primaryHighlights : secondaryHighlights; 
			for (int i = 0; i < highlights.length; i++) {
				// The green border is cardborderg and the red one is cardborderr, both taken from
				// the UI atlas.
				final String cardName = set == 0 ? "cardborderg" : "cardborderr";
				final TextureAtlas.AtlasRegion region = game.getContext().getAssets().uiAtlas.findRegion(cardName);
				
				highlights[i] = new Image (region);
				highlights[i].setSize(cardWidth, cardHeight);
				highlights[i].setPosition(0, 0);			
				highlights[i].setScale(1.2f);
				highlights[i].setVisible(false);
				highlights[i].setTouchable(Touchable.disabled);
				
				boardTable.addActor(highlights[i]);
			}
		}
		
		// Borders are scaled 1.2 from their bottom-left corner, so this offset centres them on a
		// card. With cardWidth 100 the border is 120 wide and offsetX is 10.
		offsetX = (primaryHighlights[0].getWidth () * primaryHighlights[0].getScaleX() - cardWidth) / 2.0f;
		offsetY = (primaryHighlights[0].getHeight () * primaryHighlights[0].getScaleY() - cardHeight) / 2.0f;
		
		// Run last because both calls reach into the borders and card actors created above.
		clearSelection ();
		refreshMovability ();
		
		return boardTable;
	}
	
	@Override
	public void layoutStage(Stage stage) {
		// Must run before getTable, which reads every size computed here.
		this.stage = stage;
		boardWidth = GameScreen.getPlayWidth(stage);	
		boardHeight = GameScreen.getPlayHeight(stage);
		
		topMargin = GameScreen.getHalfMargin();
		
		// A square board counts as portrait.
		layoutMode = boardWidth > boardHeight ? 1 : 2;
		
		final int[][] slotGrid = layoutMode == 1 ? wideSlotGrid : tallSlotGrid;		
		final int rowCount = 1 + slotGrid.length;
		final float colCount = slotGrid[0].length;
		
		if (layoutMode == 1) {
			// The board is fitted to a grid padded by 10% across and by 20% down in landscape or
			// 25% in portrait, counting one row for the stock.
			cardWidth = DeckUtils.scaleToFit (boardWidth, boardHeight, colCount * 1.1f, rowCount * 1.2f);
		} else {
			cardWidth = DeckUtils.scaleToFit (boardWidth, boardHeight, colCount * 1.1f, rowCount * 1.25f);
		}
		
		// The height follows from the width at the deck's fixed ratio.
		cardHeight = cardWidth / DeckUtils.ratio;
		// With a 100-pixel card, each stock card sits 0.2 pixels off the one below.
		stackOffset = cardWidth / 500;
	}

	@Override
	public Table getBottomTable() {
		// An empty table, so this screen adds nothing below the board.
		return new Table();
	}

	@Override
	public int getCounterLayout() {
		return GameScreen.LAYOUT_NORMAL;
	}
	
	@Override
	public boolean hasUndo() {
		return true;
	}
}
