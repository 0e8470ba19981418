/*
 * Keeps the rules and state of two related card games, picked by a constructor flag that decides
 * whether stacked cards must share a suit or alternate colours. startGame builds the tableau, free
 * cells and foundations and deals the deck round-robin. After that, each CardMove names a source,
 * a card count and a destination in one shared location space, and applyMove plays it forward or
 * undoes it. The canX methods and countMovableRuns only test legality and change nothing. toString
 * and parseState write and read the whole state as one checksummed '|' record, and both must keep
 * the same field order.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.cards.DeckUtils;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

/**
 * Two card games (Baker's Game and Freecell) with fairly similar rules.
 */
public class FreeCellGame extends GameSession
{
   /**
    * The flag is final, so the variant, its game id and its save tag never change after
    * construction.
    */
   public FreeCellGame(boolean bakersRules)
   {
      baker_rules = bakersRules;
   }
   
   /**
    * c1 is the card being placed and c2 the card it would rest on. The deck type decides, using
    * suit-following rules in one variant and alternating rules in the other.
    */
   private boolean canStack(Card c1, Card c2)
   {
      if (baker_rules)
         return deckType.canStackSuited(c1, c2);
      else
         return deckType.canStackAlternate(c1, c2);
   }
   
   /**
    * Single-card moves that touch a free cell or a foundation return early after their own
    * handling, which includes scoring and the win check. All other moves go to the tableau run
    * code at the end.
    */
   private void moveCardsForward(Move move)
   {
      // Locations share one int space: 0 up to tableau.length-1 are tableau stacks, 80 up to
      // 80+freeCells.length-1 are free cells, and 90 to 93 are the four foundations.
      CardMove cmove = (CardMove)move;
      // single-card moves involving a freecell or a foundation
      if (cmove.from >= 80 || cmove.to >= 80)
      {
         Card card;
         // Only single-card moves take this path. If no card is found at `from`, control falls
         // through to the tableau-to-tableau run move below.
         if (cmove.count == 1)
         {
            // grab the card from wherever it is
            if (cmove.from >= 90 && cmove.from < 94)
            {
               // Foundation codes 90 to 93 map to indexes 0 to 3.
               card = foundations[cmove.from - 90].removeLast();
            }
            else if (cmove.from >= 80 && cmove.from < 80 + freeCells.length)
            {
               card = freeCells[cmove.from-80];
               // Clearing the cell frees it for canPlaceCard, which treats null as empty.
               freeCells[cmove.from-80] = null;
            }
            else if (cmove.from >= 0 && cmove.from < tableau.length)
            {
               card = tableau[cmove.from].removeLast();
            }
            else
            {
               // An unknown source leaves card null, so nothing is deposited or scored.
               card = null;
            }
            
            if (card != null)
            {
               // deposit the card wherever it needs to go
               if (cmove.to >= 90 && cmove.to < 94)
               {
                  foundations[cmove.to - 90].add(card);
               }
               else if (cmove.to >= 80 && cmove.to < 80 + freeCells.length)
               {
                  freeCells[cmove.to-80] = card;
               }
               else if (cmove.to >= 0 && cmove.to < tableau.length)
               {
                  tableau[cmove.to].add(card);
               }
               
               // scoring
               if (cmove.to >= 90 && cmove.from < 90)
                  addScore(1);
               else if (cmove.from >= 90 && cmove.to < 90)
                  addScore(-1);
               // victory check
               if (isGameWon())
               {
                  // A winning move earns 10 on top of the 1 for its foundation deposit, and then
                  // ends the session as won.
                  addScore(10);
                  end(true);
               }
               // Returning here keeps the run-move code below from moving the same card a second
               // time.
               return;
            }
         }
      }
      int i;
      // Tableau-to-tableau moves of any count land here, as do single-card moves whose source held
      // no card.
      if (cmove.from >= 0 && cmove.from < tableau.length
            && cmove.to >= 0 && cmove.to < tableau.length && cmove.count >= 1)
      {
         CardList src = tableau[cmove.from];
         CardList dest = tableau[cmove.to];
         // Going through `temp` reverses the cards twice, so the run keeps its order. For example,
         // src [A,B,C] with count 2 gives temp [C,B], and dest ends with B,C.
         CardList temp = new CardList();
         for (i = 0; i < cmove.count; i++)
            temp.add(src.removeLast());
         for (i = 0; i < cmove.count; i++)
            dest.add(temp.removeLast());
      }
   }
   /**
    * Undoes moveCardsForward by swapping the roles of `from` and `to`. The score changes are
    * inverted to match.
    */
   private void moveCardsBackward(Move move)
   {
      // Uses the same location codes as the forward move, with their roles swapped.
      CardMove cmove = (CardMove)move;
      // single-card moves involving a freecell or a foundation
      if (cmove.from >= 80 || cmove.to >= 80)
      {
         Card card;
         if (cmove.count == 1)
         {
            // grab the card from wherever it is
            // NOTE: reverse order, grabbing from `to` and depositing to `from`
            if (cmove.to >= 90 && cmove.to < 94)
            {
               card = foundations[cmove.to - 90].removeLast();
            }
            else if (cmove.to >= 80 && cmove.to < 80 + freeCells.length)
            {
               card = freeCells[cmove.to-80];
               freeCells[cmove.to-80] = null;
            }
            else if (cmove.to >= 0 && cmove.to < tableau.length)
            {
               card = tableau[cmove.to].removeLast();
            }
            else
            {
               card = null;
            }
            
            if (card != null)
            {
               // deposit the card wherever it needs to go
               if (cmove.from >= 90 && cmove.from < 94)
               {
                  foundations[cmove.from - 90].add(card);
               }
               else if (cmove.from >= 80 && cmove.from < 80 + freeCells.length)
               {
                  freeCells[cmove.from-80] = card;
               }
               else if (cmove.from >= 0 && cmove.from < tableau.length)
               {
                  tableau[cmove.from].add(card);
               }
               
               // scoring
               if (cmove.to >= 90 && cmove.from < 90)
                  addScore(-1);
               else if (cmove.from >= 90 && cmove.to < 90)
                  addScore(1);
               // victory check
               if (isGameWon())
               {
                  addScore(10);
                  end(true);
               }
               // Returning here keeps the run code below from moving a second card.
               return;
            }
         }
      }
      if (cmove.from >= 0 && cmove.from < tableau.length
            && cmove.to >= 0 && cmove.to < tableau.length && cmove.count >= 1)
      {
         // The card run goes back from `to` onto `from`, so `dest` is the original source stack.
         CardList dest = tableau[cmove.from];
         CardList src = tableau[cmove.to];
         // Uses the same double reversal as the forward move, so the run keeps its order on the
         // way back.
         CardList temp = new CardList();
         int i;
         for (i = 0; i < cmove.count; i++)
            temp.add(src.removeLast());
         for (i = 0; i < cmove.count; i++)
            dest.add(temp.removeLast());
      }
   }
   /**
    * With maxRank 13, every one of the four foundations must hold 13 cards. This check also runs
    * after each single-card move.
    */
   public boolean isGameWon()
   {
      for (CardList foundation : foundations)
      {
         // The game is won only when every foundation holds exactly getMaxRank() cards. A
         // null foundation never counts as complete.
         if (foundation == null
               || foundation.size() != deckType.getMaxRank())
         {
            return false;
         }
      }
      return true;
   }
   
   
   /*=========*
    * Methods
    *=========*/
   @Override
   protected void applyMove(Move move, boolean undo)
   {
      // Undo removes the last cards from the move's destination, so moves must be undone in
      // reverse order for the piles to match.
      if (undo)
         moveCardsBackward(move);
      else
         moveCardsForward(move);
   }
   
   /**
    * Returns 0 on success or blank input, -1 when the checksum fails, -2 for too few fields, -3
    * for another variant's record and -99 when any field fails to parse.
    */
   @Override
   public int parseState(String str)
   {
      int i;
      String variant_string;
      
      // Must match the tag that toString writes for the same variant.
      if (baker_rules)
         variant_string = "SolBakersGame.1";
      else
         variant_string = "SolFreecell.1";
      
      /* Reset member variables */
      reset();
      // Blank input leaves the reset state, with no tableau, and still returns 0.
      if (StringUtils.isBlank(str))
         return 0;
      
      /* Validate the checksum. Initialize variables for loading */
      str = StringUtils.stripChecksum(str);
      if (str == null)
         return -1;
      // Field layout: 0 variant, 1 deck type, 2 state, 3 elapsed seconds, 4 action count, 5 score, 6
      // deck, 7 tableau count, then one field per tableau stack, 4 foundations, free cells and
      // moves. With 8 stacks that is 22 fields, and with 7 it is 21. This order must match
      // toString.
      String[] fields = StringUtils.splitPadded(str, '|', 23);
      if (fields == null || fields.length < 17)
         return -2;
      
      // Fresh containers replace the ones reset cleared, before any field is read.
      deck = new CardList();
      foundations = new CardList[4];
      for (i = 0; i < foundations.length; i++)
         foundations[i] = new CardList();
      moves = new ArrayList<Move>();
      moveIndex = 0;
      
      /* Load the data */
      try
      {
         if (!fields[0].equals(variant_string))
            return -3;
         deckType = parseDeckType(fields[1]);
         state = Integer.parseInt(fields[2]);
         elapsedSeconds = Float.parseFloat(fields[3]);
         actionCount = Integer.parseInt(fields[4]);
         score = Integer.parseInt(fields[5]);
         
         deck.parseList(fields[6]);
         int tabLength = Integer.parseInt(fields[7]);
         tableau = new CardList[tabLength];
         for (i = 0; i < tableau.length; i++)
         {
            tableau[i] = new CardList();
         }
         // The free-cell count follows the tableau count: 8 stacks give 4 cells and 7 give 3. This
         // is the same rule startGame uses.
         freeCells = new Card[tabLength - 4];
         // Field 8 holds the first tableau stack, and i then walks on through the foundations, the
         // free-cell field and the moves field. With 8 stacks these are fields 8 to 15, 16 to 19,
         // 20 and 21.
         i = 8;
         for (CardList pile : tableau)
            pile.parseList(fields[i++]);
         for (CardList pile : foundations)
            pile.parseList(fields[i++]);
         
         String freecellStr = fields[i++];
         String movesStr = fields[i++];
         
         if (!StringUtils.isBlank(freecellStr))
            DeckUtils.parseCards(freecellStr, freeCells);
         // Saved moves are read last, after every pile exists.
         if (!StringUtils.isBlank(movesStr))
            loadMoves(movesStr);
      }
      catch (Exception e)
      {
         // Resetting again drops whatever had been half loaded.
         reset();
         return -99;
      }
      
      return 0;
   }
   
   
   /**
    * For each stack in the tableau, figure out how many cards in a row
    * can be moved at once, starting at the top. Results are returned via
    * the provided `counts` array.
    */
   public void countMovableRuns(int[] counts)
   {
      // A missing array, or one whose length differs from the tableau's, is ignored and left
      // unwritten.
      if (counts == null || counts.length != tableau.length)
         return;
      // counts[i] ends as 0 for an empty stack and at least 1 for any other.
      for (int i = 0; i < tableau.length; i++)
      {
         CardList stack = tableau[i];
         int count = 0;
         if (stack.size() >= 1)
         {
            count = 1;
            // Starts at the top card; above always holds the card most recently added to the run.
            Card above = stack.peekLast();
            // Walks down from the top card. Each lower card must be able to take the card above
            // it, and a rotated or null card ends the run.
            for (int j = 1; j < stack.size(); j++)
            {
               // j counts down from the top, so j = 1 is the card just below the top card.
               Card card = stack.get(stack.size()-1-j);
               if (card == null)
                  break;
               if (card.rotated)
                  break;
               
               if (canStack(above, card))
               {
                  count++;
                  above = card;
               }
               else
               {
                  break;
               }
            }
         }
         counts[i] = count;
      }
   }
   
   
   /**
    * Check if a run of `count` cards can be moved from tableau stack
    * `from` to tableau stack `to`.
    */
   public boolean canMoveRun(int from, int count, int to)
   {
      // An index outside the tableau is never a legal run move.
      if (from < 0 || from >= tableau.length
            || to < 0 || to >= tableau.length)
         return false;
      
      CardList src = tableau[from];
      CardList dest = tableau[to];
      // An empty destination returns true before the source size is compared with `count`.
      if (dest.size() == 0)
         return true;
      if (src.size() < count)
         return false;
      // This is the lowest card of the run. For example, with 5 cards and count 2 it is index 3,
      // and it must stack onto the destination's top card.
      Card bottomCard = src.get(src.size()-count);
      Card targetCard = dest.peekLast();
      // Only the run's lowest card is tested against the destination; the order inside the run is
      // not checked here.
      return canStack(bottomCard, targetCard);
   }
   
   
   /**
    * Check if `card` can be placed on the freecell, foundation or
    * tableau stack `to`.
    */
   public boolean canPlaceCard(Card card, int to)
   {
      // A null or empty card can be placed nowhere.
      if (card == null || card.isEmpty())
         return false;
      
      // check for move to freecell
      if (to >= 80 && to < 80 + freeCells.length)
      {
         // A free cell holds one card, so only an empty slot can take it.
         return freeCells[to-80] == null;
      }
      
      // check for move to foundation
      else if (to >= 90 && to < 94)
      {
         // Which suit a foundation holds depends on the ace that started it; isPrecedingRank then
         // decides whether the card follows the top card.
         CardList foundation = foundations[to - 90];
         // An ace (rank 1) can only start an empty foundation. Any other card needs a non-empty
         // foundation whose top card has the same suit.
         if (card.rank == 1)
            return foundation.size() == 0;
         else if (foundation.size() > 0)
         {
            Card top = foundation.peekLast();
            // A null top card blocks the move.
            if (top == null)
               return false;
            return top.suit == card.suit
                  && deckType.isPrecedingRank(top, card);
         }
         return false;
      }
      
      // check for any other move
      else if (to >= 0 && to < tableau.length)
      {
         // An empty stack takes any card.
         CardList stack = tableau[to];
         if (stack.size() == 0)
            return true;
         else
            return canStack(card, stack.peekLast());
      }
      // Any code outside the free cells, foundations and tableau is rejected.
      return false;
   }
   
   
   /**
    * Looks only at the tableau and ignores the free cells and foundations. For example, a stack K,
    * Q, Q, 5 passes, but 5, 7 fails at the 7.
    */
   @Override
   public boolean isSolved()
   {
      // Every tableau stack must be in non-increasing rank order from its
      // bottom card, and at least one card must be on the tableau.
      int sorted_count = 0;
      // A goal of 1 makes a completely empty tableau count as unsolved.
      int sorted_goal = 1;
      for (CardList stack : tableau)
      {
         if (stack.size() <= 0)
            continue;
         // previousRank starts at the bottom card's rank, so the first comparison is between equal
         // ranks and passes.
         Card bottom = stack.get(0);
         int previousRank = bottom.rank;
         for (Card card : stack)
         {
            int rank = card.rank;
            // Ranks must not increase from the bottom card upward.
            if (rank > previousRank)
               return false;
            sorted_count++;
            previousRank = rank;
         }
      }
      return sorted_count >= sorted_goal;
   }
   
   /**
    * After this, toString returns an empty string until startGame or parseState rebuilds the
    * piles.
    */
   @Override
   public void reset()
   {
      super.reset();
      tableau = null;
      freeCells = null;
      foundations = null;
   }
   
   /**
    * Fixed ids that tell the two variants apart.
    */
   @Override
   public int getGameId()
   {
      return baker_rules ? 36 : 14;
   }
   
   /**
    * deck and deckType are read right after the base setup.
    */
   @Override
   public void startGame(Settings settings, Random rand)
   {
      super.startGame(settings, rand);
      
      /* set gameplay variables */
      int tabCount;
      // Suits with 12 or more cards get 8 stacks and 4 free cells. Smaller suits get 7 stacks and
      // 3 free cells.
      if (deckType.getMaxRank() >= 12)
         tabCount = 8;
      else
         tabCount = 7;
      tableau = new CardList[tabCount];
      for (int i = 0; i < tableau.length; i++)
         tableau[i] = new CardList();
      foundations = new CardList[4];
      for (int i = 0; i < foundations.length; i++)
         foundations[i] = new CardList();
      // There are always four fewer free cells than stacks, the same rule parseState applies.
      freeCells = new Card[tabCount - 4];
      
      /* deal the cards out to the tableau */
      int tab_i = 0;
      // Deals round-robin from the end of the deck. For example, 52 cards over 8 stacks gives the
      // first 4 stacks 7 cards each and the other 4 stacks 6 each.
      for (int i = 0, size = deck.size(); i < size; i++)
      {
         tableau[tab_i].add(deck.takeLast(false));
         tab_i++;
         // Wraps back to the first stack after the last one.
         if (tab_i >= tableau.length)
            tab_i = 0;
      }
      
      setReady();
   }
   
   /**
    * Returns an empty string when the tableau, the deck or any stack is null.
    */
   @Override
   public String toString()
   {
      String variant_string;
      if (baker_rules)
         variant_string = "SolBakersGame.1";
      else
         variant_string = "SolFreecell.1";
      // An unloaded or reset session produces an empty string instead of a partial record.
      if (tableau == null || deck == null)
         return "";
      for (CardList stack : tableau)
      {
         if (stack == null)
            return "";
      }
      for (CardList pile : tableau)
      {
         if (pile == null)
            return "";
      }
      
      StringBuilder sbuilder = new StringBuilder();
      // The field order must match what parseState reads. The trailing '|' leaves an empty final
      // field, and splitPadded in parseState accounts for it.
      sbuilder.append(variant_string).append('|');
      // The deck type is written as its label for winningDealId, and parseState reads it back with
      // parseDeckType.
      sbuilder.append(deckType.getLabel(winningDealId)).append('|');
      sbuilder.append(state).append('|');
      sbuilder.append(elapsedSeconds).append('|');
      sbuilder.append(actionCount).append('|');
      sbuilder.append(score).append('|');
      sbuilder.append(deck.toString()).append('|');
      // The stack count is saved so parseState can size the tableau and the free cells before it
      // reads the piles.
      sbuilder.append(tableau.length).append('|');
      for (CardList stack : tableau)
         sbuilder.append(stack.toString()).append('|');
      for (CardList stack : foundations)
         sbuilder.append(stack.toString()).append('|');
      // All free cells share one field.
      sbuilder.append(DeckUtils.formatCards(freeCells)).append('|');
      sbuilder.append(serializeMoves()).append('|');
      
      // parseState strips and checks this checksum before reading any field.
      return StringUtils.withChecksum(sbuilder.toString());
   }
   
   @Override
   protected Move decodeMove(String rawMove)
   {
      // The constructor parses rawMove and resets the move on any failure.
      CardMove move = new CardMove(rawMove);
      // A raw string that fails to parse leaves the move in its reset state, (-1,0,-1), so it is
      // reported as null.
      if (move.isEmpty())
         return null;
      return move;
   }
   
   
   /*==========================================================*
    * Container class: a move from stack A to stack B that
    * keeps track of how many cards were moved
    *==========================================================*/
   public static class CardMove extends Move
   {
      /**
       * Location code: 0 up to the tableau count - 1 for stacks, 80 and up for free cells, and 90
       * to 93 for foundations.
       */
      int from;
      /**
       * Number of cards moved; free-cell and foundation moves use 1.
       */
      int count;
      int to;
      
      public CardMove(int from, int count, int to)
      {
         reset();
         this.from = from;
         this.count = count;
         this.to = to;
      }
      public CardMove(String raw)
      {
         parse(raw);
      }
      
      public boolean isEmpty()
      {
         // (-1,0,-1) is the reset state, which both constructors' failure paths produce.
         return from == -1 && count == 0 && to == -1;
      }
      
      void reset()
      {
         from = -1;
         count = 0;
         to = -1;
      }
      /**
       * Returns 0 on success and -1 when the string lacks three comma-separated fields or any
       * field is not an integer.
       */
      public int parse(String raw)
      {
         // Resetting first means any failure returns -1 with the move left empty, never partly
         // filled.
         reset();
         String[] fields = StringUtils.splitPadded(raw, ',', 3);
         if (fields == null || fields.length != 3)
            return -1;
         try
         {
            from = Integer.parseInt(fields[0]);
            count = Integer.parseInt(fields[1]);
            to = Integer.parseInt(fields[2]);
         }
         catch (Exception e)
         {
            reset();
            return -1;
         }
         return 0;
      }
      
      @Override
      public String toString()
      {
         // Produces a string such as 3,2,5, the form that parse reads back.
         return from + "," + count + "," + to;
      }
   }
   
   
   /*=============================*
    * Fields
    *=============================*/
   public CardList[] tableau;
   /**
    * One slot per free cell, where null marks an empty cell.
    */
   public Card[] freeCells;
   public CardList[] foundations;
   private final boolean baker_rules;
}
