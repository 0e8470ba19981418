/*
 * Represents a playing card as a column, suit, rank and rotated flag, with a text form that parse
 * reads and toString writes. A card is empty when its suit or rank is 0. Both comparison methods
 * ignore rotation and treat an empty argument as no match. Cards are mutable, so the copy
 * constructors and copyFrom duplicate fields rather than share an instance.
 */
package app.cards;

import app.util.StringUtils;

public class Card {
    /**
     * Letters 'a' to 'l' encode columns 1 to 12 in the text form; a column outside that range is
     * written without a letter.
     */
    private static final char[] LETTERS = {'a','b','c','d','e','f','g','h','i','j','k','l'};

    /**
     * These shared instances have public, non-final fields, so clear, copyFrom or a setter called
     * on one changes it for every user.
     */
    public static final Card EMPTY = new Card(0, 0);
    /**
     * Suit 9 is the value isSpecial checks.
     */
    public static final Card SPECIAL_ONE = new Card(9, 1);
    public static final Card SPECIAL_TWO = new Card(9, 2);

    public int     column = 0;
    public int     suit   = 0;
    public int     rank   = 0;
    public boolean rotated = false;

    public Card() {
        reset();
    }

    private void reset() {
        column  = 0;
        suit    = 0;
        rank    = 0;
        rotated = false;
    }

    /**
     * A null definition leaves every field at its initial zero or false value; a malformed one is
     * reset by parse.
     */
    public Card(String def) {
        if (def != null) {
            parse(def);
        }
    }

    public Card(Card key) {
        if (key != null) {
            column  = key.column;
            suit    = key.suit;
            rank    = key.rank;
            rotated = key.rotated;
        }
    }

    /**
     * Copies column, suit and rank, but takes the rotation from rot rather than from key.
     */
    public Card(Card key, boolean rot) {
        if (key != null) {
            column  = key.column;
            suit    = key.suit;
            rank    = key.rank;
            rotated = rot;
        }
    }

    /**
     * Column and rotation are ignored; an empty argument never matches, even when this card is
     * also empty.
     */
    public boolean sameSuitAndRank(Card c) {
        return c != null && !c.isEmpty() && rank == c.rank && suit == c.suit;
    }

    /**
     * Like sameSuitAndRank, but the column must also match; rotation is still ignored.
     */
    public boolean equalsCard(Card c) {
        return c != null && !c.isEmpty() && column == c.column && rank == c.rank && suit == c.suit;
    }

    public void copyFrom(Card c) {
        if (c != null) {
            column  = c.column;
            suit    = c.suit;
            rank    = c.rank;
            rotated = c.rotated;
        }
    }

    public void setColumn(int col) {
        column = col;
    }

    public void clear() {
        column  = 0;
        suit    = 0;
        rank    = 0;
        rotated = false;
    }

    public void setRotated(boolean rot) {
        rotated = rot;
    }

    public Card(int suit, int rank, boolean rot) {
        column  = 0;
        this.suit    = suit;
        this.rank    = rank;
        rotated = rot;
    }

    public Card(int suit, int rank) {
        this(suit, rank, false);
    }

    // Format: optional column letter, optional 'R' for rotated, one suit digit, then the rank.
    public int parse(String s) {
        // At least a suit digit and one rank digit are needed, so anything shorter than two
        // characters is rejected and the card is reset.
        if (StringUtils.isBlank(s) || s.length() < 2) {
            reset();
            return -1;
        }
        try {
            int i = 0;
            char c = s.charAt(i);
            // The column letter must come before the 'R'. For example, "bR312" gives column 2,
            // rotated, suit 3 and rank 12.
            if (c >= LETTERS[0] && c <= LETTERS[LETTERS.length - 1]) {
                column = (c - LETTERS[0]) + 1;
                i++;
            } else {
                column = 0;
            }
            if (s.charAt(i) == 'R') {
                rotated = true;
                i++;
            } else {
                rotated = false;
            }
            // Only one character is read as the suit, so the rest of the string is the rank. A
            // non-digit in either throws, and the catch resets the card and returns -1.
            suit = Integer.parseInt(s.substring(i, i + 1));
            i++;
            rank = Integer.parseInt(s.substring(i));
            return 0;
        } catch (Exception e) {
            reset();
            return -1;
        }
    }

    public boolean isSpecial() {
        return suit == 9;
    }

    public boolean isEmpty() {
        // Either field at 0 makes the card empty, so EMPTY and any card whose parse failed test as
        // empty.
        return suit == 0 || rank == 0;
    }

    @Override
    public String toString() {
        // Every empty card prints as "00", dropping column and rotation.
        if (isEmpty()) return "00";
        String s = (rotated ? "R" : "") + suit + "" + rank;
        // Example: column 3, rotated, suit 2, rank 5 prints as "cR25".
        if (column >= 1 && column <= LETTERS.length) s = LETTERS[column - 1] + s;
        return s;
    }

}
