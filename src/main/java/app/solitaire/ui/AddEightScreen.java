/*
 * A game mode for a three-by-three addition solitaire. getTable lays out nine tableau slots, the
 * remaining deck and two sets of selection frames, and taps on tableau cards build a selection of
 * up to three indexes. Every selection change runs updateFrames. It shows green or red frames
 * based on AdditionSolitaire.isMatch, and on a two- or three-card match it records the move, sends
 * the matched cards off-screen and slides deck cards into the freed slots. Card actors are tied to
 * tableau positions only by the names "CARDPOS_<index>" and "DECK_<card>". layoutStage must run
 * before getTable.
 */
package app.solitaire.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.ArrayList;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

@SuppressWarnings("unchecked,rawtypes")
public class AddEightScreen extends GameMode {
	// the parent screen
    private GameScreen app;

    /**
     * Replaced on every layoutStage call.
     */
    private Stage stage;
    // game rules
    private AdditionSolitaire rules;
    // screen layout
    private Rectangle[][] slots;
    /**
     * The offset between stacked deck cards, set in layoutStage.
     */
    private float deckSpacing;
    /**
     * Play-area size and half margin from GameScreen, all zero until layoutStage runs.
     */
    private float screenWidth = 0, screenHeight = 0, margin = 0;
	// table orientation: 1 for landscape, 2 for portrait
    private int orientation;
	// card size on the screen
    private float cardWidth = 0, cardHeight = 0;
    // table view
    private Table table;
    // selection cursor
    private Image[] validFrames, invalidFrames;
    /**
     * Frames are scaled by 1.2 from their corner, so they are shifted back by half the extra size.
     * For example, a 100-wide card gets a 120-wide frame and an offset of 10.
     */
    private float offsetX, offsetY;
    // selected tableau indexes
    private ArrayList<Integer> selected = new ArrayList();


    /**
     * The frame arrays get three slots each, matching the selection limit. Their images are
     * created in getTable, so updateFrames must not run before getTable.
     */
    public AddEightScreen(GameScreen app, Stage stage) {
        this.app = app;
        this.stage = stage;
        this.rules = new AdditionSolitaire();

        validFrames = new Image[3];
        invalidFrames = new Image[3];
    }

    // clear selection
    private void clearSelection() {
        // Also hides every frame through updateFrames. With an empty selection, no move is
        // checked.
        selected.clear();
        updateFrames();
    }
    // toggle card index in the selection list
    private void toggleSelection(int i) {
        boolean found = false;
        // remove(k) is given the int position k, so it removes by index; passing an Integer object
        // would remove by value instead.
        for(int k=0; k<selected.size(); k++) {
            // An Integer compared with an int is unboxed, so this compares by value.
            if(selected.get(k) == i) {
                // toggle off
                selected.remove(k);
                found = true;
                break;
            }
        }
        if(!found) {
            // keep only the last 3 selected cards
            if(selected.size() >= 3) {
                // Drop the oldest entry so the selection never holds more than 3, one per frame.
                selected.remove(0);
            }
            selected.add(i);
        }
        updateFrames();
    }
    // show selected card frames
    private void updateFrames() {
        // Hide and reset all six frames every time. A fade from an earlier match leaves alpha at
        // zero, so setColor(WHITE) restores it.
        for(int m=0; m<2; m++) {
            Image[] frames = m == 0 ? validFrames : invalidFrames;
            // remove all previous frames
            for (int f = 0; f < frames.length; f++) {
                frames[f].setVisible(false);
                frames[f].clearActions();
                frames[f].setColor(Color.WHITE);
            }
        }
        // check if valid move and choose corresponding frame color
        boolean valid = false;
        // A single card always shows the valid frame. A pair is checked with -1 standing for no
        // third index.
        if(selected.size() == 1) {
            valid = true;
        } else if(selected.size() == 2) {
            valid = rules.isMatch(selected.get(0), selected.get(1),-1);
        } else if(selected.size() == 3) {
            valid = rules.isMatch(selected.get(0), selected.get(1),selected.get(2));
        }
        // An invalid selection uses the red set, and frame f goes to the f-th selected card.
        Image[] frames = valid ? validFrames : invalidFrames;
        for(int f=0; f<selected.size(); f++) {
            int ctid = selected.get(f);
            Rectangle r = slotRect(ctid);
            // A negative index has no slot. Returning here also skips the move check below.
            if(r == null) return;
            frames[f].setPosition(r.x-offsetX, r.y-offsetY);
            frames[f].setVisible(true);
            // Scene2d clamps z indexes to the last child, so the card raised to 99 right after
            // this ends up above its frame. The 1.2-scaled frame still shows around the card's
            // edges.
            frames[f].setZIndex(90);
            // move card on top
            bringToFront(ctid);
            // remove used frame
            if(valid && selected.size()>=2) {
                // Frames of a completed match fade out over 0.6s; the next update resets them.
                frames[f].addAction(Actions.fadeOut(0.6f));
            }
        }
        // check last action
        if(valid && selected.size()>=2) {
            // tableau index
            int t1 = selected.get(0);
            // card at first tableau index
            Card c1 = new Card(rules.tableau.get(t1));
            // tableau index
            int t2 = selected.get(1);
            // card at second tableau index
            Card c2 = new Card(rules.tableau.get(t2));
            // tableau index
            int t3 = (selected.size() >= 3) ? selected.get(2): -1;
            // card at third tableau index
            Card c3 = (selected.size() >= 3) ? new Card(rules.tableau.get(t3)) : null;
            // add move to undo list
            boolean success = rules.addMove(new AdditionSolitaire.AdditionMove(t1, c1, t2, c2, t3, c3));
            // c1, c2 and c3 are copies taken before addMove runs. After success, tableau entries
            // at these indexes are read again as the refill cards.
            if(success) {
                // show success effects
                if(getGame().getSettings().showLabels) {
                    // Particles go on the screen's overlay at each matched slot, and only when the
                    // showLabels setting is on.
                    if(t1 >= 0) Effects.spawnParticles(app.getContext(), app.getOverlay(), slotRect(t1), 0.2f);
                    if(t2 >= 0) Effects.spawnParticles(app.getContext(), app.getOverlay(), slotRect(t2), 0.2f);
                    if(t3 >= 0) Effects.spawnParticles(app.getContext(), app.getOverlay(), slotRect(t3), 0.2f);
                }
                // discard used cards
                if(t1 >= 0) {
                    // These are still found by their CARDPOS names because discardCard, which
                    // clears the name, has not run yet.
                    DraggableCard dc1 = findCardActor(t1);
                    if(dc1 != null) discardCard(dc1);
                }
                if(t2 >= 0) {
                    DraggableCard dc2 = findCardActor(t2);
                    if(dc2 != null) discardCard(dc2);
                }
                if(t3 >= 0) {
                    DraggableCard dcard3 = findCardActor(t3);
                    if(dcard3 != null) discardCard(dcard3);
                }
                // move cards from deck to free spaces
                for(int c=0; c < selected.size(); c++) {
                    int k = selected.get(c);
                    // A null or empty card here means this slot got no refill, so the slot stays
                    // bare and no sound plays.
                    Card card = rules.tableau.get(k);
                    if (card != null && !card.isEmpty()) {
                        // Deck tiles are found by the card name given in getTable, with a second
                        // "DECK_R" name tried when the first is missing.
                        DraggableCard tile = table.findActor("DECK_" + card.toString());
                        if (tile == null) tile = table.findActor("DECK_R" + card.toString());
                        if (tile != null) {
                            Rectangle dst = slotRect(k);
                            tile.setFaceDown(false);
                            // Refills are staggered by position: 0.2s, 0.4s and 0.6s of delay,
                            // each followed by a 0.6s move.
                            tile.addAction(Actions.sequence(Actions.delay(0.2f * (c+1)),Actions.moveTo(dst.x, dst.y, 0.6f, Interpolation.sine)));
                            tile.setTapEnabled(true);
                            // The refill tile takes the freed tableau name, so findCardActor finds
                            // it by its new index.
                            tile.setName("CARDPOS_" + k);
                            // Card sound 1 plays once for each refilled slot.
                            app.getContext().playSound(1);
                        }
                    }
                }
                // check for game end
                if(rules.isFinished()) {
                    // inform the main screen
                    app.handleGameOver();
                }
            }
            // clear selection
            selected.clear();
        }
    }
    // find on-screen card instance at the given tableau index
    private DraggableCard findCardActor(int index) {
        // A negative index returns null without searching the table.
        return (index >= 0 ? (DraggableCard)table.findActor("CARDPOS_"+index) : null);
    }
    // find screen coordinates of the given tableau index
    private Rectangle slotRect(int index) {
        // Maps the index through the rules' row and column. slots must exist, so this needs
        // getTable to have run.
        return (index >= 0 ? slots[rules.rowOf(index)][rules.columnOf(index)] : null);
    }
    // move the card off-screen
    private void discardCard(DraggableCard card) {
        if(card == null) return;
        card.setTapEnabled(false);
        // Clearing the name keeps findCardActor from matching a card that is on its way out.
        card.setName("");
        // The target is one card width left of the screen and 1.5 card heights below it, the same
        // depth the deal starts from.
        float x = -cardWidth, y = 0 - (cardHeight*1.5f);
        // nextFloat gives a value from 0 up to 1, so the delay is under 0.2s, which staggers cards
        // discarded together.
        float delay = app.getContext().getRandom().nextFloat() * 0.2f;
        card.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(x,y,1, Interpolation.sine)));
        // The pending effect uses the same delay as the move.
        card.setPendingEffect(1, delay);
    }
    // bring the card to front
    private void bringToFront(int i) {
        Actor card = findCardActor(i);
        if(card != null) {
            card.setZIndex(99);
        }
    }
    
    /**
     * Phase 1 accepts the touch only while the game is unfinished. Phase 3 toggles the tapped
     * card. Every other phase returns true and changes nothing.
     */
    @Override
    public boolean onTap(DraggableCard card, float x, float y, int phase) {
        if (phase == 1) {
            return !rules.isFinished();
        } else if(phase == 3) {
	        // tap to toggle card selection
	        int i = (card.getName().indexOf("CARDPOS_") >= 0) ? Integer.parseInt(card.getName().substring(8)) : -1;
	        // Names are parsed after the 8-character "CARDPOS_" prefix. Any other name gives -1,
	        // which is still added to the selection.
	        toggleSelection(i);
	        card.setZIndex(99);
        }
        return true;
	}

	/**
	 * Drags are ignored in this mode; matching is done by taps.
	 */
	@Override
    public void onDrag(DraggableCard card, float x, float y, int phase) {
    }
    
    @Override
    public GameContext getGame() {
        return app.getContext();
    }

    @Override
    public int getCounterLayout() {
        // Landscape uses the long counter layout and portrait the normal one.
        return orientation == 1 ? GameScreen.LAYOUT_LONG : GameScreen.LAYOUT_NORMAL;
    }

    @Override
    public GameSession getRules() {
        return rules;
    }

    /**
     * A deck swap is allowed only between types whose DeckType.maxRank is equal.
     */
    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }
    
    @Override
    public Table getTable() {
        // Rebuilt on every call and needs layoutStage first for nonzero sizes. Landscape example:
        // height 1000 and card 200 give vspace 400, top 40, gap 40, and row y values 760, 520 and
        // 280.
        table = new Table();

        // reserve three card heights of vertical space
        float sbar = cardHeight * 3;
        float vspace = screenHeight - sbar;
        float top = (orientation == 1 ? 0.1f : 0.12f) * vspace;
        float spray = vspace * (orientation == 1 ? 0.7f : 0.68f);
        float space = (vspace - top - spray) / 2;
        float hspace = (screenWidth - 3 * cardWidth);
        float hmargin = (orientation == 1 ? 0.3f : 0.35f) * hspace;
        float hspray = (orientation == 1 ? 0.5f : 0.35f) * hspace;
        // Gap between columns. Landscape example: width 1600 and card 140 give hspace 1180, margin
        // 354, spray 590 and a gap of 118.
        hspace = (hspace - hmargin - hspray) / 2;
        float hstart = hmargin + margin;
        
        // create tableau slots
        slots = new Rectangle[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // y is counted down from the top, so row 0 is the highest row on screen.
                slots[r][c] = new Rectangle(hstart+c*cardWidth+c*hspace, screenHeight-top-cardHeight-(cardHeight+space)*r, cardWidth, cardHeight);
            }
        }

        // animate the deal depending on the game state
        boolean animated = rules.state == 10;
        
        // deal the cards from below the screen center
        float corigx = screenWidth / 2 - cardWidth / 2;
        // The deal starts 1.5 card heights below the bottom edge.
        float corigy = 0 - (cardHeight*1.5f);

        // add tableau cards
        int k = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Slots fill row-major from the tableau list. k advances even for empty cards, so
                // slot (r, c) always maps to tableau index r*3+c, and empty cards get no actor.
                if(rules.tableau != null && rules.tableau.size()>k) {
                    Card card = rules.tableau.get(k++);
                    if (card.isEmpty()) continue;
                    // to each tile, assign the index in the tableau list, for easy finding of the tiles
                    String tilename = "CARDPOS_" + (k-1);
                    DraggableCard tile = new DraggableCard(this, card, slots[r][c].x, slots[r][c].y, cardWidth, cardHeight, tilename);
                    tile.setTapEnabled(true);
                    if (animated) {
                        // Rows start 0.18s apart and columns 0.03s apart, so slot (2,1) waits
                        // 0.39s.
                        float delay = 0.17999999f * r + 0.03f * c;
                        float tox = tile.getX();
                        float toy = tile.getY();
                        tile.setPosition(corigx, corigy);
                        tile.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(tox, toy, 1.0f, Interpolation.sine)));
                        // With c below 3, only the first column gets the pending effect, 0.4s
                        // after its move starts.
                        if ((c % 5) == 0) tile.setPendingEffect(1, delay + 0.4f);
                    }
                    table.addActor(tile);
                }
            }
        }

        // deck origin
        float dorigx=0, dorigy=0;
        if(orientation == 1) {
            // The landscape deck is centred between the third column's right side and the screen's
            // right edge.
            dorigx = (screenWidth-cardWidth*1.2f + (slots[0][2].x+cardWidth*1.2f))/2;
            // The landscape deck's y is the screen middle minus three quarters of a card; height
            // 1000 and card 200 give 350.
            dorigy = screenHeight/2 - cardHeight*0.75f;
        } else {
            dorigy = slots[2][0].y - cardHeight - space;
            // The portrait deck sits one gap below the last row, moved lower when that midpoint is
            // smaller.
            dorigy = Math.min((cardHeight + space + dorigy)/2, dorigy);
            dorigx = screenWidth/2 - cardWidth / 2;
        }
        // add deck cards
        for(int k1=0; k1<rules.deck.size(); k1++) {
            Card card = rules.deck.get(k1);
            // name each deck tile after its card, for easy finding
            String tilename = "DECK_" + card.toString();
            // Each deck card is offset by deckSpacing; a 350-wide card gives 1 unit per card.
            DraggableCard tile = new DraggableCard(this, card, dorigx + k1*deckSpacing, dorigy + k1*deckSpacing, cardWidth, cardHeight, tilename);
            // Deck tiles start moving after 1.0s, later than the longest tableau delay of 0.42s.
            if(animated) {
                // remember position
                float tox = tile.getX();
                float toy = tile.getY();
                // set new position
                tile.setPosition(corigx, corigy);
                // deal from deck
                tile.addAction(Actions.sequence(Actions.delay(1.0f), Actions.moveTo(tox, toy, 1.0f, Interpolation.sine)));
            }
            table.addActor(tile);
        }
        
        // add selection mask card cursor(s)
        for (int k1 = 0; k1 < 2; k1++) {
            Image[] frames = (k1 == 0) ? validFrames : invalidFrames;
            for (int r = 0; r < frames.length; r++) {
                // New frame images are made on every getTable call and replace the array entries,
                // so old frames stay only in the discarded table.
                frames[r] = new Image(app.getContext().getAssets().uiAtlas.findRegion(k1 == 0 ? "cardborderg" : "cardborderr"));
                frames[r].setSize(cardWidth, cardHeight);
                frames[r].setPosition(0, 0);
                frames[r].setScale(1.2f);
                frames[r].setVisible(false);
                // Frames ignore touches so taps reach the cards beneath them.
                frames[r].setTouchable(Touchable.disabled);
                table.addActor(frames[r]);
            }
        }
        // offset of the scaled frame from the card
        offsetX = (validFrames[0].getWidth() * validFrames[0].getScaleX() - cardWidth) / 2;
        offsetY = (validFrames[0].getHeight() * validFrames[0].getScaleY() - cardHeight)/2;

        // clear old selection
        clearSelection();
        
        return table;
    }
    
    @Override
    public boolean hasUndo() {
        // Undo is always offered; moves are recorded through rules.addMove.
        return true;
    }
    
	@Override
	public void layoutStage(Stage stage) {
		// getTable reads the values set here, so a new size takes effect only in a table built
		// after this call.
		this.stage = stage;
		screenWidth = GameScreen.getPlayWidth(stage);
		screenHeight = GameScreen.getPlayHeight(stage);
		margin = GameScreen.getHalfMargin();
		// Equal width and height count as portrait.
		orientation = screenWidth > screenHeight ? 1 : 2;
        if(orientation == 1) {
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, 3.6000001f, 3.6000001f);
        } else {
            cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, 3.6000001f, 4.5f);
        }
		// The height follows the deck's aspect ratio from DeckUtils.ratio.
		cardHeight = cardWidth / DeckUtils.ratio;
		deckSpacing = cardWidth/350;
	}

	@Override
    public Table getBottomTable() {
        // This mode has no bottom controls, so an empty table is returned on every call.
        return new Table();

    }
}
