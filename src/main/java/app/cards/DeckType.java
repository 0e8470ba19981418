/*
 * Maps each deck type to and from numeric ids, storage keys and short codes, and holds the rank
 * rules that the card-matching and stacking checks build on. The static helpers take the type
 * explicitly, and the instance getters delegate to them. The card predicates reject null or empty
 * cards and let special cards match anything. They then compare suits and ranks through
 * previousRank, so 40-card Spanish decks, whose ranks jump from 7 to 10, follow the same logic as
 * the others. Switching on a null type throws NullPointerException.
 */
package app.cards;

public enum DeckType {
  POKER_A,        POKER_B,         POKER_C,         POKER_D,         POKER_E,         POKER_F,
  SPANISH40,      SPANISH40_OLD,   SPANISH48,       SPANISH48_OLD,   SPANISH40_SOL,   SPANISH48_SOL,
  ITALIAN_NAP;

  /**
   * Ids are not in declaration order: 1 is POKER_A, 2 to 5 are the plain and old Spanish types, 6
   * is POKER_B, and so on up to 13 for ITALIAN_NAP. Any other id, 0 included, gives null.
   */
  public static DeckType fromId(int id) {
    switch (id) {
    case 1:
      return POKER_A;
    case 2:
      return SPANISH40;
    case 3:
      return SPANISH40_OLD;
    case 4:
      return SPANISH48;
    case 5:
      return SPANISH48_OLD;
    case 6:
      return POKER_B;
    case 7:
      return SPANISH40_SOL;
    case 8:
      return SPANISH48_SOL;
    case 9:
      return POKER_C;
    case 10:
      return POKER_D;
    case 11:
      return POKER_E;
    case 12:
      return POKER_F;
    case 13:
      return ITALIAN_NAP;
    default:
      return null;
    }
  }

  /**
   * Inverse of fromId, so fromId(toId(t)) returns t for each of the thirteen constants; no
   * declared constant reaches the default 0.
   */
  public static int toId(DeckType type) {
    switch (type) {
    case POKER_A:
      return 1;
    case POKER_B:
      return 6;
    case POKER_C:
      return 9;
    case POKER_D:
      return 10;
    case POKER_E:
      return 11;
    case POKER_F:
      return 12;
    case SPANISH40:
      return 2;
    case SPANISH48:
      return 4;
    case SPANISH40_OLD:
      return 3;
    case SPANISH48_OLD:
      return 5;
    case SPANISH40_SOL:
      return 7;
    case SPANISH48_SOL:
      return 8;
    case ITALIAN_NAP:
      return 13;
    default:
      return 0;
    }
  }

  /**
   * Example: SPANISH48 with variant 2 gives "4#2", while a variant of 0 or less gives the bare id
   * "4".
   */
  public static String toLabel(DeckType type, int variant) {
    if(variant <= 0)
      return "" + toId(type);
    return "" + toId(type) + "#" + variant;
  }

  /**
   * Each key returned here is one that fromKey maps back to the same constant.
   */
  public static String toKey(DeckType type) {
    switch (type) {
    case POKER_A:
      return "deck_poka";
    case POKER_B:
      return "deck_pokb";
    case POKER_C:
      return "deck_pokc";
    case POKER_D:
      return "deck_pokd";
    case POKER_E:
      return "deck_poke";
    case POKER_F:
      return "deck_pokf";
    case SPANISH40:
      return "deck_spa40";
    case SPANISH48:
      return "deck_spa48";
    case SPANISH40_OLD:
      return "deck_spao40";
    case SPANISH48_OLD:
      return "deck_spao48";
    case SPANISH40_SOL:
      return "deck_spas40";
    case SPANISH48_SOL:
      return "deck_spas48";
    case ITALIAN_NAP:
      return "deck_itan";
    default:
      return null;
    }
  }

  /**
   * Tests the keys one by one in this chain; an unknown key gives null, and a null key throws
   * NullPointerException from key.equals.
   */
  public static DeckType fromKey(String key) {
    return key.equals("deck_poka") ? POKER_A :
           key.equals("deck_pokb") ? POKER_B :
           key.equals("deck_pokc") ? POKER_C :
           key.equals("deck_pokd") ? POKER_D :
           key.equals("deck_poke") ? POKER_E :
           key.equals("deck_pokf") ? POKER_F :
           key.equals("deck_spa40") ? SPANISH40 :
           key.equals("deck_spa48") ? SPANISH48 :
           key.equals("deck_spao40") ? SPANISH40_OLD :
           key.equals("deck_spao48") ? SPANISH48_OLD :
           key.equals("deck_spas40") ? SPANISH40_SOL :
           key.equals("deck_spas48") ? SPANISH48_SOL :
           key.equals("deck_itan") ? ITALIAN_NAP :
           null;
  }

  /**
   * Unlike toKey, the code does not tell 40-card and 48-card forms apart: both old types give
   * "spao", both sol types give "spas", and SPANISH40 and SPANISH48 share the default "spa".
   */
  public static String toCode(DeckType type) {
    switch (type) {
    case POKER_A:
      return "poka";
    case POKER_B:
      return "pokb";
    case POKER_C:
      return "pokc";
    case POKER_D:
      return "pokd";
    case POKER_E:
      return "poke";
    case POKER_F:
      return "pokf";
    case SPANISH40_OLD:
    case SPANISH48_OLD:
      return "spao";
    case SPANISH40_SOL:
    case SPANISH48_SOL:
      return "spas";
    case ITALIAN_NAP:
      return "itan";
    default:
      return "spa";
    }
  }

  /**
   * True for every type except the three 40-card Spanish ones.
   */
  public static boolean hasNoSpanish40Layout(DeckType type) {
    switch (type) {
    case SPANISH40:
    case SPANISH40_OLD:
    case SPANISH40_SOL:
      return false;
    default:
      return true;
    }
  }

  /**
   * Used by the wrap rules to let an ace sit next to the king: 13 for the six poker types, 12 for
   * the Spanish and Italian ones.
   */
  public static int kingRank(DeckType type) {
    switch (type) {
    case POKER_A:
    case POKER_B:
    case POKER_C:
    case POKER_D:
    case POKER_E:
    case POKER_F:
      return 13;
    case SPANISH40:
    case SPANISH48:
    case SPANISH40_OLD:
    case SPANISH48_OLD:
    case SPANISH40_SOL:
    case SPANISH48_SOL:
    case ITALIAN_NAP:
      return 12;
    default:
      return 0;
    }
  }

  /**
   * For 40-card Spanish decks this is the number of ranks in a suit, 10, although their ranks run
   * 1 to 7 and then 10 to 12. getDeckSize multiplies it by four suits.
   */
  public static int maxRank(DeckType type) {
    switch (type) {
    case POKER_A:
    case POKER_B:
    case POKER_C:
    case POKER_D:
    case POKER_E:
    case POKER_F:
      return 13;
    case SPANISH40:
      return 10;
    case SPANISH48:
      return 12;
    case SPANISH40_OLD:
      return 10;
    case SPANISH48_OLD:
      return 12;
    case SPANISH40_SOL:
      return 10;
    case SPANISH48_SOL:
      return 12;
    case ITALIAN_NAP:
      return 12;
    default:
      return 0;
    }
  }

  public static boolean isPoker(DeckType type) {
    return type == POKER_A || type == POKER_B || type == POKER_C || type == POKER_D || type == POKER_E || type == POKER_F;
  }

  /**
   * Poker decks show ranks 1, 11, 12 and 13 as A, J, Q and K; other decks show the number. Rank 13
   * in a non-poker deck, or any rank outside 1 to 13, gives an empty string.
   */
  public static String rankLabel(DeckType type, int rank) {
    switch (rank) {
    case 1:
      if(isPoker(type))
        return "A";
      return "1";
    case 2:
      return "2";
    case 3:
      return "3";
    case 4:
      return "4";
    case 5:
      return "5";
    case 6:
      return "6";
    case 7:
      return "7";
    case 8:
      return "8";
    case 9:
      return "9";
    case 10:
      if(isPoker(type))
        return "10";
      return "10";
    case 11:
      if(isPoker(type))
        return "J";
      return "11";
    case 12:
      if(isPoker(type))
        return "Q";
      return "12";
    case 13:
      if(isPoker(type))
        return "K";
      return "";
    default:
      return "";
    }
  }

  /**
   * Turns a rank into a zero-based position within one suit. In 40-card Spanish decks ranks 10 to
   * 12 follow 7 directly, so 10 maps to 7 and 12 to 9. Elsewhere rank r maps to r - 1, e.g. poker
   * king 13 to 12.
   */
  public static int toIndex(DeckType type, int rank) {
    if(type == DeckType.SPANISH40 || type == DeckType.SPANISH40_OLD || type == DeckType.SPANISH40_SOL) {
      if(rank >= 8)
        return rank - 3;
      return rank - 1;
    } else
      return rank - 1;
  }

  // Rank directly below the given one; in 40-card Spanish decks 7 comes below 10
  private static int previousRank(DeckType type, int rank) {
    // Rank 1 gives 0 as a marker that nothing lies below an ace.
    if(rank == 1)
      return 0;
    if(rank == 10 && (type == SPANISH40 || type == SPANISH40_OLD || type == SPANISH40_SOL))
      return 7;
    return rank - 1;
  }

  public String getKey() {
    return toKey(this);
  }

  public String getLabel(int variant) {
    return toLabel(this, variant);
  }

  public boolean hasNoSpanish40Layout() {
    return hasNoSpanish40Layout(this);
  }

  public int getKingRank() {
    return kingRank(this);
  }

  public int getMaxRank() {
    return maxRank(this);
  }

  public String getRankLabel(int rank) {
    return rankLabel(this, rank);
  }

  public int getIndex(int rank) {
    return toIndex(this, rank);
  }

  /**
   * Examples: 13 * 4 = 52 for poker, 10 * 4 = 40 or 12 * 4 = 48 for Spanish, and 48 for
   * ITALIAN_NAP.
   */
  public int getDeckSize() {
    return maxRank(this) * 4;
  }

  /**
   * Compares each card only with its neighbour. A null array gives false, and zero or one card
   * gives true. A null or empty card in any pair makes isSameRank fail, so the result is false.
   */
  public boolean allSameRank(Card[] candidates) {
    if(candidates == null)
      return false;
    if(candidates.length <= 1)
      return true;
    for(int i = 0; i < candidates.length - 1; i++) {
      Card candidate = candidates[i];
      if(!isSameRank(candidate, candidates[i + 1]))
        return false;
    }
    return true;
  }

  /**
   * Same neighbour-by-neighbour scheme as allSameRank, using isSameSuit.
   */
  public boolean allSameSuit(Card[] candidates) {
    if(candidates == null)
      return false;
    if(candidates.length <= 1)
      return true;
    for(int i = 0; i < candidates.length - 1; i++) {
      Card candidate = candidates[i];
      if(!isSameSuit(candidate, candidates[i + 1]))
        return false;
    }
    return true;
  }

  /**
   * Either card may be the lower one. A special card matches anything. With wrap set, an ace
   * also touches this deck's king.
   */
  public boolean isAdjacent(Card card, Card previous, boolean wrap) {
    if(card == null || previous == null || card.isEmpty() || previous.isEmpty())
      return false;

    if(card.isSpecial() || previous.isSpecial())
      return true;

    // Checks both directions, card one rank below previous or previous one below card; in
    // SPANISH40 a 7 and a 10 count as adjacent.
    if(card.rank == previousRank(this, previous.rank))
      return true;

    if(previous.rank == previousRank(this, card.rank))
      return true;

    // Ace-to-king only counts when wrap is set, e.g. 1 and 13 in poker, or 1 and 12 in Spanish
    // decks.
    if(wrap) {
      if(card.rank == 1 && previous.rank == getKingRank())
        return true;

      if(previous.rank == 1 && card.rank == getKingRank())
        return true;
    }

    return false;
  }

  /**
   * True when card is exactly one rank below previous; suits are not compared.
   */
  public boolean isPrecedingRank(Card card, Card previous) {
    if(previous == null || card == null || previous.isEmpty() || card.isEmpty())
      return false;

    if(previous.isSpecial() || card.isSpecial())
      return true;

    // An ace has no lower rank, so nothing may follow it here; the wrap variants handle
    // king-on-ace instead.
    if(previous.rank <= 1)
      return false;

    if(card.rank == previousRank(this, previous.rank))
      return true;

    return false;
  }

  /**
   * Like isPrecedingRank, but both cards must share a suit; a special card also skips the suit
   * test.
   */
  public boolean canStackSuited(Card card, Card previous) {
    if(card == null || previous == null || card.isEmpty() || previous.isEmpty())
      return false;

    if(card.isSpecial() || previous.isSpecial())
      return true;

    int suit = previous.suit;
    if(suit != card.suit)
      return false;

    if(previous.rank <= 1)
      return false;

    if(card.rank == previousRank(this, previous.rank))
      return true;

    return false;
  }

  /**
   * Needs opposite colours and card exactly one rank below previous.
   */
  public boolean canStackAlternate(Card card, Card previous) {
    if(card == null || previous == null || card.isEmpty() || previous.isEmpty())
      return false;

    if(card.isSpecial() || previous.isSpecial())
      return true;

    if(isPokerDeck()) {
      // suits 1 and 3 form one colour, suits 2 and 4 the other
      int suit1 = card.suit;
      int suit2 = previous.suit;
      if(((suit1 == 1 || suit1 == 3) && (suit2 == 1 || suit2 == 3)) || ((suit1 == 2 || suit1 == 4) && (suit2 == 2 || suit2 == 4)))
        return false;
    } else {
      // Non-poker decks have no colour pairing, so any two different suits count as alternating.
      if(card.suit == previous.suit)
        return false;
    }

    if(previous.rank <= 1)
      return false;

    if(card.rank == previousRank(this, previous.rank))
      return true;

    return false;
  }

  /**
   * Same colour rule as canStackAlternate, but a king may also go on an ace. That test comes
   * before previousRank, which gives 0 for an ace.
   */
  public boolean canStackAlternateWrap(Card card, Card previous) {
    if(card == null || previous == null || card.isEmpty() || previous.isEmpty())
      return false;

    if(card.isSpecial() || previous.isSpecial())
      return true;

    if(isPokerDeck()) {
      // suits 1 and 3 form one colour, suits 2 and 4 the other
      int suit1 = card.suit;
      int suit2 = previous.suit;
      if(((suit1 == 1 || suit1 == 3) && (suit2 == 1 || suit2 == 3)) || ((suit1 == 2 || suit1 == 4) && (suit2 == 2 || suit2 == 4)))
        return false;
    } else {
      if(card.suit == previous.suit)
        return false;
    }

    if(previous.rank == 1 && card.rank == getKingRank())
      return true;

    if(card.rank == previousRank(this, previous.rank))
      return true;

    return false;
  }

  /**
   * Cards must share a suit; otherwise this works like canStackAlternateWrap, so a king may follow
   * an ace.
   */
  public boolean canStackSameSuitWrap(Card card, Card previous) {
    if(card == null || previous == null || card.isEmpty() || previous.isEmpty())
      return false;

    if(card.isSpecial() || previous.isSpecial())
      return true;

    int suit = previous.suit;
    if(suit != card.suit)
      return false;

    if(previous.rank == 1 && card.rank == getKingRank())
      return true;

    if(card.rank == previousRank(this, previous.rank))
      return true;

    return false;
  }

  /**
   * Suit is ignored: card either precedes previous by one rank or is the king placed on an ace.
   * Special cards already pass inside isPrecedingRank.
   */
  public boolean canStackWrap(Card card, Card previous) {
    if(card == null || previous == null || card.isEmpty() || previous.isEmpty())
      return false;

    if(isPrecedingRank(card, previous))
      return true;

    if(card.rank == getKingRank() && previous.rank == 1)
      return true;

    return false;
  }

  public boolean isSameRank(Card card1, Card card2) {
    if(card1 == null || card2 == null || card1.isEmpty() || card2.isEmpty())
      return false;

    if(card1.isSpecial() || card2.isSpecial())
      return true;

    if(card1.rank == card2.rank)
      return true;

    return false;
  }

  public boolean isSameSuit(Card card1, Card card2) {
    if(card1 == null || card2 == null || card1.isEmpty() || card2.isEmpty())
      return false;

    if(card1.isSpecial() || card2.isSpecial())
      return true;

    if(card1.suit == card2.suit)
      return true;

    return false;
  }

  /**
   * A special card satisfies both tests, so it always matches.
   */
  public boolean isSameRankOrSuit(Card card1, Card card2) {
    return isSameRank(card1, card2) || isSameSuit(card1, card2);
  }

  public boolean isPokerDeck() {
    return isPoker(this);
  }

  /**
   * Checks whether the cards can form a sequence of distinct ranks in any order, with special
   * cards filling gaps.
   */
  public boolean isRun(Card[] candidates) {
    if(candidates == null)
      return false;

    if(candidates.length <= 1)
      return true;

    int lowestRank = -1;
    int highestRank = -1;

    for(int i = 0; i < candidates.length; i++) {
      Card candidate = candidates[i];
      // A null or empty card anywhere makes the whole set fail.
      if(candidate == null || candidate.isEmpty())
        return false;
      if(candidate.isSpecial())
        continue;

      // Counts the non-special cards sharing this rank; a repeated rank rules out a run.
      int rep = 0;
      for(int j = 0; j < candidates.length; j++) {
        Card card = candidates[j];
        if(card == null || card.isEmpty() || card.isSpecial())
          continue;
        if(card.rank == candidate.rank)
          rep++;
      }
      if(rep > 1)
        return false;

      // Positions come from getIndex, so 7 and 10 in a 40-card Spanish deck are neighbours at
      // indices 6 and 7.
      int index = getIndex(candidate.rank);
      if(lowestRank == -1 || index < lowestRank)
        lowestRank = index;
      if(highestRank == -1 || index > highestRank)
        highestRank = index;
    }

    // A single distinct non-special rank passes, and so do only special cards, since both bounds
    // then stay -1.
    if(highestRank == lowestRank)
      return true;

    // The index span must equal the card count with specials included. For example 3, special, 5
    // gives indices 2 and 4, a span of 3, which equals the length 3.
    int spread = highestRank - lowestRank + 1;
    if(spread != candidates.length)
      return false;

    return true;
  }
}
