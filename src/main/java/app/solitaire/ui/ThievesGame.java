package app.solitaire.ui;

import java.util.ArrayList;
import java.util.Random;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

/**
 * Pile numbers are 0 for the waste, 1 to 10 for tableau piles (array index plus one) and 90 plus
 * index for the eight foundations.
 */
public class ThievesGame extends GameSession {

	public static class Move extends GameSession.Move {
		int fromPile; // 0 = waste, 1+ = tableau, 90+ = foundation
		int count; // cards moved (1..N)
		int toPile; // 1+ = tableau, 90+ = foundation
		boolean fromStock; // stock deal

		public Move(boolean stock) {
			clear();
			this.fromStock = stock;
		}

		public Move(int from, int count, int to) {
			clear();
			this.fromPile = from;
			this.count = count;
			this.toPile = to;
		}

		public Move(String s) {
			parse(s);
		}

		public boolean isEmpty() {
			return (!fromStock && fromPile == -1 && count == 0 && toPile == -1);
		}

		void clear() {
			fromStock = false;
			fromPile = -1;
			count = 0;
			toPile = -1;
		}

		/**
		 * Expects exactly four comma-separated integers: stock flag, from pile, count, to pile. On
		 * any failure the move is cleared, so isEmpty() reports it and decodeMove returns null.
		 */
		public int parse(String s) {
			clear();
			String[] parts = StringUtils.splitPadded(s, ',', 4);
			if (parts == null || parts.length != 4) {
				return -1;
			}
			try {
				fromStock = (Integer.parseInt(parts[0]) == 1);
				fromPile = Integer.parseInt(parts[1]);
				count = Integer.parseInt(parts[2]);
				toPile = Integer.parseInt(parts[3]);
			} catch (Exception e) {
				clear();
				return -1;
			}
			return 0;
		}

		public String toString() {
			// For example "0,3,2,5" moves two cards from tableau pile 3 to pile 5, and "1,-1,0,-1"
			// is a stock deal.
			return (fromStock ? "1" : "0") + "," + fromPile + "," + count + "," + toPile;
		}
	}

	public CardList[] tableau;
	public CardList[] foundations; // fill by suit
	public CardList waste;
	public final boolean multiCardMoves;

	public ThievesGame(boolean multi) {
		multiCardMoves = multi;
	}

	/**
	 * Fills one entry per tableau pile with the length of the run that can be lifted from its top.
	 * The run ends at a rotated card or at a pair that fails canStackSuited, so a pile ending 9,8,7
	 * gives 3. Without multi-card moves every non-empty pile gives 1.
	 */
	public void fillMovableCounts(int[] movableCounts) {
		if (movableCounts == null || movableCounts.length != tableau.length) {
			return;
		}

		for (int i = 0; i < tableau.length; i++) {
			CardList pile = tableau[i];
			int m = 0;
			if (!pile.isEmpty()) {
				m = 1;
				if (multiCardMoves) {
					Card bottom = pile.peekLast();
					for (int k = 1; k < pile.size(); k++) {
						Card next = pile.get(pile.size() - 1 - k);
						if (next.rotated == false && deckType.canStackSuited(bottom, next)) {
							bottom = next;
							m++;
						} else {
							break;
						}
					}
				}
			}
			movableCounts[i] = m;
		}
	}

	public boolean canMoveStack(int fromPile, int count, int toPile) {
		if (fromPile < 1 || fromPile > tableau.length) {
			return false;
		}
		if (toPile < 1 || toPile > tableau.length) {
			return false;
		}

		if (!multiCardMoves) {
			if (count >= 2) {
				return false;
			}
		}

		CardList src = tableau[fromPile - 1];
		CardList dst = tableau[toPile - 1];
		if (src.size() < count) {
			return false;
		}

		// The card that has to fit is the deepest of the moved cards, count positions from the
		// top.
		Card moving = src.get(src.size() - (count));
		// An empty tableau pile accepts any card or stack.
		if (dst.isEmpty()) {
			return true;
		}
		Card top = dst.peekLast();
		return deckType.canStackSuited(moving, top);
	}

	public boolean canPlaceCard(Card card, int toPile) {
		if (card == null || card.isEmpty()) {
			return false;
		}

		if (toPile >= 90) {
			CardList foundation = foundations[toPile - 90];
			// An empty foundation takes only a rank 1 card. Otherwise the card must share the top
			// card's suit and pass isPrecedingRank.
			if (card.rank == 1) {
				return foundation.isEmpty();
			}
			if (foundation.isEmpty()) {
				return false;
			}
			Card top = foundation.peekLast();
			return (top != null && top.suit == card.suit && deckType.isPrecedingRank(top, card));
		}

		if (toPile >= 1) {
			CardList tab = tableau[toPile - 1];
			if (tab.isEmpty()) {
				return true;
			}
			Card top = tab.peekLast();
			return (top != null && deckType.canStackSuited(card, top));
		}

		return false;
	}

	public boolean isWon() {
		for (CardList pile : foundations) {
			// Won only when every foundation holds a full suit.
			if (pile == null || pile.size() != deckType.getMaxRank()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isSolved() {
		// Stock empty, at most one waste card, and no tableau card
		// outranks the card beneath it
		if (waste.size() > 1) {
			return false;
		}
		if (!deck.isEmpty()) {
			return false;
		}
		int sum = waste.size();
		for (CardList tab : tableau) {
			if (tab.size() >= 1) {
				Card first = tab.get(0);
				for (Card card : tab) {
					if (card.rank > first.rank) {
						return false;
					}
					first = card;
					sum++;
				}
			}
		}
		// With every card already on the foundations the count is zero, so a finished game is not
		// reported as solved.
		return (sum >= 1);
	}

	/**
	 * Undoes a move; doMove performs it. Score changes here mirror those in doMove.
	 */
	private void undoMove(Move move) {
		// Taking back the winning move takes back the win bonus too.
		if (isWon())
			addScore(-10);
		if (move.fromStock == true) {
			if (waste.size() > 0) {
				// Return the top waste card to the stock
				Card c = waste.removeLast();
				c.rotated = true;
				deck.add(c);
			} else {
				// Undo a redeal: move the stock back onto the waste
				waste.moveAllFrom(deck, false);
			}
		} else if (move.fromPile >= 0 && move.toPile > 0 && move.count > 0) {
			if (move.count == 1) {
				// Single card move
				Card c = null;
				if (move.toPile >= 90) {
					c = foundations[move.toPile - 90].removeLast();
				} else if (move.toPile >= 1) {
					c = tableau[move.toPile - 1].removeLast();
				}

				if (c != null) {
					if (move.fromPile == 0) {
						waste.add(c);
					} else if (move.fromPile >= 90) {
						foundations[move.fromPile - 90].add(c);
					} else if (move.fromPile >= 1) {
						tableau[move.fromPile - 1].add(c);
					}
				}
			} else if (move.fromPile > 0) {
				// Move the stack back to its original tableau pile
				CardList t1, t2;
				if (move.fromPile <= tableau.length && move.count > 1 && move.toPile > 0
						&& move.toPile <= tableau.length) {
					t1 = tableau[move.fromPile - 1];
					t2 = tableau[move.toPile - 1];
					CardList tempCards = new CardList();

					// Popping the cards twice keeps their order: a run 5,4,3 goes into tempCards
					// as 3,4,5 and comes back out as 5,4,3.
					for (int i = 0; i < move.count; i++) {
						// First collect up the cards to move in order
						tempCards.add(t2.removeLast());
					}
					for (int i = 0; i < move.count; i++) {
						// Now transfer the cards into place
						Card c = tempCards.removeLast();
						t1.add(c);
					}
				}
			}

			if (move.fromPile >= 90 && move.toPile < 90) {
				// Undo of a move from a foundation to the tableau
				addScore(1);
			} else if (move.toPile >= 90 && move.fromPile < 90) {
				// Undo of a move onto a foundation
				addScore(-1);
			}
		}
	}

	/**
	 * Performs a move. A stock move turns one stock card face up onto the waste, or turns the
	 * whole waste back into the stock once the stock is empty.
	 */
	private void doMove(Move move) {
		if (move.fromStock == true) {
			if (deck.size() > 0) {
				Card c = deck.removeLast();
				if (c != null) {
					c.rotated = false;
					waste.add(c);
				}
			} else {
				// Stock empty: turn the waste back over into the stock
				deck.moveAllFrom(waste, true);
				waste.clear();
			}
		} else if (move.fromPile >= 0 && move.toPile > 0 && move.count > 0) {
			if (move.count == 1) {
				// Single card move
				Card c = null;

				// Remove the card from where it was originally
				if (move.fromPile == 0) {
					c = waste.removeLast();
				} else if (move.fromPile >= 90) {
					c = foundations[move.fromPile - 90].removeLast();
				} else if (move.fromPile >= 1) {
					c = tableau[move.fromPile - 1].removeLast();
				}

				// Place it on the target pile
				if (c != null) {
					if (move.toPile >= 90) {
						foundations[move.toPile - 90].add(c);
					} else if (move.toPile >= 1) {
						tableau[move.toPile - 1].add(c);
					}
				}
			} else if (move.fromPile > 0) {
				// Move a stack from one tableau pile to another
				CardList t1, t2;
				if (move.fromPile <= tableau.length && move.count >= 1 && move.toPile > 0
						&& move.toPile <= tableau.length) {
					t1 = tableau[move.fromPile - 1];
					t2 = tableau[move.toPile - 1];
					CardList tempCards = new CardList();

					for (int i = 0; i < move.count; i++) {
						// First collect up the cards to move in order
						tempCards.add(t1.removeLast());
					}
					for (int i = 0; i < move.count; i++) {
						// Now transfer the cards into place
						Card c = tempCards.removeLast();
						t2.add(c);
					}
				}
			}

			if (move.fromPile >= 90 && move.toPile < 90) {
				// Card moved from a foundation to the tableau
				addScore(-1);
			} else if (move.toPile >= 90 && move.fromPile < 90) {
				// Card moved onto a foundation
				addScore(1);
				// All foundations complete: game won
				if (isWon()) {
					// The win bonus is added only here; undoing the winning move takes it back.
					addScore(10);
					end(true);
				}
			}
		}
	}

	@Override
	protected void applyMove(GameSession.Move move, boolean reverse) {
		// reverse undoes the move
		if (reverse) {
			undoMove((ThievesGame.Move) move);
		} else {
			doMove((ThievesGame.Move) move);
		}
	}

	@Override
	public int parseState(String state) {
		// 0 success, -1 invalid checksum, -2 invalid parts, -3 not game type,
		// -99 exception generated & reset() called
		reset();
		if (StringUtils.isBlank(state)) {
			return 0;
		}
		String parse = StringUtils.stripChecksum(state);
		if (parse == null) {
			return -1;
		}
		// 27 fields: header, deck type, state, time, actions, score, stock (7), ten tableau piles
		// (17), eight foundations (25), waste and moves (27).
		String[] parts = StringUtils.splitPadded(parse, '|', 27);
		if (parts == null) {
			return -2;
		}

		deck = new CardList();
		tableau = new CardList[10];
		for (int i = 0; i < tableau.length; i++) {
			tableau[i] = new CardList();
		}
		foundations = new CardList[8];
		for (int i = 0; i < foundations.length; i++) {
			foundations[i] = new CardList();
		}
		waste = new CardList();
		moves = new ArrayList<>();
		moveIndex = 0;

		try {
			int index = 0;
			if (!parts[index].equals("Sol40Thieves.1")) {
				return -3;
			}
			// The fields are read in the same order toString writes them; both must change
			// together.
			deckType = parseDeckType(parts[++index]);
			this.state = Integer.parseInt(parts[++index]);
			elapsedSeconds = Float.parseFloat(parts[++index]);
			actionCount = Integer.parseInt(parts[++index]);
			score = Integer.parseInt(parts[++index]);
			deck.parseList(parts[++index]);
			for (CardList pile : tableau) {
				pile.parseList(parts[++index]);
			}
			for (CardList pile : foundations) {
				pile.parseList(parts[++index]);
			}
			waste.parseList(parts[++index]);
			parse = parts[++index];
			if (!StringUtils.isBlank(parse)) {
				loadMoves(parse);
			}

		} catch (Exception e) {
			reset();
			return -99;
		}
		return 0;
	}

	@Override
	public void reset() {
		super.reset();
		tableau = null;
		foundations = null;
		waste = null;
	}

	@Override
	public int getGameId() {
		// Single-card and multi-card variants report separate game ids.
		return (multiCardMoves == false) ? 34 : 35;
	}

	// Deal a new game: two shuffled decks, five cards to each of ten tableau piles
	@Override
	public void startGame(Settings settings, Random rand) {
		super.startGame(settings, rand);
		// Add a second deck
		deck.setAllColumns(1);
		CardList tempStack = new CardList();
		tempStack.fillDeck(deckType);
		tempStack.setAllColumns(2);
		deck.addAll(tempStack);
		// Shuffle
		deck.shuffle(rand);
		tableau = new CardList[10];
		for (int i = 0; i < tableau.length; i++) {
			tableau[i] = new CardList();
		}
		foundations = new CardList[8];
		for (int i = 0; i < foundations.length; i++) {
			foundations[i] = new CardList();
		}
		waste = new CardList();

		// Deal tableau
		for (int col = 0; col < 10; col++) {
			ArrayList<Card> stack = tableau[col];
			for (int i = 0; i < 5; i++) {
				Card c = deck.removeLast();
				c.rotated = false;
				stack.add(c);
			}
		}
		setReady();
	}

	@Override
	public String toString() {
		// header|deckType|state|time|actions|score|stock|tableau[]|foundations[]|waste|moves
		if (tableau == null || foundations == null || waste == null || deck == null) {
			return "";
		}
		for (int i = 0; i < tableau.length; i++) {
			if (tableau[i] == null) {
				return "";
			}
		}
		for (int i = 0; i < foundations.length; i++) {
			if (foundations[i] == null) {
				return "";
			}
		}
		StringBuilder ret = new StringBuilder();
		ret.append("Sol40Thieves.1");
		ret.append('|');
		ret.append(deckType.getLabel(winningDealId));
		ret.append('|');
		ret.append(state);
		ret.append('|');
		ret.append(elapsedSeconds);
		ret.append('|');
		ret.append(actionCount);
		ret.append('|');
		ret.append(score);
		ret.append('|');
		ret.append(deck.toString());
		ret.append('|');
		for (CardList pile : tableau) {
			ret.append(pile.toString());
			ret.append('|');
		}
		for (CardList pile : foundations) {
			ret.append(pile.toString());
			ret.append('|');
		}
		ret.append(waste.toString());
		ret.append('|');
		ret.append(serializeMoves());
		ret.append('|');
		return StringUtils.withChecksum(ret.toString());
	}

	@Override
	protected GameSession.Move decodeMove(String move) {
		Move m = new Move(move);
		if (m.isEmpty()) {
			m = null;
		}
		return m;
	}
}
