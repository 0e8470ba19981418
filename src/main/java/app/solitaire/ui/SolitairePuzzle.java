/*
 * Runs a sliding puzzle as a game session on a 4x3 grid stored row-major in one card list.
 * startGame deals eleven shuffled cards of one random suit, fixes their order so it can be solved,
 * and appends the empty slot. Each move is an IndexPair that swaps the cards at two indexes;
 * applyMove plays it forward with a win check, or plays it again to undo it. toString and
 * parseState write and read the whole session as pipe-separated fields with a checksum, in the
 * same field order.
 */
package app.solitaire.ui;

import app.util.StringUtils;
import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;

import java.util.ArrayList;
import java.util.Random;

/** Sliding puzzle: eleven cards of one suit and an empty slot on a 4x3 grid,
 * solved when the ranks run from 1 to 11 in order.
 */
public class SolitairePuzzle
	extends GameSession
{
	/**
	 * A move names two list indexes and is written as "from,to", for example "7,11"; decodeMove
	 * rebuilds it from that text.
	 */
	public static class IndexPair
		extends Move
	{
		public IndexPair(int x, int y) {
			clear();
			this.from = x; this.to = y;
		}

		public IndexPair(String in) {
			parse(in);
		}

		void clear() {
			from = -1; to=-1;
		}

		int from, to;

		/**
		 * Returns 0 on success or -1 when the text does not give two integer fields; on failure
		 * both indexes are reset to -1, which swapCards ignores.
		 */
		public int parse(String str) {
			clear();
			String[] bits = StringUtils.splitPadded(str, ',', 2);
			if(bits!=null && bits.length==2) {
				try {
					from = Integer.parseInt(bits[0]);
					to = Integer.parseInt(bits[1]);
				} catch (Exception e) {
                    clear(); return -1;
				}
			}
			else return -1;
			return 0;
		}

		@Override
		public String toString() {
			return ""+from+","+to;
		}
	}

	public CardList cards;

	/**
	 * Indexes run row-major over four columns, so index 6 is column 2, row 1.
	 */
	public int columnOf(int index) {
		return index % 4;
	}

	public int rowOf(int index) {
		return index / 4;
	}

	public int findEmptyIndex() {
		for(int x=0; x<cards.size(); x++) {
			if(cards.get(x).isEmpty()) {
				return x;
			}
		}
		return -1;
	}

	/**
	 * Off-grid coordinates give null rather than wrapping, so column -1 never reaches the previous
	 * row's last card.
	 */
	private Card cardAt(int x, int y) {
		if(x<0 || x>=4) return null;
		if(y<0 || y>=3) return null;
		int index = y*4 + x;
		if(index<0 || index>=cards.size()) {
			return null;
		}
		return cards.get(index);
	}

	/**
	 * Collects the non-empty cards left, right, above and below the empty slot; with the slot at
	 * index 11 (column 3, row 2) these are indexes 10 and 7.
	 */
	public void getNeighbors(ArrayList<Card> result) {
		result.clear();
		int index = findEmptyIndex();
		int x = columnOf(index);
		int y = rowOf(index);

		Card card = cardAt(x-1, y);
		if(card!=null && !card.isEmpty()) {
			result.add(card);
		}

		card = cardAt(x+1, y);
		if(card!=null && !card.isEmpty()) {
			result.add(card);
		}

		card = cardAt(x, y-1);
		if(card!=null && !card.isEmpty()) {
			result.add(card);
		}

		card = cardAt(x, y+1);
		if(card!=null && !card.isEmpty()) {
			result.add(card);
		}
	}

	/**
	 * The values are swapped through two copies, so each Card object stays at its index. Both
	 * copies are taken before either write; otherwise the second write would copy a value that was
	 * already overwritten.
	 */
	private void swapCards(Move move)
	{
		IndexPair pair = (IndexPair)move;
		if(pair.from>=0 && pair.to>=0) {
			Card prev1 = new Card(cards.get(pair.from));
			Card prev2 = new Card(cards.get(pair.to));
			cards.get(pair.from).copyFrom(prev2);
			cards.get(pair.to).copyFrom(prev1);
		}
	}

	/**
	 * Index 11 is not checked; once indexes 0 to 10 hold ranks 1 to 11, only the empty slot is
	 * left for it.
	 */
	private boolean isWon() {
        if(cards.size()==12) {
		    for(int x=0; x<11; x++) {
			    Card card = cards.get(x);
			    if(card==null || card.isEmpty() || card.rank != x+1) {
				    return false;
			    }
		    }
            return true;
        } return false;
	}

	private void swapCardsCheckWin(Move move) {
		swapCards(move);
		if(isWon()) {
			addScore(12);
			end(true);
		}
	}

	@Override
    protected void applyMove(Move move, boolean undo) {
        // A swap is its own inverse, so undo repeats it; skipping the win check means an undo
        // never adds score.
        if(undo) swapCards(move);
		else swapCardsCheckWin(move);
    }

	@Override
	public void reset() {
		super.reset();
		cards = null;
	}

	@Override
	public void startGame(Settings settings, Random rand) {
		super.startGame(settings, rand);
		this.cards = new CardList();
		int suit = 1 + rand.nextInt(4);
		for (int x = 0; x < 11; ++x) {
			cards.add(new Card(suit, x+1));
		}
		cards.shuffle(rand);
		// With the empty slot ending where it starts, only an even order of the cards can be solved.
		int inversions = 0;
		for (int a = 0; a < 11; a++) for (int b = a + 1; b < 11; b++) if (cards.get(a).rank > cards.get(b).rank) inversions++;
		// Swapping the first two cards changes the inversion count by exactly one, so an odd count
		// becomes even; for example, ranks 2,1,3 with one inversion become 1,2,3 with none.
		if (inversions % 2 == 1) cards.add(0, cards.remove(1));
		// The empty slot starts at index 11, which is where it sits in the solved layout.
		cards.add(new Card(Card.EMPTY));
		setReady();
	}

	@Override
	public int parseState(String str) {
		// Blank text returns 0 and leaves cards null, so toString then returns "". A bad checksum
		// gives -1, a failed split gives -2, a wrong tag gives -3, and any failed field gives -99
		// after a reset.
		reset();
		if(StringUtils.isBlank(str)) return 0;
		str = StringUtils.stripChecksum(str);
		if(str==null) {
			return -1;
		}
		String [] bits = StringUtils.splitPadded(str, '|', 8);
		if(bits==null) {
			return -2;
		}
		deck = new CardList();
		cards = new CardList();
		this.moves = new ArrayList<Move>();
		this.moveIndex = 0;
		try {
			int x = 0;
			if(!bits[x++].equals("SolPuzzle.1")) {
				return -3;
			}
			this.deckType = parseDeckType(bits[x++]);
			this.state = Integer.parseInt(bits[x++]);
			this.elapsedSeconds = Float.parseFloat(bits[x++]);
			this.actionCount = Integer.parseInt(bits[x++]);
			this.score = Integer.parseInt(bits[x++]);
			cards.parseList(bits[x++]);
			String movesText = bits[x++];
			if(!StringUtils.isBlank(movesText)) {
				loadMoves(movesText);
			}
		} catch (Exception e) {
			reset();
			return -99;
		}
		return 0;
	}

	@Override
	public String toString() {
		if(cards==null) {
			return "";
		}
		StringBuilder data = new StringBuilder();
		data.append("SolPuzzle.1|");
		data.append(deckType.getLabel(this.winningDealId)).append('|');
		data.append(this.state).append('|');
		data.append(this.elapsedSeconds).append('|');
		data.append(this.actionCount).append('|');
		data.append(this.score).append('|');
		data.append(cards).append('|');
		data.append(serializeMoves()).append('|');
		return StringUtils.withChecksum(data.toString());
	}

	@Override
	protected  Move decodeMove(String line) {
		return new IndexPair(line);
	}

    @Override
    public int getGameId() {
        return 21;
    }

}
