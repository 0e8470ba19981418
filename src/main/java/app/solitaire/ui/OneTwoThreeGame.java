/*
 * Implements a one-two-three solitaire session: each move draws the last card of the stock onto
 * the waste while counting 1, 2, 3 in turn. A card whose rank equals the count it lands on ends
 * the game through end(false). Every other draw scores a point, and emptying the stock without
 * such a card ends it through end(true). Moves are single integers, and the whole session
 * round-trips through a checksummed, pipe-separated string via toString and parseState.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

public class OneTwoThreeGame extends GameSession {
    /**
     * Null after reset until startGame or a full parseState creates it. toString returns an empty
     * string while it is null.
     */
    public CardList waste; // cardlist of waste cards

    public OneTwoThreeGame() {}

    // ----- Move interface ------------------------------------------------------------------------

    public static class Move extends GameSession.Move {
        /**
         * Only 1 makes a move draw. parse stores any integer, and invalidate sets 0, which
         * decodeMove rejects.
         */
        int valid;

        public Move( String text ) {
            parse( text );
        }

        public Move() {
            this.valid = 1;
        }

        void invalidate() {
            this.valid = 0;
        }

        /**
         * Invalidates first, so a null or non-integer text leaves valid at 0 and returns -1.
         */
        public int parse( String text ) {
            invalidate();
            if( text==null )
                return -1;
            try {
                valid = Integer.parseInt( text );
                return 0;
            } catch( Exception e ) {
                invalidate();
                return -1;
            }
        }

        @Override
        public String toString() {
            return valid+"";
        }

    }

    @Override
    public int getGameId() {
        return 32;
    }

    private void drawCard( GameSession.Move move )
    {
        // The stock's top is its last card. The phase is read after adding, so the third draw of
        // each group is compared with rank 3.
        if( ((Move) move).valid==1 ) {
            Card card = deck.takeLast(false);
            waste.add(card);

            if( getWastePhase() != waste.peekLast().rank )
                addScore(1);
        }

        // A matching draw ends the session through end(false) even when it empties the stock. The
        // empty-stock end is checked only otherwise. Example: a waste of size 4 puts the draw at
        // phase 1, so a rank-1 card ends the game.
        if( !isFinished() && waste.size()>0 && getWastePhase()==waste.peekLast().rank ) {
            end(false);
        } else {
            if( isStockEmpty() ) {
                end(true);
            }
        }


    }

    private void undoDraw( GameSession.Move move ) {
        if( ((Move) move).valid==1 ) {

            // The point is taken back before the card is removed, because the phase depends on the
            // waste size that the draw left behind.
            if(waste.size()>0 &&getWastePhase() != waste.peekLast().rank)
                addScore(-1);

            Card card = waste.takeLast(true);
            deck.add(card);
        }
    }

    private boolean isStockEmpty() {
        return deck.isEmpty();
    }

    @Override
    protected void applyMove(GameSession.Move move, boolean undo) {
        if (undo) {
            undoDraw(move);
        } else {
            drawCard(move);
        }
    }

    @Override
    protected GameSession.Move decodeMove( String text ) {
        // Returns null for unparseable text or for 0.
        Move move = new Move(text);
        if( move.valid==0 )
            return null;
        return move;
    }

    @Override
    public int parseState( String data ) {

        // Returns 0 on success or blank input, -1 on a bad checksum, -2 when the fields cannot be
        // split and -3 on a wrong header. It returns -99, after a second reset, when any field
        // fails to parse. The field order matches toString.
        reset();

        if( StringUtils.isBlank(data)	) return 0;

        // Read
        data = StringUtils.stripChecksum(data);
        if( data==null ) return -1;

        // we decode data and load on this deck
        String[] parts = StringUtils.splitPadded( data, '|', 9);
        if( parts==null ) return -2;

        deck = new CardList();
        waste = new CardList();
        moves = new ArrayList<>();
        moveIndex = 0;

        int result = 0;

        try {
            if( !parts[0].equals("SolOneTwoThree.1") ) {

                result = -3;

            } else {
                this.deckType = parseDeckType(parts[1]);
                this.state = Integer.parseInt( parts[2] );
                this.elapsedSeconds = Float.parseFloat( parts[3] );
                this.actionCount = Integer.parseInt( parts[4] );
                this.score = Integer.parseInt( parts[5] );

                deck.parseList( parts[6] );

                waste.parseList( parts[7] );

                String movelist = parts[8];
                if( !StringUtils.isBlank(movelist) )
                    loadMoves( movelist );
            }

        } catch(Exception e) {

            this.reset();
            return -99;
        }

        return result;
    }

    // position within the current group of three (1..3), 0 when the waste is empty
    public int getWastePhase() {
        if( waste.size() == 0 )
            return 0;
        // Waste sizes 1, 2, 3 and 4 give phases 1, 2, 3 and 1.
        int phase = waste.size() % 3;
        if( phase==0 )
            phase = 3;
        return phase;
    }


    @Override
    public void reset() {
        super.reset();
        waste = null;
    }

    @Override
    public void startGame(Settings settings, Random rnd) {
        super.startGame(settings, rnd);

        // reshuffle (up to 10 times) while one of the top three cards would match its draw position
        for( int tries=0; tries<10; tries++ ) {
            // The last three cards are drawn first, at phases 1, 2 and 3, so each is compared with
            // that rank. After ten tries the deal stands even if one still matches.
            if( this.deck.size()>3 ) {
                Card c1 =this.deck.get(this.deck.size() - 1);
                Card c2 = this.deck.get(this.deck.size() - 2);
                Card c3 = this.deck.get(this.deck.size() - 3);
                if( c1.rank==1 || c2.rank==2 || c3.rank==3 )
                    ;
                else
                    break;
            }
            this.deck.shuffle(rnd);
        }

        waste = new CardList();
        setReady();
    }

    @Override
    public String toString() {
        if (waste == null) return "";
        String s = "SolOneTwoThree.1" +"|"+ deckType.getLabel(winningDealId) +"|"+ state +"|"+ elapsedSeconds +"|"+ actionCount +"|"+ score +"|"+ deck.toString() +"|"+ waste.toString() +"|"+ serializeMoves() +"|";
        return StringUtils.withChecksum(s);
    }
}
