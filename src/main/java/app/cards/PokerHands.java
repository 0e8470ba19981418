/*
 * Ranks a five-card hand from 0 (high card) to 9 (royal flush), or gives -1 for a null,
 * wrong-sized or incomplete hand. evaluate builds a HandAnalysis, whose constructor first groups
 * repeated ranks and then derives the straight and flush flags. evaluate then tests categories
 * from strongest to weakest and returns the first match, so a full house is never reported as
 * three of a kind.
 */
package app.cards;

import java.util.ArrayList;

public class PokerHands {
  private static class HandAnalysis {
    private static class RankGroup {
      int rank;
      int count;

      RankGroup(int rank) {
        this.rank = rank;
        this.count = 1;
      }
    }

    final Card[] cards;
    /**
     * Holds only ranks shared by two or more cards; groupRanks fills it, and the straight and
     * group tests read it.
     */
    private ArrayList<RankGroup> groups;
    boolean straight;
    boolean flush;

    public HandAnalysis(Card[] cards) {
      this.cards = cards;
      analyze();
    }

    /**
     * Reads cards[0], so the array must not be empty; evaluate guarantees five cards.
     */
    boolean allSameSuit() {
      int suit = cards[0].suit;
      for(Card card : cards) {
        if(card.suit != suit)
          return false;
      }
      return true;
    }

    /**
     * Any repeated rank rules out a straight, so the checks below see five distinct ranks.
     */
    boolean checkStraight() {
      if(groups.size() > 0)
        return false;

      boolean aceHigh = false;
      // An ace counts either high, with 10, 11, 12, 13, or low, with 2 to 5.
      if(hasRank(1)) {
        // if there is an ace, check for both straight styles
        aceHigh = hasRank(13) && hasRank(12) && hasRank(11) && hasRank(10);
        if(aceHigh)
          return true;
        boolean aceLow = hasRank(2) && hasRank(3) && hasRank(4) && hasRank(5);
        return aceLow;
      }

      // find max rank and check for the four ranks below it
      int highest = highestRank();
      // With five distinct ranks, finding the four ranks below the highest means all five are
      // consecutive; e.g. a top of 9 needs 8, 7, 6 and 5.
      return hasRank(highest - 1) && hasRank(highest - 2) && hasRank(highest - 3) && hasRank(highest - 4);
    }

    void groupRanks() {
      groups = new ArrayList<>();
      for(Card card : cards) {
        int rank = card.rank;
        boolean exists = false;
        for(int j = 0; j < groups.size(); j++) {
          if(groups.get(j).rank == rank) {
            groups.get(j).count++;
            exists = true;
            break;
          }
        }
        if(!exists)
          groups.add(new RankGroup(rank));
      }

      // only keep groups of size 2 or more
      for(int i = groups.size() - 1; i >= 0; i--) {
        if(groups.get(i).count <= 1)
          groups.remove(i);
      }
    }

    boolean hasRank(int rank) {
      // Ranks outside 1 to 13 never count as present, so highest - 4 cannot match when the top
      // card is low.
      if(rank <= 0 || rank >= 14)
        return false;

      for(Card card : cards) {
        if(card.rank == rank)
          return true;
      }
      return false;
    }

    boolean hasGroupOfSize(int size) {
      for(RankGroup group : groups) {
        if(group.count >= size)
          return true;
      }
      return false;
    }

    /**
     * Requires exactly two groups; with five cards, 3+2 is a full house and 2+2 is two pair.
     */
    boolean hasGroupSizes(int size1, int size2) {
      if(groups.size() != 2)
        return false;

      int group1 = groups.get(0).count;
      int group2 = groups.get(1).count;
      return (group1 >= size1 && group2 >= size2) || (group1 >= size2 && group2 >= size1);
    }

    int highestRank() {
      int highest = 0;
      for(Card card : cards) {
        highest = Math.max(highest, card.rank);
      }
      return highest;
    }

    // Main analysis method that applies all rules
    public void analyze() {
      // Grouping must run first, because checkStraight reads groups.
      groupRanks();
      this.straight = checkStraight();
      this.flush = allSameSuit();
    }
  }

  public PokerHands() {
  }

  /**
   * Every card must be non-null and non-empty, otherwise the result is -1.
   */
  public static int evaluate(Card[] cards) {
    if(cards == null || cards.length != 5)
      return -1;

    for(int i = 0; i < cards.length; i++) {
      if(cards[i] == null || cards[i].isEmpty())
        return -1;
    }

    // The order below matters: four of a kind comes before full house, and full house comes before
    // two pair, which a 3+2 split would also satisfy. A straight flush with both an ace and a king
    // can only be ace-high.
    HandAnalysis analysis = new HandAnalysis(cards);

    // 9 - ROYAL FLUSH
    if(analysis.straight && analysis.flush && analysis.hasRank(1) && analysis.hasRank(13))
      return 9;

    // 8 - STRAIGHT FLUSH
    if(analysis.straight && analysis.flush)
      return 8;

    // 7 - FOUR OF A KIND
    if(analysis.hasGroupOfSize(4))
      return 7;

    // 6 - FULL HOUSE
    if(analysis.hasGroupSizes(3, 2))
      return 6;

    // 5 - FLUSH
    if(analysis.flush)
      return 5;

    // 4 - STRAIGHT
    if(analysis.straight)
      return 4;

    // 3 - THREE OF A KIND
    if(analysis.hasGroupOfSize(3))
      return 3;

    // 2 - TWO PAIR
    if(analysis.hasGroupSizes(2, 2))
      return 2;

    // 1 - ONE PAIR
    if(analysis.hasGroupOfSize(2))
      return 1;

    // 0 - HIGH CARD
    return 0;
  }

}
