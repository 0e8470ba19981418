/*
 * Checks the wrapping same-suit stack rule on one deck type.
 */
package app.cards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wrapping stack rules: a king goes onto an ace as onto a two. */
public class StackingRulesTest {

    @Test
    public void sameSuitWrapPutsAKingOfTheSuitOnAnAce() {
        DeckType deck = DeckType.POKER_B;
        assertTrue(deck.canStackSameSuitWrap(new Card(1, 13), new Card(1, 1)));
        // The suits differ here, so the wrap alone does not let the king go on.
        assertFalse(deck.canStackSameSuitWrap(new Card(2, 13), new Card(1, 1)));
    }
}
