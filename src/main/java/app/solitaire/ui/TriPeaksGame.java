package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

public class TriPeaksGame extends GameSession {

   /**
    * A move is serialized as "fromStock,pileIndex", e.g. "0,12" plays the tableau card at index
    * 12; parse reads the same form back.
    */
   public static class PlayAction extends Move {

      boolean fromStock; // true for deck, false for board pile
      int pileIndex;
      /**
       * Filled only when a tableau card is played forward; it holds the cards whose face-up state
       * flipped.
       */
      ArrayList<Card> flippedCards = null; // cards that changed face-up/down

      public PlayAction(boolean fromStock, int pileIndex) {
         this.fromStock = fromStock;
         this.pileIndex = pileIndex;
      }

      public PlayAction(String s) {
         parse(s);
      }

      public ArrayList<Card> getFlippedCards() {
         return flippedCards;
      }

      /**
       * pileIndex -1 means no pile. decodeMove rejects an action left with -1 and fromStock false.
       */
      void clear() {
         fromStock = false;
         pileIndex = -1;
      }

      /**
       * Returns 0 on success. It returns -1 when the field count is wrong or a field is not a
       * number, leaving the cleared values. fromStock is true only for the value 1.
       */
      public int parse(String s) {
         clear();
         String[] fields = StringUtils.splitPadded(s, ',', 2);
         if (fields == null || fields.length != 2) {
            return -1;
         }
         try {
            fromStock = Integer.parseInt(fields[0]) == 1;
            pileIndex = Integer.parseInt(fields[1]);
            return 0;
         } catch (Exception ex) {
            clear();
            return -1;
         }
      }

      @Override
      public String toString() {
         StringBuilder s = new StringBuilder();
         s.append(fromStock ? "1" : "0");
         s.append(",");
         s.append(pileIndex);
         return s.toString();
      }
   }

   private final int boardWidth = 10;
   private final int boardHeight = 5;
   
   // 28 positions in 4 rows
   private Slot  slots[] = new Slot[] {
         new Slot(1.5f, 0f,4,5), new Slot(4.5f, 0f, 6, 7), new Slot(7.5f, 0f, 8, 9),
         new Slot(1f, 1f, 10, 11), new Slot(2f, 1f, 11, 12), new Slot(4f, 1f, 13, 14), new Slot(5f, 1f, 14, 15), new Slot(7f, 1f, 16, 17), new Slot(8f, 1f, 17, 18),
         new Slot(0.5f, 2f, 19, 20), new Slot(1.5f, 2f, 20, 21), new Slot(2.5f, 2f, 21, 22), new Slot(3.5f, 2f, 22, 23), new Slot(4.5f, 2f, 23, 24), new Slot(5.5f, 2f, 24, 25), new Slot(6.5f, 2f, 25,26), new Slot(7.5f, 2f, 26, 27), new Slot(8.5f, 2f, 27, 28),
         new Slot(0f, 3f), new Slot(1f, 3f), new Slot(2f, 3f), new Slot(3f, 3f), new Slot(4f, 3f), new Slot(5f, 3f), new Slot(6f, 3f), new Slot(7f, 3f), new Slot(8f, 3f), new Slot(9f, 3f),                
   };

   public final int variant;
   public CardList tableau;
   public CardList waste;

   public TriPeaksGame(int variant) {
      tableau = new CardList();
      waste = new CardList();
      this.variant = variant;
   }

   /**
    * A stock play moves the deck top to the waste face up and scores nothing. A tableau play
    * scores 1, empties the slot and re-flips the board.
    */
   private void playMove(Move move) {
      PlayAction a = (PlayAction) move;
      Card card = null;

      // remove top card from stock
      if (a.fromStock) {
         card = deck.removeLast();
         card.rotated = false;
      } else if (a.pileIndex >= 0) {
         // remove from board pile and add to waste
         card = new Card(tableau.get(a.pileIndex));
         addScore(1); // add score for the played card
         tableau.get(a.pileIndex).clear();
         a.flippedCards = new ArrayList<Card>();
         updateFaceUp(a.flippedCards);
      }
      if (card != null) {
         waste.add(card);
      }

      // test if tableau is empty (game won)
      if (a.pileIndex >= 0 && isTableauEmpty()) {
         addScore(deck.size() * 5 + 10);
         end(true);
      }

      // test if any moves left (game lost)
      if (!isFinished() && !hasPlayableMove()) {
         end(false);
      }
   }

   /**
    * Reverses playMove. A tableau undo puts the last waste card back into its slot, removes the
    * point and recomputes faces without recording flips.
    */
   private void undoMove(Move move) {
      PlayAction a = (PlayAction) move;
      
      if (a.fromStock) {
         Card card = waste.takeLast(true);
         deck.add(card);
      } else if (a.pileIndex >= 0) {
         Card card = waste.removeLast();
         tableau.get(a.pileIndex).copyFrom(card);
         addScore(-1);
         updateFaceUp(null);
      }
   }

   /**
    * Any card left in the stock counts as a move. Otherwise a face-up tableau card must stack on
    * the waste top.
    */
   private boolean hasPlayableMove() {
      if (deck.size() > 0) {
         return true;
      }
      Card topWaste = waste.peekLast();
      for (Card card : tableau) {
         if (card != null && !card.isEmpty() && !card.rotated) {
            if (deckType.isAdjacent(topWaste, card, true)) {
               return true;
            }
         }
      }
      return false;
   }

   private boolean isTableauEmpty() {
      if (tableau.allEmpty()) {
         return true;
      } else {
         return false;
      }
   }

   // calculate all board cards rotated state, move changed cards to list
   private void updateFaceUp(ArrayList<Card> changedCards) {
      // Faces are recomputed only when the tableau holds exactly one entry per slot (28);
      // otherwise nothing changes.
      if (tableau == null || tableau.size() != slots.length) {
         return;
      }
      for (int i = 0; i < tableau.size(); i++) {
         Card card = tableau.get(i);
         if (card != null && !card.isEmpty()) {
            boolean oldRotate = card.rotated;
            // Slot ids are 1-based, so index i is id i+1. A card stays face down while either
            // blocker is still present.
            boolean newRotate = !isSlotFree(i + 1);
            card.setRotated(newRotate);
            if (changedCards != null && oldRotate != newRotate) {
               changedCards.add(card);
            }
         }
      }
   }

   @Override
   protected void applyMove(Move move, boolean undo) {
      if (undo) {
         undoMove(move);
      } else {
         playMove(move);
      }
   }

   /**
    * Restore a written serialized game.
    *
    * @param s serialized game
    * @return 0 if success
    */
   @Override
   public int parseState(String s) {
      // Returns 0 on success or blank input (a fresh reset game). It returns -1 on a bad checksum,
      // -2 if splitting fails, -3 on a wrong signature, and -99 on any parse error, after
      // resetting.
      reset();
      if (StringUtils.isBlank(s)) {
         return 0;
      }
      s = StringUtils.stripChecksum(s);
      if (s == null) {
         return -1;
      }
      String[] fields = StringUtils.splitPadded(s, '|', 10);
      if (fields == null) {
         return -2;
      }
      // Fresh lists, so parseList fills empty lists rather than appending to old ones.
      deck = new CardList();
      waste = new CardList();
      tableau = new CardList();
      moves = new ArrayList<Move>();
      moveIndex = 0;

      try {
         // game version name
         String signature = fields[0];
         // Must equal the signature written by toString exactly.
         if (!signature.equals("SolTriPeaks.1")) {
            return -3;
         }
         // 1: deck type
         deckType = parseDeckType(fields[1]);
         // 2: game state
         state = Integer.parseInt(fields[2]);
         // 3: elapsed time
         elapsedSeconds = Float.parseFloat(fields[3]);
         // 4: action count
         actionCount = Integer.parseInt(fields[4]);
         // 5: score
         score = Integer.parseInt(fields[5]);
         // 6: deck cards
         deck.parseList(fields[6]);
         // 7: waste cards
         waste.parseList(fields[7]);
         // 8: tableau cards
         tableau.parseList(fields[8]);
         
         // 9: played moves
         String sMoves = fields[9];
         if (!StringUtils.isBlank(sMoves)) {
            loadMoves(sMoves);
         }

         return 0;
      } catch (Exception ex) {
         reset();
         return -99;
      }
   }
   
   
   public int indexOfPile(Card card) {
      for (int i=0; i < tableau.size(); i++) {
         if (tableau.get(i).sameSuitAndRank(card)) {
            return i;
         }
      }
      return  -1;
   }
   
   /**
    * Get slot position given card id
    * @param id card id
    * @return correponding slot
    */
   public final Slot getSlot(int id) {
      // Valid ids are 1..28. For example, getSlot(1) is slots[0] at (1.5, 0); any other id gives
      // null.
      if (id-1 >=0 && id-1 < slots.length) {
         return slots[id-1];
      }
      return null;         
   }
   
   /**
    * True if no card still blocks the card in the given slot
    * @param id card id
    * @return true if slot is free
    */
   public boolean isSlotFree(int id) {
      // An out-of-range id is never reported as free.
      if (id-1 < 0 || id-1 >= slots.length) {
         return false;
      }  
      
      Slot p = slots[id-1];
      
      // Blockers are ids of the overlapping cards in the next row; e.g. id 1 is blocked by ids 4
      // and 5. Bottom-row slots have 0 and 0, so they are always free.
      int id1 = p.leftBlocker; int id2 = p.rightBlocker;
      
      // less than two blockers: only the left one, if any, is checked
      if (id1 <= 0 || id2 <=0) {
         if (id1 > 0) {
            return tableau.get(id1-1).isEmpty();
         } else {
            return true;
         }
      } 
      // 2 free-able cards (left and right)
      return tableau.get(id1-1).isEmpty() && tableau.get(id2-1).isEmpty();
   }
   
   /**
    * True if 'c' card can be played on waste
    * @param c card to play
    * @return true if can be played
    */
   public boolean canPlayOnWaste(Card c) {
      if (waste == null || c == null) {
         return false;
      }

      // An empty waste accepts any card.
      if (waste.size() == 0) {
         return true;
      } else {
         // check if this card can be placed on top of the waste
         return deckType.isAdjacent(waste.peekLast(), c, true);
      }
   }
   
   @Override
   public void reset() {
      super.reset();
      tableau = new CardList();
      waste = new CardList();
   }

   @Override
   public void startGame(Settings settings, Random random) {
      super.startGame(settings, random);
      // build tableau
      tableau = new CardList();
      // Deals 28 cards from the deck end, so the deck must hold at least 29 including the first
      // waste card. Only the bottom row (y == 3) starts face up.
      for (int i = 0; i < slots.length; i++) {
         Card card = deck.removeLast();
         // set face down by default and face up only at last row
         card.setRotated(slots[i].y != 3f);
         tableau.add(card);
      }
      // create an empty waste pile and deal the first waste card
      waste = new CardList();
      waste.add(deck.takeLast(false));
      updateFaceUp(null);
      setReady();
   }

   /**
    * Serialize a game.
    *
    * @return a string with game details
    */
   @Override
   public String toString() {

      // An empty string round-trips: parseState treats blank input as a fresh game.
      if (tableau == null) {
         return "";
      }

      StringBuilder s = new StringBuilder();
      // 0: signature
      s.append("SolTriPeaks.1|");
      // 1: deck type
      s.append(deckType.getLabel(winningDealId));
      s.append("|");
      // 2: state
      s.append(state);
      s.append("|");
      // 3: elapsed time
      s.append(elapsedSeconds);
      s.append("|");
      // 4: action count
      s.append(actionCount);
      s.append("|");
      // 5: current score
      s.append(score);
      s.append("|");
      // 6: deck cards
      s.append(deck.toString());
      s.append("|");
      // 7: waste
      s.append(waste.toString());
      s.append("|");
      // 8: tableau
      s.append(tableau.toString());
      s.append("|");
      // 9: played moves
      s.append(serializeMoves());
      // Field 9 is also followed by a separator; parseState splits into 10 fields.
      s.append("|");

      // parseState strips this checksum before splitting.
      return StringUtils.withChecksum(s.toString());
   }

   @Override
   protected Move decodeMove(String moveString) {
      PlayAction action = new PlayAction(moveString);
      // A move string that failed to parse leaves exactly this cleared state, so it decodes to
      // null.
      if (action.pileIndex < 0 && action.fromStock == false) {
         return null;
      }
      return action;
   }

   @Override
   public int getGameId()
   {
      // The TriPeaks game id.
      return 28;
   }
   
   // data structr with the card's id and position
   // each point has 2 potential 'blocking' parent cards ids
   public static class Slot {
      float x;
      float y;
      int leftBlocker;
      int rightBlocker;
      
      /**
       * Bottom-row slot: with no blockers, its card is always free. x and y are grid units; half
       * steps place a card between the two below it.
       */
      Slot (float x, float y) {
         this.x = x;
         this.y = y;
         this.rightBlocker = 0;
         this.leftBlocker = 0;
      }
 
      /**
       * Blocker ids are 1-based slot ids; 0 means no blocker.
       */
      Slot(float x, float y, int leftBlocker, int rightBlocker) {
        this.x = x;
        this.y = y;
        this.leftBlocker = leftBlocker;
        this.rightBlocker = rightBlocker;
      }
   }
}
