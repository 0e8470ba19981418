/*
 * Runs a game of Spider solitaire on top of GameSession. startGame builds two packs from a suit
 * rotation chosen by difficulty, shuffles them and deals the tableau. Each action is a SpiderMove,
 * either a stock deal or a transfer of cards between piles, that applyMove sends to doMove or
 * undoMove. doMove writes onto the move which piles lost a completed run and which top cards it
 * turned up, so undoMove can reverse exactly those steps. toString and parseState write and read
 * the whole game as one pipe-separated, checksummed string.
 */
package app.solitaire.ui;

import java.util.ArrayList;
import java.util.Random;

import app.cards.Card;
import app.cards.CardList;
import app.game.ui.GameSession;
import app.game.ui.Settings;
import app.util.StringUtils;

public class SpiderGame extends GameSession
{
	private final int decks =2;

	private final int difficulty;

	public CardList []piles;

	public CardList completed;


	/**
	 * A move is either a deal or a transfer of count cards from pile index from to pile index to;
	 * -1, 0 and null mark unset fields, which isEmpty tests. flipped and completedRuns hold pile
	 * indices filled in by doMove and read by undoMove.
	 */
	public static class SpiderMove extends Move
	{
		int from;
		int count;
		int to;
		boolean deal;
		int []flipped;
		int []completedRuns;

		public boolean isEmpty()
		{
			return deal==false && from==-1 && count==0 && to==-1 && flipped==null && completedRuns==null;
		}

		void clearFields()
		{
			deal=false;
			to=-1;from=-1;count=0;flipped=null;completedRuns=null;
		}

		public SpiderMove(boolean isDeal)
		{
			clearFields();
			deal=isDeal;
		}

		/**
		 * Expects exactly six comma-separated fields: deal flag, from, count, to, then
		 * dot-separated flipped and completed pile indices. For example "0,3,2,7,," moves two
		 * cards from pile 3 to pile 7 with no flips or runs. Returns 0 on success, or -1 with
		 * every field cleared on failure.
		 */
		public int parse(String s)
		{
			clearFields();
			String []parts=StringUtils.splitPadded(s,',',6);
			if (parts==null || parts.length!=6)
				return -1;
			try
			{
				deal=(Integer.parseInt(parts[0])==1);
				from=Integer.parseInt(parts[1]);
				count=Integer.parseInt(parts[2]);
				to=Integer.parseInt(parts[3]);
				if (!StringUtils.isBlank(parts[4]))
					flipped=StringUtils.parseIntsWith(parts[4],'.');
				if (!StringUtils.isBlank(parts[5]))
					completedRuns=StringUtils.parseIntsWith(parts[5],'.');
				return 0;
			}
			catch (Exception e)
			{	}
			clearFields();
			return -1;
		}

		@Override
		public String toString()
		{
			// Writes the fields in the same order parse reads them, so a saved move list parses
			// back to the same moves.
			return (deal?"1":"0")+","+from+","+count+","+to+","+StringUtils.joinIntsWith(flipped,'.')+","+StringUtils.joinIntsWith(completedRuns,'.');
		}

		public SpiderMove(int moveFrom,int moveCount,int moveTo)
		{
			clearFields();
			from=moveFrom;
			count=moveCount;
			to=moveTo;
		}

		/**
		 * A string that fails to parse leaves the fields cleared, which decodeMove then sees
		 * through isEmpty.
		 */
		public SpiderMove(String s)
		{
			parse(s);
		}
	};

	private void doMove(Move move)
	{
		SpiderMove m=(SpiderMove)move;
		if (m.deal==true)
		{ // Deal a row
			// One card per pile is taken from the end of the stock, in pile order, and turned face
			// up; a null card is not added.
			if (deck.size()>0)
			{
				for (ArrayList<Card> l:piles)
				{
					Card dealCard=deck.removeLast();
					if (dealCard!=null)
					{
						dealCard.rotated=false;
						l.add(dealCard);
					}
				}
			}
		}
		else
		{ // Move cards to another pile
			if (m.from>=0 && m.count>=1 && m.to>=0)
			{
				CardList sourcePile=piles[m.from];
				ArrayList<Card> targetPile=piles[m.to];
				// Going through a temporary list keeps the moved cards in their order: if the
				// source ends 7,6,5 and count is 2, reverse holds 5,6 and the target gets 6, then
				// 5.
				CardList reverse=new CardList();
				for (int idx=0;idx<m.count;idx++)
					reverse.add(sourcePile.removeLast());
				for (int idx=0;idx<m.count;idx++)
					targetPile.add(reverse.removeLast());
			}
		}
		// Check for completed piles
		int runLen=deckType.getMaxRank();
		ArrayList<Integer> completedList=new ArrayList<>();
		for (int idx=0;idx<piles.length;idx++)
		{
			CardList pile=piles[idx];
			// is pile at least run length?
			if (pile.size()>=runLen)
			{
				// A run is only taken off when its lowest rank (1) is on top; the walk then checks
				// the runLen cards beneath it with canStackSuited, one pair at a time.
				Card lastCard=pile.peekLast();
				// is card lowest rank? (1)
				if (lastCard.rank!=1)
					continue;
				// can the last runLen cards be stacked in sequence?
				boolean gotRun=true;
				Card prevCard=lastCard;
				// Walks downward from the rank-1 top card; every adjacent pair among the top
				// runLen cards must pass canStackSuited, or the pile is left alone.
				for (int j=1;j<runLen;j++)
				{
					Card nextCard=pile.get(pile.size()-1-j);
					if (deckType.canStackSuited(prevCard,nextCard)==false)
					{
						gotRun=false;
						break;
					}
					prevCard=nextCard;
				}
				if (gotRun==false)
					continue;
				// remove the run, and add to completed
				for (int j=0;j<runLen;j++)
					completed.add(pile.removeLast());
				addScore(runLen);
				completedList.add(idx);
			}
		}
		if (completedList.size()>0)
		{
			m.completedRuns=new int[completedList.size()];
			for (int j=0;j<completedList.size();j++)
				m.completedRuns[j]=completedList.get(j);
			// The win check only runs after a run was taken off, because only that can empty the
			// last piles.
			if (isCleared())
			{
				addScore(10);
				end(true);
			}
		}

		// Turn up covered top cards
		completedList.clear();
		// Runs after run removal so a card uncovered by a removed run is also turned up and
		// recorded for undo.
		for (int j=0;j<piles.length;j++)
		{
			CardList pile=piles[j];
			Card c=null;
			if (pile.size()>0 && (c=pile.peekLast())!=null)
			{
				if (c.rotated==true)
				{
					c.rotated=false;
					completedList.add(j);
				}
			}
		}
		if (completedList.size()>0)
		{
			m.flipped=new int[completedList.size()];
			for (int j=0;j<completedList.size();j++)
				m.flipped[j]=completedList.get(j);
		}
	}

	private void undoMove(Move move)
	{
		SpiderMove m=(SpiderMove)move;
		// Steps run in the reverse order of doMove: cards turned up last are hidden first, while
		// they are still on top, then runs are put back, then the deal or transfer is undone.
		if (m.flipped!=null && m.flipped.length>0)
		{
			for (int i=0;i<m.flipped.length;i++)
			{
				int idx=m.flipped[i];
				if (idx<0 || idx>=piles.length)
					continue;
				Card flipCard=piles[idx].peekLast();
				if (flipCard!=null)
					flipCard.rotated=true;
			}
		}
		if (m.completedRuns!=null && m.completedRuns.length>0)
		{
			int runLen=deckType.getMaxRank();
			// The last run taken off is on top of completed, so the piles are walked backwards.
			for (int i=m.completedRuns.length-1;i>=0;i--)
			{
				int idx=m.completedRuns[i];
				if (idx<0 || idx>=piles.length)
					continue;
				ArrayList<Card>pile=piles[idx];
				// A pile is skipped if completed holds fewer than runLen cards; otherwise popping
				// completed puts the deepest card back first, restoring the run's order.
				if (completed.size()>=runLen)
				{
					for (int k=0;k<runLen;k++)
					{
						Card run=completed.removeLast();
						if (run!=null)
							pile.add(run);
					}
					addScore(-runLen);
				}
			}
		}
		if (m.deal==true)
		{
			// Remove top card from each pile, place in stock
			for (int idx=piles.length-1;idx>=0;idx--)
			{
				Card c=piles[idx].removeLast();
				if (c!=null)
				{
					c.rotated=true;
					deck.add(c);
				}
			}
		}
		else
		{
			if (m.from>=0 && m.count>=1 && m.to>=0)
			{
				ArrayList<Card> sourcePile=piles[m.from];
				CardList targetPile=piles[m.to];
				CardList reverse=new CardList();
				for (int idx=0;idx<m.count;idx++)
					reverse.add(targetPile.removeLast());
				for (int idx=0;idx<m.count;idx++)
					sourcePile.add(reverse.removeLast());
			}
		}
	}

	/**
	 * True only when the stock is empty and every pile exists and is empty.
	 */
	private boolean isCleared()
	{
		if (deck.size()>0)
			return false;
		for (ArrayList<Card> pile:piles)
		{
			if (pile==null)
				return false;
			if (pile.size()>0)
				return false;
		}
		return true;
	}

	@Override
	protected void applyMove(Move move,boolean isUndo)
	{
		if (isUndo==true)
			undoMove(move);
		else
			doMove(move);
	}

	/*
	   Save format, wrapped with a checksum:
	   SolSpider.1|location|state|elapsedSeconds|actionCount|score|deck|pileCount|pile 1|...|pile n|completed|moves|
	 */

	@Override
	public int parseState(String state)
	{
		reset();
		if (StringUtils.isBlank(state))
			return 0;
		state=StringUtils.stripChecksum(state);
		if (state==null)
			return -1; // checksum fail

		// Besides 0 for success or a blank string, returns -1 for a bad checksum, -2 for fewer
		// than 17 fields, -3 for a wrong header and -99, after reset, if any field fails to parse.
		String []parts=StringUtils.splitPadded(state,'|',23);
		if (parts==null || parts.length<17)
			return -2; // not enough parts
		deck=new CardList();
		completed=new CardList();
		moves=new ArrayList<>();
		moveIndex=0;
		try
		{
			if (parts[0].equals("SolSpider.1")==false)
				return -3; // invalid header
			deckType=parseDeckType(parts[1]);
			this.state=Integer.parseInt(parts[2]);
			elapsedSeconds=Float.parseFloat(parts[3]);
			actionCount=Integer.parseInt(parts[4]);
			score=Integer.parseInt(parts[5]);
			deck.parseList(parts[6]);
			// Field 7 holds the pile count, so piles start at field 8; with 10 piles they fill
			// fields 8 to 17, completed is 18 and the move list 19.
			int parseIndex=8;

			// Load tableau piles
			piles=new CardList[Integer.parseInt(parts[7])];
			for (int i=0;i<piles.length;i++)
				piles[i]=new CardList();
			for (CardList pile:piles)
			{
				pile.parseList(parts[parseIndex]);
				parseIndex++;
			}

			// Load completed piles
			completed.parseList(parts[parseIndex]);
			parseIndex++;

			// Load moves
			String moveList=parts[parseIndex];
			if (StringUtils.isBlank(moveList)==false)
				loadMoves(moveList);
		}
		catch(Exception e)
		{
			reset();
			return -99; // general parse fail
		}

		return 0;
	}

	/* Quick look up of running stacks */
	public void getRunLengths(int[] runLengths)
	{
		if (runLengths==null)
			return;
		if (runLengths.length!=piles.length)
			return;

		for (int idx=0;idx<piles.length;idx++)
		{
			CardList pile=piles[idx];
			int count=0;
			if (pile.size()>=1)
			{
				Card card=pile.peekLast();
				count++;
				for (int cardIdx=1;cardIdx<pile.size();cardIdx++)
				{
					Card nextCard=pile.get(pile.size()-1-cardIdx);
					if (nextCard==null || nextCard.rotated==true || deckType.canStackSuited(card,nextCard)==false)
						break;
					count++;
					card=nextCard;
				}
			}
			runLengths[idx]=count;
		}
	}

	/**
	 * Checks whether the top size cards of src can go onto dest by comparing the lowest of those
	 * cards with dest's top card.
	 */
	public boolean canMove(int src,int size,int dest,int mode)
	{
		if (src<0 || src>=piles.length || dest<0 || dest>=piles.length)
			return false;
		ArrayList<Card> sourcePile=piles[src];
		CardList targetPile=piles[dest];
		// In mode 0 an empty target accepts any run; mode 2 uses the strict canStackSuited check, and
		// other modes use isPrecedingRank.
		if (targetPile.size()==0 && mode==0)
			return true; // empty pile to anything goes
		int start=sourcePile.size()-size;
		// size must be from 1 up to the pile's size; zero or negative values fail these bounds
		// checks.
		if (sourcePile.size()<size || start<0 || start>=sourcePile.size())
			return false;
		Card c1=sourcePile.get(start);
		Card c2=targetPile.peekLast();
		if (mode==2)
			return deckType.canStackSuited(c1,c2);
		else
			return deckType.isPrecedingRank(c1,c2);
	}

	public SpiderGame(int difficulty)
	{
		this.difficulty=difficulty;
	}

	@Override
	public void reset()
	{
		super.reset();
		piles=null;
		completed=null;
	}

	@Override
	public int getGameId()
	{
		if (difficulty==1)
			return 12;
		else if (difficulty==2)
			return 13;
		else
			return 26;
	}

	@Override
	public void startGame(Settings settings,Random random)
	{
		super.startGame(settings,random);

		int tableauCount;
		// The maximum rank picks the tableau width: 13 or more gives 10 piles, 12 gives 9,
		// anything less 8.
		int runLen=deckType.getMaxRank();
		if (runLen>=13)
			tableauCount=10;
		else if (runLen>=12)
			tableauCount=9;
		else
			tableauCount=8;
		piles=new CardList[tableauCount];
		for (int idx=0;idx<piles.length;idx++)
			piles[idx]=new CardList();
		completed=new CardList();
		deck.clear();

		// Create rotating list of suits
		int []suitRotation = new int[4];
		// The four rotation entries give the suit of each group in both packs: one suit repeated,
		// two suits twice each, or all four.
		if (difficulty==1)
		{ // single suit
			int pick=random.nextInt(4) + 1;
			suitRotation[0]=pick;
			suitRotation[1]=pick;
			suitRotation[2]=pick;
			suitRotation[3]=pick;
		}
		else if (difficulty==2)
		{ // two suit
			int pickA=0;
			int pickB=0;
			// For a poker deck the two suits are one of 1 or 3 and one of 2 or 4; otherwise any
			// two distinct values from 1 to 4.
			if (deckType.isPokerDeck())
			{
				if (random.nextInt(2)==0)
					pickA=1;
				else
					pickA=3;
				if (random.nextInt(2)==0)
					pickB=2;
				else
					pickB=4;
			}
			else
			{
				pickA=random.nextInt(4)+1;
				do
				{
					pickB=random.nextInt(4)+1;
				}
				while (pickB==pickA);
			}
			suitRotation[0]=pickA;
			suitRotation[1]=pickA;
			suitRotation[2]=pickB;
			suitRotation[3]=pickB;
		}
		else
		{ // four suit;
			suitRotation[0]=1;
			suitRotation[1]=2;
			suitRotation[2]=3;
			suitRotation[3]=4;
		}
		boolean allow89=deckType.hasNoSpanish40Layout();

		// Create packs
		int pack=0;
		int highRank=deckType.getKingRank();
		for (pack=0;pack<2;pack++)
		{
			for (int suitIdx=0;suitIdx<4;suitIdx++)
			{
				int suit=suitRotation[suitIdx];
				for (int rank=1;rank<=highRank;rank++)
				{
					// When hasNoSpanish40Layout is false, ranks 8 and 9 are left out of every
					// pack.
					if (!allow89 && (rank==8 || rank==9))
							continue;
					Card c=new Card(suit,rank,true);
					deck.add(c);
				}
			}
		}

		// shuffle
		deck.shuffle(random);

		// deal cards to piles, ensure top is face up
		int remainingCards=deck.size()-(tableauCount*5);
		int counter=0;
		for (int i=0;i<remainingCards;i++)
		{
			piles[counter].add(deck.removeLast());
			counter++;
			if (counter>=piles.length)
				counter=0;
		}
		for (CardList pile:piles)
		{
			// Every pile's top card is turned face up; this assumes the deal left no pile empty.
			Card c=pile.peekLast();
			c.rotated=false;
		}

		setReady();
	}

	@Override
	public String toString()
	{
		if (piles==null || deck==null)
			return "";
		for (int idx=0;idx<piles.length;idx++)
			if (piles[idx]==null)
				return "";
		StringBuilder out=new StringBuilder();
		// Fields are written in the order parseState reads them, and the result is wrapped with a
		// checksum. An empty string is returned if the game has no piles or stock yet.
		out.append("SolSpider.1");
		out.append('|');
		out.append(deckType.getLabel(winningDealId));
		out.append('|');
		out.append(state);
		out.append('|');
		out.append(elapsedSeconds);
		out.append('|');
		out.append(actionCount);
		out.append('|');
		out.append(score);
		out.append('|');
		out.append(deck.toString());
		out.append('|');
		out.append(piles.length);
		out.append('|');
		for (CardList pile:piles)
		{
			out.append(pile.toString());
			out.append('|');
		}
		out.append(completed.toString());
		out.append('|');
		out.append(serializeMoves());
		out.append('|');
		return StringUtils.withChecksum(out.toString());
	}

	@Override
	protected Move decodeMove(String input)
	{
		// Input that fails to parse leaves an empty move, which becomes null here.
		SpiderMove m=new SpiderMove(input);
		if (m.isEmpty())
			return null;
		return m;
	}
}
