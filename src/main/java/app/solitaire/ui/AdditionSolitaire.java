/*
 * Runs an addition solitaire on a nine-slot tableau dealt from the deck, where a move matches two
 * cards whose ranks sum to 8 or three cards of one suit all ranked 8 or higher, and each used slot
 * is refilled from the end of the deck. applyMove sends each recorded move to doMove or, when
 * undoing, to undoMove, which puts the refill cards back and restores the recorded ones. toString
 * writes the game as a checksummed, pipe-separated string that parseState reads back. Each move is
 * stored as six comma-separated fields by AdditionMove.
 */
package app.solitaire.ui;

import java.util.ArrayList;
import java.util.Random;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

public class AdditionSolitaire extends GameSession {
  /**
   * Added to the score once, when a move leaves both the tableau and the deck empty.
   */
  private final int winBonus = 10;
  public CardList tableau;

  public AdditionSolitaire() {

  }

  /**
   * Collects the indices of non-empty slots, then tries every pair and every triple of them
   * through isMatch, stopping at the first match; the pair for a given a and b is tried before any
   * triple that extends it.
   */
  private boolean hasValidMove() {
    // Looks for any pair or triple of non-empty tableau slots that match
    boolean found = false;
    int n = 0;
    int arr[] = new int[40];
    for (int i = 0; i < tableau.size(); i++) {
      if (!tableau.get(i).isEmpty()) {
        arr[n++] = i;
      }
    }

    if (n > 0) {
      for (int a = 0; a < n && !found; a++) {
        for (int b = a + 1; b < n && !found; b++) {
          if (isMatch(arr[a], arr[b], -1)) {
            found = true;
            break;
          }

          for (int c = b + 1; c < n && !found; c++) {
            if (isMatch(arr[a], arr[b], arr[c])) {
              found = true;
              break;
            }
          }
        }
      }
    }

    return found;
  }

  @Override
  protected void applyMove(Move move, boolean undo) {
    if (undo) {
      undoMove(move);
    } else {
      doMove(move);
    }
  }

  /**
   * Draws from the end of the deck to refill each used slot, in first, second, third order,
   * scoring +1 per slot. It then ends the game as a win (+winBonus) or as a loss when no match
   * remains.
   */
  private void doMove(Move move) {
    // Slots are filled in first, second, third order, each taking the card then at the deck's end;
    // a null draw empties the slot instead.
    AdditionMove a = (AdditionMove) move;
    // Refill each used slot with the last card of the deck
    Card leftCard = null;

    if (a.firstPile >= 0) {
      leftCard = deck.removeLast();
      if (leftCard != null) {
        tableau.get(a.firstPile).copyFrom(new Card(leftCard, false));
      } else {
        tableau.get(a.firstPile).clear();
      }

      addScore(1);
    }

    if (a.secondPile >= 0) {
      leftCard = deck.removeLast();
      if (leftCard != null) {
        tableau.get(a.secondPile).copyFrom(new Card(leftCard, false));
      } else {
        tableau.get(a.secondPile).clear();
      }

      addScore(1);
    }

    if (a.thirdPile >= 0) {
      leftCard = deck.removeLast();
      if (leftCard != null) {
        tableau.get(a.thirdPile).copyFrom(new Card(leftCard, false));
      } else {
        tableau.get(a.thirdPile).clear();
      }

      addScore(1);
    }

    // The win is checked first; the isFinished guard then skips the loss check if the session now
    // reports itself finished.
    if (isWon()) {
      addScore(winBonus);
      end(true);
    }

    if (!isFinished()) {
      if (!hasValidMove()) {
        end(false);
      }
    }
  }

  /**
   * Slots are restored in third, second, first order, so each refill card goes back onto the
   * deck's end in reverse draw order. For example, if doMove drew L1, then L2, then L3 from a deck
   * ending L3, L2, L1, this puts back L3, then L2, then L1, and the deck again ends L3, L2, L1.
   */
  private void undoMove(Move move) {
    AdditionMove a = (AdditionMove) move;
    Card leftCard = null;

    // A slot is only restored, and its point taken back, when the move recorded a card for it; an
    // empty slot puts nothing back on the deck.
    if (a.thirdPile >= 0 && a.thirdCard != null) {
      addScore(-1);
      leftCard = tableau.get(a.thirdPile);
      if (leftCard != null && !leftCard.isEmpty()) {
        deck.add(new Card(leftCard, true));
      }
      tableau.get(a.thirdPile).copyFrom(a.thirdCard);
    }

    if (a.secondPile >= 0 && a.secondCard != null) {
      addScore(-1);
      leftCard = tableau.get(a.secondPile);
      if (leftCard != null && !leftCard.isEmpty()) {
        deck.add(new Card(leftCard, true));
      }

      tableau.get(a.secondPile).copyFrom(a.secondCard);
    }

    if (a.firstPile >= 0 && a.firstCard != null) {
      addScore(-1);
      leftCard = tableau.get(a.firstPile);
      if (leftCard != null && !leftCard.isEmpty()) {
        deck.add(new Card(leftCard, true));
      }

      tableau.get(a.firstPile).copyFrom(a.firstCard);
    }
  }

  private int getDealCount() {
    return 9;
  }

  private boolean isWon() {
    return tableau.allEmpty() && deck.size() == 0;
  }

  @Override
  public int getGameId() {
    return 8;
  }

  @Override
  public int parseState(String state) {
    // Every call starts from a reset session, so a blank state returns 0 with no tableau, and any
    // failure leaves nothing half-loaded.
    reset();

    if (StringUtils.isBlank(state)) {
      return 0;
    }

    String t = StringUtils.stripChecksum(state);
    // Return codes are 0 for success or blank input, -1 for a bad checksum, -2 when the split
    // fails, -3 for a wrong version tag, and -99 when any field fails to parse.
    if (t == null) {
      // Incorrect checksum
      return -1;
    }

    // version|deckType|state|elapsedSeconds|actionCount|score|deck (list)|tableau (list)|moves
    String data[] = StringUtils.splitPadded(t, '|', 9);
    if (data == null) {
      return -2; // Invalid data
    }

    deck = new CardList();
    tableau = new CardList();

    moves = new ArrayList<>();
    moveIndex = 0;

    try {
      if (!data[0].equals("SolAdd8.1")) {
        return -3; // Wrong state serialisation
      }

      deckType = parseDeckType(data[1]);
      this.state = Integer.parseInt(data[2]);
      elapsedSeconds = Float.parseFloat(data[3]);
      actionCount = Integer.parseInt(data[4]);
      score = Integer.parseInt(data[5]);
      deck.parseList(data[6]);
      tableau.parseList(data[7]);

      String movesText = data[8];
      if (!StringUtils.isBlank(movesText)) {
        loadMoves(movesText);
      }
    } catch (Exception e) {
      // A parse error partway through would leave some fields set, so the session is reset again
      // before returning.
      reset();
      return -99;
    }

    return 0;
  }

  /**
   * Slots form rows of three: for example, slot 7 is in row 2, column 1.
   */
  public int columnOf(int slotIndex) {
    return slotIndex % 3;
  }

  public int rowOf(int slotIndex) {
    return slotIndex / 3;
  }

  /**
   * A negative index marks an unused position, and the number of used positions picks the rule.
   * Three cards need rank 8 or higher and one shared suit. Two cards need a total of 8, a sum that
   * also takes in the rank of Card.EMPTY standing for the unused position. Any other count never
   * matches.
   */
  public boolean isMatch(int s1, int s2, int s3) {
    Card one = (s1 < 0) ? Card.EMPTY : tableau.get(s1);
    Card two = (s2 < 0) ? Card.EMPTY : tableau.get(s2);
    Card three = (s3 < 0) ? Card.EMPTY : tableau.get(s3);

    int len = 0;
    if (s1 >= 0) {
      len++;
    }
    if (s2 >= 0) {
      len++;
    }
    if (s3 >= 0) {
      len++;
    }

    if (len == 3) {
      if (one.rank >= 8 && two.rank >= 8 && three.rank >= 8 &&
          (one.suit == two.suit && two.suit == three.suit)) {
        return true;
      }
    } else if (len == 2) {
      if (one.rank + two.rank + three.rank == 8) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void reset() {
    super.reset();
    tableau = null;
  }

  @Override
  public void startGame(Settings settings, Random rnd) {
    super.startGame(settings, rnd);

    // The pack size comes from the deck type's highest rank: a top rank of 12 gives 48 cards, so
    // ranks 8 and 9 are removed, and 13 gives 52, which also loses the 10s.
    int cards    = deckType.getMaxRank() * 4;

    // Build pack
    if (cards == 48) {
      deck.removeByRank(8);
      deck.removeByRank(9);
    } else if (cards == 52) {
      deck.removeByRank(8);
      deck.removeByRank(9);
      deck.removeByRank(10);
    }

    tableau = new CardList();
    // Deals the nine slots from the end of the deck with the rotated flag cleared.
    for (int i = 0; i < getDealCount(); i++) {
      Card card = deck.removeLast();
      card.setRotated(false);
      tableau.add(card);
    }

    setReady();
    // With no possible match the deal is dropped and startGame calls itself again until a deal has
    // at least one move.
    if (!hasValidMove()) {
      startGame(settings, rnd);
    }
  }

  @Override
  public String toString() {
    // With no tableau, as after reset or a blank parse, there is nothing to save.
    if (tableau == null) {
      return "";
    }
    // The field order matches the layout that parseState expects, and a trailing separator follows
    // the moves.
    String data = "SolAdd8.1|" +
                  deckType.getLabel(winningDealId) + "|" +
                  state + "|" +
                  elapsedSeconds + "|" +
                  actionCount + "|" +
                  score + "|" +
                  deck.toString() + "|" +
                  tableau + "|" +
                  serializeMoves() + "|";

    return StringUtils.withChecksum(data);
  }

  @Override protected Move decodeMove(String raw) {
    return new AdditionMove(raw);
  }

  public static class AdditionMove extends Move {
    /**
     * A pile index of -1 means the slot is unused, and a null card means nothing was recorded for
     * that slot.
     */
    int firstPile;
    int secondPile;
    int thirdPile;
    Card firstCard;
    Card secondCard;
    Card thirdCard;

    public AdditionMove(String raw) {
      parse(raw);
    }

    public AdditionMove(int firstPile, Card firstCard, int secondPile, Card secondCard, int thirdPile, Card thirdCard) {
      this.clear();
      this.firstPile = firstPile;
      this.secondPile = secondPile;
      this.thirdPile = thirdPile;
      this.firstCard = firstCard;
      this.secondCard = secondCard;
      this.thirdCard = thirdCard;
    }

    void clear() {
      firstPile = -1;
      secondPile = -1;
      thirdPile = -1;
      firstCard = null;
      secondCard = null;
      thirdCard = null;
    }

    /**
     * Reads pile indices and then card strings from six comma-separated fields, with blank card
     * fields left null. It returns 0 on success, or -1 with the move cleared when the split fails
     * or any field does not parse.
     */
    public int parse(String raw) {
      clear();
      String s[] = StringUtils.splitPadded(raw, ',', 6);
      if (s == null || s.length != 6) {
        return -1;
      }

      try {
        this.firstPile = Integer.parseInt(s[0]);
        this.secondPile = Integer.parseInt(s[1]);
        this.thirdPile = Integer.parseInt(s[2]);

        if (!StringUtils.isBlank(s[3])) {
          firstCard = new Card(s[3]);
        }

        if (!StringUtils.isBlank(s[4])) {
          secondCard = new Card(s[4]);
        }

        if (!StringUtils.isBlank(s[5])) {
          thirdCard = new Card(s[5]);
        }
      } catch (Exception e) {
        clear();
        return -1;
      }

      return 0;
    }

    @Override public String toString() {
      // Writes the six fields in the order parse reads them, with empty text for null cards. For
      // example, a pair in slots 0 and 4 starts "0,4,-1," followed by two card strings and an
      // empty third field.
      return firstPile + "," +
             secondPile + "," +
             thirdPile + "," +
             (firstCard != null ? firstCard.toString() : "") + "," +
             (secondCard != null ? secondCard.toString() : "") + "," +
             (thirdCard != null ? thirdCard.toString() : "");
    }
  }

}
