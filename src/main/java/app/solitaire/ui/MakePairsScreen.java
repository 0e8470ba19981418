/*
 * Runs a three-by-three card matching game: a MakePairs rules object holds the cards by position
 * index, and this screen mirrors each one as a DraggableCard named CARDPOS_ plus that index.
 * layoutStage fixes the orientation and card size; getTable then builds the slots, the card and
 * deck actors, and two sets of three border images. Taps reach toggleSelection, whose selection
 * list refreshHighlights turns into green or red borders. A valid group of two or three is sent to
 * the rules as a Move; the old actors fly out and deck cards are renamed and moved into the freed
 * slots.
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

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;

import java.util.ArrayList;

/**
 * Screen for the Make Pairs layout: a 3x3 grid of slots plus a deck pile. The player selects up
 * to three positions, and a valid group is applied through the rules as soon as it is complete.
 */
public class MakePairsScreen extends GameMode {
	private GameScreen app;
	private Stage stage;
	private Table table;

	/**
	 * Set in layoutStage and read by getTable and getCounterLayout.
	 */
	private int orientation;
	
	private float screenWidth = 0;
	private float screenHeight = 0;
	private float topMargin = 0;
	
	private float cardWidth = 0;
	private float cardHeight = 0;

	/**
	 * Shift from a slot's corner to the corner of its scaled border, set after the borders are
	 * made in getTable.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Indexed by row, then column, and rebuilt in getTable. Row 0 is at the top and rows go
	 * downward.
	 */
	private Rectangle[][] slots;
	/**
	 * Diagonal step between stacked deck cards, set in layoutStage.
	 */
	private float deckSpacing;

	/**
	 * Selected positions in tap order, oldest first. refreshHighlights pairs entry h with border
	 * image h.
	 */
	private ArrayList<Integer> selection = new ArrayList<Integer>();
	private Image[] primaryHighlights = new Image[3];
	private Image[] secondaryHighlights = new Image[3];

	private MakePairs rules;

	@Override
	public GameContext getGame() {
		return app.getContext();
	}

	@Override
	public int getCounterLayout() {
		// Landscape (orientation 1) uses the long counter layout and portrait the normal one.
		return orientation == 1 ? GameScreen.LAYOUT_LONG : GameScreen.LAYOUT_NORMAL;
	}

	@Override
	public GameSession getRules() {
		return rules;
	}

	@Override
	public boolean hasUndo() {
		return true;
	}

	@Override
	public boolean canChangeDeck(DeckType oldType, DeckType newType) {
		return (DeckType.maxRank(oldType) == DeckType.maxRank(newType));
	}

	/**
	 * The rules object is made once here, so later getTable calls redraw the same game.
	 */
	public MakePairsScreen(GameScreen app, Stage stage) {
		this.app = app;
		this.stage = stage;
		rules = new MakePairs();
	}

	private void clearSelection() {
		selection.clear();
		refreshHighlights();
	}

	/**
	 * Tapping a selected position deselects it. Otherwise the position is added, and the oldest
	 * entry is dropped first when three are already held.
	 */
	private void toggleSelection(int pos) {
		boolean removed = false;

		for (int i = 0; i < selection.size(); i++) {
			// selection.get(i) is unboxed, so this compares values, not Integer objects.
			if (selection.get(i) == pos) {
				// remove(int) removes by index here, not by value.
				selection.remove(i);
				removed = true;
				break;
			}
		}

		if (!removed) {
			// The selection must stay at three or fewer because there are only three border images
			// of each colour.
			if (selection.size() >= 3)
				selection.remove(0);

			selection.add(pos);
		}

		refreshHighlights();
	}

	/**
	 * Hides all six borders, then draws green borders for a valid selection and red ones
	 * otherwise. A single card always counts as valid. A valid pair or triple is applied
	 * immediately.
	 */
	private void refreshHighlights() {

		for (int p = 0; p < 2; p++) {
			Image[] highlights = (p == 0)
					? primaryHighlights
					: secondaryHighlights;

			for (int h = 0; h < highlights.length; h++) {
				highlights[h].setVisible(false);
				highlights[h].clearActions();
				highlights[h].setColor(Color.WHITE);
			}
		}

		boolean valid = false;

		if (selection.size() == 1)
			valid = true;
		else if (selection.size() == 2)
			valid = rules.isMatchingTriple(selection.get(0), selection.get(1), -1);
		else if (selection.size() == 3)
			valid = rules.isMatchingTriple(selection.get(0), selection.get(1), selection.get(2));

		Image[] highlights = (valid)
				? primaryHighlights
				: secondaryHighlights;

		for (int h = 0; h < selection.size(); h++) {
			int pos = selection.get(h);
			Rectangle r = slotRect(pos);

			// Position -1 comes from tapping an actor whose name lacks the CARDPOS_ prefix; it has
			// no slot.
			if (r == null) return;

			highlights[h].setPosition(r.x - offsetX, r.y - offsetY);
			highlights[h].setVisible(true);
			highlights[h].setZIndex(90);
			// The card goes to z 99, above its border at z 90.
			raiseCard(pos);

			// Borders of a valid group fade over 0.6 s; borders of a single card or an invalid
			// group stay lit.
			if (valid && selection.size() >= 2) {
				highlights[h].addAction(Actions.fadeOut(0.6f));
			}
		}

		if (valid && selection.size() >= 2) {

			int posA = selection.get(0);
			// Copies are taken before addMove() because the rules overwrite the cards at these
			// positions.
			Card a = new Card(rules.cards.get(posA));

			int posB = selection.get(1);
			Card b = new Card(rules.cards.get(posB));

			int posC = (selection.size() >= 3) ? selection.get(2) : -1;
			Card c = (selection.size() >= 3) ? new Card(rules.cards.get(posC)) : null;

			MakePairs.Move state = new MakePairs.Move(posA, a, posB, b, posC, c);
			// If the rules refuse the move nothing is animated, but the selection is still cleared
			// below.
			boolean moved = rules.addMove(state);

			if (moved) {
				if (getGame().getSettings().showLabels) {
					// visual effect
					if (posA >= 0) Effects.spawnParticles(app.getContext(), app.getOverlay(), slotRect(posA), 0.2f);
					if (posB >= 0) Effects.spawnParticles(app.getContext(), app.getOverlay(), slotRect(posB), 0.2f);
					if (posC >= 0) Effects.spawnParticles(app.getContext(), app.getOverlay(), slotRect(posC), 0.2f);
				}

				// remove the old cards
				if (posA >= 0) flyOut(findCardActor(posA));
				if (posB >= 0) flyOut(findCardActor(posB));
				if (posC >= 0) flyOut(findCardActor(posC));

				// move new cards
				for (int h = 0; h < selection.size(); h++) {
					int pos = selection.get(h);
					// rules.cards now holds the replacement for this position. An empty card
					// leaves the slot without an actor.
					Card card = rules.cards.get(pos);
	
					if (card == null || card.isEmpty()) continue;
	
					// A deck card may be named with or without the R after DECK_, so both names
					// are tried.
					DraggableCard newCard = (DraggableCard) table.findActor("DECK_" + card.toString());
					if (newCard == null)
						newCard = (DraggableCard) table.findActor("DECK_R" + card.toString());
	
					if (newCard == null) continue;
	
					Rectangle slot = slotRect(pos);
					newCard.setFaceDown(false);
					newCard.addAction(Actions.sequence(
						Actions.delay((h + 1) * 0.2f),
						Actions.moveTo(slot.x, slot.y, 0.6f, Interpolation.sine)
					));
					newCard.setTapEnabled(true);
					// The new name lets findCardActor and onTap treat this actor as the card
					// at this position.
					newCard.setName("CARDPOS_" + pos);
					app.getContext().playSound(1);
				}

				if (rules.isFinished())
					app.handleGameOver();
			}

			// The selection is cleared without a refresh, so the borders stay on screen until
			// their fade-out ends.
			selection.clear();
		}
	}

	/**
	 * Returns the actor currently named for this position, or null for a negative position or a
	 * name no actor holds.
	 */
	private DraggableCard findCardActor(int position) {
		if (position >= 0)
			return (DraggableCard) table.findActor("CARDPOS_" + position);

		return null;
	}

	/**
	 * Maps a position to its slot through the rules' rowOf and columnOf. A negative position gives
	 * null.
	 */
	private Rectangle slotRect(int pos) {
		if (pos >= 0) {
			int r = rules.rowOf(pos);
			int c = rules.columnOf(pos);
			return slots[r][c];
		}

		return null;
	}

	/**
	 * Sends a departing card just past the left edge and below the bottom after a random delay of
	 * 0 to 0.2 s. Its pending effect is set to the same delay.
	 */
	private void flyOut(DraggableCard card) {
        if (card == null) return;

        card.setTapEnabled(false);
        // Clearing the name stops findCardActor from returning the departing card once a new card
        // takes the same position name.
        card.setName("");
        float finalX = -cardWidth;
        float finalY = 0 - cardHeight * 1.5f;
        float delay = app.getContext().getRandom().nextFloat() * 0.2f;
        card.addAction(Actions.sequence(
            Actions.delay(delay),
            Actions.moveTo(finalX, finalY, 1f, Interpolation.sine)
		));
        card.setPendingEffect(1, delay);
    }

	private void raiseCard(int pos) {
		Actor a = findCardActor(pos);

		if (a != null) {
			a.setZIndex(99);
		}
	}

	/**
	 * Phase 1 allows the tap only while the rules are not finished. Phase 3 toggles the tapped
	 * position, and every other phase returns true.
	 */
	@Override
	public boolean onTap(DraggableCard card, float x, float y, int phase) {
		if (phase == 1) {
			return (rules.isFinished() == false);
		} else if (phase == 3) {
			// substring(8) skips the 8-character CARDPOS_ prefix, so "CARDPOS_4" gives 4.
			toggleSelection((card.getName().indexOf("CARDPOS_") >= 0) ? Integer.parseInt(card.getName().substring(8)) : -1);
			// The tapped card is lifted to z 99 so it stays above its border.
			card.setZIndex(99);
		}

		return true;
	}

	@Override
	public void onDrag(DraggableCard card, float x, float y, int phase) {
	}

	@Override
	public Table getTable() {
		table = new Table();

		// Vertical space left after three card rows. With zoneHeight 100 in landscape: topZone is
		// 10, bottomZone is 100 - 10 - 70 = 20, and the row gap is 10.
		float zoneHeight = screenHeight - cardHeight * 3;
		float ratio = orientation == 1 ? 0.1f : 0.12f;
		float topZone = zoneHeight * ratio;
		float bottomZone = zoneHeight - topZone - (zoneHeight * (orientation == 1 ? 0.7f : 0.68f));
		float bottomMargin = bottomZone / 2;

		float sideZone = screenWidth - cardWidth * 3;

		float margin = (orientation == 1) ? 0.3f : 0.35f;
		float sideMargin = sideZone * margin;
		// Horizontal gap between columns. With sideZone 100 in landscape: sideMargin is 30, and
		// (100 - 30 - 50) / 2 gives 10.
		float middleMargin = sideZone - sideMargin - (sideZone * (orientation == 1 ? 0.5f : 0.35f));
		middleMargin /= 2;

		float startX = sideMargin + topMargin;
		// Row 0's top edge is topZone below the top of the play area.
		float startY = screenHeight - topZone;

		// slots
		slots = new Rectangle[3][3];

		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				slots[r][c] = new Rectangle(
					startX + c * cardWidth + c * middleMargin,
					startY - cardHeight - r * (cardHeight + bottomMargin),
					cardWidth,
					cardHeight
				);
			}
		}

		// The fly-in animation runs only when rules.state is 10.
		boolean animate = (rules.state == 10);

		// Point below the bottom centre of the screen from which cards fly in during the deal.
		float flyFromX = (screenWidth / 2) - (cardWidth / 2);
		float flyFromY = 0f - cardHeight * 1.5f;

		int cardCount = 0;

		// Cards in slots
		for (int c = 0; c < 3; c++) {
			for (int r = 0; r < 3; r++) {

				// cardCount follows rules.cards three to a column (rules.rowOf/columnOf). Empty
				// cards still use up an index, so the CARDPOS_ number always equals the list index.
				if (rules.cards == null || rules.cards.size() <= cardCount) continue;

				Card card = rules.cards.get(cardCount++);
				if (card.isEmpty()) continue;

				DraggableCard actor = new DraggableCard(
					this,
					card,
					slots[r][c].x,
					slots[r][c].y,
					cardWidth,
					cardHeight,
					"CARDPOS_" + (cardCount - 1)
				);

				actor.setTapEnabled(true);

				if (animate) {
					// Rows start 0.18s apart and columns 0.03s apart, so r=2, c=1 starts after
					// 0.39s.
					float delay = r * 0.17999999f + c * 0.03f;

					float x = actor.getX();
					float y = actor.getY();
					actor.setPosition(flyFromX, flyFromY);
					actor.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(x, y, 1f, Interpolation.sine)));

					// With three columns, only column 0 passes the c % 5 test.
					if (c % 5 == 0)
						actor.setPendingEffect(1, delay + 0.4f);
				}

				table.addActor(actor);
			}
		}

		float deckX, deckY;

		// Deck position
		if (orientation == 1) {
			// The two 1.2 card width terms cancel, so deckX is midway between the third column's
			// left edge and the screen's right edge. For example, x 500 and width 900 give 700.
			float availableWidth = (screenWidth - cardWidth * 1.2f) + (slots[0][2].x + cardWidth * 1.2f);
			deckX = availableWidth / 2;
			deckY = (screenHeight / 2) - (cardHeight * 0.75f);
		} else {
			float top = slots[2][0].y - cardHeight;
			float bottom = top - bottomMargin;
			// Math.min keeps the deck at or below the gap under the last row.
			deckY = Math.min((cardHeight + bottomMargin + bottom) / 2, bottom);
			deckX = (screenWidth / 2) - (cardWidth / 2);
		}

		// Deck cards are stacked diagonally by deckSpacing in list order, so later cards are drawn
		// on top.
		for (int i = 0; i < rules.deck.size(); i++) {
			Card card = rules.deck.get(i);

			Actor actor = new DraggableCard(
				this,
				card,
				deckX + i * deckSpacing,
				deckY + i * deckSpacing,
				cardWidth,
				cardHeight,
				"DECK_" + card.toString()
			);

			if (animate) {
				float x = actor.getX();
				float y = actor.getY();
				actor.setPosition(flyFromX, flyFromY);
				// Deck cards all fly in after a fixed 1s, behind the first tableau cards.
				actor.addAction(Actions.sequence(Actions.delay(1f), Actions.moveTo(x, y, 1f, Interpolation.sine)));
			}

			table.addActor(actor);
		}

		// setup highlights
		for (int p = 0; p < 2; p++) {
			Image[] highlights = (p == 0)
					? primaryHighlights
					: secondaryHighlights;

			for (int h = 0; h < highlights.length; h++) {
				// The primary set uses the green border and marks a valid selection; the secondary
				// set uses the red one.
				highlights[h] = new Image(app.getContext().getAssets().uiAtlas.findRegion(p == 0
						? "cardborderg"
						: "cardborderr"
				));

				highlights[h].setSize(cardWidth, cardHeight);
				highlights[h].setPosition(0, 0);
				highlights[h].setScale(1.2f);
				highlights[h].setVisible(false);
				// Borders ignore touch, so taps pass through to the card underneath.
				highlights[h].setTouchable(Touchable.disabled);
				table.addActor(highlights[h]);
			}
		}

		// Centres the 1.2x scaled border on the card. A 100-wide card gives an offset of 10.
		offsetX = ((primaryHighlights[0].getWidth() * primaryHighlights[0].getScaleX()) - cardWidth) / 2;
		offsetY = ((primaryHighlights[0].getHeight() * primaryHighlights[0].getScaleY()) - cardHeight) / 2;

		// Hides the freshly created borders and resets any selection left from an earlier table.
		clearSelection();

		return table;
	}

	@Override
	public Table getBottomTable() {
		return new Table();
	}

	@Override
	public void layoutStage(Stage stage) {
		this.stage = stage;

		// These sizes must be set before getTable runs, because the slots and card actors are
		// built from them.
		screenWidth = GameScreen.getPlayWidth(stage);
		screenHeight = GameScreen.getPlayHeight(stage);
		topMargin = GameScreen.getHalfMargin();
		// Orientation 1 means wider than tall; orientation 2 means portrait.
		orientation = screenWidth > screenHeight ? 1 : 2;

		// card size
		float max_width, max_height;
		// Three cards per axis with 1.2 spacing gives 3.6. Portrait allows 4.5 card heights.
		max_width = max_height = 3f * 1.2f;

		if (orientation == 2)
			max_height *= 1.25f;

		// nombre maximum possible dans la zone maximum possible
		cardWidth = DeckUtils.scaleToFit(screenWidth, screenHeight, max_width, max_height);
		// The height follows from the width through DeckUtils.ratio, so every card keeps the same
		// aspect ratio.
		cardHeight = cardWidth / DeckUtils.ratio;
		// A 70-wide card gives a 0.2 offset per stacked deck card.
		deckSpacing = cardWidth / 350f;
	}
}
