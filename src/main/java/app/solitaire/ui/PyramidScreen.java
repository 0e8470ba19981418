/*
 * Runs a pyramid card game: a triangle of cards, a face-down deck and a face-up waste pile. The
 * rules object holds the pyramid, deck and waste lists and checks every move. Tapping a face-down
 * deck card draws it to the waste pile. Tapping any other card adds it to a selection of at most
 * two slots, and updateSelectionView shows the picks with a green or red border. When the pair is
 * accepted, it records the move, flies the cards off screen and re-enables the cards that can now
 * be tapped. Actors are found only by name: CARDPOS_ with a 1-based pyramid slot, or DECK_ or
 * DRAWS_ with the card's text. Sizes come from layoutStage, and the slots, pile position and
 * borders from getTable, so both must run before any tap.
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
import app.cards.TileLayout;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

/**
 * Board for the pyramid game: lays out the pyramid, deck and waste actors and turns taps on them
 * into moves. layoutStage must run before getTable, because every size used there starts at 0.
 */
public class PyramidScreen extends GameMode {

   
    /**
     * Rebuilt by getTable, and all actor lookups by name search only this latest table.
     */
    private Table table;
	/**
	 * Shift that centres a 1.2-scaled border on its card. Set at the end of getTable.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Indexed [row][col]. Row r has entries only for columns 0 to r, and the rest stay null.
	 */
	private Rectangle[][] slots;
	/**
	 * One rectangle shared by the waste top and moved by slotBounds. Null until getTable runs.
	 */
	private Rectangle deckSlot;
	
	/**
	 * Only passed to the rules in the constructor.
	 */
	private final boolean singleDraw;
	private PyramidGame rules;
    private GameScreen game;
    private Stage stage;    

    public PyramidScreen(GameScreen game, Stage stage, boolean singleDraw) {
    	this.game = game;
    	this.stage = stage;    
    	this.singleDraw = singleDraw;
    	// The rules object lives as long as the screen, so a rebuilt table shows the current game.
    	rules = new PyramidGame(singleDraw);
    }
    
    //=== MOVE HANDLING ============================================================//
    
    private void clearSelection() {
    	selectedFrom = -1;
        selectedTo = -1;
    	// Also hides every border, because updateSelectionView resets them and no slot is picked.
    	updateSelectionView();
    }

    /**
     * Tapping a slot that is already the second pick drops it. A third pick shifts the old second
     * pick to first and becomes the new second.
     */
    private void toggleSelection(int pySlot) {
    	
        if (selectedTo == pySlot) {
        	selectedTo = -1;
        } else if (selectedFrom == pySlot) {
        	// Tapping the first pick drops it, and a second pick, if there is one, becomes the
        	// first.
        	selectedFrom = selectedTo;
            selectedTo = -1;
        } else if (selectedFrom == -1) {
        	// The first pick is filled before the second. A slot number of -1 from an unknown name
        	// ends up stored here too.
        	selectedFrom = pySlot;
        } else if (selectedTo == -1) {
        	selectedTo = pySlot;
        } else {
        	selectedFrom = selectedTo;
        	selectedTo = pySlot;
        }
        updateSelectionView();
    }

    /**
     * Slot 0 is the top of the waste pile and slots 1 and up are pyramid positions. Any negative
     * slot gives null.
     */
    private Rectangle slotBounds(int pySlot) {
		
		if (pySlot == 0) {
			//--- top of the waste pile --//
			float dstpX = rules.waste.size() - 1;
			// deckSlot is one shared rectangle moved on each call, so a returned slot-0 bounds
			// changes with the next call. With 3 waste cards it sits 2 * stackStep right of and
			// above the pile origin.
			deckSlot.setPosition(pileX + dstpX * stackStep, pileY + dstpX * stackStep);
			return deckSlot;
        } else if (pySlot >= 1) {
            // Row and column come from the rules, and the returned rectangle is the one built in
            // getTable.
            int tileRow = rules.getRowOf(pySlot);
            int tileCol = rules.getColumnOf(pySlot);
            return slots[tileRow][tileCol];
        }    		
    	return null;
    }
    
    private void updateSelectionView() {
    	
    	// Both border pairs are hidden and reset first, so only the pair chosen below can show.
    	selectionImagesA[0].setVisible(false);
    	// Stops a fade left over from an earlier pair that is still running.
    	selectionImagesA[0].clearActions();
    	// Brings back full alpha after a fadeOut has lowered it.
    	selectionImagesA[0].setColor(Color.WHITE);
    	selectionImagesA[1].setVisible(false);
    	selectionImagesA[1].clearActions();    	
    	selectionImagesA[1].setColor(Color.WHITE);
    	
    	selectionImagesB[0].setVisible(false);
    	selectionImagesB[0].clearActions();
    	selectionImagesB[0].setColor(Color.WHITE);
    	selectionImagesB[1].setVisible(false);
    	selectionImagesB[1].clearActions();    	
    	selectionImagesB[1].setColor(Color.WHITE);
    	
    	//--- evaluate selected two slots if I can pair them or not --//
    	
    	boolean canPair = rules.canPair(selectedFrom, selectedTo);
    	
    	// Pair A uses the green border and pair B the red one, so the colour tells whether the two
    	// picks can pair.
    	Image selectionImages[] = canPair ? selectionImagesA : selectionImagesB;
    	
    	//--- animate highlighting of selected cards --//
    	
    	if (selectedFrom >= 0) {
    		Rectangle bounds = slotBounds(selectedFrom);
    		// Returns before the move step, so the picks stay as they are.
    		if (bounds == null) return;
    		selectionImages[0].setPosition(bounds.x - offsetX, bounds.y - offsetY);
    		selectionImages[0].setVisible(true);
    		// The card is raised after its border, so it is drawn over it.
    		selectionImages[0].setZIndex(90);
    		bringToFront(selectedFrom);
    		if (canPair) {
	    		// The border fades over 0.6 s while the accepted pair is removed.
	    		selectionImages[0].addAction(Actions.fadeOut(.6f));
    		} 
    	}
    	
    	if (selectedTo >= 0) {
    		Rectangle bounds = slotBounds(selectedTo);
    		if (bounds == null) return;
    		selectionImages[1].setPosition(bounds.x - offsetX, bounds.y - offsetY);
    		selectionImages[1].setVisible(true);
    		selectionImages[1].setZIndex(90);
    		bringToFront(selectedTo);
    		if (canPair) {
    			selectionImages[1].addAction(Actions.fadeOut(.6f));
    		}
    	}
    	
    	if (selectedFrom >= 0) {    		
	    	// selectedTo may still be -1 here. Then `to` is null and the move carries a null
	    	// second tile.
	    	if (selectedFrom >= 0 && canPair ) {
	   			//--- do move in the engine --//
	    		DraggableCard from = findCardActor(selectedFrom);
	    		// Null when selectedTo is -1, because findCardActor returns null for negative
	    		// slots.
	    		DraggableCard to = findCardActor(selectedTo);
	    		if (from != null ) {
		    		// The move carries both slots and both cards. The second card is null when
		    		// there is no second actor.
		    		PyramidGame.PyramidMove move = new PyramidGame.PyramidMove(selectedFrom, from.tileState, selectedTo, to == null ? null : to.tileState);
		    		// Only an accepted move starts effects, animation and the refresh. A rejected
		    		// one just clears the picks below.
		    		if (rules.addMove(move)) {
			   			//--- effects ---//    			
				    	if (getGame().getSettings().showLabels) {
				    		// Particles for the first pick show only for pyramid slots, not the
				    		// waste top. The second pick gets them for the waste top too.
				    		if (selectedFrom >= 1) Effects.spawnParticles(game.getContext(),game.getOverlay(), slotBounds(selectedFrom), .3f);
				    		if (selectedTo >= 0) Effects.spawnParticles(game.getContext(),game.getOverlay(), slotBounds(selectedTo), .3f);
				    	}
				    	//-- animate flying to foundation
				    	flyToFoundation(from);
				    	if (to != null) flyToFoundation(to);
				    	
		    			//--- check if I need to turn some other card ---//
					     if (rules.isFinished()) game.handleGameOver();  		
					     else refreshFaces();
		    		}
	    		}
	        	// The selection is reset after any pairing attempt, even a rejected move, without
	        	// redrawing the borders.
	        	selectedFrom = -1;
	            selectedTo = -1;
    		}
            
    	}
    	
    }
    
    private DraggableCard findCardActor(int pySlot) {
    	
    	if (pySlot == 0) {
    		// An empty waste falls through and returns null.
    		if (rules.waste.size() > 0) {
    			Card card = rules.waste.get(rules.waste.size() - 1);
    			// Waste actors are named after the card's text, so the top waste card's text gives
    			// its actor.
    			return (DraggableCard) table.findActor("DRAWS_" + card.toString()); 
    		}
    	}
    	else if (pySlot >= 1) { 
    		return (DraggableCard)  table.findActor("CARDPOS_" + pySlot);
    	}
    	return null;
    }
    
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // Two deck types are interchangeable only when their highest ranks match.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    private void flyToFoundation(DraggableCard card) {
    	if (card == null) return;
		// Tapping is switched off before the flight, so the card cannot be picked again while it
		// leaves.
		card.setTapEnabled(false);
		// Lookups go by name, so a card leaving the board can no longer be found as a slot or
		// waste top.
		card.setName("");  //so that it does not respond to touch events
		// The target is centred across the stage and one and a half card heights below the bottom,
		// so the card flies off screen.
		float xTarget = stageWidth / 2 - cardWidth / 2;
		float yTarget = 0 - (cardHeight * 1.5f) ;			
		// A random delay of 0 to 0.2 s staggers the two cards of a pair. The pending effect uses
		// the same delay.
		float delay = game.getContext().getRandom().nextFloat() * .2f;
		// The flight takes 1 s after the random delay.
		card.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(xTarget,yTarget,1f,Interpolation.sine)));
		card.setPendingEffect(1, delay);
    }
    
    private void refreshFaces() {
       // Row r holds r+1 cards. With 7 rows, ids run from 1 to 28.
       int rows = rules.getRowCount();
       int rsize = 0; int id = 0;
       for (int row = 0; row < rows; row++) {
    	   rsize += 1;
    	   for (int col = 0; col < rsize; col++) {
    		   if (rules.pyramid != null && rules.pyramid.size() > id) {
	    		   // id is advanced on read, so it is now the 1-based slot used in the CARDPOS_
	    		   // names. Empty positions still advance it to keep the numbering aligned.
	    		   Card card = rules.pyramid.get(id++); //get tile by position
	    		   if (card == null || card.isEmpty()) continue;
	    		   DraggableCard tActor = (DraggableCard) table.findActor("CARDPOS_" + id);
						if (tActor != null) {
							// Only cards the rules report as uncovered can be tapped, so a covered
							// card cannot be picked.
							tActor.setTapEnabled(rules.isUncovered(row, col));
	    		   	}
    		   	}
    	   }
       }
       //-- refresh both waste and draw piles --/
       for (int i = 0; i < rules.deck.size(); i++) {
    	   Card card = rules.deck.get(i);
    	   if (card == null) continue;
    	   // Deck actors keep their DECK_ name until they are drawn, so only cards still in the
    	   // deck match here.
    	   DraggableCard tActor = (DraggableCard) table.findActor("DECK_" + card.toString());
    	   // Only the last card of the deck, and likewise of the waste, can be tapped.
    	   if (tActor != null) tActor.setTapEnabled(i == rules.deck.size() - 1);
       }
       for (int i = 0; i < rules.waste.size(); i++) {
    	   Card card = rules.waste.get(i);
    	   if (card == null) continue;
    	   DraggableCard tActor = (DraggableCard) table.findActor("DRAWS_" + card.toString());
    	   if (tActor != null) tActor.setTapEnabled(i == rules.waste.size() - 1);
       }    	   
    }
    
    private void bringToFront(int pySlot) {
    	
    	// Finds the card by name and raises it above the border, which sits at z-index 90.
    	Actor actor = findCardActor(pySlot);
    	if (actor != null) {
    		actor.setZIndex(99);
    	}
    }
    
    @Override
    public boolean onTap(DraggableCard actor, float x, float y, int phase) {
    	if (phase == 1) {
    		// At touch-down the tap is handled only while the game is still running.
    		return !rules.isFinished();
    	}
    	if (phase == 3) {
    		//--- check if card was flipped --//
    		if (actor.tileState.rotated) {
    			// PyramidMove(true) is the draw move. The actor changes only if the rules accept
    			// it.
    			if (rules.addMove(new PyramidGame.PyramidMove(true))) {
    				// The new waste size minus one is the drawn card's stack position, so it lands
    				// diagonally on top of the pile.
    				int dstpX = rules.waste.size() - 1;
    				actor.setFaceDown(false);
    				// Renamed from DECK_ to DRAWS_ so that refreshFaces and findCardActor(0) treat
    				// it as the waste top.
    				actor.setName("DRAWS_" + actor.tileState.toString());
    				actor.addAction(Actions.moveTo(pileX + dstpX * stackStep, pileY + dstpX * stackStep, .5f, Interpolation.sine));
    				game.getContext().playSound(1); 		
    				 if (rules.isFinished()) game.handleGameOver();  		
   					 else refreshFaces();        				
    				// A draw clears any half-made pair selection.
    				clearSelection();
    			}
    		} else {
    			//---- bring selected to the front ---//
    			String name = actor.getName();
    			// "CARDPOS_" is 8 characters, so the rest of the name is the slot number. The
    			// waste top maps to 0 and any other name to -1.
    			int id = name.indexOf("DRAWS_") >= 0 ? 0 : name.indexOf("CARDPOS_") >= 0 ? Integer.parseInt(actor.getName().substring(8)) : -1;
    			toggleSelection(id);
    			// The tapped card is raised whether or not the pick was added or dropped.
    			actor.setZIndex(99);
    		}
    	}
    	
    	// A tap at any other phase is also reported as handled.
    	return true;
    }
    
	@Override
	public void onDrag(DraggableCard actor, float x, float y, int phase) {}
        

    @Override
    public GameContext getGame() {
    	return game.getContext();
    }

    @Override
    public int getCounterLayout() {
        // Uses the normal counter layout in both orientations.
        return GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public boolean hasUndo() {
        return true;
    }

    @Override    
    public GameSession getRules() {
		return rules;
	}
	
    //===== ACTOR CREATION ===================================================================//
    
     @Override
    public Table getBottomTable() {
   		// Empty. Nothing is shown under the board.
   		return new Table();
    }
    
    @Override
    public Table getTable() {

        int rows = rules.getRowCount();
        
        table = new Table();
        
        // 1 is landscape and 2 is portrait, and a square stage counts as portrait.
        int stageLayout = stageWidth > stageHeight ? 1  : 2;
        
        // Height of the pyramid in card heights: (rows - 1) overlapping steps plus one whole card.
        // With 7 rows and rowSpacing 0.5 that is 4.
        float usedSpace = rowSpacing * (rows - 1f) + 1f;
    	
        // Both orientations put 20% of the spare vertical space above the pyramid.
        float  marginY = (stageHeight - cardHeight * usedSpace)  * (stageLayout == 1 ? 0.2f : 0.2f);
    	// Spare width once one card per row of the widest row is set aside.
    	float  xSpace = (stageWidth  - (rows * cardWidth));
    	float  xLead = xSpace * (stageLayout == 1 ? 0.2f : 0.3f);
    	// xSum adds the half margin and is used only to shift the apex in landscape.
    	float  xSum = xLead + topInset;
    	// The gap between cards splits what is left of the spare width. Landscape keeps 30% of
    	// xSpace for the gaps and portrait keeps 40%.
    	float xStep = (xSpace - xLead - xSpace * (stageLayout == 1 ? 0.5f : 0.3f)) / (rows - 1f);
         
        //--- create slots --//
                   
        slots = new Rectangle[rows][rows];

        // Top row y. libGDX y grows upward, so each later row goes down by cardHeight *
        // rowSpacing.
        float y1 = stageHeight - cardHeight - marginY;

        float x1 = stageWidth / 2f - cardWidth / 2f;
        // In landscape the whole pyramid moves right by 60% of xSum, which leaves room on the left
        // for the deck.
        if (stageLayout == 1) x1 += xSum * .6f;
        
        int iXY = 0; 
        for (int row = 0; row < rows; row++) {
            iXY += 1;
            for (int col = 0; col < iXY; col++) {
                // Each column to the right adds one card width plus one gap.
                float x = x1 + cardWidth * col + col * xStep;
                float y = y1;
                slots[row][col] = new Rectangle(x, y, cardWidth, cardHeight);
            }
            y1 -= cardHeight * rowSpacing;
            // Each row starts half a card plus half a gap further left, so every card sits centred
            // under the pair above it.
            x1 -= (cardWidth + xStep) / 2f;
        }

        //--- position draw and waste slots ---//
        float wasteY0;
        float deckX0;
        
        // State 10 makes the cards fly in from below the screen.
        boolean animate = rules.state == 10;
        
        float xStart = stageWidth / 2f - cardWidth / 2f;
        float yStart = 0 - (cardHeight * 1.5f);
       

        
		// Pyramid slots are numbered from 1, because slot 0 means the waste top.
		int pySlot = 1; 
		int iX = 0; 
		for (int row = 0; row < rows; row++) {
            iX += 1;
            for (int col = 0; col < iX; col++) {
        	    // pySlot is 1-based and the pyramid list is 0-based. pySlot advances even for
        	    // empty cards, so names stay tied to positions.
        	    if (rules.pyramid != null && rules.pyramid.size() > pySlot - 1) {
	    			Card card = rules.pyramid.get(pySlot - 1);
	    			if (!card.isEmpty()) {
			            DraggableCard tActor = new DraggableCard(this, card, slots[row][col].x, slots[row][col].y, cardWidth, cardHeight, "CARDPOS_" + pySlot);
			            // Only uncovered cards can be tapped from the start.
			            tActor.setTapEnabled(rules.isUncovered(row, col));
		    			if (animate) {
					    	// Cards arrive about 0.18 s per row plus 0.03 s per column later. The
					    	// deck follows at 1.42 s, after the last pyramid row starts.
					    	float delay = row * 0.17999999f + col * .03f;
					    	float xT = tActor.getX();
					    	float yT = tActor.getY();
			    			tActor.setPosition(xStart, yStart);
			    			tActor.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(xT, yT,1f, Interpolation.sine)));
			    			// Columns 0 and 5 get the pending effect, where a row is that wide,
			    			// 0.4 s after their move starts.
			    			if (col%5==0) tActor.setPendingEffect(1, delay + .4f);
		    			}
			            table.addActor(tActor);
	    			}
	    		}
            	pySlot++;
            }
         }

        if (stageLayout == 1) {
            // In landscape the deck sits midway between 0.15 card widths and the bottom-left
            // card's x, at 0.2 card heights below the top row.
            deckX0 = (cardWidth * .15f + slots[rows - 1][0].x) / 2f;
            wasteY0 = slots[0][0].y - cardHeight * .20f;
        	pileY = wasteY0;
            // The waste pile is 1.25 card widths to the right of the deck.
            pileX = deckX0 + cardWidth * 1.25f; 
        } else {
            float halfY = (slots[rows - 1][0].y - cardHeight) / 2f;
            // In portrait the piles go 1.1 card heights below the bottom row. halfY is half the y
            // below the bottom row's lower edge.
            wasteY0 = slots[rows - 1][0].y - cardHeight * 1.1f;
            // In portrait the pile drops no lower than halfway between the lowest row and the
            // bottom.
            if (!(halfY > wasteY0))
            	wasteY0 = (halfY + wasteY0) / 2f;
            // The deck's right edge is 0.3 card widths left of centre and the waste starts 0.3
            // right of it, leaving a gap of 0.6 card widths.
            deckX0 = stageWidth / 2f - cardWidth * 1.3f;
        	pileY = wasteY0;
            pileX = stageWidth / 2f + cardWidth * .3f;
        	
        }

        if (stageLayout == 1) {
	        // In landscape the deck cards fly in from off the left edge at mid-height, instead of
	        // from below.
	        xStart = -cardWidth;
	        yStart = stageHeight / 2f;
        }
        
        //-- add deck cards --//
        
        for (int iDraw = 0; iDraw < rules.deck.size (); iDraw++) {
            Card card = rules.deck.get(iDraw);
            // Each deck card sits one stackStep up and right of the one before, so the last card
            // is drawn on top.
            float x = deckX0 + iDraw * stackStep;
            float y = wasteY0 + iDraw * stackStep;
            DraggableCard tActor = new DraggableCard(this, card, x, y, cardWidth, cardHeight, "DECK_" + card.toString());
            // Only the top deck card can be tapped.
            tActor.setTapEnabled(iDraw == rules.deck.size() - 1);
           	if (animate) {
		    	float xT = tActor.getX();
		    	float yT = tActor.getY();
    			tActor.setPosition(xStart, yStart);
    			// Every deck card waits 1.42 s, so the whole deck moves in as one after the
    			// pyramid.
    			tActor.addAction(Actions.sequence(Actions.delay(1.42f), Actions.moveTo(xT, yT,1f, Interpolation.sine)));
           	}    			
            table.addActor(tActor);        	
        }

        //-- prepare at the same slot card-some stacking to draw piles --//
        deckSlot = new Rectangle(pileX, pileY, cardWidth, cardHeight);
        
        //-- add waste cards ---//

        for (int iDraw = 0; iDraw < rules.waste.size (); iDraw++) {
            Card card = rules.waste.get(iDraw);
            float x = pileX + iDraw * stackStep;
            float y = pileY + iDraw * stackStep;
            DraggableCard tActor = new DraggableCard(this, card, x, y, cardWidth, cardHeight, "DRAWS_" + card.toString());
            tActor.setTapEnabled(iDraw == rules.waste.size() - 1);
            table.addActor(tActor);
        }
        
        //--- create placeholder selection image and clear selection list --//

        for (int i = 0; i < 2; i++) {
        	Image selectionImages[] = i == 0 ? selectionImagesA : selectionImagesB;
            for (int x = 0; x < selectionImages.length; x++) {
                // Pair A takes the "cardborderg" region and pair B "cardborderr".
                TextureAtlas.AtlasRegion region = game.getContext().getAssets().uiAtlas.findRegion(i == 0 ?  "cardborderg" : "cardborderr");
                selectionImages[x] = new Image(region);   
                selectionImages[x].setSize(cardWidth, cardHeight);
                selectionImages[x].setPosition(0,0);
                selectionImages[x].setScale(1.2f);
                selectionImages[x].setVisible(false);   
                // Borders do not take touches, so a tap on a highlighted card still reaches the
                // card.
                selectionImages[x].setTouchable(Touchable.disabled);
                table.addActor(selectionImages[x]);                           	
            }            	
        }
        // The border is scaled 1.2 from its bottom-left corner, so it is shifted back by half the
        // growth. With cardWidth 100 it is 120 wide and shifted by 10.
        offsetX = (selectionImagesA[0].getWidth() * selectionImagesA[0].getScaleX() - cardWidth) / 2;
        // With cardHeight 150, the border is 180 high and shifted down by 15.
        offsetY = (selectionImagesA[0].getHeight() * selectionImagesA[0].getScaleY() - cardHeight) / 2;
         
           
        // Needs the borders made above, because updateSelectionView changes all four.
        clearSelection();
        
        return table;
        
    }

    //=== setup anf caching of layout dimensions ==//
    
    private Image[] selectionImagesA = new Image[2];
    private Image[] selectionImagesB = new Image[2];
    
    /**
     * Pyramid slots, with 0 for the waste top and -1 for no pick. Only toggleSelection,
     * clearSelection and updateSelectionView change them.
     */
    private int selectedFrom = -1;
    private int selectedTo = -1;
    
    /**
     * Origin of the waste pile and of deckSlot. Set in getTable.
     */
    private float pileX;
    private float pileY;
    /**
     * Diagonal shift between stacked deck and waste cards, set in layoutStage.
     */
    private float stackStep; 
	
     //table size
    private float rowSpacing = 0;    
    
    /**
     * Play area size from layoutStage. It stays 0 until then, so getTable depends on layoutStage
     * running first.
     */
    private float stageWidth = 0;
    private float stageHeight = 0; 
    
    //playfield boundaries
    private float topInset = 0;
    /**
     * Card size for every actor, slot and border. Set in layoutStage.
     */
    private float cardWidth = 0;
    private float cardHeight = 0;
        
	@Override
	public void layoutStage(Stage stage) {

		this.stage = stage;
	    this.stageWidth = GameScreen.getPlayWidth(stage);
	    this.stageHeight = GameScreen.getPlayHeight(stage);

		this.topInset = GameScreen.getHalfMargin();
		
		int rows = rules.getRowCount();
		// 0 when the stage has no area. In that case the landscape branch picks 8.
		float ratio = stageWidth > 0 && stageHeight > 0 ? stageWidth / stageHeight : 0; 

        boolean isPortrait = !(stageWidth > stageHeight);
        
        TileLayout layout;
        
        if (isPortrait) {
        	// Portrait and landscape build the layout with different arguments. In landscape the
        	// first value is 10 for stages wider than 1.55:1 and 8 otherwise.
        	layout = new TileLayout(stage, rows, 1f, 1.5f + rows);
        } else {
        	layout = new TileLayout(stage, ratio > 1.55f ? 10f : 8f, 0f, rows + 0.5f);
        } 
          
		// Card size and row spacing are all read from the chosen layout.
		cardWidth = layout.width;
		cardHeight = layout.height;
		rowSpacing = layout.ratio;
		// Each stacked deck or waste card is offset diagonally by 0.4% of the card width.
		stackStep = cardWidth * .0040f;		
	}
}
