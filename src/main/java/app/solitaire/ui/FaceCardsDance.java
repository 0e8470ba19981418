/*
 * Runs a solitaire game in which each card drawn from a trimmed deck goes into one of sixteen
 * slots, where the three highest ranks each own a group of four slots and low cards whose ranks
 * sum to eight are cleared in pairs. Moves reach applyMove as CardMove objects and go to applyPlay
 * or undoMove, which change the shared mode, slots, drawnCard, deck and score together. toString
 * and parseState write and read the whole state as one checksummed, pipe-separated line. startGame
 * or parseState must run before the query methods, since reset leaves slots null.
 */
package app.solitaire.ui;

import java.util.ArrayList;
import java.util.Random;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckUtils;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

public class FaceCardsDance extends GameSession
{
  // CONSTANTS
  private final int slotLimit;
  
  // FIELDS
  public int mode;
  /**
   * Sixteen slots: 0-3 take the king rank, 4-7 the rank below it, 8-11 the rank below that, and
   * 12-15 stay free for low cards, which may also sit in any empty slot.
   */
  public Card[] slots;
  /**
   * The card waiting to be placed, or null when nothing is drawn.
   */
  public Card drawnCard;
  
  // CONSTRUCTOR
  public FaceCardsDance()
  {
    this.slotLimit = 10;
  } // end FaceCardsDance()
  
  /**
   * A placement in mode 1 draws the next card right away and switches to pairing only once the
   * deck is empty or no slot is free. A removal in mode 2 switches back to placing and draws once
   * no pair is left. For example, filling the last empty slot while cards remain sets mode 2; if
   * no two low cards then sum to eight, the final check ends the game as a loss.
   */
  private void applyPlay(Move move)
  {
    CardMove cardMove = (CardMove) move;
    if (mode == 1)
    {
      if (cardMove.card1 != null && cardMove.index1 >= 0 && cardMove.index1 < slots.length)
      {
        slots[cardMove.index1] = new Card(cardMove.card1);
        addScore(1);
        drawnCard = null;
        if (deck.size() > 0 && hasEmptySlot())
        {
          drawnCard = deck.takeLast(false);
          if (!canPlaceCard(drawnCard))
          {
            // The freshly drawn card has no legal empty slot, so the game is lost at once.
            end(false);
          } // end if
        } // end if
        else
        {
          mode = 2;
        } // end else
      } // end if
    } // end if
    else
    {
      if (cardMove.card1 != null && cardMove.index1 >= 0 && cardMove.index1 < slots.length && cardMove.card2 != null && cardMove.index2 >= 0 && cardMove.index2 < slots.length)
      {
        addScore(1);
        slots[cardMove.index1] = null;
        slots[cardMove.index2] = null;
        if (!hasPairToRemove())
        {
          mode = 1;
          if (deck.size() > 0 && hasEmptySlot())
          {
            drawnCard = deck.takeLast(false);
            if (!canPlaceCard(drawnCard))
            {
              end(false);
            } // end if
          } // end if
        } // end if
      } // end if
    } // end else
    
    // A win needs the deck and drawn card used up, which isComplete checks, and is worth ten
    // points beyond the per-move point.
    if (!isFinished() && isComplete())
    {
      addScore(10);
      end(true);
    } // end if
    
    // The isFinished check keeps end from being called a second time after the loss or win above.
    // Placing with nothing drawn means the deck ran out with low cards left unpaired.
    if (!isFinished() && ((mode == 1 && (drawnCard == null || !hasEmptySlot())) || (mode == 2 && !hasPairToRemove())))
      end(false);
  } // end applyPlay(move)
  
  /**
   * Reverses applyPlay for the last move, so moves must be undone newest first. Any card drawn
   * after the move goes back to the deck before the move's own card becomes the drawn card again,
   * or before the removed pair returns to its slots. The mode is set from the move type rather
   * than restored from stored state.
   */
  private void undoMove(Move move)
  {
    CardMove cardMove = (CardMove) move;
    if (cardMove.type == 1)
    {
      if (cardMove.card1 != null && cardMove.index1 >= 0)
      {
        if (drawnCard != null)
          deck.add(new Card(drawnCard, true));
        
        drawnCard = new Card(cardMove.card1);
        slots[cardMove.index1] = null;
        addScore(-1);
      } // end if
      
      mode = 1;
    } // end if
    else
    {
      if (cardMove.card1 != null && cardMove.index1 >= 0 && cardMove.index1 < slots.length && cardMove.card2 != null && cardMove.index2 >= 0 && cardMove.index2 < slots.length)
      {
        if (drawnCard != null)
          deck.add(new Card(drawnCard, true));
        
        drawnCard = null;
        slots[cardMove.index1] = new Card(cardMove.card1);
        slots[cardMove.index2] = new Card(cardMove.card2);
        addScore(-1);
      } // end if
      mode = 2;
    } // end else
  } // end undoMove(move)
  
  /**
   * Collects the ranks of up to sixteen slotted cards of rank seven or less, then tests every
   * later rank against each earlier one for a sum of eight; for example, ranks 3 and 5 qualify,
   * and so do two 4s.
   */
  private boolean hasPairToRemove()
  {
    int[] array = new int[16];
    int n = 0;
    
    for (int i = 0; i < slots.length; i++)
    {
      if (slots[i] != null && slots[i].rank <= 7)
      {
        array[n] = slots[i].rank;
        n++;
      } // end if
    } // end for i
    
    boolean flag = false;
    
    if (n > 0)
    {
      int i = 0;
      while(i < n)
      {
        // Stops the outer loop as soon as the inner loop has found a pair.
        if (flag)
          break;
        int c = array[i];
        i++;
        for (int j = i; j < n; j++)
          if (array[j] + c == 8)
          {
            flag = true;
            break;
          } // end if
      } // end while
    } // end if
    
    return flag;
  } // end hasPairToRemove()
  
  /**
   * A null slots array, as after reset, counts as having no empty slot.
   */
  private boolean hasEmptySlot()
  {
    if (slots == null)
      return false;
    
    boolean flag = false;
    for (int i = 0; i < slots.length; i++)
    {
      if (slots[i] == null)
      {
        flag = true;
        break;
      } // end if
    } // end for i
    
    return flag;
  } // end hasEmptySlot()
  
  /**
   * Ranks below ten can go in any empty slot. A higher rank must match one of the top three ranks
   * and needs a gap in its own group, whose first index j is 0, 4 or 8; with a king rank of 13, a
   * 12 is checked against slots 4-7.
   */
  private boolean canPlaceCard(Card card)
  {
    if (!hasEmptySlot())
      return false;
    if (card.rank >= 10)
    {
      int top = deckType.getKingRank();
      int j;
      if (card.rank == top)
        j = 0;
      else if (card.rank == top - 1)
        j = 4;
      else if (card.rank == top - 2)
        j = 8;
      else
        return false;
      
      boolean flag = false;
      for (int i = 0; i < 4; i++)
      {
        if (slots[j + i] == null)
        {
          flag = true;
          break;
        } // end if
      } // end for i
      
      return flag;
    } // end if
    else
      return true;
  } // end canPlaceCard(card)
  
  @Override
  protected void applyMove(Move move, boolean undo)
  {
    if (undo)
      undoMove(move);
    else
      applyPlay(move);
  } // end applyMove(move, undo)
  
  @Override
  public int parseState(String stateText)
  {
    // Clears old state first, so every failure below returns with the game reset. The codes are 0
    // for success or blank input, -1 for a bad checksum, -2 for too few fields, -3 for a wrong tag
    // and -99 for any parse error.
    reset();
    
    if (StringUtils.isBlank(stateText))
      return 0;
    
    String checked = StringUtils.stripChecksum(stateText);
    if (checked == null)
      return -1;
    
    String[] parts = StringUtils.splitPadded(checked, '|', 11);
    if (parts == null)
      return -2;
    
    deck = new CardList();
    slots = new Card[16];
    moves = new ArrayList<Move>();
    moveIndex = 0;
    
    try
    {
      // Fields are read in the same order that toString writes them.
      if (!parts[0].equals("SolFaceCardsDance.1"))
        return -3;
      
      deckType = parseDeckType(parts[1]);
      state = Integer.parseInt(parts[2]);
      elapsedSeconds = Float.parseFloat(parts[3]);
      actionCount = Integer.parseInt(parts[4]);
      score = Integer.parseInt(parts[5]);
      deck.parseList(parts[6]);
      mode = Integer.parseInt(parts[7]);
      String slotsText = parts[8];
      String drawnText = parts[9];
      String movesText = parts[10];
      
      if (!StringUtils.isBlank(slotsText))
        DeckUtils.parseCards(slotsText, slots);
      if (!StringUtils.isBlank(drawnText))
        drawnCard = new Card(drawnText);
      if (!StringUtils.isBlank(movesText))
        loadMoves(movesText);
      
      return 0;
    } // end try
    catch (Exception e)
    {
      reset();
      return -99;
    } // end catch
  } // end parseState(stateText)
  
  /**
   * Gives the markup label shown on an empty face slot: letters when the deck reaches rank 13,
   * numbers otherwise. It returns null for slots 12-15 and for indexes out of range.
   */
  public String getSlotLabel(int index)
  {
    if (index >= 0 && index < slots.length)
    {
      boolean highestRank13;
      if (deckType.getMaxRank() >= 13)
        highestRank13 = true;
      else
        highestRank13 = false;
      
      if (index >= 0 && index <= 3)
        return "[#FFF07FC0]" + (highestRank13 ? "K" : "12") + "[]";
      if (index >= 4 && index <= 7)
        return "[#E2E2E2C0]" + (highestRank13 ? "Q" : "11") + "[]";
      if (index >= 8 && index <= 11)
        return "[#D48941C0]" + (highestRank13 ? "J" : "10") + "[]";
    } // end if
    
    return null;
  } // end getSlotLabel(index)
  
  /**
   * Answers for one chosen slot, which must exist and be empty. For example, with a king rank of
   * 13, a 13 fits only slots 0-3 and an 11 fits only slots 8-11, while ranks below ten fit any
   * empty slot.
   */
  public boolean canPlaceAt(Card card, int index)
  {
    if (index < 0 || index >= slots.length)
    {
      return false;
    } // end if
    
    if (slots[index] != null)
    {
      return false;
    } // end if
    
    if (card.rank >= 10)
    {
      int top = deckType.getKingRank();
      if (card.rank == top)
      {
        return index >= 0 && index <= 3;
      } // end if
      else if (card.rank == top - 1)
      {
        return index >= 4 && index <= 7;
      } // end else if
      else if (card.rank == top - 2)
      {
        return index >= 8 && index <= 11;
      } // end else if
    } // end if
    return true;
  } // end canPlaceAt(card, index)
  
  public boolean canPair(int i, int j)
  {
    if (i < 0 || j < 0 || i >= slots.length || j >= slots.length)
      return false;
    
    return isPair(slots[i], slots[j]);
  } // end canPair(i, j)
  
  /**
   * A pair is two present cards of rank seven or less whose ranks total eight, matching the rule
   * used by hasPairToRemove.
   */
  public boolean isPair(Card a, Card b)
  {
    if (a == null || b == null)
    {
      return false;
    } // end if
    
    if (a.rank > 7 || b.rank > 7)
    {
      return false;
    } // end if
    
    if (a.rank + b.rank == 8)
    {
      return true;
    } // end if
    
    return false;
  } // end isPair(a, b)
  
  /**
   * Won only when nothing is left to draw, each face group holds exactly its own rank four times,
   * and slots 12-15 are empty.
   */
  boolean isComplete()
  {
    if (drawnCard != null || deck.size() != 0)
      return false;
    
    int p = deckType.getKingRank();
    for (int i = 0; i < 4; i++)
      if (slots[i + 0] == null || slots[i + 0].rank != p)
        return false;
    for (int i = 0; i < 4; i++)
      if (slots[i + 4] == null || slots[i + 4].rank != p - 1)
        return false;
    for (int i = 0; i < 4; i++)
      if (slots[i + 8] == null || slots[i + 8].rank != p - 2)
        return false;
    
    for (int i = 0; i < 4; i++)
      if (slots[i + 12] != null)
        return false;
    
    return true;
  } // end isComplete()
  
  @Override
  public void reset()
  {
    super.reset();
    this.mode = 1;
    // With slots null, toString returns an empty string until a game is started or parsed.
    this.slots = null;
    this.drawnCard = null;
  } // end reset()
  
  @Override
  public void startGame(Settings settings, Random random)
  {
    super.startGame(settings, random);
    
    // Four cards per rank gives the deck size; a 48-card deck loses ranks 8 and 9, and a 52-card
    // deck also loses rank 10, so the remaining deck holds only the three face ranks and the low
    // pairing ranks.
    int deckSize = deckType.getMaxRank() * 4;
    if (deckSize == 48)
    {
      deck.removeByRank(8);
      deck.removeByRank(9);
    } // end if
    else if (deckSize == 52)
    {
      deck.removeByRank(8);
      deck.removeByRank(9);
      deck.removeByRank(10);
    } // end else if
    
    mode = 1;
    slots = new Card[16];
    // The first card is drawn before play starts, so the game opens in mode 1 with a card to
    // place.
    drawnCard = deck.takeLast(false);
    setReady();
  } // end startGame(settings, random)
  
  @Override
  public String toString()
  {
    if (slots == null)
      return "";
    
    String drawText;
    if (drawnCard != null)
      drawText = drawnCard.toString();
    else
      drawText = "";
    
    String slotText = DeckUtils.formatCards(slots);
    // The field order must match parseState: tag, deck type, state, time, action count, score, deck,
    // mode, slots, drawn card, moves.
    String raw = "SolFaceCardsDance.1" + '|' + deckType.getLabel(winningDealId) + '|' + state + '|' + elapsedSeconds + '|' + actionCount + '|' + score + '|' + deck.toString() + '|' + mode + '|' + slotText + '|' + drawText + '|' + serializeMoves() + '|';
    return StringUtils.withChecksum(raw);
  } // end toString()
  
  // INNER CLASSES
  public static class CardMove extends Move
  {
    // FIELDS
    int type;
    Card card1;
    Card card2;
    int index1;
    int index2;
    
    // CONSTRUCTOR
    public CardMove(String encodedMove)
    {
      this.parse(encodedMove);
    } // end CardMove(encodedMove)
    
    public CardMove(int index1, Card card1, int index2, Card card2)
    {
      this.clear();
      this.type = 2;
      this.card1 = new Card(card1);
      this.card2 = new Card(card2);
      this.index1 = index1;
      this.index2 = index2;
    } // end CardMove(index1, card1, index2, card2)
    
    public CardMove(Card card, int index)
    {
      this.clear();
      this.type = 1;
      this.card1 = new Card(card);
      this.index1 = index;
    } // end CardMove(card, index)
    
    private void clear()
    {
      this.type = 0;
      this.index1 = -1;
      this.index2 = -1;
      this.card1 = null;
      this.card2 = null;
    } // end clear()
    
    // MUTATORS
    public int parse(String encodedMove)
    {
      clear();
      String[] parts = StringUtils.splitPadded(encodedMove, ',', 5);
      if (parts == null || parts.length != 5)
        return -1;
      
      try
      {
        this.type = Integer.parseInt(parts[0]);
        this.index1 = Integer.parseInt(parts[1]);
        this.index2 = Integer.parseInt(parts[2]);
        if (!StringUtils.isBlank(parts[3]))
          this.card1 = new Card(parts[3]);
        if (!StringUtils.isBlank(parts[4]))
          this.card2 = new Card(parts[4]);
        
        return 0;
      } // end try
      catch (Exception e)
      {
        clear();
        return -1;
      } // end catch
    } // end parse(encodedMove)
    
    // MEMBER METHODS
    public String toString()
    {
      return "" + this.type + "," + this.index1 + "," + this.index2 + "," + ((this.card1 != null) ? this.card1.toString() : "") + "," + ((this.card2 != null) ? this.card2.toString() : "");
    } // end toString()
  } // end class
  
  /**
   * Returns null for moves that failed to parse or lack a first card or index, so they are never
   * replayed.
   */
  @Override
  protected Move decodeMove(String encodedMove)
  {
    CardMove move = new CardMove(encodedMove);
    if (move.type == 0 || move.card1 == null || move.index1 < 0)
      return null;
    return move;
  }

  @Override
  public int getGameId()
  {
    return 9;
  }
}
