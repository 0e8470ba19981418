/*
 * Checks poker hand ranks and the card-total score against fixed hands, each built from suit and
 * rank pairs.
 */
package app.cards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hand scoring that Poker Squares and Blackjack rest on. */
public class HandScoringTest {

    /**
     * Reads the varargs as suit, rank pairs, so hand(1, 13, 2, 1) is two cards; an odd last value
     * is dropped by the halving.
     */
    private static Card[] hand(int... suitRank) {
        Card[] cards = new Card[suitRank.length / 2];
        for (int i = 0; i < cards.length; i++)
            cards[i] = new Card(suitRank[2 * i], suitRank[2 * i + 1]);
        return cards;
    }

    @Test
    public void pokerHandsRankStraightsAndGroups() {
        assertEquals(9, PokerHands.evaluate(hand(1, 1, 1, 13, 1, 12, 1, 11, 1, 10)));
        // an ace-low straight flush is a straight flush, not a royal one
        assertEquals(8, PokerHands.evaluate(hand(2, 1, 2, 2, 2, 3, 2, 4, 2, 5)));
        assertEquals(4, PokerHands.evaluate(hand(1, 1, 2, 2, 3, 3, 4, 4, 1, 5)));
        assertEquals(6, PokerHands.evaluate(hand(1, 7, 2, 7, 3, 7, 1, 9, 2, 9)));
        assertEquals(2, PokerHands.evaluate(hand(1, 7, 2, 7, 3, 9, 1, 9, 2, 2)));
        assertEquals(0, PokerHands.evaluate(hand(1, 1, 2, 3, 3, 5, 4, 7, 1, 9)));
        // Four cards are not a full hand and give -1.
        assertEquals(-1, PokerHands.evaluate(hand(1, 1, 2, 3, 3, 5, 4, 7)));
    }

    @Test
    public void blackjackCountsAcesHighThenLow() {
        assertEquals(100, HandScorer.score(hand(1, 1, 2, 13)));
        assertEquals(21, HandScorer.score(hand(1, 1, 2, 1, 3, 9)));
        // 10 + 9 + 5 = 24 goes over 21 and is expected to score 999.
        assertEquals(999, HandScorer.score(hand(1, 10, 2, 9, 3, 5)));
    }
}
