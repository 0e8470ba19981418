package app.solitaire.ui;

import app.util.StringUtils;
import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import java.util.ArrayList;
import java.util.Random;

public class KlondikeGame extends GameSession
{ 
    private static final String SERIAL_HEADER = "SolKlondikeClassic.1";
    
    /**
     * Tableau piles are addressed in moves by pile number 1..7, so pile number n is tableau[n -
     * 1].
     */
    public CardList[] tableau;   // piles 0..6
    /**
     * Addressed in moves as 90..93, so pile number 90 + i is foundations[i].
     */
    public CardList[] foundations; // 4 foundations
    public CardList waste; // face-up cards drawn from the deck
    
    public final int drawCount; // cards drawn from the deck per turn

    public static class Move extends GameSession.Move
    {
        /**
         * A draw move sets only this flag and drawn; the pile fields stay at their reset values of
         * -1 and 0.
         */
        boolean fromStock; // true if drawing
        int fromPile;      // 0 = waste, 1..7 = tableau, 9x = foundation
        int cardCount;     // number of cards moved
        int toPile;        // destination: tableau index or foundation index
        boolean revealed;  // if a card was revealed after move
        /**
         * Set when the draw is carried out, so taking it back returns exactly this many cards even
         * if fewer than drawCount were available.
         */
        int drawn;         // for stock draws: how many cards were drawn

        public Move(boolean fromStock) {
            reset();
            this.fromStock = fromStock;
        }

        public Move(int fromPile, int cardCount, int toPile) {
            reset();
            this.fromPile = fromPile;
            this.cardCount = cardCount;
            this.toPile = toPile;
        } 
        // true if move has no state set
        public boolean isEmpty() {
            return !fromStock && fromPile == -1 && cardCount == 0 && toPile == -1 && !revealed && drawn == 0;
        }
        
        /**
         * The parse result is not checked here; an unparseable string yields an empty move.
         */
        public Move(String s)
        {
            parse(s);
        }
        // reset this move object to default state
        void reset() {
            this.fromStock = false;
            this.fromPile = -1;
            this.cardCount = 0;
            this.toPile = -1;
            this.revealed = false;
            this.drawn = 0;
        }
                
        // parses a move from a comma separated string
        public int parse(String moveStr)
        {
            // reset before parsing
            reset();
            String[] values = StringUtils.splitPadded(moveStr, ',', 6);
            if (values == null || values.length != 6) return -1;
            try
            {
                this.fromStock = Integer.parseInt(values[0]) == 1; // if true then draw from deck
                this.fromPile = Integer.parseInt(values[1]); // from pile id if any
                this.cardCount = Integer.parseInt(values[2]); // card count
                this.toPile = Integer.parseInt(values[3]); // to pile id if any
                this.revealed = Integer.parseInt(values[4]) == 1; // did the move reveal a card
                this.drawn = Integer.parseInt(values[5]); // draw count if any
            }
            catch (Exception e)
            {
                reset();
                return -1; }
            return 0;
        }
        
        /**
         * Field order must match parse, e.g. a three-card draw is "1,-1,0,-1,0,3" and moving two
         * cards from pile 3 to pile 5 with a reveal is "0,3,2,5,1,0".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            //fromStock,fromPile,count,toPile,revealed,drawn
            sb.append(this.fromStock?"1":"0").append(",").append(this.fromPile).append(",").append(this.cardCount).append(",");
            sb.append(this.toPile).append(",");
            sb.append(this.revealed?"1":"0").append(",");
            sb.append(this.drawn);
            return sb.toString();
        }
    }
    
    public KlondikeGame(int drawCount) {
        this.drawCount = drawCount;   
    } 
    
    // Carries out the move: a deck draw or a move between piles
    private void doMove(GameSession.Move move) {
        Move m = (Move) move;
        if (m.fromStock) {
            if (deck.size() > 0) {
                // Draw cards face up from the deck onto the waste
                m.drawn = 0;
                // A null card is skipped and not counted, so drawn may end up below drawCount.
                for (int i = 0; i < drawCount; i++) {
                    Card c = deck.removeLast();
                    if (c != null) {
                        c.rotated = false;
                        waste.add(c);
                        m.drawn++;
                    }
                }
            } else {
                // Deck is empty: turn the waste back into the deck
                deck.moveAllFrom(waste, true);
                waste.clear();
            }
        } else {
            // Requires a source of 0 or more, a destination of 1 or more and at least one card;
            // anything else is ignored.
            if (m.fromPile >= 0 && m.toPile > 0 && m.cardCount > 0) {
                if (m.cardCount == 1) {
                   Card c = null;
                   if (m.fromPile == 0){
                       c = waste.removeLast();
                    }
                   else if (m.fromPile >= 90) {
                       c = foundations[m.fromPile - 90].removeLast();
                   } else if (m.fromPile >= 1) {
                       CardList p = tableau[m.fromPile - 1];
                       c = p.removeLast();
                       // Recording the reveal lets the move be taken back with the card turned
                       // down again.
                       if (p.size() >0 && p.peekLast().rotated){ 
                           p.peekLast().rotated = false; 
                           m.revealed = true;}
                   }
                   if(c != null) {
                       if (m.toPile >= 90) {
                           foundations[m.toPile-90].add(c);
                       } else if(m.toPile >= 1 ){
                           tableau[m.toPile-1].add(c);
                       }
                   }
                } else if (m.fromPile > 0 && m.fromPile <= tableau.length && m.cardCount >= 1 && m.toPile > 0 && m.toPile <= tableau.length) {
                    CardList fromList = tableau[m.fromPile-1];
                    ArrayList<Card> toList = tableau[m.toPile-1];
                    CardList movedCards = new CardList();
                    // Cards come off the source top first, so movedCards holds them reversed;
                    // taking them from its end restores the order, e.g. source ...A,B,C with count
                    // 2 gives movedCards C,B and the destination gets B then C.
                    for (int i = 0; i < m.cardCount; i++) {
                        movedCards.add(fromList.removeLast());
                    }
                
                    for (int i = 0; i < m.cardCount; i++) {
                        toList.add(movedCards.removeLast());
                    }
                    // turn up the card left on top of the source pile
                    if (fromList.size()>0 && fromList.peekLast().rotated) {
                        fromList.peekLast().rotated = false;
                        m.revealed = true;
                    }
                }
                // adjust score if move was to or from a foundation
                if(m.fromPile >= 90 && m.toPile < 90) {
                    addScore(-1);
                } else if (m.toPile >= 90 && m.fromPile < 90) {
                    addScore(1);
                    // Check for win
                    if (isWon()) { addScore(10); end(true); }                   
                }
            }
        }
    }
 
    // Takes the move back
    private void undoMove(GameSession.Move move) {
        Move m = (Move) move;
        if (m.fromStock) {
            // Return the drawn cards face down to the deck; otherwise move the deck back onto the waste
            if (waste.size() > 0 && waste.size() >= m.drawn) {
                for (int i = 0; i < m.drawn; i++) {
                    Card c = waste.removeLast();
                    c.rotated = true;
                    deck.add(c);
                }
            } else {
                waste.moveAllFrom(deck, false);
            }
        } else {      
            if (m.fromPile >= 0 && m.toPile > 0 && m.cardCount > 0) {
                if (m.cardCount == 1) {
                    Card c = null;
                    if (m.toPile >= 90) {
                        c = foundations[m.toPile - 90].removeLast();
                    } else if (m.toPile >= 1) {
                       c = tableau[m.toPile-1].removeLast();
                    }
                    if(c != null) {
                       if (m.fromPile == 0) {
                           waste.add(c);
                       }else if (m.fromPile  >= 90) {
                           foundations[m.fromPile - 90].add(c);
                       } else if(m.fromPile >= 1 ){
                        //check for revealed card
                           CardList p = tableau[m.fromPile - 1];
                           // The revealed card is turned down before the returned card covers it,
                           // while it is still the top of the pile.
                           if(m.revealed) {
                            Card r = p.peekLast();
                                if(r!= null) r.rotated= true;
                            }
                           tableau[m.fromPile-1].add(c);
                       }
                    }
                } else if (m.fromPile > 0 && m.fromPile <= tableau.length && m.cardCount > 1 && m.toPile > 0 && m.toPile <= tableau.length) {
                    CardList fromList = tableau[m.fromPile-1];
                    CardList toList = tableau[m.toPile-1];
                    CardList movedCards = new CardList();
                    // Must run before the run is added back, while the revealed card is still on
                    // top of the source pile.
                    if(m.revealed) {
                        Card r = fromList.peekLast();
                            if(r!= null) r.rotated = true;
                    }
                     
                    for (int i = 0; i < m.cardCount; i++) {
                        movedCards.add(toList.removeLast());
                    }
                    for (int i = 0; i < m.cardCount; i++) {
                        fromList.add(movedCards.removeLast());
                    }
                }
                // adjust score if move was to or from a foundation
                if(m.fromPile >= 90 && m.toPile < 90) {
                    addScore(1);
                } else if (m.toPile >= 90 && m.fromPile < 90) {
                    addScore(-1);
                } 
            }
            
        }
    }
    
    public boolean isWon() {
        // Won only when each of the four foundations holds a full suit of deckType.getMaxRank()
        // cards.
        for (ArrayList<Card> f : foundations) {
            if (f == null || f.size() != deckType.getMaxRank()) return false;
        }
        return true;
    }

    @Override
    protected void applyMove(GameSession.Move move, boolean undo) { 
        if(undo) undoMove(move);
        else doMove(move);
    }

    // Restores the game from its serialized form
    @Override
    public int parseState(String state) {
        
        reset();
        if (StringUtils.isBlank(state)) {
            return 0;
        }
        // Remove the checksum before parsing
        String data = StringUtils.stripChecksum(state);
        if(data ==null) return -1;   
        // Twenty fields in the order written by toString: header, deck type, state, elapsed seconds,
        // action count, score, deck, 7 tableau piles, 4 foundations, waste and moves.
        String[] parts = StringUtils.splitPadded(data, '|', 20);
        if (parts == null) return -2;
        
        moves= new ArrayList<>();
        moveIndex = 0;
        deck = new CardList();
        this.tableau = new CardList[7];
        for (int i = 0; i < this.tableau.length; i++) {
            this.tableau[i] = new CardList();
        }
        this.foundations = new CardList[4];
        for (int i = 0; i < this.foundations.length; i++) {
            this.foundations[i] = new CardList();
        }
        this.waste = new CardList();
        try
        {
           if(!parts[0].equals(SERIAL_HEADER)) return -3;
           int idx = 1;
           this.deckType = parseDeckType(parts[idx++]);
           this.state = Integer.parseInt(parts[idx++]);
           this.elapsedSeconds = Float.parseFloat(parts[idx++]);
           this.actionCount = Integer.parseInt(parts[idx++]);
           this.score = Integer.parseInt(parts[idx++]);
           
           this.deck.parseList(parts[idx++]);
         
           // tableau
           for (int i = 0; i < this.tableau.length; i++) {
               this.tableau[i].parseList(parts[idx++]);
            
           }       
           for (int i = 0; i < this.foundations.length; i++) {
               this.foundations[i].parseList(parts[idx++]);
           }

           this.waste.parseList(parts[idx++]);
          
            String movestring = parts[idx++];
            if(!StringUtils.isBlank(movestring)) {
                loadMoves(movestring);
            }
             
        }
        catch(Exception e)
        {  
            reset();
            return -99;
        }
       
        return 0;
    }

    // Fills outLengths with the length of the face-up run on top of each tableau pile (0 if the pile is empty)
    public void getRunLengths(int[] outLengths) {
        if (outLengths == null || outLengths.length != this.tableau.length) return;
        for (int p = 0; p < this.tableau.length; p++) {
            CardList pile = this.tableau[p];
            int len = 0;
            if (pile.size() < 1) {
                 len = 0;
            } else {
                Card top = pile.peekLast();
                
                len = 1;
                // Walks down from the top and stops at the first face-down card or the first card
                // the one above cannot stack on, e.g. two chained face-up cards over a face-down
                // card give 2.
                for (int j = 1; j < pile.size(); j++) {
                    Card next = pile.get(pile.size()-1-j);
                    if (next.rotated) break;
                    if (deckType.canStackAlternate(top, next)) {
                        len++;
                        top = next;
                    } else {
                        break;
                    }
                }
            }
            outLengths[p] = len;
        }
    }
    
    // Checks if the top cardCount cards of fromPile can be moved to toPile
    public boolean canMoveRun(int fromPile, int cardCount, int toPile) {
        if (fromPile <=0 || fromPile > tableau.length || toPile <=0 || toPile > tableau.length) return false;
        ArrayList<Card> fromList = tableau[fromPile-1];
        CardList toList = tableau[toPile-1];
        if (fromList.size() < cardCount) return false;
        Card first = fromList.get(fromList.size()-cardCount);
        // An empty pile only takes a card of the empty-pile rank
        if (toList.size() == 0) {           
            return first.rank == deckType.getKingRank();
        }
        Card target = toList.peekLast();
        return deckType.canStackAlternate(first, target);
    }
    
    // Checks if a card can be moved to a pile
    public boolean canMoveTo(Card card, int toPile) {
        if (card == null || card.isEmpty()) return false;
        if (toPile >= 90){
            CardList f = foundations[toPile - 90];
            // A rank-1 card may only start an empty foundation, and nothing else may go onto an
            // empty foundation.
            if(card.rank == 1) return f.size() == 0;
            if(f.size() > 0) {
                Card p = f.peekLast();
                if(p!= null && p.suit == card.suit && deckType.isPrecedingRank(p,card)) return true;  
            }
            return false;
        } else if (toPile >= 1) {
            CardList p = tableau[toPile-1];
            // An empty tableau pile only takes a card of deckType.getKingRank().
            if (p.size() == 0) return card.rank == deckType.getKingRank();
            Card top = p.peekLast();
            return top != null && deckType.canStackAlternate(card, top);
        }
        return false;
    }
    
    @Override
    public boolean isSolved() {
        // The deck must be empty and at most one card may remain on the waste.
        if(waste.size() > 1 || deck.size() != 0) return false; // at most one card may remain on the waste
        int count = waste.size();
        for (CardList p : tableau) {
            for(Card c: p) {
                if(c.rotated) return false; // if we have hidden cards, game is not solved
            }
            count+= p.size();
        }
        
        // A board with nothing left on the waste or tableau, e.g. once every card is on the
        // foundations, is not reported as solved here.
        return count > 0;
    }

    @Override
    public void reset() {
        super.reset();
        // With the piles null, toString returns an empty string until a game is started or parsed.
        this.tableau = null;
        this.foundations = null;
        this.waste = null;
        
    }
    
    @Override
    public int getGameId() { return this.drawCount == 1? 15: 16; }

    @Override
    public void startGame(Settings settings, Random random) {
        super.startGame(settings, random); 
        this.tableau = new CardList[7];
        for (int i = 0; i < this.tableau.length; i++) this.tableau[i] = new CardList();
        this.foundations = new CardList[4];
        for (int i = 0; i < this.foundations.length; i++) this.foundations[i] = new CardList();
        this.waste = new CardList();

        // Deal
        for (int col = 0; col < 7; col++) {
            ArrayList<Card> p = tableau[col];
            for (int row = 0; row <= col; row++) {
                Card c = deck.removeLast(); // top of deck
                if (row == col) c.rotated = false;
                p.add(c);
            }
        }
        setReady();
    }
    
    @Override
    public String toString() {
        // Returns an empty string rather than serializing a partly built game.
        if (tableau == null || foundations == null || waste == null || deck ==null) return  "";
        for(int i =0; i < tableau.length; i++) {
            if(tableau[i]==null)  return "";
        }
        for(int i =0; i < foundations.length; i++) {
            if(foundations[i]==null)  return "";
        }
        StringBuilder sb  = new StringBuilder();
        sb.append(SERIAL_HEADER);
        sb.append('|');
        sb.append(deckType.getLabel(winningDealId));
        sb.append('|');
        sb.append(this.state);
        sb.append('|');
        
        sb.append(this.elapsedSeconds);
        sb.append('|');
        sb.append(this.actionCount);
        sb.append('|');
        
        sb.append(this.score);
        sb.append('|');
        sb.append(this.deck.toString());
        sb.append('|');
        for(CardList l: tableau) {
           sb.append(l.toString());
           sb.append('|');
        }
        
        for(CardList l: foundations) {
           sb.append(l.toString());
           sb.append('|');
        }
        sb.append(waste.toString());
        sb.append('|');
        sb.append(this.serializeMoves());
        sb.append('|');
       
        // The checksum is stripped again by parseState before the fields are split.
        return StringUtils.withChecksum(sb.toString());
    }

    @Override
    protected GameSession.Move decodeMove(String s) {
        Move m = new Move(s);
        if(m.isEmpty()) return null;
        return m;
    }
}
