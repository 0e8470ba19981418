/*
 * Runs the rules of a pairing patience on a 25-slot tableau read as a five-by-five grid, with the
 * undealt cards kept in deck. A move either clears two adjacent slots of equal rank or, as a draw
 * move, closes every gap by shifting cards toward the front and refills the freed tail from the
 * end of the deck. applyMove routes each move to doMove or undoMove, and each undo reads back what
 * the forward step saved in the move: the two cards and positions, or the gap indices and the
 * number of cards drawn. The session round-trips through a checksummed nine-field string, with
 * moves encoded by MonteCarloMove.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

public class MonteCarloGame extends GameSession {
	/**
	 * Holds the slots in row-major order; cleared slots stay in the list as empty cards so each
	 * position keeps its grid meaning. It is null after reset until a deal or a load.
	 */
	public CardList tableau;

	public MonteCarloGame() {
		pileLimit = 10;
	}

	private final int pileLimit;

	/**
	 * Reports whether an empty slot lies before the last occupied one, which means a draw would
	 * close a gap; on an empty board last is -1 and the loop never runs.
	 */
	private boolean hasRemovable() {
		int last = lastOccupied();

		for (int i = 0; i < last; i++) {
			if (tableau.get(i) != null && tableau.get(i).isEmpty())
				return true;
		}

		return false;
	}

	/**
	 * True when the final slot is empty, so a draw has room for deck cards; on an empty board last
	 * is -1 and this is true.
	 */
	private boolean hasFreeSlotsAtEnd() {
		int last = lastOccupied();
		return (last < tableau.size() - 1);
	}

	/**
	 * Checks in cheap-first order: a gap to close, then room plus deck cards to draw, then every
	 * pair of occupied slots for one that isAdjacent accepts.
	 */
	private boolean hasAnyMove() {
		if (hasRemovable())
			return true;

		if (hasFreeSlotsAtEnd() && deck.size() > 0)
			return true;

		// Sized above the 25 slots, so every occupied index fits.
		int[] indices = new int[40];

		int count = 0;
		for (int i = 0; i < tableau.size(); i++) {
			if (!tableau.get(i).isEmpty()) {
				indices[count++] = i;
			}
		}

		if (count > 0) {
			boolean ok = false;

			// The !ok test stops the outer loop once the inner break has found a pair.
			for (int i = 0; i < count && !ok; i++) {
				int posA = indices[i];

				for (int j = i + 1; j < count; j++) {
					int posB = indices[j];

					if (isAdjacent(posA, posB)) {
						ok = true;
						break;
					}
				}
			}

			return ok;
		}

		return false;
	}

	private void doMove(Move m) {
		MonteCarloMove move = (MonteCarloMove) m;

		if (move.isDraw) {
			// Add some deck's cards to empty slots

			// compte les trous
			int removeCount = 0;

			// Counts every empty slot, trailing ones included, and the next loop records their
			// indices in ascending order so undo can reinsert them.
			for (int i = 0; i < tableau.size(); i++) {
				if (tableau.get(i) != null && tableau.get(i).isEmpty()) {
					removeCount++;
				}
			}

			move.removedIndices = new int[removeCount];

			int idx = 0;

			for (int i = 0; i < tableau.size(); i++) {
				if (tableau.get(i) != null && tableau.get(i).isEmpty()) {
					move.removedIndices[idx++] = i;
				}
			}

			// supprime les trous
			idx = 0;

			// Each empty card is removed and a fresh empty appended, so later cards slide forward
			// and the size stays the same; i is not advanced after a removal because the next card
			// now sits at i. The idx bound ends the scan once every counted gap is handled, so the
			// appended empties are not revisited.
			for (int i = 0; i < tableau.size();) {
				if (idx >= removeCount)
					break;

				Card card = tableau.get(i);

				if (card != null && card.isEmpty()) {
					tableau.remove(i);
					tableau.add(new Card(Card.EMPTY));	// garde la taille du tableau
					idx++;
				} else
					i++;
			}

			// Example: with 20 cards compacted into slots 0 to 19 and 8 in the deck, pos is 20 and
			// count is min(25 - 20, 8) = 5; with only 3 deck cards, count is 3.
			int pos = lastOccupied() + 1;
			int count = Math.min(tableau.size() - pos, deck.size());

			// Cards come off the end of the deck and are copied into the existing empty slot
			// objects, the first taken going into pos; drawCount lets undo know how many to take
			// back.
			for (int i = 0; i < count; i++) {
				Card card = deck.takeLast(false);
				tableau.get(pos + i).copyFrom(card);
			}

			move.drawCount = count;
		} else {
			// Remove adjacent cards

			int posA = move.fromIndex;
			int posB = move.toIndex;

			// Negative indices leave the board untouched; each cleared card scores one point.
			if (posA >= 0 && posB >= 0) {
				tableau.get(posA).clear();
				addScore(1);
				tableau.get(posB).clear();
				addScore(1);
			}

			// Emptying both the grid and the deck adds a 10-point bonus and ends the session as
			// won.
			if (isCleared()) {
				addScore(10);
				end(true);
			}
		}

		// Runs after both kinds of move, so a position with no gap, no room to draw and no
		// adjacent pair ends the session as lost.
		if (!isFinished() && !hasAnyMove())
			end(false);
	}

	private void undoMove(Move m) {
		MonteCarloMove move = (MonteCarloMove) m;

		if (move.isDraw) {
			// Retake deck cards

			if (move.drawCount > 0) {
				// Walks backward from the last occupied slot, so the card drawn first, into the
				// lowest slot, is added to the deck last and the deck's end regains its old order;
				// each card is marked rotated and removed from the list, shrinking it.
				int pos = lastOccupied();

				for (int i = 0; i < move.drawCount; i++) {
					int position = pos - i;

					if (position >= 0 && position < tableau.size()) {
						Card card = tableau.get(position);
						card.rotated = true;
						deck.add(card);
						tableau.remove(position);
					}
				}
			}

			// Empties go back at the recorded indices in ascending order, so each insert lands
			// where that slot stood before compaction; the list is then padded with empties or
			// trimmed from the end to exactly 25 slots.
			if (move.removedIndices != null) {
				// put back at correct positions
				for (int i = 0; i < move.removedIndices.length; i++) {
					tableau.add(move.removedIndices[i], new Card(Card.EMPTY));
				}

				if (tableau.size() < tableauSize()) {
					for (int i = tableau.size(); i < tableauSize(); i++) {
						tableau.add(new Card(Card.EMPTY));
					}
				}

				if (tableau.size() > tableauSize()) {
					while (tableau.size() > tableauSize())
						tableau.removeLast();
				}
			}
		} else {
			// Put back removed cards

			int posA = move.toIndex;
			int posB = move.fromIndex;

			// A move missing either index or either saved card is left unapplied, with no score
			// change.
			if (posA < 0 || move.toCard == null || posB < 0 || move.fromCard == null)
				return;

			// Each of the two deductions mirrors a point awarded in doMove; a slot that holds a
			// card at undo time has a copy of it put on the deck before the saved card is copied
			// back.
			addScore(-1);

			Card card = tableau.get(move.toIndex);

			if (card != null && !card.isEmpty())
				deck.add(new Card(card, true));

			tableau.get(move.toIndex).copyFrom(move.toCard);

			addScore(-1);

			card = tableau.get(move.fromIndex);

			if (card != null && !card.isEmpty())
				deck.add(new Card(card, true));

			tableau.get(move.fromIndex).copyFrom(move.fromCard);
		}
	}

	/**
	 * Scans from the end; returns -1 when no slot holds a card.
	 */
	private int lastOccupied() {
		for (int i = tableau.size() - 1; i >= 0; i--) {
			if (tableau.get(i) != null && !tableau.get(i).isEmpty())
				return i;
		}

		return -1;
	}

	private boolean isCleared() {
		return (tableau.allEmpty() && deck.size() == 0);
	}

	@Override
	protected void applyMove(Move m, boolean asUndo) {
		if (asUndo)
			undoMove(m);
		else
			doMove(m);
	}

	/**
	 * Returns 0 on success or on blank input, which leaves the reset state, -1 when the checksum
	 * cannot be stripped, -2 when the text does not split into nine fields, -3 for an unknown
	 * header and -99 when any field fails to parse, resetting again in that case. Fields are read
	 * in the order toString writes them.
	 */
	@Override
	public int parseState(String data) {
		reset();

		if (StringUtils.isBlank(data))
			return 0;

		data = StringUtils.stripChecksum(data);

		if (data == null)
			return -1;

		String[] buf = StringUtils.splitPadded(data, '|', 9);

		if (buf == null)
			return -2;

		deck = new CardList();
		tableau = new CardList();
		moves = new ArrayList<Move>();
		moveIndex = 0;

		try {
			int page = 0;

			if (!buf[page++].equals("SolMonteCarlo.1"))
				return -3;

			deckType = parseDeckType(buf[page++]);
			state = Integer.parseInt(buf[page++]);
			elapsedSeconds = Float.parseFloat(buf[page++]);
			actionCount = Integer.parseInt(buf[page++]);
			score = Integer.parseInt(buf[page++]);

			deck.parseList(buf[page++]);
			tableau.parseList(buf[page++]);

			// moves
			String txt = buf[page++];

			if (StringUtils.isBlank(txt) == false)
				loadMoves(txt);

			return 0;
		} catch (Exception ex) {
			reset();
			return -99;
		}
	}

	/**
	 * Same first two tests as hasAnyMove: true when a draw would close a gap or place deck cards
	 * in free trailing slots; pairs are not considered.
	 */
	public boolean canConsolidate() {
		return (hasRemovable() || (hasFreeSlotsAtEnd() && deck.size() > 0));
	}

	/**
	 * Matches on rank and suit only and returns the first slot holding them, or -1.
	 */
	public int indexOfCard(Card card) {
		Card tmp;

		for (int i = 0; i < tableau.size(); i++) {
			tmp = tableau.get(i);

			if (tmp != null && tmp.rank == card.rank && tmp.suit == card.suit)
				return i;
		}

		return -1;
	}

	/**
	 * Positions are row-major on five columns: position 12 is row 2, column 2.
	 */
	public int columnOf(int position) {
		return position % 5;
	}

	public int rowOf(int position) {
		return position / 5;
	}

	/**
	 * Two positions are adjacent when they hold equal ranks and their rows and columns each differ
	 * by at most one, not both zero. Example: 6 (row 1, column 1) and 12 (row 2, column 2) pass as
	 * a diagonal, while 4 and 5 fail because they sit at columns 4 and 0. A negative index returns
	 * false, and a slot is never adjacent to itself.
	 */
	public boolean isAdjacent(int posA, int posB) {
		Card a = (posA < 0) ? Card.EMPTY : tableau.get(posA);
		Card b = (posB < 0) ? Card.EMPTY : tableau.get(posB);

		if (posA < 0 || posB < 0 || a.rank != b.rank)
			return false;

		int colA = columnOf(posA);
		int rowA = rowOf(posA);
		int colB = columnOf(posB);
		int rowB = rowOf(posB);

		if (colA == colB + 0 && rowA == rowB + 1)   // up
			return true;
		else if (colA == colB + 0 && rowA == rowB - 1)  	// down
			return true;
		else if (colA == colB + 1 && rowA == rowB + 0)  	// left
			return true;
		else if (colA == colB - 1 && rowA == rowB + 0)  	// right
			return true;
		else if (colA == colB + 1 && rowA == rowB + 1)  	// diag 1
			return true;
		else if (colA == colB - 1 && rowA == rowB - 1)  	// diag 1
			return true;
		else if (colA == colB + 1 && rowA == rowB - 1)  	// diag 2
			return true;
		else if (colA == colB - 1 && rowA == rowB + 1)  	// diag 2
			return true;

		return false;
	}

	@Override
	public void reset() {
		super.reset();
		tableau = null;
	}

	/**
	 * Deals the last 25 deck cards face up into the slots in order, then calls startGame again,
	 * re-running the base setup, whenever the deal offers no move.
	 */
	@Override
	public void startGame(Settings settings, Random random) {
		super.startGame(settings, random);

		// put cards to tableau
		tableau = new CardList();

		for (int i = 0; i < tableauSize(); i++) {
			Card card = deck.removeLast();
			card.setRotated(false);
			tableau.add(card);
		}

		setReady();

		// deal again until there is something to do
		if (!hasAnyMove()) {
			startGame(settings, random);
		}
	}

	/**
	 * Returns an empty string before any deal; otherwise writes the nine fields parseState reads
	 * and appends the checksum through StringUtils.
	 */
	@Override
	public String toString() {
		if (tableau == null)
			return "";

		String data = "SolMonteCarlo.1|"; // 0

		data += deckType.getLabel(winningDealId) + "|"; // 1
		data += state + "|"; // 2
		data += elapsedSeconds + "|"; // 3
		data += actionCount + "|"; // 4
		data += score + "|"; // 5

		data += deck.toString() + "|"; // 6
		data += tableau.toString() + "|"; // 7
		data += serializeMoves() + "|"; // 8

		return StringUtils.withChecksum(data);
	}

	/**
	 * A line that fails to parse leaves the move cleared, which isBlank reports, so bad lines
	 * decode to null.
	 */
	@Override
	protected Move decodeMove(String line) {
		MonteCarloMove m = new MonteCarloMove(line);

		if (m.isBlank())
			m = null;

		return m;
	}

	@Override
	public int getGameId() {
		return 25;
	}

	private int tableauSize() {
		return 5 * 5;
	}

	/**
	 * Serves both kinds of move: a pair removal uses the indices and saved cards, and a draw uses
	 * removedIndices and drawCount, which doMove fills in when it runs.
	 */
	public static class MonteCarloMove extends Move {
		int[] removedIndices;
		int drawCount;
		int fromIndex, toIndex;
		Card fromCard, toCard;
		boolean isDraw;

		/**
		 * Draw moves start cleared; their gap indices and count are filled during doMove.
		 */
		public MonteCarloMove(boolean _isDraw) {
			clear();
			isDraw = _isDraw;
		}

		/**
		 * Matches the cleared state of a non-draw move, so a draw move is never blank.
		 */
		public boolean isBlank() {
			return (!isDraw && fromIndex == -1 && toIndex == -1 && removedIndices == null && drawCount == 0);
		}

		void clear() {
			isDraw = false;
			fromIndex = toIndex = -1;
			fromCard = toCard = null;
			removedIndices = null;
			drawCount = 0;
		}

		/**
		 * Expects seven comma-separated fields in toString's order; empty card fields leave the
		 * cards null and an empty index field leaves removedIndices null. Any parse error clears
		 * the move and returns -1.
		 */
		public int parse(String text) {
			clear();

			String[] buf = StringUtils.splitPadded(text, ',', 7);

			if (buf == null || buf.length != 7)
				return -1;

			try {
				int page = 0;
				isDraw = (Integer.parseInt(buf[page++]) == 1);
				fromIndex = Integer.parseInt(buf[page++]);
				toIndex = Integer.parseInt(buf[page++]);

				if (!StringUtils.isBlank(buf[page]))
					fromCard = new Card(buf[page]);
				page++;

				if (!StringUtils.isBlank(buf[page]))
					toCard = new Card(buf[page]);
				page++;

				if (!StringUtils.isBlank(buf[page]))
					removedIndices = StringUtils.parseIntsWith(buf[page], '.');
				page++;

				drawCount = Integer.parseInt(buf[page]);
			} catch (Exception ex) {
				clear();
				return -1;
			}

			return 0;
		}

		@Override
		public String toString() {
			return (isDraw ? "1" : "0") + ","
				+ fromIndex + ","
				+ toIndex + ","
				+ (fromCard != null ? fromCard.toString() : "") + ","
				+ (toCard != null ? toCard.toString() : "") + ","
				+ StringUtils.joinIntsWith(removedIndices, '.') + ","
				+ drawCount;
		}

		public MonteCarloMove(int _fromIndex, Card _fromCard, int _toIndex, Card _toCard) {
			clear();
			fromIndex = _fromIndex;
			toIndex = _toIndex;
			fromCard = _fromCard;
			toCard = _toCard;
		}

		/**
		 * The result of parse is not kept; a failure shows only as a blank move.
		 */
		public MonteCarloMove(String text) {
			parse(text);
		}
	}
}
