package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

public class SolTenGame extends GameSession {

	public static class Move extends GameSession.Move {
		boolean deal;
		int source;
		int count;
		int target;
		int[] revealedPiles;
		int[] removedPiles;

		void clearFields() {
			deal = false;
			source = -1;
			count = 0;
			target = -1;
			revealedPiles = null;
			removedPiles = null;
		}

		public Move(String raw) {
			parse(raw);
		}

		public Move(boolean isDeal) {
			clearFields();
			this.deal = isDeal;
		}

		public Move(int source, int count, int target) {
			clearFields();
			this.source = source;
			this.count = count;
			this.target = target;
		}

		public boolean isDefault() {
			return deal == false && source == -1 && count == 0 && target == -1 && revealedPiles == null
					&& removedPiles == null;
		}

		public int parse(String raw) {
			clearFields();
			String[] parts = StringUtils.splitPadded(raw, ',', 6);
			if (parts == null || parts.length != 6)
				return -1;

			try {
				deal = Integer.parseInt(parts[0]) == 1;
				source = Integer.parseInt(parts[1]);
				count = Integer.parseInt(parts[2]);
				target = Integer.parseInt(parts[3]);
				if (StringUtils.isBlank(parts[4]) == false) {
					revealedPiles = StringUtils.parseIntsWith(parts[4], '.');
				}
				if (StringUtils.isBlank(parts[5]) == false) {
					removedPiles = StringUtils.parseIntsWith(parts[5], '.');
				}
			} catch (Exception e) {
				clearFields();
				return -1;
			}

			return 0;
		}

		@Override
		public String toString() {
			return (deal ? "1" : "0") + "," + source + "," + count + "," + target + "," + StringUtils.joinIntsWith(revealedPiles, '.') + ","
					+ StringUtils.joinIntsWith(removedPiles, '.');
		}
	}

	public CardList[] piles;
	public CardList reserve;

	private final int variant = 2;

	@Override
	public void reset() {
		super.reset();
		this.piles = null;
		this.reserve = null;
	}

	/**
	 * Applies a move and then its side effects in a fixed order: the move itself, removal of
	 * completed runs, then flipping newly exposed top cards. The removed and revealed pile indexes
	 * are written back into the move so undoMove can reverse exactly those effects.
	 */
	private void doMove(Move move) {
		if (move.deal) {
			// A deal needs more cards in the deck than there are piles, so each pile gets exactly
			// one face-up card. Once the deck falls to the pile count, its last card is shown
			// so it can be played alone with source 99.
			if (deck.size() > piles.length) {
				for (ArrayList<Card> pile : piles) {
					Card nextCard = deck.removeLast();
					if (nextCard != null) {
						nextCard.rotated = false;
						pile.add(nextCard);
					}
				}
				if (deck.size() > 0 && deck.size() <= piles.length) {
					deck.peekLast().setRotated(false);
				}
			}

		} else if (move.source == 99 && move.count == 1 && move.target >= 0) {
			Card card = deck.removeLast();
			piles[move.target].add(card);

			if (deck.size() > 0 && deck.size() <= piles.length) {
				// if there are still cards in the deck, there should be no
				// rotated cards left and after this move the last card needs to
				// be flipped
				deck.peekLast().setRotated(false);
			}
		} else if (move.source >= 0 && move.count >= 1 && move.target >= 0) {
			CardList source = piles[move.source];
			ArrayList<Card> target = piles[move.target];

			// The cards pass through a temporary list so they keep their order. For example, 3,2,1
			// on the source arrive as 3,2,1 on the target.
			CardList moveCards = new CardList();
			for (int i = 0; i < move.count; i++) {
				moveCards.add(source.removeLast());
			}
			for (int i = 0; i < move.count; i++) {
				target.add(moveCards.removeLast());
			}
		}

		int count = this.deckType.getMaxRank();
		ArrayList<Integer> full = new ArrayList<Integer>();
		for (int p = 0; p < piles.length; p++) {
			CardList pile = piles[p];
			// if the pile holds at least count cards and its top card has rank 1, check whether
			// the top count cards form a run and then remove these cards
			if (pile.size() >= count) {
				Card start = pile.peekLast();
				if (start.rank == 1) {
					boolean valid = true;
					for (int i = 1; i < count; i++) {
						// stop as soon as the next card does not continue the run
						Card next = pile.get(pile.size() - 1 - i);
						valid = this.deckType.canStackAlternate(start, next);
						if (valid == false)
							break;
						start = next;
					}
					if (valid) {
						for (int i = 0; i < count; i++) {
							reserve.add(pile.removeLast());
						}
						// Each removed card adds one point, and emptying the deck and every pile
						// adds 10 more.
						addScore(count);
						full.add(p);
					}
				}
			}
		}
		if (full.size() > 0) {
			// there were cards removed
			move.removedPiles = new int[full.size()];
			for (int p = 0; p < full.size(); p++)
				move.removedPiles[p] = full.get(p);
			// check for win condition
			if (allPilesEmpty()) {
				addScore(10);
				end(true);
			}
		}

		full.clear();
		for (int p = 0; p < piles.length; p++) {
			CardList pile = piles[p];
			if (pile.size() > 0) {
				Card card = pile.peekLast();
				if (card != null && card.rotated) {
					card.rotated = false;
					full.add(p);
				}
			}
		}
		if (full.size() > 0) {
			// there were cards revealed
			move.revealedPiles = new int[full.size()];
			for (int p = 0; p < full.size(); p++)
				move.revealedPiles[p] = full.get(p);
		}
	}

	/**
	 * Reverses doMove in the opposite order. Exposed cards are turned face down again before
	 * removed runs are put back over them, and only then are the moved cards returned.
	 */
	private void undoMove(Move move) {
		if (move.revealedPiles != null && move.revealedPiles.length > 0) {
			// unflip the head cards of the specified revealed piles
			for (int i = 0; i < move.revealedPiles.length; i++) {
				int revealIndex = move.revealedPiles[i];
				if (revealIndex >= 0 && revealIndex < piles.length) {
					Card card = piles[revealIndex].peekLast();
					if (card != null)
						card.rotated = true;
				}
			}
		}
		if (move.removedPiles != null && move.removedPiles.length > 0) {
			// put the specified piles' top n cards back into the pile, the last removed run first
			int count = this.deckType.getMaxRank();
			for (int r = move.removedPiles.length - 1; r >= 0; r--) {
				int pileIndex = move.removedPiles[r];
				if (pileIndex >= 0 && pileIndex < piles.length) {
					ArrayList<Card> pile = piles[pileIndex];
					if (reserve.size() >= count) {
						// Popping from the reserve puts the removed cards back in their original
						// order, with rank 1 on top again. Nothing is restored if the reserve
						// holds fewer than one run.
						for (int i = 0; i < count; i++) {
							Card c = reserve.removeLast();
							if (c != null)
								pile.add(c);
						}
						addScore(-count);
					}
				}
			}
		}

		if (move.deal) {
			// The deck is turned face down first because doMove may have shown its last card.
			// Piles are emptied from the highest index down, so the deck is rebuilt in the order
			// the deal took the cards.
			deck.setAllRotated(true);
			// remove the last card from each pile and place it at the end of the deck rotated
			for (int i = piles.length - 1; i >= 0; i--) {
				Card nextCard = piles[i].removeLast();
				if (nextCard != null) {
					nextCard.rotated = true;
					deck.add(nextCard);
				}
			}
		} else if (move.source == 99 && move.count == 1 && move.target >= 0) {
			// The deck is turned face down before the card returns. Its last card is shown again
			// only while the deck holds no more cards than there are piles.
			deck.setAllRotated(true);
			// move the top card from the target pile and add it to the end of the deck
			Card card = piles[move.target].removeLast();
			card.rotated = true;
			deck.add(card);

			if (deck.size() > 0 && deck.size() <= piles.length) {
				// if there are still cards in the deck, unflip the last card
				deck.peekLast().setRotated(false);
			}
		} else if (move.source >= 0 && move.count >= 1 && move.target >= 0) {
			ArrayList<Card> source = piles[move.source];
			CardList target = piles[move.target];

			CardList moveCards = new CardList();
			for (int i = 0; i < move.count; i++) {
				moveCards.add(target.removeLast());
			}
			for (int i = 0; i < move.count; i++) {
				source.add(moveCards.removeLast());
			}
		}
	}

	private boolean allPilesEmpty() {
		if (deck.size() > 0)
			return false;
		for (ArrayList<Card> pile : piles) {
			if (pile == null || pile.size() > 0)
				return false;
		}
		return true;
	}

	@Override
	protected void applyMove(GameSession.Move baseMove, boolean reverse) {
		if (reverse) {
			undoMove((Move) baseMove);
		} else {
			doMove((Move) baseMove);
		}
	}

	@Override
	public int parseState(String dataStr) {
		reset();
		if (StringUtils.isBlank(dataStr))
			return 0;

		String data = StringUtils.stripChecksum(dataStr);
		if (data == null)
			return -1;

		String[] parts = StringUtils.splitPadded(data, '|', 23);
		if (parts == null || parts.length < 17)
			return -2;

		this.deck = new CardList();
		this.reserve = new CardList();
		this.moves = new ArrayList<>();
		this.moveIndex = 0;
		try {
			int index = 0;

			// The fields follow the order written by toString. The result is 0 for blank input, -1
			// for a bad checksum, -2 for too few fields, -3 for an unknown header and -99 for any
			// parse error, which also resets the session.
			if (parts[index++].equals("SolTenPiles.1") == false)
				return -3;

			this.deckType = parseDeckType(parts[index++]);
			this.state = Integer.parseInt(parts[index++]);
			this.elapsedSeconds = Float.parseFloat(parts[index++]);
			this.actionCount = Integer.parseInt(parts[index++]);
			this.score = Integer.parseInt(parts[index++]);
			this.deck.parseList(parts[index++]);

			this.piles = new CardList[Integer.parseInt(parts[index++])];
			for (int i = 0; i < piles.length; i++) {
				piles[i] = new CardList();
			}
			for (CardList pile : piles) {
				pile.parseList(parts[index++]);
			}
			reserve.parseList(parts[index++]);
			String movesStr = parts[index++];
			if (!StringUtils.isBlank(movesStr)) {
				loadMoves(movesStr);
			}

		} catch (Exception e) {
			reset();
			return -99;
		}

		return 0;
	}

	/**
	 * This does nothing unless sizes has one slot per pile. Each slot gets the length of the
	 * face-up run counted down from the top, and 0 for an empty pile.
	 */
	public void fillRunLengths(int[] sizes) {
		if (sizes == null || sizes.length != piles.length)
			return;
		for (int i = 0; i < piles.length; i++) {
			CardList pile = piles[i];
			int size = 0;
			if (pile.size() >= 1) {
				Card top = pile.peekLast();
				size = 1;
				for (int j = 1; j < pile.size(); j++) {
					Card next = pile.get(pile.size() - 1 - j);
					// a run ends at a rotated card or at a card that does not continue it
					if (next.rotated || !this.deckType.canStackAlternate(top, next))
						break;
					top = next;
					size++;
				}
			}
			sizes[i] = size;
		}
	}

	public boolean canMove(int sourceIndex, int count, int targetIndex, int mode) {
		// A single card from the deck is always allowed, without checking the target.
		if (sourceIndex == 99 && count == 1)
			return true;
		if (sourceIndex < 0 || sourceIndex >= piles.length)
			return false;
		if (targetIndex < 0 || targetIndex >= piles.length)
			return false;
		ArrayList<Card> source = piles[sourceIndex];
		CardList target = piles[targetIndex];

		if (target.size() == 0 && mode == 0)
			return true;
		if (source.size() < count)
			return false;
		// The lowest card of the moved group must fit onto the target's top card. An empty target
		// accepts anything only in mode 0.
		Card sourceCard = source.get(source.size() - count);
		Card targetCard = target.peekLast();

		return this.deckType.canStackAlternate(sourceCard, targetCard);
	}

	@Override
	public void startGame(Settings set, Random random) {
		super.startGame(set, random);
		// determine the number of piles to use
		int count = this.deckType.getMaxRank();
		if (count >= 13)
			count = 10;
		else if (count >= 12)
			count = 9;
		else
			count = 8;

		this.piles = new CardList[count];
		for (int i = 0; i < piles.length; i++)
			this.piles[i] = new CardList();
		this.reserve = new CardList();

		this.deck.clear();
		final int[] suits = new int[] { 1, 2, 3, 4 };
		boolean allCardsAvail = this.deckType.hasNoSpanish40Layout();
		for (int s = 0; s < 2; s++) {
			for (int suit : suits) {
				for (int i = 1; i <= this.deckType.getKingRank(); i++) {
					// 8s and 9s are only dealt when the settings include them
					if ((i == 8 || i == 9) && !allCardsAvail)
						continue;
					Card card = new Card(suit, i, true);
					deck.add(card);
				}
			}
		}
		deck.shuffle(random);
		// The first deal gives each pile five cards in turn, for example 10 piles take 50 cards,
		// and only each pile's top card is face up.
		count *= 5;
		int pileIndex = 0;
		for (int i = 0; i < count; i++) {
			piles[pileIndex].add(deck.removeLast());
			pileIndex++;
			if (pileIndex >= this.piles.length)
				pileIndex = 0;
		}
		for (int p = 0; p < this.piles.length; p++) {
			this.piles[p].peekLast().rotated = false;
		}
		setReady();
	}

	@Override
	public String toString() {
		if (piles == null || deck == null)
			return "";
		for (int i = 0; i < piles.length; i++) {
			if (piles[i] == null)
				return "";
		}
		StringBuilder buf = new StringBuilder();
		buf.append("SolTenPiles.1");
		buf.append('|');
		buf.append(this.deckType.getLabel(this.winningDealId));
		buf.append('|');
		buf.append(this.state);
		buf.append('|');
		buf.append(this.elapsedSeconds);
		buf.append('|');
		buf.append(this.actionCount);
		buf.append('|');
		buf.append(this.score);
		buf.append('|');
		buf.append(this.deck.toString());
		buf.append('|');
		buf.append(this.piles.length);
		buf.append('|');
		for (ArrayList<Card> pile : piles) {
			buf.append(pile.toString());
			buf.append('|');
		}
		buf.append(this.reserve.toString());
		buf.append('|');
		buf.append(serializeMoves());
		buf.append('|');

		return StringUtils.withChecksum(buf.toString());
	}

	@Override
	protected GameSession.Move decodeMove(String raw) {
		Move m = new Move(raw);
		// A move that parses to all default fields, which includes any failed parse, is treated as
		// no move.
		return m.isDefault() ? null : m;
	}

	@Override
	public int getGameId() {
		return 18;
	}
}
