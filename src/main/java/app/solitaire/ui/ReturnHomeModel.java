/*
 * Runs a patience game in which cards are dealt one at a time onto a growing row of single-card
 * stacks, and any two stacks exactly two places apart whose top cards share a rank or suit can be
 * merged: the higher-indexed stack is appended onto the lower one and removed. Moves are Move
 * objects applied through applyMove in either direction, and each merge records the kept stack's
 * old size so undo can split it again. After every forward step the game ends once the deck is
 * empty or 20 stacks exist and no merge remains. It is won with an empty deck and two stacks.
 * parseState and toString share one checksummed nine-field '|' format.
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

public class ReturnHomeModel extends GameSession {

    /**
     * Row of stacks, left to right. It is null before startGame, after reset, and after parsing a
     * blank string.
     */
    public ArrayList<CardList> stacks;
    
    /**
     * The inner loop starts two past j, but canMerge accepts only a distance of exactly two, so in
     * effect each pair (j, j+2) is tested. With two or fewer stacks no such pair exists.
     */
    private boolean hasMatchingPair() {
        if ( stacks.size() <= 2 ) return false;
        
        for (int j = 0; j < stacks.size(); ++j) {
            for (int k = j + 2; k < stacks.size(); ++k) {
                if ( canMerge(j, k) ) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private void applyForward(GameSession.Move baseMove) {
        Move move = (Move) baseMove;
        if ( move.newStack ) {
            // Deals the deck's last card into a new stack at the right end of the row.
            Card c = deck.takeLast(false);
            CardList composite = new CardList();
            composite.add(c);
            stacks.add(composite);
        }
        else if ( move.keptStack >= 0 && move.mergedStack >= 0 ) {
            addScore(1);
            // The stack at mergedStack is appended onto keptStack, and that stack is removed.
            int firstStack = move.keptStack;
            int secondStack = move.mergedStack;
            
            CardList s1 = stacks.get(firstStack);
            // Records the kept stack's size before appending so applyUndo knows where the merged
            // cards begin. E.g. kept holds 3 cards and merged holds 2: cut is 3, and cards 3 and 4
            // go back on undo.
            move.cut = s1.size();
            
            CardList s2 = stacks.get(secondStack);
            
            for (int i = 0; i < s2.size(); ++i) {
                s1.add(new Card(s2.get(i), false));
            }
            
            // Removing mergedStack shifts each later stack one place left. keptStack keeps its
            // position when it is the lower index, as Move(int,int) arranges.
            stacks.remove(secondStack);
        }
        
        // Checked after every forward move, even one where neither branch ran. E.g. deck empty
        // with two stacks left: hasMatchingPair is false and canFinish is true, so the game ends
        // as a win.
        if ( (deck.size() == 0 || stacks.size() >= 20) && !hasMatchingPair() ) {
            end( canFinish() );
        }
    }

    private void applyUndo(GameSession.Move baseMove) {
        Move move = (Move) baseMove;
        if ( move.newStack ) {
            // Put the last card back into the deck.
            if ( stacks.size() > 0 ) {
                // When later moves are undone first, the last stack holds only the card this deal
                // created, so removing the whole stack loses nothing.
                CardList stack = stacks.get(stacks.size() - 1);
                deck.add(new Card(stack.peekLast(), true));
                stacks.remove(stacks.size() - 1);
            }
        }
        else if ( move.keptStack >= 0 && move.mergedStack >= 0 ) {
            addScore(-1);
            CardList s1 = stacks.get(move.keptStack);
            CardList s2 = new CardList(); // Source stack.
            // Copies the cards from cut onward, which are the ones the merge appended, then trims
            // the kept stack back to its old size.
            for (int i = move.cut; i < s1.size(); ++i) {
                s2.add(new Card(s1.get(i)));
            }
            
            while ( s1.size() > move.cut ) {
                s1.removeLast();
            }
            
            // The split-off cards return to mergedStack, where applyForward took them from.
            stacks.add(move.mergedStack, s2);
        }
    }
    
    /**
     * A win requires an empty deck and exactly two stacks left.
     */
    private boolean canFinish() {
        return deck.size() == 0 && stacks.size() == 2;
    }
    
    // Common Game interface.
    
    @Override
    protected void applyMove(GameSession.Move move, boolean undo) {
        // Both helpers cast the move to this class's Move.
        if ( undo ) {
            applyUndo(move);
        }
        else {
            applyForward(move);
        }
    }

    /**
     * Rebuilds the whole session from text made by toString. Returns 0 on success or on a blank
     * string (leaving stacks null), -1 when the checksum strip fails, -2 when the split fails, -3
     * on a wrong header, and -99 after resetting again when any field fails to parse.
     */
    @Override
    public int parseState(String encoded) {
        reset();
        
        if ( StringUtils.isBlank(encoded) ) return 0;
        
        encoded = StringUtils.stripChecksum(encoded);
        if ( encoded == null ) return -1;
        
        // Expects 9 '|' fields in the order toString writes them: header, deck type, state, time,
        // actions, score, deck, stacks, moves.
        String[] tokens = StringUtils.splitPadded(encoded, '|', 9);
        if ( tokens == null ) return -2;
        
        // Fresh containers replace whatever reset left, so parsing fills empty lists.
        deck = new CardList();
        stacks = new ArrayList<CardList>();
        moves = new ArrayList<>();
        moveIndex = 0;
        
        try {
            // Check the header.
            if ( !tokens[0].equals("SolReturnHome.1") ) return -3;
            
            deckType = parseDeckType(tokens[1]);
            state = Integer.parseInt(tokens[2]);
            elapsedSeconds = Float.parseFloat(tokens[3]);
            actionCount = Integer.parseInt(tokens[4]);
            score = Integer.parseInt(tokens[5]);
            
            deck.parseList(tokens[6]);
            
            String stacksEncoded = tokens[7];
            String movesEncoded = tokens[8];
            
            if ( !StringUtils.isBlank(stacksEncoded) ) {
                DeckUtils.parseStacks(stacksEncoded, stacks);
            }
            
            if ( !StringUtils.isBlank(movesEncoded) ) {
                loadMoves(movesEncoded);
            }
            
            return 0;
        }
        catch (Exception e) {
            reset();
            return -99;
        }
    }
    
    /**
     * Finds the first stack whose top card has the same rank and suit as tile. Returns -1 for a
     * null or empty tile or when nothing matches; only top cards are compared.
     */
    public int indexOfStack(Card tile) {
        if ( tile != null && !tile.isEmpty() ) {
            for (int j = 0; j < stacks.size(); ++j) {
                Card c = stacks.get(j).peekLast();
                if ( c != null && c.rank == tile.rank && c.suit == tile.suit ) {
                    return j;
                }
            }
        }
        
        return -1;
    }
    
    public boolean canAddStack(boolean force) {
        // force is not used. The 20-stack cap is the same one applyForward uses to end the game,
        // and a deal needs a card left in the deck.
        return deck.size() > 0 && stacks.size() < 20;
    }
    
    /**
     * E.g. stacks 1 and 3 topped by the 7 and 2 of hearts can merge by suit, while stacks 1 and 2
     * never can, whatever their cards.
     */
    public boolean canMerge(int stack1, int stack2) {
        if ( stack1 < 0 || stack2 < 0 || stack1 >= stacks.size() ||
                stack2 >= stacks.size() ) return false;
        
        boolean included = (stack1 == stack2 - 2) || (stack2 == stack1 - 2);
        if ( !included ) return false;
        
        Card t1 = stacks.get(stack1).peekLast();
        Card t2 = stacks.get(stack2).peekLast();
        
        return t1.rank == t2.rank || t1.suit == t2.suit;
    }
    
    @Override
    public void reset() {
        super.reset();
        // Clearing stacks makes toString return an empty string until a game is started or parsed.
        stacks = null;
    }
    
    @Override
    public void startGame(Settings settings, Random rng) {
        super.startGame(settings, rng);
        
        // Four cards per rank. Either branch leaves 40 cards: 48 minus the eight cards of ranks 8
        // and 9, or 52 minus the twelve cards of ranks 8, 9 and 13. Other deck sizes are kept
        // whole.
        int numCards = deckType.getMaxRank() * 4;
        
        // Remove all 8s and 9s from the deck with 48 cards.
        if ( numCards == 48 ) {
            deck.removeByRank(8);
            deck.removeByRank(9);
        }
        else if ( numCards == 52 ) {
            deck.removeByRank(8);
            deck.removeByRank(9);
            deck.removeByRank(13);
        }
        
        stacks = new ArrayList<CardList>();
        
        // Deals three cards from the deck's end as the opening stacks, so 37 of 40 remain to be
        // dealt.
        for (int i = 0; i < 3; ++i) {
            Card c = deck.removeLast();
            c.setRotated(false);
            
            CardList stack = new CardList();
            stack.add(c);
            stacks.add(stack);
        }
        
        setReady();
    }
    
    @Override
    public String toString() {
        if ( stacks == null ) return "";
        
        // Field order must match parseState. A trailing '|' follows the moves, and the checksum
        // covers the whole text.
        String encoded = "SolReturnHome.1" + "|" +
                deckType.getLabel(winningDealId) + "|" +
                state + "|" +
                elapsedSeconds + "|" +
                actionCount + "|" +
                score + "|" + 
                deck.toString() + "|" +
                DeckUtils.formatStacks(stacks) + "|" +
                serializeMoves() + "|";
        
        return StringUtils.withChecksum(encoded);
    }
    
    @Override
    protected GameSession.Move decodeMove(String encoded) {
        // Bad text still yields a Move: parse resets it to no deal and both indices -1, which
        // applies as no change.
        return new Move(encoded);
    }
    
    // Returns the unique identifier for this puzzle.
    @Override
    public int getGameId() {
        return 22;
    }
    
    // Custom Move implementations.
    public static class Move extends GameSession.Move {
        boolean newStack; // Set if move is "dealing" a new card to the end.
        int keptStack; // Stack that takes the merged cards.
        int mergedStack; // Stack appended onto keptStack and removed.
        int cut; // The size of the first stack before the merge.

        public Move(boolean newStack) {
            reset();
            this.newStack = newStack;
        }

        void reset() {
            newStack = false;
            keptStack = -1;
            mergedStack = -1;
            cut = 0;
        }

        /**
         * Reads the four comma fields written by toString. On a wrong field count or a number that
         * fails to parse, the move is reset and -1 returned.
         */
        public int parse(String encoded) {
            reset();
            
            String[] tokens = StringUtils.splitPadded(encoded, ',', 4);
            if ( tokens == null || tokens.length != 4 ) return -1;

            try {
                newStack = Integer.parseInt(tokens[0]) == 1;
                keptStack = Integer.parseInt(tokens[1]);
                mergedStack = Integer.parseInt(tokens[2]);
                cut = Integer.parseInt(tokens[3]);
            }
            catch (Exception e) {
                reset();
                return -1;
            }
            
            return 0;
        }

        @Override
        public String toString() {
            // E.g. merging stacks 3 and 5 when stack 3 held 2 cards writes 0,3,5,2, and a deal
            // writes 1,-1,-1,0.
            return (newStack ? "1" : "0") + "," +
                    keptStack + "," +
                    mergedStack + "," +
                    cut;
        }
        
        public Move(int stack1, int stack2) {
            reset();
            // Puts the lower index in keptStack, so the higher stack merges onto the lower one.
            if (stack1 > stack2) {
                keptStack = stack2;
                mergedStack = stack1;
            }
            else {
                keptStack = stack1;
                mergedStack = stack2;
            }
        }
        
        public Move(String encoded) {
            // The result of parse is dropped, so on failure the move stays in its reset state.
            parse(encoded);
        }

    }
}
