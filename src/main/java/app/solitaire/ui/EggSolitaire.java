/*
 * Holds the rules and state of a pairs-to-ten solitaire played on 21 pegs laid out in rings, with
 * a stock and a waste pile. startGame trims the deck to 40 cards and deals one face-up card per
 * slot. Each slot's dependency list decides through canPlayAt when its card becomes reachable, and
 * canPair accepts either one card worth ten or two cards summing to ten. applyMove performs or
 * undoes a flip or a removal, scores one point per removed card, and ends the game when the board
 * is cleared or no play is left. toString and parseState round-trip the whole session, including
 * the move list, as a checksummed pipe-separated string.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Random;

/**
 * The deck, moves, score and state fields used below come from GameSession.
 */
public class EggSolitaire extends GameSession {

    /** Rows. */
    public static int	rows	= 4;

    /** Columns. */
    public static int	cols	= 4;

    /**
     * A board position and the (1-based) slots that must be empty before it can be played; 0 means no dependency.
     */
    public static class Slot {

        /**
         * Grid position in card units, which EggScreen uses as column and row; half steps such as
         * 2.5 put inner slots between outer ones.
         */
        float	posX;

        float	posY;

        /**
         * Dependencies read by canPlayAt; unused ones stay 0.
         */
        int		first;
        int		second;
        int		third;
        int		fourth;

        /**
         * With no dependencies, the slot is playable from the start of the game.
         */
        Slot( float x, float y ) {
            this.posX = x;
            this.posY = y;
            this.first = this.second = this.third = this.fourth = 0;
        }

        Slot( float x, float y, int slot1, int slot2 ) {
            this.posX = x;
            this.posY = y;
            this.first = slot1;
            this.second = slot2;
            this.third = this.fourth = 0;
        }

        Slot( float x, float y, int slot1, int slot2, int slot3 ) {
            this.posX = x;
            this.posY = y;
            this.first = slot1;
            this.second = slot2;
            this.third = slot3;
            this.fourth = 0;
        }

        Slot( float x, float y, int slot1, int slot2, int slot3, int slot4 ) {
            this.posX = x;
            this.posY = y;
            this.first = slot1;
            this.second = slot2;
            this.third = slot3;
            this.fourth = slot4;
        }

    }

    /** Pegs. */
    public CardList				pegs;

    /** Waste pile. */
    public CardList				waste;

    /** Slot definitions. */
    private Slot				slots[]	= new Slot[ 21 ];

    private final int			limit	= 10;

    /**
     * Construct a new instance.
     */
    public EggSolitaire() {
        // Cards clear from the outside in. Slot 1 in the centre opens only when slots 2 to 5 are
        // empty. Those wait on the ring of slots 6 to 13, and that ring waits on the outer slots
        // 14 to 21, which have no dependencies.
        this.slots[ 0 ] = new Slot( 2.5f, 2.5f, 2, 3, 4, 5 );
        // For example, slot 2 opens once slots 6, 7 and 9 are empty.
        this.slots[ 1 ] = new Slot( 2.0f, 2.0f, 6, 7, 9 );
        this.slots[ 2 ] = new Slot( 3.0f, 2.0f, 7, 8, 10 );
        this.slots[ 3 ] = new Slot( 2.0f, 3.0f, 9, 11, 12 );
        this.slots[ 4 ] = new Slot( 3.0f, 3.0f, 10, 12, 13 );

        // For example, slot 6 waits for outer slots 14 and 16.
        this.slots[ 5 ] = new Slot( 1.5f, 1.5f, 14, 16 );
        this.slots[ 6 ] = new Slot( 2.5f, 1.5f, 14, 15 );
        this.slots[ 7 ] = new Slot( 3.5f, 1.5f, 15, 17 );
        this.slots[ 8 ] = new Slot( 1.5f, 2.5f, 16, 18 );
        this.slots[ 9 ] = new Slot( 3.5f, 2.5f, 17, 19 );
        this.slots[ 10 ] = new Slot( 1.5f, 3.5f, 18, 20 );
        this.slots[ 11 ] = new Slot( 2.5f, 3.5f, 20, 21 );
        this.slots[ 12 ] = new Slot( 3.5f, 3.5f, 21, 19 );

        // Outer slots have no dependencies and are open from the start.
        this.slots[ 13 ] = new Slot( 2.0f, 1.0f );
        this.slots[ 14 ] = new Slot( 3.0f, 1.0f );
        this.slots[ 15 ] = new Slot( 1.0f, 2.0f );
        this.slots[ 16 ] = new Slot( 4.0f, 2.0f );
        this.slots[ 17 ] = new Slot( 1.0f, 3.0f );
        this.slots[ 18 ] = new Slot( 4.0f, 3.0f );
        this.slots[ 19 ] = new Slot( 2.0f, 4.0f );
        this.slots[ 20 ] = new Slot( 3.0f, 4.0f );
    }

    /**
     * Check for a play on the current board.
     * 
     * <p>
     * Plays allowed are:
     * <ul>
     * <li>deck is not empty</li>
     * <li>any playable card worth ten on its own</li>
     * <li>any pair of playable cards (pegs or waste top) worth ten together</li>
     * </ul>
     * 
     * @return {@code true} if a play is available
     */
    private boolean hasPlayableMove() {
        // A non-empty stock always allows a flip, so the board is only searched once the stock is
        // exhausted.
        if (this.deck.size() > 0) return true;

        // Entries are 1-based peg numbers, with 0 standing for the waste top. At most 21 pegs plus
        // the waste are stored, well inside 40 entries.
        int playable[] = new int[ 20 * 2 ];
        // total counts the filled entries; the rest of the array is ignored.
        int total = 0;
        for (int i = 0; i < this.pegs.size(); i++) {
            if (!this.pegs.get( i ).isEmpty()) {
                int peg = i + 1;
                if (this.canPlayAt( peg )) playable[ total++ ] = peg;
            }
        }
        // The waste top is always playable, so it is added as code 0.
        if (this.waste.size() > 0) playable[ total++ ] = 0;

        if (total > 0) {
            boolean found = false;
            int i = 0;
            // The loop stops at the first pair found, and a lone ten returns at once.
            while (i < total && !found) {
                int first = playable[ i ];
                // A single card worth ten is a play by itself, so it is checked before pairing it
                // with later entries.
                if (this.canPair( first, -1 )) return true;
                i++;
                // Only entries after first are tried, so each unordered pair is tested once.
                for (int j = i; j < total; j++) {
                    if (this.canPair( first, playable[ j ] )) {
                        found = true;
                        break;
                    }
                }
            }
            // For example, playable {14, 15, 0} with values 3, 4 and 7: 3 is not ten, 3 + 4 fails,
            // and 3 + 7 = 10 sets found.
            return found;
        }
        return false;
    }

    /**
     * Applies a move: a flip turns the top deck card onto the waste; otherwise the matched cards are removed and
     * scored.
     * 
     * <p>
     * Ends the game when all pegs are cleared, or when no play is left.
     */
    private void performMove( Move m ) {
        if (m.flipped) {
            // flip card
            Card flipped = this.deck.removeLast();
            if (flipped != null) {
                // Turned face up on the waste; undoMove turns it back.
                flipped.setRotated( false );
                this.waste.add( flipped );
            }
        }
        else if (m.sourcePeg != null) {
            // remove source slot
            int s1 = m.source;
            if (s1 == 0) {
                // Source 0 is the waste top, which is the list's last element.
                this.waste.removeLast();
            }
            else if (s1 > 0) {
                // Pegs are emptied in place and never removed, so the list keeps one entry per
                // slot and 1-based slot numbers stay aligned with slots[]. Undo refills the same
                // entry with copyFrom.
                this.pegs.get( s1 - 1 ).clear();
            }
            // One point per removed card, so a pair scores 2 and a lone ten scores 1.
            this.addScore( 1 );

            if (m.targetPeg != null) {
                // remove matching slot
                int s2 = m.target;
                if (s2 == 0) {
                    this.waste.removeLast();
                }
                else if (s2 > 0) {
                    this.pegs.get( s2 - 1 ).clear();
                }
                this.addScore( 1 );
            }

            // Winning adds 10 on top of the one point per removed card.
            if (isWon()) {
                // The bonus is added before end(true), so the final score includes it.
                this.addScore( 10 );
                this.end( true );
            }
        }
        // This also runs after flips, so turning the last deck card with no pair left ends the
        // game.
        if (!this.isFinished()) {
            // check for game over
            if (!hasPlayableMove()) {
                // Ending here is what EggScreen detects through isFinished after addMove.
                this.end( false );
            }
        }
    }

    /**
     * Reverts a move applied by {@link #performMove(Move)}.
     */
    private void undoMove( Move m ) {
        if (m.flipped) {
            // return card to deck
            Card wasted = this.waste.removeLast();
            if (wasted != null) {
                // A returned card goes back face down, mirroring setRotated(false) on flip.
                wasted.rotated = true;
                this.deck.add( wasted );
            }
        }
        else {
            // Only moves that named a source slot and card restore anything.
            if (m.source >= 0 && m.sourcePeg != null) {
                // restore source slot
                this.addScore( -1 );
                int s1 = m.source;
                if (s1 == 0) {
                    // Appending restores the card as the waste top, where it was removed from.
                    this.waste.add( m.sourcePeg );
                }
                else {
                    // copyFrom refills the emptied Card object in place, keeping its list
                    // position.
                    this.pegs.get( s1 - 1 ).copyFrom( m.sourcePeg );
                }
            }
            if (m.target >= 0 && m.targetPeg != null) {
                // restore matching slot
                this.addScore( -1 );
                int s2 = m.target;
                if (s2 == 0) {
                    this.waste.add( m.targetPeg );
                }
                else {
                    this.pegs.get( s2 - 1 ).copyFrom( m.targetPeg );
                }
            }
        }
    }

    /**
     * Determine whether the board has been won.
     * 
     * @return {@code true} if all the pegs are cleared
     */
    private boolean isWon() {
        if (this.pegs.allEmpty()) {
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // GameSession implementation
    // ------------------------------------------------------------------------

    @Override
    protected void applyMove( GameSession.Move t, boolean undo ) {
        // Forward and backward moves share this one entry point; the cast holds because decodeMove
        // and EggScreen only build this Move type.
        if (undo) this.undoMove( (Move) t );
        else this.performMove( (Move) t );
    }

    @Override
    public int parseState( String state ) {
        // Return codes: 0 for a blank string, leaving the session reset; -1 for a checksum
        // failure, -2 for a split failure, -3 for a wrong header, and -99 for any other parse
        // error, after which the session is reset again.
        this.reset();
        if (StringUtils.isBlank( state )) {
            return 0;
        }
        String data = StringUtils.stripChecksum( state );
        if (data == null) {
            return -1;
        }
        // Expects ten fields separated by '|'.
        String parts[] = StringUtils.splitPadded( data, '|', 10 );
        if (parts == null) {
            return -2;
        }

        // These fresh lists are filled below; on any exception, reset discards them.
        this.deck = new CardList();
        this.pegs = new CardList();
        this.waste = new CardList();
        // The move history restarts empty before loadMoves runs.
        this.moves = new ArrayList<GameSession.Move>();
        this.moveIndex = 0;
        try {
            // Field order must match toString: header, deck type, state, elapsed seconds, action
            // count, score, deck, pegs, waste, moves.
            if (!parts[ 0 ].equals( "SolTheEgg.1" )) {
                this.reset();
                return -3;
            }
            // Reads the label that toString writes with getLabel.
            this.deckType = this.parseDeckType( parts[ 1 ] );
            // The saved state is kept as it is; EggScreen deals only when it equals 10.
            this.state = Integer.parseInt( parts[ 2 ] );
            this.elapsedSeconds = Float.parseFloat( parts[ 3 ] );
            this.actionCount = Integer.parseInt( parts[ 4 ] );
            this.score = Integer.parseInt( parts[ 5 ] );
            this.deck.parseList( parts[ 6 ] );
            this.pegs.parseList( parts[ 7 ] );
            this.waste.parseList( parts[ 8 ] );
            String movesText = parts[ 9 ];
            // A blank moves field leaves the move list empty.
            if (!StringUtils.isBlank( movesText )) this.loadMoves( movesText );
        }
        catch (Exception ex) {
            this.reset();
            return -99;
        }
        return 0;
    }

    /**
     * Returns the slot for a 1-based index, or {@code null} if out of range.
     */
    public final Slot getSlot( int index ) {
        // Index 1 to 21 maps to slots[0] to slots[20].
        int i = index - 1;
        if (i >= 0 && i < this.slots.length) return this.slots[ i ];
        return null;
    }

    /**
     * A peg can be played once all the slots it depends on are empty.
     */
    public boolean canPlayAt( int index ) {
        // Uses the same 1-based mapping as getSlot.
        int i = index - 1;
        if (i >= 0 && i < this.slots.length) {
            // Dependencies are read once per call; the checks below test the longest filled list
            // first.
            int first = this.slots[ i ].first;
            int second = this.slots[ i ].second;
            int third = this.slots[ i ].third;
            int fourth = this.slots[ i ].fourth;

            // Dependencies must be packed from first. A zero ends the list, so a nonzero value
            // placed after a zero is never checked.
            if (first > 0 && second > 0 && third > 0 && fourth > 0) {
                // For example, slot 1 needs pegs 2, 3, 4 and 5 all empty.
                return this.pegs.get( first - 1 ).isEmpty() && this.pegs.get( second - 1 ).isEmpty()
                        && this.pegs.get( third - 1 ).isEmpty() && this.pegs.get( fourth - 1 ).isEmpty();
            }

            // For example, slot 2 (6, 7, 9) takes this branch.
            if (first > 0 && second > 0 && third > 0) {
                return this.pegs.get( first - 1 ).isEmpty() && this.pegs.get( second - 1 ).isEmpty()
                        && this.pegs.get( third - 1 ).isEmpty();
            }
            // For example, slot 6 (14, 16) takes this branch.
            if (first > 0 && second > 0) {
                return this.pegs.get( first - 1 ).isEmpty() && this.pegs.get( second - 1 ).isEmpty();
            }
            if (first > 0) return this.pegs.get( first - 1 ).isEmpty();
            // Outer slots 14 to 21 reach here and are always playable.
            return true;
        }
        // Out-of-range indices, including 0 for the waste, are never playable as pegs.
        return false;
    }

    /**
     * Check a pair of slots for a match.
     * 
     * @param source slot index; negative=none, 0=waste, positive=peg
     * @param target slot index; negative=none, 0=waste, positive=peg
     * @return {@code true} if the cards are worth ten together, or a single card is worth ten on its own
     */
    public boolean canPair( int source, int target ) {
        Card source_card = null;
        if (source < 0) {
            source_card = null;
        }
        else if (source > 0) {
            // A cleared peg is still a Card object, and cardValue gives it 0.
            source_card = this.pegs.get( source - 1 );
        }
        else {
            // Index 0 is the waste top.
            source_card = this.waste.peekLast();
        }
        Card target_card = null;
        if (target < 0) {
        }
        else if (target > 0) {
            target_card = this.pegs.get( target - 1 );
        }
        else {
            target_card = this.waste.peekLast();
        }
        // A lone ten counts only when the other side is null. With both cards present they must
        // sum to ten, for example 3 and 7.
        if ((source_card != null || target_card != null)) {
            // For example, canPair(14, -1) with a ten on slot 14 is true; canPair(14, 15) with 10
            // and 5 falls through to a sum of 15 and is false.
            if (this.cardValue( source_card ) == 10 && target_card == null) return true;
            if (this.cardValue( target_card ) == 10 && source_card == null) return true;

            if (source_card != null && target_card != null) {
                // For example, ranks 3 and 7 give 10 and match.
                return (this.cardValue( source_card ) + this.cardValue( target_card )) == 10 ? true
                        : false;
            }
        }
        return false;
    }

    /**
     * Calculate a card's value.
     * 
     * <p>
     * The value is the card's rank, except for 40- and 48-card decks, where ranks 10, 11 and 12 count as 8, 9 and
     * 10.
     * 
     * @param card card (by rank); null or empty card returns 0
     * @return value
     */
    public int cardValue( Card card ) {
        // An empty card counts 0, so it adds nothing to a pair's sum.
        if (card == null || card.isEmpty()) return 0;
        // The deck size is inferred as four cards per rank.
        int deckSize = this.deckType.getMaxRank() * 4;
        // Example: a 48-card deck loses ranks 8 and 9 in startGame, then ranks 10, 11 and 12 count
        // as 8, 9 and 10, so rank 11 pairs with rank 1.
        if (deckSize == 40 || deckSize == 48) {
            int rank = card.rank;
            // For example, rank 12 counts 10, so it clears on its own, and rank 10 counts 8, so it
            // pairs with rank 2.
            if (rank == 12) return 10;
            if (rank == 11) return 9;
            if (rank == 10) return 8;
        }
        // Otherwise the rank is the value; a 52-card deck trimmed to ranks 1 to 10 has only rank
        // 10 clearing alone.
        return card.rank;
    }

    @Override
    public void reset() {
        // The base reset runs first, then the peg and waste lists are dropped.
        super.reset();
        // Null pegs mark the session as unstarted for toString.
        this.pegs = null;
        this.waste = null;
    }

    @Override
    public void startGame( Settings settings, Random random ) {
        // The trimming below works on the deck left by the inherited start.
        super.startGame( settings, random );

        int deckSize = this.deckType.getMaxRank() * 4;
        // Both the 48- and 52-card decks are cut to ten ranks of four, 40 cards.
        if (deckSize == 48) {
            // reduce deck size
            this.deck.removeByRank( 8 );
            this.deck.removeByRank( 9 );
        }
        else if (deckSize == 52) {
            // reduce deck size
            this.deck.removeByRank( 11 );
            this.deck.removeByRank( 12 );
            this.deck.removeByRank( 13 );
        }

        this.pegs = new CardList();
        // One face-up card per slot, 21 in all, is taken from the deck top. With 40 cards, 19 stay
        // in the deck for flips.
        int peg_card_count = this.slots.length;
        for (int i = 0; i < peg_card_count; i++) {
            // Cards come off the deck top, so pegs[0] holds the first card dealt.
            Card c = this.deck.removeLast();
            c.setRotated( false );
            // Pegs list index i belongs to slot i + 1.
            this.pegs.add( c );
        }
        this.waste = new CardList();
        this.setReady();
    }

    // ------------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        // An unstarted or reset session serializes to an empty string, which parseState accepts as
        // blank and returns 0.
        if (this.pegs == null) return "";
        // Fields are written in the order parseState reads them, and the deck type goes out as its
        // label.
        String data = "SolTheEgg.1" + "|" + this.deckType.getLabel( this.winningDealId ) + "|" + this.state + "|"
                + this.elapsedSeconds + "|" + this.actionCount + "|" + this.score + "|"
                + this.deck.toString() + "|" + this.pegs + "|" + this.waste + "|" + this.serializeMoves()
                + "|";
        // parseState checks and strips this checksum.
        return StringUtils.withChecksum( data );
    }

    @Override
    protected GameSession.Move decodeMove( String data ) {
        return new Move( data );
    }

    // ------------------------------------------------------------------------
    // Moves
    // ------------------------------------------------------------------------

    public static class Move extends GameSession.Move {

        /**
         * Slot indices: 0 is the waste, a positive value is a peg, and -1 means none.
         */
        int			source;
        int			target;

        /**
         * Cards recorded with the move; undoMove puts them back and toString stores them.
         */
        Card		sourcePeg;
        Card		targetPeg;

        /**
         * Set for a stock flip, which ignores the other fields.
         */
        boolean		flipped;

        void clear() {
            this.flipped = false;
            // -1 means no slot, matching the negative "none" convention of canPair.
            this.source = this.target = -1;
            this.sourcePeg = this.targetPeg = null;
        }

        /**
         * A flip move has no source, target or cards.
         */
        public Move( boolean flip ) {
            this.clear();
            this.flipped = flip;
        }

        /**
         * Constructor.
         * 
         * @param s1 source slot index; 0=waste, non-zero=peg slot
         * @param c1 source card
         * @param s2 target slot index; 0=waste, non-zero=peg slot
         * @param c2 target card
         */
        public Move( int s1, Card c1, int s2, Card c2 ) {
            // Slot numbers and cards are stored as given, without checks.
            this.clear();
            this.source = s1;
            this.target = s2;
            this.sourcePeg = c1;
            this.targetPeg = c2;
        }

        /**
         * Constructor.
         * 
         * @param data serialized move
         */
        public Move( String data ) {
            this.parse( data );
        }

        public int parse( String data ) {
            this.clear();
            String parts[] = StringUtils.splitPadded( data, ',', 5 );
            // Fields are the flip flag (1 means flip), source, target, source card and target
            // card. Blank card fields stay null.
            if (parts == null || parts.length != 5) {
                return -1;
            }
            try {
                // Any flag other than 1 means a pair move.
                this.flipped = (Integer.parseInt( parts[ 0 ] ) == 1);
                this.source = Integer.parseInt( parts[ 1 ] );
                this.target = Integer.parseInt( parts[ 2 ] );
                if (!StringUtils.isBlank( parts[ 3 ] )) this.sourcePeg = new Card(
                        parts[ 3 ] );
                if (!StringUtils.isBlank( parts[ 4 ] )) this.targetPeg = new Card(
                        parts[ 4 ] );
            }
            catch (Exception ex) {
                // A bad string leaves a cleared non-flip move, and the constructor ignores the
                // return code. performMove then changes nothing and only runs the game-over check.
                this.clear();
                return -1;
            }
            return 0;
        }

        @Override
        public String toString() {
            // The inverse of parse. For example, a flip writes 1,-1,-1,, and a lone ten on peg 14
            // writes 0,14,-1, then the card text and an empty last field.
            return (this.flipped ? "1" : "0") + "," + this.source + "," + this.target + ","
                    + (this.sourcePeg != null ? this.sourcePeg.toString() : "") + ","
                    + (this.targetPeg != null ? this.targetPeg.toString() : "");
        }

    }

    @Override
    public int getGameId() {
        // Fixed id for this game type, returned unchanged.
        return 23;
    }

}
