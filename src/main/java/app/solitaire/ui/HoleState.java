/*
 * Runs a Golf-style solitaire deal: seven columns are dealt from the deck, and each move sends
 * either the deck's last card or a column's last card onto the discard pile. playMove and undoMove
 * change deck, discard, columns and score together, and applyMove picks between them for redo and
 * undo. The whole session is written by toString as pipe-separated fields and read back by
 * parseState in the same order, with each Move encoded as "fromStock,column".
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Random;

// Ruleset for a Golf-style solitaire game
public class HoleState extends GameSession
{
    /**
     * Variant 1 inserts two extra cards into the deck and variant 2 starts the discard pile with
     * one deck card. It also picks the game id.
     */
    public final int variant;
    private final int maxCardsPerColumn = 10;
    private final int maxStackSize = 5;
    /**
     * Cards dealt to each column, recomputed in startGame from the deck size.
     */
    public int dealCount = 5;

    /**
     * Always seven columns; reset, startGame and parseState each rebuild all seven as empty lists
     * before filling them.
     */
    public CardList[] columns = new CardList[7];
    public CardList discard = new CardList();

    public HoleState(int variant)
    {
        // Variant changes the deal and the game id
        this.variant = variant;
    }

    private void playMove(GameSession.Move action)
    {
        Move move = (Move)action;
        Card movedCard = null;

        // A stock move scores nothing, while each column card scores one point.
        if(move.fromStock)
        {
            // Retrieve from deck
            movedCard = deck.removeLast();
            movedCard.rotated = false;
        }
        else if(move.column >= 0)
        {
            // Move from column
            movedCard = columns[move.column].removeLast();

            // Score for each card
            addScore(1);
        }

        // Push to discard
        if(movedCard != null)
            discard.add(movedCard);

        // The clear bonus grows with the cards still in the deck, so clearing with 3 deck cards
        // left adds 10 + 3 * 5 = 25.
        if(move.column >= 0 && isBoardCleared())
        {
            // Board gets cleared
            addScore(10 + (deck.size() * 5));
            end(true);
        }

        // Skipped once the game has finished, as after the win above, so a cleared board is not
        // also ended as a loss.
        if(!isFinished())
        {
            if(!hasPlayableCard())
            {
                // Game ends
                end(false);
            }
        }
    }

    private void undoMove(GameSession.Move action)
    {
        Move move = (Move)action;
        Card card = null;

        // Each branch reverses the matching branch of playMove: a stock move returns the discard
        // top to the deck, and a column move returns it to its column and takes back the point.
        if(move.fromStock)
        {
            // Return discard to deck
            card = discard.takeLast(true);
            deck.add(card);
        }
        else if(move.column >= 0)
        {
            // Move discard back to column
            card = discard.removeLast();
            columns[move.column].add(card);
            addScore(-1);
        }
    }

    /**
     * Any card left in the deck counts as a move. Otherwise some non-empty column must have a top
     * card adjacent to the discard top. An empty discard gives false here, although isPlayable
     * accepts any card then.
     */
    private boolean hasPlayableCard()
    {
        // Is there a card left in the deck
        if(deck.size() > 0)
            return true;

        // Is there any move left on the board?
        Card card1 = discard.peekLast();
        if(card1 == null)
            return false;

        for(CardList column : columns)
        {
            if(column == null || column.size() <= 0)
                continue;

            // Does it match
            Card card2 = column.peekLast();
            if(card2 == null)
                continue;

            if(deckType.isAdjacent(card1, card2, true))
                return true;
        }

        return false;
    }

    private boolean isBoardCleared()
    {
        if(columns == null)
            return false;

        // Check if all cards are cleared
        for(ArrayList column : columns)
        {
            // A null column counts as not cleared, so the board is only cleared when all seven
            // lists exist and are empty.
            if(column == null || column.size() > 0)
                return false;
        }

        return true;
    }

    @Override
    protected void applyMove(GameSession.Move action, boolean undo)
    {
        // Apply the undo/redo move
        if(undo)
            undoMove(action);
        else
            playMove(action);
    }

    /**
     * Returns 0 on success or for blank data, -1 if the checksum strip fails, -2 if the split
     * fails, -3 for an unknown header and -99 if any field fails to parse. Each failure leaves a
     * reset session.
     */
    @Override
    public int parseState(String data)
    {
        reset();

        if(StringUtils.isBlank(data))
            return 0;

        data = StringUtils.stripChecksum(data);
        if(data == null)
            return -1;

        // 16 fields: header, deck type, state, elapsed seconds, action count, score, deck,
        // discard, seven columns and the move list.
        String[] tokens = StringUtils.splitPadded(data, '|', 3 + 13);
        if(tokens == null)
            return -2;

        deck = new CardList();
        discard = new CardList();
        columns = new CardList[7];
        for(int i = 0; i < columns.length; i++)
            columns[i] = new CardList();
        moves = new ArrayList<>();
        moveIndex = 0;

        try
        {
            int index = 0;
            // Fields are read in exactly the order toString writes them, so the two methods must
            // change together.
            if(!tokens[index++].equals("SolGolf.1"))
                return -3;
            deckType = parseDeckType(tokens[index++]);
            state = Integer.parseInt(tokens[index++]);
            elapsedSeconds = Float.parseFloat(tokens[index++]);
            actionCount = Integer.parseInt(tokens[index++]);
            score = Integer.parseInt(tokens[index++]);
            deck.parseList(tokens[index++]);
            discard.parseList(tokens[index++]);
            for(CardList column : columns)
                column.parseList(tokens[index++]);

            String mData = tokens[index];
            if(!StringUtils.isBlank(mData))
                loadMoves(mData);

            return 0;
        }
        catch(Exception ex)
        {
            reset();
        }

        return -99;
    }

    /**
     * Matches by rank and suit rather than by object, and returns the first column holding such a
     * card, or -1.
     */
    public int findColumn(Card card)
    {
        // Find the column that contains card
        for(int i = 0; i < columns.length; i++)
        {
            CardList list = columns[i];
            for(Card card2 : list)
            {
                if(card2.rank == card.rank && card2.suit == card.suit)
                    return i;
            }
        }

        return -1;
    }

    public boolean isPlayable(Card card)
    {
        // Is card playable
        if(discard == null || card == null)
            return false;

        // With an empty discard pile any card may start it.
        if(discard.size() == 0)
            return true;

        Card topCard = discard.peekLast();
        return deckType.isAdjacent(topCard, card, true);
    }

    @Override
    public void reset()
    {
        super.reset();

        columns = new CardList[7];
        for(int i = 0; i < columns.length; i++)
            columns[i] = new CardList();
        discard = new CardList();
    }

    @Override
    public int getGameId()
    {
        // Variant 1 gets id 10, and every other variant, including 2, gets 11.
        return variant == 1 ? 10 : 11;
    }

    @Override
    public void startGame(Settings settings, Random rand)
    {
        super.startGame(settings, rand);

        // Setup game state
        columns = new CardList[7];
        for(int i = 0; i < columns.length; i++)
            columns[i] = new CardList();
        discard = new CardList();
        // Measured before any variant cards are added. A 52-card deck deals 5 to each column, 35
        // cards in all, and a deck under 48 deals 4 to each.
        dealCount = deck.size() >= 48 ? 5 : 4;

        if(variant == 1)
        {
            // Insert two special cards into the deck at random
            for(int i = 0; i < 2; i++)
                deck.insertRandom(rand, new Card(9, i + 1, true));
        }
        else if(variant == 2)
        {
            // Discard the top card of the deck
            discard.add(deck.takeLast(false));
        }

        // The variant steps run before the deal, so variant 1's inserted cards can land in the
        // columns and variant 2's discard card is taken from the top first.
        for(ArrayList col : columns)
        {
            for(int i = 0; i < dealCount; i++)
                col.add(deck.takeLast(false));
        }

        setReady();
    }

    @Override
    public String toString()
    {
        if(columns == null)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append("SolGolf.1");
        sb.append('|');
        sb.append(deckType.getLabel(winningDealId));
        sb.append('|');
        sb.append(state);
        sb.append('|');
        sb.append(elapsedSeconds);
        sb.append('|');
        sb.append(actionCount);
        sb.append('|');
        sb.append(score);
        sb.append('|');
        sb.append(deck.toString());
        sb.append('|');
        sb.append(discard.toString());
        sb.append('|');
        for(ArrayList col : columns)
        {
            sb.append(col.toString());
            sb.append('|');
        }
        sb.append(serializeMoves());

        // A '|' follows the move list, so the string always ends in a separator before the
        // checksum is added.
        return StringUtils.withChecksum(sb.toString() + '|');
    }

    @Override
    protected GameSession.Move decodeMove(String moveData)
    {
        Move move = new Move(moveData);
        // A failed parse leaves fromStock false and column -1, which this check turns into null.
        if(move.column >= 0 || move.fromStock)
            return move;
        return null;
    }

    public static class Move extends GameSession.Move
    {
        boolean fromStock;
        int column;

        public Move(boolean fromStock, int column)
        {
            this.fromStock = fromStock;
            this.column = column;
        }

        void reset()
        {
            this.fromStock = false;
            this.column = -1;
        }

        public int parse(String data)
        {
            this.reset();
            String[] tokens = StringUtils.splitPadded(data, ',', 2);

            // Any parse error resets both fields and returns -1.
            if(tokens != null && tokens.length == 2)
            {
                try
                {
                    fromStock = Integer.parseInt(tokens[0]) == 1;
                    column = Integer.parseInt(tokens[1]);
                    return 0;
                }
                catch(Exception e)
                {
                    reset();
                }
            }

            return -1;
        }

        @Override
        public String toString()
        {
            return (fromStock ? "1" : "0") + "," + column;
        }

        public Move(String moveData) { parse(moveData); }
    }
}
