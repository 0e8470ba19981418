/*
 * Lays out and drives a Klondike table on a scene2d stage, keeping the screen in step with a
 * KlondikeModel that holds the cards and rules. layoutStage must run first to set the screen and
 * card sizes; getTable then builds new actors for the foundations, tableau, deck and waste from
 * the model. onTap and onDrag turn input into MoveRecord objects. Only when the model's addMove
 * accepts one does the screen animate the card, set its home and refresh which cards may be tapped
 * or dragged. Pile IDs are shared throughout: 1 to 7 are tableau columns and 90 to 93 are
 * foundations.
 */
package app.solitaire.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckType;
import app.cards.TileLayout;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameSession;
import app.game.ui.GameScreen;
import app.game.ui.PlainCardImage;
import app.game.ui.GameContext;

public class KlondikeScreen extends GameMode {
	private Table table;
	private Image drawButton;
	/**
	 * Top edge of the tableau columns, set in getTable. Card targets in moveCard and drop
	 * rectangles in refreshLayout are measured down from it.
	 */
	private float startY;
	private float drawsX;
	private float drawsY;
	private float deckX;
	private float deckY;
	/**
	 * Diagonal shift per stacked deck or waste card, 0.004 of a card width, set in layoutStage.
	 */
	private float pileSpacing;
	/**
	 * Vertical step between cascaded cards as a fraction of card height. It stays 0 until
	 * layoutStage runs, so a table built before then stacks every card of a column on one spot.
	 */
	private float faceUpOffset = 0;
	private float faceDownOffset = 0;
	private float screenWidth = 0;
	private float screenHeight = 0;
	private float topMargin = 0;
	private float cardWidth = 0;
	private float cardHeight = 0;
	/**
	 * Indexed by pile ID minus 1 here and by pile ID minus 90 for foundations. Both arrays are
	 * refilled in getTable, and refreshLayout moves the tableau rectangles down their piles.
	 */
	Rectangle[] tableauRects = null;
	Rectangle[] foundationRects = null;
	/**
	 * Set at drag start in onDrag phase 1 and read on release. It stays -1 until the first drag.
	 */
	private int pickedFrom = -1;
	/**
	 * Reused buffer that the model's collectMovable refills with the cards the player may act on
	 * now.
	 */
	private ArrayList<Card> movableCards = new ArrayList<Card>();
	private GameScreen context;
	private Stage stage;
	private KlondikeModel state;

	public KlondikeScreen(GameScreen initialContext, Stage initialStage) {
		context = initialContext;
		stage = initialStage;
		tableauRects = new Rectangle[7];
		foundationRects = new Rectangle[4];
		// The model is created once here and outlives later getTable calls, so rebuilding the
		// table keeps the game in progress.
		state = new KlondikeModel();
	}

	private void drawFromStock() {
		// Drawing is refused once the game is over, and a move is recorded only when the deck is
		// empty.
		if (state.isFinished()) return;
		if (state.deck.size() == 0) {
			// MoveRecord(true) is the same draw record onTap builds for a rotated card. On
			// acceptance the whole table is rebuilt through rebuildAndSlide instead of single
			// actors being moved.
			final KlondikeModel.MoveRecord M = new KlondikeModel.MoveRecord(true);
			if (state.addMove(M)){
				getGame().playSound(6);
				context.rebuildAndSlide();
			}
		}
	}
	
	/**
	 * Picks a target for a tapped card: the first foundation the model accepts, otherwise the
	 * first accepting tableau column from the left. For example, if no foundation accepts and
	 * columns 3 and 5 both do, to becomes 3.
	 */
	private void autoMove(int from, DraggableCard card) {
		// A -1 source from pileOf or a null card ends the call without any feedback.
		if (from < 0 || card == null) return;
		int to = -1;
		// Foundation piles are numbered from 90
		for(int i=0; i<foundationRects.length; i++) {
			if(state.canDrop(card.tileState, 90+i)) {
				to = 90+i;
				break;
			}
		}
		
		if(to==-1) {
			for(int i=0; i<tableauRects.length; i++) {
				if(state.canDrop(card.tileState, i+1)) {
					to = i+1;
					break;
				}
			}
		}
				
		// to is still -1 when no pile accepts, so the card shakes in place instead of moving.
		if (to<=0) {
			card.shake();
			return;
		}
		
		moveCard(from, to, card, true);
	}
	
	/**
	 * On acceptance this flips the newly exposed card of the source column, slides the moved card
	 * to its spot and makes that spot its home. It then updates auto-finish, game over, the draw
	 * button and the tap flags. animated is true for taps: it gives a 0.3 s slide with a sound.
	 * Drops use 0.1 s and play no sound.
	 */
	private void moveCard(int from, int to, DraggableCard card, boolean animated) {
		final KlondikeModel.MoveRecord M = new KlondikeModel.MoveRecord(card.tileState, from, to);
		// Nothing on screen changes unless the model accepts the move.
		if(state.addMove(M)) {
			
			// Play sound
			if (animated) context.getGame().playSound(1);

			float newX = 0;
			float newY = 0;

			// Particles and the second sound play only when the showLabels setting is on. The
			// particle delay is 0.2 s for animated moves and 0 for drops.
			if (to >= 90 && getGame().getSettings().showLabels) {
				Rectangle R = foundationRects[to-90];
				Effects.spawnParticlesDelayed(context.getGame(), context.getOverlay(), R, 0.4f, (animated ? 0.2f : 0f)*1f);
				getGame().playSound(7);
			}
			
			// Flip new top card
			if (from >= 1 && from < 90) {
				// The source column is read after the accepted move, so its last card is the one
				// now exposed. The null check covers a column left empty.
				Card C = state.tableau[from-1].peekLast();
				if (C != null) {
					// The actor may be named with or without an R after CARD_, so both names are
					// tried.
					DraggableCard T = (DraggableCard)table.findActor("CARD_"+C.toString());
					if (T == null) T = (DraggableCard)table.findActor("CARD_R"+C.toString());
					if (T != null) {
						if (T.tileState.rotated) {
							context.getGame().playSound(1);
							T.setFaceDown(false);
						}
					}
				}
			}
			
			if (to >= 1 && to < 90) {
				// To tableau
				final CardList TAB = state.tableau[to-1];
				newX = tableauRects[to-1].x;
				newY = startY;
				if (TAB.size() >= 1) {
					int faceDown = TAB.countRotated(true);
					int faceUp = TAB.countRotated(false);
					// One face-up card is left out of the offset. For example, 2 face-down and 3
					// face-up cards with faceUpOffset 0.2, faceDownOffset 0.1 and cardHeight 100
					// place the card (2*0.1 + 2*0.2)*100 = 60 below startY.
					int margin = faceUp;
					if (faceUp >= 1) {
						margin--;
					}
					newY -= faceDown*faceDownOffset*cardHeight + margin*faceUpOffset*cardHeight;
				}
				
			} else if (to >= 90) {
				// To foundation
				final Rectangle R = foundationRects[to-90];
				newX = R.x;
				newY = R.y;
			}
			
			// Actions already on the card are not cleared here, and the new slide runs alongside
			// any still pending.
			card.addAction(Actions.moveTo(newX, newY, 1f*(animated ? 0.30f : 0.10f), Interpolation.sine));
			// The home position is stored so that a later moveHome returns the card here.
			card.setHome(newX, newY);
			
			context.updateAutoFinish();
			
			if (state.isFinished()) {
				context.handleGameOver();
			}
			
			// The draw button is shown only while the deck and waste together hold more than one
			// card.
			drawButton.setVisible(state.deck.size() + state.waste.size() > 1);
			
			// refreshLayout runs last so that the tap flags and drop rectangles see the model
			// after this move.
			refreshLayout();
		}
	}
	
	/**
	 * Searches the table's children by rank and suit rather than by actor name, so a card is found
	 * whatever prefix its name carries. The first match is returned, or null when no DraggableCard
	 * matches.
	 */
	private DraggableCard findCardActor(final Card C) {
		final Array<Actor> CHILDSET = table.getChildren();
		if (CHILDSET == null) return null;
		
		for(final Actor A : CHILDSET) {
			if (A instanceof DraggableCard) {
				final DraggableCard TILE = (DraggableCard)A;
				final Card R = TILE.tileState;
				if (R.rank == C.rank && R.suit == C.suit) return TILE;
			}
		}
		return null;
	}
	
	/**
	 * Gathers the candidates for auto-finish: the waste card and the last card of each non-empty
	 * column. It then picks among them by rank alone, so it can return a card no pile accepts;
	 * onTap and autoMove sort that out later. For example, with column tops of rank 5, 2 and 2,
	 * the first 2 is returned.
	 */
	private DraggableCard findNextMove() {
		ArrayList<DraggableCard> hintCards = new ArrayList<DraggableCard>();
		
		// The waste card is offered as a hint only when the waste holds exactly one card.
		if(state.waste.size() == 1) {
			final Card C = state.waste.get(0);
			// Waste actors carry the DRAWS_ name that getTable and onTap give them.
			final DraggableCard M = (DraggableCard)table.findActor("DRAWS_"+C.toString());
			if (M != null) hintCards.add(M);
		}
		
		for(final CardList TAB : state.tableau) {
			if(TAB.size() <= 0) continue;
			
			Card C = TAB.get(TAB.size()-1);
			DraggableCard M = findCardActor(C);
			if (M != null) hintCards.add(M);
		}
		
		if(hintCards.size() == 0) return null; // No available moves
		if(hintCards.size() == 1) return hintCards.get(0);
		
		// Return the lowest-ranked card in the hint set.
		DraggableCard lowest = hintCards.get(0);
		// The comparison is strict, so on equal ranks the earlier card wins: the waste card first,
		// then tableau piles in order.
		for(final DraggableCard HC : hintCards) {
			if(HC.tileState.rank < lowest.tileState.rank) lowest = HC;
		}
		
		return lowest;		
	}
	
	/**
	 * Syncs input with the model: a DraggableCard is tap-enabled only when a card of the same rank
	 * and suit is in movableCards. It returns early while the model is auto-finishing, so the
	 * flags turned off by startAutoFinish stay off.
	 */
	private void refreshLayout() {
		if (state.isAutoFinishing()) return;
		
		state.collectMovable(movableCards);
		
		final Array<Actor> CHILDSET = table.getChildren();
		if (CHILDSET != null) {
			for(final Actor A : CHILDSET) {
				if (A instanceof DraggableCard) {
					final DraggableCard TILE = (DraggableCard)A;
					boolean can_tap = false;
					
					for(final Card C : movableCards) {
						if (C.rank == TILE.tileState.rank && C.suit == TILE.tileState.suit) {
							can_tap = true;
							break;
						}
					}
					
					TILE.setTapEnabled(can_tap);
					
					// Draggability is changed only for cards whose rotated flag is false; other
					// cards keep their current drag state.
					if (!TILE.tileState.rotated) {
						TILE.setDraggable(can_tap);
					}
				}
			}
		}
		
		for(int i=0; i<tableauRects.length; i++) {
			float newY = startY;
			if (state.tableau[i].size() >= 1) {
				int faceDown = state.tableau[i].countRotated(true);
				int faceUp = state.tableau[i].countRotated(false);
				// Every face-up card counts here, one more than moveCard uses, so newY is where a
				// next card would land. For example, 2 face-down and 3 face-up cards with offsets
				// 0.1 and 0.2 and cardHeight 100 give 80 below startY, and the rectangle's y ends
				// 130 below startY.
				newY -= faceDown*faceDownOffset*cardHeight + faceUp*faceUpOffset*cardHeight;
			}
			// Each drop rectangle is moved to sit half a card below the top of its pile's last
			// card, so hit tests follow the pile as it grows.
			tableauRects[i].y = newY-cardHeight*0.5f;
		}
	}
	
	private void onLayoutChanged() {
	}
		
	@Override
	public boolean canChangeDeck(DeckType oldType, DeckType newType) {
		// The frame height in getTable and the card size in layoutStage both depend on the maximum
		// rank, so only deck types with an equal maximum rank may be swapped.
		return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
	}
	
	@Override
	public boolean hasUndo() {
		return true;
	}
	
	@Override
	public float autoFinishStep() {
		// This plays the hint card as a phase-3 release. It returns 0.175 when a card was played
		// and 0 when there was none.
		final DraggableCard NEXT_MOVE = findNextMove();
		if (NEXT_MOVE != null) {
			// Move card
			NEXT_MOVE.setZIndex(9999); // Top
			// Phase 3 runs the same path as a player's release: a rotated card triggers a draw and
			// any other card goes through autoMove, which may shake it instead.
			onTap(NEXT_MOVE, 0f, 0f, 3);
			return 0.175f;
		} else {
			return 0f;
		}
	}
	
	@Override
	public boolean startAutoFinish() {
		// This turns off tapping and dragging on every card and always returns true.
		final Array<Actor> CHILDSET = table.getChildren();
		if (CHILDSET != null) {
			for(final Actor A : CHILDSET) {
				if (A instanceof DraggableCard) {
					final DraggableCard TILE = (DraggableCard)A;
					TILE.setTapEnabled(false);
					TILE.setDraggable(false);
				}
			}
		}
		return true;
	}

	/**
	 * Phase 1 starts a drag, phase 2 is a move and phase 3 the release. Phases 2 and 3 both
	 * hit-test the point against the foundations first and then the tableau, but only phase 3 acts
	 * on the result. A missing or refused target sends the card back to its home.
	 */
	@Override
	public void onDrag(DraggableCard sender, float x, float y, int phase) {
		if (state.isFinished()) return;

		if (phase == 1) {
			sender.clearActions(); // Stop auto-snapping when picking up cards
			// The source pile is kept so that a later drop can move the card from it.
			pickedFrom = state.pileOf(sender.tileState);
		
		} else if (phase == 2 || phase == 3) {
			Rectangle hit = null;
			int hitPileId = -1;
			boolean isEnabled = false;
			
			// There is no break, so when rectangles overlap, the last one containing the point
			// wins. Foundations are checked before the tableau.
			for(int i=0; i<foundationRects.length; i++) {
				if (!foundationRects[i].contains(x, y)) continue;
				hit = foundationRects[i];
				hitPileId = 90+i;
				isEnabled = state.canDrop(sender.tileState, hitPileId);
			}
			
			if (hit == null) {
				// Compute possible [Drop] options
				for(int i=0; i<tableauRects.length; i++) {
					if (!tableauRects[i].contains(x, y)) continue;
					hit = tableauRects[i];
					hitPileId = i+1;
					isEnabled = state.canDrop(sender.tileState, hitPileId);
				}
			}
			
			if (phase == 3) {
				if (hit != null && isEnabled) {
					// Dropping on the pile the card came from is not a move; the card just slides
					// back to its home.
					if (pickedFrom != hitPileId) {
						// The move is unanimated, so the dropped card slides for 0.1 s with no tap
						// sound.
						moveCard(pickedFrom, hitPileId, sender, false);
					} else {
						sender.moveHome(0.2f, Interpolation.sine);
					}
				} else {
					sender.moveHome(0.2f, Interpolation.sine);
				}
				onLayoutChanged();
			} else {
				if (hit == null) {
					onLayoutChanged();
				}
			}
		}
	}

	@Override
	public boolean onTap(DraggableCard sender, float x, float y, int phase) {
		boolean isEnabled = false;
		// Phase 1 reports whether the game is still running, phase 3 always returns true, and
		// other phases return false.
		if (phase == 1) {
			isEnabled = !state.isFinished();
		} else if (phase == 3) {
			// A rotated card is handled as the deck top: tapping it draws it rather than moving
			// it.
			if (sender.tileState.rotated) {
				// Draw
				final KlondikeModel.MoveRecord M = new KlondikeModel.MoveRecord(true);
				if (state.addMove(M)) {
					// The card is offset by its index in the waste after the draw. For example,
					// index 2 with card width 100 gives pileSpacing 0.4 and a shift of 0.8 up and
					// to the right.
					final float off = state.waste.size()-1;
					sender.setFaceDown(false);
					// The DRAWS_ name lets findNextMove find this actor as the waste card.
					sender.setName("DRAWS_"+sender.tileState.toString());
					sender.addAction(Actions.moveTo(drawsX+off*pileSpacing, drawsY+pileSpacing*off, 0.5f, Interpolation.sine));
					sender.setHome(drawsX+off*pileSpacing, drawsY+off*pileSpacing);
					context.getGame().playSound(1);

					refreshLayout();
					
					context.updateAutoFinish();
				}
			} else {
				// Next move
				final int PILE_ID = state.pileOf(sender.tileState);
				if (PILE_ID != -1) {
					autoMove(PILE_ID, sender);
				}
			}
			onLayoutChanged();
			return true;
		}
		return isEnabled;
	}

	@Override
	public Table getTable() {
		// Each call replaces the table field, so later findActor lookups see only the actors made
		// in this call.
		table = new Table();
		float frameRatio = 0;

		// Compute Ratios   
		{ 	
			frameRatio += 1.00f;
			// The frame is one card plus room for maxRank-1 cascaded cards. For example, maxRank
			// 13 with faceUpOffset 0.2 gives 3.4 card heights.
			frameRatio += faceUpOffset * (state.deckType.getMaxRank()-1);	// Cascade Ratio 
		}
		
		// Compute X Margin
		int orientation = (screenWidth > screenHeight ? 1 : 2); // 1=landscape, 2=portrait
		float frameHeight = cardHeight * frameRatio;
		float unusedSpace = screenHeight - frameHeight;
		float leftMargin = screenWidth - (7 * cardWidth); // Margin based on available space
		// This line reads leftMargin before the next line scales it, so both side margins are a
		// share of the same spare width; swapping the two lines would shrink the right margin
		// twice.
		float rightMargin = leftMargin * (orientation==1 ? 0.30f : 0.15f); // Heuristic
		leftMargin *= (orientation==1 ? 0.30f : 0.15f); // Heuristic
		
		float xOffset = topMargin + leftMargin;
		// The width left after seven cards and both margins is split over six gaps. For example,
		// width 800 and card width 100 in landscape give 30 on each side and (800-700-60)/6 ≈ 6.67
		// per gap.
		float xSpacing = (screenWidth - cardWidth*7 - leftMargin - rightMargin) / 6f;
		
		// Gap above the foundations: 5% of unusedSpace in landscape and 15% in portrait. For
		// example, height 600 with frameHeight 340 gives 13 or 39.
		float yOffset = unusedSpace * (orientation==1 ? 0.05f : 0.15f);
		
		// Foundations
		boolean dealAnim = (state.state == 10); // deal animation runs while the model is in state 10
		for(int i=0; i<foundationRects.length; i++) {
			float newX = xOffset + (i*cardWidth) + (i*xSpacing);
			float newY = screenHeight - yOffset - cardHeight;
			foundationRects[i] = new Rectangle(newX, newY, cardWidth, cardHeight);
		}
		
		// Tableau
		for(int i=0; i<tableauRects.length; i++) {
			float newX = xOffset + (i*cardWidth) + (i*xSpacing);
			float newY = screenHeight - yOffset;
			// Every column gets the same startY, so setting it inside the loop leaves that shared
			// value. The tableau top is 2.06 card heights below newY in landscape and 2.3 in
			// portrait.
			startY = newY - cardHeight - cardHeight * (orientation==1 ? 1.06f : 1.3f);
			// Drop rectangles are 1.5 cards tall. refreshLayout later moves their y down to follow
			// each pile.
			tableauRects[i] = new Rectangle(newX, startY, cardWidth, cardHeight*1.5f);
		}
		
		// Deck & Draws
		deckX = tableauRects[6].x - cardWidth*0.20f;
		deckY = foundationRects[0].y;
		// The waste sits one card width plus two column gaps left of the deck.
		drawsX = deckX - cardWidth - xSpacing*2;
		drawsY = deckY;
	
		// Fountain
		float everygreenX = screenWidth/2f - cardWidth/2f;
		float everygreenY = 0 - cardHeight*1.5f;
		for(int i=0; i<foundationRects.length; i++) {
			DeckType DTYPE = state.deckType;
			String actorName = "FOUNTAIN_"+i;
			float newX = foundationRects[i].x;
			float newY = foundationRects[i].y;
			// During the deal the foundation placeholders start at size 0 and grow over 0.08 s,
			// each pile starting 0.08 s after the one before.
			float startW = (dealAnim ? 0 : cardWidth);
			float startH = (dealAnim ? 0 : cardHeight);
			PlainCardImage LEAF = new PlainCardImage(this, DTYPE, newX, newY, startW, startH, actorName);
			if (dealAnim) {
				LEAF.addAction(Actions.sequence(
					Actions.delay(i*0.02f*4f),
					Actions.sizeTo(cardWidth, cardHeight, 0.08f, Interpolation.sine)
				));
			}
			table.addActor(LEAF);
			
			final ArrayList<Card> FPILE = state.foundations[i];
			// All foundation cards share one position; later cards are added later and so are
			// drawn on top.
			for(int F=0; F<FPILE.size(); F++) {
				final Card C = FPILE.get(F);
				actorName = "CARD_" + C.toString();
				DraggableCard stackedTile = new DraggableCard(this, C, foundationRects[i].x, foundationRects[i].y, cardWidth, cardHeight, actorName);
				table.addActor(stackedTile);
			}
		}

		// Build & Stock
		TextureRegion region = context.getGame().getAssets().getFontRegionFor(state.deckType, -1);
		drawButton = new Image(region);
		drawButton.setPosition(deckX, deckY); 
		drawButton.setSize((dealAnim ? 0 : cardWidth), (dealAnim ? 0 : cardHeight)); 
		// During the deal the button starts at size 0 and grows after 0.4 s.
		if (dealAnim) {
			drawButton.addAction(Actions.sequence(
				Actions.delay(0.39999998f),
				Actions.sizeTo(cardWidth, cardHeight, 0.08f, Interpolation.sine)
			));
		}
		// Clicks on the button go to drawFromStock, while taps on the deck cards themselves go
		// through onTap.
		drawButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				drawFromStock();
			}
		});
		table.addActor(drawButton);
		drawButton.setVisible(state.deck.size() + state.waste.size() > 1);
		
		// Populate Tableau
		for(int i=0; i<state.tableau.length; i++) {
			CardList pile = state.tableau[i];
			float pileX = tableauRects[i].x;
			// pileY starts at the rectangle's top and steps down after each card by that card's
			// face-down or face-up offset.
			float pileY = tableauRects[i].y;

			// Tableau Cards
			for(int p=0; p<pile.size(); p++) {
				final Card C = pile.get(p);
				String actorName = "CARD_" + C.toString();
				DraggableCard stackedTile = new DraggableCard(this, C, pileX, pileY, cardWidth, cardHeight, actorName);
				if (dealAnim) {
					// Piles start 0.12 s apart and cards within a pile 0.06 s apart. For example,
					// pile 3, card 2 starts at 0.48 s.
					float delay = 0.12f*i + p*0.02f*3f;
					stackedTile.setPosition(everygreenX, everygreenY);
					stackedTile.addAction(Actions.sequence(
						Actions.delay(delay),
						Actions.moveTo(pileX, pileY, 1f, Interpolation.sine)
					));
					// Only every fifth card in a pile (p = 0, 5, 10, …) gets the effect, 0.4 s
					// after its move starts.
					if (p%5==0) stackedTile.setPendingEffect(1, delay+0.4f);
				}
				table.addActor(stackedTile);
				if (C.rotated) {
					pileY -= cardHeight*faceDownOffset;
				} else {
					pileY -= cardHeight*faceUpOffset;
				}
			}
		}

		// Deck cards fly in from 1.25 card widths past the right edge, at deck height, after 1.28
		// s.
		final float fromX = screenWidth + cardWidth * 1.25f;
		final float fromY = deckY;
		
		// Populate Deck
		for(int i=0; i<state.deck.size(); i++) {
			final Card C = state.deck.get(i);
			final float newX = deckX + (i*pileSpacing);
			final float newY = deckY + (i*pileSpacing);

			String actorName = "DECK_" + C.toString();
			DraggableCard stackedTile = new DraggableCard(this, C, newX, newY, cardWidth, cardHeight, actorName);
			// Only the top card of the deck is tappable here.
			stackedTile.setTapEnabled(i==state.deck.size()-1);
			
			if (dealAnim) {
				float x = stackedTile.getX(), y = stackedTile.getY();
				stackedTile.setPosition(fromX, fromY);
				stackedTile.addAction(Actions.sequence(
					Actions.delay(1.28f),
					Actions.moveTo(x, y, 1f, Interpolation.sine)
				));
			}
			
			table.addActor(stackedTile);
		}
		
		// Populate Side
		for(int i=0; i<state.waste.size(); i++) {
			final Card C = state.waste.get(i);
			String actorName = "DRAWS_" + C.toString();
			float newX = drawsX + (i*pileSpacing);
			float newY = drawsY + (i*pileSpacing);
			DraggableCard stackedTile = new DraggableCard(this, C, newX, newY, cardWidth, cardHeight, actorName);
			stackedTile.setTapEnabled(i==(state.waste.size()-1));
			table.addActor(stackedTile);
		}

		// This replaces the tap flags set on deck and waste cards above with the model's movable
		// set, unless the game is finishing itself.
		refreshLayout();
		
		return table;
	}

	@Override
	public void layoutStage(final Stage newStage) {
		stage = newStage;
		screenWidth = GameScreen.getPlayWidth(newStage);
		screenHeight = GameScreen.getPlayHeight(newStage);
		topMargin = GameScreen.getHalfMargin();
		
		// These sizes must be set before getTable runs, because the table is laid out from them.
		// Face-down cards step half as far as face-up ones.
		final TileLayout TL = new TileLayout(newStage, 7.00f, 1.00f, 3.00f, state.deckType.getMaxRank()/2+1);
		cardWidth = TL.width;
		cardHeight = TL.height;
		faceUpOffset = TL.ratio;
		faceDownOffset = faceUpOffset * 0.5f;
		pileSpacing = cardWidth * 0.004f;
	}
	
	@Override
	public Table getBottomTable() {
		// No bottom bar is used; an empty Table is returned.
		return new Table();
	}

	@Override
	public GameSession getRules() {
		return state;
	}

	@Override
	public GameContext getGame() {
		return context.getGame();
	}

	@Override
	public int getCounterLayout() {
		return GameScreen.LAYOUT_NORMAL;
	}
}
