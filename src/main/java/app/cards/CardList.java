/*
 * Keeps an ordered pile of cards as an ArrayList, and removeLast, takeLast and peekLast treat the
 * last element as the top. Piles are built by fillDeck or parseList and reordered by shuffle and
 * insertRandom. moveAllFrom moves cards between lists and sets their rotation on the way. toString
 * writes the comma-joined text that parseList reads back.
 */
package app.cards;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

public class CardList extends ArrayList<Card> {

    public void setAllRotated(boolean rotated) {
        for (Card c : this) {
            if (c != null && c.rotated != rotated) {
                c.rotated = rotated;
            }
        }
    }

    /**
     * Draws a random index from a copy until the copy is empty and appends each drawn card, so
     * each card stays in the list exactly once and only the order changes.
     */
    public void shuffle(Random rnd) {
        ArrayList<Card> temp = new ArrayList<Card>();
        temp.addAll(this);
        this.clear();
        while (temp.size() > 0) {
            int idx = rnd.nextInt(temp.size());
            Card c = temp.get(idx);
            temp.remove(idx);
            this.add(c);
        }
    }

    /**
     * Always returns 0. Items that fail to parse are still added as empty cards, so the size
     * equals the number of items split produces.
     */
    public int parseList(String def) {
        clear();
        if (StringUtils.isBlank(def)) return 0;
        String[] items = StringUtils.split(def,',');
        if (items == null) return 0;
        for (int i = 0; i < items.length; i++) {
            Card c = new Card(items[i]);
            this.add(c);
        }
        return 0;
    }

    public void moveAllFrom(CardList src, boolean rotated) {
        // Cards come off the end of src, so their order is reversed: src [A, B, C] appends C, B, A
        // here, and src ends empty.
        if (src == null || src.size() == 0) return;
        while (src.size() > 0) {
            Card c = src.removeLast();
            c.rotated = rotated;
            this.add(c);
        }
    }

    public void insertRandom(Random rnd, Card c) {
        if (c == null) return;
        // The index runs from 0 to size()-1, so the card always goes before an existing card. The
        // list must not be empty, because Random.nextInt rejects a bound of 0.
        int n = rnd.nextInt(size());
        this.add(n, c);
    }

    public int countRotated(boolean rotated) {
        int n = 0;
        for (Card c : this) {
            if (c != null && c.rotated == rotated) {
                n++;
            }
        }
        return n;
    }

    public void fillDeck(DeckType deckType) {
        // Appends without clearing, and each card starts rotated. Example: with a king rank of 12
        // and 8 and 9 excluded, each of the 4 suits gets 10 cards, 40 in all.
        int ranksPerSuit = deckType.getKingRank();
        boolean includeEightAndNine = deckType.hasNoSpanish40Layout();

        for (int suit = 1; suit <= 4; suit++) {
            for (int rank = 1; rank <= ranksPerSuit; rank++) {
                if ((rank == 8 || rank == 9) && !includeEightAndNine) continue;
                this.add(new Card(suit, rank, true));
            }
        }
    }

    public boolean containsCard(Card card) {
        if (this.size() == 0) return false;
        for (Card c : this) {
            // Matches on suit and rank only; card must be non-null once the list has an element.
            if (c != null && c.suit == card.suit && c.rank == card.rank) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        if (this.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // A null element leaves an empty slot between commas.
            sb.append(this.get(i) == null ? "" : this.get(i).toString());
        }
        return sb.toString();
    }

    public Card removeLast() {
        if (this.size() == 0) return null;
        Card result = this.get(this.size() - 1);
        this.remove(this.size() - 1);
        return result;
    }

    public Card takeLast(boolean rotated) {
        if (this.size() == 0) return null;
        Card result = this.get(this.size() - 1);
        // Unlike removeLast, this sets the card's rotation before returning it.
        result.rotated = rotated;
        this.remove(this.size() - 1);
        return result;
    }

    public Card peekLast() {
        if (this.size() == 0) return null;
        return this.get(this.size() - 1);
    }

    public boolean allEmpty() {
        for (Card c : this) {
            // Null entries count as empty, and an empty list returns true.
            if (c != null && !c.isEmpty()) return false;
        }
        return true;
    }

    public void removeByRank(int r) {
        // Walks backwards so that removing an element never shifts one not yet visited.
        for (int i = size() - 1; i >= 0; i--) {
            if (this.get(i).rank == r) {
                this.remove(i);
            }
        }
    }

    public void setAllColumns(int col) {
        for (Card c : this) {
            if (c != null) c.setColumn(col);
        }
    }
}
