/*
 * Scores a hand blackjack-style: aces count 11 and ranks 10 and up count 10. While the total is
 * over 21, aces drop to 1 one at a time. Returns 100 for a two-card 21 and 999 for a bust. Returns
 * -1 for a null hand, fewer than two cards, or any null or empty card.
 */
package app.cards;

public class HandScorer {

    public static int cardValue(int rank) {
        if (rank == 1)  return 11;
        if (rank >= 10) return 10;
        return rank;
    }

    public static int score(Card[] hand) {
        if (hand == null || hand.length < 2) return -1;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == null || hand[i].isEmpty()) return -1;
        }

        if (hand.length == 2) {
            int v0 = cardValue(hand[0].rank);
            int v1 = cardValue(hand[1].rank);
            if (v0 + v1 == 21) return 100;
        }

        int[] vals = new int[hand.length];
        for (int i = 0; i < hand.length; i++) {
            vals[i] = cardValue(hand[i].rank);
        }

        // Example: ace, ace, 9 totals 31. The first ace becomes 1, giving 21, which is returned.
        while (true) {
            int total = 0;
            for (int i = 0; i < vals.length; i++) {
                total += vals[i];
            }

            if (total > 21) {
                // Reduce one Ace from 11 to 1 if available
                boolean reduced = false;
                for (int i = 0; i < vals.length; i++) {
                    if (vals[i] == 11) {
                        vals[i] = 1;
                        reduced = true;
                        break;
                    }
                }
                if (reduced) continue;
            }

            return total > 21 ? 999 : total;
        }
    }
}
